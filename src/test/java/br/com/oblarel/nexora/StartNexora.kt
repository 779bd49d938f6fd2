/*
 * Launches MainActivity against the server from StandInRule and replays the steps given in a
 * system property. It writes a PNG and prints the visible texts after the start and after each
 * step.
 */
package br.com.oblarel.nexora

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test): MainActivity under Robolectric against the stand-in
 * server. -Dnexora.steps="Usuário=demo;Senha=nexora123;ENTRAR" types into the field with that label
 * or clicks the text, one step after another, as a person with a remote would. After the start and
 * each step it saves target/nexora-N.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class StartNexora {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(compose)

    @Test
    fun start() {
        show(0)
        // Each step's text before '=' finds the node and onFirst takes the first match. A value
        // after '=' is typed, and otherwise the node is clicked.
        System.getProperty("nexora.steps").orEmpty().split(';').filter { it.isNotBlank() }.forEachIndexed { index, step ->
            val node = compose.onAllNodesWithText(step.substringBefore('=')).onFirst()
            if ('=' in step) node.performTextInput(step.substringAfter('=')) else node.performClick()
            show(index + 1)
        }
    }

    private fun show(step: Int) {
        // Allows about 3 s of sleep-and-idle so network and animations settle before the capture.
        repeat(30) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
        val file = File("target/nexora-$step.png")
        // Drawing happens on the UI thread, and native graphics mode gives the bitmap real pixels.
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println("[$step] ${file.path}: ${texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | ")}")
    }
}
