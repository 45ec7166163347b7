/*
 * Replaces the media store's provider with an in-memory SQLite table, fills it with four audio
 * rows, and drives MusicPicker through listing, choosing and returning. MediaProvider passes
 * queries straight to the table, so the picker's own projection, selection and sort order decide
 * which rows show and in what order. The list fills asynchronously, so the test sleeps and idles
 * the main looper until rows appear, then builds the options menu itself, clicks rows and reads
 * the activity's result.
 */
package com.samsung.groupcast.musicpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.groupcast.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** The music picker over the device's media store: it lists the songs and returns those chosen. */
@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {

    /** The device's media store, answering audio queries from its table as the platform does. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens a database in memory, a new one for each provider instance, so
            // each test starts from an empty table.
            db = SQLiteDatabase.create(null);
            // Columns carry MediaStore audio names; is_music is what sets songs apart from other
            // audio such as the ringtone row.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, album TEXT, album_id INTEGER,"
                    + " artist TEXT, artist_id INTEGER, _data TEXT, is_music INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored: every query reads the audio table, with no grouping or having.
            return db.query("audio", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the request uri; SQLiteDatabase.insert gives -1 when
            // the row cannot be written.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registered under the media authority so the picker's MediaStore queries reach this
        // provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Ring has is_music 0 and must be left out; the other three rows are songs, two of them in
        // Album A.
        song("Morning", "Album A", "/sdcard/Music/morning.mp3", 1);
        song("Ring", "Sounds", "/sdcard/Ringtones/ring.ogg", 0);
        song("Noon", "Album A", "/sdcard/Music/noon.mp3", 1);
        song("Night", "Album B", "/sdcard/Music/night.mp3", 1);
    }

    /**
     * Rows go through the content resolver to MediaProvider.insert, which writes them into the
     * audio table whatever the URI.
     */
    private static void song(String title, String album, String path, int isMusic) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("album", album);
        values.put("_data", path);
        values.put("is_music", isMusic);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void listsTheSongsAndReturnsTheChosenOnes() throws Exception {
        ActivityController<MusicPicker> controller = Robolectric.buildActivity(MusicPicker.class,
                new Intent(RuntimeEnvironment.getApplication(), MusicPicker.class)).setup();
        MusicPicker picker = controller.get();
        ListView list = (ListView) picker.findViewById(R.id.music_list_view);
        // At most 100 rounds of a 20 ms sleep plus a main-looper idle, about two seconds; if no
        // rows appear by then, the count assertion fails.
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Songs only, no ringtones; each row names the song and its album.
        assertEquals(3, list.getCount());
        // Builds the row views so getChildAt can return them.
        shadowOf(list).populateItems();
        // Rows come out as Morning, Noon, Night, as this row 1 and the result paths for rows 0 and
        // 2 below show.
        assertEquals("Noon", ((TextView) list.getChildAt(1).findViewById(R.id.music_picker_song)).getText().toString());
        assertEquals("Album A", ((TextView) list.getChildAt(1).findViewById(R.id.music_picker_album)).getText().toString());
        // The action bar's menu as the platform builds it.
        Menu menu = new RoboMenu(picker);
        // Nothing is chosen yet, so Done starts disabled.
        picker.onCreateOptionsMenu(menu);
        MenuItem done = menu.findItem(R.id.music_picker_done);
        assertFalse(done.isEnabled());

        // Clicking rows 0 and 2 chooses Morning and Night and enables Done.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        assertTrue(done.isEnabled());
        // Done sets RESULT_OK with the chosen paths in list order and finishes the picker.
        picker.onOptionsItemSelected(done);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList("/sdcard/Music/morning.mp3", "/sdcard/Music/night.mp3"),
                shadowOf(picker).getResultIntent().getStringArrayListExtra("groupcast.selected_audio_files"));
        assertTrue(picker.isFinishing());
    }
}
