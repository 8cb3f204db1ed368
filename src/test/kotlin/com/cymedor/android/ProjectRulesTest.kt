/*
 * Unit tests for pure project rules read from JSON: episode analysis status and whether it needs
 * polling, model readiness, and which material version counts as the production task. The project
 * helper builds the shape these rules read. It puts the episodes folder status and any extra
 * extraction entries under globalStatus, the stage at the top, and one status per episode in
 * episodeList.
 */
package com.cymedor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules setup, analysis polling and the material badges rest on. */
class ProjectRulesTest {
    private fun project(folder: String = "", stage: String = "", vararg episodes: String, extraction: Map<String, String> = emptyMap()) = json(
        "stage" to stage,
        "globalStatus" to mapOf("episodes" to folder) + extraction,
        "episodeList" to mapOf("list" to episodes.map { mapOf("status" to it) }),
    )

    @Test
    fun analysisStatusAndRefresh() {
        // With nothing set the status is pending, and an analyzing stage alone reads as
        // processing.
        assertEquals("pending", episodeAnalysisStatus(project()))
        assertEquals("processing", episodeAnalysisStatus(project(stage = "analyzing")))
        // A processing episode or folder keeps the status processing, and a failed episode makes
        // it failed even when the folder says completed.
        assertEquals("processing", episodeAnalysisStatus(project("completed", "", "completed", "processing")))
        assertEquals("processing", episodeAnalysisStatus(project("processing", "", "completed")))
        assertEquals("failed", episodeAnalysisStatus(project("completed", "", "completed", "failed")))
        // A completed folder outranks an analyzing stage. With no folder, the episodes decide: all
        // completed gives completed, and one failed gives failed.
        assertEquals("completed", episodeAnalysisStatus(project("completed", "analyzing", "completed")))
        assertEquals("completed", episodeAnalysisStatus(project("", "", "completed", "completed")))
        assertEquals("failed", episodeAnalysisStatus(project("", "", "completed", "failed")))
        // A refresh is needed while the stage is analyzing or any extraction entry is processing.
        // A completed extraction needs none.
        assertTrue(analysisNeedsRefresh(project(stage = "analyzing")))
        assertTrue(analysisNeedsRefresh(project("completed", "", "completed", extraction = mapOf("props" to "processing"))))
        assertFalse(analysisNeedsRefresh(project("completed", "", "completed", extraction = mapOf("roles" to "completed"))))
    }

    @Test
    fun modelsAreReadyOnlyWhenEachPresetIsAnAvailableModelOfItsType() {
        // Each preset id must be listed in projectModels with the matching type. So v used as the
        // image model is refused, an unknown id is refused, and a missing projectModels is not
        // ready.
        val models = mapOf("list" to listOf(mapOf("id" to "l", "type" to "llm"), mapOf("id" to "i", "type" to "image"), mapOf("id" to "v", "type" to "video")))
        fun ready(image: String) = projectModelsReady(json("projectModels" to models, "modelPreset" to mapOf("llmModelId" to "l", "imageModelId" to image, "videoModelId" to "v")))
        assertTrue(ready("i"))
        assertFalse(ready("v"))
        assertFalse(ready("gone"))
        assertFalse(projectModelsReady(json("modelPreset" to mapOf("llmModelId" to "l", "imageModelId" to "i", "videoModelId" to "v"))))
    }

    @Test
    fun materialProductionTaskFollowsTheLiveThenTheNewestVersion() {
        // Builds the versions and a single variant that is main only when an id is given.
        fun material(vararg versions: Map<String, String>, main: String = "") = json("versions" to versions.toList(), "variants" to listOf(mapOf("versionId" to main, "isMain" to main.isNotBlank())))
        val old = mapOf("id" to "v1", "status" to "completed", "createdAt" to "2026-01-01", "imageUrl" to "a.png")
        val newer = mapOf("id" to "v2", "status" to "failed", "createdAt" to "2026-01-02")
        assertEquals("unsubmitted", text(materialProductionTask(material()), "status"))
        // v2 is newer than the main v1, so the task follows v2 even though it failed.
        assertEquals("v2", text(materialProductionTask(material(old, newer, main = "v1")), "id"))
        // A version with an image but no status reads as completed.
        assertEquals("completed", text(materialProductionTask(material(mapOf("id" to "v1", "imageUrl" to "a.png"), main = "v1")), "status"))
        val running = mapOf("id" to "v3", "status" to "pending", "taskId" to "t")
        // A pending version with a taskId is the task. Without a taskId it is passed over in
        // favour of the completed v1.
        assertEquals("pending", text(materialProductionTask(material(old, running)), "status"))
        assertEquals("v1", text(materialProductionTask(material(old, running - "taskId")), "id"))
        // A submitting record passed as the second argument outranks the versions.
        assertEquals("submitting", text(materialProductionTask(material(old), json("status" to "submitting")), "status"))
    }
}
