/*
 * Asks for two pieces of text for a new subject and keeps its OK button disabled until both fields
 * hold at least one character. Two text watchers each update one flag and then recompute the
 * button state from both flags. OK sets mSave before dismissing and Cancel clears it, and callers
 * read save() and the two getters after the dialog closes. The constructor does not show the
 * dialog, so callers show it themselves.
 */
package com.valmevex.android.timetable;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class LessonsDialogAdd extends Dialog {
	
	private EditText mEditText1;
	private EditText mEditText2;
	private Button mButtonOk;
	private Button mButtonCancel;
	/**
	 * True only when the last close came through OK; reset() does not clear it, so a close by
	 * other means keeps the previous value.
	 */
	private boolean mSave;
	/**
	 * One non-empty flag per field; OK is enabled only while both are true.
	 */
	private boolean mSaveEdit1;
	private boolean mSaveEdit2;
	
	public LessonsDialogAdd(Context context) {
		super(context);
		setContentView( R.layout.lesson_dialog_subject );
		setTitle("Pridaj predmet:");
		
		mSave = false;
		mSaveEdit1 = false;
		mSaveEdit2 = false;
		
		mButtonOk = (Button) findViewById( R.id.lesson_dialog_subject_ok );
		mButtonOk.setEnabled(false);					// zaiatku dam tlacidlu OK negaktivitu
		mButtonOk.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				mSave = true;
				dismiss();
			}
		} );
		
		mButtonCancel = (Button) findViewById( R.id.lesson_dialog_subject_cancel);
		mButtonCancel.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				mSave = false;
				dismiss();
			}
			} );
		
		mEditText1 = (EditText) findViewById( R.id.lesson_dialog_subject_edit1 );
		// This runs before the watcher is attached, so it does not trigger it; the button stays
		// disabled from the setting above.
		mEditText1.setText("");
		mEditText1.addTextChangedListener(new TextWatcher() {		// pridam zachytenie zmeny textu v edite
			public void afterTextChanged( Editable s ) {}
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
			// Runs on every text change, including those from setEdit1() and reset(). Example:
			// field 1 holds "A" and field 2 is empty, so the flags are true and false and OK stays
			// disabled; typing one character into field 2 makes both flags true and enables it.
			public void onTextChanged( CharSequence s, int start, int before, int count) {
				if( s.length() == 0 ) { 				// ked edit je prazdny
					mSaveEdit1 = false;					// ulozenie edita nedovolim
				} else {								// inak uloz edit dovol
					mSaveEdit1 = true;
				}
				if(mSaveEdit1 && mSaveEdit2) {			// ak su povolene oba fieldy
					mButtonOk.setEnabled(true);			// daj thlacidlu funkcnost
				} else {								// inak ziadnu funkcnost
					mButtonOk.setEnabled(false);
				}
			}
		} );
		
		// Returning true for Enter consumes both its down and up events and hides the soft
		// keyboard, so the key never reaches the field.
		mEditText1.setOnKeyListener( new  View.OnKeyListener() {	//zachytavam stlacanie ENTER v klavesnici
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				 boolean status = false;
				 if(keyCode == KeyEvent.KEYCODE_ENTER) {
					 InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);	  			    	
					 imm.hideSoftInputFromWindow( mEditText1.getWindowToken(), 0);
					 status = true;
				 }
				 return status;
			}
		} );
		
		mEditText2 = (EditText) findViewById( R.id.lesson_dialog_subject_edit2 );
		mEditText2.setText("");
		mEditText2.addTextChangedListener(new TextWatcher() {		// pridam zachytenie zmeny textu v edite
			public void afterTextChanged( Editable s ) {}
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
				if( s.length() == 0 ) { 				// ked edit je prazdny
					mSaveEdit2 = false;					// ulozenie edita nedovolim
				} else {								// inak uloz edit dovol
					mSaveEdit2 = true;
				}
				if(mSaveEdit1 && mSaveEdit2) {			// ak su povolene oba fieldy
					mButtonOk.setEnabled(true);			// daj thlacidlu funkcnost
				} else {								// inak ziadnu funkcnost
					mButtonOk.setEnabled(false);
				}
			}
		} );
		
		mEditText2.setOnKeyListener( new  View.OnKeyListener() {	//zachytavam stlacanie ENTER v klavesnici
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				 boolean status = false;
				 if(keyCode == KeyEvent.KEYCODE_ENTER) {
					 InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);	  			    	
					 imm.hideSoftInputFromWindow( mEditText2.getWindowToken(), 0);
					 status = true;
				 }
				 return status;
			}
		} );
		
	}
	
	/**
	 * Empties both fields and disables OK directly, whatever the watchers do; mSave is left
	 * unchanged.
	 */
	public void reset() {
		mEditText1.setText("");
		mEditText2.setText("");
		mButtonOk.setEnabled(false);
	}
	
	public boolean save() {
		return mSave;
	}
	
	public String getEdit1() {
		return mEditText1.getText().toString();
	}
	
	/**
	 * Goes through the watcher, so filling both fields with non-empty text from code enables OK.
	 */
	public void setEdit1( String str ) {
		mEditText1.setText( str );
	}
	
	public String getEdit2() {
		return mEditText2.getText().toString();
	}
	
	public void setEdit2( String str ) {
		mEditText2.setText( str );
	}
}
