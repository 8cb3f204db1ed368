/*
 * The start (see README): the host's part, not shipped. Run as `mvn test -Dtest=AppStart
 * -Dsteps=<file>`. It starts the backend stand-in on 127.0.0.1, points the app's API-address
 * setting at it, launches MainActivity under Robolectric and performs the file's steps, one a
 * line: `tap <text>` (`tap <text> @N`: the Nth match; a disabled one is reported, not pressed),
 * `type <field label> <text>` ({code} is the last SMS code), `pick <file>` (answers the file
 * picker opened last), `wait <ms>`, `back` (to the open dialog first), `device <name>` (the account
 * that signed in last signs in on another device), `network off|on` (the stand-in drops requests
 * unanswered, or answers again), `shot <name>` (a PNG in target/shots). After each
 * step it prints the texts on screen, dialogs included, or `finished` once the activity finishes.
 * A step whose target it can't find is reported and the run goes on.
 */
package stubs

import android.app.Activity
import android.content.ClipDescription
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cymedor.android.ApiClient
import com.cymedor.android.MainActivity
import com.cymedor.android.json
import com.cymedor.android.loginBody
import java.io.File
import java.net.URLConnection
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity.IntentForResult

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer().start()
        StubServer.trustSelfSigned()
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("workspace", Context.MODE_PRIVATE)
            .edit().putString("api_url", server.baseUrl).commit()
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        val steps = System.getProperty("steps")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }.orEmpty()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: MainActivity
            var picker: IntentForResult? = null
            scenario.onActivity { activity = it }
            settle()
            show("start")
            for (step in steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val (verb, rest) = (step.split(" ", limit = 2) + "").let { it[0] to it[1].trim() }
                try {
                    when (verb) {
                        "tap" -> {
                            val (label, nth) = Regex("(.*) @(\\d+)").matchEntire(rest)?.destructured?.let { (t, n) -> t.trim() to n.toInt() } ?: (rest to 0)
                            val node = find(nth, hasText(label) and hasClickAction(), hasText(label, substring = true) and hasClickAction(), hasContentDescription(label) and hasClickAction(), hasText(label, substring = true))
                            if (SemanticsProperties.Disabled in node.fetchSemanticsNode().config) println("disabled: $label")
                            else node.performSemanticsAction(SemanticsActions.OnClick)
                        }
                        "type" -> {
                            val (label, value) = (rest.split(" ", limit = 2) + "").let { it[0] to it[1] }
                            find(0, hasText(label) and hasSetTextAction(), hasText(label, substring = true) and hasSetTextAction())
                                .performTextReplacement(value.replace("{code}", server.codes.values.lastOrNull().orEmpty()))
                        }
                        "pick" -> {
                            val file = File(rest).absoluteFile.takeIf { it.isFile } ?: error("no such file: $rest")
                            // Pickers opened before the last were left by the user; the last stays open until it is answered.
                            val open = (generateSequence { shadowOf(activity).nextStartedActivityForResult }.lastOrNull() ?: picker ?: error("no file picker open")).also { picker = it }
                            // It offers only the types the app asked for.
                            val types = open.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES) ?: arrayOf(open.intent.type ?: "*/*")
                            if (types.none { ClipDescription.compareMimeTypes(PickedFiles.type(file), it) }) error("the picker offers only ${types.joinToString()}")
                            val uri = PickedFiles.uri(file).also { shadowOf(activity.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }
                            picker = null
                            shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(uri))
                        }
                        "wait" -> repeat((rest.toLongOrNull() ?: 0L).div(100).toInt()) { pass() }
                        // A dialog or popup on top gets the back key, as on a phone; else the activity.
                        "back" -> top().rootView.let { window ->
                            if (window === activity.window.decorView) activity.onBackPressedDispatcher.onBackPressed()
                            else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { window.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
                        }
                        "device" -> with(ApiClient(server.baseUrl, "")) {
                            val phone = server.lastLogin.ifBlank { error("nobody has signed in") }
                            request("auth/send-phone-code", body = json("phone" to phone, "captchaValidate" to "start"))
                            request("auth/phone-login", body = loginBody(phone, server.codes.getValue(phone), "start-$rest").apply { addProperty("deviceName", rest) })
                        }
                        "network" -> server.offline = rest == "off"
                        "shot" -> File("target/shots/$rest.png").let { file ->
                            file.parentFile?.mkdirs()
                            // The topmost window (a dialog when one is open), drawn in software.
                            val view = top()
                            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                            view.draw(Canvas(bitmap))
                            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                            println("saved ${file.absolutePath}")
                        }
                        else -> println("unknown step: $step")
                    }
                } catch (failure: Throwable) {
                    println("step failed: $step (${failure.message?.lineSequence()?.firstOrNull()})")
                }
                settle()
                if (activity.isFinishing) {
                    println("== $step\nfinished")
                    break
                }
                show(step)
            }
        }
        server.stop()
    }

    /** The first matcher that finds a node wins, lazy lists scrolled to it; the [nth] match, or the topmost at 0. */
    private fun find(nth: Int, vararg matchers: SemanticsMatcher) = matchers.firstOrNull { found(it) }?.let { compose.onAllNodes(it) }?.let { all ->
        val count = all.fetchSemanticsNodes().size
        if (nth == 0) all.onLast() else if (nth <= count) all[nth - 1] else error("only $count on screen")
    } ?: error("not found on screen")

    /** The topmost window's view: a dialog's or popup's when one is open. */
    private fun top(): View = (compose.onAllNodes(isRoot()).onLast().fetchSemanticsNode().root as ViewRootForTest).view

    private fun found(matcher: SemanticsMatcher): Boolean {
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            // A list squeezed to nothing is passed over: scrolling by its empty viewport never ends.
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().forEachIndexed { index, list ->
                if (list.size.width > 0 && list.size.height > 0) runCatching { compose.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(matcher) }
            }
        }
        return compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lets network answers arrive and the UI settle, with the app's clock running as on a device. */
    private fun settle() = repeat(15) { pass() }

    private fun pass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.mainClock.advanceTimeBy(100)
        Thread.sleep(100)
    }

    private fun show(step: String) {
        val texts = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
        }
        println("== $step\n" + texts.joinToString(" | "))
    }
}

/** The system picker's side of a `pick` step: answers for the picked file by name, size and type (its bytes are registered with the resolver). */
class PickedFiles : ContentProvider() {
    companion object {
        const val AUTHORITY = "stubs.start.picker"
        fun uri(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.path).build()
        fun type(file: File): String = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
    }

    private fun file(uri: Uri) = File(uri.path.orEmpty())
    override fun onCreate() = true
    override fun getType(uri: Uri) = type(file(uri))
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).let { columns ->
            MatrixCursor(columns).apply { addRow(columns.map { if (it == OpenableColumns.SIZE) file(uri).length() else file(uri).name }) }
        }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
