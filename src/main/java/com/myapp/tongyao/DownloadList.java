/*
 * Shows the download queue of a bound DownloadService: the title and progress of the item now
 * downloading, and the titles of pending items as a list. onCreate binds the service. The inner
 * connection then stores the binder, fills the views through initContentView and registers this
 * activity as a download listener. Listener callbacks only post messages to the handler, which
 * rebuilds the list on start or completion and moves the progress bar on size reports. The remove
 * button asks for confirmation, then clears the queue and cancels the current download through the
 * binder.
 */
package com.myapp.tongyao;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.myapp.tongyao.dm.DownloadItem;
import com.myapp.tongyao.dm.DownloadListener;
import com.myapp.tongyao.dm.DownloadService;
import com.umeng.analytics.MobclickAgent;

public class DownloadList extends ListActivity implements DownloadListener, OnClickListener {
    /**
     * Set when the service connects and cleared on disconnect or destroy; uses outside the
     * connection callback check it for null first.
     */
    public DownloadService.DownloadServiceBinder binder;
    private ServiceConnection serviceConn = new DownloadServiceConnection();
    private ProgressBar currentDownloadProgress;
    private TextView currentDownloadText;
    private Button removeButton;
    /**
     * Written by downloadedSize and read by the handler on message 2, so the bar always draws the
     * latest values reported.
     */
    protected int downloadedSize;
    protected int totalSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.download_list);
        removeButton = (Button) findViewById(R.id.cancleDownloadButton);
        removeButton.setOnClickListener(this);
        currentDownloadText = (TextView) findViewById(R.id.currentDownloadText);
        currentDownloadProgress = (ProgressBar) findViewById(R.id.currentDownloadProgress);
        
        bindService(new Intent(this, DownloadService.class), serviceConn,
                Context.BIND_AUTO_CREATE);
        
    }
    
    @Override
    protected void onDestroy() {
        // The listener is removed before unbinding so the service keeps no reference to a
        // destroyed activity; the check skips this when the connection never completed.
        if (binder != null) {
            binder.removeDownloadCompleteListener(this);
        }
        unbindService(serviceConn);
        serviceConn = null;
        binder = null;
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * Rebuilds the header and the list from the binder's current state, so it needs a non-null
     * binder; callers reach it only right after the binder is set or after checking it. With no
     * current item the header shows the no-task text, and the bar is made INVISIBLE, so it keeps
     * its space in the layout. A new adapter replaces the old one on every call, so the list
     * always matches the pending array the binder returns at that moment.
     */
    private void initContentView() {
        DownloadItem currentDownloadItem = binder.getCurrentDownloadItem();

        if (currentDownloadItem != null) {
            currentDownloadText.setText(currentDownloadItem.title);
            currentDownloadProgress.setVisibility(View.VISIBLE);
        } else {
            currentDownloadText.setText(R.string.text_no_download_task);
            currentDownloadProgress.setVisibility(View.INVISIBLE);
        }
        
        DownloadItem[] downloadPeddings = binder.getDownloadPeddingList();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.download_list_item);
        for (DownloadItem item : downloadPeddings) {
            adapter.add(item.title);
        }

        this.setListAdapter(adapter);
    }
    
    private class DownloadServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = ((DownloadService.DownloadServiceBinder) service);
            // The views are filled once before the listener is added, so the screen is current
            // even if no callback ever arrives.
            initContentView();
            binder.addDownloadCompleteListener(DownloadList.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }

    }

    @Override
    public void onDownloadStart(String fileName) {
        // Callbacks only post a message; the redraw itself happens in the handler.
        handle.sendEmptyMessage(1);
    }

    @Override
    public void onDownloadFailed(String fileName, String fileUrl) {
    }

    @Override
    public void onDownloadComplete(String fileName) {
        handle.sendEmptyMessage(1);
    }

    
    /**
     * Created along with the activity, so it runs on that thread's looper, and all view updates
     * from listener callbacks go through it. Message 1 rebuilds the views when a binder is
     * present. Message 2 copies the stored sizes into the bar and is skipped while totalSize is 0;
     * for example, 300 of 1200 draws a quarter-filled bar.
     */
    Handler  handle = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (binder != null) {
                        initContentView();
                    }
                    break;
                case 2:
                    if (totalSize != 0) {
                        currentDownloadProgress.setMax(totalSize);
                        currentDownloadProgress.setProgress(downloadedSize);
                    }
                default:
                    break;
            }
        }  
    };

    @Override
    public void downloadedSize(int downloadedSize, int totalSize) {
        this.downloadedSize = downloadedSize;
        this.totalSize = totalSize;
        handle.sendEmptyMessage(2);
    }

    @Override
    public void onClick(View v) {
        // The dialog can't be cancelled, so only yes or no closes it. On yes, pending items are
        // removed before the current download is cancelled, and any exception from the binder is
        // printed and swallowed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.removeDialogText)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    if (binder != null) {
                                        binder.removeAllDownload();
                                        binder.cancelCurrentDownload();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
