/*
 * UI tests for the project list, opening an episode, and a project's setup. Projects are made
 * through the API or the UI, and each test checks the server's records as well as the screen. The
 * setup test uploads a script through the document picker, parses it into two episodes and edits
 * the global prompt.
 */
package com.cymedor.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Projects, a project and its setup. */
class ProjectsTest : AppTest() {
    /**
     * The two 第N集 headings give two episodes, whose titles after parsing are 相遇 and 重逢.
     */
    private val script = "第1集 相遇\n林夏在雨夜收到一封信。\n\n第2集 重逢\n她找到了写信的人。"

    private fun project(token: String, team: String) =
        text(api(token).request("workspace/project/create", team, body = json("name" to "雨夜来信", "styleId" to "realistic", "ratio" to "9:16")), "id")

    @Test
    fun createsAProjectWithStyleAndRatioAndOpensIt() {
        val team = space(signIn())
        launch()
        tap("项目")
        tap("新建项目")
        type("项目名称", "雨夜来信")
        tap("日漫")
        tap("横屏 16:9")
        tap("保存")
        // The list reloads with the single new project, and its card shows the ratio and an
        // episode count of 0.
        until { rows(data()).size == 1 }
        waitFor("16:9 · 0 集")
        val created = server.projects.values.single { it.teamId == team }
        // The chosen 日漫 style and landscape button are stored as anime and 16:9.
        assertEquals(listOf("雨夜来信", "anime", "16:9"), listOf(created.name, created.styleId, created.ratio))
        tap("雨夜来信")
        until { vm().destination == Destination(Screen.PROJECT, created.id) }
        waitFor("暂无剧集")
    }

    @Test
    fun opensAnEpisodeFromTheList() {
        val token = signIn()
        val team = space(token)
        val id = analysedProject(token, team)
        launch()
        tap("项目")
        tap("雨夜来信")
        tap("第 2 集 · 回信")
        val episode = server.episodes.values.single { it.projectId == id && it.index == 2 }
        until { vm().destination == Destination(Screen.EPISODE, id, episode.id) }
        waitFor("她写回信")
    }

    @Test
    fun uploadsAnalysesAndEditsTheSetup() {
        val token = signIn()
        val id = project(token, space(token))
        val file = File(context.cacheDir, "script.txt").apply { writeText(script) }
        launch()
        tap("项目")
        tap("雨夜来信")
        tap("设定")
        tap("上传剧本")
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            // The picker must be an ACTION_OPEN_DOCUMENT request. It is answered with the local
            // script file.
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // scriptId appears on the project once the upload is recorded, and only then does the
        // parse action apply.
        until { text(data(), "scriptId").isNotBlank() }
        waitFor("替换剧本")
        tap("解析剧本")
        tap("确认")
        // Parsing is done when globalStatus.episodes reads completed.
        until { text(obj(data(), "globalStatus"), "episodes") == "completed" }
        waitFor("共 2 集 · 已完成 2 集")
        assertEquals(listOf("相遇", "重逢"), server.episodes.values.filter { it.projectId == id }.sortedBy { it.index }.map { it.title })
        tap("创作设定")
        // The edit button sits below the visible area, so the wait retries scrolling until it is
        // found.
        until { scrollTo(hasContentDescription("编辑全局提示词")) }
        compose.onNodeWithContentDescription("编辑全局提示词").performSemanticsAction(SemanticsActions.OnClick)
        type("全局提示词", "冷色调的雨夜")
        tap("保存")
        until { server.projects.getValue(id).globalPrompt == "冷色调的雨夜" }
        waitFor("冷色调的雨夜")
    }
}
