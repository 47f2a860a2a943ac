/*
 * Adds a favourite button to the standard media controls. The constructor builds it with id
 * R.id.fav and the not-favourite icon; setAnchorView puts it on the controller's frame each time
 * the superclass lays out its controls; callers set its click handler with setCustomizeBtnListener
 * and switch its icon with setFav.
 */
package com.myapp.tongyao;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

/**
 * The player's controls with one more button, the favourite, whose icon shows whether the song
 * is a favourite.
 */
public class TongYaoMediaController extends MediaController {

    private ImageButton favButton;

    public TongYaoMediaController(Context context) {
        super(context);
        favButton = new ImageButton(context);
        favButton.setId(R.id.fav);
        setFav(false);
    }

    @Override
    public void setAnchorView(View view) {
        // The controls are built anew here, so the favourite button is added after them.
        super.setAnchorView(view);
        // Placed at the right and centred vertically, so it sits at the right edge of the
        // controller's frame.
        addView(favButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    public void setCustomizeBtnListener(View.OnClickListener listener) {
        favButton.setOnClickListener(listener);
    }

    public void setFav(boolean isFav) {
        favButton.setImageResource(isFav ? R.drawable.ic_favorite_enable : R.drawable.ic_favorite);
    }
}
