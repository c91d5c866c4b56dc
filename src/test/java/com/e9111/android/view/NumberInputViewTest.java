/*
 * Checks that NumberInputView's add and sub buttons step the typed value by one when no minimum
 * has been set: 250 becomes 251, then 250 again.
 */
package com.e9111.android.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.e9111.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NumberInputViewTest {

	@Test
	public void addAndSubBeforeAMinimumIsSetStepFromTheTypedValue() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		NumberInputView view = new NumberInputView(activity, Robolectric.buildAttributeSet().build());
		EditText input = (EditText) view.findViewById(R.id.input_body_txt);
		// The value is typed straight into the inner EditText, so the buttons have to start from
		// the current text.
		input.setText("250");
		view.findViewById(R.id.add).performClick();
		assertEquals("251", input.getText().toString());
		view.findViewById(R.id.sub).performClick();
		assertEquals("250", input.getText().toString());
	}
}
