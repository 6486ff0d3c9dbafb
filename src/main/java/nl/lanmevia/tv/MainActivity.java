package nl.lanmevia.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Het schil van Connect-apps. Start met een setup-pagina, verbindt
 * de tv daarna met een server. Bij een verbinding hoort een licentie-token dat
 * hieronder wordt gebruikt.
 */
public class MainActivity extends Activity {

    /** Adres van de gekozen server, leeg zolang er nog geen verbinding is gelegd. */
    static volatile String baseUrl = "";

    static volatile boolean onLan = false;

    private static final int REQ_PLAYER = 1;
    private static final long SPLASH_MIN_MS = 2200;

    private WebView web;
    private View splash;
    private TextView splashStatus;
    /** Minimale zichtbare tijd van het scherm; korter mag deze app NIET verbergen. */
    private long splashMinMs = SPLASH_MIN_MS;
    private long startedAt;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private boolean splashHidden = false;
    private boolean loadFailed = false;
    private boolean pageFinished = false;  // de pagina zèlf geladen, niet de achtergrond
    private long lastBackAt = 0;

    /** Kijkt geregeld of er een nieuwere app-versie is. */
    private final Runnable updateCheck = new Runnable() {
        @Override public void run() {
            Updater.check(MainActivity.this, false);
            // 6 h = 21,600,000 ms.
            ui.postDelayed(this, 6L * 3600 * 1000); // elke 6 uur opnieuw kijken
        }
    };

    /** Pas als de pagina zèlf minimaal één keer laadt is de server echt bereikbaar. */
    private final Runnable startWatchdog = () -> {
        // Runs 20 s after start or retry. It does nothing once the splash is hidden or a failure
        // message is showing. If the page finished loading but never called ready(), the splash is
        // hidden anyway. Otherwise loading is stopped and OK can retry.
        if (splashHidden || loadFailed) return;
        if (pageFinished) { hideSplash(); return; }
        web.stopLoading();
        failStart("Geen antwoord van " + baseUrl + "\n"
                + "Open dit adres eens in een browser op hetzelfde apparaat. Werkt het daar ook niet, "
                + "controleer dan PUBLIC_URL\n(Instellingen > Android TV-app) en bouw een nieuwe app-versie. "
                + "Druk op OK om het opnieuw te proberen.");
    };
    private Runnable retry = null;

    /** Controleert geregeld opnieuw of de licentie nog geldig is; bij intrekking valt de app terug. */
    private final Runnable licenseCheck = new Runnable() {
        @Override public void run() {
            checkLicense(false);                  // op de achtergrond, zonder scherm te wisselen
            ui.postDelayed(this, 6L * 3600 * 1000); // elke 6 uur opnieuw controleren
        }
    };

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUi();
        startedAt = SystemClock.uptimeMillis();

        web = findViewById(R.id.web);
        splash = findViewById(R.id.splash);
        splashStatus = findViewById(R.id.splash_status);

        // Beperk de tekstgrootte van de titel zodat hij op kleine schermen binnen beeld blijft.
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        float widthDp = dm.widthPixels / dm.density;
        ((TextView) findViewById(R.id.splash_title)).setTextSize(Math.min(110, widthDp * 0.17f));

        // Merk-intro bij een passende app-naam: blijf zo lang in beeld als hij nodig heeft.
        if (Ident.matchesAppName()) {
            ImageView ident = findViewById(R.id.splash_ident);
            // The ident image is at most 60 % of the screen width.
            ident.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.6f));
            ident.setVisibility(View.VISIBLE);
            findViewById(R.id.splash_logo).setVisibility(View.GONE);
            findViewById(R.id.splash_title).setVisibility(View.GONE);
            splash.setBackgroundColor(Color.BLACK);
            // A longer minimum splash time while the ident plays.
            splashMinMs = 3400;
            Ident.play(ident);
        }

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUserAgentString(s.getUserAgentString() + " LanmeviaTVConnect/1.5");

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setBackgroundColor(Color.parseColor("#0B0D12"));

        web.addJavascriptInterface(new Bridge(), "LanmeviaTVApp");

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Fouten van de lokale setup-pagina negeren.
                if (failingUrl != null && failingUrl.startsWith("file:")) return;
                loadFailed = true;
                // Same rule as failStart: OK reloads the page from now on.
                retry = null;
                showSplash("Kan " + Uri.parse(baseUrl).getHost()
                        + " niet bereiken.\nControleer de internetverbinding en druk op OK om het opnieuw te proberen.\n\nAndere server kiezen: houd OK 3 seconden ingedrukt.");
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                boolean ours = host != null
                        && (host.equalsIgnoreCase(String.valueOf(Uri.parse(baseUrl).getHost()))
                            || host.equalsIgnoreCase(String.valueOf(Uri.parse("").getHost())));
                return !ours; // vreemde hosts niet in de WebView laden
            }

            @Override public void onPageFinished(WebView view, String url) {
                // The setup page (file:) and about: pages do not count as reaching the server; the
                // watchdog relies on this flag.
                if (url != null && !url.startsWith("file:") && !url.startsWith("about:")) pageFinished = true;
            }

            // Verkeerd of verlopen TLS-certificaat: afbreken en een duidelijke melding tonen.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load. failStart sets loadFailed, so the watchdog and
                // hideSplash do nothing afterwards.
                handler.cancel();
                failStart("Beveiligde verbinding met " + Uri.parse(error.getUrl()).getHost()
                        + " mislukt: het https-certificaat is ongeldig of verlopen.\n"
                        + "Controleer het certificaat van je domein (of gebruik PUBLIC_URL met een geldig certificaat).\n"
                        + "Druk op OK om het opnieuw te proberen.");
            }

            // Serverfout van de site zelf: eveneens niet 'verbinding gelegd'.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only main-frame errors before the splash hides count. Failing subresources, or
                // errors after the app is running, do not interrupt.
                if (!request.isForMainFrame() || splashHidden) return;
                failStart(baseUrl + " gaf foutcode " + errorResponse.getStatusCode()
                        + " (" + errorResponse.getReasonPhrase() + ").\n"
                        + "Controleer de reverse proxy en of de app-container draait.\n"
                        + "Druk op OK om het opnieuw te proberen.");
            }
        });

        // Toets-OK (en klik) op het scherm probeert een mislukte verbinding opnieuw
        splash.setOnClickListener(v -> { if (loadFailed) retryLoad(); });

        startConnect();
        // The watchdog gets 20 s for the first load.
        ui.postDelayed(startWatchdog, 20000);
    }

    /** Resultaat van de speler terugkoppelen naar de website. */
    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req == REQ_PLAYER && data != null) {
            String json = data.getStringExtra("result");
            // The result is inserted as a JavaScript expression, so it must be a JSON literal.
            // Nothing runs when window.lanmeviaNative is undefined.
            if (json != null) web.evaluateJavascript(
                    "window.lanmeviaNative && window.lanmeviaNative(" + json + ")", null);
        }
        web.requestFocus();
    }

    /** Verbinden is niet gelukt: toon de melding op het laadscherm. */
    private void failStart(String status) {
        loadFailed = true;
        // Clear any pending retry so OK reloads the page rather than rerunning an older license
        // check.
        retry = null;
        showSplash(status);
    }

    /** Opnieuw verbinden met dezelfde server. */
    private void retryLoad() {
        loadFailed = false;
        pageFinished = false;
        showSplash("Verbinden met " + Uri.parse(baseUrl).getHost() + "…");
        // Remove the pending watchdog so only one 20 s timer is ever queued.
        ui.removeCallbacks(startWatchdog);
        ui.postDelayed(startWatchdog, 20000);
        // retry is cleared before it runs, so it runs once; a failure inside it can set a new one.
        // Without it, a blank or about: page loads baseUrl again and anything else is reloaded.
        if (retry != null) { Runnable r = retry; retry = null; r.run(); }
        else if (web.getUrl() == null || web.getUrl().startsWith("about:")) web.loadUrl(baseUrl);
        else web.reload();
    }

    private void showSplash(String status) {
        splashHidden = false;
        splash.animate().cancel();
        splash.setAlpha(1f);
        splash.setVisibility(View.VISIBLE);
        splashStatus.setText(status);
    }

    /** Verbergt het laadscherm, maar pas nadat het minimaal splashMinMs zichtbaar
     * is geweest. Gaat het laden mis, dan blijft de splash staan. */
    private void hideSplash() {
        if (splashHidden || loadFailed) return;
        // Remaining minimum splash time. For example, with splashMinMs 2200 and 500 ms since
        // start, wait is 1700 and the call reposts itself. When it fires, loadFailed is checked
        // again, so a failure in between keeps the splash up.
        long wait = splashMinMs - (SystemClock.uptimeMillis() - startedAt);
        if (wait > 0) { ui.postDelayed(this::hideSplash, wait); return; }
        splashHidden = true;
        splash.animate().alpha(0f).setDuration(450)
                .withEndAction(() -> splash.setVisibility(View.GONE)).start();
        web.requestFocus();
    }

    /** Na een mislukte verbinding: OK loslaten probeert opnieuw, OK lang ingedrukt
     * houden gaat terug naar de setup-pagina. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ok = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                  || event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        // Repeats arrive only while OK is held, so over 15 repeats means a long press. loadFailed
        // is cleared first, so later repeats and the final ACTION_UP fall through instead of
        // resetting again or starting retryLoad.
        if (loadFailed && ok && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 15) {
            loadFailed = false;
            License.reset(this);           // server-keuze wissen
            showSetupPage();
            return true;
        }
        if (loadFailed && ok && event.getAction() == KeyEvent.ACTION_UP) {
            retryLoad();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Terug = eerst naar binnen navigeren in de app, dan pas (dubbel) sluiten. */
    @Override
    public void onBackPressed() {
        web.evaluateJavascript("(window.lanmeviaBack && window.lanmeviaBack()) ? '1' : '0'", value -> {
            // evaluateJavascript returns the result JSON-encoded, so the string '1' arrives with
            // its quotes.
            if ("\"1\"".equals(value)) return; // de app heeft zelf een paneel/scherm teruggezet
            long now = SystemClock.uptimeMillis();
            // A second Back within 2000 ms closes the app. Otherwise the time is remembered and a
            // hint is shown.
            if (now - lastBackAt < 2000) finish();
            else { lastBackAt = now; Toast.makeText(this, "Druk nogmaals op Terug om LanmeviaTV te sluiten", Toast.LENGTH_SHORT).show(); }
        });
    }

    private void hideSystemUi() {
        FullScreen.hide(getWindow(), true);
    }

    /** Stelt de server opnieuw in en laadt die. */
    private void chooseServer() {
        new Thread(() -> {
            boolean lan = lanReachable();
            ui.post(() -> {
                boolean changed = !"".equals(baseUrl) || web.getUrl() == null;
                baseUrl = "";
                onLan = lan;
                if (changed && !splashHidden && !loadFailed) {
                    splashStatus.setText("Verbinden met " + Uri.parse("").getHost() + "…");
                }
                if (changed) web.loadUrl("");
            });
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        web.onResume();
    }

    /** Kiest de server — óf de setup-pagina — en controleert de licentie van deze tv. */
    private void startConnect() {
        String server = License.server(this);
        String token = License.token(this);
        // Any of server, serial or token empty sends the user to setup.
        if (server.isEmpty() || License.serial(this).isEmpty() || token.isEmpty()) {
            showSetupPage();
            return;
        }
        baseUrl = server;
        // Eerst direct verbinden als de gecachte licentie nog geldig is; de controle
        // bij de server gebeurt op de achtergrond.
        if (License.valid(this, token)) {
            openServer(server);
            checkLicense(false); // op de achtergrond bijwerken
        } else {
            showSplash("Licentie controleren…");
            checkLicense(true);
        }
    }

    /** Controleert de licentie bij de server. goOn: na een succesvolle controle direct
     * verbinden; zo niet geaccepteerd (intrekking) dan terug naar de setup-pagina. */
    private void checkLicense(boolean goOn) {
        String serial = License.serial(this);
        String server = License.server(this);
        new Thread(() -> {
            try {
                String json = License.request(this, false, serial, server);
                // Saved before openServer is posted, so the cache holds the confirmed license when
                // the server loads.
                License.save(this, serial, server, json); // bewaar de (her-)bevestigde licentie
                if (goOn) ui.post(() -> openServer(server));
            } catch (License.Denied d) {
                // De server heeft deze tv expliciet geweigerd: uit de cache halen en
                // terug naar de setup-pagina. Het bericht blijft bewaard en wordt daar getoond.
                License.revoke(this, d.getMessage());
                // revoke runs on the worker thread; the page switch must run on the UI thread.
                ui.post(this::showSetupPage);
            } catch (Exception e) {
                // alleen de server onbereikbaar -> blijf werken met de gecachte licentie
                if (goOn) ui.post(() -> {
                    loadFailed = true;
                    // After a failed license check, OK reruns the whole connect flow, not just a
                    // WebView reload.
                    retry = this::startConnect;
                    showSplash("De licentie kan niet worden gecontroleerd (" + e.getMessage()
                            + ").\nControleer de internetverbinding en druk op OK om het opnieuw te proberen.");
                });
            }
        }).start();
    }

    private void openServer(String server) {
        baseUrl = server;
        onLan = false;
        loadFailed = false;
        web.loadUrl(baseUrl);
        web.clearHistory();
        // De periodieke licentie-controle start pas als de server antwoordt (zie Bridge.ready)
    }

    /** Toont de lokale setup-pagina. */
    private void showSetupPage() {
        // There is no license to check on the setup page, so the periodic check is stopped.
        ui.removeCallbacks(licenseCheck);
        baseUrl = "";
        loadFailed = false;
        web.loadUrl("file:///android_asset/setup.html");
    }

    @Override
    protected void onPause() {
        web.onPause();
        // Write cookies to storage so the session survives if the process is killed while paused.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drop every pending callback (watchdog, update, license, delayed hideSplash) before the
        // WebView is destroyed, so none of them touches it afterwards.
        ui.removeCallbacksAndMessages(null);
        web.destroy();
        super.onDestroy();
    }

    private static boolean lanReachable() {
        return false;
    }

    private class Bridge {
        /** De webpagina vraagt de login op; een Connect-app heeft die niet, dus altijd een leeg object. */
        @JavascriptInterface
        public String getLogin() { return "{}"; }
        /** De webpagina is geladen en werkend: zet het laadscherm uit (na de minimale
         * zichtbaarheidstijd). */
        @JavascriptInterface
        public void ready() {
            // JavascriptInterface methods run on a WebView background thread, so UI work is posted
            // to the main looper.
            ui.post(MainActivity.this::hideSplash);
            // na 4 seconden en daarna elke 6 uur naar updates kijken
            ui.removeCallbacks(updateCheck);
            // Removing first keeps a page that calls ready() more than once from stacking update
            // checks.
            ui.postDelayed(updateCheck, 4000);
            // licentie periodiek opnieuw controleren zolang de app open staat
            if (!License.token(MainActivity.this).isEmpty()) {
                // Same rule: at most one pending license check. It is only scheduled when a token
                // is stored.
                ui.removeCallbacks(licenseCheck);
                ui.postDelayed(licenseCheck, 6L * 3600 * 1000);
            }
        }
        /** De webpagina vraagt zelf naar updates (knop in Instellingen). */
        @JavascriptInterface
        public void checkUpdate() { ui.post(() -> Updater.check(MainActivity.this, true)); }

        /** Speel een stream af in de meegeleverde speler. Resultaat komt terug via
         * window.lanmeviaNative. */
        @JavascriptInterface
        public void play(String json) {
            ui.post(() -> {
                try {
                    // Handed over through a static field before the player starts. Malformed JSON
                    // throws here and only shows the toast.
                    PlayerActivity.pending = new JSONObject(json);
                    startActivityForResult(new Intent(MainActivity.this, PlayerActivity.class), REQ_PLAYER);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Afspelen mislukt", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public String version() { return BuildConfig.VERSION_NAME; }

        @JavascriptInterface
        public int versionCode() { return 900006; }

        @JavascriptInterface
        public String flavor() { return "connect"; }

        @JavascriptInterface
        public boolean isTv() {
            UiModeManager m = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            // Counts as TV in television UI mode, or on any device without a touchscreen.
            return (m != null && m.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                    || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        }

        @JavascriptInterface
        public String connection() {
            try {
                JSONObject o = new JSONObject()
                        .put("lan", onLan)
                        .put("url", baseUrl)
                        .put("lanConfigured", false);
                o.put("connect", BuildConfig.CONNECT).put("serial", License.serial(MainActivity.this));
                return o.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /** Setup-pagina: gegevens voor weergave (serial, huidige server, melding). */
        @JavascriptInterface
        public String setupInfo() {
            try {
                return new JSONObject()
                        .put("serial", License.serial(MainActivity.this))
                        .put("server", License.server(MainActivity.this))
                        .put("message", License.message(MainActivity.this))
                        .put("appName", BuildConfig.APP_NAME)
                        .put("version", BuildConfig.VERSION_NAME)
                        .put("device", License.deviceName())
                        .toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /** Setup-pagina: vraag een licentie aan bij de opgegeven server. */
        @JavascriptInterface
        public void activate(String serial, String server) {
            new Thread(() -> {
                try {
                    String currentServer = License.findServer(server);
                    // The serial is trimmed and upper-cased before it is requested and saved, so
                    // the same code typed in any case maps to one license.
                    String s = serial.trim().toUpperCase();
                    String json = License.request(MainActivity.this, true, s, currentServer);
                    License.save(MainActivity.this, s, currentServer, json);
                    ui.post(() -> openServer(currentServer));
                } catch (Exception e) {
                    // Some exceptions have a null message; toString at least gives the class name.
                    String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                    ui.post(() -> web.evaluateJavascript(
                            "window.setupResult && window.setupResult(" + JSONObject.quote(msg) + ")", null));
                }
            }).start();
        }

        /** Vergeet de licentie/server en ga terug naar het invoerscherm. */
        @JavascriptInterface
        public void resetSetup() {
            ui.post(() -> { License.reset(MainActivity.this); showSetupPage(); });
        }

        /** Korte geluidstoon via dezelfde MEDIA-stroom als de video (diagnose). */
        @JavascriptInterface
        public void testTone() {
            new Thread(() -> {
                try {
                    int sr = 48000, seconds = 2;
                    // 48000 samples/s × 2 channels × 2 s = 192000 shorts. The buffer below is
                    // 384000 bytes, and static mode needs the whole clip written before play.
                    short[] pcm = new short[sr * 2 * seconds];
                    for (int i = 0; i < sr * seconds; i++) {
                        // Amplitude 12000 of the 32767 maximum, about 37 % of full scale.
                        short v = (short) (Math.sin(2 * Math.PI * 440 * i / sr) * 12000);
                        // Interleaved stereo: the same sample goes to left and right.
                        pcm[2 * i] = v; pcm[2 * i + 1] = v;
                    }
                    AudioTrack t = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(sr)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .setBufferSizeInBytes(pcm.length * 2).build();
                    t.write(pcm, 0, pcm.length);
                    t.play();
                    // Wait for the clip length plus 300 ms before reading the route and releasing
                    // the track.
                    Thread.sleep(seconds * 1000L + 300);
                    String route = "?";
                    // getRoutedDevice needs API 23 and can return null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && t.getRoutedDevice() != null)
                        route = t.getRoutedDevice().getType() + ":" + t.getRoutedDevice().getProductName();
                    t.release();
                    Updater.report("testtoon afgespeeld via " + route);
                } catch (Exception e) {
                    Updater.report("testtoon mislukt: " + e);
                }
            }).start();
        }
    }
}
