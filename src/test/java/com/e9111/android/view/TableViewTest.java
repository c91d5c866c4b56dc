/*
 * Builds a TableView with no attributes and checks that its table still gets exactly one header
 * row, holding no cells.
 */
package com.e9111.android.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import com.e9111.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TableViewTest {

	@Test
	public void withoutAHeaderAttributeTheHeaderRowIsEmpty() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		TableView view = new TableView(activity, Robolectric.buildAttributeSet().build());
		ViewGroup table = (ViewGroup) view.findViewById(R.id.table);
		// The header row exists without a header attribute, but it stays empty.
		assertEquals(1, table.getChildCount());
		assertEquals(0, ((ViewGroup) table.getChildAt(0)).getChildCount());
	}
}
