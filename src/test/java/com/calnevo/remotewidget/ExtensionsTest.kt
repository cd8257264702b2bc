/*
 * Robolectric checks for the remotewidget helpers: unique work names, nearness and size
 * comparison, which process counts as foreground, main or widget, and when widgetEnable writes its
 * flag. Process state is faked through Robolectric's ActivityManager and Application shadows.
 */
package com.calnevo.remotewidget

import android.app.ActivityManager
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.calnevo.ringconn.context
import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    @Test
    fun sizeAndNameRules() {
        // The work name is the id after a fixed prefix; ReceiversTest relies on this to look up a
        // widget's session.
        assertEquals("appWidget-7", createUniqueRemoteUiName(7))
        // Both ends of the 1f tolerance count as near.
        assertEquals(listOf(true, true, false), listOf(2f, 0f, 2.01f).map { 1f.isNear(it) })
        val size = DpSize(130.dp, 130.dp)
        assertEquals(listOf(true, true), listOf(size.isSmallerThan(size), size.isLargerThan(size)))
        assertEquals(listOf(false, false), listOf(DpSize(131.dp, 100.dp).isSmallerThan(size), DpSize(131.dp, 100.dp).isLargerThan(size)))
    }

    @Test
    fun processRules() {
        val processes = shadowOf(context.getSystemService(ActivityManager::class.java))
        // Replaces the whole running process list with one entry, so isForeground sees only that
        // process.
        fun foreground(name: String, importance: Int): Boolean? {
            processes.setProcesses(listOf(ActivityManager.RunningAppProcessInfo().also {
                it.processName = name
                it.importance = importance
            }))
            return context.isForeground()
        }
        val visible = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        assertEquals(true, foreground(context.packageName, visible))
        // Only the exact package name counts: the remoteWidget process is not the app in the
        // foreground, even when it is visible.
        assertEquals(false, foreground(context.packageName + ":remoteWidget", visible))
        assertEquals(false, foreground(context.packageName, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED))

        // Before setProcessName the process name is the package name, so this counts as the main
        // process.
        assertEquals(listOf(true, false), listOf(context.isMainProcess(), context.isWidgetProcess()))
        ShadowApplication.setProcessName(context.packageName + ":remoteWidget")
        assertEquals(listOf(false, true), listOf(context.isMainProcess(), context.isWidgetProcess()))
    }

    @Test
    fun widgetEnableStoresOnlyWithAContext() {
        // A null context writes nothing and does not throw.
        widgetEnable(null, "SmallWidgetEnabled", true)
        assertEquals(false, HomeWidgetPlugin.getData(context).contains("SmallWidgetEnabled"))
        widgetEnable(context, "SmallWidgetEnabled", true)
        assertEquals(true, HomeWidgetPlugin.getData(context).getBoolean("SmallWidgetEnabled", false))
    }
}
