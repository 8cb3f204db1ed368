/*
 * Uploads a content URI to a server-signed URL and returns the stored object's location. It reads
 * the name and size from the content resolver, and requests a signed upload; scripts use their own
 * endpoint and send no type. It then checks the size limit and streams the file as a PUT with the
 * signed headers.
 */
package com.cymedor.android

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.IOException
import java.util.concurrent.TimeUnit

suspend fun WorkspaceViewModel.uploadResult(
    uri: Uri,
    kind: String,
    teamId: String,
    destination: Destination
): String {
    val resolver = getApplication<Application>().contentResolver
    var name = "upload"
    // Stays -1 when the provider reports no size, and is passed as contentLength, which OkHttp
    // treats as an unknown length.
    var knownSize = -1L
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
        if (it.moveToFirst()) {
            name = it.getString(0) ?: name
            if (!it.isNull(1)) knownSize = it.getLong(1)
        }
    }
    val mime = resolver.getType(uri) ?: "application/octet-stream"
    val upload = mapOf("fileName" to name, "contentType" to mime) + when (kind) {
        "scripts" -> emptyMap<String, String>()
        else -> mapOf("type" to kind)
    }
    val path = if (kind == "scripts") "workspace/upload/sign" else "upload/public-token"
    val signed = api.request(
        path,
        teamId,
        destination.project.ifBlank { null },
        query = upload
    )
    // A missing or non-numeric sizeLimit becomes 0, which turns off both size checks.
    val limit = text(signed, "sizeLimit").toLongOrNull() ?: 0L
    // This early check applies only when both the size and the limit are known, e.g. 5000 bytes
    // against a limit of 4096 throws.
    if (knownSize >= 0 && limit > 0 && knownSize > limit) throw IllegalArgumentException("文件超出上传大小限制")
    val signedUrl = text(signed, "signedUrl").toHttpUrlOrNull() ?: throw IOException("上传地址无效")
    require(signedUrl.isHttps) { "上传地址必须使用 HTTPS" }
    val body = object : RequestBody() {
        override fun contentType() = mime.toMediaTypeOrNull()
        override fun contentLength() = knownSize
        override fun writeTo(sink: BufferedSink) {
            resolver.openInputStream(uri)?.use { input ->
                input.source().use { source ->
                    var seen = 0L
                    while (true) {
                        // Reads up to 8192 bytes directly into the sink's buffer; -1 means end of
                        // stream.
                        val read = source.read(sink.buffer, 8192L)
                        if (read < 0) break
                        seen += read
                        // The reported size may be missing or wrong, so the limit is enforced while streaming too
                        if (limit > 0 && seen > limit) throw IOException("文件超出上传大小限制")
                        // Writes out only full segments on each pass, so a large file is never
                        // held in memory at once.
                        sink.emitCompleteSegments()
                    }
                }
            } ?: throw IOException("无法读取文件")
        }
    }
    // Redirects are not followed, so a 3xx response is not successful and fails below.
    val client = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.MINUTES)
        .followRedirects(false)
        .build()
    val request = Request.Builder().url(signedUrl).put(body)
    obj(signed, "headers").entrySet().forEach { request.header(it.key, it.value.asString) }
    client.newCall(request.build()).execute().use { if (!it.isSuccessful) throw IOException("上传失败：HTTP ${it.code}") }
    // A host of "h/" and an objectKey of "k" give "h/k", because trailing slashes are trimmed
    // first.
    return "${text(signed, "host").trimEnd('/')}/${text(signed, "objectKey")}"
}
