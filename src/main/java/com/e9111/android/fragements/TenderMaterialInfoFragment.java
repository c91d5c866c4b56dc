/*
 * Shows one tender material: each resume requests it by the id stored in the application tags, and
 * a successful reply fills the title, renders the content as HTML and lists its images, each of
 * which opens PhotoViewActivity when tapped.
 */
package com.e9111.android.fragements;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.activity.PhotoViewActivity;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.TenderMaterialInfoReq;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenderMaterialInfoFragment extends BaseFragment implements View.OnClickListener {
	ViewGroup vg;
	@Override
	public int getLayoutRes() {
		return R.layout.tender_material_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		vg = (ViewGroup) layout.findViewById(R.id.pics);
		super.initView(layout);
	}
	
	@Override
	public void onResume() {
		String id = (String) WolddApplication.getInstance().getTag("curr_tendermater_info");
		post(new TenderMaterialInfoReq(this,getActivity(),id));
		super.onResume();
	}
	
	@Override
	protected Object dataAddition(Object obj, String key) {
		// titleStr takes the bean's title field; other keys go to the base mapping.
		if ("titleStr".equals(key)){
			obj = getString(obj, "title");
		}else{
			obj = super.dataAddition(obj, key);
		}
		return obj;
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if (code==0&&isSuccess(obj)){
			postOnUi(new Runnable(){
				@Override
				public void run() {
					try {
						// The reply's fields sit under materialDto; a missing key or wrong type
						// throws JSONException, which is only logged and leaves the rest of the
						// screen unfilled.
						JSONObject dat = ((JSONObject) obj).getJSONObject("materialDto");
						loadFromBean(new int[]{R.id.titleStr},dat);
						TextView tv = (TextView) layout.findViewById(R.id.content);
						tv.setText(Html.fromHtml(dat.getString("content")));
						// Each successful response, one per onResume, lists the images anew.
						vg.removeAllViews();
						if (dat.has("images")){
							JSONArray images = dat.getJSONArray("images");
							if (images.length()>0){
								for (int i=0;i<images.length();i++){
									View item = View.inflate(getActivity(), R.layout.material_item_layout, null);
									// Each image view carries its JSON entry as its tag, which
									// onClick reads back.
									item.findViewById(R.id.image).setTag(images.get(i));
									item.findViewById(R.id.image).setOnClickListener(TenderMaterialInfoFragment.this);
									// This loadFromBean fills the title and image views inside the
									// new row, not in the fragment layout.
									loadFromBean(item,new int[]{R.id.title,R.id.image}, images.getJSONObject(i));
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
									vg.addView(item,lp);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}});
		}
		super.handleResponse(req, code, obj);
	}

	@Override
	public void onClick(View view) {
		Intent it = new Intent(getActivity(),PhotoViewActivity.class);
		// An image view without a tag does nothing; otherwise its image field is passed on as
		// imgurl.
		Object data = view.getTag();
		if (data!=null){
			it.putExtra("imgurl", getString(data, "image"));
			startActivity(it);
		}
	}

}
