/*
 * A labeled input field: it inflates a header label and an edit box, sets them up from the ei_*
 * XML attributes, and checks the entry when the box loses focus. onFocusChange runs its checks in
 * a fixed order: the minimum-multiple check, then the regex check, then a server check through a
 * Request run on the UI thread. setMin, setRegexValidator and setServerValidator each make this
 * view the box's focus listener, and so does the ei_validator attribute. With none of them set, no
 * check runs. A failed check shows a toast through BaseFragment and resets the text.
 */
package com.e9111.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.fragements.BaseFragment;
import com.e9111.android.logic.Request;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class EditInputView extends LinearLayout implements View.OnFocusChangeListener {

	private TextView input_header_txt;
	private EditText input_body_txt;
	/**
	 * Set by ei_empty and forced to false by setServerValidator; it is only reported through
	 * isAllowEmpty and not checked here.
	 */
	private boolean allowEmpty = false;
	private boolean isPassword = false;
	private boolean isReadOnly;
	private double minVal;
	/**
	 * Tells "no minimum" apart from a minimum of 0, since minVal starts at 0 either way.
	 */
	private boolean minSeted;
	private Request checkReq;
	private String regex;
	/**
	 * The toast text shown when the regex fails, taken from ei_regextrip; it stays null if that
	 * attribute is absent.
	 */
	private String regexTrip;

	public EditInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.EditInputView);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.edit_input_view_layout, this);
		input_header_txt = (TextView) findViewById(R.id.input_header_txt);
		input_body_txt = (EditText) findViewById(R.id.input_body_txt);
		// Only the attributes actually written in XML are visited, so every other setting keeps
		// its default.
		int N = a.getIndexCount(); // 获得属性的个数
		// 遍历我自定义属性的各个属性
		for (int i = 0; i < N; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
			case R.styleable.EditInputView_ei_header_txt:
				// A resource reference is resolved to its string; a literal value gives id 0 and
				// is read directly. A null result hides the header.
				int id = a.getResourceId(R.styleable.EditInputView_ei_header_txt, 0);
				String header_txt;
				if (id > 0) {
					header_txt = context.getResources().getString(id);
				} else {
					header_txt = a.getString(R.styleable.EditInputView_ei_header_txt);
				}
				if (header_txt != null) {
					input_header_txt.setText(header_txt);
				} else {
					input_header_txt.setVisibility(View.GONE);
				}
				break;
			case R.styleable.EditInputView_ei_body_txt:
				int id2 = a.getResourceId(R.styleable.EditInputView_ei_body_txt, 0);
				String body_hint;
				if (id2 > 0) {
					body_hint = context.getResources().getString(id2);
				} else {
					body_hint = a.getString(R.styleable.EditInputView_ei_body_txt);
				}
				if (body_hint != null) {
					input_body_txt.setHint(body_hint);
				}
				break;
			case R.styleable.EditInputView_ei_inputType:
				// Any value other than "text" selects the numeric input class.
				String inputType = a.getString(R.styleable.EditInputView_ei_inputType);
				if (inputType != null) {
					int typeClass = EditorInfo.TYPE_CLASS_NUMBER;
					if (inputType.equals("text")) {
						typeClass = EditorInfo.TYPE_CLASS_TEXT;
					}
					input_body_txt.setInputType(typeClass);
				}
				break;
			case R.styleable.EditInputView_ei_digits:
				String digits = a.getString(R.styleable.EditInputView_ei_digits);
				if (digits != null) {
					// Replaces the key listener so that only the listed characters can be typed.
					input_body_txt.setKeyListener(DigitsKeyListener.getInstance(digits));
				}
				break;
			case R.styleable.EditInputView_ei_empty:
				allowEmpty = a.getBoolean(R.styleable.EditInputView_ei_empty, false);
				break;
			case R.styleable.EditInputView_ei_password:
				isPassword = a.getBoolean(R.styleable.EditInputView_ei_password, false);
				if (isPassword) {
					input_body_txt.setMaxLines(1);
					input_body_txt.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
				}
				break;
			case R.styleable.EditInputView_ei_lines:
				int lines = a.getInt(R.styleable.EditInputView_ei_lines, 1);
				if (lines > 0) {
					input_body_txt.setLines(lines);
					if (lines > 1) {
						input_body_txt.setSingleLine(false);
						// The height is a fixed 40 pixels per line, so 3 lines give a 120-pixel
						// box whose text starts at the top left.
						input_body_txt.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, lines * 40));
						input_body_txt.setGravity(Gravity.TOP | Gravity.LEFT);
					}
				}
				break;
			case R.styleable.EditInputView_ei_validator:
				String validator = a.getString(R.styleable.EditInputView_ei_validator);
				if (validator != null) {
					setRegexValidator(validator);
				}
				break;
			case R.styleable.EditInputView_ei_regextrip:
				this.regexTrip = a.getString(R.styleable.EditInputView_ei_regextrip);
				break;
			case R.styleable.EditInputView_ei_unit:
				String ei_unit = a.getString(R.styleable.EditInputView_ei_unit);
				if (ei_unit != null) {
					setUnit(ei_unit);
				}
				break;
			}
		}
		a.recycle();
	}

	public void setReadOnly(boolean rd, String txt) {
		if (rd) {
			// Removing the key listener stops typing. Passing false only clears the flag and does
			// not give the listener back.
			input_body_txt.setKeyListener(null);
		}
		isReadOnly = rd;
		if (txt != null) {
			input_body_txt.setText(txt);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// 暂时移除输入框的 id，使系统不按 id 保存其状态
		input_body_txt.setId(View.NO_ID);
		// Each instance inflates a box with the same id, so if it were saved by id, one box's
		// saved text could be restored into another. The id is put back after restore.
		return super.onSaveInstanceState();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		input_body_txt.setId(R.id.input_body_txt);
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setUnit(String unit) {
		// The unit view stays hidden until a unit is given, either here or through ei_unit.
		TextView ut = (TextView) findViewById(R.id.unit);
		ut.setVisibility(View.VISIBLE);
		ut.setText(unit);
	}

	public void setReadOnly(boolean rd, OnClickListener listener) {
		if (rd) {
			input_body_txt.setKeyListener(null);
		}
		isReadOnly = rd;
		if (listener != null) {
			input_body_txt.setOnClickListener(listener);
		}
	}

	public void setServerValidator(Request req) {
		if (req != null) {
			// A server check makes the field mandatory by setting allowEmpty to false.
			checkReq = req;
			allowEmpty = false;
			input_body_txt.setOnFocusChangeListener(this);
		}
	}

	public void setRegexValidator(String regex) {
		if (regex != null) {
			this.regex = regex;
			input_body_txt.setOnFocusChangeListener(this);
		}
	}

	/**
	 * 正则表达式判断
	 * 
	 * @param input
	 *            输入
	 * @param regex
	 *            表达式
	 * @return true false
	 * @throws PatternSyntaxException
	 *             表达式语法错误
	 */
	public boolean checkRegex(String input, String regex) throws PatternSyntaxException {
		// A null regex accepts any input. An invalid regex makes Pattern.compile throw
		// PatternSyntaxException to the caller.
		if (regex == null) {
			return true;
		}
		// 编译正则表达式
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(input);

		// matches() requires the whole input to match, not just part of it.
		return m.matches();
	}

	public void setTextWatcher(TextWatcher tw) {
		if (tw != null) {
			input_body_txt.addTextChangedListener(tw);
		}
	}

	public boolean isAllowEmpty() {
		return allowEmpty;
	}

	public String getBodyText() {
		return input_body_txt.getText().toString();
	}

	public void setBodyText(String text) {
		input_body_txt.setText(text);
	}

	public String getHeaderText() {
		return input_header_txt.getText().toString();
	}

	public void setMin(double min) {
		minVal = min;
		minSeted = true;
		input_body_txt.setOnFocusChangeListener(this);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Checks run only when focus leaves and the box holds text, so leaving an empty field
		// shows no toast.
		if (!hasFocus && !TextUtils.isEmpty(getBodyText())) {
			if (minSeted) {
				try {
					// Text that is not a number makes parseDouble throw; the empty catch leaves
					// the text as it is and moves on.
					double cur = Double.parseDouble(getBodyText());
					// Example: with minVal 100, an input of 250 gives 250 % 100 = 50, so the text
					// is reset to "100". An input of 300 passes, and an input of 50 fails because
					// it is below the minimum.
					if (cur < minVal || (cur % minVal) != 0) {
						BaseFragment.showToast("请输入最小金额" + minVal + "的整数倍");
						// The long cast drops the fraction, so a minimum of 100.0 is shown as
						// "100".
						setBodyText((long) minVal + "");
					}
				} catch (Exception e) {
				}
			}
			// This checks the current text, which may be the value just reset by the minimum
			// check. A failure clears the box and returns early, so the server check is skipped.
			if (regex != null && !checkRegex(getBodyText(), regex)) {
				BaseFragment.showToast(regexTrip);
				setBodyText("");
				return;
			}
			if (checkReq != null) {
				// descript is the header with its colons and spaces removed, for example "Name :"
				// becomes "Name".
				checkReq.setParameter("descript", getHeaderText().replace(":", "").replaceAll(" ", ""));
				String val = input_body_txt.getText().toString();
				if (TextUtils.isEmpty(val)) {
					BaseFragment.showToast(getHeaderText().replace(":", "").replaceAll(" ", "") + "不能为空");
				} else {
					// runOnUiThread needs an Activity context and a Runnable Request. Focus
					// changes arrive on the UI thread, so the request runs at once.
					checkReq.setParameter("value", val);
					((Activity) getContext()).runOnUiThread(checkReq);
				}
			}

		}
	}
}
