/*
 * Starts PlayerActivity the way MainActivity does when the page calls play with a JSON description
 * of items, then checks playback on files served by the local server. The play helper launches
 * MainActivity, points baseUrl at the server, clears the server's log, calls the bridge and builds
 * PlayerActivity from the intent MainActivity started for a result. The tests cover picking a
 * working URL variant, seeking, the closed event sent back to the page, URL templates and startAt,
 * live zapping with the channel list and guide, the own-channel ident, and the audio and subtitle
 * lines in the server log.
 */
package nl.lanmevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PlayerActivity as the page starts it through play(json), on streams from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Three live channels starting at index 2, the last one; channel 3 is marked own, and epg.json
     * holds a guide for id 1, the first channel.
     */
    private static final String LIVE = "{'live':true,'epg':true,'index':2,'items':["
            + "{'id':'1','num':'1','title':'Een','urls':['{server}tone.wav']},"
            + "{'id':'2','num':'2','title':'Twee','urls':['{server}live.m3u8']},"
            + "{'id':'3','num':'3','title':'Drie','own':true,'urls':['{server}tone.wav']}]}";

    /**
     * Kept so the player's result can be handed back to this MainActivity and its last script
     * read.
     */
    private MainActivity main;

    private PlayerActivity play(String json) throws Exception {
        main = Stands.launch();
        MainActivity.baseUrl = Stands.SERVER.url();
        Stands.SERVER.log.clear();
        // Single quotes become double quotes and {server} the server's URL, so the JSON stays
        // readable inside Java strings.
        Stands.js(main, "play", json.replace('\'', '"').replace("{server}", Stands.SERVER.url()));
        // Runs what is queued on the main looper, so the started intent is there to read.
        Stands.later(0);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup() takes the activity through create, start and resume, as Android would for the
        // started intent.
        return Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
    }

    private static PlayerView view(PlayerActivity activity) {
        return activity.findViewById(R.id.player);
    }

    private static Player player(PlayerActivity activity) {
        return view(activity).getPlayer();
    }

    private static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String playing(PlayerActivity activity) {
        return player(activity).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static void key(PlayerActivity activity, int code) {
        // A full press, down then up, as a remote sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void filmPlaysTheWorkingVariantSeeksAndReportsItsClose() throws Exception {
        // missing.m3u8 is not on the server, so the player has to move on to live.m3u8, and no
        // error view may show.
        PlayerActivity activity = play("{'key':'k1','items':[{'id':'f','title':'Film',"
                + "'urls':['{server}missing.m3u8','{server}live.m3u8']}]}");
        Stands.waitFor(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals(Stands.SERVER.url() + "live.m3u8", playing(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
        long at = player(activity).getCurrentPosition();
        // The controller is hidden before each key; right moves 10 s forward and left back to the
        // start position, each within 100 ms.
        view(activity).hideController();
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(at + 10000, player(activity).getCurrentPosition(), 100);
        view(activity).hideController();
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(at, player(activity).getCurrentPosition(), 100);

        // Two back presses finish the player; its result is then handed to MainActivity by hand
        // through the shadow.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        String script = Stands.web(main).getLastEvaluatedJavascript();
        // 15 is the length of "lanmeviaNative(", and the last character is the closing
        // parenthesis, so what remains is the JSON object.
        JSONObject result = new JSONObject(script.substring(script.indexOf("lanmeviaNative(") + 15, script.length() - 1));
        assertEquals("closed", result.getString("event"));
        assertEquals("k1", result.getString("key"));
        assertEquals(0, result.getInt("index"));
        // The reported position is in seconds, so at in ms is divided by 1000, with 1 s of slack.
        assertEquals(at / 1000.0, result.getDouble("position"), 1);
    }

    @Test
    public void templatesStartAtFailingVariantsAndMissingStreams() throws Exception {
        // {id} takes the item's id, giving live.m3u8, and startAt 12 puts the position at 12000 ms
        // or later.
        PlayerActivity templated = play("{'templates':['{server}{id}.m3u8'],'items':[{'id':'live'}],'startAt':12}");
        Stands.waitFor(() -> player(templated).getPlaybackState() == Player.STATE_READY);
        assertEquals(Stands.SERVER.url() + "live.m3u8", playing(templated));
        assertTrue(player(templated).getCurrentPosition() >= 12000);

        // Neither a.wav nor b.wav is on the server, so after the last variant fails the error
        // shows and the current item is b.wav.
        PlayerActivity failing = play("{'items':[{'urls':['{server}a.wav','{server}b.wav']}]}");
        Stands.waitFor(() -> text(failing, R.id.error).startsWith("Deze video kan niet worden afgespeeld."));
        assertEquals(Stands.SERVER.url() + "b.wav", playing(failing));

        // An item with neither urls nor templates gets the no-stream message at once, with no
        // waiting.
        PlayerActivity none = play("{'items':[{'id':'x','title':'Leeg'}]}");
        assertEquals("Geen stream gevonden.", text(none, R.id.error));
    }

    @Test
    public void liveZapsWithWrapAroundAndTheListShowsTheGuideAndSwitches() throws Exception {
        PlayerActivity activity = play(LIVE);
        // From index 2, the last channel, UP wraps to the first: the OSD title changes at once and
        // the stream follows 200 ms later.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Een", text(activity, R.id.osd_title));
        Stands.later(200);
        assertEquals(Stands.SERVER.url() + "tone.wav", playing(activity));

        // OK opens the channel list; the guide for channel 1 comes from epg.json, with Journaal on
        // now and Weerbericht next.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_list).getVisibility());
        Stands.waitFor(() -> text(activity, R.id.info_next).startsWith("Straks"));
        assertTrue(text(activity, R.id.info_now).startsWith("▶ Nu: Journaal"));
        assertTrue(text(activity, R.id.info_next).endsWith(": Weerbericht"));

        ListView list = activity.findViewById(R.id.channel_list);
        // Clicking position 1 closes the list and switches to Twee's live.m3u8.
        list.performItemClick(null, 1, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.panel_list).getVisibility());
        assertEquals(Stands.SERVER.url() + "live.m3u8", playing(activity));
        Stands.waitFor(() -> player(activity).getPlaybackState() == Player.STATE_READY);

        // With the list closed, LEFT and then back leave the panel hidden and the player does not
        // finish.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.panel_list).getVisibility());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void anOwnChannelShowsTheIdentEveryTwoMinutes() throws Exception {
        PlayerActivity activity = play(LIVE);
        ImageView ident = activity.findViewById(R.id.ident_img);
        // At 119 s no ident image is set yet; the next 1.5 s pass the two-minute mark, so by the
        // end it has been drawn and its layer hidden again.
        Stands.later(119000);
        assertNull(ident.getDrawable());
        // the overlay's whole fade in, hold and fade out runs within this step
        Stands.later(1500);
        assertNotNull(ident.getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.ident_layer).getVisibility());
    }

    @Test
    public void audioAndSubtitlesAreReportedAndADutchTrackIsPicked() throws Exception {
        // tone.wav is 30 s of 440 Hz at amplitude 12000, so the audio-level line logged after
        // start must report a peak and that there is sound.
        play("{'items':[{'urls':['{server}tone.wav']}]}");
        Stands.waitFor(() -> Stands.SERVER.log.stream().anyMatch(l -> l.startsWith("audioniveau na start: piek")
                && l.contains("er IS geluid")));

        // subtitled.m3u8 offers one subtitle rendition named Nederlands; a text track must be
        // selected, and the log must say the Dutch track was picked by the app itself.
        PlayerActivity activity = play("{'items':[{'id':'s','urls':['{server}subtitled.m3u8']}]}");
        Stands.waitFor(() -> player(activity).getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));
        Stands.waitFor(() -> Stands.SERVER.log.contains(
                "ondertitels (film): null/Nederlands/application/x-media3-cues -> Nederlands spoor zelf gekozen"));
    }
}
