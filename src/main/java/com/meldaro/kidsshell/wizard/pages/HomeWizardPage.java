package com.meldaro.kidsshell.wizard.pages;

import android.preference.PreferenceManager;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.Constants;

/**
 * The last page: its button marks the wizard finished, so the launcher does not show it again,
 * and closes the wizard.
 */
public class HomeWizardPage extends CommonWizardPage {

	@Override
	protected int getTitleId() {
		return R.string.wizard_home_title;
	}

	@Override
	protected int getTextId() {
		return R.string.wizard_home_text;
	}

	@Override
	protected int getPictureId() {
		return R.drawable.wizard_home;
	}

	@Override
	protected int getButtonTextId() {
		return R.string.wizard_finish;
	}

	@Override
	protected void onButtonClick() {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean(Constants.Settings.KEY_WIZARD_FINISHED, true).commit();
		getActivity().finish();
	}
}
