package com.calnevo.remotewidget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget

open class HomeAppWidgetReceiver : BaseAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = HomeAppWidget()
    /**
     * Marks the small widget enabled under "SmallWidgetEnabled" before the base handling runs.
     */
    override fun onEnabled(widget: Context) {
        widgetEnable(widget, "SmallWidgetEnabled", true)
        super.onEnabled(widget)
    }

    override fun onDisabled(widget: Context) {
        widgetEnable(widget, "SmallWidgetEnabled", false)
        super.onDisabled(widget)
    }
}
