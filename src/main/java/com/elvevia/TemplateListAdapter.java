/*
 * Shows a list of photos as thumbnails and marks one selected row. Rows are recycled through a
 * ListItemView holder kept in the view's tag, and each thumbnail comes from ImageManager's cache
 * or is loaded by an ImageAsyncTask. A click on another row moves selectPosition, tells the
 * listener and redraws the list so the marker moves.
 */
package com.elvevia;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.imagecache.ImageManager;
import com.elvevia.util.ComUtil;
import com.elvevia.util.ImageUtils;

import java.util.ArrayList;

public class TemplateListAdapter extends BaseAdapter {

    private LayoutInflater listContainer;
    /**
     * Index of the marked row; it starts at 0, so the first photo is marked until another is
     * clicked.
     */
    private int selectPosition = 0;
    private ArrayList<Photo> photoList = new ArrayList<Photo>();
    private Context context;
    private SelectTemplateListerner selectTemplateListerner;

    /**
     * Keeps the caller's list itself, so changes to it appear after notifyDataSetChanged.
     */
    public TemplateListAdapter(ArrayList photoList, Context context) {
        this.photoList = photoList;
        this.context = context;
        this.listContainer = LayoutInflater.from(context);
    }

    public SelectTemplateListerner getSelectTemplateListerner() {
        return selectTemplateListerner;
    }

    public void setSelectTemplateListerner(
            SelectTemplateListerner selectTemplateListerner) {
        this.selectTemplateListerner = selectTemplateListerner;
    }

    @Override
    public int getCount() {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ArrayList<String> list = new ArrayList<String>();
        // 自定义视图
        ListItemView listItemView = null;
        // A new row inflates the layout and stores its views in the holder; a recycled row reuses
        // the holder from its tag and skips the lookups.
        if (convertView == null) {
            listItemView = new ListItemView();
            // 获取list_item布局文件的视图
            convertView = listContainer.inflate(R.layout.template_list_item, null);
            // 获取控件对象
            listItemView.templateImageView = (ImageView) convertView.findViewById(R.id.template_imageview);
            listItemView.templateNameTextView = (TextView) convertView.findViewById(R.id.template_name_textview);
            listItemView.selectedTemplate = (LinearLayout) convertView.findViewById(R.id.selected_template);
            // 设置控件集到convertView
            convertView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) convertView.getTag();
        }
        // A recycled row may still carry another position's marker, so visibility is set in both
        // cases.
        if (position == selectPosition) {
            listItemView.selectedTemplate.setVisibility(View.VISIBLE);
        } else {
            listItemView.selectedTemplate.setVisibility(View.GONE);
        }
        // 设置文字和图片
        Photo photo = photoList.get(position);

        // The thumbnail URL is built for 60 dp converted to pixels on this screen.
        String imageUrl = ImageUtils.getPhotoUrl(photo, ComUtil
                .convertDip2Px(context, 60));
        // The tag records which URL this view now shows; clearing the bitmap removes a recycled
        // row's old thumbnail until the new one arrives.
        listItemView.templateImageView.setTag(imageUrl);
        listItemView.templateImageView.setImageBitmap(null);
        listItemView.templateImageView.setVisibility(View.VISIBLE);
        // 取图片
        Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(
                imageUrl);
        // A missing or recycled cached bitmap starts a background load for this view; otherwise
        // the cached one is shown and tag_first marks it as set.
        if ((bitmap == null) || (bitmap.isRecycled())) {
            ImageAsyncTask imgLoader = new ImageAsyncTask(context,
                    listItemView.templateImageView, photo.getAlbumId(),
                    position);
            imgLoader.execute(new String[]{imageUrl});
        } else if (imageUrl.equals(listItemView.templateImageView
                .getTag())) {
            listItemView.templateImageView.setImageBitmap(bitmap);
            listItemView.templateImageView.setTag(R.id.tag_first, true);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the marked row does nothing. Example: with row 0 marked, tapping row 2
                // sets selectPosition to 2, calls onSelectTemplate(2) and redraws so only row 2
                // shows the marker.
                if (selectPosition != position) {
                    selectPosition = position;
                    if (selectTemplateListerner != null) {
                        selectTemplateListerner.onSelectTemplate(position);
                    }
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }

    /**
     * Holder for one row's views, stored in the row's tag by getView.
     */
    public final class ListItemView { // 自定义控件集合
        public ImageView templateImageView;
        public TextView templateNameTextView;
        public LinearLayout selectedTemplate;
    }

    public static interface SelectTemplateListerner {
        void onSelectTemplate(int position);
    }
}
