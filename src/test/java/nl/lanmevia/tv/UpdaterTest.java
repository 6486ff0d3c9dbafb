/*
 * Calls the app's ready, checkUpdate and testTone entry points through Stands.js, and Updater.get
 * directly, against a local LanmeviaServer, then checks what each leaves behind: a started install
 * intent, a toast, a line in the server's log list or a thrown error. Each test first launches the
 * activity and points baseUrl at that server, whose offeredVersionCode decides whether the app
 * sees a newer version.
 */
package nl.lanmevia.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Updates, the app log and GETs, against the server stand-in (the licence check already behind). */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private MainActivity activity;

    @Before
    public void connected() {
        activity = Stands.launch();
        MainActivity.baseUrl = Stands.SERVER.url();
    }

    @Test
    public void readyChecksForUpdatesAfterFourSecondsAndInstallsANewerApp() throws Exception {
        // One above the running build, so the offer counts as newer and update.apk gets fetched.
        Stands.SERVER.offeredVersionCode = BuildConfig.VERSION_CODE + 1;
        Application app = RuntimeEnvironment.getApplication();
        Stands.js(activity, "ready");
        Stands.later(3900);
        Thread.sleep(300);
        Stands.later(0);
        // Nothing may have started before four seconds; only the wait below lets the check run.
        assertNull(shadowOf(app).peekNextStartedActivity());
        Stands.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The opened install URI must yield exactly the bytes the server served as update.apk.
        assertArrayEquals(Files.readAllBytes(Stands.FILES.resolve("update.apk")),
                app.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void checkUpdateWithNothingNewerSaysUpToDate() throws Exception {
        // An equal version code is not newer, so no install and only the up-to-date toast.
        Stands.SERVER.offeredVersionCode = BuildConfig.VERSION_CODE;
        Stands.js(activity, "checkUpdate");
        Stands.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("LanmeviaTV is up-to-date (versie 1.5)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testToneReachesTheAppLog() throws Exception {
        Stands.js(activity, "testTone");
        Stands.waitFor(() -> Stands.SERVER.log.contains("testtoon afgespeeld via ?"));
    }

    @Test
    public void getOfAMissingPathThrows() {
        // The server answers 404 when epg.json is missing or lacks the key "none".
        Exception e = assertThrows(Exception.class, () -> Updater.get("api/epg/none"));
        assertEquals("Server gaf HTTP 404", e.getMessage());
    }
}
