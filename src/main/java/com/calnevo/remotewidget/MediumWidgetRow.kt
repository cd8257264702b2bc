/*
 * Lays out four metric tiles as two side-by-side columns of two inside a RowScope: Sleep over
 * Stress, then Activity over Battery. Each tile is drawn by the widget's MediumItemView with the
 * matching score taken from the ScoreEntry. Fixed-size Spacers separate the tiles and the columns,
 * and both columns take equal weighted width.
 */
package com.calnevo.remotewidget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.size

class MediumWidgetRow(
    private val paddingHorizontal: Dp,
    private val paddingVertical: Dp,
    private val widget: HomeAppWidget,
    private val data: HomeAppWidget.ScoreEntry,
    private val isLarge: Boolean,
    private val isSmallHeight: Boolean
) {
    /**
     * Must be invoked within a Glance Row, because defaultWeight on the columns splits the row's
     * width between them.
     */
    @Composable
    operator fun RowScope.invoke() {
        Column(
            modifier = GlanceModifier.fillMaxWidth().defaultWeight()
        ) {
            widget.MediumItemView(
                modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
                HomeAppWidget.WidgetItemType.Sleep,
                data.sleepScore,
                isLarge,
                isSmallHeight = isSmallHeight
            )
            // The Spacer is sized on both axes. Inside a Column its height, paddingVertical, is
            // the gap that matters, while at the Row level its width, paddingHorizontal, separates
            // the columns.
            Spacer(
                modifier = GlanceModifier.size(paddingHorizontal, paddingVertical)
            )
            widget.MediumItemView(
                modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
                HomeAppWidget.WidgetItemType.Stress,
                data.stressScore,
                isLarge,
                isSmallHeight = isSmallHeight
            )
        }
        Spacer(modifier = GlanceModifier.size(paddingHorizontal, paddingVertical))
        Column(
            modifier = GlanceModifier.fillMaxWidth().defaultWeight()
        ) {
            widget.MediumItemView(
                modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
                HomeAppWidget.WidgetItemType.Activity,
                data.activityScore,
                isLarge,
                isSmallHeight = isSmallHeight
            )
            Spacer(
                modifier = GlanceModifier.size(paddingHorizontal, paddingVertical)
            )
            // Only the Battery call passes isCharge and isConnected, positionally before
            // isSmallHeight, so this argument order has to match MediumItemView's parameter order.
            widget.MediumItemView(
                modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
                HomeAppWidget.WidgetItemType.Battery,
                data.electricQuantity,
                isLarge,
                data.isCharge,
                data.isConnected,
                isSmallHeight
            )
        }
    }
}
