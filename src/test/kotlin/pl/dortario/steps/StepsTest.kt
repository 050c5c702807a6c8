/*
 * Robolectric tests that run the app against a local HTTPS step server, started once per JVM by a
 * python3 script. They cover screen navigation and language cycling, pairing by code, link and
 * scanned QR, sending and background sync, unpairing on a 401, step counting across a reboot, and
 * merging and trimming stored days. Tests that talk to the server call debug first so LocalTls
 * accepts the localhost address, and UI waits use settle with a condition.
 */
package pl.dortario.steps

import android.Manifest
import android.app.AlertDialog
import android.app.job.JobScheduler
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.net.ServerSocket
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

// Zastępczy serwer kroków na wolnym porcie, jeden na cały przebieg.
val SERVER by lazy {
    // A free port is found by binding port 0 and closing the socket; the script is then given that
    // number.
    val port = ServerSocket(0).use { it.localPort }
    val server = ProcessBuilder("python3", "stubs/server.py", "$port")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    // The hook kills the script when the JVM exits.
    Runtime.getRuntime().addShutdownHook(Thread(server::destroy))
    // Blocks until the script prints its first line, taken as the sign that it listens.
    server.inputStream.bufferedReader().readLine()
    "https://localhost:$port"
}

@RunWith(RobolectricTestRunner::class)
class StepsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so after recreate it returns the new activity instance.
     */
    private val a get() = controller.get()

    private fun tap(id: Int) = a.findViewById<View>(id).performClick()
    private fun shown(id: Int) = a.findViewById<View>(id).isShown
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * settle() with no condition returns false, so answer returns false; it is used only for its
     * side effects.
     */
    private fun answer(button: Int) = dialog()!!.getButton(button).performClick() && settle()

    // Tekst QR ze strony parowania: adres i kod po „#”.
    private fun qr() = LocalTls.open(app, "$SERVER/pair?login=u${System.nanoTime()}").inputStream.reader().readText()

    private fun start(link: String? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).setup()
    }

    private fun pairByCode(code: String) {
        tap(R.id.open_pair_code)
        a.findViewById<EditText>(R.id.server).setText("$SERVER/")
        a.findViewById<EditText>(R.id.code).setText(code)
        tap(R.id.pair)
        // Waits until either the counter screen or an error appears.
        settle { shown(R.id.counter_box) || shown(R.id.error) }
    }

    @Test
    fun screens() {
        start()
        assertEquals("Not paired", text(R.id.menu_status))
        for ((button, box) in mapOf(R.id.open_steps to R.id.counter_box,
            R.id.open_pair_code to R.id.pair_code_box, R.id.open_pair_qr to R.id.pair_qr_box)) {
            tap(button)
            assertTrue(shown(box) && !shown(R.id.menu_box))
            tap(R.id.back)
            assertTrue(shown(R.id.menu_box))
        }
        // Zła długość: błąd bez pytania serwera, znika na następnym ekranie.
        pairByCode("ab-1")
        assertEquals("Wrong code.", text(R.id.error))
        tap(R.id.back)
        assertFalse(shown(R.id.error))
        tap(R.id.open_pair_code)
        controller.recreate()
        // No debug call precedes this, so the app acts as a release build.
        assertTrue(shown(R.id.pair_code_box) && !shown(R.id.server))    // wydanie: bez pola serwera
        a.onBackPressed()
        assertTrue(shown(R.id.menu_box))
        a.onBackPressed()
        assertTrue(a.isFinishing)

        start()
        // Four taps cycle through the language list and wrap back to system, because Lang.next
        // wraps by modulo.
        for (label in listOf("Language: system", "Language: English", "Język: Polski", "Language: system")) {
            assertEquals(label, text(R.id.language))
            tap(R.id.language)
            settle()
        }
    }

    @Test
    fun pairsSendsAndSyncs() {
        debug()
        start()
        val code = qr().substringAfter('#')
        // The code is lowercased and grouped in fours, so "ABCDEFGH" becomes "abcd-efgh", and
        // pairing still succeeds.
        pairByCode(code.lowercase().chunked(4).joinToString("-"))
        assertTrue(text(R.id.paired_who).startsWith("Paired as u"))
        val jobs = app.getSystemService(JobScheduler::class.java)
        // A successful pairing must load 1000 steps per point from the server and leave jobs 1 and
        // 2 pending.
        assertTrue(settle { StepStore.stepsPerPoint(app) == 1000 && jobs.allPendingJobs.size == 2 })
        pairByCode(code)    // kod jest jednorazowy
        assertEquals("Wrong code.", text(R.id.error))

        // Baseline 1000, then 1100, gives 100 for today; a sync job started with null parameters
        // sends them.
        StepStore.count(app, 1000)
        StepStore.count(app, 1100)
        Robolectric.buildService(SyncWorker::class.java).create().get().onStartJob(null)
        assertTrue(settle { StepStore.sentToday(app) == 100 })
        // 1150 raises today to 150, which the send button then delivers.
        StepStore.count(app, 1150)
        tap(R.id.send)
        assertTrue(settle { StepStore.sentToday(app) == 150 })
        // Serwer zapomniał urządzenie: 401 kończy parowanie.
        Api.call(app, SERVER, "", "DELETE")
        tap(R.id.send)
        assertTrue(settle { shown(R.id.error) } && !StepStore.paired(app))
        assertEquals("This phone is not paired.", text(R.id.error))
    }

    @Test
    fun pairsByLinkAndScanAndUnpairs() {
        debug()
        start("dortariosteps://pair?code=${qr().substringAfter('#')}&server=$SERVER/")
        assertTrue(settle { StepStore.paired(app) })
        // After recreate, the same intent must not trigger a second pairing.
        controller.recreate()    // link nie paruje drugi raz
        assertFalse(settle { shown(R.id.error) })
        // The token is kept so the server's 401 for it can be checked after unpairing.
        val token = StepStore.token(app)
        tap(R.id.unpair)
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(StepStore.paired(app))
        tap(R.id.unpair)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertFalse(StepStore.paired(app))
        assertEquals(401, Api.call(app, SERVER, "", token = token).status)

        // Three cases: a real pairing QR, a URL that is not a pairing code, and no scan property,
        // which makes the scanner fail.
        for ((scanned, error) in listOf(qr() to null, "https://example.org/" to "This QR code is not a pairing code.",
            null to "No QR code scanner on this phone.")) {
            StepStore.clearPairing(app)
            if (scanned == null) System.clearProperty("scan") else System.setProperty("scan", scanned)
            tap(R.id.scan)
            settle { StepStore.paired(app) || shown(R.id.error) }
            assertEquals(error, if (StepStore.paired(app)) null else text(R.id.error))
        }
    }

    @Test
    fun countsSteps() {
        // The Robolectric sensor manager starts without a step counter, so the steps screen
        // explains that and the power shows as unknown.
        StepStore.savePairing(app, SERVER, "token", "ana")
        start()
        tap(R.id.open_steps)
        assertEquals(listOf("This phone has no step counter.", "unknown"), listOf(text(R.id.state), text(R.id.power)))
        assertTrue(shown(R.id.battery))
        val sensors = app.getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        a.go(MainActivity.Screen.STEPS)
        assertEquals("Allow physical activity.", text(R.id.state))
        assertTrue(shown(R.id.settings))

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // Resuming after the grant is expected to start StepService, whose intent is taken from
        // nextStartedService.
        controller.pause().resume()
        val service = Robolectric.buildService(StepService::class.java, shadowOf(app).nextStartedService).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // 30 po 1100: telefon uruchomiono ponownie.
        for (total in listOf(1000f, 1040f, 1100f, 30f)) shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), floatArrayOf(total)).build())
        StepStore.saveStepsPerPoint(app, 50)
        a.go(MainActivity.Screen.STEPS)
        // 130 / 50 shows as 2 points; sent is 0 because nothing was sent.
        assertEquals(listOf("130", "0", "2"), listOf(R.id.today, R.id.sent, R.id.power).map(::text))
        assertFalse(shown(R.id.state))
    }

    @Test
    fun keepsLargerCountsAndDropsOldDays() {
        // Today, yesterday, and 31 days back.
        val (today, day, old) = listOf(0L, 1, 31).map { LocalDate.now().minusDays(it).toString() }
        // Baseline 10, then 110, gives today 100, which beats the server's 40.
        StepStore.count(app, 10)
        StepStore.count(app, 110)
        StepStore.merge(app, JSONObject().put(today, 40).put(day, 70).put(old, 5))
        // The 31-day-old date is gone on this read, and yesterday's 70 came from the server.
        assertEquals("{\"$today\":100,\"$day\":70}", StepStore.days(app).toString())
    }
}
