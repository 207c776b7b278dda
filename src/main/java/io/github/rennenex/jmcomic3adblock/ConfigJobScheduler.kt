/*
 * Schedules a one-off persisted job that runs ConfigJobService between one and five seconds later,
 * unless a job under the same ID is already pending.
 */
package io.github.rennenex.jmcomic3adblock

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log

object ConfigJobScheduler {
    private const val JOB_ID = 19021

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        // Returning here when a job is pending means repeat calls queue nothing new.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        val result = scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, ConfigJobService::class.java))
                .setPersisted(true)
                .setMinimumLatency(1_000)
                .setOverrideDeadline(5_000)
                .build(),
        )
        Log.i(Entry.TAG, "config job schedule=$result")
    }
}
