// Stand-in for the home_widget plugin's background receiver. The real one runs the app's Dart
// callback; this one only receives the broadcast and logs it.
package es.antonborri.home_widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class HomeWidgetBackgroundReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("HomeWidgetBackgroundReceiver", "received ${intent.action}")
    }
}
