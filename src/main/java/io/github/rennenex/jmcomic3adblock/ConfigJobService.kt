/*
 * Runs as a background job that re-grants the target read access to the config provider through
 * Prefs, then logs the outcome to logcat and a private file.
 */
package io.github.rennenex.jmcomic3adblock

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.util.Log

class ConfigJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // runCatching keeps a grant failure from ending the job; the Result is only logged.
        val grant = runCatching { Prefs.ensureTargetGrant(this) }
        Prefs.open(this).getBoolean(Prefs.ENABLED, true)
        appendLog("job ran, grant=$grant")
        Log.i(Entry.TAG, "config job ran, grant=$grant")
        jobFinished(params, false)
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        return false
    }

    private fun appendLog(line: String) {
        runCatching {
            openFileOutput("config_job.log", Context.MODE_APPEND).use {
                it.write("${System.currentTimeMillis()} $line\n".toByteArray())
            }
        }
    }
}
