/*
 * Gson-mapped server reply to a download request: file link, status and message.
 */
package com.quaneza.machinery

data class InvokeModel(
    val file_url:String,
    val status:Int,
    val message:String
)
