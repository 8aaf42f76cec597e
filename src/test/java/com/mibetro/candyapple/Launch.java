package com.mibetro.candyapple;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Starts the app and shows it: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
// [-Dseconds=5] [-Dstorage=/folder/standing/for/external/storage]. Runs only when named; writes
// target/screen.png (what CAView drew) and target/window.png (the window).
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Host host = new Host();
        // -Dseconds is read as an integer, 5 when absent, then turned into milliseconds.
        host.run(1000L * Integer.getInteger("seconds", 5));
        // Holding the holder's lock keeps out any drawing that takes the same lock while screen is
        // encoded.
        synchronized (host.holder) {
            save(host.screen, "target/screen.png");
        }
        View window = host.activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        save(picture, "target/window.png");
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launch: wrote " + path);
    }
}
