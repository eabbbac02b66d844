package wan.util.showtime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

/**
 * The app's start with Robolectric as its host (run by the README's start command, left out of
 * `mvn test`): the user grants "draw over other apps", the launcher opens the settings screen, the
 * service that the screen asked for runs, and the clock ticks a few seconds. Prints the settings and
 * the clock's text, and writes target/settings.png and target/clock.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowTimeStart {
    /**
     * NATIVE graphics mode makes view.draw give real pixels for the PNG files.
     */
    @Test
    public void start() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class, launch).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ShowTimeService service = Robolectric.buildService(ShowTimeService.class, started).create().startCommand(0, 1).get();
        // Each round lets real time pass, which the clock reads, and runs the looper's tasks due
        // in that second.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        print(screen.getPreferenceScreen(), "");
        System.out.println("\nClock window:\n" + service.textView.getText());
        save(screen.getWindow().getDecorView(), "target/settings.png");
        save(service.textView, "target/clock.png");
    }

    /**
     * Prints each title and summary, going into nested groups four spaces deeper.
     */
    static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            CharSequence summary = preference.getSummary();
            System.out.println(indent + preference.getTitle() + (summary == null ? "" : ": " + summary));
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, indent + "    ");
            }
        }
    }

    static void save(View view, String path) throws Exception {
        // A view never laid out has width 0, and createBitmap throws on a zero size, so such a
        // view is first measured within 1080x1920 and laid out.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The grey fill shows where the view draws nothing.
        bitmap.eraseColor(0xFF808080);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
