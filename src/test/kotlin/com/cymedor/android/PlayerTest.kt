/*
 * Tests the project player and the videoDisplayRatio rule. The first test uploads a final video
 * for episode 1 only, through a signed upload URL. The player therefore lists both episodes, with
 * one video frame and one 暂未上传成片 notice for episode 2.
 */
package com.cymedor.android

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Test

/** The project's player lists each episode and plays the one with a final video. */
class PlayerTest : AppTest() {
    @Test
    fun listsEpisodesAndPlaysTheFinalVideo() {
        val token = signIn()
        val team = space(token)
        val project = analysedProject(token, team)
        val first = server.episodes.values.first { it.projectId == project && it.index == 1 }
        // signedPut uploads the bytes and returns the URL that upload-video then stores on episode
        // 1.
        val url = signedPut(api(token).request("upload/public-token", team, query = mapOf("fileName" to "成片.mp4", "contentType" to "video/mp4", "type" to "episodes-video")), stubs.placeholderMp4(5))
        api(token).request("workspace/episodes/upload-video", team, project, json("episodeId" to first.id, "videoUrl" to url))
        launch()
        tap("项目")
        tap("雨夜来信")
        tap("播放")
        waitFor("第 1 集 · 雨夜")
        waitFor("第 2 集 · 回信")
        compose.onAllNodesWithText("暂未上传成片").assertCountEquals(1)
        compose.onAllNodesWithTag("video-frame").assertCountEquals(1)
        // The placeholder has no tracks: the player's own state leaves loading for an end or an error.
        until { listOf("播放结束", "播放失败", "已暂停").any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        assertEquals(Screen.PLAYER, vm().destination.screen)
    }

    @Test
    fun videoRatioFallsBackAndTurns() {
        // A zero or negative width or height falls back to 16:9.
        listOf(0 to 1080, 1920 to 0, -1 to 1080).forEach { (w, h) -> assertEquals(16f / 9f, videoDisplayRatio(w, h), 0f) }
        // A third argument that is zero, negative, NaN or infinite also falls back to 16:9.
        listOf(0f, -1f, Float.NaN, Float.POSITIVE_INFINITY).forEach { assertEquals(16f / 9f, videoDisplayRatio(1080, 1920, it), 0f) }
        // For 1440×1080 with a third argument of 4:3, the width is scaled by it, 1440·4/3 = 1920,
        // which gives 1920/1080.
        assertEquals(1920f / 1080f, videoDisplayRatio(1440, 1080, 4f / 3f), 1e-4f)
        // A rotation of 90 or 270 swaps the sides, so 1920×1080 becomes 1080/1920, while 180 keeps
        // them as they are.
        assertEquals(1080f / 1920f, videoDisplayRatio(1920, 1080, rotation = 90), 1e-4f)
        assertEquals(1080f / 1920f, videoDisplayRatio(1920, 1080, rotation = 270), 1e-4f)
        assertEquals(1920f / 1080f, videoDisplayRatio(1920, 1080, rotation = 180), 1e-4f)
    }
}
