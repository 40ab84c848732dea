/*
 * Builds the album screen: a DragListView of albums fed by AlbumAdapter, a header with a round
 * avatar and an edit toggle, and a pinned section bar that appears once the list scrolls past its
 * first row. initListViewHeader runs before albumAdapter is assigned. This works because its click
 * listener only reads albumAdapter when tapped, after onCreate has finished. The adapter must
 * exist before lv.setAlbumAdapter and before the scroll listener fires. The avatar bitmap decoded
 * for the header is kept in a field so that onDestroy can recycle it.
 */
package com.elvevia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvevia.util.BitmapUtil;
import com.elvevia.util.ComUtil;
import com.elvevia.view.DragListView;

import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends Activity {
    public static View itemHead1;
    public LinearLayout sectionView;
    AlbumAdapter albumAdapter;
    /**
     * Set once in onCreate. The scroll listener and the adapter both hold on to this same list.
     */
    public DragListView lv;
    private int lastVisibleItem = 0;
    private int indexOfViewtoo = 0;
    /**
     * Decoded in initListViewHeader and recycled in onDestroy. It must stay unrecycled while the
     * header shows it.
     */
    private Bitmap avatarBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        lv = (DragListView) findViewById(R.id.lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        initListViewHeader();
        sectionView = (LinearLayout) findViewById(R.id.section_layout);
        //帖子置顶View
        sectionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rebinds every visible row through AlbumAdapter.getView. The row's mode comes
                // from the adapter's current edit flag.
                albumAdapter.notifyDataSetChanged();
            }
        });
        // Each element of getData is one album's list of items. In edit mode AlbumAdapter.initEdit
        // hands it to a GridViewAdapter.
        albumAdapter = new AlbumAdapter(this, (ArrayList) getData(), lv);
        lv.setAlbumAdapter(albumAdapter);
        // The box layout is handed to DragListView, which uses it during drags.
        lv.setBoxLayout((ViewGroup) findViewById(R.id.box_layout));
        // The pinned bar starts hidden. Only onScroll turns it on.
        sectionView.setVisibility(View.GONE);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // A second child exists only once at least two rows are laid out. Until then the
                // bar's visibility is left unchanged.
                if (AlbumActivity.this.lv.getChildAt(1) != null) {
                    if (firstVisibleItem != 0) {
                        // The bar shows once the list is off its first row and the top visible
                        // child's top edge sits less than 60 dp, converted to pixels by ComUtil,
                        // from the list top.
                        if (AlbumActivity.this.lv.getChildAt(0).getTop() < ComUtil.convertDip2Px(AlbumActivity.this, 60)) {
                            // 置顶显示置顶标示
                            sectionView.setVisibility(View.VISIBLE);
                            TextView moment_name = (TextView) sectionView
                                    .findViewById(R.id.section_monent_name_textview);
                        }
                    } else {
                        // Back at the first row the bar hides again, whatever the child offsets
                        // are.
                        sectionView.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The list opens in normal album mode. setEdit also triggers a refresh.
        albumAdapter.setEdit(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 回收头像bitmap
        if (null != avatarBitmap && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
        }
    }

    /**
     * 初始化操作View
     */
    private void initListViewHeader() {
        ImageView avatar = (ImageView) findViewById(R.id.customer_avatar);
        avatarBitmap = getAvatar();
        LinearLayout moreButton = (LinearLayout) findViewById(R.id.more_button);
        //头部操作按钮（编辑或取消编辑）
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the adapter between the album-cover rows and the edit grid. Each setEdit
                // call notifies the list to rebind.
                if (albumAdapter.isEdit()) {
                    albumAdapter.setEdit(false);
                } else {
                    albumAdapter.setEdit(true);
                }
            }
        });
        //顾客头像
        avatar.setImageBitmap(BitmapUtil.toRoundBitmap(avatarBitmap));
    }

    /**
     * 获取顾客头像
     */
    private Bitmap getAvatar() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
    }

    /**
     * 调试数据
     */
    private List<ArrayList> getData() {
        // Builds 8 lists, for i from 0 to 7, of 3 numbered strings each, with k counting across
        // all lists. The first list is "1","2","3" and the last is "22","23","24", so the adapter
        // sees 8 rows.
        List<ArrayList> data = new ArrayList<ArrayList>();
        int k = 0;
        for (int i = 0; i <= 7; i++) {
            int random = (int) (Math.random() * 5);
            ArrayList arr = new ArrayList<String>();
            for (int j = 0; j < 3; j++) {
                k += 1;
                arr.add("" + k);
            }
            data.add(arr);
        }
        return data;
    }
}
