package com.prinefen.ezledger.work

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.diagnostics.PipelineRuntimeState
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A dataSync foreground service that keeps the process alive while the pipeline has active tasks:
 * it re-enqueues the drain each minute and keeps the recovery alarm armed, then stops itself once
 * the backlog is empty.
 */
class PipelineKeepAliveService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService obliges the service to go foreground, even when it is already running;
        // past the dataSync allowance the system refuses, and the alarm takes over.
        val foreground = runCatching {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }
        if (foreground.isFailure) {
            PipelineKeepAliveAlarmReceiver.schedule(applicationContext, ALARM_DELAY_MS)
            stopSelf()
            return START_NOT_STICKY
        }
        if (loop?.isActive != true) loop = scope.launch { keepAlive(intent?.getStringExtra(EXTRA_REASON).orEmpty()) }
        return START_NOT_STICKY
    }

    private suspend fun keepAlive(reason: String) {
        val dao = AppDatabase.getInstance(applicationContext).processingTaskDao()
        RuntimeMetrics.record(applicationContext, "pipeline_keepalive", "SERVICE_STARTED", lastValue = reason)
        while (true) {
            val backlog = dao.activeCountAll()
            PipelineRuntimeState.coordinatorStarted(applicationContext, backlog)
            if (backlog <= 0) break
            WorkScheduler.enqueuePipelineDrain(applicationContext, false)
            // Should the process die, the alarm brings the drain back.
            PipelineKeepAliveAlarmReceiver.schedule(applicationContext, ALARM_DELAY_MS)
            delay(CHECK_INTERVAL_MS)
        }
        PipelineRuntimeState.coordinatorStopped(applicationContext, 0)
        PipelineKeepAliveAlarmReceiver.cancel(applicationContext)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // Android 15 ends a dataSync service after its daily allowance; the alarm restarts the pipeline soon after.
    override fun onTimeout(startId: Int, fgsType: Int) {
        PipelineKeepAliveAlarmReceiver.schedule(applicationContext, URGENT_ALARM_DELAY_MS)
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification() = run {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "一秒记账后台处理", NotificationManager.IMPORTANCE_LOW)
        )
        val runtime = WpRuntimeConfigApi.cachedBackgroundNotifications()
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(runtime.title)
            .setContentText(runtime.localMessage)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "ezledger_background_processing"
        private const val NOTIFICATION_ID = 0xCB4
        private const val EXTRA_REASON = "reason"
        private const val CHECK_INTERVAL_MS = 60_000L
        private const val ALARM_DELAY_MS = 5 * 60_000L
        private const val URGENT_ALARM_DELAY_MS = 15_000L

        /**
         * The system refuses a foreground start from the background on Android 12+ (and past the
         * dataSync allowance); then the pipeline goes on through WorkManager and the alarm alone.
         */
        fun startIfAllowed(context: Context, reason: String) {
            val app = context.applicationContext
            runCatching {
                ContextCompat.startForegroundService(app, Intent(app, PipelineKeepAliveService::class.java).putExtra(EXTRA_REASON, reason))
            }.onFailure {
                PipelineKeepAliveAlarmReceiver.schedule(app, ALARM_DELAY_MS)
            }
        }
    }
}
