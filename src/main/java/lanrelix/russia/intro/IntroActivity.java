/*
 * Plays a bundled intro video fullscreen on black, then opens the launcher's MainActivity and
 * passes on any extras this activity was started with. The switch happens when the video
 * completes, fails to start or play, or the user taps the screen. Every path goes through go, and
 * its done flag makes the switch happen only once. Playback pauses with the activity and resumes
 * on return unless the switch has already happened.
 */
package lanrelix.russia.intro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class IntroActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        View.OnClickListener {
    private VideoView video;
    private boolean done;

    private void go() {
        if (done)
            return;
        done=true;
        // Any throwable from stopping playback is ignored so the switch still goes ahead.
        try { video.stopPlayback(); } catch(Throwable t){}
        Intent i=new Intent();
        i.setClassName(getPackageName(), "com.norvavex.bronline.launcher.activities.MainActivity");
        Intent src=getIntent();
        if (src!=null) {
            Bundle args=src.getExtras();
            if (args!=null) {
                i.putExtras(args);
            }
        }
        startActivity(i);
        finish();
        // Zero for both animations removes the transition, so the intro cuts straight to the
        // launcher.
        overridePendingTransition(0,0);
    }

    @Override
    public void onClick(View v) {
        go();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        go();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout fl=new FrameLayout(this);
        fl.setBackgroundColor(Color.BLACK);
        VideoView v=new VideoView(this);
        this.video=v;
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity= Gravity.CENTER;
        fl.addView(v, lp);

        setContentView(fl);
        // Both the layout and the video take clicks, so a tap anywhere skips the intro.
        fl.setOnClickListener(this);
        v.setOnClickListener(this);
        v.setOnCompletionListener(this);
        v.setOnErrorListener(this);

        // Immersive sticky fullscreen
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Points at the raw resource intro_video inside this app's own package.
        Uri uri= Uri.parse("android.resource://"+getPackageName()+"/raw/intro_video");
        try {
            v.setVideoURI(uri);
            v.start();
        } catch(Throwable t) {
            go();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        go();
        // Returning true marks the error as handled, so VideoView neither shows its own error
        // dialog nor reports completion.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (video!=null)
            video.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the switch, done keeps onResume from restarting a video that was stopped on
        // purpose.
        if (!done)
            if (video!=null)
                video.start();
    }
}
