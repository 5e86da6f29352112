package com.meldaro.kidsshell.wizard;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.LocaleUtils;

/**
 * First-run wizard: the pages of WizardAdapter in a pager; the last page finishes it.
 */
public class WizardActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleUtils.setLocale(this);
		setContentView(R.layout.wizard_activity);
		((ViewPager) findViewById(R.id.wizard_pager)).setAdapter(new WizardAdapter(getSupportFragmentManager()));
	}
}
