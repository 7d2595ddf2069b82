/*
 * Formats download progress text with a speed figure in MB per second, keeping timing state in
 * static fields so successive calls can measure elapsed time. Three separate trackers share no
 * fields: lineMB uses the cur* fields with smoothing, line and lineI use the last* fields, and
 * sample feeds append through sampleTime, sampleMb and speed. The state is per process, so all
 * callers of one tracker share a single baseline.
 */
package com.norvavex.bronline.launcher.custom;

import android.os.SystemClock;

import java.util.Locale;

public final class LanrelixSpeed {
    private static float speed = 0.0F;
    private static float lastMb = 0.0F;
    private static long lastTime = 0L;
    private static float curMb = 0.0F;
    private static long curTime = 0L;
    private static float curSpeed = 0.0F;
    private static long sampleTime = 0L;
    private static float sampleMb = 0.0F;
    private static float lastSpeed = 0.0F;

    public static String lineMB(float mb, float size) {
        long now = SystemClock.elapsedRealtime();
        // The first call, or progress that goes backwards (mb below curMb), resets the baseline
        // and shows zero speed.
        if (curTime != 0L && !(mb < curMb)) {
            long delta = now - curTime;
            // A gap over 10 seconds restarts measurement from zero instead of averaging over the
            // stale interval; calls under 1 second apart leave the speed unchanged.
            if (delta > 10000L) {
                curTime = SystemClock.elapsedRealtime();
                curMb = mb;
                curSpeed = 0.0F;
            } else if (delta >= 1000L) {
                // Smoothed speed: 40% new sample, 60% previous value
                float s = (mb - curMb) / (delta / 1000.0F);
                // Example: a previous speed of 2.0 and a new sample of 4.0 give 4.0 × 0.4 + 2.0 ×
                // 0.6 = 2.8; when the previous speed is 0, the raw sample is taken as is.
                curSpeed = curSpeed > 0.0F ? s * 0.4F + curSpeed * 0.6F : s;
                curTime = SystemClock.elapsedRealtime();
                curMb = mb;
            }
        } else {
            curTime = now;
            curMb = mb;
            curSpeed = 0.0F;
        }

        return String.format(Locale.US, "%.2f из %.2f МБ (%.2f МБ/сек)", mb, size, curSpeed);
    }

    public static String lineI(int have, int size) {
        // Widens the ints to long and shares line()'s state.
        return line(have, size);
    }

    public static String line(long have, long size) {
        // Converts bytes to MiB (1024 × 1024), so 5242880 bytes shows as 5.00.
        float hv = have / 1048576.0F;
        float sz = size / 1048576.0F;
        long now = SystemClock.elapsedRealtime();
        if (lastTime == 0L) {
            lastTime = now;
            lastMb = hv;
            lastSpeed = 0.0F;
        } else if (hv > lastMb) {
            float dt = (now - lastTime) / 1000.0F;
            lastSpeed = (hv - lastMb) / dt;
            lastTime = now;
            lastMb = hv;
        } else if (now - lastTime > 6000L) {
            lastSpeed = 0.0F;
        }

        return String.format(Locale.US, "%.2f из %.2f МБ (%.2f МБ/сек)", hv, sz, lastSpeed);
    }

    public static void sample(float mbAt) {
        long now = SystemClock.elapsedRealtime();
        // The first sample, or one more than 10 seconds after the last, starts a fresh baseline
        // with zero speed.
        if (sampleTime == 0L || now - sampleTime > 10000L) {
            sampleTime = now;
            sampleMb = mbAt;
            speed = 0.0F;
            return;
        }

        long delta = now - sampleTime;
        if (delta >= 1000L) {
            float moved = mbAt - sampleMb;
            // Clamped so a progress value that went backwards reports 0 rather than a negative
            // speed.
            if (moved < 0.0F) {
                moved = 0.0F;
            }

            speed = moved / (delta / 1000.0F);
            sampleTime = now;
            sampleMb = mbAt;
        }
    }

    public static String append(String caption) {
        // With no measured speed, the caption is returned unchanged.
        if (speed <= 0.0F) {
            return caption;
        }

        // This String.format uses the default locale, so the decimal separator can differ from the
        // Locale.US lines above.
        return caption.concat(String.format(" (%.2f MB/сек)", speed));
    }
}
