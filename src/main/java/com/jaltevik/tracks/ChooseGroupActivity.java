/*
 * Lets the user pick one stop group as a route's start or finish and returns its list position to
 * the caller. onCreate uses "pick_start" only for the toolbar title. It then wires up the list and
 * fills the shared groups field from one of two sources, through loadStopGroups or loadMapGroups.
 * GroupAdapter renders that field, and a tap ends the activity with RESULT_OK and the tapped
 * position under "group".
 */
package com.jaltevik.tracks;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaltevik.FavoritesListModel;
import com.jaltevik.R;
import com.jaltevik.StopGroup;
import com.jaltevik.StopGroup2;
import com.jaltevik.ThemeHelper;
import com.jaltevik.TransitDataModel;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.trcommon.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class ChooseGroupActivity extends AppCompatActivity
{


    /**
     * Names kept in the same order as the source list, so a list position is also an index into
     * that source.
     */
    public List<String> groups;
    public ListView listView;
    public boolean pickStart = true;
    /**
     * Copies only the names from the static TransitDataModel.groups. listView must already be
     * assigned, since the new adapter is set on it here.
     */
    public final void loadMapGroups()
    {
        // Called before TransitDataModel.groups is read; its return value is not used.
        JaltevikApp.getTransitDataModel();
        List<StopGroup2> myGroups = TransitDataModel.groups;
        groups = new ArrayList<String>();
        for(int i=0;i<myGroups.size();i++)
        {
            String name = myGroups.get(i).getName();
            groups.add(name);
        }
        listView.setAdapter(new GroupAdapter());

    }
    public final void loadStopGroups()
    {
        // Same as loadMapGroups but reads the groups of the model returned by getTr2Model().
        List<StopGroup> myGroups =  JaltevikApp.getTr2Model().groups;
        groups = new ArrayList<String>();
        for(int i=0;i<myGroups.size();i++)
        {
            String name = myGroups.get(i).getName();
            groups.add(name);
        }
        listView.setAdapter(new GroupAdapter());

    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(MainActivity.appInverted ? R.layout.choose_group : R.layout.choose_group_dark);
        ThemeHelper.applyTheme(this);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // getExtras() has no null check, so the caller must send extras; a missing "pick_start"
        // counts as true.
        pickStart = extras.getBoolean("pick_start",true);

        toolbar.setTitle(pickStart ? R.string.label_track_start : R.string.label_track_finish);

        // Assigned before either load method runs, because both call setAdapter on it.
        listView = findViewById(R.id.cg_lv);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                listView.setSelection(position);
                ((CheckedTextView)view.findViewById(R.id.cgi_tv_group_name)).setChecked(true);
                // The result carries only the position; the caller has to resolve it against the
                // same list that was shown.
                setResult(RESULT_OK, new Intent().putExtra("group", position));
                finish();
            }

        });
        // The list source depends on the provider type. The favourites model uses the stop groups
        // from prefs, and any other provider uses the map groups. The "group" row refers to
        // whichever list was shown.
        if(JaltevikApp.getCityModel() instanceof FavoritesListModel)
        {
            loadStopGroups();
        }
        else
        {
            loadMapGroups();
        }


    }
    public class GroupHolder
    {
        public CheckedTextView label;
        public GroupHolder(CheckedTextView tv)
        {
            label = tv;
            try
            {
                // Any failure here, such as no MainActivity instance, is ignored and the default
                // typeface stays.
                tv.setTypeface(MainActivity.getInstance().getTypeface());
            }
            catch (Exception ex)
            {

            }
        }
    }
    public class GroupAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return ChooseGroupActivity.this.groups.size();
        }

        @Override
        public String getItem(int position)
        {
            return ChooseGroupActivity.this.groups.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            GroupHolder holder;
            // A row view is inflated once and then reused with its holder kept in the tag. The
            // text is set on every call because a reused view still shows its old row.
            if(convertView==null)
            {
                convertView = getLayoutInflater().inflate(
                        MainActivity.appInverted ? R.layout.choose_group_item : R.layout.choose_group_item_dark,
                        parent,
                        false);
                holder = new GroupHolder((CheckedTextView)convertView.findViewById(R.id.cgi_tv_group_name));
                convertView.setTag(holder);
            }
            else
            {
                holder = (GroupHolder) convertView.getTag();
            }
            holder.label.setText(UtilsCommon.formatName(getItem(position)));
            return convertView;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Home finishes the activity, and the call still goes on to the superclass.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
