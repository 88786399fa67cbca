/*
 * Turns a scheduled job's tag into a job object: CleanJob.TAG gives a new CleanJob, and any other
 * tag gives null.
 */
package ru.zenlatra.wiserabbit.cleanup;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

class CleanJobCreator  implements JobCreator {

  @Override
  public Job create(String tag) {
    Job job = null;
    switch (tag) {
      case CleanJob.TAG:
        job = new CleanJob();
        break;
    }
    return job;
  }



}
