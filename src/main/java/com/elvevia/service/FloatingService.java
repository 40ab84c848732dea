/*
 * Shows a full-screen overlay that takes no focus and plays album photos as a slideshow with
 * crossfades and slow pan and zoom, under a shop logo and a customer name. Photos come from the
 * application's album, narrowed to portrait non-video ones, and are prefetched into the HTTP
 * client's file cache in batches. Once the first photo is cached, a Timer fires every 20 seconds
 * and posts to the handler, so crossfade runs on the main thread. Each tick decodes the next
 * cached photo into whichever of two image views is hidden, works out its motion from its size
 * against the screen, and fades out the other view. The view, window manager, timer and added flag
 * are static so that removeView can take down the window and stop the timer without an instance.
 */
package com.elvevia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.imagecache.ImageManager;
import com.elvevia.util.Constants;
import com.elvevia.view.DragUpRelativeLayout;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpGet;

public class FloatingService extends Service {
    private static final String TAG = FloatingService.class.getSimpleName();
    /**
     * Static, like the window manager, timer and isAdded, so the static removeView can detach the
     * overlay and stop the timer.
     */
    private static View mView;
    private static WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private DragUpRelativeLayout mLoadingLayout;
    /**
     * Intent action that makes onStart hand off to the loading layout's remove instead of showing
     * the overlay.
     */
    public static final String ACTION_REMOVE_VIEW = "remove";
    public static final String EXTRA_ACTION = "action";
    /**
     * Drives the slideshow; null means none is running, which initPhoto and the download listener
     * check before starting one.
     */
    private static Timer mTimer;
    private static final long FADE_DURATION = 500;
    /**
     * Twenty seconds: both the timer period between photos and the full length of each photo's
     * animation set.
     */
    private static final long ANIMATION_DURATION = 1000 * 20;
    /**
     * Motion of the photo being shown; mLastDirection holds a copy of the previous one, used to
     * freeze the outgoing photo where it ended and to alternate the pan direction.
     */
    private TranslateDirection mCurrentDirection;
    private TranslateDirection mLastDirection;
    private int screenWidth;
    private int screenHeight;
    private ArrayList<Photo> mPhotos = new ArrayList<Photo>();
    /**
     * Index into mPhotos of the next photo to show; wraps to 0 past the end.
     */
    private int mPosition;
    private ImageView mFirstImageView, mSecondImageView;
    private ImageView mLogoView;
    /**
     * True while mView is attached to the window manager, so the view is added at most once.
     */
    public static boolean isAdded;
    /**
     * When set before the overlay is re-added, addToWindowManager resumes the loading layout, sets
     * isOnResume, then clears this flag so it acts once.
     */
    public static boolean onKeyHome;
    public static boolean isOnResume;
    /**
     * Built on the thread that constructs the service, the main thread, so every message the timer
     * thread posts runs crossfade where views may be touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            crossfade();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Full-screen overlay window that takes no key focus; the transparent pixel format lets
        // uncovered parts of the layout show what lies beneath.
        mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        mLayoutParams.gravity = Gravity.TOP;

        // Screen size is read once; setCurrentAnimationDirection fits every photo's height to
        // screenHeight.
        Display d = mWindowManager.getDefaultDisplay();
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();

        // If the album already has photos the list is filtered now; if it has none, the listener
        // below fills it after a download succeeds.
        ArrayList<Photo> photos = MyApplication.mAlbumApplication.getAlbum().getPhotos();
        if (photos != null) {
            setHeightPhoto(photos);
        }
        initLoading();

        if (photos == null || photos.isEmpty()) {
            ((MyApplication) getApplication()).setOnDownloadPhotoListener(new MyApplication.OnDownloadPhotoListener() {

                @Override
                public void onDownloadPhotoSuccess() {
                    ArrayList<Photo> photos = MyApplication.mAlbumApplication.getAlbum().getPhotos();
                    // The mPhotos.isEmpty check keeps a repeated success callback from appending
                    // the same photos again, since setHeightPhoto adds to the list.
                    if (photos != null && mPhotos.isEmpty()) {
                        setHeightPhoto(photos);
                    }

                    if (!mPhotos.isEmpty() && mTimer == null) {
                        loadImage(0);
                    }
                }
            });
        }
    }

    // Prefers portrait, non-video photos; falls back to all photos if none match
    private void setHeightPhoto(ArrayList<Photo> photos) {
        // Appends rather than replaces, so it is only called while mPhotos is empty. A photo
        // qualifies when its extension is empty or not mp4 and it is narrower than tall: 720x1280
        // qualifies, 1280x720 or a square does not.
        for (Photo photo : photos) {
            if ((TextUtils.isEmpty(photo.getExtension()) || !photo.getExtension().equals("mp4")) && photo.getWidth() < photo.getHeight()) {
                mPhotos.add(photo);
            }
        }

        if (mPhotos.isEmpty()) {
            mPhotos.addAll(photos);
        }

    }

    private void initLoading() {
        // Inflated once per service instance; addToWindowManager and removeView attach and detach
        // this same view.
        mView = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        mLoadingLayout = (DragUpRelativeLayout) mView.findViewById(R.id.activity_loading);
        // When the user finishes dragging the layout, the listener calls removeView.
        mLoadingLayout.setOnScrollListener(mOnScrollListener);
        mFirstImageView = (ImageView) mView.findViewById(R.id.first_animation_view);
        mSecondImageView = (ImageView) mView.findViewById(R.id.second_animation_view);
        mLogoView = (ImageView) mView.findViewById(R.id.shop_logo);
        TextView nameTextView = (TextView) mView.findViewById(R.id.app_name);
        nameTextView.setText(getCustomerName());
        loadingShopIcon();
    }

    private void initPhoto() {
        // The mTimer check avoids a second timer and a duplicate prefetch while a slideshow is
        // already running.
        if (!mPhotos.isEmpty() && mTimer == null) {
            loadImage(0);
        }
    }

    private String getCustomerName() {
        String name = "";
        // Albums from the app use the album name; otherwise the customer type picks the label: the
        // baby name, the two wedding names joined by a middle dot, or the customer name for any
        // other type.
        if (MyApplication.mAlbumApplication.getAlbum().isFromApp()) {
            name = MyApplication.mAlbumApplication.getAlbum().getName();
        } else {
            String type = MyApplication.mAlbumApplication.getCustomer().getType();
            if (type.equals("baby")) {
                return MyApplication.mAlbumApplication.getCustomer().getBabyName();
            } else if (type.equals("wedding")) {
                return MyApplication.mAlbumApplication.getCustomer().getBoyName() + "·" + MyApplication.mAlbumApplication.getCustomer().getGirlName();
            }

            return MyApplication.mAlbumApplication.getCustomer().getName();
        }

        return name;
    }

    public void addToWindowManager() {
        // The first call attaches the view and may start the slideshow; later calls only reapply
        // the layout params to the attached view.
        if (!isAdded) {
            mWindowManager.addView(mView, mLayoutParams);
            isAdded = true;
            initPhoto();
            if (onKeyHome) {
                isOnResume = true;
                mLoadingLayout.resume();
                onKeyHome = false;
            }
        } else {
            mWindowManager.updateViewLayout(mView, mLayoutParams);
        }
    }

    public static void removeView() {
        if (isAdded) {
            mWindowManager.removeView(mView);
            isAdded = false;
        }

        // Cancelling and nulling the timer stops further crossfades and lets initPhoto or the
        // download listener start a new slideshow later.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the overlay and stops the timer so neither outlives the service.
        removeView();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            String action = intent.getAction();
            // The remove action is handed to the loading layout and the overlay is not shown; a
            // null intent or any other action falls through to addToWindowManager.
            if (action != null && action.equals(ACTION_REMOVE_VIEW)) {
                mLoadingLayout.remove();
                return;
            }
        }

        addToWindowManager();
    }

    private void loadingShopIcon() {
        // Skipped when the shop has no logo; otherwise the logo path is appended to the host and
        // loaded into mLogoView in the background.
        if (!TextUtils.isEmpty(MyApplication.mAlbumApplication.getShop().getLogo())) {
            String url = String.format("%s%s", Constants.APP_HOST, MyApplication.mAlbumApplication.getShop().getLogo());
            ImageAsyncTask task = new ImageAsyncTask(this, mLogoView, null, 0, Bitmap.Config.ARGB_8888);
            task.execute(url);
        }
    }

    private class FadeTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread, so it only posts a message; the handler does the view work
            // on the main thread.
            handler.sendEmptyMessage(0);
        }

    }

    private void startLoadingAnimationPhotos() {
        mTimer = new Timer();
        // First crossfade after 50 ms, then one every ANIMATION_DURATION.
        mTimer.schedule(new FadeTimerTask(), 50, ANIMATION_DURATION);
    }

    private void crossfade() {
        // Alternates the two views: the next photo goes into the first view while the second is
        // visible, otherwise into the second. If loading fails, no crossfade happens.
        if (mSecondImageView.getVisibility() == View.VISIBLE) {
            if (loadImageView(mFirstImageView)) {
                crossfade(mFirstImageView, mSecondImageView);
            }
        } else {
            if (loadImageView(mSecondImageView)) {
                crossfade(mSecondImageView, mFirstImageView);
            }
        }
    }

    private void crossfade(final ImageView fadeInView, final ImageView fadeOutView) {
        fadeInView.setVisibility(View.VISIBLE);

        // Alpha fades in over the first 500 ms; scale and translate start at 500 ms and run the
        // remaining 19,500 ms, so each photo keeps moving until the next tick.
        AnimationSet fadeInSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(FADE_DURATION);

        // The four-argument ScaleAnimation scales about the view's top-left corner, which is why
        // setCurrentAnimationDirection pairs each scale with a translation.
        ScaleAnimation scaleAnimationIn = new ScaleAnimation(mCurrentDirection.fromScale, mCurrentDirection.toScale, mCurrentDirection.fromScale,
                mCurrentDirection.toScale);
        scaleAnimationIn.setDuration(ANIMATION_DURATION - FADE_DURATION);
        scaleAnimationIn.setStartOffset(FADE_DURATION);

        TranslateAnimation transAnimationIn = new TranslateAnimation(mCurrentDirection.fromTranslateXDelta, mCurrentDirection.toTranslateXDelta,
                mCurrentDirection.fromTranslateYDelta, mCurrentDirection.toTranslateYDelta);
        transAnimationIn.setDuration(ANIMATION_DURATION - FADE_DURATION);
        transAnimationIn.setStartOffset(FADE_DURATION);

        fadeInSet.addAnimation(alphaAnimation);
        fadeInSet.addAnimation(scaleAnimationIn);
        fadeInSet.addAnimation(transAnimationIn);
        // Fill-after keeps the final scale and position once the set ends, until the next
        // crossfade replaces it.
        fadeInSet.setFillAfter(true);
        fadeInSet.setFillEnabled(true);
        fadeInSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        fadeInView.startAnimation(fadeInSet);

        // Skipped for the first photo, when there is no previous motion and nothing is showing
        // yet.
        if (mLastDirection != null) {
            // Hidden before its fade-out starts; the parent keeps drawing a child that has a
            // running animation, so the fade-out still shows and the view stays hidden afterwards.
            fadeOutView.setVisibility(View.INVISIBLE);

            AnimationSet fadeOutSet = new AnimationSet(true);
            AlphaAnimation alphaOutAnimation = new AlphaAnimation(1, 0);
            // From and to values match, so the outgoing photo holds the scale and offset its own
            // motion ended at while only its alpha drops to 0 over FADE_DURATION.
            ScaleAnimation scaleAnimationOut = new ScaleAnimation(mLastDirection.toScale, mLastDirection.toScale, mLastDirection.toScale,
                    mLastDirection.toScale);

            TranslateAnimation transAnimationOut = new TranslateAnimation(mLastDirection.toTranslateXDelta, mLastDirection.toTranslateXDelta,
                    mLastDirection.toTranslateYDelta, mLastDirection.toTranslateYDelta);

            fadeOutSet.addAnimation(alphaOutAnimation);
            fadeOutSet.addAnimation(scaleAnimationOut);
            fadeOutSet.addAnimation(transAnimationOut);
            fadeOutSet.setDuration(FADE_DURATION);
            fadeOutSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Detaches the finished fade-out so no transform is left on the hidden view.
                    fadeOutView.clearAnimation();
                }
            });

            fadeOutView.startAnimation(fadeOutSet);
        }
    }

    private boolean loadImageView(ImageView view) {
        // Wraps to the first photo after the last. mPhotos is non-empty here because the timer
        // that leads to this call starts only from loadImage, which returns early on an empty
        // list.
        if (mPosition >= mPhotos.size()) {
            mPosition = 0;
        }
        Photo photo = mPhotos.get(mPosition);
        // Width is capped at PHOTO_MAX_WIDTH; this URL and the cache path taken from it match
        // those built in loadImage, which is how the prefetched file is found.
        int width = photo.getWidth() < Constants.PHOTO_MAX_WIDTH ? photo.getWidth() : Constants.PHOTO_MAX_WIDTH;
        String url = String.format("%s%s/%d", Constants.APP_HOST, photo.getPath(), width);

        HttpGet httpGet = new HttpGet(url);
        File localFile = ((MyApplication) getApplication()).getHttpClient().getCacher().getFile(httpGet.getURI().getPath(), photo.getAlbumId());
        if (localFile.exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four, halving bitmap memory at the cost
            // of an alpha channel.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath(), opts);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                setCurrentAnimationDirection(bitmap);
                mPosition++;
                return true;
            }
        }

        // A missing or undecodable first photo stops the slideshow: the timer is cancelled and
        // false returned, so the views keep what they show.
        if (mPosition == 0) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            return false;
        }

        // Cached file missing: request the next batch and restart from the first photo
        loadImage(mPosition);
        mPosition = 0;
        // Recursion ends after one more call: with mPosition at 0 it either shows the first photo
        // or returns false. With 15 photos and only the first 11 cached, reaching index 11
        // requests 11 to 14 and shows photo 0 again.
        return loadImageView(view);
    }

    private void setCurrentAnimationDirection(Bitmap bitmap) {
        // Copies the current motion into mLastDirection before overwriting it; the copy drives the
        // outgoing photo's fade-out and decides which way this photo pans.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (mCurrentDirection == null) {
            mCurrentDirection = new TranslateDirection();
        } else {
            if (mLastDirection == null) {
                mLastDirection = new TranslateDirection();
            }
            mLastDirection.fromTranslateXDelta = mCurrentDirection.fromTranslateXDelta;
            mLastDirection.toTranslateXDelta = mCurrentDirection.toTranslateXDelta;
            mLastDirection.fromTranslateYDelta = mCurrentDirection.fromTranslateYDelta;
            mLastDirection.toTranslateYDelta = mCurrentDirection.toTranslateYDelta;
            mLastDirection.fromScale = mCurrentDirection.fromScale;
            mLastDirection.toScale = mCurrentDirection.toScale;
        }

        float scale = 1;
        // A bitmap shorter than the screen is scaled up to screen height. A 720x1280 bitmap on a
        // 1920-high screen gives scale 1.5, translateX (1080-720)/2 = 180 and translateY 640/2*1.5
        // = 480.
        if (screenHeight > height) {
            scale = screenHeight / (float) height;
            float translateX = (width * scale - width) / 2;

            // The horizontal pan alternates: if the previous photo started at X offset 0 this one
            // pans from -180 to 0, otherwise, the first photo included, from 0 to -180.
            if (mLastDirection != null && mLastDirection.fromTranslateXDelta == 0) {
                mCurrentDirection.fromTranslateXDelta = -translateX;
                mCurrentDirection.toTranslateXDelta = 0;
            } else {
                mCurrentDirection.fromTranslateXDelta = 0;
                mCurrentDirection.toTranslateXDelta = -translateX;
            }

            float translateY = (screenHeight - height) / 2f * scale;
            mCurrentDirection.fromTranslateYDelta = -translateY;
            mCurrentDirection.toTranslateYDelta = -translateY;

            // The zoom stays fixed when the fit scale already exceeds defaultScale, as 1.5 does
            // above; otherwise it grows from the fit scale to 1.2.
            if (scale > TranslateDirection.defaultScale) {
                mCurrentDirection.fromScale = scale;
                mCurrentDirection.toScale = scale;
            } else {
                mCurrentDirection.fromScale = scale;
                mCurrentDirection.toScale = TranslateDirection.defaultScale;
            }
        } else if (screenHeight < height) {
            scale = height / (float) screenHeight;
            float translateX = (width * scale - width) / 2;
            mCurrentDirection.fromTranslateXDelta = -translateX;
            mCurrentDirection.toTranslateXDelta = -translateX;

            float translateY = (height - screenHeight) / 2f;
            if (mLastDirection != null && mLastDirection.toTranslateYDelta == 0) {
                mCurrentDirection.fromTranslateYDelta = 0;
                mCurrentDirection.toTranslateYDelta = -translateY;
            } else {
                mCurrentDirection.fromTranslateYDelta = -translateY;
                mCurrentDirection.toTranslateYDelta = 0;
            }

            if (scale > TranslateDirection.defaultScale) {
                mCurrentDirection.fromScale = scale;
                mCurrentDirection.toScale = scale;
            } else {
                mCurrentDirection.fromScale = scale;
                mCurrentDirection.toScale = TranslateDirection.defaultScale;
            }
        }
    }

    private void loadImage(final int startPosition) {
        // Returns at once without photos, so no slideshow timer is ever started for an empty list.
        if (mPhotos == null || mPhotos.isEmpty()) {
            return;
        }
        // Prefetches up to 11 photos, startPosition through startPosition+10 inclusive, clamped to
        // the last index; with 5 photos and start 0 it fetches indices 0 to 4.
        int endPosition = startPosition + 10;
        if (endPosition >= mPhotos.size()) {
            endPosition = mPhotos.size() - 1;
        }
        for (int i = startPosition; i <= endPosition; i++) {
            final Photo photo = mPhotos.get(i);
            String imageUrl;
            int width = photo.getWidth() < Constants.PHOTO_MAX_WIDTH ? photo.getWidth() : Constants.PHOTO_MAX_WIDTH;
            imageUrl = String.format("%s%s/%d", Constants.APP_HOST, photo.getPath(), width);
            try {
                URL url = new URL(imageUrl);
                File imgF = ((MyApplication) getApplication()).getHttpClient().getCacher().getFile(url.getPath(), photo.getAlbumId());
                // Downloads only photos that are neither in the file cache nor already being
                // fetched through ImageManager.
                if (!imgF.exists() && ImageManager.getInstance().getCacheTask(imageUrl) == null) {
                    ImageAsyncTask imageAsyncTask = new ImageAsyncTask(this, null, photo.getAlbumId()) {

                        @Override
                        protected void onPostExecute(final Bitmap result) {
                            super.onPostExecute(result);

                            // The slideshow starts when the first photo of the first batch
                            // finishes downloading, or below when it was already cached, since
                            // loadImageView stops the slideshow if photo 0 is not on disk.
                            if (startPosition == 0 && photo.getId().equals(mPhotos.get(0).getId())) {
                                startLoadingAnimationPhotos();
                            }
                        }
                    };
                    imageAsyncTask.execute(imageUrl);
                } else {
                    if (imgF.exists() && startPosition == 0 && photo.getId().equals(mPhotos.get(0).getId())) {
                        startLoadingAnimationPhotos();
                    }
                }
            } catch (MalformedURLException e) {
                // A malformed URL skips that photo; the rest of the batch still loads.
                e.printStackTrace();
            }
        }
    }

    DragUpRelativeLayout.OnScrollListener mOnScrollListener = new DragUpRelativeLayout.OnScrollListener() {

        @Override
        public void onScrollStart() {

        }

        @Override
        public void onScrollFinish() {
            // Finishing the drag detaches the overlay and stops the slideshow.
            removeView();
        }
    };

    /**
     * Start and end values for one photo's pan and zoom; a new instance has zero offsets and zooms
     * from 1 to 1.2.
     */
    private class TranslateDirection {
        float fromTranslateXDelta;
        float toTranslateXDelta;
        float fromTranslateYDelta;
        float toTranslateYDelta;
        float fromScale = 1f;
        float toScale = 1.2f;
        /**
         * Fit scales above this keep a fixed zoom; smaller ones zoom up to it.
         */
        static final float defaultScale = 1.2f;
    }

}
