/*
 * Activity holding a widget id field, initialized to AppWidgetManager's invalid-id constant.
 */
package com.example.platform.ui.appwidgets.rv.list

import android.appwidget.AppWidgetManager
import androidx.activity.ComponentActivity

class ListWidgetConfigureActivity : ComponentActivity() {
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
}
