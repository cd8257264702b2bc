/*
 * Shared helpers for the widget tests. store writes home_widget values, render draws a
 * GlanceAppWidget at one size into real views, and images and tapLinks read the result back.
 * render composes on a worker thread while the test thread keeps draining the main looper, so
 * anything the composition posts to the main thread can run.
 */
package com.calnevo.remotewidget

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.compose.ui.unit.DpSize
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.compose
import com.calnevo.ringconn.MainActivity
import com.calnevo.ringconn.all
import com.calnevo.ringconn.context
import es.antonborri.home_widget.HomeWidgetPlugin
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Stores values in the home_widget data the way the app does. */
fun store(vararg values: Pair<String, Any>) {
    val editor = HomeWidgetPlugin.getData(context).edit()
    for ((key, value) in values) {
        // Only Int and Boolean values are written; values of any other type write nothing.
        when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
        }
    }
    // commit writes synchronously, so the next render or broadcast reads the new values.
    editor.commit()
}

/** Runs the widget's provideGlance at one size, off the main thread, and applies its views. */
@OptIn(ExperimentalGlanceApi::class)
fun render(widget: GlanceAppWidget, size: DpSize): View {
    val executor = Executors.newSingleThreadExecutor()
    // compose gives the RemoteViews the widget would push at that size. runBlocking holds the
    // worker thread until they are ready.
    val result = executor.submit<android.widget.RemoteViews> { runBlocking { widget.compose(context, size = size) } }
    // There is no time limit: the loop drains the main looper every 5 ms until the composition
    // finishes.
    while (!result.isDone) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    executor.shutdown()
    val root = FrameLayout(context)
    // Applying the RemoteViews inflates real views with their click handlers, so the texts, images
    // and taps can be read as on a launcher.
    root.addView(result.get().apply(context, root))
    return root
}

/** The level images and icons shown, by resource name, without Glance's own ripples. */
fun View.images(): List<String> = all().filterIsInstance<ImageView>()
    .map { context.resources.getResourceEntryName(shadowOf(it.drawable).createdFromResId) }
    .filterNot { it.startsWith("glance_") }

/** Taps each clickable view and gives the link of the MainActivity start that each tap makes. */
fun View.tapLinks(): List<String> = all().filter { it.hasOnClickListeners() }.map {
    // Each click records one started activity, read back in click order. A click that starts
    // nothing makes started null and fails on the next line.
    it.performClick()
    val started = shadowOf(context as Application).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component?.className)
    // !! fails when the started intent has no data.
    started.dataString!!
}
