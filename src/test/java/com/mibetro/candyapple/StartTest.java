package com.mibetro.candyapple;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheMainScreenAndMakesTheFolders() throws Exception {
        Host host = new Host();
        assertNotNull(host.main());
        for (String folder : new String[] {"diskettes", "db", "screencaps", "savedstate", "roms"})
            assertTrue(folder, new File(Environment.getExternalStorageDirectory(), "candyapple/" + folder).isDirectory());
    }
}
