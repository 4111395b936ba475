package de.selnora.android.et4pagesstick;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app from its launcher entry as a device does, follows each
 * activity that it starts, and after -Dseconds=N prints the activity shown and saves target/screen.png.
 * The stand-in server answers for the outside hosts; -Dstage=FILE is served as the default stage config.
 * Run with: mvn test -Dtest=Start -Dseconds=10 [-Dstage=stubs/data/stage-config/example.stage.json]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Launches the MAIN/LAUNCHER activity and runs the app for the given seconds; returns the activity shown. */
    public static Activity launch(int seconds) throws Exception {
        return launch(Intent.CATEGORY_LAUNCHER, seconds);
    }

    /** The same from the activity that MAIN with the given category resolves to. */
    public static Activity launch(String category, int seconds) throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        Activity shown = start(main);
        for (int step = 0; step < seconds * 10; step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                shown = start(next);
            }
        }
        return shown;
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start: " + cls.getName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void run() throws Exception {
        Activity shown = launch(Integer.getInteger("seconds", 10));
        System.out.println("shown: " + shown.getClass().getName() + (shown.isFinishing() ? " (finishing)" : ""));
        View root = shown.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
