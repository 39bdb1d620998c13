/*
 * Callback for a dialog's OK, carrying int positions, and Cancel.
 */
package com.elvito.palmreader;

public interface MyDialogListener {

	void onOkClick(int aPosition[]);

	void onCancelClick();
}
