/*
 * Tests the asset center both end to end and in isolation. The first test creates one image work
 * and one video work through the API, then filters, searches and reuses a work through the UI. The
 * second test drives AssetCenterState with a fake request whose answers it completes by hand,
 * recording each request as type plus page.
 */
package com.cymedor.android

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import com.google.gson.JsonObject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The asset center lists the space's works, and its paging rule. */
class AssetCenterTest : AppTest() {
    @Test
    fun listsFiltersOpensAndReusesWorks() {
        val token = signIn()
        val team = space(token)
        listOf("image" to "img-std", "video" to "vid-std").forEach { (type, model) ->
            val id = text(api(token).request("workspace/open-gen/generate", team, body = json("prompt" to "海边的灯塔 $type", "type" to type, "modelId" to model)), "id")
            repeat(2) { api(token).request("workspace/open-gen/records/$id", team) }
        }
        launch()
        tap("资产")
        waitFor("海边的灯塔 image")
        tap("视频")
        waitFor("海边的灯塔 video")
        assertTrue(compose.onAllNodes(hasText("海边的灯塔 image")).fetchSemanticsNodes().isEmpty())
        type("搜索作品", "没有的词")
        tap("搜索")
        waitFor("未找到相关作品")
        type("没有的词", "")
        tap("搜索")
        tap("图片")
        tap("海边的灯塔 image")
        tap("引用到灵感")
        // Reusing returns to HOME and the draft is consumed, which the test sees as a null
        // assetDraft.
        until { vm().destination.screen == Screen.HOME && vm().assetDraft == null }
        waitFor("移除")
        compose.onNodeWithContentDescription("海边的灯塔 image").assertExists()
    }

    @Test
    fun pagingRules() {
        val answers = mutableListOf<CompletableDeferred<JsonObject>>()
        val pages = mutableListOf<String>()
        // The Unconfined dispatcher runs each load up to its await at once, so every call below
        // has already made its request.
        val state = AssetCenterState(CoroutineScope(Dispatchers.Unconfined), { _, query ->
            pages += query.getValue("type") + query.getValue("page")
            CompletableDeferred<JsonObject>().also { answers += it }.await()
        })
        fun answer(ids: IntRange, total: Int) = answers.last().complete(json("assets" to ids.map { mapOf("id" to "a$it") }, "pagination" to mapOf("total" to total)))
        state.bind("t")
        answer(1..30, 65)
        state.load()
        // Rows 1 to 30 plus 30 to 59 overlap at a30, giving 59 distinct assets against a total of
        // 65.
        answer(30..59, 65)
        assertEquals(59 to true, state.assets.size to state.hasMore)
        state.load()
        // After this page there are 64 assets, and the load that follows requests no page, as the
        // recorded list shows.
        answer(60..64, 65)
        state.load()
        assertEquals(64 to false, state.assets.size to state.hasMore)
        state.filter("video")
        val superseded = answers.last()
        state.filter("image")
        // The video answer arrives after the switch to image, and none of its rows appear in
        // assets.
        superseded.complete(json("assets" to listOf(mapOf("id" to "v1")), "pagination" to mapOf("total" to 1)))
        answer(1..2, 2)
        assertEquals(listOf("a1", "a2"), state.assets.map { text(it, "id") })
        assertEquals(listOf("image1", "image2", "image3", "video1", "image1"), pages)
    }
}
