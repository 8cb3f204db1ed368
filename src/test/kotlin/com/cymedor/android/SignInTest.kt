/*
 * Drives the sign-in screen against the stub server. It asks for a code, sends a wrong code to
 * reach the error, then sends the issued one, and checks the user is signed in both then and after
 * the activity is relaunched.
 */
package com.cymedor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Phone, captcha, SMS code, login; the session is kept. */
class SignInTest : AppTest() {
    @Test
    fun signsInWithTheSmsCodeAndStaysSignedIn() {
        val phone = newPhone()
        launch()
        waitFor("获取验证码")
        type("手机号", phone)
        tap("获取验证码")
        until { server.codes.containsKey(phone) }
        waitFor("秒后重新获取")
        // Uses whichever of 000000 and 111111 differs from the issued code, so the first attempt
        // is certain to fail.
        type("验证码", "000000".takeIf { it != server.codes[phone] } ?: "111111")
        tap("登录 / 注册")
        waitFor("验证码错误")
        type("验证码", server.codes.getValue(phone))
        tap("登录 / 注册")
        waitFor("选择空间")
        assertTrue(vm().signedIn)
        assertEquals(phone, text(vm().user, "phone"))
        scenario.close()
        launch()
        waitFor("选择空间")
        assertTrue(vm().signedIn)
    }
}
