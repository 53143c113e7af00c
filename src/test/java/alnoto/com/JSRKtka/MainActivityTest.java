/*
 * Starts the home screen under Robolectric with native graphics. It checks the permission request
 * and that each button starts its screen, then draws the window into a bitmap and writes it as a
 * PNG.
 */
package alnoto.com.JSRKtka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Job 1, the start; it also saves what the home screen shows as target/MainActivity.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startAsksPermissionsAndEachButtonOpensItsScreen() throws Exception {
        TestSupport.startServer();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // containsAll lets the check pass when more permissions are requested, as the coarse
        // location one is.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)));

        activity.findViewById(R.id.btnViewPoints).performClick();
        // getNextStartedActivity takes intents off the queue in order, so each click is checked
        // against the intent it started.
        assertEquals(ViewPoints.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnViewPoles).performClick();
        Intent poles = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPoles.class.getName(), poles.getComponent().getClassName());
        assertEquals("-99", poles.getStringExtra("fid"));
        activity.findViewById(R.id.btnUploadAll).performClick();
        assertEquals(UploadAll.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The decor view has a size only because setupActivity laid it out. Bitmap.createBitmap
        // throws for a zero width or height.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(new File("target", "MainActivity.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
