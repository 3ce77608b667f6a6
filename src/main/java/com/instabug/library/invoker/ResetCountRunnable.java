/*
 * Sets the owning SensorInvoker's shake count back to zero each time it runs.
 */
package com.instabug.library.invoker;

final class ResetCountRunnable implements Runnable {
    private SensorInvoker invoker;

    ResetCountRunnable(SensorInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public final void run() {
        invoker.count = 0;
    }
}
