/*
 * Checks the three ways LanrelixSpeed turns progress into text, using Robolectric's clock so that
 * elapsed time is exact: line and lineI from bytes, lineMB from megabytes with a smoothed rate,
 * and sample followed by append. Each progress line reads as done of total with the rate in
 * brackets, all to two decimals.
 */
package com.norvavex.bronline.launcher.custom;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LanrelixSpeedTest {
    private static final long MB = 1048576L;

    /** The speeds live in statics that other tests' downloads leave behind. */
    @Before
    public void forgetEarlierDownloads() throws Exception {
        for (Field f : LanrelixSpeed.class.getDeclaredFields()) {
            f.setAccessible(true);
            // Every static that is not a long is reset with setFloat, so this reset counts on the
            // speed fields being only longs and floats.
            if (f.getType() == long.class) f.setLong(null, 0L); else f.setFloat(null, 0.0F);
        }
    }

    /**
     * Moves SystemClock forward without sleeping.
     */
    private static void wait(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    @Test
    public void line_measuresSinceTheLastProgressAndDropsToZeroAfterSixSeconds() {
        // With no time passed the rate is 0.00; the total here is 4 MB, that is 4194304 bytes.
        assertEquals("0.00 из 4.00 МБ (0.00 МБ/сек)", LanrelixSpeed.lineI(0, (int) (4 * MB)));
        wait(2);
        // 1 MB over 2 seconds gives 0.50 MB/s.
        assertEquals("1.00 из 4.00 МБ (0.50 МБ/сек)", LanrelixSpeed.line(MB, 4 * MB));
        wait(5);
        // Five seconds without new bytes keep the last rate.
        assertEquals("1.00 из 4.00 МБ (0.50 МБ/сек)", LanrelixSpeed.line(MB, 4 * MB));
        wait(2);
        // At 7 seconds since the last progress, past the six-second limit, the rate drops to 0.00.
        assertEquals("1.00 из 4.00 МБ (0.00 МБ/сек)", LanrelixSpeed.line(MB, 4 * MB));
    }

    @Test
    public void lineMB_smoothsEachSecondAndRestartsAfterTenIdleSeconds() {
        assertEquals("0.00 из 10.00 МБ (0.00 МБ/сек)", LanrelixSpeed.lineMB(0, 10));
        wait(1);
        // 1 MB in the first second gives 1.00.
        assertEquals("1.00 из 10.00 МБ (1.00 МБ/сек)", LanrelixSpeed.lineMB(1, 10));
        wait(1);
        // The last second brought 2 MB, yet the expected 1.40 lies between that and the earlier
        // 1.00, which shows the smoothing.
        assertEquals("3.00 из 10.00 МБ (1.40 МБ/сек)", LanrelixSpeed.lineMB(3, 10));
        wait(11);
        // After 11 idle seconds the rate starts over at 0.00 rather than averaging the 1 MB over
        // the gap.
        assertEquals("4.00 из 10.00 МБ (0.00 МБ/сек)", LanrelixSpeed.lineMB(4, 10));
    }

    @Test
    public void append_addsTheSampledSpeedOnlyOnceThereIsOne() {
        LanrelixSpeed.sample(0);
        // A single sample has no speed yet, so append leaves the text unchanged.
        assertEquals("Загрузка", LanrelixSpeed.append("Загрузка"));
        wait(2);
        LanrelixSpeed.sample(4);
        // 4 MB between samples 2 seconds apart gives 2.00.
        assertEquals("Загрузка (2.00 MB/сек)", LanrelixSpeed.append("Загрузка"));
        wait(11);
        LanrelixSpeed.sample(5);
        // After an 11-second gap the speed is dropped again, and append adds nothing.
        assertEquals("Загрузка", LanrelixSpeed.append("Загрузка"));
    }
}
