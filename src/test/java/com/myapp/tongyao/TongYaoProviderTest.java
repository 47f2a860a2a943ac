/*
 * These tests query the content provider at Utils.getContentUrl through the app's ContentResolver,
 * with no server or activity involved. They check queries by selection and by row URI, and the
 * counts that update and delete return. They also check that the Utils favourite helpers act only
 * on songs added to the local list, even when the name holds a quote. Robolectric gives each test
 * a fresh application, so every test starts from an empty table.
 */
package com.myapp.tongyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.myapp.tongyao.provider.TongYaoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TongYaoProviderTest {

    /**
     * JUnit makes a new instance for each test, so these fields bind to that test's application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri songs = Utils.getContentUrl(app);

    private Uri insert(String name, int type) {
        // Returns the new row's URI, which the tests use to address that single row.
        return resolver.insert(songs, new TongYaoData(name, "icon", "vedio", type).getContentValue());
    }

    /**
     * The varargs fill the ? placeholders; with none given, an empty array is passed.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, TongYaoData.PROJECT_ALL_COLUMN, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void queriesBySelectionAndById() {
        insert("a", 0);
        Uri b = insert("b", 0);
        insert("c", 1);
        // Two of the three rows have type 0.
        assertEquals(2, count(songs, "tongyaotype=?", "0"));
        Cursor c = resolver.query(b, TongYaoData.PROJECT_ALL_COLUMN, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("b", c.getString(c.getColumnIndex("name")));
        assertEquals(1, c.getCount());
        c.close();
        // A row by id still answers to the caller's selection.
        assertEquals(0, count(b, "tongyaotype=?", "1"));
    }

    @Test
    public void updateAndDeleteCountTheRowsTheyChange() {
        Uri a = insert("a", 0);
        insert("b", 0);
        Uri c = insert("c", 1);
        ContentValues values = new ContentValues();
        values.put("status", 3);
        // Trace: a and b have type 0, so 2 rows are updated; the status update leaves their type
        // unchanged.
        assertEquals(2, resolver.update(songs, values, "tongyaotype=0", null));
        assertEquals(1, resolver.update(c, values, null, null));
        assertEquals(1, resolver.delete(a, null, null));
        // a is already deleted, so only b still has type 0; this leaves c as the single row
        // counted next.
        assertEquals(1, resolver.delete(songs, "tongyaotype=?", new String[] {"0"}));
        assertEquals(1, count(songs, null));
    }

    @Test
    public void onlyLocalSongsBecomeFavouritesWhateverTheirName() {
        // The apostrophe checks that the helpers' queries still work with a quote in the name.
        String name = "Tom's song";
        insert(name, 0);
        Utils.addFav(app, name);
        // A row of type 0 alone cannot become a favourite.
        assertFalse(Utils.isFav(app, name));

        Utils.addTongYaoToLocalList(app, name, 0);
        assertTrue(Utils.isExistLocal(app, name));
        Utils.addFav(app, name);
        assertTrue(Utils.isFav(app, name));
        Utils.removeFav(app, name);
        assertFalse(Utils.isFav(app, name));
        // Removing the favourite leaves the song in the local list.
        assertTrue(Utils.isExistLocal(app, name));
    }
}
