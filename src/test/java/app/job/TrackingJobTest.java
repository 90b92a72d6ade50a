package app.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v21.PlatformJobService;
import com.zenlaro.client.android.push.PushListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import push.PushManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobTest {

    @Test
    public void periodicJobRestartsThePushListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushManager.setUsePush(app, true);

        // scheduled as the splash activity schedules it
        JobManager jobManager = JobManager.create(app);
        jobManager.addJobCreator(new AppJobCreator());
        int jobId = new JobRequest.Builder("android_job_tag")
                .setPeriodic(TimeUnit.MINUTES.toMillis(15L), TimeUnit.MINUTES.toMillis(5L))
                .build()
                .schedule();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo info = scheduler.getPendingJob(jobId);
        assertNotNull(info);
        assertTrue(info.isPeriodic());

        // the platform runs it through android-job's service
        PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
        JobParameters params = new JobParameters(null, null, info.getId(), info.getExtras(), new Bundle(), null, 0,
                false, false, false, null, null, null);
        assertTrue(service.onStartJob(params));

        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        assertEquals(PushListenerService.class.getName(), started.getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
