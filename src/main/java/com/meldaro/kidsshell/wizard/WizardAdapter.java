/*
 * Supplies the setup wizard's seven pages to a fragment pager. They appear in the fixed order the
 * constructor adds them, from the first page to the home page.
 */
package com.meldaro.kidsshell.wizard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.meldaro.kidsshell.wizard.pages.CommonWizardPage;
import com.meldaro.kidsshell.wizard.pages.FirstWizardPage;
import com.meldaro.kidsshell.wizard.pages.HomeWizardPage;
import com.meldaro.kidsshell.wizard.pages.WizardPage2;
import com.meldaro.kidsshell.wizard.pages.WizardPage3;
import com.meldaro.kidsshell.wizard.pages.WizardPage4;
import com.meldaro.kidsshell.wizard.pages.WizardPage5;
import com.meldaro.kidsshell.wizard.pages.WizardPage6;

import java.util.ArrayList;
import java.util.List;

public class WizardAdapter extends FragmentStatePagerAdapter {
	/**
	 * Each page is created once, so getItem returns the same fragment instance for a position
	 * every time it is asked.
	 */
	private final List<CommonWizardPage> pages = new ArrayList<CommonWizardPage>();

	public WizardAdapter(FragmentManager fm){
		super(fm);
		pages.add(new FirstWizardPage());
		pages.add(new WizardPage2());
		pages.add(new WizardPage3());
		pages.add(new WizardPage4());
		pages.add(new WizardPage5());
		pages.add(new WizardPage6());
		pages.add(new HomeWizardPage());
	}
	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}
