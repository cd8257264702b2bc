/*
 * Helpers for the app widgets: finding a placed HomeAppWidget, turning scores into display text
 * and image names, comparing sizes by both dimensions or with a tolerance, and corner radii chosen
 * by platform version. None of them keeps state. Only getGlanceId is suspend, and only it asks the
 * Glance manager.
 */
package com.calnevo.remotewidget

import android.content.Context
import android.os.Build
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.cornerRadius
import kotlin.math.abs

/**
 * Only the first placed HomeAppWidget instance is returned, and null when none is placed.
 */
suspend fun Context.getGlanceId(): GlanceId? = let {
    val manager = GlanceAppWidgetManager(it)
    // Only HomeAppWidget instances count here; ids of the other widget classes are never returned.
    manager.getGlanceIds(HomeAppWidget::class.java).firstOrNull()
}

/**
 * Zero is shown as "--" instead of a number.
 */
fun Int.convertString(): String {
    // Only exact zero is masked, so negatives keep their digits: -3 gives "-3".
    return if (this == 0) {
        "--"
    } else {
        "$this"
    }
}

/**
 * Rounds up per group of intervals, so 7 with 5 gives "prefix2" and 10 gives "prefix2"; zero
 * always gives "prefix0", and intervals of zero throws.
 */
fun Int.imgName(prefix: String, intervals: Int = 5): String {
    // Zero returns before the division, so intervals of zero throws only for non-zero values.
    // Negatives round toward zero: -3 with 5 gives 0 + 0, so "prefix0", and -7 gives -1 + 0, so
    // "prefix-1". With intervals of 10, 11 gives 1 + 1, so "prefix2".
    return if (this == 0) {
        "${prefix}0"
    } else {
        // 计算公式，简化向上取整逻辑
        val group = this / intervals + if ((this % intervals) > 0) 1 else 0
        "$prefix$group"
    }
}

/**
 * The tolerance is inclusive: 1f and 2f are near, while 1f and 2.01f are not.
 */
fun Float.isNear(other: Float): Boolean = abs(this - other) <= 1f

/**
 * Both dimensions must hold, and equal sizes satisfy both checks.
 */
fun DpSize.isSmallerThan(other: DpSize) = (this.width <= other.width) && (this.height <= other.height)
/**
 * A size wider but shorter, such as 131 x 100 against 130 x 130, is neither smaller nor larger.
 */
fun DpSize.isLargerThan(other: DpSize) = (this.width >= other.width) && (this.height >= other.height)

/**
 * Use the system radius if available, else use a default one. Only supported starting from S.
 */
fun GlanceModifier.appWidgetBackgroundCornerRadius(): GlanceModifier =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Read from a framework dimension resource instead of a fixed dp value.
        cornerRadius(android.R.dimen.system_app_widget_background_radius)
    } else {
        // Fixed fallback below S.
        cornerRadius(16.dp)
    }

/**
 * Use the system radius if available, else use a default one. Only supported starting from S.
 */
fun GlanceModifier.appWidgetInnerCornerRadius(): GlanceModifier =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        cornerRadius(android.R.dimen.system_app_widget_inner_radius)
    } else {
        // Below S the inner radius is 8 dp, half of the 16 dp background radius.
        cornerRadius(8.dp)
    }
