/*
 * Pages through the sixteen background drawables four at a time, one per sample view. The previous
 * and next buttons move a page, and the rate label shows the position as page/pageCount. Every
 * click reaches the single onClick, which tells the buttons apart by id and the samples by
 * identity. The chosen drawable's resource id is stored as an int preference in the "bookmark"
 * file.
 */
package com.elvito.palmreader;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the reading backgrounds four at a time; a tap on one sets it on the trial text, keeps it
 * as "system_setting_bg" and closes the dialog.
 */
public class BackgroundColorDialog extends Dialog implements View.OnClickListener {

	private static final int[] backgrounds = {R.drawable.bg01, R.drawable.bg02, R.drawable.bg03,
		R.drawable.bg04, R.drawable.bg05, R.drawable.bg06, R.drawable.bg07, R.drawable.bg08,
		R.drawable.bg09, R.drawable.bg10, R.drawable.bg11, R.drawable.bg12, R.drawable.bg13,
		R.drawable.bg14, R.drawable.bg15, R.drawable.bg16};
	private static final int[] sampleIds = {R.id.background_text01_id, R.id.background_text02_id,
		R.id.background_text03_id, R.id.background_text04_id};
	/**
	 * Sixteen backgrounds over four samples gives four pages; integer division would drop any
	 * remainder.
	 */
	private static final int pageCount = backgrounds.length / sampleIds.length;

	private TextView trialText;
	private View[] samples = new View[sampleIds.length];
	private TextView rate;
	private int page;

	public BackgroundColorDialog(Context context, TextView trialText) {
		super(context);
		this.trialText = trialText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.background_color);
		setContentView(R.layout.background_color);
		for (int i = 0; i < sampleIds.length; i++) {
			samples[i] = findViewById(sampleIds[i]);
			samples[i].setOnClickListener(this);
		}
		rate = (TextView) findViewById(R.id.background_rate_id);
		findViewById(R.id.background_pre_btn_id).setOnClickListener(this);
		findViewById(R.id.background_next_btn_id).setOnClickListener(this);
		showPage(0);
	}

	private void showPage(int newPage) {
		page = newPage;
		for (int i = 0; i < samples.length; i++) {
			// Page 2 with four samples shows backgrounds[8] to backgrounds[11].
			samples[i].setBackgroundResource(backgrounds[page * samples.length + i]);
		}
		// Shown one-based: page 0 reads 1/4.
		rate.setText((page + 1) + "/" + pageCount);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.background_pre_btn_id) {
			// The buttons do nothing at either end, which keeps page within 0 to pageCount - 1.
			if (page > 0) {
				showPage(page - 1);
			}
		} else if (v.getId() == R.id.background_next_btn_id) {
			if (page < pageCount - 1) {
				showPage(page + 1);
			}
		} else {
			for (int i = 0; i < samples.length; i++) {
				if (v == samples[i]) {
					int background = backgrounds[page * samples.length + i];
					trialText.setBackgroundResource(background);
					// The drawable's resource id itself is saved, not its index in backgrounds.
					new ShellRWSharesPreferences(getContext(), "bookmark").setIntInfo("system_setting_bg", background);
					dismiss();
				}
			}
		}
	}
}
