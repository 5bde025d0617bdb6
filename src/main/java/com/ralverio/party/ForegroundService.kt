/*
 * Runs a foreground service that keeps a high-importance notification up during voice chat.
 * Callers use the companion's start, which saves the title, text and replacement text in shared
 * fields and then starts the service. onStartCommand builds the channel, tap intent and
 * notification from those fields and promotes the service to the foreground. Six seconds later the
 * content text is swapped for the replacement text, but only if the running flag is still set;
 * stop and onDestroy clear it.
 */
package com.ralverio.party

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.alvilia.psxandroid.R
import resources.Logger

import com.ralverio.party.core.TelemetryErrorReporter

class ForegroundService : Service() {

  override fun onBind(intent: Intent): IBinder? {
    return null
  }

  override fun onDestroy() {
    running = false
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
    // Notification Channelの生成設定

    val soundId = resources.getIdentifier("sen", "raw", packageName)
    if (soundId == 0) {
      Logger.warn("soundId for Notification is 0.")
    }
    // The URI is built from the resolved id. If the lookup failed, the id is 0 and both sound
    // settings below are skipped.
    val uriString: String = "android.resource://" + applicationContext.packageName + "/" + soundId
    val soundUri: Uri? = Uri.parse(uriString)
    if (soundUri == null) {
      Logger.warn("soundUri for Notification is null. (uriString: " + uriString + ")")
    }
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // A channel's sound can't be changed once the channel exists, so the sound is attached only
    // when the channel is first created under this id.
    if (notificationManager.getNotificationChannel("040_Party") == null) {
      val notificationChannel = NotificationChannel("040_Party", "Voice Chat", NotificationManager.IMPORTANCE_HIGH)
      val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      if (soundId != 0 && soundUri != null && soundUri != Uri.EMPTY) {
        notificationChannel.setSound(soundUri, audioAttributes)
      }
      notificationManager.createNotificationChannel(notificationChannel)
    }

    // PendingIntentの生成設定
    val pendingIntent: PendingIntent
    run {
      // This action is the one NavigationModule listens for. CLEAR_TOP lets an existing
      // TopActivity take the tap through onNewIntent, which forwards it to JS.
      val notificationIntent = Intent("com.ralverio.party.action.TAP_NOTIFICATION")
      // アプリが起動している時のintent
      notificationIntent.setClassName(packageName, "$packageName.activity.TopActivity")
      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      val requestCode = 0
      // TODO: requestCode 0で大丈夫か確認する
      pendingIntent = PendingIntent.getActivity(this, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // 通知アイコンの設定
    val iconId = resources.getIdentifier("ic_notification", "mipmap", packageName)

    // Notification Builderの生成設定
    val builder = NotificationCompat.Builder(this, "040_Party")
    builder.setAutoCancel(true)
      .setContentTitle(title)
      .setContentText(text)
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setColor(resources.getColor(R.color.notification, theme))
    if (iconId != 0) {
      builder.setSmallIcon(iconId)
    }
    if (soundId != 0 && soundUri != null && soundUri != Uri.EMPTY) {
      builder.setSound(soundUri)
    }
    // A failed promotion is reported and logged, not rethrown, so the service keeps going and the
    // delayed refresh below is still scheduled.
    try {
      // The overload that takes a service type exists only from Android Q, where microphone access
      // is declared as the type.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(1991605310, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
      } else {
        startForeground(1991605310, builder.build())
      }
    } catch (e: Exception) {
      val errMessage = "startForeground() failed. " + e.message
      TelemetryErrorReporter.reportApplicationError(errMessage, "normal")
      Logger.debug("$errMessage, $e")
    }

    // After a delay, replace the notification text while the service is still running
    Handler(Looper.getMainLooper()).postDelayed({ refreshNotification(builder, this, 1991605310) }, 6000)
    // If the process is killed, the system doesn't recreate the service, so onStartCommand is only
    // entered through start with a real intent.
    return START_NOT_STICKY
  }

  /**
   * These fields are shared by every instance in the process. start writes them before the service
   * reads them in onStartCommand.
   */
  companion object Launcher {
    private var running = false
    private var title = ""
    private var text = ""
    private var ticker = ""
    /**
     * This reuses the builder from onStartCommand, so the title, icon and tap intent stay and only
     * the text changes. Notifying under the same id replaces the foreground notification. If stop
     * ran during the six-second delay, running is false and nothing is posted.
     */
    private fun refreshNotification(builder: NotificationCompat.Builder, context: Context, notificationId: Int) {
      if (running) {
        builder.setContentText(ticker)
        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, builder.build())
      }
    }

    /**
     * Calls made while a session is running are ignored, so their title and messages are dropped
     * until stop or onDestroy clears the flag.
     */
    fun start(context: Context, groupName: String, message: String, replaceMessage: String) {
      if (running) {
        return
      }
      running = true
      title = groupName
      text = message
      ticker = replaceMessage
      // startService can throw when the app isn't allowed to start services, for example from the
      // background on newer Android versions.
      try {
        context.startService(Intent(context, ForegroundService::class.java))
      } catch (e: RuntimeException) {
        // A refused start leaves it stopped, so a later start tries again.
        running = false
        throw e
      }
    }
    fun stop(context: Context) {
      // The flag is cleared before stopService so a refresh still pending on the main looper does
      // nothing.
      running = false
      context.stopService(Intent(context, ForegroundService::class.java))
    }
  }
}
