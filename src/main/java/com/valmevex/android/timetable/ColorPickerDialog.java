/*
 * Builds an AlertDialog whose view stacks a colour preview strip above three SeekBars, one each
 * for red, green and blue, each running from 0 to 255. Any bar move rebuilds the colour from all
 * three bars and repaints the preview. OK hands the listener the opaque colour read from the bars.
 * Cancel, and cancelling the dialog by Back or an outside touch, call onCancel instead. Callers
 * construct it, call show, and may call dismiss.
 */
package com.valmevex.android.timetable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks an opaque colour with red, green and blue bars over a preview of the colour.
 */
public class ColorPickerDialog {

	public interface ColorPickerListener {
		void onOk(ColorPickerDialog dialog, int color);

		void onCancel(ColorPickerDialog dialog);
	}

	private final AlertDialog mDialog;
	private final SeekBar[] mBars = new SeekBar[3];
	private final View mPreview;

	public ColorPickerDialog(Context context, int color, int mode, final ColorPickerListener listener) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mPreview = new View(context);
		// The strip is 48 dp tall; the density factor turns that into pixels, for example 96 px at
		// density 2.
		layout.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (48 * context.getResources().getDisplayMetrics().density)));
		// Only the three colour channels seed the bars, so any alpha in the passed colour is
		// dropped.
		int[] parts = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < 3; i++) {
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			mBars[i].setProgress(parts[i]);
			mBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Reads all three bars, not just the one that moved, so the preview always
					// matches getColor.
					mPreview.setBackgroundColor(getColor());
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			layout.addView(mBars[i]);
		}
		// The bars got their progress before their listeners were attached, so the preview needs
		// this first paint.
		mPreview.setBackgroundColor(getColor());
		mDialog = new AlertDialog.Builder(context).setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onOk(ColorPickerDialog.this, getColor());
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel(ColorPickerDialog.this);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel(ColorPickerDialog.this);
					}
				}).create();
	}

	private int getColor() {
		// Color.rgb gives full alpha: bars at 0x12, 0x34 and 0x56 give 0xFF123456.
		return Color.rgb(mBars[0].getProgress(), mBars[1].getProgress(), mBars[2].getProgress());
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
