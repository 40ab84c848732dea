/*
 * Shows a feedback form and posts its trimmed text and phone number, checking only that the text
 * is not blank. The submit click builds the parameter map and starts a FeedBackTask. The task's
 * onPostExecute re-enables the button and tells the user the outcome. It closes the screen only
 * when the server reports success.
 */
package com.solmenex;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvevia.net.HttpPostAsyncTask;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.ToastManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 小相册意见反馈: the text and an optional phone number, posted to HOST+"feedback".
 */
public class SolmeNexFeedBackActivity extends BaseActivity {
	private EditText mContentEdit;
	private EditText mPhoneEdit;
	private Button mSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_feedback_about);

		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText(R.string.solmenex_feedback);

		mContentEdit = (EditText) findViewById(R.id.feedback_content);
		mPhoneEdit = (EditText) findViewById(R.id.feedback_phone);
		mSubmit = (Button) findViewById(R.id.btn_submit);
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because of the trim, text made only of whitespace counts as empty and shows the
				// prompt instead of posting.
				String content = mContentEdit.getText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					ToastManager.makeToast(SolmeNexFeedBackActivity.this,
							getResources().getString(R.string.solmenex_input_feedback_content));
					return;
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put(Constants.CONTENT, content);
				// The phone is always sent, even when the field is empty, so giving it stays
				// optional.
				params.put(Constants.PHONE, mPhoneEdit.getText().toString().trim());
				// No second submit while this one runs.
				mSubmit.setClickable(false);
				new FeedBackTask(Constants.HOST + "feedback").execute(params);
			}
		});
	}

	private class FeedBackTask extends HttpPostAsyncTask {

		public FeedBackTask(String url) {
			super(url);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Re-enabled before the result is checked, so the user can retry after a network
			// failure or a rejected submission.
			mSubmit.setClickable(true);
			// A null result is reported to the user as having no network.
			if (result == null) {
				ToastManager.makeToast(SolmeNexFeedBackActivity.this,
						getResources().getString(R.string.solmenex_network_not_found));
			} else if (result.optBoolean(Constants.SUCCESS, false)) {
				ToastManager.makeToast(SolmeNexFeedBackActivity.this,
						getResources().getString(R.string.solmenex_commit_success));
				// Only success closes the screen, so after a failure the typed text stays for
				// another try.
				finish();
			} else {
				// On a reply without success set to true, the server's msg text is shown as it is.
				ToastManager.makeToast(SolmeNexFeedBackActivity.this, result.optString("msg"));
			}
		}
	}
}
