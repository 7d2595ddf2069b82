/*
 * Gates the launcher's play button on two background checks: a status file polled every 3 seconds
 * for maintenance, and a one-shot update manifest compared with the installed versionCode. start
 * bumps a generation counter and launches both threads. Those threads write shared static flags
 * and post apply to the UI thread, which picks the button label and enabled state. guard reruns
 * both checks once before a launch and calls the callback only when neither blocks it. A required
 * update opens a screen whose Start, Dl and Ui steps drive a download service through its static
 * fields, then hand the saved APK to the package installer.
 */
package com.norvavex.bronline.launcher.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class LanrelixChecks implements Runnable {
    private static final String STATUS_URL = "https://launcher.example/lanrelix/status.txt";

    // Default maintenance message when the status file carries none.
    private static final String USUAL = "\u0412\u0435\u0434\u0443\u0442\u0441\u044f \u0442\u0435\u0445\u043d\u0438\u0447\u0435\u0441\u043a\u0438\u0435 \u0440\u0430\u0431\u043e\u0442\u044b. \u0417\u0430\u0439\u0434\u0438\u0442\u0435 \u043f\u043e\u0437\u0436\u0435.";

    /**
     * maint mirrors the latest status reply. need is set only by updateCheck and cleared only by
     * start, so once an update is found the button stays blocked until the checks restart.
     */
    public static boolean maint, need;

    /**
     * uDone and sDone mark that each check has produced its first answer, and chk is true while
     * Gate is rechecking; until both done flags are set and chk is false, apply shows the checking
     * label.
     */
    public static boolean uDone, sDone, chk;

    /**
     * elapsedRealtime deadline before which guard ignores calls; each accepted call sets it 5 s
     * ahead.
     */
    public static long busy;

    /**
     * Each start increments this, and each check thread keeps the value it started with, so older
     * threads stop polling or skip their final post once a newer start runs.
     */
    public static volatile int gen;

    /**
     * Label priority follows the branch order: a pending or running check beats maintenance, which
     * beats a required update, and only the last branch enables the button. It touches views, so
     * worker threads reach it through Apply.
     */
    public static void apply(final Activity a) {
        final View pb = a.findViewById(LanrelixServerPicker.id(a, "button_play", "id"));
        // Returns quietly when the layout has no play button.
        if (pb == null) return;
        final TextView play = (TextView) pb;
        String vis;
        if (chk || !sDone || !uDone) {
            vis = "\u041f\u0420\u041e\u0412\u0415\u0420\u041a\u0410..."; play.setEnabled(false);
        } else if (maint) {
            vis = "\u0422\u0415\u0425\u0420\u0410\u0411\u041e\u0422\u042B"; play.setEnabled(false);
        } else if (need) {
            vis = "\u041E\u0411\u041D\u041E\u0412\u0418\u0422\u0415"; play.setEnabled(false);
        } else {
            vis = "\u25B6  \u0418\u0413\u0420\u0410\u0422\u042C"; play.setEnabled(true);
        }
        play.setText(vis);
    }

    public static void start(final Activity a) {
        final int g = ++gen;
        // Flags are reset before the threads start so the button shows the checking state instead
        // of results from an earlier generation.
        maint = false; need = false; sDone = false; uDone = false; apply(a);
        new Thread(new LanrelixChecks(a, 0, g)).start();
        new Thread(new LanrelixChecks(a, 1, g)).start();
    }

    public static void guard(final Activity a, final LaunchCallback onDone) {
        final long t = SystemClock.elapsedRealtime();
        // Ignores the tap while a previous 5 s window is open, before both first checks finish, or
        // when the button state already blocks launching.
        if (t < busy || !sDone || !uDone || maint || need) return;
        try {
            busy = t + 5000L; chk = true; apply(a);
            new Thread(new Gate(a, onDone)).start();
        } catch (Throwable ignored) {
            chk = false;
            onDone.go();
        }
    }

    /**
     * Returns the whole body with a newline after every line, including the last, or null for a
     * non-200 code, a timeout or any I/O error. The millisecond query makes each request URL
     * distinct, so base must carry no query of its own.
     */
    public static String fetch(final String base) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection)
                new URL(base + "?t=" + System.currentTimeMillis()).openConnection();
            c.setConnectTimeout(4000); c.setReadTimeout(4000);
            if (c.getResponseCode() != 200) { c.disconnect(); return null; }
            final BufferedReader r =
                new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            final StringBuilder b = new StringBuilder(); String l;
            while ((l = r.readLine()) != null) b.append(l).append("\n");
            r.close();
            return b.toString();
        } catch (Exception e) {
            if (c != null) c.disconnect();
            return null;
        }
    }

    static View findView(final Activity a, final View v, final String name) {
        return v.findViewById(LanrelixServerPicker.id(a, name, "id"));
    }

    public static boolean updateCheck(final Activity a) {
        try {
            String raw = fetch("https://launcher.example/lanrelix/update.txt");
            if (raw == null) return false;
            raw = clean(raw);
            String[] p = raw.split("\n");
            if (p.length < 2) return false;
            final int major = Integer.parseInt(p[0].trim());
            final String url = p[1].trim();
            // Cleared first so a hash from an earlier manifest is not reused when this manifest
            // has none or a malformed one.
            LanrelixUpdateService.sha = null;
            if (p.length >= 4) {
                final String h = p[3].trim();
                if (h.length() == 64) LanrelixUpdateService.sha = h;
            }
            final int cur = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
            if (major <= cur) return false;
            final SharedPreferences sp = a.getSharedPreferences("lanrelix_upd", Context.MODE_PRIVATE);
            // The prefs keep the last required version m and the versionCode f installed when it
            // was first announced. Example: manifest 12 with installed 10 stores m=12, f=10 and
            // shows the screen; if the installed code later becomes 11 while the manifest stays
            // 12, 11 > 10 skips the prompt, while at 10 it repeats.
            if (sp.getInt("m", -1) == major && cur > sp.getInt("f", -1)) return false;
            sp.edit().putInt("m", major).putInt("f", cur).apply();
            need = true;
            a.runOnUiThread(new Show(a, 1, "", url));
            return true;
        } catch (Exception e) { return false; }
    }

    private final Activity a;

    private final int kind, g;

    public LanrelixChecks(final Activity a, final int kind, final int g) {
        this.a = a; this.kind = kind; this.g = g;
    }

    @Override
    public void run() {
        if (kind == 0) runStatus(); else runUpdate();
    }

    private void runStatus() {
        try {
            // Polls every 3 s until a newer start replaces this generation or the activity
            // finishes.
            while (gen == g && !a.isFinishing()) {
                final String raw = fetch(STATUS_URL);
                if (raw != null) {
                    final String r = clean(raw);
                    final boolean nowMaint = r.startsWith("maintenance");
                    final boolean wasMaint = maint;
                    maint = nowMaint; sDone = true;
                    // Only the transition into maintenance opens the notice, so one maintenance
                    // window shows it once; the message is the text after the first line, falling
                    // back to USUAL.
                    if (nowMaint && !wasMaint) {
                        final int nl = r.indexOf('\n');
                        final String msg = (nl < 0) ? USUAL
                            : r.substring(nl + 1).trim();
                        a.runOnUiThread(new Show(a, 0, msg.isEmpty() ? USUAL : msg, null));
                    }
                    post();
                } else if (!sDone) { sDone = true; post(); }
                Thread.sleep(3000);
            }
        } catch (InterruptedException e) {
            // Interruption ends the thread by rethrowing the checked exception unchanged.
            throw LanrelixChecks.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Removes every U+FEFF byte order mark, not just a leading one, then trims, so startsWith and
     * line splitting see the first real character.
     */
    static String clean(final String raw) {
        return raw.replace("\ufeff", "").trim();
    }

    /**
     * Same extraction runStatus does inline: the text after the first newline, or USUAL when there
     * is none or it is blank.
     */
    static String msgOf(final String raw) {
        final int nl = raw.indexOf('\n');
        if (nl < 0) return USUAL;
        final String t = raw.substring(nl + 1).trim();
        return t.isEmpty() ? USUAL : t;
    }

    private void runUpdate() {
        updateCheck(a);
        // A stale generation skips uDone so it cannot mark a newer check as finished.
        if (gen == g) { uDone = true; post(); }
    }

    private void post() { a.runOnUiThread(new Apply(a)); }

    public static final class Apply implements Runnable {
        private final Activity a;
        public Apply(Activity a) { this.a = a; }
        @Override
        public void run() { apply(a); }
    }

    /**
     * Resets the service's static progress fields, starts it in the foreground and polls those
     * fields every 500 ms. State 2 leads to the install step. State 3, more than 40 polls without
     * the service reporting busy (about 20 s), or any exception leads to the retry message.
     */
    public static final class Dl implements Runnable {
        private final Activity a; private final View v; private final String url;
        public Dl(Activity a, View v, String url) { this.a = a; this.v = v; this.url = url; }
        @Override
        public void run() {
            try {
                Intent svc = new Intent(a, LanrelixUpdateService.class);
                svc.putExtra("url", url);
                // Reset before starting so the poll loop does not read a finished state or cancel
                // flag left from a previous download.
                LanrelixUpdateService.st = 1; LanrelixUpdateService.pct = 0;
                LanrelixUpdateService.txt = null; LanrelixUpdateService.cancel = false;
                ContextCompat.startForegroundService(a, svc);

                int stall = 0;
                while (true) {
                    final int ss = LanrelixUpdateService.st;
                    if (ss == 2) { a.runOnUiThread(new Ui(a, v, 2,
                        "\u0421\u043A\u0430\u0447\u0430\u043D\u043E. \u0417\u0430\u043F\u0443\u0441\u043A\u0430\u044E \u0443\u0441\u0442\u0430\u043D\u043E\u0432\u043A\u0443...")); return; }
                    if (ss == 3) break;
                    if (!LanrelixUpdateService.busy) {
                        if (++stall > 40) break;
                    } else {
                        final int p = LanrelixUpdateService.pct;
                        ((ProgressBar) findView(a, v, "lanrelix_notice_bar")).setProgress(p);
                        final String tt = LanrelixUpdateService.txt;
                        if (tt != null) a.runOnUiThread(new Ui(a, v, 0, tt));
                    }
                    Thread.sleep(500);
                }
            } catch (Throwable ignored) { }

            a.runOnUiThread(new Ui(a, v, 1,
                "\u041E\u0448\u0438\u0431\u043A\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043A\u0438. \u041F\u0440\u043E\u0432\u0435\u0440\u044C\u0442\u0435 \u0438\u043D\u0442\u0435\u0440\u043D\u0435\u0442 \u0438 \u043D\u0430\u0436\u043C\u0438\u0442\u0435 \u00AB\u041F\u041E\u0412\u0422\u041E\u0420\u0418\u0422\u042C\u00BB."));
        }
    }

    /**
     * Rechecks status and then the update manifest right before a launch. When neither blocks, it
     * clears chk and calls the callback, leaving busy set so another tap within 5 s is ignored. A
     * block resets busy so the user can tap again at once.
     */
    public static final class Gate implements Runnable {
        private final Activity a; private final LaunchCallback onDone;
        public Gate(Activity a, LaunchCallback onDone) { this.a = a; this.onDone = onDone; }
        @Override
        public void run() {
            try {
                final String raw = fetch(STATUS_URL);
                final String r;
                if (raw != null && (r = clean(raw)).startsWith("maintenance")) {
                    maint = true;
                    a.runOnUiThread(new Show(a, 0, msgOf(r), null));
                } else if (!updateCheck(a)) {
                    chk = false;
                    a.runOnUiThread(new Launch(onDone));
                    return;
                }
                chk = false; busy = 0;
                a.runOnUiThread(new Apply(a));
            } catch (Throwable ignored) {
                chk = false;
                a.runOnUiThread(new Launch(onDone));
            }
        }
    }

    public static final class Go implements View.OnClickListener {
        private final Dialog d; private final Activity a; private final String url;
        public Go(Dialog d, Activity a, String url) { this.d = d; this.a = a; this.url = url; }
        @Override
        public void onClick(View v) {
            // A null url makes the button a plain dismiss, as the maintenance notice uses it.
            if (url != null) {
                try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception ignored) { }
            }
            d.dismiss();
        }
    }

    public static final class Launch implements Runnable {
        private final LaunchCallback c;
        public Launch(LaunchCallback c) { this.c = c; }
        @Override
        public void run() { c.go(); }
    }

    /**
     * kind 0 builds the dismissible maintenance notice. Any other kind builds a full-screen,
     * non-cancelable update screen whose button downloads url. Either way the play button is
     * disabled and relabelled directly rather than through apply.
     */
    public static final class Show implements Runnable {
        private final Activity a; private final int kind; private final String msg;
        private final String url;
        public Show(Activity a, int kind, String msg, String url) {
            this.a = a; this.kind = kind; this.msg = msg; this.url = url;
        }
        @Override
        public void run() {
            final Dialog d = new Dialog(a);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final View v = LayoutInflater.from(a).inflate(
                LanrelixServerPicker.id(a, kind == 0 ? "lanrelix_notice_dialog" : "lanrelix_update_screen", "layout"), null);
            d.setContentView(v);
            final Window w = d.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                if (kind != 0) w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            ((TextView) findView(a, v, "lanrelix_notice_title")).setText(
                kind == 0 ? "ТЕХНИЧЕСКИЕ РАБОТЫ" : "ОБЯЗАТЕЛЬНОЕ ОБНОВЛЕНИЕ");
            ((TextView) findView(a, v, "lanrelix_notice_text")).setText(msg);
            final TextView ok = (TextView) findView(a, v, "lanrelix_notice_ok");
            String play;
            if (kind == 0) {
                ok.setText("ПОНЯТНО");
                ok.setOnClickListener(new Go(d, a, null));
                play = "ТЕХРАБОТЫ";
            } else {
                ok.setText("ЗАГРУЗИТЬ ОБНОВЛЕНИЕ");
                ok.setOnClickListener(new Start(a, v, url));
                d.setCancelable(false);
                play = "ОБНОВИТЕ";
            }
            final View pb = a.findViewById(LanrelixServerPicker.id(a, "button_play", "id"));
            if (pb != null) { pb.setEnabled(false); ((TextView) pb).setText(play); }
            try {
                // Failures while showing the dialog or starting the download are swallowed so this
                // UI-thread task does not throw.
                d.show();
                // The update screen starts downloading right away.
                if (kind != 0) new Start(a, v, url).onClick(null);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Handles every tap on the same button: once Ui has relabelled it with the install label, the
     * next tap installs instead of downloading again.
     */
    public static final class Start implements View.OnClickListener {
        private final Activity a; private final View v; private final String url;
        public Start(Activity a, View v, String url) {
            this.a = a; this.v = v; this.url = url;
        }
        @Override
        public void onClick(View b) {
            final TextView ok = (TextView) findView(a, v, "lanrelix_notice_ok");
            if ("УСТАНОВИТЬ".equals(ok.getText().toString())) {
                Ui.install(a);
                return;
            }
            // Hidden and disabled so a second download cannot start while Dl runs; Ui shows it
            // again on error or success.
            ok.setEnabled(false); ok.setVisibility(View.INVISIBLE);
            findView(a, v, "lanrelix_notice_left").setVisibility(View.VISIBLE);
            findView(a, v, "lanrelix_notice_bar").setVisibility(View.VISIBLE);
            final View st = findView(a, v, "lanrelix_notice_st");
            st.setVisibility(View.VISIBLE);
            ((TextView) st).setText("0.00 \u0438\u0437 0.00 МБ (0.00 МБ/сек)");
            new Thread(new Dl(a, v, url)).start();
        }
    }

    /**
     * ok selects the outcome: 0 only updates the status line, 1 reveals the button as a retry, and
     * 2 reveals it with the install label and starts the install at once.
     */
    public static final class Ui implements Runnable {
        private final Activity a; private final View v; private final int ok; private final String t;
        public Ui(Activity a, View v, int ok, String t) { this.a = a; this.v = v; this.ok = ok; this.t = t; }

        public static void install(Activity activity) {
            try {
                // On API 26 and later the app must be allowed to request installs. Without that
                // permission the user is sent to the settings page and must tap install again,
                // because no install starts here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                    Toast.makeText(activity,
                        "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439 \u0434\u043b\u044f LANRELIX RUSSIA \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u0423\u0421\u0422\u0410\u041d\u041e\u0412\u0418\u0422\u042c\u00bb \u0435\u0449\u0451 \u0440\u0430\u0437.",
                        Toast.LENGTH_LONG).show();
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:".concat(activity.getPackageName()))));
                    return;
                }
                // The APK is read from lanrelix_update.apk in the app's external files directory,
                // exposed through the FileProvider authority so the installer gets a content URI
                // with read permission.
                final Uri apk = FileProvider.getUriForFile(activity, "lanrelix.russia.provider",
                    new File(activity.getExternalFilesDir(null), "lanrelix_update.apk"));
                final Intent i = new Intent("android.intent.action.INSTALL_PACKAGE");
                i.setDataAndType(apk, "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(i);
            } catch (Exception e) { installView(activity); }
        }

        /**
         * Fallback when the install intent throws: the same file is offered through a generic view
         * intent, and a failure here is ignored.
         */
        public static void installView(Activity activity) {
            try {
                final Uri apk = FileProvider.getUriForFile(activity, "lanrelix.russia.provider",
                    new File(activity.getExternalFilesDir(null), "lanrelix_update.apk"));
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(apk, "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(i);
            } catch (Exception ignored) { }
        }

        @Override
        public void run() {
            ((TextView) findView(a, v, "lanrelix_notice_st")).setText(t);
            if (ok != 0) {
                final TextView b = (TextView) findView(a, v, "lanrelix_notice_ok");
                b.setVisibility(View.VISIBLE); b.setEnabled(true);
                if (ok == 1) { b.setText("ПОВТОРИТЬ"); }
                else { b.setText("УСТАНОВИТЬ"); install(a); }
            }
        }
    }
}
