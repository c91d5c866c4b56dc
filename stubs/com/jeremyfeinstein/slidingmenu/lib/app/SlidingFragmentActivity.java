// A small stand-in for the SlidingMenu library, written from this app's callers (Main, MenuFragment).
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * FragmentActivity whose window holds a SlidingMenu: setContentView gives the content,
 * setBehindContentView the menu behind it, and toggle opens or closes the menu.
 */
public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the window gets the menu only with the first content, so window features can still
		// be requested after this
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
		attach();
	}

	/**
	 * Unlike the library, no error comes when only one view is set.
	 */
	public void setBehindContentView(int layoutResID) {
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
		attach();
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggle() {
		slidingMenu.toggle();
	}

	private void attach() {
		if (slidingMenu.getParent() == null) {
			super.setContentView(slidingMenu);
		}
	}
}
