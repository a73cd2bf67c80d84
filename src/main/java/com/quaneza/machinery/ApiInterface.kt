/*
 * Declares the single Retrofit call that asks the server for a download by id.
 */
package com.quaneza.machinery

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface ApiInterface
{
    @GET("api/download/{id}")
    fun invokeDownload(@Path("id") id: String) : Call<InvokeModel>
}
