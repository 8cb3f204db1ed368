/*
 * Saves an episode's storyboard videos with the system DownloadManager into Download/Cymedor, one
 * file per storyboard named by its number, and counts how those downloads stand. The
 * DownloadManager ids are kept per episode in the app's preferences, so the counts survive leaving
 * the screen and restarting the app.
 */
package com.cymedor.android

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** One storyboard video to save: the version the server exports and the storyboard's number. */
data class StoryboardDownload(val episodeId: String, val storyboardId: String, val index: String, val versionId: String) {
    /** The episode id and the two-digit storyboard number, for example "e1-分镜01.mp4". */
    val fileName: String get() = "$episodeId-分镜${index.padStart(2, '0')}.mp4"
}

/** Each storyboard's playable video version; throws while one of them has none yet. */
fun storyboardDownloads(episodeId: String, rows: List<JsonObject>): List<StoryboardDownload> = rows.map { board ->
    val version = playableVideoVersion(board)
    check(text(version, "id").isNotBlank()) { "分镜 ${text(board, "index")} 的视频尚未生成完成" }
    StoryboardDownload(episodeId, text(board, "id"), text(board, "index"), text(version, "id"))
}

/** A system download of address into Download/Cymedor/file that notifies when it completes. */
fun cymedorDownload(address: String, file: String): DownloadManager.Request = DownloadManager.Request(Uri.parse(address))
    .setTitle(file)
    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Cymedor/$file")

class StoryboardDownloader(context: Context) {
    private val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val preferences = context.getSharedPreferences("storyboard_downloads", Context.MODE_PRIVATE)

    /**
     * Exports and enqueues every download whose version has not been saved yet; one already
     * downloaded is skipped. The episode keeps only these downloads' ids, stored again after each
     * enqueue, so a failing export keeps the ones queued before it.
     */
    suspend fun enqueue(episodeId: String, downloads: List<StoryboardDownload>, export: suspend (StoryboardDownload) -> String) {
        val before = kept(episodeId)
        val statuses = statuses(before.values)
        val ids = JsonObject()
        downloads.forEach { download ->
            before[download.versionId]?.let { ids.addProperty(download.versionId, it) }
        }
        preferences.edit().putString(episodeId, ids.toString()).apply()
        downloads.filter { download -> before[download.versionId]?.let(statuses::get) != DownloadManager.STATUS_SUCCESSFUL }.forEach { download ->
            ids.addProperty(download.versionId, manager.enqueue(cymedorDownload(export(download), download.fileName)))
            preferences.edit().putString(episodeId, ids.toString()).apply()
        }
    }

    /** The episode's kept downloads: done, failed (or gone from DownloadManager) and still running. */
    fun summary(episodeId: String): DownloadSummary {
        val ids = kept(episodeId).values
        val statuses = statuses(ids)
        val completed = ids.count { statuses[it] == DownloadManager.STATUS_SUCCESSFUL }
        val failed = ids.count { statuses[it] == null || statuses[it] == DownloadManager.STATUS_FAILED }
        return DownloadSummary(ids.size, completed, ids.size - completed - failed, failed)
    }

    /** Version id to DownloadManager id, as the last enqueue for this episode stored them. */
    private fun kept(episodeId: String): Map<String, Long> =
        JsonParser.parseString(preferences.getString(episodeId, null) ?: "{}").asJsonObject
            .entrySet().associate { it.key to it.value.asLong }

    /** DownloadManager's status of each id that it still knows. */
    private fun statuses(ids: Collection<Long>): Map<Long, Int> {
        // A query filtered by no id at all is invalid, so none is made.
        if (ids.isEmpty()) return emptyMap()
        return manager.query(DownloadManager.Query().setFilterById(*ids.toLongArray())).use { cursor ->
            buildMap {
                while (cursor.moveToNext()) {
                    put(
                        cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                    )
                }
            }
        }
    }
}
