/*
 * A single promoted-app cell: a title, an icon filled by ImageLoader and a new badge that starts
 * hidden. The code-built constructor makes the cell vertical, centered and weight 1, so cells
 * added to one LinearLayout share its space equally. setNewIconVisible is the only way the badge
 * is shown again.
 */
package com.myapp.tongyao;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.myapp.tongyao.imagecache.ImageLoader;

public class HomeFlashAppItemView extends LinearLayout {
    private TextView appText;
    private ImageView appBtn;
    private ImageView newImageView;

    /**
     * Used when the cell is inflated from XML; unlike the other constructor, it leaves
     * orientation, layout params and the badge's visibility as the layout defines them.
     */
    public HomeFlashAppItemView(Context context, AttributeSet attr) {
        super(context, attr);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.home_flash_app_item, this);

        appBtn = (ImageView) findViewById(R.id.appButton);
        newImageView = (ImageView) findViewById(R.id.newArrivalBtn);
        appText = (TextView) findViewById(R.id.appText);

    }

    public HomeFlashAppItemView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        setLayoutParams(layoutParams);

        setGravity(Gravity.CENTER);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.home_flash_app_item, this);

        appBtn = (ImageView) findViewById(R.id.appButton);
        appText = (TextView) findViewById(R.id.appText);
        newImageView = (ImageView) findViewById(R.id.newArrivalBtn);
        newImageView.setVisibility(View.INVISIBLE);
    }

    public void setTitle(String title) {
        appText.setText(title);
    }

    public void setImage(ImageLoader imageLoader, String imgUrl) {
        // Loading is handed to the loader, which places the image into the icon view.
        imageLoader.DisplayImage(imgUrl, appBtn);
    }

    public void setNewIconVisible() {
        newImageView.setVisibility(View.VISIBLE);
    }

}
