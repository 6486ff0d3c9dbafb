/*
 * Hides the status and navigation bars of a window, using WindowInsetsController on API 30 and
 * later and system UI visibility flags below that, while the boolean decides whether content also
 * lays out behind the bars.
 */
package nl.lanmevia.tv;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/*
 * Full-screen helper voor zowel moderne Android (API 30+)
 * als oudere versies (onder API 30).
 */
final class FullScreen {

    private FullScreen() {
    }

    static void hide(Window window, boolean allowDrawBehindBars) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (allowDrawBehindBars) {
                drawBehindBars(window);
            }

            WindowInsetsController controller = window.getInsetsController();
            // Without a controller the bars stay visible, yet the return below still skips the
            // legacy flags.
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            return;
        }

        hideLegacy(window, allowDrawBehindBars);
    }

    private static void drawBehindBars(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    private static void hideLegacy(Window window, boolean drawBehindBars) {
        int visibility;
        if (drawBehindBars) {
            // The LAYOUT flags let content extend under the bars, LAYOUT_STABLE keeps insets fixed
            // while bars come and go, and IMMERSIVE_STICKY hides them again after a swipe.
            visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        } else {
            visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        window.getDecorView().setSystemUiVisibility(visibility);
    }
}
