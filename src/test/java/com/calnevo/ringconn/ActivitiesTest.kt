/*
 * Checks that the app's activities open. A HomeAppWidget tap starts MainActivity with the widget's
 * link and home_widget's launch action, and the launcher intent resolves to MainActivity. The
 * manifest routes the widget configure action to ListWidgetConfigureActivity, which reaches
 * RESUMED.
 */
package com.calnevo.ringconn

import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.calnevo.remotewidget.HomeAppWidget
import com.calnevo.remotewidget.render
import com.calnevo.remotewidget.store
import com.example.platform.ui.appwidgets.rv.list.ListWidgetConfigureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {
    @Test
    fun widgetTapAndLauncherOpenMainActivity() {
        store("sleepScore" to 82)
        // The first clickable view is the sleep tile, as the link checked below shows.
        render(HomeAppWidget(), DpSize(130.dp, 130.dp)).all().first { it.hasOnClickListeners() }.performClick()
        val tap = shadowOf(context).nextStartedActivity
        // Building the activity from the recorded intent puts that intent on it, so its action and
        // data are exactly what the tap sent.
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("es.antonborri.home_widget.action.LAUNCH", opened.intent.action)
        assertEquals("ringWidget://sleep?size=small&homeWidget=true", opened.intent.dataString)

        // Resolved from the manifest's launcher entry; !! fails if the package declares none.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        // The activity is not finishing after setup, so MainActivity accepts a plain launch with
        // no widget link.
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().isFinishing)
    }

    @Test
    fun configureScreenOpens() {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(context.packageName)
        // With only the package set, this resolves the activity this package declares for the
        // configure action.
        val declared = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(ListWidgetConfigureActivity::class.java.name, declared.name)
        val screen = Robolectric.buildActivity(ListWidgetConfigureActivity::class.java, intent).setup().get()
        assertEquals(Lifecycle.State.RESUMED, screen.lifecycle.currentState)
    }
}
