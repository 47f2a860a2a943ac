/*
 * Home screen with a pager of promoted-app pages, a button that opens TongYaoPageActivity and a
 * button that shows an app exchange view. onCreate loads sounds and sizes the pager from the
 * promoted list. It also derives layout values and stores them in TongYaoContext for other
 * screens, then starts UpdateTuiGuangSettings to fetch the promotion file in the background. The
 * arrows follow the selected page, and HomeFlashAppFragment reaches the shared ImageLoader through
 * getImageLoader. Exiting takes two back presses, and a timer resets the state between them.
 */
package com.myapp.tongyao;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.myapp.tongyao.imagecache.ImageLoader;
import com.myapp.tongyao.sound.SoundManager;
import com.myapp.tongyao.tg.ExtendItemList;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.ExchangeViewManager;
import com.umeng.update.UmengUpdateAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HomeActivity extends FragmentActivity {

    private ViewPager pager;
    private ImageLoader imageLoader;
    private ImageView fingerImage;
    private ImageView appLeague;
    protected ImageButton arrowLeftBtn;
    protected ImageButton arrowRightBtn;
    private ImageButton tongYaoButton;
    private HomeFlashAppAdapter adapter;
    /**
     * Number of pager pages; it stays 0 when no promoted list is available, and the adapter's
     * getCount returns it directly.
     */
    private int maxFragmentSize = 0;

    /**
     * Static, so the double-back state is shared by every instance and lasts until CancelTask
     * resets it.
     */
    private static Boolean hasTask = false;

    /**
     * Created as a daemon timer, so pending reset tasks never keep the process alive.
     */
    private static Timer tExit = new Timer(true);

    private String TONGYAO_SETTING_URL = "http://www.appmaker.example/tuiguang/tongyao_tuiguang.json";
    /**
     * Public so other code can name the downloaded promotion file the same way.
     */
    public static String TONGYAO_TUIGUANG_FILENAME = "tongyao.json";

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.home_flash);
        // Sounds are set up before any listener below can play one.
        SoundManager.getInstance();
        SoundManager.initSounds(this);
        SoundManager.loadSounds();

        imageLoader = new ImageLoader(this);
        arrowLeftBtn = (ImageButton) findViewById(R.id.navigateLeft);
        arrowLeftBtn.setVisibility(View.INVISIBLE);
        arrowRightBtn = (ImageButton) findViewById(R.id.navigateRight);
        tongYaoButton = (ImageButton) findViewById(R.id.tongYaoButton);
        tongYaoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundManager.playSound(1, 1);
                Intent i = new Intent(HomeActivity.this,
                        TongYaoPageActivity.class);
                startActivity(i);
            }
        });
        ExtendItemList itemList = Utils.getExtendList(this);
        if (itemList != null) {
            // Ceiling division: 10 items at 4 per page give 10 / 4 = 2 with a remainder of 2, so
            // there are 3 pages, and the last holds items 8 and 9.
            maxFragmentSize = itemList.getExtendList().size()
                    / HomeFlashAppFragment.SHOWING_ITEM_NUMBER;
            if (itemList.getExtendList().size()
                    % HomeFlashAppFragment.SHOWING_ITEM_NUMBER != 0) {
                maxFragmentSize++;
            }
        } else {
            // With no list there are no pages, so the right arrow is hidden from the start; the
            // left one was already hidden above.
            arrowRightBtn.setVisibility(View.INVISIBLE);
        }

        fingerImage = (ImageView) findViewById(R.id.fingerView);
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.finger_point);
        animation.setRepeatCount(Animation.INFINITE);
        fingerImage.startAnimation(animation);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        // Counts how many whole multiples of 150 density-scaled pixels fit across the screen. A
        // width of 720 px at density 2 gives 720 / 300 = 2.4, truncated to 2. A result of 0 on a
        // narrow screen is raised to 1.
        TongYaoContext.pageItemNum = (int) (widthPixels / (150 * metrics.density));
        if (TongYaoContext.pageItemNum == 0) {
            TongYaoContext.pageItemNum = 1;
        }
        // Takes the height in density-independent pixels, subtracts 285 and halves it: 1280 px at
        // density 2 gives 640 - 285 = 355, then 355 / 2 = 177. A negative result on short screens
        // falls back to 5.
        TongYaoContext.lineLength = (int) ((metrics.heightPixels / metrics.density) - 285) / 2;
        if (TongYaoContext.lineLength < 0) {
            TongYaoContext.lineLength = 5;
        }
        Log.v("tongyao", TongYaoContext.lineLength + "");

        adapter = new HomeFlashAppAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.home_flash_pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                // Page 0 is tested first, so it always hides the left arrow and shows the right
                // one. Middle pages show both arrows, the last page hides the right one, and any
                // other index hides both.
                if (page == 0) {
                    arrowLeftBtn.setVisibility(View.INVISIBLE);
                    arrowRightBtn.setVisibility(View.VISIBLE);
                } else if (page < maxFragmentSize - 1) {
                    arrowLeftBtn.setVisibility(View.VISIBLE);
                    arrowRightBtn.setVisibility(View.VISIBLE);
                } else if (page == maxFragmentSize - 1) {
                    arrowLeftBtn.setVisibility(View.VISIBLE);
                    arrowRightBtn.setVisibility(View.INVISIBLE);
                } else {
                    arrowLeftBtn.setVisibility(View.INVISIBLE);
                    arrowRightBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }
        });
        UpdateTuiGuangSettings updateSetting = new UpdateTuiGuangSettings();
        // Runs off the UI thread and reports nothing back to this activity; its only result is the
        // file it writes to external storage.
        updateSetting.execute();

        MobclickAgent.onError(this);

        UmengUpdateAgent.update(this);
        UMFeedbackService.enableNewReplyNotification(this,
                NotificationType.AlertDialog);
        appLeague = (ImageView) findViewById(R.id.rateusBotton);
        appLeague.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExchangeDataService service = new ExchangeDataService();

                ExchangeViewManager manager = new ExchangeViewManager(
                        HomeActivity.this, service);
                manager.addView(7, null, new Drawable[0]);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Downloads the promotion JSON into the tongyao/vedio folder on external storage, and a
     * non-200 status returns without touching any file. The body is copied in 4 KB chunks into a
     * ".part" file. Only after the copy finishes is the old file deleted and the part file renamed
     * over it, so an interrupted download leaves the previous file in place. Protocol and I/O
     * errors are only logged.
     */
    class UpdateTuiGuangSettings extends AsyncTask {

        private static final int DOWNLOAD_BUFFER_SIZE = 4 * 1024;
        BufferedInputStream inStream;
        BufferedOutputStream outStream;
        File outDir;
        File outFile;
        FileOutputStream fileStream;

        @Override
        protected Object doInBackground(Object... params) {
            HttpParams httpParams = new BasicHttpParams();
            HttpClient httpClient = new DefaultHttpClient(httpParams);

            try {
                HttpGet req = new HttpGet(TONGYAO_SETTING_URL);
                HttpResponse rep = httpClient.execute(req);
                if (rep.getStatusLine().getStatusCode() != 200) {
                    return null;
                }

                File outFullFile = new File(Environment
                        .getExternalStorageDirectory()
                        + "/tongyao/vedio/"
                        + TONGYAO_TUIGUANG_FILENAME);
                inStream = new BufferedInputStream(rep.getEntity().getContent());
                outDir = new File(Environment.getExternalStorageDirectory()
                        + "/tongyao/vedio/");
                // mkdirs creates every missing level of the path, including the tongyao parent.
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                outFile = new File(Environment.getExternalStorageDirectory()
                        + "/tongyao/vedio/" + TONGYAO_TUIGUANG_FILENAME + ".part");
                fileStream = new FileOutputStream(outFile);
                outStream = new BufferedOutputStream(fileStream,
                        DOWNLOAD_BUFFER_SIZE);
                byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
                int bytesRead = 0;
                // read returns -1 at the end of the stream, which ends the loop; any count of 0 or
                // more is written as it is.
                while ((bytesRead = inStream.read(data, 0, data.length)) >= 0) {
                    outStream.write(data, 0, bytesRead);
                }
                outStream.flush();
                outStream.close();
                fileStream.close();
                inStream.close();
                if (outFullFile.exists()) {
                    outFullFile.delete();
                }
                outFile.renameTo(outFullFile);
            } catch (ClientProtocolException e) {
                Log.v("tongyao", "ClientProtocolException :" + e.getMessage());
            } catch (IOException e) {
                Log.v("tongyao", "IOException :" + e.getMessage());
            } finally {
                // Runs on every path, including the early return on a non-200 status; there the
                // streams are still null and are skipped.
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (IOException e) {
                    Log.v("tongyao", "IOException :" + e.getMessage());
                }
            }
            return null;
        }
    }

    /**
     * Builds one HomeFlashAppFragment per page, each given its page index; the count follows
     * maxFragmentSize, so a missing list gives an empty pager.
     */
    class HomeFlashAppAdapter extends FragmentPagerAdapter {

        public HomeFlashAppAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return HomeFlashAppFragment.newInstance(pos);
        }

        @Override
        public int getCount() {
            return maxFragmentSize;
        }
    }

    // Back must be pressed twice within two seconds to exit.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the default back handling never runs; other keys go to
        // the superclass.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasTask) {
                hasTask = true;
                Toast.makeText(this, R.string.text_click_again_exit,
                        Toast.LENGTH_SHORT).show();
                task = new CancelTask();
                // After 2000 ms the task clears hasTask, so a second press later than that shows
                // the toast again instead of exiting.
                tExit.schedule(task, 2000);
            } else {
                finish();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    CancelTask task;

    /**
     * Shared by the pager's fragments, so all promoted-app icons load through one loader.
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    class CancelTask extends TimerTask {

        @Override
        public void run() {
            hasTask = false;
        }

    }
}
