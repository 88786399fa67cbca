package ru.zenlatra.wiserabbit.cleanup;

import android.app.Application;
import android.util.Log;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

/**
 * Lazily created singleton. The check is repeated inside the lock so that two threads racing past
 * the first check still create only one instance.
 */
public class CleanHelper {
    private static CleanHelper instance = null;

    private CleanHelper() {
        //конструктор запрещен
    }

    public static CleanHelper getInstance() {
        if (instance == null) {
            synchronized (CleanHelper.class) {
                if (instance == null) {
                    instance = new CleanHelper();
                }
            }
        }
        return instance;
    }

    /**
     * timeIn is a delay in milliseconds from now. The job may start anywhere from timeIn to timeIn
     * + 10000 ms, giving 10 seconds of slack. With update-current set, a new call replaces a
     * pending job with the same tag instead of adding a second one. Any exception is logged, not
     * thrown, so on failure nothing is scheduled and the caller is not told.
     */
    public void createSchedule(long timeIn) {
        PersistableBundleCompat extras = new PersistableBundleCompat();

        try {
            //timeIn in ms
            Log.e("REMIN", (timeIn / 1000 / 60) + " = " + (timeIn / 1000));

            new JobRequest.Builder(CleanJob.TAG)
                    .setExecutionWindow(timeIn, timeIn + 10000)
                    .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                    .setExtras(extras)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();

        } catch (Exception e) {
            Log.e("REMIN", "The removal is not scheduled", e);
        }
    }

    public void remove(int jobId) {
        // Negative ids are ignored and nothing is cancelled.
        if (jobId >= 0) {
            JobManager.instance().cancel(jobId);
        }
    }

    /**
     * Must run before createSchedule or remove, because those go through the JobManager instance
     * that create() sets up.
     */
    public void init(Application application) {
        //запускаем реинициализацию
        JobManager.create(application).addJobCreator(new CleanJobCreator());
    }

}
