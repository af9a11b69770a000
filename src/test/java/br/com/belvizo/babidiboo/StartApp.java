/*
 * Runs the app headless under Robolectric the way a home-screen start would. It builds the
 * onboarding activity from a MAIN/LAUNCHER intent, prints its visible texts to stdout and saves a
 * PNG of its window, then does the same for the activity that launch started. The seenOnboard flag
 * is written into the app's preferences before any activity is built, so the launch finds it.
 */
package br.com.belvizo.babidiboo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.belvizo.babidiboo.activities.OnboardActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: Robolectric, the host, launches the launcher activity as
 * a device would, prints the texts on screen and writes a screenshot to target/; then it does the
 * same for the screen the launcher opens, if any. -DseenOnboard=true starts as a returning user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // This must run before buildActivity so the activity built next already sees the stored
        // flag, and commit() writes it synchronously rather than in the background.
        if (Boolean.getBoolean("seenOnboard")) {
            Host.prefs().edit().putBoolean("seenOnboard", true).commit();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(OnboardActivity.class, launch).setup().get();
        show(activity);
        // getNextStartedActivity removes and returns only the first queued start, so only one
        // follow-on screen is shown and any later starts are ignored.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            // The started intent's component names the class to build, and asSubclass fails at
            // once if that class is not an Activity.
            Class<? extends Activity> opened = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            show(Robolectric.buildActivity(opened, next).setup().visible().get());
        }
    }

    private void show(Activity activity) throws Exception {
        // Host.settle(250) runs before anything is read, so work posted during startup has had 250
        // ms to take effect before texts and pixels are captured.
        Host.settle(250);
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size. At the xhdpi qualifier, 640x360 dp is
        // 1280x720 pixels if the decor fills the screen. A zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file name is the activity's simple name, so each run overwrites the last screenshot.
        // The target folder must already exist, or FileOutputStream throws.
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private void printTexts(View view) {
        // A hidden or fully clipped view is skipped together with its whole subtree, so only text
        // actually on screen is printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        // TextViews with empty text are skipped, so blank labels print no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
