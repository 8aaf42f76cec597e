/*
 * Checks diskette labelling from start to finish. A blank image is written into the emulated
 * storage and inserted, then labelled through the toolbar menu and the label list. The label is
 * then checked in the database, in the drawer after a second insert into drive 2, and as the text
 * offered the next time. A SQLite trigger added to the app's own database then counts updates, to
 * show that confirming an unchanged label writes nothing.
 */
package com.mibetro.candyapple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelDisketteTest {

    /**
     * Set by the test so that close, run after it, can stop the view's thread that the Host
     * started.
     */
    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void aLabelIsKeptShownInTheDrawerAndUsedOnInsertAndAnUnchangedOneWritesNothing() throws Exception {
        host = new Host();
        File diskette = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/diskettes/lode_run.dsk");
        // Drive 1 gets a blank image of 143360 zero bytes in the app's diskettes folder.
        Files.write(diskette.toPath(), new byte[143360]);
        host.main().disketteInsert(diskette.getPath(), 1, false);

        // With no label yet, the field offers a name made from the file name: lode_run.dsk gives
        // "Lode Run".
        assertEquals("Lode Run", label("Treasure Hunt"));
        assertEquals("Treasure Hunt", DataBase.readFriendlyDisketteNameFromDB(diskette.getPath()));
        // The same file also goes into drive 2, so the drawer has a label to show for both drives.
        host.main().disketteInsert(diskette.getPath(), 2, false);
        // The home item opens the drawer, and run(20) lets its list lay out before the views of
        // its first row are read.
        shadowOf(host.activity).clickMenuItem(android.R.id.home);
        host.run(20);
        ListView drawer = host.activity.findViewById(R.id.lvDrawer);
        assertEquals("D1 Treasure Hunt", ((TextView) drawer.getChildAt(0).findViewById(R.id.disketteOne)).getText().toString());
        assertEquals("D2 Treasure Hunt", ((TextView) drawer.getChildAt(0).findViewById(R.id.disketteTwo)).getText().toString());
        // A second click closes the drawer again, so the next label() starts from the toolbar.
        shadowOf(host.activity).clickMenuItem(android.R.id.home);

        // The same value written again leaves the file as it was: a trigger tells of any update.
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/db/candyapple.sqlite"), null);
        database.execSQL("CREATE TABLE Updates (N INTEGER)");
        // The trigger fires on every UPDATE of Profiles, even one that writes an equal value, so
        // any write shows up as a row in Updates.
        database.execSQL("CREATE TRIGGER Updated AFTER UPDATE ON Profiles BEGIN INSERT INTO Updates VALUES (1); END");
        // Passing null leaves the offered text in place, so the confirm sends "Treasure Hunt"
        // unchanged, and a count of 0 means no UPDATE ran.
        assertEquals("Treasure Hunt", label(null));
        assertEquals(0, DatabaseUtils.queryNumEntries(database, "Updates"));
        database.close();
        // The label screens leave no back stack entry behind them.
        assertEquals(0, host.activity.getFragmentManager().getBackStackEntryCount());
    }

    // Menu > Diskette > Label, pick the one file, LABEL, type the label (none: leave it), LABEL.
    // Returns the label the text field offered.
    private String label(String typed) throws InterruptedException {
        host.run(20);
        ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(15, 0);
        host.run(20);
        ((ListFragment) host.activity.getFragmentManager().findFragmentByTag("labeldisk.tag")).getListView().performItemClick(null, 0, 0);
        host.activity.findViewById(R.id.actionButton).performClick();
        // The label screen must be shown before newlabel can be found.
        host.run(20);
        EditText field = host.activity.findViewById(R.id.newlabel);
        // This is read before setText, so the method returns what the app offered and not what was
        // typed.
        String offered = field.getText().toString();
        if (typed != null)
            field.setText(typed);
        host.activity.findViewById(R.id.actionButton).performClick();
        host.run(20);
        return offered;
    }
}
