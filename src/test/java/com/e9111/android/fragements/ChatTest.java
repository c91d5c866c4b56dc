/*
 * Exercises the app's chat and system messages end to end. Smack connections from im act as the
 * other users and send messages whose subject is a trade id. deliver waits for the activity the
 * app's IM listener starts and hands its intent to Main. rows, bubbles and badge flatten the
 * resulting lists and the tab badge into strings for comparison. Most tests first publish a
 * seller's trade and log a user in through enter, which waits for the IM login flag and the stored
 * customer; system messages are sent through the API's sendSystemMessage call.
 */
package com.e9111.android.fragements;

import static com.e9111.android.fragements.TenderTest.page;
import static com.e9111.android.fragements.TenderTest.tab;
import static com.e9111.android.fragements.TenderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.e9111.android.AppTest;
import com.e9111.android.R;
import com.e9111.android.activity.Main;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.imlogic.LoginImRequest;
import com.e9111.android.util.Utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The other side of each chat is a Smack client; system messages come from the operator.
 * Unread counts live in statics that outlast a test, so badges are compared with their start.
 */
public class ChatTest extends AppTest {

	@Test
	public void conversationsShowThePartnerTheTradeAndItsUnreadCount() throws Exception {
		String trade = trade("cbob", "13850000001", "急转一笔");
		register("ccat", "pw", "13850000003");
		Main main = enter("cann", "13850000002");
		int before = Utils.getMsgTotal();
		send(im("cbob"), "cann", trade, "能便宜点吗");
		deliver(main);
		page(main, TantanFragment.class);
		// ccat writes while the chat opened for cbob is still showing, so only this message stays
		// unread: the expected rows give ccat a count of 1 and leave cbob's count hidden, and the
		// badge rises by one, not two.
		send(im("ccat"), "cann", trade, "我也想买");
		deliver(main);
		main.onBackPressed();
		home(main);
		tab(main, 2);
		ListView list = (ListView) page(main, MessageFragment.class).layout.findViewById(R.id.history);
		waitFor(() -> rows(list, R.id.username, R.id.tradeTitle, R.id.msgCount).equals("ccat 急转一笔 1|cbob 急转一笔 |"));
		assertEquals(String.valueOf(before + 1), badge(main));
	}

	@Test
	public void chatShowsTheHistorySendsWithTheTradeAsSubjectAndKeepsAFailedMessage() throws Exception {
		String trade = trade("dbob", "13850000011", "转让一笔");
		register("dann", "pw", "13850000012");
		XMPPConnection bob = im("dbob"), ann = im("dann");
		BlockingQueue<Message> toBob = inbox(bob), toAnn = inbox(ann);
		send(bob, "dann", trade, "在吗");
		// Each poll waits for the message to arrive before the next step, so both lines are on the
		// server before the app logs in as dann.
		toAnn.poll(20, TimeUnit.SECONDS);
		send(ann, "dbob", trade, "在");
		toBob.poll(20, TimeUnit.SECONDS);
		// The test's own session as dann is closed before the app signs in as that user.
		ann.disconnect();
		Main main = enter("dann", null);
		tab(main, 2);
		ListView list = (ListView) page(main, MessageFragment.class).layout.findViewById(R.id.history);
		waitFor(() -> rows(list, R.id.username).equals("dbob|"));
		list.performItemClick(row(list, 0), 1, 0);
		View chat = page(main, TantanFragment.class).layout;
		ListView msgs = (ListView) chat.findViewById(R.id.chat_list);
		// The trade was published in trade with the amount 950, shown here as 950.00元.
		waitFor(() -> bubbles(msgs).equals("<在吗|>在|") && text(chat, R.id.tradeAmount).equals("950.00元"));
		assertEquals("dbob", text(chat, R.id.titleStr));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.right_btn).getVisibility());

		((EditText) chat.findViewById(R.id.msgcontent)).setText("九百可以吗");
		click(chat.findViewById(R.id.send));
		Message in = toBob.poll(20, TimeUnit.SECONDS);
		assertEquals(trade + " 九百可以吗", in.getSubject() + " " + in.getBody());
		waitFor(() -> bubbles(msgs).equals("<在吗|>在|>九百可以吗|"));

		// Clearing loginOk makes the app treat IM as down, so this send fails: the bubble still
		// appears, a toast reports the failure and the message's status field reads 1.
		LoginImRequest.loginOk = false;
		((EditText) chat.findViewById(R.id.msgcontent)).setText("还在吗");
		click(chat.findViewById(R.id.send));
		waitFor(() -> bubbles(msgs).endsWith(">还在吗|"));
		assertEquals("发送失败，IM服务暂时不可用.", toast());
		assertEquals(1, (int) ReflectionHelpers.getField(msgs.getAdapter().getItem(4), "status"));
	}

	@Test
	public void incomingChatOpensTheChatAndASystemMessageShowsItsDialog() throws Exception {
		String trade = trade("ebob", "13850000021", "急售");
		Main main = enter("eann", "13850000022");
		int before = Utils.getMsgTotal();
		send(im("ebob"), "eann", trade, "考虑一下？");
		deliver(main);
		View chat = page(main, TantanFragment.class).layout;
		waitFor(() -> bubbles((ListView) chat.findViewById(R.id.chat_list)).equals("<考虑一下？|"));
		assertEquals("ebob", text(chat, R.id.titleStr));

		api("sendSystemMessage", "userName", "eann", "title", "交易提醒", "content", "你有一笔交易待确认");
		deliver(main);
		// The system message opens a dialog rather than a chat; its text and title are read from
		// the latest dialog.
		waitFor(() -> "你有一笔交易待确认".equals(dialogText(R.id.dialog_msg)));
		assertEquals("系统消息", dialogText(R.id.dialog_title));
		// The chat message from ebob adds nothing, its chat having opened on arrival, so the badge
		// is one above its start.
		assertEquals(String.valueOf(before + 1), badge(main));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok));
		ListView list = (ListView) page(main, MessageFragment.class).layout.findViewById(R.id.history);
		waitFor(() -> rows(list, R.id.title, R.id.readFlag).equals("交易提醒 未读|"));
	}

	@Test
	public void systemMessagesListWithReadStateAndOpeningOneMarksItRead() throws Exception {
		Main main = enter("sue", "13850000031");
		int before = Utils.getMsgTotal();
		// Each message is delivered before the next is sent, since each deliver call takes one
		// started activity.
		for (String t : new String[] { "还款提醒", "充值到账" }) {
			api("sendSystemMessage", "userName", "sue", "title", t, "content", t + "：详见账户");
			deliver(main);
		}
		assertEquals(String.valueOf(before + 2), badge(main));
		tab(main, 2);
		click(page(main, MessageFragment.class).layout.findViewById(R.id.tab2_txt));
		ListView list = (ListView) main.getCurrentFragement().layout.findViewById(R.id.history);
		waitFor(() -> rows(list, R.id.title, R.id.readFlag).equals("充值到账 未读|还款提醒 未读|"));
		list.performItemClick(row(list, 0), 1, 0);
		assertEquals("充值到账：详见账户", text(page(main, SystemMessageFragment.class).layout, R.id.body));
		// Opening one message drops the badge by one, and the server's list then reports it as
		// read.
		assertEquals(String.valueOf(before + 1), badge(main));
		waitFor(() -> api("systemMessageList", "accessKey", "sue").toString().contains("\"status\":\"read\""));
		main.onBackPressed();
		waitFor(() -> rows(list, R.id.title, R.id.readFlag).equals("充值到账 已读|还款提醒 未读|"));
		// sue has no conversations
		View page = page(main, MessageFragment.class).layout;
		click(page.findViewById(R.id.tab1_txt));
		waitFor(() -> rows((ListView) page.findViewById(R.id.history), R.id.title).isEmpty());
	}

	@Test
	public void systemMessagesAreTheirReceiversOwn() throws Exception {
		register("tim", "pw", "13850000041");
		register("tia", "pw", "13850000042");
		assertEquals("用户不存在", api("sendSystemMessage", "userName", "nobody", "title", "t", "content", "c")
				.get("resultMessage").getAsString());
		String id = api("sendSystemMessage", "userName", "tim", "title", "t", "content", "c").get("id").getAsString();
		// tim's message is hidden from tia both in her list and when she asks for it by id.
		assertEquals(0, api("systemMessageList", "accessKey", "tia").get("totalRows").getAsInt());
		assertEquals("消息不存在", api("systemMessageInfo", "accessKey", "tia", "id", id).get("resultMessage").getAsString());
		assertEquals("请先登录", api("systemMessageList").get("resultMessage").getAsString());
		assertEquals("unread", api("systemMessageList", "accessKey", "tim").getAsJsonArray("rows").get(0)
				.getAsJsonObject().get("status").getAsString());
	}

	/** A transfer of the seller's investment, open to bargaining, that the users chat about: its id. */
	static String trade(String seller, String mobile, String title) throws Exception {
		// The seller is given a holding through TradeTest.holding, then publishes it with the
		// amounts 1000 and 950 and bargaining on; the returned id is what send puts in each
		// message's subject.
		TradeTest.holding(seller, mobile, 1);
		return TradeTest.publish(seller, mobile, title, 1000, 950, true);
	}

	/** Registers and logs in (mobile null: registered already); returns once IM is on and the home page has the user. */
	static Main enter(String user, String mobile) throws Exception {
		if (mobile != null)
			register(user, "pw", mobile);
		// Cleared before login so the wait below passes only once this login has brought IM up,
		// not on a flag left by an earlier test.
		LoginImRequest.loginOk = false;
		Main main = login(user, "pw");
		waitFor(() -> LoginImRequest.loginOk && WolddApplication.getInstance().getTag("customer") != null);
		return main;
	}

	/** Back on the home page: waits for its banners, whose late reply would find it gone. */
	static void home(Main main) throws Exception {
		ViewGroup dots = (ViewGroup) page(main, HomePageFragment.class).layout.findViewById(R.id.dots);
		waitFor(() -> dots.getChildCount() > 0);
	}

	static XMPPConnection im(String user) throws Exception {
		// Test clients connect to im.example on port 5222 and accept its self-signed certificate.
		ConnectionConfiguration config = new ConnectionConfiguration("im.example", 5222);
		config.setSelfSignedCertificateEnabled(true);
		XMPPConnection con = new XMPPConnection(config);
		con.connect();
		// Every test user signs in to IM with the same password.
		con.login(user, "IM_PASSWORD_PLACEHOLDER");
		return con;
	}

	static BlockingQueue<Message> inbox(XMPPConnection con) {
		BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
		// The PacketTypeFilter lets only Message packets through, so the cast holds; messages
		// queue until polled.
		con.addPacketListener(p -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
		return inbox;
	}

	static void send(XMPPConnection from, String to, String trade, String body) {
		Message m = new Message(to + "@im.example", Message.Type.chat);
		m.setSubject(trade);
		m.setBody(body);
		from.sendPacket(m);
	}

	/** Hands the intent the IM listener started to Main, as Android does for a singleTop activity. */
	static void deliver(Main main) throws Exception {
		// The listener starts its activity from the application, so the application's shadow is
		// watched; peek waits without taking the intent, and get then takes it so the next deliver
		// sees only a newer one.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(it.hasExtra("msg"));
		// onNewIntent is protected in Activity, hence the reflective call.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, it));
	}

	static View row(ListView list, int i) {
		// getView takes an adapter position, so the header count turns a row index into one; a
		// fresh view is built each time, not the one on screen.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** The list's rows, each the shown texts of the ids joined by spaces, ended by "|". */
	static String rows(ListView list, int... ids) {
		// Rows are read up to two short of the adapter's count, and a missing adapter gives an
		// empty string. Hidden views count as empty but keep their separating space, so username,
		// tradeTitle and msgCount for ccat with a count of 1 and cbob with a hidden count give
		// "ccat 急转一笔 1|cbob 急转一笔 |".
		String s = "";
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - 2; i++) {
			View row = row(list, i);
			for (int j = 0; j < ids.length; j++) {
				TextView v = (TextView) row.findViewById(ids[j]);
				s += (j > 0 ? " " : "") + (v.getVisibility() == View.VISIBLE ? v.getText() : "");
			}
			s += "|";
		}
		return s;
	}

	/** The chat's messages, each "<" (in) or ">" (out) and its text, ended by "|". */
	static String bubbles(ListView msgs) {
		String s = "";
		for (int i = 0; msgs.getAdapter() != null && i < msgs.getAdapter().getCount() - 2; i++) {
			LinearLayout row = (LinearLayout) row(msgs, i);
			// Rows laid out with right gravity read as outgoing; any other horizontal gravity
			// reads as incoming.
			s += ((row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? ">" : "<")
					+ text(row, R.id.formclient_row_msg) + "|";
		}
		return s;
	}

	static String badge(Main main) {
		// The count sits inside the view numbered 999 + 2; a hidden count reads as "0", so it
		// compares with a starting total of zero.
		TextView count = (TextView) main.findViewById(999 + 2).findViewById(R.id.msgCount);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "0";
	}
}
