/*
 * Checks log-in: a registered user reaches Main on the home tab with accessKey set to the name. A
 * wrong password shows the server's message and starts nothing, and an empty name is refused. A
 * failing city-list request after log-in keeps the user on the log-in screen.
 */
package com.e9111.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabWidget;

import java.util.Map;

import com.e9111.android.AppTest;
import com.e9111.android.R;
import com.e9111.android.fragements.HomePageFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

public class LoginTest extends AppTest {

	@Test
	public void registeredUserLogsInToMainOnTheHomeTab() throws Exception {
		register("lily", "secret1", "13800000001");
		Main main = login("lily", "secret1");
		// Main is expected to have five tabs.
		assertEquals(5, ((TabWidget) main.findViewById(R.id.tabWidget1)).getChildCount());
		waitFor(() -> main.getCurrentFragement() instanceof HomePageFragment);
		assertEquals("lily", WolddApplication.getInstance().getTag("accessKey"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndEmptyNameSendsNothing() throws Exception {
		register("tom", "secret2", "13800000002");
		LoginActivity login = start();
		type(login, R.id.username, "tom");
		type(login, R.id.password, "wrong");
		click(login.findViewById(R.id.login));
		waitFor(() -> "用户名或密码错误".equals(toast()));
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, R.id.username, "");
		click(login.findViewById(R.id.login));
		// Asserted without waiting, so an empty name is refused before any request.
		assertEquals("用户名不能为空", toast());

		// the city list that follows a log-in fails: the log-in screen says so and stays
		Map<String, ApiServer.Service> services = ReflectionHelpers.getField(stubs.api, "services");
		ApiServer.Service cities = services.put("carrierList", f -> {
			throw new IllegalStateException("down");
		});
		try {
			type(login, R.id.username, "tom");
			type(login, R.id.password, "secret2");
			click(login.findViewById(R.id.login));
			// startsWith, so extra text after the message still matches.
			waitFor(() -> toast().startsWith("服务器繁忙，请稍后再试!"));
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			services.put("carrierList", cities);
		}
	}
}
