/*
 * The launcher screen. LanrelixServerPicker.bind starts the status and update checks, the snow and
 * the online line; Play keeps the nick for the game and asks LanrelixChecks.guard, whose go() has a
 * DownloadWorker bring the game files up to date and start the game. Leaving the launcher stops
 * that download.
 */
package com.norvavex.bronline.launcher.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norvavex.bronline.game.core.preferences.Preferences;
import com.norvavex.bronline.launcher.custom.LanrelixChecks;
import com.norvavex.bronline.launcher.custom.LanrelixServerPicker;
import com.norvavex.bronline.launcher.custom.LaunchCallback;
import com.norvavex.bronline.launcher.download.DownloadWorker;

import lanrelix.russia.R;

public class MainActivity extends Activity implements LaunchCallback, View.OnClickListener {
    private EditText nick;
    private DownloadWorker worker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanrelix_main);
        nick = findViewById(R.id.lanrelix_nick);
        nick.setText(Preferences.getNick(this));
        findViewById(R.id.button_play).setOnClickListener(this);
        LanrelixServerPicker.bind(this);
    }

    @Override
    public void onClick(View v) {
        Preferences.putNick(this, nick.getText().toString().trim());
        LanrelixChecks.guard(this, this);
    }

    @Override
    public void go() {
        if (worker != null) worker.stop();
        worker = new DownloadWorker(this);
        new Thread(worker).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (worker != null) worker.stop();
    }
}
