/*
 * Uploads the timetable backup to a server and offers a link to it for sharing. On creation the
 * screen dims its second section. Unless a static flag says a lookup already ran, it also starts a
 * background status lookup by device ID, which fills the filename field and enables sending. The
 * send button starts an upload task that stores a result code in a field. On code 0 the share
 * buttons are enabled, the link is built, and the two sections swap emphasis through fade
 * animations. Both tasks share one progress dialog, and the four share buttons all send the link
 * text currently shown.
 */
package com.valmevex.android.timetable;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Shared backup activity
 */
public class ShareBackupActivity extends Activity {

    /**
     * Share buttons start disabled and are enabled only when an upload reports code 0.
     */
    private Button mButtonFacebook;
    private Button mButtonTwitter;
    private Button mButtonGmail;
    private Button mButtonShare;
    private Button mButtonSendBackup;

    /**
     * Holds the backup name: filled by the status lookup, used in both the upload name and the
     * share link, and locked after a successful upload.
     */
    private EditText mFilenameView;

    /**
     * One dialog shared by the status lookup and the upload; each task shows it before its work
     * and dismisses it after.
     */
    private ProgressDialog mProgressDialog;

    private TextView mShareTitleView;
    private TextView mShareLinkTitleView;

    /**
     * The text of this view is the link that all four share handlers send.
     */
    private TextView mShareLinkView;

    /**
     * Written on the background thread by the upload and read in onPostExecute: 0 enables sharing,
     * 2, 3, 4 and 6 show a message, and any other code changes nothing.
     */
    private int mBackupResult;        // backup result

    /**
     * Raw lookup reply, split on ':' in onPostExecute; its second field is taken as the stored
     * backup name.
     */
    private String mRetrieveStatusResult;
    /**
     * The device ANDROID_ID, used as the prefix of the uploaded file name and as a path segment of
     * the share link, so the same typed name on two devices gives two different uploads.
     */
    private String mDeviceID = null;

    private TextView mBackupStatusView;

    /**
     * Two sections of the screen; only their opacity changes, through animations with fill-after.
     */
    private RelativeLayout mLayoutPart1;
    private RelativeLayout mLayoutPart2;

    /**
     * Static, so it is shared by every instance: set once a lookup completes and read in onCreate
     * to skip another lookup.
     */
    private static boolean sRequestSend = false;

    /** The status lookup of this instance, cancelled in onDestroy. */
    private BackupStatusTask mStatusTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Connecting to server ...");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Read before the lookup starts, because the lookup task sends this ID.
        mDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        setContentView(R.layout.share);

        mFilenameView = (EditText) findViewById(R.id.share_filename);

        mBackupStatusView = (TextView) findViewById(R.id.share_filename_status);

        mLayoutPart1 = (RelativeLayout) findViewById(R.id.share_part_1);
        mLayoutPart2 = (RelativeLayout) findViewById(R.id.share_part_2);

        // Start and end alpha are both 0.33 with zero duration and fill-after, so the second
        // section is dimmed at once and stays dimmed until the upload animation replaces it.
        AlphaAnimation alphaAnimationPart2 = new AlphaAnimation(0.33f, 0.33f);
        alphaAnimationPart2.setDuration(0);
        alphaAnimationPart2.setFillAfter(true);

        mLayoutPart2.startAnimation(alphaAnimationPart2);

        // With the flag already set, no lookup runs, and this instance never enables the send
        // button that is disabled below.
        if (!sRequestSend) {
            mStatusTask = new BackupStatusTask();
            mStatusTask.execute();
        }

        mShareLinkTitleView = (TextView) findViewById(R.id.share_link_title);

        mShareTitleView = (TextView) findViewById(R.id.share_step_2);

        mShareLinkView = (TextView) findViewById(R.id.share_link);
        // Stays empty until an upload succeeds; the share handlers send whatever text it holds.
        mShareLinkView.setText("");

        mButtonSendBackup = (Button) findViewById(R.id.share_backup_button);

        mButtonSendBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SaveBackupTask().execute();
            }
        });
        // Send stays off until the lookup's onPostExecute enables it, so an upload cannot start
        // before the filename field is filled.
        mButtonSendBackup.setEnabled(false);

        mButtonFacebook = (Button) findViewById(R.id.share_button_facebook);
        mButtonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the link as plain text straight to the first resolving activity whose
                // class name contains 'facebook' (case-sensitive); with no match the click does
                // nothing.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, mShareLinkView.getText().toString());
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Timetable share link");

                PackageManager pm = view.getContext().getPackageManager();
                List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
                for (final ResolveInfo app : activityList) {
                    if ((app.activityInfo.name).contains("facebook")) {
                        final ActivityInfo activity = app.activityInfo;
                        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        // The explicit component skips the chooser, and the new-task flag starts
                        // the target in its own task.
                        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        shareIntent.setComponent(name);
                        view.getContext().startActivity(shareIntent);
                        break;
                    }
                }
            }
        });
        mButtonFacebook.setEnabled(false);

        mButtonTwitter = (Button) findViewById(R.id.share_button_twitter);
        mButtonTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, mShareLinkView.getText().toString());
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Timetable share link");

                PackageManager pm = view.getContext().getPackageManager();
                List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
                for (final ResolveInfo app : activityList) {
                    // Only an activity with exactly this class name matches; if none resolves,
                    // nothing is started.
                    if ("com.twitter.android.PostActivity".equals(app.activityInfo.name)) {
                        final ActivityInfo activity = app.activityInfo;
                        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        shareIntent.setComponent(name);
                        view.getContext().startActivity(shareIntent);
                        break;
                    }
                }
            }
        });
        mButtonTwitter.setEnabled(false);

        mButtonGmail = (Button) findViewById(R.id.share_button_gmail);
        mButtonGmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, mShareLinkView.getText().toString());
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Timetable share link");

                PackageManager pm = view.getContext().getPackageManager();
                List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
                // The loop has no break, so of several matches the last one in query order is
                // used; a package ending in '.gm' or a class name containing 'gmail' in any case
                // matches.
                ResolveInfo bestApp = null;
                for (final ResolveInfo app : activityList) {
                    if ((app.activityInfo.packageName.endsWith(".gm")) || (app.activityInfo.name.toLowerCase().contains("gmail"))) {
                        bestApp = app;
                    }
                }
                if (bestApp != null) {
                    final ActivityInfo activity = bestApp.activityInfo;
                    final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    shareIntent.setComponent(name);
                    view.getContext().startActivity(shareIntent);
                }
            }
        });
        mButtonGmail.setEnabled(false);

        mButtonShare = (Button) findViewById(R.id.share_share_button);
        mButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the three buttons above, this one leaves the target to the system chooser
                // and adds no subject.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, mShareLinkView.getText().toString());
                startActivity(Intent.createChooser(shareIntent, "Share with"));
            }
        });
        mButtonShare.setEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the hold and zoom-exit animations for the transition away from this screen on each
        // pause.
        overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
        TimeTableUtility.setSharedLocale(ShareBackupActivity.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This clears the flag, so the next new instance looks up the backup status again. A
        // lookup still running is cancelled, so its result cannot set the flag again.
        sRequestSend = false;
        if (mStatusTask != null)
            mStatusTask.cancel(true);
    }


    /**
     * Backup saving
     */
    private class SaveBackupTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... args) {
            // The upload name is the device ID and the typed name joined by a dot, e.g. ID
            // 'abc123' and name 'math' give 'abc123.math'.
            String filePathName = mDeviceID + "." + mFilenameView.getText().toString();
            // The result code is kept in a field rather than returned, and onPostExecute reads it
            // on the UI thread.
            mBackupResult = TimeTableUtility.makeBackupToServer(getApplicationContext(), filePathName);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Overwrites the lookup's message on the shared dialog; the lookup does not run again
            // in this instance, so the message is not reset.
            mProgressDialog.setMessage("Sending backup to server ...");
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String unused) {
            mProgressDialog.dismiss();

            // Backup result
            boolean isBackupOK = false;
            // Code 0 is the only success; codes 2 and 6 show the same write-error message.
            if (mBackupResult == 0) {
                isBackupOK = true;
            } else if (mBackupResult == 4) {
                TimeTableUtility.showCustomToast(ShareBackupActivity.this,
                        ShareBackupActivity.this.getResources().getString(R.string.backup_no_sd_card));
            } else if (mBackupResult == 3) {
                TimeTableUtility.showCustomToast(ShareBackupActivity.this,
                        ShareBackupActivity.this.getResources().getString(R.string.backup_not_writable));
            } else if (mBackupResult == 2) {
                TimeTableUtility.showCustomToast(ShareBackupActivity.this,
                        ShareBackupActivity.this.getResources().getString(R.string.backup_error_write));
            } else if (mBackupResult == 6) {
                TimeTableUtility.showCustomToast(ShareBackupActivity.this,
                        ShareBackupActivity.this.getResources().getString(R.string.backup_error_write));
            }

            if (isBackupOK) {
                mButtonFacebook.setEnabled(true);
                mButtonTwitter.setEnabled(true);
                mButtonGmail.setEnabled(true);
                mButtonShare.setEnabled(true);
                // Built from the server address and the same ID and name as the upload, e.g.
                // "http://share.example/abc123/math".
                mShareLinkView.setText(TimeTableUtility.getBackupServer() + "/" + mDeviceID + "/" + mFilenameView.getText().toString());
                // Send button and filename are locked so that the link shown always matches the
                // uploaded name.
                mButtonSendBackup.setEnabled(false);
                mFilenameView.setEnabled(false);

                // The second section fades from 0.1 to full over 1.5 s, while the first fades to
                // 0.3 from 0.6 s to 2.0 s; fill-after keeps both end states.
                AlphaAnimation alphaAnimationPart2 = new AlphaAnimation(0.1f, 1.0f);
                alphaAnimationPart2.setDuration(1500);
                alphaAnimationPart2.setFillAfter(true);

                mLayoutPart2.startAnimation(alphaAnimationPart2);

                AlphaAnimation alphaAnimationPart1 = new AlphaAnimation(1.0f, 0.3f);
                alphaAnimationPart1.setStartOffset(600);
                alphaAnimationPart1.setDuration(1400);
                alphaAnimationPart1.setFillAfter(true);
                mLayoutPart1.startAnimation(alphaAnimationPart1);
            }
        }
    }

    /**
     * Backup retrieving
     */
    private class BackupStatusTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... args) {
            // Sends the device ID and stores the raw reply for onPostExecute.
            mRetrieveStatusResult = TimeTableUtility.retrieveBackupStatus(mDeviceID);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the 'Connecting to server' message set in onCreate.
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String unused) {
            mProgressDialog.dismiss();

            // E.g. 'x:math' gives ['x', 'math'] and fills in 'math'; 'x:' gives a single field
            // because split drops trailing empty strings, so it counts as no record.
            String[] fields = mRetrieveStatusResult.split(":");

            // An empty or missing second field counts as no backup on record.
            if ((fields.length > 1) && (!fields[1].isEmpty())) {
                mFilenameView.setText(fields[1]);
                mBackupStatusView.setText("record found");
            } else {
                mFilenameView.setText("");
                mFilenameView.setHint("name of your time table");
                mBackupStatusView.setText("No record found");
            }

            // Set only after a completed lookup; a cancelled task does not reach onPostExecute, so
            // it leaves the flag clear.
            sRequestSend = true;

            // Editing and sending are allowed only from here, after the name field has its
            // content.
            mFilenameView.setEnabled(true);
            mButtonSendBackup.setEnabled(true);
        }
    }
}
