/*
 * Drives account flows end to end: registration with its name and SMS-code checks, the tender
 * list's city picker, the account figures and pull-to-refresh, password change, log-out and quit,
 * and setting and unlocking the gesture lock. Each test registers its own user with a distinct
 * name and mobile number through the API, then logs in with AppTest.login. It moves between Main's
 * pages with page(), which waits until Main's current fragment has the wanted class and a view.
 * The expected texts are the app's own messages.
 */
package com.e9111.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.e9111.android.AppTest;
import com.e9111.android.R;
import com.e9111.android.fragements.AccountInfoFragment;
import com.e9111.android.fragements.AccountSettingFragment;
import com.e9111.android.fragements.BaseFragment;
import com.e9111.android.fragements.ChangePwdFragment;
import com.e9111.android.fragements.InvestmentFragment;
import com.e9111.android.fragements.MyCountInfoFragment;
import com.e9111.android.fragements.TourongziFragment;
import com.e9111.android.view.EditInputView;
import com.e9111.android.view.ShowItemView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import server.User;

public class AccountTest extends AppTest {

	@Test
	public void registerRefusesATakenNameAndAWrongCodeThenTheNewUserLogsIn() throws Exception {
		// Registered through the API first, so the name is already taken when the form checks it.
		register("ann", "secret1", "13700000001");
		LoginActivity login = start();
		click(login.findViewById(R.id.right_btn));
		final RegistryActivity reg = next(login, RegistryActivity.class);
		type(reg, R.id.userName, "ann");
		// Moving focus from the name field to the mobile field triggers the name check; the test
		// then expects the taken-name toast and an emptied field.
		reg.findViewById(R.id.userName).findViewById(R.id.input_body_txt).requestFocus();
		reg.findViewById(R.id.mobileNo).findViewById(R.id.input_body_txt).requestFocus();
		waitFor(() -> "用户名已经存在，请选择其它用户名注册".equals(toast()));
		assertEquals("", ((EditInputView) reg.findViewById(R.id.userName)).getBodyText());

		type(reg, R.id.userName, "bob");
		type(reg, R.id.mobileNo, "13700000002");
		type(reg, R.id.password, "pw1234");
		type(reg, R.id.password2, "pw1234");
		click(reg.findViewById(R.id.verifyCode));
		waitFor(() -> "短信发送成功".equals(toast()));
		// A made-up code, which the server is expected to refuse.
		type(reg, R.id.captcha, "12345");
		click(reg.findViewById(R.id.registry));
		waitFor(() -> "验证码错误".equals(toast()));

		// Reads the real code from the API server and delivers it as an incoming SMS; the app is
		// expected to copy it into the captcha field.
		String code = stubs.api.lastCaptcha("13700000002");
		sms("您的验证码是" + code + "，5分钟内有效。");
		assertEquals(code, ((EditInputView) reg.findViewById(R.id.captcha)).getBodyText());
		click(reg.findViewById(R.id.registry));
		// Registration is treated as done once the activity finishes.
		waitFor(() -> reg.isFinishing());
		assertEquals("注册成功，请登录", toast());
		login("bob", "pw1234");
	}

	@Test
	public void tenderListCityButtonKeepsTheChosenCityAndReloadsTheListForIt() throws Exception {
		register("cindy", "secret1", "13700000003");
		// Creates a tender for cindy and approves it so it can appear in the list; the id comes
		// from the tenderApply response.
		String id = api("tenderApply", "accessKey", "cindy", "title", "北京的借款", "amount", "800000", "type", "1",
				"repaymentType", "1", "period", "90", "contactNumber", "13700000003").get("tenderId").getAsString();
		api("tenderApprove", "tenderId", id, "rate", "12", "minLentAmount", "10000", "purpose", "资金周转");
		Main main = login("cindy", "secret1");
		// Tab 1 hosts TourongziFragment, whose p2ptz entry opens the tender list.
		click(((TabWidget) main.findViewById(R.id.tabWidget1)).getChildAt(1));
		click(page(TourongziFragment.class).getView().findViewById(R.id.p2ptz));
		final InvestmentFragment list = page(InvestmentFragment.class);
		waitFor(() -> listed(list, "北京的借款"));
		TextView city = (TextView) list.getView().findViewById(R.id.right_btn);
		assertEquals("北京", city.getText().toString());
		click(city);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The picker offers four cities; item 1 is expected to store city id 2 and code 310100 in
		// the app's tags.
		assertEquals(4, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(1);
		assertEquals("上海", city.getText().toString());
		assertEquals("2", tag("selected_city_id"));
		assertEquals("310100", tag("selected_city_code"));
		// Reloading for the new city drops the tender, and choosing item 0 again brings it back.
		waitFor(() -> !listed(list, "北京的借款"));
		click(city);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> listed(list, "北京的借款"));
	}

	@Test
	public void accountTabShowsTheServersFiguresAndRefreshesOnPull() throws Exception {
		register("dora", "secret1", "13700000004");
		User u = stubs.api.user("dora");
		// Amounts are in cents: available = (1234567 - 34567) / 100 = 12,000.00元.
		u.balance = 1234567;
		u.freeze = 34567;
		Main main = login("dora", "secret1");
		click(((TabWidget) main.findViewById(R.id.tabWidget1)).getChildAt(3));
		final AccountInfoFragment acc = page(AccountInfoFragment.class);
		waitFor(() -> "12,000.00元".equals(text(acc, R.id.available)));
		assertEquals("dora", text(acc, R.id.userName));
		assertEquals("13700000004", text(acc, R.id.mobileNo));
		assertEquals("北京", text(acc, R.id.carrierName));
		assertEquals("普通", text(acc, R.id.grade));

		// Adds 1,000.00 so the refreshed figure differs: (1334567 - 34567) / 100 = 13,000.00, with
		// balance 13,345.67 and freeze 345.67.
		u.balance += 100000;
		View list = acc.getView().findViewById(R.id.data_list);
		long t = android.os.SystemClock.uptimeMillis();
		// A simulated pull: a touch-down at y 10, moves in 20 px steps to 600, then a touch-up.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 10; y <= 600; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
		waitFor(() -> "13,000.00元".equals(text(acc, R.id.available)));

		click(acc.getView().findViewById(R.id.available));
		MyCountInfoFragment count = page(MyCountInfoFragment.class);
		assertEquals("13,345.67元", text(count, R.id.balance));
		assertEquals("345.67元", text(count, R.id.freeze));
		assertEquals("13,000.00元", text(count, R.id.available));
	}

	@Test
	public void changePasswordChecksTheNewPairAndTheOldOneThenOnlyTheNewOneLogsIn() throws Exception {
		register("emma", "secret1", "13700000005");
		Main main = login("emma", "secret1");
		// Waits for the app to store the customer tag before using the menu.
		waitFor(() -> tag("customer") != null);
		// Menu row 0 opens the account info page.
		menu(main, 0);
		click(page(AccountInfoFragment.class).getView().findViewById(R.id.accountSetting));
		click(page(AccountSettingFragment.class).getView().findViewById(R.id.modifyPwd));
		ChangePwdFragment pwd = page(ChangePwdFragment.class);
		assertEquals("emma", text(pwd, R.id.username));
		fill(pwd, R.id.password, "secret1");
		fill(pwd, R.id.newPassword, "new1");
		fill(pwd, R.id.newPassword2, "new2");
		click(pwd.getView().findViewById(R.id.save));
		// Asserted without waiting, so the mismatch is expected to be caught before any request is
		// sent.
		assertEquals("两次密码不一致，请重新输入", toast());

		// A matching new pair with a wrong old password gets past the local check, so the refusal
		// comes from the server.
		fill(pwd, R.id.password, "wrong");
		fill(pwd, R.id.newPassword2, "new1");
		click(pwd.getView().findViewById(R.id.save));
		waitFor(() -> "原密码错误".equals(toast()));
		fill(pwd, R.id.password, "secret1");
		click(pwd.getView().findViewById(R.id.save));
		waitFor(() -> "密码修改成功".equals(toast()));
		// After a successful change the app is expected to return to the settings page, and this
		// waits for it.
		page(AccountSettingFragment.class);
		// Checks through the API that only the new password logs in now.
		assertTrue(api("login", "username", "emma", "password", "new1").get("success").getAsBoolean());
		assertFalse(api("login", "username", "emma", "password", "secret1").get("success").getAsBoolean());
	}

	@Test
	public void menuLogsOutToLogInAndBackOnAMainTabAsksBeforeQuitting() throws Exception {
		register("fay", "secret1", "13700000006");
		Main main = login("fay", "secret1");
		// Row 6 logs out: Main finishes, and the log-in screen keeps the user name filled in.
		menu(main, 6);
		LoginActivity login = next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		assertEquals("fay", ((EditInputView) login.findViewById(R.id.username)).getBodyText());
		type(login, R.id.password, "secret1");
		click(login.findViewById(R.id.login));
		Main again = next(login, Main.class);

		// Back on a main tab asks for confirmation; cancel keeps Main, and OK finishes it and
		// kills the process, which ShadowProcess records.
		again.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("你确定需要退出吗？", ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
		click(dialog.findViewById(R.id.dialog_cancel));
		assertFalse(again.isFinishing());
		again.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok));
		assertTrue(again.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void gestureIsSetOnTheFirstLogInThenUnlocksTheNextStart() throws Exception {
		register("gina", "secret1", "13700000007");
		LoginActivity login = start();
		type(login, R.id.username, "gina");
		type(login, R.id.password, "secret1");
		click(login.findViewById(R.id.login));
		GestureEditActivity edit = next(login, GestureEditActivity.class);
		TextView tip = (TextView) edit.findViewById(R.id.text_tip);
		// The first drawing only asks for a repeat; a differing second drawing (1-4-7) resets the
		// prompt, so two more matching drawings are needed.
		draw(edit, 1, 4, 7, 8);
		assertEquals(edit.getString(R.string.setup_gesture_pattern_again), tip.getText().toString());
		// a second drawing that differs starts the setup again
		draw(edit, 1, 4, 7);
		assertEquals(edit.getString(R.string.setup_gesture_pattern), tip.getText().toString());
		draw(edit, 1, 4, 7, 8);
		draw(edit, 1, 4, 7, 8);
		next(edit, Main.class);

		// Without accessKey, the next splash is expected to show the lock screen for the stored
		// gesture.
		WolddApplication.getInstance().removeTag("accessKey");
		GestureVerifyActivity lock = next(Robolectric.buildActivity(SplashActivity.class).setup().get(),
				GestureVerifyActivity.class);
		assertEquals("gina", ((ShowItemView) lock.findViewById(R.id.userName)).getBodyText());
		// A wrong gesture animates the grid and starts no activity.
		draw(lock, 1, 2, 3);
		assertNotNull(lock.findViewById(R.id.gesture_container).getAnimation());
		assertNull(shadowOf(lock).peekNextStartedActivity());
		draw(lock, 1, 4, 7, 8);
		next(lock, Main.class);
		// The correct gesture restores the session, with accessKey set to the user name.
		assertEquals("gina", tag("accessKey"));
	}

	@Test
	public void aForgottenGestureIsSetAnewThroughLogIn() throws Exception {
		register("gwen", "secret1", "13700000008");
		login("gwen", "secret1");
		WolddApplication.getInstance().removeTag("accessKey");
		GestureVerifyActivity lock = next(Robolectric.buildActivity(SplashActivity.class).setup().get(),
				GestureVerifyActivity.class);
		// The forgot-gesture link leads to log-in, where a new gesture, 3-5-7-8, replaces the
		// 1-2-3-6 set by login().
		click(lock.findViewById(R.id.text_forget_gesture));
		LoginActivity login = next(lock, LoginActivity.class);
		type(login, R.id.username, "gwen");
		type(login, R.id.password, "secret1");
		click(login.findViewById(R.id.login));
		GestureEditActivity edit = next(login, GestureEditActivity.class);
		draw(edit, 3, 5, 7, 8);
		draw(edit, 3, 5, 7, 8);
		next(edit, Main.class);

		// the next start reads the gesture back from the preferences
		WolddApplication.getInstance().removeTag("gesture_pwd");
		// The old gesture 1-2-3-6 must be refused and only the new one accepted.
		lock = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), GestureVerifyActivity.class);
		draw(lock, 1, 2, 3, 6);
		assertNull(shadowOf(lock).peekNextStartedActivity());
		draw(lock, 3, 5, 7, 8);
		next(lock, Main.class);
	}

	/**
	 * Reads the app-wide tag store that the app itself uses.
	 */
	private static Object tag(String key) {
		return WolddApplication.getInstance().getTag(key);
	}

	/** Whether the tender list shows a row of that title. */
	private static boolean listed(InvestmentFragment page, String title) {
		ListView lv = (ListView) page.getView().findViewById(R.id.data_list);
		// A null adapter counts as nothing listed; each row view is built fresh with no view to
		// reuse.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			TextView t = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.title);
			if (t != null && title.equals(t.getText().toString())) {
				return true;
			}
		}
		return false;
	}

	/** The page Main shows, once it is of the given class. */
	private static <T extends BaseFragment> T page(final Class<T> clz) throws Exception {
		// Main.getInstance() is used because the current Main is not passed in; this fails after
		// waitFor's 20 s limit if the page never appears.
		waitFor(() -> clz.isInstance(Main.getInstance().getCurrentFragement())
				&& Main.getInstance().getCurrentFragement().getView() != null);
		return clz.cast(Main.getInstance().getCurrentFragement());
	}

	private static String text(Fragment f, int id) {
		View v = f.getView().findViewById(id);
		// ShowItemView and EditInputView expose their body text; any other view is cast to
		// TextView and fails if it is not one.
		if (v instanceof ShowItemView) {
			return ((ShowItemView) v).getBodyText();
		}
		return v instanceof EditInputView ? ((EditInputView) v).getBodyText() : ((TextView) v).getText().toString();
	}

	private static void fill(Fragment f, int id, String text) {
		((EditInputView) f.getView().findViewById(id)).setBodyText(text);
	}

	private static void menu(Main main, int row) {
		ListView list = (ListView) main.findViewById(R.id.menuList);
		// Clicks with the adapter's own row view, and uses the row as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}
}
