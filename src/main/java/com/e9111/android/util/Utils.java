package com.e9111.android.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;

import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.OfflineMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Unread counts, read flags and small view helpers. Every access to msgCounts holds the class
 * lock, because HashMap does no locking of its own.
 */
public class Utils {
	// Unread messages per peer and subject, in memory only.
	private static HashMap<String, Integer> msgCounts = new HashMap<String, Integer>();

	// The read flags are kept across restarts.
	private static SharedPreferences readFlags() {
		return WolddApplication.getInstance().getSharedPreferences("read_flags", Context.MODE_PRIVATE);
	}

	/**
	 * IM addresses come as "uid@server/res" or as a bare "uid"; both name the same peer.
	 */
	private static String peer(String user) {
		// A null address maps to "", so it still yields a key instead of throwing.
		if (user == null)
			return "";
		// The resource is cut first, then the server: "u1@s/r" becomes "u1@s", then "u1". A bare
		// "u1" passes through unchanged.
		int i = user.indexOf('/');
		if (i != -1)
			user = user.substring(0, i);
		i = user.indexOf('@');
		if (i != -1)
			user = user.substring(0, i);
		return user;
	}

	private static String key(String user, String subject) {
		// Key for "u1@s/r" and subject "loan" is "u1\nloan". Every address form of one peer lands
		// on the same key.
		return peer(user) + "\n" + subject;
	}

	/**
	 * Adds delta to the unread count of a peer and subject; a count never drops below 0.
	 */
	public static synchronized void count(String user, String subject, int delta) {
		String k = key(user, subject);
		Integer c = msgCounts.get(k);
		// A total of 0 or less removes the key, so the map holds only positive counts and
		// getMsgTotal sums unread messages only.
		int n = (c == null ? 0 : c) + delta;
		if (n > 0)
			msgCounts.put(k, n);
		else
			msgCounts.remove(k);
	}

	/**
	 * The unread count of a conversation row, whichever side of it is the peer.
	 */
	public static synchronized int getMsgCount(String with, String owner, String subject) {
		Integer c = msgCounts.get(key(with, subject));
		int n = c == null ? 0 : c;
		// When both sides are the same peer, a second lookup would count the same key twice.
		if (!peer(with).equals(peer(owner))) {
			c = msgCounts.get(key(owner, subject));
			n += c == null ? 0 : c;
		}
		return n;
	}

	public static synchronized int getMsgTotal() {
		int n = 0;
		for (Integer c : msgCounts.values())
			n += c;
		return n;
	}

	public static void markReadFlag(String id, boolean read) {
		// commit writes synchronously and blocks the caller until the flag is stored.
		readFlags().edit().putBoolean(id, read).commit();
	}

	public static boolean isReaded(String id) {
		// An id that was never marked reads as unread.
		return readFlags().getBoolean(id, false);
	}

	/**
	 * System messages are the ones the admin account sends.
	 */
	public static boolean isSystemMessage(OfflineMessage om) {
		// Only the peer part is compared, so "admin@s/r" also counts as a system message.
		return "admin".equals(peer(om.getOwner()));
	}

	/**
	 * Opens on today's date.
	 */
	public static void showDatePickerDialog(Context ctx, DatePickerDialog.OnDateSetListener l) {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is 0-based, which is what DatePickerDialog expects.
		new DatePickerDialog(ctx, l, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Loads the image through the image loader; a non-zero defaultRes shows while loading and
	 * when there is no image.
	 */
	public static void smartLoadImg(String url, ImageView iv, int defaultRes) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultRes).showImageForEmptyUri(defaultRes)
				.showImageOnFail(defaultRes).cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(url, iv, options);
	}

	/**
	 * Widens the view's touch area by the given pixels, once its parent has laid it out.
	 */
	public static void expandViewTouchDelegate(final View view, final int top, final int bottom,
			final int left, final int right) {
		final View parent = (View) view.getParent();
		// Posted to the parent so that getHitRect runs after layout, when the view has real
		// bounds.
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect bounds = new Rect();
				view.getHitRect(bounds);
				bounds.top -= top;
				bounds.bottom += bottom;
				bounds.left -= left;
				bounds.right += right;
				// A parent holds one TouchDelegate, so a later call for another child of the same
				// parent replaces this one.
				parent.setTouchDelegate(new TouchDelegate(bounds, view));
			}
		});
	}
}
