/*
 * Lays out the four small tiles as two columns inside a caller's row: sleep above stress, then
 * activity above battery. Each tile comes from HomeAppWidget's SmallItemView or
 * SmallElectricItemView, fed one field of the ScoreEntry.
 */
package com.calnevo.remotewidget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size

class SmallWidgetRowContent(
    private val padding: Dp,
    private val widget: HomeAppWidget,
    private val data: HomeAppWidget.ScoreEntry,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Column() {
            widget.SmallItemView(HomeAppWidget.WidgetItemType.Sleep, data.sleepScore)
            // The same padding value separates tiles vertically and separates the two columns.
            Spacer(modifier = GlanceModifier.size(padding))
            widget.SmallItemView(HomeAppWidget.WidgetItemType.Stress, data.stressScore)
        }
        // size sets both width and height, so this square spacer adds a padding-wide gap between
        // the columns.
        Spacer(modifier = GlanceModifier.size(padding))
        Column() {
            widget.SmallItemView(HomeAppWidget.WidgetItemType.Activity, data.activityScore)
            Spacer(modifier = GlanceModifier.size(padding))
            // Only battery receives isConnected, so it is the one tile that can show the
            // disconnected placeholder.
            widget.SmallElectricItemView(
                HomeAppWidget.WidgetItemType.Battery,
                data.electricQuantity,
                data.isConnected
            )

        }
    }
}
