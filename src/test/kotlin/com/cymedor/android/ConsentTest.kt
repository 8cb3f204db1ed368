/*
 * Covers the first-start privacy consent dialog. Accepting is stored in PrivacyConsentStore and
 * survives recreation of the activity, while declining stores nothing and finishes MainActivity.
 * Both tests launch with consent = false so that the dialog appears.
 */
package com.cymedor.android

import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The consent dialog gates the first start. */
class ConsentTest : AppTest() {
    @Test
    fun acceptingOpensLoginAndIsKept() {
        launch(consent = false)
        waitFor("欢迎使用君大侠")
        tap("隐私政策")
        compose.onNodeWithTag("legal-document").assertExists()
        // The policy opens under the legal-document tag and has to be closed before the consent
        // buttons can be reached.
        waitFor("登录令牌")
        tap("关闭")
        tap("同意并继续")
        waitFor("获取验证码")
        assertTrue(PrivacyConsentStore(context).isAccepted())
        // Recreating the activity shows that the stored acceptance, and not in-memory state, keeps
        // the dialog away.
        scenario.recreate()
        waitFor("获取验证码")
        assertTrue(compose.onAllNodesWithTag("privacy-consent").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun decliningFinishesTheActivity() {
        launch(consent = false)
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        tap("不同意并退出")
        compose.waitForIdle()
        assertFalse(PrivacyConsentStore(context).isAccepted())
        assertTrue(activity.isFinishing)
    }
}
