/*
 * Runs a foreground service that keeps polling for family alerts and turns each alert into a
 * notification. On creation it sets up three notification channels and goes foreground. Each start
 * posts the poll task to the main-thread handler at most once, guarded by the running flag.
 * startPolling reads device keys and the server address from the family_guard preferences and
 * launches one background fetch thread, with pollActive stopping a second launch. showAlert builds
 * the title, body, channel and full-screen behaviour from the alert type, and recordPollResult
 * stores the last outcome; when the service is destroyed or its task removed, an alarm is set to
 * start it again.
 */
package com.mitavel.family

import app.bridge.EventFetchTask
import app.bridge.HostEndpointResolver
import task.PollTask

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import org.json.JSONObject

class GuardService : Service() {
    /**
     * Set on the first onStartCommand and cleared in onDestroy. It is volatile so a thread other
     * than the writer sees the latest value.
     */
    @Volatile var running = false
    /**
     * startPolling sets this just before it starts the fetch thread. While it is true, later
     * startPolling calls return at once.
     */
    @Volatile var pollActive = false

    /**
     * Bound to the main looper, so pollTask and anything else posted here runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    val pollTask = PollTask(this)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // 前台服务常驻通知渠道
            if (nm.getNotificationChannel("guard_service") == null) {
                // Channels are only created when missing. After creation the app cannot change a
                // channel's sound or vibration, so these settings take effect only the first time.
                nm.createNotificationChannel(
                    NotificationChannel("guard_service", "守护服务", NotificationManager.IMPORTANCE_LOW)
                )
            }
            // 普通提醒渠道
            if (nm.getNotificationChannel("guard_alert") == null) {
                val chan = NotificationChannel("guard_alert", "紧急提醒", NotificationManager.IMPORTANCE_HIGH)
                chan.enableVibration(true)
                nm.createNotificationChannel(chan)
            }
            // P-0 告警渠道：闹钟流提示音 + 强震动
            if (nm.getNotificationChannel("guard_sos_v2") == null) {
                val chan = NotificationChannel("guard_sos_v2", "家人求助（紧急）", NotificationManager.IMPORTANCE_HIGH)
                chan.enableVibration(true)
                // Values alternate off and on times in milliseconds: start at once, then three 800
                // ms pulses separated by 300 ms gaps.
                chan.vibrationPattern = longArrayOf(0, 800, 300, 800, 300, 800)
                chan.enableLights(true)
                chan.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // If setting the alarm sound throws, the exception is swallowed and the channel is
                // still created with its default sound.
                try {
                    val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    chan.setSound(
                        alarmUri,
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                } catch (_: Exception) {}
                try { chan.setBypassDnd(true) } catch (_: Exception) {}
                nm.createNotificationChannel(chan)
                // The new channel is created first, then any channel with the id guard_sos is
                // removed, so alerts never lack an urgent channel.
                try { nm.deleteNotificationChannel("guard_sos") } catch (_: Exception) {}
            }
        }
        // 前台服务本身只是轮询守护，低优先级常驻通知
        val n = NotificationCompat.Builder(this, "guard_service")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("家人守护正在运行")
            .setContentText("熄屏也能第一时间收到家人的紧急求助")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
        // On Android 8+ a service started through startForegroundService must call startForeground
        // soon after, so this runs in onCreate before any start command.
        startForeground(1001, n)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY restarts, alarms and onTaskRemoved can all deliver extra start commands.
        // Without this check pollTask would be posted once per command and run in parallel loops.
        if (!running) {
            running = true
            handler.post(pollTask)
        }
        // If the process is killed, the system recreates the service and calls this again with a
        // null intent.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        running = false
        // Drops every pending callback on the handler, so no queued poll runs after destruction.
        handler.removeCallbacksAndMessages(null)
        // 服务被销毁后安排一次闹钟重新拉起
        scheduleNextPoll(2500L)
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 任务被划掉时立即尝试重启服务，并用闹钟再兜底一次
        try {
            val restart = Intent(applicationContext, GuardService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8+ blocks plain startService from the background, so the foreground
                // variant is used there.
                startForegroundService(restart)
            } else {
                startService(restart)
            }
        } catch (_: Exception) {}
        // The alarm is a backup in case the direct restart above threw or was refused.
        scheduleNextPoll(1200L)
        super.onTaskRemoved(rootIntent)
    }

    fun scheduleNextPoll(delayMs: Long) {
        try {
            val intent = Intent(applicationContext, GuardService::class.java)
            // The request code and intent are the same on every call, so each call builds a
            // matching PendingIntent that targets this service.
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent.getForegroundService(
                    applicationContext, 6002, intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getService(
                    applicationContext, 6002, intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            val am = getSystemService(ALARM_SERVICE) as AlarmManager
            // RTC_WAKEUP counts wall-clock time and wakes the device. On recent Android, set() may
            // deliver late, so delayMs is a minimum.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi)
        } catch (_: Exception) {}
    }

    companion object {
        val alertTypes = setOf("sos", "fall_alert", "missing", "fence_out", "call_risk", "sms_risk", "app_risk", "video_call", "voice_call", "screen_idle", "still_alert")

        val codePattern = Regex("^[A-Z2-9]{8}$")

        /**
         * Example: {"reason":"","error":"timeout"} gives "timeout", while a null or non-JSON body
         * gives "".
         */
        fun extractErrorReason(body: String?): String {
            if (body == null) return ""
            return try {
                val json = JSONObject(body)
                val reason = json.optString("reason", "")
                if (reason.isNotEmpty()) reason else json.optString("error", "")
            } catch (_: Exception) { "" }
        }

        // 读取已绑定的设备 key 与服务器地址，启动一次后台拉取线程
        fun startPolling(service: GuardService) {
            // Only one fetch thread may exist at a time; pollActive is set below once every check
            // has passed.
            if (service.pollActive) return
            val prefs = service.getSharedPreferences("family_guard", MODE_PRIVATE)
            val rawKeys = prefs.getString("deviceKeys", "") ?: ""
            // deviceKeys 为逗号分隔的多个 8 位 key
            var keys = if (rawKeys.isBlank()) emptyList()
                else rawKeys.split(',').map { it.trim().uppercase() }.filter { codePattern.matches(it) }
            // deviceKeys 为空时回退到单个 deviceKey
            if (keys.isEmpty()) {
                // Example: deviceKeys "" and deviceKey "ab23cdef" give ["AB23CDEF"]. A blank
                // legacy key becomes [""], which the next filter removes.
                val legacy = prefs.getString("deviceKey", "") ?: ""
                keys = listOf(legacy)
            }
            // Example: " ab23cdef,XYZ,AB23CDEF" gives ["AB23CDEF"]: entries are trimmed and
            // uppercased, "XYZ" fails the pattern, and the duplicate collapses. The pattern wants
            // exactly eight characters from A–Z and 2–9, so 0 and 1 never pass.
            keys = keys.map { it.trim().uppercase() }.filter { codePattern.matches(it) }.toSet().toList()
            // With no valid key or no host, the method returns and pollActive stays false, so a
            // later call can try again.
            if (keys.isEmpty()) return
            val host = prefs.getString("host", "") ?: ""
            if (host.isEmpty()) return
            val port = prefs.getString("port", "3000") ?: "3000"
            val baseUrl = HostEndpointResolver.resolve(host, port).baseUrl
            // -1 marks that no timestamp has been stored yet.
            val lastTs = prefs.getLong("lastTs", -1L)
            service.pollActive = true
            // The fetch runs on a new thread, not on the handler, so network work stays off the
            // main thread.
            Thread(EventFetchTask(keys, baseUrl, service, lastTs, prefs)).start()
        }
    }

    /**
     * Builds and posts one alert notification. Every string argument is expected to be non-null;
     * blanks fall back as shown below.
     */
    fun showAlert(type: String, detail: String, fromName: String, messageType: String, extraTitle: String, content: String, extraWho: String, isP0: Boolean) {
        // The sender name is taken from extraWho first, then fromName, then "家人".
        val who = if (extraWho.isBlank()) fromName.ifBlank { "家人" } else extraWho
        // 后端标记 p0 或类型在 alertTypes 白名单内即为紧急告警
        val p0 = isP0 || alertTypes.contains(type)
        // Example: type "missing" with isP0 false is still P-0 because it is in alertTypes. An
        // unknown type gets the generic title and is P-0 only when isP0 is true.
        val title = when (type) {
            "sos" -> "🚨 ${who}紧急求助！"
            "sos_cancel" -> "🟢 ${who}已取消求助"
            "fall_alert" -> "🤕 检测到${who}摔倒"
            "missing" -> "🚨 ${who}疑似走失！"
            "fence_out" -> "⚠️ ${who}离开安全区域"
            "fence_in" -> "✅ ${who}已回到安全区域"
            "inactive" -> "⏰ ${who}长时间无活动"
            "battery_dead" -> "🔋 ${who}手机电量异常"
            "bp_alert" -> "❤️ ${who}血压异常"
            "bg_alert" -> "🩸 ${who}血糖异常"
            "med_low" -> "💊 ${who}的药品库存不足"
            "call_risk", "sms_risk", "app_risk" -> "🛡️ ${who}检测到诈骗风险"
            "video_call" -> "📹 ${who}发起视频通话"
            "voice_call" -> "📞 ${who}发起语音通话"
            "elder_request" -> "🤝 ${who}请您协助处理事项"
            "reminder_missed" -> "💊 ${who}的提醒未确认"
            "find_family" -> "🔎 ${who}正在找您"
            "weekly_report" -> "📊 ${who}健康周报"
            "outing" -> "🚶 ${who}外出报备"
            "weather_alert" -> "🌤️ ${who}天气预警"
            "hr_alert" -> "💓 ${who}心率异常"
            "still_alert" -> "🧘 ${who}手机长时间静止"
            "med_missed" -> "💊 ${who}可能漏服药"
            "screen_idle" -> "📵 ${who}屏幕长时间未使用"
            "peace" -> "🙏 ${who}已报平安"
            "offline" -> "📴 ${who}手机掉线"
            "low_battery" -> "🔋 ${who}手机电量异常"
            // 家庭聊天新消息：按消息类型区分语音、照片和文字
            "chat_msg" -> when (messageType.trim().lowercase()) {
                "voice" -> "🎙️ ${who}发来语音留言"
                "image" -> "🖼️ ${who}发来照片"
                else -> "💬 ${who}发来消息"
            }
            else -> "🔔 ${who}有新提醒"
        }
        // 点击通知后跳到主界面，通过 Extras 让 MainActivity 弹出告警详情
        val finalTitle = extraTitle.ifBlank { title }
        // 演练消息在标题前加前缀，避免当作真实告警
        val titleWithDrillPrefix = if (detail.contains("演练")) "【演练】$finalTitle" else finalTitle
        // Uses content first, then detail, then a fixed prompt, so the body is never blank.
        val finalBody = content.ifBlank { detail }.ifBlank { "点击查看详情" }
        // CLEAR_TOP reuses a MainActivity already on the task instead of stacking a new one.
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("com.mitavel.family.ALERT_TITLE", titleWithDrillPrefix)
            putExtra("com.mitavel.family.ALERT_DETAIL", finalBody)
            putExtra("com.mitavel.family.ALERT_WHO", who)
            putExtra("com.mitavel.family.ALERT_P0", p0)
            putExtra("com.mitavel.family.ALERT_TYPE", type)
        }
        // The request code is the notification ID, so each notification keeps its own alert's
        // extras; FLAG_UPDATE_CURRENT only refreshes the one a same-type alert replaces.
        val notificationId = 60000 + (type.hashCode() and 0x3FFF)
        // The mask keeps 14 bits of the hash, so IDs fall in 60000–76383. Alerts of the same type
        // share an ID and replace each other; different types can collide too.
        val pi = PendingIntent.getActivity(
            this, notificationId, mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        )

        // P-0 告警走 v2 渠道；其他走普通提醒渠道
        val channelId = if (p0) "guard_sos_v2" else "guard_alert"
        // On Android 8+ the channel decides sound, vibration and importance. The builder's sound,
        // vibration and priority calls matter only below that.
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(titleWithDrillPrefix)
            .setContentText(finalBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(finalBody))
            .setAutoCancel(true)
            .setContentIntent(pi)
            // 兼容 Android < 8 的 setPriority（Android 8+ 以 channel importance 为准）
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(if (p0) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_MESSAGE)
        // P-0 还要 fullScreenIntent 让屏亮起来弹出
        // 但 Android 14+ 需要 USE_FULL_SCREEN_INTENT 权限，未授予时不能设
        if (p0) {
            // The check can throw on some devices; any exception is treated as permission denied.
            val canFullScreen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    nm.canUseFullScreenIntent()
                } catch (_: Exception) { false }
            } else true
            if (canFullScreen) {
                // Reuses the content intent, so a full-screen launch carries the same extras as a
                // tap.
                builder.setFullScreenIntent(pi, true)
            }
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                .setVibrate(longArrayOf(0, 800, 300, 800, 300, 800))
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(longArrayOf(0, 300, 200, 300))
        }
        // Posting failures are swallowed, so an alert that cannot be shown is dropped with no
        // retry.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        try {
            nm.notify(notificationId, builder.build())
        } catch (_: Exception) {}
    }

    // 记录最近一次轮询的结果、时间和错误信息
    fun recordPollResult(ok: Boolean, err: String?) {
        // Writes through apply(), which saves asynchronously. A null error is stored as "", so
        // readers never see null for lastPollError.
        try {
            getSharedPreferences("family_guard", MODE_PRIVATE).edit()
                .putBoolean("lastPollOk", ok)
                .putLong("lastPollTs", System.currentTimeMillis())
                .putString("lastPollError", err ?: "")
                .apply()
        } catch (_: Exception) {}
    }

}
