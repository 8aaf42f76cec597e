/*
 * Runs Screen Capture with each operation through the drawer, the ScreenCap spinners and the
 * toolbar's action button. Saved files are checked for extension, first byte and decoded size at
 * both sizes in both formats. Shared pictures are also checked for the MIME type of the sharing
 * intent. With the Apple paused on a known pattern, operation 0 must place the screen, with each
 * line doubled, in the middle of a 640x480 wallpaper.
 */
package com.mibetro.candyapple;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {

    private Host host;

    @After
    public void close() {
        host.close();
    }

    // Screen Capture from the drawer: operation (1 save, 2 share), size (0 280x192, 1 560x384),
    // format (0 JPG, 1 PNG), then the toolbar's CAPTURE.
    private void capture(int operation, int dimensions, int format) {
        // Drawer item 6 opens ScreenCap, and idle() commits the fragment so that the tag lookup
        // finds it.
        host.activity.dlDrawer.selectDrawerItem(6);
        shadowOf(getMainLooper()).idle();
        ScreenCap screen = (ScreenCap) host.activity.getFragmentManager().findFragmentByTag("screenCap.tag");
        screen.operationSpinner.setSelection(operation);
        screen.dimensionsSpinner.setSelection(dimensions);
        screen.formatSpinner.setSelection(format);
        host.activity.findViewById(R.id.actionButton).performClick();
    }

    private static void assertPicture(File file, int dimensions, int format) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The extension is the last four characters of the name.
        assertEquals(file.getName(), format == 0 ? ".jpg" : ".png", file.getName().substring(file.getName().length() - 4));
        // A JPEG file starts with byte FF and a PNG file with byte 89.
        assertEquals(format == 0 ? (byte) 0xFF : (byte) 0x89, bytes[0]);
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Decoding the bytes shows the picture's real size, not just the name it was given.
        assertEquals(dimensions == 0 ? "280x192" : "560x384", picture.getWidth() + "x" + picture.getHeight());
    }

    @Test
    public void savesJpgAndPngAtBothSizesAndSharesWithTheirType() throws Exception {
        host = new Host();
        File folder = new File(CandyAppleMain.sdcardPathPrefix, "candyapple/screencaps");
        for (int dimensions = 0; dimensions < 2; dimensions++)
            for (int format = 0; format < 2; format++) {
                capture(1, dimensions, format);
                // Storage starts empty and each picture is deleted after it is checked, so exactly
                // one file is expected each time.
                File[] saved = folder.listFiles(File::isFile);
                assertEquals(1, saved.length);
                assertPicture(saved[0], dimensions, format);
                saved[0].delete();
            }
        for (int format = 0; format < 2; format++) {
            capture(2, 1, format);
            // The started activity carries the intent that does the sharing as its EXTRA_INTENT.
            Intent share = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(format == 0 ? "image/jpeg" : "image/png", share.getType());
            // The stream's URI path is read as a file in storage.
            assertPicture(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()), 1, format);
        }
    }

    // The Apple's screen, paused on a picture of the test's own, centred on a 640x480 frame (from
    // x 40, each row twice from row 28 with vertical 0, its first setting) goes to the wallpaper.
    @Test
    public void wallpaperIsTheScreenCentredOn640x480() {
        host = new Host();
        // Pausing keeps the emulator from drawing over the pattern written next.
        host.activity.findViewById(R.id.pauseButton).performClick();
        int[] apple = host.view().displayImageBuffer;
        for (int i = 0; i < apple.length; i++)
            apple[i] = 0xFF000000 | i * 40503;
        // Operation 0 is the one whose result goes to WallpaperHost.wallpaper.
        capture(0, 0, 0);
        Bitmap wallpaper = WallpaperHost.wallpaper;
        assertEquals("640x480", wallpaper.getWidth() + "x" + wallpaper.getHeight());
        // Red, green and blue each to within 1: ScreenCap's alpha is FE, which the bitmap rounds.
        for (int line = 0; line < 192; line++)
            for (int column = 0; column < 560; column++)
                for (int row = 28 + line * 2; row < 30 + line * 2; row++)
                    for (int shift = 0; shift < 24; shift += 8)
                        assertEquals(apple[line * 560 + column] >> shift & 255,
                                wallpaper.getPixel(column + 40, row) >> shift & 255, 1);
    }
}
