/*
 * Checks a set of rules against a local HTTP server that answers each path from the answers map
 * and records the last query string. The rules cover how ApiClient turns HTTP statuses, refusal
 * codes and non-JSON bodies into exceptions, that phone and SMS input is refused before anything
 * is sent, that uploads are refused over the size limit or with a plain-HTTP signed URL, and which
 * version taskDisplay shows. Each test fills answers before its calls and may read query
 * afterwards. The server starts when the class is built and stops after each test.
 */
package com.cymedor.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.cymedor.android.login as phoneLogin

/** The rules sign-in, requests, uploads and the task banner rest on. */
@RunWith(AndroidJUnit4::class)
class SessionRulesTest {
    /**
     * Keyed by request path without its leading slash, each entry giving the status and body to
     * send; getValue throws inside the handler for a path with no entry, so an unplanned request
     * cannot get a made-up answer.
     */
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    /**
     * Raw query string of the latest request; it stays null until a request arrives.
     */
    private var query: String? = null
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            query = exchange.requestURI.query
            // For example "/upload/public-token" becomes the key "upload/public-token".
            val (status, body) = answers.getValue(exchange.requestURI.path.removePrefix("/"))
            val bytes = body.toByteArray()
            // An empty body gives length 0, which HttpServer treats as a chunked reply rather than
            // "no body" (that is -1).
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * The bound port is only known once the server exists, so the client is built after it with
     * that port in its base URL.
     */
    private val client = ApiClient("http://127.0.0.1:${http.address.port}/", "token")

    @After
    fun stop() = http.stop(0)

    @Test
    fun apiClientRefusals() {
        answers["ok"] = 200 to """{"code":0,"data":{"id":"a"}}"""
        answers["http"] = 500 to "oops"
        answers["refused"] = 200 to """{"code":1003,"message":"请先选择空间"}"""
        answers["auth"] = 401 to ""
        answers["page"] = 200 to "<html></html>"
        assertEquals("a", text(client.request("ok"), "id"))
        // A non-2xx status is expected as ApiException whose code is the status and whose message
        // is the status as text, not the body "oops".
        assertThrows(ApiException::class.java) { client.request("http") }.let { assertEquals(500 to "500", it.code to it.message) }
        // On HTTP 200 with a non-zero code, the exception is expected to carry that code and the
        // server's own message.
        assertThrows(ApiException::class.java) { client.request("refused") }.let { assertEquals(1003 to "请先选择空间", it.code to it.message) }
        assertEquals(401, assertThrows(ApiException::class.java) { client.request("auth") }.code)
        // A 200 whose body is not JSON is expected as a plain IOException, which lets callers tell
        // a parse failure from a server refusal.
        val notJson = assertThrows(IOException::class.java) { client.request("page") }
        assertEquals(false, notJson is ApiException)
    }

    @Test
    fun inputChecksComeBeforeAnyRequest() {
        val vm = WorkspaceViewModel(ApplicationProvider.getApplicationContext())
        vm.api = client
        // No path is registered in answers, so a request would fail in the handler rather than
        // with this message; the message proves the check came first. An 11-digit number starting
        // 128 gets the same message as a short code.
        assertEquals("请输入手机号和六位验证码", assertThrows(IllegalArgumentException::class.java) { runBlocking { vm.phoneLogin("12800000000", "123456") } }.message)
        assertEquals("请输入手机号和六位验证码", assertThrows(IllegalArgumentException::class.java) { runBlocking { vm.phoneLogin("13800000000", "12345") } }.message)
        // A 10-digit number is refused with its own message.
        assertEquals("请输入有效的手机号", assertThrows(IllegalArgumentException::class.java) { runBlocking { vm.sendCode("1380000000", "login", "v") } }.message)
        // The refused send leaves the SMS countdown unstarted.
        assertEquals(0L, vm.smsDeadline)
    }

    /** Reports a name (none for "nameless") and a size for any content:// address, as a document provider does. */
    class SizedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every row reports 5000 bytes; "big.png" is reported under its own name, while "nameless"
         * gives a null display name.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment?.takeIf { it != "nameless" }, 5000L)) }
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun uploadChecksTheLimitAndTheScheme() {
        Robolectric.setupContentProvider(SizedFiles::class.java, "test.files")
        val vm = WorkspaceViewModel(ApplicationProvider.getApplicationContext())
        vm.api = client
        val uri = Uri.parse("content://test.files/big.png")
        // A limit of 4096 against the provider's 5000 bytes, so the size refusal is expected.
        answers["upload/public-token"] = 200 to """{"code":0,"data":{"signedUrl":"https://127.0.0.1/u","host":"h","objectKey":"k","sizeLimit":4096}}"""
        assertEquals("文件超出上传大小限制", assertThrows(IllegalArgumentException::class.java) { runBlocking { vm.uploadResult(uri, "common", "t", Destination(Screen.MATERIAL)) } }.message)
        // A provider with no display name leaves the upload its default name.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { vm.uploadResult(Uri.parse("content://test.files/nameless"), "common", "t", Destination(Screen.MATERIAL)) } }
        // The token request was sent before the refusal, and its query shows the default name
        // "upload", the type from getType and the upload type argument.
        assertEquals("fileName=upload&contentType=image/png&type=common", query)
        // With an http signed URL and a limit of 0, the expected refusal is the scheme one, not
        // the size one.
        answers["upload/public-token"] = 200 to """{"code":0,"data":{"signedUrl":"http://127.0.0.1/u","host":"h","objectKey":"k","sizeLimit":0}}"""
        assertEquals("上传地址必须使用 HTTPS", assertThrows(IllegalArgumentException::class.java) { runBlocking { vm.uploadResult(uri, "common", "t", Destination(Screen.MATERIAL)) } }.message)
    }

    @Test
    fun taskDisplayPrefersTheRunningVersion() {
        // v1 is completed, v2 is pending and v3 is processing at 40%.
        val versions = json("versions" to listOf(
            mapOf("id" to "v1", "status" to "completed"),
            mapOf("id" to "v2", "status" to "pending"),
            mapOf("id" to "v3", "status" to "processing", "progress" to 40),
        ))
        // No task and no versions gives nothing to show.
        assertNull(taskDisplay(null, JsonObject()))
        // A task that is still submitting keeps its own status even though it names a version.
        assertEquals("submitting", text(taskDisplay(json("status" to "submitting", "versionId" to "v3"), versions), "status"))
        // The task names completed v1, yet the processing v3 is shown; pending v2 is passed over.
        assertEquals("v3", text(taskDisplay(json("versionId" to "v1"), versions), "versionId"))
        // The progress comes from v3, so the display reads 40.
        assertEquals("40", text(taskDisplay(json("versionId" to "v1"), versions), "progress"))
        val done = json("versions" to listOf(mapOf("id" to "v1", "status" to "completed")))
        // With only a completed version, the task's own version and label stay, with status
        // completed.
        assertEquals("completed", text(taskDisplay(json("versionId" to "v1", "label" to "素材图片生成"), done), "status"))
        // Without a task, a running version is still shown under the default label.
        assertEquals("生成任务", text(taskDisplay(null, versions), "label"))
    }
}
