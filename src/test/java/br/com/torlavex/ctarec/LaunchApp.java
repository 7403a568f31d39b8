package br.com.torlavex.ctarec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start in its host here, Robolectric (README: "Start the app"): launches the activity
 * that the manifest names as launcher, on a fresh database, and prints the screen it reaches.
 * Its name keeps it out of the test run; it runs only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity first = start(launcher);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(first).getNextStartedActivity();
        Activity reached = next == null ? first : start(next);
        StringBuilder screen = new StringBuilder();
        describe(reached.getWindow().getDecorView(), screen);
        System.out.println("Launched " + first.getClass().getSimpleName() + ", reached "
                + reached.getClass().getSimpleName() + ":" + screen);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void describe(View view, StringBuilder out) {
        if (view instanceof WebView) {
            out.append("\n  [page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(']');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
