/*
 * Hosts SportIndicatorsWidget for the standard sport indicators widget. It passes
 * sportIndicatorsWidgetEnabled to widgetEnable, true on first add and false on last removal, and
 * shares its UI with the large receiver.
 */
package com.calnevo.remotewidget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget

class SportIndicatorsWidgetReceiver : BaseAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SportIndicatorsWidget()

    override fun onEnabled(context: Context) {
        // This runs before the base onEnabled.
        widgetEnable(context, BaseAppWidget.sportIndicatorsWidgetEnabled, true)
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        widgetEnable(context, BaseAppWidget.sportIndicatorsWidgetEnabled, false)
        super.onDisabled(context)
    }
}
