/*
 * Drives the crop activity under Robolectric from start to result. It starts the activity with a
 * width, height and index, then picks item 1 of its chooser, which must start a GET_CONTENT pick.
 * The test answers that pick with a 1000×1200 PNG written to a temp file and confirms with the yes
 * button. It then checks that the result is OK, carries the index, and names a file whose decoded
 * size is the requested 420×270.
 */
package com.e9111.android.crop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.e9111.android.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CropImageMainActivityTest {

	@Test
	public void aPickedPictureComesBackCutToTheAskedSize() throws Exception {
		Intent start = new Intent().putExtra("width", 420).putExtra("height", 270).putExtra("index", 2);
		CropImageMainActivity activity = Robolectric.buildActivity(CropImageMainActivity.class, start).setup().get();
		File picture = File.createTempFile("picked", ".png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(1000, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// Item 1 of the dialog the activity shows on start is the choice the test expects to open
		// a content picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity sa = shadowOf(activity);
		Intent pick = sa.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		activity.findViewById(R.id.yes).performClick();

		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		Intent result = sa.getResultIntent();
		assertEquals(2, result.getIntExtra("index", 0));
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight, which is all
		// the size check needs.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(result.getStringExtra("cropImagePath"), opts);
		assertEquals(420, opts.outWidth);
		assertEquals(270, opts.outHeight);
	}
}
