/*
 * A vertical list of favourite routes. Construction inflates a layout picked by
 * MainActivity.appInverted, attaches a FavoritesAdapter to the RecyclerView, and shows the empty
 * placeholder when the adapter holds no items. A tap in the adapter reaches openRoute through
 * routeListener, which sends the index to the TR2 or the TR1 route planner on the main activity.
 * Nothing here watches the adapter for changes, so whoever changes its contents must call
 * updateEmptyState again.
 */
package com.jaltevik.favlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltevik.FavoritesAdapter;
import com.jaltevik.R;
import com.jaltevik.activities.MainActivity;

public class FavList extends LinearLayout {
    /**
     * Null only until initView runs; both constructors call it, so it is set once construction
     * ends.
     */
    public FavoritesAdapter adapter = null;
    public RelativeLayout emptyView;

    public FavList(Context context) {
        super(context);
        initView(context);
    }

    public final void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing this as the root attaches the inflated children to FavList itself; appInverted
        // true picks favlist, false picks favlist_dark.
        View root = inflater.inflate(MainActivity.appInverted ? R.layout.favlist : R.layout.favlist_dark, this);

        emptyView = root.findViewById(R.id.favlist_rl_empty);

        RecyclerView recyclerView = root.findViewById(R.id.favlista);

        adapter = new FavoritesAdapter();
        // The adapter reports the tapped favourite's index back through this method reference.
        adapter.routeListener = this::openRoute;

        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(adapter);

        // Makes the placeholder visible at once if the new adapter starts with zero items.
        updateEmptyState();
    }

    public void updateEmptyState() {
        // GONE, not INVISIBLE, so the hidden placeholder takes no space in the layout.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else
            emptyView.setVisibility(View.GONE);
    }

    /**
     * A favourite route goes to the route planner of the loaded timetable (TR1 or TR2), and the
     * routes tab is shown.
     */
    public void openRoute(int index) {
        MainActivity main = MainActivity.getInstance();
        // With no main activity instance the tap is ignored.
        if (main == null) {
            return;
        }
        if (main.isTr2Mode()) {
            main.getTrackList2().loadFavorite(index);
            // In TR2 mode the tab switch is done here, because loadFavorite does not do it for
            // this path.
            main.switchToTab(3);
        } else {
            // applyFavorite shows the routes tab itself
            main.getTrackList().applyFavorite(index);
        }
    }

    public FavList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
}
