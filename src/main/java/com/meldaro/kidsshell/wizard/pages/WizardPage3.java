/*
 * Wizard step on parent mode: supplies only its title, text and picture and keeps the base class's
 * next button.
 */
package com.meldaro.kidsshell.wizard.pages;

import com.meldaro.kidsshell.R;

public class WizardPage3 extends CommonWizardPage {

	@Override
	protected int getTitleId() {
		return R.string.wizard_parent_mode_title;
	}

	@Override
	protected int getTextId() {
		return R.string.wizard_parent_mode_text;
	}

	@Override
	protected int getPictureId() {
		return R.drawable.wizard_parent_mode;
	}
}
