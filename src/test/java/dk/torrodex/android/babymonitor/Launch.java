/*
 * Resolves the launcher activity of this package, builds it with Robolectric and runs the main
 * looper for two seconds so its posted work can run. It then builds whatever activity that one
 * started, until one starts nothing. The last activity built is the screen that is reported. Its
 * texts come from a walk over the visible view tree, and its decor view is drawn into a bitmap,
 * which relies on the native graphics mode set on the class.
 */
package dk.torrodex.android.babymonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import dk.torrodex.android.babymonitor.services.DbHandler;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app the way a launcher does, follows the activities
 * it starts, prints the screen reached with its visible texts and writes target/screen.png.
 * -Dlaunch.introductionDone=true stores key 120; -Dlaunch.automaticStart=true adds the
 * BUNDLE_AUTOMATIC_START extra. Not a test: surefire runs it only when named with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Boolean.getBoolean reads a system property, so the flag comes from the -D option; it is
        // stored before any activity is built.
        if (Boolean.getBoolean("launch.introductionDone")) {
            new DbHandler(RuntimeEnvironment.getApplication()).addData(DbHandler.AUDIOMONITOR_INTRODUCTION_SHOWN, true);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first launcher activity found; an empty list makes this throw.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        if (Boolean.getBoolean("launch.automaticStart")) {
            intent.putExtra("BUNDLE_AUTOMATIC_START", true);
        }
        Activity screen = null;
        // Each loop builds the activity the previous one started; screen keeps the last one built.
        while (intent != null) {
            System.out.println("started: " + intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and visible;
            // the class is loaded by the name in the intent's component.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Two seconds of main-looper time let delayed posts run before the next started
            // activity is read.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // At least 1 by 1, because createBitmap refuses a zero size when the decor view has not
        // been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
