package com.samsung.groupcast.musicpicker;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.samsung.groupcast.R;

/**
 * Binds the MediaStore audio rows to the picker's list, one row per song with its album, and
 * tells the picker when the rows or the checked rows change.
 */
public class MusicPickerAdapter extends SimpleCursorAdapter {

    public interface OnDataChangedListener {
        public void onDataChanged();
    }

    private OnDataChangedListener onDataChangedListener;

    public MusicPickerAdapter(Context context, String[] fromColumns, int[] viewResources) {
        super(context, R.layout.tag_music_picker_item, null, fromColumns, viewResources, 0);
    }

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        this.onDataChangedListener = listener;
    }

    public void setListView(ListView listView) {
        listView.setAdapter(this);
        // A tap checks or unchecks the row (multiple choice), which changes what Done may do.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                notifyDataChangedListener();
            }
        });
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        Cursor old = super.swapCursor(cursor);
        notifyDataChangedListener();
        return old;
    }

    private void notifyDataChangedListener() {
        if (this.onDataChangedListener != null) {
            this.onDataChangedListener.onDataChanged();
        }
    }
}
