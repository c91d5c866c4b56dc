package com.e9111.android.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows a card number in groups of four: "6222 0212 3456".
 */
public class BankNoWatcher implements TextWatcher {
	private EditText et;

	public BankNoWatcher(EditText et) {
		this.et = et;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Spaces are stripped first, so the groups are rebuilt after any edit.
		String digits = s.toString().replace(" ", "");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			// A space goes before indexes 4, 8, 12 and so on, e.g. "622202123456" becomes "6222
			// 0212 3456".
			if (i > 0 && i % 4 == 0)
				sb.append(' ');
			sb.append(digits.charAt(i));
		}
		String grouped = sb.toString();
		// Setting the text calls this again, which then finds nothing to change.
		if (!grouped.equals(s.toString())) {
			et.setText(grouped);
			// The cursor is put at the end, because setText moves it to the start.
			et.setSelection(et.length());
		}
	}
}
