/*
 * Lists the user's coupon records from the host CouponActivity. Each row is bound to the coupon
 * that getMyCoupon finds for the record's coupon id, plus the record's mobile. Records are copied
 * from the host in onActivityCreated and again on updateMyCouponLayout(). Each row view keeps its
 * Holder in its own tag and the bound record in the title's tag. The click listener, created once
 * per inflated view, opens CouponDetailActivity with the current coupon marked as collected.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevia.R;
import com.elvevia.bin.Coupon;
import com.elvevia.bin.CouponRecord;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.util.Constants;
import com.elvevia.util.DateParser;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ZoeUtils;

import java.util.ArrayList;

public class MyCouponListFragment extends Fragment{
	
	private ListView mCouponListView;
	
	/**
	 * Holds records, not coupons. The coupon for each record is looked up from the host on every
	 * bind and every click.
	 */
	private ArrayList<CouponRecord> mRecordList = new ArrayList<CouponRecord>();
	private CouponListAdapter mListAdapter;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a CouponActivity. Records are copied before the adapter is attached, so
		// the first layout already has them.
		ArrayList<CouponRecord> temp = ((CouponActivity)getActivity()).getCouponRecord();
		// A null or empty list keeps whatever entries are present.
		if(temp !=null&&!temp.isEmpty()){
			mRecordList.clear();
			mRecordList.addAll(temp);
		}
		mListAdapter = new CouponListAdapter();
		mCouponListView.setAdapter(mListAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mCouponListView = new ListView(getActivity());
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
			private TextView phone;
		}

		@Override
		public int getCount() {
			return mRecordList.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder ;
			if(convertView == null ||convertView.getTag()==null){
				holder = new Holder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mycoupon_list_item, null);
				holder.cover = (ImageView) convertView.findViewById(R.id.coupon_cover);
				holder.couponTitle = (TextView) convertView.findViewById(R.id.coupon_title);
				holder.couponDesc = (TextView) convertView.findViewById(R.id.coupon_description);
				holder.lastTotal = (TextView) convertView.findViewById(R.id.last_total);
				holder.lastDay = (TextView) convertView.findViewById(R.id.last_day);
				holder.phone = (TextView) convertView.findViewById(R.id.phone);
				// Created once per inflated view. It reads the record from the title's tag, which
				// each bind refreshes.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Holder holder = (Holder) v.getTag();
						CouponRecord record = (CouponRecord) holder.couponTitle.getTag();
						// Looked up again at click time. If the host no longer finds the coupon,
						// the tap does nothing.
						Coupon coupon = ((CouponActivity)getActivity()).getMyCoupon(record.getCouponId());
						if(coupon == null) return;
						Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
						intent.putExtra("coupon", coupon);
						intent.putExtra("hascollected", true);
						// Under the "coupon_record" key this passes only the record's mobile
						// string, not the record itself.
						intent.putExtra("coupon_record", record.getMobile());
						startActivityForResult(intent, Constants.REQUEST_CODE_COUPON_DETAIL);
					}
				});
				convertView.setTag(holder);
			}else{
				holder=(Holder) convertView.getTag();
			}
			CouponRecord record = mRecordList.get(position);
			// Looked up on every bind. A null coupon (one the host does not find) loads no image and
			// leaves the coupon's texts empty; its row shows the record's mobile and opens nothing.
			Coupon coupon = ((CouponActivity)getActivity()).getMyCoupon(record.getCouponId());
			if(coupon !=null&&coupon.getPhotos()!=null&&!coupon.getPhotos().isEmpty()){
				ImageAsyncTask task = new ImageAsyncTask(getActivity(), holder.cover, coupon.getPhotos().get(0).getAlbumId());
				task.execute(ImageUtils.getPhotoUrl(coupon.getPhotos().get(0), 400));
			}
			holder.couponTitle.setText(coupon == null ? null : coupon.getName());
			// Rebound on every getView so the shared listener acts on this position's record.
			holder.couponTitle.setTag(record);
			holder.couponDesc.setText(coupon == null ? null : coupon.getTitle());
			holder.lastTotal.setText(coupon == null ? null : String.format("还剩%d张", coupon.getOver()));
			// Remaining days run from now to the coupon's end.
			holder.lastDay.setText(coupon == null ? null : String.format("还剩%d天", DateParser.getDays(coupon.getEnd()-System.currentTimeMillis())));
			// Set for every record, with or without a coupon.
			holder.phone.setText("预约手机号:"+record.getMobile());
			return convertView;
		}
		
	}
	
	/**
	 * 更新我的优惠券界面
	 */
	public void updateMyCouponLayout(){
		ArrayList<CouponRecord> temp = ((CouponActivity)getActivity()).getCouponRecord();
		if(temp !=null&&!temp.isEmpty()){
			mRecordList.clear();
			mRecordList.addAll(temp);
		}
		if(mListAdapter!=null){
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 更新我的某张优惠券界面
	 */
	public void updateMyCouponLayout(final Coupon coupon){
		// Redraws every row, which repeats the getMyCoupon lookup, so coupon data changed in the
		// host shows up.
		if(mListAdapter!=null){
			mListAdapter.notifyDataSetChanged();
		}
	}
	
}
