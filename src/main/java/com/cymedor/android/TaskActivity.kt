/*
 * Turns task receipts and per-version JSON rows into a single status object and draws it with
 * Compose. taskDisplay merges an optional submission record with a data object's versions and
 * prefers whichever version is still running. materialProductionTask falls back to the latest
 * finished version, or to the main version's image, when no task is live. TaskActivityBanner and
 * MaterialProductionBadge only read the status, progress, label, error and submittedAt keys, so
 * producers and views must agree on those keys and status strings.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Any path not listed gives null, so callers can tell an unknown operation from a labelled one.
 */
internal fun operationLabel(path: String): String? = when (path) {
    "workspace/project/analyze" -> "剧本解析"
    "workspace/storyboards/generate-video" -> "分镜视频生成"
    "workspace/storyboards/extract" -> "分镜提取"
    "workspace/materials/generate" -> "素材图片生成"
    "workspace/materials/extract-episode" -> "剧集素材提取"
    else -> null
}

internal fun taskDisplay(record: JsonObject?, data: JsonObject): JsonObject? {
    val versionId = record?.text("versionId").orEmpty()
    // The isNotBlank check stops a blank versionId from matching a row whose id is also blank.
    val linkedVersion = rows(data, "versions").firstOrNull { versionId.isNotBlank() && it.text("id") == versionId }
    // A pending version counts as running only once it has a taskId, while a processing one always
    // counts. The first such row in list order is taken.
    val firstRunning = rows(data, "versions").firstOrNull {
        it.text("status") in listOf("pending", "processing") &&
            (it.text("taskId").isNotBlank() || it.text("status") == "processing")
    }
    // A record that is still submitting is shown as is, because no version reflects it yet.
    // Otherwise the linked version wins while it runs, then any other running version, then the
    // linked version even if finished. Example: a record pointing at v2, with v2 completed and v3
    // processing, shows v3 as processing.
    val active = when {
        record?.text("status") == "submitting" -> null
        linkedVersion?.text("status") in listOf("pending", "processing") -> linkedVersion
        firstRunning != null -> firstRunning
        else -> linkedVersion
    }
    if (record == null && active == null) return null
    // deepCopy keeps the overlay below from changing the caller's record. With no record, a new
    // object with a generic label is built.
    val display = record?.deepCopy() ?: json("label" to "生成任务")
    if (active != null) {
        display.addProperty("status", active.text("status"))
        display.addProperty("versionId", active.text("id"))
        // Progress and error are copied only when the version has them, so otherwise the record's
        // own values stay.
        listOf("progress", "error").forEach { key ->
            active.get(key)?.let { display.add(key, it) }
        }
    }
    return display
}

@Composable
internal fun TaskActivityBanner(task: JsonObject, refresh: () -> Unit) {
    val status = task.text("status")
    // Non-numeric, infinite or out-of-range progress becomes null, so the bar never gets a bad
    // fraction.
    val progress = task.text("progress").toFloatOrNull()?.takeIf { it.isFinite() && it in 0f..100f }
    Surface(modifier = Modifier.fillMaxWidth(), color = Panel) {
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "${task.text("label")} · ${when (status) {
                            "submitting" -> "正在提交"
                            "pending" -> "已提交，排队中"
                            "processing" -> "处理中"
                            "completed" -> "已完成"
                            "failed" -> "失败"
                            else -> "结果待确认"
                        }}",
                        color = if (status == "failed") MaterialTheme.colorScheme.error else Brand,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // submittedAt is read as epoch milliseconds. A missing or non-numeric value
                    // hides the time line.
                    task.text("submittedAt").toLongOrNull()?.let { submitted ->
                        Text(
                            text = "提交于 ${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(submitted))}",
                            color = Muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                TextButton(onClick = refresh) { Text("刷新") }
            }
            when (status) {
                "submitting" -> Text("正在等待服务器响应，请勿重复点击。", color = Muted, style = MaterialTheme.typography.bodySmall)
                "pending", "processing" -> if (progress != null && progress > 0f) {
                    LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth(), color = Brand)
                    Text("${progress.toInt()}% · 状态自动更新", color = Muted, style = MaterialTheme.typography.bodySmall)
                } else {
                    Text("已收到任务，无需重复提交。状态自动更新。", color = Muted, style = MaterialTheme.typography.bodySmall)
                }
                "completed" -> Text(
                    if (task.text("label").contains("生成")) "结果已更新，可查看画面或版本记录。" else "处理完成，可查看对应剧集或素材。",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                "failed" -> Text(task.text("error").ifBlank { "任务失败，请检查参数后重新提交。" }, color = MaterialTheme.colorScheme.error, maxLines = 3)
                else -> Text("请求结果尚未确认，请刷新查看结果后再决定是否重试。", color = Muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Returns the live task when taskDisplay yields one. Otherwise it returns the newest finished
 * version, and with none of those it derives completed or unsubmitted from whether the main
 * version has an image URL.
 */
internal fun materialProductionTask(entry: JsonObject, receipt: JsonObject? = null): JsonObject {
    taskDisplay(receipt, entry)?.let { return it }
    val newestOutcome = rows(entry, "versions")
        .filter { it.text("status") in listOf("completed", "failed") }
        .maxByOrNull { it.text("createdAt").ifBlank { it.text("id") } }
    if (newestOutcome != null) return newestOutcome
    return json("status" to if (mainVersion(entry).text("imageUrl").isBlank()) "unsubmitted" else "completed")
}

@Composable
internal fun MaterialProductionBadge(task: JsonObject) {
    val status = task.text("status")
    // These comparisons drop 0, negatives, values over 100 and NaN, so the percentage and bar
    // appear only for real progress.
    val progress = task.text("progress").toFloatOrNull()?.takeIf { it > 0f && it <= 100f }
    // Any status not listed, including unsubmitted, falls to the not-submitted label.
    val (label, color) = when (status) {
        "submitting" -> "正在提交" to warn
        "pending" -> "已提交 · 排队中" to warn
        "processing" -> "已提交 · 生成中${progress?.let { " ${it.toInt()}%" }.orEmpty()}" to warn
        "completed" -> "制作完成" to Brand
        "failed" -> "制作失败 · 查看原因" to MaterialTheme.colorScheme.error
        "unknown" -> "提交结果待确认" to Muted
        else -> "未提交制作" to Muted
    }
    Surface(shape = MaterialTheme.shapes.small, color = color.copy(alpha = 0.12f)) {
        Text(label, modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp), color = color, style = MaterialTheme.typography.labelMedium)
    }
    if (status == "processing" && progress != null) {
        LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth(), color = color)
    }
}

/**
 * Uses the same running test as taskDisplay: pending with a taskId, or processing.
 */
internal fun generationInProgress(data: JsonObject): Boolean = rows(data, "versions").any {
    it.text("status") in listOf("pending", "processing") && (it.text("taskId").isNotBlank() || it.text("status") == "processing")
}
