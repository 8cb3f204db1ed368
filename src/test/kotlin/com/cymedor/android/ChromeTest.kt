/*
 * Checks that a script parse started from a project's setup shows the task banner on the global
 * screen, and that back then retraces the way in. The project and its uploaded script are made
 * through the API before launch, so the UI opens with a script that is ready to parse.
 */
package com.cymedor.android

import org.junit.Assert.assertEquals
import org.junit.Test

/** A long operation shows the task banner; back returns to where the user came from. */
class ChromeTest : AppTest() {
    @Test
    fun longActionShowsTheBannerAndBackReturns() {
        val token = signIn()
        val team = space(token)
        val project = api(token).request("workspace/project/create", team, body = json("name" to "雨夜来信", "styleId" to "realistic", "ratio" to "9:16"))
        val id = text(project, "id")
        val sign = api(token).request("workspace/upload/sign", team, id, query = mapOf("fileName" to "script.txt", "contentType" to "text/plain"))
        val script = "第1集 相遇\n林夏在雨夜收到一封信。\n\n第2集 重逢\n她找到了写信的人。"
        signedPut(sign, script.toByteArray())
        launch()
        tap("项目")
        tap("雨夜来信")
        tap("设定")
        tap("剧本导入")
        tap("解析剧本")
        tap("确认")
        waitFor("剧本解析 ·")
        assertEquals(Screen.GLOBAL, vm().destination.screen)
        // Back goes through the activity's dispatcher so the app's own back handling runs. Each
        // press is awaited before the next one, first the project and then the project list.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { vm().destination == Destination(Screen.PROJECT, id) }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { vm().destination.screen == Screen.PROJECTS }
    }
}
