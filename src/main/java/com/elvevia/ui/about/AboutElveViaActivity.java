/*
 * Shows an about screen whose description and two phone numbers come from the launching intent's
 * extras. It reads the "shared_json" string from "ixdavex" preferences. If that string parses into
 * a ShareMessage with phone display turned off, both phone rows are hidden. Tapping a visible row
 * dials its number through ZoeUtils.callPhone and logs an analytics event.
 */
package com.elvevia.ui.about;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.R;
import com.elvevia.bin.ShareMessage;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.ZoeUtils;

public class AboutElveViaActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_elvevia);
		MobclickAgent.onEvent(this, "elvevia_mywxb_about");
		initViews();
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView goback_title = (TextView) findViewById(R.id.top_title);
		goback_title.setText(R.string.about_elvevia);

		// Kept final so the click listeners can read the phone number extras at tap time.
		final Intent data = getIntent();

		TextView aboutDescriptionTextView = (TextView) findViewById(R.id.about_desc);
		aboutDescriptionTextView.setText(data
				.getStringExtra("aboutdescription"));

		LinearLayout businessAdvisoryLayout = (LinearLayout) findViewById(R.id.business_advisory_layout);
		LinearLayout customerServiceLayout = (LinearLayout) findViewById(R.id.customer_service_layout);

		SharedPreferences preferences = getSharedPreferences("ixdavex", 0);
		String shareDataJson = preferences.getString("shared_json", "");
		// The phone rows stay visible when no JSON was stored or when it fails to parse into a
		// ShareMessage.
		if(!TextUtils.isEmpty(shareDataJson)){
			ShareMessage shareMessage = ShareMessage.getShareMessageFromJsonString(shareDataJson);
			if(null != shareMessage){
			    if(!shareMessage.isPhone_show()){
				   businessAdvisoryLayout.setVisibility(View.GONE);
				   customerServiceLayout.setVisibility(View.GONE);
				}
			}
		}
		businessAdvisoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZoeUtils.callPhone(AboutElveViaActivity.this,
						data.getStringExtra("businessadvisoryphone"));
				MobclickAgent.onEvent(AboutElveViaActivity.this,
						"elvevia_mywxb_about_channel_phone");
			}
		});
		customerServiceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZoeUtils.callPhone(AboutElveViaActivity.this,
						data.getStringExtra("customerservicephone"));
				MobclickAgent.onEvent(AboutElveViaActivity.this, "elvevia_mywxb_tap_phone");
			}
		});
	}

}
