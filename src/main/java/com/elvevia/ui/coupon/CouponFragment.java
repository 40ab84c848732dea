/*
 * Shows the coupons of the application's current shop in a list and opens a detail screen when a
 * row is tapped. onCreateView inflates the layout, keeps the ListView and wires the row clicks.
 * onActivityCreated then attaches the adapter and starts the download. The order matters because
 * onActivityCreated needs the list view from onCreateView. When GetCouponsTask's response handler
 * runs, it refills mCoupons and has the adapter redraw the rows.
 */
package com.elvevia.ui.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.Coupon;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.net.HttpGetAsyncTask;
import com.elvevia.util.Constants;
import com.elvevia.util.DateParser;
import com.elvevia.util.ImageUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupon list whose rows open CouponDetailActivity. Coupons parsed by GetCouponsTask replace those
 * in mCoupons, which backs CouponListAdapter.
 */
public class CouponFragment extends Fragment {
	
	/**
	 * Assigned in onCreateView and first used in onActivityCreated, so it is non-null by the time
	 * the adapter is attached.
	 */
	private ListView mCouponListView;
	
	/**
	 * Read by the click listener, by the adapter and by the response handler. A row position
	 * indexes straight into this list.
	 */
	private ArrayList<Coupon> mCoupons = new ArrayList<Coupon>();
	private CouponListAdapter mListAdapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListAdapter = new CouponListAdapter();
		mCouponListView.setAdapter(mListAdapter);
		// Runs after the adapter is set, so the handler's notifyDataSetChanged always has an
		// adapter to call.
		getCoupons();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so the layout params of the layout's root view are not
		// resolved against container.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.coupon_fragment_layout, null);
		mCouponListView = (ListView) v.findViewById(R.id.coupon_list);
		mCouponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
				// The position indexes mCoupons, the same list getItem reads. putExtra accepts the
				// coupon only as a Serializable or Parcelable.
				intent.putExtra("coupon", mCoupons.get(position));
				startActivity(intent);
			}
		});
		return v;
	}
	
	private void getCoupons() {
		// The format adds no separator after APP_HOST, so the host must end with a slash. For host
		// H/ and shop id 7 the URL is H/coupon/shop/7.
		String url = String.format("%scoupon/shop/%s", Constants.APP_HOST, MyApplication.mAlbumApplication.getShop().getId());
		GetCouponsTask task = new GetCouponsTask(url);
		// The request takes no parameter maps, so an empty Map array fills the varargs.
		task.execute(new Map[0]);
	}
	
	private class GetCouponsTask extends HttpGetAsyncTask{

		public GetCouponsTask(String url) {
			super(url);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				// A null response leaves the current list unchanged.
				if(result == null) return ;
				// getBoolean throws JSONException when "success" is missing or not a boolean. The
				// catch below swallows it, so the list stays unchanged.
				boolean success = result.getBoolean("success");
				if(success) {
					JSONArray jsonarray = result.getJSONArray("data");
					// An empty data array keeps the previously shown coupons instead of clearing
					// them.
					if(jsonarray == null||jsonarray.length()<=0) return ;
					mCoupons.clear();
					for(int i = 0 ;i <jsonarray.length();i++) {
						JSONObject json = jsonarray.getJSONObject(i);
						Coupon coupon = Coupon.getCouponFromJsonObject(json);
						mCoupons.add(coupon);
					}
					// Called once after the whole loop, so the list redraws once per response.
					mListAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private class CouponListAdapter extends BaseAdapter{
		
		class Holder{
			private ImageView cover;
			private TextView couponTitle;
			private TextView couponDesc;
			private TextView lastTotal;
			private TextView lastDay;
		}

		@Override
		public int getCount() {
			return mCoupons.size();
		}

		@Override
		public Object getItem(int position) {
			return mCoupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder ;
			// A recycled view without a tag was not built here, so it is inflated anew instead of
			// being cast.
			if(convertView == null || convertView.getTag() == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.coupon_list_item, null);
				
				holder.cover = (ImageView) convertView.findViewById(R.id.coupon_cover);
				holder.couponTitle = (TextView) convertView.findViewById(R.id.coupon_title);
				holder.couponDesc = (TextView) convertView.findViewById(R.id.coupon_description);
				holder.lastTotal = (TextView) convertView.findViewById(R.id.last_total);
				holder.lastDay = (TextView) convertView.findViewById(R.id.last_day);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			Coupon coupon = mCoupons.get(position);
			// A coupon without photos shows no cover. Requires a CouponHomeActivity host; the image is
			// sized to that activity's screenWidth.
			if(coupon.getPhotos()!=null&&!coupon.getPhotos().isEmpty()) {
				ImageAsyncTask imageAsyncTask = new ImageAsyncTask(getActivity(), holder.cover, coupon.getPhotos().get(0).getAlbumId());
				imageAsyncTask.execute(ImageUtils.getPhotoUrlByWidth(coupon.getPhotos().get(0).getPath(), ((CouponHomeActivity)getActivity()).screenWidth));
			}
			
			holder.couponTitle.setText(coupon.getName());
			holder.couponDesc.setText(coupon.getTitle());
			holder.lastTotal.setText(Integer.toString(coupon.getOver()));
			// The day count comes from the coupon's span, end minus begin, through
			// DateParser.getDays.
			holder.lastDay.setText(Integer.toString(DateParser.getDays(coupon.getEnd()-coupon.getBegin())));
			
			
			return convertView;
		}
		
	}
}
