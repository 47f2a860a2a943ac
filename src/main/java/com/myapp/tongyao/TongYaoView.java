/*
 * Landscape video player that loads one catalogue entry by the "id" intent extra and maps its name
 * to a file under /tongyao/vedio/ on external storage. It plays that file through TongYaoVideoView
 * with a custom media controller. initUrlFromId sets the shared current fields (file, URI, name
 * and favourite flag), which onStart, onCompletion, the error dialog and the favourite button all
 * read. When a clip ends, getNextTongYao picks a later row of the same filterType whose file
 * exists, and playback continues until none is left. A playback error opens a dialog offering to
 * delete the current file.
 */
package com.myapp.tongyao;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admogo.AdMogoLayout;
import com.google.ads.AdView;
import com.myapp.tongyao.provider.TongYaoData;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class TongYaoView extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    public static final String TAG = "VideoPlayer";

    private Uri mUri;
    private TongYaoVideoView mVideoView;
    private TongYaoMediaController mMediaController;
    /**
     * Playback position saved in onPause; -1 means there is nothing to restore in onResume.
     */
    private int mPositionWhenPaused = -1;
    /**
     * True when the current entry has tongyaotype 2; favListener toggles it and initUrlFromId
     * reloads it.
     */
    private boolean isFav;
    private AdView adView;
    private int currentId;
    private File currentFile;
    private String currentName;
    /**
     * Catalogue type that restricts the next-clip search; defaults to TongYaoData.TYPE_LOCAL.
     */
    private int filterType;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tongyao_view);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        mVideoView = (TongYaoVideoView) findViewById(R.id.video_view);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        
        // If no row matches this id, initUrlFromId finishes the activity before any playback.
        currentId = getIntent().getIntExtra("id", 0);
        initUrlFromId(currentId);
        
        mMediaController = new TongYaoMediaController(this);
        mMediaController.setCustomizeBtnListener(favListener);
        mVideoView.setMediaController(mMediaController);
        
        AdMogoLayout adMogoLayoutCode = new AdMogoLayout(this, "YOUR_ADMOGO_APP_ID", false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		        FrameLayout.LayoutParams.FILL_PARENT,
		        FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 0;
        params.gravity = Gravity.BOTTOM;
        LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
        layout.addView(adMogoLayoutCode);
        
        // Only getNextTongYao uses this, so reading it after initUrlFromId is enough.
        filterType = getIntent().getIntExtra("filterType", TongYaoData.TYPE_LOCAL);
    }

    /**
     * Looks up one row by id and, if it is found, points mUri, currentFile, currentName and isFav
     * at that row's file; the file's existence is not checked here. If no row matches or any
     * exception occurs, the activity is finished, though the caller keeps running until this
     * method returns.
     */
    private void initUrlFromId(int id){
    	try{
    		Uri tongyaoUri = ContentUris.withAppendedId(Utils.getContentUrl(this), id);
            Cursor c = getContentResolver().query(tongyaoUri, TongYaoData.PROJECT_ALL_COLUMN,null, null, null);
            
            if (c.moveToFirst()) {
            	String name = c.getString(c.getColumnIndex("name"));
            	File f = new File(Environment.getExternalStorageDirectory() + "/tongyao/vedio/" + Utils.getVedioName(name));
            	currentFile = f;
            	
            	mUri = Uri.fromFile(f);
            	currentName = name;
            	isFav = Utils.isFav(this, name);
            } else {
            	mUri = null;
            }
            
            c.close();
            
            if (mUri == null){
            	finish();
            }
    	}catch(Exception e){
    		finish();
    	}
    	
    }
    
    @Override
    public void onDestroy(){
    	 // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }
    	super.onDestroy();
    }
    
    @Override
    public void onStart() {
       
        // The URI is reloaded on every start because onPause stops playback; the saved position is
        // applied afterwards in onResume, which the lifecycle calls after onStart.
        mVideoView.setVideoURI(mUri);
        mVideoView.setFav(isFav);
        mVideoView.start();
        // Shows the controller for 5000 ms.
        mMediaController.show(5000);
        
        super.onStart();        
    }

    @Override
    public void onPause() {
        // The position must be read before stopPlayback, because stopping releases the player.
        mPositionWhenPaused = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
        Log.d(TAG,"OnStop: mPositionWhenPaused = " + mPositionWhenPaused);
        Log.d(TAG,"OnStop: getDuration  = " + mVideoView.getDuration());
    
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        // Seeks only when onPause saved a position, then resets the sentinel so a later resume
        // without a pause does not seek again.
        if (mPositionWhenPaused >= 0) {
            mVideoView.seekTo(mPositionWhenPaused);
            mPositionWhenPaused = -1;
        }

        super.onResume();
        MobclickAgent.onResume(this);
    }
    

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        showDeleteFileDialog();
    	
        // Returning true marks the error as handled, so the completion listener is not called for
        // it.
        return true;
    }

    private void showDeleteFileDialog(){
	final Dialog dialog = new Dialog(TongYaoView.this, R.style.myDialogTheme);
	dialog.setContentView(R.layout.dialog_layout);	
	TextView text = (TextView) dialog.findViewById(R.id.text);
	text.setText(R.string.text_play_video_error);   

	Button buttonOk = (Button) dialog.findViewById(R.id.button_ok);
	buttonOk.setText(R.string.text_delete_file);
	buttonOk.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Deletes the file that failed to play, so getNextTongYao and file-existence checks
			// skip it from then on, then closes the player.
			currentFile.delete();
			TongYaoView.this.finish();
			dialog.dismiss();
		}
	});	

	Button buttonCancel = (Button) dialog.findViewById(R.id.button_cancel);	
	buttonCancel.setText(R.string.text_retry);
	buttonCancel.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both buttons finish the activity; this one leaves the file in place.
			TongYaoView.this.finish();
			dialog.cancel();
		}
	});
	dialog.show();
    }
    
    @Override
    public void onCompletion(MediaPlayer player) {
    	int nextTongYaoId = getNextTongYao();
    	// A result of 0 means no later entry of this type has a file on disk.
    	if (nextTongYaoId == 0){
    		finish();			//已经没有下一曲了	
    	} else {
    		// getNextTongYao has already moved currentId to the returned id, so the next search
    		// starts after it.
    		initUrlFromId(nextTongYaoId);
    		mVideoView.setVideoURI(mUri);
    		mVideoView.setFav(isFav);
            mVideoView.start();
    	}
    }
    
    /**
     * 
     * @return 0 没有下一首
     */
    private int getNextTongYao(){
    	// Selects rows of the same filterType with _id above currentId, with no sort order given.
    	// The first row whose file exists becomes current and its id is returned; rows without a
    	// file are skipped, and the finally block closes the cursor on every path.
    	Cursor c = getContentResolver().query(Utils.getContentUrl(this), TongYaoData.PROJECT_ALL_COLUMN, "tongyaotype=" + filterType + " and _id>" + currentId, null, null);
    	try {
    		while(c.moveToNext()){
        		String name = c.getString(c.getColumnIndex("name"));
        		int id		= c.getInt(c.getColumnIndex("_id"));
        		File f = new File(Environment.getExternalStorageDirectory() + "/tongyao/vedio/" + Utils.getVedioName(name));
        		if (f.exists()){
        			currentId = id;
        			return currentId;
        		}
        	}
        	return 0;
    	} finally{
    		c.close();
    	}
    }
    
    private View.OnClickListener favListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	// Updates the database, the icon and a toast, then flips isFav so the next tap does
        	// the reverse; the name used is that of the entry currently playing.
        	ImageButton imgBtn = (ImageButton)v;
        	if (isFav){
        		Utils.removeFav(TongYaoView.this, currentName);
        		imgBtn.setImageResource(R.drawable.ic_favorite);
        		Toast.makeText(TongYaoView.this, R.string.remove_from_favorite_list, Toast.LENGTH_SHORT).show();
        	} else {
        		Utils.addFav(TongYaoView.this, currentName);
        		imgBtn.setImageResource(R.drawable.ic_favorite_enable);
        		Toast.makeText(TongYaoView.this, R.string.added_into_favorite_list, Toast.LENGTH_SHORT).show();
        	}
        	isFav = !isFav;
        }
    };
}
