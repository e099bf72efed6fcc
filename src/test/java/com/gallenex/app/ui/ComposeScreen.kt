package com.gallenex.app.ui

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives the real app through Compose semantics read from the view tree: MainActivity's decor
 * view and any shown dialog, each holding a Compose root ([ViewRootForTest]). Clicks go through a
 * node's click action, or as touches at its centre where only a gesture handler listens (the
 * keypad). Time moves with the main looper's clock in frame steps.
 */
internal class ComposeScreen(val activity: MainActivity) {

    private fun composeRoots(): List<ViewRootForTest> {
        // Dialogs are kept only while still showing, so a dismissed dialog's nodes never match.
        val windows = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter(Dialog::isShowing).mapNotNull { it.window?.decorView }
        return windows.flatMap { findRoots(it) }
    }

    private fun findRoots(view: View): List<ViewRootForTest> = when {
        // A root's own subtree is not searched, so a Compose root nested inside another is not
        // found.
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { findRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Merged semantics nodes of every root, in tree order, with the root each belongs to. */
    private fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> = composeRoots().flatMap { root ->
        val result = mutableListOf<Pair<ViewRootForTest, SemanticsNode>>()
        fun walk(node: SemanticsNode) {
            result += root to node
            node.children.forEach(::walk)
        }
        // Pre-order walk: each parent comes before its children, and every dialog comes after the
        // activity.
        walk(root.semanticsOwner.rootSemanticsNode)
        result
    }

    /**
     * Visible text and content description both count as labels. A node with neither has none.
     */
    private fun SemanticsNode.labels(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun texts(): List<String> = nodes().flatMap { it.second.labels() }

    /**
     * Only a whole label matches, never a part of one.
     */
    fun has(text: String): Boolean = texts().any { it == text }

    fun hasStartingWith(prefix: String): Boolean = texts().any { it.startsWith(prefix) }

    /** The last node labelled [text]; with a click handler merged into it when it has one. */
    private fun find(text: String): Pair<ViewRootForTest, SemanticsNode> =
        nodes().lastOrNull { (_, node) -> text in node.labels() }
            ?: throw AssertionError("No node \"$text\" on screen: ${texts()}")

    fun node(text: String): SemanticsNode = find(text).second

    fun click(text: String) = click(node(text))

    fun click(node: SemanticsNode) {
        // Fails both when the node has no OnClick and when its action is null.
        val action = node.config.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("Node ${node.labels()} has no click action")
        action()
        // Frames run after the click so recomposition and launched effects happen before the next
        // read.
        frames()
    }

    /** The first clickable node in tree order, e.g. the top bar's icon button. */
    fun firstClickable(): SemanticsNode =
        nodes().first { it.second.config.getOrNull(SemanticsActions.OnClick) != null }.second

    /** The last clickable node merged below [parent], such as the action button ending a row. */
    fun clickableChild(parent: SemanticsNode): SemanticsNode =
        parent.children.lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: throw AssertionError("No clickable child under ${parent.labels()}")

    /** A press held long enough to count as a tap, then released, at the centre of [text]. */
    fun tap(text: String) {
        val (root, node) = find(text)
        val center = node.boundsInRoot.center
        // Down and up share downTime so they form one gesture.
        val downTime = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, center.x, center.y, 0)
        root.view.dispatchTouchEvent(down)
        // These frames move the main-looper clock 80 ms (5 × 16) between press and release.
        frames()
        Thread.sleep(100)
        val up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, center.x, center.y, 0)
        root.view.dispatchTouchEvent(up)
        // Events are returned to the pool only after both have been dispatched.
        down.recycle()
        up.recycle()
        frames()
    }

    /** Runs [count] frames of main-looper time. */
    fun frames(count: Int = 5) {
        // The default of 5 frames moves the clock 80 ms.
        repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    /** Moves main-looper time in frames, letting background work run too, until [condition]. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: ComposeScreen.() -> Boolean) {
        // The deadline is wall-clock time, so background threads get real time to finish. Looper
        // time only moves 16 ms per round.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            frames(1)
            if (condition()) return
            Thread.sleep(2)
        }
        // The failure lists every label on screen to show what was there instead.
        fail("Timed out waiting for $what; screen shows ${texts()}")
    }

    companion object {
        /** A phone-sized screen, so the whole token screen and keypad fit. */
        const val PHONE = "w411dp-h891dp"
        const val USER = "user-1"
        const val PROJECT = "project-1"
        const val VIEW = "view-1"
        /**
         * Must stay equal to the token in seedView and the view_token in pairDevice.
         */
        const val TOKEN = "482913"
        val VIEW_PATH = "users/$USER/projects/$PROJECT/views/$VIEW"

        /** An empty Firestore stand-in holding one view with [TOKEN] and the given fields. */
        fun seedView(vararg fields: Pair<String, Any>) {
            runBlocking {
                val firestore = FirebaseFirestore.getInstance()
                // The document is replaced whole. A field passed in with key "name" or "token"
                // overrides the default, since the right-hand map wins.
                firestore.clearPersistence().await()
                firestore.document(VIEW_PATH).set(mapOf("name" to "Garden", "token" to TOKEN) + fields).await()
            }
        }

        /** The device as paired with the seeded view, the way TokenRepository stores it. */
        fun pairDevice(context: Context) {
            // commit() writes synchronously, so the pairing is stored before an activity reads it.
            context.getSharedPreferences("timelapse_prefs", Context.MODE_PRIVATE).edit()
                .putString("view_token", TOKEN)
                .putString("view_id", VIEW)
                .putString("user_id", USER)
                .putString("project_id", PROJECT)
                .commit()
        }

        fun launch(): ComposeScreen {
            // setup() takes the activity through create, start and resume.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return ComposeScreen(activity).apply { frames() }
        }
    }
}
