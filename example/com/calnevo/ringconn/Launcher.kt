// Plays the home-screen launcher under Robolectric: it places the app's widgets through their
// receivers, as Android's widget service does, and reads back the views it received for them.
package com.calnevo.ringconn

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val context: Application get() = RuntimeEnvironment.getApplication()

object Launcher {
    val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    /** What the startup provider does on a device before any widget update. */
    fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    fun broadcast(receiver: Class<*>, action: String, extras: Bundle = Bundle()) {
        // Robolectric also hands an explicit broadcast to every receiver whose filter matches the
        // action; a data URI, which no widget filter takes, keeps it to the named receiver.
        context.sendBroadcast(
            Intent(action, Uri.parse("widget:host")).setComponent(ComponentName(context, receiver)).putExtras(extras)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the main looper and the widget sessions run until the condition holds, 20 s at most. */
    fun idleUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return false
    }

    fun bind(receiver: Class<*>, id: Int) {
        val provider = ComponentName(context, receiver)
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        widgets.bindAppWidgetId(id, provider)
    }

    fun update(receiver: Class<*>, id: Int) =
        broadcast(receiver, AppWidgetManager.ACTION_APPWIDGET_UPDATE, Bundle().apply {
            putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        })

    /** Places a widget and gives the views the launcher received for it. */
    fun place(receiver: Class<*>, id: Int): View {
        bind(receiver, id)
        broadcast(receiver, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        update(receiver, id)
        check(idleUntil { widgets.getViewFor(id) != null }) { "no views for widget $id" }
        return widgets.getViewFor(id)
    }
}

fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }
