package com.cymedor.android

import android.content.Context
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import stubs.StubServer

/**
 * Runs MainActivity against the backend stand-in: the API-address setting points at it, and
 * signIn/space prepare an account and a space through the app's own ApiClient.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private val preferences get() = context.getSharedPreferences("workspace", Context.MODE_PRIVATE)

    companion object {
        val server: StubServer by lazy { StubServer().start().also { StubServer.trustSelfSigned() } }
        fun newPhone() = "139${(10_000_000..99_999_999).random()}"
    }

    /** Starts the app; consent is given unless a test asks for the first-start dialog. */
    fun launch(consent: Boolean = true): ActivityScenario<MainActivity> {
        preferences.edit().putString("api_url", server.baseUrl).commit()
        if (consent) PrivacyConsentStore(context).accept()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return scenario
    }

    /**
     * Each test has a new Application; lifecycle's AndroidViewModelFactory keeps the first one in a
     * static, which would hand the view model the previous test's Application and preferences.
     */
    @Before
    fun forget() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        listOf("workspace", "privacy_consent", "storyboard_downloads").forEach {
            context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    /**
     * Closes the app and runs what is left on the main looper (a state write with no composition
     * posts Compose's dispatch there), or the next test's UI may never get idle.
     */
    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun api(token: String = "") = ApiClient(server.baseUrl, token)

    /** Signs a new account in through the stand-in and keeps its token as the app would. */
    fun signIn(phone: String = newPhone()): String {
        api().request("auth/send-phone-code", body = json("phone" to phone, "captchaValidate" to "test"))
        val token = text(api().request("auth/phone-login", body = loginBody(phone, server.codes.getValue(phone), "test-device")), "token")
        preferences.edit().putString("token", token).commit()
        return token
    }

    /** PUTs bytes to a signed upload and answers the stored file's address. */
    fun signedPut(signed: JsonObject, bytes: ByteArray): String {
        OkHttpClient().newCall(Request.Builder().url(text(signed, "signedUrl")).put(bytes.toRequestBody()).build()).execute().close()
        return text(signed, "url")
    }

    /** Creates 雨夜来信 and has the stand-in analyse its script into two episodes; answers its id. */
    fun analysedProject(token: String, team: String): String {
        val api = api(token)
        val id = text(api.request("workspace/project/create", team, body = json("name" to "雨夜来信", "styleId" to "realistic", "ratio" to "9:16")), "id")
        signedPut(api.request("workspace/upload/sign", team, id, query = mapOf("fileName" to "剧本.txt", "contentType" to "text/plain")), "第1集 雨夜\n信到了。\n\n第2集 回信\n她写回信。".toByteArray())
        api.request("workspace/project/analyze", team, id, json("projectId" to id))
        while (text(obj(api.request("workspace/project/detail", team, id, query = mapOf("projectId" to id)), "globalStatus"), "episodes") == "processing") Unit
        return id
    }

    fun type(label: String, value: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

    /** Creates a space for the signed-in account and chooses it. */
    fun space(token: String, name: String = "测试空间"): String {
        val id = text(api(token).request("team/create", body = json("name" to name, "description" to "")), "id")
        preferences.edit().putString("team_id", id).commit()
        return id
    }

    fun vm(): WorkspaceViewModel {
        lateinit var vm: WorkspaceViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[WorkspaceViewModel::class.java] }
        return vm
    }

    fun waitFor(text: String, substring: Boolean = true, timeout: Long = 15_000): SemanticsNodeInteraction {
        var checks = 0
        try {
            // Scrolling every list is slow, so it is tried only on every fifth check.
            until(timeout) { scrollTo(hasText(text, substring), ++checks % 5 == 0) }
        } catch (failure: Throwable) {
            throw AssertionError("\"$text\" not on screen: " + screenTexts(), failure)
        }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    /** Lets the main thread's and the composition's clocks run on, as time passes on a device. */
    fun pass(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.mainClock.advanceTimeBy(millis)
    }

    /** Waits for a condition, letting the main thread and its clock run meanwhile. */
    fun until(timeout: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(timeout) {
        pass(200)
        compose.waitForIdle()
        condition()
    }

    /** True once a node matches; with scroll, lazy lists are scrolled to it, since they compose only what shows. */
    fun scrollTo(matcher: SemanticsMatcher, scroll: Boolean = true): Boolean {
        fun found() = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        if (found()) return true
        if (!scroll) return false
        compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { index ->
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(matcher) }
        }
        return found()
    }

    fun screenTexts() = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }.joinToString(" | ")

    /** Clicks the first node whose whole text is the given one. */
    fun tap(text: String) = waitFor(text, substring = false).performSemanticsAction(SemanticsActions.OnClick)

    fun data(): JsonObject = vm().data
}
