/*
 * Static helpers for the app's songs content provider and its local video files. Rows are matched
 * by exact name plus a tongyaotype condition: rows with a type above 0 count as local, and the
 * name-based addTongYaoToLocalList copies a type 0 row into a local one. The favourite helpers
 * turn type 1 rows into TYPE_LOCAL_FAV and type 2 rows into TYPE_LOCAL, and isFav tests for type
 * 2. Names go into SQL selection strings after escapeSql, and video files sit under
 * /tongyao/vedio/ on external storage as the URL-encoded name plus .mp4.
 */
package com.myapp.tongyao;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.Gson;
import com.myapp.tongyao.provider.TongYaoData;
import com.myapp.tongyao.tg.ExtendItemList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

public class Utils {
	/**
	 * For example, "a b" becomes "a+b.mp4", while null maps to the fixed name unknow.mp4.
	 */
	public static String getVedioName(String name){
		if (name != null)
			return URLEncoder.encode(name) + ".mp4";
		else
			return "unknow.mp4";
	}
	
	public static boolean isVedioExist(String name){
		String filename = Environment.getExternalStorageDirectory() + "/tongyao/vedio/" + Utils.getVedioName(name);
		File vedioFile = new File(filename);
		return vedioFile.exists();
	}
	
	// Escapes single quotes so a value can be placed inside a quoted SQL literal.
	private static String escapeSql(String value) {
		// O'Neil becomes O''Neil; String.valueOf turns null into the text null, so a null name
		// matches a row literally named null.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 判断歌词是否存在于本地数据库中
	 * 
	 * @param context
	 * @param name 歌词名称
	 * @return true:存在      false:不存在
	 */
	public static boolean isExistLocal(Context context, String name) {
		Uri contentUri = Utils.getContentUrl(context);
		// Only rows with a tongyaotype above 0 count, so a name that exists only as a type 0 row
		// returns false.
		Cursor localCursor = context.getContentResolver().query(contentUri, TongYaoData.PROJECT_ALL_COLUMN, "name ='" + escapeSql(name) + "' and tongyaotype>0", null, null);

		boolean ret = localCursor.moveToFirst();
		localCursor.close();
		return ret;
	}
	
	/**
	 * 在本地数据库中添加一首歌词
	 * 
	 * @param context
	 * @param tongyao
	 */
	public static void addTongYaoToLocalList(Context context, TongYaoData tongyao){
		Uri contentUri = Utils.getContentUrl(context);

		// Inserts only when no local row (type above 0) has this name, so calling this twice adds
		// one row.
		Cursor localCursor = context.getContentResolver().query(contentUri, TongYaoData.PROJECT_ALL_COLUMN, "name ='" + escapeSql(tongyao.getName()) + "' and tongyaotype>0", null, null);
		boolean isExist = localCursor.moveToFirst();
		localCursor.close();

		if (!isExist) {
			ContentValues cv = tongyao.getContentValue();
			context.getContentResolver().insert(contentUri, cv);
		}
	}
	
	/**
	 * 在数据库中更新歌词状态
	 * 
	 * @param context
	 * @param tongyaoname
	 * @param status
	 */
	public static void setTongYaoStatus(Context context, String tongyaoname, int tongyaoType, int status){
		Uri contentUri = Utils.getContentUrl(context);
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		// Unlike the local-row checks, this matches the exact type given, so only rows of that
		// type change.
		context.getContentResolver().update(contentUri, cv, "name ='" + escapeSql(tongyaoname) + "' and tongyaotype=" + tongyaoType, null);
	}
	

	/**
	 * 在本地数据库中添加一首歌词
	 * 
	 * @param context
	 * @param tongyaoName
	 * @param status
	 */
	public static void addTongYaoToLocalList(Context context, String tongyaoName, int status){
		Uri contentUri = Utils.getContentUrl(context);

		Cursor localCursor = context.getContentResolver().query(contentUri, TongYaoData.PROJECT_ALL_COLUMN, "name ='" + escapeSql(tongyaoName) + "' and tongyaotype>0", null, null);	    	 
		boolean isExist = localCursor.moveToFirst();
		
		localCursor.close();

		if (!isExist) {
			// Copies the type 0 row of the same name as a TYPE_LOCAL row with the given status;
			// without such a row nothing is inserted.
			localCursor = context.getContentResolver().query(contentUri, TongYaoData.PROJECT_ALL_COLUMN, "name ='" + escapeSql(tongyaoName) + "' and tongyaotype=0", null, null);
			if (localCursor.moveToFirst()) {
			    TongYaoData item = TongYaoData.createFromCursor(localCursor);
			    item.setType(TongYaoData.TYPE_LOCAL);
			    item.setStatus(status);
			    ContentValues cv = item.getContentValue();
			    context.getContentResolver().insert(contentUri, cv);
			}
			localCursor.close();		
		}
	}
	

	
	//从AndroidManifest中获得URL的前缀
	public static String getURLPrefix(Context ctx){
		String url = null;
        try {  
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);  
            // Reads the TongYao_URL meta-data value from the manifest's application entry; the
            // result is null if the package lookup fails or the key is absent.
            url = ai.metaData.getString("TongYao_URL"); 
        } catch (PackageManager.NameNotFoundException e) {
        }
        return url;
	}
	
	public static String getAdmobKey(Context ctx){
		String key = null;
        try {  
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);  
            // Same lookup as getURLPrefix but for the ADMOB_KEY entry; the cast expects a string
            // value.
            key = (String)ai.metaData.get("ADMOB_KEY"); 
        } catch (PackageManager.NameNotFoundException e) {
        }
        return key;
	}
	
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".provider";
    }
    
	public static Uri getContentUrl(Context context) {
		return Uri.parse("content://"	+ Utils.getAuthority(context) + "/songs");
	}
	
	
	public static void removeFav(Context context, String tongyaoname){
		Uri contentUri = Utils.getContentUrl(context);
		ContentValues cv = new ContentValues();
		cv.put("tongyaotype", TongYaoData.TYPE_LOCAL);
		// Affects only rows currently of type 2; addFav below is the counterpart for type 1 rows.
		context.getContentResolver().update(contentUri, cv, "name ='" + escapeSql(tongyaoname) + "' and tongyaotype=2", null);
	}
	
	public static void addFav(Context context, String tongyaoname){
		Uri contentUri = Utils.getContentUrl(context);
		ContentValues cv = new ContentValues();
		cv.put("tongyaotype", TongYaoData.TYPE_LOCAL_FAV);
    	context.getContentResolver().update(contentUri, cv, "name ='" + escapeSql(tongyaoname) + "' and tongyaotype=1", null);
	}
	
	public static boolean isFav(Context context, String tongyaoName){
		Uri contentUri = Utils.getContentUrl(context);
		Cursor c = context.getContentResolver().query(contentUri, TongYaoData.PROJECT_ALL_COLUMN, "name ='" + escapeSql(tongyaoName) + "' and tongyaotype=2", null, null);
		boolean ret = c.moveToFirst();
		c.close();
		return ret; 
	}
	
	public static void removeLocalSongFromDB(Context context, String name) {
		Uri contentUri = Utils.getContentUrl(context);
		// Deletes every row of this name whose type is above 0; type 0 rows stay.
		context.getContentResolver().delete(contentUri, "name ='" + escapeSql(name) + "' and tongyaotype>0", null);
	}	
	
	public static ExtendItemList getExtendList(Context context){
		ExtendItemList eList = null;
		// A file of this name in the video folder takes precedence over the list bundled as a raw
		// resource.
		File outFullFile = new File(Environment.getExternalStorageDirectory() + "/tongyao/vedio/" + HomeActivity.TONGYAO_TUIGUANG_FILENAME);
		try{
			BufferedReader reader;
			if (!outFullFile.exists()){
			    reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.tongyao_tuiguang), "GBK"));	
			} else {
			    reader = new BufferedReader(new InputStreamReader(new FileInputStream(outFullFile), "GBK"));
			}
			// Only the first line is read, so the whole JSON document must sit on one line in GBK
			// encoding.
			String json = reader.readLine();
			reader.close();
	        Gson gson = new Gson();
	        eList = gson.fromJson(json, ExtendItemList.class);
		}catch(Exception e){
			// Any read or parse failure is printed and leaves the result null, so callers must
			// handle null.
			e.printStackTrace();
		}
		
		return eList;
	}
}
