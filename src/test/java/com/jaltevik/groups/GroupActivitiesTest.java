/*
 * Exercises the stop-group lists and editors of a TR1 and a TR2 city the way a user reaches them
 * from the drawer. Both tests follow the same order: open the empty list, create a group by
 * choosing stops in the stop chooser, refuse to drop it on back, name it and set a stop's minutes,
 * save, then reopen it, rename it and remove a stop. The database tables are read directly after
 * saving, the route planner's group chooser must offer the group, and deleting it from the list
 * must empty the group table. Activities are built from the intents the previous screen started,
 * and results are fed back by hand through Robolectric's shadows.
 */
package com.jaltevik.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaltevik.MainScreenRun;
import com.jaltevik.R;
import com.jaltevik.TransportDatabase;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.activities.StopChooserActivity;
import com.jaltevik.activities.StopChooserActivity2;
import com.jaltevik.tracks.ChooseGroupActivity;
import com.jaltevik.tracks.ChooseTrackStartStopActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stop groups of a TR1 and a TR2 city, opened from the main screen's drawer as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class GroupActivitiesTest {
    private MainScreenRun run;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    /**
     * Runs create, start and resume so the returned activity has its views and adapters in place.
     */
    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Collects the text of every TextView under the view, depth first, each followed by a space; a
     * view that is neither gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** The row of the list that shows the text. */
    private static View row(ListView list, String text) {
        // Each row is built fresh from the adapter; the first whose texts contain the wanted text
        // wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // The position is kept on the row under the toolbar id, used only as a tag key, so
                // tap can click the same position without searching again.
                row.setTag(R.id.toolbar, i);
                return row;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    private static void tap(ListView list, String text) {
        View row = row(list, text);
        int position = (Integer) row.getTag(R.id.toolbar);
        // The position serves as the item id too.
        list.performItemClick(row, position, position);
        MainScreenRun.idle();
    }

    private static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // trim drops the space texts leaves after the last TextView.
            rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
        }
        return rows;
    }

    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // Reads the first two columns of each result row as strings joined by a space; the cursor
        // is closed by try-with-resources even when an assertion fails.
        try (Cursor c = TransportDatabase.getInstance(run.main).getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1));
            }
        }
        return rows;
    }

    /** Opens the stop chooser the editor asks for, taps the stops and goes back with them. */
    private void chooseStops(Activity editor, Class<? extends Activity> chooserType, String... stops) {
        editor.findViewById(R.id.group_fab_new_group).performClick();
        // peek leaves the request in the editor's queue, and its intent is needed again to route
        // the result back.
        Intent asked = shadowOf(editor).peekNextStartedActivityForResult().intent;
        Activity chooser = build(chooserType, asked);
        for (String stop : stops) {
            tap((ListView) chooser.findViewById(R.id.sc_lv_stops), stop);
        }
        // Back in the chooser sets its result with the tapped stops, which receiveResult then
        // delivers to the editor as if it had returned.
        chooser.onBackPressed();
        shadowOf(editor).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        MainScreenRun.idle();
    }

    /** The dialog's text field gets the text, then OK. */
    private void typeInDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_et)).setText(text);
        // The dialog is confirmed through the run, which presses the button on the dialog in
        // front.
        run.press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void save(Activity editor) {
        // Saving closes the editor, so isFinishing proves the save went through rather than being
        // refused.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_dialog_save));
        assertTrue(editor.isFinishing());
    }

    /** The groups the route planner's group chooser offers for the start, reached from the planner's start row. */
    private List<String> plannerGroups(View startRow) {
        MainActivity main = run.main;
        // The row starts the place-kind chooser; tapping the stops-group kind sets its result.
        startRow.performClick();
        ChooseTrackStartStopActivity kinds = build(ChooseTrackStartStopActivity.class, run.nextStarted(ChooseTrackStartStopActivity.class));
        tap(kinds.findViewById(R.id.ctss_lv), main.getString(R.string.label_track_place_kind_stops_group));
        // That result reaches the main screen with request code 106, after which it starts the
        // group chooser whose list is returned.
        main.onActivityResult(106, shadowOf(kinds).getResultCode(), null);
        ChooseGroupActivity groups = build(ChooseGroupActivity.class, run.nextStarted(ChooseGroupActivity.class));
        return shown(groups.findViewById(R.id.cg_lv));
    }

    @Test
    public void tr1GroupIsMadeRenamedTrimmedOfferedInThePlannerAndDeleted() {
        MainActivity main = run.loaded("Łąkowice");
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_stops_group, 0);
        ActivityController<GroupListActivityv1> listRun = Robolectric.buildActivity(GroupListActivityv1.class,
                run.nextStarted(GroupListActivityv1.class)).setup();
        GroupListActivityv1 list = listRun.get();
        // A freshly loaded city has no groups.
        assertEquals(0, list.listView.getCount());

        list.fabNewGroup.performClick();
        GroupNewEditActivityv1 editor = build(GroupNewEditActivityv1.class, shadowOf(list).getNextStartedActivity());
        chooseStops(editor, StopChooserActivity.class, "Rynek", "Dworzec");
        // stops chosen for a new group are not dropped silently on back
        editor.onBackPressed();
        run.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        editor.nameInput.setText("Centrum");
        // Tapping a stop's time field opens the dialog whose number becomes that stop's minutes.
        row(editor.stopList, "Rynek").findViewById(R.id.gaeli_ll_time).performClick();
        typeInDialog("4");
        save(editor);
        // Pausing and resuming makes the list show the saved group, as the count of 1 shows.
        listRun.pause().resume();
        assertEquals(1, list.listView.getCount());
        assertTrue(shown(list.listView).get(0), shown(list.listView).get(0).startsWith("Centrum"));

        // an unchanged group closes without a question; then renamed and one stop fewer
        tap(list.listView, "Centrum");
        Intent edit = shadowOf(list).getNextStartedActivity();
        editor = build(GroupNewEditActivityv1.class, edit);
        // Reopened with nothing changed, back closes the editor without any dialog.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // The same intent is built again so the edit starts from the saved group.
        editor = build(GroupNewEditActivityv1.class, edit);
        editor.nameInput.setText("Centrum 2");
        row(editor.stopList, "Dworzec").findViewById(R.id.gaeli_iv_delete).performClick();
        // Removing a stop asks for confirmation first.
        run.press(DialogInterface.BUTTON_POSITIVE);
        save(editor);
        // After rename and trim one element is left, joined to its group by id_grupa.
        assertEquals(Arrays.asList("Centrum 2 Rynek"), rows("SELECT g.nazwagrupy, e.nazwaprzystanku FROM grupa g, elementgrupy e WHERE e.id_grupa = g._id AND g.id_miasto = 2"));
        // The 4 minutes typed before the rename still belong to Rynek.
        assertEquals(Arrays.asList("Rynek 4"), rows("SELECT nazwaprzystanku, minuty FROM elementgrupy"));

        assertEquals(Arrays.asList("Centrum 2"), plannerGroups(main.getTrackList().fromLayout));

        listRun.pause().resume();
        row(list.listView, "Centrum 2").findViewById(R.id.gli_iv_delete).performClick();
        run.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.listView.getAdapter().getCount());
        // Deleting in the list removes the row from the group table as well.
        assertEquals(0, rows("SELECT _id, nazwagrupy FROM grupa").size());
    }

    @Test
    public void tr2GroupIsMadeRenamedTrimmedOfferedInThePlannerAndDeleted() {
        MainActivity main = run.loaded("Dębowo");
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_stops_group, 0);
        ActivityController<GroupListActivityv2> listRun = Robolectric.buildActivity(GroupListActivityv2.class,
                run.nextStarted(GroupListActivityv2.class)).setup();
        GroupListActivityv2 list = listRun.get();
        assertEquals(0, list.listView.getCount());

        list.fabNewGroup.performClick();
        GroupNewEditActivityv2 editor = build(GroupNewEditActivityv2.class, shadowOf(list).getNextStartedActivity());
        chooseStops(editor, StopChooserActivity2.class, "Szpital", "Dworzec");
        editor.onBackPressed();
        run.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        editor.nameEdit.setText("Centrum");
        row(editor.listView, "Szpital").findViewById(R.id.gaeli_ll_time).performClick();
        typeInDialog("6");
        save(editor);
        listRun.pause().resume();
        assertEquals(1, list.listView.getCount());
        assertTrue(shown(list.listView).get(0), shown(list.listView).get(0).startsWith("Centrum"));

        tap(list.listView, "Centrum");
        Intent edit = shadowOf(list).getNextStartedActivity();
        editor = build(GroupNewEditActivityv2.class, edit);
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        editor = build(GroupNewEditActivityv2.class, edit);
        editor.nameEdit.setText("Centrum 2");
        row(editor.listView, "Dworzec").findViewById(R.id.gaeli_iv_delete).performClick();
        run.press(DialogInterface.BUTTON_POSITIVE);
        save(editor);
        // TR2 elements keep a stop number instead of a name; with Dworzec removed the one left,
        // 103, is Szpital's.
        assertEquals(Arrays.asList("Centrum 2 103"), rows("SELECT g.nazwagrupy, e.idprzystanku FROM grupa g, elementgrupyv2 e WHERE e.id_grupa = g._id AND g.id_miasto = 3"));
        // Szpital keeps the 6 minutes it was given.
        assertEquals(Arrays.asList("103 6"), rows("SELECT idprzystanku, minuty FROM elementgrupyv2"));

        assertEquals(Arrays.asList("Centrum 2"), plannerGroups(main.getTrackList2().rlFrom));

        listRun.pause().resume();
        row(list.listView, "Centrum 2").findViewById(R.id.gli_iv_delete).performClick();
        run.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.listView.getAdapter().getCount());
        assertEquals(0, rows("SELECT _id, nazwagrupy FROM grupa").size());
    }
}
