package app.bridge

import android.content.SharedPreferences
import com.mitavel.family.GuardService
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches new events for the given member keys and shows alerts for recent ones.
 *
 * - [keys]    list of family member keys to poll in one request
 * - [baseUrl] API base URL
 * - [sinceTime] Unix ms epoch to resume from; negative = first-poll lookback mode
 * - [prefs]   SharedPreferences to persist the updated lastTs cursor
 */
class EventFetchTask(
    private val keys: List<String>,
    private val baseUrl: String,
    private val service: GuardService,
    private val sinceTime: Long,
    private val prefs: SharedPreferences,
) : Runnable {

    override fun run() {
        // finally guarantees pollActive is cleared on all paths including Throwable.
        try {
            var conn: HttpURLConnection? = null
            try {
                // One key uses the key parameter; several are joined with commas, and an empty
                // list sends an empty keys value.
                val keysParam = if (keys.size == 1) "key=${keys[0]}" else "keys=${keys.joinToString(",")}"
                conn = (URL("$baseUrl/api/events/elder?$keysParam&limit=30").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8_000; readTimeout = 8_000; requestMethod = "GET"
                }
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                // errorStream can be null, so a missing body reads as an empty string.
                val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
                conn.disconnect()
                if (code in 200..299) {
                    service.recordPollResult(true, "")
                    val arr = JSONObject(body).optJSONArray("events") ?: JSONArray()
                    val now = System.currentTimeMillis()
                    var maxTs = sinceTime
                    val firstPoll = sinceTime < 0 // true when riding in the first-run lookback window
                    for (i in 0 until arr.length()) {
                        val ev = arr.getJSONObject(i)
                        // An event without ts reads as 0, which is always older than 10 minutes,
                        // so it is skipped and never raises the cursor.
                        val ts = ev.optLong("ts", 0)
                        // The cursor advances before the filters, so events skipped as older than
                        // 10 minutes still move lastTs forward.
                        if (ts > maxTs) maxTs = ts
                        // On first poll (sinceTime < 0): include events from last 10 min
                        // On subsequent polls: only events newer than sinceTime
                        if (now - ts > 600_000) continue // older than 10 minutes
                        // During first-poll lookback only the 10-minute window filters events.
                        if (!firstPoll && ts <= sinceTime) continue // already seen
                        service.showAlert(
                            type        = ev.optString("type", ""),
                            detail      = ev.optString("detail", ""),
                            fromName    = ev.optString("fromName", ""),
                            messageType = ev.optString("messageType", ""),
                            extraTitle  = ev.optString("title", ""),
                            content     = ev.optString("content", ""),
                            extraWho    = ev.optString("whoName", ""),
                            isP0        = ev.optBoolean("p0", false),
                        )
                    }
                    // A negative sinceTime with no newer events is stored as 0; for example,
                    // sinceTime -1 with an empty list saves 0L.
                    prefs.edit().putLong("lastTs", if (maxTs > 0) maxTs else 0L).apply()
                } else {
                    // Let the service derive the failure reason from the error body.
                    val reason = GuardService.extractErrorReason(body)
                    service.recordPollResult(false, reason)
                }
            } catch (_: Exception) {
                // Any exception, including parse errors, is reported as a network failure.
                conn?.disconnect()
                service.recordPollResult(false, "network")
            }
        } finally {
            service.pollActive = false
        }
    }
}
