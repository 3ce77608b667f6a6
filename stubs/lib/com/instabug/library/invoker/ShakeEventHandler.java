// Stand-in for Instabug's shake handler: counts shakes and tells the invoker's listener once a burst reaches SHAKES.
package com.instabug.library.invoker;

import com.instabug.library.internal.sensor.ShakeDetector;

final class ShakeEventHandler implements ShakeDetector.Listener {
    private static final int SHAKES = 3;
    private static final long RESET_DELAY_MS = 2000;

    private SensorInvoker invoker;

    ShakeEventHandler(SensorInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public void onShakeDetected() {
        // Each shake pushes the reset back, so the count only clears after a quiet spell.
        invoker.handler.removeCallbacks(invoker.resetRunnable);
        invoker.handler.postDelayed(invoker.resetRunnable, RESET_DELAY_MS);
        if (++invoker.count == SHAKES) {
            invoker.listener.onShake();
        }
    }
}
