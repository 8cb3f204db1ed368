/*
 * Signs in with a phone number and SMS code, switches the session to the returned token and opens
 * the home screen.
 */
package com.cymedor.android

internal suspend fun WorkspaceViewModel.login(phone: String, code: String) {
    // The phone must be 11 digits, 1 then 3–9, e.g. 13800000000, and the code exactly six digits.
    require(phone.matches(Regex("^1[3-9]\\d{9}$")) && code.matches(Regex("^\\d{6}$"))) {
        "请输入手机号和六位验证码"
    }
    val response = call("auth/phone-login", body = loginBody(phone, code, fingerprint))
    val next = text(response, "token"); require(next.isNotBlank()) { "登录响应缺少令牌" }
    sessions.save(next); token = next; api = ApiClient(apiUrl, token)
    user = obj(response, "user")
    signedIn = true
    smsDeadline = 0L
    destination = Destination(Screen.HOME)
    refresh()
}
