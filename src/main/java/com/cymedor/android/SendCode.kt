/*
 * Requests an SMS code, picking the login or authenticated endpoint by scene, then opens a
 * 60-second resend window.
 */
package com.cymedor.android

internal suspend fun WorkspaceViewModel.sendCode(
    phone: String,
    scene: String,
    validate: String
) {
    // Accepts exactly 11 digits, starting with 1 and then a digit from 3 to 9.
    require(Regex("^1[3-9]\\d{9}$").matches(phone)) { "请输入有效的手机号" }
    val path = if (scene == "login") {
        "auth/send-phone-code"
    } else {
        "auth/send-phone-code/auth"
    }
    val payload = json("phone" to phone, "captchaValidate" to validate)
    if (scene != "login") payload.addProperty("scene", scene)
    call(path, payload)
    smsDeadline = System.currentTimeMillis() + 60_000
    notice = "验证码已发送"
}
