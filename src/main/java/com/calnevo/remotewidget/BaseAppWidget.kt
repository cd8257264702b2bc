/*
 * Draws a home-screen widget from values stored through the home_widget plugin. provideGlance
 * reads the plugin's SharedPreferences, the subclass turns them into a T with parseData, and
 * HomeContent picks a layout from the current responsive size. Thin and small sizes go to
 * SmallWidget, the four medium and large sizes go to MediumWidget, and any other size goes to
 * OtherSizeWidget. Each layout is wrapped by SafeContainer, which passes the styled modifier on
 * API 31 and up and a plain padded modifier on older releases. getHomeIntent builds the deep link
 * that opens the app's MainActivity.
 */
package com.calnevo.remotewidget

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.wrapContentSize
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.calnevo.ringconn.MainActivity
import com.calnevo.ringconn.R
import es.antonborri.home_widget.HomeWidgetPlugin

/**
 * T bounds the parsed data type, so each subclass's parseData result is handed unchanged to its
 * own SmallWidget and MediumWidget.
 */
abstract class BaseAppWidget<T : BaseAppWidget.DataEntryInterface> : GlanceAppWidget() {

    companion object {
        val oneHeightTwo = DpSize(130.dp, 65.dp)

        /**
         * These are the sizes listed in sizeMode, so LocalSize.current is compared against them by
         * exact equality in HomeContent; changing a value here changes both the set of rendered
         * sizes and which branch matches.
         */
        val thinMode = DpSize(130.dp, 130.dp)
        val smallMode = DpSize(203.dp, 130.dp)
        val mediumModeSmall = DpSize(276.dp, 170.dp)
        val mediumMode = DpSize(276.dp, 200.dp)
        val largeModeSmall = DpSize(349.dp, 170.dp)
        val largeMode = DpSize(349.dp, 200.dp)

        const val widgetSizeSmall = "small"
        const val widgetSizeMedium = "medium"

        const val smallWidgetEnabled = "SmallWidgetEnabled"
        const val mediumWidgetEnabled = "MediumWidgetEnabled"

        const val sportIndicatorsWidgetEnabled = "SportIndicatorsWidgetEnabled"
        const val dataIndicatorsWidgetEnabled = "DataIndicatorsWidgetEnabled"

        const val sportIndicatorsLargeWidgetEnabled = "SportIndicatorsLargeWidgetEnabled"
        const val dataIndicatorsLargeWidgetEnabled = "DataIndicatorsLargeWidgetEnabled"

        /**
         * The strings are the stored preference names, which differ from the constant names;
         * renaming a string leaves values already stored under the old name unread.
         */
        const val keyConnected = "isConnected"
        const val keyCharge = "isCharge"
        const val keyElectric = "electric"
        const val keyLiveSteps = "liveSteps"
        const val keyTargetSteps = "targetSteps"
        const val keyLiveCalorie = "liveCalorie"
        const val keyTargetCalorie = "targetCalorie"
        const val keyLastlyHr = "keyLastlyHr"
        const val keyLastlySpo = "keyLastlySpo"
        const val keyAvgHr = "keyAvgHr"
        const val keyAvgSpo = "keyLAvgSpo"
        const val keyLastlyHrv = "keyLastlyHrv"
        const val keyAvgHrv = "keyAvgHrv"
        const val keyLastSendTime = "lastSendTime"
        const val keyActivityScore = "activityScore"
        const val keySleepScore = "sleepScore"
        const val keyStressScore = "stressScore"
        const val keyWidgetDebugRun = "widgetDebugRun"
        const val keySendBroadcastFlag = "sendBroadcastFlag"
        const val keyRefreshTimestamp = "keyRefreshTimestamp"
    }

    /**
     * Marker interface with no members, used only to bound T.
     */
    interface DataEntryInterface;

    /**
     * In responsive mode Glance composes the content once for each size in this set and lets the
     * launcher choose among the results, so HomeContent sees exactly one of these six values per
     * pass.
     */
    override val sizeMode: SizeMode =
        SizeMode.Responsive(
            setOf(
                thinMode,
                smallMode,
                mediumModeSmall,
                mediumMode,
                largeModeSmall,
                largeMode
            )
        )

    /**
     * The preferences are fetched once, outside provideContent, and parseData then runs inside
     * composition on that same object.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Read the widget data from the app's shared preferences
        val data = HomeWidgetPlugin.getData(context)
        provideContent {
            GlanceTheme {
                HomeContent(parseData(data))
            }
        }
    }

    /**
     * Each provider holds a day and a night colour in ARGB form, so the leading byte is opacity:
     * 0x99 is about 60%, 0x33 about 20% and 0x0D about 5%.
     */
    object GlanceColorScheme {
        val primary = ColorProvider(
            day = Color(0xFF121212),
            night = Color(0xFFFBFBFB)
        )

        val primaryContainer = ColorProvider(
            day = Color(0xFFFFFFFF),
            night = Color(0xFF131313)
        )

        val secondary = ColorProvider(
            day = Color(0x99121212),
            night = Color(0xFFB8B8B8)
        )

        /**
         * Titles and scores of the small tiles, drawn over the container and the level images.
         */
        val tertiary = ColorProvider(
            day = Color(0xFF1E1E1E),
            night = Color(0xFFF0F0F0)
        )

        /**
         * In day mode this is 5% black laid over the container, but in night mode it is an opaque
         * grey.
         */
        val secondaryContainer = ColorProvider(
            day = Color(0x0D000000),
            night = Color(0xFF333333)
        )

        /**
         * Both modes use the same grey, so this colour does not follow the theme.
         */
        val targetText = ColorProvider(
            day = Color(0xFF8D8E93),
            night = Color(0xFF8D8E93)
        )

        /**
         * Uses the same hue as stepColor at 20% opacity, which gives a faint track behind the
         * full-strength step colour; caloriesBg is built from caloriesColor the same way.
         */
        val stepBg = ColorProvider(
            day = Color(0x33FFBD16),
            night = Color(0x33FFEC8F)
        )

        val stepColor = ColorProvider(
            day = Color(0xFFFFBD16),
            night = Color(0xFFFFEC8F)
        )

        val caloriesBg = ColorProvider(
            day = Color(0x33FF8642),
            night = Color(0x33FF985F)
        )

        val caloriesColor = ColorProvider(
            day = Color(0xFFFF8642),
            night = Color(0xFFFF985F)
        )
    }

    /**
     * Shared text styles. The colours come from GlanceColorScheme, so every style switches between
     * day and night along with the theme.
     */
    object HomeStyle {
        val normalContent = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium
        )

        val bigSmallContent = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Medium
        )

        val bigContent = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 26.sp,
            fontWeight = FontWeight.Medium
        )

        val smallTitle = TextStyle(
            color = GlanceColorScheme.secondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium
        )

        val smallTitle2 = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium
        )

        val mediumSubtitle = TextStyle(
            color = GlanceColorScheme.secondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )

        val bigTitle = TextStyle(
            color = GlanceColorScheme.secondary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )

        val bigTitle2 = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )

        val bigSubtitle = TextStyle(
            color = GlanceColorScheme.secondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )

        val smallValueContent = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )

        val targetContent = TextStyle(
            color = GlanceColorScheme.targetText,
            fontSize = 8.sp,
            fontWeight = FontWeight.Medium
        )

        val middleTargetContent = TextStyle(
            color = GlanceColorScheme.targetText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )

        val unitContent = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal
        )

        val bigValueContent = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )

        val smallValueUnitForIndicators = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )

        val bigUnitContent = TextStyle(
            color = GlanceColorScheme.secondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )

        val middleDataName = TextStyle(
            color = GlanceColorScheme.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Chooses a layout by comparing the current size for equality, so a size that is not exactly
     * one of the companion values falls through to OtherSizeWidget.
     */
    @Composable
    fun HomeContent(dei: T) {
        val size = LocalSize.current
        when (size) {
            thinMode, smallMode -> {
                // Thin (130×130) gets 6dp padding and a 12dp radius, and small (203×130) gets 12dp
                // and 22dp.
                val padding = if (size == thinMode) 6.dp else 12.dp
                val cornerRadius = if (size == thinMode) 12.dp else 22.dp
                // The same padded modifier is used on both paths; only the second copy adds
                // background, rounding and appWidgetBackground, which SafeContainer uses on API 31
                // and up.
                val modifier = GlanceModifier
                    .wrapContentSize()
                    .padding(padding)
                SafeContainer(
                    modifier,
                    modifier
                        .background(GlanceColorScheme.primaryContainer)
                        .cornerRadius(cornerRadius)
                        .appWidgetBackground()
                ) {
                    SmallWidget(
                        it,
                        padding,
                        isThin = size == thinMode,
                        dei
                    )
                }
            }

            mediumModeSmall, largeModeSmall, mediumMode, largeMode -> {
                // Large means the 349dp width, and small height means the 170dp height;
                // mediumModeSmall is therefore not large but is small height.
                val isLarge = size == largeMode || size == largeModeSmall
                val isSmallHeight = size == mediumModeSmall || size == largeModeSmall
                val componentPaddingHorizontal = when (size) {
                    thinMode -> {
                        if (isSmallHeight) 6.dp else 9.dp
                    }

                    else -> {
                        // For example, mediumModeSmall and largeModeSmall get 9dp horizontal and
                        // 7dp vertical padding, while mediumMode and largeMode get 12dp on both
                        // axes.
                        if (isSmallHeight) 9.dp else 12.dp
                    }
                }
                val componentPaddingVertical = when (size) {
                    thinMode -> {
                        if (isSmallHeight) 6.dp else 9.dp
                    }

                    else -> {
                        if (isSmallHeight) 7.dp else 12.dp
                    }
                }
                // Unlike the small branch, this fills the width and uses separate horizontal and
                // vertical padding; the same values are also passed to MediumWidget.
                val modifier = GlanceModifier.fillMaxWidth().padding(
                    horizontal = componentPaddingHorizontal,
                    vertical = componentPaddingVertical
                )
                SafeContainer(
                    modifier,
                    modifier
                        .cornerRadius(22.dp)
                        .appWidgetBackground()
                        .background(
                            GlanceColorScheme.primaryContainer
                        )
                ) {
                    MediumWidget(
                        it,
                        componentPaddingHorizontal,
                        componentPaddingVertical,
                        dei,
                        isLarge,
                        isSmallHeight
                    )
                }
            }

            else -> OtherSizeWidget(size, dei)
        }
    }

    /**
     * Fallback for sizes not handled above. It prints the raw DpSize, and subclasses may override
     * it.
     */
    @Composable
    open fun OtherSizeWidget(size: DpSize, data: T) {
        val modifier = GlanceModifier.wrapContentSize().padding(6.dp)
        SafeContainer(
            modifier, modifier
                .cornerRadius(12.dp)
                .appWidgetBackground()
                .background(GlanceColorScheme.primaryContainer)
        ) {
            Box(modifier = it) {
                Text("Unsupported size: $size", style = HomeStyle.normalContent)
            }
        }
    }

    /**
     * On API 31 and up the content receives the styled modifier directly. On older releases it is
     * placed inside the container view of a RemoteViews layout and receives lowLevelModifier,
     * which has no background, corner radius or appWidgetBackground; Glance's cornerRadius only
     * takes effect from API 31.
     */
    @Composable
    fun SafeContainer(
        lowLevelModifier: GlanceModifier,
        modifier: GlanceModifier,
        content: @Composable (GlanceModifier) -> Unit,
    ) {
        // The package name is needed to build the RemoteViews, and it is read from the
        // composition's context.
        val packageName = LocalContext.current.packageName
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            content(modifier)
        } else {
            AndroidRemoteViews(
                RemoteViews(
                    packageName,
                    R.layout.low_level_widget_layout
                ),
                R.id.low_level_widget_container
            ) {
                content(lowLevelModifier)
            }
        }
    }

    @Composable
    fun getHomeIntent(item: String, widgetSize: String): Intent {
        val context = LocalContext.current
        // Create an Intent to launch MainActivity.
        val mainActivityIntent = Intent(context, MainActivity::class.java).apply {
            data =
                Uri.parse("ringWidget://$item?size=${widgetSize}&homeWidget=true")
            // This is the home_widget plugin's launch action string, set together with the data
            // URI.
            action = "es.antonborri.home_widget.action.LAUNCH"
        }
        return mainActivityIntent
    }

    /**
     * modifier is whichever one SafeContainer chose for the running API level; large and
     * isSmallHeight come from the width and height checks in HomeContent.
     */
    @Composable
    abstract fun MediumWidget(
        modifier: GlanceModifier,
        paddingHorizontal: Dp,
        paddingVertical: Dp,
        data: T, large: Boolean, isSmallHeight: Boolean
    )

    /**
     * padding is 6dp when isThin is true and 12dp otherwise, matching the padding already applied
     * through modifier.
     */
    @Composable
    abstract fun SmallWidget(
        modifier: GlanceModifier,
        padding: Dp,
        isThin: Boolean,
        data: T
    )

    /**
     * Called on every composition with the preferences read in provideGlance; the result must be a
     * complete T even when keys have never been written.
     */
    abstract fun parseData(homeData: SharedPreferences): T
}
