/*
 * Drives the app's launch in one flow: each Intent goes through start, which builds that activity
 * through its full setup lifecycle and returns it, and run keeps only the most recent activity, so
 * all later lookups, the wait and the screenshot apply to the last screen reached.
 */
package lanrelix.russia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

import lanrelix.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Android starts this app, here Robolectric does. It serves stubs/www, starts the
 * launcher activity of the manifest, ends the intro video as the player would, follows each
 * activity started, waits for the launcher's checks, prints what the launcher shows and saves
 * the screen as target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Start {
    @Test
    public void run() throws Exception {
        StubServer.serve(new File("stubs/www"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity a = start(launch);
        ViewGroup intro = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric plays no video, so calling the completion listener directly stands in for
        // playback ending; this assumes the content's first child holds the VideoView first.
        shadowOf((VideoView) intro.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        System.out.println("intro: video ended");
        // getNextStartedActivity drains the queue of started intents, so this follows a chain of
        // redirects until none remains.
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) a = start(next);

        TextView play = a.findViewById(R.id.button_play);
        TextView online = a.findViewById(R.id.lanrelix_server_status);
        // Both conditions must hold: the checking label is gone and the online line has text;
        // otherwise waitFor fails after 20 s.
        Site.waitFor(() -> !play.getText().toString().startsWith("ПРОВЕРКА") && online.length() > 0);
        System.out.println("Play button: " + play.getText() + (play.isEnabled() ? " (enabled)" : " (disabled)"));
        System.out.println("Online line: " + online.getText());

        View screen = a.getWindow().getDecorView();
        // The decor view's size comes from the 640x360 dp landscape qualifiers.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        // The target directory must already exist or this throws.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/launcher.png");
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        System.out.println("started: " + intent.getComponent().getClassName());
        // setup() runs create, start and resume and makes the activity visible.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
            .asSubclass(Activity.class), intent).setup().get();
    }
}
