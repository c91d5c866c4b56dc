/*
 * Runs the identity verification form: the user enters name, ID number, validity and address, and
 * picks front and back ID photos through a crop activity. Submit checks the fields locally, then
 * uploads both photos with UploadPicReq. The upload reply supplies the photo URLs, and a second
 * CertifyApplyReq is built from the same views and posted. A successful certify reply triggers
 * GetCustomerReq, whose reply replaces the application "customer" tag and leaves with onBack.
 * onActivityResult stores each photo's local path as a view tag under R.string.orgImage, and
 * submit reads it back.
 */
package com.e9111.android.fragements;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.crop.CropImageMainActivity;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.logic.CertifyApplyReq;
import com.e9111.android.logic.GetCustomerReq;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.UploadPicReq;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.util.Utils;
import com.e9111.android.view.EditInputView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShimingFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public int getLayoutRes() {
		return R.layout.shiming_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.submit).setOnClickListener(this);
		layout.findViewById(R.id.cardFront).setOnClickListener(this);
		layout.findViewById(R.id.cardBack).setOnClickListener(this);
		((CheckBox) layout.findViewById(R.id.forever))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					// Checking "forever" writes 永久有效 into the validity field; unchecking it clears
					// the field.
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						((EditInputView) layout.findViewById(R.id.cardValidity))
								.setBodyText(isChecked ? "永久有效" : "");
					}
				});
		((EditInputView) layout.findViewById(R.id.cardValidity)).setReadOnly(
				true, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Utils.showDatePickerDialog(getActivity(),
								new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker picker, int year,
											int month, int day) {
										// DatePicker months start at zero, so 1 is added, and
										// single digits get a leading zero: month index 2 and day
										// 7 give "-03-07".
										month = month + 1;
										final String date = year
												+ "-"
												+ (month > 9 ? month : "0" + month)
												+ "-"
												+ (day > 9 ? day : "0" + day);
										((EditInputView) layout.findViewById(R.id.cardValidity))
												.setReadOnly(true, date);
										((CheckBox) layout.findViewById(R.id.forever))
												.setChecked(false);
									}
								});
					}
				});
		// Prefills userName from the cached customer.
		Object ci = WolddApplication.getInstance().getTag("customer");
		loadFromBean(new int[] { R.id.userName }, ci);
		super.initView(layout);
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		if (code == 0 && isSuccess(obj)) {
			if (req instanceof CertifyApplyReq) {
				showToast("实名认证已成功提交，请等待审核...");
				post(new GetCustomerReq(this, getActivity()));
			} else if (req instanceof UploadPicReq) {
				try {
					// The upload reply's "data" object holds the URLs under cardFront and
					// cardBack, and they become arguments of the certify request that is actually
					// sent.
					if (((JSONObject) obj).getBoolean("success")) {
						JSONObject urls = ((JSONObject) obj).getJSONObject("data");
						CertifyApplyReq certifyReq = new CertifyApplyReq(this,
								getActivity(), urls.getString("cardFront"),
								urls.getString("cardBack"));
						// The fields are read from the views again because the request built in
						// onClick, with empty URLs, only served to check them.
						if (certifyReq.loadValueFromView(new int[] { R.id.realName, R.id.cardId, R.id.cardValidity, R.id.address })) {
							CustomerInfo ci = (CustomerInfo) WolddApplication
									.getInstance().getTag("customer");
							CheckBox forever = (CheckBox) layout
									.findViewById(R.id.forever);
							// A checked "forever" sends "0", which ShimingInfoFragment shows as
							// 永久有效. Otherwise the dashes are removed, so a picked "YYYY-MM-DD"
							// becomes eight digits.
							if (forever.isChecked()) {
								certifyReq.removeParameter("cardValidity");
								certifyReq.setParameter("cardValidity", "0");
							} else {
								certifyReq.setParameter("cardValidity",
										certifyReq.getParameters("cardValidity").replace("-",""));
							}
							// userName comes from the cached customer, not from a view.
							certifyReq.setParameter("userName", ci.userName);
							post(certifyReq);
						}
					} else {
						showToast("图片上传失败，请稍后重试");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (req instanceof GetCustomerReq) {
				// The reply is parsed into CustomerInfo and replaces the cached customer before
				// onBack leaves the screen.
				CustomerInfo ci = (CustomerInfo) parseResp((JSONObject) obj,
						CustomerInfo.class);
				WolddApplication.getInstance().setTag("customer", ci);
				postOnUi(new Runnable() {
					
					@Override
					public void run() {
						onBack();
					}
				});
			}
		}
		super.handleResponse(req, code, obj);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.submit) {
			// This request is not posted in the shown code; it only collects and checks the form
			// values before the upload starts.
			CertifyApplyReq certifyReq = new CertifyApplyReq(this,
					getActivity(), "", "");
			if (certifyReq.loadValueFromView(new int[] { R.id.realName, R.id.cardId, R.id.cardValidity, R.id.address })) {
				CheckBox forever = (CheckBox) layout.findViewById(R.id.forever);
				if (forever.isChecked()) {
					certifyReq.removeParameter("cardValidity");
					certifyReq.setParameter("cardValidity", "0");
				}
				// Also runs after the "0" case, where replace changes nothing.
				certifyReq.setParameter("cardValidity",
						certifyReq.getParameters("cardValidity").replace("-",""));
				String address = certifyReq.getParameters("address");
				if(TextUtils.isEmpty(address)){
					showToast("请输入身份证上的地址");
				}else{
					String cardid = certifyReq.getParameters("cardId");
					// Only the trimmed length is checked against 18; the characters themselves are
					// not checked.
					if(cardid.trim().length() != 18){
						showToast("身份证号码应该是18位");
					}else{
						// The front photo is checked first, then the back; both paths must be
						// non-empty before the upload is started.
						List<ImageView> pics = new ArrayList<ImageView>();
						pics.add((ImageView) layout.findViewById(R.id.cardFront));
						String frontFile = (String) pics.get(0).getTag(R.string.orgImage);
						if(TextUtils.isEmpty(frontFile)){
							showToast("请选择身份证正页照");
						}else{
							pics.add((ImageView) layout.findViewById(R.id.cardBack));
							String backFile = (String) pics.get(1).getTag(R.string.orgImage);
							if(TextUtils.isEmpty(backFile)){
								showToast("请选择身份证背面照");
							}else{
								// The upload is handed to postOnUi, and a progress dialog is
								// shown; its reply continues in handleResponse under the
								// UploadPicReq branch.
								postOnUi(new UploadPicReq(ShimingFragment.this, getActivity(), pics));// 上传图片
								DialogUtils.showProgressDialog(getActivity());
								showToast("正在上传图片");
							}
						}
					}
				}
			}
		} else if (view.getId() == R.id.cardFront || view.getId() == R.id.cardBack) {
			// Both photo views open the same crop activity with width 420 and height 270. Index 1
			// marks the front and 2 the back; onActivityResult reads "index" back, treating a
			// missing value as the front. Request code 100 is matched there.
			Intent intent = new Intent(getActivity(), CropImageMainActivity.class);
			intent.putExtra("width", 420);
			intent.putExtra("height", 270);
			intent.putExtra("index", view.getId() == R.id.cardFront ? 1 : 2);
			startActivityForResult(intent, 100);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK && data != null){
			switch (requestCode) {
				case 100:
					String path = data.getStringExtra("cropImagePath");
					if(!TextUtils.isEmpty(path)){
						ImageView view = null;
						if(data.getIntExtra("index", 1) == 1){
							view = (ImageView) layout.findViewById(R.id.cardFront);
						}else{
							view = (ImageView) layout.findViewById(R.id.cardBack);
						}
						view.setTag(R.string.orgImage, path);
						ImageLoader.getInstance().displayImage("file://"+path, view);
					}
					break;
				default:
					break;
			}
		}
	}
}
