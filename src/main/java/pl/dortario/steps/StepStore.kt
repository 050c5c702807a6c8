/*
 * Keeps all persisted state in one private preferences file: the pairing (server, token, login),
 * steps per point, the last sensor total, and two JSON maps from ISO date to steps, "days" for
 * counted steps and "sent" for what the server accepted. count and merge each read, change and
 * rewrite "days" under the object's lock, so the two read-modify-write cycles cannot interleave.
 * Reads through days trim old dates only in the returned map.
 */
package pl.dortario.steps

import android.content.Context
import java.time.LocalDate
import org.json.JSONObject

// Parowanie, ustawienia i kroki dni: policzone („days”) i przyjęte przez serwer („sent”).
object StepStore {
    private fun prefs(context: Context) = context.getSharedPreferences("steps", Context.MODE_PRIVATE)

    /**
     * Falls back to the default server when none is stored; clearPairing removes the server too,
     * so unpairing returns to the default.
     */
    fun server(context: Context) = prefs(context).getString("server", null) ?: context.getString(R.string.default_server)
    fun token(context: Context) = prefs(context).getString("token", null)
    fun login(context: Context) = prefs(context).getString("login", null)
    /**
     * Pairing is judged by the token alone.
     */
    fun paired(context: Context) = token(context) != null

    fun savePairing(context: Context, server: String, token: String, login: String) =
        prefs(context).edit().putString("server", server).putString("token", token).putString("login", login).apply()
    fun clearPairing(context: Context) = prefs(context).edit().remove("server").remove("token").remove("login").apply()

    // 0 — jeszcze nie wiadomo.
    fun stepsPerPoint(context: Context) = prefs(context).getInt("steps_per_point", 0)
    fun saveStepsPerPoint(context: Context, steps: Int) =
        prefs(context).edit().putInt("steps_per_point", steps).apply()

    // Dni starsze niż days_kept odpadają przy każdym odczycie.
    fun days(context: Context, key: String = "days"): JSONObject {
        // A missing key reads as an empty map.
        val days = JSONObject(prefs(context).getString(key, "{}")!!)
        // With days_kept at 30, a date 31 days back is dropped while one exactly 30 back stays,
        // because only strictly earlier dates go.
        val oldest = LocalDate.now().minusDays(context.resources.getInteger(R.integer.days_kept).toLong())
        // Keys are copied to a list first, so the map is not changed while its own iterator runs.
        for (day in days.keys().asSequence().toList()) if (LocalDate.parse(day) < oldest) days.remove(day)
        return days
    }

    private fun today() = LocalDate.now().toString()
    /**
     * optInt gives 0 when today has no entry yet.
     */
    fun todaySteps(context: Context) = days(context).optInt(today())
    fun sentToday(context: Context) = days(context, "sent").optInt(today())

    fun markSent(context: Context, days: JSONObject) = prefs(context).edit().putString("sent", days.toString()).apply()

    // Z dni zapisanych na serwerze bierzemy większą liczbę kroków.
    @Synchronized
    fun merge(context: Context, server: JSONObject?) {
        if (server == null) return
        val days = days(context)
        // Local 100 against server 40 keeps 100, and a day only the server has is added. Server
        // dates older than days_kept are written too, but the next read drops them.
        for (day in server.keys()) days.put(day, maxOf(days.optInt(day), server.getInt(day)))
        prefs(context).edit().putString("days", days.toString()).apply()
    }

    // Czujnik podaje sumę kroków od uruchomienia telefonu; do dziś dodajemy
    // przyrost, a mniejsza suma oznacza restart telefonu.
    @Synchronized
    fun count(context: Context, total: Long) {
        // -1 means no total has been seen yet, so the first event only sets the baseline.
        val last = prefs(context).getLong("last_total", -1)
        val days = days(context)
        // Totals 1000, 1040, 1100, 30 add 0, 40, 60, then 30, because a total below the last one
        // restarts from zero; today ends at 130.
        if (last >= 0) days.put(today(), days.optInt(today()) + (if (total < last) total else total - last).toInt())
        prefs(context).edit().putLong("last_total", total).putString("days", days.toString()).apply()
    }
}
