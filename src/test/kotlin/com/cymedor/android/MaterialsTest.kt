/*
 * Covers a project's materials list and a single material. The project helper creates the project
 * and its materials through the API, and open walks the UI to the materials tab. One test checks
 * the first page, creating a material, loading more and searching. The other generates an image
 * version and makes it the main variant.
 */
package com.cymedor.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Materials and one material. */
class MaterialsTest : AppTest() {
    /** A project with the given materials, the first one created first; answers its id. */
    private fun project(token: String, team: String, type: String, names: List<String>): String {
        val id = text(api(token).request("workspace/project/create", team, body = json("name" to "雨夜来信", "styleId" to "realistic", "ratio" to "9:16")), "id")
        names.forEach { api(token).request("workspace/materials/create", team, id, body = json("name" to it, "type" to type, "description" to "$it 的样子")) }
        return id
    }

    private fun open() {
        launch()
        tap("项目")
        tap("雨夜来信")
        tap("素材")
    }

    @Test
    fun createsSearchesAndLoadsMoreMaterials() {
        val token = signIn()
        // Twenty scenes are made, 街角01 first. The first page shows 街角20, and 街角01 appears only
        // after 加载更多, so the list runs newest first with 20 rows per page.
        project(token, space(token), "scenes", (1..20).map { "街角%02d".format(it) })
        open()
        tap("场景")
        until { rows(data()).size == 20 }
        waitFor("街角20")
        compose.onNodeWithContentDescription("新建素材").performSemanticsAction(SemanticsActions.OnClick)
        type("名称", "旧书店")
        type("描述", "昏暗的旧书店")
        tap("保存")
        // The material created in the UI is saved with the type of the open tab, scenes.
        until { rows(data()).any { text(it, "name") == "旧书店" } }
        waitFor("旧书店")
        assertEquals("scenes", server.materials.values.single { it.name == "旧书店" }.type)
        tap("加载更多")
        until { rows(data()).size == 21 }
        waitFor("街角01")
        type("搜索素材", "书")
        waitFor("旧书店")
        // The search 书 keeps 旧书店 and leaves no 街角 row.
        assertTrue(compose.onAllNodes(hasText("街角", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun generatesAnImageAndMakesItMain() {
        val token = signIn()
        val id = project(token, space(token), "roles", listOf("林夏"))
        val material = server.materials.values.single { it.projectId == id }
        open()
        tap("林夏")
        tap("生成图片")
        tap("开始生成")
        tap("完成")
        tap("版本记录")
        // The versions list is polled until its one version completes. singleOrNull gives null
        // while no version exists yet.
        until { text(rows(data(), "versions").singleOrNull(), "status") == "completed" }
        tap("使用")
        waitFor("当前使用")
        // Using the version marks the variant that points at it as main.
        assertEquals(material.versions.single().id, material.variants.single { it.isMain }.versionId)
    }
}
