/*
 * Builds the settings screen and wires each row to a handler that opens a detail screen, dials a
 * number or logs an analytics event. About info is loaded at once from the JSON cached in
 * preferences, then refreshed by GetAboutInfoTask, which rewrites that cache. GetVersionInfo fills
 * the shared ElveViaUpdate.mNewVersion that the feature and FAQ rows need. GetChannelTask fetches
 * the shop's channel in the background so that the about row can prefer the channel's phone.
 * GetUserInfoTask reloads the membership and then opens mobile binding or account security;
 * isCheckingUserInfo keeps only one such task running at a time.
 */
package com.elvevia.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.About;
import com.elvevia.bin.AlbumNewVersion;
import com.elvevia.bin.Channel;
import com.elvevia.bin.Membership;
import com.elvevia.bin.ShareMessage;
import com.elvevia.net.Download;
import com.elvevia.net.HttpGetAsyncTask;
import com.elvevia.ui.about.AboutElveViaActivity;
import com.elvevia.ui.about.AccountSecurityActivity;
import com.elvevia.ui.about.CommonQuestionActivity;
import com.elvevia.ui.about.FeedBackActivity;
import com.elvevia.ui.about.FuncIntroduceActivity;
import com.elvevia.ui.about.ShareAuthorizeActivity;
import com.elvevia.ui.about.SoftUpdateActivity;
import com.elvevia.ui.membership.BindMobileActivity;
import com.elvevia.ui.membership.LoginActivity;
import com.elvevia.update.ElveViaUpdate;
import com.elvevia.util.Constants;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements View.OnClickListener{

	private SharedPreferences mPreferences;
	private About mAbout;
	private LinearLayout mCustomerServiceLayout;
	private boolean isCheckingUserInfo;
	private Channel mChannel;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        MobclickAgent.onEvent(this, "elvevia_mywxb");
        // The "ixdavex" preferences file holds the cached "about", "shared_json" and
        // "membership" JSON read in this class.
        mPreferences = getSharedPreferences("ixdavex", 0);
        // mPreferences must be set before setAboutInfo, which reads the cached about JSON from it.
        // The lookups started next only update state when their replies arrive.
        initViews();
        setAboutInfo();
        setVersionInfo();
        setChannelInfo();
    }

	private void setChannelInfo() {
		// mChannel stays null until this task's background work ends, and a failed or empty reply
		// leaves it null, so the about row falls back to the about phone.
		new GetChannelTask().execute();
	}

	private void initViews() {
		Button goback=(Button)findViewById(R.id.goback);
    	goback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();	
			}					
    	});
    	TextView title=(TextView)findViewById(R.id.top_title);
    	title.setText("设置");
    	
    	findViewById(R.id.funcIntroduce_layout).setOnClickListener(this);
    	findViewById(R.id.commonQuestion_layout).setOnClickListener(this);
    	findViewById(R.id.softUpdate_layout).setOnClickListener(this);
    	findViewById(R.id.about_elvevia_layout).setOnClickListener(this);
    	findViewById(R.id.authorize_layout).setOnClickListener(this);
    	findViewById(R.id.about_feedback_layout).setOnClickListener(this);
    	mCustomerServiceLayout = (LinearLayout)findViewById(R.id.customer_service_layout);
    	mCustomerServiceLayout.setOnClickListener(this);
    	
    	// The customer service row is hidden only when cached share settings exist, parse, and
    	// have phone_show false; with no cached JSON the row stays visible.
    	String shareData = getSharedPreferences("ixdavex", 0).getString("shared_json", "");
		if(!TextUtils.isEmpty(shareData)){
			ShareMessage shareMessage = ShareMessage.getShareMessageFromJsonString(shareData);
			if(shareMessage != null && shareMessage.isPhone_show() == false){
				mCustomerServiceLayout.setVisibility(View.GONE);
			}
		}
	}

	private void setAboutInfo() {
    	//first get info from sharedpreferences
		getAboutInfoFromSharedPreferences();
		//then ,get the network info
	    if(ZoeUtils.getNetworkType(this)!=-1){
	    	String url = Constants.APP_HOST + "information";
	    	new GetAboutInfoTask(url).execute();
	    }else{
	    	ToastManager.makeToast(this, this.getResources().getString(R.string.network_not_found));
	    }		
	}

    private void setVersionInfo() {
    	if(ZoeUtils.getNetworkType(this)!=-1){
	    	String url = Constants.APP_HOST + "client";
	    	Map<String,String> params=new HashMap<String,String>();
	    	// This JSON is sent as the single "query" parameter. When offline, no request is made
	    	// and no toast is shown, so mNewVersion keeps whatever value it already had.
	    	String query="{\"platform\":\"android\",\"project\":\"weixiangben\",\"type\":\"mobile\"}";
	    	params.put("query", query);
	    	new GetVersionInfo(url).execute(params);
    	}
	}

	private class GetVersionInfo extends HttpGetAsyncTask{
		public GetVersionInfo(String url){
			super(url);
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(result!=null){
				try {
					if(result.getBoolean("success")){
						JSONArray array = result.getJSONArray("data");
						// Only the first entry of data is used. An empty array makes getJSONObject
						// throw JSONException, which is caught and leaves mNewVersion unchanged.
						JSONObject obj = array.getJSONObject(0);
						AlbumNewVersion newVersion = AlbumNewVersion.getAlbumNewVersionFromJSONObject(obj);
						ElveViaUpdate.mNewVersion = newVersion;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    private void setAboutView(){
    	
    }
    
    private void getAboutInfoFromSharedPreferences() {
		String aboutInfo = mPreferences.getString("about", "");
		if(!TextUtils.isEmpty(aboutInfo)){
			mAbout = About.getAboutFromJsonString(aboutInfo);
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.funcIntroduce_layout:
			MobclickAgent.onEvent(this, "elvevia_mywxb_summary");
			// The feature and FAQ rows do nothing until a version record has been loaded, since
			// their text comes from mNewVersion.
			if(ElveViaUpdate.mNewVersion!=null){
				Intent i=new Intent(this,FuncIntroduceActivity.class);
				i.putExtra("functionintroduce", ElveViaUpdate.mNewVersion.getFeature());
				startActivity(i);
			}
			break;
		case R.id.commonQuestion_layout:
			MobclickAgent.onEvent(this, "elvevia_mywxb_qa");
			if(ElveViaUpdate.mNewVersion!=null){
				Intent i=new Intent(this,CommonQuestionActivity.class);
				i.putExtra("commonquestion",ElveViaUpdate.mNewVersion.getFaq());
				startActivity(i);
			}
			break;
		case R.id.softUpdate_layout:
			MobclickAgent.onEvent(this, "elvevia_mywxb_update");
			Intent it_softupdate=new Intent(this,SoftUpdateActivity.class);
			startActivity(it_softupdate);
			break;
		case R.id.customer_service_layout:
			MobclickAgent.onEvent(this, "elvevia_mywxb_tap_phone");
			// The customer service row dials only when the about info, cached or fetched, has a
			// non-empty phone.
			if(mAbout!=null && !TextUtils.isEmpty(mAbout.getPhone())){
				ZoeUtils.callPhone(this,mAbout.getPhone());
			}
			break;
		case R.id.authorize_layout:
			MobclickAgent.onEvent(this, "elvevia_mywxb_binding");
			Intent it_authorize=new Intent(this,ShareAuthorizeActivity.class);
			startActivity(it_authorize);
			break;
		case R.id.about_elvevia_layout:
			if(mAbout!=null){
				String businessPhone = "";
				// Channel numbers are used only when the channel has loaded and has at least one
				// of them. For example, an empty phone with mobile 123 gives 123; a null channel
				// gives the about phone; with neither, the extra is an empty string. The customer
				// service extra is always the about phone.
				if(mChannel != null && (!TextUtils.isEmpty(mChannel.getPhone()) || !TextUtils.isEmpty(mChannel.getMobile()))){
					// 商务电话：先取渠道电话，没有电话取渠道手机，都没有再取about中的电话
					if(!TextUtils.isEmpty(mChannel.getPhone())){
						businessPhone = mChannel.getPhone();
					} else if(!TextUtils.isEmpty(mChannel.getMobile())){
						businessPhone = mChannel.getMobile();
					}
				}else if(mAbout != null && !TextUtils.isEmpty(mAbout.getPhone())){
					businessPhone = mAbout.getPhone();
				}
				
				Intent it_about=new Intent(this,AboutElveViaActivity.class);
				it_about.putExtra("aboutdescription", mAbout.getAbout());
				it_about.putExtra("businessadvisoryphone", businessPhone);
				it_about.putExtra("customerservicephone", mAbout.getPhone());
				startActivity(it_about);
			}
			break;
		case R.id.about_feedback_layout:
			Intent it_feedback=new Intent(this,FeedBackActivity.class);
			startActivity(it_feedback);
			break;
		}
	}
	
	private class GetAboutInfoTask extends HttpGetAsyncTask{
		public GetAboutInfoTask(String url){
			super(url);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(result!=null){
				try {
					if(result.getBoolean("success")){
						JSONArray array = result.getJSONArray("data");
						if(array!=null&&array.length()>0){
						    JSONObject aboutObj = array.getJSONObject(0);
						    // The cache is written only when About parses the object, and the raw
						    // object string is what getAboutFromJsonString reads next time. A null
						    // result or a false success flag leaves both mAbout and the cache
						    // unchanged.
						    mAbout = About.getAboutFromJsonObjct(aboutObj);			         
						    if(mAbout!=null){
						    	setAboutView();
						    	mPreferences.edit().putString("about", aboutObj.toString()).commit();
						    }
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}	
	}
	
	private class GetUserInfoTask extends AsyncTask<Void,Void,Void>{
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(AboutActivity.this);
			dialog.setMessage("正在加载帐户信息，请稍候...");
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = Constants.APP_HOST + "user/info";
			// This runs off the UI thread, and the preferences write and the
			// MyApplication.mMembership update finish before onPostExecute reads the membership.
			// An empty response changes nothing.
			String result = Download.getResponseForGet(url,null);
			if(!TextUtils.isEmpty(result)){
				try {
					JSONObject object = new JSONObject(result);
					SharedPreferences preferences = getSharedPreferences("ixdavex", MODE_PRIVATE);
					if(object.getBoolean("success")){
						JSONObject dataObj = object.getJSONObject("data");
						preferences.edit().putString("membership", dataObj.toString()).commit();
						MyApplication.mMembership = Membership.getMembershipFromJsonObject(dataObj);
					}else{
					    // A false success clears the stored membership, so the follow-up step
					    // opens mobile binding. When no membership is held there is nothing to
					    // remove.
					    if(MyApplication.mMembership != null){
					    	preferences.edit().remove("membership").commit();
					        MyApplication.mMembership = null;
					    }
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// No screen is opened if the activity is already finishing, but the dialog is
			// dismissed and the guard flag is cleared either way.
			if(!AboutActivity.this.isFinishing()){
				if(MyApplication.mMembership == null){
					Intent intent = new Intent(AboutActivity.this,BindMobileActivity.class);
					intent.putExtra("from_activity",LoginActivity.FROM_ACTIVITY_ACCOUNT);
					startActivity(intent);
				}else{
					MobclickAgent.onEvent(AboutActivity.this, "elvevia_mywxb_security");
					Intent intent = new Intent(AboutActivity.this,AccountSecurityActivity.class);
					startActivity(intent);
				}				
			}
			isCheckingUserInfo = false;
		}
	}
	
    private void getUserInfo(){
   	// Repeated taps while a lookup runs are ignored; the flag is cleared only in
   	// GetUserInfoTask.onPostExecute.
   	if(!isCheckingUserInfo){
   		isCheckingUserInfo = true;
   		new GetUserInfoTask().execute();
   	}

   }
    
    private class GetChannelTask extends AsyncTask<Void,Void,Void>{
    	
		@Override
		protected Void doInBackground(Void... params) {
			// Two requests run in sequence: the shop record gives the channel id, and the channel
			// record is then fetched with it. The host string is joined to "shop/" or "channel/"
			// with no separator added.
			String shopUrl = String.format("%sshop/%s", Constants.APP_SHOP_HOST,MyApplication.mAlbumApplication.getShop().getId());
			String result = Download.getResponseForGet(shopUrl, null);
			try {
				if(!TextUtils.isEmpty(result)){
					JSONObject object = new JSONObject(result);
					// A missing channel or _id, a false success, or malformed JSON (caught below)
					// all end the task with mChannel unchanged.
					if(object.getBoolean("success") && object.getJSONObject("data").has("channel")){
						JSONObject channel = object.getJSONObject("data").getJSONObject("channel");
						if(channel.has("_id")){
							String channelUrl = String.format("%schannel/%s", Constants.APP_SHOP_HOST,channel.getString("_id"));
							String channelStr = Download.getResponseForGet(channelUrl, null);
							if(!TextUtils.isEmpty(channelStr)){
								JSONObject channelObj = new JSONObject(channelStr);
								if(channelObj.getBoolean("success")){
									mChannel = Channel.getChannelFromJsonObject(channelObj.getJSONObject("data"));
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}   	
    }
}
