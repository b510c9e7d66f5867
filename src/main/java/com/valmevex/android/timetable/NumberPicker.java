/*
 * Provides a fixed-size stepper with a value label between "-" and "+" buttons, ranging from 5 to
 * 10 and starting at 5. Each step through the buttons updates the label and reports the new value
 * to HoursActivity.updateHoursGrid. setValue sets the value directly and sends no report.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NumberPicker extends LinearLayout {
	
    /**
     * Pixel sizes used directly, with no density conversion.
     */
    private static final int TEXT_WIDTH = 90;
    private static final int BUTTON_WIDTH = 80;
    private static final int HEIGHT = 70;
    private Button mDecrement;
    private Button mIncrement;
    public TextView mTextValue;
    private Integer mValue;
    private int mMin=5, mMax=10;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams lpButton;
		lpButton = new LinearLayout.LayoutParams(BUTTON_WIDTH, HEIGHT);
		LinearLayout.LayoutParams lpText;
		lpText = new LinearLayout.LayoutParams(TEXT_WIDTH, HEIGHT);

		initDecrementButton(context);
		initTextView(context);
		initIncrementButton(context);

		if (getOrientation()==LinearLayout.VERTICAL) {
			addView(mDecrement, lpButton);
			addView(mTextValue, lpText);
			addView(mIncrement, lpButton);
		} else {
			addView(mDecrement, lpButton);
			addView(mTextValue, lpText);
			addView(mIncrement, lpButton);
		}

	}

	private void initIncrementButton(Context context) {
		mIncrement = new Button(context);
		mIncrement.setTextSize(20);
		mIncrement.setText("+");
		mIncrement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				increment();
			}
		});
	}
		
	private void initTextView(Context context) {
		mValue = 5;
		mTextValue=new TextView(context);
		mTextValue.setTextSize(20);
		mTextValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean arg1) {
			}
		});
		mTextValue.setGravity(Gravity.CENTER);
		mTextValue.setText(mValue.toString());
	}

	private void initDecrementButton(Context context) {
		mDecrement=new Button(context);
		mDecrement.setTextSize(20);
		mDecrement.setText("-");
		mDecrement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				decrement();
			}
		});
	}

	public void increment() {
		if (mValue < mMax) {
			mValue=mValue+1;
			mTextValue.setText(mValue.toString());
			// The first argument is 1 after an increase and 2 after a decrease, and the second is
			// the new value. At 10, taps do nothing and no report is sent.
			HoursActivity.updateHoursGrid(1,mValue);
		}
	}

	public void decrement() {
		if (mValue > mMin) {
			mValue=mValue-1;
			mTextValue.setText(mValue.toString());
			HoursActivity.updateHoursGrid(2,mValue);
		}
	}

	public int getValue() {
		return mValue;
	}
	/**
	 * No bounds check is made and HoursActivity is not told of the change.
	 */
	public void setValue(int value) {
		mValue=value;
		mTextValue.setText(mValue.toString());
	}
}
