// Stand-in for the home_widget Flutter plugin's data store: the Dart side writes the widget data
// through the plugin, and the widgets and receivers read and write it here.
package es.antonborri.home_widget

import android.content.Context
import android.content.SharedPreferences

class HomeWidgetPlugin {
    companion object {
        /**
         * The real plugin names this preferences file HomeWidgetPreferences.
         */
        private const val PREFERENCES = "home_widget"

        fun getData(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }
}
