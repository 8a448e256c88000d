/*
 * Lets the user create a new stop group or edit an existing one, with a name field and a list of
 * stops that each carry a minutes value. onCreate picks the mode from the "group_id" extra: -1
 * starts an empty StopGroup2, and any other id loads that group from the transit data model. Stops
 * are picked in StopChooserActivity and merged back in onActivityResult, while the row adapter
 * deletes stops and edits minutes directly on the shared group object. The modified flag, set by
 * typing, merging, deleting and retiming, decides whether leaving asks to discard, and saveGroup
 * validates the group, writes it to TransportDatabase and then reloads groups.
 */
package com.jaltevik.groups;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaltevik.ActivityHelper;
import com.jaltevik.DebugLog;
import com.jaltevik.R;
import com.jaltevik.StopGroup2;
import com.jaltevik.ThemeHelper;
import com.jaltevik.TransportDatabase;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.activities.StopChooserActivity;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.views.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;

public class GroupNewEditActivityv1 extends AppCompatActivity {

    // codes
    private static final int requestCodeStopChooser = 20;
    /**
     * Extra key used both to send the current stop names to the chooser and to read the chosen
     * names back, so both sides of the exchange depend on this one string.
     */
    private static final String groupStopsArrayKey = "group_stops_names";
    private static final String LogTag = "GroupNewEditActivityv1->";

    public FloatingActionButton addStopButton;
    public EditText nameInput;
    public TextView emptyLabel;
    public ListView stopList;

    /**
     * editMode is true only when a real group id arrived. modified starts false and is set by name
     * edits, chooser results, deletions and time changes.
     */
    public boolean editMode = false, modified = false;
    /**
     * -1 is the sentinel for "new group"; any other value is the database id of the group being
     * edited.
     */
    public int groupDbId = -1;
    /**
     * Holds two parallel lists, stopNames and stopMinutes, where index i of one belongs to index i
     * of the other. Every add, remove or reorder must touch both lists.
     */
    public StopGroup2 group;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The appInverted flag selects the layout: true uses group_add_new and false uses
        // group_add_new_dark. Rows in getView follow the same rule.
        setContentView(MainActivity.appInverted ?
                R.layout.group_add_new :
                R.layout.group_add_new_dark);

        ThemeHelper.applyTheme(this);

        // window setup
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);

        // widgets
        addStopButton = findViewById(R.id.group_fab_new_group);
        nameInput = findViewById(R.id.gan_et_name);
        emptyLabel = findViewById(R.id.gan_tv_label_empty_group);
        stopList = findViewById(R.id.grouplist_list);

        // listeners
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the text counts as an edit, including the programmatic setText in
                // edit mode. That is why onCreate resets modified afterwards.
                modified = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        addStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(GroupNewEditActivityv1.this, StopChooserActivity.class);
                // Sends the names already in the group so the chooser can work with the current
                // selection. The result comes back through onActivityResult.
                i.putExtra("multimode", true);
                i.putStringArrayListExtra(groupStopsArrayKey, group.stopNames);
                startActivityForResult(i, requestCodeStopChooser);
            }
        });

        // recognize if new or edit mode
        DebugLog.log(LogTag, "onCreate before getExtras");
        // getExtras() returns null when the intent carries no extras, so the call throws. The
        // catch turns that case into the new-group sentinel -1.
        try {
            groupDbId = getIntent().getExtras().getInt("group_id",-1);
        } catch (Exception e) {
            groupDbId = -1;
        }
        DebugLog.log(LogTag, "onCreate after getExtras groupDbId=" + groupDbId);
        if (groupDbId == -1) {
            // means new group is created
            group = new StopGroup2("", -1);
            toolbar.setTitle(R.string.menu_group_label_add);
            editMode = false;
        } else {
            // edit mode
            toolbar.setTitle(R.string.menu_groups_label_edit);
            editMode = true;
            // The name is filled in from the loaded group before the watcher matters. The reset of
            // modified on the next lines undoes the true that setText causes.
            group = StopGroup2.copyOf(JaltevikApp.getTransitDataModel().findGroup(groupDbId));
            nameInput.setText(group.getName());
            modified = false;

            // Only edit mode gets an adapter here; a new group has no list adapter until the first
            // chooser result arrives.
            stopList.setAdapter(new GroupStopAdapter());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options_dialog, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The save item closes the screen only when saveGroup returns true. On a failed validation
        // the toast explains why and the screen stays open.
        switch (id) {
            case android.R.id.home:
                confirmExit();
                break;
            case R.id.action_dialog_save:
                if (saveGroup())
                    ActivityHelper.close(GroupNewEditActivityv1.this);
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume, so the empty label below already
        // reflects stops merged from the chooser.
        hideSoftInput();


        // Shows the empty-group label only when there are no stops, for example after a new group
        // opens with zero stops.
        if (group.stopNames.size() > 0)
            emptyLabel.setVisibility(View.GONE);
        else
            emptyLabel.setVisibility(View.VISIBLE);

    }

    @Override
    public void onBackPressed() {

        // Routes the system back button through the same discard check as the toolbar's up arrow.
        confirmExit();
    }

    /**
     * Asks before leaving if the name was typed into or a stop was chosen, deleted or retimed. It also
     * asks for a new group whose name has any non-blank text.
     */
    public final void confirmExit() {
        if (modified)
            showDiscardDialog();
        else {
            // With nothing modified, only a new group with a non-blank typed name needs the
            // dialog. Edit mode closes at once because the unchanged group matches what is stored.
            if (!editMode)
                if (nameInput.getText().toString().trim().length() > 0)
                    showDiscardDialog();
                else
                    ActivityHelper.close(GroupNewEditActivityv1.this);
            else
                ActivityHelper.close(GroupNewEditActivityv1.this);
        }
    }

    /**
     * Uses the name field's window token, so this hides the keyboard for the whole window
     * whichever field opened it. It runs on resume and when the minutes dialog closes.
     */
    public final void hideSoftInput() {
        ((InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
                (nameInput.getWindowToken(), 0);
    }

    public final boolean hasGroupName() {
        // saveGroup passes a trimmed name, so a name made only of spaces becomes empty here and is
        // rejected.
        if (group.getName() == null || group.getName().length() <= 0)
            return false;
        else
            return true;
    }

    public final boolean saveGroup() {

        TransportDatabase db = TransportDatabase.getInstance(getApplicationContext());
        // The name is trimmed before every check, so "  Home " is compared and stored as "Home".
        String groupName = nameInput.getText().toString().trim();

        if (editMode) {
            // The duplicate check runs only when the name differs from the loaded one, so saving
            // under an unchanged name never conflicts with the group itself. Renaming "Home" to
            // "Work" while "Work" exists in the current city shows a toast and returns false.
            if (!groupName.equals(group.getName())) {
                if (db.countGroupsByName(groupName, MainActivity.getCityId()) > 0) {
                    Toast.makeText(this, R.string.toast_group_name_already_exist, Toast.LENGTH_LONG).show();
                    return false;
                }
                // An empty name that differs from the stored one is caught here. An unchanged name
                // never reaches this check.
                if (groupName.length() < 1) {
                    Toast.makeText(this, R.string.toast_group_empty_name, Toast.LENGTH_LONG).show();
                    return false;
                }
                group.setName(groupName);
            }

            if (group.stopNames.size() <= 0) {
                Toast.makeText(this, R.string.toast_group_empty_stops, Toast.LENGTH_LONG).show();
                return false;
            }

            // Stored stops are deleted and then inserted again from the lists, so the saved order
            // and minutes match what is shown. For example, three stops mean three insertGroupElement
            // calls.
            db.renameGroup(group.getName(), group.getId());
            db.deleteGroupElements(groupDbId);
            for (int i = 0; i < group.stopNames.size(); i++)
                db.insertGroupElement(group.stopNames.get(i), group.getId(), group.stopMinutes.get(i));
        } else {
            // new group creation
            group.setName(groupName);

            // no group name
            if (!hasGroupName()) {
                Toast.makeText(this, R.string.toast_group_empty_name, Toast.LENGTH_LONG).show();
                return false;
            }
            // group exists
            if (db.countGroupsByName(group.getName(), MainActivity.getCityId()) > 0) {
                Toast.makeText(this, R.string.toast_group_name_already_exist, Toast.LENGTH_LONG).show();
                return false;
            }
            // zero stops selected
            if (group.stopNames.size() <= 0) {
                Toast.makeText(this, R.string.toast_group_empty_stops, Toast.LENGTH_LONG).show();
                return false;
            }

            // insertGroup's return value becomes the group id, and every element inserted below is
            // linked to that id.
            group.setId(db.insertGroup(group.getName(), MainActivity.getCityId()));
            for (int i = 0; i < group.stopNames.size(); i++)
                db.insertGroupElement(group.stopNames.get(i), group.getId(), group.stopMinutes.get(i));
        }

        // Reloads groups so other screens see the saved data. It runs only after a successful
        // save.
        JaltevikApp.getTransitDataModel().loadGroups();
        return true;
    }

    public final void showDiscardDialog() {
        // The negative button only dismisses and leaves the editor open. The positive button
        // closes the activity and drops the unsaved changes.
        AlertDialog d = new AlertDialog.Builder(this)
                .setMessage(R.string.track_options_discard)
                .setNegativeButton(R.string.label_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.label_Discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityHelper.close(GroupNewEditActivityv1.this);
                    }
                }).show();

        // AlertDialog creates its buttons during show(), so the colors can only be applied after
        // show() has returned.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().
                getColor(R.color.material_darek_glowny1_blekitny));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().
                getColor(R.color.material_darek_glowny1_blekitny));
    }

    // activity result ***
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.log(LogTag, "onActivityResult requestCode=" + requestCode +
        " resultCode=" + resultCode);

        // This branch runs only when resultCode equals 20; requestCode is used only for the log
        // line.
        if (resultCode == requestCodeStopChooser) {

            String[] stopNames = data.getStringArrayExtra(groupStopsArrayKey);
            HashSet<String> stopNameSet = new HashSet<String>();
            ArrayList<StopEntry> entries = new ArrayList<StopEntry>();

            // The set removes duplicate names from the chooser and gives fast lookups for the
            // merge below.
            for (int i = 0 ; i < stopNames.length; i++)
                stopNameSet.add(stopNames[i]);

            // Keeps existing stops that are still chosen, in their old order and with their
            // minutes. With the group A:5, B:3, C:7 and the chooser returning C, D, A, entries
            // becomes A:5, C:7 and B is dropped.
            for (int i = 0; i < group.stopNames.size(); i++) {
                if (stopNameSet.contains(group.stopNames.get(i))) {
                    entries.add(new StopEntry(group.stopNames.get(i), group.stopMinutes.get(i)));
                }
            }

            // Both parallel lists are cleared together and rebuilt from entries, so names and
            // minutes stay aligned.
            group.stopNames.clear();
            group.stopMinutes.clear();

            for (int i = 0; i < entries.size(); i++)
                group.addElement(entries.get(i).getName(),
                        entries.get(i).getMinutes());

            // Appends stops that were chosen but not yet in the group. In the example, D is added
            // after A and C. When several stops are new, HashSet iteration decides their order.
            for (String s : stopNameSet) {
                if (!group.containsStop(s))
                    group.addStop(s);
            }
            DebugLog.log(LogTag, "cos");
            modified = true;
            // A new group gets its adapter here on the first result. Later results only refresh
            // the existing adapter.
            if (stopList.getAdapter() == null)
                stopList.setAdapter(new GroupStopAdapter());
            else
                ((GroupStopAdapter) stopList.getAdapter()).notifyDataSetChanged();
        }
    }

    public class GroupStopAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, because stops have no ids of their own in this
            // list.
            return position;
        }

        @Override
        public int getCount() {
            return group.stopNames.size();
        }

        @Override
        public String getItem(int position) {
            return group.stopNames.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The holder is created once per inflated row and kept as the view's tag, so recycled
            // rows skip the findViewById calls.
            final StopViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().
                        inflate(MainActivity.appInverted ?
                                R.layout.group_add_edit_item :
                                R.layout.group_add_edit_item_dark,
                                parent,
                                false);

                holder = new StopViewHolder(convertView.findViewById(R.id.gaeli_tv_group_name),
                        convertView.findViewById(R.id.gaeli_rl_delete),
                        convertView.findViewById(R.id.gaeli_iv_delete),
                        convertView.findViewById(R.id.gaeli_ll_time),
                        convertView.findViewById(R.id.gaeli_tv_time));

                convertView.setTag(holder);
            } else
                holder = (StopViewHolder) convertView.getTag();

            holder.getNameView().setText(UtilsCommon.formatName(getItem(position)));

            // Listeners are set again on every bind because a recycled row now shows a different
            // position. A tap on the larger container is forwarded to the icon, so both open the
            // same dialog.
            holder.getDeleteContainer().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.getDeleteIcon().performClick();
                }
            });
            holder.getDeleteIcon().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        AlertDialog dialog = new AlertDialog.Builder(GroupNewEditActivityv1.this)
                                .setMessage(String.format(
                                    getString(R.string.dialog_delete_group_stop_message),
                                    UtilsCommon.formatName(getItem(position))))
                                .setPositiveButton(R.string.label_Delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes the same index from both lists to keep them
                                        // aligned. notifyDataSetChanged then rebinds the rows so
                                        // later positions shift down by one.
                                        group.stopNames.remove(position);
                                        group.stopMinutes.remove(position);
                                        notifyDataSetChanged();
                                        dialog.dismiss();
                                        modified = true;
                                    }
                                })
                                .setNegativeButton(R.string.label_Cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().
                                getColor(R.color.material_darek_glowny1_blekitny));
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().
                                getColor(R.color.material_darek_glowny1_blekitny));
                }
            });
            // The minutes value for this row is formatted into the label_group_min pattern.
            holder.getTimeView().setText(String.format(
                    getString(R.string.label_group_min),
                    group.stopMinutes.get(position)));

            holder.getTimeContainer().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final View numberPickerView = getLayoutInflater().inflate(R.layout.dialog_edittext,
                            null, false);
                    final EditText text = numberPickerView.findViewById(R.id.dialog_et);
                    // The editor starts with the current minutes for this stop.
                    text.setText(String.valueOf(group.stopMinutes.get(position)));

                    AlertDialog dialog = new AlertDialog.Builder(GroupNewEditActivityv1.this)
                            .setTitle(R.string.label_group_time_to_stop_dialog)
                            .setView(numberPickerView)
                            .setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int number;
                                // Any text that Integer.valueOf accepts is stored. Blank text,
                                // letters or a number past the int range such as 99999999999
                                // throws NumberFormatException.
                                try {
                                    number = Integer.valueOf(text.getText().toString().trim());
                                } catch (NumberFormatException e) {
                                    // empty or non-numeric input leaves the time unchanged
                                    return;
                                }
                                // Only this row's minutes and label are updated, so the adapter is
                                // not notified.
                                group.stopMinutes.set(position, number);
                                holder.getTimeView().setText(String.format(getString(R.string.label_group_min),
                                        number));
                                modified = true;
                            }
                        })
                        .setNegativeButton(R.string.label_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Runs on every way out of the dialog (OK, Cancel or outside tap),
                                // so the keyboard opened for the number field is always hidden.
                                hideSoftInput();
                            }
                        }).show();

                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().
                            getColor(R.color.material_darek_glowny1_blekitny));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().
                            getColor(R.color.material_darek_glowny1_blekitny));



                }
            });

            return convertView;
        }
    } // end adapter

    /**
     * Caches the five child views of one row: the name, the delete container and icon, and the
     * time container and label.
     */
    public class StopViewHolder {
        public TextView nameView;
        public RelativeLayout deleteContainer;
        public ImageView deleteIcon;
        public LinearLayout timeContainer;
        public TextView timeView;

        public StopViewHolder(TextView nameView,
                              RelativeLayout deleteContainer,
                              ImageView deleteIcon,
                              LinearLayout timeContainer,
                              TextView timeView) {
            this.nameView = nameView;
            this.deleteContainer = deleteContainer;
            this.deleteIcon = deleteIcon;
            this.timeContainer = timeContainer;
            this.timeView = timeView;
        }

        public LinearLayout getTimeContainer() {
            return timeContainer;
        }

        public TextView getNameView() {
            return nameView;
        }

        public ImageView getDeleteIcon() {
            return deleteIcon;
        }

        public RelativeLayout getDeleteContainer() {
            return deleteContainer;
        }

        public TextView getTimeView() {
            return timeView;
        }
    }
    /**
     * Pairs a stop name with its minutes while onActivityResult rebuilds the group, so each value
     * stays with its stop when the parallel lists are cleared.
     */
    public class StopEntry {
        public String name;
        public int minutes;

        public StopEntry (String name, int minutes) {
            this.name = name;
            this.minutes = minutes;
        }

        public String getName() {
            return name;
        }

        public int getMinutes() {
            return minutes;
        }
    } // end class

}
