/*
 * Shows the member's card number and opens the scanner when the card area is tapped. It closes
 * itself when the background is tapped.
 */
package com.elvevia.ui.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.scanner.CaptureActivity;
import com.elvevia.ui.BaseActivity;

public class MembershipCardsActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.membershipcard);
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.membercard_show_layout);
		rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The analytics event is logged before the scanner starts.
				MobclickAgent.onEvent(MembershipCardsActivity.this, "elvevia_saoyisao");
				startActivity(new Intent(MembershipCardsActivity.this, CaptureActivity.class));
			}
		});
		
		TextView textview = (TextView) findViewById(R.id.vip);
		// %06d pads to six digits, so vip 42 shows as 000042. MyApplication.mMembership must be
		// set before this screen opens.
		textview.setText(String.format("会员卡号：%06d", MyApplication.mMembership.getVip()));
		
		//设置背景可点击
		TextView bgview = (TextView) findViewById(R.id.background_view);
		bgview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MembershipCardsActivity.this.finish();
			}
		});
	}
	
}
