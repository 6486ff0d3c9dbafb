package nl.lanmevia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): Android's part in a run of the app. With the stand-ins of stubs/ running it
 * launches MainActivity as the launcher does, calls the bridge as the page's script would
 * (-Dpage='[["name", args...], ...]', where {server} stands for the server stand-in), starts
 * PlayerActivity when the app asks for it (-Dkeys=DPAD_UP,... are pressed there), lets each run a
 * few seconds of its own clock and prints what it shows, with a screenshot.
 * -Dsaved=SERIAL starts with that serial, this server and an old token saved; -Doffer=N makes the
 * server offer app version N; -Dconnected begins behind the licence check, with the server chosen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartApp {

    @Test
    public void start() throws Exception {
        Stands.SERVER.offeredVersionCode = Integer.getInteger("offer", BuildConfig.VERSION_CODE);
        String saved = System.getProperty("saved");
        if (saved != null) License.save(RuntimeEnvironment.getApplication(), saved, Stands.SERVER.url(), "oud.token");
        System.out.println("server stand-in: " + Stands.SERVER.url());

        MainActivity main = Stands.launch();
        if (Boolean.getBoolean("connected")) MainActivity.baseUrl = Stands.SERVER.url();
        run(4000);
        JSONArray page = new JSONArray(System.getProperty("page", "[]"));
        for (int i = 0; i < page.length(); i++) {
            JSONArray call = page.getJSONArray(i);
            Object[] args = new Object[call.length() - 1];
            for (int a = 0; a < args.length; a++) args[a] = String.valueOf(call.get(a + 1)).replace("{server}", Stands.SERVER.url());
            System.out.println("page calls " + call.getString(0) + " -> " + Stands.js(main, call.getString(0), args));
            run(5000);
        }
        show("MainActivity", main);
        System.out.println("  splash: " + (main.findViewById(R.id.splash).getVisibility() == View.VISIBLE ? "visible" : "hidden")
                + ", status: " + ((TextView) main.findViewById(R.id.splash_status)).getText());
        System.out.println("  WebView loaded " + Stands.web(main).getLastLoadedUrl()
                + "; last script: " + Stands.web(main).getLastEvaluatedJavascript());

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        if (started == null) return;
        if (started.intent.getComponent() == null) {
            System.out.println("  Android was asked to start " + started.intent);
            return;
        }
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get();
        run(5000);
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isEmpty()) continue;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            System.out.println("pressed " + key);
            run(3000);
        }
        show("PlayerActivity", player);
        System.out.println("  playback state " + ((PlayerView) player.findViewById(R.id.player)).getPlayer().getPlaybackState()
                + ", OSD: " + ((TextView) player.findViewById(R.id.osd_title)).getText()
                + ", error: " + ((TextView) player.findViewById(R.id.error)).getText()
                + ", info: " + ((TextView) player.findViewById(R.id.info_now)).getText()
                + " / " + ((TextView) player.findViewById(R.id.info_next)).getText());
        player.onBackPressed();
        player.onBackPressed();
        shadowOf(main).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        System.out.println("  back in MainActivity; last script: " + Stands.web(main).getLastEvaluatedJavascript());
    }

    /** Lets the app run for ms of its own clock, keeping pace with real time for its threads. */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Stands.later(50);
            Thread.sleep(50);
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + " (screenshot " + file.getAbsolutePath() + ")"
                + (ShadowToast.getTextOfLatestToast() == null ? "" : "; toast: " + ShadowToast.getTextOfLatestToast()));
    }
}
