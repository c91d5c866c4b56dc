/*
 * Shows the image whose address arrives in the "imgurl" intent extra, loaded into iv_photo through
 * Universal Image Loader's shared instance.
 */
package com.e9111.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;

import com.e9111.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoViewActivity extends Activity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this precedes
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.potoview_layout);
		
		if(getIntent()== null ){
			finish();
		}
		String uri = getIntent().getStringExtra("imgurl");
		if(TextUtils.isEmpty(uri)){
			finish();
		}
		ImageLoader.getInstance().displayImage(uri, (ImageView)findViewById(R.id.iv_photo));
	}

	
	
}
