/*
 * Plays a list of media items handed over through the static pending JSON object, in one of two
 * modes chosen by its "live" flag. onCreate reads the items, builds an ExoPlayer whose audio sink
 * outputs PCM16 and tees it into LevelMeter, and calls play. play resolves the current item's
 * URLs, either a direct "urls" array or "{id}" templates, and onPlayerError advances to the next
 * URL. In live mode, dispatchKeyEvent zaps between items or opens a channel panel that shrinks the
 * video and fetches EPG data on a worker pool, and an identification overlay repeats on items
 * flagged "own". finishWith hands event, key, index, position and duration back to the caller
 * once, whether triggered by back, end of playback or onStop.
 */
package nl.lanmevia.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen playback (Media3/ExoPlayer). Movies/TV = normal player with controls
 * (play/pause, seek). Live TV = chromeless player with channel zapping, channel OSD,
 * a channel list panel with EPG info, and a periodic identification overlay on own channels.
 */
public class PlayerActivity extends Activity {

    // Handed over by the caller before this activity is started.
    static JSONObject pending;

    /**
     * Views are looked up once in onCreate; the panel and ident views are only shown in live mode,
     * but all are bound in both modes.
     */
    private PlayerView view;
    private View osd, panelList, panelInfo, identLayer;
    private TextView osdTitle, osdSub, error, infoTitle, infoNow, infoDesc, infoNext;
    private android.widget.ImageView identImg;
    private ListView channelList;
    /**
     * Created in onCreate and released in onDestroy; play, zap, the listeners and finishWith all
     * act on this single instance.
     */
    private ExoPlayer player;
    // Identification overlay: shown periodically on live items marked as own.
    private static final long IDENT_EVERY_MS = 120000;
    /**
     * All timers and UI updates run through this main-thread handler: OSD fade, zap debounce,
     * ident cycle, EPG results, logo results and the level report. onDestroy clears every one of
     * them at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each showing, so once scheduleIdent starts it, the overlay repeats
     * every 120 s until scheduleIdent removes it or onDestroy clears the handler.
     */
    private final Runnable identTick = new Runnable() {
        @Override public void run() {
            showIdent();
            ui.postDelayed(this, IDENT_EVERY_MS);
        }
    };

    /**
     * items is the playlist; templates are URL patterns, used only for items without their own
     * "urls" array.
     */
    private JSONArray items, templates;
    private boolean live;
    private String key;
    /**
     * index stays within 0..items.length()-1, kept there by onCreate and zap; urlIdx is reset to 0
     * by play(true) and advanced only by onPlayerError.
     */
    private int index, urlIdx;
    /**
     * Resume position for VOD in milliseconds; the first play consumes it and sets it to 0, so
     * later items start from the beginning.
     */
    private long startAtMs;
    /**
     * Ensures finishWith sets the result only once, even when back, the end of playback and onStop
     * all trigger it.
     */
    private boolean finished = false;
    // Audio-chain status, reported to the web log via the updater.
    private String audioDecoder = "-", audioFormat = "-", trackInfo = "-";
    /**
     * Written on the audio thread by TeeAudioProcessor and read on the main thread through
     * describe(), which is why its fields are volatile.
     */
    private final LevelMeter level = new LevelMeter();

    /**
     * Posted 6 s after an audio track is initialised, so the reported peak covers several seconds
     * of real output rather than the first buffer.
     */
    private final Runnable reportLevel = () -> Updater.report("audioniveau na start: " + level.describe() + " | " + audioInfo());

    /**
     * Posted 4 s after each showOsd; openPanel removes it and hides the OSD at once.
     */
    private final Runnable hideOsd = () -> osd.animate().alpha(0f).setDuration(400).start();
    /**
     * Debounced target of zap; passing true resets urlIdx, restarts the ident cycle and shows the
     * OSD for the new channel.
     */
    private final Runnable loadZap = () -> play(true);

    // ---- channel list panel (live) ----
    private boolean panelOpen = false, epgEnabled = false;
    /**
     * Position whose details the info panel shows; EPG results arriving for any other position are
     * dropped. -1 means nothing has been shown yet.
     */
    private int infoFor = -1;
    /**
     * Without a sizeOf override LruCache counts entries, so this holds up to 300 logo bitmaps
     * keyed by URL.
     */
    private final LruCache<String, Bitmap> logos = new LruCache<>(300);
    /**
     * Three worker threads shared by EPG lookups and logo downloads; onDestroy stops them with
     * shutdownNow.
     */
    private final java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(3);
    private final SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Token passed to postAtTime so pending showInfo calls can be removed as a group without
     * touching the other callbacks on ui.
     */
    private static final Object INFO_TOKEN = new Object();

    /**
     * Reads the handover data, binds views, builds and configures the player, and starts the first
     * item. An early finish() without a result happens when no data was handed over or the item
     * list is missing or empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FullScreen.hide(getWindow(), false);

        JSONObject data = pending;
        // Cleared at once so a later start of the activity cannot reuse the same handover.
        pending = null;
        if (data == null) {
            finish();
            return;
        }
        items = data.optJSONArray("items");
        templates = data.optJSONArray("templates");
        live = data.optBoolean("live");
        key = data.optString("key", "");
        // A negative index becomes 0; an index past the end is reset to 0 a few lines below.
        index = Math.max(0, data.optInt("index", 0));
        // startAt is given in seconds and may be fractional, e.g. 95.5 becomes 95500 ms.
        startAtMs = (long) (data.optDouble("startAt", 0) * 1000);
        if (items == null || items.length() == 0) {
            finish();
            return;
        }
        if (index >= items.length()) {
            index = 0;
        }

        view = findViewById(R.id.player);
        osd = findViewById(R.id.osd);
        osdTitle = findViewById(R.id.osd_title);
        osdSub = findViewById(R.id.osd_sub);
        error = findViewById(R.id.error);
        identLayer = findViewById(R.id.ident_layer);
        identImg = findViewById(R.id.ident_img);
        // Caps the ident image at 60% of the screen width, e.g. 1152 px on a 1920 px wide display.
        identImg.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.60f));

        panelList = findViewById(R.id.panel_list);
        panelInfo = findViewById(R.id.panel_info);
        channelList = findViewById(R.id.channel_list);
        infoTitle = findViewById(R.id.info_title);
        infoNow = findViewById(R.id.info_now);
        infoDesc = findViewById(R.id.info_desc);
        infoNext = findViewById(R.id.info_next);
        epgEnabled = data.optBoolean("epg");

        if (live) {
            // The adapter is set only in live mode; openPanel casts it to BaseAdapter and is
            // reachable only there.
            channelList.setAdapter(new ChannelAdapter());
            channelList.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                    // Restarting a 250 ms timer on each selection means fast scrolling through the
                    // list fetches EPG data only for the row where the selection settles.
                    ui.removeCallbacksAndMessages(INFO_TOKEN);
                    ui.postAtTime(() -> showInfo(pos), INFO_TOKEN, SystemClock.uptimeMillis() + 250);
                }
                @Override
                public void onNothingSelected(android.widget.AdapterView<?> p) {}
            });
            channelList.setOnItemClickListener((p, v, pos, id) -> {
                // Clicking another channel stops the old stream and plays the new one from its
                // first URL; clicking the current channel only closes the panel.
                if (pos != index) {
                    index = pos;
                    player.stop();
                    play(true);
                }
                closePanel();
            });
        }

        // Follow redirects across protocols (http <-> https).
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent("LanmeviaTVConnect/1.5")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000);

        // Decoder fallback enabled; the audio sink outputs PCM16 and tees the output into the level meter.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this) {
            // Ignores the enableFloatOutput argument and forces it off, keeping the output PCM16,
            // the only encoding LevelMeter measures.
            @Override
            protected AudioSink buildAudioSink(
                Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                return new DefaultAudioSink.Builder(context)
                    .setEnableFloatOutput(false)
                    .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                    .setAudioProcessors(new AudioProcessor[]{new TeeAudioProcessor(level)})
                    .build();
            }
        }.setEnableDecoderFallback(true)
         // Prefer extension decoders when they are bundled.
         .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        // Live: custom buffer durations; VOD: library defaults.
        DefaultLoadControl loadControl = live
            ? new DefaultLoadControl.Builder().setBufferDurationsMs(8000, 30000, 600, 1500).build()
            : new DefaultLoadControl.Builder().build();
        // Uses the custom renderers, the mode-dependent buffering and an HTTP data source with
        // cross-protocol redirects for every media item.
        player = new ExoPlayer.Builder(this)
            .setRenderersFactory(renderers)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(httpFactory))
            .build();
        player.addListener(new Player.Listener() {
            @Override public void onTracksChanged(Tracks tracks) {
                // Runs on every track change, including the one caused by its own override;
                // pickDutchSubtitles guards against evaluating an item twice.
                pickDutchSubtitles(tracks);
            }
            @Override public void onPlayerError(PlaybackException e) {
                // Try the next URL variant before giving up.
                JSONArray u = urlsFor(index);
                // With three URLs, failures on URL 0 and 1 retry with the next one; a failure on
                // URL 2 shows the error. play(false) keeps urlIdx and skips the OSD and the ident
                // reset.
                if (urlIdx + 1 < u.length()) {
                    urlIdx++;
                    play(false);
                } else {
                    showError("Deze " + (live ? "zender" : "video")
                            + " kan niet worden afgespeeld.\n(" + e.getErrorCodeName() + ")");
                }
            }
            @Override public void onPlaybackStateChanged(int state) {
                // Clears an error shown earlier once any stream becomes ready.
                if (state == Player.STATE_READY) error.setVisibility(View.GONE);
                // Only VOD finishes on end of playback; an ENDED state in live mode is left alone.
                if (state == Player.STATE_ENDED && !live) finishWith("ended");
            }
        });

        // Media usage with audio focus handling; the player itself stays at full volume.
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(), true);
        // The player stays at full volume, so audioInfo's stream volume is what governs loudness.
        player.setVolume(1f);
        // Prefer Dutch (then English) audio and Dutch subtitles; untagged subtitle tracks are not auto-selected.
        player.setTrackSelectionParameters(
            player.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguages("nl", "en")
                .setPreferredTextLanguages("nl")
                .setSelectUndeterminedTextLanguage(false)
                .build());

        player.addAnalyticsListener(new AnalyticsListener() {
            // Records the decoder name for later audioInfo strings and reports it together with
            // the current audio summary.
            @Override public void onAudioDecoderInitialized(EventTime t, String decoderName, long ms, long durMs) {
                audioDecoder = decoderName;
                Updater.report("audio decoder: " + decoderName + " | " + audioInfo());
            }
            @Override public void onAudioInputFormatChanged(EventTime t, Format f, DecoderReuseEvaluation r) {
                // Produces text such as "audio/mp4a-latm 2ch 48000Hz nl"; the language part is
                // omitted when the format has none.
                audioFormat = f.sampleMimeType + " " + f.channelCount + "ch " + f.sampleRate
                    + "Hz" + (f.language != null ? " " + f.language : "");
            }
            @Override public void onAudioTrackInitialized(EventTime t, AudioSink.AudioTrackConfig cfg) {
                // encoding: 2 = PCM16
                trackInfo = "uitvoer encoding=" + cfg.encoding + " (2=PCM16) "
                    + cfg.sampleRate + "Hz kanaalconfig=" + cfg.channelConfig + (cfg.tunneling ? " tunneling" : "");
                Updater.report("audiotrack: " + trackInfo + " | apparaten: " + outputDevices());
                // Each new audio track restarts the 6 s timer, so rapid re-initialisations give a
                // single level report.
                ui.removeCallbacks(reportLevel);
                ui.postDelayed(reportLevel, 6000);
            }
            // Underruns are only reported; playback handling is left to the player.
            @Override public void onAudioUnderrun(EventTime t, int bufSize, long bufferMs, long sinceMs) {
                Updater.report("audio underrun (buffer " + bufferMs + " ms)");
            }
            @Override public void onAudioSinkError(EventTime t, Exception e) {
                Updater.report("audio sink fout: " + e + " | " + audioInfo());
            }
            @Override public void onAudioCodecError(EventTime t, Exception e) {
                Updater.report("audio codec fout: " + e + " | " + audioInfo());
            }
        });

        // Binds the view to the player before the mode-specific controller settings below are
        // applied.
        view.setPlayer(player);
        view.setKeepScreenOn(true);
        view.setKeepContentOnPlayerReset(true);   // keep the last frame between items
        view.requestFocus();

        if (live) {
            view.setUseController(false);               // chromeless live TV
            // Clicks on the view open the channel list only when it is not already open.
            view.setOnClickListener(v -> { if (!panelOpen) openPanel(); });  // OK on screen opens the list
        } else {
            // VOD hides next/previous buttons because items are never advanced from within the
            // player; the subtitle button lets users change the automatic choice.
            view.setShowNextButton(false);
            view.setShowPreviousButton(false);
            view.setShowSubtitleButton(true);
        }
        // Subtitles: white text with black outline, a fifth above the default size, close to the bottom edge.
        androidx.media3.ui.SubtitleView sv = view.getSubtitleView();
        if (sv != null) {
            sv.setStyle(new androidx.media3.ui.CaptionStyleCompat(
                Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null));
            // The 1.2 factor gives the text a fifth above the default fraction; 0.06 places it 6%
            // of the view height above the bottom.
            sv.setFractionalTextSize(androidx.media3.ui.SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 1.2f);
            sv.setBottomPaddingFraction(0.06f);
        }

        // Starts the item at index with a fresh URL cycle, OSD and ident schedule.
        play(true);
    }

    // ---- Dutch subtitles ----------
    private static boolean isDutch(Format f) {
        String lang = f.language == null ? "" : f.language.toLowerCase(Locale.ROOT);
        String label = f.label == null ? "" : f.label.toLowerCase(Locale.ROOT);
        return lang.equals("nl") || lang.startsWith("nl-") || lang.equals("dut")
            || lang.equals("nld") || label.contains("nederlands") || label.contains("dutch") || label.equals("nl");
    }

    /** Selects a supported Dutch subtitle track when none is selected and text is not disabled,
     *  once per item and URL, and reports all text tracks to the web log. */
    private void pickDutchSubtitles(Tracks tracks) {
        // Builds one log line with every text track's language, label, MIME type, selection and
        // support status, and notes the first supported Dutch track.
        StringBuilder all = new StringBuilder();
        Tracks.Group nl = null;
        int nlIdx = 0, total = 0;
        boolean chosen = false;
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < g.length; i++) {
                Format f = g.getTrackFormat(i);
                // The post-increment adds a separator before every entry except the first.
                if (total++ > 0) all.append("; ");
                all.append(f.language).append('/').append(f.label).append('/').append(f.sampleMimeType)
                   .append(g.isTrackSelected(i) ? " [AAN]" : "")
                   .append(g.isTrackSupported(i) ? "" : " [niet ondersteund]");
                if (g.isTrackSelected(i)) chosen = true;
                if (nl == null && g.isTrackSupported(i) && isDutch(f)) { nl = g; nlIdx = i; }
            }
        }
        // Returning before subsCheckedFor is set means a later track change that does bring text
        // tracks is still evaluated for this item.
        if (total == 0) return;
        JSONObject cur = items.optJSONObject(index);
        // The key joins item id and URL index, e.g. "42#1", so a fallback URL is evaluated again
        // while repeat callbacks for the same stream, including the one after the override below,
        // are skipped.
        String checkKey = (cur != null ? cur.optString("id") : "") + "#" + urlIdx;
        if (checkKey.equals(subsCheckedFor)) return;       // already evaluated for this item and URL
        subsCheckedFor = checkKey;
        // If the user turned text off, no track is forced back on.
        boolean disabled = player.getTrackSelectionParameters()
            .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
        // Only acts when nothing is selected yet, so a track chosen by the player's own language
        // preference or by the user is kept.
        if (!chosen && nl != null && !disabled) {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(nl.getMediaTrackGroup(), nlIdx))
                .build());
            all.append(" -> Nederlands spoor zelf gekozen");
        }
        Updater.report("ondertitels (" + (live ? "live" : "film") + "): " + all);
    }
    /**
     * Last item/URL key evaluated by pickDutchSubtitles; null until the first evaluation.
     */
    private String subsCheckedFor = null;

    /** Connected audio output devices as "type:name", for the update log. */
    private String outputDevices() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // AudioManager.getDevices needs API 23, so older devices get "?".
        if (am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "?";
        StringBuilder sb = new StringBuilder();
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(d.getType()).append(':').append(d.getProductName());
        }
        return sb.toString();
    }

    /**
     * Summarises format, decoder, music stream volume with mute state, and the current level
     * reading; used in reports and in the live info OSD.
     */
    private String audioInfo() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        String vol = am == null ? "?"
            : am.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
              + (am.isStreamMute(AudioManager.STREAM_MUSIC) ? " (gedempt)" : "");
        return "Audio: " + audioFormat + " · decoder " + audioDecoder + " · volume " + vol + " · niveau " + level.describe();
    }

    /**
     * Converts dp to pixels, e.g. dp(40) is 80 px at density 2.0.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // ================= channel list + picture-in-picture =================

    private void openPanel() {
        panelOpen = true;
        ui.removeCallbacks(hideOsd);
        osd.setAlpha(0f);
        // Shrink the video to a 16:9 window in the bottom-right corner.
        int ww = (int) (getResources().getDisplayMetrics().widthPixels * 0.44f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ww, ww * 9 / 16, Gravity.END | Gravity.BOTTOM);
        lp.setMargins(0, 0, dp(40), dp(40));
        view.setLayoutParams(lp);

        panelList.setVisibility(View.VISIBLE);
        panelInfo.setVisibility(View.VISIBLE);
        ((BaseAdapter) channelList.getAdapter()).notifyDataSetChanged();
        channelList.requestFocus();
        // Selecting the current channel also triggers the debounced showInfo; the direct call
        // below fills the info pane without waiting.
        channelList.setSelection(index);
        showInfo(index);
    }

    /**
     * Restores full-screen video and returns focus to the player view; pending EPG results are
     * then ignored because panelOpen is false.
     */
    private void closePanel() {
        panelOpen = false;
        panelList.setVisibility(View.GONE);
        panelInfo.setVisibility(View.GONE);
        // Video back to full screen.
        view.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.requestFocus();
    }

    /**
     * Fills title and the "now watching" marker at once, then fetches EPG data on the pool;
     * results are applied on the main thread only if this position is still shown and the panel is
     * still open.
     */
    private void showInfo(int pos) {
        infoFor = pos;
        JSONObject it = items.optJSONObject(pos);
        if (it == null) return;
        infoTitle.setText(it.optString("title"));
        infoNow.setText(pos == index ? "▶ Je kijkt nu naar deze zender" : "");
        infoDesc.setText("");
        infoNext.setText("");
        // Without the epg flag or an item id, only the title and marker are shown.
        if (!epgEnabled || it.optString("id").isEmpty()) return;
        final String id = it.optString("id");
        pool.execute(() -> {
            try {
                // Parses the response of Updater.get for the item id as a JSON array whose entries
                // carry start and end in Unix seconds.
                JSONArray arr = new JSONArray(Updater.get("api/epg/" + id));
                long now = System.currentTimeMillis() / 1000L;
                JSONObject cur = null, next = null;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // Current is an entry with start <= now < end, the last one wins if several
                    // overlap; next is the first entry in array order starting after now. E.g. now
                    // 1000 with [900–1100, 1100–1200] gives the first as current and the second as
                    // next.
                    if (o.optLong("start") <= now && o.optLong("end") > now) cur = o;
                    else if (o.optLong("start") > now && next == null) next = o;
                }
                final JSONObject c = cur, n = next;
                ui.post(() -> {
                    // Drops results when the user has moved to another row or closed the panel in
                    // the meantime.
                    if (infoFor != pos || !panelOpen) return;          // user already moved on
                    if (c != null) {
                        infoNow.setText((pos == index ? "▶ " : "") + "Nu: " + c.optString("title")
                            + "  (" + time(c.optLong("start")) + "–" + time(c.optLong("end")) + ")");
                        infoDesc.setText(c.optString("desc"));
                    }
                    if (n != null) infoNext.setText("Straks " + time(n.optLong("start")) + ": " + n.optString("title"));
                });
            } catch (Exception ignored) {}   // EPG is cosmetic; a failure must not disturb playback
        });
    }

    /**
     * Converts Unix seconds to milliseconds and formats as hours:minutes in the device's default
     * locale and time zone.
     */
    private String time(long unix) {
        return hhmm.format(new java.util.Date(unix * 1000L));
    }

    /** Logo download, small in-memory cache, runs on the worker pool. */
    private void loadLogo(final android.widget.ImageView iv, final String url) {
        // The tag records which URL the row now wants; recycled rows get a new tag, so a late
        // download for an old URL is not shown in the wrong row.
        iv.setTag(url);
        Bitmap cached = url.isEmpty() ? null : logos.get(url);
        // Setting the cached value, even null, clears the previous logo of a recycled row before
        // any download finishes.
        iv.setImageBitmap(cached);
        if (cached != null || url.isEmpty()) return;
        pool.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                Bitmap bm = BitmapFactory.decodeStream(c.getInputStream());
                // An undecodable response caches nothing and leaves the row without a logo; the
                // next bind tries again.
                if (bm == null) return;
                logos.put(url, bm);
                ui.post(() -> { if (url.equals(iv.getTag())) iv.setImageBitmap(bm); });
            } catch (Exception ignored) {
            } finally {
                // Disconnects on every path, including decode failures and exceptions.
                if (c != null) c.disconnect();
            }
        });
    }

    /**
     * Rows are built in code as number, logo and title and reused through convertView; getView
     * relies on that fixed child order 0, 1, 2.
     */
    private final class ChannelAdapter extends BaseAdapter {
        public int getCount() { return items.length(); }
        public Object getItem(int i) { return items.optJSONObject(i); }
        /**
         * The position doubles as the id; the list never reorders items.
         */
        public long getItemId(int i) { return i; }
        public View getView(int pos, View convert, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convert;
            if (row == null) {
                row = new LinearLayout(PlayerActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(10), dp(8), dp(12), dp(8));
                TextView num = new TextView(PlayerActivity.this);
                num.setTextColor(0xFF9AA3B2); num.setTextSize(15);
                num.setGravity(Gravity.END);
                row.addView(num, new LinearLayout.LayoutParams(dp(40), ViewGroup.LayoutParams.WRAP_CONTENT));
                android.widget.ImageView logo = new android.widget.ImageView(PlayerActivity.this);
                logo.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(64), dp(40));
                lp.setMargins(dp(12), 0, dp(12), 0);
                row.addView(logo, lp);
                TextView title = new TextView(PlayerActivity.this);
                title.setTextColor(Color.WHITE); title.setTextSize(19);
                title.setSingleLine(true); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
                row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            JSONObject it = items.optJSONObject(pos);
            ((TextView) row.getChildAt(0)).setText(it.optString("num"));
            loadLogo((android.widget.ImageView) row.getChildAt(1), it.optString("logo"));
            TextView title = (TextView) row.getChildAt(2);
            title.setText(it.optString("title"));
            // The currently playing channel is drawn in orange, the rest in white.
            title.setTextColor(pos == index ? 0xFFFF8A3D : Color.WHITE);
            return row;
        }
    }

    /**
     * Direct "urls" take precedence; otherwise each template gets "{id}" replaced by the item id,
     * e.g. ".../{id}/index.m3u8" with id 7 gives ".../7/index.m3u8". With neither, the empty array
     * makes play show its no-stream error.
     */
    private JSONArray urlsFor(int i) {
        JSONObject it = items.optJSONObject(i);
        JSONArray direct = it != null ? it.optJSONArray("urls") : null;
        if (direct != null) return direct;
        JSONArray out = new JSONArray();
        if (templates != null && it != null) {
            for (int t = 0; t < templates.length(); t++) {
                out.put(templates.optString(t).replace("{id}", it.optString("id")));
            }
        }
        return out;
    }

    /**
     * fresh is true for a new item, which resets urlIdx, shows the OSD and restarts the ident
     * cycle; false retries the same item at the current urlIdx.
     */
    private void play(boolean fresh) {
        if (fresh) urlIdx = 0;
        JSONArray u = urlsFor(index);
        if (u.length() == 0) {
            showError("Geen stream gevonden.");
            return;
        }
        String url = u.optString(urlIdx);
        JSONObject cur = items.optJSONObject(index);
        String title = cur.optString("title", "LanmeviaTV");

        MediaItem.Builder b = new MediaItem.Builder()
            .setUri(url)
            .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build());
        // MIME type hints derived from the URL path.
        String cleanLower = url.split("\\?")[0].toLowerCase();
        if (cleanLower.endsWith(".m3u8")) b.setMimeType(MimeTypes.APPLICATION_M3U8);
        else if (cleanLower.endsWith(".ts")) b.setMimeType(MimeTypes.VIDEO_MP2T);

        // The OSD appears for a newly chosen item, not for URL fallbacks.
        if (fresh && urlIdx == 0) showOsd(title, cur.optString("sub", ""));
        if (fresh) scheduleIdent(cur.optBoolean("own"));                // reset cycle per item

        error.setVisibility(View.GONE);
        // The resume position is applied once and only to VOD; it is then cleared so fallbacks and
        // later items start at 0.
        if (startAtMs > 0 && !live) {
            player.setMediaItem(b.build(), startAtMs);
            startAtMs = 0;
        } else {
            // For live, C.TIME_UNSET lets the player start at the stream's default position
            // instead of 0.
            player.setMediaItem(b.build(), live ? C.TIME_UNSET : 0);
        }
        player.prepare();
        player.play();
    }
    // ---- Identification overlay: only on own live items, first after one interval, then repeating. ----
    private void scheduleIdent(boolean own) {
        ui.removeCallbacks(identTick);
        identLayer.animate().cancel();
        identLayer.setAlpha(0f); identLayer.setVisibility(View.GONE);
        if (live && own) ui.postDelayed(identTick, IDENT_EVERY_MS);
    }

    /** Identification layer fades in, stays for a few seconds, fades out. */
    private void showIdent() {
        // Cancelling first keeps an earlier, still running fade from overriding this one.
        identLayer.animate().cancel();
        identLayer.setVisibility(View.VISIBLE);
        Ident.play(identImg);
        identLayer.animate()
            .alpha(1f).setStartDelay(0).setDuration(700)
            .withEndAction(() -> identLayer.animate().alpha(0f)
                .setStartDelay(3500).setDuration(700)
                .withEndAction(() -> identLayer.setVisibility(View.GONE)).start())
            .start();
    }

    /**
     * Moves index by dir with wrap-around; with fewer than two items nothing happens.
     */
    private void zap(int dir) {
        int n = items.length();
        if (n < 2) return;
        // The double modulo keeps the result non-negative, e.g. n = 5, index 0, dir -1: (-1 % 5 +
        // 5) % 5 = 4.
        index = ((index + dir) % n + n) % n;
        JSONObject it = items.optJSONObject(index);
        showOsd(it.optString("title"), it.optString("sub"));
        // Stop the old stream now; loading the new one is debounced for rapid zapping.
        player.stop();
        // Each zap within 150 ms pushes the load back, so holding a key only loads the channel it
        // stops on while the OSD still follows every step.
        ui.removeCallbacks(loadZap);
        ui.postDelayed(loadZap, 150);
    }

    /**
     * Shows the OSD at full opacity and restarts its 4 s hide timer; an empty or null sub hides
     * the second line.
     */
    private void showOsd(String title, String sub) {
        osdTitle.setText(title);
        osdSub.setText(sub);
        osdSub.setVisibility(sub == null || sub.isEmpty() ? View.GONE : View.VISIBLE);
        // Cancels a running fade-out so it cannot lower the alpha set just below.
        osd.animate().cancel();
        osd.setAlpha(1f);
        ui.removeCallbacks(hideOsd);
        ui.postDelayed(hideOsd, 4000);
    }

    private void showError(String msg) {
        error.setText(msg);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Consumes both down and up events for the keys it handles, acting only on down, so the view
     * never sees half of a pair.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        if (live && panelOpen) {
            // Channel keys keep zapping while the list is open; everything else goes to the list.
            if (code != KeyEvent.KEYCODE_CHANNEL_UP && code != KeyEvent.KEYCODE_CHANNEL_DOWN) {
                return super.dispatchKeyEvent(event);
            }
            if (down) {
                zap(code == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1);
                // Keeps the list selection in step with the channel reached by zapping.
                channelList.setSelection(index);
            }
            return true;
        }

        if (live) {
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Repeat count 0 means holding OK or left opens the panel once instead of on every
                // repeat.
                if (down && event.getRepeatCount() == 0) openPanel();  // OK/left opens the list
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP
                || code == KeyEvent.KEYCODE_PAGE_UP) {
                if (down) zap(1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN
                || code == KeyEvent.KEYCODE_PAGE_DOWN) {
                if (down) zap(-1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_INFO || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (down) {
                    JSONObject cur = items.optJSONObject(index);
                    String sub = cur.optString("sub");
                    // Adds the audio summary under the subtitle line, e.g. to check format and
                    // level on demand.
                    showOsd(cur.optString("title"), (sub.isEmpty() ? "" : sub + "\n") + audioInfo());
                }
                return true;
            }
        } else if (!view.isControllerFullyVisible() && down) {
            // Controls hidden: left/right seek 10 s, OK toggles play/pause; both show the controls.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // E.g. at 5 s, left gives -5000, clamped to 0; seeking right is not clamped here.
                long target = player.getCurrentPosition()
                    + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? 10_000 : -10_000);
                player.seekTo(Math.max(0, target));
                view.showController();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                if (player.isPlaying()) player.pause(); else player.play();
                view.showController();
                return true;
            }
        }
        // Everything else: default handling.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back steps out in order: close the panel, then hide VOD controls, and only then leave with
     * "closed".
     */
    @Override
    public void onBackPressed() {
        if (panelOpen) {
            closePanel();
            return;
        }
        if (!live && view.isControllerFullyVisible()) {
            view.hideController();
            return;
        }
        finishWith("closed");
    }

    /**
     * Builds the result with position and duration in seconds, e.g. 125300 ms becomes 125.3; an
     * unknown duration is sent as 0. A JSON failure skips setResult but the activity still
     * finishes.
     */
    private void finishWith(String event) {
        if (finished) return;
        finished = true;
        try {
            JSONObject out = new JSONObject();
            out.put("event", event);
            out.put("key", key);
            out.put("index", index);
            if (player != null) {
                long dur = player.getDuration();
                out.put("position", Math.max(0, player.getCurrentPosition()) / 1000.0);
                out.put("duration", dur == C.TIME_UNSET ? 0 : dur / 1000.0);
            }
            setResult(Activity.RESULT_OK, new Intent().putExtra("result", out.toString()));
        } catch (Exception ignored) {}
        finish();
    }

    /**
     * Leaving the screen any other way still sends a "closed" result; the finished flag avoids a
     * second result after back or end of playback.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!finished) finishWith("closed");   // interrupted (e.g. another app) -> still report back
    }

    /**
     * Clears all handler work first so no OSD, ident, EPG or zap callback runs against a released
     * player, then interrupts downloads and frees the player.
     */
    @Override
    protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        pool.shutdownNow();
        if (player != null) player.release();
        super.onDestroy();
    }
    /** Measures the peak amplitude of the PCM16 output of the audio processor chain,
     *  reported in the update log. */
    private static final class LevelMeter implements TeeAudioProcessor.AudioBufferSink {
        volatile int peak = 0;
        volatile long samples = 0;
        volatile int encoding = 0;

        /**
         * Called on format changes; stores the encoding so handleBuffer knows whether to measure,
         * and restarts peak and sample counts.
         */
        @Override public void flush(int sampleRate, int channelCount, int enc) {
            encoding = enc; peak = 0; samples = 0;
        }

        @Override public void handleBuffer(ByteBuffer buffer) {
            if (encoding != C.ENCODING_PCM_16BIT) return;        // only 16-bit PCM is measured
            // A duplicate is read so the original buffer's position is not moved for the rest of
            // the sink chain; PCM16 is read as little-endian.
            ByteBuffer b = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            int p = peak;
            while (b.remaining() >= 2) {
                // abs of -32768 is 32768, so a full-scale negative sample gives 32768 * 100 /
                // 32767 = 100%.
                int v = Math.abs((int) b.getShort());
                if (v > p) p = v;
            }
            peak = p;
            // Counts 16-bit values across all channels, e.g. 1024 stereo frames add 2048.
            samples += buffer.remaining() / 2;
        }
        String describe() {
            if (samples == 0) return "geen audiodata ontvangen (encoding " + encoding + ")";
            // E.g. peak 16384 gives 16384 * 100 / 32767 = 50%; a peak under 30 is reported as
            // silence.
            int pct = peak * 100 / Short.MAX_VALUE;
            return "piek " + pct + "% (" + (peak < 30 ? "STIL" : "er IS geluid") + ", " + samples + " samples)";
        }
    }
}
