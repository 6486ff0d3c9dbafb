package nl.lanmevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Licentie van LanmeviaTV: de licentieserver geeft een getekende declaratie
 * terug, die we controleren tegen de publieke sleutel uit BuildConfig en
 * aan dit apparaat koppelen. Serienummer, server en declaratie worden
 * lokaal bewaard.
 */
final class License {

    private License() {
    }

    /*
     * een expliciete weigering door de licentieserver
     */
    static final class Denied extends Exception {
        Denied(String message) {
            super(message);
        }
    }

    /*
     * de opslag
     */
    private static SharedPreferences prefs(Context context) {
        // All license state lives in the "connect" file under the keys serial, server, token and
        // message.
        return context.getSharedPreferences("connect", Context.MODE_PRIVATE);
    }

    static String serial(Context context) {
        return prefs(context).getString("serial", "");
    }

    static String server(Context context) {
        // The host is lowercased on read as well, so comparisons see one form.
        return lowerHost(prefs(context).getString("server", ""));
    }

    /**
     * zet het host-deel van een url (alles tot de eerste '/') in kleine
     * letters, zodat opgeslagen adressen hetzelfde blijven
     */
    static String lowerHost(String url) {
        // For example "HOST.Lan:8080/Api" becomes "host.lan:8080/Api", and the scheme is
        // lowercased too since it falls in group 1. Input that is empty or starts with '/' does
        // not match and is returned unchanged.
        Matcher matcher = Pattern
                .compile("^((?:https?://)?[^/]+)(.*)$", Pattern.CASE_INSENSITIVE)
                .matcher(url);

        if (matcher.matches()) {
            return matcher.group(1).toLowerCase(Locale.ROOT) + matcher.group(2);
        }
        return url;
    }

    static String token(Context context) {
        return prefs(context).getString("token", "");
    }

    static String message(Context context) {
        return prefs(context).getString("message", "");
    }

    /**
     * Clears message so that an old revocation text does not stay next to a fresh token.
     */
    static void save(Context context, String serial, String server, String token) {
        prefs(context).edit()
                .putString("serial", serial)
                .putString("server", server)
                .putString("token", token)
                .remove("message")
                .apply();
    }

    /**
     * Only the token goes, so serial and server stay for a later check.
     */
    static void revoke(Context context, String message) {
        prefs(context).edit()
                .remove("token")
                .putString("message", message)
                .apply();
    }

    static void reset(Context context) {
        prefs(context).edit().remove("token").remove("message").apply();
    }

    /*
     * de identiteit
     */
    static String deviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Never returns null or empty, and valid() binds every declaration to this value.
        return id == null || id.isEmpty() ? "onbekend" : id;
    }

    static String deviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL
                + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /*
     * de declaratie controleren
     */
    static boolean valid(Context context, String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }

        try {
            // The token must be payload.signature, both base64url without padding; any other
            // number of dots is rejected.
            String[] parts = token.split("\\.");
            if (parts.length != 2) {
                return false;
            }

            // The public key is decoded from BuildConfig again on every call.
            KeyFactory keys = KeyFactory.getInstance("EC");
            PublicKey publicKey = keys.generatePublic(new X509EncodedKeySpec(
                    Base64.decode(BuildConfig.LICENSE_KEY, Base64.DEFAULT)));

            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(publicKey);
            // The signature covers the base64 text of the payload, not the decoded JSON, so it is
            // checked before the payload is decoded.
            signature.update(parts[0].getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))) {
                return false;
            }

            JSONObject payload = new JSONObject(new String(
                    Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                    StandardCharsets.UTF_8));

            // exp is in epoch milliseconds, and a missing exp reads as 0, which is already
            // expired. A missing d never matches, because deviceId is never empty.
            return payload.optString("d").equals(deviceId(context))
                    && payload.optLong("exp") > System.currentTimeMillis();
        } catch (Exception broken) {
            return false;
        }
    }

    /*
     * de server
     */
    static String readAll(InputStream stream) throws Exception {
        // The body is decoded as UTF-8 in one go, so multibyte characters split across reads stay
        // intact.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;

        while ((n = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }

        return bytes.toString("UTF-8");
    }

    /**
     * stuurt serial + apparaat + server URL + versie naar de licentieserver
     * (activeren of controleren) en geeft de gecontroleerde declaratie terug.
     * Een 403, of een 404 bij activeren, is een echte "nee" ({@link Denied});
     * elke andere fout is een gewone exception.
     */
    static String request(Context context, boolean first, String serial, String server) throws Exception {
        // Activate is used the first time and check after that; the relative path resolves against
        // the base URL's trailing '/'.
        HttpURLConnection connection = (HttpURLConnection)
                new URL(new URL(BuildConfig.LICENSE_URL),
                        first ? "api/license/activate" : "api/license/check").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "LanmeviaTVConnect/1.5");

        JSONObject body = new JSONObject()
                .put("serial", serial)
                .put("deviceId", deviceId(context))
                .put("device", deviceName())
                .put("server", server)
                .put("version", BuildConfig.VERSION_NAME);

        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }

        int status = connection.getResponseCode();
        // Error statuses carry their body on the error stream. A missing body becomes an empty
        // object, so the error text falls back to the HTTP status.
        InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        JSONObject reply = new JSONObject(stream == null ? "{}" : readAll(stream));

        // A 200 without a token falls through and is reported as an ordinary error.
        if (status == 200 && !reply.optString("token").isEmpty()) {
            String token = reply.getString("token");

            // trust nothing unsigned: a declaration must verify against the
            // key compiled into this build before it can be saved
            if (!valid(context, token)) {
                throw new Exception("Ongeldig antwoord van de licentieserver");
            }
            return token;
        }

        // a 403 is always a denial; a 404 only counts as one when activating,
        // every other status is an ordinary error
        String error = reply.optString("error", "Licentieserver gaf HTTP " + status);
        if (status == 403 || (status == 404 && first)) {
            throw new Denied(error);
        }

        throw new Exception(error);
    }

    /**
     * zoekt de LanmeviaTV-server achter het ingevoerde adres: zonder schema
     * eerst https, dan http, altijd met een afsluitende '/'. De eerste
     * kandidaat waarvan api/status appName en configured bevat, wint.
     */
    static String findServer(String typed) throws Exception {
        String url = typed.trim();

        if (url.isEmpty()) {
            throw new Exception("Vul het adres van de server in");
        }

        url = lowerHost(url);

        // zonder schema: eerst https, dan http
        String[] candidates = url.matches("(?i)^https?://.*")
                ? new String[]{url}
                : new String[]{"https://" + url, "http://" + url};

        String lastError = "Server niet bereikbaar";

        for (String raw : candidates) {
            // zonder afsluitende '/' zou api/status het laatste padstuk vervangen
            String candidate = raw.endsWith("/") ? raw : raw + "/";

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection)
                        new URL(new URL(candidate), "api/status").openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("User-Agent", "LanmeviaTVConnect/1.5");

                // A non-200 moves on to the next candidate, and only the last error is reported.
                if (connection.getResponseCode() != 200) {
                    lastError = "Server gaf HTTP " + connection.getResponseCode();
                    continue;
                }

                JSONObject status = new JSONObject(readAll(connection.getInputStream()));

                // These fields are only checked for presence, not for their values.
                if (status.has("appName") && status.has("configured")) {
                    // trailing '/' meegenomen
                    return candidate;
                }

                lastError = "Dit is geen LanmeviaTV-server";
            } catch (JSONException notServer) {
                lastError = "Dit is geen LanmeviaTV-server";
            } catch (Exception unreachable) {
                // The message names the exception class, for example UnknownHostException.
                lastError = "Server niet bereikbaar (" + unreachable.getClass().getSimpleName() + ")";
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        // This is reached only when every candidate fails. Without a typed scheme the error shown
        // comes from the http attempt.
        throw new Exception(lastError);
    }
}
