/*
 * Fills a column with a download-all button, a hint line and an optional failure notice, all
 * driven by one DownloadSummary plus the ready and busy flags.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class DownloadCardContent(
    private val downloads: DownloadSummary,
    private val ready: Boolean,
    private val busy: Boolean,
    private val onAction: (String) -> Unit
) {
    @Composable
    fun ColumnScope.Show() {
        // An empty summary with total 0 never counts as done, so once ready the button still
        // offers to download everything.
        val done = downloads.total > 0 && downloads.completed == downloads.total
        ActionButton(
            label = when {
                done -> "全部分镜已下载"
                downloads.active > 0 -> "正在下载 ${downloads.completed}/${downloads.total}"
                downloads.failed > 0 -> "重试未完成的下载"
                else -> "下载全部分镜"
            },
            enabled = ready && !busy && !done && downloads.active == 0,
            modifier = Modifier.fillMaxWidth(),
            onClick = { onAction("downloadBoards") }
        )
        Text(
            if (ready) "保存至手机 Download/Cymedor，按分镜编号命名；通知栏可查看进度。"
            else "所有分镜生成完成后可一键下载",
            color = muted,
            style = MaterialTheme.typography.bodySmall
        )
        if (downloads.failed > 0) {
            Text(
                "${downloads.failed} 个下载失败，可重试。已成功的视频不会重复下载。",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
