/*
 * Hosts SportIndicatorsWidget for the large sport indicators widget. It passes the
 * sportIndicatorsLargeWidgetEnabled key to widgetEnable, true when the first instance is added and
 * false after the last is removed.
 */
package com.calnevo.remotewidget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget

class SportIndicatorsLargeWidgetReceiver : BaseAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SportIndicatorsWidget()

    override fun onEnabled(context: Context) {
        // This runs before the base onEnabled.
        widgetEnable(context, BaseAppWidget.sportIndicatorsLargeWidgetEnabled, true)
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        widgetEnable(context, BaseAppWidget.sportIndicatorsLargeWidgetEnabled, false)
        super.onDisabled(context)
    }

}
