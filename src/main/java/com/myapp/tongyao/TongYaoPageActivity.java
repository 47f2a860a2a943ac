/*
 * Shows the song list as pages in a ViewPager, backed by a content-provider cursor that doRefresh
 * re-queries for the current filterType. TongYaoUpdater fetches comma-separated triples from the
 * web on a background thread, reconciles them with videos on the SD card, writes them to the
 * database, then calls doRefresh. The activity binds DownloadService in onCreate and registers
 * itself as a DownloadListener once the binder arrives. Download callbacks post messages to the
 * handler, so refreshes and toasts run on the UI thread, and ProgressBarManager routes progress to
 * bars keyed by song title. The cursor is shared state: doRefresh opens it, onPause and onDestroy
 * close it, and the adapter and getCursor read it.
 */
package com.myapp.tongyao;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.myapp.tongyao.dm.DownloadListener;
import com.myapp.tongyao.dm.DownloadService;
import com.myapp.tongyao.imagecache.ImageLoader;
import com.myapp.tongyao.provider.TongYaoData;
import com.myapp.tongyao.sound.SoundManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.ExchangeViewManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 分页显示歌曲列表的Activity.
 * 
 * 该类实现了下载监听,按钮监听等接口
 */
public class TongYaoPageActivity extends FragmentActivity implements DownloadListener,View.OnClickListener{		
	
	/**
	 * Message codes for the handler, sent by the DownloadListener callbacks below.
	 */
	private static final int DOWNLOAD_START=5;
	private static final int DOWNLOAD_FAILED=6;
	private static final int DOWNLOAD_COMPLETE = 7;
	
	private ImageLoader imageLoader;
	/**
	 * Holds rows of the current filter type only; it is null between onPause and the doRefresh in
	 * the next onResume, and the adapter then reports zero pages.
	 */
	private Cursor cursor;
	/**
	 * Set once in onCreate; TongYaoUpdaterTask appends "&page=" plus a row offset to it.
	 */
	private String prefixURL=null;
	private TextView tipText;
	private ImageButton previousPageButton;
	private ImageButton nextPageButton;
	private TongYaoPageAdapter adapter;
	private ViewPager pager;
	/**
	 * Used directly in the query "tongyaotype=" + filterType; showFilterDialog assigns the chosen
	 * list index to it, so the filter array order must match the type values.
	 */
	private int filterType = TongYaoData.TYPE_ONLINE;
	private Button feedbackButton;
	private Button filterButton;
	private Button shareButton;
	private Button favListButton;
	/**
	 * onDestroy unbinds with this connection and then nulls it.
	 */
	private ServiceConnection conn=new DownloadServiceConnection();
	/**
	 * Non-null only while the service is connected; every binder call here checks for null first.
	 */
	private DownloadService.DownloadServiceBinder binder;
	private TongYaoUpdater updater;
	
	/**
	 * 处理子线程通知
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message message){
			// Each case calls doRefresh so list rows pick up the new download status; the failure
			// and completion cases also toast the text packed under "error" or "msg" by the
			// listener methods.
			switch(message.what){
				case DOWNLOAD_START:
					doRefresh();
					break;
				case DOWNLOAD_FAILED:
					Toast.makeText(TongYaoPageActivity.this, message.getData().getString("error"), 
								   Toast.LENGTH_SHORT).show();
					doRefresh();
					break;
				case DOWNLOAD_COMPLETE:
					doRefresh();
					Toast.makeText(TongYaoPageActivity.this, message.getData().getString("msg"),Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};
	
	public ProgressBarManager progressBarManager=new ProgressBarManager();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.fragment_pager);
		
		imageLoader = new ImageLoader(this);
		// The binder arrives asynchronously in DownloadServiceConnection; until then,
		// getDownloadStatus reports STATUS_NA for songs not on the SD card.
		bindService(new Intent(this,DownloadService.class),conn,BIND_AUTO_CREATE);
		adapter = new TongYaoPageAdapter(getSupportFragmentManager());
		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// 翻到最后一页时加载更多
				if(position == adapter.getCount() - 1 && filterType == TongYaoData.TYPE_ONLINE) {
					loadMoreTongYao();
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		}); 
		
		previousPageButton = (ImageButton)findViewById(R.id.buttonLeft);
		previousPageButton.setOnClickListener(this);
		nextPageButton = (ImageButton)findViewById(R.id.buttonRight);
		nextPageButton.setOnClickListener(this);
		
		feedbackButton = (Button) findViewById(R.id.feedbackButton);
		feedbackButton.setOnClickListener(this);
		
		filterButton = (Button) findViewById(R.id.filterButton);
		filterButton.setOnClickListener(this);
		
		shareButton = (Button) findViewById(R.id.shareButton);
		shareButton.setOnClickListener(this);
		
		favListButton = (Button) findViewById(R.id.favListButton);
		favListButton.setOnClickListener(this);
		
		tipText = (TextView)findViewById(R.id.tipText);
		
		prefixURL=Utils.getURLPrefix(this);
		updater = new TongYaoUpdater();
		// Offset 0 makes updateDB delete the existing tongyaotype=0 rows before inserting, so the
		// first load replaces rather than appends.
		updater.execute(0);
	}
	
	@Override
	protected void onDestroy(){
		// Clearing adapter makes a still-running update skip doRefresh in onPostExecute; the
		// listener is removed before unbinding so the service stops calling back into this
		// activity.
		if(cursor!=null) cursor.close();
		cursor=null;
		adapter = null;
		if(binder!=null){
			binder.removeDownloadCompleteListener(this);
			binder=null;
		}		
		if(conn!=null){
			unbindService(conn);
			conn=null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// onPause closed the cursor, so it is re-queried here before pages read it.
		doRefresh();
	}
	
	/**
	 * 在后台停止以后释放游标
	 */
	@Override
	protected void onPause(){
		super.onPause();		
		MobclickAgent.onPause(this);
		// Paired with the re-query in onResume.
		cursor.close();
		cursor=null;
	}
	
	/**
	 * 按当前的过滤类型重新查询数据并刷新页面
	 */
	private void doRefresh(){
		// Closing the old cursor before replacing it means each refresh holds only one open
		// cursor.
		if(cursor!=null) cursor.close();
		cursor = this.getContentResolver().query(
			Utils.getContentUrl(this), 
			TongYaoData.PROJECT_ALL_COLUMN, 
			"tongyaotype=" + filterType,
			null,
			null);
		
		if(adapter != null){
			// Because getItemPosition returns POSITION_NONE, this rebuilds every page against the
			// new cursor.
			adapter.notifyDataSetChanged();
		}
		// The favourites list shows its own hint; other filters show the generic empty text.
		tipText.setText(filterType == TongYaoData.TYPE_LOCAL_FAV ? R.string.text_fav_tip : R.string.text_empty);
	}
	
	/**
	 * 从指定的偏移量开始加载歌曲列表
	 * @param offset 偏移量
	 */
	private void loadTongYao(int offset) {
		// Open a new thread to load the data from the webserver
		updater.execute(offset);
	}	
	
	/**
	 * 加载更多歌曲列表
	 */
	public void loadMoreTongYao(){
		// The offset is a row count, not a page index: with 40 online rows the request is sent
		// with page=40.
		int offset = cursor.getCount();
		loadTongYao(offset);		
	}
	
	/**
	 * 播放某个本地存在的歌曲
	 * @param f 文件路径
	 * @see TongYaoView
	 */
	public void playVedio(File f, int _id){
		Intent i=new Intent(this,TongYaoView.class);
		i.setDataAndType(Uri.fromFile(f), "video/*");
		i.putExtra("path", f.getAbsolutePath());
		i.putExtra("id", _id);
		// The player is told favourites or local; the online filter maps to TYPE_LOCAL because the
		// file being played is already on the device.
		i.putExtra("filterType", filterType == TongYaoData.TYPE_LOCAL_FAV ? TongYaoData.TYPE_LOCAL_FAV : TongYaoData.TYPE_LOCAL);
		startActivity(i);		
	}
	
	/**
	 * 弹出对话框确认下载某首本地不存在的歌曲
	 * @param name 显示用的歌曲名
	 * @param vedio url,网络地址
	 */
	public void onDownloadVedio(final String name,final String vedio){
		// The confirm dialog keeps the default text of dialog_layout, unlike the cancel dialog,
		// which overrides it.
		final Dialog dialog=new Dialog(this,R.style.myDialogTheme);
		dialog.setContentView(R.layout.dialog_layout);

		Button buttonOk=(Button)dialog.findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					if(binder==null) return;
					binder.addDownload(vedio,name);
					Toast.makeText(TongYaoPageActivity.this, getString(R.string.download_start)+" "+name, Toast.LENGTH_SHORT).show();
					// Refreshing redraws rows so the song now shows its queued or downloading
					// status.
					doRefresh();
				}catch(Exception e){
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});

		Button buttonCancel=(Button)dialog.findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();		
	}
	
	/**
	 * 弹出对话框确认取消某首歌曲的下载
	 * @param name 显示用的歌曲名
	 * @param vedio vedio url,网络地址
	 */
	public void onCancelDownloadVedio(final String name,final String vedio){
		final Dialog dialog=new Dialog(this,R.style.myDialogTheme);
		dialog.setContentView(R.layout.dialog_layout);
		TextView view=(TextView)dialog.findViewById(R.id.text);

		// Same layout as the download dialog, with the prompt text swapped for the cancel
		// question.
		view.setText(R.string.download_alert_cancel_title);
		
		Button buttonOk=(Button)dialog.findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(TongYaoPageActivity.this, getString(R.string.download_cancel)+" "+name, Toast.LENGTH_SHORT).show();
				try{
					if(binder==null) return;
					// The service drops the task for this URL and name; doRefresh then redraws the
					// row's status.
					binder.removeDownload(vedio,name);
					doRefresh();
				}catch(Exception e){
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});

		Button buttonCancel=(Button)dialog.findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}
	
	/**
	 * 实现了DownloadListener
	 * 监听下载开始的事件
	 */
	@Override
	public void onDownloadStart(String title) {
		// Records the title so later downloadedSize calls update this song's progress bar.
		handler.sendEmptyMessage(DOWNLOAD_START);
		progressBarManager.setCurrentProgressBar(title);
	}
	
	/**
	 * 实现了DownloadListener
	 * 监听下载结束的事件
	 */
	@Override
	public void onDownloadComplete(String title) {
		// The toast text is the song title followed by the completion string.
		String msgStr=title+getString(R.string.text_download_complete);
		
		Message message=new Message();
		message.what=DOWNLOAD_COMPLETE;
		
		Bundle bundle = new Bundle();
		bundle.putString("msg", msgStr);
		message.setData(bundle);
		
		handler.sendMessage(message);
		// Once the mapping is removed, currentTitle may still name this song, but cache.get
		// returns null, so late progress updates are ignored.
		progressBarManager.removeProgressBar(title);
	}
	
	/**
	 * 实现了DownloadListener
	 * 监听下载错误的事件
	 */
	@Override
	public void onDownloadFailed(String title, String error) {
		// Title, failure string and the service's error text are concatenated into one toast
		// message.
		String errorStr=title+getString(R.string.text_download_failed)+error;
		
		Message message=new Message();
		message.what=DOWNLOAD_FAILED;
		
		Bundle bundle = new Bundle();
		bundle.putString("error", errorStr);
		message.setData(bundle);
		
		handler.sendMessage(message);
		progressBarManager.removeProgressBar(title);
	}
	
	/**
	 * 得到当前下载任务的进度
	 * @param downloadedSize 已下载的字节
	 * @param totalSzie 总字节
	 */
	@Override
	public void downloadedSize(int downloadedSize, int totalSzie) {
		// Update the progress bar
		progressBarManager.updateCurrentProgress(downloadedSize, totalSzie);
	}
	
	/**
	 * @return the imageLoader
	 */
	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	
	/**
	 * 服务的连接及断开
	 */
	private class DownloadServiceConnection implements ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName className,IBinder service) {
			// The cast relies on the service returning its DownloadServiceBinder; registering here
			// is what makes the DownloadListener callbacks reach this activity.
			binder=(DownloadService.DownloadServiceBinder)service;
			binder.addDownloadCompleteListener(TongYaoPageActivity.this);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With the binder gone, download status falls back to SD-card presence or STATUS_NA.
			binder=null;
		}		
	}
	
	/**
	 * 自定义的ProgressBar管理类
	 * 维持列表中各个ProgressBar与歌曲名的映射,便于
	 * 当收到进度更新信息时对ProgressBar的实时更新
	 *
	 */
	class ProgressBarManager{
		/**
		 * Keyed by song title, so two songs with the same title share one entry, and the later put
		 * replaces the earlier bar.
		 */
		HashMap<String,ProgressBar> cache=new HashMap<String,ProgressBar>();
		ProgressBar currentDownload;
		String currentTitle;
		
		/**
		 * 添加ProgressBar
		 * @param title
		 * @param pb
		 */
		public void addProgressBar(String title,ProgressBar pb){
			cache.put(title,pb);
		}
		
		/**
		 * 从管理类中删掉ProgressBar
		 * @param title
		 */
		public void removeProgressBar(String title){
			cache.remove(title);
		}
		

		/**
		 * 设置当前的ProgressBar
		 * @param title
		 */
		public void setCurrentProgressBar(String title){
			currentTitle = title;
		}
		
		/**
		 * 重新获取当前的ProgressBar
		 */
		public void refresh(){
			// Re-resolves the bar after pages have been recreated and registered new bars.
			currentDownload=cache.get(currentTitle);
		}
		
		/**
		 * 更新ProgressBar最大值跟进度
		 * @param current
		 * @param max
		 */
		public void updateCurrentProgress(int current,int max){
			// The lookup repeats on every update because notifyDataSetChanged recreates pages and
			// their bars; for example, current 512000 and max 1024000 draws the bar half full, and
			// if no bar is registered the update is dropped.
			currentDownload=cache.get(currentTitle);
			if(currentDownload!=null){
				currentDownload.setMax(max);
				currentDownload.setProgress(current);
				// postInvalidate schedules the redraw on the UI thread, so this can be called from
				// the download thread.
				currentDownload.postInvalidate();
			}
		}
	}
	
	/**
	 * @return the cursor
	 */
	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * 得到某首歌曲的下载状态
	 * @param name
	 * @see DownloadService
	 */
	public int getDownloadStatus(String name) {
		// A file on the SD card takes precedence over whatever the service reports.
		if(Utils.isVedioExist(name)) return DownloadService.STATUS_DOWNLOADED;
		return (binder==null)?DownloadService.STATUS_NA:binder.getDownloadStatus(name);
	}
	
	/**
	 * 响应按钮的监听事件
	 */
	@Override
	public void onClick(View v) {
		// Plays the click sound for every button before dispatching by id.
		SoundManager.playSound(1, 1.0f);
		if(v.getId() == R.id.buttonLeft) {
			// Moves back and animates only when not already on the first page.
			if(pager.getCurrentItem() > 0) {
				pager.setCurrentItem(pager.getCurrentItem() - 1);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.button_scale);
				v.startAnimation(animation);
			}
		}
		else if(v.getId() == R.id.buttonRight) {
			if(pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
				pager.setCurrentItem(pager.getCurrentItem() + 1);
				// Skips the scale animation while another one is running, for example the endless
				// rotation the updater starts during loading.
				if(nextPageButton.getAnimation() == null ||
					nextPageButton.getAnimation().hasEnded()) {
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.button_scale);
					v.startAnimation(animation);
				} 
			}
		} 
		else if(v.getId() == R.id.feedbackButton) {
			 UMFeedbackService.openUmengFeedbackSDK(this);
		} 
		else if(v.getId() == R.id.filterButton){
			// Switches back to the online list and jumps to the first page of the new results.
			filterType = TongYaoData.TYPE_ONLINE;
			doRefresh();
			pager.setCurrentItem(0);
		} else if(v.getId() == R.id.favListButton){
			filterType = TongYaoData.TYPE_LOCAL_FAV;
			doRefresh();
			pager.setCurrentItem(0);
		} else if(v.getId() == R.id.shareButton){
			// The share button opens the app recommendation view, not shareApp.
			launchAppLeague();
		} else if(v.getId() == R.id.dmButton){
			startActivity(new Intent(this, DownloadList.class));
		}
	}

	/**
	 * 加载应用推荐列表
	 */
	private void launchAppLeague() {
		ExchangeDataService mExchangeDataService = new ExchangeDataService();
		new ExchangeViewManager(this,mExchangeDataService).addView(
                7, null, new Drawable[0]);
	}
	
	/**
	 * 分享当前应用.
	 * 分享的路径是SD卡根目录下的/tongyao/pic/screenshot.jpg
	 */
	@SuppressWarnings("unused")
	private void shareApp() {
		//1. 复制文件到SDCARD
		Uri resourceFileUri = Uri.parse("android.resource://com.myapp.tongyao/" + R.raw.screenshot);
		// The bundled raw screenshot is copied to tongyao/pic/screenshot.jpg under external
		// storage so the share intent can attach it as a file URI.
		File outputFile = new File(Environment.getExternalStorageDirectory(),
				   "tongyao/pic/screenshot.jpg");
		
		InputStream is = null;
		OutputStream os = null;
		
		try {
			is = this.getContentResolver().openInputStream(resourceFileUri);
			os = new FileOutputStream(outputFile);
			
			com.myapp.tongyao.imagecache.Utils.CopyStream(is, os);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close.
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		//2.启动intent
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_SUBJECT, "Android应用推荐-儿歌童谣");
		i.putExtra(Intent.EXTRA_TEXT, 
				   "我在使用Android应用-儿歌童谣,免费下载,包含了上百首精选儿歌视频," +
				   "宝宝超喜欢. http://www.apphost.example/tongyao");
		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
		i.setType("image/jpeg");
		startActivity(Intent.createChooser(i, "请选择分享到哪里"));
	}
	
	public void showFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.text_select_dialog_title) + getTitle());
		
		// Each filter label gets the activity title appended, and the index of the tapped entry
		// becomes filterType.
		String[] arrays = this.getResources().getStringArray(R.array.tongyaoListFilterArray);
		final String[] titles = new String[arrays.length];
		for(int i = 0; i < arrays.length; i++) {
			titles[i] = arrays[i] + getTitle();
		}
		
		builder.setItems(titles, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int item) {
		               // For example, choosing the second entry sets filterType to 1 and queries
		               // tongyaotype=1.
		               filterType = item;
		               filterButton.setText(titles[item]);
		               doRefresh();
		               pager.setCurrentItem(0);
		           }
		    });
		builder.show();
	}
	
	class TongYaoPageAdapter extends FragmentPagerAdapter {
		
		public TongYaoPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition (Object object) {
			// Returning POSITION_NONE makes the ViewPager discard and recreate every fragment on
			// notifyDataSetChanged, so pages never show rows from a closed cursor.
			return POSITION_NONE;
		}
		
		@Override
	    public int getCount() {
			// The pageItemNum guard avoids dividing by zero.
			if(cursor == null || TongYaoContext.pageItemNum <= 0) return 0;
			
			// The division is rounded up: 25 rows at 10 per page gives 2 + 1 = 3 pages, and 20
			// rows gives 2.
			int pageCount = cursor.getCount() / TongYaoContext.pageItemNum;
			pageCount += cursor.getCount() % TongYaoContext.pageItemNum == 0 ? 0 : 1;
			return pageCount;
	    }

	    @Override
	    public Fragment getItem(int position) {
	        // Each fragment receives its first row index: position 2 with 10 per page starts at
	        // row 20.
	        return TongYaoPageFragment.newInstance(TongYaoContext.pageItemNum * position);
	    }
	}
	
	class TongYaoUpdater {
		
		/**
		 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, so execute
		 * ignores requests while a task is running.
		 */
		private boolean isLoading;
		
		public void execute(int offset) {
			if(!isLoading){
				// A new task is created each time because an AsyncTask instance can run only once.
				new TongYaoUpdaterTask().execute(offset);
			}
		}
		
		class TongYaoUpdaterTask extends AsyncTask<Integer, Void, Boolean> {
			private List<TongYaoData> tongyaos; 
			
			@Override
	        protected Boolean doInBackground(Integer... input) {
				try {
					// Fetch, then write the database; an IO or protocol error returns false, and
					// onPostExecute then shows the network-failure toast.
					getDataFromWeb(input[0]);
					updateDB(input[0]);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				return true;
	        }
			
			/**
			 * 在线程中从网络读取数据
			 */
			private void getDataFromWeb(int offset) throws IOException,ClientProtocolException{			
				tongyaos=new ArrayList<TongYaoData>();
				HttpClient hc=new DefaultHttpClient();
				HttpGet request=new HttpGet(prefixURL+"&page="+offset);
				HttpResponse response=hc.execute(request);
				if(response!=null&&response.getStatusLine().getStatusCode()==200){
					// The response body is decoded as GBK; an empty body leaves tongyaos empty, so
					// updateDB inserts nothing, although offset 0 still deletes the online rows.
					String resultStr=EntityUtils.toString(response.getEntity(),"GBK");
					if(resultStr.length()==0) return;			
					// Line breaks are stripped so that only commas separate fields; each record is
					// three consecutive fields.
					resultStr = resultStr.replaceAll("\\n", "");
					resultStr = resultStr.replaceAll("\\r", "");
					String[] tokens=resultStr.split(",");
					// The bound tokens.length-2 keeps i+2 in range: 7 tokens yield records at
					// indices 0 and 3, and the trailing token is ignored.
					for(int i=0;i<tokens.length-2;i=i+3){	
						// Html.fromHtml decodes HTML entities in each field before it is stored.
						TongYaoData newItem = new TongYaoData(
								Html.fromHtml(tokens[i].trim()).toString(),
								Html.fromHtml(tokens[i + 1].trim()).toString(),
								Html.fromHtml(tokens[i+2].trim()).toString(),
								TongYaoData.TYPE_ONLINE); 
						tongyaos.add(newItem);
						
						// 同步SD卡上的视频与本地数据库中的记录
						boolean isExistInLocalSDCard=Utils.isVedioExist(newItem.getName());
						boolean isExistInLocalDB=Utils.isExistLocal(TongYaoPageActivity.this,newItem.getName());
						
						// Video on the SD card without a local row adds a TYPE_LOCAL copy; a local
						// row without a video deletes that row; when both or neither exist,
						// nothing changes.
						if(isExistInLocalSDCard && !isExistInLocalDB) {
							TongYaoData localCopy = new TongYaoData(newItem);
							localCopy.setType(TongYaoData.TYPE_LOCAL);
							tongyaos.add(localCopy);
						} else if(!isExistInLocalSDCard && isExistInLocalDB) {
							Utils.removeLocalSongFromDB(TongYaoPageActivity.this, newItem.getName());
						}
					}
				} 		
			}
			
			/**
			 * 在线程中更新本地的sqlite数据库
			 */
			private void updateDB(int offset){	
				ContentResolver resolver = TongYaoPageActivity.this.getContentResolver();
				// One ContentValues per item, including the local copies added during parsing.
				ContentValues[] cvs = new ContentValues[tongyaos.size()];
				for(int i = 0; i < tongyaos.size(); i++) {
					cvs[i] = tongyaos.get(i).getContentValue();
				}	
				if(offset == 0) {
					// Offset 0 means a full reload: rows with tongyaotype 0 are deleted first,
					// while rows of other types are kept.
					resolver.delete(Utils.getContentUrl(TongYaoPageActivity.this), "tongyaotype=0", null);
				}
				resolver.bulkInsert(Utils.getContentUrl(TongYaoPageActivity.this), cvs);
			}
			
			/**
			 * 当线程执行结束的时候,动画停止旋转,且做一些必要的处理.
			 * 比如刷新当前页面,或者弹出提示
			 */
			@Override
	        protected void onPostExecute(Boolean result) {
				// Cleared first so the next execute can start a new task.
				isLoading = false;
				if(result) {
					// The page is refreshed only when new rows were fetched and the activity is not
					// destroyed (onDestroy clears adapter); the spinning next button is stopped either way.
					if(tongyaos.size()>0 && adapter != null){
						// Refreshes only when rows arrived and the activity has not been
						// destroyed, since onDestroy nulls adapter.
						doRefresh();
					} 
				} else {
					Toast.makeText(TongYaoPageActivity.this,R.string.network_failed,Toast.LENGTH_LONG).show();				
				}
				// Stops the rotation started in onPreExecute, whether the load succeeded or
				// failed.
				nextPageButton.clearAnimation();
				
			}
			
			/**
			 * 当线程开始的时候,开始旋转动画,且如果当前没有数据,
			 * 提示用户正在加载
			 */
			@Override
	        protected void onPreExecute() {
				isLoading = true; 
				nextPageButton.clearAnimation();
				Animation animation = AnimationUtils.loadAnimation(TongYaoPageActivity.this, R.anim.button_rotate);
				// The rotation repeats until onPostExecute clears it.
				animation.setRepeatCount(Animation.INFINITE);
				nextPageButton.startAnimation(animation);
				// The loading toast appears only when an open cursor is empty; with a null cursor
				// it is skipped.
				if(cursor != null && cursor.getCount() == 0) {
					Toast.makeText(TongYaoPageActivity.this, R.string.loading_indicate,Toast.LENGTH_SHORT).show();
				}
	        }
			
			
		}
	}
}
