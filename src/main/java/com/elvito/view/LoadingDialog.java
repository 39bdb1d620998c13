package com.elvito.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.elvito.palmreader.R;

/**
 * The spinner shown while a book is being opened. onCreate() shows it; dismiss() may be called
 * from any thread.
 */
public class LoadingDialog {

	private Context mContext;
	private ProgressDialog mDialog;

	public LoadingDialog(Context context) {
		mContext = context;
	}

	public void onCreate() {
		mDialog = new ProgressDialog(mContext);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(mContext.getString(R.string.progress_dialog_message));
		mDialog.show();
	}

	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
}
