/*
 * Lets the user pick an app language and a timetable type, starting from the values passed in the
 * launching intent, and returns the choices as the activity result. The language spinner shows
 * display names while a parallel resource array holds the locale codes, and spinner positions
 * index both. The type travels as a 1-based number and is shifted to and from the 0-based spinner
 * position.
 */
package com.valmevex.android.timetable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsActivity extends Activity {

	private String mLocale;
	private int mType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// Without extras the fields keep their defaults, null and 0; with extras but no type, the
		// type falls back to 1.
		if( extras != null ) {
			mLocale = intent.getStringExtra("key_language");
			mType = intent.getIntExtra("key_type", 1);
		}
		final String[] localeCodes = getResources().getStringArray(R.array.app_locale);
		
		// Android requires window features to be requested before setContentView() is called.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.settings );
		
		TextView textView = (TextView) findViewById( R.id.setting_activity_title );
		
		// The title font depends on whether the incoming locale code is Russian.
		if("ru".equals(mLocale)) {
			textView.setTypeface( Typeface.createFromAsset( getAssets(), "fonts/Sketch.ttf" ) );
		} else {
			textView.setTypeface( Typeface.createFromAsset( getAssets(), "fonts/Desyrel.ttf") );
		}
		
		final Spinner spinerLanguage = (Spinner) findViewById( R.id.spinner_language );
		ArrayAdapter<CharSequence> adapterLanguage = ArrayAdapter.createFromResource( this,  R.array.language_countries, android.R.layout.simple_spinner_item );
		int index = 0;			// pre oznacenie povodneho jazyka v spinneri
		// Finds the position of the incoming locale code; with no match or a null locale the
		// spinner starts at position 0.
		for( int i=0; i<localeCodes.length; i++ ) {
			if(localeCodes[i].equals(mLocale)) {
				index = i;
				break;
			}
		}
		adapterLanguage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinerLanguage.setAdapter(adapterLanguage);
		spinerLanguage.setSelection(index);
		
		final Spinner spinerType = (Spinner) findViewById( R.id.spinner_type );
		ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource( this, R.array.timetable_type, android.R.layout.simple_spinner_item );
		adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinerType.setAdapter(adapterType);
		spinerType.setSelection( (mType-1) );		//	 -1 kedze  natavenie cislo, ale setSelection pozaduje index
		
		Button button = (Button) findViewById( R.id.settings_save );
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				mLocale = localeCodes[spinerLanguage.getSelectedItemPosition()];
				// Reverses the shift above: position 1 gives type 2. The language position is used
				// as an index into localeCodes, so both arrays must list the languages in the same
				// order.
				mType = spinerType.getSelectedItemPosition()+1;
				
				Intent intent = new Intent();
				intent.putExtra("key_language", mLocale);
				intent.putExtra("key_type", mType);
				// The caller gets both values back under the same keys it sent, and only through
				// this OK result.
				setResult( RESULT_OK, intent );
				finish();
			}
		});
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Sets the animations for leaving this screen: hold for the screen that comes back and
		// zoom_exit for this one.
		overridePendingTransition( R.anim.hold, R.anim.zoom_exit );
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Every key goes to the default handling, so Back finishes the activity without calling
		// setResult and the caller gets the canceled result.
		return super.onKeyDown(keycode, event);
	}
	
}
