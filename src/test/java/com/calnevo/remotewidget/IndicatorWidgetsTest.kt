/*
 * Renders SportIndicatorsWidget and DataIndicatorsWidget across their size classes from stored
 * home_widget values and compares the visible texts and tap links. It also checks that a size
 * outside every class shows its own dimensions. Texts are compared as whole ordered lists, so any
 * change in a layout's order or labels shows up here.
 */
package com.calnevo.remotewidget

import android.text.format.DateUtils
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.calnevo.ringconn.context
import com.calnevo.ringconn.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IndicatorWidgetsTest {
    /**
     * Same link shape as the home widget: the item names the tap target and size names the layout
     * class.
     */
    private fun link(item: String, size: String) = "ringWidget://$item?size=$size&homeWidget=true"

    @Test
    fun sportWidgetShowsStepsAndCaloriesAgainstTargets() {
        // liveCalorie 0 is what shows as "--" below; the calorie target still shows as a number.
        store("liveSteps" to 6000, "targetSteps" to 8000, "liveCalorie" to 0, "targetCalorie" to 500)
        for (size in listOf(DpSize(130.dp, 130.dp), DpSize(203.dp, 130.dp))) {
            val view = render(SportIndicatorsWidget(), size)
            // In the small layout the whole widget is one tap target, and each target value
            // follows a separate " /" text.
            assertEquals(listOf("Steps", "6000", " /", "8000", "Calories(kcal)", "--", " /", "500"), view.texts())
            assertEquals(listOf(link("stepcaloriesmall", "small")), view.tapLinks())
        }
        // The medium layout splits into two tap targets and joins the slash to the target, as in
        // "/8000".
        for (size in listOf(DpSize(276.dp, 170.dp), DpSize(349.dp, 200.dp))) {
            val view = render(SportIndicatorsWidget(), size)
            assertEquals(listOf("Steps", "6000", "/8000", "Calories", "--", "kcal", "/500"), view.texts())
            assertEquals(listOf(link("stepsmedium", "medium"), link("caloriesmedium", "medium")), view.tapLinks())
        }
        // With both steps values zero, the live value and the target each show "--".
        store("liveSteps" to 0, "targetSteps" to 0)
        assertEquals(listOf("Steps", "--", "/--"), render(SportIndicatorsWidget(), DpSize(276.dp, 200.dp)).texts().take(3))
    }

    @Test
    fun dataWidgetShowsLatestAndDayAverageReadings() {
        // A keyLAvgSpo of 0 shows as "--" where the medium layout gives the SpO2 day average.
        store("keyLastlyHr" to 61, "keyAvgHr" to 70, "keyLastlySpo" to 97, "keyLAvgSpo" to 0, "keyLastlyHrv" to 45, "keyAvgHrv" to 50)
        // All three sizes, including the 130 x 65 strip, share the small layout.
        for (size in listOf(DpSize(130.dp, 65.dp), DpSize(130.dp, 130.dp), DpSize(203.dp, 130.dp))) {
            val view = render(DataIndicatorsWidget(), size)
            // With no keyRefreshTimestamp stored the time shows "--:--". The small layout shows
            // only the latest readings, with no day averages.
            assertEquals(listOf("--:--", "61", "bpm", "97", "%", "45", "ms"), view.texts())
            assertEquals(listOf(link("vitalsignssmall", "small")), view.tapLinks())
        }
        // The timestamp is stored in seconds; the expected text formats it after multiplying by
        // 1000, so the widget must do the same.
        store("keyRefreshTimestamp" to 1700000000)
        val time = DateUtils.formatDateTime(context, 1700000000 * 1000L, DateUtils.FORMAT_SHOW_TIME)
        assertEquals(time, render(DataIndicatorsWidget(), DpSize(130.dp, 65.dp)).texts()[0])
        // The medium layout shows each reading as a Latest and Day average pair, with one tap
        // target per reading.
        val view = render(DataIndicatorsWidget(), DpSize(276.dp, 170.dp))
        assertEquals(
            listOf(time, "Heart rate", "61", "bpm", "Latest", "70", "bpm", "Day average",
                "SpO2", "97", "%", "Latest", "--", "%", "Day average",
                "HRV", "45", "ms", "Latest", "50", "ms", "Day average"),
            view.texts()
        )
        assertEquals(
            listOf(link("vitalsignsshr", "medium"), link("vitalsignsspo", "medium"), link("vitalsignshrv", "medium")),
            view.tapLinks()
        )
    }

    @Test
    fun sizesOutsideTheSetShowTheSize() {
        // 130 x 65 is a valid size for the data widget but not for HomeAppWidget. The dp values
        // print with one decimal.
        assertEquals(listOf("Unsupported size: 130.0.dp x 65.0.dp"), render(HomeAppWidget(), DpSize(130.dp, 65.dp)).texts())
        assertEquals(listOf("Unsupported size: 100.0.dp x 300.0.dp"), render(SportIndicatorsWidget(), DpSize(100.dp, 300.dp)).texts())
    }
}
