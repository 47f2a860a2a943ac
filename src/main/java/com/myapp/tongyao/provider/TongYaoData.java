/*
 * Maps one row of a content-provider table. Column names, a full projection and type codes sit
 * beside a mutable record, which converts to ContentValues for writing and is built from a Cursor
 * for reading.
 */
package com.myapp.tongyao.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class TongYaoData implements BaseColumns{
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ICON = "icon";
	public static final String COLUMN_VEDIO = "vedio";
	public static final String COLUMN_TYPE = "tongyaotype";
	public static final String COLUMN_STATUS= "status";
	
	/**
	 * Projection order; it includes _ID from BaseColumns, though the record keeps no id field.
	 */
	public static final String[] PROJECT_ALL_COLUMN = {_ID,COLUMN_NAME,COLUMN_ICON,
						COLUMN_VEDIO,
						COLUMN_STATUS,
						COLUMN_TYPE};
	
	/**
	 * Values stored in COLUMN_TYPE; DownloadService adds finished downloads as TYPE_LOCAL.
	 */
	public static final int TYPE_ONLINE = 0;
	public static final int TYPE_LOCAL = 1;
	public static final int TYPE_LOCAL_FAV = 2;
	
	private String name;
	private String icon;
	private String vedio;
	/**
	 * Stays 0 unless set or copied; neither the two-argument nor four-argument constructor sets
	 * it.
	 */
	private int status;
	private int type;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getVedio() {
		return vedio;
	}
	public void setVedio(String vedio) {
		this.vedio = vedio;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return type;
	}
	public TongYaoData(String tname, String icon) {
		super();
		this.name = tname;
		this.icon = icon;
	}
	public TongYaoData(String tname, String icon, String vedio , int type) {
		super();
		this.name = tname;
		this.icon = icon;
		this.vedio = vedio;
		this.type = type;
	}
	/**
	 * Copies all five fields; the strings are shared rather than duplicated.
	 */
	public TongYaoData (TongYaoData item) {
		this.name = item.name;
		this.icon = item.icon;
		this.vedio = item.vedio;
		this.type = item.type;
		this.status = item.status;
	}
	/**
	 * Puts every column except _ID; null fields are stored as null values.
	 */
	public ContentValues getContentValue() {
		ContentValues value = new ContentValues();
		value.put(COLUMN_NAME, name);
		value.put(COLUMN_ICON, icon);
		value.put(COLUMN_VEDIO, vedio);
		value.put(COLUMN_STATUS, status);
		value.put(COLUMN_TYPE, type);
		return value;
	}
	
	/**
	 * The cursor must sit on a row that has these four columns, e.g. one queried with
	 * PROJECT_ALL_COLUMN; status is not read, so it stays 0.
	 */
	public static TongYaoData createFromCursor(Cursor cursor) {
		return new TongYaoData(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
					cursor.getString(cursor.getColumnIndex(COLUMN_ICON)),
					cursor.getString(cursor.getColumnIndex(COLUMN_VEDIO)),
					cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
	}
}
