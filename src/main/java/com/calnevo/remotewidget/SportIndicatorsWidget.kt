/*
 * Reads live and target step and calorie counts from shared preferences into a
 * SportIndicatorEntry, the data object both layouts take. The medium layout puts two tappable
 * cards side by side, each with a label, the live value, the target and a progress bar. The small
 * layout stacks both metrics in one tappable area. Both layouts work out bar widths from a fixed
 * mode width minus padding, and draw each bar as a full track with a fill box over it, scaled by
 * progressOf. Zero values are shown as "--" through getShowString.
 */
package com.calnevo.remotewidget

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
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
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import com.calnevo.ringconn.R
import kotlin.math.min

/**
 * Subclasses BaseAppWidget with SportIndicatorEntry as its data type, and supplies the parsing
 * step and the two size-specific layouts.
 */
class SportIndicatorsWidget : BaseAppWidget<SportIndicatorsWidget.SportIndicatorEntry>() {

    /**
     * A missing key reads as 0, which the layouts show as "--" and as an empty bar.
     */
    override fun parseData(homeData: SharedPreferences): SportIndicatorEntry {
        return SportIndicatorEntry(
            homeData.getInt(keyLiveSteps, 0),
            homeData.getInt(keyTargetSteps, 0),
            homeData.getInt(keyLiveCalorie, 0),
            homeData.getInt(keyTargetCalorie, 0)
        )
    }

    /**
     * isWide picks the width and the padding count used to size the bars. isSmallHeight only swaps
     * the live-value text to a smaller style.
     */
    @Composable
    override fun MediumWidget(
        modifier: GlanceModifier,
        paddingHorizontal: Dp,
        paddingVertical: Dp,
        data: SportIndicatorEntry,
        isWide: Boolean,
        isSmallHeight: Boolean
    ) {
        // Each card gets its own intent, built from a distinct first argument and the shared
        // "medium" argument, so the two cards can open different targets.
        val intentSteps = getHomeIntent("stepsmedium", "medium")
        val intentCal = getHomeIntent("caloriesmedium", "medium")
        val mediumWidth = if (isWide) largeMode.width else mediumMode.width
        val widgetCount = if (isWide) 4 else 5
        // Both cards share the row, so the bar width is half of what remains after removing
        // widgetCount paddings: four when wide, five otherwise. For a hypothetical 300dp width and
        // 12dp padding, the narrow case gives (300 - 5 * 12) / 2 = 120dp.
        val progressWidth = (mediumWidth - widgetCount * paddingHorizontal) / 2
        // A fraction in 0..1 that is multiplied straight into the track width. For 4000 of 8000
        // steps it is 0.5, and 12000 of 8000 is capped at 1. A target of 0 with live steps above 0
        // divides to infinity, which the cap also turns into 1.
        val stepsPercent = data.liveSteps.progressOf(data.targetSteps)
        val caloriePercent = data.liveCalorie.progressOf(data.targetCalorie)
        val context = LocalContext.current
        Row(modifier = modifier) {
            // defaultWeight gives the two cards equal shares of the row, with the spacer below as
            // the gap between them.
            Column(
                modifier = GlanceModifier
                    .defaultWeight()
                    .background(GlanceColorScheme.secondaryContainer)
                    .cornerRadius(14.dp)
                    .padding(12.dp)
                    .clickable(actionStartActivity(intentSteps))
            ) {
                Row {
                    Image(
                        provider = ImageProvider(R.drawable.icon_medium_step),
                        contentDescription = null
                    )
                    Spacer(modifier = GlanceModifier.size(6.dp))
                    Text(
                        text = context.getString(R.string.keySteps),
                        style = HomeStyle.bigTitle2
                    )
                }
                Text(
                    text = data.liveSteps.getShowString(),
                    style = if (isSmallHeight) HomeStyle.bigSmallContent else HomeStyle.bigContent
                )
                // The target is prefixed with "/" so it reads as a denominator under the live
                // value; a zero target shows as "/--".
                Text("/${data.targetSteps.getShowString()}", style = HomeStyle.middleTargetContent)
                // Children of a Glance Box are stacked, so the fill box drawn second sits on top
                // of the track, starting at its left edge.
                Box(modifier = GlanceModifier.padding(top = 5.dp, bottom = 2.dp)) {
                    Box(
                        modifier = GlanceModifier
                            .width(progressWidth)
                            .height(12.dp)
                            .cornerRadius(6.dp)
                            .background(GlanceColorScheme.stepBg)
                    ) {}
                    // At 0.5 progress on a 120dp track the fill is 60dp wide. A fraction of 0
                    // gives a zero-width fill, so only the track shows.
                    Box(
                        modifier = GlanceModifier
                            .width(progressWidth * stepsPercent)
                            .height(12.dp)
                            .cornerRadius(6.dp)
                            .background(GlanceColorScheme.stepColor)
                    ) {}
                }
            }
            // The gap between the cards is paddingHorizontal wide, the same unit subtracted from
            // the width when the bars are sized.
            Spacer(
                modifier = GlanceModifier.size(
                    width = paddingHorizontal,
                    height = paddingVertical
                )
            )
            Column(
                modifier = GlanceModifier
                    .defaultWeight()
                    .background(GlanceColorScheme.secondaryContainer)
                    .cornerRadius(14.dp)
                    .padding(12.dp)
                    .clickable(actionStartActivity(intentCal))
            ) {
                Row {
                    Image(
                        provider = ImageProvider(R.drawable.icon_medium_calorie),
                        contentDescription = null
                    )
                    Spacer(modifier = GlanceModifier.size(4.dp))
                    Text(
                        text = context.getString(R.string.keyCalories),
                        style = HomeStyle.bigTitle2
                    )
                }
                // The calorie value is followed by a unit label on the same row; the steps value
                // has no unit.
                Row {
                    Text(
                        text = data.liveCalorie.getShowString(),
                        style = if (isSmallHeight) HomeStyle.bigSmallContent else HomeStyle.bigContent
                    )
                    Spacer(modifier = GlanceModifier.width(2.dp))
                    Text(
                        text = context.getString(R.string.keyCalorieUnit),
                        style = HomeStyle.unitContent
                    )
                }
                Text(
                    "/${data.targetCalorie.getShowString()}",
                    style = HomeStyle.middleTargetContent
                )
                // The same stacked track-and-fill bar as the steps card, in the calorie colors.
                Box(modifier = GlanceModifier.padding(top = 5.dp, bottom = 2.dp)) {
                    Box(
                        modifier = GlanceModifier
                            .width(progressWidth)
                            .height(12.dp)
                            .cornerRadius(6.dp)
                            .background(GlanceColorScheme.caloriesBg)
                    ) {}
                    Box(
                        modifier = GlanceModifier
                            .width(progressWidth * caloriePercent)
                            .height(12.dp)
                            .cornerRadius(6.dp)
                            .background(GlanceColorScheme.caloriesColor)
                    ) {}
                }
            }
        }
    }

    @Composable
    override fun SmallWidget(
        modifier: GlanceModifier,
        padding: Dp,
        isThin: Boolean,
        data: SportIndicatorEntry
    ) {
        // One intent serves the whole small layout, so a tap anywhere opens the same target.
        val intentSteps = getHomeIntent("stepcaloriesmall", "small")
        // The inner padding is two thirds of padding, e.g. 12dp becomes 8dp.
        val internalPaddingSize = padding / 3f * 2f
        // The track is the fixed width minus padding on both sides: with 8dp padding, the small
        // size gives 203 - 16 = 187dp and the thin size gives 130 - 16 = 114dp.
        val progressWidth =
            if (isThin) (thinMode.width - internalPaddingSize * 2) else (smallMode.width - internalPaddingSize * 2)
        val stepsPercent = data.liveSteps.progressOf(data.targetSteps)
        val caloriePercent = data.liveCalorie.progressOf(data.targetCalorie)
        val context = LocalContext.current
        // This is the internal padding that is subtracted twice from the width, so the bars span
        // the inner width.
        Box(modifier = modifier.padding(internalPaddingSize)) {
            Column(modifier = GlanceModifier.clickable(actionStartActivity(intentSteps))) {
                // defaultWeight on both metric columns splits the height evenly between steps and
                // calories, with the 12dp spacer between them.
                Column(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                    Text(
                        text = context.getString(R.string.keySteps),
                        style = HomeStyle.smallTitle2
                    )
                    Row(modifier = GlanceModifier.padding(top = 2.dp)) {
                        Text(
                            text = data.liveSteps.getShowString(),
                            style = HomeStyle.smallValueContent
                        )
                        // The leading space keeps the slash apart from the live value on the same
                        // row, whereas the medium layout puts the target on its own line.
                        Text(" /", style = HomeStyle.targetContent)
                        Text(
                            text = data.targetSteps.getShowString(),
                            style = HomeStyle.targetContent
                        )
                    }
                    // CenterStart pins all three layers to the left edge and centres them
                    // vertically on one another.
                    Box(
                        modifier = GlanceModifier.padding(top = 5.dp, bottom = 2.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The same scaling as in the medium layout: a 187dp track at 0.5 gets a
                        // 93.5dp fill.
                        val progressWidthImage = progressWidth * stepsPercent
                        Box(
                            modifier = GlanceModifier
                                .width(progressWidth)
                                .height(11.dp)
                                .cornerRadius(5.5.dp)
                                .background(GlanceColorScheme.stepBg)
                        ) {}
                        Box(
                            modifier = GlanceModifier
                                .width(progressWidthImage)
                                .height(11.dp)
                                .cornerRadius(5.5.dp)
                                .background(GlanceColorScheme.stepColor)
                        ) {}
                        // An 11dp circle in the fill color sits at the start of the track, so a
                        // bar at 0 progress still shows a dot. Once progress is above zero, it
                        // overlaps the rounded start of the fill.
                        Box(
                            modifier = GlanceModifier
                                .size(11.dp)
                                .cornerRadius(5.5.dp)
                                .background(GlanceColorScheme.stepColor),
                            contentAlignment = Alignment.Center
                        ) {
                        }
                    }
                }
                Spacer(modifier = GlanceModifier.height(12.dp))
                Column(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                    // Label and unit are joined as label(unit), because this layout has no
                    // separate unit text.
                    Text(
                        text = "${context.getString(R.string.keyCalories)}(${context.getString(R.string.keyCalorieUnit)})",
                        style = HomeStyle.smallTitle2
                    )
                    Row(modifier = GlanceModifier.padding(top = 2.dp)) {
                        Text(
                            text = data.liveCalorie.getShowString(),
                            style = HomeStyle.smallValueContent
                        )
                        Text(" /", style = HomeStyle.targetContent)
                        Text(
                            text = data.targetCalorie.getShowString(),
                            style = HomeStyle.targetContent
                        )
                    }
                    Box(
                        modifier = GlanceModifier.padding(top = 5.dp, bottom = 2.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The calorie fill is scaled like the steps fill, by the same
                        // progressWidth, so both bars line up at equal fractions.
                        val progressWidthImage = progressWidth * caloriePercent
                        Box(
                            modifier = GlanceModifier
                                .width(progressWidth)
                                .height(11.dp)
                                .cornerRadius(5.5.dp)
                                .background(GlanceColorScheme.caloriesBg)
                        ) {}
                        Box(
                            modifier = GlanceModifier
                                .width(progressWidthImage)
                                .height(11.dp)
                                .cornerRadius(5.5.dp)
                                .background(GlanceColorScheme.caloriesColor)
                        ) {}
                        // The same start dot as the steps bar, so a zero calorie bar still shows
                        // its color.
                        Box(
                            modifier = GlanceModifier
                                .size(11.dp)
                                .cornerRadius(5.5.dp)
                                .background(GlanceColorScheme.caloriesColor),
                            contentAlignment = Alignment.Center
                        ) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the four counts read by parseData; as a data class it compares by value, field by
     * field.
     */
    data class SportIndicatorEntry(
        val liveSteps: Int,
        val targetSteps: Int,
        val liveCalorie: Int,
        val targetCalorie: Int
    ) : BaseAppWidget.DataEntryInterface

    /**
     * Zero is shown as "--" rather than "0", so a missing value and a true zero look the same.
     */
    private fun Int.getShowString(): String {
        return if (this == 0) "--" else this.toString()
    }

    /**
     * The filled share of a bar, held at 1f. Nothing done is an empty bar, as 0 / 0 would be NaN.
     */
    private fun Int.progressOf(target: Int): Float = if (this == 0) 0f else min(1f, toFloat() / target)
}
