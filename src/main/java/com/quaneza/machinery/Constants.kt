package com.quaneza.machinery

object Constants
{
    const val BASE_LINK = "https://machinery-shop.example/erp/"
    const val IMAGE_CLICK_LINK = "https://machinery-shop.example/erp/Shopping/download/"
    const val parameterImg = "image"
}
