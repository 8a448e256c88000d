/*
 * Checks how the ticket tab and each city's ticket view turn a chosen ticket into a code for the
 * companion app, or for the dialer when that app is absent. Each tap either starts the companion
 * app directly or opens a dialog asking for a number, which is padded into the code before the app
 * is started. The run records every started intent, and companionCode picks the one aimed at the
 * companion package and reads its "numer" extra. The second test switches MainActivity.cityId and
 * builds the ticket view of each city from the same pager adapter.
 */
package com.jaltevik.ticket.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.jaltevik.MainScreenRun;
import com.jaltevik.R;
import com.jaltevik.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The ticket tab of a city that has one: a ticket's mPay code handed to the companion app or the dialer. */
@RunWith(RobolectricTestRunner.class)
public class TicketTabTest {
    private MainScreenRun run;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    /** The mPay code the companion app was started with. */
    private String companionCode() {
        // nextStarted searches the started intents for one with an explicit component in the
        // companion package; intents without a component are skipped.
        Intent call = run.nextStarted(intent -> intent.getComponent() != null
                && "com.jaltevik.dzwonek".equals(intent.getComponent().getPackageName()));
        assertEquals("com.jaltevik.dzwonek.JaltevikDzwonek", call.getComponent().getClassName());
        return call.getStringExtra("numer");
    }

    /** Types the number into the dialog in front and presses its OK. */
    private void enter(int field, String number) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(number);
        run.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The tile grid of the line dialog. */
    private static GridView grid(View view) {
        // Depth first: the first GridView found under the view is returned, or null if none.
        if (view instanceof GridView) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = grid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void ticketTabHandsTheTicketCodeToTheCompanionAppOrTheDialer() {
        main = run.loaded("Dębowo");
        // This city has five tabs, the ticket tab being the last at index 4.
        assertEquals(5, main.pagerAdapter.getCount());
        main.switchToTab(4);
        assertEquals(4, main.pager.getCurrentItem());
        TicketKrakow tickets = (TicketKrakow) main.pagerAdapter.ticketView;

        // a ticket as it is
        View row = tickets.listView.getAdapter().getView(2, null, tickets.listView);
        row.findViewById(R.id.tmpay_tv_buy_tag).performClick();
        assertEquals(main.getString(R.string.mpay_kra_40minut_s1_tag), companionCode());

        // a ticket for a line: its number picked from the tiles of the timetable's lines
        row = tickets.listView.getAdapter().getView(1, null, tickets.listView);
        row.findViewById(R.id.tmpay_tv_buy_tag).performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        // The tiles field opens a second dialog, while asked still holds the number dialog that
        // receives the chosen line.
        asked.findViewById(R.id.krakowkrataTiles).performClick();
        GridView tiles = grid(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // a tile a line, though the timetable holds each line once per direction
        assertEquals(4, tiles.getAdapter().getCount());
        int last = tiles.getAdapter().getCount() - 1;
        tiles.getAdapter().getView(last, null, tiles).performClick();
        assertEquals("4", ((EditText) asked.findViewById(R.id.krakowkrataNrLinii)).getText().toString());
        ((android.app.AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The line number 4 goes into the code padded to "004".
        assertEquals("*00*03*01*004#", companionCode());

        // without the companion app, the dialer gets the code
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.DialtactsActivity";
        // "#" is escaped as %23 because in a tel: URI a bare "#" would begin a fragment and cut
        // the code short.
        Uri code = Uri.parse("tel:" + main.getString(R.string.mpay_kra_40minut_s1_tag).replace("#", "%23"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, code), dialer);
        // With activity checking on, only intents registered with the package manager resolve, so
        // the companion app is not found and the view falls back to the dialer.
        shadowOf(main.getApplication()).checkActivities(true);
        tickets.listView.getAdapter().getView(2, null, tickets.listView).findViewById(R.id.tmpay_tv_buy_tag).performClick();
        Intent dial = run.nextStarted(intent -> Intent.ACTION_DIAL.equals(intent.getAction()));
        assertEquals(code, dial.getData());
        // The dialer fallback also shows a toast explaining the call.
        assertEquals(main.getString(R.string.toast_call_ticket_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyTicketViewAsksItsNumberAndPadsItIntoTheCode() {
        main = run.loaded("Dębowo");
        // city id, ticket button, its number field, typed, the code handed on
        Object[][] cities = {
                {8, R.id.tm_bia_tv_21, R.id.krataNrBoczny3, "7", "*00*08*21*007#"},
                {10, R.id.tm_lod_tv_11, R.id.krataNrBoczny4, "7", "*00*10*11*0007#"},
                {14, R.id.tm_lub_tv_13, R.id.krataNrBoczny4, "12", "*00*14*13*0012#"},
                {15, R.id.tm_rad_tv_3, R.id.krataNrBoczny4, "7", "*00*15*03*0007#"},
                {21, R.id.tm_rze_tv_7, R.id.krataNrBoczny3, "7", "*00*21*07*007#"},
                {37, R.id.tm_wlc_tv_3, R.id.krataNrBoczny2, "7", "*00*37*03*07#"}};
        // Each row sets the city, builds its ticket view, taps the button and types the number;
        // the pad width depends on the row, e.g. "7" becomes "007", "0007" or "07".
        for (Object[] city : cities) {
            MainActivity.cityId = (Integer) city[0];
            // The view is built straight from the adapter for the current cityId, without
            // switching tabs.
            View tickets = main.pagerAdapter.createTicketView();
            tickets.findViewById((Integer) city[1]).performClick();
            enter((Integer) city[2], (String) city[3]);
            assertEquals(city[4], companionCode());
        }

        // Warsaw asks the kind of line too: a bus line has three digits, a tram line up to two
        MainActivity.cityId = 5;
        TicketWarszawa warsaw = (TicketWarszawa) main.pagerAdapter.createTicketView();
        warsaw.findViewById(R.id.tm_waw_tv_3).performClick();
        enter(R.id.et_biletwaw_line_number, "7");
        // A line number typed without choosing its kind is refused with a toast, and the kind
        // dialog stays open for another try.
        assertEquals(main.getString(R.string.mpay_waw_wpisz_prawidlowy_number), ShadowToast.getTextOfLatestToast());
        Dialog kinds = ShadowDialog.getLatestDialog();
        assertTrue(kinds.isShowing());
        ((android.widget.RadioGroup) kinds.findViewById(R.id.rg_biletwaw_typ)).check(R.id.rb_biletwaw_1_tramwaj);
        enter(R.id.et_biletwaw_line_number, "7");
        // With the tram kind checked, line "7" yields "*00*05*4007#".
        assertEquals("*00*05*4007#", companionCode());
    }
}
