package com.calnevo.remotewidget

import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private const val HOME_WIDGET_BACKGROUND_ACTION = "es.antonborri.home_widget.action.BACKGROUND"
const val HomeAppWidgetTag = "flutter HomeAppWidgetReceiver"
/**
 * Logs anything escaping the launched coroutine instead of letting it propagate further.
 */
private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
    Log.e(HomeAppWidgetTag, "onUpdate exceptionHandler: ", throwable)
}

/**
 * Example: widget id 7 gives "appWidget-7".
 */
fun createUniqueRemoteUiName(appWidgetId: Int): String {
    return "appWidget-$appWidgetId"
}

/**
 * Runs block on a background dispatcher while goAsync keeps the broadcast open. The pending result
 * is finished afterwards unless it is confirmed already finished.
 */
fun BroadcastReceiver.goAsync(
    coroutineContext: CoroutineContext = Dispatchers.Default,
    block: suspend CoroutineScope.() -> Unit
) {
    // A fresh scope per call, cancelled in finally, so no work outlives this broadcast.
    val scope = CoroutineScope(SupervisorJob() + coroutineContext)
    val pendingResult = goAsync()
    scope.launch(exceptionHandler) {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not logged as a failure.
            throw e
        } catch (e: Throwable) {
            //默认捕获所有异常
            Log.e(HomeAppWidgetTag, "BroadcastReceiver execution failed", e)
        } finally {
            try {
                scope.cancel()
            } catch (e: Exception) {
                Log.e(HomeAppWidgetTag, "Error thrown when trying to cancel coroutine", e)
            }
            // Finish the broadcast only if the receiver's current pending result has not finished yet
            try {
                val f = try {
                    // Reads the receiver's current pending result by reflection; any failure falls
                    // back to the one from goAsync.
                    BroadcastReceiver::class.java.getDeclaredField("mPendingResult")
                } catch (e: Exception) {
                    Log.e(HomeAppWidgetTag, "BroadcastReceiver getDeclaredField mPendingResult failed", e)
                    null
                }
                f?.isAccessible = true
                val broadcastReceiverPending: BroadcastReceiver.PendingResult? = try {
                    (f?.get(this@goAsync) as BroadcastReceiver.PendingResult?) ?: pendingResult
                } catch (e: Exception) {
                    Log.e(HomeAppWidgetTag, "BroadcastReceiver getDeclaredField mPendingResult failed", e)
                    pendingResult
                }

                val finishedField = try {
                    BroadcastReceiver.PendingResult::class.java.getDeclaredField("mFinished")
                } catch (e: Exception) {
                    Log.e(HomeAppWidgetTag, "BroadcastReceiver.PendingResult getDeclaredField mFinished failed", e)
                    null
                }
                finishedField?.isAccessible = true

                // Stays null if mFinished cannot be read, and null still leads to finish below;
                // only a confirmed true skips it.
                var finshed: Boolean? = null
                if (broadcastReceiverPending != null) {
                    try {
                        finshed = finishedField?.get(broadcastReceiverPending) as Boolean?
                    } catch (e: Exception) {
                        Log.e(HomeAppWidgetTag, "BroadcastReceiver getDeclaredField mFinished failed", e)
                        e.printStackTrace()
                    }
                } else {
                    finshed = false
                }
                if (finshed != true) {
                    pendingResult?.finish()
                }
            } catch (e: Exception) {
                Log.e(HomeAppWidgetTag, "Error thrown when trying to finish broadcast", e)
            }
        }
    }
}

/**
 * Returns null without an ActivityManager. Returns true only when a process named after the
 * package is at IMPORTANCE_FOREGROUND; otherwise false, including on exceptions.
 */
fun Context.isForeground() : Boolean? {
    try{
        val am = ContextCompat.getSystemService(this, ActivityManager::class.java)?: return null
        val runningAppProcesses = am.runningAppProcesses ?: return false

        for (info  in runningAppProcesses) {

            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && info.processName ==  packageName) {
                return true

            }
        }
    }catch (e:Exception) {
        Log.e(HomeAppWidgetTag, "get isForeground: ", e)
        return false
    }
    return false
}

fun Context.isMainProcess() : Boolean {
    // Below API 28 the current process name is compared as an empty string.
    val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        Application.getProcessName()
    else
        ""
    return applicationInfo.processName == processName
}

fun Context.isWidgetProcess() : Boolean {
    val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        Application.getProcessName()
    else
        ""
    // Example: for process "com.app" this matches only "com.app:remoteWidget".
    return (applicationInfo.processName + ":remoteWidget") == processName
}
