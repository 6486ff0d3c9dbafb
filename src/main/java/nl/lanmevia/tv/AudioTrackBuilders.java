/*
 * Static helper that hands each caller a new, unconfigured AudioTrack.Builder to set up and build.
 */
package nl.lanmevia.tv;

import android.media.AudioTrack;

/*
 * losse helpers rond AudioTrack.Builder
 */
public final class AudioTrackBuilders {

    public static AudioTrack.Builder createBuilder() {
        return new AudioTrack.Builder();
    }

    public static void empty() {
    }
}
