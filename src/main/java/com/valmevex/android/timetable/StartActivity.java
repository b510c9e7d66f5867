/*
 * Routes the app's entry: it applies the stored language, then either restores a backup from an
 * opened attachment or opens the timetable. A launch whose intent carries data goes through a
 * storage permission check to a restore dialog. On success, the restored database values are
 * copied into the preferences, a change broadcast is sent, and the activity restarts itself
 * without the data. A plain launch opens the settings screen first when no language is stored,
 * saves its answers, then opens the timetable. This activity finishes when the timetable or a
 * declined settings screen returns.
 */
package com.valmevex.android.timetable;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Starting activity
 */
public class StartActivity extends Activity {

    /**
     * Dialog id for showDialog; onCreateDialog builds nothing for any other id.
     */
    private static final int DIALOG_RESTORE = 100;
    /**
     * Request codes that tell onActivityResult which screen returned.
     */
    private static final int SETTINGS_INTENT_CODE = 7;
    private static final int TIMETABLE_INTENT_CODE = 8;
    private static final int PERMISSION_REQUEST_SDCARD = 0;

    /**
     * Language code: the stored one, or the device language when none is stored.
     */
    private String mLocale;
    /**
     * Timetable type, read with default 1; a 0 is replaced by 1 before it is passed on.
     */
    private int mType;

    SharedPreferences mPreferences;

    /**
     * Stream on the attachment, opened and closed inside the restore click handler.
     */
    private InputStream mBackupFile = null;

    /**
     * The launching intent; its data URI is the attachment that the restore reads.
     */
    private Intent mEmailIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mPreferences = getSharedPreferences("timetable_preferences", MODE_PRIVATE);
        Configuration config = getBaseContext().getResources().getConfiguration();
        mLocale = mPreferences.getString("key_language", "");

        String configLocale = config.locale.getLanguage();
        boolean langNotSet = false;

        // Applied only when a language is stored and differs from the device's, e.g. stored 'de'
        // on an 'en' device sets the default locale and the resource configuration to 'de'.
        if (!"".equals(mLocale) && !configLocale.equals(mLocale)) {
            Locale locale = new Locale(mLocale);
            Locale.setDefault(locale);
            config.locale = locale;
            getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        // With no stored language, the device language becomes the value offered to settings, and
        // the first-run path is taken.
        if ("".equals(mLocale)) {
            mLocale = configLocale;
            langNotSet = true;
        }

        mEmailIntent = getIntent();

        // An intent carrying data is an opened backup attachment, which goes to the restore path.
        // A plain launch goes to the timetable, through the settings first when no language is stored.
        if (mEmailIntent != null && mEmailIntent.getData() != null) {
            checkDataAccess();
        } else {
            // Defaults to 1 when unset; both branches below turn a stored 0 into 1.
            mType = mPreferences.getInt("key_type", 1);
            if (langNotSet) {
                if(mType == 0) {
                    mType = 1;
                }
                // Settings get the current language and type as starting values and return the
                // chosen ones to onActivityResult.
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.putExtra("key_language", mLocale);
                settingsIntent.putExtra("key_type", mType);
                startActivityForResult(settingsIntent, SETTINGS_INTENT_CODE);
            } else {
                if (mType == 0) {
                    mType = 1;
                }
                startTimeTableActivity();
            }
        }
    }

    /**
     * Set next activity
     */
    protected void startTimeTableActivity() {
        // The first helper made with the language seeds the subjects in it.
        MyDatabaseHelper.getInstance(getApplicationContext(), mLocale);
        // Started for a result, so that its return finishes this activity too.
        Intent ttIntent = new Intent(this, MainActivity.class);
        startActivityForResult(ttIntent, TIMETABLE_INTENT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_INTENT_CODE) {
            // Only a RESULT_OK answer is saved and continues to the timetable; any other result
            // finishes here.
            if (resultCode == Activity.RESULT_OK) {
                mLocale = data.getStringExtra("key_language");
                mType = data.getIntExtra("key_type", 1);

                // Save preferences

                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("key_language", mLocale);
                editor.putInt("key_type", mType);
                // Both null-position colour keys get the same colour resource, stored as its int
                // in decimal text.
                editor.putString("preferencies_null_pos_color_1", String.valueOf(getResources().getColor(R.color.null_pos)));
                editor.putString("preferencies_null_pos_color_2", String.valueOf(getResources().getColor(R.color.null_pos)));
                // commit writes synchronously, so the values are stored before the broadcast and
                // the timetable start below.
                editor.commit();

                Intent i = new Intent();
                i.setAction("actionTimetableChanged");
                sendBroadcast(i);                                    // Broadcast that the timetable changed

                startTimeTableActivity();
            } else {
                finish();
            }
        } else
            if (requestCode == TIMETABLE_INTENT_CODE) {
            // When the timetable closes, this activity finishes as well, so back does not return
            // to it.
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int idSelect) {
        Dialog qDialog = null;
        switch (idSelect) {
            case DIALOG_RESTORE:
                // Not cancelable, so only the yes and no buttons close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.menu_backup_restore);
                builder.setMessage(R.string.timetable_dialog_restore_msg)
                        .setCancelable(false).setPositiveButton(R.string.timetable_dialog_subject_update_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    mBackupFile = getContentResolver().openInputStream(mEmailIntent.getData());
                                    // Code 0 runs the full restore flow and code 1 reports an
                                    // error and finishes; any other code only closes the stream.
                                    int restoreResult = TimeTableUtility.restoreFromAttachment(mBackupFile);
                                    switch (restoreResult) {
                                        case 0: {
                                            TimeTableUtility.showCustomToast(StartActivity.this,
                                                    getResources().getString(R.string.restore_successful));
                                            MyDatabaseHelper database = MyDatabaseHelper.getInstance(
                                                    StartActivity.this.getApplicationContext(),
                                                    mLocale
                                            );

                                            database.close();

                                            // The values below are read after refreshDatabase;
                                            // keys ending in '_n' take the value for argument 2,
                                            // the others the value for argument 1.
                                            database.refreshDatabase(StartActivity.this);
                                            mPreferences.edit().putInt("preferences_number_of_days", database.loadDaysNumber(1)).commit();
                                            mPreferences.edit().putInt("preferences_number_of_days_n", database.loadDaysNumber(2)).commit();
                                            mPreferences.edit().putInt("preferencies_first_day", database.loadDaysStart()).commit();
                                            mPreferences.edit().putInt("key_type", database.loadType()).commit();
                                            boolean helpFixed = database.loadFixed(1);
                                            boolean helpFixed_N = database.loadFixed(2);
                                            mPreferences.edit().putBoolean("hours_fixed", helpFixed).commit();
                                            mPreferences.edit().putBoolean("hours_fixed_n", helpFixed_N).commit();
                                            int helpFixedTime = database.loadFixedTime(1);
                                            int helpFixedTime_N = database.loadFixedTime(2);
                                            mPreferences.edit().putInt("hours_time", helpFixedTime).commit();
                                            mPreferences.edit().putInt("hours_time_n", helpFixedTime_N).commit();

                                            database.close();

                                            Intent i = new Intent();
                                            i.setAction("actionTimetableChanged");
                                            sendBroadcast(i);                                    // Broadcast that the timetable changed

                                            dialog.dismiss();

                                            // Restarts this activity with an intent that has no
                                            // data, so the new instance takes the plain-launch
                                            // path to the timetable with the restored settings.
                                            refresh();
                                            break;
                                        }
                                        case 1: {
                                            TimeTableUtility.showCustomToast(StartActivity.this,
                                                    getResources().getString(R.string.restore_error));
                                            dialog.dismiss();
                                            finish();
                                            break;
                                        }
                                    }
                                    // Closed after either handled code; an IOException from
                                    // restoring or closing is only printed, and the activity stays
                                    // open.
                                    mBackupFile.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    // The attachment could not be opened: reported as a failed restore.
                                    TimeTableUtility.showCustomToast(StartActivity.this,
                                            getResources().getString(R.string.restore_error));
                                    dialog.dismiss();
                                    finish();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton(R.string.timetable_dialog_subject_update_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining restores nothing and ends the app start.
                        dialog.dismiss();
                        finish();
                    }
                });
                qDialog = builder.create();
                break;
        }
        return qDialog;
    }

    /**
     * Refresh activity
     */
    private void refresh() {
        // Finished first, then relaunched with no animation in either direction so the swap is not
        // visible.
        finish();
        Intent myIntent = new Intent(this, StartActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        startActivity(myIntent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_SDCARD) {
            // Counts as granted only with exactly one result and that result granted; a denial
            // skips the restore and opens the timetable instead.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // SD card permission has been granted, show the restore dialog
                Toast.makeText(this, "SD card permission was granted.",
                        Toast.LENGTH_LONG).show();
                startAction();
            } else {
                // SD card permission was NOT granted.
                Toast.makeText(this, "SD card permission request was denied.",
                        Toast.LENGTH_LONG).show();
                startTimeTableActivity();
            }
        }
    }


    /**
     * Gate before the restore dialog, reached only for launches whose intent carries data.
     */
    private void checkDataAccess() {

        // Check whether SD card write permission is granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // SD card access can be used, start the appropriate action.
            startAction();

        } else {
            // SD card permission has not been granted yet. Request it directly.
            requestSDCardPermission();
        }
    }

    /**
     * Requests the SD card permission, showing a toast first.
     */
    private void requestSDCardPermission() {

        // Both branches request the same permission with the same code; only the toast text
        // depends on whether a rationale should be shown.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            Toast.makeText(this, "SD card access is required.", Toast.LENGTH_LONG).show();

            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_SDCARD);

        } else {
            // SD card permission has not been granted yet. Request it directly.

            Toast.makeText(this, "Permission denied to read your External storage",
                    Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_SDCARD);
        }
    }


    /**
     * Single entry to the restore dialog, reached once the permission is held or has just been
     * granted.
     */
    private void startAction() {
        showDialog(DIALOG_RESTORE);
    }

}
