/*
 * Fragment that shows one page of items from the hosting activity's shared cursor. onCreate fixes
 * the starting row and the page size. onCreateView then adds one item view per row, binding its
 * title, icon, label line and download state. Each item's click handler plays, cancels or starts a
 * download, depending on the status read when the view was built. The host must be a
 * TongYaoPageActivity, because onCreateView casts the activity to that type.
 */
package com.myapp.tongyao;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.myapp.tongyao.dm.DownloadService;

import java.io.File;

public class TongYaoPageFragment extends Fragment {
    
    /**
     * Index of this page's first cursor row, fixed once in onCreate.
     */
    private int mOffset;
    private View rootView;
    /**
     * Upper bound on the number of items per page, copied from TongYaoContext.pageItemNum.
     */
    private int pageItemNum;

    /**
     * Stores num under the "offset" key, which onCreate reads back as the starting row.
     */
    static TongYaoPageFragment newInstance(int num) {
        TongYaoPageFragment f = new TongYaoPageFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("offset", num);
        f.setArguments(args);

        return f;
    }

    /**
     * When creating, retrieve this instance's offset from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the start row falls back to pageItemNum, so such a page begins right
        // after the first full page.
        mOffset = getArguments() != null ? getArguments().getInt("offset") : TongYaoContext.pageItemNum;
        pageItemNum = TongYaoContext.pageItemNum;	//every page will contains max TongYaoContext.pageItemNum items
    }

    /**
     * Builds one item view for each cursor row on this page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tongyao_page_fragment, container, false);
        
        final TongYaoPageActivity activity = (TongYaoPageActivity)getActivity();
        final LinearLayout containerLayout = (LinearLayout)rootView.findViewById(R.id.containerLayout);
        
        // The cursor belongs to the activity and is shared across pages, so moveToPosition below
        // moves its position for every reader; it is not closed here.
        Cursor cursor = activity.getCursor();
        if (cursor != null) {
            // Stops at pageItemNum items or at the cursor's end, whichever comes first: with
            // offset 8, page size 4 and 10 rows, only rows 8 and 9 are shown.
            for (int i = 0; (i < pageItemNum) && (mOffset + i < cursor.getCount()); i++) {
            	final TongYaoItemView itemView = new TongYaoItemView(getActivity());
            	containerLayout.addView(itemView);

            	cursor.moveToPosition(mOffset + i);            	
            	final String name = cursor.getString(cursor.getColumnIndex("name"));
            	String icon = cursor.getString(cursor.getColumnIndex("icon"));            	
            	final int id = cursor.getInt(cursor.getColumnIndex("_id"));
            	final String vedio = cursor.getString(cursor.getColumnIndex("vedio"));
            	// Status is read once here; the click handler below uses this snapshot, not the
            	// live status.
            	final int downloadStatus = activity.getDownloadStatus(name);
            	
            	itemView.setTitle(name);
            	itemView.setImage(activity.getImageLoader(), icon);
            	// Even positions get the base line length and odd ones 1.5 times it: with
            	// lineLength 100, items 0 and 1 get 100 and 150.
            	itemView.setLineLength((int)(TongYaoContext.lineLength * (1 + 0.5 * (i % 2)))); //the length of label line
            	itemView.setDownloadIndicate(downloadStatus);
            	
            	if (downloadStatus == DownloadService.STATUS_DOWNLOADING || downloadStatus == DownloadService.STATUS_DOWNLOAD_PENDING){
            		itemView.showDownloadProgress(true);
            		// Registers the bar under the item's name so the activity can update progress
            		// for a download already in flight.
            		activity.progressBarManager.addProgressBar(name, itemView.getProgressBar());
            	} else {
            		itemView.showDownloadProgress(false);
            	}
            	
            	itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same path layout as Utils.isVedioExist: external storage, then
						// /tongyao/vedio/, then the URL-encoded name plus .mp4.
						File f = new File(Environment.getExternalStorageDirectory() + "/tongyao/vedio/" + Utils.getVedioName(name));
						if (downloadStatus == DownloadService.STATUS_DOWNLOADED){
							activity.playVedio(f, id);
						} else if (downloadStatus == DownloadService.STATUS_DOWNLOAD_PENDING || downloadStatus == DownloadService.STATUS_DOWNLOADING) {
							//cancel the download operation
							activity.onCancelDownloadVedio(name, vedio);
						} else {
							// Any other status starts a new download of the vedio value, including
							// an item never downloaded.
							activity.onDownloadVedio(name, vedio);
						}
					}
				});
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
