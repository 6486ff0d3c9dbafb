package nl.lanmevia.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/*
 * Praat met de gekozen server (MainActivity.baseUrl): app-updates, het
 * app-log van de server en losse GET's zoals de EPG.
 */
final class Updater {

    private Updater() {
    }

    /**
     * One thread keeps the log lines in the order they were reported.
     */
    private static final ExecutorService log = Executors.newSingleThreadExecutor();

    private static HttpURLConnection open(String path) throws Exception {
        // Relative to the chosen server; an empty baseUrl throws here.
        HttpURLConnection connection = (HttpURLConnection)
                new URL(new URL(MainActivity.baseUrl), path).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "LanmeviaTVConnect/1.5");
        return connection;
    }

    private static InputStream body(HttpURLConnection connection) throws Exception {
        if (connection.getResponseCode() != 200) {
            throw new Exception("Server gaf HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    /**
     * GET van een pad op de server; geeft de tekst terug, alles behalve 200 is een fout.
     */
    static String get(String path) throws Exception {
        try (InputStream in = body(open(path))) {
            return License.readAll(in);
        }
    }

    /**
     * Stuurt een regel naar het app-log van de server, buiten de thread van de aanroeper.
     */
    static void report(String message) {
        if (MainActivity.baseUrl.isEmpty()) return;
        log.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = open("api/app/log");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(message.getBytes(StandardCharsets.UTF_8));
                }
                connection.getResponseCode();
            } catch (Exception ignored) {
                // het log is diagnose; een verloren regel stoort de app niet
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Vraagt de server welke app-versie hij aanbiedt; is die nieuwer, dan wordt de APK
     * gedownload en aan de pakket-installer van Android gegeven. manual: de gebruiker vroeg
     * erom, dus ook "geen update" en fouten worden gemeld.
     */
    static void check(Activity activity, boolean manual) {
        if (MainActivity.baseUrl.isEmpty()) return;
        new Thread(() -> {
            String result;
            try {
                JSONObject offer = new JSONObject(get("api/app/update"));
                if (offer.optInt("versionCode") <= BuildConfig.VERSION_CODE) {
                    result = "LanmeviaTV is up-to-date (versie " + BuildConfig.VERSION_NAME + ")";
                } else {
                    File apk = new File(activity.getCacheDir(), "update.apk");
                    try (InputStream in = body(open(offer.getString("url")));
                         OutputStream out = new FileOutputStream(apk)) {
                        // InputStream.transferTo needs API 33; minSdk is 21
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                    Uri uri = FileProvider.getUriForFile(activity, "nl.lanmevia.tv.updates", apk);
                    activity.runOnUiThread(() -> activity.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
                    return;
                }
            } catch (Exception e) {
                result = "Zoeken naar updates mislukt (" + e.getMessage() + ")";
            }
            if (manual) {
                String shown = result;
                activity.runOnUiThread(() -> Toast.makeText(activity, shown, Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
