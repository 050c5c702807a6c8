/*
 * JobService that runs Api.sendSteps on a new thread. onStartJob returns true so the job stays
 * open until that thread calls jobFinished, which asks for a retry only on FAILED. now schedules a
 * one-off job and a periodic one, both waiting for any network.
 */
package pl.dortario.steps

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlin.concurrent.thread

// Wysyła dni na serwer w tle; przy błędzie system ponowi zadanie.
class SyncWorker : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        thread { jobFinished(params, Api.sendSteps(this) == Api.Sent.FAILED) }
        return true
    }

    /**
     * Returning true asks the scheduler to run a job again if it was stopped mid-send.
     */
    override fun onStopJob(params: JobParameters?) = true

    companion object {
        // Wysyłka, gdy tylko będzie sieć, i stała co sync_minutes.
        fun now(context: Context) {
            val jobs = context.getSystemService(JobScheduler::class.java)
            val me = ComponentName(context, SyncWorker::class.java)
            // Ids 1 and 2 are fixed, so calling now again replaces both jobs instead of adding
            // more; the period is minutes × 60,000 ms, so 15 gives 900,000.
            jobs.schedule(JobInfo.Builder(1, me).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build())
            jobs.schedule(JobInfo.Builder(2, me).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(context.resources.getInteger(R.integer.sync_minutes) * 60_000L).build())
        }
    }
}
