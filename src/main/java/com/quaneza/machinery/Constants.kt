package com.quaneza.machinery

object Constants
{
    // The JVM system property BASE_LINK points runs and tests at another ERP server
    val BASE_LINK: String = System.getProperty("BASE_LINK", "https://machinery-shop.example/erp/")
    // MainActivity treats any URL containing this prefix as a download link.
    val IMAGE_CLICK_LINK = BASE_LINK + "Shopping/download/"
    const val parameterImg = "image"
}
