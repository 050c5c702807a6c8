/*
 * Sends JSON requests to the step server and turns each reply into a status code, a parsed body
 * and an error key, without throwing. Every request goes through call. sendSteps posts the kept
 * days and then, depending on the reply, records them as sent or drops the pairing. loadSettings
 * stores the steps-per-point setting. The server address and bearer token default to what
 * StepStore holds.
 */
package pl.dortario.steps

import android.content.Context
import org.json.JSONObject

// Rozmowa z serwerem kroków: JSON przez HTTPS, adresy względem adresu serwera.
object Api {
    /**
     * UNPAIRED covers both a missing token and a 401 reply; FAILED is any other status, including
     * 0 from a call that threw.
     */
    enum class Sent { OK, UNPAIRED, FAILED }

    // error: klucz błędu z serwera albo „server”, gdy go brak.
    class Result(val status: Int, val body: JSONObject?, val error: String)

    fun call(
        context: Context, base: String, path: String, method: String = "GET",
        body: JSONObject? = null, token: String? = StepStore.token(context),
    ): Result = try {
        LocalTls.open(context, "$base/$path").run {
            connectTimeout = context.resources.getInteger(R.integer.http_timeout_seconds) * 1000
            readTimeout = connectTimeout
            requestMethod = method
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // A blank or missing body gives a null body; a body that is not JSON throws, and the
            // call ends as status 0.
            val json = (if (responseCode < 400) inputStream else errorStream)?.bufferedReader()
                ?.use { it.readText() }?.takeIf { it.isNotBlank() }?.let(::JSONObject)
            // A body {"error":"x"} gives the key x; a null body, or one without the key, gives
            // server.
            Result(responseCode, json, json?.optString("error")?.ifEmpty { null } ?: "server")
        }
    } catch (e: Exception) {
        Result(0, null, "server")
    }

    fun loadSettings(context: Context) {
        // The status is not checked, so any JSON reply carrying steps_per_point is stored.
        val settings = call(context, StepStore.server(context), "settings").body ?: return
        if (settings.has("steps_per_point")) StepStore.saveStepsPerPoint(context, settings.getInt("steps_per_point"))
    }

    // Wysyła zachowane dni; 401 znaczy, że serwer zapomniał urządzenie.
    fun sendSteps(context: Context): Sent {
        if (!StepStore.paired(context)) return Sent.UNPAIRED
        val days = StepStore.days(context)
        val r = call(context, StepStore.server(context), "", "POST", JSONObject().put("days", days))
        return when {
            // Any status from 200 to 299 counts. sent is overwritten with exactly the days posted,
            // so steps counted after they were read stay unsent.
            r.status / 100 == 2 -> { StepStore.markSent(context, days); Sent.OK }
            r.status == 401 -> { StepStore.clearPairing(context); Sent.UNPAIRED }
            else -> Sent.FAILED
        }
    }
}
