/*
 * Plays the current album's photos as a full-screen landscape slideshow. onCreate picks a start
 * image, initPPT builds four transition styles (slide, shrink and two 3D flips) and picks one at
 * random, and startPPT takes a wake lock, listens for shakes, slides the view in and calls
 * startPlay. Its Timer picks the next cached photo every 4 seconds on a background thread and
 * posts the transition to the main thread, where startAnim shows it and advances the current
 * index. A shake switches to the next style and restarts the timer; a tap, or no cached image,
 * closes the screen.
 */
package com.elvevia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvevia.bin.Photo;
import com.elvevia.util.FunctionUtil;
import com.elvevia.util.ShakeListener;
import com.elvevia.view.Rotate3dAnimation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ppt播放Activity
 */
public class PPTActivity extends Activity {

	/**
	 * Keys of each transition map in animList: sleepTime holds a delay in milliseconds, currAnim
	 * the animation of the outgoing image and nextAnim the one of the incoming image.
	 */
	private static final String sleepTime = "sleepTime";// 休眠的时间
	private static final String nextAnim = "nextAnim";// 下一张图片动画
	private static final String currAnim = "currAnim";// 当前图片动画

	private RelativeLayout imagesChangeLayout;
	private ImageView currAnimImage;
	private ImageView nextAnimImage;

	private boolean isPPT = false;
	private boolean inPPT = false;

	/**
	 * Indices into getData(); -1 means none chosen yet or, after getExistsBitmap, that no cached
	 * image was found. They are written on the timer thread and read in runnables posted to the
	 * main thread.
	 */
	private int currPPTImgIndex = -1;
	private int nextPPTImgIndex = -1;
	private MediaPlayer mediaPlayer;
	/**
	 * Number of photos, taken once in initPPT; getExistsBitmap and the wrap-around in startPlay
	 * stay within it.
	 */
	private int count = 0;
	private Timer timer = null;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private boolean isListView = true;

	private boolean isCurrAnimImage = false;
	private boolean isNextAnimImage = false;
	/**
	 * Guards startPPT so the shake listener is started and the wake lock acquired only on the
	 * first call, although Shake calls startPPT again.
	 */
	private boolean isRegisterSensor = false;

	protected int screenWidth;
	protected int screenHeight;
	private int position;
	private ShakeListener mShakeListener;

	private MyApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_ppt);
		init();
		// The start image's list index: the fourth photo, or the last of a smaller album.
		position = Math.min(3, getData().size() - 1);
		initPPT();
		startPPT();
	}

	private void init() {
		this.application = (MyApplication) this.getApplication();
		Display d = getWindowManager().getDefaultDisplay();
		this.screenWidth = d.getWidth();
		this.screenHeight = d.getHeight();
		this.powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
		// FULL_WAKE_LOCK keeps the screen on while the show runs; it is acquired in startPPT and
		// released in stopPPT or onDestroy.
		this.wakeLock = this.powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");
	}

	private void initPPT() {
		// Fixed here, so later changes to the album's size are not seen by the index arithmetic.
		count = getData().size();

		animList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> pushPair = new HashMap<String, Object>();
		pushPair.put(sleepTime, 4000);
		Animation animationInPush = AnimationUtils.loadAnimation(
				PPTActivity.this, R.anim.push_down_in);
		animationInPush.setDuration(3000);
		pushPair.put(nextAnim, animationInPush);
		Animation animationOutPush = AnimationUtils.loadAnimation(
				PPTActivity.this, R.anim.push_up_out);
		animationOutPush.setDuration(3000);
		pushPair.put(currAnim, animationOutPush);
		animList.add(pushPair);

		HashMap<String, Object> shrinkPair = new HashMap<String, Object>();
		shrinkPair.put(sleepTime, 4000);
		Animation animationInMini = AnimationUtils.loadAnimation(
				PPTActivity.this, R.anim.small_anim);
		animationInMini.setDuration(3000);
		shrinkPair.put(nextAnim, animationInMini);
		Animation animationOutMini = AnimationUtils.loadAnimation(
				PPTActivity.this, R.anim.hidden_anim);
		animationOutMini.setDuration(800);
		shrinkPair.put(currAnim, animationOutMini);
		animList.add(shrinkPair);

		HashMap<String, Object> turnYPair = new HashMap<String, Object>();
		turnYPair.put(sleepTime, 4000);
		// Integer division happens before the float conversion: a width of 1281 gives 640, not
		// 640.5.
		float centerScreenWidth = screenWidth / 2;
		float centerScreenHeight = screenHeight / 2;
		float depthZ = 310;
		// The Y flip turns the old image from 0 to 90 degrees with acceleration and the new one
		// from -90 to 0 with deceleration, each over 1000 ms around the screen centre at depth
		// 310; the X flip differs only in its last constructor argument and a depth of 340.
		Animation rotateAnimation3OutV = new Rotate3dAnimation(0, 90,
				centerScreenWidth, centerScreenHeight, depthZ, true, true);
		rotateAnimation3OutV
				.setInterpolator(new AccelerateInterpolator());
		rotateAnimation3OutV.setDuration(1000);
		turnYPair.put(currAnim, rotateAnimation3OutV);
		Animation rotateAnimation3InV = new Rotate3dAnimation(-90, 0,
				centerScreenWidth, centerScreenHeight, depthZ, false, true);
		rotateAnimation3InV.setDuration(1000);
		rotateAnimation3InV.setFillAfter(true);
		rotateAnimation3InV.setInterpolator(new DecelerateInterpolator());
		turnYPair.put(nextAnim, rotateAnimation3InV);
		animList.add(turnYPair);

		HashMap<String, Object> turnXPair = new HashMap<String, Object>();
		turnXPair.put(sleepTime, 4000);
		depthZ = 340;
		Animation rotateAnimation3OutH = new Rotate3dAnimation(0, 90,
				centerScreenWidth, centerScreenHeight, depthZ, true, false);
		rotateAnimation3OutH
				.setInterpolator(new AccelerateInterpolator());
		rotateAnimation3OutH.setDuration(1000);
		turnXPair.put(currAnim, rotateAnimation3OutH);
		Animation rotateAnimation3InH = new Rotate3dAnimation(-90, 0,
				centerScreenWidth, centerScreenHeight, depthZ, false, false);
		rotateAnimation3InH.setDuration(1000);
		rotateAnimation3InH.setFillAfter(true);
		rotateAnimation3InH.setInterpolator(new DecelerateInterpolator());
		turnXPair.put(nextAnim, rotateAnimation3InH);
		animList.add(turnXPair);

		imagesChangeLayout = ((RelativeLayout) findViewById(R.id.imagesChangeLayout));
		currAnimImage = ((ImageView) this.imagesChangeLayout
				.findViewById(R.id.currAnimImage));
		nextAnimImage = ((ImageView) this.imagesChangeLayout
				.findViewById(R.id.nextAnimImage));

		this.imagesChangeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPPT();
			}
		});
		// 先保存播放动画的基数.
		Random rand = new Random();
		// nextInt over four entries gives 0 to 3, so each show starts with a random style; shakes
		// then step through them in order.
		currAnimIndex = rand.nextInt(animList.size());
	}

	/**
	 * Index into animList of the style in use; after initPPT only Shake changes it.
	 */
	private int currAnimIndex;

	/**
	 * 开始播放
	 */
	private void startPlay() {
		// 播放音频文件
		if (this.mediaPlayer != null) {
			if (!this.mediaPlayer.isPlaying()) {
				this.mediaPlayer.start();
			}
		}
		// 开始切换图片
		if (this.timer != null) {
			this.timer.cancel();
		}
		// A cancelled Timer cannot schedule again, so a new one is made; cancelling the old one
		// first keeps shakes from leaving two timers switching images.
		this.timer = new Timer();
		// The first tick runs after 100 ms and then every 4000 ms; with the 200 ms pause below,
		// each transition starts about 300 ms after its tick.
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// With no start image yet, the scan for a cached photo begins at photo 0.
				if (PPTActivity.this.currPPTImgIndex == -1) {
					PPTActivity.this.currPPTImgIndex = PPTActivity.this
							.getExistsBitmap(PPTActivity.this.currPPTImgIndex);
				}
				// Steps one photo forward and wraps: with count 5 and current 4, next becomes 5,
				// then 0, and the scan moves on to photo 1 if photo 0 is not cached.
				PPTActivity.this.nextPPTImgIndex = (PPTActivity.this.currPPTImgIndex + 1);
				if (PPTActivity.this.nextPPTImgIndex >= PPTActivity.this.count) {
					PPTActivity.this.nextPPTImgIndex = 0;
				}
				PPTActivity.this.nextPPTImgIndex = PPTActivity.this
						.getExistsBitmap(PPTActivity.this.nextPPTImgIndex);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				// View changes must run on the main thread, so the transition is posted to the
				// layout's message queue.
				PPTActivity.this.imagesChangeLayout.post(new Runnable() {
					@Override
					public void run() {
						// -1 means no photo in the album has a cached image, so the show closes;
						// flag is cleared as start would do.
						if (PPTActivity.this.currPPTImgIndex == -1 || PPTActivity.this.nextPPTImgIndex == -1) {
							PPTActivity.this.stopPPT();
							flag = false;
						} else {
							HashMap<String, Object> anim = animList
									.get(currAnimIndex);
							startAnim(PPTActivity.this.currPPTImgIndex,
									PPTActivity.this.nextPPTImgIndex,
									(Animation) anim.get(currAnim),
									(Animation) anim.get(nextAnim));
						}
					}
				});
			}
		}, 100, 4000);
	}

	/**
	 * Draws both images from the cache, starts the pair of animations, then makes the incoming
	 * index current so the next tick steps on from it; it copies the field the timer set just
	 * before posting.
	 */
	private void startAnim(int currIndex, int nextIndex, Animation currAnim,
			Animation nextAnim) {
		currAnim.setFillAfter(true);
		nextAnim.setFillAfter(true);
		this.isCurrAnimImage = false;
		this.isNextAnimImage = false;
		setImageView(currIndex, this.currAnimImage);
		this.currAnimImage.setVisibility(View.VISIBLE);
		setImageView(nextIndex, this.nextAnimImage);
		start(currAnim, nextAnim);
		this.currPPTImgIndex = this.nextPPTImgIndex;
	}

	private boolean flag = false;

	/**
	 * Resets flag so the next shake is accepted, and sets tag_first true so a flip's end listener
	 * may start the incoming image; tag_second keeps the running animation for Shake to cancel.
	 */
	private void start(final Animation currAnim, final Animation nextAnim) {
		flag = false;
		this.nextAnimImage.setTag(R.id.tag_first, true);
		this.currAnimImage.setVisibility(View.VISIBLE);
		this.currAnimImage.startAnimation(currAnim);
		this.currAnimImage.setTag(R.id.tag_second, currAnim);
		// For the flips the incoming image stays hidden until the outgoing half-turn ends, so the
		// two halves play in sequence; the other styles start both images together.
		if (currAnim instanceof Rotate3dAnimation) {
			// The listener is set on the shared Animation object from animList, so each call
			// replaces the previous one.
			currAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// A missing tag counts as true; Shake sets it false so an outgoing flip it cut
					// off does not start the incoming image.
					String tag = (nextAnimImage.getTag(R.id.tag_first) == null) ? "true"
							: nextAnimImage.getTag(R.id.tag_first).toString();
					boolean excute = Boolean.parseBoolean(tag);
					if (excute) {
						nextAnimImage.setVisibility(View.VISIBLE);
						nextAnimImage.startAnimation(nextAnim);
						nextAnimImage.setTag(R.id.tag_second, nextAnim);
					}
				}
			});

			this.nextAnimImage.clearAnimation();
			this.nextAnimImage.setVisibility(View.GONE);
		} else {
			this.nextAnimImage.clearAnimation();
			this.nextAnimImage.setVisibility(View.VISIBLE);
			this.nextAnimImage.startAnimation(nextAnim);
			this.nextAnimImage.setTag(R.id.tag_second, nextAnim);
		}
	}

	/**
	 * Scans at most count photos, starting at currIndex and wrapping to 0, and returns the first
	 * whose cached file exists, or -1 if none does or the album is empty. Example: count 3, start
	 * 2, only photo 0 cached: 2 misses, index 3 wraps to 0, which is returned.
	 */
	private int getExistsBitmap(int currIndex) {
		if (currIndex < 0) {
			currIndex = 0;
		}
		for (int i = 0; i < this.count; i++) {
			if (currIndex >= this.count) {
				currIndex = 0;
			}
			String urlTemp = getImageUrlNoHost(currIndex);
			final Photo photo = getData().get(currIndex);
			File f = application.getHttpClient().getCacher()
					.getFile(urlTemp, photo.getAlbumId());
			if ((f != null) && (f.exists())) {
				return currIndex;
			}
			currIndex++;
		}
		return -1;
	}

	/**
	 * Builds a photo's cache key: a video's cover, or the image at the screen height in landscape
	 * and the width in portrait. getExistsBitmap and setImageView use the same key, so the file
	 * checked is the one decoded.
	 */
	private String getImageUrlNoHost(int index) {
		String urlTemp;
		Photo photo = getData().get(index);
		if (photo.isMp4()) {
			urlTemp = photo.getPath() + "/cover";
		} else {
			if (isHorizontal()) {
				urlTemp = photo.getPath() + "/" + this.screenHeight;
			} else {
				urlTemp = photo.getPath() + "/" + this.screenWidth;
			}
		}
		return urlTemp;
	}

	private boolean isHorizontal() {
		// Orientation 1 is Configuration.ORIENTATION_PORTRAIT, so any other value counts as
		// horizontal.
		return getResources().getConfiguration().orientation != 1;
	}

	private ArrayList<HashMap<String, Object>> animList;

	private void startPPT() {
		this.inPPT = true;
		if (!this.isRegisterSensor) {
			this.isRegisterSensor = true;
			if (this.mShakeListener == null) {
				this.mShakeListener = new ShakeListener(this);
				this.mShakeListener.setOnShakeListener(new Shake());
			}
			this.mShakeListener.start();
			wakeLock.acquire();
		}
		this.isPPT = true;
		// Only the first call slides the layout in and shows a start image; calls from Shake find
		// it visible and go straight to startPlay.
		if (this.imagesChangeLayout.getVisibility() != View.VISIBLE) {
			this.imagesChangeLayout.setVisibility(View.VISIBLE);

			// With position 0 or -1 the slide-in from the bottom plays first and startPlay runs
			// when it ends; otherwise playback starts at once from position.
			if (position <= 0) {
				this.currPPTImgIndex = 0;
				// An empty album has no start image; the first tick finds none cached and closes.
				if (count > 0) {
					setImageView(this.currPPTImgIndex, this.currAnimImage);
				}
				TranslateAnimation transAnimation = new TranslateAnimation(0.0F,
						0.0F, this.screenHeight, 0.0F);
				transAnimation.setDuration(300);
				transAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						startPlay();
					}
				});
				this.imagesChangeLayout.startAnimation(transAnimation);
				return;
			}
			this.currPPTImgIndex = position;
			setImageView(this.currPPTImgIndex, this.currAnimImage);
		}
		startPlay();
	}

	/**
	 * flag drops further shakes until start or a stop clears it; each accepted shake steps the
	 * style (index 3 wraps to 0), hides the current image and cancels its animation, and restarts
	 * playback with a 100 ms vibration.
	 */
	class Shake implements ShakeListener.OnShakeListener {
		@Override
		public void onShake() {
			if (!flag) {
				flag = true;
				currAnimIndex++;
				if (currAnimIndex >= animList.size()) {
					currAnimIndex = 0;
				}
				currAnimImage.clearAnimation();
				currAnimImage.setVisibility(View.GONE);
				Animation anim = (Animation) currAnimImage
						.getTag(R.id.tag_second);
				if (anim != null) {
					anim.cancel();
				}
				// false keeps a pending flip listener in start from starting the incoming image
				// after this reset.
				nextAnimImage.setTag(R.id.tag_first, false);
				nextAnimImage.clearAnimation();
				nextAnimImage.setVisibility(View.VISIBLE);
				startPPT();
				FunctionUtil.vibrate(PPTActivity.this, 100L);
			}
		}
	}

	private ArrayList<Photo> getData() {
		// Reads the album held by the application on each call; every index in this class refers
		// to this list.
		return MyApplication.mAlbumApplication.getAlbum().getPhotos();
	}

	/**
	 * Expects a cached file for the index; indices from getExistsBitmap have one. RGB_565 stores 2
	 * bytes per pixel, half of ARGB_8888.
	 */
	private void setImageView(int index, ImageView imageView) {
		String urlTemp = getImageUrlNoHost(index);
		Photo photo = getData().get(index);
		File f = application.getHttpClient().getCacher()
				.getFile(urlTemp, photo.getAlbumId());
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		imageView.setImageBitmap(bitmap);
	}

	private void stopPPT() {
		// The show ends with the screen: no more shakes, ticks or wake lock.
		mShakeListener.stop();
		// A tap during the slide-in comes before startPlay made the timer.
		if (timer != null) {
			timer.cancel();
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		finish();
		// Called after finish so the closing screen uses these fade animations instead of the
		// default ones.
		overridePendingTransition(R.anim.half_fade_in_anim,
				R.anim.half_fade_out_anim);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Back ends the show without stopPPT, so the screen's end releases the same.
		mShakeListener.stop();
		if (timer != null) {
			timer.cancel();
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
