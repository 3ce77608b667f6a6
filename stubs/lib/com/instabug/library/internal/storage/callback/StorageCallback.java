// Stand-in for Instabug's storage callback: the result of a bug report cache task.
package com.instabug.library.internal.storage.callback;

import com.instabug.library.model.BugReport;

public interface StorageCallback {
    void onSuccess(BugReport report);

    void onFailure(String message);
}
