package com.dralavia.videodownloaderforinstagram;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as its launcher would (optionally with -Dshare_url=LINK), lets it
 * settle, saves target/launch.png and prints the screen's texts, then opens the drawer and does the
 * same as target/launch-drawer.png. Run with {@code mvn -B test -Dtest=LaunchApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        Activity activity = host.launch(System.getProperty("share_url"));
        host.settle(Long.getLong("settle_ms", 3000));
        assertTrue(show(host, activity, "launch.png").length() > 0);
        activity.findViewById(R.id.nav_menu).performClick();
        host.settle(1000);
        show(host, activity, "launch-drawer.png");
        host.close();
    }

    private static String show(AppHost host, Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // A device draws every frame: a first frame starts the fade-ins (a loaded image's), which end before the shot.
        decor.draw(new Canvas(bmp));
        host.settle(500);
        decor.draw(new Canvas(bmp));
        File png = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collect(decor, texts);
        System.out.println("screen " + activity.getClass().getSimpleName() + ", screenshot " + png.getAbsolutePath() + "\n" + texts);
        return texts.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  text: ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
