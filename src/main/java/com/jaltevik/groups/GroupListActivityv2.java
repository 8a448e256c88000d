/*
 * A stop-group list for the TR2 data. It reads groups from JaltevikApp.getTr2Model() and opens
 * GroupNewEditActivityv2 for editing. onCreate wires the toolbar, row clicks and the floating
 * button. onResume swaps in a new GroupAdapter so the list shows the model's groups after
 * returning from the edit screen. A delete icon on each row asks for confirmation. It then deletes
 * the group in TransportDatabase, calls loadGroups on the city model and redraws the rows.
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
import com.jaltevik.StopGroup;
import com.jaltevik.ThemeHelper;
import com.jaltevik.TransportDatabase;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.views.FloatingActionButton;

import java.util.List;

public class GroupListActivityv2 extends AppCompatActivity {

    public ListView listView;
    public FloatingActionButton fabNewGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before ThemeHelper.applyTheme and the toolbar lookup can
        // use it.
        setContentView(MainActivity.appInverted ? R.layout.grouplist : R.layout.grouplist_dark);

        ThemeHelper.applyTheme(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.menu_label_stops_group);

        fabNewGroup = findViewById(R.id.group_fab_new_group);
        listView = findViewById(R.id.grouplist_list);
        // Replaced right away by the adapter made in onResume, which always runs after onCreate.
        GroupAdapter adapter = new GroupAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(GroupListActivityv2.this, GroupNewEditActivityv2.class);
                // The clicked row's StopGroup is found through getItem, and its id goes in the
                // "group_id" extra.
                intent.putExtra("group_id", ((StopGroup) parent.getItemAtPosition(position)).getId());
                startActivity(intent);
            }
        });

        fabNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting the editor without "group_id" begins a new group.
                startActivity(new Intent(GroupListActivityv2.this, GroupNewEditActivityv2.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter picks up the TR2 model's group list again on every return to the screen.
        listView.setAdapter(new GroupAdapter());
    }

    public class GroupAdapter extends BaseAdapter {
        public List<StopGroup> groups;

        public GroupAdapter() {
            // The adapter holds the model's list itself, so size and items follow that list.
            groups = JaltevikApp.getTr2Model().groups;
        }

        @Override
        public StopGroup getItem(int i) {
            return groups.get(i);
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public long getItemId(int i) {
            // The position is returned as the item id, so ids are not stable across deletions.
            return i;
        }

        @Override
        public View getView(final int i, View oldView, ViewGroup viewGroup) {
            final GroupViewHolder holder;
            View view;
            // A new row is inflated only when there is no view to recycle; a recycled row gets its
            // holder back from the tag.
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
            final StopGroup g = getItem(i);
            holder.getNameView().setText(g.getName());
            holder.getStopsView().setText(g.getStopsText());
            // Listeners are rebound on every call so that a recycled row acts on the group it now
            // shows.
            holder.getDeleteLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The larger delete area forwards its tap to the icon.
                    holder.getDeleteIcon().performClick();
                }
            });
            holder.getDeleteIcon().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog =
                            new AlertDialog.Builder(GroupListActivityv2.this)
                            .setMessage(
                                    String.format(getString(R.string.dialog_delete_group_message), g.getName()))
                            .setPositiveButton(R.string.label_Delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The group is removed by id in storage, and
                                    // notifyDataSetChanged then redraws the rows from the held
                                    // list.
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
                    // The buttons exist only once show() has run, so their colours are set
                    // afterwards.
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
                }
            });
            return view;
        }
    }

    /**
     * Caches one row's views, so getView does no lookups on recycled rows.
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
