/*
 * Calls a JSON API under one base URL and unwraps its {code, message, data} envelope into the data
 * object. Each call resolves the path against the base, adds the bearer token and the team and
 * project headers, and picks one of three clients. The long-task and write clients are built from
 * the base client and share its settings. Both turn off connection-failure retries.
 */
package com.cymedor.android

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(
    baseUrl: String,
    private val token: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(120, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
) {
    /**
     * Gives the listed endpoints five-minute read and call timeouts so they can run for minutes.
     */
    private val longTaskClient = client.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.MINUTES)
        .retryOnConnectionFailure(false)
        .build()
    private val writeClient = client.newBuilder().retryOnConnectionFailure(false).build()
    private val base = baseUrl.trimEnd('/').plus("/").toHttpUrl()

    fun request(path: String, teamId: String? = null, projectId: String? = null, body: JsonObject? = null, query: Map<String, String> = emptyMap()): JsonObject {
        val builder = requireNotNull(base.resolve(path.removePrefix("/"))).newBuilder()
        query.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        val url = builder.build()
        // Rejects a path that resolves to a different scheme, host or port, such as an absolute
        // URL, so the token header goes only to the base origin.
        require(url.scheme == base.scheme && url.host == base.host && url.port == base.port)
        val request = Request.Builder().url(url).apply {
            if (token.isNotBlank()) header("Authorization", "Bearer $token")
            teamId?.let { header("i-team-id", it) }
            projectId?.let { header("i-project-id", it) }
            if (body != null) post(body.toString().toRequestBody("application/json".toMediaType()))
        }.build()
        val normalizedPath = path.removePrefix("/")
        // Endpoints that may run for minutes get the long-timeout client.
        val longRunningTask = normalizedPath in setOf(
            "personal/assets/export-media",
            "workspace/storyboards/export-video",
            "workspace/storyboards/mention-materials",
            "workspace/storyboards/related-materials",
            "workspace/open-gen/generate",
            "workspace/open-gen/agent-runs",
            "workspace/storyboards/extract",
            "workspace/materials/extract-episode",
            "workspace/project/analyze",
        )
        // Long-running endpoints take precedence; any other request with a body is sent as a POST
        // and uses the no-retry write client.
        val callClient = when {
            longRunningTask -> longTaskClient
            body != null -> writeClient
            else -> client
        }
        callClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(
                response.code,
                if (response.code == 401) "" else "${response.code}"
            )
            // Any parse failure, including a body that is not a JSON object, becomes an
            // IOException with an empty message.
            val payload = try {
                JsonParser.parseString(response.body?.string()).asJsonObject
            } catch (_: Exception) { throw IOException("") }
            val code = payload.get("code")?.asInt ?: throw IOException("")
            if (code != 0) throw ApiException(code, payload.get("message")?.asString ?: "")
            val data = payload.getAsJsonObject("data") ?: throw IOException("")
            // Only a bodyless request for "models" is filtered, with or without leading or
            // trailing slashes.
            return if (path.trim('/') == "models" && body == null) mobileModelCatalogue(data) else data
        }
    }
}
