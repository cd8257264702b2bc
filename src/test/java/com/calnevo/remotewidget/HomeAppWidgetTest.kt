/*
 * Renders HomeAppWidget at the small and medium size classes from stored values. It checks the
 * visible texts, the image resource names and the tap links, then checks how each item type maps a
 * score to an image. Each render runs provideGlance directly at one size through the render
 * helper, with no receiver or session involved.
 */
package com.calnevo.remotewidget

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.calnevo.remotewidget.HomeAppWidget.WidgetItemType
import com.calnevo.ringconn.context
import com.calnevo.ringconn.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeAppWidgetTest {
    /**
     * Tile links come in this order, which is also the tap order of the clickable views.
     */
    private fun links(size: String) =
        listOf("sleep", "stress", "activity", "battery").map { "ringWidget://$it?size=$size&homeWidget=true" }

    @Test
    fun smallLayoutShowsFourTilesThatOpenTheApp() {
        store("sleepScore" to 82, "activityScore" to 0, "stressScore" to 40, "electric" to 85, "isConnected" to true)
        // Both sizes, 130 x 130 and 203 x 130, get the small layout.
        for (size in listOf(DpSize(130.dp, 130.dp), DpSize(203.dp, 130.dp))) {
            val view = render(HomeAppWidget(), size)
            // An activityScore of 0 shows "--". The battery shows its percent with "%" even in the
            // small layout.
            assertEquals(listOf("Sleep", "82", "Stress", "40", "Activity", "--", "85%", "Battery"), view.texts())
            // 82 in groups of 5 is 16 with remainder 2, so it rounds up to sleep_17. 40 is exactly
            // 8, giving stress_08. Activity 0 gives activity_00.
            assertEquals(listOf("sleep_17", "stress_08", "activity_00", "battery"), view.images())
            assertEquals(links("small"), view.tapLinks())
        }
        // store overwrites only the named key, so the scores above remain and only the battery
        // text changes.
        store("isConnected" to false)
        // Index 6 is the battery value in the small layout's text order.
        assertEquals("--", render(HomeAppWidget(), DpSize(130.dp, 130.dp)).texts()[6])
    }

    @Test
    fun mediumLayoutShowsTilesAndTheDisconnectedBattery() {
        store("sleepScore" to 82, "activityScore" to 0, "stressScore" to 40, "electric" to 85,
            "isConnected" to true, "isCharge" to true)
        // The medium layout covers 276 x 170 up to 349 x 200. Here the Battery label comes before
        // its value.
        for (size in listOf(DpSize(276.dp, 170.dp), DpSize(349.dp, 200.dp))) {
            val view = render(HomeAppWidget(), size)
            assertEquals(listOf("Sleep", "82", "Stress", "40", "Activity", "--", "Battery", "85%"), view.texts())
            // With isCharge the battery shows the charging image: 85 in groups of 10 rounds up to
            // charge_09.
            assertTrue(view.images().containsAll(listOf("sleep_17", "icon_sleep", "charge_09")))
            assertEquals(links("medium"), view.tapLinks())
        }
        store("isConnected" to false)
        val view = render(HomeAppWidget(), DpSize(276.dp, 200.dp))
        // Index 7 is the battery value in the medium layout's text order.
        assertEquals("--", view.texts()[7])
        assertTrue(view.images().contains("icon_bluetooth_off"))
    }

    @Test
    fun imageAndScoreRules() {
        // processImgName gives a resource id; mapping it to its entry name keeps the expected
        // lists readable.
        fun names(type: WidgetItemType, isCharge: Boolean = false, vararg scores: Int) =
            scores.map { context.resources.getResourceEntryName(type.processImgName(it, isCharge)) }
        // 0 and scores above 100 both give the _00 image, and 100 reaches group 20.
        assertEquals(listOf("sleep_00", "sleep_01", "sleep_01", "sleep_02", "sleep_20", "sleep_00"),
            names(WidgetItemType.Sleep, false, 0, 1, 5, 6, 100, 101))
        assertEquals(listOf("activity_00", "activity_01", "activity_02", "activity_20", "activity_00"),
            names(WidgetItemType.Activity, false, 0, 5, 6, 100, 101))
        assertEquals(listOf("stress_00", "stress_01", "stress_02", "stress_20", "stress_00"),
            names(WidgetItemType.Stress, true, 0, 5, 6, 100, 101))
        // Without charging, Battery uses groups of 10 and has its own image at 100: 91 gives
        // battery_10, while 100 gives battery_full.
        assertEquals(listOf("battery_00", "battery_01", "battery_01", "battery_09", "battery_10", "battery_full", "battery_00"),
            names(WidgetItemType.Battery, false, 0, 1, 6, 90, 91, 100, 101))
        // While charging, 100 gives charge_11 instead of a full image, and 101 falls back to
        // charge_00.
        assertEquals(listOf("charge_00", "charge_01", "charge_09", "charge_10", "charge_11", "charge_00"),
            names(WidgetItemType.Battery, true, 0, 5, 90, 99, 100, 101))

        assertEquals(listOf("--", "7", "-3"), listOf(0, 7, -3).map { it.convertString() })
        // Zero is handled per type: Stress shows "--", while Battery shows "0%".
        assertEquals(listOf("--", "0%"), listOf(WidgetItemType.Stress.score(0), WidgetItemType.Battery.score(0)))
        assertEquals(listOf("p0", "p1", "p2", "p2", "p3"), listOf(0, 5, 7, 10, 11).map { it.imgName("p") })
        assertEquals("p2", 11.imgName("p", 10))
    }
}
