/*
 * Shows the TR2 lines as a six-column grid inside an AlertDialog. It first goes through every line
 * index and keeps the first index of each distinct name. A BaseAdapter then draws one tile for
 * each kept index, with the name as the text and the index as the tag. A tap hands the tile to the
 * listener, which can read that tag, and then closes the dialog.
 */
package com.jaltevik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A dialog of tiles, one for each line of the TR2 timetable (FavoritesListModel.getAllLineName
 * holds a line once per direction; a tile shows each name once). A tile's tag is the line's first
 * index there; a tap hands the tile to the listener and closes the dialog.
 */
public class LineGridDialog {
    private static final int COLUMNS = 6;

    public void show(Context context, final LayoutInflater inflater, final View.OnClickListener listener, final FavoritesListModel model) {
        GridView grid = new GridView(context);
        grid.setNumColumns(COLUMNS);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(grid).create();
        final List<Integer> lines = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < model.getLineTotal(); i++) {
            // HashSet.add returns false for a name already seen, so names 12, 12, 5 keep indexes 0
            // and 2.
            if (names.add(model.getAllLineName(i))) {
                lines.add(i);
            }
        }
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return lines.size();
            }

            @Override
            public Object getItem(int position) {
                return model.getAllLineName(lines.get(position));
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled tile is reused as it is; its text, tag and click handler are all set
                // again below, so no earlier line stays on it.
                TextView tile = (TextView) (convertView != null ? convertView
                        : inflater.inflate(R.layout.line_grid_dialog_tile, parent, false));
                tile.setText(model.getAllLineName(lines.get(position)));
                tile.setTag(lines.get(position));
                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dialog is final and captured, so every tile's handler closes this same
                        // dialog after the listener returns.
                        listener.onClick(v);
                        dialog.dismiss();
                    }
                });
                return tile;
            }
        });
        dialog.show();
    }
}
