/*
 * Keeps one Retrofit instance for the whole app. The first read of apiClient builds it against
 * Constants.BASE_LINK, and every later read returns the same object. It uses a lenient Gson
 * converter and an OkHttp client that logs each call at BASIC level.
 */
package com.quaneza.machinery

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {
    companion object
    {
        private var retrofit: Retrofit? = null
        private val loggingInterceptor = HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.BASIC)
        private val client = OkHttpClient.Builder().addInterceptor(loggingInterceptor).build()
        // Lenient mode lets the converter accept slightly malformed JSON from the server.
        var gson: Gson = GsonBuilder()
            .setLenient()
            .create()
        val apiClient : Retrofit?
            get() {
                if(retrofit == null)
                {
                    retrofit = Retrofit
                        .Builder()
                        .client(client)
                        .baseUrl(Constants.BASE_LINK)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build()
                }
                return retrofit
            }
    }
}
