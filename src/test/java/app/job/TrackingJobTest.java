package app.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.v21.PlatformJobService;
import com.zenlaro.client.android.push.PushListenerService;
import com.zenlaro.client.android.push.PushListenerStartServiceReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.List;

import app.core2.BaseSplashActivity;
import app.events3.EventSink;
import app.run.AppSession;
import gps.GpsModule;
import push.PushManager;
import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobTest {

    @Test
    public void periodicJobRestartsPushReloadsTheMenuAndRestartsGps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        try {
            // past the first start's language choice and sync, to the main menu
            session.back();
            session.waitForSync();
            List<String> menu = session.texts();
            EventSink machine = ((BaseSplashActivity) session.activity()).getStartupDelegate().getManagerFactory().getDispatcher();
            int stateBefore = machine.getStateId();

            // the user has let the client at location and media (the job's log file); a script's
            // "gps://start" polls the network provider while GPS is off
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_MEDIA_AUDIO,
                    android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            Thread script = new Thread(() -> GpsModule.getInstance(locations).restart(20, 10, 10000));
            script.start();
            script.join(10000);
            assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // push is on; what the start-up started is past
            PushManager.setUsePush(app, true);
            while (shadowOf(app).getNextStartedService() != null) {
            }

            // the job the launcher scheduled, run by the platform
            int jobId = JobManager.instance().getAllJobRequestsForTag("android_job_tag").iterator().next().getJobId();
            JobInfo info = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId);
            PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
            assertTrue(service.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), new Bundle(), null, 0,
                    false, false, false, null, null, null)));
            for (int i = 0; i < 100 && shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            session.waitForSync();

            // the push listener started again, its alarm armed
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(PushListenerService.class.getName(), started.getComponent().getClassName());
            boolean armed = false;
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                armed |= shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                        .equals(PushListenerStartServiceReceiver.class.getName());
            }
            assertTrue(armed);
            // event 248 reloaded the menu level (a new state), and GPS polling took the provider now on
            assertTrue(machine.getStateId() > stateBefore);
            assertEquals(menu, session.texts());
            assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        } finally {
            SyncServer.stop();
        }
    }
}
