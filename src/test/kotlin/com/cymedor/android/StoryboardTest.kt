/*
 * Tests storyboard production in two ways. One is a full UI run against the stub server: the data
 * is prepared through the API, two video versions are made from a chosen material, the second is
 * played and adopted, and the run moves on to the next storyboard. The others are direct tests of
 * model config merging, the choice of initial references, next-storyboard navigation and
 * in-progress detection. The UI run reads the server's storyboard objects directly to check what
 * the screens caused.
 */
package com.cymedor.android

import androidx.compose.ui.test.onAllNodesWithTag
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** One storyboard's references, video versions and the way to the next one. */
class StoryboardTest : AppTest() {
    @Test
    fun generatesVersionsUsesOneAndMovesOn() {
        val token = signIn()
        val team = space(token)
        val project = analysedProject(token, team)
        val episode = server.episodes.values.first { it.projectId == project && it.index == 1 }
        val api = api(token)
        // Two lines of content, so extraction is expected to produce two storyboards.
        api.request("workspace/episodes/update", team, project, json("episodeId" to episode.id, "content" to "林夏推开窗。\n信在桌上。"))
        api.request("workspace/storyboards/extract", team, project, json("episodeId" to episode.id))
        // Polls the list until extraction has produced both.
        while (rows(api.request("workspace/storyboards", team, project, query = mapOf("episodeId" to episode.id))).size < 2) Unit
        // The material gets an image, since initial references leave out materials without one.
        val material = text(api.request("workspace/materials/create", team, project, json("name" to "林夏", "type" to "roles", "episodeId" to episode.id)), "id")
        val image = server.store("common", "png", "image/png", stubs.solidPng(8, 8, 0x3366CC))
        api.request("workspace/materials/update", team, project, json("materialId" to material, "imageUrl" to image))
        // Sorted by index, so first is storyboard 1 and second is storyboard 2.
        val (first, second) = server.storyboards.values.filter { it.episodeId == episode.id }.sortedBy { it.index }

        launch()
        tap("项目")
        tap("雨夜来信")
        tap("第 1 集 · 雨夜")
        tap("分镜")
        // The first card's button: the list shows 分镜 1 before 分镜 2.
        waitFor("分镜 1", substring = false)
        tap("进入制作")
        waitFor("分镜 01")
        tap("选择素材")
        tap("林夏")
        tap("确认选择（1）")
        waitFor("已选 1 项项目素材")

        // The storyboard's dialog submits under 开始优化: WorkspaceScreens hands it the association.
        fun generate(button: String) {
            tap(button)
            tap("开始优化")
            // Waits for both flags to clear so 完成 is not tapped while the submission is still
            // running.
            until { !vm().associating && !vm().busy }
            tap("完成")
        }
        generate("生成分镜视频")
        waitFor("视频生成中")
        // Up to 30 s for the single version to finish.
        until(30_000) { rows(data(), "versions").map { text(it, "status") } == listOf("completed") }
        // The finished version records the material chosen in the dialog.
        assertEquals(listOf(material), first.versions.single().materialIds)
        generate("生成新版本")
        // A new version is appended, so the list becomes two completed entries.
        until(30_000) { rows(data(), "versions").map { text(it, "status") } == listOf("completed", "completed") }

        tap("版本记录 · 2")
        tap("播放")
        until { compose.onAllNodesWithTag("video-frame").fetchSemanticsNodes().isNotEmpty() }
        tap("关闭")
        tap("使用")
        // Adopting the second version gives one main variant; its versionId is checked next.
        until { first.variants.singleOrNull()?.isMain == true }
        assertEquals(first.versions[1].id, first.variants.single().versionId)
        waitFor("当前使用")

        tap("下一分镜")
        // The move is done once the destination holds the second storyboard's id.
        until { vm().destination.item == second.id }
        waitFor("分镜 02")
        waitFor("信在桌上。")
    }

    /**
     * mode has options a and b; size defaults to 3 with options 1 to 3; seed has no options. The
     * first rule matches mode given as a list, narrows size to default 2 with options 1 and 2,
     * adds an override for a field that does not exist, and narrows image references to 1 to 4.
     * The second rule matches mode given as a single value and sets the size default to 1. The
     * base limits are image 0 to 9 and video at most 2.
     */
    private val config = json(
        "fields" to listOf(
            json("key" to "mode", "options" to listOf(json("value" to "a"), json("value" to "b"))),
            json("key" to "size", "default" to 3, "options" to listOf(json("value" to 1), json("value" to 2), json("value" to 3))),
            json("key" to "seed"),
        ),
        "rules" to listOf(
            json("when" to json("mode" to listOf("b")), "override" to json(
                "fields" to json("size" to json("default" to 2, "options" to listOf(json("value" to 1), json("value" to 2))), "other" to json("x" to 1)),
                "constraints" to json("references" to json("image" to json("min" to 1, "max" to 4))),
            )),
            json("when" to json("mode" to "b"), "override" to json("fields" to json("size" to json("default" to 1)))),
        ),
        "constraints" to json("references" to json("image" to json("min" to 0, "max" to 9), "video" to json("max" to 2))),
    )

    @Test
    fun modelRulesOverrideFieldsSeedOptionsAndNarrowLimits() {
        val b = json("mode" to "b")
        // Later matching rules win on a shared property; the config itself is left as it was.
        assertEquals(listOf("3", "1"), listOf(modelFields(config, json("mode" to "a")), modelFields(config, b)).map { text(it[1], "default") })
        assertEquals(3, rows(config, "fields")[1].get("default").asInt)
        // The override for "other" adds no field, and seed is kept though no rule mentions it.
        assertEquals(listOf("mode", "size", "seed"), modelFields(config, b).map { text(it, "key") })
        // mode takes its first option, a, having no default; seed has neither default nor options,
        // so it is left out.
        assertEquals(json("mode" to "a", "size" to 3), defaultModelOptions(config))
        // Under mode b the image limit is replaced by 1 to 4, while video keeps the base max of 2.
        assertEquals(json("image" to json("min" to 1, "max" to 4), "video" to json("max" to 2)), referenceLimits(config, b))
        assertEquals(9, maxFor(referenceLimits(config, json("mode" to "a")), "image"))
        // With mode b chosen first, the size that rule b no longer offers is reset to its default.
        val switched = json("fields" to listOf(json("key" to "mode", "default" to "b"), rows(config, "fields")[1]), "rules" to rows(config, "rules"))
        // Size starts at 3, which is not among the options 1 and 2, so it falls to the merged
        // default of 1.
        assertEquals(json("mode" to "b", "size" to 1), defaultModelOptions(switched))
    }

    /**
     * Builds a playable video version; extra pairs are appended after the fixed ones.
     */
    private fun version(id: String, status: String, extra: Map<String, Any> = emptyMap()) =
        json("id" to id, "type" to "video", "status" to status, "videoUrl" to "https://v/$id.mp4", *extra.toList().toTypedArray())

    @Test
    fun initialReferencesFollowTheDraftThenThePlayableVersionThenTheStoryboard() {
        val materials = listOf(
            json("id" to "m1", "name" to "林夏", "versions" to listOf(json("id" to "mv1", "status" to "completed", "imageUrl" to "https://i/1.png"))),
            json("id" to "m2", "name" to "窗", "versions" to listOf(json("id" to "mv2", "status" to "completed", "imageUrl" to "https://i/2.png"))),
            json("id" to "m3", "name" to "信"),
        )
        // Mutates the given object, attaching the three materials as its available materials.
        fun references(data: JsonObject) = storyboardInitialReferences(data.apply { add("availableMaterials", json("list" to materials)) })
        val saved = listOf(json("id" to "mv2", "url" to "https://i/2.png"), json("id" to "x", "url" to ""))
        // A saved reference without a material id gets the material that owns its version; a blank url drops out.
        assertEquals(listOf("m2"), references(json("videoDraft" to json("references" to saved))).map { text(it, "materialId") })
        // There is no draft, so the completed version's m1 gives m1's image version mv1, and the
        // storyboard's own m2 is ignored.
        assertEquals(listOf("mv1"), references(json("versions" to listOf(version("v1", "completed", mapOf("materialIds" to listOf("m1")))), "materialIds" to listOf("m2"))).map { text(it, "id") })
        // Otherwise the storyboard's ids, in material order, without materials that have no image.
        assertEquals(listOf("m1", "m2"), references(json("materialIds" to listOf("m3", "m2", "m1"))).map { text(it, "materialId") })
    }

    @Test
    fun navigationAndProgressRules() {
        // Out of order, with string indexes and a board without an id at index 2.
        val boards = listOf(json("id" to "c", "index" to "3"), json("id" to "a", "index" to "1"), json("id" to "", "index" to "2"), json("id" to "b", "index" to "2"))
        // The next board after a at index 1 is b; the board without an id is skipped.
        assertEquals("b", text(nextStoryboardInEpisode(boards, "a"), "id"))
        // c has the highest index, so there is no next board.
        assertNull(nextStoryboardInEpisode(boards, "c"))
        assertEquals("当前分镜不在本集列表中，请返回剧集刷新后重试", assertThrows(IllegalArgumentException::class.java) { nextStoryboardInEpisode(boards, "gone") }.message)
        // Pending counts only once it has a task; processing always does.
        assertFalse(generationInProgress(json("versions" to listOf(version("v1", "pending"), version("v2", "completed", mapOf("taskId" to "t"))))))
        assertTrue(generationInProgress(json("versions" to listOf(version("v1", "pending", mapOf("taskId" to "t"))))))
        assertTrue(generationInProgress(json("versions" to listOf(version("v1", "processing")))))
    }
}
