/*
 * Builds a ShowItemView from an attribute set and checks that each custom attribute reaches its
 * child view. The three texts go to the header, body and unit TextViews, and the gravity goes to
 * the RelativeLayout that holds the body text.
 */
package com.e9111.android.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.e9111.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShowItemViewTest {

	@Test
	public void attributesLandWhereRJavaIndicesSay() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.sv_header_txt, "header")
				.addAttribute(R.attr.sv_body_txt, "body")
				.addAttribute(R.attr.sv_unit_txt, "unit")
				.addAttribute(R.attr.sv_gravity, "right|center_vertical")
				.build();
		ShowItemView view = new ShowItemView(activity, attrs);
		assertEquals("header", ((TextView) view.findViewById(R.id.input_header_txt)).getText().toString());
		assertEquals("body", ((TextView) view.findViewById(R.id.input_body_txt)).getText().toString());
		assertEquals("unit", ((TextView) view.findViewById(R.id.input_unit)).getText().toString());
		// The text right|center_vertical has to be parsed into the flag combination Gravity.RIGHT
		// | Gravity.CENTER_VERTICAL.
		assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL,
				((RelativeLayout) view.findViewById(R.id.input_body_txt).getParent()).getGravity());
	}
}
