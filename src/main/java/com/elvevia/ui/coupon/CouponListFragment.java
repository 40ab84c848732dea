/*
 * Shows every coupon supplied by the host CouponActivity in a padded ListView built in code. Each
 * row has a button that opens TakeCouponActivity, and tapping the row opens CouponDetailActivity;
 * both start for a result. The list starts empty and is filled only when the host calls
 * updateNoCollectedCouponLayout(), which copies the host's list. Each row view keeps its Holder in
 * its own tag and the bound Coupon in the button's tag. The listeners are created once per
 * inflated view, so they read whichever coupon was bound last.
 * updateNoCollectedCouponLayout(Coupon) copies only photos onto a matching entry.
 */
package com.elvevia.ui.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevia.R;
import com.elvevia.bin.Coupon;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.util.Constants;
import com.elvevia.util.DateParser;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ZoeUtils;

import java.util.ArrayList;

public class CouponListFragment extends Fragment{
	
	private ListView mCouponListView;
	
	/**
	 * A copy of the host's list that is refreshed only by updateNoCollectedCouponLayout(). The
	 * host's list object itself is never kept.
	 */
	private ArrayList<Coupon> mAllCoupons = new ArrayList<Coupon>();
	private CouponListAdapter mListAdapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListAdapter = new CouponListAdapter();
		// No request is made here. Rows appear once the host pushes data through
		// updateNoCollectedCouponLayout().
		mCouponListView.setAdapter(mListAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// 10 dp converted to pixels and reused for the divider height and all four paddings.
		int custom_distance_10 = ZoeUtils.Dp2Px(getActivity(), 10);
		mCouponListView = new ListView(getActivity());
		mCouponListView.setDivider(getResources().getDrawable(R.drawable.color_white));
		mCouponListView.setDividerHeight(custom_distance_10);
		mCouponListView.setPadding(custom_distance_10, custom_distance_10, custom_distance_10, custom_distance_10);
		// A zero cache color hint turns off the solid-color scrolling cache, so the background
		// shows through while scrolling.
		mCouponListView.setCacheColorHint(0);
		mCouponListView.setVerticalScrollBarEnabled(false);
		ViewPager.LayoutParams params = new ViewPager.LayoutParams();
		params.width = ViewPager.LayoutParams.MATCH_PARENT;
		params.height = ViewPager.LayoutParams.MATCH_PARENT;
		// Fills its parent in both directions.
		mCouponListView.setLayoutParams(params);
		return mCouponListView;
	}
	
	private class CouponListAdapter extends BaseAdapter{
		
		class Holder{
			private ImageView cover;
			private TextView couponTitle;
			private TextView couponDesc;
			private TextView lastTotal;
			private TextView lastDay;
			private Button collectBtn;
		}
		
		
		@Override
		public int getCount() {
			return mAllCoupons.size();
		}

		@Override
		public Object getItem(int position) {
			return mAllCoupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView == null || convertView.getTag() == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.all_coupon_list_item, null);
				holder.cover = (ImageView) convertView.findViewById(R.id.coupon_cover);
				holder.couponTitle = (TextView) convertView.findViewById(R.id.coupon_title);
				holder.couponDesc = (TextView) convertView.findViewById(R.id.coupon_description);
				holder.lastTotal = (TextView) convertView.findViewById(R.id.last_total);
				holder.lastDay = (TextView) convertView.findViewById(R.id.last_day);
				holder.collectBtn = (Button) convertView.findViewById(R.id.collection_coupon_btn);
				// Created once per inflated view. The coupon is read from the button's tag at
				// click time because the view is rebound to other positions.
				holder.collectBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Coupon coupon = (Coupon) v.getTag();
						toLogin(coupon);
					}
				});
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// v is the row view, whose tag is the Holder set below. The bound coupon
						// sits on that holder's button.
						Holder holder = (Holder) v.getTag();
						Coupon coupon = (Coupon) holder.collectBtn.getTag();
						Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
						intent.putExtra("coupon", coupon);
						// The request code separates this result from the one started by toLogin.
						startActivityForResult(intent, Constants.REQUEST_CODE_COUPON_DETAIL);
					}
				});
				
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			Coupon coupon = mAllCoupons.get(position);
			// Only the image is skipped for a null coupon or one without photos. The text below
			// still reads coupon, so entries must be non-null. The cover is cleared first, and its
			// tag names the url loaded for this coupon, so a late load for an earlier one is dropped.
			holder.cover.setImageBitmap(null);
			holder.cover.setTag(null);
			if(coupon !=null&&coupon.getPhotos()!=null&&!coupon.getPhotos().isEmpty()) {
				ImageAsyncTask imageAsyncTask = new ImageAsyncTask(getActivity(), holder.cover, coupon.getPhotos().get(0).getAlbumId());
				holder.cover.setTag(ImageUtils.getPhotoUrl(coupon.getPhotos().get(0), 400));
				imageAsyncTask.execute(ImageUtils.getPhotoUrl(coupon.getPhotos().get(0), 400));
			}
			
			holder.couponTitle.setText(coupon.getName());
			holder.couponDesc.setText(coupon.getTitle());
			// The format places the remaining count into the label.
			holder.lastTotal.setText(String.format("还剩%d张", coupon.getOver()));
			// Remaining days run from now to the coupon's end, so the value falls as time passes
			// and can go negative once end has passed.
			holder.lastDay.setText(String.format("还剩%d天", DateParser.getDays(coupon.getEnd()-System.currentTimeMillis())));
			// Rebound on every getView so both click listeners see this position's coupon.
			holder.collectBtn.setTag(coupon);
			return convertView;
		}
		
	}

	private void toLogin(Coupon coupon){
		Intent intent = new Intent(getActivity(), TakeCouponActivity.class);
		intent.putExtra("coupon", coupon);
		// Started from the fragment, so the result with REQUEST_CODE_LOGIN comes back to this
		// fragment's onActivityResult.
		this.startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
	}
	
	/**
	 * 更新未领取的优惠券界面
	 */
	public void updateNoCollectedCouponLayout(){
		// The host must be a CouponActivity, or the cast throws ClassCastException.
		ArrayList<Coupon> list = ((CouponActivity) getActivity()).getAllCoupons();
		// A null or empty list keeps the current entries rather than clearing the screen.
		if(list!=null&&!list.isEmpty()){
			mAllCoupons.clear();
			mAllCoupons.addAll(list);
		}
		// Before onActivityCreated the adapter is null. The copied data still shows later because
		// the new adapter reads mAllCoupons.
		if(mListAdapter!=null){
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 更新某张优惠券界面
	 */
	public void updateNoCollectedCouponLayout(Coupon coupon){
		// Matched with Coupon.equals, which is reference identity unless Coupon overrides it.
		int index = mAllCoupons.indexOf(coupon);
		if(index>=0){
			Coupon coup = mAllCoupons.get(index);
			// Only the photos are copied onto the stored entry; its other fields keep their old
			// values.
			coup.setPhotos(coupon.getPhotos());
		}
		if(mListAdapter!=null){
			mListAdapter.notifyDataSetChanged();
		}
	}
}
