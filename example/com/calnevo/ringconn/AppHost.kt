// The app's start here: Robolectric plays Android and its launcher, the stand-ins in stubs/ play
// the Flutter engine. Run it with: mvn -B -q test -Dtest=AppHost
package com.calnevo.ringconn

import com.calnevo.remotewidget.DataIndicatorsLargeWidgetReceiver
import com.calnevo.remotewidget.DataIndicatorsWidgetReceiver
import com.calnevo.remotewidget.HomeAppWidgetReceiver
import com.calnevo.remotewidget.MediumHomeAppWidgetReceiver
import com.calnevo.remotewidget.SportIndicatorsLargeWidgetReceiver
import com.calnevo.remotewidget.SportIndicatorsWidgetReceiver
import com.example.js_flutter_monitor.JsFlutterMonitorPlugin
import es.antonborri.home_widget.HomeWidgetPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs under Robolectric so the Android framework, widget manager and activities are available in
 * a plain JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        // WorkManager must be initialized before any widget is placed, with a synchronous executor
        // so queued work runs inline.
        Launcher.startWorkManager()
        // The values the app stores through home_widget.
        HomeWidgetPlugin.getData(context).edit()
            .putInt("sleepScore", 82).putInt("activityScore", 64).putInt("stressScore", 35)
            .putInt("electric", 85).putBoolean("isConnected", true)
            .putInt("liveSteps", 6200).putInt("targetSteps", 8000).putInt("liveCalorie", 310).putInt("targetCalorie", 500)
            .putInt("keyLastlyHr", 61).putInt("keyAvgHr", 68).putInt("keyLastlySpo", 97).putInt("keyLAvgSpo", 96)
            .putInt("keyLastlyHrv", 45).putInt("keyAvgHrv", 52)
            .putInt("keyRefreshTimestamp", (System.currentTimeMillis() / 1000).toInt())
            .commit()

        // Each receiver is placed in this order, so HomeAppWidgetReceiver is the first entry in
        // views.
        val receivers = listOf(
            HomeAppWidgetReceiver::class.java, MediumHomeAppWidgetReceiver::class.java,
            SportIndicatorsWidgetReceiver::class.java, SportIndicatorsLargeWidgetReceiver::class.java,
            DataIndicatorsWidgetReceiver::class.java, DataIndicatorsLargeWidgetReceiver::class.java,
        )
        // Widget ids come from index + 1, giving ids 1 to 6 with none repeated; place throws if a
        // widget shows no views within 20 s.
        val views = receivers.mapIndexed { index, receiver ->
            Launcher.place(receiver, index + 1).also { println("${receiver.simpleName} shows ${it.texts()}") }
        }

        // Searches the first widget's views depth-first and clicks the first one that has a click
        // listener; first throws if none has one.
        views.first().all().first { it.hasOnClickListeners() }.performClick()
        // nextStartedActivity takes the intent that the click started, and setup() drives the
        // activity through create, start and resume.
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        println("A tap on the first tile opens ${opened.javaClass.simpleName} with ${opened.intent.dataString}")

        // The plugin is attached to this messenger before any call is sent, so it can handle the
        // calls that follow.
        val messenger = BinaryMessenger()
        JsFlutterMonitorPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
        for (method in listOf("getUseMemoryForApp", "getCpuUsageForApp")) {
            // Each call reports through exactly one of the three callbacks below, so every method
            // prints one line.
            messenger.send("js_flutter_monitor", MethodCall(method, null), object : MethodChannel.Result {
                override fun success(result: Any?) = println("js_flutter_monitor $method answers $result")

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("js_flutter_monitor $method fails: $errorCode $errorMessage")

                override fun notImplemented() = println("js_flutter_monitor $method is not implemented")
            })
        }
    }
}
