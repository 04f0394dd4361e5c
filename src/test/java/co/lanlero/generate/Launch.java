/*
 * Starts the app from its launcher intent and keeps launching whatever activity the current one
 * starts until none is left, so the run ends on the last screen of that chain. After a fixed pause
 * it draws that activity's decor view into a bitmap and writes it as a PNG. The NATIVE graphics
 * mode is what makes Robolectric rasterise real pixels for that drawing.
 */
package co.lanlero.generate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: its launcher activity under Robolectric against the local server, followed to
 * the screen it reaches, which is printed and saved as target/screen.png.
 * Run by: mvn test -Dtest=Launch
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {

    @Test
    public void launch() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("co.lanlero.generate"));
        // getNextStartedActivity removes the intent it returns, so each one is launched once; a
        // null ends the chain, e.g. launcher to login to navigation stops on navigation.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            activity = launch(next);
        }
        // The condition turns true only once 3000 ms have gone by, which gives the reached screen
        // time to load before it is drawn.
        long end = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > end);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; PNG is lossless, so the quality of 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + activity.getClass().getName() + " (" + activity.getTitle() + "), saved "
                + png.getAbsolutePath());
    }
}
