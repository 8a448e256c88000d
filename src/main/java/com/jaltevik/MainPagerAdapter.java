/*
 * Supplies the main screen's ViewPager with four list pages and an optional ticket page that
 * depends on the city. The first instantiateItem call inflates every page at once, adds them all
 * to the pager and keeps them in fields. Later calls only pick the stored view by position, and
 * destroyItem leaves the pages in place. getCount reads the static tabCount that the constructor
 * sets. getPageTitle draws each tab as its icon spanned over the title string.
 */
package com.jaltevik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jaltevik.activities.MainActivity;
import com.jaltevik.ticket.mpay.TicketBialystok;
import com.jaltevik.ticket.mpay.TicketKrakow;
import com.jaltevik.ticket.mpay.TicketLodz;
import com.jaltevik.ticket.mpay.TicketLublin;
import com.jaltevik.ticket.mpay.TicketRadom;
import com.jaltevik.ticket.mpay.TicketRzeszow;
import com.jaltevik.ticket.mpay.TicketWarszawa;
import com.jaltevik.ticket.mpay.TicketWloclawek;


public class MainPagerAdapter extends PagerAdapter {

    public Context context;

    /**
     * These stay null until the first instantiateItem call; a null favoriteView is what tells
     * instantiateItem the pages still need to be built.
     */
    public View favoriteView;
    public View stopsView;
    public View busView;
    public View tracksView;
    public View ticketView;

    /**
     * Static, so all adapters share it, and every constructor sets it: 5 with the ticket page
     * (index 4 of the title and icon arrays), 4 without.
     */
    public static int tabCount = 4;
    public static int [] tabTitles = { R.string.tab_title_favorite,
            R.string.tab_title_stops, R.string.tab_title_lines,
            R.string.tab_title_routes, R.string.tab_title_ticket };

    public static int[] tabIcons = { R.drawable.ic_tab_favorite,
            R.drawable.ic_tab_stop, R.drawable.ic_tab_line,
            R.drawable.ic_tab_rout, R.drawable.ic_tab_ticket };

    /**
     * Set once in the constructor; it decides both tabCount and whether instantiateItem builds the
     * ticket page.
     */
    public boolean showTickets;
    public boolean loaded = false;


    public MainPagerAdapter(Context context, boolean showTickets) {
        super();
        this.context = context;
        this.showTickets = showTickets;
        // Every new adapter sets its own tab count, whatever an earlier instance left in the shared
        // field.
        tabCount = showTickets ? 5 : 4;

        DebugLog.log("ViewPagerAdapter->","konstruktor");
    }

    @Override
    public int getCount() {
        return tabCount;
    }
    @Override
    public void destroyItem(View container, int position, Object object) {
        // Pages stay in the ViewPager once they have been created
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page views themselves as keys, so a view matches its object
        // only when they are the same instance.
        return view == object;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        DebugLog.log("ViewPagerAdapter->", "instantiateItem position: " + position);

        // Inflate and add all pages the first time a page is requested

        if (favoriteView == null) // first time
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The container is cast to ViewPager, so this adapter expects a ViewPager as its
            // container.
            ViewPager pager = (ViewPager)container;

            // Inflating with attachToRoot false takes layout params from the pager without
            // attaching the page. The addView calls then attach the pages in order: favourite,
            // stops, lines, routes.
            favoriteView = inflater.inflate(R.layout.fragment_fav_list, pager, false);
            pager.addView(favoriteView);

            stopsView = inflater.inflate(R.layout.fragment_stop_list, pager, false);
            pager.addView(stopsView);

            busView = inflater.inflate(R.layout.fragment_bus_list, pager, false);
            pager.addView(busView);

            tracksView = inflater.inflate(R.layout.fragment_track_list, pager, false);
            pager.addView(tracksView);

            if(showTickets)
            {
                // Which ticket view is built depends on the current city id; see createTicketView.
                ticketView = createTicketView();
                pager.addView(ticketView);
            }
        }

        // return the current view for the given position in the ViewPager
        switch (position) {
            case 0:
                return favoriteView;
            case 1:
                return stopsView;
            case 2:
                return busView;
            case 3:
                return tracksView;
            case 4:
                return ticketView;
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // position indexes tabIcons and tabTitles directly, so it must lie from 0 to 4, the arrays
        // holding five entries.
        Drawable image = context.getResources().getDrawable(tabIcons[position]);
        // The icon's width and height come from integer resources, because ImageSpan draws the
        // drawable at its bounds.
        image.setBounds(0, 0, context.getResources().getInteger(R.integer.tab_bar_icon_width) , context.getResources().getInteger(R.integer.tab_bar_icon_height));

        ImageSpan imageSpan = new ImageSpan(image);
        // Show the tab icon in place of the title text
        SpannableString sb = new SpannableString(context.getString(tabTitles[position]));
        // The span covers the whole title. For a six-character title it runs from 0 to 6, so the
        // icon is drawn in place of all the text.
        sb.setSpan(imageSpan, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public boolean getShowTickets() {
        return showTickets;
    }


    /**
     * Picks the ticket view from MainActivity.getCityId(). Each of the eight listed ids builds its
     * own ticket view; for example, 5 builds TicketWarszawa. Any other id returns null.
     */
    public final View createTicketView()
    {
        switch (MainActivity.getCityId()) {

            case 3: { // Krakow
                DebugLog.log("ViewPagerAdapter->", "Krakow");
                return new TicketKrakow(context);
            }
            case 5: { // Warszawa
                DebugLog.log("ViewPagerAdapter->", "Warszawa");
                return new TicketWarszawa(context);
            }
            case 8: { // Bialystok
                DebugLog.log("ViewPagerAdapter->", "Bialystok");
                return new TicketBialystok(context);
            }
            case 10: { // Lodz
                DebugLog.log("ViewPagerAdapter->", "Lodz");
                return new TicketLodz(context);
            }
            case 14: { // Lublin
                DebugLog.log("ViewPagerAdapter->", "Lublin");
                return new TicketLublin(context);
            }
            case 15: { // Radom
                DebugLog.log("ViewPagerAdapter->", "Radom");
                return new TicketRadom(context);
            }
            case 21: { // Rzeszow
                DebugLog.log("ViewPagerAdapter->", "Rzeszow");
                return new TicketRzeszow(context);
            }
            case 37: { // Wloclawek
                DebugLog.log("ViewPagerAdapter->", "Wloclawek");
                return new TicketWloclawek(context);
            }
            default: { return null; }
        }
    }

}
