/*
 * Opens each of the five help screens from the drawer and returns from it. Each time it checks the
 * toolbar title and how the body text starts, then checks that the activity is back on its own
 * title with an empty back stack and not finishing.
 */
package com.mibetro.candyapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void eachHelpScreenOpensWithItsTextAndTitleAndBackReturns() throws Exception {
        host = new Host();
        String[][] screens = {{"What's New", "Supports joystick"}, {"Touchscreen", "A touchscreen joystick"},
                {"State", "cAndy Apple allows"}, {"Gestures", "Various features"}, {"About", "Relive the early"}};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(host.activity).clickMenuItem(android.R.id.home);
            host.run(20);
            ((ListView) host.activity.findViewById(R.id.lvDrawer)).performItemClick(null, 8 + i, 0);
            host.run(20);
            assertEquals(screens[i][0], text(R.id.toolbartitle));
            // The full text is the failure message, so a mismatch shows what actually appeared.
            assertTrue(text(R.id.ghctext1), text(R.id.ghctext1).startsWith(screens[i][1]));
            // Even screens leave through home and odd ones through back, which covers both ways
            // out.
            if (i % 2 == 0)
                shadowOf(host.activity).clickMenuItem(android.R.id.home);
            else
                host.activity.onBackPressed();
            host.run(20);
            assertEquals("cAndy Apple", text(R.id.toolbartitle));
            assertEquals(0, host.activity.getFragmentManager().getBackStackEntryCount());
            assertTrue(!host.activity.isFinishing());
        }
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }
}
