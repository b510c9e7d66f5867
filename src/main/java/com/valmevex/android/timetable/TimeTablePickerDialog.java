/*
 * Shows a timetable slot's subject, hour and time in a custom title and its class, note and
 * teacher in the body, with update, delete and back buttons. Each button only records a choice
 * code, which the caller reads with getChoise once the dialog closes; the dialog changes no data
 * itself. The back key and show() both reset the choice to back, so a close made by neither update
 * nor delete reports back.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class TimeTablePickerDialog extends AlertDialog {

     private TextView mHour;
     private TextView mTime;
     private TextView mSubject;
     private TextView mClass;
     private TextView mNote;
     private TextView mTeacher;
     
     // 0 = update, 1 = delete, 2 = back
     private int mChoise = 2;
    
    /**
     * The constructor already shows the dialog; the text fields are found in the inflated views
     * afterward, and the caller fills them through the setters while it is visible. The neutral
     * button stands for delete.
     */
    public TimeTablePickerDialog(final Context context) {
        super(context, R.style.AppCompatAlertDialogStyle);
        this.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.timetable_dialog_picker_update), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
               mChoise = 0;
           }
       });

       this.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.timetable_dialog_picker_back), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
               mChoise = 2;
           }
       });
       this.setButton(AlertDialog.BUTTON_NEUTRAL, context.getText(R.string.timetable_dialog_picker_delete), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
               mChoise = 1;
           }
       });
    	
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        View v = inflater.inflate(R.layout.timetable_picker_dialog, null);
        
        View mTitle = inflater.inflate(R.layout.timetable_picker_dialog_title, null);
        
        this.setView(v);
        this.setCustomTitle(mTitle);
       
        this.show(); 
        
        mSubject = (TextView) mTitle.findViewById(R.id.timetable_picker_dialog_subject);
        mHour = (TextView) mTitle.findViewById(R.id.timetable_picker_dialog_hour);
        mClass = (TextView) v.findViewById(R.id.timetable_picker_dialog_class);
        mTime = (TextView) mTitle.findViewById(R.id.timetable_picker_dialog_time);
        mNote = (TextView) v.findViewById(R.id.timetable_picker_dialog_note);
        mTeacher = (TextView) v.findViewById(R.id.timetable_picker_dialog_teacher);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {   
            result = true;  
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
           onBack();
           result = true;  
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }
    
    @Override
    public void show() {
       // A reused dialog starts again from "back", so closing it without a button repeats nothing.
       mChoise = 2;
       super.show();
    }

    /**
     * Closes with the back choice; the back key also ends here.
     */
    public void onBack() {
       mChoise = 2;
       this.dismiss();
   }

    public void setTextSubject(String text) {
    	mSubject.setText(text);
    }
    
    public void setTextHour(String text) {
    	mHour.setText(text);
    }
    
    public void setTextClass(String text) {
    	mClass.setText(text);
    }
    
    public void setTextTime(String text) {
    	mTime.setText(text);
    }
    
    public void setTextNote(String text) {
    	mNote.setText(text);
    }
    
    public void setTextTeacher(String text) {
    	mTeacher.setText(text);
    }
    
    /**
     * Meaningful once the dialog is gone: AlertDialog buttons dismiss it after their listener has
     * set the value.
     */
    public int getChoise() {
        return mChoise;
    }
    
}
