/*
 * Shows a titled dialog with a caption, one text field and OK and Cancel buttons, and displays
 * itself as soon as it is built. OK stays disabled while the field is empty. Each button press
 * stores a choice code that callers read with getChoise, along with the typed text from getEdit.
 * reset restores the opening state so the same instance can be shown again.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class DaysEditDialog extends AlertDialog {
    
    /**
     * Starts at 1; OK sets 0 and Cancel sets 1. Neither listener runs when the dialog closes some
     * other way, so the value is then left as it was, which is 0 if OK was pressed earlier and
     * reset was not called.
     */
    private int mChoise = 1;
    private TextView mText;
    private EditText mEdit;
    /**
     * True exactly when the field holds at least one character; the watcher derives the OK button
     * state from it.
     */
    private boolean mSaveEdit1 = false;
    private Button mPositivButton;
    
    public DaysEditDialog(Context context, int theme) {
        super(context, theme);
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // With a null root the attach flag has no effect, so the layout's own root view comes back
        // and is passed to setView.
        View layout = inflater.inflate(R.layout.days_dialog, null, true);
        setView(layout);
        
        setTitle(R.string.days_dialog_title);
        
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.lesson_dialog_ok), new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
                mChoise = 0;
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.lesson_dialog_cancel), new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
                mChoise = 1;
            }
        });
        
        // Must come before getButton: the dialog creates its buttons only when shown, and
        // getButton returns null before that.
        show();
        
        mPositivButton = getButton(AlertDialog.BUTTON_POSITIVE);
        mPositivButton.setEnabled(false);
        
        mText = ((TextView)layout.findViewById(R.id.days_dialog_text));
        mEdit = ((EditText)layout.findViewById(R.id.days_dialog_edit));
        // The watcher is not attached yet, so this clear triggers nothing; OK stays disabled from
        // the call above.
        mEdit.setText("");
      
        mEdit.addTextChangedListener(new TextWatcher() {
            
            public void afterTextChanged(Editable s) {
                
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                
                // Any character counts, so a single space already enables OK.
                if (s.length() == 0) {
                  mSaveEdit1 = false;   
                }
                else {
                    mSaveEdit1 = true;  
                }
                
                if (mSaveEdit1) {
                    mPositivButton.setEnabled(true);
                } else {
                    mPositivButton.setEnabled(false);
                }
                
            }
        });
        
        mEdit.setOnKeyListener(new View.OnKeyListener() {
           
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Consumes every Enter event, both press and release, after hiding the soft
                // keyboard, so Enter never reaches the field.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager)getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        
    }
    
    public void setText(String text) {
        mText.setText(text);
    }
    
    public String getEdit() {
        return mEdit.getText().toString();
    }
    
    /**
     * Passes through the watcher, so non-empty text enables OK.
     */
    public void setEdit(String text) {
        mEdit.setText(text);
    }
    
    /**
     * Returns the dialog to its opening state: an empty field, a disabled positive button and
     * choice 1.
     */
    public void reset() {
        mChoise = 1;
        mEdit.setText("");
        mPositivButton.setEnabled(false);
    }
    
    /**
     * Replaces any filters on the field with one cap of length characters.
     */
    public void setLengthEditText(int length) {
        
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        mEdit.setFilters(FilterArray);
        
    }
    
    public int getChoise() {
        return mChoise;
    }

    
    
}
