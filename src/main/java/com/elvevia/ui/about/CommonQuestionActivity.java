/*
 * Shows the common-questions screen with a back button and fixed title, filling its text view from
 * the "commonquestion" intent extra.
 */
package com.elvevia.ui.about;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvevia.R;
import com.elvevia.ui.BaseActivity;

public class CommonQuestionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_common_question);
		
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView goback_title = (TextView) findViewById(R.id.top_title);
		goback_title.setText(R.string.about_common_problem);
		
		TextView commonQuestionTextView = (TextView) findViewById(R.id.commonQuestion_tv);
		// When the extra is absent, getStringExtra returns null and the text view shows nothing.
		String commonQuestion = getIntent().getStringExtra("commonquestion");
		commonQuestionTextView.setText(commonQuestion);		
	}

}
