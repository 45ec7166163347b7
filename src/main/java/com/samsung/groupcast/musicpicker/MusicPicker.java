/*
 * Lets the user tick music tracks from external storage and returns their file paths. A
 * CursorLoader queries the media store, and its cursor feeds a MusicPickerAdapter behind a
 * multiple-choice ListView. An observer registered between onStart and onStop swaps the list for a
 * blank view while the adapter is empty. The adapter's data-changed listener keeps Done enabled
 * only while something is checked.
 */
package com.samsung.groupcast.musicpicker;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.App;
import com.samsung.groupcast.utility.AppLog;
import com.samsung.groupcast.utility.LogTag;

import java.util.ArrayList;

public class MusicPicker extends Activity implements LoaderManager.LoaderCallbacks {
    public static final String TAG = LogTag.forClass(MusicPicker.class);

    private static final int AUDIO_LOADER_ID = 9001;

    private static final Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    private View blankView;
    private ListView listView;
    private MusicPickerAdapter adapter;
    private DataSetObserver observer;
    /**
     * Options menu captured in onCreateOptionsMenu; it stays null until then, which is why
     * updateDoneMenuItem checks it.
     */
    private Menu menu;

    @Override
    public void onLoadFinished(Loader loader, Object arg1) {
        Cursor cursor = (Cursor)arg1;
        this.adapter.swapCursor(cursor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.info(TAG, "[onCreate] version:" + App.getVersionName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_music_picker);
        this.getActionBar().setDisplayShowTitleEnabled(false);
        this.getActionBar().setHomeButtonEnabled(true);
        this.blankView = (View)this.findViewById(R.id.music_picker_blank_screen);
        this.listView = (ListView)this.findViewById(R.id.music_list_view);
        // Multiple choice lets several rows be checked; the Done handler reads
        // getCheckedItemPositions to collect them.
        this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        this.getLoaderManager().initLoader(AUDIO_LOADER_ID, null, this);
        String[] fromColumns = new String[] {
                "title", "album"
        };
        int[] viewResources = new int[] {
                R.id.music_picker_song, R.id.music_picker_album
        };
        this.adapter = new MusicPickerAdapter(this, fromColumns, viewResources);
        this.adapter.setOnDataChangedListener(new MusicPickerAdapter.OnDataChangedListener() {
            @Override
            public final void onDataChanged() {
                MusicPicker.this.updateDoneMenuItem();
            }
        });
        this.adapter.setListView(this.listView);
        // Created here but only registered in onStart, so empty-view updates run only while the
        // activity is started.
        this.observer = this.new MusicDataSetObserver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateDoneMenuItem();
        this.adapter.registerDataSetObserver(this.observer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.adapter.unregisterDataSetObserver(this.observer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.tag_music_picker, menu);
        this.menu = menu;
        updateDoneMenuItem();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.music_picker_cancel:
                this.setResult(0);
                this.finish();
                return true;
            case R.id.music_picker_done:
                // With at least one row checked, the loop walks every list position and reads the
                // _data column from the Cursor returned by getItem for each checked one, so the
                // returned paths follow list order.
                if (this.listView.getCheckedItemCount() > 0) {
                    ArrayList<String> selections = new ArrayList<String>();
                    SparseBooleanArray checked = this.listView.getCheckedItemPositions();

                    for (int cursor = 0; cursor < this.listView.getCount(); ++cursor) {
                        if (checked.get(cursor)) {
                            Cursor path = (Cursor) this.adapter.getItem(cursor);
                            int dataIndex = path.getColumnIndex("_data");
                            String pathStr = path.getString(dataIndex);
                            selections.add(pathStr);
                        }
                    }

                    intent = new Intent();
                    intent.putStringArrayListExtra("groupcast.selected_audio_files", selections);
                    // -1 is RESULT_OK; the caller reads the paths from the
                    // groupcast.selected_audio_files extra.
                    this.setResult(-1, intent);
                    this.finish();
                } else {
                    // Done with nothing checked behaves like Cancel: result 0 (RESULT_CANCELED)
                    // and no extra.
                    this.setResult(0);
                    this.finish();
                }

                return true;
            case android.R.id.home:
                this.setResult(0);
                this.finish();
                return true;
            default:
                result = super.onOptionsItemSelected(item);
                return result;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        String selection = "is_music != 0";
        String[] projection = new String[] {
                "_id", "title", "album", "album_id", "artist", "artist_id", "_data"
        };
        return new CursorLoader(this, audioUri, projection, selection, null, null);
    }

    @Override
    public void onLoaderReset(Loader loader){
        this.adapter.swapCursor(null);
    }

    /**
     * Done is enabled only when the adapter holds rows and at least one is checked; for example, a
     * loaded list with no ticks leaves it disabled. Before the menu exists this does nothing, and
     * onCreateOptionsMenu calls it again.
     */
    private void updateDoneMenuItem() {
        if (this.menu != null) {
            if (!this.adapter.isEmpty() && this.listView.getCheckedItemCount() != 0) {
                this.menu.findItem(R.id.music_picker_done).setEnabled(true);
            } else {
                this.menu.findItem(R.id.music_picker_done).setEnabled(false);
            }
        }
    }

    /**
     * Shows the list and hides the blank view (8 is GONE, 0 is VISIBLE) when the adapter has rows,
     * and does the reverse when it is empty; it does nothing until all three fields are set in
     * onCreate.
     */
    public final void updateEmptyView() {
        if (this.adapter != null && this.listView != null && this.blankView != null) {
            if (this.adapter.isEmpty()) {
                this.listView.setVisibility(8);
                this.blankView.setVisibility(0);
            } else {
                this.listView.setVisibility(0);
                this.blankView.setVisibility(8);
            }

        }
    }

    /**
     * A data change and an invalidation both re-run updateEmptyView, so the choice between list
     * and blank view follows whatever the adapter currently holds.
     */
    private final class MusicDataSetObserver extends DataSetObserver {
        private MusicDataSetObserver() {
            super();
        }

        @Override
        public final void onChanged() {
            super.onChanged();
            AppLog.debug(TAG, "MusicDataSetObserver.onChanged()");
            MusicPicker.this.updateEmptyView();
        }

        @Override
        public final void onInvalidated() {
            super.onInvalidated();
            AppLog.debug(TAG, "MusicDataSetObserver.onInvalidated()");
            MusicPicker.this.updateEmptyView();
        }
    }

}
