/*
 * Gives this receiver a DataIndicatorsWidget as its Glance widget. It stores
 * dataIndicatorsLargeWidgetEnabled as true when the first instance is added and false when the
 * last one is removed, each time before the base handling runs.
 */
package com.calnevo.remotewidget

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget

class DataIndicatorsLargeWidgetReceiver : BaseAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DataIndicatorsWidget()

    override fun onEnabled(context: Context) {
        widgetEnable(context, BaseAppWidget.dataIndicatorsLargeWidgetEnabled, true)
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        widgetEnable(context, BaseAppWidget.dataIndicatorsLargeWidgetEnabled, false)
        super.onDisabled(context)
    }
}
