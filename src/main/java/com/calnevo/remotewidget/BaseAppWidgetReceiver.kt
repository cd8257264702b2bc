/*
 * Runs Glance app-widget broadcasts on a coroutine that keeps the broadcast open through goAsync,
 * plus process and foreground checks used by the receivers. BaseAppWidgetReceiver overrides the
 * options-changed, deleted and update callbacks so that each first runs updateManager and then the
 * matching GlanceAppWidget step, reaching non-public Glance members through reflection. On update,
 * an app in the background may first get a home_widget background broadcast, at most once per
 * interval, tracked by a timestamp in the shared widget data. Each widget id then has its Glance
 * session closed and that session's work awaited, and is then updated.
 */
package com.calnevo.remotewidget

import android.app.ActivityManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.session.GlanceSessionManager
import androidx.work.WorkManager
import es.antonborri.home_widget.HomeWidgetBackgroundReceiver
import es.antonborri.home_widget.HomeWidgetPlugin
import java.lang.reflect.Method
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Sent as the action of the explicit intent to HomeWidgetBackgroundReceiver in onUpdate.
 */
private const val HOME_WIDGET_BACKGROUND_ACTION = "es.antonborri.home_widget.action.BACKGROUND"
/**
 * Public so that widgetEnable in the pinned-receiver file logs under the same tag.
 */
const val HomeAppWidgetTag = "flutter HomeAppWidgetReceiver"
/**
 * Last-resort logger attached to every coroutine started by goAsync; cancellation is not reported
 * to it.
 */
private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
    Log.e(HomeAppWidgetTag, "onUpdate exceptionHandler: ", throwable)
}

/**
 * Builds the per-widget name. For example, id 12 gives "appWidget-12". onUpdate uses this string
 * both as the Glance session key and as the WorkManager unique work name.
 */
fun createUniqueRemoteUiName(appWidgetId: Int): String {
    return "appWidget-$appWidgetId"
}

/**
 * Runs block on its own supervisor scope while the broadcast is held open, then cancels the scope
 * and finishes the pending result. Every throwable except cancellation is logged and swallowed, so
 * a caller's try block only sees failures raised while the coroutine is being started.
 */
fun BroadcastReceiver.goAsync(
    coroutineContext: CoroutineContext = Dispatchers.Default,
    block: suspend CoroutineScope.() -> Unit
) {
    val scope = CoroutineScope(SupervisorJob() + coroutineContext)
    // This resolves to BroadcastReceiver's member goAsync(), because a member wins over this
    // extension. It must be called on the receiving thread before onReceive returns, and the code
    // below treats its result as possibly null.
    val pendingResult = goAsync()
    scope.launch(exceptionHandler) {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the coroutine normally instead of being logged as
            // a failure.
            throw e
        } catch (e: Throwable) {
            //默认捕获所有异常
            Log.e(HomeAppWidgetTag, "BroadcastReceiver execution failed", e)
        } finally {
            try {
                // Cancels the scope, including this coroutine. The cleanup below has no suspension
                // points, so it still runs to the end.
                scope.cancel()
            } catch (e: Exception) {
                Log.e(HomeAppWidgetTag, "Error thrown when trying to cancel coroutine", e)
            }
            // Finish the broadcast only if the receiver's current pending result has not finished yet
            try {
                // Reads the receiver's own mPendingResult by reflection. If the field is missing,
                // unreadable or null, the locally held pendingResult is checked instead.
                val f = try {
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

                // mFinished on PendingResult records whether finish() already ran, because
                // finishing an already finished result throws.
                val finishedField = try {
                    BroadcastReceiver.PendingResult::class.java.getDeclaredField("mFinished")
                } catch (e: Exception) {
                    Log.e(HomeAppWidgetTag, "BroadcastReceiver.PendingResult getDeclaredField mFinished failed", e)
                    null
                }
                finishedField?.isAccessible = true

                // null means the flag could not be read, and false is set when no pending result
                // was found. Both count as not finished below, so finish() is called; only a read
                // of true skips it.
                var finished: Boolean? = null
                if (broadcastReceiverPending != null) {
                    try {
                        finished = finishedField?.get(broadcastReceiverPending) as Boolean?
                    } catch (e: Exception) {
                        Log.e(HomeAppWidgetTag, "BroadcastReceiver getDeclaredField mFinished failed", e)
                        e.printStackTrace()
                    }
                } else {
                    finished = false
                }
                if (finished != true) {
                    // Finishes the locally held result, not the reflected one. A null result makes
                    // this a no-op.
                    pendingResult?.finish()
                }
            } catch (e: Exception) {
                Log.e(HomeAppWidgetTag, "Error thrown when trying to finish broadcast", e)
            }
        }
    }
}

/**
 * Returns true when a running process named like this package has foreground importance. It
 * returns false when none does, when the process list is unavailable or when reading fails, and
 * null only when ActivityManager cannot be obtained.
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

/**
 * Compares the current process name, which is read only on Android P and later, with the
 * application's default process name.
 */
fun Context.isMainProcess() : Boolean {
    val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        Application.getProcessName()
    else
        ""
    return applicationInfo.processName == processName
}

/**
 * Same check, but against the default name plus ":remoteWidget". For example, a default process
 * "app" matches the process "app:remoteWidget".
 */
fun Context.isWidgetProcess() : Boolean {
    val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        Application.getProcessName()
    else
        ""
    return (applicationInfo.processName + ":remoteWidget") == processName
}

/**
 * Base for widget receivers. Each subclass supplies glanceAppWidget, and this class drives that
 * widget's resize, deletion and update steps from the broadcast callbacks on goAsync coroutines.
 */
abstract class BaseAppWidgetReceiver : GlanceAppWidgetReceiver() {

    /**
     * 修复小部件相关的崩溃
     **/
    private var isFixCrash = true

    /**
     * Both steps run in order in one coroutine, and resize receives the new options bundle. The
     * catch only sees errors thrown while starting the coroutine, and falls back to the Glance
     * implementation only when isFixCrash is false.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        try {
            goAsync {
                updateManager(context)
                resize(context, appWidgetId, newOptions)
            }
        } catch (e: Exception) {
            Log.e("flutter HomeAppWidgetReceiver", "onAppWidgetOptionsChanged: ", e)
            if (!isFixCrash) {
                try {
                    super.onAppWidgetOptionsChanged(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        newOptions
                    )
                } catch (e: Exception) {
                    Log.e(
                        "flutter HomeAppWidgetReceiver", "super.onAppWidgetOptionsChanged: ",
                        e
                    )
                }
            }
        }
    }

    /**
     * Refreshes the manager once, then runs deleted for each id one after another. An empty id
     * array only refreshes.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        try {
            goAsync {
                updateManager(context)
                for (appWidgetId in appWidgetIds) {
                    deleted(context, appWidgetId)
                }
            }
        } catch (e: Exception) {
            Log.e("flutter HomeAppWidgetReceiver", "onDeleted: ", e)
            if (!isFixCrash) {
                try {
                    super.onDeleted(context, appWidgetIds)
                } catch (e: Exception) {
                    Log.e("flutter HomeAppWidgetReceiver", "super.onDeleted: ", e)
                }
            }
        }
    }


    /**
     * If the app is in the background, first decides whether to wake the Flutter side. Then it
     * refreshes the manager and restarts and updates every widget id concurrently, returning only
     * after all of them finish.
     */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        goAsync {
            val isForeground = context.isForeground()
            // Only an explicit false runs this branch. Both null (no ActivityManager) and true
            // skip the broadcast.
            if (isForeground == false) {
                // Started and then awaited at once, so it finishes before updateManager, just as
                // inline code would.
                val serviceJob = async {
                    val dataSp =
                        HomeWidgetPlugin.getData(context)
                    val keySendBroadcastFlag =
                        dataSp.getBoolean(BaseAppWidget.keySendBroadcastFlag, false)

                    // The flag defaults to false in the shared widget data, and without it no
                    // broadcast is sent.
                    if (keySendBroadcastFlag) {
                        val keyLastSendTime = dataSp.getInt(BaseAppWidget.keyLastSendTime, 0)
                        val keyWidgetDebugRun =
                            dataSp.getBoolean(BaseAppWidget.keyWidgetDebugRun, false)

                        // Times are whole seconds since the epoch, stored as Int. A missing stamp
                        // reads as 0, so the first check passes.
                        val nowTime = (System.currentTimeMillis() / 1000).toInt()
                        val timeDifference = nowTime - keyLastSendTime

                        //每隔一段时间发送事件
                        val intervalSecond =
                            if (keyWidgetDebugRun) 60 else 180
                        // For example, with stamp 1000 and now 1200 the difference is 200 > 180,
                        // so the broadcast goes out and 1200 is stored. At now 1100 the difference
                        // is 100 and "80s" is logged. In debug runs the limit is 60.
                        if (timeDifference > intervalSecond) {
                            // The stamp is saved before sending, so even if the send throws, the
                            // next attempt still waits a full interval.
                            dataSp.edit().putInt(BaseAppWidget.keyLastSendTime, nowTime).apply()
                            //发送广播
                            val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java)
                            // Explicit intent to the home_widget background receiver, carrying the
                            // background action constant.
                            intent.action = HOME_WIDGET_BACKGROUND_ACTION
                            context.sendBroadcast(intent)
                            Log.i(
                                "flutter HomeAppWidgetReceiver",
                                "onUpdate:app in background sendBroadcast"
                            )
                        } else {
                            Log.i(
                                "flutter HomeAppWidgetReceiver",
                                "onUpdate:app in background time:${intervalSecond - timeDifference}s but not sendBroadcast"
                            )
                        }

                    } else {
                        Log.i(
                            "flutter HomeAppWidgetReceiver",
                            "onUpdate:app in background keySendBroadcastFlag=false but not sendBroadcast"
                        )
                    }
                }
                //等待服务完成
                serviceJob.await()
            }
            /// 这个代码为了让 AppWidgetReceiver 能正常运行
            updateManager(context)
            // Catches Error only. Any Exception here propagates to goAsync, which logs it and
            // still finishes the broadcast.
            try {
                val manager = GlanceAppWidgetManager(context)

                // One async per id, so all widgets restart and update in parallel within this
                // scope.
                val deferredList = appWidgetIds.map {
                    async {
                        // Each widget id maps to its own session name. An existing session is
                        // restarted: it is closed, and once its worker has ended, the full Glance
                        // update starts a new one. update takes the lock itself, so it runs outside.
                        val uniqueRemoteUiName = createUniqueRemoteUiName(it)
                        val session = GlanceSessionManager.runWithLock {
                            getSession(uniqueRemoteUiName)?.also { closeSession(uniqueRemoteUiName) }
                        }
                        if (session != null) {
                            // first suspends until an emitted list has every work item finished.
                            // An empty list passes at once, because all is true when there are no
                            // elements.
                            WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(uniqueRemoteUiName)
                                .first { infos -> infos.all { info -> info.state.isFinished } }
                        }
                        glanceAppWidget.update(context, manager.getGlanceIdBy(it))
                    }
                }
                //等待全部的协程跑完
                deferredList.awaitAll()

                ///没查到widget时走此分支
                if (appWidgetIds.isEmpty() && !isFixCrash) {
                    // With no ids, the Glance default onUpdate runs only when isFixCrash is false.
                    super.onUpdate(context, appWidgetManager, appWidgetIds)
                }
            } catch (e: Error) {
                Log.e("flutter HomeAppWidgetReceiver", "onUpdate exceptionHandler: ", e)
                e.printStackTrace()
            }

        }

    }

    /**
     * 通过反射调用 GlanceAppWidgetReceiver 的 updateManager
     */
    private fun CoroutineScope.updateManager(context: Context) {

        // Looked up on every call. If the lookup fails, the method stays null and the invoke below
        // is skipped, so callers continue without the refresh.
        var updateManagerMethod: Method? = null
        try {
            updateManagerMethod = GlanceAppWidgetReceiver::class.java.getDeclaredMethod(
                "updateManager", CoroutineScope::class.java, Context::class.java
            )
        } catch (e: NoSuchMethodException) {
            Log.e(
                "flutter HomeAppWidgetReceiver", "getDeclaredMethod NoSuchMethodException: ", e
            )
        } catch (e: SecurityException) {
            Log.e("flutter HomeAppWidgetReceiver", "getDeclaredMethod SecurityException: ", e)
        }
        updateManagerMethod?.isAccessible = true
        try {
            // Passes this receiver, the caller's coroutine scope and the context, matching the
            // looked-up parameter types.
            updateManagerMethod?.invoke(this@BaseAppWidgetReceiver, this, context)
        } catch (e: Exception) {
            Log.e("flutter HomeAppWidgetReceiver", "updateManager invoke failed: ", e)
            e.printStackTrace()
        }
    }


    /**
     * 通过反射调用 GlanceAppWidget 的 resize 挂起函数
     */
    private suspend fun resize(context: Context, appWidgetId: Int, newOptions: Bundle) {
        // Finds GlanceAppWidget's resize under this name, with a Continuation as its last
        // parameter because it is a suspend function.
        var method: Method? = null
        try {
            method = GlanceAppWidget::class.java.getDeclaredMethod(
                "resize\$glance_appwidget_release",
                Context::class.java,
                Int::class.javaPrimitiveType,
                Bundle::class.java,
                Continuation::class.java
            )
        } catch (e: NoSuchMethodException) {
            Log.e(
                "flutter HomeAppWidgetReceiver", "getDeclaredMethod NoSuchMethodException: ", e
            )
        } catch (e: SecurityException) {
            Log.e("flutter HomeAppWidgetReceiver", "getDeclaredMethod SecurityException: ", e)
        }
        method?.isAccessible = true
        try {
            // Passes the current continuation. If the call returns the suspended marker, the
            // coroutine waits to be resumed; otherwise its return value is used at once. A null
            // method yields null and returns immediately.
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                method?.invoke(glanceAppWidget, context, appWidgetId, newOptions, continuation)
            }
        } catch (e: Exception) {
            // Invocation failures are logged here, so a resize error does not reach the caller's
            // coroutine.
            Log.e("flutter HomeAppWidgetReceiver", "resize invoke failed: ", e)
            e.printStackTrace()
        }
    }

    /**
     * 通过反射调用 GlanceAppWidget 的 deleted 挂起函数
     */
    private suspend fun deleted(context: Context, appWidgetId: Int) {
        // Same reflective pattern as resize, but without the options bundle.
        var method: Method? = null
        try {
            method = GlanceAppWidget::class.java.getDeclaredMethod(
                "deleted\$glance_appwidget_release",
                Context::class.java,
                Int::class.javaPrimitiveType,
                Continuation::class.java
            )
        } catch (e: NoSuchMethodException) {
            Log.e(
                "flutter HomeAppWidgetReceiver", "getDeclaredMethod NoSuchMethodException: ", e
            )
        } catch (e: SecurityException) {
            Log.e("flutter HomeAppWidgetReceiver", "getDeclaredMethod SecurityException: ", e)
        }
        method?.isAccessible = true
        try {
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                method?.invoke(glanceAppWidget, context, appWidgetId, continuation)
            }
        } catch (e: Exception) {
            Log.e("flutter HomeAppWidgetReceiver", "deleted invoke failed: ", e)
            e.printStackTrace()
        }
    }

}
