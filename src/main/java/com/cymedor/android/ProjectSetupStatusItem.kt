/*
 * Renders the analysis step of project setup from values the caller computes: a status sentence
 * picked by analysisStatus, episode counts with a progress bar, any refresh error, and per-kind
 * extraction statuses read from the project's globalStatus object. User actions leave only through
 * the callbacks: onTab opens the project screen, onAnalyze starts analysis and onEdit opens an
 * editor by key. The analyze button's enable rule and the hint lines under it test the same
 * prerequisites, so a change to one needs the same change to the other.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.google.gson.JsonObject

internal class ProjectSetupStatusItem(
    private val analysisStatus: String,
    private val episodes: List<JsonObject>,
    private val completed: Int,
    private val failed: Int,
    private val analyzing: Boolean,
    private val project: JsonObject,
    private val finished: Boolean,
    private val busy: Boolean,
    private val onTab: (Screen) -> Unit,
    private val hasScript: Boolean,
    private val modelsReady: Boolean,
    private val onAnalyze: () -> Unit,
    private val onEdit: (String) -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        SurfaceCard {
            Text("03 · 解析为剧集", style = MaterialTheme.typography.titleMedium)
            // Any status other than the three known ones, blank included, falls to the generic
            // hint.
            val analysisText = when (analysisStatus) {
                "completed" -> "剧集解析完成，可以进入制作。"
                "processing" -> "后台正在解析，状态每 8 秒自动更新。可离开此页，稍后回来查看。"
                "failed" -> "解析任务已结束，部分剧集解析失败，请查看剧集结果。"
                else -> "解析完成后，可在「剧集」中查看结果并继续制作。"
            }
            Text(analysisText, color = muted)
            if (episodes.isNotEmpty()) {
                Text("共 ${episodes.size} 集 · 已完成 $completed 集 · 失败 $failed 集", color = if (failed > 0) MaterialTheme.colorScheme.error else muted)
            }
            if (analyzing) {
                if (episodes.isNotEmpty()) {
                    // Failed episodes count as done here. With 10 episodes, 3 completed and 1
                    // failed, the bar shows 0.4. The isNotEmpty check keeps the division from
                    // using zero.
                    LinearProgressIndicator(progress = { (completed + failed) / episodes.size.toFloat() }, modifier = Modifier.fillMaxWidth(), color = brand)
                } else {
                    Text("等待服务器返回剧集列表…", color = muted)
                }
            }
            if (project.text("analysisRefreshError").isNotBlank()) {
                Text(project.text("analysisRefreshError"), color = MaterialTheme.colorScheme.error)
            }
            // A kind whose status is blank gets no row, and an unrecognised status is labelled as
            // pending.
            listOf("roles" to "角色提取", "scenes" to "场景提取", "props" to "道具提取").forEach { (key, label) ->
                val status = project.obj("globalStatus").text(key)
                if (status.isNotBlank()) {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                        Text(label, color = muted)
                        Text(when (status) { "completed" -> "已完成"; "processing" -> "处理中"; "failed" -> "失败"; else -> "待处理" }, color = if (status == "failed") MaterialTheme.colorScheme.error else muted)
                    }
                }
            }
            // Shown once analysis is finished or as soon as any episode exists, even mid-analysis.
            if (finished || episodes.isNotEmpty()) {
                ActionButton("查看剧集", enabled = !busy, modifier = Modifier.fillMaxWidth()) { onTab(Screen.PROJECT) }
            }
            if (!finished) {
                // Disabled while analyzing or busy, or while any prerequisite below is missing.
                // Hidden once finished.
                ActionButton(if (analyzing) "正在解析" else "解析剧本", enabled = hasScript && modelsReady && project.text("styleId").isNotBlank() && !busy && !analyzing, modifier = Modifier.fillMaxWidth(), onClick = onAnalyze)
            }
            // Only the first missing prerequisite is shown. A missing style gets a button that
            // opens the visual editor.
            if (!hasScript) {
                Text("请先上传剧本文件", color = muted, style = MaterialTheme.typography.bodySmall)
            } else if (!modelsReady) {
                Text("请先配置并保存项目模型", color = muted, style = MaterialTheme.typography.bodySmall)
            } else if (project.text("styleId").isBlank()) {
                TextButton(onClick = { onEdit("visual") }) { Text("请先选择美术风格") }
            }
        }
    }
}
