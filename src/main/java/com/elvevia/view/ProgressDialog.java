/*
 * Builds its layout in onCreate from the chosen style. Until then, setMessage, setMax, setProgress
 * and setIndeterminate only store their values in fields. A null mProgress is how they tell that
 * onCreate has not run. onCreate then replays those fields through the same setters, and once
 * mProgress exists later calls go to the views. After each max or progress change,
 * onProgressChanged rewrites the number and percent texts.
 */
package com.elvevia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvevia.R;

import java.text.NumberFormat;

/**
 * A progress dialog. Style 1 is a horizontal bar with the percent and a "progress/max" text that
 * the Formatter writes, under the dialog's message; any other style is a spinner beside the
 * message. Values set before show() are applied when the dialog is created.
 */
public class ProgressDialog extends AlertDialog {

	public interface Formatter {
		String format(int progress, int max);
	}

	private int mProgressStyle = 0;
	private ProgressBar mProgress;
	private TextView mMessageView;
	private TextView mProgressNumber;
	private TextView mProgressPercent;
	private Formatter mProgressNumberFormatter;
	private int mMax;
	private int mProgressVal;
	private boolean mIndeterminate;
	private CharSequence mMessage;

	public ProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view;
		// The style must be set before show(), because this is the only place it chooses the
		// layout and the text views to find.
		if (mProgressStyle == 1) {
			view = inflater.inflate(R.layout.alert_dialog_progress, null);
			mProgressNumber = (TextView) view.findViewById(R.id.progress_number);
			mProgressPercent = (TextView) view.findViewById(R.id.progress_percent);
		} else {
			view = inflater.inflate(R.layout.progress_dialog, null);
			mMessageView = (TextView) view.findViewById(R.id.message);
		}
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		setView(view);
		// Only positive stored max and progress values are replayed; a 0 leaves the bar at its
		// inflated default.
		if (mMax > 0) {
			setMax(mMax);
		}
		if (mProgressVal > 0) {
			setProgress(mProgressVal);
		}
		if (mMessage != null) {
			setMessage(mMessage);
		}
		// Always replayed, so a dialog that was never told otherwise gets a determinate bar,
		// because the field defaults to false.
		setIndeterminate(mIndeterminate);
		// Fills the number and percent texts once, even when neither max nor progress was
		// replayed.
		onProgressChanged();
		// Called last, after setView, so the alert dialog is built with this view.
		super.onCreate(savedInstanceState);
	}

	public void setProgressStyle(int style) {
		mProgressStyle = style;
	}

	public void setProgressNumberFormatter(Formatter formatter) {
		mProgressNumberFormatter = formatter;
		onProgressChanged();
	}

	@Override
	public void setMessage(CharSequence message) {
		// Before onCreate the text is only kept. The horizontal style shows it in the alert's own
		// message area. The spinner layout has its own message TextView.
		if (mProgress == null) {
			mMessage = message;
		} else if (mProgressStyle == 1) {
			super.setMessage(message);
		} else {
			mMessageView.setText(message);
		}
	}

	public void setMax(int max) {
		if (mProgress == null) {
			mMax = max;
		} else {
			mProgress.setMax(max);
			onProgressChanged();
		}
	}

	public void setProgress(int value) {
		if (mProgress == null) {
			mProgressVal = value;
		} else {
			mProgress.setProgress(value);
			onProgressChanged();
		}
	}

	public void setIndeterminate(boolean indeterminate) {
		if (mProgress == null) {
			mIndeterminate = indeterminate;
		} else {
			mProgress.setIndeterminate(indeterminate);
		}
	}

	/**
	 * Once the bar exists it is read directly, so the stored flag matters only before onCreate.
	 */
	public boolean isIndeterminate() {
		if (mProgress == null) {
			return mIndeterminate;
		}
		return mProgress.isIndeterminate();
	}

	// the texts under the horizontal bar follow its values
	private void onProgressChanged() {
		if (mProgressStyle != 1 || mProgress == null) {
			return;
		}
		// For progress 30 and max 120, the default number text is "30/120". The percent text
		// formats 0.25 for the current locale, for example "25%".
		int progress = mProgress.getProgress();
		int max = mProgress.getMax();
		if (mProgressNumberFormatter != null) {
			mProgressNumber.setText(mProgressNumberFormatter.format(progress, max));
		} else {
			mProgressNumber.setText(progress + "/" + max);
		}
		// The cast keeps the ratio fractional; int division would give 0 for any progress below
		// max.
		mProgressPercent.setText(NumberFormat.getPercentInstance().format((double) progress / max));
	}
}
