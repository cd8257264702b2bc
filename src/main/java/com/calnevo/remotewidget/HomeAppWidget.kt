/*
 * Turns values stored in the home preferences into a ScoreEntry and draws them as tappable score
 * tiles for a Glance app widget. parseData reads the sleep, activity, stress and battery values
 * and gates the charge and connection flags on them. The overridden SmallWidget and MediumWidget
 * receive that entry and hand layout to SmallWidgetRowContent and MediumWidgetRow, which are built
 * around the tile composables here. Each tile's label, picture, score text and accessibility text
 * come from WidgetItemType. Each tile opens an intent from getHomeIntent, keyed by the item's host
 * string and the size label "small" or "medium".
 */
package com.calnevo.remotewidget

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.calnevo.ringconn.R

/**
 * Reads four scores and two flags from the shared home preferences and lays them out as a 2×2 grid
 * (small) or as two columns of two tiles (medium).
 */
class HomeAppWidget() : BaseAppWidget<HomeAppWidget.ScoreEntry>() {
    /**
     * A missing key reads as 0 for a score and false for a flag, so empty preferences give an
     * entry of four zeros and two false flags.
     */
    override fun parseData(homeData: SharedPreferences): ScoreEntry {
        val sleepScore = homeData.getInt(keySleepScore, 0)
        val activityScore = homeData.getInt(keyActivityScore, 0)
        val stressScore = homeData.getInt(keyStressScore, 0)
        val electricQuantity = homeData.getInt(keyElectric, 0)
        // With no scores at all, the charge and connection flags are ignored
        val isChangeOrCon = if (sleepScore == 0 && activityScore == 0 && stressScore == 0 && electricQuantity == 0) {
            false
        } else {
            homeData.getBoolean(keyCharge, false)
        }
        // The same all-zero test as above gates the connection flag. For example, sleep 0,
        // activity 0, stress 0 and battery 5 fail the test, so both flags are read from
        // preferences. Four zeros force both flags to false, even if true is stored.
        val isConnect = if (sleepScore == 0 && activityScore == 0 && stressScore == 0 && electricQuantity == 0) {
            false
        } else {
            homeData.getBoolean(keyConnected, false)
        }
        // The argument order must match the ScoreEntry constructor, so isChangeOrCon lands in
        // isCharge and isConnect lands in isConnected.
        return ScoreEntry(sleepScore, activityScore, stressScore, electricQuantity, isChangeOrCon, isConnect)
    }

    /**
     * A 2x2 grid of tiles from SmallWidgetRowContent, spaced by the padding HomeContent gives.
     */
    @Composable
    override fun SmallWidget(modifier: GlanceModifier, padding: Dp, isThin: Boolean, data: ScoreEntry) {
        Row(modifier = modifier) {
            // The value built by SmallWidgetRowContent is invoked with this Row's scope as its
            // argument, so whatever it emits becomes children of the Row.
            SmallWidgetRowContent(padding, this@HomeAppWidget, data)(this)
        }
    }

    /**
     * Wraps MediumWidgetRow in a Row carrying the caller's modifier. The padding values, data,
     * large and isSmallHeight are passed through unchanged.
     */
    @Composable
    override fun MediumWidget(
        modifier: GlanceModifier,
        paddingHorizontal: Dp,
        paddingVertical: Dp,
        data: ScoreEntry,
        large: Boolean,
        isSmallHeight: Boolean
    ) {
        Row(
            modifier = modifier
        ) {
            // The MediumWidgetRow value is made the receiver, and its invoke() is called inside
            // the Row's content lambda so that its output is placed in this Row.
            with(MediumWidgetRow(paddingHorizontal, paddingVertical, this@HomeAppWidget, data, large, isSmallHeight)) {
                invoke()
            }
        }
    }

    /**
     * A 60dp square tile with the title on top and the score picture filling the rest of the
     * column. The score text sits in the same Box and is drawn after the column, so it lies on top
     * of the picture.
     */
    @Composable
    fun SmallItemView(widgetItemType: WidgetItemType, score: Int) {
        // The intent uses the "small" size label and this item's host string, and is rebuilt on
        // each composition.
        val homeIntent = getHomeIntent(widgetItemType, "small")
        Box(
            modifier = GlanceModifier
                .size(60.dp)
                .clickable(actionStartActivity(homeIntent)),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The Glance context supplies the localized title and the content description.
            // WidgetItemType falls back to an empty title when the context is null.
            val context = LocalContext.current
            Column(
                modifier = GlanceModifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = widgetItemType.title(context),
                    modifier = GlanceModifier.fillMaxWidth()
                        .padding(vertical = 4.dp),
                    style = TextStyle(
                        color = BaseAppWidget.GlanceColorScheme.tertiary,
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Medium
                    )
                )
                // isCharge is left at its default of false, so if this tile is given Battery it
                // picks a battery_ picture and never a charge_ one.
                Image(
                    provider = ImageProvider(widgetItemType.processImgName(score)),
                    contentDescription = widgetItemType.contentDescription(context, score),
                    modifier = GlanceModifier
                        .padding(top = 4.dp)
                        .fillMaxWidth()
                        .fillMaxHeight()
                )
            }
            // Alignment.BottomCenter plus 18dp of top padding places the score text in the lower
            // part of the tile, over the picture.
            Text(
                text = widgetItemType.score(score),
                modifier = GlanceModifier
                    .padding(top = 18.dp)
                    .fillMaxWidth(),
                style = TextStyle(
                    color = BaseAppWidget.GlanceColorScheme.tertiary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Medium
                )
            )
        }
    }

    /**
     * The battery tile of the small layout. Only it is given the connection state, so only it can
     * show "--".
     */
    @Composable
    fun SmallElectricItemView(widgetItemType: WidgetItemType, score: Int, isConnected: Boolean) {
        // The tap target is the same as in SmallItemView, but the content is delegated so that the
        // connection state can change what is shown.
        val homeIntent = getHomeIntent(widgetItemType, "small")
        Box(
            modifier = GlanceModifier
                .size(60.dp)
                .clickable(actionStartActivity(homeIntent)),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Unlike the row content, this value is invoked with no argument, inside the Box's
            // scope.
            SmallElectricItemViewContent(widgetItemType, score, isConnected)()
        }
    }

    /**
     * isCharge and isConnected default to null and are only forwarded to MediumItemViewRow. The
     * tile gets the secondaryContainer background, 13dp corners and 12dp inner padding, and the
     * whole tile is clickable.
     */
    @Composable
    fun MediumItemView(
        modifier: GlanceModifier = GlanceModifier,
        widgetItemType: WidgetItemType,
        score: Int,
        isLarge: Boolean,
        isCharge: Boolean? = null,
        isConnected: Boolean? = null,
        isSmallHeight: Boolean
    ) {
        // The size label here is "medium", so one item opens an intent that differs by label from
        // its small-tile counterpart.
        val homeIntent = getHomeIntent(widgetItemType, "medium")
        Row(
            modifier = modifier.background(BaseAppWidget.GlanceColorScheme.secondaryContainer)
                .cornerRadius(13.dp).padding(12.dp)
                .clickable(actionStartActivity(homeIntent)),
            verticalAlignment = Alignment.Vertical.CenterVertically
        ) {
            // MediumItemViewRow takes its arguments in a different order than this method's
            // parameters, so any reordering must be checked against both.
            with(MediumItemViewRow(widgetItemType, isLarge, isConnected, score, isSmallHeight, isCharge)) {
                invoke()
            }
        }
    }

    /**
     * Every member below switches on this enum with an exhaustive when. Adding a constant makes
     * each of those fail to compile until a branch is added.
     */
    enum class WidgetItemType {
        Sleep,
        Activity,
        Stress,
        Battery;

        /**
         * A null context yields an empty string for every item, and contentDescription inherits
         * that.
         */
        fun title(context: Context?): String {
            return when (this) {
                Sleep -> context?.getString(R.string.keySleep) ?: ""
                Activity -> context?.getString(R.string.keyActivity) ?: ""
                Stress -> context?.getString(R.string.keyStress) ?: ""
                Battery -> context?.getString(R.string.keyElectric) ?: ""
            }
        }

        /**
         * Sleep, activity and stress go through convertString. Battery gets a percent suffix, so
         * 57 becomes "57%".
         */
        fun score(scoreNum: Int): String {
            return when (this) {
                Sleep,
                Activity,
                Stress -> {
                    scoreNum.convertString()
                }
                Battery -> {
                    "$scoreNum%"
                }
            }
        }

        /**
         * Scores are bucketed by five: 1 to 5 give _01, 47 gives _10, and 96 to 100 give _20.
         * Zero, negative values and values over 100 all give the _00 image.
         */
        fun processImgName(scoreNum: Int, isCharge: Boolean = false): Int {
            return when (this) {
                Sleep -> when (scoreNum) {
                    in 1..<6 -> R.drawable.sleep_01
                    in 6..<11 -> R.drawable.sleep_02
                    in 11..<16 -> R.drawable.sleep_03
                    in 16..<21 -> R.drawable.sleep_04
                    in 21..<26 -> R.drawable.sleep_05
                    in 26..<31 -> R.drawable.sleep_06
                    in 31..<36 -> R.drawable.sleep_07
                    in 36..<41 -> R.drawable.sleep_08
                    in 41..<46 -> R.drawable.sleep_09
                    in 46..<51 -> R.drawable.sleep_10
                    in 51..<56 -> R.drawable.sleep_11
                    in 56..<61 -> R.drawable.sleep_12
                    in 61..<66 -> R.drawable.sleep_13
                    in 66..<71 -> R.drawable.sleep_14
                    in 71..<76 -> R.drawable.sleep_15
                    in 76..<81 -> R.drawable.sleep_16
                    in 81..<86 -> R.drawable.sleep_17
                    in 86..<91 -> R.drawable.sleep_18
                    in 91..<96 -> R.drawable.sleep_19
                    in 96..<101 -> R.drawable.sleep_20
                    else -> R.drawable.sleep_00
                }
                Activity -> when (scoreNum) {
                    in 1..<6 -> R.drawable.activity_01
                    in 6..<11 -> R.drawable.activity_02
                    in 11..<16 -> R.drawable.activity_03
                    in 16..<21 -> R.drawable.activity_04
                    in 21..<26 -> R.drawable.activity_05
                    in 26..<31 -> R.drawable.activity_06
                    in 31..<36 -> R.drawable.activity_07
                    in 36..<41 -> R.drawable.activity_08
                    in 41..<46 -> R.drawable.activity_09
                    in 46..<51 -> R.drawable.activity_10
                    in 51..<56 -> R.drawable.activity_11
                    in 56..<61 -> R.drawable.activity_12
                    in 61..<66 -> R.drawable.activity_13
                    in 66..<71 -> R.drawable.activity_14
                    in 71..<76 -> R.drawable.activity_15
                    in 76..<81 -> R.drawable.activity_16
                    in 81..<86 -> R.drawable.activity_17
                    in 86..<91 -> R.drawable.activity_18
                    in 91..<96 -> R.drawable.activity_19
                    in 96..<101 -> R.drawable.activity_20
                    else -> R.drawable.activity_00
                }
                // The stress pictures come from mipmap resources, not drawables, but follow the
                // same five-point buckets.
                Stress -> when (scoreNum) {
                    in 1..<6 -> R.mipmap.stress_01
                    in 6..<11 -> R.mipmap.stress_02
                    in 11..<16 -> R.mipmap.stress_03
                    in 16..<21 -> R.mipmap.stress_04
                    in 21..<26 -> R.mipmap.stress_05
                    in 26..<31 -> R.mipmap.stress_06
                    in 31..<36 -> R.mipmap.stress_07
                    in 36..<41 -> R.mipmap.stress_08
                    in 41..<46 -> R.mipmap.stress_09
                    in 46..<51 -> R.mipmap.stress_10
                    in 51..<56 -> R.mipmap.stress_11
                    in 56..<61 -> R.mipmap.stress_12
                    in 61..<66 -> R.mipmap.stress_13
                    in 66..<71 -> R.mipmap.stress_14
                    in 71..<76 -> R.mipmap.stress_15
                    in 76..<81 -> R.mipmap.stress_16
                    in 81..<86 -> R.mipmap.stress_17
                    in 86..<91 -> R.mipmap.stress_18
                    in 91..<96 -> R.mipmap.stress_19
                    in 96..<101 -> R.mipmap.stress_20
                    else -> R.mipmap.stress_00
                }
                // Battery uses ten-point buckets. For example, 73 while charging gives charge_08.
                // Because when takes the first matching branch, 90 gives _09, the _10 branch
                // covers 91 to 99, and exactly 100 has its own image.
                Battery -> {
                    if (isCharge) {
                        when (scoreNum) {
                            in 1..<11 -> R.drawable.charge_01
                            in 11..<21 -> R.drawable.charge_02
                            in 21..<31 -> R.drawable.charge_03
                            in 31..<41 -> R.drawable.charge_04
                            in 41..<51 -> R.drawable.charge_05
                            in 51..<61 -> R.drawable.charge_06
                            in 61..<71 -> R.drawable.charge_07
                            in 71..<81 -> R.drawable.charge_08
                            in 81..<91 -> R.drawable.charge_09
                            in 90..<100 -> R.drawable.charge_10
                            100 -> R.drawable.charge_11
                            else -> R.drawable.charge_00
                        }
                    } else {
                        when (scoreNum) {
                            in 1..<11 -> R.drawable.battery_01
                            in 11..<21 -> R.drawable.battery_02
                            in 21..<31 -> R.drawable.battery_03
                            in 31..<41 -> R.drawable.battery_04
                            in 41..<51 -> R.drawable.battery_05
                            in 51..<61 -> R.drawable.battery_06
                            in 61..<71 -> R.drawable.battery_07
                            in 71..<81 -> R.drawable.battery_08
                            in 81..<91 -> R.drawable.battery_09
                            in 90..<100 -> R.drawable.battery_10
                            100 -> R.drawable.battery_full
                            else -> R.drawable.battery_00
                        }
                    }
                }
            }
        }

        /**
         * The icon is fixed per item and does not depend on the score. Battery's icon is
         * R.drawable.battery.
         */
        @DrawableRes
        fun itemIconName(): Int {
            return when (this) {
                Sleep -> R.drawable.icon_sleep
                Activity -> R.drawable.icon_activity
                Stress -> R.drawable.icon_stress
                Battery -> R.drawable.battery
            }
        }

        /**
         * Joins the title and the formatted score with one space; battery at 57 gives the battery
         * title, a space, then "57%".
         */
        fun contentDescription(context: Context?, scoreNum: Int): String {
            return title(context) + " " + score(scoreNum)
        }

        /**
         * These lowercase strings are the first argument given to the two-argument getHomeIntent,
         * so renaming one changes where that item's tap leads.
         */
        fun host(): String {
            return when (this) {
                Sleep -> "sleep"
                Activity -> "activity"
                Stress -> "stress"
                Battery -> "battery"
            }
        }
    }

    /**
     * Maps the enum to its host string and calls the getHomeIntent overload that takes a String
     * host and a size label.
     */
    @Composable
    fun getHomeIntent(item: WidgetItemType, widgetSize: String): Intent {
        return getHomeIntent(item.host(), widgetSize)
    }

    /**
     * Holds one snapshot of the preferences. isCharge carries the value read from keyCharge, and
     * both flags are false whenever all four numbers are zero.
     */
    data class ScoreEntry(
        val sleepScore: Int,
        val activityScore: Int,
        val stressScore: Int,
        val electricQuantity: Int,
        val isCharge: Boolean,
        val isConnected: Boolean
    ) : BaseAppWidget.DataEntryInterface
}
