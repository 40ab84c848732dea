/*
 * Lets the user drag a string cell out of the GridView inside one ListView row and drop it back
 * into that grid, into another row's grid or onto a box view. A grid long press snapshots the cell
 * into a bitmap and shows it in a separate WindowManager window, hides the real cell, and sets
 * isEdit so that later touches go through onTouchEvent. Each move repositions that bitmap,
 * auto-scrolls the list near its edges and calls onItemsMove. That either reorders cells inside
 * the source grid or inserts a copy at the head of another row's grid (tracked in addItemMap) and
 * slides it toward the finger. animationMap records cells whose slide is still running so that
 * moves over them are ignored. On up or cancel, showDropAnimation settles the data, removes the
 * floating window and resets the drag state.
 */
package com.elvevia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvevia.AlbumAdapter;
import com.elvevia.GridViewAdapter;
import com.elvevia.R;
import com.elvevia.util.ComUtil;
import com.elvevia.util.MyAnimationListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Expects setAlbumAdapter to be called before any touch arrives, because the touch paths call
 * AlbumAdapter methods on albumAdapter without a null check.
 */
public class DragListView extends ListView {
    private Context mContext;
    /**
     * True from a grid long press until showDropAnimation removes the floating image; while false,
     * onTouchEvent defers entirely to ListView.
     */
    private boolean isEdit = false;

    private AlbumAdapter albumAdapter;

    private ImageView dragImageView = null;    // 被拖动的字符图像视图
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams windowParams = null;

    private int listDragPosition;                // 被拖动定义在Listview的哪一个item，是一种位置标志
    /**
     * Index of the dragged cell in its own grid, advanced one slot per swap by the three-argument
     * onGridMove; reset to -1 on drop.
     */
    private int dragPosition;
    private int dropPosition;                    // 拖动到哪里放下，drop的位置
    private int dragPointY;            // 在当前数据项中的位置

    private int dragPointX;            // 在当前数据项中的位置
    private int dragOffsetX;            // 当前视图与屏幕的距离
    private int dragOffsetY;            // 当前视图与屏幕的距离

    private boolean isCountDeviation = false;
    private boolean isActionUp = false;
    /**
     * Value of the dragged cell read from its grid adapter at long press; addFirstItem inserts
     * this same value into other rows.
     */
    private String item;

    private ViewGroup dragItemView;    // 被拖动的视图
    private ViewGroup boxLayout;

    /**
     * Grid in the row under the finger on the latest move; the listener class refreshes this
     * grid's adapter, not necessarily the source grid's.
     */
    private GridView moveDropGridView;
    private GridView moveDragGridView;

    /**
     * Event time at which the finger entered a row's close frame, or 0 while no hold is being
     * timed.
     */
    private Long touchTime = 0L;
    private ViewGroup dragListItemView;    // listview的item

    /**
     * Holds at most one entry, because addFirstItem clears every copy before putting a new one.
     */
    private HashMap addItemMap = new HashMap();//key表示为listPosition,value表示的是gridPosition
    /**
     * Grid positions whose slide has started but not ended, used to reject moves that cross a
     * moving cell and to detect when every slide has finished.
     */
    private HashMap<Integer, Boolean> animationMap = new HashMap<Integer, Boolean>();

    public ViewGroup getBoxLayout() {
        return boxLayout;
    }

    public void setBoxLayout(ViewGroup boxLayout) {
        this.boxLayout = boxLayout;
    }

    /**
     * Tracks one slide per grid position in animationMap; the position is captured at construction
     * because the adapter swap has already happened when the animation starts.
     */
    private class listener extends MyAnimationListener {
        int holdPosition;

        public listener(int primaryKey) {
            holdPosition = primaryKey;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            super.onAnimationStart(animation);
            animationMap.put(holdPosition, true);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animationMap.containsKey(holdPosition))
                animationMap.remove(holdPosition);
            // Refreshing only after the last running slide ends lets cells keep their fill-after
            // offsets until the adapter rebinds them in their new order.
            if (animationMap.isEmpty())
                ((GridViewAdapter) moveDropGridView.getAdapter()).notifyDataSetChanged();

        }
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    /**
     * The same AlbumAdapter is kept in a typed field because the drag code needs its startDrag,
     * stopDrag, open-position and data-list methods.
     */
    public void setAlbumAdapter(AlbumAdapter albumAdapter) {
        this.albumAdapter = albumAdapter;
        setAdapter(albumAdapter);
    }


    /*闭合其他打开的listitem*/
    private void closeOtherListItem(){
        // Child index of the dragged row, so the loop leaves that row alone.
        int nFirstPos = listDragPosition - this.getFirstVisiblePosition();
        for(int nPostition = 0; nPostition <= getChildCount(); nPostition++) {
            int nPos = nPostition + this.getFirstVisiblePosition();
            // Rows for which positonIsOpen reports true are skipped.
            if (albumAdapter.positonIsOpen(nPos))
                continue;
            else {
                if (nPostition == nFirstPos)
                    continue;
                else {
                    ViewGroup localView = (ViewGroup) this.getChildAt(nPostition);
                    if (localView != null) {
                        final GridView dragGridView = (GridView) localView.findViewById(R.id.album_grid);
                        if(dragGridView != null) {
                            albumAdapter.setClose(true);
                            albumAdapter.setOpenPosition(listDragPosition);
                            //得到要移动的高度
                            final ViewGroup listItemView = localView;
                            for(int gridNum = 0 ;gridNum < dragGridView.getChildCount(); gridNum++){
                                // Slides each cell onto the first cell's slot to collapse the
                                // grid; a cell at left 400, top 250 with the first cell at 0,0
                                // moves by -400,-250.
                                TranslateAnimation ta = new TranslateAnimation(0,-dragGridView.getChildAt(gridNum).getLeft()
                                                                                +dragGridView.getChildAt(0).getLeft(),
                                                                                0,-dragGridView.getChildAt(gridNum).getTop()
                                                                                +dragGridView.getChildAt(0).getTop());
                                ta.setDuration(300);
                                // Only the last cell gets a listener; every slide lasts 300 ms, so
                                // its end marks the end of the collapse.
                                if(gridNum == dragGridView.getChildCount() -1) {
                                    ta.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }
                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            listItemView.setBackgroundColor(Color.WHITE);
                                            // Collapsed row height is 50 dp plus the height of one
                                            // cell.
                                            listItemView.getLayoutParams().height = ComUtil.convertDip2Px(getContext(), 50) + dragGridView.getChildAt(0).getHeight();
                                            albumAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                                dragGridView.getChildAt(gridNum).startAnimation(ta);
                            }
                        }
                    }
                }
            }
        }
    }


    //监听长按
    public boolean setOnItemLongClickListener(final MotionEvent ev) {
        // Runs on each ACTION_DOWN from onInterceptTouchEvent and records the touched row as the
        // drag source before any long press happens.
        listDragPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
        int listPosition = listDragPosition - this.getFirstVisiblePosition();
        ViewGroup listItemView = (ViewGroup) this.getChildAt(listPosition);
        if (listItemView == null) {
            return super.onInterceptTouchEvent(ev);
        }
        GridView grid_album = (GridView) listItemView.findViewById(R.id.album_grid);
        if (grid_album != null) {
            // A new listener replaces the previous one on every down. It captures this down event,
            // so the coordinates used when the press turns long come from where the finger first
            // landed.
            grid_album.setOnItemLongClickListener(new OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
                    // The last cell of a grid cannot be dragged; returning false lets the long
                    // press pass on.
                    if (parent.getCount() - 1 == position) {
                        return false;
                    }
                    albumAdapter.startDrag(listDragPosition, position);
                    //把其他的item闭合
                    closeOtherListItem();
                    isCountDeviation = false;

                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    dragPosition = dropPosition = position;
                    // Anchors the floating image so its right edge sits at the finger and it is
                    // vertically centred on it; for a 200 by 160 cell this gives dragPointX 200
                    // and dragPointY -80.
                    dragPointY = -view.getHeight() / 2;
                    dragPointX = view.getWidth();
                    // Raw minus local coordinates gives this list's offset on screen, which
                    // converts list coordinates into the window coordinates the WindowManager
                    // needs.
                    dragOffsetX = (int) (ev.getRawX() - x);
                    dragOffsetY = (int) (ev.getRawY() - y);
                    isActionUp = false;
                    ((GridViewAdapter) parent.getAdapter()).setMovingState(true);
                    item = (String) (((GridViewAdapter) parent.getAdapter()).getItem(position));
                    // Discarding the old cache makes the snapshot show the cell as currently
                    // drawn; createBitmap copies it so the bitmap outlives the cache.
                    view.destroyDrawingCache();
                    view.setDrawingCacheEnabled(true);
                    view.setDrawingCacheBackgroundColor(0x00000000);
                    Bitmap bm = Bitmap.createBitmap(view
                            .getDrawingCache(true));
                    startDrag(bm, x, y);
                    isEdit = true;
                    // The real cell stays hidden while its image floats; showDropAnimation makes
                    // it visible again.
                    view.setVisibility(View.GONE);
                    dragItemView = (ViewGroup) view;
                    moveDragGridView = (GridView) parent;
                    dragListItemView = listItemView;
                    return false;
                }
            });
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void startDrag(Bitmap bm, int x, int y) {

        windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        // With the finger at 300, 400, a 200 by 160 bitmap and offsets 0, 150, x = 300 - 200 + 0 =
        // 100 and y = 400 + 80 + 150 - 160 = 470. onDrag does not subtract the bitmap height.
        windowParams.x = x - dragPointX + dragOffsetX;
        windowParams.y = y - dragPointY + dragOffsetY - bm.getHeight();
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touch events keep reaching this list underneath the
        // floating image.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;

        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(bm);
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(iv, windowParams);
        dragImageView = iv;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Only a down is handled here; it arms the grid's long-press listener and returns the
            // parent's intercept decision.
            return setOnItemLongClickListener(ev);

        }
        return super.onInterceptTouchEvent(ev);
    }


    /**
     * Expands the grid in the row at the given position and fans its cells out from the first
     * cell's slot to their own slots.
     */
    public void openGridView(int position) {
        int curListPosition = position - this.getFirstVisiblePosition();
        ViewGroup listItemView = (ViewGroup) this.getChildAt(curListPosition);
        if (listItemView != null) {
            final GridView openOrCloseView = (GridView) listItemView.findViewById(R.id.album_grid);
            if (openOrCloseView != null) {
                GridViewAdapter adapter = (GridViewAdapter) openOrCloseView.getAdapter();
                adapter.notifyDataSetChanged();
                openOrCloseView.setVisibility(View.VISIBLE);
                albumAdapter.setOpenPosition(listDragPosition);
                int vCount = ((GridViewAdapter) openOrCloseView.getAdapter()).getRows();
                Log.v("getView", "vCount=" + vCount);
                // Each grid row gets 250 px, so a grid reporting 3 rows makes both the grid and
                // its list row 750 px tall.
                openOrCloseView.getLayoutParams().height = vCount * 250;
                listItemView.getLayoutParams().height = vCount * 250;
                for (int i = 0; i < openOrCloseView.getChildCount(); i++) {
                    // Reverse of the collapse in closeOtherListItem: each cell starts at the first
                    // cell's slot and moves to its own slot.
                    TranslateAnimation ta = new TranslateAnimation(-openOrCloseView.getChildAt(i).getLeft() +
                            openOrCloseView.getChildAt(0).getLeft(), 0, -openOrCloseView.getChildAt(i).getTop()
                            + openOrCloseView.getChildAt(0).getTop(), 0);
                    ta.setDuration(300);
                    openOrCloseView.getChildAt(i).startAnimation(ta);
                    if(i == openOrCloseView.getChildCount() - 1){
                        ta.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                albumAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                // Overwrites the value set from listDragPosition above, so the row that was opened
                // is the one recorded.
                albumAdapter.setOpenPosition(position);
            }
        }
    }

    /*关闭gridview*/
    public void onAlbumCloseView(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int curListPosition = pointToPosition(x, y);
        // Nothing to do when positonIsOpen is true for the row under the finger.
        if (albumAdapter.positonIsOpen(curListPosition))
            return;
        int curPosition = curListPosition - this.getFirstVisiblePosition();
        ViewGroup listItemView = (ViewGroup) this.getChildAt(curPosition);
        FrameLayout closeLayout = (FrameLayout) listItemView.findViewById(R.id.album_grid_close);
        int[] location = new int[2];
        closeLayout.getLocationOnScreen(location);
        // The frame's top edge is shifted up by the dragged cell's height before the hit test.
        int gridCloseY = location[1] - dragItemView.getHeight();
        int gridCloseX = location[0];
        if (x > gridCloseX && x < gridCloseX + closeLayout.getWidth()
                && y > gridCloseY
                && y < gridCloseY + closeLayout.getHeight()) {
            // Starts timing on the first event inside the frame; with entry at 1000 ms, an event
            // at 1501 ms opens the grid and resets the timer. Leaving the frame also resets it.
            if (touchTime.intValue() == 0)
                touchTime = ev.getEventTime();
            else if (ev.getEventTime() > touchTime + 500 && touchTime.intValue() != 0) {
                touchTime = 0l;
                closeLayout.setVisibility(View.GONE);
                openGridView(curListPosition);
            }

        } else
            touchTime = 0l;

        return;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEdit) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        boolean rtn = false;
        switch (ev.getAction()) {
            // Down and every unlisted action share the drop path, so anything other than move, up
            // or cancel during a drag ends it.
            case MotionEvent.ACTION_DOWN:
            default:
                isActionUp = true;
                if (dragImageView != null) {
                    showDropAnimation(x, y);
                }
                // Only this branch returns a computed value; move, up and cancel return false.
                rtn = super.onInterceptTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Scrolls 100 px up or down over 20 ms when the finger is within 200 px of the top
                // or bottom edge, unless it is over the box near the bottom.
                if (y < 200) {
                    smoothScrollBy(-100, 20);
                } else if (y > (getHeight() - 200)) {
                    // The box counts as hit whenever the finger is right of its left edge and
                    // below its top edge; no right or bottom bound is checked.
                    if (boxLayout != null && x > boxLayout.getLeft() && y > boxLayout.getTop()) {
                        ((ImageView) boxLayout.findViewById(R.id.box_image_view)).setImageResource(R.drawable.box_open);
                    } else
                        smoothScrollBy(100, 20);

                }
                //两个if都适用的代码
                if (boxLayout != null && x > boxLayout.getLeft() && y > boxLayout.getTop()) {
                    ((ImageView) boxLayout.findViewById(R.id.box_image_view)).setImageResource(R.drawable.box_open);
                } else if (boxLayout != null)
                    ((ImageView) boxLayout.findViewById(R.id.box_image_view)).setImageResource(R.drawable.box_close);
                // The image is moved first, then onItemsMove rearranges cells under the finger.
                onDrag(x, y);
                //判断是哪个position
                onItemsMove(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isActionUp = true;
                if (dragImageView != null) {
                    showDropAnimation(x, y);
                }
                break;
        }
        return rtn;
    }

    private void onDrag(int x, int y) {
        if (dragImageView != null) {
            // The floating image turns 60 percent opaque from the first move on.
            windowParams.alpha = 0.6f;
            windowParams.x = x - dragPointX + dragOffsetX;
            windowParams.y = y - dragPointY + dragOffsetY;
            windowManager.updateViewLayout(dragImageView, windowParams);

        }
    }

    /*
    * 松开鼠标，清除dragImageView
    */
    private void showDropAnimation(int x, int y) {
        // Settles the drop by where the finger is released.
        int curListPosition = pointToPosition(x, y);
        ViewGroup moveView = dragItemView;
        moveView.setVisibility(View.VISIBLE);
        // The dragged row's own list: its grid may have scrolled off and been reused for another row.
        GridViewAdapter ga = new GridViewAdapter(mContext, (List) albumAdapter.getDataList().get(listDragPosition), listDragPosition);
        // Over the box, the cell is removed from its source row and any copy elsewhere is removed
        // too.
        if (boxLayout != null && x > boxLayout.getLeft() && y > boxLayout.getTop()) {
            ga.removePosition(dragPosition);
            clearAddItem();
            ((ImageView) boxLayout.findViewById(R.id.box_image_view)).setImageResource(R.drawable.box_close);
        } else if (curListPosition != listDragPosition && albumAdapter.positonIsOpen(curListPosition)) {
            ga.removePosition(dragPosition);
        } else {
            clearAddItem();
        }
        // Clearing the map without removing entries is what keeps the copy in the middle case.
        addItemMap.clear();
        // -1 marks that no drag is in progress.
        listDragPosition = dragPosition = dropPosition = -1;
        ga.setMovingState(false);
        ga.notifyDataSetChanged();
        List<String> lstDate = ga.getLstDate();
        Log.e("exchange", "begin");
        for (int i = 0; i < lstDate.size(); i++) {
        }
        Log.e("exchange", "end");
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;

            isEdit = false;
        }
        albumAdapter.stopDrag();
        albumAdapter.notifyDataSetChanged();
        // Restores row heights changed during the drag by collapsing or opening grids.
        initAllListItem();
    }

    /**
     * Sets each visible row's height to 250 px per grid row, the same rule openGridView uses.
     */
    private void initAllListItem() {
        for (int curListNum = 0; curListNum < this.getChildCount(); curListNum++) {
            View listItem = this.getChildAt(curListNum);
            GridView gv = (GridView) listItem.findViewById(R.id.album_grid);
            if (gv != null) {
                GridViewAdapter gva = (GridViewAdapter) gv.getAdapter();
                int vCount = gva.getRows();
                listItem.getLayoutParams().height = vCount * 250;
            }
        }
    }

    // 在grid组件之间移动
    public void onGridMove(final ViewGroup listItemView, int x, int y, int curListPosition) {
        // The entry always exists here because onItemsMove calls addFirstItem for the same row
        // first.
        int moveDragPosition = (int) addItemMap.get(curListPosition);
        dropPosition = moveDropGridView.pointToPosition(x - listItemView.getLeft(), y - listItemView.getTop() - 50);

        // Moves that land off any cell, or on the grid's last cell, are ignored.
        if (dropPosition == -1 || dropPosition == moveDropGridView.getAdapter().getCount() - 1) {
            return;
        }

        int MoveNum = dropPosition - moveDragPosition;
        if (MoveNum == 0)
            return;
        // Skips the whole move if any cell on the path is still sliding, so two swaps never move
        // the same cell at once.
        if (isMovingFastConflict(MoveNum, curListPosition))
            return;
        int itemMoveNum = Math.abs(MoveNum);
        // Walks one slot at a time. From index 0 to 2 it swaps 1 with 0, slides cell 1 onto cell
        // 0's place, records 1, then repeats with 2.
        for (int i = 0; i < itemMoveNum; i++) {
            int loopDragPosition = (int) addItemMap.get(curListPosition);
            int holdPosition = MoveNum > 0 ? loopDragPosition + 1 : loopDragPosition - 1;

            ((GridViewAdapter) moveDropGridView.getAdapter()).exchange(holdPosition, loopDragPosition, dropPosition);

            ViewGroup moveView = (ViewGroup) moveDropGridView.getChildAt(holdPosition);
            Animation animation = getMoveAnimation(moveDropGridView.getChildAt(holdPosition).getLeft(), moveDropGridView.getChildAt(holdPosition).getTop(),
                    moveDropGridView.getChildAt(loopDragPosition).getLeft(), moveDropGridView.getChildAt(loopDragPosition).getTop());
            animation.setAnimationListener(new listener(holdPosition));
            addItemMap.remove(curListPosition);
            // Remove and put replace the index for the same row.
            addItemMap.put(curListPosition, holdPosition);
            moveView.startAnimation(animation);
        }
    }

    /**
     * Same stepwise swap for a drag inside the source grid, with dragPosition as the moving index.
     * From 2 to 5 it moves cells 3, 4 and 5 each back one slot and leaves dragPosition at 5.
     */
    public void onGridMove(final ViewGroup listItemView, int x, int y) {
        // Both coordinates are shifted by 50 before the hit test, whereas the other overload
        // shifts only y.
        dropPosition = moveDropGridView.pointToPosition(x - listItemView.getLeft() - 50, y - listItemView.getTop() - 50);
        if (dropPosition == -1 || dropPosition == moveDropGridView.getAdapter().getCount() - 1) {
            return;
        }

        int MoveNum = dropPosition - dragPosition;
        if (MoveNum == 0)
            return;
        if (isMovingFastConflict(MoveNum))
            return;
        int itemMoveNum = Math.abs(MoveNum);
        for (int i = 0; i < itemMoveNum; i++) {
            int holdPosition = MoveNum > 0 ? dragPosition + 1 : dragPosition - 1;

            ((GridViewAdapter) moveDropGridView.getAdapter()).exchange(holdPosition, dragPosition, dropPosition);

            ViewGroup moveView = (ViewGroup) moveDropGridView.getChildAt(holdPosition);
            Animation animation = getMoveAnimation(moveDropGridView.getChildAt(holdPosition).getLeft(), moveDropGridView.getChildAt(holdPosition).getTop(),
                    moveDropGridView.getChildAt(dragPosition).getLeft(), moveDropGridView.getChildAt(dragPosition).getTop());
            animation.setAnimationListener(new listener(holdPosition));
            dragPosition = holdPosition;
            moveView.startAnimation(animation);
        }
    }

    /**
     * Works on the row at listDragPosition and removes the cell at dragPosition from that row's
     * grid.
     */
    public void removeItem(int listPosition) {
        int curListPosition = listDragPosition - this.getFirstVisiblePosition();
        ViewGroup listItemView = (ViewGroup) this.getChildAt(curListPosition);
        if (listItemView != null) {
            GridView moveDragGridView = (GridView) listItemView.findViewById(R.id.album_grid);
            if (moveDragGridView != null) {
                GridViewAdapter adapter = (GridViewAdapter) moveDragGridView.getAdapter();
                adapter.removePosition(dragPosition);
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Inserts the dragged value at the head of the given row's grid and hides that cell so only
     * the floating image shows there. A row that already holds the copy is left as is, and copies
     * in other rows are removed first.
     */
    synchronized public void addFirstItem(int listPosition, int gridPosition) {
        if (!hasAdded(listPosition, gridPosition)) {
            clearAddItem();
            GridView gridView = getDragViewByListPosition(listPosition);
            ((GridViewAdapter) gridView.getAdapter()).addFirst(item);
            ((GridViewAdapter) gridView.getAdapter()).notifyDataSetChanged();
            ((GridViewAdapter) gridView.getAdapter()).setGonePosition(0);
            ((GridViewAdapter) gridView.getAdapter()).setMovingState(true);
            addItemMap.put(listPosition, gridPosition);
        }
    }

    /**
     * Removes each inserted copy from its row's grid at its recorded index (from the row's list
     * once the row has scrolled off), then forgets them all.
     */
    public void clearAddItem() {
        Set es = addItemMap.entrySet();
        Iterator it = es.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Keys and values are boxed Integers and are unboxed here.
            int listPosition = (int) entry.getKey();
            int gridPosition = (int) entry.getValue();
            GridView gridView = getDragViewByListPosition(listPosition);
            if (gridView == null) {
                ((List) albumAdapter.getDataList().get(listPosition)).remove(gridPosition);
                continue;
            }
            GridViewAdapter gva = ((GridViewAdapter) gridView.getAdapter());
            gva.removePosition(gridPosition);
            gva.notifyDataSetChanged();
        }
        addItemMap.clear();
    }

    public ViewGroup getDragListViewByListPosition(int listPosition) {
        int curListPosition = listPosition - this.getFirstVisiblePosition();
        return (ViewGroup) this.getChildAt(curListPosition);
    }

    /**
     * Returns null for rows outside the visible children, since getChildAt returns null for an
     * index out of range.
     */
    public GridView getDragViewByListPosition(int listPosition) {
        int curListPosition = listPosition - this.getFirstVisiblePosition();
        ViewGroup listItemView = (ViewGroup) this.getChildAt(curListPosition);
        if (listItemView == null)
            return null;
        return (GridView) listItemView.findViewById(R.id.album_grid);
    }

    /**
     * Only the row is checked; gridPosition is not compared.
     */
    public Boolean hasAdded(int listPosition, int gridPosition) {
        if (addItemMap.containsKey(listPosition))
            return true;
        else
            return false;
    }

    public void addEndItem(int listPosition) {

    }

    /**
     * Finds the row under the finger and either reorders within the source grid or handles another
     * row.
     */
    public void onItemsMove(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        int curListPosition = pointToPosition(x, y);
        if (curListPosition == -1)
            return;
        int curPosition = curListPosition - this.getFirstVisiblePosition();
        ViewGroup listItemView = (ViewGroup) this.getChildAt(curPosition);

        if (listItemView != null) {
            // Stored in a field because onGridMove and the listener class read the drop grid from
            // it.
            moveDropGridView = (GridView) listItemView.findViewById(R.id.album_grid);
            if (moveDropGridView != null) {
                //拖拽在自身拖拽列表里面的情况
                if(curListPosition == listDragPosition){
                    onGridMove(listItemView, x, y);
                    GridViewAdapter ga = (GridViewAdapter) moveDropGridView.getAdapter();
                    List<String> lstDate = ga.getLstDate();
                    Log.e("self", "begin");
                    for (int i = 0; i < lstDate.size(); i++) {
                        Log.e("self", lstDate.get(i));
                    }
                    Log.e("self", "end");
                    return;
                }

                // For another row, the copy is inserted at index 0 before the close-frame hold
                // check and the slide toward the finger.
                addFirstItem(curListPosition, 0);
                //判断是否详情为关闭状态，再判断x值大小
                onAlbumCloseView(ev);

                onGridMove(listItemView, x, y, curListPosition);
            }
        }
    }

    /**
     * Walks the same cells that the three-argument onGridMove would swap and reports whether any
     * of them is still sliding.
     */
    boolean isMovingFastConflict(int MoveNum) {
        int itemMoveNum = Math.abs(MoveNum);
        int dragP = dragPosition;
        for (int i = 0; i < itemMoveNum; i++) {
            int holdPosition = MoveNum > 0 ? dragP + 1 : dragP - 1;
            if (animationMap.containsKey(holdPosition)) {
                return true;
            }
            dragP = holdPosition;
        }
        return false;
    }

    /**
     * Same walk, starting from the copy's recorded index in addItemMap for that row.
     */
    boolean isMovingFastConflict(int MoveNum, int curPosition) {
        int itemMoveNum = Math.abs(MoveNum);
        int dragP = (int) addItemMap.get(curPosition);
        for (int i = 0; i < itemMoveNum; i++) {
            int holdPosition = MoveNum > 0 ? dragP + 1 : dragP - 1;
            if (animationMap.containsKey(holdPosition)) {
                return true;
            }
            dragP = holdPosition;
        }
        return false;
    }


    /**
     * Moves a view by the difference between two positions over 300 ms; fill-after keeps it at the
     * target until its adapter rebinds.
     */
    public Animation getMoveAnimation(float startX, float startY,
                                      float toX, float toY) {
        TranslateAnimation go = new TranslateAnimation(0, toX - startX, 0,
                toY - startY);
        go.setFillAfter(true);
        go.setDuration(300);
        return go;
    }

    public interface AlbumListViewEventListerner {
        public void doOnDrag(int MotionEvent);
    }

}
