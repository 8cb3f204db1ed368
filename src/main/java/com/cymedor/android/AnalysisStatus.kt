/*
 * Reduces a project JSON to one episode analysis state ("processing", "failed", "completed" or
 * "pending") from per-episode row statuses and the global episodes status, then adds the roles,
 * scenes and props statuses to decide whether a refresh is needed.
 */
package com.cymedor.android

import com.google.gson.JsonObject

fun episodeAnalysisStatus(project: JsonObject): String {
    // episodeList holds the {list} object the view model loads, as the project screens read it.
    val rows = project.obj("episodeList").rows()
    val episodesStatus = project.obj("globalStatus").text("episodes")
    return when {
        // The branches are checked in order, so a single processing row wins over everything else;
        // e.g. a global "completed" with one row still "processing" yields "processing".
        rows.any { it.text("status") == "processing" } -> "processing"
        episodesStatus in listOf("completed", "failed") ->
            if (episodesStatus == "failed" || rows.any { it.text("status") == "failed" }) "failed" else "completed"
        episodesStatus == "processing" -> "processing"
        rows.isNotEmpty() && rows.all { it.text("status") in listOf("completed", "failed") } ->
            if (rows.any { it.text("status") == "failed" }) "failed" else "completed"
        episodesStatus.isBlank() && project.text("stage") == "analyzing" -> "processing"
        else -> "pending"
    }
}

fun analysisNeedsRefresh(project: JsonObject): Boolean {
    if (episodeAnalysisStatus(project) == "processing") return true
    return listOf("roles", "scenes", "props").any {
        project.obj("globalStatus").text(it) == "processing"
    }
}
