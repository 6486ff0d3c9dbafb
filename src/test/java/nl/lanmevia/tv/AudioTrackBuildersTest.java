/*
 * Checks under Robolectric that AudioTrackBuilders.createBuilder returns a non-null builder, and a
 * distinct instance on each call, so no two callers share one builder.
 */
package nl.lanmevia.tv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackBuildersTest {

    @Test
    public void eachCallGivesANewBuilder() {
        assertNotNull(AudioTrackBuilders.createBuilder());
        assertNotSame(AudioTrackBuilders.createBuilder(), AudioTrackBuilders.createBuilder());
    }
}
