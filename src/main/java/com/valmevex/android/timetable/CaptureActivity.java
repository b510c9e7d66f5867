/*
 * Shows pictures of the timetable for one or two weeks and lets the user share them. onCreate
 * reads the week count from the "keyTypeWeek" extra, with 1 as the default, and wires the buttons.
 * For a single week it hides the second week's views and sizes the remaining views from the
 * screen. captureAndLoad then saves each week's table as a picture through TimeTableUtility, and
 * on success loadCapture decodes the file from external storage into its ImageView. The send
 * button starts as a two-image share, and loadCapture rebinds it to a single-image share when only
 * one week is shown.
 */
package com.valmevex.android.timetable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class CaptureActivity extends Activity {

	private TextView mTitleView;
	private EditText mFilename1;
	private EditText mFilename2;
	private ImageButton mButtonBack;
	private ImageButton mButtonSend;
	private ImageView mImage1;
	private ImageView mImage2;
	private TextView mView1;
	private TextView mView2;
	/**
	 * A value of 1 hides the second week's views; only 2 makes captureAndLoad save and load a
	 * second picture.
	 */
	private int mTypeWeek;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent myIntent = getIntent();
		mTypeWeek = myIntent.getIntExtra("keyTypeWeek", 1);
		
		setContentView(R.layout.capture);
		
		mTitleView = (TextView)findViewById(R.id.capture_title);
		mTitleView.setText(getResources().getString(R.string.capture_title2));
		
		mFilename1 = (EditText)findViewById(R.id.capture_filename1);
		// The file names are shown but cannot be edited; their text is the name captureAndLoad
		// saves under and the name that loadCapture and sendBothImages read back.
		mFilename1.setEnabled(false);
		mFilename1.setFocusable(false);
		
		mFilename2 = (EditText)findViewById(R.id.capture_filename2);
		mFilename2.setEnabled(false);
		mFilename2.setFocusable(false);
		
		mButtonBack = (ImageButton)findViewById(R.id.capture_button_back);
		
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mButtonSend = (ImageButton)findViewById(R.id.capture_button_send);
		mButtonSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendBothImages();
			}
		});
		
		mImage1 = (ImageView)findViewById(R.id.capture_image1);
		mImage2 = (ImageView)findViewById(R.id.capture_image2);
		
		mView1 = (TextView)findViewById(R.id.capture_view1);
		mView2 = (TextView)findViewById(R.id.capture_view2);
		
		// One drawable, with a white fill and a grey two-pixel border, is shared as the background
		// of both placeholder views.
		BorderShapeDrawable drawable = new BorderShapeDrawable(new RectShape());
		drawable.setFillColour(255, 255, 255);
		drawable.setStrokeColour(203, 199, 196);
		drawable.setBorderWidth(2);
		
		mView1.setBackgroundDrawable(drawable);
		mView2.setBackgroundDrawable(drawable);
		
		if (mTypeWeek == 1) {
			mTitleView.setText(getResources().getString(R.string.capture_title2));
			mFilename2.setVisibility(View.GONE);
			mView2.setVisibility(View.GONE);
			mImage2.setVisibility(View.GONE);
			
			Display display = getWindowManager().getDefaultDisplay(); 
			// The layout is built in fifths of the screen width: each view spans four fifths, with
			// half a fifth on either side. For example, a 1080-pixel screen gives width 216, an
			// 864-pixel view and 108-pixel margins.
			int width = display.getWidth()/5;
			
			LinearLayout.LayoutParams filenameParams = new LinearLayout.LayoutParams(width*4, LinearLayout.LayoutParams.WRAP_CONTENT);
			filenameParams.leftMargin = width/2;
			filenameParams.rightMargin = width/2;
			filenameParams.topMargin = 10;
			
			mFilename1.setLayoutParams(filenameParams);
			
			// The placeholder height keeps a 16:9 ratio to its width, so the example above gives
			// 864 * 9 / 16 = 486 pixels.
			LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(width*4, width*9*4/16);
			placeholderParams.leftMargin = width/2;
			placeholderParams.rightMargin = width/2;
			
			mView1.setLayoutParams(placeholderParams);
			
			int reduce = 95;
			int height = display.getHeight()/5;
			
			// The image is 95 pixels narrower than the placeholder and is recentred by adding
			// reduce/2 (47 with integer division) to each margin; its height is four fifths of the
			// screen height minus 53 pixels.
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width*4 - reduce, height*4 - 53);
			imageParams.topMargin = 0;
			imageParams.leftMargin = width/2 + (reduce/2);
			imageParams.rightMargin = width/2 + (reduce/2);
			
			mImage1.setLayoutParams(imageParams);
		}
		
		// This call runs after all views are found and sized, because it toggles their visibility
		// and loads bitmaps into them.
		captureAndLoad();
	}
	
	private void captureAndLoad() {
		// Only a result of 200 counts as success; any other result shows the placeholder in place
		// of the image.
		int returnValue = TimeTableUtility.saveAsPicture(TimeTableActivity.getCaptureTable(1), mFilename1.getText().toString());
		if (returnValue == 200) {
			loadCapture(1);
		} else {
			mImage1.setVisibility(View.GONE);
			mView1.setVisibility(View.VISIBLE);
		}
		
		if (mTypeWeek == 2) {
			returnValue = TimeTableUtility.saveAsPicture(TimeTableActivity.getCaptureTable(2), mFilename2.getText().toString());
			if (returnValue == 200) {
				loadCapture(2);
			} else {
				mImage2.setVisibility(View.GONE);
				mView2.setVisibility(View.VISIBLE);
			}
		}
		
		// returnValue holds the last save attempted, so with two weeks the second week's result
		// picks the message. A result of 4 shows the no-SD-card message and 3 shows the
		// not-writable message; other failures show nothing.
		if (returnValue == 4) {
			TimeTableUtility.showCustomToast(this, getResources().getString(R.string.backup_no_sd_card));
		} else if (returnValue == 3) {
			TimeTableUtility.showCustomToast(this, getResources().getString(R.string.backup_not_writable));
		}
	}
	
	private void loadCapture(int viewNum) {
		
		String fileName = "";
		if (viewNum == 1) {
			fileName = mFilename1.getText().toString();
		} else if (viewNum == 2) {
			fileName = mFilename2.getText().toString();
		}
		
		// The path to decode and the File behind the share URI both join the external storage
		// directory with the same file name.
		final String myJpgPath = Environment.getExternalStorageDirectory() + "/" + fileName;
		
		File imageFile = new File(Environment.getExternalStorageDirectory().toString(), fileName);
		
		final Intent imageIntent = new Intent(Intent.ACTION_SEND);
		imageIntent.setType("image/jpeg");
		imageIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		
		
		final String send = getResources().getString(R.string.capture_send);
		
		// With one week, the image is decoded at full size and the send button is rebound to this
		// single-image chooser. With two weeks, inSampleSize 2 halves each dimension of the
		// decoded image and the send button keeps sendBothImages.
		if (mTypeWeek == 1) {
			options.inSampleSize = 1;
			mButtonSend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(Intent.createChooser(imageIntent, send));
				}
			});
		} else {
			options.inSampleSize = 2;
		}
		
		Bitmap bm = BitmapFactory.decodeFile(myJpgPath, options);
		
		if (viewNum == 1) {
			mView1.setVisibility(View.GONE);
			mImage1.setVisibility(View.VISIBLE);
			mImage1.setImageBitmap(bm);
			mImage1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_in));
			
			// Tapping the image also opens the chooser for this one file.
			mImage1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(Intent.createChooser(imageIntent, send));
				}
			});
		} else if (viewNum == 2) {
			mView2.setVisibility(View.GONE);
			mImage2.setVisibility(View.VISIBLE);
			mImage2.setImageBitmap(bm);
			mImage2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_in));
			
			mImage2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(Intent.createChooser(imageIntent, send));
				}
			});
		}
	}
	
	public void onPause() 
	{
		super.onPause();	
		overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
		TimeTableUtility.setSharedLocale(this);
	}
	
	private void sendBothImages() {
		
		// Builds one multi-item share that holds both files named in the two fields, in week
		// order; it does not check whether either file was saved.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		
		Intent multiIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		multiIntent.setType("image/jpeg");
		String fileName = mFilename1.getText().toString();
		File imageFile = new File(Environment.getExternalStorageDirectory().toString(), fileName);
		Uri u = Uri.fromFile(imageFile);
		uris.add(u);
		
		fileName = mFilename2.getText().toString();
		File imageFile1 = new File(Environment.getExternalStorageDirectory().toString(), fileName);
		u = Uri.fromFile(imageFile1);
		uris.add(u);
		
		multiIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		startActivity(Intent.createChooser(multiIntent, getResources().getString(R.string.capture_send_both)));
	}
}
