/*
 * Updates one bug report in local storage off the UI thread and reports the outcome to a
 * StorageCallback. updateIssue returns the report itself when the storage reports success. It
 * returns null when the update returns false or throws, or when the first report is null.
 * onPostExecute then calls onSuccess with that report or onFailure.
 */
package com.instabug.library.internal.storage.db.AsyncTasks;

import android.os.AsyncTask;

import com.instabug.library.internal.storage.BugReportStorage;
import com.instabug.library.internal.storage.callback.StorageCallback;
import com.instabug.library.model.BugReport;

public final class UpdateBugReportTask extends AsyncTask<BugReport, Void, BugReport> {
    private BugReportStorage storage;
    private StorageCallback callback;

    public UpdateBugReportTask(BugReportStorage storage, StorageCallback callback) {
        this.storage = storage;
        this.callback = callback;
    }

    @Override
    protected BugReport doInBackground(BugReport... bugReports) {

        return updateIssue(bugReports);
    }

    @Override
    protected void onPostExecute(BugReport result) {
        if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onFailure("Could not update issue in local DB cache");
        }
        storage = null;
        super.onPostExecute(result);
    }

    private BugReport updateIssue(BugReport... bugReports) {
        if (bugReports[0] != null) {
            try {

                // Returning the same instance lets onSuccess receive the report that was written;
                // only the first vararg is considered.
                if (storage.update(bugReports[0])) {
                    return bugReports[0];
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                storage = null;
            }
        }

        return null;
    }
}
