/*
 * Walks the whole button-mapping list, mapping each row onto button 0 and collecting each label
 * with the value it sends. It checks that every label is distinct and well formed, and that the
 * values are exactly Ctrl codes 1-26, Esc, space, the digits, the capital letters and 200-239.
 * Every label then goes through a saved and loaded state, up to 72 buttons at a time. Last, with
 * the Apple powered on, each joystick action (value 200 or more) is pressed from the centre, and
 * the test checks that its label names the direction, buttons and distance it moved.
 */
package com.mibetro.candyapple;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MappingListTest {

    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void everyActionIsAValueButtonPressHandlesWithALabelThatSaysWhatItDoes() throws Exception {
        host = new Host();
        SettingsTest.tap(SettingsTest.open(host), "rememberbuttons_"); // no profile to write on each MAP
        // The mapper is opened for button 0, which is why the results are read from slot 0. idle()
        // commits the fragment, so the tag lookup finds it.
        host.activity.fireUpBM2(0, true);
        shadowOf(getMainLooper()).idle();
        ButtonMapper2 list = (ButtonMapper2) host.activity.getFragmentManager().findFragmentByTag("bm2.tag");
        CandyAppleMain main = host.main();
        Map<String, Integer> actions = new LinkedHashMap<>();
        for (int position = 0; position < list.getListAdapter().getCount(); position++) {
            list.getListView().performItemClick(null, position, position);
            host.activity.findViewById(R.id.actionButton).performClick(); // MAP
            String label = main.buttonDisplay[0];
            // put returns the previous value for the label, so null means no earlier row used the
            // same label.
            assertEquals(null, actions.put(label, main.buttonAppleValue[0]));
            // Two lines exactly when the first is a word State.loadState rejoins with the next.
            assertEquals(label, label.contains("\n"), label.matches("(Both|Ctrl|Full|Rel|Btn|JS|Half).*\n[^\n]+"));
        }
        // A set ignores order and repeats, so only which values occur is compared, not how often
        // each one does.
        Set<Integer> expected = new TreeSet<>();
        for (int value = 1; value <= 26; value++)
            expected.add(value);
        // "\033" is Esc, 27.
        for (char key : "\033 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray())
            expected.add((int) key);
        for (int value = 200; value <= 239; value++)
            expected.add(value);
        assertEquals(expected, new TreeSet<>(actions.values()));
        // Keys are labelled as they are typed, the arrows as State saves them.
        String[] labels = {"A", "7", "Space", "Return", "Esc", "Tab", "\u2190", "\u2192", "\u2191", "\u2193", "Ctrl\nC"};
        // Each key is paired by position with the label in labels, so the arrows are expected at
        // 8, 21, 11 and 10.
        int[] keys = {'A', '7', ' ', 13, 27, 9, 8, 21, 11, 10, 3};
        for (int i = 0; i < keys.length; i++)
            assertEquals(labels[i], keys[i], (int) actions.get(labels[i]));

        // Every label comes back from a saved state as it went in.
        List<String> all = new ArrayList<>(actions.keySet());
        // The rounds cover every label, 72 at a time. With 100 labels, for example, there are
        // rounds 0 and 1, and in round 1 slots 28-71 wrap round to the start of the list.
        for (int round = 0; round * 72 < all.size(); round++) {
            for (int slot = 0; slot < 72; slot++)
                main.buttonDisplay[slot] = all.get((round * 72 + slot) % all.size());
            // The copy is taken first because loadState writes back into this same array.
            String[] saved = main.buttonDisplay.clone();
            String file = CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/labels" + round + ".state";
            main.doSaveState(file, false);
            // Blanking the slots means that any slot loadState fails to restore shows up as a
            // mismatch.
            Arrays.fill(main.buttonDisplay, "");
            main.loadState(file);
            assertArrayEquals(saved, main.buttonDisplay);
        }

        // What a joystick action does from the centre is what its label says.
        host.activity.findViewById(R.id.powerButton).performClick();
        CAView view = host.view();
        for (Map.Entry<String, Integer> action : actions.entrySet()) {
            String label = action.getKey();
            // Values below 200 are keys, which don't move the paddles.
            if (action.getValue() < 200)
                continue;
            // Each press starts from the centre with no buttons held, so the readings compare
            // across actions.
            view.joy0Pos = view.joy1Pos = 128;
            view.joy0Button = view.joy1Button = 0;
            main.buttonPress(action.getValue());
            // Builds a name such as "LeftUp0" from which way each paddle moved and which buttons
            // are down.
            String did = (view.joy0Pos < 128 ? "Left" : view.joy0Pos > 128 ? "Right" : "")
                    + (view.joy1Pos < 128 ? "Up" : view.joy1Pos > 128 ? "Down" : "")
                    + (view.joy0Button > 0 ? "0" : "") + (view.joy1Button > 0 ? "1" : "");
            // The last line of the label is compared. "Btns" becomes "01", matching both buttons,
            // and "Centre" becomes empty, matching no move.
            assertEquals(label, label.substring(label.indexOf('\n') + 1).replace("Btns", "01").replace("Centre", ""), did);
            // The distance is summed over both axes. For example, one paddle going from 128 to 192
            // gives 64.
            int moved = Math.abs(view.joy0Pos - 128) + Math.abs(view.joy1Pos - 128);
            if (label.startsWith("Full"))
                assertTrue(label, moved >= 127);
            if (label.startsWith("Half"))
                assertEquals(label, 64, moved);
            if (label.startsWith("Rel"))
                assertEquals(label, Integer.parseInt(label.replaceAll("\\D", "")), moved);
        }
    }
}
