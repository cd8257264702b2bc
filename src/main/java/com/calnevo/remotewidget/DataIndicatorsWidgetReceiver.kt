/*
 * Gives this receiver its own DataIndicatorsWidget, the same widget class the large receiver uses.
 * It stores dataIndicatorsWidgetEnabled as true when the first instance is added and false when
 * the last one is removed, before the base handling runs.
 */
package com.calnevo.remotewidget

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget

class DataIndicatorsWidgetReceiver : BaseAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DataIndicatorsWidget()

    override fun onEnabled(context: Context) {
        widgetEnable(context, BaseAppWidget.dataIndicatorsWidgetEnabled, true)
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        widgetEnable(context, BaseAppWidget.dataIndicatorsWidgetEnabled, false)
        super.onDisabled(context)
    }
}
