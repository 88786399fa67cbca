/*
 * Drives a small video view with a play/stop button and a button that switches between a half-size
 * window and full screen. playState, screenMode and isPlaying are kept in step by the button
 * handlers, handleOnCompletion and onBackPressed, which also swap button backgrounds and layout
 * params. The play button handler only shows or hides the view; the host must call play to load
 * and start a file, and route clicks, completion and back presses here through the listener
 * setters and handlers.
 */
package ru.zenlatra.wiserabbit;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;

import ru.zenlatra.wiserabbit.animations.VideoViewAnimation;

public class VideoController {
	private static final int VIDEO_VIEW_LEFT_MARGIN = 8;
	/**
	 * The normal window is half the display in each dimension; on a 1280×800 display it is 640×400
	 * pixels.
	 */
	private static final float VIDEO_VIEW_SIZE_RATIO = 0.5F;
	public static final int VIDEO_STATE_STOP = 1;
	public static final int FULL_SCREEN = 10;
	public static final int NORMAL_SCREEN = 11;
	public static final int VIDEO_STATE_PLAY = 0;
	/**
	 * Set by showButtons, hideButtons and its setter; it is separate from isPanelVisible, which
	 * only setControlPanelVisibility updates.
	 */
	private boolean btnsIsVisible;
	/**
	 * PLAY means the button will start the video (idle); STOP means the video is showing and the
	 * button will stop it.
	 */
	private int playState = VIDEO_STATE_PLAY;
	private int screenMode = NORMAL_SCREEN;
	private Activity activity;
	private Button playButton;
	private Button toggleScreenModeButton;
	private VideoView videoView;
	private int screenWidth;
	private int screenHeight;
	private int leftMargin;
	private VideoViewAnimation videoViewAnimation;
	private boolean isPanelVisible;
	/**
	 * True while the video view is shown; it decides whether showButtons and
	 * setControlPanelVisibility reveal the screen-mode button.
	 */
	private boolean isPlaying;

	public VideoController(Activity activity, DisplayMetrics metrics) {
		this.activity = activity;
		
		screenWidth = (int)(metrics.widthPixels*VIDEO_VIEW_SIZE_RATIO);
		screenHeight = (int)(metrics.heightPixels*VIDEO_VIEW_SIZE_RATIO);
		// Converts the 8dp margin to pixels; at density 2.0 it becomes 16 pixels.
		leftMargin = (int)(VIDEO_VIEW_LEFT_MARGIN*metrics.density);
		
		videoView = (VideoView)activity.findViewById(R.id.smallVideoView);
		playButton = (Button)activity.findViewById(R.id.btnPlayVideo);
		toggleScreenModeButton = (Button)activity.findViewById(R.id.btnToggleScreenMode);
		toggleScreenModeButton.setVisibility(View.INVISIBLE);
		
		videoView.setLayoutParams(getNormalScreenLayoutParams());
		videoView.setMediaController(new MediaController(activity));
		// Puts the video surface above the window so it is drawn over the other content.
		videoView.setZOrderOnTop(true);
		
		videoViewAnimation = new VideoViewAnimation();
		
		btnsIsVisible = false;
	}
	
    /**
     * Same setup as the Activity constructor, but the views are found inside the given view and
     * the activity field stays unset.
     */
    public VideoController(View view, DisplayMetrics metrics) {
        screenWidth = (int)(metrics.widthPixels*VIDEO_VIEW_SIZE_RATIO);
        screenHeight = (int)(metrics.heightPixels*VIDEO_VIEW_SIZE_RATIO);
        leftMargin = (int)(VIDEO_VIEW_LEFT_MARGIN*metrics.density);

        videoView = (VideoView)view.findViewById(R.id.smallVideoView);
        playButton = (Button)view.findViewById(R.id.btnPlayVideo);
        toggleScreenModeButton = (Button)view.findViewById(R.id.btnToggleScreenMode);
        toggleScreenModeButton.setVisibility(View.INVISIBLE);

        videoView.setLayoutParams(getNormalScreenLayoutParams());
        videoView.setMediaController(new MediaController(view.getContext()));
        videoView.setZOrderOnTop(true);

        videoViewAnimation = new VideoViewAnimation();

        btnsIsVisible = false;
    }
	
	public void setBtnsIsVisible(boolean btnsIsVisible)
	{
		this.btnsIsVisible = btnsIsVisible;
	}
	
	/** чтобы работал onAnimationEnd*/
	public void setAnimationListener(Animation.AnimationListener aListener)
	{
		videoViewAnimation.setAnimationListener(aListener);
	}
	
	/** задать обработчик клика на кнопках*/
	public void setOnClickListener(View.OnClickListener onClickListener)
	{
		playButton.setOnClickListener(onClickListener);
		toggleScreenModeButton.setOnClickListener(onClickListener);
	}
	
	/** задать обработчик окончания проигрывания видео*/
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener)
	{
		videoView.setOnCompletionListener(completionListener);
	}
	
	/** видимый ли экран с видео?*/
	public int getScreenVisibility() 
	{
		return videoView.getVisibility();
	}
	
	public boolean isPanelVisible()
	{
		return isPanelVisible;
	}
	
	/** получить состоние(play или stop)*/
	public int getVideoState()
	{
		return this.playState;
	}
	
	/** возвращает нормальный или на весь экран*/
	public int getScreenMode()
	{
		return this.screenMode;
	}
	
	
	public void handlePlayVideoButton() 
	{
		switch(playState) {
			case VIDEO_STATE_PLAY:
				playState = VIDEO_STATE_STOP;
				
				playButton.setBackgroundResource(R.drawable.selector_stop);
				
				
				try {
					// Reads VideoView's private mUri field by reflection only to log the current
					// file path; any failure, including no path set yet, is ignored.
					Field mUriField = VideoView.class.getDeclaredField("mUri");
					mUriField.setAccessible(true);
					Uri mUri = (Uri) mUriField.get(videoView);
					Log.d("videoView", "file = " + mUri.getPath());
				} catch (Exception e) {
					// NOP
				}
				
				videoView.setVisibility(View.VISIBLE);
				videoView.setBackgroundColor(Color.BLACK);				
				// The listener given through setAnimationListener receives this animation's end.
				videoView.startAnimation(videoViewAnimation);
				
				toggleScreenModeButton.setVisibility(View.VISIBLE);
				isPlaying = true;
				break;
				
			case VIDEO_STATE_STOP:
				playState = VIDEO_STATE_PLAY;
				
				playButton.setBackgroundResource(R.drawable.selector_play);
				
				
				
				showButtons();

				// Returns to the normal window and hidden screen-mode button just as
				// handleOnCompletion does, then stops playback and hides the view.
				screenMode = NORMAL_SCREEN;
				
				toggleScreenModeButton.setBackgroundResource(R.drawable.selector_expand);
				toggleScreenModeButton.setVisibility(View.INVISIBLE);
				
				videoView.setLayoutParams(getNormalScreenLayoutParams());
				isPlaying = false;
				videoView.stopPlayback();
				videoView.setVisibility(View.GONE);
				
				videoView.setBackgroundColor(Color.TRANSPARENT);
				break;
		}
	}
	
	/** обработчик для кнопки изменения размеров окна видео*/
	public void handleToggleScreenModeButton() 
	{
		// Only the two known modes are handled; any other value leaves the layout unchanged.
		if (screenMode == NORMAL_SCREEN) 
		{
			videoView.setLayoutParams(getFullScreenLayoutParams());
			toggleScreenModeButton.setBackgroundResource(R.drawable.selector_minimize);

			screenMode = FULL_SCREEN;
		} else if (screenMode == FULL_SCREEN) 
		{
			videoView.setLayoutParams(getNormalScreenLayoutParams());
			toggleScreenModeButton.setBackgroundResource(R.drawable.selector_expand);
			
			screenMode = NORMAL_SCREEN;
		}	
	}
	
	/** обработчик onBackPressed 
	 * @return true - обрабока сработала, иначе false*/
	public boolean onBackPressed()
	{
		// Returns true only when it left full screen, so the caller can skip its own back
		// handling; in normal mode the press is not consumed.
		if (screenMode == FULL_SCREEN )
		{
			videoView.setLayoutParams(getNormalScreenLayoutParams());
			toggleScreenModeButton.setBackgroundResource(R.drawable.selector_expand);
			screenMode = NORMAL_SCREEN;
			return true;
		}
		return false;
	}
	
	/**
	 * Mirrors the stop branch of handlePlayVideoButton, except that stopPlayback is not called
	 * because the video has already ended.
	 */
	public void handleOnCompletion()
	{
		videoView.setVisibility(View.GONE);

		screenMode = NORMAL_SCREEN;
		toggleScreenModeButton.setBackgroundResource(R.drawable.selector_expand);
		toggleScreenModeButton.setVisibility(View.INVISIBLE);
		isPlaying = false;
        videoView.setLayoutParams(getNormalScreenLayoutParams());

        showButtons();
        playState = VIDEO_STATE_PLAY;
        playButton.setBackgroundResource(R.drawable.selector_play); 				
	}
	
	/** задает видимость контрол панели(кнопок запуска видео и изменения размера окна - в зависимиости от состояния плеера и размера окна)
	 * @param visibility - должен быть только View.VISIBLE или View.INVISIBLE*/
	public void setControlPanelVisibility(int visibility) 
	{
		// Any value other than View.VISIBLE marks the panel hidden; the screen-mode button follows
		// only while a video is showing.
		isPanelVisible = visibility == View.VISIBLE;
		playButton.setVisibility(visibility);
		if (isPlaying)
		{
		
		   toggleScreenModeButton.setVisibility(visibility);
		}
	}		
	
	/** запускает проигрывание указаного файла
	 * @param videoFile файл для запуска*/
	public void play(File videoFile)
	{
        // The path is set first, then focus is requested so key events reach the view, then
        // playback starts.
        videoView.setVideoPath(videoFile.getPath());
		videoView.requestFocus();
		videoView.start();
	}
    
	/** генерация LayoutParams для экрана в нормальном положении*/
	private ViewGroup.LayoutParams getNormalScreenLayoutParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
		params.leftMargin = leftMargin;
		// Places the window above the play button, so these params assume the view sits in a
		// RelativeLayout alongside that button.
		params.addRule(RelativeLayout.ABOVE, R.id.btnPlayVideo);
		
		return params;
	}
	
	/** генерация LayoutParams для широкоформатного экрана */
	private ViewGroup.LayoutParams getFullScreenLayoutParams() {
		// Fills the parent and centers in it, dropping the left margin of the normal layout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		return params;
	}
	
	public void hideButtons()
	{
        playButton.setVisibility(View.INVISIBLE);
        // Unlike showButtons, hides the screen-mode button whatever isPlaying is.
        toggleScreenModeButton.setVisibility(View.INVISIBLE);

        btnsIsVisible = false;
	}
	
	public void showButtons()
	{
        playButton.setVisibility(View.VISIBLE);
		if(isPlaying)
		{
		   toggleScreenModeButton.setVisibility(View.VISIBLE);
		}
		btnsIsVisible = true;
	}
	
	public boolean isBtnsVisible()
	{
		return btnsIsVisible;
	}
}
