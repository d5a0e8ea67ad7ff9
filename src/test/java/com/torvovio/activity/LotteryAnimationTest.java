/*
 * Checks the lottery reel's timing from elapsed milliseconds: spinning, the revealed count and the
 * reel position, with the count clamped and skip ending the spin at once.
 */
package com.torvovio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The reel's timing: a 2200 ms spin, then a result every 85 ms, or all at once after skip. */
public class LotteryAnimationTest {
    @Test
    public void spinsThenRevealsStepByStepUpToTheClampedCount() {
        LotteryAnimation ten = new LotteryAnimation(50);
        assertTrue(ten.spinning(2199));
        assertFalse(ten.spinning(2200));
        assertEquals(0, ten.revealed(2199));
        // Each further 85 ms adds one, so 2400 gives 1 + 200 / 85 = 3, and 60000 stops at 10
        // though 50 were asked.
        assertEquals(1, ten.revealed(2200));
        assertEquals(3, ten.revealed(2400));
        assertEquals(10, ten.revealed(60000));
        assertEquals(21.0, ten.position(1100), 1e-9);
        assertEquals(24.0, ten.position(9000), 1e-9);
    }

    @Test
    public void skipRevealsEverythingAtOnce() {
        // A count of 0 still reveals one result.
        LotteryAnimation one = new LotteryAnimation(0);
        one.skip();
        assertFalse(one.spinning(0));
        assertEquals(1, one.revealed(0));
    }
}
