/*
 * Provides a custom numeric stepper, a value label between "-" and "+" buttons, limited to 5–90
 * through the buttons. Sizes come from integer string resources scaled by the screen size, read
 * once in the constructor before the child views are built. A tap steps the value once, and a long
 * press starts a self-reposting Runnable on a Handler that steps every 50 ms. The repeat continues
 * until the touch listener sees the finger lift or the gesture cancel and clears the shared
 * autoIncrement or autoDecrement flag.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyNumberPicker extends LinearLayout {
	
    private Button decrement;
    private Button increment;
    private TextView valueText;
    private Integer value;
    
    /**
     * The pause between repeated steps during a long press, in milliseconds.
     */
    private final long REPEAT_DELAY = 50;
    private final int MINIMUM = 5;
    private final int MAXIMUM = 90;

    private Context mContext;
    private Handler repeatUpdateHandler = new Handler();
    private boolean autoIncrement = false;
    private boolean autoDecrement = false;
    
    /**
     * Pixel height shared by the buttons and the label; the buttons also use it as their width, so
     * they are square.
     */
    int mHeight=0;
    int mWidth=0;

    /**
     * Each run steps the value once and schedules a new instance while its flag is still set; once
     * the touch listener clears the flag, the next run does nothing and the chain ends.
     */
    class RepetetiveUpdater implements Runnable {
			public void run() {
				if( autoIncrement ){
					increment();
					repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
				} else if( autoDecrement ){
					decrement();
					repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
				}
			}
    }
    
	@SuppressWarnings("deprecation")
	public MyNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;

		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		int button_size=Integer.valueOf(mContext.getResources().getString(R.string.screen_fixed_dialog_button_size));
		int text_width=Integer.valueOf(mContext.getResources().getString(R.string.screen_fixed_dialog_text_width));
		WindowManager windowM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowM.getDefaultDisplay();
		// Integer division happens first: a 1280-pixel-high screen gives 1280/100 = 12, so a
		// resource value of 8 yields 96 pixels rather than 102.
		mHeight=display.getHeight()/100*button_size;
		mWidth=display.getWidth()/100*text_width;

		initDecrementButton(context);
		initValueEditText(context);
		initIncrementButton(context);

		// In vertical orientation "+" is placed above the value; otherwise "-" sits on the left.
		// The orientation here is whatever the layout attributes set in the superclass
		// constructor.
		if (getOrientation()==LinearLayout.VERTICAL) {
			addView(increment);
			addView(valueText);
			addView(decrement);
		} else {
			addView(decrement);
			addView(valueText);
			addView(increment);
		}

	}

	/**
	 * Toggles only the three child views; the container's own enabled state is not passed to
	 * super.
	 */
	public void setEnabled(boolean enabled) {
		decrement.setEnabled(enabled);
		increment.setEnabled(enabled);
		valueText.setEnabled(enabled);
	}
    
	private void initIncrementButton(Context context) {
		
		int text_size=Integer.valueOf(mContext.getResources().getString(R.string.screen_fixed_dialog_plusminus_size));
		
		increment = new Button(context);
		increment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_size);
		increment.setText("+");
		increment.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		increment.setHeight(mHeight);
		increment.setWidth(mHeight);
		
		increment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				increment();
			}
		});
 
		increment.setOnLongClickListener(
				new View.OnLongClickListener(){
					public boolean onLongClick(View arg0) {
						// Setting the flag before posting lets the first run of the updater see it
						// and continue the chain.
						autoIncrement = true;
						repeatUpdateHandler.post( new RepetetiveUpdater() );
						return false;
					}
				}
		);
 
		increment.setOnTouchListener( new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Releasing or cancelling the touch stops the auto-repeat; returning false leaves
				// the event to the button's normal click and long-click handling.
				if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrement ){
					autoIncrement = false;
				}
				return false;
			}
		});
	}
		
	private void initValueEditText(Context context) {
		
		int text_size=Integer.valueOf(mContext.getResources().getString(R.string.screen_fixed_dialog_text_size));
		
		// Starts at 0, below MINIMUM, until setValue is called.
		value = new Integer(0);
		valueText=new TextView(context);
		valueText.setGravity(Gravity.CENTER);
		valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_size);
		valueText.setHeight(mHeight);
		valueText.setWidth(mWidth);
		valueText.setGravity(Gravity.CENTER);
		valueText.setText(value.toString());
	}

	private void initDecrementButton(Context context) {
		
		int text_size=Integer.valueOf(mContext.getResources().getString(R.string.screen_fixed_dialog_plusminus_size));
		
		decrement = new Button(context);
		decrement.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_size);
		decrement.setText("-");
		decrement.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		decrement.setHeight(mHeight);
		decrement.setWidth(mHeight);
		decrement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				decrement();
			}
		});

		decrement.setOnLongClickListener(
				new View.OnLongClickListener(){
					public boolean onLongClick(View arg0) {
						autoDecrement = true;
						repeatUpdateHandler.post( new RepetetiveUpdater() );
						return false;
					}
				}
		);
 
		decrement.setOnTouchListener( new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrement ){
					autoDecrement = false;
				}
				return false;
			}
		});
	}

	/**
	 * Capped at 90; taps at the cap are ignored and the label is left unchanged.
	 */
	public void increment() {
		if (value < MAXIMUM) {
			value=value+1;
			valueText.setText(value.toString());
		}
	}

	public void decrement() {
		if (value > MINIMUM) {
			value=value-1;
			valueText.setText(value.toString());
		}
	}

	public int getValue() {
		return value;
	}
	
	/**
	 * Values above 90 are clamped to 90 and negative values are ignored, keeping the previous
	 * value. Values from 0 to 4 are accepted even though decrement cannot go below 5. For example,
	 * setValue(120) shows 90 and setValue(-3) changes nothing.
	 */
	public void setValue(int value) {
		if (value>MAXIMUM) value=MAXIMUM;
		if (value>=0) {
			this.value=value;
			valueText.setText(this.value.toString());
		}
	}
}
