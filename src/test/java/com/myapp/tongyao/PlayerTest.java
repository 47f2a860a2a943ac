/*
 * These Robolectric tests drive the player activity TongYaoView, started from the intent the song
 * list sends when song01 is tapped with the filter dialog's item 1 chosen. No media really plays,
 * so each test reads the shadow VideoView for the URI and state, and fires its completion and
 * error listeners by hand to stand for the end of a song or a failed play. The tests check four
 * things: the first song starts, playback moves on to song02 and then finishes, the error dialog's
 * two buttons keep or delete the file, and the favourite button switches the row's tongyaotype
 * between 1 and 2.
 */
package com.myapp.tongyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * serveSongs, storeVideo, openSongList, idle, item and storedVideo are inherited from AppRunner,
 * as none is declared here.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppRunner {

    /**
     * Set once by the setup method and read by play(), so each play() call starts a new player on
     * the same tapped song; the error test depends on this to open the player twice.
     */
    private Intent playIntent;

    /** song01 and song02 are on storage; the local list plays song01. */
    @Before
    public void tapSong01OnTheLocalList() throws Exception {
        serveSongs(12, 150 * 1024);
        // Two stored videos give the player a next song to move to after song01, which the
        // completion test needs.
        storeVideo("song01");
        storeVideo("song02");
        TongYaoPageActivity list = openSongList();
        list.showFilterDialog();
        // Picks entry 1 of the filter dialog before the tap; the completion test shows the player
        // goes on to song02 and then stops.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The filter change must be processed before song01's item is looked up and clicked.
        idle();
        item(list, "song01").performClick();
        // The tap's intent is captured rather than run, so each test can build its own player from
        // it.
        playIntent = shadowOf(list).getNextStartedActivity();
    }

    /**
     * setup() runs the activity through create, start and resume, and idle() flushes posted work,
     * so the video is already set when the caller asserts.
     */
    private TongYaoView play() {
        TongYaoView player = Robolectric.buildActivity(TongYaoView.class, playIntent).setup().get();
        idle();
        return player;
    }

    /**
     * The shadow holds the URI, the play state and the listeners the activity set on its video
     * view.
     */
    private static ShadowVideoView video(TongYaoView player) {
        return shadowOf((TongYaoVideoView) player.findViewById(R.id.video_view));
    }

    /** The controller as it stands once Android's VideoView has opened the video and anchored it. */
    private static TongYaoMediaController controller(TongYaoView player) {
        // The field is private, so it is read by reflection. The three calls then wire the
        // controller by hand, as the comment above describes, so that the fav button exists and
        // can be clicked.
        TongYaoMediaController controller = ReflectionHelpers.getField(player, "mMediaController");
        controller.setMediaPlayer((TongYaoVideoView) player.findViewById(R.id.video_view));
        controller.setAnchorView(player.findViewById(R.id.mainLayout));
        controller.show(0);
        return controller;
    }

    private static int favIcon(TongYaoMediaController controller) {
        // getCreatedFromResId gives the resource id the button's drawable was built from, so it
        // can be compared with R.drawable ids.
        return shadowOf(((ImageButton) controller.findViewById(R.id.fav)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsTheTappedSongWithTheFavouriteButton() {
        TongYaoView player = play();
        // The player is given the stored file's URI, not a server address.
        assertEquals(Uri.fromFile(storedVideo("song01")).toString(), video(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
        TongYaoMediaController controller = controller(player);
        assertTrue(controller.isShowing());
        assertEquals(View.VISIBLE, controller.findViewById(R.id.fav).getVisibility());
        // song01 is stored but not yet a favourite, so the button shows the plain icon.
        assertEquals(R.drawable.ic_favorite, favIcon(controller));
    }

    @Test
    public void playsTheNextDownloadedSongThenCloses() {
        TongYaoView player = play();
        // Ending song01 loads the next stored song into the same view, and the player stays open.
        video(player).getOnCompletionListener().onCompletion(null);
        assertEquals(Uri.fromFile(storedVideo("song02")).toString(), video(player).getVideoURIString());
        assertFalse(player.isFinishing());
        // No stored song follows song02, so the second completion closes the player.
        video(player).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void playbackErrorOffersDeleteOrRetry() {
        TongYaoView player = play();
        // what=1 is MediaPlayer.MEDIA_ERROR_UNKNOWN, and extra 0 adds nothing.
        video(player).getOnErrorListener().onError(null, 1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.text_play_video_error),
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        // Cancel closes the player and leaves the stored video in place.
        dialog.findViewById(R.id.button_cancel).performClick();
        assertTrue(player.isFinishing());
        assertTrue(storedVideo("song01").exists());

        // The file still exists, so the same intent opens a second player for the OK path.
        player = play();
        video(player).getOnErrorListener().onError(null, 1, 0);
        // OK deletes song01's file before the player closes.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(player.isFinishing());
        assertFalse(storedVideo("song01").exists());
    }

    @Test
    public void favouriteButtonMovesTheSongToFavouritesAndBack() {
        TongYaoView player = play();
        TongYaoMediaController controller = controller(player);
        controller.findViewById(R.id.fav).performClick();
        assertEquals(player.getString(R.string.added_into_favorite_list), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_enable, favIcon(controller));
        // Type 2 marks a favourite, after song01 started as a stored song of type 1.
        assertEquals(2, type(player, "song01"));

        controller.findViewById(R.id.fav).performClick();
        assertEquals(player.getString(R.string.remove_from_favorite_list), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite, favIcon(controller));
        // A second click undoes the first: the toast, the icon and type 1 all come back.
        assertEquals(1, type(player, "song01"));
    }

    private static int type(TongYaoView player, String song) {
        // The tongyaotype>0 filter skips rows of type 0, so the row read is the one that holds
        // song01's local or favourite type.
        Cursor c = player.getContentResolver().query(Utils.getContentUrl(player), null,
                "name='" + song + "' and tongyaotype>0", null, null);
        c.moveToFirst();
        int type = c.getInt(c.getColumnIndex("tongyaotype"));
        c.close();
        return type;
    }
}
