package ru.zenlatra.wiserabbit.animations;

import android.view.animation.AlphaAnimation;

/** Fades the video view in; its end starts the video. */
public class VideoViewAnimation extends AlphaAnimation {

    public VideoViewAnimation() {
        super(0f, 1f);
        setDuration(500);
    }
}
