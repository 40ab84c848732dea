package com.elvevia.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.Shop;
import com.elvevia.util.ZoeUtils;

/**
 * Tells how to reserve an album of one's own. The reserve button calls the shop, close finishes.
 */
public class ReserveElveViaActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reserve);
		Button reserve = (Button) findViewById(R.id.reserve);
		reserve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mobile number is used when the shop has no phone number.
				Shop shop = MyApplication.mAlbumApplication.getShop();
				String phone = shop.getPhone();
				if (TextUtils.isEmpty(phone)) {
					phone = shop.getMobile();
				}
				ZoeUtils.callPhone(ReserveElveViaActivity.this, phone);
			}
		});
		Button close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
