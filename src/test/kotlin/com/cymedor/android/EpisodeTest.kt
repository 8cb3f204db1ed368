/*
 * Exercises one episode end to end, plus the pure rule that confirms a storyboard extraction. The
 * first test edits the script and extracts three storyboards, one per line of the saved content.
 * It then generates their videos through the API and checks the batch download requests and a
 * final-video upload through the picker, verifying each step both on screen and in the server's
 * records. The second test calls reconcileStoryboardExtraction directly with JSON built in place.
 */
package com.cymedor.android

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithTag
import com.google.gson.JsonObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Script, storyboards, their downloads and the final video of one episode. */
class EpisodeTest : AppTest() {
    @Test
    fun editsExtractsDownloadsAndUploads() {
        val token = signIn()
        val team = space(token)
        analysedProject(token, team)
        launch()
        tap("项目")
        tap("雨夜来信")
        tap("第 1 集 · 雨夜")
        tap("编辑")
        type("内容", "林雨推开窗。\n雨停了。\n信在桌上。")
        tap("保存")
        waitFor("雨停了")
        // The episode id comes from the current destination, so the server record is the one that
        // the tap actually opened.
        val episode = server.episodes.getValue(vm().destination.episode)
        assertEquals("林雨推开窗。\n雨停了。\n信在桌上。", episode.content)

        tap("分镜")
        tap("提取分镜")
        tap("确认")
        waitFor("分镜 3 个")
        waitFor("分镜 3", substring = false)
        // Three lines of content become three storyboards, and sorting by index puts them in the
        // same order as the text.
        val boards = server.storyboards.values.filter { it.episodeId == episode.id }.sortedBy { it.index }
        assertEquals(listOf("林雨推开窗。", "雨停了。", "信在桌上。"), boards.map { it.content })

        // Every storyboard's video is generated through the stand-in; the screen polls them to done.
        boards.forEach { api(token).request("workspace/storyboards/generate-video", team, episode.projectId, json("episodeId" to episode.id, "storyboardId" to it.id, "modelId" to "vid-std", "prompt" to it.content)) }
        // refresh makes the screen load the new video states. The wait then allows up to 30
        // seconds for all three to report completed.
        vm().refresh()
        until(30_000) { rows(obj(data(), "storyboards")).all { text(obj(it, "video"), "status") == "completed" } }
        tap("下载全部分镜")
        waitFor("正在下载 0/3")
        // Each DownloadManager request is read back from its Robolectric shadow. Its URL must be
        // its board's single version video, and the part of its path after external-files/ follows
        // <episodeId>-分镜0<n>.mp4, so board 1 gives …-分镜01.mp4.
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        val requests = (0 until downloads.requestCount).map { shadowOf(downloads.getRequest(it.toLong())) }
        assertEquals(boards.map { it.versions.single().videoUrl }, requests.map { it.uri.toString() })
        assertEquals((1..3).map { "Download/Cymedor/${episode.id}-分镜0$it.mp4" }, requests.map { it.destination.path!!.substringAfter("external-files/") })

        tap("成片")
        tap("上传成片")
        // The file is written before the picker is answered, because the result only passes its
        // URI along.
        val video = File(context.filesDir, "成片.mp4").apply { writeBytes(stubs.placeholderMp4(5)) }
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).peekNextStartedActivityForResult()
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        }
        until { compose.onAllNodesWithTag("video-frame").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(episode.videoUrl, text(data(), "videoUrl"))
        waitFor("已完成", substring = false)
    }

    @Test
    fun extractionCompletesOnlyWithANewStoryboard() {
        // Builds the storyboards.list shape that reconcileStoryboardExtraction reads, with one row
        // per given id.
        fun boards(vararg ids: String) = json("storyboards" to json("list" to ids.map { json("id" to it) }))
        val waiting = json("status" to "unknown", "error" to "超时", "beforeStoryboardIds" to listOf("a", "b"))
        val other = json("status" to "completed", "beforeStoryboardIds" to listOf("a"))
        // A completed record comes back as the very same instance, even when the list holds an id
        // it never saw.
        assertSame(other, reconcileStoryboardExtraction(other, boards("c")))
        // A failed or missing list, no rows or no new id (a blank one is none): the record stays.
        listOf(boards("c").apply { addProperty("storyboardsError", "失败") }, JsonObject(), boards(), boards("a", ""))
            .forEach { assertSame(waiting, reconcileStoryboardExtraction(waiting, it)) }
        // The snapshot is a and b, and the list has a and c, so c is new. A new object returns as
        // completed with the error cleared, while the input keeps unknown, so the argument is
        // never changed.
        val done = reconcileStoryboardExtraction(waiting, boards("a", "c"))
        assertNotSame(waiting, done)
        assertEquals("completed", text(done, "status"))
        assertEquals("", text(done, "error"))
        assertEquals("unknown", text(waiting, "status"))
        // Without a snapshot any rows count as results.
        assertEquals("results_available", text(reconcileStoryboardExtraction(json("status" to "unknown"), boards("a")), "status"))
    }
}
