package cloud.raldaza.app.ui.screen

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

// Shared by the screen tests: real touches through the activity's window and a walk over the
// semantics tree of its Compose root.

private val shown = ArrayList<ComponentActivity>()

/**
 * A new activity showing [content]; close it with [finishComposeActivities] after the test.
 * Frames come every 16 ms of looper time: by default Robolectric runs each posted frame at once,
 * so an endless animation (a spinner) would never let the looper go idle.
 */
internal fun composeActivity(content: @Composable () -> Unit): ComponentActivity {
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent(content = content)
    shown += activity
    idle()
    return activity
}

/**
 * Finishes the activities and lets their compositions wind down. Compose's shared UI dispatcher
 * outlives the test: left with a dispatch pending when Robolectric clears the looper, it never
 * dispatches again and later tests stop recomposing.
 */
internal fun finishComposeActivities() {
    shown.forEach { it.finish() }
    shown.clear()
    idle()
}

internal fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

internal fun tap(activity: Activity, x: Float, y: Float) {
    val down = SystemClock.uptimeMillis()
    fun send(action: Int, t: Long) {
        val ev = MotionEvent.obtain(down, t, action, x, y, 0)
        ev.source = InputDevice.SOURCE_TOUCHSCREEN
        activity.dispatchTouchEvent(ev)
        ev.recycle()
    }
    send(MotionEvent.ACTION_DOWN, down)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    send(MotionEvent.ACTION_UP, down + 50)
}

internal fun findComposeRoot(v: View): RootForTest {
    if (v is RootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) runCatching { return findComposeRoot(v.getChildAt(i)) }
    error("no Compose root under $v")
}

/**
 * Measures and lays out first: Compose re-lays out on the next draw, which Robolectric never does
 * by itself, so without this the tree (and where a tap lands) would lag behind the composition.
 */
internal fun nodes(root: RootForTest): List<SemanticsNode> {
    root.measureAndLayoutForTest()
    val out = ArrayList<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    walk(root.semanticsOwner.rootSemanticsNode)
    return out
}

internal fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

internal fun texts(root: RootForTest): List<String> = nodes(root).flatMap { it.texts() }

/** Taps the clickable node whose own text (merged from its children) includes [text]. */
internal fun Activity.tapText(text: String) {
    val root = findComposeRoot(window.decorView)
    val node = nodes(root).firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && text in it.texts() }
        ?: error("no clickable \"$text\" in ${texts(root)}")
    tap(this, node.boundsInWindow.center.x, node.boundsInWindow.center.y)
    idle()
}

/** Idles the main looper, letting background work run, until [done] holds for the screen's texts. */
internal fun Activity.awaitTexts(timeoutMs: Long = 10_000, done: (List<String>) -> Boolean): List<String> {
    val until = System.currentTimeMillis() + timeoutMs
    while (true) {
        val seen = texts(findComposeRoot(window.decorView))
        if (done(seen)) return seen
        check(System.currentTimeMillis() < until) { "timed out; screen shows $seen" }
        Thread.sleep(20)
        idle(50)
    }
}
