/*
 * Timing for a reward reveal: a 2200 ms eased spin, then results shown one by one every 85 ms, or
 * all at once after skip.
 */
package com.torvovio.activity;

final class LotteryAnimation {
    static final long SPIN_MS = 2200L;
    static final long REVEAL_STEP_MS = 85L;
    private final int count;
    private boolean skipped;

    LotteryAnimation(int count) {
        this.count = Math.max(1, Math.min(10, count));
    }

    boolean spinning(long elapsedMillis) {
        return !skipped && elapsedMillis < SPIN_MS;
    }

    double position(long elapsedMillis) {
        double progress = Math.max(0.0D, Math.min(1.0D, elapsedMillis / (double) SPIN_MS));
        // Cubic ease-out: at 1100 ms, progress 0.5 gives 1 - 0.125 = 0.875, which is position 21
        // of 24.
        double ease = 1.0D - Math.pow(1.0D - progress, 3.0D);
        return ease * 24.0D;
    }

    int revealed(long elapsedMillis) {
        if (skipped) {
            return count;
        }
        if (elapsedMillis < SPIN_MS) {
            return 0;
        }
        // At 2400 ms this gives 1 + 200/85 = 3 results, capped at count.
        return (int) Math.min(count, 1L + ((elapsedMillis - SPIN_MS) / REVEAL_STEP_MS));
    }

    void skip() {
        skipped = true;
    }
}
