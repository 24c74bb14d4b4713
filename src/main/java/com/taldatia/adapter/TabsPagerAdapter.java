/*
 * Builds the two tab fragments for the main view pager on demand, choosing by the index the pager
 * asks for.
 */
package com.taldatia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.taldatia.App;
import com.taldatia.FragmentBrowse;
import com.taldatia.FragmentLibrary;

/**
 * Pages of the main view pager, in tab order: Browse, then Library.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		switch (index) {
		case App.TAB_BROWSE:
			return new FragmentBrowse();
		case App.TAB_LIBRARY:
			return new FragmentLibrary();
		}
		// Indices other than the two tab constants get null; getCount keeps the pager from asking
		// for them.
		return null;
	}

	@Override
	public int getCount() {
		return 2;
	}

}
