package nl.lanmevia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchWithoutLicenceShowsSetupPage() {
        MainActivity activity = Stands.launch();
        assertNotNull(Stands.web(activity).getJavascriptInterface("LanmeviaTVApp"));
        assertEquals("file:///android_asset/setup.html", Stands.web(activity).getLastLoadedUrl());
        ImageView ident = activity.findViewById(R.id.splash_ident);
        assertEquals(View.VISIBLE, ident.getVisibility());
        assertNotNull(ident.getDrawable());
    }
}
