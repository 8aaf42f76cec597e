package com.mibetro.candyapple;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// A stand-in for the host's wallpaper service, in place of Robolectric's own shadow (which needs
// an SDK 36 class on SDK 35): setBitmap, the one member the app reaches, keeps the bitmap given.
@Implements(WallpaperManager.class)
public class WallpaperHost {

    /**
     * This is static, so tests read the last bitmap set, and nothing here clears it between tests.
     */
    static Bitmap wallpaper;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        wallpaper = bitmap;
    }
}
