/*
 * Runs the cache, update and delete bug-report tasks against a real BugReportStorage and records
 * what their shared callback hears, in order. Successes add the report and failures add the
 * message, so one list captures both the order and the outcome of every call. Each task is run to
 * completion before the next one starts, which keeps the recorded order fixed.
 */
package com.instabug.library.internal.storage.db.AsyncTasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.instabug.library.internal.storage.BugReportStorage;
import com.instabug.library.internal.storage.callback.StorageCallback;
import com.instabug.library.model.BugReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BugReportTasksTest {
    private static final String NOT_SAVED = "Could not save issue to local DB cache";
    private static final String NOT_UPDATED = "Could not update issue in local DB cache";
    private static final String NOT_DELETED = "Could not delete issue from local DB cache";

    private final BugReportStorage storage = new BugReportStorage();
    private final List<Object> heard = new ArrayList<>();
    private final StorageCallback callback = new StorageCallback() {
        @Override
        public void onSuccess(BugReport report) {
            heard.add(report);
        }

        @Override
        public void onFailure(String message) {
            heard.add(message);
        }
    };

    /**
     * Starts the task, then polls up to 500 times at 10 ms intervals (about 5 s in all), idling
     * the main looper each time so the callback posted there is delivered. It returns early once
     * the task reports FINISHED.
     */
    private void run(AsyncTask<BugReport, Void, ?> task, BugReport report) throws InterruptedException {
        task.execute(report);
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aReportIsStoredChangedAndRemoved() throws InterruptedException {
        BugReport report = new BugReport();
        run(new CacheBugReportTask(storage, callback), report);
        run(new UpdateBugReportTask(storage, callback), report);
        run(new DeleteBugReportTask(storage, callback), report);
        run(new UpdateBugReportTask(storage, callback), report);
        run(new DeleteBugReportTask(storage, callback), report);
        // Cache and update each hand back the report and delete hands back null; after the delete,
        // the report is gone, so the second update and the second delete both fail.
        assertEquals(Arrays.asList(report, report, null, NOT_UPDATED, NOT_DELETED), heard);
    }

    @Test
    public void aNullReportOrAStorageErrorFails() throws InterruptedException {
        run(new CacheBugReportTask(storage, callback), null);
        run(new UpdateBugReportTask(storage, callback), null);
        run(new DeleteBugReportTask(storage, callback), null);
        // Storage whose insert throws; the cache task turns the exception into the NOT_SAVED
        // failure instead of letting it escape.
        BugReportStorage full = new BugReportStorage() {
            @Override
            public synchronized void insert(BugReport report) {
                throw new IllegalStateException("disk full");
            }
        };
        run(new CacheBugReportTask(full, callback), new BugReport());
        assertEquals(Arrays.asList(NOT_SAVED, NOT_UPDATED, NOT_DELETED, NOT_SAVED), heard);
    }
}
