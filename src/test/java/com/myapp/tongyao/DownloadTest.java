/*
 * Drives downloads through the song list. Each test serves twelve songs, taps one, confirms its
 * dialog, and checks the progress bar, the indicator level, the stored file, the provider row, the
 * toasts, and the queue as seen through the binder or DownloadList. Gate registers as a download
 * listener and holds the service's download thread at its first progress report. That lets a test
 * look at a download in mid-flight and queue others behind it before releasing it.
 */
package com.myapp.tongyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.myapp.tongyao.dm.DownloadListener;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppRunner {

    /** Holds the download thread at its first progress report until opened. */
    static class Gate implements DownloadListener {
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch open = new CountDownLatch(1);
        final CountDownLatch completed = new CountDownLatch(1);

        @Override
        public void downloadedSize(int downloaded, int total) {
            // Only the first report blocks; once reached is zero, later reports pass straight
            // through. If the gate is never opened, it waits at most 30 seconds.
            if (reached.getCount() > 0) {
                reached.countDown();
                try {
                    open.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void onDownloadStart(String title) {
        }

        @Override
        public void onDownloadComplete(String title) {
            completed.countDown();
        }

        @Override
        public void onDownloadFailed(String title, String error) {
        }
    }

    @Before
    public void songs() throws Exception {
        // Each video is 150 * 1024 = 153600 bytes, which the app reports as 150 KiB of progress.
        serveSongs(12, 150 * 1024);
    }

    /** Taps the song and answers the dialog that it opens with its first button. */
    private static String tapAndConfirm(TongYaoPageActivity list, String song) {
        item(list, song).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String question = ((TextView) dialog.findViewById(R.id.text)).getText().toString();
        // The dialog uses the app's own layout, so its text and OK button are found by id.
        dialog.findViewById(R.id.button_ok).performClick();
        idle();
        return question;
    }

    private static Gate holdDownloads() {
        Gate gate = new Gate();
        binder.addDownloadCompleteListener(gate);
        return gate;
    }

    /** Starts song01's download and holds it at its first progress report. */
    private static Gate downloadingSong01(TongYaoPageActivity list) throws InterruptedException {
        Gate gate = holdDownloads();
        tapAndConfirm(list, "song01");
        assertTrue(gate.reached.await(30, TimeUnit.SECONDS));
        return gate;
    }

    @Test
    public void downloadsASongWithProgressAndAddsItLocally() throws Exception {
        final TongYaoPageActivity list = openSongList();
        Gate gate = holdDownloads();
        assertEquals(list.getString(R.string.download_alert_title), tapAndConfirm(list, "song01"));
        assertTrue(gate.reached.await(30, TimeUnit.SECONDS));
        idle();
        ProgressBar bar = (ProgressBar) item(list, "song01").findViewById(R.id.downloadProgress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // 2 is the level seen mid-download; the other tests see 1 for a queued song, 0 after a
        // cancel and 3 after a failure, and this test sees 4 once the song is complete.
        assertEquals(2, level(list, "song01"));
        // The download list opens meanwhile and is closed before it handles the completion.
        list.findViewById(R.id.dmButton).performClick();
        ActivityController<DownloadList> downloads = Robolectric.buildActivity(DownloadList.class,
                shadowOf(list).getNextStartedActivity()).setup();
        // A second gate is added while DownloadList is open. Its open latch is released before the
        // first gate's, so its own report does not block, and its completed latch shows when the
        // service has finished.
        Gate last = holdDownloads();
        last.open.countDown();
        gate.open.countDown();
        assertTrue(last.completed.await(30, TimeUnit.SECONDS));
        downloads.pause().stop().destroy();

        waitFor(() -> ("song01" + list.getString(R.string.text_download_complete)).equals(ShadowToast.getTextOfLatestToast()));
        // Progress counts KiB: 153600 bytes give 150.
        assertEquals(150, bar.getProgress());
        assertEquals(150 * 1024, storedVideo("song01").length());
        assertEquals(4, level(list, "song01"));
        // The finished song gets exactly one provider row with tongyaotype 1.
        Cursor c = list.getContentResolver().query(Utils.getContentUrl(list), null, "name='song01' and tongyaotype=1", null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void tooSmallDownloadFails() throws Exception {
        // Replaces the twelve 150 KiB videos with 100 KiB ones, which the app reports as the
        // server being unavailable.
        serveSongs(12, 100 * 1024);
        final TongYaoPageActivity list = openSongList();
        tapAndConfirm(list, "song01");
        final String error = "song01" + list.getString(R.string.text_download_failed) + list.getString(R.string.text_server_unaviable);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(storedVideo("song01").exists());
        // No video file is kept, and the indicator goes to 3.
        assertEquals(3, level(list, "song01"));
    }

    @Test
    public void cancellingAPendingSongTakesItOffTheQueue() throws Exception {
        TongYaoPageActivity list = openSongList();
        // song01 is held mid-download, so song02 waits in the queue.
        Gate gate = downloadingSong01(list);
        tapAndConfirm(list, "song02");
        assertEquals(1, level(list, "song02"));

        // A second tap on a queued song offers to cancel it.
        assertEquals(list.getString(R.string.download_alert_cancel_title), tapAndConfirm(list, "song02"));
        // The pending list holds only waiting songs; song01 is the current download rather than a
        // pending one, so the list is empty.
        assertEquals(0, binder.getDownloadPeddingList().length);
        assertEquals(0, level(list, "song02"));

        // Cancels the held current download, then lets its thread run on so that the cancel takes
        // effect.
        assertEquals(list.getString(R.string.download_alert_cancel_title), tapAndConfirm(list, "song01"));
        gate.open.countDown();
        waitFor(() -> binder.getCurrentDownloadItem() == null);
        // No partial file, named as the video's path plus .part, is left behind.
        assertFalse(new File(storedVideo("song01") + ".part").exists());
    }

    @Test
    public void downloadListShowsTheQueueAndCancelsIt() throws Exception {
        TongYaoPageActivity list = openSongList();
        Gate gate = downloadingSong01(list);
        tapAndConfirm(list, "song02");
        tapAndConfirm(list, "song03");

        list.findViewById(R.id.dmButton).performClick();
        DownloadList downloads = Robolectric.buildActivity(DownloadList.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("song01", ((TextView) downloads.findViewById(R.id.currentDownloadText)).getText().toString());
        // The adapter lists only the pending songs in tap order, song02 then song03; song01 shows
        // in its own text view.
        assertEquals(2, downloads.getListAdapter().getCount());
        assertEquals("song03", downloads.getListAdapter().getItem(1));

        downloads.findViewById(R.id.cancleDownloadButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, binder.getDownloadPeddingList().length);
        gate.open.countDown();
        waitFor(() -> binder.getCurrentDownloadItem() == null);
        // The held song01 is cancelled as well, and no video is stored.
        assertFalse(storedVideo("song01").exists());
    }
}
