/*
 * Background job that the scheduler runs under the tag in TAG. Each run calls Config.get.delPak()
 * to clear data.
 */
package ru.zenlatra.wiserabbit.cleanup;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;

import ru.zenlatra.wiserabbit.Config;

public class CleanJob extends Job {
    public static final String TAG = "reminder_job";
    public static final String REM_MSG = "remMSG";
    public static final String REM_TYPE = "remTYPE";
    public static final String DBID = "DBID";

    @Override
    @NonNull
    protected Result onRunJob(Params params) {
        clearData();
        // SUCCESS is returned whatever clearData did, since it gives no outcome to check.
        return Result.SUCCESS;
    }

    /**
     * очистка данных
     */
    private void clearData() {
        Config.get.delPak();
    }
}
