package com.calnevo.remotewidget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget

class MediumHomeAppWidgetReceiver : BaseAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = HomeAppWidget()
    /**
     * Both Home receivers render HomeAppWidget, so only this key tells the medium size apart.
     */
    override fun onEnabled(widget: Context) {
        widgetEnable(widget, "MediumWidgetEnabled", true)
        super.onEnabled(widget)
    }

    override fun onDisabled(widget: Context) {
        widgetEnable(widget, "MediumWidgetEnabled", false)
        super.onDisabled(widget)
    }
}
