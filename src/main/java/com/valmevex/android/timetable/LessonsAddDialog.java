/*
 * Builds and immediately shows a two-field dialog for entering a lesson abbreviation and subject
 * name, with OK, Cancel and, for an existing lesson, Delete buttons. The constructor wires
 * everything, and the OK button stays disabled until both fields hold text. Two text watchers
 * share the flags mSaveEdit1 and mSaveEdit2 and recompute the OK state on every edit. The button
 * handlers only record which button was pressed; the caller reads that later through getChoise,
 * while the setters fill the labels and fields after construction.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class LessonsAddDialog extends AlertDialog {

	/*0 - OK
	 * 1 - Cancel
	 * 2 - Delete*/
	private int mChoise=1;
	
	private TextView mTitleText, mAbbrText, mSubjectText;
	private EditText mAbbrEdit, mSubejctEdit;
	private Button mPositivButton;
	
	/**
	 * Whether the abbreviation field (1) and the subject field (2) are non-empty; OK is enabled
	 * only when both are true.
	 */
	private boolean mSaveEdit1=false, mSaveEdit2=false;

	public LessonsAddDialog(Context context, boolean isCurrentLesson) {
		
		super(context, R.style.AppCompatAlertDialogStyle);

		setButton(DialogInterface.BUTTON_POSITIVE, 
				context.getText(R.string.lesson_dialog_ok),
				new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	mChoise=0;
			            }
			        });
		setButton(DialogInterface.BUTTON_NEGATIVE, 
				context.getText(R.string.lesson_dialog_cancel),
				new DialogInterface.OnClickListener() {
            		   public void onClick(DialogInterface dialog, int which) {
			        	   mChoise=1;
			           }
            	   });
		// The Delete button is added only when editing an existing lesson, so a choice of 2 can
		// only occur in that case.
		if (isCurrentLesson) {
			setButton(DialogInterface.BUTTON_NEUTRAL, 
					context.getText(R.string.lesson_dialog_delete),
					new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int which) {
                			mChoise=2;
                		}
                	});
		}
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.lesson_subject_dialog, null);
		View title = inflater.inflate(R.layout.lesson_subject_dialog_title, null);
		setView(view);
		setCustomTitle(title);
		// show() must come before getButton below, because an AlertDialog creates its buttons only
		// when it is first built; calling getButton earlier would return null.
		show();

		mPositivButton=getButton(BUTTON_POSITIVE);
		// Both fields start empty, so OK begins disabled until the watchers see text in both.
		mPositivButton.setEnabled(false);
		Button buttonNegButton=getButton(BUTTON_NEGATIVE);
		Button buttonNeuButton=getButton(BUTTON_NEUTRAL);
		// The size comes from a string resource; a value of 0 means keep the theme's default
		// button text size. Integer.valueOf throws NumberFormatException if the resource is not a
		// plain integer.
		int buttonTextSize=Integer.valueOf(context.getResources().getString(R.string.screen_dialog_default_button_size));
		if (buttonTextSize!=0) {
			mPositivButton.setTextSize(buttonTextSize);
			buttonNegButton.setTextSize(buttonTextSize);
			buttonNeuButton.setTextSize(buttonTextSize);
		}
		mAbbrText = (TextView)view.findViewById(R.id.lesson_subject_dialog_abbr);
		mSubjectText = (TextView)view.findViewById(R.id.lesson_subject_dialog_name);
		mTitleText = (TextView) title.findViewById(R.id.lesson_subject_dialog_title_name);
		mAbbrEdit = (EditText) view.findViewById(R.id.lesson_subject_dialog_edit1);
		// Cleared before the watcher is attached, so this does not touch mSaveEdit1.
		mAbbrEdit.setText("");
		mAbbrEdit.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }
	        // Sets this field's flag from the new length, then enables OK only if the other
	        // field's flag is also set. For example, with the subject filled and the abbreviation
	        // just erased to length 0, OK turns off.
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	if (s.length()==0) {
	        		mSaveEdit1=false;
	        	} else {
	        		mSaveEdit1=true;
	        	}
	        	if (mSaveEdit1 && mSaveEdit2) {
	        		mPositivButton.setEnabled(true);
	        	} else {
	        		mPositivButton.setEnabled(false);
	        	}
	        }
		});
		mAbbrEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    // Any key event carrying the Enter code hides the soft keyboard and is consumed,
			    // so no newline is inserted into the single-line input.
			    if((keyCode == KeyEvent.KEYCODE_ENTER)) {
				    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				    	      Context.INPUT_METHOD_SERVICE);
			    	imm.hideSoftInputFromWindow(mAbbrEdit.getWindowToken(), 0);
			    	return true;
				}
				return false;
			}
	    });
		mSubejctEdit = (EditText) view.findViewById(R.id.lesson_subject_dialog_edit2);
		mSubejctEdit.setText("");
		mSubejctEdit.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }
	        // Mirror of the abbreviation watcher: it updates mSaveEdit2 and applies the same
	        // both-fields rule to OK.
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	if (s.length()==0) {
	        		mSaveEdit2=false;
	        	} else {
	        		mSaveEdit2=true;
	        	}
	        	if (mSaveEdit1 && mSaveEdit2) {
	        		mPositivButton.setEnabled(true);
	        	} else {
	        		mPositivButton.setEnabled(false);
	        	}
	        }
		});
		mSubejctEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    if((keyCode == KeyEvent.KEYCODE_ENTER)) {
				    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				    	      Context.INPUT_METHOD_SERVICE);
			    	imm.hideSoftInputFromWindow(mSubejctEdit.getWindowToken(), 0);
			    	return true;
				}
				return false;
			}
	    });
	}
	
	public void setAbbrText(String s) {
		mAbbrText.setText(s);
	}
	public void setSubjectText(String s) {
		mSubjectText.setText(s);
	}
	public void setTitleText(String s) {
		mTitleText.setText(s);
	}
	public String getAbbrEdit() {
		return mAbbrEdit.getText().toString();
	}
	public String getSubjectEdit() {
		return mSubejctEdit.getText().toString();
	}
	public void setAbbrEdit(String s) {
		// setText runs the text watcher, so filling both fields through these setters also enables
		// OK.
		mAbbrEdit.setText(s);
	}
	public void setSubjectEdit(String s) {
		mSubejctEdit.setText(s);
	}
	public void reset() {
		mAbbrEdit.setText("");
		mSubejctEdit.setText("");
		// Disabled explicitly so OK is off after clearing, independent of the watcher flags.
		mPositivButton.setEnabled(false);
	}
	/**
	 * Returns 0 for OK, 1 for Cancel and 2 for Delete; this is meaningful once the dialog has been
	 * dismissed.
	 */
	public int getChoise() {
		return mChoise;
	}
}
