/*
 * Hosts HomeAppWidget for the small home widget and passes the smallWidgetEnabled key to
 * widgetEnable: true when the first instance is added, false after the last is removed.
 */
package com.calnevo.remotewidget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget

open class HomeAppWidgetReceiver : BaseAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = HomeAppWidget()
    override fun onEnabled(context: Context) {
        // widgetEnable runs before the base handler in both callbacks.
        widgetEnable(context, BaseAppWidget.smallWidgetEnabled, true)
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        widgetEnable(context, BaseAppWidget.smallWidgetEnabled, false)
        super.onDisabled(context)
    }
}
