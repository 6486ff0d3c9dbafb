/*
 * Exercises two License helpers under Robolectric: valid must refuse tokens for this device that
 * lack a proper signature part, and lowerHost must lowercase only the scheme and host of an
 * address.
 */
package nl.lanmevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Test
    public void validRejectsMalformedAndUnsignedTokens() {
        Context context = RuntimeEnvironment.getApplication();
        // The payload carries this device's id and an exp far ahead, in URL-safe Base64 without
        // padding or wraps, so the three rejections differ only in what follows it: nothing, two
        // extra parts, or one extra part that is not a valid signature.
        String payload = Base64.encodeToString(("{\"d\":\"" + License.deviceId(context) + "\",\"exp\":9999999999999}")
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        assertFalse(License.valid(context, payload));
        assertFalse(License.valid(context, payload + ".c2ln.c2ln"));
        assertFalse(License.valid(context, payload + ".c2lnbmF0dXJl"));
    }

    @Test
    public void lowerHostLowersSchemeAndHostOnly() {
        // Path case is kept in each case: only the scheme and host change, and a bare path comes
        // back unchanged.
        assertEquals("http://host.lan:8080/Api/X", License.lowerHost("HTTP://Host.LAN:8080/Api/X"));
        assertEquals("host.lan/Api", License.lowerHost("HOST.Lan/Api"));
        assertEquals("/Api", License.lowerHost("/Api"));
    }
}
