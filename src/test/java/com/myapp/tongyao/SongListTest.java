/*
 * These Robolectric tests cover the paged list in TongYaoPageActivity against a server of twelve
 * songs. The first open stores ten records of type 0 and splits them into pages of
 * TongYaoContext.pageItemNum items. Paging to the last page fetches the rest while the next button
 * spins. A stopped server gives a toast and an empty list. The favourites button, the filter
 * button and the filter dialog each change what is listed. Loading also keeps type-1 rows and each
 * item's download indicator level in step with the videos stored on the device.
 */
package com.myapp.tongyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SongListTest extends AppRunner {

    @Before
    public void songs() throws Exception {
        // Twelve songs is more than one batch of ten, so the paging test can see a second fetch
        // add the last two.
        serveSongs(12, 150 * 1024);
    }

    /**
     * Counts provider rows that match a raw SQL selection, such as "tongyaotype=0".
     */
    private static int rows(TongYaoPageActivity list, String selection) {
        Cursor c = list.getContentResolver().query(Utils.getContentUrl(list), null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void loadsTheFirstRecordsIntoPages() throws Exception {
        TongYaoPageActivity list = openSongList();
        // Only the first ten of the twelve served songs are fetched when the list opens.
        assertEquals(10, rows(list, "tongyaotype=0"));
        ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        // Integer division: if pageItemNum were 5, the ten records would make 2 pages.
        assertEquals(10 / TongYaoContext.pageItemNum, pager.getAdapter().getCount());
        ViewGroup first = page(list, R.id.pager, 0);
        ViewGroup items = (ViewGroup) first.findViewById(R.id.containerLayout);
        assertEquals(TongYaoContext.pageItemNum, items.getChildCount());
        TongYaoItemView song = (TongYaoItemView) items.getChildAt(0);
        assertEquals("song01", ((TextView) song.findViewById(R.id.icon_text)).getText().toString());
        // Nothing is stored for song01, so its download indicator is at level 0, where a stored
        // song shows 4.
        assertEquals(0, ((ImageView) song.findViewById(R.id.downloadIndicate)).getDrawable().getLevel());

        // Built with the constructor a layout inflater uses; setLineLength sets the line view's
        // layout height directly.
        TongYaoItemView fromLayout = new TongYaoItemView(list, Robolectric.buildAttributeSet().build());
        fromLayout.setLineLength(7);
        assertEquals(7, fromLayout.findViewById(R.id.line).getLayoutParams().height);
    }

    private static int pages(TongYaoPageActivity list) {
        return ((ViewPager) list.findViewById(R.id.pager)).getAdapter().getCount();
    }

    private static String tip(TongYaoPageActivity list) {
        return ((TextView) list.findViewById(R.id.tipText)).getText().toString();
    }

    @Test
    public void pagesOnAndLoadsMoreOnTheLastPage() throws Exception {
        TongYaoPageActivity list = openSongList();
        ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        View next = list.findViewById(R.id.buttonRight);
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        // The loop stops on the last page index; with 2 pages it stops at index 1, which the first
        // click has already reached.
        while (pager.getCurrentItem() < 10 / TongYaoContext.pageItemNum - 1) {
            next.performClick();
        }
        // The last page loads the records from the 10 held on, and the button spins meanwhile.
        assertTrue(next.getAnimation() instanceof RotateAnimation);
        // The rotation is checked before the background load ends; this waits for the load, after
        // which the records and pages are counted again.
        waitForTasks();
        assertEquals(12, rows(list, "tongyaotype=0"));
        // song12 comes from the second fetch and shows up exactly once.
        assertEquals(1, rows(list, "name='song12'"));
        assertEquals(12 / TongYaoContext.pageItemNum, pages(list));
        // The spin animation is cleared once the load is done.
        assertNull(next.getAnimation());
    }

    @Test
    public void serverDownToastsAndTheEmptyListShowsItsHint() throws Exception {
        // The server is started again in finally, so later tests find it running even if an
        // assertion here fails.
        stopServer();
        try {
            TongYaoPageActivity list = openSongList();
            assertEquals(list.getString(R.string.network_failed), ShadowToast.getTextOfLatestToast());
            // A failed first load leaves no pages, and the tip shows the empty hint.
            assertEquals(0, pages(list));
            assertEquals(list.getString(R.string.text_empty), tip(list));
        } finally {
            startServer();
        }
    }

    @Test
    public void favouritesAndTheFilterSwitchTheList() throws Exception {
        TongYaoPageActivity list = openSongList();
        // addFav only takes effect on a local song (see TongYaoProviderTest), so song02 is added
        // locally first.
        Utils.addTongYaoToLocalList(list, "song02", 0);
        Utils.addFav(list, "song02");

        list.findViewById(R.id.favListButton).performClick();
        idle();
        // The favourites view holds only song02, one page, and shows the favourites tip.
        assertEquals(1, pages(list));
        assertNotNull(item(list, "song02"));
        assertNull(item(list, "song01"));
        assertEquals(list.getString(R.string.text_fav_tip), tip(list));

        list.findViewById(R.id.filterButton).performClick();
        idle();
        // The filter button leaves the favourites view and returns to all ten records.
        assertEquals(10 / TongYaoContext.pageItemNum, pages(list));
        assertEquals(list.getString(R.string.text_empty), tip(list));

        list.showFilterDialog();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, dialog.getItems().length);
        // Entry 2 of the three leaves song01 out and fits on one page; the filter button then
        // shows that entry's label.
        dialog.clickOnItem(2);
        idle();
        assertEquals(1, pages(list));
        assertNull(item(list, "song01"));
        assertEquals(dialog.getItems()[2], ((TextView) list.findViewById(R.id.filterButton)).getText());
    }

    @Test
    public void loadKeepsLocalRowsInStepWithStoredVideos() throws Exception {
        // The video is stored before the list opens, so the load marks song03 as type 1 and sets
        // its indicator to level 4.
        storeVideo("song03");
        TongYaoPageActivity list = openSongList();
        assertEquals(1, rows(list, "name='song03' and tongyaotype=1"));
        assertEquals(4, level(list, "song03"));

        list.finish();
        // Once the file is gone, the next load removes every type-1 row and resets song03's
        // indicator to 0.
        storedVideo("song03").delete();
        list = openSongList();
        assertEquals(0, rows(list, "tongyaotype=1"));
        assertEquals(0, level(list, "song03"));
    }
}
