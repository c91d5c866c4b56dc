package com.e9111.android.crop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.e9111.android.R;
import com.e9111.android.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a photo or picks one from the gallery, cuts its middle to the asked width:height, scales
 * it to width x height and, once confirmed, saves it under the app's crop folder. The result
 * carries "cropImagePath" and echoes "index".
 */
public class CropImageMainActivity extends Activity implements View.OnClickListener {
	private static final int REQ_CAMERA = 1;
	private static final int REQ_GALLERY = 2;

	private int width;
	private int height;
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_layout);
		// The default size is 420 x 270 when the caller gives none.
		width = getIntent().getIntExtra("width", 420);
		height = getIntent().getIntExtra("height", 270);
		findViewById(R.id.yes).setOnClickListener(this);
		findViewById(R.id.no).setOnClickListener(this);
		choose();
	}

	/**
	 * Camera or gallery; backing out of the choice closes the screen.
	 */
	private void choose() {
		new AlertDialog.Builder(this).setItems(R.array.selects_pic_words, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CAMERA);
				} else {
					Intent it = new Intent(Intent.ACTION_GET_CONTENT);
					it.setType("image/*");
					startActivityForResult(it, REQ_GALLERY);
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			// Nothing picked: close, unless an earlier crop is still on screen.
			if (cropped == null)
				finish();
			return;
		}
		Bitmap picked = null;
		if (requestCode == REQ_CAMERA) {
			// Without an output file the camera returns a small photo in "data".
			picked = (Bitmap) data.getExtras().get("data");
		} else if (requestCode == REQ_GALLERY) {
			picked = decode(data.getData());
		}
		// Both an unreadable gallery pick and a camera result without "data" end here.
		if (picked == null) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			if (cropped == null)
				finish();
			return;
		}
		// A new pick replaces the earlier crop, so saving always takes the latest one.
		cropped = crop(picked);
		((ImageView) findViewById(R.id.cropImg)).setImageBitmap(cropped);
		findViewById(R.id.crop_buttom_content).setVisibility(View.VISIBLE);
	}

	/**
	 * Decodes the picture, halving it while both sides stay at least the asked size.
	 */
	private Bitmap decode(Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			// With a 4000x3000 picture and a 420x270 target, the sample grows 2, 4, 8 and stops
			// because 4000/16 = 250 < 420. The decode is then about 500x375. If the bounds could
			// not be read, the sample stays 1.
			while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height)
				sample *= 2;
			// Fresh options, so inJustDecodeBounds is off for the real decode.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap bm = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bm;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The middle of the picture in the asked proportions, scaled to width x height.
	 */
	private Bitmap crop(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int cw = w, ch = h;
		// The proportions are compared by cross-multiplying in long, so large sizes cannot
		// overflow. For 500x375 against 420x270, 135000 < 157500, so the height is cut to
		// 500*270/420 = 321.
		if ((long) w * height > (long) h * width)
			cw = (int) ((long) h * width / height);
		else
			ch = (int) ((long) w * height / width);
		// The offsets centre the cut. For the example above the cut is (0, 27), then it is scaled
		// to 420x270.
		Bitmap middle = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
		return Bitmap.createScaledBitmap(middle, width, height, true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.no) {
			// "No" offers the choice again. The crop on screen stays until a new one replaces it.
			choose();
		} else if (v.getId() == R.id.yes && cropped != null) {
			// The timestamped name gives each save its own file.
			File file = new File(FileUtil.getDir(this, FileUtil.DIR_CROP), "crop_" + System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent result = new Intent();
			result.putExtra("cropImagePath", file.getAbsolutePath());
			// "index" is echoed back so the caller knows which slot the picture belongs to. It
			// defaults to 1.
			result.putExtra("index", getIntent().getIntExtra("index", 1));
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
