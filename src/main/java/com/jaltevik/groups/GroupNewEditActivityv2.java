/*
 * Lets the user create a new stop group or edit an existing one: a name plus an ordered list of
 * stops, each with a minutes value. onCreate reads the group_id extra and either starts an empty
 * StopGroup or builds the working group from the model's stored one. The floating button opens the
 * stop chooser, and onActivityResult merges its selection back into the group's parallel stopIds
 * and stopMinutes lists, which StopsAdapter shows and edits in place. The changed flag is set by
 * name edits, chooser results, deletions and time edits, and it decides whether leaving asks to
 * discard. Saving checks the name and the stop list, writes them through TransportDatabase and
 * reloads the model's groups.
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

import com.jaltevik.R;
import com.jaltevik.ActivityHelper;
import com.jaltevik.DebugLog;
import com.jaltevik.StopGroup;
import com.jaltevik.ThemeHelper;
import com.jaltevik.TransportDatabase;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.activities.StopChooserActivity2;
import com.jaltevik.views.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Activity for creating or editing a stop group.
 */

public class GroupNewEditActivityv2 extends AppCompatActivity {
    /**
     * Working group the screen edits; stopIds and stopMinutes are parallel lists, and the code
     * here keeps them in step by touching both at the same index.
     */
    public StopGroup group;
    /**
     * Database id from the group_id extra, or -1 for a new group; in edit mode it also selects the
     * element rows that deleteGroupElements clears.
     */
    public int groupId=-1;
    public boolean editing=false; //indicates adding of editing mode
    public ListView listView;
    public FloatingActionButton fab;
    public EditText nameEdit;
    /**
     * Unsaved-edit flag read by handleExit; it is set by typing in the name, chooser results, stop
     * deletion and time edits.
     */
    public boolean changed = false;
    public TextView emptyLabel;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout variant follows MainActivity.appInverted; the row layouts in StopsAdapter use
        // the same switch.
        setContentView(MainActivity.appInverted?R.layout.group_add_new:R.layout.group_add_new_dark);
        ThemeHelper.applyTheme(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //to make up arrow
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        fab = findViewById(R.id.group_fab_new_group);
        nameEdit=findViewById(R.id.gan_et_name);
        emptyLabel=findViewById(R.id.gan_tv_label_empty_group);
        listView=findViewById(R.id.grouplist_list);
        // This listener is registered before the name is filled in for editing; changed is
        // cleared again after that setText.
        nameEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count){
                changed = true;
            }
        });
        fab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current stop ids so the chooser can start from them; the reply is
                // handled in onActivityResult, which tests for a result code of 20.
                Intent intent = new Intent(GroupNewEditActivityv2.this, StopChooserActivity2.class);
                intent.putExtra("multimode",true);
                intent.putIntegerArrayListExtra("group_stops_ids", group.stopIds);
                startActivityForResult(intent, 20);
            }
        });
        DebugLog.log("GroupNewEditActivityv2->","onCreate before getExtras");
            try{
                // getExtras() returns null when the intent has no extras, so the catch turns that
                // case into new-group mode instead of a crash.
                groupId = getIntent().getExtras().getInt("group_id",-1);
            } catch (Exception e) {groupId=-1;}

        DebugLog.log("GroupNewEditActivityv2->","onCreate after getExtras groupDbId=" + groupId);
        // New mode starts with an empty, unnamed group with id -1 and sets no adapter yet;
        // onActivityResult attaches one after the first chooser result.
        if (groupId == -1) {
            group = new StopGroup("",-1,JaltevikApp.getTr2Model());
            toolbar.setTitle(R.string.menu_group_label_add);
            editing=false;
        } else {
            toolbar.setTitle(R.string.menu_groups_label_edit);
            editing=true;
            group = StopGroup.create(JaltevikApp.getTr2Model().findGroupById(groupId));
            nameEdit.setText(group.getName());
            changed = false;
            StopsAdapter adapter = new StopsAdapter();
            listView.setAdapter(adapter);
        }
    }

    /**
     * True only for a non-null, non-empty name; saveGroup stores the trimmed text first, so a name
     * of only spaces counts as empty.
     */
    public final boolean hasGroupName() {
        return group.getName() != null && group.getName().length() > 0;
    }

    /**
     * Checks and writes the group, returning true only on success. Each failure shows a toast and
     * returns false before anything is written to the database, so the caller keeps the screen
     * open.
     */
    public final boolean saveGroup(){
        TransportDatabase database = TransportDatabase.getInstance(getApplicationContext());
        String tempName = nameEdit.getText().toString().trim();
        if (editing){
            // The name checks run only when the trimmed text differs from the stored name, so an
            // unchanged name is not counted as its own duplicate; duplicates are counted within
            // MainActivity.getCityId().
            if (!tempName.equals(group.getName())){
                if (database.countGroupsByName(tempName, MainActivity.getCityId()) > 0){
                    Toast.makeText(this, R.string.toast_group_name_already_exist, Toast.LENGTH_LONG).show();
                    return false;
                }
                if (tempName.length()<1){
                    Toast.makeText(this, R.string.toast_group_empty_name, Toast.LENGTH_LONG).show();
                    return false;
                }
                group.setName(tempName);
            }
            // Stops are rewritten as a whole: the name is updated, every element row for groupId
            // is deleted, and then each stop is inserted in list order with the minutes at the
            // same index. Example: stopIds [4, 9] and stopMinutes [2, 5] give rows (4, 2) then (9,
            // 5).
            if (group.stopIds.size() > 0) {
                database.renameGroup(group.getName(), group.getId());
                database.deleteGroupElements(groupId);
                for (int i=0;i<group.stopIds.size();i++) database.insertGroupElementV2(group.stopIds.get(i),group.getId(),group.stopMinutes.get(i));
            } else {
                Toast.makeText(this, R.string.toast_group_empty_stops, Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            // New mode stores the trimmed name on the group before hasGroupName tests it; the
            // checks run in the order empty name, duplicate name, empty stop list.
            group.setName(tempName);
            if (hasGroupName()) {
                if (database.countGroupsByName(group.getName(), MainActivity.getCityId()) > 0) {
                    Toast.makeText(this, R.string.toast_group_name_already_exist, Toast.LENGTH_LONG).show();
                    return false;
                }
                if (group.stopIds.size() > 0) {
                    // The id returned by insertGroup becomes the group id that keys every element
                    // row below, so it must be set before the loop.
                    group.setId(database.insertGroup(group.getName(), MainActivity.getCityId()));
                    for (int i=0;i<group.stopIds.size();i++) database.insertGroupElementV2(group.stopIds.get(i),group.getId(),group.stopMinutes.get(i));
                } else {
                    Toast.makeText(this, R.string.toast_group_empty_stops, Toast.LENGTH_LONG).show();
                    return false;
                }
            } else {
                Toast.makeText(this, R.string.toast_group_empty_name, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        // Reloads the model's group list from the database after any successful write.
        JaltevikApp.getTr2Model().loadGroups();
        return true;
    }

    @Override
    public void onBackPressed() {
        handleExit();
    }

    /**
     * Cancel only dismisses the dialog; Discard closes the activity without saving.
     */
    public final void showDiscardDialog() {
        AlertDialog dialog = new AlertDialog.Builder(GroupNewEditActivityv2.this)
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
                        ActivityHelper.close(GroupNewEditActivityv2.this);
                    }
                }).show();
        // getButton returns the buttons only once the dialog has been shown, so the colouring has
        // to come after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
    }

    /**
     * Asks before leaving when changed is set. In new mode a non-blank typed name also brings up
     * the prompt even if changed is false; otherwise the activity closes directly.
     */
    public final void handleExit(){
        if (changed){
            showDiscardDialog();
        } else
            if (!editing){
                String name = nameEdit.getText().toString().trim();
                if ((name.length() > 0)) {
                    showDiscardDialog();
                }
                else
                    ActivityHelper.close(this);
            } else ActivityHelper.close(this);
    }

    /**
     * The up arrow goes through the same exit check as Back. Save closes the activity only when
     * saveGroup returns true; otherwise the screen stays open with the toast that saveGroup
     * showed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                handleExit();
                break;
            case R.id.action_dialog_save:
                    if (saveGroup()) ActivityHelper.close(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options_dialog, menu);
        return true;
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
    }

    /**
     * Android calls onActivityResult before onResume when returning from the chooser, so the empty
     * label here already reflects the merged stop list.
     */
    public void onResume(){
        super.onResume();
        hideKeyboard();
        if (group.stopIds.size()>0)
            emptyLabel.setVisibility(View.GONE);
        else emptyLabel.setVisibility(View.VISIBLE);
    }


    /**
     * Merges the chooser's selection into the group while keeping minutes already set. Stops still
     * selected keep their old order and minutes, deselected stops are dropped, and newly selected
     * stops are appended with the default time in HashSet iteration order. Example: old stops 5 (3
     * min) and 7 (4 min) with chosen {7, 9} give 7 (4 min), then 9 with the default time.
     */
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.log("GroupNewEditActivityv2->","onActivityResult requestCode="+requestCode + " resultCode="+resultCode);
        // Only a result code of 20 is handled; the request code is logged but not checked.
        if (resultCode == 20){
            int[] chosenIds = data.getIntArrayExtra("group_stops_ids");
            HashSet<Integer> selectedSet = new HashSet<>();
            ArrayList<GroupStop> tempGroupStops = new ArrayList<>();
            // The set gives fast membership checks and drops duplicate ids sent by the chooser.
            for (int i=0;i<chosenIds.length;i++) selectedSet.add(chosenIds[i]);
            //get old stops with old time
            for (int i=0;i<group.stopIds.size();i++){
                if (selectedSet.contains(group.stopIds.get(i)))
                    tempGroupStops.add(new GroupStop(group.stopIds.get(i),group.stopMinutes.get(i)));
            }
            // Both parallel lists are emptied together before refilling so their indexes stay
            // aligned.
            group.stopIds.clear();
            group.stopMinutes.clear();
            //copy old stops with old time
            for (int i=0;i<tempGroupStops.size();i++)
                group.addStop(GroupStop.getStopId(tempGroupStops.get(i)), GroupStop.getMinutes(tempGroupStops.get(i)));
            //fill rest stops with default time
            if (!selectedSet.isEmpty()){
                // containsStop skips the ids just restored, so only newly chosen stops get the
                // default time.
                for (Integer i : selectedSet)
                    if (!group.containsStop(i))
                        group.addStopWithDefaultTime(i);
            }
            DebugLog.log("GroupNewEditActivityv2->","cos");
            changed = true;
            // The adapter is created lazily because new-group mode starts without one.
            if (listView.getAdapter() == null)
                listView.setAdapter(new StopsAdapter());
            else ((StopsAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Id-and-minutes pair that onActivityResult uses to hold the kept stops while the group's
     * lists are cleared.
     */
    public class GroupStop{
        public int stopId, minutes;
        public GroupStop(int stopId, int minutes){
            this.stopId = stopId;
            this.minutes = minutes;
        }
        public static int getStopId(GroupStop groupStop){
            return groupStop.stopId;
        }
        public static int getMinutes(GroupStop groupStop){
            return groupStop.minutes;
        }
    }

    /**
     * Reads group.stopIds and stopMinutes directly, so any change to those lists must be followed
     * by notifyDataSetChanged or a direct update of the row's view.
     */
    public class StopsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return group.stopIds.size();
        }

        @Override
        public Integer getItem(int position) {
            return group.stopIds.get(position);
        }

        /**
         * The position doubles as the item id, so ids shift when a stop above is removed.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is passed in; otherwise it reuses the
         * ViewHolder stored in the tag. All listeners are set again on every bind because they
         * capture position and viewHolder, which change when a row is recycled.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(MainActivity.appInverted?R.layout.group_add_edit_item:R.layout.group_add_edit_item_dark, parent, false);
                viewHolder = new ViewHolder(
                        convertView.findViewById(R.id.gaeli_tv_group_name),
                        convertView.findViewById(R.id.gaeli_rl_delete),
                        convertView.findViewById(R.id.gaeli_iv_delete),
                        convertView.findViewById(R.id.gaeli_ll_time),
                        convertView.findViewById(R.id.gaeli_tv_time)
                );
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ViewHolder.getNameView(viewHolder).setText(group.getStopName(position));
            // A tap anywhere in the delete area is forwarded to the icon, so both open the same
            // confirmation.
            ViewHolder.getDeleteLayout(viewHolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder.getDeleteIcon(viewHolder).performClick();
                }
            });

            ViewHolder.getDeleteIcon(viewHolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialog = new AlertDialog.Builder(GroupNewEditActivityv2.this)
                            .setMessage(String.format(getString(R.string.dialog_delete_group_stop_message), group.getStopName(position)))
                            .setPositiveButton(R.string.label_Delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // position is an int, so the index overload of remove is used
                                    // rather than removal by value; removing at that index from
                                    // both lists keeps them paired.
                                    group.stopIds.remove(position);
                                    group.stopMinutes.remove(position); //delete stop minutes
                                    notifyDataSetChanged();
                                    dialog.dismiss();
                                    changed = true;
                                }
                            })
                            .setNegativeButton(R.string.label_Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
                }
            });
            ViewHolder.getTimeView(viewHolder).setText(String.format(getString(R.string.label_group_min),group.stopMinutes.get(position)));
            ViewHolder.getTimeLayout(viewHolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_edittext, null, false);
                    final EditText input = dialogView.findViewById(R.id.dialog_et);
                    // Pre-fills the current minutes so the user edits the existing value.
                    input.setText(String.valueOf(group.stopMinutes.get(position)));
                    AlertDialog dialog = new AlertDialog.Builder(GroupNewEditActivityv2.this)
                            .setTitle(R.string.label_group_time_to_stop_dialog)
                            .setView(dialogView)
                            .setPositiveButton(R.string.label_OK,new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which){
                                    int tempMinutes;
                                    try {
                                        tempMinutes = Integer.valueOf(input.getText().toString().trim());
                                    } catch (NumberFormatException e) {
                                        // empty or non-numeric input keeps the old time
                                        return;
                                    }
                                    // Stores the parsed value and updates this row's label
                                    // directly instead of notifying the adapter.
                                    group.stopMinutes.set(position, tempMinutes);
                                    ViewHolder.getTimeView(viewHolder).setText(String.format(getString(R.string.label_group_min),tempMinutes));
                                    changed = true;
                                }
                            })
                            .setNegativeButton(R.string.label_Cancel,new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which){
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The dismiss listener runs after OK, Cancel or back alike, so
                                    // the keyboard opened for the number field is hidden in every
                                    // case.
                                    GroupNewEditActivityv2.hideKeyboardOf(GroupNewEditActivityv2.this);
                                }
                            })
                            .show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
                }
            });
            return convertView;
        }
    }

    /**
     * Caches a row's five child views so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView nameView;
        public RelativeLayout deleteLayout;
        public ImageView deleteIcon;
        public LinearLayout timeLayout;
        public TextView timeView;

        public ViewHolder(TextView nameView, RelativeLayout deleteLayout, ImageView deleteIcon, LinearLayout timeLayout, TextView timeView) {
            this.nameView = nameView;
            this.deleteLayout = deleteLayout;
            this.deleteIcon = deleteIcon;
            this.timeLayout = timeLayout;
            this.timeView = timeView;
        }
        public static LinearLayout getTimeLayout(ViewHolder holder){
            return holder.timeLayout;
        }
        public static TextView getNameView(ViewHolder holder){
            return holder.nameView;
        }
        public static ImageView getDeleteIcon(ViewHolder holder){
            return holder.deleteIcon;
        }
        public static RelativeLayout getDeleteLayout(ViewHolder holder){
            return holder.deleteLayout;
        }
        public static TextView getTimeView(ViewHolder holder){
            return holder.timeView;
        }
    }
    public static void hideKeyboardOf(GroupNewEditActivityv2 activity){
        activity.hideKeyboard();
    }
    /**
     * Assigns the flag on the given activity and returns the value it assigned.
     */
    public static boolean setChanged(GroupNewEditActivityv2 activity, boolean changed){
        return activity.changed = changed;
    }
    public static StopGroup getGroup(GroupNewEditActivityv2 activity){
        return activity.group;
    }

}
