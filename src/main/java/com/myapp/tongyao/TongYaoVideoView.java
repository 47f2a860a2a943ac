/*
 * Keeps the controller it is given so that setFav can switch the favourite icon. Anything but a
 * TongYaoMediaController passed to setMediaController throws ClassCastException, and setFav before
 * any controller is set throws NullPointerException.
 */
package com.myapp.tongyao;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * A VideoView that hands the song's favourite state to its TongYaoMediaController.
 */
public class TongYaoVideoView extends VideoView {

    private TongYaoMediaController controller;

    public TongYaoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
        this.controller = (TongYaoMediaController) controller;
    }

    public void setFav(boolean isFav) {
        controller.setFav(isFav);
    }
}
