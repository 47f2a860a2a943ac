/*
 * Runs a bound background service that downloads queued videos one at a time over HTTP into a
 * folder on external storage. Clients bind, then use the binder to enqueue, remove or cancel
 * items, ask for a title's status and register listeners. A single worker thread, started in
 * onCreate, polls the shared queue, sets the current item and streams the response into a .part
 * file, which is renamed to its final name if the transfer was not cancelled or interrupted and
 * passes a size check. Listeners hear start, progress in KiB, completion and failure on the worker
 * thread, and each completed title is added to the local list. The queue, current item, cancel
 * flag and fail list are shared between binder callers and the worker.
 */
package com.myapp.tongyao.dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.myapp.tongyao.R;
import com.myapp.tongyao.Utils;
import com.myapp.tongyao.provider.TongYaoData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class DownloadService extends Service {
	
	/**
	 * Chunk size for each read, and the output buffer size, in bytes.
	 */
	private static final int DOWNLOAD_BUFFER_SIZE = 4096;
	
	/**
	 * Status codes for a title; getDownloadStatus chooses among them.
	 */
	public static final int STATUS_NA = 0;
	public static final int STATUS_DOWNLOAD_PENDING = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_DOWNLOAD_FAILED = 3;
	public static final int STATUS_DOWNLOADED = 4;
	
	/**
	 * Pending items in FIFO order. Binder methods also lock on it, so each contains check and the
	 * put or remove after it happen together.
	 */
	private final BlockingQueue<DownloadItem> downloadQueue =
		new LinkedBlockingQueue<DownloadItem>(); 
	/**
	 * Keeps the worker loop running; volatile so the worker thread sees the write made in
	 * onDestroy.
	 */
	private volatile boolean downloadFlag;
	/**
	 * Set from binder callers and checked after each read in downloadFile, which clears it at the
	 * start of every download.
	 */
	private volatile boolean isCancled = false;
	private DownloadThread thread;
	/**
	 * Copy-on-write, so the worker can iterate it while binder callers add or remove listeners
	 * without a ConcurrentModificationException.
	 */
	private List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
	
	/**
	 * Item the worker is transferring, or null while idle; binder methods read it from other
	 * threads.
	 */
	private DownloadItem currentDownloadItem;
	/**
	 * Titles whose download failed, checked by getDownloadStatus.
	 */
	private List<String> downloadFailList = new ArrayList<String>();
	private IBinder binder =  new DownloadServiceBinder();
	/**
	 * Both sizes are in KiB by integer division, so they are reported with listener progress
	 * callbacks.
	 */
	private int totalSize;
	private int downloadedSize;
	/**
	 * Reason for the last failure; when null, the failure callback falls back to the check-network
	 * text.
	 */
	private String errorMsg;

	public class DownloadServiceBinder extends Binder {
		
		/**
		 * Skips the item if an equal one is already pending; the queue is unbounded, so put does
		 * not block.
		 */
		public void addDownload(String url, String titile) {
			synchronized (downloadQueue) {
				DownloadItem newItem = new DownloadItem(url,titile);
				if(!downloadQueue.contains(newItem)) {
					try {
						downloadQueue.put(newItem);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} 
			}
		}
		
		/*
		 *return : Download pending list, get a copy of download queue
		 */
		public DownloadItem[] getDownloadPeddingList() {
	    	// Snapshot array; later queue changes do not show in it.
	    	return downloadQueue.toArray(new DownloadItem[downloadQueue.size()]);
	    }
	    
	    public DownloadItem getCurrentDownloadItem(){
	    	return currentDownloadItem;
	    }
		
		/*
		 *return : the download status fot the item
		 */
		public int getDownloadStatus(String title) {
			// Checked in priority order: item in progress, then pending queue, then fail list, so
			// a title that is both pending and failed reports pending.
			int status = STATUS_NA;
			if(currentDownloadItem !=null 
					&& title.equals(currentDownloadItem.title)) {
				status = STATUS_DOWNLOADING;
			} else {
				DownloadItem checkItem = new DownloadItem(null, title);
				if(downloadQueue.contains(checkItem)) {
					status = STATUS_DOWNLOAD_PENDING;
				} else if( downloadFailList.contains(title)) {
					status = STATUS_DOWNLOAD_FAILED;
				} else {
					status = STATUS_NA;
				}
			}
			return status;
		}

		public void removeDownload(String url, String title ) {
			DownloadItem newItem = new DownloadItem(url,title);
			// For the item in progress, only the cancel flag is set; the worker stops after its
			// next read and deletes the partial file.
			if(newItem.equals(currentDownloadItem)){
				this.cancelCurrentDownload();
			}
			synchronized (downloadQueue) {
				if(downloadQueue.contains(newItem))
					downloadQueue.remove(newItem);
			}
			
		}

		public void removeAllDownload() {
			synchronized (downloadQueue) {
				downloadQueue.clear();
			}
		}

		public void addDownloadCompleteListener(DownloadListener newListener) {
			// Keeps one listener from being notified twice per event.
			if(!listeners.contains(newListener)) 
				listeners.add(newListener);
		}

		public void removeDownloadCompleteListener(DownloadListener listener) {
			listeners.remove(listener);
		}

		public void cancelCurrentDownload() {
			isCancled = true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// One worker per service instance, running until onDestroy clears downloadFlag.
		this.thread = new DownloadThread();
		this.thread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The worker leaves its loop after the current download finishes or its poll times out.
		this.downloadFlag = false;
	}
	
	class DownloadThread extends Thread {

		@Override
		public void run() {
			downloadFlag = true;
			while(downloadFlag) {
				try {
					// Timed poll, so with an empty queue the loop rechecks downloadFlag at least
					// every 10 seconds; returns null on timeout.
					currentDownloadItem = downloadQueue.poll(10, TimeUnit.SECONDS);
					if( currentDownloadItem != null) {
						for(DownloadListener listener : listeners) {
							listener.onDownloadStart(currentDownloadItem.title);
						}
						// Clears currentDownloadItem before notifying, so a status query from a
						// listener no longer reports downloading.
						if( downloadFile() ) {
							/*Add downloaded tongyao to the local list*/
							String tmpTitle = currentDownloadItem.title;
							Utils.addTongYaoToLocalList(DownloadService.this , tmpTitle , TongYaoData.TYPE_LOCAL);
							currentDownloadItem = null;
							for(DownloadListener listener : listeners) {
								listener.onDownloadComplete(tmpTitle);
							}
						} else {
							String tmpTitle = currentDownloadItem.title;
							// Recorded so getDownloadStatus reports failed for this title.
							downloadFailList.add(tmpTitle);
							currentDownloadItem = null;
							for(DownloadListener listener : listeners) {
								listener.onDownloadFailed(tmpTitle , errorMsg == null ? getString(R.string.text_check_network) : errorMsg);
							}
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} 
		}

		public boolean downloadFile() {
			HttpParams par = new BasicHttpParams();
			HttpClient client = new DefaultHttpClient(par);
			// Reset so a cancel or error from the previous download does not carry over.
			isCancled = false;
			errorMsg = null;
			FileOutputStream fileout = null;
			WifiManager.WifiLock wifiLock = null;
			if(currentDownloadItem == null) return false;
			WifiManager wm =(WifiManager)DownloadService.this.getSystemService(Context.WIFI_SERVICE);
			// The lock is released in finally on every path after this point, including early
			// returns inside the try.
			wifiLock = wm.createWifiLock("long_download");
			wifiLock.acquire();
			try {
				HttpGet request = new HttpGet(currentDownloadItem.url);
				HttpResponse response = client.execute(request);
				// An unknown length of -1 gives totalSize = -1 / 1024 = 0 through integer
				// division.
				int fileSize = (int) response.getEntity().getContentLength();
				String fileName = Utils.getVedioName(currentDownloadItem.title);
				// No mapped file name: fails with errorMsg still null.
				if(fileName.equals("")) return false;
				File finalFile = new File(Environment.getExternalStorageDirectory() + "/tongyao/vedio/" + fileName);
				// An existing final file counts as success without reading the body.
				if(finalFile.exists()) return true;
				// Writing to a .part name means an unfinished file never carries the final name.
				String tmpFileName = fileName +".part";
				totalSize = fileSize / 1024;
				BufferedInputStream in = new BufferedInputStream(
						response.getEntity().getContent());
				File outDir = new File(Environment.getExternalStorageDirectory() + "/tongyao/vedio/" );
				if(!outDir.exists())
					outDir.mkdirs();
				File to = new File(Environment.getExternalStorageDirectory() + "/tongyao/vedio/" + tmpFileName);
				fileout = new FileOutputStream(to);
				BufferedOutputStream out = new BufferedOutputStream(fileout,
						DOWNLOAD_BUFFER_SIZE);
				byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
				int sizeCount = 0;
				int numberRead = 0;
				// Ends at end of stream (read returns -1), on interrupt, or on cancel; e.g. after
				// one full 4096-byte read, downloadedSize is 4.
				while ((! isInterrupted() ) && (numberRead = in.read(buffer, 0,
						buffer.length)) >= 0) {
					if(isCancled) break;
					out.write(buffer, 0, numberRead);
					sizeCount += numberRead;
					downloadedSize = sizeCount/1024; 
					for(DownloadListener listener : listeners) {
						listener.downloadedSize(downloadedSize,totalSize);
					}
				}
				// Closed before the size check so the file length includes every buffered byte.
				out.close();
				fileout.close();
				in.close();
				// A finished file must exceed 102400 bytes; a 50000-byte body fails with the
				// server-unavailable text.
				if(!isCancled && !validateDownloadeFile(to))  {
					errorMsg = getString(R.string.text_server_unaviable);
					return false;
				}
				// On interrupt, the partial file is deleted and true is returned.
				if( isInterrupted() ) {
					to.delete();
					return true;
				}
				// On cancel, the partial file is deleted and false is returned, so the title joins
				// the fail list.
				if( isCancled ) {
					to.delete();
					return false;
				}
				moveFile(Environment.getExternalStorageDirectory() + "/tongyao/vedio/" + tmpFileName ,
						Environment.getExternalStorageDirectory() + "/tongyao/vedio/" + fileName);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				wifiLock.release();
				client.getConnectionManager().shutdown();
				try {
					// Closes the stream when an exception skipped the close in the try; closing a
					// FileOutputStream a second time has no effect.
					if(fileout != null) fileout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		
		private boolean validateDownloadeFile(File file) {
			// Strictly greater than 100 KiB (102400 bytes).
			if(file.length() > 1024*100) {
				return true;
			}
			return false;
		}
		
		private void moveFile(String old_path , String new_path) {  
		    File oldfile = new File(old_path);  
		    File newfile = new File(new_path);
		    // Same directory, so this renames the .part file in place.
		    oldfile.renameTo(newfile);
		} 

	}
}
