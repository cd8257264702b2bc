/*
 * Sends Launcher broadcasts to the six widget receivers and checks what each one leaves behind.
 * That covers enabled flags in home_widget data, redrawn views, background broadcasts to
 * HomeWidgetBackgroundReceiver, the Glance id after a resize, and the WorkManager session of a
 * deleted widget. Every test starts WorkManager afresh and empties the running process list.
 * Background broadcasts are counted over everything sent in the test, so each check compares
 * against an earlier count or an exact total.
 */
package com.calnevo.remotewidget

import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.util.Log
import androidx.glance.appwidget.AppWidgetId
import androidx.work.WorkManager
import com.calnevo.ringconn.Launcher
import com.calnevo.ringconn.context
import com.calnevo.ringconn.texts
import es.antonborri.home_widget.HomeWidgetBackgroundReceiver
import es.antonborri.home_widget.HomeWidgetPlugin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The six receivers as Android's widget host drives them: enable, update, resize, delete. Glance's
 * session manager outlives a test, so each test places its widgets under ids of its own.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    /**
     * Seconds since the epoch as an Int, the unit in which lastSendTime is stored and compared.
     */
    private val now get() = (System.currentTimeMillis() / 1000).toInt()

    @Before
    fun startHost() {
        Launcher.startWorkManager()
        // An empty list means no app process is in the foreground, which backgroundBroadcastRules
        // shows would otherwise block the background broadcast.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
    }

    /**
     * Counts only broadcasts that carry home_widget's background action and name
     * HomeWidgetBackgroundReceiver, out of all broadcasts sent during this test.
     */
    private fun backgroundBroadcasts() = shadowOf(context).broadcastIntents.count {
        it.action == "es.antonborri.home_widget.action.BACKGROUND" &&
            it.component?.className == HomeWidgetBackgroundReceiver::class.java.name
    }

    /**
     * A widget's session is found by its unique work name. all is also true for an empty list, so
     * a name with no work at all counts as finished.
     */
    private fun sessionFinished(id: Int) = WorkManager.getInstance(context)
        .getWorkInfosForUniqueWork(createUniqueRemoteUiName(id)).get().all { it.state.isFinished }

    /**
     * Only ERROR entries under the receivers' tag count; other levels may appear.
     */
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
        // Each step checks the whole data set: after ENABLED, exactly this receiver's key is true.
        // That also proves the previous receiver's DISABLED cleared its own key.
        for ((receiver, key) in keys) {
            Launcher.broadcast(receiver, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
            assertEquals(key, setOf(key), data.all.filterValues { it == true }.keys)
            Launcher.broadcast(receiver, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
            // The default of true makes a missing key fail, so DISABLED must store false rather
            // than remove the key.
            assertEquals(key, false, data.getBoolean(key, true))
        }
    }

    @Test
    fun updateSendsTheBackgroundBroadcastOnceAndRedrawsEachWidget() {
        // sendBroadcastFlag is true and no lastSendTime is stored, so the first update may send.
        store("sleepScore" to 82, "electric" to 85, "isConnected" to true, "liveSteps" to 6000,
            "keyLastlyHr" to 61, "sendBroadcastFlag" to true)
        // Placing widget 1 is the first update, so exactly one background broadcast goes out and
        // lastSendTime becomes about now.
        assertEquals(listOf("Sleep", "82"), Launcher.place(HomeAppWidgetReceiver::class.java, 1).texts().take(2))
        assertEquals(1, backgroundBroadcasts())
        // Allows 5 s for the time the placement takes and for rounding to whole seconds.
        assertTrue(now - HomeWidgetPlugin.getData(context).getInt("lastSendTime", 0) < 5)

        // An update while the session runs restarts it, and the new session reads the new values.
        store("sleepScore" to 50)
        Launcher.update(HomeAppWidgetReceiver::class.java, 1)
        // Polls the launcher's views for widget 1 until the restarted session has drawn the new
        // score.
        assertTrue(Launcher.idleUntil { Launcher.widgets.getViewFor(1).texts().contains("50") })

        // These five placements come right after the first send, so the broadcast count must stay
        // at one.
        assertTrue(Launcher.place(MediumHomeAppWidgetReceiver::class.java, 2).texts().contains("85%"))
        assertTrue(Launcher.place(SportIndicatorsWidgetReceiver::class.java, 3).texts().contains("6000"))
        assertTrue(Launcher.place(SportIndicatorsLargeWidgetReceiver::class.java, 4).texts().contains("6000"))
        assertTrue(Launcher.place(DataIndicatorsWidgetReceiver::class.java, 5).texts().contains("61"))
        assertTrue(Launcher.place(DataIndicatorsLargeWidgetReceiver::class.java, 6).texts().contains("61"))
        assertEquals("within 180 s nothing more is sent", 1, backgroundBroadcasts())
        // No receiver logged an error at any step above.
        assertEquals(listOf<Any>(), receiverErrors())
    }

    @Test
    fun backgroundBroadcastRules() {
        // Values accumulate across calls, since store never clears keys. Each call places a widget
        // under a fresh id and reports whether the background broadcast count rose.
        fun sent(id: Int, vararg values: Pair<String, Any>): Boolean {
            store(*values)
            val before = backgroundBroadcasts()
            Launcher.place(HomeAppWidgetReceiver::class.java, id)
            return backgroundBroadcasts() > before
        }
        // The flag off blocks sending even with no lastSendTime stored.
        assertEquals(false, sent(11, "sendBroadcastFlag" to false))
        // With the flag on, a send recorded 100 s earlier still blocks.
        assertEquals(false, sent(12, "sendBroadcastFlag" to true, "lastSendTime" to now - 100))
        // widgetDebugRun lets the same 100 s old lastSendTime through, and this send moves
        // lastSendTime to now.
        assertEquals(true, sent(13, "widgetDebugRun" to true))
        // widgetDebugRun is still stored, yet a send 30 s earlier blocks.
        assertEquals(false, sent(14, "lastSendTime" to now - 30))
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo().apply {
                processName = context.packageName
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        ))
        // With the app process in the foreground nothing is sent, even though lastSendTime 0 is
        // long past.
        assertEquals("in the foreground", false, sent(15, "lastSendTime" to 0))
    }

    @Test
    fun optionsChangedAndDeletedReachGlance() {
        // Id 21 is bound but never updated, so the options change is the first broadcast its
        // receiver gets for it.
        Launcher.bind(HomeAppWidgetReceiver::class.java, 21)
        Launcher.broadcast(HomeAppWidgetReceiver::class.java, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, Bundle().apply {
            putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 21)
            putBundle(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle())
        })
        // The manager learns the widget before resize runs, so getGlanceId finds it.
        assertTrue(Launcher.idleUntil { runBlocking { context.getGlanceId() } == AppWidgetId(21) })

        // Two widgets of the same receiver, so the delete must leave the other one's session
        // alone.
        Launcher.place(HomeAppWidgetReceiver::class.java, 22)
        Launcher.place(HomeAppWidgetReceiver::class.java, 23)
        Launcher.broadcast(HomeAppWidgetReceiver::class.java, AppWidgetManager.ACTION_APPWIDGET_DELETED, Bundle().apply {
            putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 22)
        })
        // Polled, because the session closes after the broadcast returns.
        assertTrue("deleted closes the session", Launcher.idleUntil { sessionFinished(22) })
        assertEquals("the widget left in place keeps its session", false, sessionFinished(23))
        assertEquals(listOf<Any>(), receiverErrors())
    }
}
