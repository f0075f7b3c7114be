package com.belbenix.unitvpro

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: Robolectric as the app's host. It launches the manifest's launcher
 * activity, then each screen the app starts, lets each run a few seconds against the stand-ins and
 * prints which screen shows with its visible texts.
 */
class StartExample : StubTest() {
    @Test
    fun start() {
        val launcher = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        repeat(5) {
            val shownAt = System.currentTimeMillis()
            waitUntil(10) { System.currentTimeMillis() - shownAt > 5000 || shadowOf(activity).peekNextStartedActivity() != null }
            println("== ${activity.javaClass.simpleName}: ${texts(activity.window.decorView).joinToString(" | ")}")
            val next = shadowOf(activity).nextStartedActivity ?: return
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
