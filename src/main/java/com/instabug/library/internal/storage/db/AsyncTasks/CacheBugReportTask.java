/*
 * Caches one bug report in local storage on a background thread and reports the outcome to a
 * StorageCallback on the UI thread. doInBackground hands the reports to cacheIssue, which inserts
 * the first one. onPostExecute turns a non-null result into onSuccess and a null one into
 * onFailure. The storage reference is dropped after the attempt, so each instance serves one
 * execution.
 */
package com.instabug.library.internal.storage.db.AsyncTasks;

import android.os.AsyncTask;

import com.instabug.library.internal.storage.BugReportStorage;
import com.instabug.library.internal.storage.callback.StorageCallback;
import com.instabug.library.model.BugReport;
import com.instabug.library.util.InstabugSDKLogger;

/**
 * Caches a bug report in the local DB.
 */
public final class CacheBugReportTask extends AsyncTask<BugReport, Void, BugReport> {
    private BugReportStorage storage;
    private StorageCallback callback;

    public CacheBugReportTask(BugReportStorage storage, StorageCallback callback) {
        this.storage = storage;
        this.callback = callback;
    }

    @Override
    protected BugReport doInBackground(BugReport... bugReports) {
        return cacheIssue(bugReports);
    }

    @Override
    protected void onPostExecute(BugReport result) {
        if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onFailure("Could not save issue to local DB cache");
        }

    }

    private BugReport cacheIssue(BugReport... bugReports) {

        // Only the first argument is used; a null first report skips the insert and comes back as
        // null, which reaches onFailure.
        if (bugReports[0] != null) {
            try {
                // add bug
                InstabugSDKLogger.d("CacheBugReportTask: Caching bug");
                storage.insert(bugReports[0]);
                InstabugSDKLogger.d("CacheBugReportTask: Caching done");
            } catch (Exception e) {
                // a failed insert is reported as a failure
                return null;
            } finally {
                storage = null;
            }
        }

        return bugReports[0];
    }
}
