/*
 * Empty abstract fragment type that about pages can extend; it adds no behavior.
 */
package com.meldaro.kidsshell.about.pages;

import android.support.v4.app.Fragment;

public abstract class AbstractAboutPage extends Fragment {

}
