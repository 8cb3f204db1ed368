/*
 * Tests the profile page against the server state that it changes, and tests ProfilePointsCard's
 * wording on its own. The first test edits the nickname and avatar, refreshes points after a lot
 * is changed on the server, and logs out. The second test logs in a second device through the API
 * and removes it from the list. The third test renders the card directly with setContent for
 * several inputs and reads back its texts.
 */
package com.cymedor.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Profile and devices through the profile page; the points card's wording. */
class ProfileTest : AppTest() {
    @Test
    fun editsTheProfileRefreshesPointsAndLogsOut() {
        val phone = newPhone()
        val team = space(signIn(phone))
        launch()
        tap("我的")
        // The page has loaded the space's points once the nearest expiry is shown.
        waitFor("最近到期 · 7 天")
        tap("昵称")
        type("昵称", "新昵称")
        tap("保存")
        waitFor("新昵称")
        assertEquals("新昵称", server.accounts.getValue(phone).nickname)
        // The picker answers with a file; its bytes reach the stand-in and become the avatar.
        val picture = File(context.cacheDir, "avatar.png").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        tap("头像")
        scenario.onActivity {
            val picker = shadowOf(it).peekNextStartedActivityForResult()
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        until { server.accounts.getValue(phone).avatar.isNotBlank() }
        val avatar = server.accounts.getValue(phone).avatar
        // The avatar holds a /files/ path, and the stored file under that key must hold exactly
        // the three bytes written.
        assertTrue(server.files.getValue(avatar.substringAfter("/files/")).bytes!!.contentEquals(byteArrayOf(7, 8, 9)))
        // The avatar's save and the reload after it have both ended, so the button is on again.
        until { vm().run { !busy && !loading && text(user, "avatar") == avatar } }
        // The first lot is changed while holding the server object's lock. Refresh must then show
        // the new balance, 400.
        synchronized(server) { server.spaces.getValue(team).pointLots[0].availablePoints = 300 }
        compose.onNodeWithContentDescription("刷新积分").performClick()
        waitFor("400", substring = false)
        tap("退出登录")
        tap("退出")
        waitFor("获取验证码")
        assertFalse(vm().signedIn)
    }

    @Test
    fun removesAnotherDevice() {
        val phone = newPhone()
        signIn(phone)
        // A new code is sent and read back from server.codes, so the second login, with
        // fingerprint second-phone and its own device name, opens another session.
        api().request("auth/send-phone-code", body = json("phone" to phone, "captchaValidate" to "test"))
        val other = loginBody(phone, server.codes.getValue(phone), "second-phone").apply { addProperty("deviceName", "另一台手机") }
        api().request("auth/phone-login", body = other)
        launch()
        tap("我的")
        tap("登录设备")
        waitFor("另一台手机")
        tap("移除设备")
        tap("确认")
        // screenTexts joins the visible texts, and the removed device must drop out of them.
        until { !screenTexts().contains("另一台手机") }
        waitFor("当前设备")
        // Only this test device's session is still active for the user.
        assertEquals(listOf("test-device"), server.sessions.values.filter { it.active && it.userId == server.accounts.getValue(phone).id }.map { it.fingerprint })
    }

    /** The balance through amount (a dash on error or bad text); the nearest expiry among lots that still hold points. */
    @Test
    fun pointsCardShowsBalanceAndNearestExpiry() {
        // Locale.US fixes the grouping and decimal signs in the expected numbers. The default is
        // restored in finally so that later tests keep their own.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.US)
        launch()
        // Renders the card for one input and splits the joined screen texts on " | " so that
        // single labels can be compared.
        fun card(balance: String, error: String?, vararg lots: Pair<String, String>): List<String> {
            val points = json("availableBalance" to balance, "balanceLots" to lots.map { json("availablePoints" to it.first, "expireInDays" to it.second) })
            scenario.onActivity { it.setContent { ProfilePointsCard(points, "空间", error, false) {} } }
            compose.waitForIdle()
            return screenTexts().split(" | ")
        }
        try {
            // 1234567.891 is grouped and cut to two decimals. The lots 0@1, 2@soon and x@2 give no
            // expiry, so the nearest among 5@30 and 3@7 is 7 days.
            card("1234567.891", null, "0" to "1", "5" to "30", "3" to "7", "2" to "soon", "x" to "2").let {
                assertTrue(it.contains("1,234,567.89"))
                assertTrue(it.contains("最近到期 · 7 天"))
            }
            // A trailing zero is dropped, so 12.50 shows as 12.5. A lot due in 0 days, or a
            // negative number of days, reads 今天.
            card("12.50", null, "1" to "0", "4" to "-2").let {
                assertTrue(it.contains("12.5"))
                assertTrue(it.contains("最近到期 · 今天"))
            }
            // A non-numeric balance shows a dash, and a lot with 0 points gives no expiry line.
            card("many", null, "0" to "3").let {
                assertEquals("—", it[it.indexOf("可用余额") + 1])
                assertFalse(it.any { text -> text.startsWith("最近到期") })
            }
            // With an error, the balance is a dash and the expiry is hidden, even though a lot
            // still holds points.
            card("99", "积分加载失败", "5" to "3").let {
                assertEquals("—", it[it.indexOf("可用余额") + 1])
                assertTrue(it.contains("积分加载失败"))
                assertFalse(it.any { text -> text.startsWith("最近到期") })
            }
        } finally {
            Locale.setDefault(locale)
        }
    }
}
