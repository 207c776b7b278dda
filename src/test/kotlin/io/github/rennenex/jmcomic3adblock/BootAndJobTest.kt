/*
 * Checks the boot receiver and the config job by counting log lines under Entry.TAG. Each listed
 * broadcast must log one successful target grant, while the job with id 19021 on ConfigJobService
 * stays scheduled only once, however many broadcasts arrive. An unlisted or null intent skips the
 * grant but still schedules the job. Running the job grants once, returns false and writes to
 * config_job.log.
 */
package io.github.rennenex.jmcomic3adblock

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BootAndJobTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val scheduler = context.getSystemService(JobScheduler::class.java)!!

    /**
     * Grants are counted by message prefix, so these tests rely on the exact text "target grant
     * result=Success".
     */
    private fun grants() = ShadowLog.getLogsForTag(Entry.TAG).count { it.msg.startsWith("target grant result=Success") }

    private fun broadcast(action: String) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
        // Idling the main looper delivers the queued broadcast to the receiver before the
        // assertions run; without it the counts would still be zero.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun bootBroadcastsGrantAndScheduleTheJobOnce() {
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(1, grants())
        // single() fails if the boot broadcast scheduled no job or more than one.
        val job = scheduler.allPendingJobs.single()
        assertEquals(19021, job.id)
        assertEquals(ComponentName(context, ConfigJobService::class.java), job.service)

        broadcast(Intent.ACTION_USER_UNLOCKED)
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        // Boot, unlock and package-replaced each grant again, giving 3. The pending job count
        // stays 1 and only one "config job schedule=" line is logged, so later broadcasts do not
        // schedule the job again.
        assertEquals(3, grants())
        assertEquals(1, scheduler.allPendingJobs.size)
        assertEquals(1, ShadowLog.getLogsForTag(Entry.TAG).count { it.msg.startsWith("config job schedule=") })
    }

    @Test
    fun unlistedActionSkipsGrantButSchedules() {
        BootReceiver().onReceive(context, Intent("some.other.ACTION"))
        // A null intent must not throw; like the unknown action, it gives no grant.
        BootReceiver().onReceive(context, null)
        assertEquals(0, grants())
        assertEquals(19021, scheduler.allPendingJobs.single().id)
    }

    @Test
    fun jobRunGrantsAndLogs() {
        val service = Robolectric.buildService(ConfigJobService::class.java).create().get()
        // JobParameters has no public no-argument constructor, so a hidden one is found by
        // reflection; first() throws if the Android jar in use has none.
        val params = JobParameters::class.java.declaredConstructors.first { it.parameterCount == 0 }
        // false from onStartJob means the work is already done, so no later jobFinished call is
        // expected.
        assertEquals(false, service.onStartJob(params.newInstance() as JobParameters))
        assertEquals(1, grants())
        assertTrue(context.openFileInput("config_job.log").reader().readText().contains("job ran, grant=Success"))
    }
}
