/*
 * Builds a home-screen widget that shows heart rate, SpO2 and HRV readings stored as ints in
 * SharedPreferences. parseData copies those ints into a DataIndicatorEntry, and the MediumWidget,
 * SmallWidget and OtherSizeWidget overrides lay that entry out for the sizes listed in sizeMode. A
 * value of zero means no reading throughout the file: getShowString turns it into "--", and a zero
 * timestamp shows as "--:--". Tapping a metric launches an activity through getHomeIntent, which
 * is given a metric key and a size label.
 */
package com.calnevo.remotewidget

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentSize
import androidx.glance.text.Text
import com.calnevo.ringconn.R

class DataIndicatorsWidget : BaseAppWidget<DataIndicatorsWidget.DataIndicatorEntry>() {
    /**
     * Immutable snapshot of one refresh. The lastly and avg fields hold the latest reading and the
     * day average, and refreshTimestamp counts seconds, since both layouts multiply it by 1000
     * before formatting it as a time.
     */
    data class DataIndicatorEntry(
        val lastlyHr: Int,
        val avgHr: Int,
        val lastlySpo: Int,
        val avgSpo: Int,
        val lastlyHrv: Int,
        val avgHrv: Int,
        val refreshTimestamp: Int,
    ) : BaseAppWidget.DataEntryInterface

    /**
     * With Responsive mode, Glance composes the content for each listed size and picks the best
     * fit. Only oneHeightTwo gets a layout of its own, in OtherSizeWidget.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(
        setOf(
            oneHeightTwo,
            thinMode,
            smallMode,
            mediumModeSmall,
            mediumMode,
            largeModeSmall,
            largeMode
        )
    )

    /**
     * Every key falls back to 0, so a key that was never written is rendered as "--" rather than
     * failing.
     */
    override fun parseData(homeData: SharedPreferences): DataIndicatorEntry {
        return with(homeData) {
            DataIndicatorEntry(
                lastlyHr = getInt(keyLastlyHr, 0),
                avgHr = getInt(keyAvgHr, 0),
                lastlySpo = getInt(keyLastlySpo, 0),
                avgSpo = getInt(keyAvgSpo, 0),
                lastlyHrv = getInt(keyLastlyHrv, 0),
                avgHrv = getInt(keyAvgHrv, 0),
                refreshTimestamp = getInt(keyRefreshTimestamp, 0)
            )
        }
    }

    @Composable
    override fun MediumWidget(
        modifier: GlanceModifier,
        horizontalPadding: Dp,
        verticalPadding: Dp,
        data: DataIndicatorEntry,
        isLarge: Boolean,
        isMini: Boolean
    ) {
        val context = LocalContext.current
        // The 1000L literal makes the multiplication happen in Long. In Int, any timestamp above
        // about 2,147,483 seconds would overflow. A zero timestamp skips formatting entirely.
        val title = if (data.refreshTimestamp == 0) {
            "--:--"
        } else {
            DateUtils.formatDateTime(context, data.refreshTimestamp * 1000L, DateUtils.FORMAT_SHOW_TIME)
        }
        // End alignment puts the refresh time at the right edge, above the row of three metrics.
        Column(modifier, horizontalAlignment = Alignment.End) {
            Text(title, style = HomeStyle.mediumSubtitle)
            // Each item takes defaultWeight, so the three metrics split the row width equally. The
            // spacers add horizontalPadding between them, and their height is verticalPadding.
            Row (GlanceModifier.fillMaxWidth()) {
                DataItemLite(
                    GlanceModifier.defaultWeight(),
                    context,
                    R.drawable.icon_heart_rate,
                    context.getString(R.string.keyHrTitle),
                    "vitalsignsshr",
                    data.lastlyHr,
                    data.avgHr,
                    context.getString(R.string.keyHrUnit),
                    isLarge
                )

                Spacer(modifier = GlanceModifier.size(horizontalPadding, verticalPadding))

                DataItemLite(
                    GlanceModifier.defaultWeight(),
                    context,
                    R.drawable.icon_spo,
                    context.getString(R.string.keySpoTitle),
                    "vitalsignsspo",
                    data.lastlySpo,
                    data.avgSpo,
                    "%",
                    isLarge
                )

                Spacer(modifier = GlanceModifier.size(horizontalPadding, verticalPadding))

                DataItemLite(
                    GlanceModifier.defaultWeight(),
                    context,
                    R.drawable.icon_hrv,
                    context.getString(R.string.keyHrvTitle),
                    "vitalsignshrv",
                    data.lastlyHrv,
                    data.avgHrv,
                    context.getString(R.string.keyHrvUnit),
                    isLarge
                )

            }
        }
    }

    /**
     * Draws one metric column for the medium layout: an icon and title, then the latest value and
     * the day average, each followed by its unit and a label. The whole column is one click
     * target, and it opens the home intent for sysKey with the "medium" size label.
     */
    @Composable
    fun DataItemLite(
        widgetModifierBase: GlanceModifier,
        context: Context,
        iconResource: Int,
        title: String,
        sysKey:String,
        lastly: Int,
        avg: Int,
        unit: String,
        isLarge: Boolean
    ) {
        Column(
            widgetModifierBase.clickable(
                actionStartActivity(getHomeIntent(sysKey, "medium"))
            )
        ) {
            Row {
                Image(ImageProvider(iconResource), contentDescription = null)
                // Large widgets get 4dp gaps and other sizes get 2dp. The same rule applies to the
                // value indent and the unit gaps below.
                Spacer(modifier = GlanceModifier.width(if (isLarge) 4.dp else 2.dp))
                Text(
                    title,
                    modifier = GlanceModifier.padding(top = 4.dp, bottom = 4.dp),
                    style = HomeStyle.middleDataName
                )
            }
            Spacer(modifier = GlanceModifier.height(12.dp))
            Column(
                modifier = GlanceModifier.padding(start = if (isLarge) 4.dp else 2.dp)
            ) {
                Row {
                    // Both values go through getShowString, so a stored 0 appears as "--" next to
                    // the unit.
                    Text(getShowString(lastly), style = HomeStyle.bigValueContent)
                    Spacer(modifier = GlanceModifier.width(if (isLarge) 4.dp else 2.dp))
                    Text(unit, style = HomeStyle.bigUnitContent)
                }
                Text(context.getString(R.string.keyLastly), style = HomeStyle.bigUnitContent)
                Spacer(modifier = GlanceModifier.height(12.dp))
                Row {
                    Text(getShowString(avg), style = HomeStyle.bigValueContent)
                    Spacer(modifier = GlanceModifier.width(if (isLarge) 4.dp else 2.dp))
                    Text(unit, style = HomeStyle.bigUnitContent)
                }
                Text(context.getString(R.string.keyDayAverage), style = HomeStyle.bigUnitContent)
            }
        }
    }


    /**
     * Compact layout that shows only the latest value of each metric, under the refresh time, with
     * no averages.
     */
    @Composable
    override fun SmallWidget(
        modifier: GlanceModifier,
        horizontalPadding: Dp,
        isSmallWidth: Boolean,
        data: DataIndicatorEntry
    ) {
        val context = LocalContext.current
        // Vertical spacing follows horizontalPadding, except that 6dp becomes 8dp vertically. The
        // oneHeightTwo path passes 4dp, so it keeps 4dp both ways.
        var verticalPadding = horizontalPadding
        if (horizontalPadding == 6.dp) {
            verticalPadding = 8.dp
        }
        Column(
            modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding),
            horizontalAlignment = Alignment.End
        ) {

            // A single intent covers the whole small layout, unlike the medium layout, where each
            // metric has its own target.
            val intentToPersonal = getHomeIntent("vitalsignssmall", "small")
            val updateTimeStr = if (data.refreshTimestamp == 0) {
                "--:--"
            } else {
                DateUtils.formatDateTime(
                    context,
                    data.refreshTimestamp * 1000L,
                    DateUtils.FORMAT_SHOW_TIME
                )
            }
            Text(updateTimeStr, style = HomeStyle.smallTitle)

            // This column adds horizontalPadding again inside the outer padding, so the metric
            // rows are indented by twice that amount. The click area is this inner column only,
            // not the time text.
            Column(
                GlanceModifier
                    .padding(horizontal = horizontalPadding)
                    .clickable(actionStartActivity(intentToPersonal))
            ) {
                SmallLastItem(R.drawable.icon_heart_rate, data.lastlyHr, context.getString(R.string.keyHrUnit), isSmallWidth)
                Spacer(modifier = GlanceModifier.height(verticalPadding))
                SmallLastItem(R.drawable.icon_spo, data.lastlySpo, "%", isSmallWidth)
                Spacer(modifier = GlanceModifier.height(verticalPadding))
                SmallLastItem(R.drawable.icon_hrv, data.lastlyHrv, context.getString(R.string.keyHrvUnit), isSmallWidth)
            }
        }

    }

    /**
     * One line of the small layout: icon, value and unit. The gaps shrink from 6dp and 3dp to 4dp
     * and 2dp when isSmallWidth is true.
     */
    @Composable
    fun SmallLastItem(iconRes: Int, value: Int, unit: String, isSmallWidth: Boolean) {
        Row {
            Image(ImageProvider(iconRes), contentDescription = null)
            Spacer(modifier = GlanceModifier.width(if (isSmallWidth) 4.dp else 6.dp))
            Text(getShowString(value), style = HomeStyle.bigValueContent)
            Spacer(modifier = GlanceModifier.width(if (isSmallWidth) 2.dp else 3.dp))
            Text(unit, style = HomeStyle.smallValueUnitForIndicators)
        }
    }

    /**
     * For oneHeightTwo, the small layout is wrapped with 6dp padding and a 12dp-rounded
     * primaryContainer background. It is then drawn with 4dp padding and isSmallWidth set to true.
     * Every other size is handled by the base implementation.
     */
    @Composable
    override fun OtherSizeWidget(widgetSize: DpSize, data: DataIndicatorEntry) {
        if (widgetSize == oneHeightTwo) {
            val actWidgetModifier = GlanceModifier.wrapContentSize().padding(6.dp)
            SafeContainer(actWidgetModifier, actWidgetModifier.cornerRadius(12.dp).appWidgetBackground().background(GlanceColorScheme.primaryContainer)) {
                SmallWidget(it, 4.dp, true, data)
            }
        } else {
            super.OtherSizeWidget(widgetSize, data)
        }
    }

    /**
     * Renders a metric for display: 0 becomes "--", and any other value, including a negative one,
     * is printed as its decimal digits.
     */
    fun getShowString(value: Int): String {
        return if (value == 0)  {
            "--"
        } else {
            "$value"
        }
    }
}
