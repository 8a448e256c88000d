/*
 * A screen of stop groups with add, edit and delete. onCreate sets up the theme, the toolbar, the
 * row-click and floating-button launches of the edit screen. onResume then installs a fresh
 * GroupAdapter, so coming back from the edit screen shows the current contents of the shared group
 * list. Each row's delete icon opens a confirm dialog. The dialog removes the group from
 * TransportDatabase, reloads the groups through the city model, then redraws the list.
 * GroupViewHolder caches a row's views in the row's tag so that recycled rows skip findViewById.
 */
package com.jaltevik.groups;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jaltevik.R;
import com.jaltevik.ThemeHelper;
import com.jaltevik.TransitDataModel;
import com.jaltevik.StopGroup2;
import com.jaltevik.TransportDatabase;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.views.FloatingActionButton;

import java.util.List;

/**
 * Lists the stop groups held in TransitDataModel.groups. Tapping a row opens GroupNewEditActivityv1
 * with that group's id; the floating button opens it with no id.
 */
public class GroupListActivityv1 extends AppCompatActivity {

    public ListView listView;
    public FloatingActionButton fabNewGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is picked before ThemeHelper.applyTheme and the toolbar lookup, because both
        // need the content view to exist.
        setContentView(MainActivity.appInverted ? R.layout.grouplist : R.layout.grouplist_dark);

        ThemeHelper.applyTheme(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.menu_label_stops_group);

        fabNewGroup = findViewById(R.id.group_fab_new_group);
        listView = findViewById(R.id.grouplist_list);
        // onResume always follows onCreate, so this first adapter is replaced almost at once; it
        // is kept so the list is never left without one.
        GroupAdapter adapter = new GroupAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(GroupListActivityv1.this, GroupNewEditActivityv1.class);
                // getItemAtPosition goes through GroupAdapter.getItem, so the row position maps
                // straight to a StopGroup2 and its id is passed as "group_id".
                intent.putExtra("group_id", ((StopGroup2) parent.getItemAtPosition(position)).getId());
                startActivity(intent);
            }
        });

        fabNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no "group_id" extra, the edit screen is opened for a new group.
                startActivity(new Intent(GroupListActivityv1.this, GroupNewEditActivityv1.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter re-reads TransitDataModel.groups each time the screen comes back, for
        // example after a group was saved.
        listView.setAdapter(new GroupAdapter());
    }

    public class GroupAdapter extends BaseAdapter {
        public List<StopGroup2> groups;

        public GroupAdapter() {
            // Keeps a reference to the shared list, not a copy, so getCount and getItem always
            // read its current contents.
            groups = TransitDataModel.groups;
        }

        @Override
        public StopGroup2 getItem(int i) {
            return groups.get(i);
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift when a group before it is deleted.
            return i;
        }

        @Override
        public View getView(final int i, View oldView, ViewGroup viewGroup) {
            final GroupViewHolder holder;
            View view;
            // A null oldView means a new row is inflated and its holder is stored in the tag.
            // Otherwise the recycled row's holder is reused.
            if (oldView == null) {
                view = getLayoutInflater().inflate(MainActivity.appInverted ? R.layout.group_list_item : R.layout.group_list_item_dark,
                        viewGroup, false);
                holder = new GroupViewHolder(view.findViewById(R.id.gli_tv_group_name),
                        view.findViewById(R.id.gli_tv_stops),
                        view.findViewById(R.id.gli_iv_delete),
                        view.findViewById(R.id.gli_rl_delete));
                view.setTag(holder);
            } else {
                view = oldView;
                holder = (GroupViewHolder) view.getTag();
            }
            final StopGroup2 g = getItem(i);
            holder.getNameView().setText(g.getName());
            holder.getStopsView().setText(g.getStopsText());
            // Listeners are set again on every bind, because a recycled row may have shown another
            // group; each closure captures g for this position.
            holder.getDeleteLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The wider delete area forwards to the icon, so both open the same dialog.
                    holder.getDeleteIcon().performClick();
                }
            });
            holder.getDeleteIcon().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog =
                            new AlertDialog.Builder(GroupListActivityv1.this)
                            .setMessage(
                                    String.format(getString(R.string.dialog_delete_group_message), g.getName()))
                            .setPositiveButton(R.string.label_Delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row is deleted in storage first, the groups are reloaded
                                    // next, and only then is the list redrawn; redrawing earlier
                                    // would still show the deleted group.
                                    TransportDatabase.getInstance(getApplicationContext()).deleteGroup(g.getId());
                                    JaltevikApp.getCityModel().loadGroups();
                                    notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.label_Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    // getButton is called after show(), since AlertDialog creates its buttons only
                    // when shown.
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
                }
            });
            return view;
        }
    }

    /**
     * Holds one row's name, stops, delete icon and delete area, found once at inflation.
     */
    public class GroupViewHolder {
        public TextView nameView;
        public TextView stopsView;
        public ImageView deleteIcon;
        public RelativeLayout deleteLayout;

        public GroupViewHolder(TextView nameView, TextView stopsView, ImageView deleteIcon, RelativeLayout deleteLayout) {
            this.nameView = nameView;
            this.stopsView = stopsView;
            this.deleteIcon = deleteIcon;
            this.deleteLayout = deleteLayout;
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getStopsView() {
            return stopsView;
        }

        public ImageView getDeleteIcon() {
            return deleteIcon;
        }

        public RelativeLayout getDeleteLayout() {
            return deleteLayout;
        }

    }
}
