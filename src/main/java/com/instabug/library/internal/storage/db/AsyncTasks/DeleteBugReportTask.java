/*
 * Deletes one bug report from local storage off the UI thread and reports the result to a
 * StorageCallback. deleteIssue returns the storage's answer for the first report, or false when
 * that report is null or the delete throws. onPostExecute maps true to onSuccess(null) and false
 * to onFailure.
 */
package com.instabug.library.internal.storage.db.AsyncTasks;

import android.os.AsyncTask;

import com.instabug.library.internal.storage.BugReportStorage;
import com.instabug.library.internal.storage.callback.StorageCallback;
import com.instabug.library.model.BugReport;

public final class DeleteBugReportTask extends AsyncTask<BugReport, Void, Boolean> {
    private BugReportStorage storage;
    private StorageCallback callback;

    public DeleteBugReportTask(BugReportStorage storage, StorageCallback callback) {
        this.storage = storage;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(BugReport... bugReports) {

        return deleteIssue(bugReports);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            callback.onSuccess(null);
        } else {
            callback.onFailure("Could not delete issue from local DB cache");
        }

    }

    private Boolean deleteIssue(BugReport... bugReports) {
        if (bugReports[0] != null) {
            try {
                return storage.delete(bugReports[0]);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether delete returns or throws, so the storage reference is released
                // after the single attempt.
                storage = null;
            }
        }
        return false;
    }
}
