package com.calnevo.remotewidget

import android.app.ActivityManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.glance.appwidget.AppWidgetId
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import es.antonborri.home_widget.HomeWidgetBackgroundReceiver
import es.antonborri.home_widget.HomeWidgetPlugin
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The six receivers as Android's widget host drives them: enable, update, resize, delete. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    private val now get() = (System.currentTimeMillis() / 1000).toInt()

    @Before
    fun startHost() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        background()
    }

    private fun background() = shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())

    private fun broadcast(receiver: Class<*>, action: String, extras: Bundle = Bundle()) {
        // Robolectric also hands an explicit broadcast to every receiver whose filter matches the
        // action; a data URI, which no widget filter takes, keeps it to the named receiver.
        context.sendBroadcast(
            Intent(action, Uri.parse("widget:test")).setComponent(ComponentName(context, receiver)).putExtras(extras)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idleUntil(condition: () -> Boolean): Boolean {
        repeat(200) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return false
    }

    private fun bind(receiver: Class<*>, id: Int) {
        val provider = ComponentName(context, receiver)
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        widgets.bindAppWidgetId(id, provider)
    }

    private fun update(receiver: Class<*>, id: Int) =
        broadcast(receiver, AppWidgetManager.ACTION_APPWIDGET_UPDATE, Bundle().apply {
            putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        })

    /** Places a widget as the launcher does and returns the views the host received. */
    private fun place(receiver: Class<*>, id: Int): View {
        bind(receiver, id)
        update(receiver, id)
        assertTrue("views for $id", idleUntil { widgets.getViewFor(id) != null })
        return widgets.getViewFor(id)
    }

    private fun backgroundBroadcasts() = shadowOf(context as Application).broadcastIntents.count {
        it.action == "es.antonborri.home_widget.action.BACKGROUND" &&
            it.component?.className == HomeWidgetBackgroundReceiver::class.java.name
    }

    private fun sessionFinished(id: Int) = WorkManager.getInstance(context)
        .getWorkInfosForUniqueWork(createUniqueRemoteUiName(id)).get().all { it.state.isFinished }

    private fun receiverErrors() = ShadowLog.getLogsForTag(HomeAppWidgetTag).filter { it.type == Log.ERROR }

    @Test
    fun eachReceiverStoresItsEnabledFlag() {
        val keys = mapOf(
            HomeAppWidgetReceiver::class.java to "SmallWidgetEnabled",
            MediumHomeAppWidgetReceiver::class.java to "MediumWidgetEnabled",
            SportIndicatorsWidgetReceiver::class.java to "SportIndicatorsWidgetEnabled",
            SportIndicatorsLargeWidgetReceiver::class.java to "SportIndicatorsLargeWidgetEnabled",
            DataIndicatorsWidgetReceiver::class.java to "DataIndicatorsWidgetEnabled",
            DataIndicatorsLargeWidgetReceiver::class.java to "DataIndicatorsLargeWidgetEnabled",
        )
        val data = HomeWidgetPlugin.getData(context)
        for ((receiver, key) in keys) {
            broadcast(receiver, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
            assertEquals(key, setOf(key), data.all.filterValues { it == true }.keys)
            broadcast(receiver, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
            assertEquals(key, false, data.getBoolean(key, true))
        }
    }

    @Test
    fun updateSendsTheBackgroundBroadcastOnceAndRedrawsEachWidget() {
        store("sleepScore" to 82, "electric" to 85, "isConnected" to true, "liveSteps" to 6000,
            "keyLastlyHr" to 61, "sendBroadcastFlag" to true)
        assertEquals(listOf("Sleep", "82"), place(HomeAppWidgetReceiver::class.java, 1).texts().take(2))
        assertEquals(1, backgroundBroadcasts())
        assertTrue(now - HomeWidgetPlugin.getData(context).getInt("lastSendTime", 0) < 5)

        // An update while the session runs restarts it, and the new session reads the new values.
        store("sleepScore" to 50)
        update(HomeAppWidgetReceiver::class.java, 1)
        assertTrue(idleUntil { widgets.getViewFor(1).texts().contains("50") })

        assertTrue(place(MediumHomeAppWidgetReceiver::class.java, 2).texts().contains("85%"))
        assertTrue(place(SportIndicatorsWidgetReceiver::class.java, 3).texts().contains("6000"))
        assertTrue(place(SportIndicatorsLargeWidgetReceiver::class.java, 4).texts().contains("6000"))
        assertTrue(place(DataIndicatorsWidgetReceiver::class.java, 5).texts().contains("61"))
        assertTrue(place(DataIndicatorsLargeWidgetReceiver::class.java, 6).texts().contains("61"))
        assertEquals("within 180 s nothing more is sent", 1, backgroundBroadcasts())
        assertEquals(listOf<Any>(), receiverErrors())
    }

    @Test
    fun backgroundBroadcastRules() {
        fun sent(id: Int, vararg values: Pair<String, Any>): Boolean {
            store(*values)
            val before = backgroundBroadcasts()
            place(HomeAppWidgetReceiver::class.java, id)
            return backgroundBroadcasts() > before
        }
        assertEquals(false, sent(1, "sendBroadcastFlag" to false))
        assertEquals(false, sent(2, "sendBroadcastFlag" to true, "lastSendTime" to now - 100))
        assertEquals(true, sent(3, "widgetDebugRun" to true))
        assertEquals(false, sent(4, "lastSendTime" to now - 30))
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo().apply {
                processName = context.packageName
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        ))
        assertEquals("in the foreground", false, sent(5, "lastSendTime" to 0))
    }

    @Test
    fun optionsChangedAndDeletedReachGlance() {
        bind(HomeAppWidgetReceiver::class.java, 7)
        broadcast(HomeAppWidgetReceiver::class.java, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, Bundle().apply {
            putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
            putBundle(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle())
        })
        // The manager learns the widget before resize runs, so getGlanceId finds it.
        assertTrue(idleUntil { runBlocking { context.getGlanceId() } == AppWidgetId(7) })

        place(HomeAppWidgetReceiver::class.java, 8)
        assertEquals(false, sessionFinished(8))
        broadcast(HomeAppWidgetReceiver::class.java, AppWidgetManager.ACTION_APPWIDGET_DELETED, Bundle().apply {
            putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 8)
        })
        assertTrue("deleted closes the session", idleUntil { sessionFinished(8) })
        assertEquals(listOf<Any>(), receiverErrors())
    }
}
