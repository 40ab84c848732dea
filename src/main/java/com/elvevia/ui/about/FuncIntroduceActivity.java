/*
 * Displays text passed in by the caller under the function introduction title, with a back button
 * that closes the screen.
 */
package com.elvevia.ui.about;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvevia.R;
import com.elvevia.ui.BaseActivity;

public class FuncIntroduceActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_function_introduce);

		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText(R.string.about_function_introduction);
		
		TextView functionIntroduce_tv=(TextView)findViewById(R.id.functionIntroduce_tv);
		 // The text comes from the "functionintroduce" intent extra. When the extra is absent,
		 // getStringExtra returns null and the view shows no text.
		 String functionIntroduce=getIntent().getStringExtra("functionintroduce");
		 functionIntroduce_tv.setText(functionIntroduce);
	}
}
