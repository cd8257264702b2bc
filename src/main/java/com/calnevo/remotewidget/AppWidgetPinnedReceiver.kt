/*
 * Saves a widget kind's enabled flag under the given key in home_widget data; a null context skips
 * the write but still logs.
 */
package com.calnevo.remotewidget

import android.content.Context
import android.util.Log

import es.antonborri.home_widget.HomeWidgetPlugin

fun widgetEnable(context: Context?, key: String, enabled: Boolean) {
    if(context !=null){
        HomeWidgetPlugin.getData(context)
            .edit()
            .putBoolean(key, enabled)
            .apply()
    }
    Log.d(HomeAppWidgetTag, "$key onEnabled: $enabled")
}
