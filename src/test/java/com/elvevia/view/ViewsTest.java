package com.elvevia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.elvevia.AlbumAdapter;
import com.elvevia.GridViewAdapter;
import com.elvevia.R;

/**
 * The widgets' own rules the screens rest on: the horizontal strip shows its adapter's items in
 * order with child 0 first, setSelection and drags move the first visible item, taps report the
 * item's position; the album grid adapter's moves; the download dialog's "n/max" text; the
 * menus' slow drags, a photo's tap, the gray frame's draw, and the drag grids' moves and drops.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private Activity activity;
	private HorizontalListView list;
	private long downTime;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new HorizontalListView(activity, null);
		// a 300 px strip of ten 100 px items "0".."9"
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return 10;
			}

			public Object getItem(int position) {
				return "" + position;
			}

			public long getItemId(int position) {
				return position + 100;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = convertView == null ? new TextView(activity) : (TextView) convertView;
				view.setLayoutParams(new AbsListView.LayoutParams(100, 50));
				view.setText("" + position);
				return view;
			}
		});
		activity.setContentView(list, new ViewGroup.LayoutParams(300, 50));
		idle();
	}

	@Test
	public void stripShowsItemsInOrderFromTheSelection() {
		assertShows(0, "0", "1", "2");

		list.setSelection(5);
		idle();
		assertShows(5, "5", "6", "7");

		// the last items stay against the right edge
		list.setSelection(9);
		idle();
		assertShows(7, "7", "8", "9");

		list.setSelection(-1);
		idle();
		assertShows(7, "7", "8", "9");
	}

	@Test
	public void tapsReportTheItemAndDragsScroll() {
		final List<String> clicked = new ArrayList<String>();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicked.add(position + ":" + id + ":" + parent.getItemAtPosition(position));
			}
		});
		final List<HorizontalListView.OnScrollStateChangedListener.ScrollState> states = new ArrayList<HorizontalListView.OnScrollStateChangedListener.ScrollState>();
		list.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener() {
			@Override
			public void onScrollStateChanged(ScrollState scrollState) {
				states.add(scrollState);
			}
		});

		tap(150);
		assertEquals(Arrays.asList("1:101:1"), clicked);

		// dragging 200 px to the left moves two items out; the finger rests before lifting, so no fling
		touch(MotionEvent.ACTION_DOWN, 250, 0);
		touch(MotionEvent.ACTION_MOVE, 200, 50);
		touch(MotionEvent.ACTION_MOVE, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 50, 150);
		touch(MotionEvent.ACTION_MOVE, 50, 1000);
		touch(MotionEvent.ACTION_UP, 50, 1000);
		idle();
		assertShows(2, "2", "3", "4");
		assertEquals(Arrays.asList(HorizontalListView.OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL,
				HorizontalListView.OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE), states);

		tap(150);
		assertEquals("3:103:3", clicked.get(1));
	}

	@Test
	public void gridAdapterMovesItemsOfTheRowList() {
		List<String> row = new ArrayList<String>(Arrays.asList("1", "2", "3", "4", "5", "6"));
		GridViewAdapter adapter = new GridViewAdapter(activity, row, 0);
		GridView grid = new GridView(activity);
		assertEquals(2, adapter.getRows());

		// "2" is dragged one cell right: it swaps with "3" and its cell stays hidden
		adapter.setGonePosition(1);
		adapter.setMovingState(true);
		adapter.exchange(2, 1, 2);
		assertEquals(Arrays.asList("1", "3", "2", "4", "5", "6"), row);
		assertEquals("2", adapter.getItem(2));
		assertEquals(View.INVISIBLE, adapter.getView(2, null, grid).getVisibility());
		assertEquals(View.VISIBLE, adapter.getView(1, null, grid).getVisibility());

		// dropped in the box: it leaves the row and no cell is hidden any more
		adapter.removePosition(2);
		assertEquals(Arrays.asList("1", "3", "4", "5", "6"), adapter.getLstDate());
		assertEquals(View.VISIBLE, adapter.getView(2, null, grid).getVisibility());

		adapter.addFirst("9");
		adapter.addFirst("8");
		adapter.addFirst("7");
		assertEquals(Arrays.asList("7", "8", "9", "1", "3", "4", "5", "6"), row);
		assertEquals(2, adapter.getRows());
		adapter.addFirst("0");
		assertEquals(3, adapter.getRows());
		assertEquals("0", ((TextView) adapter.getView(0, null, grid).findViewById(R.id.txt_userAge)).getText().toString());
	}

	@Test
	public void downloadDialogShowsFormattedProgress() {
		// as ShopWebActivity sets it up and then reports 1 MB of 2 MB
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(1);
		dialog.setIndeterminate(true);
		dialog.setMessage("软件下载");
		dialog.setProgressNumberFormatter(new ProgressDialog.Formatter() {
			@Override
			public String format(int progress, int max) {
				return String.format("%.2fMB/%.2fMB", (double) progress / 1048576, (double) max / 1048576);
			}
		});
		dialog.show();
		idle();
		dialog.setIndeterminate(false);
		dialog.setMax(2097152);
		dialog.setProgress(1048576);
		idle();

		assertFalse(dialog.isIndeterminate());
		assertEquals("1.00MB/2.00MB", ((TextView) dialog.findViewById(R.id.progress_number)).getText().toString());
		assertEquals("50%", ((TextView) dialog.findViewById(R.id.progress_percent)).getText().toString());
		dialog.dismiss();
	}

	@Test
	public void shortSlowDragsLeaveTheMenusClosed() {
		// closed, each shows its 80 px edge; a 110 px pull down and a 100 px pull right fall short of opening
		DropDownMenuParentLayout down = new DropDownMenuParentLayout(activity);
		down.setMenuEventListerner(new DropDownMenuParentLayout.MenuEventListerner() {
			public void onOpen() {
			}

			public void afterScroll() {
			}
		});
		layers(down, new View(activity));
		down.onFinishInflate();
		activity.setContentView(down, new ViewGroup.LayoutParams(200, 600));
		idle();
		slowDrag(down, 150, 40, 150, 150);
		assertFalse(down.isOpen());

		DropRightMenuParentLayout right = new DropRightMenuParentLayout(activity);
		BlueLinearLayout cover = new BlueLinearLayout(activity, null);
		cover.setId(R.id.blue_menu_cover_background);
		layers(right, cover);
		right.onFinishInflate();
		activity.setContentView(right, new ViewGroup.LayoutParams(600, 200));
		idle();
		slowDrag(right, 40, 150, 140, 150);
		assertFalse(right.isOpen());
	}

	@Test
	public void grayFrameDraws() {
		ImageFrameGray frame = new ImageFrameGray(activity, null);
		frame.layout(0, 0, 200, 100);
		frame.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void aTapOnAPhotoBelowTheStatusBarClicks() {
		MyImageView image = new MyImageView(activity, 300, 400);
		final List<View> clicked = new ArrayList<View>();
		image.setMyImageViewTouchEventListerner(new MyImageView.MyImageViewTouchEventListerner() {
			public void onClick(View v) {
				clicked.add(v);
			}
		});
		// the window starts 50 px down the screen: the parents hand the view its y 50 px less than the raw y
		downTime = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(downTime, downTime + 50, action, 100, 150, 0);
			event.offsetLocation(0, -50);
			image.dispatchTouchEvent(event);
		}
		assertEquals(Arrays.asList((View) image), clicked);
	}

	@Test
	public void aScrolledGridMovesTheDraggedItemAndTheDropRemovesItsFloatingImage() {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			items.add("" + i);
		}
		DragGridView grid = new DragGridView(activity);
		grid.setNumColumns(4);
		grid.setAdapter(new GridViewAdapter(activity, items, 0));
		activity.setContentView(grid, new ViewGroup.LayoutParams(400, 200));
		grid.setSelection(8);
		idle();
		int windows = windows().size();
		// a long press on item 9 of the third row, which is at the top
		View cell = grid.getChildAt(9 - grid.getFirstVisiblePosition());
		downTime = SystemClock.uptimeMillis();
		MotionEvent press = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, cell.getLeft() + 10, cell.getTop() + 10, 0);
		grid.setOnItemLongClickListener(press);
		grid.dispatchTouchEvent(press);
		idleFor(1000);
		assertEquals(windows + 1, windows().size());
		assertTrue(cell.getVisibility() == View.GONE);

		// over item 10 it takes 10's place, and the cell showing 10 slides across
		grid.onItemsMove(cell.getRight() + 10, cell.getTop() + 10);
		assertEquals(Arrays.asList("8", "10", "9"), items.subList(8, 11));
		assertTrue(grid.getChildAt(10 - grid.getFirstVisiblePosition()).getAnimation() != null);
		send(grid, MotionEvent.ACTION_UP, cell.getRight() + 10, cell.getTop() + 10, 1100);
		assertEquals(windows, windows().size());
	}

	@Test
	public void aCopyLeftInARowThatScrolledAwayIsTakenBackOnTheDrop() {
		ArrayList<List<String>> albums = new ArrayList<List<String>>();
		for (int i = 0; i < 4; i++) {
			albums.add(new ArrayList<String>(Arrays.asList("a" + i, "b" + i, "c" + i)));
		}
		albums.get(1).addAll(Arrays.asList("d", "e", "f", "g", "h", "i", "j", "k", "l"));
		DragListView rows = new DragListView(activity, null);
		AlbumAdapter adapter = new AlbumAdapter(activity, albums, rows);
		rows.setAlbumAdapter(adapter);
		adapter.setEdit(true);
		activity.setContentView(rows, new ViewGroup.LayoutParams(300, 600));
		idle();
		// "a1" is held, shown to the first row, then taken back down to its own row's foot, where the list scrolls
		downTime = SystemClock.uptimeMillis();
		send(rows, MotionEvent.ACTION_DOWN, 30, 280, 0);
		idleFor(1000);
		send(rows, MotionEvent.ACTION_MOVE, 30, 262, 1000);
		send(rows, MotionEvent.ACTION_MOVE, 30, 20, 1050);
		assertEquals("a1", albums.get(0).get(0));
		for (int i = 0; i < 3; i++) {
			send(rows, MotionEvent.ACTION_MOVE, 30, 560, 1100 + i * 100);
			idleFor(100);
		}
		assertEquals(1, rows.getFirstVisiblePosition());
		send(rows, MotionEvent.ACTION_UP, 30, 560, 1500);
		idleFor(500);
		assertEquals(Arrays.asList("a0", "b0", "c0"), albums.get(0));
	}

	private void assertShows(int first, String... texts) {
		assertEquals(first, list.getFirstVisiblePosition());
		assertEquals(texts.length, list.getChildCount());
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], ((TextView) list.getChildAt(i)).getText().toString());
			assertEquals(i * 100, list.getChildAt(i).getLeft());
		}
	}

	private void tap(float x) {
		touch(MotionEvent.ACTION_DOWN, x, 0);
		touch(MotionEvent.ACTION_UP, x, 50);
		idle();
	}

	private void touch(int action, float x, long after) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		MotionEvent event = MotionEvent.obtain(downTime, downTime + after, action, x, 25, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** The menu's two layers as its layout holds them: a clickable top one over the given one. */
	private void layers(ViewGroup menu, View under) {
		menu.addView(under);
		View top = new View(activity);
		top.setClickable(true);
		menu.addView(top);
	}

	/** A finger drawn slowly over v from (x0, y0) to (x1, y1) in ten steps, resting there before it lifts. */
	private void slowDrag(View v, int x0, int y0, int x1, int y1) {
		downTime = SystemClock.uptimeMillis();
		send(v, MotionEvent.ACTION_DOWN, x0, y0, 0);
		for (int i = 1; i <= 10; i++) {
			send(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, i * 20);
		}
		send(v, MotionEvent.ACTION_MOVE, x1, y1, 1200);
		send(v, MotionEvent.ACTION_UP, x1, y1, 1200);
		idle();
	}

	/** One event of the gesture that began at downTime, after ms. */
	private void send(View v, int action, float x, float y, long after) {
		MotionEvent event = MotionEvent.obtain(downTime, downTime + after, action, x, y, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
	}

	private List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
	}

	private void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
