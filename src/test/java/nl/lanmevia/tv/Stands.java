/*
 * Shared test fixture. When the class is first used, its static initializer writes media,
 * playlists, a guide and an update file into a temp folder, then starts the app server on that
 * folder and a licence server. Tests call launch, web and js to start MainActivity and call its
 * bridge, and later and waitFor to move the main looper's clock. The AudioOutput shadow ties audio
 * playback to that same clock instead of playing every frame at once.
 */
package nl.lanmevia.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWebView;

import stubs.LanmeviaServer;
import stubs.LicenseServer;

/** What the tests share: the stand-ins of stubs/, the app as Android starts it, and the clock. */
final class Stands {

    /**
     * The served folder; tests may add files to it while the server runs.
     */
    static final Path FILES;
    /**
     * Offers BuildConfig.VERSION_CODE as its app version, so the update check finds nothing newer
     * unless offeredVersionCode is changed.
     */
    static final LanmeviaServer SERVER;
    /**
     * Not final, so a test that stops it can put a fresh one in place.
     */
    static LicenseServer licenses;

    static {
        try {
            FILES = Files.createTempDirectory("lanmevia");
            // 30 s at 8000 samples per second is 240000 samples, 480044 bytes with the 44-byte
            // header.
            Files.write(FILES.resolve("tone.wav"), wav(30, 12000));
            // HLS: silent MPEG audio frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono, 26 ms each)
            byte[] mp3 = new byte[417 * 80];
            for (int i = 0; i < mp3.length; i += 417) System.arraycopy(new byte[]{-1, -5, -112, -64}, 0, mp3, i, 4);
            Files.write(FILES.resolve("seg.mp3"), mp3);
            // Twenty 2.09 s segments, 41.8 s in all, all pointing at the same seg.mp3; ENDLIST
            // marks the playlist as complete.
            Files.writeString(FILES.resolve("live.m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:3\n"
                    + "#EXTINF:2.09,\nseg.mp3\n".repeat(20) + "#EXT-X-ENDLIST\n");
            Files.writeString(FILES.resolve("sub.vtt"), "WEBVTT\n\n00:00.000 --> 00:02.000\nHallo\n");
            Files.writeString(FILES.resolve("sub.m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:2.09,\nsub.vtt\n#EXT-X-ENDLIST\n");
            // The master playlist pairs the audio variant live.m3u8 with subtitle group s, whose
            // one rendition is the WebVTT listed in sub.m3u8.
            Files.writeString(FILES.resolve("subtitled.m3u8"), "#EXTM3U\n"
                    + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Nederlands\",URI=\"sub.m3u8\"\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.34\",SUBTITLES=\"s\"\nlive.m3u8\n");
            // Guide times for channel 1 in Unix seconds: Journaal from an hour ago to an hour
            // ahead, so it is on now, then Weerbericht for the hour after.
            long now = System.currentTimeMillis() / 1000;
            Files.writeString(FILES.resolve("epg.json"), "{\"1\":[{\"start\":" + (now - 3600) + ",\"end\":" + (now + 3600)
                    + ",\"title\":\"Journaal\",\"desc\":\"Het nieuws\"},{\"start\":" + (now + 3600) + ",\"end\":"
                    + (now + 7200) + ",\"title\":\"Weerbericht\"}]}");
            Files.write(FILES.resolve("update.apk"), new byte[]{'P', 'K', 5, 6});
            SERVER = new LanmeviaServer(FILES, BuildConfig.VERSION_CODE);
            licenses = new LicenseServer();
        } catch (Exception e) {
            // Any failure here fails the class's initialization, so every test that uses Stands
            // fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Stands() {
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web));
    }

    /** Calls a LanmeviaTVApp bridge method as the page's script would. */
    static Object js(MainActivity activity, String name, Object... args) throws Exception {
        // Matches the bridge method by name alone and takes the first match, so args must fit its
        // parameters; invoke wraps whatever the method throws.
        Object bridge = web(activity).getJavascriptInterface("LanmeviaTVApp");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // getMethods lists public methods, but calling one through a class that is not
                // public still needs setAccessible.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the app, its clock keeping pace with real time, until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the app clock 10 ms and sleeps 10 ms, so background threads such as
        // network calls get real time to finish; after 20 s of wall time the test fails.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            later(10);
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /**
     * The device's audio output: Robolectric's, which takes no short[] (the test tone's) and takes
     * and plays every frame at once; this one takes what fits its buffer and plays it at the app's
     * clock (16-bit PCM).
     */
    @Implements(AudioTrack.class)
    public static class AudioOutput extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        /**
         * Uptime in ms when play() was last called, or -1 before that, when nothing counts as
         * played.
         */
        private long playing = -1;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Reports all size shorts as written without passing them on.
            return size;
        }

        @Override
        @Implementation
        protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
            // Bytes per frame for 16-bit PCM: 2 per channel, so 4 for stereo.
            int frame = 2 * track.getChannelCount();
            // Queued frames are those written (super's head) minus those played by the clock (this
            // head); the rest of the buffer is free. Example: buffer 1000 frames, 600 written, 200
            // played, stereo: (1000 - 600 + 200) * 4 = 2400 bytes.
            int free = (track.getBufferSizeInFrames() - super.getPlaybackHeadPosition() + getPlaybackHeadPosition()) * frame;
            // With less than one frame free nothing is written; otherwise at most the free bytes
            // are passed on.
            return free < frame ? 0 : super.native_write_native_bytes(data, position, Math.min(size, free), format, blocking);
        }

        @Override
        @Implementation
        protected void play() {
            super.play();
            // Uptime follows the main looper's clock, so later() moves playback on.
            playing = SystemClock.uptimeMillis();
        }

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() {
            // Frames due since play at the track's rate, capped by what was written; at 8000 Hz,
            // 250 ms after play gives 2000 frames.
            long due = playing < 0 ? 0 : (SystemClock.uptimeMillis() - playing) * track.getSampleRate() / 1000;
            return (int) Math.min(super.getPlaybackHeadPosition(), due);
        }
    }

    /** A 16-bit mono PCM WAV of a 440 Hz tone. */
    static byte[] wav(int seconds, int amplitude) {
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 36 plus data, a 16-byte fmt chunk, PCM format 1, one
        // channel, the rate, byte rate 2 * rate, block align 2, 16 bits, then the data size.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        // Sample i of a 440 Hz sine scaled by amplitude; amplitude must stay within 32767 to fit a
        // short.
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(i * 2 * Math.PI * 440 / rate) * amplitude));
        return b.array();
    }

    /** Moves the app's own clock on. */
    static void later(long ms) {
        // Runs every main-looper task due within that span, advancing the clock that
        // SystemClock.uptimeMillis and the app's posted delays use.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
