/*
 * Tests the home inspiration flow through the UI, and also inspirationPayload and InspirationState
 * directly. The UI test generates an image in a new space and attaches it as a reference. The
 * payload tests share one models catalogue. The state tests build InspirationState on an
 * unconfined scope, with a lambda that answers every request, so a submit or load runs up to its
 * first real suspension at once and the assertions can follow the calls directly.
 */
package com.cymedor.android

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home's inspiration, and the rules its payload and state rest on. */
class InspirationTest : AppTest() {
    @Test
    fun generatesAnImageAndReusesIt() {
        val token = signIn()
        // The space is made through the API so that the teams screen lists it by name.
        api(token).request("team/create", body = json("name" to "灵感空间", "description" to ""))
        launch()
        tap("选择空间")
        until { vm().destination.screen == Screen.TEAMS }
        tap("灵感空间")
        // The space's models and first page load apart; a submit before either is refused.
        waitFor("模型：图像")
        until { vm().inspiration.run { teamId.isNotBlank() && !loading } }
        tap("开始创作")
        // The first tap has an empty description, so the 1–5000 character rule shows its message.
        waitFor("请输入 1–5000 字的创作描述")
        type("创作描述", "雨夜里的一只猫")
        tap("开始创作")
        waitFor("已完成", timeout = 30_000)
        // The generated image can sit below the visible area, so it is scrolled into view before
        // it is checked.
        assertTrue(scrollTo(hasContentDescription("查看生成图片")))
        assertEquals("completed", server.records.values.single { it.prompt == "雨夜里的一只猫" }.status)
        tap("引用图片")
        waitFor("移除")
        compose.onNodeWithContentDescription("生成图片").assertExists()
    }

    /**
     * In llm and video the default is the second entry, which shows that the isDefault flag is
     * read rather than the first row taken. Image has a single model and no flag.
     */
    private val models = json(
        "llm" to mapOf("list" to listOf(mapOf("id" to "l1"), mapOf("id" to "l2", "isDefault" to true))),
        "image" to mapOf("list" to listOf(mapOf("id" to "i1"))),
        "video" to mapOf("list" to listOf(mapOf("id" to "v1"), mapOf("id" to "v2", "isDefault" to true))),
    )

    /**
     * Returns the message of the IllegalArgumentException raised by inspirationPayload, called
     * with a blank conversation id.
     */
    private fun refused(mode: String, input: JsonObject) =
        assertThrows(IllegalArgumentException::class.java) { inspirationPayload(mode, input, "", models) }.message

    @Test
    fun payloadRules() {
        val agent = inspirationPayload("agent", json("prompt" to "p", "references" to listOf(mapOf("url" to "u"))), "c1", models)
        // With no ids in the input, agent mode takes l2 and v2 as the defaults and i1 as the only
        // image model, fixes manual and auto as the modes, and carries the given conversation id
        // c1.
        assertEquals(listOf("l2", "i1", "v2", "manual", "auto", "c1"), listOf("agentModelId", "imageModelId", "videoModelId", "modelMode", "skillMode", "conversationId").map { text(agent, it) })
        // An unknown chosen model, 21 references against a limit of 20, and a video request with
        // no modelId are each refused with their own message.
        assertEquals("所选文本模型已不可用，请刷新后重新选择", refused("agent", json("prompt" to "p", "agentModelId" to "gone")))
        assertEquals("Agent 最多支持 20 项参考素材", refused("agent", json("prompt" to "p", "references" to List(21) { mapOf("url" to "u$it") })))
        assertEquals("请选择生成模型", refused("video", json("prompt" to "p")))
        assertEquals("image", text(inspirationPayload("image", json("prompt" to "p", "modelId" to "i1"), "", models), "type"))
    }

    /** A state on an unconfined scope whose requests are answered by [answer]. */
    private fun state(saved: MutableMap<String, Boolean> = mutableMapOf(), answer: suspend (String, String, Map<String, String>) -> JsonObject) =
        InspirationState(CoroutineScope(Dispatchers.Unconfined), { team, path, _, query -> answer(team, path, query) }, {}, { team, value -> saved[team] = value }, { saved[it] == true })

    /**
     * An empty last page, answered to every list request that a test does not care about.
     */
    private val empty = json("list" to emptyList<Any>(), "hasMore" to false)

    @Test
    fun aResponseAfterATeamSwitchIsDropped() {
        // The generate call waits on this deferred, so its answer arrives only after the state is
        // rebound to another team.
        val generated = CompletableDeferred<JsonObject>()
        val state = state { _, path, _ -> if (path.endsWith("generate")) generated.await() else empty }
        state.bind("a")
        state.submit("image", json("prompt" to "p", "modelId" to "i1")) {}
        state.bind("b")
        // Completing after bind("b") must leave b's conversation id and turns empty, because the
        // late answer belongs to a.
        generated.complete(json("id" to "r1", "conversationId" to "c1"))
        assertEquals("" to emptyList<JsonObject>(), state.conversationId to state.turns)
    }

    @Test
    fun anUnansweredSubmitStaysUnconfirmed() {
        var failure: Exception = ApiException(502, "网关错误")
        var submits = 0
        val saved = mutableMapOf<String, Boolean>()
        // Counts generate calls and throws whatever failure is current, while every other path
        // gets the empty page.
        val state = state(saved) { _, path, _ -> if (path.endsWith("generate")) { submits++; throw failure } else empty }
        state.bind("t")
        val input = json("prompt" to "p", "modelId" to "i1")
        // A 502 and an IOException both leave it unknown whether the server accepted the submit.
        for (unanswered in listOf(ApiException(502, "网关错误"), IOException("timeout"))) {
            failure = unanswered
            state.submit("image", input) {}
            // The flag is also saved for team t, so a fresh state bound to t starts out uncertain
            // as well.
            assertTrue(state.uncertain && saved["t"] == true)
            assertEquals("提交结果尚未确认，请先刷新历史记录核对，避免重复生成和扣费。", state.error)
            assertTrue(state(saved) { _, _, _ -> empty }.apply { bind("t") }.uncertain)
            val before = submits
            // While uncertain, a repeated submit never reaches the server, and the count does not
            // move.
            state.submit("image", input) {}
            assertEquals(before, submits)
            // Acknowledging clears the flag so that the next round can submit again.
            state.acknowledgeUncertain()
        }
        // A 400 is a definite refusal. It leaves no uncertainty, shows its own message, and keeps
        // submitting open, which gives two counted rounds plus two more submits, 4 in all.
        failure = ApiException(400, "积分不足")
        state.submit("image", input) {}
        assertEquals(false to "积分不足", state.uncertain to state.error)
        state.submit("image", input) {}
        assertEquals(4, submits)
    }

    @Test
    fun olderTurnsKeepTheCursorRule() {
        // createdAt ends in the id's last digit, so t3 is later than t2, which is later than t1.
        fun turn(id: String) = mapOf("id" to id, "kind" to "normal", "createdAt" to "2025-01-0${id.last()}", "record" to mapOf("status" to "completed"))
        val cursors = mutableListOf<String?>()
        // Any cursor other than t2 gets the page t2, t3 with hasMore, and a nextCursor built from
        // the number of turn requests so far. The cursor t2 gets the last page, t1.
        val state = state { _, path, query ->
            if (!path.endsWith("turns")) empty
            else { cursors += query["cursor"]; if (query["cursor"] == "t2") json("list" to listOf(turn("t1")), "hasMore" to false) else json("list" to listOf(turn("t2"), turn("t3")), "hasMore" to true, "nextCursor" to "t${cursors.size + 1}") }
        }
        state.bind("t")
        state.open("c")
        assertEquals("t2", state.nextCursor)
        runBlocking { state.poll() }
        // The poll asked for the first page again and was offered t3, yet the cursor stays t2.
        // Polling refreshes the newest turns without moving the paging cursor.
        assertEquals("t2", state.nextCursor)
        state.more(true)
        assertEquals(listOf(null, null, "t2"), cursors)
        // Loading more added t1 and, with hasMore false, cleared the cursor. Turns are kept in
        // time order.
        assertEquals("" to listOf("t1", "t2", "t3"), state.nextCursor to state.turns.map { text(it, "id") })
    }
}
