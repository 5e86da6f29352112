/*
 * Base fragment of the wizard steps: onCreateView inflates one shared layout and fills it from
 * three abstract resource ids, and its button calls onButtonClick, which advances the pager unless
 * a subclass such as HomeWizardPage overrides it.
 */
package com.meldaro.kidsshell.wizard.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldaro.kidsshell.R;

/**
 * One wizard step: title, picture and text given by the subclass, and a button that moves the
 * wizard's pager to the next page.
 */
public abstract class CommonWizardPage extends Fragment {

	/**
	 * Each id goes straight to setText or setImageResource, so it must name a string, or a
	 * drawable for the picture.
	 */
	protected abstract int getTitleId();

	protected abstract int getTextId();

	protected abstract int getPictureId();

	/**
	 * Overridden only to relabel the button.
	 */
	protected int getButtonTextId() {
		return R.string.wizard_next;
	}

	protected void onButtonClick() {
		// The pager is looked up in the host activity, so this works only inside an activity whose
		// layout has wizard_pager.
		ViewPager pager = (ViewPager) getActivity().findViewById(R.id.wizard_pager);
		pager.setCurrentItem(pager.getCurrentItem() + 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wizard_page, container, false);
		((TextView) view.findViewById(R.id.wizard_title)).setText(getTitleId());
		((ImageView) view.findViewById(R.id.wizard_picture)).setImageResource(getPictureId());
		((TextView) view.findViewById(R.id.wizard_text)).setText(getTextId());
		Button button = (Button) view.findViewById(R.id.wizard_button);
		button.setText(getButtonTextId());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClick();
			}
		});
		return view;
	}
}
