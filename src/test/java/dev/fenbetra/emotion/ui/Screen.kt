package dev.fenbetra.emotion.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import dev.fenbetra.emotion.MainActivity
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Starts MainActivity in Robolectric, then reads and clicks its Compose tree by semantics, as a user would. */
class Screen {
    // Frames wait for the clock that settle moves, so a screen that draws every frame cannot hold idle() forever.
    init { ShadowChoreographer.setPaused(true) }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    init { settle() }

    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(find(RootForTest::class.java).semanticsOwner.rootSemanticsNode)
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    private fun SemanticsNode.press() {
        config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun click(text: String) {
        val node = nodes().firstOrNull { it.text() == text && SemanticsActions.OnClick in it.config }
            ?: throw AssertionError("no button $text in ${texts()}")
        node.press()
    }

    /** Taps the drawing area: the clickable node that has no text. */
    fun tap() {
        nodes().first { SemanticsActions.OnClick in it.config && it.text().isEmpty() && SemanticsProperties.ToggleableState !in it.config }.press()
    }

    /** The switch in the option row labelled [label]. */
    fun toggle(label: String) {
        val all = nodes()
        all.drop(all.indexOfFirst { it.text() == label }).first { SemanticsProperties.ToggleableState in it.config }.press()
    }

    fun settle() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** Moves the clock a display frame at a time until [condition] holds. */
    fun advanceUntil(what: String, seconds: Int, condition: () -> Boolean) {
        repeat(seconds * 60) { if (condition()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        if (!condition()) fail("$what never showed in ${texts()}")
    }

    /** The first view in the window, depth first, that is a [type]. */
    fun <T> find(type: Class<T>): T {
        fun walk(view: View): T? = type.takeIf { it.isInstance(view) }?.cast(view)
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { walk(group.getChildAt(it)) } }
        return walk(activity.window.decorView)!!
    }

    /** Waits for work off the main thread, such as DataStore writes, to show. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(300) { if (condition()) return; Thread.sleep(10); settle() }
        fail("$what never showed in ${texts()}")
    }
}
