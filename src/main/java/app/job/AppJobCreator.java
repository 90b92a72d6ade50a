/*
 * Maps the tag "android_job_tag" to a new TrackingJob; any other tag yields null, so no job is
 * created.
 */
package app.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class AppJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case "android_job_tag":
                return new TrackingJob();
            default:
                return null;
        }
    }
}
