/*
 * Shows a dialog with a custom title, two read-only labels and two text fields for a lesson, and
 * records which of its two buttons closed it. The constructor builds and shows the dialog at once,
 * so callers fill it through the set methods afterwards and read the fields and getChoise() once
 * it is dismissed. reset() clears only the edit fields, not the labels or the recorded choice.
 */
package com.valmevex.android.timetable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class LessonsDetailsDialog extends AlertDialog {

	private TextView mClassText;
	private TextView mNoteText;
	private TextView mTitleText;
	
	private EditText mClassEdit;
	private EditText mNoteEdit;
	
	/**
	 * Result read by getChoise(): 0 after the OK button, 1 after the back button. It starts at 1
	 * and reset() never touches it, so a dismissal by any other means keeps the previous value,
	 * initially 1.
	 */
	private int mChoise = 1;
	
	public LessonsDetailsDialog(Context context) {
		super(context);
		
		setButton(context.getText(R.string.lesson_dialog_details_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mChoise = 0;
				dialog.dismiss();
			}
		});
		
		setButton2(context.getText(R.string.lesson_dialog_details_back), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mChoise = 1;
				dialog.dismiss();
			}
		});

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.lesson_details_dialog, null);
		View title = inflater.inflate(R.layout.lesson_details_dialog_title, null);

		setView(view);
		setCustomTitle(title);
		// The dialog is shown from inside the constructor, so it appears as soon as it is created;
		// the lookups below go through the inflated views directly rather than through the dialog.
		show();
		
		mClassText = (TextView) view.findViewById( R.id.lesson_details_dialog_abbr );
		mNoteText = (TextView) view.findViewById( R.id.lesson_details_dialog_name );
		
		mTitleText = (TextView) title.findViewById( R.id.lesson_details_dialog_title_name );
		
		mClassEdit = (EditText) view.findViewById( R.id.lesson_details_dialog_edit1 );
		mClassEdit.setText("");
		// Returning true for Enter consumes both its down and up events and hides the soft
		// keyboard, so the key closes the keyboard instead of being handled by the field.
		mClassEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag=false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( mClassEdit.getWindowToken(), 0 );
					flag = true;
				}
				return flag;
			}
		});
		
		mNoteEdit = (EditText) view.findViewById( R.id.lesson_details_dialog_edit2 );
		mNoteEdit.setText("");
		// Same Enter handling as the class field; the keyboard is hidden with the class field's
		// window token, which belongs to the same dialog window.
		mNoteEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag=false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( mClassEdit.getWindowToken(), 0 );
					flag = true;
				}
				return flag;
			}
		});
	}
	
	public void setClassText( String str ) {	// nastavim triedu predmetu
		mClassText.setText( str );
	}
	
	public void setNoteText( String str ) {		// nastavim popis predmetu
		mNoteText.setText( str );
	}
	
	public void setTitleText( String str) {
		mTitleText.setText( str );
	}
	
	public String getClassEdit() {
		return mClassEdit.getText().toString();
	}
	
	public  String getNoteEdit() {
		return mNoteEdit.getText().toString();
	}
	
	public void setClassEdit( String str ) {
		mClassEdit.setText( str );
	}
	
	public void setNoteEdit( String str ) {
		mNoteEdit.setText( str );
	}
	
	/**
	 * Empties both edit fields; the labels, the title and the stored choice stay as they were.
	 */
	public void reset() {
		mClassEdit.setText("");
		mNoteEdit.setText("");
	}
	
	public int getChoise() {		// zistim, ktore tlacidlo bolo stlacene
		return mChoise;
	}
	
	
}
