// Stand-in for Instabug's bug report cache: keeps the reports in memory, in insertion order.
package com.instabug.library.internal.storage;

import com.instabug.library.model.BugReport;

import java.util.LinkedHashSet;
import java.util.Set;

public class BugReportStorage {
    private final Set<BugReport> reports = new LinkedHashSet<BugReport>();

    public synchronized void insert(BugReport report) {
        reports.add(report);
    }

    // Reports are kept by reference, so an update succeeds exactly when the report is cached.
    public synchronized boolean update(BugReport report) {
        return reports.contains(report);
    }

    public synchronized boolean delete(BugReport report) {
        return reports.remove(report);
    }
}
