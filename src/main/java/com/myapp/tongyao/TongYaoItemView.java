/*
 * One cell with a title, an icon, a line whose height can be set, a download indicator and a
 * download progress bar. Both constructors inflate the same layout and find the same views. The
 * code-built one also makes the cell vertical, centered and weight 1, so sibling cells share a
 * row's space equally. Callers set the indicator by level and reach the bar through getProgressBar
 * to report progress.
 */
package com.myapp.tongyao;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.myapp.tongyao.imagecache.ImageLoader;

public class TongYaoItemView extends LinearLayout {

    private TextView mTitle;
    private ImageView mImage;
    private ImageView mLine;
    private ProgressBar downloadProgress;
    private ImageView downloadIndicate;

    public TongYaoItemView(Context context, AttributeSet attr) {
        super(context, attr);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tongyao_page_fragment_item, this);

        mTitle = (TextView) findViewById(R.id.icon_text);
        mImage = (ImageView) findViewById(R.id.icon_image);

        mLine = (ImageView) findViewById(R.id.line);

        downloadIndicate = (ImageView) findViewById(R.id.downloadIndicate);
        downloadProgress = (ProgressBar) findViewById(R.id.downloadProgress);
    }

    public TongYaoItemView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        setLayoutParams(layoutParams);

        setGravity(Gravity.CENTER);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tongyao_page_fragment_item, this);

        mTitle = (TextView) findViewById(R.id.icon_text);
        mImage = (ImageView) findViewById(R.id.icon_image);

        mLine = (ImageView) findViewById(R.id.line);

        downloadIndicate = (ImageView) findViewById(R.id.downloadIndicate);
        downloadProgress = (ProgressBar) findViewById(R.id.downloadProgress);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setImage(ImageLoader imageLoader, String imgUrl) {
        imageLoader.DisplayImage(imgUrl, mImage);
    }

    /**
     * Replaces the line's layout params outright, with the width wrapped and the height set to the
     * given pixel count; the new params carry no margins or weight from the layout.
     */
    public void setLineLength(int length) {
        mLine.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, length));
    }

    /**
     * The drawable is set again on each call, then the level picks which of its states shows.
     */
    public void setDownloadIndicate(int downloadedStatus) {
        downloadIndicate.setImageResource(R.drawable.stat_download_indicate);
        downloadIndicate.setImageLevel(downloadedStatus);
    }

    /**
     * Every call resets the bar to 0 with a maximum of 100, so progress set afterwards is read
     * against 100. Hiding uses INVISIBLE, so the bar keeps its place in the layout.
     */
    public void showDownloadProgress(boolean isShow) {
        downloadProgress.setMax(100);
        downloadProgress.setProgress(0);
        downloadProgress.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    public ProgressBar getProgressBar() {
        return downloadProgress;
    }
}
