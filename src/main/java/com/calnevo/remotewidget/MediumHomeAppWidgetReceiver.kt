/*
 * Renders the same HomeAppWidget as the small receiver. Only the mediumWidgetEnabled key it passes
 * to widgetEnable, true on first add and false on last removal, sets it apart.
 */
package com.calnevo.remotewidget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget

class MediumHomeAppWidgetReceiver : BaseAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = HomeAppWidget()
    override fun onEnabled(context: Context) {
        widgetEnable(context, BaseAppWidget.mediumWidgetEnabled, true)
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        widgetEnable(context, BaseAppWidget.mediumWidgetEnabled, false)
        super.onDisabled(context)
    }
}
