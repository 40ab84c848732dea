/*
 * Forwards the caller's from_activity and optional coupon extras to LoginActivity with the number.
 * It then relays an OK result unchanged and closes, while any other result leaves this screen
 * open.
 */
package com.elvevia.ui.membership;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvevia.R;
import com.elvevia.bin.Coupon;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.ToastManager;

/**
 * Asks for the phone number, then logs in with it (LoginActivity). A login that succeeds is
 * passed back to the caller.
 */
public class BindMobileActivity extends BaseActivity {

	private short mFromActivity;
	private Coupon mCoupon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_mobile);
		// Read as a short, so callers must put a short extra; an extra of another type under this
		// key reads as the default.
		mFromActivity = getIntent().getShortExtra("from_activity", LoginActivity.FROM_ACTIVITY_ACCOUNT);
		mCoupon = (Coupon) getIntent().getSerializableExtra("coupon");
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.top_title)).setText(R.string.bind_mobile);
		final EditText phoneEdit = (EditText) findViewById(R.id.phone_edit);
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String phone = phoneEdit.getText().toString().trim();
				// Only an empty number is refused after trimming; any other text goes on to
				// LoginActivity.
				if (TextUtils.isEmpty(phone)) {
					ToastManager.makeToast(BindMobileActivity.this, getResources().getString(R.string.please_input_correct_phone));
				} else {
					Intent it = new Intent(BindMobileActivity.this, LoginActivity.class);
					// The coupon is forwarded only when the caller sent one.
					if (mCoupon != null) {
						it.putExtra("coupon", mCoupon);
					}
					it.putExtra("from_activity", mFromActivity);
					it.putExtra("phone", phone);
					startActivityForResult(it, Constants.REQUEST_CODE_LOGIN);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled login leaves this screen open so the number can be edited and tried again.
		if (resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}
}
