/*
 * Robolectric entry point that drives the debuggable app from system properties. link becomes a
 * VIEW intent, and do is a comma list of steps, each a view id name to click or id=text to type.
 * After each step it waits on the main looper and prints every visible text. The top-level helpers
 * below are shared with StepsTest.
 */
package pl.dortario.steps

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// Gospodarz: uruchamia wersję deweloperską (z linkiem -Dlink=) i wykonuje kroki -Ddo= (README).
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        debug()
        val intent = System.getProperty("link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The leading empty step only prints the first screen; empty entries from doubled commas
        // are dropped.
        for (step in listOf("") + System.getProperty("do", "").split(",").filter { it.isNotEmpty() }) {
            val a = controller.get()
            val (id, text) = step.split("=", limit = 2).let { it[0] to it.getOrNull(1) }
            // While a dialog shows, a step names a button by its label and first throws if none
            // matches. Otherwise the name is looked up as a view id; an unknown name gives id 0
            // and no view, so the click is skipped.
            val view = dialog()?.let { d -> listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE).map { d.getButton(it) }.first { it.text == id } }
                ?: a.findViewById<View>(a.resources.getIdentifier(id, "id", a.packageName))
            if (text != null) (view as EditText).setText(text) else view?.performClick()
            settle()
            println("> $step\n" + texts(controller.get()))
        }
    }
}

fun debug() = RuntimeEnvironment.getApplication().applicationInfo.run { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }

fun dialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

// Czeka na pracę w tle (z zegarem pętli, ok. 3 s), aż warunek się spełni.
fun settle(until: () -> Boolean = { false }): Boolean {
    // Each of 60 rounds advances the looper clock 50 ms and sleeps 50 ms for real. The default
    // condition is always false, so settle() with no argument runs all rounds and returns false.
    repeat(60) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (until()) return true
        Thread.sleep(50)
    }
    return false
}

// Widoczne teksty ekranu i okna, widok w wierszu.
fun texts(activity: MainActivity): String {
    val lines = mutableListOf<String>()
    fun walk(view: View) {
        if (view is TextView && view.isShown && view.text.isNotEmpty())
            // Views with an id are prefixed by their entry name, for example "today: 130".
            lines += (if (view.id > 0) view.resources.getResourceEntryName(view.id) + ": " else "") + view.text
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    dialog()?.let { walk(it.window!!.decorView) }
    return lines.joinToString("\n")
}
