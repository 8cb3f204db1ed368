/*
 * The start (see README): the host's part, not shipped. Run as `mvn test -Dtest=AppStart
 * -Dsteps=<file>`. It starts the backend stand-in on 127.0.0.1, points the app's API-address
 * setting at it, launches MainActivity under Robolectric and performs the file's steps, one a
 * line: `tap <text>`, `type <field label> <text>` ({code} is the last SMS code), `wait <ms>`,
 * `back`, `shot <name>` (a PNG in target/shots). After each step it prints the texts on screen,
 * dialogs included. A step whose target it can't find is reported and the run goes on.
 */
package stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
import com.cymedor.android.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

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
        val steps = System.getProperty("steps")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }.orEmpty()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            settle()
            show("start")
            steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { step ->
                val (verb, rest) = (step.split(" ", limit = 2) + "").let { it[0] to it[1].trim() }
                try {
                    when (verb) {
                        "tap" -> find(hasText(rest) and hasClickAction(), hasText(rest, substring = true) and hasClickAction(), hasContentDescription(rest) and hasClickAction(), hasText(rest, substring = true)).performSemanticsAction(SemanticsActions.OnClick)
                        "type" -> {
                            val (label, value) = (rest.split(" ", limit = 2) + "").let { it[0] to it[1] }
                            find(hasText(label) and hasSetTextAction(), hasText(label, substring = true) and hasSetTextAction())
                                .performTextReplacement(value.replace("{code}", server.codes.values.lastOrNull().orEmpty()))
                        }
                        "wait" -> repeat((rest.toLongOrNull() ?: 0L).div(100).toInt()) { pass() }
                        "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                        "shot" -> File("target/shots/$rest.png").let { file ->
                            file.parentFile?.mkdirs()
                            // The topmost window (a dialog when one is open), drawn in software.
                            val view = (compose.onAllNodes(isRoot()).onLast().fetchSemanticsNode().root as ViewRootForTest).view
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
                show(step)
            }
        }
        server.stop()
    }

    /** The first matcher that finds a node wins, lazy lists scrolled to it; the topmost match is taken. */
    private fun find(vararg matchers: SemanticsMatcher) =
        matchers.firstOrNull { found(it) }?.let { compose.onAllNodes(it).onLast() } ?: error("not found on screen")

    private fun found(matcher: SemanticsMatcher): Boolean {
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { index ->
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(matcher) }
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
