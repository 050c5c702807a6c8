/*
 * Foreground service that listens to the step counter sensor and hands each running total to
 * StepStore.count, which turns totals into per-day increments. onCreate creates the notification
 * channel and calls startForeground before registering the listener, because the service is
 * launched through startForegroundService. onDestroy unregisters the listener. The companion's
 * start launches the service only when a step counter exists and, on Android 10 and later,
 * activity recognition is granted; both checks are public on their own.
 */
package pl.dortario.steps

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build

// Usługa na pierwszym planie, która liczy kroki z czujnika krokomierza.
class StepService : Service(), SensorEventListener {

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW))
        // The notification id must be nonzero for startForeground; a low-importance channel keeps
        // the notification quiet.
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_steps)
            .setContentText(getString(R.string.notification_text))
            .build())
        // Czujnik może zbierać kroki i oddawać je paczkami, co oszczędza baterię.
        val sensors = getSystemService(SensorManager::class.java)
        // The last argument is the maximum report latency in microseconds, so seconds are
        // multiplied by 1,000,000; for example, 60 s becomes 60,000,000.
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER),
            SensorManager.SENSOR_DELAY_NORMAL, resources.getInteger(R.integer.report_latency_seconds) * 1_000_000)
    }

    /**
     * values[0] is a float total of steps since boot; toLong drops any fraction.
     */
    override fun onSensorChanged(event: SensorEvent) = StepStore.count(this, event.values[0].toLong())

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onDestroy() {
        getSystemService(SensorManager::class.java).unregisterListener(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    companion object {
        private const val CHANNEL = "steps"

        fun start(context: Context) {
            if (hasSensor(context) && canCount(context))
                context.startForegroundService(Intent(context, StepService::class.java))
        }

        /**
         * Stopping the service runs onDestroy, which releases the sensor.
         */
        fun stop(context: Context) = context.stopService(Intent(context, StepService::class.java))

        fun hasSensor(context: Context) =
            context.getSystemService(SensorManager::class.java).getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null

        /**
         * Before API 29 the permission does not exist, so this is always true there.
         */
        fun canCount(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
    }
}
