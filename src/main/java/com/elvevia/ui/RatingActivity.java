/*
 * Collects feedback as four star ratings, a comment capped at 250 characters and a phone number,
 * then submits it off the UI thread. onCreate wires the widgets in initLayout and then resets them
 * in initData, and that order matters because initData writes to views that initLayout looks up.
 * On submit, the commit listener checks the input, shows the progress dialog and starts a thread
 * that calls FeedBack.send. The thread posts the outcome to handler as message 0 or 1, and handler
 * dismisses the dialog and shows a toast.
 */
package com.elvevia.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.R;
import com.elvevia.record.FeedBack;
import com.elvevia.record.IFeedBack;
import com.elvevia.util.ToastManager;

public final class RatingActivity extends BaseActivity {
	private TextView ratingTv1;
	private TextView ratingTv2;
	private TextView ratingTv3;
	private TextView ratingTv4;
	private RatingBar bar1;
	private RatingBar bar2;
	private RatingBar bar3;
	private RatingBar bar4;
	private EditText contentEt;
	private EditText phoneEt;
	private TextView countTv;
	private Button commitBtn;
	/**
	 * Created in initLayout and shown just before the worker thread starts; only handler dismisses
	 * it, so each submission has to end with a handler message.
	 */
	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating_layout);
		initLayout();
		initData();
	}

	private void initLayout() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("发送中...");
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RatingActivity.this.finish();
			}
		});

		((TextView) findViewById(R.id.top_title)).setText(R.string.about_feedback);
		bar1 = (RatingBar) findViewById(R.id.rating_bar1);
		bar2 = (RatingBar) findViewById(R.id.rating_bar2);
		bar3 = (RatingBar) findViewById(R.id.rating_bar3);
		bar4 = (RatingBar) findViewById(R.id.rating_bar4);
		// These listeners use ratingTv1 to ratingTv4, which are assigned further down; that works
		// because the callbacks run only after initLayout has returned. The label shows the float
		// as text, e.g. a rating of 3.5 becomes "3.5分".
		bar1.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				ratingTv1.setText(rating + "分");
			}
		});
		bar2.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				ratingTv2.setText(rating + "分");
			}
		});
		bar3.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				ratingTv3.setText(rating + "分");
			}
		});
		bar4.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				ratingTv4.setText(rating + "分");
			}
		});
		ratingTv1 = (TextView) findViewById(R.id.tv1_2);
		ratingTv2 = (TextView) findViewById(R.id.tv2_2);
		ratingTv3 = (TextView) findViewById(R.id.tv3_2);
		ratingTv4 = (TextView) findViewById(R.id.tv4_2);
		countTv = (TextView) findViewById(R.id.count_tv);
		contentEt = (EditText) findViewById(R.id.content_et);
		phoneEt = (EditText) findViewById(R.id.phone_et);
		commitBtn = (Button) findViewById(R.id.commit_btn);
		commitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The comment is checked first and the phone field only after it; the phone is
				// rejected only when it is blank after trimming, so any non-blank text passes.
				if (contentEt.getText().length() == 0) {
					ToastManager.makeToast(RatingActivity.this, "请留下宝贵意见");
				} else {
					String phone = phoneEt.getText().toString().trim();
					if (TextUtils.isEmpty(phone)) {
						ToastManager.makeToast(RatingActivity.this, getResources().getString(R.string.please_input_correct_phone));
					} else {
						progressDialog.show();
						MobclickAgent.onEvent(RatingActivity.this, "submit_feedback");
						// send runs on a separate thread that also reads the bars and fields; the
						// outcome reaches the UI only through handler, never by touching views
						// from this thread.
						new Thread(new Runnable() {

							@Override
							public void run() {
								IFeedBack feedback = new FeedBack();
								boolean result = feedback.send(RatingActivity.this, bar1.getRating(), bar2.getRating(), bar3.getRating(),
										bar4.getRating(), contentEt.getText().toString(), phoneEt.getText().toString());
								if (result) {
									// Code 0 means send returned true and 1 means it returned
									// false; handler switches on these codes.
									handler.sendEmptyMessage(0);
								} else {
									handler.sendEmptyMessage(1);
								}
							}
						}).start();
					}
				}
			}
		});

		contentEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Limit feedback text to 250 characters
				if (s.length() > 250) {
					// setText with the first 250 characters fires this callback again with length
					// 250, which skips this branch and refreshes the counter. For example, pasting
					// up to 260 characters leaves 250 and shows 250/250.
					contentEt.setText(contentEt.getText().toString().substring(0, 250));
				}
				countTv.setText(contentEt.length() + "/250");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Sets every bar to zero and writes the matching 0.0分 labels and the 0/250 counter directly,
	 * so the labels start out in step with the bars.
	 */
	private void initData() {
		bar1.setProgress(0);
		bar2.setProgress(0);
		bar3.setProgress(0);
		bar4.setProgress(0);
		ratingTv1.setText("0.0分");
		ratingTv2.setText("0.0分");
		ratingTv3.setText("0.0分");
		ratingTv4.setText("0.0分");
		countTv.setText("0/250");
	}

	
	/**
	 * Built with the no-arg constructor while the activity is constructed on the UI thread, so it
	 * handles messages on the main looper and can safely dismiss the dialog and show toasts. A
	 * what value other than 0 or 1 would only dismiss the dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			switch (msg.what) {
			case 0: // 提交成功
				ToastManager.makeToast(RatingActivity.this, "感谢您的评分");
				break;
			case 1:
				ToastManager.makeToast(RatingActivity.this, "抱歉，请勿重复评价");
				break;
			}
		}
	};

}
