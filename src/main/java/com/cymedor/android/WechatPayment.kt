/*
 * Checks WeChat App payment parameters from the server; any mismatch throws
 * IllegalArgumentException.
 */
package com.cymedor.android

import android.content.Context

import com.google.gson.JsonObject

internal fun launchWechatPayment(context: Context, params: JsonObject) {
    error("支付功能暂未开放")
}

internal fun validateWechatParams(params: JsonObject, appId: String) {
    // The AppID must be non-blank and equal the order's appId, and packageValue must be exactly
    // Sign=WXPay.
    require(appId.isNotBlank() && text(params, "appId") == appId) { "微信 AppID 与订单不匹配" }
    require(listOf("partnerId", "prepayId", "nonceStr", "timeStamp", "sign").all { text(params, it).isNotBlank() } &&
        text(params, "packageValue") == "Sign=WXPay") { "服务端未返回完整的 App 支付参数" }
}
