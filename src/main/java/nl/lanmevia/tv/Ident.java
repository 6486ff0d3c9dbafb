package nl.lanmevia.tv;

import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/*
 * Splash-ident van de app zelf: het ontwerp staat in assets/ident.gif.
 */
final class Ident {

    /**
     * hoe lang de splash duurt
     */
    static final long DURATION_MS = 3000L;

    private Ident() {
    }

    /**
     * de splash wordt altijd getoond
     */
    static boolean matchesAppName() {
        return true;
    }

    /**
     * toont assets/ident.gif eenmalig (vanaf API 28). lukt dat niet,
     * dan vervaagt assets/ident.png in beeld.
     */
    static void play(ImageView splash) {
        // Stops a fade left running by an earlier call, so it cannot override the alpha set below.
        splash.animate().cancel();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Drawable identity = ImageDecoder.decodeDrawable(
                        ImageDecoder.createSource(
                                splash.getContext().getAssets(),
                                "ident.gif"
                        )
                );
                // A gif that decodes without animation falls through to the png.
                if (identity instanceof AnimatedImageDrawable) {
                    AnimatedImageDrawable animation = (AnimatedImageDrawable) identity;
                    // Repeat count 0 plays the gif once, without looping.
                    animation.setRepeatCount(0);
                    // Alpha is reset because an earlier fallback fade may have left it below 1.
                    splash.setAlpha(1f);
                    splash.setImageDrawable(animation);
                    animation.start();
                    return;
                }
            } catch (IOException ignored) {
                // valt terug op de stilstaande vorm hieronder
            }
        }

        try (InputStream png = splash.getContext().getAssets().open("ident.png")) {
            splash.setImageBitmap(BitmapFactory.decodeStream(png));
        } catch (IOException missing) {
            // Without the png the view is left as it is, with no fade.
            return;
        }

        // The fade starts after 500 ms and lasts 2200 ms, so it ends at 2700 ms, within
        // DURATION_MS of 3000.
        splash.setAlpha(0f);
        splash.animate()
                .alpha(1f)
                .setStartDelay(500L)
                .setDuration(2200L)
                .start();
    }
}
