package com.jaltevik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog of tiles, one for each line of the TR2 timetable (FavoritesListModel.getAllLineName).
 * A tile's tag is the line's index there; a tap hands the tile to the listener and closes the
 * dialog.
 */
public class LineGridDialog {
    private static final int COLUMNS = 6;

    public void show(Context context, final LayoutInflater inflater, final View.OnClickListener listener, final FavoritesListModel model) {
        GridView grid = new GridView(context);
        grid.setNumColumns(COLUMNS);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(grid).create();
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return model.getLineTotal();
            }

            @Override
            public Object getItem(int position) {
                return model.getAllLineName(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tile = (TextView) (convertView != null ? convertView
                        : inflater.inflate(R.layout.line_grid_dialog_tile, parent, false));
                tile.setText(model.getAllLineName(position));
                tile.setTag(Integer.valueOf(position));
                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
