package com.elvevia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The items of one album row in edit mode, shown in a grid of COLUMNS columns. The list is the
 * row's own list, so moves and removals change it. While an item is being dragged, its cell
 * (gonePosition) is hidden and follows the item through exchange().
 */
public class GridViewAdapter extends BaseAdapter {
	// the album_grid GridView has this many columns
	private static final int COLUMNS = 4;
	private Context context;
	private List<String> lstDate;
	private int listPosition;
	private int gonePosition = -1;
	private boolean isMoving = false;

	public GridViewAdapter(Context context, List<String> lstDate, int listPosition) {
		this.context = context;
		this.lstDate = lstDate;
		this.listPosition = listPosition;
	}

	@Override
	public int getCount() {
		return lstDate.size();
	}

	@Override
	public Object getItem(int position) {
		return lstDate.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.griditem_main, parent, false);
		}
		((TextView) convertView.findViewById(R.id.txt_userAge)).setText(lstDate.get(position));
		convertView.setVisibility(isMoving && position == gonePosition ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}

	/**
	 * -1 hides no cell.
	 */
	public void setGonePosition(int gonePosition) {
		this.gonePosition = gonePosition;
	}

	public void setMovingState(boolean isMoving) {
		this.isMoving = isMoving;
	}

	public int getRows() {
		return (lstDate.size() + COLUMNS - 1) / COLUMNS;
	}

	/**
	 * Swaps the neighbouring items at holdPosition and dragPosition: the dragged item moves to
	 * holdPosition, and its hidden cell with it.
	 */
	public void exchange(int holdPosition, int dragPosition, int dropPosition) {
		String dragItem = lstDate.get(dragPosition);
		lstDate.set(dragPosition, lstDate.get(holdPosition));
		lstDate.set(holdPosition, dragItem);
		if (gonePosition == dragPosition) {
			gonePosition = holdPosition;
		}
	}

	/**
	 * Removing the hidden item shows all cells again.
	 */
	public void removePosition(int position) {
		lstDate.remove(position);
		if (position == gonePosition) {
			gonePosition = -1;
		} else if (position < gonePosition) {
			gonePosition--;
		}
	}

	public void addFirst(String item) {
		lstDate.add(0, item);
	}

	public List<String> getLstDate() {
		return lstDate;
	}
}
