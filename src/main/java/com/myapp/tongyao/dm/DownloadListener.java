/*
 * Since the calls run on the download thread, an implementation must hand view work to the main
 * thread, and a callback that blocks holds up the download.
 */
package com.myapp.tongyao.dm;

/**
 * Told by DownloadService of each download's start, progress and end. The calls come from the
 * service's download thread.
 */
public interface DownloadListener {
	void onDownloadStart(String title);

	void onDownloadComplete(String title);

	void onDownloadFailed(String title, String error);

	/**
	 * @param downloaded KiB fetched so far
	 * @param total KiB in all, 0 when the server does not tell
	 */
	void downloadedSize(int downloaded, int total);
}
