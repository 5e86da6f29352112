/*
 * Welcome step of the wizard: supplies only its title, text and picture and keeps the base class's
 * next button.
 */
package com.meldaro.kidsshell.wizard.pages;

import com.meldaro.kidsshell.R;

public class FirstWizardPage extends CommonWizardPage {

	@Override
	protected int getTitleId() {
		return R.string.wizard_welcome_title;
	}

	@Override
	protected int getTextId() {
		return R.string.wizard_welcome_text;
	}

	@Override
	protected int getPictureId() {
		return R.drawable.wizard_welcome;
	}
}
