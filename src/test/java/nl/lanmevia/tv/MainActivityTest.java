/*
 * Drives MainActivity under Robolectric against the servers set up in Stands. It covers the first
 * launch without a licence, the bridge calls activate, setupInfo, ready and connection, a refused
 * licence and an unreachable licence server, WebView load errors with the watchdog, the splash's
 * minimum time, and the double back press. The helpers read the splash status, build the exact
 * script the activity evaluates to report a setup outcome, save a licence before launch and send
 * OK key events. MainActivity.baseUrl is static, so tests that set it change what the whole app,
 * Updater included, talks to.
 */
package nl.lanmevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.LicenseServer;

/** The app's start, the setup page's bridge and the connection states, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The bundled setup page; the tests compare the WebView's last loaded URL with it to see
     * whether the app fell back to setup.
     */
    private static final String SETUP = "file:///android_asset/setup.html";

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.splash_status)).getText().toString();
    }

    /**
     * The page function is only called if the page defined it, and the message is quoted as a JSON
     * string, so the expected script can be compared by exact text.
     */
    private static String setupResult(String message) {
        return "window.setupResult && window.setupResult(" + JSONObject.quote(message) + ")";
    }

    /**
     * Saves serial ABC-1, the local server's URL and a token before launch, so the start goes
     * through the licence check instead of straight to setup.
     */
    private static MainActivity launchWithSavedLicence() {
        License.save(RuntimeEnvironment.getApplication(), "ABC-1", Stands.SERVER.url(), "oud.token");
        return Stands.launch();
    }

    private static void ok(MainActivity activity, int action, int repeat) {
        activity.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_DPAD_CENTER, repeat));
    }

    @Test
    public void launchWithoutLicenceShowsSetupPage() {
        MainActivity activity = Stands.launch();
        // The bridge must be registered under LanmeviaTVApp, the name Stands.js looks it up by.
        assertNotNull(Stands.web(activity).getJavascriptInterface("LanmeviaTVApp"));
        assertEquals(SETUP, Stands.web(activity).getLastLoadedUrl());
        ImageView ident = activity.findViewById(R.id.splash_ident);
        // The splash ident is shown with a drawable while the setup page is loaded.
        assertEquals(View.VISIBLE, ident.getVisibility());
        assertNotNull(ident.getDrawable());
    }

    @Test
    public void activateReportsEachFailureToTheSetupPage() throws Exception {
        MainActivity activity = Stands.launch();
        // An address of only a space is answered with the fill-in-the-address message.
        Stands.js(activity, "activate", "abc-1", " ");
        // Each activate answers asynchronously, so waitFor runs the main looper until the expected
        // script is the last one evaluated.
        Stands.waitFor(() -> setupResult("Vul het adres van de server in").equals(Stands.web(activity).getLastEvaluatedJavascript()));

        // Written under the folder the local server serves: an api/status with a different
        // appName, so activate on that URL gets the not-a-LanmeviaTV-server message.
        Files.createDirectories(Stands.FILES.resolve("other/api"));
        Files.writeString(Stands.FILES.resolve("other/api/status"), "{\"appName\": \"x\"}");
        Stands.js(activity, "activate", "abc-1", Stands.SERVER.url() + "other");
        Stands.waitFor(() -> setupResult("Dit is geen LanmeviaTV-server").equals(Stands.web(activity).getLastEvaluatedJavascript()));

        // typed without a scheme: https fails on the plain server, http finds it
        Stands.js(activity, "activate", "abc-1", Stands.SERVER.address());
        // The licence server refuses, so its refusal text reaches the page, no token is saved and
        // the setup page stays loaded.
        Stands.waitFor(() -> setupResult(LicenseServer.REFUSAL).equals(Stands.web(activity).getLastEvaluatedJavascript()));
        assertEquals("", License.token(activity));
        assertEquals(SETUP, Stands.web(activity).getLastLoadedUrl());
    }

    @Test
    public void aDeniedLicenceIsRevokedAndTheSetupPageSaysWhy() throws Exception {
        MainActivity activity = launchWithSavedLicence();
        // Right after launch with a saved licence the splash shows the checking status.
        assertEquals("Licentie controleren…", status(activity));
        // After the refusal the app loads setup and clears the token, while setupInfo still
        // returns the saved serial, the server and the refusal text.
        Stands.waitFor(() -> SETUP.equals(Stands.web(activity).getLastLoadedUrl()));
        assertEquals("", License.token(activity));
        JSONObject info = new JSONObject((String) Stands.js(activity, "setupInfo"));
        assertEquals("ABC-1", info.getString("serial"));
        assertEquals(Stands.SERVER.url(), info.getString("server"));
        assertEquals(LicenseServer.REFUSAL, info.getString("message"));
    }

    @Test
    public void anUnreachableLicenceServerWaitsForOk() throws Exception {
        // With the licence server stopped the check cannot complete; the finally block puts a new
        // LicenseServer in Stands.licenses because every later test shares that field.
        Stands.licenses.stop();
        try {
            MainActivity activity = launchWithSavedLicence();
            Stands.waitFor(() -> status(activity).startsWith("De licentie kan niet worden gecontroleerd"));
            // OK released with no repeats retries, so the status is back to checking at once and
            // the failure shows again afterwards.
            ok(activity, KeyEvent.ACTION_UP, 0);
            assertEquals("Licentie controleren…", status(activity));
            Stands.waitFor(() -> status(activity).startsWith("De licentie kan niet worden gecontroleerd"));
            // A down press with repeat count 16 gives up on the check: setup loads, the token is
            // cleared and the serial is kept.
            ok(activity, KeyEvent.ACTION_DOWN, 16);
            assertEquals(SETUP, Stands.web(activity).getLastLoadedUrl());
            assertEquals("", License.token(activity));
            assertEquals("ABC-1", License.serial(activity));
        } finally {
            Stands.licenses = new LicenseServer();
        }
    }

    @Test
    public void loadErrorsAndTheWatchdogShowAMessageAndOkReloads() {
        MainActivity activity = Stands.launch();
        // Set after launch so the error messages below name the local server.
        MainActivity.baseUrl = Stands.SERVER.url();
        WebViewClient client = Stands.web(activity).getWebViewClient();
        // A main-frame GET for baseUrl; the HTTP error below is reported for this request.
        WebResourceRequest request = new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(MainActivity.baseUrl); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A 502 yields a status naming the server, the code and the reason, and OK then reloads
        // the WebView once.
        client.onReceivedHttpError(null, request, new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", Map.of(), null));
        assertTrue(status(activity).startsWith(Stands.SERVER.url() + " gaf foutcode 502 (Bad Gateway)."));
        ok(activity, KeyEvent.ACTION_UP, 0);
        assertEquals(1, Stands.web(activity).getReloadInvocations());

        client.onReceivedError(null, -2, "net::ERR_NAME_NOT_RESOLVED", MainActivity.baseUrl);
        assertTrue(status(activity).startsWith("Kan 127.0.0.1 niet bereiken."));
        activity.findViewById(R.id.splash).performClick();
        assertEquals(2, Stands.web(activity).getReloadInvocations());

        // Moving the clock 20 s on makes the watchdog replace the status with the no-answer
        // message.
        Stands.later(20000);
        assertTrue(status(activity).startsWith("Geen antwoord van " + Stands.SERVER.url()));
    }

    @Test
    public void readyHidesTheSplashAfterItsMinimumTime() throws Exception {
        MainActivity activity = Stands.launch();
        View splash = activity.findViewById(R.id.splash);
        // the launch already ran the ident's fade (2.7 s) of the 3.4 s minimum
        Stands.js(activity, "ready");
        // 3.4 s minus the 2.7 s already run leaves 0.7 s, so the splash is still visible at once
        // and gone 1.5 s later.
        Stands.later(0);
        assertEquals(View.VISIBLE, splash.getVisibility());
        Stands.later(1500);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void backClosesOnlyWhenPressedTwiceAndThePageDoesNotTakeIt() {
        MainActivity activity = Stands.launch();
        activity.onBackPressed();
        // Each back press asks the page by script; the callback receives the page's answer as a
        // JSON string, and "1" here shows no toast and keeps the activity.
        Stands.web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // The first "0" answer only shows the toast; the next "0" answer, 1.5 s later, finishes
        // the activity.
        Stands.web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals("Druk nogmaals op Terug om LanmeviaTV te sluiten", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Stands.later(1500);
        activity.onBackPressed();
        Stands.web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionReflectsTheSavedSerialAndTheChosenServer() throws Exception {
        // A serial with empty server and token, so launch shows setup while connection still
        // reports that serial and the baseUrl set after launch.
        License.save(RuntimeEnvironment.getApplication(), "ABC-1", "", "");
        MainActivity activity = Stands.launch();
        MainActivity.baseUrl = Stands.SERVER.url();
        JSONObject connection = new JSONObject((String) Stands.js(activity, "connection"));
        assertEquals("ABC-1", connection.getString("serial"));
        assertEquals(Stands.SERVER.url(), connection.getString("url"));
    }
}
