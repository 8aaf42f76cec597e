package com.mibetro.candyapple;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.view.SurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

// The host's part under Robolectric, what a device gives the app and Robolectric does not:
// external storage mounted (at the folder named by -Dstorage, else target/storage, emptied first:
// one folder for all tests, since the app keeps its paths in static fields), the
// splash sound known to the media player, focus for the shown window, and CAView's surface, a
// holder whose canvas draws into the bitmap screen. MainActivity starts as a launcher starts it.
class Host {

    /**
     * Created once per test; the app keeps its storage paths in static fields, so every test
     * shares one folder.
     */
    final MainActivity activity;
    final Bitmap screen;
    final SurfaceHolder holder;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (System.getProperty("storage") != null)
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")));
        else {
            Path storage = Paths.get("target/storage").toAbsolutePath();
            try (Stream<Path> files = Files.walk(storage)) {
                // Deepest paths come first so each folder is already empty when deleted. The walk
                // also deletes the storage folder itself.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            } catch (IOException e) {
                // none there yet
            }
            // Made again, since the walk above removed it along with its contents.
            storage.toFile().mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(storage);
        }
        // Gives every source a 100 ms length and no preparation delay, so the player can prepare
        // any file the app names.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        CAView view = view();
        // createBitmap throws on a zero width or height, and the view may not be laid out yet, so
        // each side is at least 1.
        screen = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Every lockCanvas draws straight into screen, so whatever CAView draws is what the tests
        // read.
        holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(screen);
            }
        };
        // Created, then changed, as a device reports a new surface; the size given is the
        // bitmap's, so drawing fits it.
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
    }

    CandyAppleMain main() {
        return (CandyAppleMain) activity.getFragmentManager().findFragmentByTag("camain.tag");
    }

    CAView view() {
        return main().mCAView;
    }

    // Stops the Apple and the view's thread, so that no thread of this test calls the core later.
    void close() {
        view().getThread().doStop();
        view().getThread().setRunning(false);
    }

    // Puts a ROM of the tests' own where CAView.loadRom reads it: image is the 16 KB from $C000 to
    // $FFFF, which goes to bytes 0x4000-0x7FFF of the 32 KB file; byte 0x2000 is $4C as loadRom
    // checks.
    static void installRom(byte[] image) throws IOException {
        byte[] file = new byte[32768];
        file[0x2000] = 0x4C;
        // image must hold at least 16384 bytes or arraycopy throws; bytes past that are ignored.
        // image[0] lands at file[0x4000].
        System.arraycopy(image, 0, file, 0x4000, 16384);
        installRomFile(file);
    }

    // The ROM file, zipped as one entry.
    static void installRomFile(byte[] file) throws IOException {
        File roms = new File(Environment.getExternalStorageDirectory(), "candyapple/roms");
        roms.mkdirs();
        // The zip's name is Common.romName and its one entry's name is fixed.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(roms, Common.romName)))) {
            zip.putNextEntry(new ZipEntry("apple_iie_rom.bin"));
            zip.write(file);
        }
    }

    // Moves the main looper's clock on by ms, in steps of 10 ms, each with 10 ms of real time for
    // the emulator's own thread (more on a busy machine).
    void run(long ms) throws InterruptedException {
        // Steps of 10 continue until done reaches ms, so run(25) advances 30 ms and ms <= 0
        // advances nothing. Each step is followed by a 10 ms sleep.
        for (long done = 0; done < ms; done += 10, Thread.sleep(10))
            shadowOf(getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
    }
}
