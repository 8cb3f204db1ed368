/*
 * Queues every storyboard of the target episode for system download; on the IO dispatcher the
 * server exports each storyboard's version and returns the video URL to download.
 */
package com.cymedor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WorkspaceViewModel.downloadAllStoryboards(target: Destination) {
    val downloads = storyboardDownloads(
        target.episode,
        rows(obj(data, "storyboards"))
    )
    try {
        withContext(Dispatchers.IO) {
            storyboardDownloader.enqueue(target.episode, downloads) { download ->
                val exported = call(
                    "workspace/storyboards/export-video",
                    body = json(
                        "episodeId" to target.episode,
                        "versionId" to download.versionId
                    ),
                    destination = target
                )
                text(exported, "url")
            }
        }
        notice = "已加入系统下载队列，可在通知栏查看进度"
    } finally {
        // Runs even if enqueueing or an export call throws, so the download list is refreshed
        // after any failure.
        refreshStoryboardDownloads()
    }
}
