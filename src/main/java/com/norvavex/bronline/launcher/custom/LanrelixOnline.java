/*
 * Polls a status endpoint every 20 seconds on a background thread and shows the online count of
 * the entry named "RED", or of the first entry if none matches, in a status text view. start()
 * takes the next value of a shared generation counter and hands it to a new thread, which loops
 * only while that value is still current and the activity is not finishing. A later start()
 * therefore retires earlier pollers at their next loop check. Each result is passed to the UI
 * thread through Ui, which finds the view by resource name and sets its text and colour.
 */
package com.norvavex.bronline.launcher.custom;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LanrelixOnline implements Runnable {
    /**
     * Written by start() and read by every poller thread; volatile makes a new generation visible
     * to loops already running.
     */
    private static volatile int sGen = 0;

    private final Activity activity;
    private final int myGeneration;

    public LanrelixOnline(Activity activity, int generation) {
        this.activity = activity;
        this.myGeneration = generation;
    }

    public static void start(Activity activity) {
        // Generations count up per call: the first call gets 1 and the second 2, after which the
        // thread holding 1 exits when its sleep ends and the loop condition is rechecked.
        int generation = ++sGen;
        new Thread(new LanrelixOnline(activity, generation)).start();
    }

    @Override
    public void run() {
        // A newer start() bumps sGen, which stops this poller
        while (sGen == myGeneration && !activity.isFinishing()) {
            String json = LanrelixChecks.fetch("http://cache.status-host.example/sv/sv.php");
            // These defaults stand when the fetch returns null or the array is empty, so both
            // cases show the unavailable text with failed set.
            String text = "Сервер недоступен";
            int failed = 1;
            if (json != null) {
                try {
                    json = LanrelixChecks.clean(json);
                    JSONArray arr = new JSONArray(json);
                    if (arr.length() > 0) {
                        // The first element is the fallback when no entry's name matches "RED",
                        // ignoring case.
                        JSONObject obj = arr.getJSONObject(0);
                        for (int i = 0; i < arr.length(); i++) {
                            String name = arr.getJSONObject(i).optString("name", "");
                            if (name.equalsIgnoreCase("RED")) {
                                obj = arr.getJSONObject(i);
                                break;
                            }
                        }
                        // Missing fields display as "0", giving e.g. "Онлайн: 0 / 0".
                        String online = obj.optString("online", "0");
                        String maxOnline = obj.optString("maxonline", "0");
                        text = "Онлайн: " + online + " / " + maxOnline;
                        failed = 0;
                    }
                } catch (Exception e) {
                    text = "Сервер недоступен";
                    failed = 1;
                }
            }

            // View changes must run on the UI thread, so the result is posted there rather than
            // applied here.
            activity.runOnUiThread(new Ui(activity, failed, text));
            try {
                Thread.sleep(20000);
            } catch (Exception e) {
                // An interrupt during the sleep ends this poller for good.
                return;
            }
        }
    }

    public static final class Ui implements Runnable {
        private final Activity activity;
        private final int failed;
        private final String text;

        public Ui(Activity activity, int failed, String text) {
            this.activity = activity;
            this.failed = failed;
            this.text = text;
        }

        @Override
        public void run() {
            // If the view is not found, the update is silently skipped; on failure the text turns
            // red, otherwise it is drawn in translucent white.
            View tv = LanrelixChecks.findView(activity, activity.getWindow().getDecorView(), "lanrelix_server_status");
            if (tv != null) {
                ((TextView) tv).setText(text);
                ((TextView) tv).setTextColor(failed != 0 ? 0xFFFF6B6B : 0xD9FFFFFF);
            }
        }
    }
}
