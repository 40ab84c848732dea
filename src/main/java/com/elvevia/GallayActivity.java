/*
 * Shows an album's photos in a vertical list, expands a tapped row into a full-screen ViewPager
 * through an animated cover image, and shrinks it back through a Handler message on back or on a
 * page tap. A timer-driven PPT mode cycles cached photos through paired enter and exit animations
 * from animList, starts looped background music, holds a wake lock and switches animation on a
 * shake. The menu bar, bottom buttons and centre list menu are shown or filled from
 * ElveViaPermission flags and rebuilt when the application reports permissions. Fields such as
 * state, listviewSelectedPosition and currPPTImgIndex carry position and mode between these paths.
 */
package com.elvevia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.bin.Photo;
import com.elvevia.bin.Shop;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.imagecache.ImageManager;
import com.elvevia.scanner.CaptureActivity;
import com.elvevia.service.FloatingService;
import com.elvevia.task.DownloadMusicTask;
import com.elvevia.ui.AboutActivity;
import com.elvevia.ui.BaseActivity;
import com.elvevia.ui.ShopDetailActivity;
import com.elvevia.ui.ShopWebActivity;
import com.elvevia.ui.about.FeedBackActivity;
import com.elvevia.ui.coupon.CouponActivity;
import com.elvevia.ui.share.ShareAlbumActivity;
import com.elvevia.ui.share.ShareSelectPhotoActivity;
import com.elvevia.util.BitmapUtil;
import com.elvevia.util.ComUtil;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;
import com.elvevia.util.FunctionUtil;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.MD5Util;
import com.elvevia.util.ShakeListener;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;
import com.elvevia.view.DropDownMenuParentLayout;
import com.elvevia.view.DropRightMenuParentLayout;
import com.elvevia.view.HorizontalListView;
import com.elvevia.view.MyImageView;
import com.elvevia.view.Rotate3dAnimation;
import com.solmenex.StartActivity;
import com.solmenex.SolmeNex;
import com.solmenex.utils.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class GallayActivity extends BaseActivity {

    /**
     * The state codes stored in state. List taps set IN_VIEWPAGER and the return-to-list paths set
     * COMMON_STATE; onBackPressed and stopPPT read it to decide whether the pager is the view on
     * screen.
     */
    private static final int COMMON_STATE = 0, OPEN_MENU_STATE = 1, IN_VIEWPAGER = 2, IN_PPT = 3;
    private int state;

    /**
     * Pixel size of the default display, read once in init. They must be set before
     * doVerticalCreate, because the rotation centres, the pager adapter, the gallery adapter and
     * the cover scale sums all use them.
     */
    protected int screenWidth, screenHeight;

    private ListView listViewMenu;

    /**
     * Overlay image that carries a photo between its list row and the full-screen pager in both
     * directions. Its layout params are cast to AbsoluteLayout.LayoutParams, so it has to sit
     * inside an AbsoluteLayout in the layout.
     */
    ImageView imageViewCover;
    /**
     * currAnimImage and nextAnimImage are the two stacked views in imagesChangeLayout that PPT
     * mode animates: the current photo leaves on one while the next photo enters on the other.
     * avatar shows the header picture.
     */
    private ImageView nextAnimImage, currAnimImage, avatar;

    ViewPager viewpager;

    ImagesPagerAdapter imagesPagerAdapter;

    HorizontalListView horizontalListView;
    private GalleryAdapter galleryAdapter;
    private HorizontalGalleryAdapter horizontalGalleryAdapter;

    /**
     * Photos of the album, shared by index with the list adapter, the pager adapter and PPT mode;
     * every position passed around this class is an index into it. The download listener in
     * onCreate can replace it with a new list.
     */
    ArrayList<Photo> mPhotos;
    /**
     * Animation pairs for PPT mode. Each map holds a currAnim for the leaving photo, a nextAnim
     * for the entering one and a sleepTime; currAnimIndex picks the pair the timer uses and a
     * shake moves it on.
     */
    ArrayList<HashMap<String, Object>> animList;
    int currAnimIndex;

    ListView albumListView;

    /**
     * Keys into the animList maps.
     */
    private static final String sleepTime = "sleepTime";
    private static final String nextAnim = "nextAnim";
    private static final String currAnim = "currAnim";

    FrameLayout largeLayout;
    LinearLayout largeBottomMenuBar;

    Animation fadeOut;
    private Animation fadeIn;
    TextView mHeaderDesc;

    MyApplication application;

    /**
     * Looping background player. It stays null until initMusic prepares it and goes back to null
     * after releaseMediaPlayer, so callers check it before use.
     */
    private MediaPlayer mediaPlayer;

    private Bitmap avatarBitmap;

    /**
     * Row the user opened into the pager, or the sentinel -99 when none. Returning to the list
     * compares it with the pager position to decide whether the list must first be moved, then
     * resets it to -99.
     */
    private int listviewSelectedPosition = -99;

    DropDownMenuParentLayout menuBar;
    private LinearLayout conteLayout;

    private DropRightMenuParentLayout menuBarHorizontal;

    private LinearLayout menuCover;
    private LinearLayout headerLayout;

    /**
     * Index of the photo PPT mode shows and of the one it shows next; -1 means not chosen yet.
     * Pager page changes also write currPPTImgIndex, so PPT mode can start from the page the user
     * was on.
     */
    int currPPTImgIndex = -1, nextPPTImgIndex = -1;

    /**
     * Copy of mPhotos.size() taken by initPPT and again by startPPT; the timer uses it to wrap
     * indexes and to bound the cache scan in getExistsBitmap.
     */
    private int count = 0;

    /**
     * Drives PPT mode. At most one is kept here: startPlay cancels the old one before scheduling a
     * new one, and stopPPT cancels and clears it.
     */
    private Timer timer = null;

    private RelativeLayout imagesChangeLayout;

    /**
     * Created in init, acquired when PPT mode first registers the shake listener and released in
     * stopPPT if held, so the screen stays on while PPT mode plays.
     */
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    boolean isListView = true;
    private boolean isPPT = false;
    private boolean isCurrAnimImage = false;
    private boolean isNextAnimImage = false;
    /**
     * True from startPPT until stopPPT; it makes the back key stop PPT mode before anything else.
     */
    private boolean inPPT = false;
    private ShakeListener mShakeListener;
    private LinearLayout moreButton;
    private LinearLayout menuPlayButton;
    private LinearLayout menuInviteButton;
    private LinearLayout bottomMenuBar;
    private TextView mPlayTextView, mShareTextView;
    private TextView mMenuPlayTextView, mMenuShareTextView;
    /**
     * Pixel sizes of 20dp and 90dp, computed in onCreate. The zoom sums use them to trim and
     * offset the first and last rows and as an inset, and autoPlayVideo uses twice 90dp as its
     * edge threshold.
     */
    private int width20dp, width90dp;

    /**
     * Builds the portrait screen. Photos are read first so every init step sees a non-null list,
     * init measures the screen before any view is sized from it, the music download starts
     * alongside, and two application listeners are registered for late photos and late
     * permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取相册中的照片
        mPhotos = MyApplication.mAlbumApplication.getAlbum().getPhotos();
        // A missing photo list becomes an empty one so the size calls in initPPT, initHeader and
        // the adapters do not fail.
        if (mPhotos == null) {
            mPhotos = new ArrayList<Photo>();
        }

        // Must run before doVerticalCreate: it sets application, screenWidth and screenHeight,
        // which the view setup reads.
        init();

        // 播放音乐
        downloadMusic();

        // Calls setContentView and wires every portrait view; every later findViewById call
        // depends on it.
        doVerticalCreate();

        // With no photos yet, waits for the application to deliver them; the listener swaps in the
        // new list, pushes it into both adapters and rewrites the header so its photo count
        // matches.
        if (mPhotos.isEmpty()) {
            ((MyApplication) getApplication())
                    .setOnDownloadPhotoListener(new MyApplication.OnDownloadPhotoListener() {
                        @Override
                        public void onDownloadPhotoListener(List<Photo> photos) {
                            // The cast requires the delivered list to be an ArrayList.
                            mPhotos = (ArrayList<Photo>) photos;
                            galleryAdapter.ref(mPhotos);
                            galleryAdapter.notifyDataSetChanged();
                            imagesPagerAdapter.setList(mPhotos);
                            imagesPagerAdapter.notifyDataSetChanged();
                            initHeader();
                        }
                    });
        }
        ((MyApplication) getApplication())
                .addOnPermissionListener(new MyApplication.OnPermissionListener() {
                    // Runs when the application reports permissions: scrolls the list back to the
                    // stored position with a fade, rebuilds both bottom bars and the centre menu
                    // so their entries follow the new flags, and starts PPT mode straight away
                    // when play is allowed.
                    @Override
                    public void onPermission() {
                        // Recording the restored row means a later return from the pager treats it
                        // as the row already selected and does not move the list.
                        listviewSelectedPosition = MyApplication.againScrollPosition;
                        albumListView.setSelection(MyApplication.againScrollPosition);
                        albumListView.startAnimation(AnimationUtils.loadAnimation(
                                GallayActivity.this, android.R.anim.fade_in));
                        GallayActivity.this.initMenuBar();
                        GallayActivity.this.initLargeMenuBar();
                        GallayActivity.this.initListMenu();
                        if (ElveViaPermission.getPlayPermission()) {
                            startPPT();
                            MobclickAgent.onEvent(GallayActivity.this, "elvevia_auto_into_ppt");
                        }
                    }
                });

        width20dp = ComUtil.convertDip2Px(this, 20);
        width90dp = ComUtil.convertDip2Px(this, 90);
    }

    /**
     * Replaces the default close transition with a fade in and fade out.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Back is handled in priority order: stop PPT mode; in the pager, first undo a changed image,
     * otherwise animate back to the list; then remove the floating cover window, then close the
     * open menu; only when none apply does it end the process.
     */
    @Override
    public void onBackPressed() {
        if (inPPT) {
            stopPPT();
        } else {
            if (state == IN_VIEWPAGER) {
                // Pager pages are looked up by their position tag; if the current page has no
                // view, the pager branch is skipped and the later checks run.
                View v = viewpager.findViewWithTag(viewpager.getCurrentItem());
                if (v != null) {
                    MyImageView img = (MyImageView) v.findViewById(R.id.imageView2);
                    // A changed image is reset by a new layout pass and that back press ends
                    // there; the next back press then leaves the pager.
                    if (img.isHasChanged()) {
                        img.requestLayout();
                        img.setHasChanged(false);
                        return;
                    }
                    imagesPagerAdapter.stop(1);
                    // Same path as tapping the page: the cover shrinks back onto the row and state
                    // returns to COMMON_STATE.
                    doOnPageItemClick(v.findViewById(R.id.imageView2), viewpager.getCurrentItem(), 0);
                    return;
                }
            }
            // While the floating cover window is shown, back only asks FloatingService to remove
            // it.
            if (FloatingService.isAdded) {
                // 如果悬浮窗打开，则关闭
                Intent intent = new Intent(this, FloatingService.class);
                intent.setAction(FloatingService.ACTION_REMOVE_VIEW);
                startService(intent);
            } else if (menuBar.isOpen()) {
                closeMenu();
            } else {
                // 结束本应用的Activity
                ((MyApplication) getApplication()).onTerminate();
                // After the application's onTerminate, finish closes this screen and System.exit
                // stops the whole process, so back on the plain list ends everything.
                finish();
                // 关闭进程
                System.exit(0);
            }
        }
    }

    /**
     * Caches the application and the display size and creates the wake lock. FULL_WAKE_LOCK keeps
     * the screen on at full brightness while held; acquiring it is left to startPPT.
     */
    private void init() {
        application = (MyApplication) getApplication();
        // 计算屏幕宽高
        Display d = getWindowManager().getDefaultDisplay();
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE); // 获取PowerManager的实例
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
    }

    /**
     * Builds the portrait screen in dependency order: the layout first so views can be found, then
     * the PPT views and shared fades, the pager with its bottom bar, the drop-down menu, the
     * bottom menu bar, the centre list menu, the header and finally the photo list.
     */
    private void doVerticalCreate() {
        initVertical();

        initPPT();

        initAnim();

        initLargeLayout();

        // 初始化菜单
        initMenu();

        // 初始化菜单栏
        initMenuBar();

        // 中间菜单
        initListMenu();

        initHeader();

        // 列表
        initListView();
    }

    /**
     * Landscape counterpart of doVerticalCreate, using the horizontal layout, header, photo strip
     * and strip menu; it keeps the same rule that the layout is set before any view lookup.
     */
    private void doHorizontalCreate() {
        initHorizontal();

        initPPT();

        initAnim();

        initHorizontalLargeLayout();

        // 初始化横屏菜单
        initHorizontalMenu();

        // 初始化横屏头部
        initHorizontalHeader();

        // 列表
        initHorizontalListView();

        // 初始化菜单栏
        initMenuBar();

        // 中间菜单
        initHorizontalListMenu();
    }

    private void initHorizontalLargeLayout() {
    }

    private void initHorizontal() {
        setContentView(R.layout.activity_gallay_horizontal);
    }

    private void checkUpdate() {
    }

    /**
     * Builds the four animation pairs PPT mode chooses from, finds the two animated image views
     * and picks a random starting pair. It reads screenWidth and screenHeight for the rotation
     * centres, so init must have run first.
     */
    private void initPPT() {
        count = mPhotos.size();

        animList = new ArrayList<HashMap<String, Object>>();

        // 下拉上拉
        HashMap<String, Object> pushPair = new HashMap<String, Object>();
        // Push pair: the next photo runs push_down_in over 3000 ms while the current one runs
        // push_up_out over 3000 ms.
        pushPair.put(sleepTime, 4000);
        Animation pushIn = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
        pushIn.setDuration(3000);
        pushPair.put(nextAnim, pushIn);
        Animation pushOut = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
        pushOut.setDuration(3000);
        pushPair.put(currAnim, pushOut);
        animList.add(pushPair);

        // 缩小与隐藏
        HashMap<String, Object> shrinkPair = new HashMap<String, Object>();
        // Shrink pair: the next photo runs small_anim over 3000 ms while the current one runs
        // hidden_anim over a shorter 800 ms.
        shrinkPair.put(sleepTime, 4000);
        Animation animSmall = AnimationUtils.loadAnimation(this, R.anim.small_anim);
        animSmall.setDuration(3000);
        shrinkPair.put(nextAnim, animSmall);
        Animation animHidden = AnimationUtils.loadAnimation(this, R.anim.hidden_anim);
        animHidden.setDuration(800);
        shrinkPair.put(currAnim, animHidden);
        animList.add(shrinkPair);

        // 3D旋转
        HashMap<String, Object> turnYPair = new HashMap<String, Object>();
        turnYPair.put(sleepTime, 4000);
        // The rotation centre is the screen centre; integer division happens first, so a 1080 ×
        // 1920 screen gives 540 and 960.
        float centerX = screenWidth / 2;
        float centerY = screenHeight / 2;
        // Rotation pair: the current photo turns from 0 to 90 degrees with acceleration, then
        // start() waits for it to end before the next photo turns from -90 to 0 with deceleration,
        // 1000 ms each, so the two halves read as one flip. fillAfter keeps the next photo on its
        // final frame.
        Animation animRotate3d = new Rotate3dAnimation(0, 90, centerX, centerY, 310.0f, true, true);
        animRotate3d.setInterpolator(new AccelerateInterpolator());
        animRotate3d.setDuration(1000);
        turnYPair.put(currAnim, animRotate3d);
        Rotate3dAnimation rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false,
                true);
        rotation.setDuration(1000);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator());
        turnYPair.put(nextAnim, rotation);
        animList.add(turnYPair);

        // 3D旋转
        HashMap<String, Object> turnXPair = new HashMap<String, Object>();
        // Second rotation pair with the same angles and timing, a depth of 340 instead of 310 and
        // the last constructor flag set to false.
        turnXPair.put(sleepTime, 4000);
        Animation animRotate3dX = new Rotate3dAnimation(0, 90, centerX, centerY, 340.0f, true,
                false);
        animRotate3dX.setInterpolator(new AccelerateInterpolator());
        animRotate3dX.setDuration(1000);
        turnXPair.put(currAnim, animRotate3dX);
        Rotate3dAnimation rotationX = new Rotate3dAnimation(-90, 0, centerX, centerY, 340.0f, false,
                false);
        rotationX.setDuration(1000);
        rotationX.setFillAfter(true);
        rotationX.setInterpolator(new DecelerateInterpolator());
        turnXPair.put(nextAnim, rotationX);
        animList.add(turnXPair);

        // Layer holding both animated images; startPPT checks its visibility to know whether PPT
        // mode is already on screen.
        imagesChangeLayout = (RelativeLayout) findViewById(R.id.imagesChangeLayout);
        currAnimImage = (ImageView) imagesChangeLayout.findViewById(R.id.currAnimImage);
        nextAnimImage = (ImageView) imagesChangeLayout.findViewById(R.id.nextAnimImage);

        // Any tap on the PPT layer stops PPT mode.
        imagesChangeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopPPT();
            }
        });

        // Random starting pair: nextInt over four pairs gives 0 to 3.
        Random random = new Random();
        currAnimIndex = random.nextInt(animList.size());

    }

    private void initVertical() {
        setContentView(R.layout.activity_gallay);
    }

    /**
     * 下载音乐
     */
    private void downloadMusic() {
        // The cache file name is the MD5 of the music path plus a fixed suffix, so one track maps
        // to one file in MP3_PATH across runs. A non-empty existing file is prepared without a
        // download; otherwise DownloadMusicTask writes that file and its callback prepares it only
        // if it ended up non-empty.
        String musicPath = getShop().getMusic().getPath();
        String musicName = MD5Util.toMD5(musicPath) + "_music.mp3";
        final File musicFile = new File(FileManager.MP3_PATH, musicName);
        if (musicFile.exists() && musicFile.length() > 0) {
            // 如果已经存在,则直接播放
            initMusic(musicFile);
        } else {
            // 如果不存在,则下载
            DownloadMusicTask dmt = new DownloadMusicTask(
                    new DownloadMusicTask.DownloadMusicTaskListerner() {

                        @Override
                        public void doFinishDownload() {
                            if (musicFile.exists() && musicFile.length() > 0) {
                                initMusic(musicFile);
                            }
                        }
                    });
            dmt.start(musicPath, FileManager.MP3_PATH, musicName);
        }
    }

    /**
     * 初始化播放器
     *
     * @param f 被播放的音乐
     */
    private void initMusic(final File f) {
        // Prepares but does not start the player; startPlay starts it when PPT mode begins.
        mediaPlayer = new MediaPlayer();
        try {
            FileInputStream fis = new FileInputStream(f);
            // The player is given the file's descriptor and the stream is closed right after
            // setDataSource; an exception here is only printed.
            mediaPlayer.setDataSource(fis.getFD());
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On a playback error the player is torn down and the field cleared, so later calls skip
        // music.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                releaseMediaPlayer();
                return true;
            }
        });
        // Restarting on completion makes the track loop for as long as the player lives.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.start();
            }
        });
        // prepare runs synchronously on the calling thread; if it throws, the field is set to null
        // so startPlay and stopPPT skip music.
        try {
            mediaPlayer.prepare();
        } catch (Exception e) {
            mediaPlayer = null;
            releaseMediaPlayer();
        }
    }

    /**
     * 释放 MediaPlayer
     */
    private void releaseMediaPlayer() {

        // Pauses a playing track, then stops, releases and clears the player; with the field
        // already null it does nothing, so it can be called more than once.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Wires the portrait bottom bar: play starts PPT mode and logs an analytics event, invite
     * opens photo selection for sharing. It also finds the menu text views that initLargeMenuBar's
     * touch listeners recolour, so it must have run before those buttons are touched. The
     * permission listener calls it again to re-apply visibility.
     */
    final void initMenuBar() {

        mPlayTextView = (TextView) findViewById(R.id.play_textview);
        mShareTextView = (TextView) findViewById(R.id.share_textview);

        mMenuPlayTextView = (TextView) findViewById(R.id.menu_play_textview);
        mMenuShareTextView = (TextView) findViewById(R.id.menu_share_textview);

        // 播放按钮
        menuPlayButton = (LinearLayout) findViewById(R.id.play_button);
        menuPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startPPT();
                MobclickAgent.onEvent(GallayActivity.this, "elvevia_play_animation");
            }
        });
        // 邀请按钮
        menuInviteButton = (LinearLayout) findViewById(R.id.invite_button);
        menuInviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GallayActivity.this, ShareSelectPhotoActivity.class);
                startActivity(intent);
            }
        });

        bottomMenuBar = (LinearLayout) findViewById(R.id.bottom_menu_bar);

        // The bar is hidden when neither play nor invite is allowed; with only one allowed, just
        // that button shows.
        if (!ElveViaPermission.getPlayPermission() && !ElveViaPermission.getInvitePermission()) {
            // 都不显示
            bottomMenuBar.setVisibility(View.GONE);
        } else {
            // Shown again when permissions arriving late allow what the seed refused.
            bottomMenuBar.setVisibility(View.VISIBLE);
            // Each button follows its permission both ways, so one allowed later shows again.
            menuPlayButton.setVisibility(ElveViaPermission.getPlayPermission() ? View.VISIBLE
                    : View.GONE);
            menuInviteButton.setVisibility(ElveViaPermission.getInvitePermission() ? View.VISIBLE
                    : View.GONE);
        }
        // 横屏的情况设置菜单背景透明度
        if (isHorizontal()) {
            bottomMenuBar.getBackground().setAlpha(210);
        }

    }

    /**
     * Wires the play and invite buttons on the pager's bottom bar with the same actions as the
     * portrait bar plus press feedback, and applies the same permission rule. largeBottomMenuBar
     * must already be assigned, which initLargeLayout does before calling it.
     */
    final void initLargeMenuBar() {

        LinearLayout largeInviteButton = (LinearLayout) findViewById(R.id.large_invite_button);
        largeInviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GallayActivity.this, ShareSelectPhotoActivity.class);
                startActivity(intent);
            }
        });
        // On press the label gets the pressed colour and icon, on release or cancel the normal
        // ones.
        largeInviteButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mMenuShareTextView.setTextColor(0xfff10000);
                        mMenuShareTextView.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.invite_button, 0, 0, 0);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mMenuShareTextView.setTextColor(0xff8c8c8c);
                        mMenuShareTextView.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.invite_button_normal, 0, 0, 0);
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener still fires.
                return false;
            }
        });

        LinearLayout largePlayButton = (LinearLayout) findViewById(R.id.large_play_button);
        largePlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startPPT();
                MobclickAgent.onEvent(GallayActivity.this, "elvevia_play_animation");
            }
        });
        largePlayButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mMenuPlayTextView.setTextColor(0xfff10000);
                        mMenuPlayTextView.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.play_pressed, 0, 0, 0);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mMenuPlayTextView.setTextColor(0xff8c8c8c);
                        mMenuPlayTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play,
                                0, 0, 0);
                        break;
                }
                return false;
            }
        });

        // Same rule as the portrait bar: hidden when neither is allowed, otherwise each button
        // shown only when its own permission holds.
        if (!ElveViaPermission.getPlayPermission() && !ElveViaPermission.getInvitePermission()) {
            // 都不显示
            largeBottomMenuBar.setVisibility(View.GONE);
        } else {
            largeBottomMenuBar.setVisibility(View.VISIBLE);
            largeInviteButton.setVisibility(ElveViaPermission.getInvitePermission() ? View.VISIBLE
                    : View.GONE);
            largePlayButton.setVisibility(ElveViaPermission.getPlayPermission() ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * Sets up the full-screen pager over mPhotos and its bottom bar. Page changes reset the image
     * views, move currPPTImgIndex to the shown page and hand video stop and play to the adapter;
     * dragging fades the bar out and settling fades it back in; a page tap returns to the list.
     */
    private void initLargeLayout() {

        viewpager = (ViewPager) findViewById(R.id.viewpager);
        imagesPagerAdapter = new ImagesPagerAdapter(mPhotos, this, screenWidth, screenHeight);
        viewpager.setAdapter(imagesPagerAdapter);

        largeBottomMenuBar = (LinearLayout) findViewById(R.id.large_bottom_menu_bar);
        largeLayout = (FrameLayout) findViewById(R.id.show_lage_layout);
        imageViewCover = (ImageView) findViewById(R.id.imageView_cover);

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                // Resets the image views before the new page is recorded.
                restoreImage();
                currPPTImgIndex = pos;

                if (imagesPagerAdapter != null) {
                    // 停止之前显示的，只有播放mp4的时候才需要停止
                    imagesPagerAdapter.stop(pos);

                    // 只有mp4才会play
                    imagesPagerAdapter.play(pos);

                    viewpagerCurrPosition = pos;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int scrollState) {

                // Fresh 100 ms fades are built on every state change; the fade-out hides the bar
                // when it starts, the fade-in shows it when it ends.
                Animation fadeOut1 = AnimationUtils.loadAnimation(application,
                        android.R.anim.fade_out);
                fadeOut1.setDuration(100);
                fadeOut1.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        largeBottomMenuBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });

                Animation fadeIn1 = AnimationUtils.loadAnimation(application,
                        android.R.anim.fade_in);
                fadeIn1.setDuration(100);
                fadeIn1.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        largeBottomMenuBar.setVisibility(View.VISIBLE);
                    }
                });
                // Dragging fades the bar out and idle fades it in; the settling state changes
                // nothing.
                switch (scrollState) {
                    case ViewPager.SCROLL_STATE_IDLE:

                        largeBottomMenuBar.startAnimation(fadeIn1);
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        largeBottomMenuBar.startAnimation(fadeOut1);
                        break;
                    default:
                        break;
                }

            }
        });

        // A tap on a page shrinks it back onto its list row.
        imagesPagerAdapter
                .setOnPagerItemClickListener(new ImagesPagerAdapter.PagerItemClickListener() {

                    @Override
                    public void onPagerItemClickListener(View v, int position, int clickViewId) {
                        doOnPageItemClick(v, position, clickViewId);
                    }
                });

        // Run last because it needs largeBottomMenuBar, found above.
        initLargeMenuBar();
    }

    /**
     * Asks the R.id.imageView2 view in each live pager child for a new layout, the same call
     * onBackPressed uses to undo a changed image; every child must contain that view.
     */
    private void restoreImage() {
        for (int i=0;i<viewpager.getChildCount();i++) {
            if (viewpager.getChildAt(i) != null ) {
                viewpager.getChildAt(i).findViewById(R.id.imageView2).requestLayout();
            }
        }
    }

    /**
     * Landscape return from the pager: moves the strip to the shown position if the user paged
     * away from the opened item, lays the cover over the page view with its drawable, and queues
     * the position for viewPagerToListhandlerHorizontal, which animates the cover back onto the
     * strip. Selection and state are reset at the end.
     */
    public void doOnHorizontalPageItemClick(View v, int position, int clickViewId) {

        restoreImage();

        ImageView imageView = (ImageView) v;
        // Example: opened at 3 and paged to 5, so the strip jumps to 5 while hidden, keeping the
        // jump unseen, before the cover animates to it.
        if (listviewSelectedPosition != position) {
            horizontalListView.clearAnimation();
            horizontalListView.setVisibility(View.INVISIBLE);
            horizontalListView.requestFocusFromTouch();
            horizontalListView.setSelection(position);
            horizontalListView.invalidate();
            horizontalListView.setVisibility(View.VISIBLE);
        }

        imageViewCover.setImageDrawable(imageView.getDrawable());

        AbsoluteLayout.LayoutParams imageViewCoverlayoutParams = (AbsoluteLayout.LayoutParams) imageViewCover
                .getLayoutParams();
        imageViewCoverlayoutParams.width = v.getWidth();
        imageViewCoverlayoutParams.height = v.getHeight();
        imageViewCoverlayoutParams.y = v.getTop();

        imageViewCoverlayoutParams.x = v.getLeft();

        imageViewCover.setLayoutParams(imageViewCoverlayoutParams);

        imageViewCover.setVisibility(View.VISIBLE);

        // The message is queued on the main looper, so the handler runs after this method returns.
        Message msg = new Message();
        msg.arg1 = position;
        viewPagerToListhandlerHorizontal.sendMessage(msg);

        // 重置
        listviewSelectedPosition = -99;

        // 返回状态
        state = COMMON_STATE;
    }

    /**
     * Portrait return from the pager, with the same steps as doOnHorizontalPageItemClick but using
     * the vertical list, a cover pinned to the left edge and viewPagerToListhandler for the
     * animation. onBackPressed calls it too.
     */
    protected void doOnPageItemClick(View v, int position, int clickViewId) {

        restoreImage();

        ImageView imageView = (ImageView) v;

        // The list is moved only when the user paged to another photo; hiding it around
        // setSelection keeps the jump unseen.
        if (listviewSelectedPosition != position) {
            albumListView.clearAnimation();
            albumListView.setVisibility(View.INVISIBLE);
            albumListView.requestFocusFromTouch();
            albumListView.setSelection(position);
            albumListView.invalidate();
            albumListView.setVisibility(View.VISIBLE);
        }

        imageViewCover.setImageDrawable(imageView.getDrawable());

        AbsoluteLayout.LayoutParams imageViewCoverlayoutParams = (AbsoluteLayout.LayoutParams) imageViewCover
                .getLayoutParams();
        imageViewCoverlayoutParams.width = v.getWidth();
        imageViewCoverlayoutParams.height = v.getHeight();
        imageViewCoverlayoutParams.y = v.getTop();
        // The cover starts at the left edge, at the page view's top and with its size.
        imageViewCoverlayoutParams.x = 0;

        imageViewCover.setLayoutParams(imageViewCoverlayoutParams);

        imageViewCover.setVisibility(View.VISIBLE);

        Message msg = new Message();
        msg.arg1 = position;
        viewPagerToListhandler.sendMessage(msg);

        // 重置
        listviewSelectedPosition = -99;

        // 返回状态
        state = COMMON_STATE;
    }

    /**
     * Shared 200 ms fades. fadeIn makes largeLayout visible when it starts, so starting it on
     * largeLayout both reveals and fades in the pager; fadeOut fades the menu bar and is added to
     * the cover's return sets.
     */
    private void initAnim() {

        fadeOut = AnimationUtils.loadAnimation(application, android.R.anim.fade_out);
        fadeOut.setDuration(200);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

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

        fadeIn = AnimationUtils.loadAnimation(application, android.R.anim.fade_in);
        fadeIn.setDuration(200);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                largeLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
    }

    /**
     * Creates the portrait list on the first call and only refreshes it on later calls. Taps open
     * the pager through doAlbumClick; when scrolling settles, autoPlayVideo picks which row's
     * video plays.
     */
    final void initListView() {

        if (galleryAdapter != null) {

            galleryAdapter.notifyDataSetChanged();

        } else {

            // The adapter sizes rows from screenWidth.
            galleryAdapter = new GalleryAdapter(application, this, mPhotos, screenWidth);

            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    handler.sendMessageDelayed(new Message(), 2000);

                }
            });
            thread.start();
            albumListView = (ListView) findViewById(R.id.album_listview);
            albumListView.setAdapter(galleryAdapter);
            albumListView
                    .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                            doAlbumClick(view, position);
                        }
                    });
            // onScrollStateChanged gets no positions, so the latest onScroll values are kept in
            // these fields and read when the list goes idle.
            albumListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                int firstVisibleItem, visibleItemCount, totalItemCount;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // Only the idle state triggers auto-play; fling and touch scroll do nothing.
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            autoPlayVideo(firstVisibleItem, visibleItemCount, totalItemCount);
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int visibleitem, int visibleitemcount,
                                     int totalitemcount) {
                    firstVisibleItem = visibleitem;
                    visibleItemCount = visibleitemcount;
                    totalItemCount = totalitemcount;
                }
            });
        }
    }

    /**
     * Creates the landscape strip with rows sized from screenHeight; taps open the pager through
     * doAlbumClickHorizontal. When scrolling settles, visible images are reloaded and a visible
     * video is auto-played; a touch scroll pauses playback.
     */
    private void initHorizontalListView() {

        horizontalGalleryAdapter = new HorizontalGalleryAdapter(this, mPhotos, screenHeight);
        horizontalListView = (HorizontalListView) findViewById(R.id.album_horizontal_listview);
        horizontalListView.setAdapter(horizontalGalleryAdapter);

        AlbumOnItemClickListerner onItemListerner = new AlbumOnItemClickListerner();
        horizontalListView.setOnItemClickListener(onItemListerner);
        horizontalListView.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener() {

            @Override
            public void onScrollStateChanged(
                    HorizontalListView.OnScrollStateChangedListener.ScrollState scrollState) {

                Animation fadeOut1 = AnimationUtils.loadAnimation(application,
                        android.R.anim.fade_out);
                fadeOut1.setDuration(100);
                fadeOut1.setAnimationListener(new Animation.AnimationListener() {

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

                Animation fadeIn1 = AnimationUtils.loadAnimation(application,
                        android.R.anim.fade_in);
                fadeIn1.setDuration(100);
                fadeIn1.setAnimationListener(new Animation.AnimationListener() {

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


                // The first child's position comes from its tag_position tag, so the strip must
                // have at least one child and that tag must hold an Integer.
                int firstPosition = (Integer) horizontalListView.getChildAt(0).getTag(
                        R.id.tag_position);
                int afterX = horizontalListView.getChildAt(0).getRight();

                // Idle reloads images and picks a video; a touch scroll pauses; other states do
                // nothing.
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:

                        reLoadHorizontalImage();

                        horizontalAutoPlayVideo(firstPosition);
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        horizontalGalleryAdapter.scrollPause();
                        break;

                    default:
                        break;
                }

            }
        });
    }

    /**
     * Starts an image load for the visible strip children, each bound to its child's image view
     * and sized to the screen height. The loop bound is getChildCount minus one, so four children
     * starting at position 7 load 7, 8 and 9.
     */
    private void reLoadHorizontalImage() {
        for (int i = 0; i < horizontalListView.getChildCount() - 1; i++) {
            int firstPosition = (Integer) horizontalListView.getChildAt(0).getTag(
                    R.id.tag_position);
            int position = firstPosition + i;

            // The tag of child 0 plus the child index gives the position, which must be below
            // mPhotos.size().
            Photo photo = mPhotos.get(position);

            ImageAsyncTask loader = new ImageAsyncTask(this, (ImageView) horizontalListView
                    .getChildAt(i).findViewById(R.id.imageView), photo.getAlbumId(), position);
            loader.execute(ImageUtils.getPhotoUrl(photo, screenHeight));
        }
    }

    /**
     * 点击事件
     */
    public void doAlbumClick(View view, int position) {
        // 更改状态
        state = IN_VIEWPAGER;

        // Opens the tapped row in the pager: marks the state, remembers the row, stops list video,
        // then loads a large image into the cover and, once it arrives, zooms the cover from the
        // row to the screen centre while the pager layer fades in and the menu bar fades out.
        listviewSelectedPosition = position;

        // 停止视频播放
        if (galleryAdapter.setPlayingPosition(-1))
            galleryAdapter.notifyDataSetChanged();

        MobclickAgent.onEvent(this, "elvevia_into_single");

        // Videos load their cover image and photos load at PHOTO_MAX_WIDTH for the zoom.
        final Photo photo = mPhotos.get(position);
        String url;
        if (photo.isMp4()) {
            url = ImageUtils.getCoverUrl(photo);
        } else {
            url = ImageUtils.getPhotoUrl(photo, Constants.PHOTO_MAX_WIDTH);
        }
        ImageAsyncTask task = new ImageAsyncTask(this, imageViewCover, photo.getAlbumId(), position) {
            @Override
            protected void onPostExecute(Bitmap result) {
                // A null bitmap skips the whole animation.
                if (result != null) {

                    final int position = this.getPosition();

                    AnimationSet set = new AnimationSet(true);
                    set.setAnimationListener(new Animation.AnimationListener() {

                        // At animation start the pager is hidden and moved to the row without
                        // smooth scrolling, so it is already on the right page when the end
                        // listener reveals it.
                        @Override
                        public void onAnimationStart(Animation animation) {
                            viewpager.setVisibility(View.GONE);
                            currPPTImgIndex = position;
                            viewpager.setCurrentItem(position, false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        // At the end the row is shown again, both animations cleared, the cover
                        // hidden and the pager revealed; a video row starts playing in the pager.
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.setVisibility(View.VISIBLE);
                            imageViewCover.clearAnimation();
                            largeLayout.clearAnimation();
                            imageViewCover.setVisibility(View.INVISIBLE);
                            viewpager.setVisibility(View.VISIBLE);
                            // 播放mp4视频
                            if (photo.isMp4()) {
                                imagesPagerAdapter.play(position);
                            }
                        }
                    });

                    // The first row's box is cut by 90dp and moved down by 90dp, the last row's
                    // box cut by two thirds of 90dp. With width90dp 270, a first row 800 tall at
                    // top 0 becomes 530 tall at top 270, and a last row loses (270 << 1) / 3 =
                    // 180.
                    int height = view.getHeight();
                    int top = view.getTop();
                    if (position == 0) {
                        height -= width90dp;
                        top += width90dp;
                    } else if (position == mPhotos.size() - 1) {
                        height -= (width90dp << 1) / 3;
                    }
                    AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                            view.getWidth(), height, view.getLeft(), top);

                    imageViewCover.setLayoutParams(layoutParams);
                    imageViewCover.setVisibility(View.VISIBLE);

                    // The row is hidden so only the cover is seen moving.
                    view.setVisibility(View.GONE);

                    // Scale to fill the screen width from the row width less 20dp. Example: screen
                    // 1080, row 1080 and width20dp 60 give 1080 / 1020 ≈ 1.059.
                    float scale = screenWidth / ((view.getWidth() - width20dp) * 1.0f);

                    // moveY brings the row's centre to the screen centre, divided by scale.
                    // Example: screen 1920, row 800 tall at top 400, scale 1.059: ((1920 - 800) /
                    // 2 - 400) / 1.059 ≈ 151. For the first row with width90dp 270: ((1920 - 800 +
                    // 270) / 2 - 400 - 270) / 1.059 = (695 - 670) / 1.059 ≈ 24.
                    float moveY;
                    if (position == 0) {
                        moveY = ((((screenHeight - view.getHeight() + width90dp) / 2) - view.getTop()
                                - width90dp) / scale);
                    } else {
                        moveY = ((((screenHeight - view.getHeight()) / 2) - view.getTop()) / scale);
                    }

                    // Translate and scale run together over 700 ms, the scale about the cover's
                    // centre; fillAfter holds the final frame until the end listener clears it.
                    set.addAnimation(new TranslateAnimation(0, 0, 0, moveY));

                    set.addAnimation(new ScaleAnimation(1, scale, 1, scale, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f));
                    set.setDuration(700);
                    set.setFillEnabled(true);
                    set.setFillAfter(true);

                    imageViewCover.startAnimation(set);

                    // The pager layer fades in while the menu bar fades out.
                    largeLayout.startAnimation(fadeIn);

                    menuBar.startAnimation(fadeOut);
                    super.onPostExecute(result);
                }
            }

        };
        task.execute(url);
    }

    /**
     * 点击事件
     */
    public void doAlbumClickHorizontal(View view, final int position) {

        // 更改状态
        state = IN_VIEWPAGER;

        // Landscape form of doAlbumClick: the image is sized to the screen height, the cover
        // starts exactly on the row, and the zoom sums depend on whether the loaded bitmap is
        // wider than tall.
        listviewSelectedPosition = position;

        // 停止视频播放
        horizontalGalleryAdapter.stopVideo();

        MobclickAgent.onEvent(this, "elvevia_into_single");

        final ImageView view1 = (ImageView) view.findViewById(R.id.imageView);
        final Photo photo = mPhotos.get(position);
        String url;
        if (photo.isMp4()) {
            url = ImageUtils.getCoverUrl(photo);
        } else {
            url = ImageUtils.getPhotoUrl(photo, screenHeight);
        }
        // This task is built without a position; the animation listeners use the final position
        // parameter instead.
        ImageAsyncTask task = new ImageAsyncTask(this, imageViewCover, photo.getAlbumId()) {
            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {

                    AnimationSet set = new AnimationSet(true);
                    set.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            viewpager.setVisibility(View.GONE);
                            currPPTImgIndex = position;
                            viewpager.setCurrentItem(position, false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.setVisibility(View.VISIBLE);
                            imageViewCover.clearAnimation();
                            largeLayout.clearAnimation();
                            imageViewCover.setVisibility(View.INVISIBLE);
                            viewpager.setVisibility(View.VISIBLE);
                            // 播放mp4视频
                            if (photo.isMp4()) {
                                imagesPagerAdapter.play(position);
                            }
                        }
                    });

                    AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                            view.getWidth(), view.getHeight(), view.getLeft(), view.getTop());

                    imageViewCover.setLayoutParams(layoutParams);
                    imageViewCover.setVisibility(View.VISIBLE);

                    view.setVisibility(View.GONE);

                    // For a wide bitmap both inner branches compute the same: scale is the smaller
                    // of screen height over the row's photo height and screen width over row
                    // width, and moveX centres the scaled row. Example: screen 1920 × 1080, row
                    // 400 wide at left 600, photo 1600 × 1200: photo height at row width is 1200 *
                    // 400 / 1600 = 300, so scaleHeight 3.6, scaleWidth 4.8, scale 3.6, paddingLeft
                    // (1920 - 1440) / 2 = 240 and moveX (400 * 2.6 / 2 - 600 + 240) / 3.6 ≈ 44.
                    if (result.getWidth() > result.getHeight()) {
                        if (!photo.isMp4()) {
                            float scaleHeight = screenHeight
                                    / ((photo.getHeight() * view.getWidth() / photo.getWidth()) * 1.0f);
                            float scaleWidth = screenWidth / (view.getWidth() * 1.0f);

                            float scale = scaleHeight > scaleWidth ? scaleWidth : scaleHeight;

                            int paddingLeft = (int) ((screenWidth - view.getWidth() * scale) / 2.0f);

                            int moveX = (int) ((view.getWidth() * (scale - 1) / 2 - view
                                    .getLeft() + paddingLeft) / scale);

                            set.addAnimation(new TranslateAnimation(0, moveX, 0, 0));
                            set.addAnimation(new ScaleAnimation(scale, scale, scale, scale,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                                    0.5f));
                            set.setDuration(500);
                            set.setFillEnabled(false);
                        } else {

                            float scaleHeight = screenHeight
                                    / ((photo.getHeight() * view.getWidth() / photo.getWidth()) * 1.0f);
                            float scaleWidth = screenWidth / (view.getWidth() * 1.0f);

                            float scale = scaleHeight > scaleWidth ? scaleWidth : scaleHeight;

                            int paddingLeft = (int) ((screenWidth - view.getWidth() * scale) / 2.0f);

                            int moveX = (int) ((view.getWidth() * (scale - 1) / 2 - view
                                    .getLeft() + paddingLeft) / scale);

                            set.addAnimation(new TranslateAnimation(0, moveX, 0, 0));
                            set.addAnimation(new ScaleAnimation(scale, scale, scale, scale,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                                    0.5f));
                            set.setDuration(500);
                            set.setFillEnabled(false);
                        }
                    } else {

                        // For a tall bitmap the scale starts at bitmap height times width over row
                        // width, over row height, and ends at screenWidth over row width; that
                        // division is on ints before the float multiply, so 1920 / 400 gives 4.
                        // The move centres the row horizontally and shifts it up by the strip's
                        // left offset over the start scale.
                        float scale = (float) (result.getHeight() * result.getWidth() / view.getWidth())
                                / (float) view.getHeight() * 1.0f;
                        float afterScale = screenWidth / view.getWidth() * 1.0f;

                        float f = scale / afterScale;

                        float moveX = (screenWidth - view.getWidth()) / 2 - view.getLeft();
                        set.addAnimation(new TranslateAnimation(0, moveX, 0, -horizontalListView
                                .getLeft() / scale));
                        set.addAnimation(new ScaleAnimation(scale, afterScale, scale, afterScale,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                        set.setDuration(700);
                        set.setFillEnabled(false);
                        set.setFillAfter(true);

                    }

                    imageViewCover.startAnimation(set);

                    largeLayout.startAnimation(fadeIn);

                    menuBarHorizontal.startAnimation(fadeOut);
                    super.onPostExecute(result);
                }
            }

        };
        task.execute(url);
    }

    /**
     * Shop of the current album, taken from the application object.
     */
    private Shop getShop() {
        return MyApplication.mAlbumApplication.getShop();
    }

    /**
     * Wires the drop-down menu: its open callback swaps the more-button icon to match the open
     * state, and its afterScroll callback stops list video. The cover behind the menu gets a
     * background alpha of 230 of 255.
     */
    private void initMenu() {

        final ImageView more_button_img = (ImageView) findViewById(R.id.more_button_img);
        conteLayout = (LinearLayout) findViewById(R.id.content_layout);

        menuBar = (DropDownMenuParentLayout) findViewById(R.id.parent);
        menuBar.setMenuEventListerner(new DropDownMenuParentLayout.MenuEventListerner() {

            @Override
            public void onOpen() {

                // 展开
                if (menuBar.isOpen()) {
                    more_button_img.setImageResource(R.drawable.close_more_button);
                } else {
                    more_button_img.setImageResource(R.drawable.more_button);
                }
            }

            @Override
            public void afterScroll() {
                // 停止视频播放
                if (galleryAdapter.setPlayingPosition(-1))
                    galleryAdapter.notifyDataSetChanged();
            }
        });
        // 覆盖
        menuCover = (LinearLayout) findViewById(R.id.menu_cover_background);
        menuCover.findViewById(R.id.menu_cover_background).getBackground().setAlpha(230);
    }

    private void initHorizontalMenu() {
    }

    /**
     * Decodes R.drawable.first and scales it to screenWidth keeping its aspect: a 720 × 1280 image
     * at 1080 wide becomes 1080 × 1920, the height being 1280 * 1080 / 720.
     */
    private void updateView(int screenWidth) {
        Bitmap bmpBlurred = BitmapFactory.decodeResource(getResources(), R.drawable.first);
        bmpBlurred = Bitmap.createScaledBitmap(
                bmpBlurred,
                screenWidth,
                (int) ((float) bmpBlurred.getHeight() * screenWidth / bmpBlurred
                        .getWidth()), false);
    }

    /**
     * Wires the portrait header: tapping the header or the more button toggles the drop-down menu,
     * the description shows the photo count, the title comes from getCust and the avatar is
     * loaded. The photo download listener calls it again so the count is current.
     */
    private void initHeader() {

        headerLayout = (LinearLayout) findViewById(R.id.head_layout);
        headerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 关闭菜单
                if (menuBar.isOpen()) {
                    closeMenu();
                } else {
                    showMenu();
                }
            }
        });

        // 设置内容信息
        mHeaderDesc = (TextView) findViewById(R.id.app_desc);
        // header_desc is a format string that takes the photo count as its argument.
        String headerDescString = getResources().getString(R.string.header_desc);
        String stringResult = String.format(headerDescString, mPhotos.size());
        mHeaderDesc.setText(stringResult);

        TextView headerName = (TextView) findViewById(R.id.app_name);
        headerName.setText(getCust());

        // 加载头像
        avatar = (ImageView) findViewById(R.id.customer_avatar);
        moreButton = (LinearLayout) findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (menuBar.isOpen()) {
                    closeMenu();
                } else {
                    showMenu();
                }
            }
        });
        loadingIcon();
    }

    /**
     * Landscape header; the same steps as initHeader, but the toggles test menuBarHorizontal.
     */
    private void initHorizontalHeader() {

        headerLayout = (LinearLayout) findViewById(R.id.head_layout);
        headerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 关闭菜单
                if (menuBarHorizontal.isOpen()) {
                    closeMenu();
                } else {
                    showMenu();
                }
            }
        });

        // 设置内容信息
        TextView headerDesc = (TextView) findViewById(R.id.app_desc);
        String headerDescString = getResources().getString(R.string.header_desc);
        String stringResult = String.format(headerDescString, mPhotos.size());
        headerDesc.setText(stringResult);

        TextView headerName = (TextView) findViewById(R.id.app_name);
        headerName.setText(getCust());

        // 加载头像
        avatar = (ImageView) findViewById(R.id.customer_avatar);
        moreButton = (LinearLayout) findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (menuBarHorizontal.isOpen()) {
                    closeMenu();
                } else {
                    showMenu();
                }
            }
        });
        loadingIcon();
    }

    /**
     * Title for the header: an album made in the app uses its own name; otherwise it depends on
     * the customer type, with "baby" giving the baby name, "wedding" giving both names joined by "
     * & ", and any other type the customer name. The type must not be null, since equals is called
     * on it.
     */
    private String getCust() {
        String name;
        if (MyApplication.mAlbumApplication.getAlbum().isFromApp()) {
            name = MyApplication.mAlbumApplication.getAlbum().getName();
        } else {
            String type = MyApplication.mAlbumApplication.getCustomer().getType();
            if (type.equals("baby")) {
                name = MyApplication.mAlbumApplication.getCustomer().getBabyName();
            } else if (type.equals("wedding")) {
                name = MyApplication.mAlbumApplication.getCustomer().getBoyName() + " & "
                        + MyApplication.mAlbumApplication.getCustomer().getGirlName();
            } else {
                name = MyApplication.mAlbumApplication.getCustomer().getName();
            }
        }
        return name;
    }

    /**
     * Decodes the launcher icon as a bitmap.
     */
    private Bitmap getAvatar() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
    }

    /**
     * Opens whichever menu belongs to the current orientation; closeMenu mirrors it.
     */
    final void showMenu() {
        if (isHorizontal()) {
            menuBarHorizontal.setOpen();
        } else {
            menuBar.setOpen();
        }
    }

    final void closeMenu() {
        if (isHorizontal()) {
            menuBarHorizontal.setClose();
        } else {
            menuBar.setClose();
        }
    }

    /**
     * Any orientation other than portrait, including an undefined one, counts as horizontal.
     */
    private boolean isHorizontal() {
        boolean ishorizontal = false;
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            ishorizontal = true;
        } else {
            ishorizontal = false;

        }
        return ishorizontal;
    }

    /**
     * Pauses list video while the screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (galleryAdapter != null)
            galleryAdapter.pauseVideo();
    }

    /**
     * Tears down the music, detaches both lists from their adapters and recycles all bitmaps held
     * by ImageManager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseMediaPlayer();

        if (albumListView != null) {
            albumListView.setAdapter(null);
            albumListView = null;
        }
        if (horizontalListView != null) {
            horizontalListView.setAdapter(null);
            horizontalListView = null;
        }

        ImageManager.getInstance().recyleAll();
    }

    /**
     * Calling setOpen again re-applies an open menu after the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (menuBar != null && menuBar.isOpen()) {
            menuBar.setOpen();
        }
    }

    /**
     * Keeps the shake listener and wake lock registered once per PPT session, since startPPT is
     * also re-entered from a shake.
     */
    private boolean isRegisterSensor = false;

    /**
     * Enters PPT mode. If the layer is not yet shown and the pager is hidden, it starts at photo 0
     * with a 300 ms slide up from the bottom and begins the timer when the slide ends; with the
     * pager shown it starts at the pager's current page at once. If the layer is already shown, as
     * after a shake, it just restarts the timer.
     */
    private void startPPT() {

        inPPT = true;

        // Refreshed here so photos delivered after onCreate are counted.
        count = mPhotos.size();
        if (isHorizontal()) {
            horizontalGalleryAdapter.pauseVideo();
        } else {
            galleryAdapter.pauseVideo();
        }

        // First entry only: create the shake listener once, start it and take the wake lock;
        // stopPPT undoes both.
        if (!isRegisterSensor) {
            isRegisterSensor = true;
            if (mShakeListener == null) {

                mShakeListener = new ShakeListener(this);
                mShakeListener.setOnShakeListener(new Shake());
            }
            mShakeListener.start();

            wakeLock.acquire();
        }
        isPPT = true;
        if (imagesChangeLayout.getVisibility() != View.VISIBLE) {
            imagesChangeLayout.setVisibility(View.VISIBLE);

            if (viewpager.getVisibility() != View.VISIBLE) {
                currPPTImgIndex = 0;
                setImageView(currPPTImgIndex, currAnimImage);

                // Starts a full screen height below and slides into place.
                TranslateAnimation transAnimation = new TranslateAnimation(0, 0, screenHeight, 0);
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
                imagesChangeLayout.startAnimation(transAnimation);
                return;
            } else {
                currPPTImgIndex = viewpager.getCurrentItem();
                setImageView(currPPTImgIndex, currAnimImage);
            }
        }
        startPlay();

    }

    /**
     * Shows a cached photo: the cache key comes from getImageUrlNoHost and the album id, and the
     * file is decoded as RGB_565, two bytes per pixel, half the memory of ARGB_8888. A missing or
     * unreadable file decodes to null, which clears the view; with no photos at all the view is
     * left as it was.
     */
    private void setImageView(int position, ImageView imageView) {
        String imageUrlNoHost = getImageUrlNoHost(position);
        if (!TextUtils.isEmpty(imageUrlNoHost)) {
            Photo photo = mPhotos.get(position);
            File f = application.getHttpClient().getCacher()
                    .getFile(imageUrlNoHost, photo.getAlbumId());
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Starts the music if it is not playing, replaces any running timer and schedules a tick 100
     * ms from now and then every 4000 ms. Each tick works out the next cached photo on the timer
     * thread, waits 200 ms, then posts the animation step to the UI thread through the PPT layer.
     */
    private void startPlay() {

        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Resolves a missing current index to the first cached photo.
                if (currPPTImgIndex == -1) {
                    currPPTImgIndex = getExistsBitmap(currPPTImgIndex);
                }
                // The next index wraps at count: with five photos, 4 becomes 0, then
                // getExistsBitmap moves it forward to the first cached photo from there.
                nextPPTImgIndex = currPPTImgIndex + 1;

                if (nextPPTImgIndex >= count) {
                    nextPPTImgIndex = 0;
                }

                nextPPTImgIndex = getExistsBitmap(nextPPTImgIndex);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }

                // View changes must happen on the UI thread, hence the post.
                imagesChangeLayout.post(new Runnable() {

                    @Override
                    public void run() {

                        // With no current photo, PPT mode stops; otherwise the pair at
                        // currAnimIndex runs from current to next.
                        if (currPPTImgIndex == -1) {
                            stopPPT();
                            flag = false;
                        } else {
                            HashMap<String, Object> map = animList.get(currAnimIndex);
                            startAnim(currPPTImgIndex, nextPPTImgIndex,
                                    (Animation) map.get(currAnim), (Animation) map.get(nextAnim));
                        }

                    }
                });
            }
        }, 100, 4000);
    }

    /**
     * Leaving the screen stops PPT mode, so the timer, music and wake lock do not keep running in
     * the background.
     */
    @Override
    protected void onStop() {
        super.onStop();

        stopPPT();
    }

    /**
     * Leaves PPT mode; each step checks its own state, so it can run when PPT mode is off, as from
     * onStop. In the pager it jumps to the last PPT photo, then cancels the timer, hides the layer
     * and clears both images and their animations.
     */
    final void stopPPT() {

        inPPT = false;

        // Undoes what startPPT did on first entry: shake listener, wake lock and music, which is
        // paused rather than released so startPlay can resume it.
        if (isRegisterSensor) {
            isRegisterSensor = false;
            mShakeListener.stop();
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            isPPT = false;
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }

        // When PPT mode ran over the pager, the pager lands on the photo PPT mode last showed.
        if (state == IN_VIEWPAGER) {
            if (viewpager != null) {
                viewpager.setCurrentItem(currPPTImgIndex, false);
            }
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (imagesChangeLayout != null) {
            imagesChangeLayout.setVisibility(View.GONE);
        }
        if (currAnimImage != null) {
            currAnimImage.setImageBitmap(null);
        }
        if (nextAnimImage != null) {
            nextAnimImage.setImageBitmap(null);
        }
        if (currAnimImage != null) {
            currAnimImage.clearAnimation();
        }
        if (nextAnimImage != null) {
            nextAnimImage.clearAnimation();
        }
    }

    /**
     * Returns the first index from startPos, wrapping past the end, whose PHOTO_MAX_WIDTH image
     * file is in the HTTP cache, checking at most count photos; a negative start is treated as 0
     * and no hit gives 0. Example: count 5, start 3, only photo 1 cached: it checks 3, 4, 0, 1 and
     * returns 1.
     */
    private int getExistsBitmap(int startPos) {
        int currIndex = startPos < 0 ? 0 : startPos;
        for (int i = 0; i < count; i++) {
            if (currIndex >= count) {
                currIndex = 0;
            }

            Photo photo = mPhotos.get(currIndex);

            // The cache is keyed by the URL path without the host, plus the album id.
            String imageUrl = ImageUtils.getPhotoUrl(photo, Constants.PHOTO_MAX_WIDTH);
            File f = application.getHttpClient().getCacher()
                    .getFile(new HttpGet(imageUrl).getURI().getPath(), photo.getAlbumId());

            if (f != null && f.exists()) {
                return currIndex;
            }

            currIndex++;
        }
        return 0;
    }

    /**
     * Cache path for a photo without the host: a position past the end wraps to 0, a video gives
     * its path plus "/cover", and a photo gives its path plus "/" and the smaller of its width and
     * PHOTO_MAX_WIDTH; an empty list gives null. Example: an 800 px wide photo below the maximum
     * gives path + "/800".
     */
    private String getImageUrlNoHost(final int pos) {
        int width = Constants.PHOTO_MAX_WIDTH;
        String s;
        if (mPhotos.isEmpty()) {
            s = null;
        } else {
            int i = pos;
            if (i >= mPhotos.size()) {
                i = 0;
            }
            Photo photo = mPhotos.get(i);
            if (photo.isMp4()) {
                s = photo.getPath() + "/cover";
            } else {
                if (photo.getWidth() < Constants.PHOTO_MAX_WIDTH) {
                    width = photo.getWidth();
                }
                s = photo.getPath() + "/" + width;
            }
        }
        return s;
    }

    /**
     * One PPT step: both animations keep their end frame, both images are loaded from the cache,
     * the pair is started and the current index moves to the next so the following tick continues
     * from it.
     */
    final void startAnim(final int currPos, final int nextPos, Animation animCurr,
                         final Animation animNext) {

        animCurr.setFillAfter(true);
        animNext.setFillAfter(true);

        isCurrAnimImage = false;
        isNextAnimImage = false;

        setImageView(currPos, currAnimImage);
        currAnimImage.setVisibility(View.VISIBLE);
        setImageView(nextPos, nextAnimImage);
        start(animCurr, animNext);
        currPPTImgIndex = nextPPTImgIndex;
    }

    /**
     * Starts one animation pair. A rotation pair runs in sequence: the next image stays hidden
     * until the current one's turn ends. Any other pair runs both at once.
     */
    private void start(final Animation animCurr, final Animation animNext) {

        // Re-arms the shake handler for this step.
        flag = false;

        // tag_first true lets the rotation end listener start the next image; Shake sets it false
        // to drop that follow-up.
        nextAnimImage.setTag(R.id.tag_first, true);

        currAnimImage.setVisibility(View.VISIBLE);
        currAnimImage.startAnimation(animCurr);
        // tag_second keeps the running animation so Shake can cancel it.
        currAnimImage.setTag(R.id.tag_second, animCurr);

        if (animCurr instanceof Rotate3dAnimation) {
            animCurr.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // 判断是否执行了shake方法
                    boolean excute = Boolean.parseBoolean(nextAnimImage.getTag(R.id.tag_first) == null ? "true"
                            : nextAnimImage.getTag(R.id.tag_first).toString());

                    // A missing tag counts as true.
                    if (excute) {
                        nextAnimImage.setVisibility(View.VISIBLE);
                        nextAnimImage.startAnimation(animNext);
                        nextAnimImage.setTag(R.id.tag_second, animNext);
                    }
                }
            });
            nextAnimImage.clearAnimation();
            nextAnimImage.setVisibility(View.GONE);

        } else {
            nextAnimImage.clearAnimation();
            nextAnimImage.setVisibility(View.VISIBLE);
            nextAnimImage.startAnimation(animNext);
            nextAnimImage.setTag(R.id.tag_second, animNext);
        }
    }

    /**
     * Shake handler for PPT mode. Once per step it moves to the next animation pair, going from
     * the last, index 3, back to 0, cancels the current image's animation, drops any pending
     * rotation follow-up, shows the next image, restarts PPT mode through startPPT and vibrates
     * for 100 ms.
     */
    class Shake implements ShakeListener.OnShakeListener {

        @Override
        public void onShake() {
            // flag blocks further shakes until start() clears it for the next step.
            if (flag == false) {
                flag = true;
                // 如果摇动，就重新播放另一个动画
                currAnimIndex++;

                if (currAnimIndex >= animList.size()) {
                    currAnimIndex = 0;
                }
                currAnimImage.clearAnimation();
                currAnimImage.setVisibility(View.GONE);
                Animation anim = (Animation) currAnimImage.getTag(R.id.tag_second);
                if (anim != null) {
                    anim.cancel();
                }

                nextAnimImage.setTag(R.id.tag_first, false);

                nextAnimImage.clearAnimation();
                nextAnimImage.setVisibility(View.VISIBLE);
                // With the layer already visible, startPPT goes straight to startPlay, which
                // replaces the timer.
                startPPT();

                FunctionUtil.vibrate(GallayActivity.this, 100l);
            }
        }
    }

    /**
     * Pager position last selected, updated on each page change.
     */
    private int viewpagerCurrPosition = 0;// viewpager当前位置

    /**
     * Read by horizontalViewPagerToListhandler to choose the strip's first child and a width-based
     * move.
     */
    private boolean isSetSelection = false;

    /**
     * Slides the cover sideways back onto the strip. With isSetSelection, child 0 is used and toX
     * centres the photo's width at strip height. A 1600 × 1200 photo in a 600 px tall strip is 800
     * wide, so on a 1920 px strip toX = (800 - 1920) / 2 = -560.
     */
    final Handler horizontalViewPagerToListhandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(final Message msg) {

            // The strip fades in over 500 ms and is disabled until the cover's move ends.
            Animation menuItemIndicatorOut = AnimationUtils.loadAnimation(application,
                    android.R.anim.fade_in);

            menuItemIndicatorOut.setDuration(500);
            viewpager.setVisibility(View.GONE);
            imageViewCover.setEnabled(false);
            horizontalListView.setEnabled(false);
            horizontalListView.startAnimation(menuItemIndicatorOut);

            int middlePosition;
            // middlePosition is the 1-based child index of the shown photo: with first child tag
            // 10 and position 12 it is 3, so child 2.
            if (msg.arg1 == horizontalListView.getFirstVisiblePosition() || isSetSelection) {
                middlePosition = 1;

            } else {
                int firstPosition = (Integer) horizontalListView.getChildAt(0).getTag(
                        R.id.tag_position);
                middlePosition = msg.arg1 - firstPosition + 1;
            }

            final View selectedView = horizontalListView.getChildAt(middlePosition - 1);
            if (isSetSelection) {
                horizontalListView.getChildAt(0).setVisibility(View.INVISIBLE);
            } else {
                selectedView.setVisibility(View.INVISIBLE);
            }

            AnimationSet set = new AnimationSet(true);
            set.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    largeLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isListView = true;
                    horizontalListView.setEnabled(true);
                    if (isSetSelection) {
                        horizontalListView.getChildAt(0).setVisibility(View.VISIBLE);
                    } else {
                        selectedView.setVisibility(View.VISIBLE);
                    }
                    selectedView.setVisibility(View.VISIBLE);
                    imageViewCover.clearAnimation();
                    imageViewCover.setVisibility(View.INVISIBLE);
                }
            });

            int toX;
            // Without isSetSelection, toX centres the selected child: a child 400 wide at left 900
            // in a 1920 strip gives (400 - 1920) / 2 + 900 = 140.
            if (isSetSelection) {
                Photo photo = mPhotos.get(msg.arg1);
                int photoWidth = photo.getWidth();
                int photoHeight = photo.getHeight();
                int height = horizontalListView.getHeight();


                int width = photoWidth * height / photoHeight;

				toX = (width - horizontalListView.getWidth()) / 2;

            } else {
                toX = (selectedView.getWidth() - horizontalListView.getWidth()) / 2
                        + selectedView.getLeft();

            }

            // A 1000 ms slide with fill disabled, so the cover returns to its laid-out place when
            // it ends.
            set.addAnimation(new TranslateAnimation(0, toX, 0, 0));
            set.setDuration(1000);
            set.setFillEnabled(false);

            imageViewCover.startAnimation(set);

            return false;
        }

    });

    /**
     * Shrinks the cover from the pager back onto a list row. It hides the pager, disables the list
     * until the animation ends and finds the row's child; when the cover holds a bitmap it builds
     * a scale and fade set, adding a translation only for the first or last row whose child was
     * found. At the end the row is shown, the list enabled and the cover hidden.
     */
    final Handler viewPagerToListhandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(final Message msg) {

            viewpager.setVisibility(View.GONE);
            albumListView.setEnabled(false);

            Animation menuItemIndicatorOut = AnimationUtils.loadAnimation(application,
                    android.R.anim.fade_in);

            menuItemIndicatorOut.setDuration(500);

            // Child index from the first child's tag_position: with first tag 4 and position 6 it
            // is child 2; a position equal to the first visible one gives child 0.
            int middlePosition;
            if (msg.arg1 == albumListView.getFirstVisiblePosition()) {
                middlePosition = 1;

            } else {
                int firstPosition = (Integer) albumListView.getChildAt(0).getTag(
                        R.id.tag_position);
                middlePosition = msg.arg1 - firstPosition + 1;
            }
            final View selectedView = albumListView.getChildAt(middlePosition - 1);

            AnimationSet set = new AnimationSet(true);

            set.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    largeLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isListView = true;
                    if (selectedView != null) {

                        selectedView.setVisibility(View.VISIBLE);
                    }
                    albumListView.setEnabled(true);
                    imageViewCover.setVisibility(View.INVISIBLE);
                }
            });

            Photo photo = mPhotos.get(msg.arg1);
            BitmapDrawable b = (BitmapDrawable) imageViewCover.getDrawable();
            if (b != null) {

                int width = b.getBitmap().getWidth();
                int height = b.getBitmap().getHeight();

                float scale = 1;

                int selectViewWidth = 0;
                int selectViewHeigth = 0;
                boolean isMove = true;

                // No child found: the size sums use 360dp for both sides and no move is added.
                if(selectedView==null){
                    isMove = false;
                    selectViewWidth = ComUtil.convertDip2Px(GallayActivity.this, 360);
                    selectViewHeigth = ComUtil.convertDip2Px(GallayActivity.this, 360);
                }else{
                    selectViewWidth = selectedView.getWidth();
                    selectViewHeigth = selectedView.getHeight();
                }

                // Middle rows are scrolled to an offset of half the free width, so no move is
                // added. Example: screen 1080 and row 900 wide give (1080 - 900) / 2 = 90 px from
                // the top.
                if (msg.arg1 != 0 && msg.arg1 != mPhotos.size() - 1) {
                    int paddingPx = (screenWidth - selectViewWidth) / 2;
                    isMove = false;
                    albumListView.setVisibility(View.INVISIBLE);
                    albumListView.setSelectionFromTop(msg.arg1, paddingPx);
                    albumListView.setVisibility(View.VISIBLE);
                }

                // Wide bitmap: scale is screen height over row height, so 1920 / 800 gives 2.4.
                // The video and photo branches build the same set.
                scale = (float) ((float) screenHeight / (float) selectViewHeigth * (double) 1);

                if (width > height) {
                    if (photo.isMp4()) {
                        imageViewCover.setVisibility(View.GONE);
                        if (isMove) {
                            set.addAnimation(new TranslateAnimation(0, (float)albumListView.getLeft() / scale, 0,
                                    ((float) selectedView.getTop() - (float)imageViewCover.getTop()) / scale + width20dp));
                        }
                        set.addAnimation(new ScaleAnimation(1, scale, 1, scale,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                        set.addAnimation(fadeOut);
                        set.setDuration(500);

                        imageViewCover.setVisibility(View.VISIBLE);
                        imageViewCover.startAnimation(set);
                    } else {
                        imageViewCover.setVisibility(View.GONE);
                        if (isMove) {
                            set.addAnimation(new TranslateAnimation(0, (float)albumListView.getLeft() / scale, 0,
                                    ((float) selectedView.getTop() - (float)imageViewCover.getTop()) / scale + width20dp));
                        }
                        set.addAnimation(new ScaleAnimation(1, scale, 1, scale,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                        set.addAnimation(fadeOut);
                        set.setDuration(500);
                        imageViewCover.setVisibility(View.VISIBLE);
                        imageViewCover.startAnimation(set);
                    }
                } else {

                	// Tall bitmap: scale is photo height times row width over screen height times
                	// photo width. Example: photo 1200 × 1600, row 1080 wide, screen 1920: 1600 *
                	// 1080 / (1920 * 1200) = 0.75. The move is 4dp higher than in the wide case.
                	scale = (float) ((float) photo.getHeight() * selectViewWidth / ((float) screenHeight * (float) photo.getWidth()));

                	if (isMove) {
                		set.addAnimation(new TranslateAnimation(0, (float)albumListView.getLeft() / scale, 0,
                			((float) selectedView.getTop() - (float)imageViewCover.getTop()) / scale + width20dp - ComUtil.convertDip2Px(GallayActivity.this, 4)));
                	}
                    set.addAnimation(new ScaleAnimation(1, scale, 1, scale,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                    set.addAnimation(fadeOut);
                    set.setDuration(500);
                    imageViewCover.startAnimation(set);
                }
                set.setFillEnabled(false);
            }

            return false;
        }

    });

    /**
     * Landscape form of viewPagerToListhandler. The child index is the position minus
     * getFirstVisiblePosition, 0-based, so position 6 with first visible 4 gives child 2; the end
     * listener also hides largeLayout again.
     */
    final Handler viewPagerToListhandlerHorizontal = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(final Message msg) {

            viewpager.setVisibility(View.GONE);
            horizontalListView.setEnabled(false);

            Animation menuItemIndicatorOut = AnimationUtils.loadAnimation(application,
                    android.R.anim.fade_in);

            menuItemIndicatorOut.setDuration(500);

            int middlePosition;
            if (msg.arg1 == horizontalListView.getFirstVisiblePosition()) {
                middlePosition = 0;

            } else {

                middlePosition = msg.arg1 - horizontalListView.getFirstVisiblePosition();
            }
            final View selectedView = horizontalListView.getChildAt(middlePosition);


            AnimationSet set = new AnimationSet(true);

            set.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    largeLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isListView = true;
                    if (selectedView != null) {
                        selectedView.setVisibility(View.VISIBLE);
                    }
                    horizontalListView.setEnabled(true);
                    imageViewCover.setVisibility(View.INVISIBLE);
                    largeLayout.setVisibility(View.GONE);
                }
            });

            Photo photo = mPhotos.get(msg.arg1);
            BitmapDrawable b = (BitmapDrawable) imageViewCover.getDrawable();
            if (b != null) {

                int width = b.getBitmap().getWidth();
                int height = b.getBitmap().getHeight();

                float scale = 1;

                int selectViewWidth = 0;
                int selectViewHeigth = 0;
                boolean isMove = true;

                // 未找到对应的子项时使用默认尺寸且不做位移
                if (selectedView == null) {
                    isMove = false;
                    selectViewWidth = ComUtil.convertDip2Px(GallayActivity.this, 360);
                    selectViewHeigth = ComUtil.convertDip2Px(GallayActivity.this, 360);
                } else {
                    selectViewWidth = selectedView.getWidth();
                    selectViewHeigth = selectedView.getHeight();
                }

                if (msg.arg1 != 0 && msg.arg1 != mPhotos.size() - 1) {
                    int paddingPx = (screenWidth - selectViewWidth) / 2;
                    isMove = false;
                    horizontalListView.setVisibility(View.INVISIBLE);
                    horizontalListView.setSelectionFromTop(msg.arg1, paddingPx);
                    horizontalListView.setVisibility(View.VISIBLE);
                }

                // screenHeight / selectViewHeigth is integer division before the widening, so 1080
                // / 300 gives 3.0; the moves below add fixed 20 and 16 px rather than dp.
                scale = (float) (screenHeight / selectViewHeigth * 1.0);

                if (width > height) {
                    if (photo.isMp4()) {
                        imageViewCover.setVisibility(View.GONE);
                        if (isMove) {
                            set.addAnimation(new TranslateAnimation(0, horizontalListView.getLeft() / scale, 0,
                                    (selectedView.getTop() - imageViewCover.getTop()) / scale + 20.0f));
                        }
                        set.addAnimation(new ScaleAnimation(1, scale, 1, scale,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                        set.addAnimation(fadeOut);
                        set.setDuration(500);

                        imageViewCover.setVisibility(View.VISIBLE);
                        imageViewCover.startAnimation(set);
                    } else {
                        imageViewCover.setVisibility(View.GONE);
                        if (isMove) {
                            set.addAnimation(new TranslateAnimation(0, horizontalListView.getLeft() / scale, 0,
                                    (selectedView.getTop() - imageViewCover.getTop()) / scale + 20.0f));
                        }
                        set.addAnimation(new ScaleAnimation(1, scale, 1, scale,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                        set.addAnimation(fadeOut);
                        set.setDuration(500);
                        imageViewCover.setVisibility(View.VISIBLE);
                        imageViewCover.startAnimation(set);
                    }
                } else {

                    // Tall bitmap scale, the same formula as in the portrait handler.
                    scale = photo.getHeight() * selectViewWidth / ((float) screenHeight * photo.getWidth());
                    if (isMove) {
                        set.addAnimation(new TranslateAnimation(0, horizontalListView.getLeft() / scale, 0,
                                (selectedView.getTop() - imageViewCover.getTop()) / scale + 16.0f));
                    }
                    set.addAnimation(new ScaleAnimation(1, scale, 1, scale,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                    set.addAnimation(fadeOut);
                    set.setDuration(500);
                    imageViewCover.startAnimation(set);
                }

                set.setFillEnabled(false);
            }

            return false;
        }

    });

    /**
     * Fills the landscape strip menu with six fixed entries in order: shop, coupons, feedback,
     * about, QR code and customer. SimpleAdapter binds each map's icon and name; tapping a
     * non-null entry logs the elvevia_tap_shop event and opens the entry's className activity.
     */
    private void initHorizontalListMenu() {

        horizontalListViewMenu = (HorizontalListView) findViewById(R.id.horizontal_listView_menu);
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        Map<String, Object> shopItem = new HashMap<String, Object>();

        shopItem.put("icon", R.drawable.icon_shop);
        shopItem.put("name", getShop().getName());

        shopItem.put("className", ShopWebActivity.class);
        shopItem.put("event", "tap_shop");

        data.add(shopItem);
        Map<String, Object> couponItem = new HashMap<String, Object>();
        couponItem.put("icon", R.drawable.icon_membership_card);
        couponItem.put("extra", R.drawable.coupons_icon);

        couponItem.put("name", getResources().getString(R.string.my_coupon));

        couponItem.put("className", CouponActivity.class);
        couponItem.put("event", "tap_gift");

        data.add(couponItem);
        Map<String, Object> feedbackItem = new HashMap<String, Object>();
        feedbackItem.put("icon", R.drawable.icon_feedback);

        feedbackItem.put("name", getResources().getString(R.string.about_feedback));

        feedbackItem.put("className", FeedBackActivity.class);
        feedbackItem.put("event", "tap_feedback");

        data.add(feedbackItem);
        Map<String, Object> aboutItem = new HashMap<String, Object>();
        aboutItem.put("icon", R.drawable.icon_myvalbum);

        aboutItem.put("name", getResources().getString(R.string.my_elvevia));

        aboutItem.put("className", AboutActivity.class);
        aboutItem.put("event", "tap_gift");

        data.add(aboutItem);
        Map<String, Object> qrcodeItem = new HashMap<String, Object>();
        qrcodeItem.put("icon", R.drawable.icon_qcode);

        qrcodeItem.put("name", getResources().getString(R.string.my_qcode));

        qrcodeItem.put("className", CaptureActivity.class);
        qrcodeItem.put("event", "tap_qcode");

        data.add(qrcodeItem);
        Map<String, Object> customerItem = new HashMap<String, Object>();
        customerItem.put("icon", R.drawable.icon_customer);
        customerItem.put("name", getResources().getString(R.string.my_customer));
        customerItem.put("event", "tap_customer");
        data.add(customerItem);

        horizontalListViewMenu.setAdapter(new SimpleAdapter(this, data,
                R.layout.horizontal_menu_item, new String[]{"icon", "name"}, new int[]{
                R.id.imageView, R.id.textView}));
        horizontalListViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {

                // getItemAtPosition returns the entry map; its className is the activity to open.
                Object className = list.getItemAtPosition(position);
                if (className == null) {
                    return;
                }

                MobclickAgent.onEvent(GallayActivity.this, "elvevia_tap_shop");

                Intent intent = new Intent(list.getContext(),
                        (Class<?>) ((Map<?, ?>) list.getItemAtPosition(position))
                                .get("className"));

                startActivity(intent);

            }
        });
    }

    /**
     * Rebuilds the centre menu entries from the current permission flags, in order shop, QR code,
     * make album, show cover, share and settings. The first call finds the list and wires the
     * adapter and click handler; later calls, such as from the permission listener, only refresh
     * it.
     */
    final void initListMenu() {

        // Cleared first so repeated calls do not duplicate entries.
        if (!mListMenuData.isEmpty()) {
            mListMenuData.clear();
        }

        // 中间菜单
        Map<String, Object> map = new HashMap<String, Object>();

        if (ElveViaPermission.getShopPermission()) {

            map.put("icon", R.drawable.icon_shop);
            map.put("name", getShop().getName());
            map.put("className", ShopDetailActivity.class);
            map.put("event", "tap_shop");
            mListMenuData.add(map);
        }

        if (ElveViaPermission.getQRCodePermission()) {
            map = new HashMap<String, Object>();

            map.put("icon", R.drawable.icon_qcode);
            map.put("name", getResources().getString(R.string.my_qcode));
            map.put("className", CaptureActivity.class);
            map.put("event", "tap_qcode");
            mListMenuData.add(map);
        }

        if (ElveViaPermission.getMakeElveviaPermission()) {

            map = new HashMap<String, Object>();
            map.put("icon", R.drawable.icon_makevalbum);
            map.put("name", getResources().getString(R.string.tomakevalbum));
            map.put("className", StartActivity.class);
            map.put("event", "tap_makevalbum");
            mListMenuData.add(map);
        }

        if (ElveViaPermission.getShowCoverPermission()) {
            map = new HashMap<String, Object>();

            map.put("icon", R.drawable.icon_show_floating);
            map.put("name", "显示封面");
            map.put("className", ShareAlbumActivity.class);
            map.put("event", "tap_show_cover");
            mListMenuData.add(map);
        }

        if (ElveViaPermission.getShareAppPermission()) {
            map = new HashMap<String, Object>();
            map.put("icon", R.drawable.icon_share_album);
            map.put("name", getResources().getString(R.string.send_elvevia));
            map.put("className", ShareAlbumActivity.class);
            map.put("event", "elvevia_tap_share");
            mListMenuData.add(map);
        }

        if (ElveViaPermission.getAboutPermission()) {
            map = new HashMap<String, Object>();
            map.put("icon", R.drawable.icon_setting);
            map.put("name", getResources().getString(R.string.elvevia_setting));
            map.put("className", AboutActivity.class);
            map.put("event", "tap_about");
            mListMenuData.add(map);
        }

        if (listViewMenu == null) {
            listViewMenu = (ListView) findViewById(R.id.top_listView_menu);
            listViewMenu.setAdapter(mListMenuListAdapter);
            listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> list, View view, int position, long id) {

                    // The event string decides the action: show cover starts FloatingService with
                    // onKeyHome set; any other event is logged and opens the entry's className,
                    // with extras or checks first for the share and make entries.
                    final String event = (String) mListMenuData.get(position).get("event");

                    if (event.equals("tap_show_cover")) {
                        FloatingService.onKeyHome = true;
                        Intent intent = new Intent(GallayActivity.this, FloatingService.class);
                        startService(intent);

                    } else {
                        MobclickAgent.onEvent(GallayActivity.this, event);

                        Intent intent = new Intent(list.getContext(),
                                (Class<?>) ((Map<?, ?>) list.getItemAtPosition(position))
                                        .get("className"));
                        if (event.equals("elvevia_tap_share")) {
                            // Share passes the first photo's URL and cached file path; with no
                            // photo yet it passes neither.
                            final String url = mPhotos.isEmpty() ? null : ImageUtils.getPhotoUrl(mPhotos.get(0), Constants.PHOTO_MAX_WIDTH);
                            // With a URL, the extras also carry the absolute path of its cache
                            // file, keyed by URL path and the first photo's album id.
                            if (!TextUtils.isEmpty(url)) {
                                intent.putExtra("photo_url", url);
                                intent.putExtra(
                                        "photo_local_path",
                                        ((MyApplication) getApplicationContext()).getHttpClient()
                                                .getCacher()
                                                .getFile(new HttpGet(url).getURI().getPath(),
                                                        mPhotos.get(0).getAlbumId())
                                                .getAbsolutePath());
                            }
                        } else if (event.equals("tap_makevalbum")) {
                            // A network type of -1 shows a no-network toast and returns before the
                            // activity starts.
                            final int networkType = NetworkUtil
                                    .getInstance(GallayActivity.this)
                                    .getNetworkType();
                            if (networkType == -1) {
                                ToastManager.makeToast(GallayActivity.this,
                                        getString(R.string.network_not_found));
                                return;
                            }
                            // SolmeNex is configured before the activity opens.
                            initBuild();
                        } else if (event.equals("tap_makemovie")) {
                            final int networkType = NetworkUtil
                                    .getInstance(GallayActivity.this)
                                    .getNetworkType();
                            if (networkType == -1) {
                                ToastManager.makeToast(GallayActivity.this,
                                        getString(R.string.network_not_found));
                                return;
                            }
                            initBuild();
                        }
                        startActivity(intent);
                    }

                }
            });
        } else {
            mListMenuListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Entries shared by the centre menu adapter, its click handler and the build permission
     * listener in initBuild; each change is followed by notifyDataSetChanged.
     */
    private List<Map<String, Object>> mListMenuData = new ArrayList<Map<String, Object>>();

    /**
     * Adapter over mListMenuData. getView builds a new TextView on every call, ignoring
     * convertView, with a white background at 210 of 255, the entry name and its icon on the left;
     * an entry with event tap_coupon also gets a trailing coupons icon. Item ids are positions.
     */
    private BaseAdapter mListMenuListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mListMenuData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListMenuData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final HashMap<String, Object> map = (HashMap<String, Object>) mListMenuData
                    .get(position);
            final TextView textview = new TextView(GallayActivity.this);

            textview.setBackgroundColor(Color.WHITE);

            textview.getBackground().setAlpha(210);

            textview.setText(map.get("name").toString());
            textview.setPadding(40, 30, 0, 30);
            textview.setTextSize(18);
            textview.setTextColor(0xff323232);
            textview.setGravity(Gravity.CENTER_VERTICAL);

            if (map.get("event").equals("tap_coupon")) {
                textview.setCompoundDrawablesWithIntrinsicBounds(Integer.parseInt(map.get("icon")
                        .toString()), 0, R.drawable.coupons_icon, 0);
            } else {
                textview.setCompoundDrawablesWithIntrinsicBounds(Integer.parseInt(map.get("icon")
                        .toString()), 0, 0, 0);
            }

            textview.setCompoundDrawablePadding(5);

            return textview;
        }

    };

    /**
     * Hands shop, customer, device and SDK keys to SolmeNex. If it later reports no build
     * permission, the first matching menu entry (album or movie, by isVideo) is removed and the
     * menu refreshed.
     */
    private void initBuild() {
        String shopName = MyApplication.mAlbumApplication.getShop().getName();
        String shopId = MyApplication.mAlbumApplication.getShop().getId();
        SolmeNex.getInstance().setShopName(shopName);
        SolmeNex.getInstance().setShopId(shopId);

        // 设置友盟
        SolmeNex.getInstance().setUmengKey(MyApplication.UMENG_KEY);
        SolmeNex.getInstance().setSourceCustomerId(
                MyApplication.mAlbumApplication.getCustomer().getId());
        SolmeNex.getInstance()
                .setSourceCustomerName(MyApplication.mAlbumApplication.getCustomer().getName());
        // The device id comes from the bind_dev preferences under "short", empty when not stored.
        String shortDev = getSharedPreferences("bind_dev", MODE_PRIVATE).getString(
                "short", "");
        SolmeNex.getInstance().setDeviceId(shortDev);
        SolmeNex.getInstance().setShareSDK(MyApplication.SHARESDK_APPKEY);
        SolmeNex.getInstance().setOnBuildPermissionListener(
                new SolmeNex.OnBuildPermissionListener() {
                    @Override
                    public void onNoBuildPermission(boolean isVideo) {
                        // Only the first entry matching the event for the reported kind is
                        // removed. Example: isVideo false removes the tap_makevalbum entry and
                        // refreshes the list.
                        Map<String, Object> entryToRemove = null;
                        for (Map<String, Object> map : mListMenuData) {
                            if (!isVideo
                                    && map.get("event").toString().equals("tap_makevalbum")) {
                                entryToRemove = map;
                                break;
                            }
                            if (isVideo
                                    && map.get("event").toString().equals("tap_makemovie")) {
                                entryToRemove = map;
                                break;
                            }
                        }
                        if (entryToRemove != null) {
                            mListMenuData.remove(entryToRemove);
                            mListMenuListAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Shows a one-button alert with a fixed message.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("此功能暂未开放");
        builder.setPositiveButton(getResources().getString(R.string.sure), null);
        builder.show();
    }

    /**
     * Shows the launcher icon first, then starts LoadAvatarTask only when a network type other
     * than -1 is reported, so offline the icon stays.
     */
    private void loadingIcon() {
        avatar.setImageResource(R.drawable.ic_launcher);
        if (ZoeUtils.getNetworkType(GallayActivity.this) != -1) {
            new LoadAvatarTask().execute();
        }
    }

    /**
     * Loads the header avatar off the UI thread and puts it in place only when a bitmap comes
     * back.
     */
    private class LoadAvatarTask extends AsyncTask<Map<String, String>, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Map<String, String>... params) {

            // The URL is APP_HOST joined with the avatar path of the app album or of the customer.
            String url;
            if (MyApplication.mAlbumApplication.getAlbum().isFromApp()) {
                url = String.format("%s%s", Constants.APP_HOST,
                        MyApplication.mAlbumApplication.getAlbum().getAvatar());
            } else {
                url = String.format("%s%s", Constants.APP_HOST,
                        MyApplication.mAlbumApplication.getCustomer().getAvatar());
            }

            HttpGet httpGet = new HttpGet(url);
            // The cache file is keyed by the URL path under the "avatars" group.
            File localFile = ((MyApplication) getApplication()).getHttpClient().getCacher()
                    .getFile(httpGet.getURI().getPath(), "avatars");

            FileOutputStream cacheStream = null;
            InputStream is = null;
            Bitmap bitmap = null;

            try {
                // A cached file is decoded and made round; otherwise the file is created, the
                // image downloaded byte by byte into memory, decoded, written to the cache as JPEG
                // at quality 100, then given rounded corners and made round.
                if (localFile.exists()) {
                    // 本地头像处理
                    bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());

                    if (bitmap != null) {
                        bitmap = BitmapUtil.toRoundBitmap(bitmap);
                    }
                } else {
                    // 创建缓存文件
                    localFile.createNewFile();
                    // 下载头像
                    is = ((MyApplication) getApplication()).getHttpClient().execute(httpGet)
                            .getEntity().getContent();
                    // 写入缓存
                    cacheStream = new FileOutputStream(localFile);
                    // 流转字节数组
                    ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

                    int ch;
                    while ((ch = is.read()) != -1) {
                        bytestream.write(ch);
                    }

                    byte imgdata[] = bytestream.toByteArray();
                    bytestream.close();

                    bitmap = BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
                    if (bitmap != null) {
                        // The full decoded bitmap is what gets cached, so a cached copy is made
                        // round again on each load.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, cacheStream);
                        bitmap = BitmapUtil.toRoundBitmap(ImageUtils.createRoundedCorner(
                                bitmap, 50.0f));
                    } else {
                        return null;
                    }
                }
            } catch (IllegalStateException e) {
                // Any failure returns null and leaves the default icon; the finally block closes
                // both streams either way.
                e.printStackTrace();
                return null;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (cacheStream != null) {
                    try {
                        cacheStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                avatar.setImageBitmap(result);
            }
        }
    }

    /**
     * Shake guard: start() sets it false for each PPT step, Shake sets it true, and a PPT tick
     * that finds no current photo sets it false.
     */
    boolean flag = false;

    /**
     * List accessors; both return null after onDestroy.
     */
    public ListView getAlbumListView() {
        return albumListView;
    }

    public HorizontalListView getHorizontalListView() {
        return horizontalListView;
    }

    /**
     * Routes strip taps to doAlbumClickHorizontal.
     */
    class AlbumOnItemClickListerner implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> list, View view, int position, long id) {
            doAlbumClickHorizontal(view, position);
        }
    }

    private HorizontalListView horizontalListViewMenu;

    /**
     * @return 屏幕中是否有MP4
     */
    private boolean checkVideo(int firstVisibleItem, int visibleItemCount) {
        // Returns whether any visible row is a video; with none it stops all list video. The
        // visible positions must lie inside mPhotos.
        boolean hasVideo = false;
        for (int i = 0; i < visibleItemCount; i++) {
            int position = firstVisibleItem + i;
            Photo photo = mPhotos.get(position);
            if (photo.isMp4()) {
                hasVideo = true;
                break;
            }
        }
        if (!hasVideo) {
            // 停止所有video播放
            galleryAdapter.stopVideo();
        }
        return hasVideo;
    }

    /**
     * @return 屏幕中第一个MP4的位置，没有则返回-1
     */
    private int checkHorizontalVideo(int firstVisibleItem, int visibleItemCount) {
        // Returns the first visible video position, skipping positions past the end, or -1; with
        // none it stops strip video. Example: first 4, three children, a video at 6 gives 6.
        boolean hasVideo = false;
        int videoPosition = -1;
        for (int i = 0; i < visibleItemCount; i++) {
            int position = firstVisibleItem + i;
            if (position < mPhotos.size()) {
                Photo photo = mPhotos.get(position);
                if (photo.isMp4()) {
                    hasVideo = true;
                    videoPosition = position;
                    break;
                }
            }
        }
        if (!hasVideo) {
            // 停止所有video播放
            horizontalGalleryAdapter.stopVideo();
        }
        return videoPosition;
    }

    /**
     * When a video is visible, plays the item after the first if it is a video not already
     * playing, otherwise the first video found. Example: first 4 with videos at 4 and 5 and 5
     * already playing gives autoPlay(4).
     */
    private void horizontalAutoPlayVideo(int firstVisibleItem) {
        if (firstVisibleItem < mPhotos.size()) {
            // 判断屏幕中是否有MP4，没有则不循环滚动，直接停止播放
            int videoPosition = checkHorizontalVideo(firstVisibleItem, horizontalListView.getChildCount());
            if (videoPosition != -1) {

                // Reads position firstVisibleItem + 1, so the list must reach past the first
                // visible item.
                Photo secondVideo = mPhotos.get(firstVisibleItem + 1);
                if (secondVideo.isMp4()
                        && horizontalGalleryAdapter.getPlayingPosition() != firstVisibleItem + 1) {
                    horizontalGalleryAdapter.autoPlay(firstVisibleItem + 1);
                } else {
                    horizontalGalleryAdapter.autoPlay(videoPosition);
                }
            }
        }
    }

    /**
     * Picks the row whose video plays once the list settles: the top row if it is a video whose
     * bottom is below twice 90dp, the last row if the list reaches the end, it is a video and its
     * top is above the screen height less twice 90dp, otherwise the row straddling the screen's
     * vertical middle.
     */
    private void autoPlayVideo(int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (firstVisibleItem >= mPhotos.size()) {
            return;
        }

        // 获取第一项
        if (firstVisibleItem == 0) {
            // With width90dp 270, the top row plays only when its bottom is past 540 px.
            View child = albumListView.getChildAt(0);
            if (child == null) {
                return;
            }
            if (mPhotos.get(0).isMp4() && child.getBottom() > width90dp << 1) {
                if (galleryAdapter.setPlayingPosition(0))
                    galleryAdapter.notifyDataSetChanged();
                return;
            }
        }
        // Example: screen 1920 and width90dp 270, the last row plays when its top is above 1380.
        if (firstVisibleItem + visibleItemCount >= mPhotos.size()) {
            int i = mPhotos.size() - 1;
            View child = albumListView.getChildAt(visibleItemCount - 1);
            if (child == null) {
                return;
            }
            if (mPhotos.get(i).isMp4()
                    && child.getTop() < screenHeight - (width90dp << 1)) {
                if (galleryAdapter.setPlayingPosition(i))
                    galleryAdapter.notifyDataSetChanged();
                return;
            }

        }
        // 获取当前的
        View child;
        // Example: screen 1920, middle 960: a row from 700 to 1500 straddles it and becomes the
        // playing position, whether or not it holds a video; the list is refreshed when
        // setPlayingPosition returns true.
        for (int i = 0; i < visibleItemCount; i++) {
            child = albumListView.getChildAt(i);
            if (child == null) {
                return;
            }
            if (child.getBottom() > screenHeight >> 1 && child.getTop() < screenHeight >> 1) {
                if (galleryAdapter.setPlayingPosition(i + firstVisibleItem))
                    galleryAdapter.notifyDataSetChanged();
                return;
            }

        }
    }

}
