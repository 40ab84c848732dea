/*
 * Supplies the album list rows. In normal mode a row shows three stacked cover images. A
 * two-finger pinch opens the stack: the row grows and the second and third covers slide down. In
 * edit mode the row shows a GridView of that album's items through a per-row GridViewAdapter. Drag
 * state set from outside through startDrag, stopDrag, setClose and setOpenPosition is read by
 * initEdit to hide the dragged cell and to collapse rows that are not held open. startScroll
 * starts a background loop that posts a message every 100 ms. scrollHandler handles each message
 * by scrolling the list toward its top until the first row is visible.
 */
package com.elvevia;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvevia.pojo.AlbumTaskBean;
import com.elvevia.task.GetImageTask;
import com.elvevia.util.ComUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {
    /**
     * Pointer distance recorded at the first two-finger move of a gesture. Zero means no baseline
     * yet.
     */
    float baseValue;
    private LayoutInflater listContainer;
    /**
     * Bitmaps keyed by list position. The recycle methods recycle and remove them together with
     * the matching views.
     */
    private HashMap<Integer, Bitmap> bitmapList = new HashMap<Integer, Bitmap>();
    private HashMap<Integer, ImageView> viewList = new HashMap<Integer, ImageView>();
    private Context context;
    float last_x = -1, last_y = -1;
    boolean move = false;
    /**
     * Positions whose cover stack has been pinched open. A second pinch on such a position does
     * not grow the row again.
     */
    private ArrayList isOpen = new ArrayList();
    private boolean isEdit = false;
    private ArrayList dataList;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private int dragOffsetY;
    private int dragOffsetX;
    private int dragPointX;
    private int dragPointY;
    /**
     * Returned by getDragPosition and never assigned here, so it reads 0 unless it is set
     * elsewhere.
     */
    private int dragPosition;
    private int gridDragPosition;
    private ListView listView;
    private boolean startScrll = false;
    private boolean inThread = false;
    private ImageView dragImageView;
    private int dropPosition;
    private boolean isClose = false;
    private boolean showAnim = false;
    /**
     * Positions kept open while a drag is in progress. stopDrag clears them.
     */
    private ArrayList openList = new ArrayList();
    /**
     * -1 means no drag is active. initEdit then resets every row's grid to show all cells.
     */
    private int listDragPosition = -1;
    private boolean setMoveStatus = false;
    private Integer lastInvisiblePosition;
    // 滑动线程，用来控制View滑动
    private Runnable scrollThread = new Runnable() {
        @Override
        public void run() {
            // Loops until the handler sets startScrll to false after the first row comes into
            // view.
            while (startScrll) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. The loop still ends only when startScrll turns
                    // false.
                    Thread.currentThread().interrupt();
                }
                Message msg = new Message();
                // Each message makes scrollHandler perform one scroll step on the thread whose
                // looper it was created with.
                scrollHandler.sendMessage(msg);
            }
        }
    };


    public AlbumAdapter(Context context, ArrayList dataList, ListView listView) {
        this.context = context;
        this.dataList = dataList;
        listContainer = LayoutInflater.from(context);
        this.listView = listView;
    }

    public void setShowAnim(boolean showAnim) {
        this.showAnim = showAnim;
    }

    public void startDrag(int listDragPosition, int gridDragPosition) {
        this.listDragPosition = listDragPosition;
        this.gridDragPosition = gridDragPosition;
        // Read by initEdit on the next rebind to hide gridDragPosition in row listDragPosition.
        this.setMoveStatus = true;
    }

    public void stopDrag() {
        this.setMoveStatus = false;
        this.isClose = false;
        this.listDragPosition = -1;
        this.gridDragPosition = -1;
        // Dropping the open set means that, with isClose, every row collapses again on the next
        // rebind.
        this.openList.clear();
    }

    public void setClose(boolean isClose) {
        this.isClose = isClose;
    }

    public int getDragPosition() {
        return dragPosition;
    }

    public void setOpenPosition(int position) {
        // indexOf boxes the int and compares with equals, so a position is stored at most once.
        if (openList.indexOf(position) < 0) {
            openList.add(position);
        }
    }

    public Boolean positonIsOpen(int position) {
        if (openList.indexOf(position) < 0) {
            return false;
        } else {
            return true;
        }

    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        // A mode change needs every visible row rebuilt, because getView picks initEdit or
        // initAlbum from this flag.
        this.notifyDataSetChanged();
    }

    public boolean isEdit() {
        return this.isEdit;
    }

    @Override
    public int getCount() {
        // One row per album list in dataList.
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * 关闭状态初始化数据.
     */
    public void initAlbum(ListItemView listItemView, final int position) {
        final LinearLayout row = listItemView.ll;
        listItemView.album_gird.setVisibility(View.GONE);
        listItemView.ll.setVisibility(View.VISIBLE);
        ImageView firstImageView = listItemView.first_cover;
        final ImageView secondImageView = listItemView.second_cover;
        ImageView thirdImageView = listItemView.third_cover;

        final LinearLayout first_cover_layout = listItemView.first_cover_layout;
        final LinearLayout secondCoverView = listItemView.second_cover_layout;
        final LinearLayout thirdCoverView = listItemView.third_cover_layout;
        // A row view reused for another album may have been pinched open for the one it showed:
        // it closes, and a pinch opens this album anew.
        if (!Integer.valueOf(position).equals(row.getTag())) {
            row.setTag(position);
            isOpen.remove(Integer.valueOf(position));
            // Puts the row back at 250 dp tall. This undoes the extra 1000 px added by a pinch on
            // the album the view showed before.
            row.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ComUtil.convertDip2Px(context, 250)));
            secondCoverView.clearAnimation();
            thirdCoverView.clearAnimation();
        }

        listItemView.ll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A new gesture clears the baseline, so the next two-finger move measures a
                    // fresh starting distance.
                    baseValue = 0;
                    last_x = event.getRawX();
                    last_y = event.getRawY();
                    move = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (event.getPointerCount() == 2) {
                        float x = event.getX(0) - event.getX(1);
                        float y = event.getY(0) - event.getY(1);
                        // Euclidean distance between the two pointers in view coordinates.
                        float value = (float) Math.sqrt(x * x + y * y);
                        if (baseValue == 0) {
                            baseValue = value;
                        } else {
                            // Changes under 10 px are ignored. For example, with a baseline of
                            // 100, a distance of 108 does nothing, while 111 gives scale 1.11.
                            if ((value - baseValue) >= 10 || (value - baseValue) <= -10) {
                                float scale = value / baseValue;
                                img_scale(scale, position);
                                // The event is consumed whenever the distance changed by 10 px or
                                // more, including a shrinking pinch that img_scale ignores.
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            private void img_scale(float scale, final int position) {
                // Only spreading fingers open the stack. With a baseline of 100 the distance must
                // exceed 110, because 110 gives exactly 1.1 and fails the test.
                if (scale > 1.1) {
                    if (isOpen.indexOf(position) < 0) {
                        // Grows the row by a fixed 1000 px, not dp, at its current width to make
                        // room for the slid covers.
                        row.setLayoutParams(new FrameLayout.LayoutParams(row.getWidth(), row.getHeight() + 1000));
                        // Second cover moves 600 px down and scales to 1.07. The third moves 1100
                        // px and scales to 1.15. Both keep their end state through fillAfter.
                        secondCoverView.startAnimation(getAnim(secondImageView, 600, 1.07f));
                        thirdCoverView.startAnimation(getAnim(secondImageView, 1100, 1.15f));
                        // Recording the position stops later pinches in the same gesture from
                        // adding another 1000 px.
                        isOpen.add(position);
                    }
                }
            }
        });

        listItemView.ll.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // 获取列表图片
        ArrayList<AlbumTaskBean> arr = new ArrayList<AlbumTaskBean>();

        // The same three remote images are requested for every row each time it is bound in album
        // mode. GetImageTask places them into the given ImageViews, and the callback does nothing.
        arr.add(new AlbumTaskBean(firstImageView, "http://app.photos.example/p/2013-11-01/527380eb37c1e3af2b001215/640"));
        arr.add(new AlbumTaskBean(secondImageView, "http://app.photos.example/p/2013-11-01/52737d2037c1e3af2b00085a/640"));
        arr.add(new AlbumTaskBean(thirdImageView, "http://app.photos.example/p/2013-11-01/527380ef37c1e3af2b001223/640"));

        new GetImageTask(arr, context, new GetImageTask.GetImageAsyncListerner() {
            @Override
            public void doOnGetBitmap(Bitmap bitmap) {
            }
        }).execute();
    }

    public void initEdit(View convertView, ListItemView listItemView, final int position) {
        //转换模式；不显开列表状态，若为篮子膨胀则自动消失
        if (isClose && !positonIsOpen(position)) {
            listItemView.album_grid_close.setVisibility(View.VISIBLE);
            listItemView.album_gird.setVisibility(View.GONE);
            listItemView.ll.setVisibility(View.GONE);

        }
        //编辑模式
        else {
            listItemView.ll.setVisibility(View.GONE);
            listItemView.album_grid_close.setVisibility(View.GONE);
            listItemView.album_gird.setVisibility(View.VISIBLE);
        }
        // A fresh grid adapter is built on every bind, over this row's item list. position is also
        // passed in.
        GridViewAdapter adapter = new GridViewAdapter(context, (List) dataList.get(position), position);
        // Only the dragged row hides its dragged cell. When no drag is active every row shows all
        // cells. Other rows during a drag get no setter calls.
        if (position == listDragPosition) {
            adapter.setGonePosition(gridDragPosition);
            adapter.setMovingState(setMoveStatus);
        } else if (listDragPosition == -1) {
            adapter.setGonePosition(-1);
            adapter.setMovingState(false);
        }
        int vCount = adapter.getRows();
        listItemView.album_gird.setAdapter(adapter);
        // Height is rows times 250 raw pixels. For example, 2 rows give 500 px.
        listItemView.album_gird.getLayoutParams().height = vCount * 250;
    }

    public ArrayList getDataList() {
        return dataList;
    }


    /**
     * ListView触发Scroll；
     */
    public void startScroll() {
        // The guard keeps more than one scroll thread from running at a time.
        if (!startScrll) {
            startScrll = true;
            new Thread(scrollThread).start();
        }
    }

    /**
     * listview滑动
     */
    private Handler scrollHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            // Scrolls 40 px toward the top over 40 ms per message. Once position 0 is first
            // visible, clearing startScrll ends the loop in scrollThread.
            if (listView.getFirstVisiblePosition() != 0) {
                listView.smoothScrollBy(-40, 40);
            } else {
                startScrll = false;
            }
            return false;
        }
    });

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Holder pattern: the ListItemView is stored on the row under R.id.tag_position and reused
        // when the list recycles the view.
        View mView = convertView;
        ListItemView listItemView = null;
        if (mView == null) {
            //加载list_item布局
            listItemView = new ListItemView();
            mView = listContainer.inflate(R.layout.album_listview_item, null);
            listItemView.first_cover = (ImageView) mView.findViewById(R.id.first_cover);
            listItemView.second_cover = (ImageView) mView.findViewById(R.id.second_cover);
            listItemView.third_cover = (ImageView) mView.findViewById(R.id.third_cover);
            listItemView.ll = (LinearLayout) mView.findViewById(R.id.parent_item);
            listItemView.album_gird = (GridView) mView.findViewById(R.id.album_grid);
            listItemView.first_cover_layout = (LinearLayout) mView.findViewById(R.id.first_cover_layout);
            listItemView.second_cover_layout = (LinearLayout) mView.findViewById(R.id.second_cover_layout);
            listItemView.third_cover_layout = (LinearLayout) mView.findViewById(R.id.third_cover_layout);
            listItemView.album_grid_close = (FrameLayout) mView.findViewById(R.id.album_grid_close);
            mView.setTag(R.id.tag_position, listItemView);
        } else {
            listItemView = (ListItemView) mView.getTag(R.id.tag_position);
        }
        // The mode is decided on each bind, so toggling setEdit switches every rebound row.
        if (isEdit) {
            initEdit(mView, listItemView, position);
        } else {
            initAlbum(listItemView, position);
        }
        return mView;
    }

    public void recycleAfter(int firstVisibleItem, int totleCount) {
        int begin = firstVisibleItem;
        // Covers positions firstVisibleItem through totleCount - 1.
        for (int j = begin; j < totleCount; j++) {
            Bitmap bitmap = bitmapList.get(j);
            ImageView iv = viewList.get(j);
            if (iv != null) {
                // Detaches the bitmap from its view before recycling, so the view is not left
                // drawing a recycled bitmap.
                iv.setImageBitmap(null);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // Entries are removed even when nothing was stored, so each position is cleared once
            // per call.
            bitmapList.remove(j);
            viewList.remove(j);
        }
    }

    public void recycleBefore(int firstVisibleItem, int totleCount) {
        // Covers positions 0 through firstVisibleItem - 1, the rows scrolled above the top.
        // totleCount is not read here.
        for (int i = 0; i < firstVisibleItem; i++) {
            Bitmap bitmap = bitmapList.get(i);
            ImageView iv = viewList.get(i);
            if (iv != null) {
                iv.setImageBitmap(null);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmapList.remove(i);
            viewList.remove(i);
        }
    }


    /**
     * View holder for one row. It keeps the lookups done at inflate time so reused rows skip
     * findViewById.
     */
    public final class ListItemView { //自定义控件集合
        public ImageView first_cover;
        public ImageView second_cover;
        public ImageView third_cover;
        public LinearLayout ll;
        public GridView album_gird;
        public FrameLayout album_grid_close;
        public LinearLayout first_cover_layout;
        public LinearLayout second_cover_layout;
        public LinearLayout third_cover_layout;
    }

    public AnimationSet getAnim(View v, int height, float scale) {
        // The true argument makes both child animations share one interpolator. The translate and
        // scale run together for 500 ms.
        AnimationSet as = new AnimationSet(true);

        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, 0 + height);
        ta.setDuration(500);
        // Scales around the view's own centre (0.5, 0.5 relative to self), from 1.0 to scale on
        // both axes.
        ScaleAnimation sa = new ScaleAnimation(1.0f, scale, 1.0f, scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(500);
        as.addAnimation(ta);
        as.addAnimation(sa);
        // Keeps the moved and scaled end state after the animation. clearAnimation in initAlbum is
        // what resets a reused row.
        as.setFillAfter(true);
        return as;
    }
}
