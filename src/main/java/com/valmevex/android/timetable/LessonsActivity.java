/*
 * Edits one timetable cell: its lesson subject and the subject's color, the place, note and
 * teacher text, and an optional alarm. onCreate picks TIMETABLE or TIMETABLE_N from the "week"
 * extra, reads the cell's row, and wires two galleries, three text fields and the alarm icon.
 * Listeners only update fields, so nothing reaches the timetable row until Save. Save applies any
 * pending alarm change through saveAlarm or deleteAlarm, stores the color on the chosen subject,
 * writes the row and finishes. Subject add, edit and delete go through numbered dialogs built in
 * onCreateDialog, and alarm details come back from AlarmActivity in onActivityResult.
 */
package com.valmevex.android.timetable;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Both Save and Back return RESULT_OK. The extra "save" is 1 from Save and 0 from Back or the
 * system back key. The extra "update" is true once a subject was renamed or deleted here.
 */
public class LessonsActivity extends Activity {

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState, so the two must stay
     * in step.
     */
    private static final String BUTTON_SAVE_STATE = "stateSave";
    private static final String POSITION_SUBJECT = "subject1";
    private static final String POSITION_COLOR = "color1";
    /**
     * Dialog id for the alarm edit/delete menu. It shares the showDialog id space with the five
     * subject dialog ids 0 to 4 and must differ from them.
     */
    private static final int ALARM_EVENT_EDIT = 5;
    private static final int SUBJECT_ADD_DIALOG_ID = 0;
    private static final int SUBJECT_DELETE_DIALOG_ID = 1;
    private static final int SUBJECT_UPDATE_DIALOG_ID = 2;
    private static final int SUBJECT_ADD_ALERT_DIALOG_ID = 3;
    private static final int SUBJECT_DELETE_ALERT_DIALOG_ID = 4;
    /**
     * Request codes for AlarmActivity. They tell onActivityResult whether a new alarm or an edited
     * one came back.
     */
    private static final int ALARM_INTENT_CODE_ADD = 100;
    private static final int ALARM_INTENT_CODE_UPDATE = 200;

    /**
     * These are static, so alarm state and the color list outlive this instance and are
     * shared by any later LessonsActivity in the same process. A fresh start (no saved state)
     * re-reads the alarm state of its own cell in onCreate.
     */
    private static boolean mIsAlarmEvent = false, mWasAlarmOpen = false, mDeletedAlarm = false;
    /**
     * Result intent of the last AlarmActivity run. saveAlarm copies the alarm extras for the
     * scheduled broadcast from here, not from the mAlarm* fields.
     */
    private static Intent mAlarmIntent = null;
    private Gallery mGallerySubject;
    /**
     * Color strings from the database, indexed by color gallery position and parsed with
     * Color.parseColor wherever a color is applied.
     */
    private static String[] mColorList;

    private MyDatabaseHelper mDatabase;
    private SubjectAdapter mSubjectAdapter;
    private ColorGridAdapter mColorAdapter;
    private Gallery mGalleryColor;
    private EditText mTeacherEdit, mClassEdit, mNoteEdit;
    private LinearLayout mFocusable, mFocusable2;
    private ImageButton mButtonBack, mButtonSave;
    private Intent mIntent;
    private Resources res;
    /**
     * Text of the three input fields, kept current by TextWatchers and written by Save. mTableName
     * is TIMETABLE for week 1 and TIMETABLE_N otherwise.
     */
    private String mClassSubject = "", mNoteSubject = "", mTeacherName = "", mTableName;
    /**
     * mUpdateDelete becomes true after a subject is renamed or deleted and is returned as the
     * "update" extra. mButtonSaveState mirrors whether Save is enabled, so that state survives
     * recreation.
     */
    private boolean mUpdateDelete = false, mButtonSaveState = true;
    /**
     * mKeyLesson and mNumberHours come from the launching intent and together give the cell id.
     * mPositionSubject is both the subject gallery index and the row index in getAllSubject's
     * cursor. mPositionColor indexes mColorList.
     */
    private int mKeyLesson = -1, mNumberHours = -1, mPositionSubject = 0, mPositionColor = 0;
    /**
     * mMinNumSubj is compared with the subject count in the add dialog. mWeek selects the week-1
     * tables when it is 1 and the other week's tables for any other value.
     */
    private int mMinNumSubj = 5, mWeek = 1;
    private LessonsAddDialog mLessonDialogUpdate = null, mLessonDialogAdd = null;
    private AlertDialog mAlert = null, mAlertDialogAdd = null, mAlertDialogDelete = null;
    private ColorPickerDialog mColordialog = null;
    private ImageView mAlarmClock;
    /**
     * Alarm details copied from AlarmActivity's result. The edit menu passes them back for
     * editing, and saveAlarm stores and schedules them.
     */
    private String mAlarmTitle, mAlarmDate, mAlarmTime, mAlarmDesc, mAlarmPlace;
    private int mAlarmRepeat, mAlarmVibrate;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lesson);

        mDatabase = MyDatabaseHelper.getInstance(getApplicationContext());
        res = getResources();
        getWindowManager().getDefaultDisplay();
        int actualColor;
        int id;

        mIntent = getIntent();
        // Missing extras give -1 for lesson and hours and 1 for week. mNumberHours must not be -1,
        // since mNumberHours + 1 is used as a divisor below.
        mKeyLesson = mIntent.getIntExtra("lesson", -1);
        mNumberHours = mIntent.getIntExtra("number", -1);
        mWeek = mIntent.getIntExtra("week", 1);

        TextView lessonDetail = (TextView) findViewById(R.id.lesson_detail);
        lessonDetail.setText(TimeTableUtility.getFullDay(getResources(), mKeyLesson, mNumberHours) +
                " - " + TimeTableUtility.getHour(res, mKeyLesson, mNumberHours) + ". " + res.getString(R.string.timetable_dialog_picker_hour));

        if (mWeek == 1) {
            mTableName = "TIMETABLE";
        } else {
            mTableName = "TIMETABLE_N";
        }

        mFocusable = (LinearLayout) findViewById(R.id.lesson_focusable_away);
        mFocusable2 = (LinearLayout) findViewById(R.id.lesson_focusable_away2);

        // When the stored color list has exactly 13 entries, addLessonColors is called first, and
        // the list is then read again on the next line.
        if (mDatabase.getColorSubjects().length == 13) {
            mDatabase.addLessonColors();
        }

        mColorList = mDatabase.getColorSubjects();
        // mPositionColor is still 0 here, so the first palette color is the default, kept when the
        // cell shows no subject.
        actualColor = Color.parseColor(mColorList[mPositionColor]);

        // Timetable row id: day * 100 + hour
        id = mKeyLesson / (mNumberHours + 1) * 100 + (mKeyLesson % (mNumberHours + 1));
        // For example, with mNumberHours 9 and mKeyLesson 23, id is 23 / 10 * 100 + 23 % 10 = 203.
        // Save, saveAlarm and deleteAlarm recompute the same value.
        Cursor record = mDatabase.getIdTimeTable(mTableName, String.valueOf(id));
        if(record != null) {
            try {
                if(record.moveToFirst()) {
                    // Fields are filled only for a row whose show column is 1. Otherwise they keep
                    // their empty defaults and subject position 0.
                    if (record.getInt(record.getColumnIndex("show")) == 1) {
                        mClassSubject = record.getString(record.getColumnIndex("place"));
                        mNoteSubject = record.getString(record.getColumnIndex("note"));
                        mTeacherName = record.getString(record.getColumnIndex("teacher"));
                        int idSub = record.getInt(record.getColumnIndex("subj_id"));
                        Cursor curSubject = mDatabase.getAllSubject();
                        if (curSubject != null) {
                            // A linear scan finds the row whose id equals the cell's subj_id, and
                            // its cursor position becomes the gallery position. That holds only
                            // while getAllSubject lists subjects in the adapter's order. With no
                            // match the position stays 0 and the default color is kept.
                            while (curSubject.moveToNext()) {
                                if (curSubject.getInt(curSubject.getColumnIndex("id")) == idSub) {
                                    mPositionSubject = curSubject.getPosition();
                                    actualColor = curSubject.getInt(curSubject.getColumnIndex("color"));
                                    break;
                                }
                            }
                        }

                        if(curSubject != null) {
                            curSubject.close();
                        }
                    }
                }
            } catch (Exception e) {
                record.close();
                onResume();
            }

            // The isClosed checks stop a second close when the catch block already closed the
            // cursor.
            if(record != null && !record.isClosed()) {
                record.close();
            }
        }

        if(record != null && !record.isClosed()) {
            record.close();
        }

        mSubjectAdapter = new SubjectAdapter(this, mDatabase);
        mGallerySubject = (Gallery) findViewById(R.id.lesson_subject_list);
        mGallerySubject.setAdapter(mSubjectAdapter);
        // The selected subject is drawn in its stored color, or in the default color when the cell
        // has no subject.
        mSubjectAdapter.setSelectedColor(actualColor);
        mGallerySubject.setSelection(mPositionSubject);
        mSubjectAdapter.setSelected(mPositionSubject);
        mSubjectAdapter.notifyDataSetChanged();
        mGallerySubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Requesting focus on the two layouts takes focus away from whichever text field
                // holds it.
                mFocusable.requestFocus();
                mFocusable2.requestFocus();
                mPositionSubject = position;
                mSubjectAdapter.setSelected(position);
                mSubjectAdapter.notifyDataSetChanged();
                // The last gallery item is the add entry, so Save is disabled while it is
                // selected.
                if (mPositionSubject == mSubjectAdapter.getCount() - 1) {
                    mButtonSave.setEnabled(false);
                    mButtonSaveState = false;
                    // The gallery count includes the add entry. With 29 subjects the count is 30
                    // and the add dialog opens; with 30 subjects it is 31 and the limit alert
                    // shows instead.
                    if (31 > mGallerySubject.getCount())
                        showDialog(SUBJECT_ADD_DIALOG_ID);
                    else
                        showDialog(SUBJECT_ADD_ALERT_DIALOG_ID);
                } else {
                    // The subject is the cursor row at the gallery position, as Save reads it.
                    Cursor subject = mDatabase.getAllSubject();
                    if(subject != null) {
                        if (subject.moveToPosition(position)) {
                            int color = subject.getInt(subject.getColumnIndex("color"));
                            mSubjectAdapter.setSelectedColor(color);
                            // The color gallery follows the subject's stored color, so Save keeps
                            // that color unless the user picks another.
                            mPositionColor = (int) mColorAdapter.getColorPosition(color);
                            mGalleryColor.setSelection(mPositionColor, true);
                            mButtonSave.setEnabled(true);
                            mButtonSaveState = true;
                        }

                        subject.close();
                    }
                }
            }
        });
        mGallerySubject.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // A long press on a subject opens the edit dialog for it, and on the add entry it
            // opens the add dialog. Returning true consumes the press, so no click follows.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mFocusable.requestFocus();
                mFocusable2.requestFocus();
                mPositionSubject = position;
                mSubjectAdapter.setSelected(position);
                mSubjectAdapter.notifyDataSetChanged();
                if (position != mSubjectAdapter.getCount() - 1) {
                    showDialog(SUBJECT_UPDATE_DIALOG_ID);
                } else {
                    showDialog(SUBJECT_ADD_DIALOG_ID);
                }
                return true;
            }
        });

        mGalleryColor = (Gallery) findViewById(R.id.lesson_color_list);
        mColorAdapter = new ColorGridAdapter(this, mColorList);
        // Replaces the initial 0 with the palette index of the cell's color.
        mPositionColor = (int) mColorAdapter.getColorPosition(actualColor);
        mColorAdapter.setSelectedColor(mPositionColor);
        mGalleryColor.setAdapter(mColorAdapter);
        mGalleryColor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                mFocusable.requestFocus();
                mFocusable2.requestFocus();
                // A color pick only changes the preview and mPositionColor. It is stored on the
                // subject when Save runs.
                mSubjectAdapter.setSelectedColor(Color.parseColor(mColorList[position]));
                mPositionColor = position;
                if (mPositionSubject != -1) {
                    mSubjectAdapter.notifyDataSetChanged();
                }
                mColorAdapter.setSelectedColor(mPositionColor);
                mColorAdapter.notifyDataSetChanged();
            }
        });
        mGalleryColor.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // A long press edits the palette entry itself. mPositionColor is set first because
                // onOk writes to that index.
                mPositionColor = position;
                mColordialog = new ColorPickerDialog(
                        LessonsActivity.this,
                        Color.parseColor(mColorList[position]),
                        1,
                        new ColorPickerDialog.ColorPickerListener() {
                            @Override
                            public void onCancel(ColorPickerDialog dialog) {
                            }

                            @Override
                            public void onOk(ColorPickerDialog dialog, int color) {
                                // Integer.toHexString keeps the alpha byte, so an opaque
                                // 0xFF336699 becomes "#ff336699", a form Color.parseColor accepts.
                                // The new color goes to the database and the adapter at once,
                                // independent of Save.
                                String newColor = "#" + Integer.toHexString(color);
                                mDatabase.updateColorSubjects(mPositionColor, newColor);
                                mColorAdapter.setItem(mPositionColor, newColor);
                                mColorAdapter.notifyDataSetChanged();
                                mSubjectAdapter.setSelectedColor(Color.parseColor(mColorList[mPositionColor]));
                                mSubjectAdapter.notifyDataSetChanged();
                            }
                        }
                );

                mColordialog.show();

                return true;
            }
        });

        // Each text field follows the same pattern. Its TextWatcher mirrors the text into a field
        // that Save writes, and its key listener hides the soft keyboard on Enter.
        mClassEdit = (EditText) findViewById(R.id.lesson_place_input);
        mClassEdit.setText(mClassSubject);
        mClassEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mClassSubject = mClassEdit.getText().toString();
            }

        });
        // Returning true for Enter consumes the key event, so the field itself does not handle it.
        mClassEdit.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mClassEdit.getWindowToken(), 0);
                    return (true);
                }
                return (false);
            }

        });

        mNoteEdit = (EditText) findViewById(R.id.lesson_note_input);
        mNoteEdit.setText(mNoteSubject);
        mNoteEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mNoteSubject = mNoteEdit.getText().toString();
            }

        });
        mNoteEdit.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mNoteEdit.getWindowToken(), 0);
                    return (true);
                }
                return (false);
            }

        });

        mTeacherEdit = (EditText) findViewById(R.id.lesson_teacher_input);
        mTeacherEdit.setText(mTeacherName);
        mTeacherEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mTeacherName = mTeacherEdit.getText().toString();
            }

        });
        mTeacherEdit.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mTeacherEdit.getWindowToken(), 0);
                    return (true);
                }
                return (false);
            }

        });

        mButtonSave = (ImageButton) findViewById(R.id.lesson_button_save);
        mButtonSave.setOnClickListener(new ImageButton.OnClickListener() {

            public void onClick(View v) {
                // Pending alarm changes are applied before the row is written. mWasAlarmOpen and
                // mDeletedAlarm are always set as opposites where they change, so at most one
                // branch runs.
                mIntent.putExtra("update", mUpdateDelete);
                mIntent.putExtra("save", 1);
                if (mWasAlarmOpen) {
                    saveAlarm(mAlarmIntent);
                } else if (mDeletedAlarm) {
                    deleteAlarm();
                }
                // Stores the selected palette color on the selected subject before the cell row is
                // written.
                mSubjectAdapter.updateSubject(Color.parseColor(mColorList[mPositionColor]), mPositionSubject);
                Cursor subjects = mDatabase.getAllSubject();
                if(subjects != null) {
                    try {
                        // When the position has no cursor row, the timetable row is not written,
                        // but the activity still finishes.
                        if (subjects.moveToPosition(mPositionSubject)) {
                            int idSubj = subjects.getInt(subjects.getColumnIndex("id"));
                            int id = mKeyLesson / (mNumberHours + 1) * 100 + (mKeyLesson % (mNumberHours + 1));
                            // The final 1 goes to the show column, which onCreate checks before
                            // filling the fields.
                            mDatabase.updateIdTimeTable(mTableName, String.valueOf(id),
                                    idSubj, mClassSubject, mNoteSubject, mTeacherName, 1);
                        }
                    } catch (Exception e) {
                        subjects.close();
                        onResume();
                    }
                    if(subjects != null && !subjects.isClosed()) {
                        subjects.close();
                    }

                    // The result is set and the activity finishes only when getAllSubject returned
                    // a cursor. Otherwise the activity stays open.
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            }
        });

        mButtonBack = (ImageButton) findViewById(R.id.lesson_button_back);
        mButtonBack.setOnClickListener(new ImageButton.OnClickListener() {

            public void onClick(View v) {
                // Back writes nothing to the cell, so text, subject and color choices and any
                // pending alarm change are dropped. The static alarm flags keep their values until
                // the next fresh start.
                mIntent.putExtra("save", 0);
                mIntent.putExtra("update", mUpdateDelete);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });

        mAlarmClock = (ImageView) findViewById(R.id.lesson_alarm_clock);
        // Only a fresh start reads the cell's alarm flag from the database and clears the pending
        // flags. After recreation the static values carry the unsaved alarm state over. id is the
        // cell id computed above.
        if (savedInstanceState == null) {
            mIsAlarmEvent = mDatabase.getIdTimeTableAlarm(mTableName, String.valueOf(id)) == 1;
            mWasAlarmOpen = mDeletedAlarm = false;
        }
        mAlarmClock.setImageResource(mIsAlarmEvent ? R.drawable.clock_on : R.drawable.clock);
        mAlarmClock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With an alarm, the edit/delete menu opens. Without one, AlarmActivity is started
                // with the cell and week to create one.
                if (mIsAlarmEvent) {
                    showDialog(ALARM_EVENT_EDIT);
                } else {
                    Intent intent = new Intent(LessonsActivity.this, AlarmActivity.class);
                    intent.putExtra("lesson", mKeyLesson);
                    intent.putExtra("number", mNumberHours);
                    intent.putExtra("week", mWeek);
                    startActivityForResult(intent, ALARM_INTENT_CODE_ADD);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ALARM_INTENT_CODE_ADD) {
            // A cancelled add leaves all alarm state unchanged.
            if (resultCode == RESULT_OK) {
                mDeletedAlarm = false;
                mIsAlarmEvent = true;
                mWasAlarmOpen = true;

                mAlarmIntent = intent;
                mAlarmTitle = String.valueOf(intent.getStringExtra("alarm_title"));
                mAlarmDate = String.valueOf(intent.getStringExtra("alarm_date"));
                mAlarmTime = String.valueOf(intent.getStringExtra("alarm_time"));
                mAlarmRepeat = intent.getIntExtra("alarm_repeat", 0);
                mAlarmDesc = String.valueOf(intent.getStringExtra("alarm_desc"));
                mAlarmPlace = String.valueOf(intent.getStringExtra("alarm_place"));
                mAlarmVibrate = intent.getIntExtra("alarm_vibrate", 0);

                mAlarmClock.setImageResource(R.drawable.clock_on);
            }
        } else if (requestCode == ALARM_INTENT_CODE_UPDATE && resultCode == RESULT_OK) {
            mDeletedAlarm = false;
            mIsAlarmEvent = true;
            mWasAlarmOpen = true;

            mAlarmIntent = intent;
            mAlarmTitle = String.valueOf(intent.getStringExtra("alarm_title"));
            mAlarmDate = String.valueOf(intent.getStringExtra("alarm_date"));
            mAlarmTime = String.valueOf(intent.getStringExtra("alarm_time"));
            mAlarmRepeat = intent.getIntExtra("alarm_repeat", 0);
            mAlarmDesc = String.valueOf(intent.getStringExtra("alarm_desc"));
            mAlarmPlace = String.valueOf(intent.getStringExtra("alarm_place"));
            mAlarmVibrate = intent.getIntExtra("alarm_vibrate", 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key down, so the default handling never finishes the activity
        // without a result. onKeyUp then routes it to onBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Gives the same result as the Back button: "save" 0 and the current "update" flag.
     */
    public void onBack() {
        mIntent.putExtra("save", 0);
        mIntent.putExtra("update", mUpdateDelete);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case SUBJECT_ADD_DIALOG_ID: {
                mLessonDialogAdd = new LessonsAddDialog(this, false);
                mLessonDialogAdd.setTitleText(res
                        .getString(R.string.lesson_dialog_title1));
                mLessonDialogAdd
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

                            public void onDismiss(DialogInterface dialog) {
                                LessonsAddDialog myDialog = (LessonsAddDialog) dialog;

                                // A choice of 0 adds the subject. Any other choice resets and
                                // closes the dialog.
                                if (myDialog.getChoise() == 0) {
                                    mSubjectAdapter.addSubject(
                                            myDialog.getAbbrEdit(),
                                            myDialog.getSubjectEdit());
                                    // The adapter is set again so the gallery picks up the new
                                    // item count.
                                    mGallerySubject.setAdapter(mSubjectAdapter);
                                    mSubjectAdapter.notifyDataSetChanged();
                                    // Count minus 2 is the item just before the trailing add
                                    // entry, and the selection moves there. Save is enabled again
                                    // because the add entry is no longer selected.
                                    mGallerySubject.setSelection(
                                            mSubjectAdapter.getCount() - 2, true);
                                    mSubjectAdapter.setSelected(
                                            mSubjectAdapter.getCount() - 2);
                                    mSubjectAdapter.notifyDataSetChanged();
                                    mPositionSubject = mSubjectAdapter.getCount() - 2;
                                    mButtonSave.setEnabled(true);
                                    mButtonSaveState = true;
                                    if (mSubjectAdapter.getCount() > mMinNumSubj)
                                        myDialog.reset();
                                    LessonsActivity.this.removeDialog(SUBJECT_ADD_DIALOG_ID);
                                } else {
                                    myDialog.reset();
                                    LessonsActivity.this.removeDialog(SUBJECT_ADD_DIALOG_ID);
                                }
                            }
                        });
                return mLessonDialogAdd;
            }
            case SUBJECT_DELETE_ALERT_DIALOG_ID: {
                final String sOk = res.getString(R.string.lesson_dialog_alert1_delete);
                // Shown instead of the delete confirmation when the gallery holds 6 or fewer
                // items. OK returns to the edit dialog.
                final String sMessageDel = res.getString(R.string.lesson_dialog_alert1_delete_msg) + " 6)";
                final AlertDialog.Builder builderDeleteUnder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
                builderDeleteUnder
                        .setMessage(sMessageDel)
                        .setCancelable(false)
                        .setPositiveButton(sOk,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();
                                        LessonsActivity.this.showDialog(SUBJECT_UPDATE_DIALOG_ID);

                                    }
                                });

                mAlertDialogDelete = builderDeleteUnder.create();
                return mAlertDialogDelete;
            }
            case SUBJECT_ADD_ALERT_DIALOG_ID: {
                final String sOk = res.getString(R.string.lesson_dialog_alert1_add);
                // Shown when the gallery already holds 31 items. It only closes.
                final String sMessageAdd = res.getString(R.string.lesson_dialog_alert1_add_msg) + " 31)";
                final AlertDialog.Builder builderAlert = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
                builderAlert
                        .setMessage(sMessageAdd)
                        .setCancelable(false)
                        .setPositiveButton(sOk,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();

                                    }
                                });

                mAlertDialogAdd = builderAlert.create();
                return mAlertDialogAdd;
            }
            case SUBJECT_UPDATE_DIALOG_ID: {
                mLessonDialogUpdate = new LessonsAddDialog(this, true);
                mLessonDialogUpdate.setTitleText(res.getString(R.string.lesson_dialog_title2));
                // The edit dialog is prefilled from the adapter at mPositionSubject. That is why
                // it is removed on dismiss and rebuilt for each subject.
                mLessonDialogUpdate.setAbbrEdit((String) mSubjectAdapter
                        .getItem(mPositionSubject));
                mLessonDialogUpdate.setSubjectEdit(mSubjectAdapter
                        .getSubject(mPositionSubject));
                mLessonDialogUpdate
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

                            public void onDismiss(DialogInterface dialog) {
                                LessonsAddDialog myDialog = (LessonsAddDialog) dialog;

                                // A choice of 0 saves the edit, 2 asks to delete, and anything
                                // else cancels.
                                if (myDialog.getChoise() == 0) {
                                    mSubjectAdapter.updateSubject(
                                            mLessonDialogUpdate.getAbbrEdit(),
                                            mLessonDialogUpdate.getSubjectEdit(),
                                            mPositionSubject);
                                    mUpdateDelete = true;
                                    mSubjectAdapter.notifyDataSetChanged();
                                    myDialog.reset();
                                    LessonsActivity.this.removeDialog(SUBJECT_UPDATE_DIALOG_ID);
                                } else if (myDialog.getChoise() == 2) {
                                    // The count includes the add entry, so deletion is allowed
                                    // down to 5 subjects. With 6 subjects the count is 7 and the
                                    // confirmation shows; with 5 it is 6 and the alert shows.
                                    if (6 < mGallerySubject.getCount())
                                        LessonsActivity.this.showDialog(SUBJECT_DELETE_DIALOG_ID);
                                    else
                                        LessonsActivity.this.showDialog(SUBJECT_DELETE_ALERT_DIALOG_ID);
                                    LessonsActivity.this.removeDialog(SUBJECT_UPDATE_DIALOG_ID);
                                } else {
                                    myDialog.reset();
                                    LessonsActivity.this.removeDialog(SUBJECT_UPDATE_DIALOG_ID);
                                }
                            }
                        });
                return mLessonDialogUpdate;
            }
            case SUBJECT_DELETE_DIALOG_ID: {
                final String sYes = res.getString(R.string.lesson_dialog_del_yes);
                final String sNo = res.getString(R.string.lesson_dialog_del_no);
                final String sMessage = res.getString(R.string.lesson_dialog_del_msg);
                final AlertDialog.Builder builderDelete = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
                // The message names the subject at mPositionSubject at the time the dialog is
                // built.
                builderDelete
                        .setMessage(
                                sMessage
                                        + mSubjectAdapter
                                        .getItem(mPositionSubject).toString()
                                        + " - "
                                        + mSubjectAdapter
                                        .getSubject(mPositionSubject) + "?"
                                        + "\n"
                                        + res.getString(R.string.lesson_dialog_del_msg1))
                        .setCancelable(false)
                        .setPositiveButton(sYes,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        mSubjectAdapter
                                                .deleteSubject(mPositionSubject);
                                        mSubjectAdapter.notifyDataSetChanged();
                                        mUpdateDelete = true;
                                        // After removing the last subject, mPositionSubject equals
                                        // the add entry's index, so the selection steps back one.
                                        // For example, with 7 subjects plus the add entry (8
                                        // items), deleting index 6 leaves 7 items and moves the
                                        // selection to 5.
                                        if (mPositionSubject == (mSubjectAdapter
                                                .getCount() - 1)) {
                                            mGallerySubject
                                                    .setSelection(mPositionSubject - 1);
                                            mSubjectAdapter
                                                    .setSelected(mPositionSubject - 1);
                                            mPositionSubject = mPositionSubject - 1;
                                        }
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(sNo,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        // No returns to the edit dialog for the same subject.
                                        dialog.cancel();
                                        LessonsActivity.this.showDialog(SUBJECT_UPDATE_DIALOG_ID);
                                    }
                                });

                mAlert = builderDelete.create();
                return mAlert;
            }
            case ALARM_EVENT_EDIT: {
                // Menu for an existing alarm. Item 0 reopens AlarmActivity with the current values
                // for editing. Item 1 marks the alarm for deletion, which takes effect only on
                // Save.
                final String[] items = getResources().getStringArray(R.array.dialog_lessons_alarm_items);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
                builder
                        .setTitle(R.string.dialog_lessons_alarm_title)
                        .setNegativeButton(R.string.button_cancel, null)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (item == 0) {
                                    Intent intent = new Intent(LessonsActivity.this, AlarmActivity.class);

                                    intent.putExtra("alarm_new", false);
                                    intent.putExtra("lesson", mKeyLesson);
                                    intent.putExtra("number", mNumberHours);
                                    intent.putExtra("alarm_was_open", mWasAlarmOpen);
                                    // The mAlarm* values sent here are set only by
                                    // onActivityResult. Before any result reaches this instance,
                                    // they are null.
                                    intent.putExtra("alarm_title", mAlarmTitle);
                                    intent.putExtra("alarm_date", mAlarmDate);
                                    intent.putExtra("alarm_time", mAlarmTime);
                                    intent.putExtra("alarm_repeat", mAlarmRepeat);
                                    intent.putExtra("alarm_desc", mAlarmDesc);
                                    intent.putExtra("alarm_place", mAlarmPlace);
                                    intent.putExtra("alarm_vibrate", mAlarmVibrate);
                                    intent.putExtra("week", mWeek);

                                    startActivityForResult(intent, ALARM_INTENT_CODE_UPDATE);
                                    overridePendingTransition(R.anim.hold, R.anim.hold);
                                } else if (item == 1) {
                                    mDeletedAlarm = true;
                                    mIsAlarmEvent = false;
                                    mWasAlarmOpen = false;
                                }
                            }
                        });

                AlertDialog alarmDialog = builder.create();
                // Runs however the menu closes, including Cancel and item picks, so the icon
                // always reflects mIsAlarmEvent afterwards. Removing the dialog lets the next show
                // rebuild it.
                alarmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        LessonsActivity.this.removeDialog(ALARM_EVENT_EDIT);

                        if (mIsAlarmEvent) {
                            mAlarmClock.setImageResource(R.drawable.clock_on);
                        } else {
                            mAlarmClock.setImageResource(R.drawable.clock);
                        }
                    }
                });

                return alarmDialog;
            }
        }
        // Unknown ids yield null.
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The color picker is shown directly rather than through showDialog, so the activity
        // dismisses it itself when pausing.
        if (mColordialog != null) {
            mColordialog.dismiss();
        }

        overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
        TimeTableUtility.setSharedLocale(this);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selection positions and the Save state are saved. The alarm flags are static,
        // and the color list is reloaded in onCreate.
        outState.putInt(POSITION_COLOR, mPositionColor);
        outState.putInt(POSITION_SUBJECT, mPositionSubject);
        outState.putBoolean(BUTTON_SAVE_STATE, mButtonSaveState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate has built the views and adapters. It reapplies the saved selections
        // to both galleries and the Save button.
        super.onRestoreInstanceState(savedInstanceState);
        mPositionColor = savedInstanceState.getInt(POSITION_COLOR);
        mPositionSubject = savedInstanceState.getInt(POSITION_SUBJECT);
        mButtonSaveState = savedInstanceState.getBoolean(BUTTON_SAVE_STATE);
        mButtonSave.setEnabled(mButtonSaveState);
        mSubjectAdapter.setSelected(mPositionSubject);
        mSubjectAdapter.setSelectedColor(Color.parseColor(mColorList[mPositionColor]));
        mSubjectAdapter.notifyDataSetChanged();
        mColorAdapter.setSelectedColor(mPositionColor);
        mColorAdapter.notifyDataSetChanged();
        mGallerySubject.setSelection(mPositionSubject);
    }

    /**
     * Stores and schedules the pending alarm for this cell. The week-1 alarm row uses the cell id
     * and the other week uses cell id + 10000; for example, 203 becomes 10203. This keeps the two
     * weeks apart while cell ids stay below 10000.
     */
    private void saveAlarm(Intent intent) {
        Intent alarmIntent;
        PendingIntent pendingIntent;
        AlarmManager am;
        String tableName;

        int id = mKeyLesson / (mNumberHours + 1) * 100 + (mKeyLesson % (mNumberHours + 1));
        // A flag of 0 on the timetable row means no alarm row exists yet, so one is inserted and
        // the flag set to 1. Otherwise the existing alarm row is updated.
        if (mDatabase.getIdTimeTableAlarm(mTableName, String.valueOf(id)) == 0) {
            if (mWeek == 1) {
                tableName = "ALARMTABLETABLENAME";
                int idAlarm = id;
                mDatabase.addAlarmEvent(tableName, idAlarm, mAlarmTitle, mAlarmDate, mAlarmTime,
                        mAlarmRepeat, mAlarmDesc, mAlarmPlace, mAlarmVibrate);
                mDatabase.updateIdTimeTableAlarm(mTableName, String.valueOf(id), 1);
            } else {
                tableName = "ALARMTABLETABLENAME_N";
                int idAlarm = id + 10000;
                mDatabase.addAlarmEvent(tableName, idAlarm, mAlarmTitle, mAlarmDate, mAlarmTime,
                        mAlarmRepeat, mAlarmDesc, mAlarmPlace, mAlarmVibrate);
                mDatabase.updateIdTimeTableAlarm(mTableName, String.valueOf(id), 1);
            }
        } else {
            if (mWeek == 1) {
                // A PendingIntent with the cell's request code is built and cancelled before the
                // alarm row is updated.
                alarmIntent = new Intent(getApplicationContext(), SchedulerReceiver.class);
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), id, alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.cancel(pendingIntent);
                tableName = "ALARMTABLETABLENAME";
                mDatabase.updateAlarmEvent(tableName, id, mAlarmTitle, mAlarmDate,
                        mAlarmTime, mAlarmRepeat, mAlarmDesc, mAlarmPlace, mAlarmVibrate);
            } else {
                alarmIntent = new Intent(getApplicationContext(), SchedulerReceiver.class);
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), id + 10000, alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.cancel(pendingIntent);
                tableName = "ALARMTABLETABLENAME_N";
                mDatabase.updateAlarmEvent(tableName, id + 10000, mAlarmTitle, mAlarmDate,
                        mAlarmTime, mAlarmRepeat, mAlarmDesc, mAlarmPlace, mAlarmVibrate);
            }
        }

        Calendar calendar = Calendar.getInstance();
        // Date text is split as day/month/year and time as hour:minute; for example, time "08:30"
        // gives hour 8, minute 30. Calendar months are 0-based, hence the - 1. Text without these
        // separators throws here.
        String[] tokens = mAlarmDate.split("/");
        int year = Integer.parseInt(tokens[2]);
        int month = Integer.parseInt(tokens[1]) - 1;
        int day = Integer.parseInt(tokens[0]);
        tokens = mAlarmTime.split(":");
        int hour = Integer.parseInt(tokens[0]);
        int minute = Integer.parseInt(tokens[1]);
        // Seconds are zeroed, but the millisecond field keeps the value taken from
        // Calendar.getInstance.
        calendar.set(year, month, day, hour, minute, 0);

        alarmIntent = new Intent(getApplicationContext(), SchedulerReceiver.class);
        // Extras are copied from the passed intent. alarm_id is the cell id before the week offset
        // is added below.
        alarmIntent.putExtra("alarm_title", intent.getStringExtra("alarm_title"));
        alarmIntent.putExtra("alarm_date", intent.getStringExtra("alarm_date"));
        alarmIntent.putExtra("alarm_time", intent.getStringExtra("alarm_time"));
        alarmIntent.putExtra("alarm_desc", intent.getStringExtra("alarm_desc"));
        alarmIntent.putExtra("alarm_place", intent.getStringExtra("alarm_place"));
        alarmIntent.putExtra("alarm_vibrate", intent.getIntExtra("alarm_vibrate", 0));
        alarmIntent.putExtra("alarm_repeat", intent.getIntExtra("alarm_repeat", 0));
        alarmIntent.putExtra("alarm_week", mWeek);
        alarmIntent.putExtra("alarm_id", id);
        // From here id is the request code, with the same offset as the other week's alarm row.
        if (mWeek != 1)
            id = id + 10000;

        // Repeat 0 fires once, 1 repeats every 40 000 ms and 2 every 80 000 ms; any other value
        // schedules nothing. FLAG_UPDATE_CURRENT replaces the extras of a matching broadcast with
        // the same request code, and setting an alarm for it replaces the earlier one.
        if (mAlarmRepeat == 0) {
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager mAlarmManager = (AlarmManager) getSystemService(
                    ALARM_SERVICE);
            mAlarmManager.set(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pendingIntent);
        } else if (mAlarmRepeat == 1) {
            long interval = 1000 * 40;
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager mAlarmManager = (AlarmManager) getSystemService(
                    ALARM_SERVICE);
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), interval, pendingIntent);
        } else if (mAlarmRepeat == 2) {
            long interval = 1000 * 80;
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager mAlarmManager = (AlarmManager) getSystemService(
                    ALARM_SERVICE);
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), interval, pendingIntent);
        }
    }

    /**
     * Removes the cell's alarm row and clears the timetable row's alarm flag, then cancels the
     * scheduled broadcast.
     */
    private void deleteAlarm() {
        String tableName;
        Intent alarmIntent;
        PendingIntent pendingIntent;
        AlarmManager am;
        int id;

        if (mWeek == 1) {
            id = mKeyLesson / (mNumberHours + 1) * 100 + (mKeyLesson % (mNumberHours + 1));
            tableName = "ALARMTABLETABLENAME";
            mDatabase.deleteAlarmEvent(tableName, String.valueOf(id));
            mDatabase.updateIdTimeTableAlarm(mTableName, String.valueOf(id), 0);
        } else {
            id = mKeyLesson / (mNumberHours + 1) * 100 + (mKeyLesson % (mNumberHours + 1));
            tableName = "ALARMTABLETABLENAME_N";
            // The other week's alarm row is keyed by cell id + 10000, while the timetable flag
            // still uses the plain cell id.
            mDatabase.deleteAlarmEvent(tableName, String.valueOf(id + 10000));
            mDatabase.updateIdTimeTableAlarm(mTableName, String.valueOf(id), 0);
        }

        id = mKeyLesson / (mNumberHours + 1) * 100 + (mKeyLesson % (mNumberHours + 1));
        if (mWeek != 1)
            id = id + 10000;
        alarmIntent = new Intent(getApplicationContext(), SchedulerReceiver.class);
        // PendingIntent matching ignores extras. This intent has the same receiver and request
        // code as saveAlarm's broadcast, so cancelling it removes that alarm.
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, alarmIntent, 0);
        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }
}
