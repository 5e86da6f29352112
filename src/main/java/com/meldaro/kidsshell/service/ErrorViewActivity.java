/*
 * Shows a full-screen block page whose content depends on an int extra, "error_by_timeout_tag",
 * holding an AppsScannerService.StopEvent value. onCreate wires two buttons: home starts Launcher,
 * and unlock switches to parent mode. onResume rebuilds the view from the current intent on every
 * resume, and onNewIntent swaps in each new intent first. The three stop cases show, in turn, a
 * home button with an optional custom lock text, a red out-of-time message, and a clock with the
 * allowed hours. dispatchKeyEvent swallows every key press except Back.
 */
package com.meldaro.kidsshell.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.AppUtils;
import com.meldaro.kidsshell.utilities.Config;
import com.meldaro.kidsshell.utilities.LocaleUtils;
import com.meldaro.kidsshell.whisperartsapps.TrackableActivity;

import java.io.File;

import mobi.zalrefen.android.stock.launcher.Launcher;
import mobi.zalrefen.android.stock.launcher.Utilities;

/**
 * Generate alert to use when system failed to load application
 */
public class ErrorViewActivity extends TrackableActivity {

	static final String LOG_TAG = "KidsShellErrorView";

	private ImageButton homeButton;
	private ImageView homeImage;
	private TextView errorText;
	private View clock;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		
		// Applied before the layout is inflated, so strings resolved during inflation follow the
		// app's language setting.
		LocaleUtils.setLocale(this);
		setContentView(R.layout.error_view);
		errorText = (TextView) findViewById(R.id.error_text);
		clock = findViewById(R.id.error_clock);
		homeButton = (ImageButton) findViewById(R.id.home_button);
		homeImage = (ImageView)findViewById(R.id.home_view);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				Intent i = new Intent(ErrorViewActivity.this, Launcher.class);
				startActivity(i);
			}
		});
		findViewById(R.id.unlock_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Launcher.instance is static and may be null. Then there is no launcher to switch
				// to parent mode, so the default home screen is opened instead.
				if (Launcher.instance != null) {
					Launcher.instance.doSwitchToParentMode(ErrorViewActivity.this);
				} else {
					Launcher.launchDefaultHomeScreen(ErrorViewActivity.this);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// The service opens this screen single-top: the next onResume shows the new mode.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
        super.onResume();
        //Lock button (for PRO off it's default by default :) )
        if(AppUtils.isPro(this) && Config.BuildHolder.BUILD == Config.Build.BIZ_SHELL){
        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        	final String lockImageStringUri = preferences.getString(getString(R.string.key_lock_image), null);
			if (lockImageStringUri != null) {
				final File customImage = new File(lockImageStringUri);
				final int maxSize = getResources().getDimensionPixelSize(R.dimen.lock_image_max_size);
				// Only the file name of the stored path is passed, with maxSize as both bounds. A
				// null bitmap puts the default home icon back.
				final Bitmap customBitmap = Utilities.decodeSampledBitmapFromResource(this, customImage.getName(), maxSize, maxSize);
				if (customBitmap != null) {
					homeButton.setImageBitmap(customBitmap);
				} else {
					homeButton.setImageResource(R.drawable.home_icon); // back to default
				}
			}
        }
        
		// With no extras, none of the changes below apply and the layout keeps its current state.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Clock and text colour are reset on each resume, so a later intent doesn't inherit
			// the previous case's look. The cases below then override them.
			clock.setVisibility(View.GONE);
			errorText.setTextColor(Color.BLACK);
			// getInt yields 0 when the key is absent. A value that matches no case leaves only the
			// reset above.
			switch(extras.getInt("error_by_timeout_tag")) {
			//no limits
			case AppsScannerService.StopEvent.APP_NOT_ALLOWED:
				homeImage.setVisibility(View.GONE);
				homeButton.setVisibility(View.VISIBLE);
				//setup if we need to display overline message & button
				if(AppUtils.isPro(this) && Config.BuildHolder.BUILD != Config.Build.KIDS_SHELL){
					
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
					// Trimmed first, so text that is only whitespace also falls back to the
					// translated default.
					String errorString = preferences.getString(getString(R.string.key_lock_text), "").trim();
					if(errorString.length()==0){
						//error is empty use default translated text
						errorText.setText(R.string.error_view_message);
					}else{
						//user text is not empty
						errorText.setText(errorString);
					}
				}else{
					errorText.setText(R.string.error_view_message);
				}
				break;
			//out of time
			case AppsScannerService.StopEvent.TIMEOUT:
				homeImage.setVisibility(View.VISIBLE);
				homeButton.setVisibility(View.GONE);
				errorText.setTextColor(Color.RED);
				errorText.setText(R.string.service_out_of_time);
				break;
			//out of allowed hours
			case AppsScannerService.StopEvent.NOT_ALLOWED_HOURS:
				clock.setVisibility(View.VISIBLE);
				homeImage.setVisibility(View.GONE);
				homeButton.setVisibility(View.GONE);
				// Allowed hours are stored as ranges joined by "#", so each range gets its own
				// line: "08:00-10:00#14:00-16:00" shows as two lines under the title.
				String message = getString(R.string.settings_allowed_hours) + "\n" + 
				PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_allowed_hours), "").replace("#", "\n");
				errorText.setText(message);
				break;
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				result = super.dispatchKeyEvent(event);
				break;
			case KeyEvent.KEYCODE_HOME:
			default:
				result = true;
				break;
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
}
