/*
 * Lets the user pick a video template from the current album. getPhotoList copies the album's MP4
 * entries into photoList, which both the cover logic and the horizontal TemplateListAdapter read.
 * setCover loads the chosen entry's cover image and replaces the VideoPlayCtr with one for that
 * entry's video. Picking a template in the list calls setCover again. Tapping the cover reveals
 * the video views and starts playback through the current controller. The video views stay hidden
 * after each setCover until the next tap.
 */
package com.elvevia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.imagecache.ImageManager;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.MD5Util;
import com.elvevia.util.VideoPlayCtr;
import com.elvevia.util.ZoeUtils;
import com.elvevia.view.HorizontalListView;

import java.util.ArrayList;

/**
 * Custom模板选择Activity
 */
public class CustomSelectTemplateActivity extends Activity {
    // 模板实例
    private ArrayList<Photo> photoList = new ArrayList<Photo>();
    // 模板横向展示
    private HorizontalListView templateListView;
    // 模板展示Adapter
    private TemplateListAdapter templateListAdapter;
    // 模板封面View
    private ImageView templateCoverImageView;
    //播放按钮
    private ImageView playButton;

    /**
     * Progress bar handed to each VideoPlayCtr.
     */
    private ProgressBar pb;
    private VideoView videoView;
    /**
     * Container shown together with the video view when playback starts.
     */
    private RelativeLayout rl;
    /**
     * Null until the first setCover. It is replaced on every template selection.
     */
    private VideoPlayCtr ctr;
    // 顶部标题
    private TextView topTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_select_template);
        templateCoverImageView = (ImageView) findViewById(R.id.template_cover);
        playButton = (ImageView) findViewById(R.id.custom_play_imageview);
        videoView = (VideoView) findViewById(R.id.videoView);
        rl = (RelativeLayout)findViewById(R.id.rl);
        pb = (ProgressBar) findViewById(R.id.progressBar);
        // Must run before setCover(0), which reads photoList.get(0). An album with no MP4 shows no
        // cover and no templates.
        getPhotoList();
        if (!photoList.isEmpty()) {
            setCover(0);
        }
        topTitleView = (TextView) findViewById(R.id.top_title);
        // Title and button labels are set in code, not read from resources.
        topTitleView.setText("选择模板");
        Button rightButton = (Button) findViewById(R.id.top_right_button);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setBackgroundDrawable(null);
        rightButton.setText("下一步");
        rightButton.setTextColor(getResources().getColor(R.color.red));


        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // 设置封面播放
        templateCoverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An album with no MP4 has nothing to play.
                if (ctr == null) {
                    return;
                }
                videoView.setVisibility(View.VISIBLE);
                rl.setVisibility(View.VISIBLE);
                ctr.playvideo();

            }
        });

        // 模板列表
        templateListView = (HorizontalListView) findViewById(R.id.selected_photo_listview);
        // 初始化模板
        templateListAdapter = new TemplateListAdapter(photoList, CustomSelectTemplateActivity.this);
        // Each selection rebuilds the cover and the video controller for the tapped entry.
        templateListAdapter.setSelectTemplateListerner(new TemplateListAdapter.SelectTemplateListerner() {
            @Override
            public void onSelectTemplate(int position) {
                setCover(position);
            }
        });
        // The adapter holds the same photoList instance, already filled by getPhotoList earlier in
        // onCreate.
        templateListView.setAdapter(templateListAdapter);

    }

    /**
     * 设置模板封面图片
     */
    private void setCover(int i) {
        // Throws if i is outside photoList. Callers pass 0 after the empty check, or a position
        // reported by the adapter.
        String url = ImageUtils.getCoverUrl(photoList.get(i));
        // 从缓存中取图
        Bitmap bit = ImageManager.getInstance().getCacheBitmap(url);
        // A cached bitmap that has already been recycled is treated as missing and loaded again.
        if (null != bit && !bit.isRecycled()) {
            templateCoverImageView.setImageBitmap(bit);
        }
        // 缓存没有则走异步线程加载
        else {
            // The async task puts the image into templateCoverImageView once it arrives.
            ImageAsyncTask loader = new ImageAsyncTask(CustomSelectTemplateActivity.this, templateCoverImageView, photoList.get(i).getAlbumId(), 0);
            loader.execute(url);
        }
        String videoUrl = Constants.APP_HOST + photoList.get(i).getPath();
        // The local file for a video is named by the MD5 of its full URL, so the same URL always
        // maps to the same path under FileManager.VIDEO_PATH.
        String key = MD5Util.toMD5(videoUrl);
        String videoPath = FileManager.VIDEO_PATH+"/"+key;
        // Expected video length, taken from the photo record through ZoeUtils.getLong and passed
        // on to VideoPlayCtr.
        long total = ZoeUtils.getLong(photoList.get(i).getLength());
        // The Handler is created here on the UI thread, so messages the controller posts to it run
        // on that thread.
        this.ctr = new VideoPlayCtr(CustomSelectTemplateActivity.this, videoView, videoUrl, videoPath, pb, new Handler(), total);
        ctr.init();
        // The video stays hidden after a selection until the cover is tapped.
        videoView.setVisibility(View.GONE);
        rl.setVisibility(View.GONE);

    }

    /**
     * 获取相册中需要展示的照片
     */
    private void getPhotoList() {
        // The album comes from the application-wide MyApplication.mAlbumApplication.
        ArrayList<Photo> arr = MyApplication.mAlbumApplication.getAlbum().getPhotos();
        // 模板只显示视频
        for (int i = 0; i < arr.size(); i++) {
            // Only MP4 entries are kept, in album order. Each call appends, and onCreate calls
            // this once.
            if (arr.get(i).isMp4()) {
                photoList.add(arr.get(i));
            }
        }
    }

}
