/*
 * Both equals and hashCode read only title, so url plays no part in matching, and an item whose
 * own title is null throws NullPointerException from either.
 */
package com.myapp.tongyao.dm;

/**
 * One queued download. Items are told apart by title alone, so an item with a null url finds the
 * queued item of that title.
 */
public class DownloadItem {
	public String url;
	public String title;

	public DownloadItem(String url, String title) {
		this.url = url;
		this.title = title;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DownloadItem && title.equals(((DownloadItem) o).title);
	}

	@Override
	public int hashCode() {
		return title.hashCode();
	}
}
