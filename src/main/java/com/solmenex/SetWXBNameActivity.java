/*
 * Takes an album name, checks it, saves it into SolmeNex and opens SetMusicActivity for a result.
 * Focus on the name field is delayed: a touch first gives focus to a hidden EditText and raises
 * the keyboard, then a Handler message 500 ms later hands focus back to the name field. A
 * RESULT_OK from the music step is passed straight to this screen's caller and closes this screen,
 * so finishing the later steps unwinds the chain. The avatar comes from SolmeNex's in-memory
 * bitmap if one is set, else it is decoded from the upload info's file path.
 */
package com.solmenex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.bean.Music;
import com.solmenex.ui.BaseActivity;
import com.solmenex.ui.SetMusicActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.ToastManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Step 3 of the build flow: takes the album name, stores it in SolmeNex and moves on to music
 * selection.
 */
public class SetWXBNameActivity extends BaseActivity {
	private TextView mNameText,mMusicEdit;
	private ListView mListView;
	private EditText mNameEdit;
	private TextView mBackgroundText;
	private LinearLayout mSetMusicLayout;
	private LinearLayout mSelectMusicLayout;

	private ArrayList<Music> mMusics = new ArrayList<Music>();
	private EditText softEditText;
	/**
	 * Any message, whatever its what value, makes the name field focusable and focused again.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mNameEdit.setFocusableInTouchMode(true);
			mNameEdit.requestFocus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_set_wxbname);
		initViews();
		softEditText = (EditText) findViewById(R.id.soft_up_edit);
	}

	private void initViews() {
		TextView stepNumberText = (TextView) findViewById(R.id.step_number);
		stepNumberText.setText("3");
		TextView stepDesText = (TextView) findViewById(R.id.step_desc);
		stepDesText.setText(R.string.solmenex_set_app_name);
		mNameEdit = (EditText) findViewById(R.id.name_edit);
		// The field starts unable to take focus by touch, so the first tap cannot focus it before
		// the touch listener redirects focus.
		mNameEdit.setFocusableInTouchMode(false);
		mNameEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// On press, focus moves to softEditText and the keyboard is asked to show for
					// it; on release, focus comes back to the name field after 500 ms.
					mNameEdit.setFocusable(false);
					softEditText.setFocusable(true);
					softEditText.requestFocus();
					InputMethodManager imm = (InputMethodManager) softEditText
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(softEditText,
							InputMethodManager.SHOW_IMPLICIT);
					break;
				case MotionEvent.ACTION_UP:
					handler.sendEmptyMessageDelayed(1, 500);
					break;
				}
				// Returning false lets the EditText's own touch and click handling still run.
				return false;
			}
		});
		mNameEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		RelativeLayout previousLayout = (RelativeLayout) findViewById(R.id.previous_layout);
		RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.next_layout);

		previousLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nextLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Surrounding spaces are trimmed before both checks, so a name of only spaces
				// counts as empty.
				String name = mNameEdit.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					ToastManager.makeToast(SetWXBNameActivity.this,
							getResources().getString(R.string.solmenex_input_elvevia_name));
				} else if (!limitString(name)) {
					ToastManager.makeToast(SetWXBNameActivity.this,
							getResources().getString(R.string.solmenex_elvevia_name_tips));
				} else {
					SolmeNex.getInstance().setTitle(name);
					Intent intent = new Intent(SetWXBNameActivity.this,
							SetMusicActivity.class);
					startActivityForResult(intent, Constants.REQUEST_CODE_SETMUSIC);
				}
			}
		});
		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		if (SolmeNex.getInstance().getAvatarBitmap() != null) {
			avatar.setImageBitmap(SolmeNex.getInstance().getAvatarBitmap());
		}else if(!TextUtils.isEmpty(SolmeNex.getInstance().getUploadInfo().getAvatar())){
			// BitmapFactory.decodeFile returns null for a file it cannot decode, and the ImageView
			// is then left with no image.
			Bitmap bitmap = BitmapFactory.decodeFile(SolmeNex.getInstance().getUploadInfo().getAvatar());
			avatar.setImageBitmap(bitmap);
		}
		mNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public static boolean limitString(String name) {
		String regex = "^[A-Za-z0-9\u4e00-\u9fa5]+$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(name);
		return matcher.matches();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result leaves this screen open, so the user can change the name and press next
		// again.
		if (resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}
}
