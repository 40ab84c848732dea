/*
 * Grid adapter over a list of photos. Position 0 always shows the add tile and every later
 * position shows an edit tile. The count equals photoList.size(), so with 3 photos the grid shows
 * one add tile and two edit tiles. Rows reuse their views through a ListItemView holder kept in
 * the view tag. Items and ids are not exposed: getItem returns null and getItemId returns 0.
 */
package com.elvevia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvevia.bin.Photo;

import java.util.ArrayList;

/**
 * 自定义视频Adapter
 */
public class CustomGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater listContainer;
    private ArrayList<Photo> photoList;

    public CustomGridAdapter(Context context, ArrayList<Photo> photoList) {
        this.context = context;
        this.photoList = photoList;
        listContainer = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Throws if photoList is null, because the constructor does not check it.
        return photoList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mView = convertView;
        ArrayList hashs = new ArrayList();
        ListItemView listItemView = null;
        if (mView == null) {
            //加载list_item布局
            listItemView = new ListItemView();
            mView = listContainer.inflate(R.layout.add_custom_grid_item, null);
            listItemView.addView = (LinearLayout) mView.findViewById(R.id.add_view);
            listItemView.editView = (LinearLayout) mView.findViewById(R.id.edit_view);
            // The tag lets a recycled view return its holder without new lookups.
            mView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) mView.getTag();
        }
        // 显示添加
        if (position == 0) {
            listItemView.addView.setVisibility(View.VISIBLE);
            listItemView.editView.setVisibility(View.GONE);
        }
        // 展示视频
        else {
            listItemView.addView.setVisibility(View.GONE);
            listItemView.editView.setVisibility(View.VISIBLE);
        }
        return mView;
    }

    public final class ListItemView { //自定义控件集合
        public LinearLayout addView;
        public LinearLayout editView;
        public ImageView customVideo;
    }


}
