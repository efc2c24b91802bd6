/*
 * Promotes a CoroutineWorker to foreground data-sync work with a low-priority, ongoing
 * notification. One overload takes the title and text as given. The other reads cached runtime
 * notification config, picks a message by BackgroundPromptKind and falls back to the defaults when
 * a value is blank. Both paths end in promoteBackgroundWork, which creates the channel, builds a
 * notification that reopens MainActivity and then calls setForeground.
 */
package com.prinefen.ezledger.work

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import com.prinefen.ezledger.MainActivity
import com.prinefen.ezledger.auth.WpRuntimeConfigApi

/**
 * Channel creation and the notification builder both use this id, and they must match for the
 * notification to post on API 26 and above.
 */
private const val CHANNEL_ID = "ezledger_background_processing"
suspend fun CoroutineWorker.promoteDataSyncWork(
    notificationId: Int,
    title: String,
    text: String
) = promoteBackgroundWork(notificationId, title, text)

suspend fun CoroutineWorker.promoteDataSyncWork(
    notificationId: Int,
    promptKind: BackgroundPromptKind,
    fallbackTitle: String = "一秒记账后台处理中",
    fallbackText: String
) {
    val runtime = WpRuntimeConfigApi.cachedBackgroundNotifications()
    val title = runtime.title.ifBlank { fallbackTitle }
    // A blank message for the chosen kind falls back to fallbackText. For example, SERVER_AI with
    // an empty serverAiMessage shows fallbackText.
    val text = (when (promptKind) {
        BackgroundPromptKind.LOCAL -> runtime.localMessage
        BackgroundPromptKind.SERVER_AI -> runtime.serverAiMessage
    }).ifBlank { fallbackText }
    promoteBackgroundWork(notificationId, title, text)
}

private suspend fun CoroutineWorker.promoteBackgroundWork(
    notificationId: Int,
    title: String,
    text: String
) {
    val context = applicationContext
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists only updates its name and description, so doing
        // it on every promotion is harmless.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "一秒记账后台处理",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "保持导入、AI识别、关联和数据同步任务在后台继续处理" }
        )
    }
    // Using notificationId as the request code keeps a separate PendingIntent for each
    // notification id.
    val intent = PendingIntent.getActivity(
        context,
        notificationId,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setContentIntent(intent)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()
    // The data-sync foreground service type is only passed on API 29 and above, where this
    // ForegroundInfo constructor exists.
    val foregroundInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ForegroundInfo(
            notificationId,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    } else {
        ForegroundInfo(notificationId, notification)
    }
    // A rejected foreground promotion is ignored; the work keeps running without it.
    try {
        setForeground(foregroundInfo)
    } catch (e: SecurityException) {
    } catch (e: IllegalStateException) {
    }
}
