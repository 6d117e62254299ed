/*
 * Runs the app once for viewing rather than checking. It saves one device, starts MainActivity,
 * lets the connection and polls run, then prints every visible text and writes a PNG of the
 * window. It asserts nothing, so only an exception makes it fail.
 */
package hsl.p2pipcam;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import hsl.p2pipcam.activity.MainActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.DeviceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -B test -Dtest=StartApp): saves the sample camera of stubs/cameras, launches
 * MainActivity as Android would, runs its work for 4 s, prints the screen's texts and saves
 * target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Saved before launch, so the first device list already holds DEMO-000001; with no camera
        // property set, its folder is looked up under the default root stubs/cameras.
        DeviceManager.getDeviceManager(RuntimeEnvironment.getApplication())
                .addDevice(new DeviceModel("DEMO-000001", "Demo camera", "admin", "admin", 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 40 rounds of 100 ms looper time with 50 ms real sleeps give about 4 s on the looper
        // clock and 2 s of real time, more than the 1.5 s a connection sleeps.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The decor view is the root of the whole window, so both the texts and the screenshot
        // cover everything on screen.
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + AppTest.texts(screen));
        // NATIVE graphics mode lets draw() render real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target/screenshots").mkdirs();
        FileOutputStream out = new FileOutputStream("target/screenshots/main.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
