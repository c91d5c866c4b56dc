/*
 * Runs a two-step bank-card binding flow. Step 1 collects bank, card number, phone and, for
 * customers whose userType is not 1, also city and province, then posts a BankcardBindApplyReq.
 * Its reply supplies bindId and switches the view to step 2, where the SMS code goes out with that
 * bindId in a BankcardBindVerifyReq. A good verify reply triggers a GetCustomerReq that refreshes
 * the cached customer before two onBack calls. The bank list comes from BankSupportListReq, and
 * provinces and cities come from the province_data.json asset.
 */
package com.e9111.android.fragements;

import android.text.TextUtils;
import android.util.JsonReader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.logic.BankSupportListReq;
import com.e9111.android.logic.BankcardBindApplyReq;
import com.e9111.android.logic.BankcardBindVerifyReq;
import com.e9111.android.logic.GetCustomerReq;
import com.e9111.android.logic.Request;
import com.e9111.android.util.BankNoWatcher;
import com.e9111.android.view.EditInputView;
import com.e9111.android.view.FieldSelectView;
import com.e9111.android.view.ShowItemView;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BankcardBindListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener{

	/**
	 * The provinces are static but the city map is per instance, so each new fragment (e.g. after
	 * logging in again) reads the file again to fill its cities.
	 */
	protected static String[] mProvinceDatas;
	/**
	 * Keys are province names; each value is that province's cities in file order with duplicates
	 * removed.
	 */
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();

	/**
	 * Card number as typed, spaces included; step 2 shows it read-only while the request gets a
	 * space-free copy.
	 */
	String bankCard;
	/**
	 * Set from the apply reply and sent back with the verify request.
	 */
	String bindId;
	/**
	 * Cached customer from the "customer" tag, read once in initView; its userType decides which
	 * fields the apply request carries.
	 */
	CustomerInfo ci;
	/**
	 * Bank list reply; row order matches the bankCode selector's options, so a selected position
	 * picks the row whose limits are shown.
	 */
	CollectionResult cr;
	
	@Override
	public int getLayoutRes() {
		return R.layout.bankcardbind_frag_layout;
	}

	@Override
	protected void initView(View layout) {
		layout.findViewById(R.id.bind).setOnClickListener(this);
		EditInputView bc = (EditInputView)layout.findViewById(R.id.bankCardNo);
		// Both card fields, the step 1 entry and the step 2 copy, get a BankNoWatcher on their
		// inner EditText.
		bc.setTextWatcher(new BankNoWatcher((EditText)bc.findViewById(R.id.input_body_txt)));
		
		bc = (EditInputView)layout.findViewById(R.id.bankCard);
		bc.setTextWatcher(new BankNoWatcher((EditText)bc.findViewById(R.id.input_body_txt)));
		
		ci = (CustomerInfo)WolddApplication.getInstance().getTag("customer");
		// Customers of any type other than 1 see the companySelect block, and onClick also sends
		// city and province for them.
		if (ci.userType != 1) {
			layout.findViewById(R.id.companySelect).setVisibility(View.VISIBLE);
		}
		
		super.initView(layout);
	}

	@Override
	public void onResume() {
		EditInputView mobileNo = (EditInputView) layout.findViewById(R.id.mobileNo);
		mobileNo.setBodyText(ci.mobileNo);
		ShowItemView userName = (ShowItemView) layout.findViewById(R.id.userName);
		userName.setBodyText(ci.userName);
		// The bank list is requested again on every resume; its reply fills the bankCode selector.
		post(new BankSupportListReq(this, getActivity()));
		// Keeps the asset from being parsed again on later resumes of the same instance.
		if(mCitisDatasMap.isEmpty())
			initProvinceCity();
		
		FieldSelectView province = (FieldSelectView)layout.findViewById(R.id.province);
		// Province names serve both as labels and as submitted values.
		province.setOptionsAndValues(mProvinceDatas, mProvinceDatas);
		province.setOnItemSelectedListener(this);

		FieldSelectView city = (FieldSelectView)layout.findViewById(R.id.city);
		// Starts with the first province's cities; onItemSelected swaps them when the province
		// changes.
		city.setOptionsAndValues(mCitisDatasMap.get(mProvinceDatas[0]), mCitisDatasMap.get(mProvinceDatas[0]));
		
		super.onResume();
	}

	@Override
	public boolean onBack() {
		// true means handled: when step 2 is visible, back returns to step 1 inside this fragment;
		// otherwise the base class decides.
		boolean ret = true;
		
		if(layout.findViewById(R.id.step2).getVisibility()==View.VISIBLE) {
			layout.findViewById(R.id.step1).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.step2).setVisibility(View.GONE);
		}else
			ret = super.onBack();
		
		return ret;
	}

	@Override
	public void handleResponse(Request req, int code, Object obj) {
		
		if(code==0) {
			if(isSuccess(obj)) {
				if(req instanceof BankcardBindApplyReq) {
					bindId = getString(obj, "bindId");

					// A visible step 2 means this reply answers a resend from getVerifCode, so
					// only the SMS reminder shows; the first apply also moves the view to step 2.
					if(layout.findViewById(R.id.step2).getVisibility()==View.VISIBLE)
						showToast("请等待易极付发送的验证短信");
					else {
						showToast("绑卡申请成功，请等待易极付发送的验证短信");
						postOnUi(new Runnable() {
							@Override
							public void run() {
								step2();
							}
						});
					}
					
					// Runs for both the first apply and a resend, passing the getVerifCode label
					// to count.
					count((TextView) layout.findViewById(R.id.getVerifCode));
				}else if(req instanceof BankSupportListReq) {
					cr = (CollectionResult) parseResp((JSONObject)obj, CollectionResult.class);
					
					
					// Each row is a Gson string map: bankName becomes the label and bankCode the
					// submitted value, index for index.
					final String[] bankNames = new String[cr.rows.size()];
					final String[] values = new String[cr.rows.size()];
					for(int i =0;i<cr.rows.size();i++) {
						bankNames[i] = (String)cr.rows.get(i).get("bankName");
						values[i] = (String)cr.rows.get(i).get("bankCode");
					}
					// The selector is filled only when at least one bank came back.
					if(cr!=null && cr.rows.size()>0) {
						postOnUi(new Runnable() {
							@Override
							public void run() {	
								FieldSelectView bankCode = (FieldSelectView)layout.findViewById(R.id.bankCode);
								
								
								bankCode.setOptionsAndValues(bankNames, values);
								bankCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
									@Override
									public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
										// Shows singleLimit and dayLimit from the row at the
										// chosen position, which relies on rows and options
										// sharing order.
										loadFromBean(new int[]{R.id.singleLimit, R.id.dayLimit}, cr.rows.get(position));
									}
									@Override
									public void onNothingSelected(AdapterView<?> parent) {
									}
								});
								// Shows the first bank's limits at once, matching the selector's
								// starting position.
								loadFromBean(new int[]{R.id.singleLimit, R.id.dayLimit}, cr.rows.get(0));
							}
						});
					}
					
				}else if(req instanceof GetCustomerReq) {
					// This local ci shadows the field, so only the shared tag receives the new
					// customer; the field keeps the older copy.
					CustomerInfo ci = (CustomerInfo) parseResp((JSONObject)obj, CustomerInfo.class);
					
					WolddApplication.getInstance().setTag("customer", ci);
					postOnUi(new Runnable() {
						@Override
						public void run() {
							// With step 2 visible, the first call returns to step 1 and the second
							// reaches the base class's onBack.
							onBack();
							onBack();
						}
					});
				}else if(req instanceof BankcardBindVerifyReq) {
					// A verified card changes the customer's bindCard, so the customer is
					// refetched; that reply triggers the two onBack calls above.
					post(new GetCustomerReq(this, getActivity()));
				}
			}
		}
		super.handleResponse(req, code, obj);
	}

	/**
	 * Hides step 1, shows step 2, wires the check and resend buttons, and shows the user name and
	 * the card number read-only.
	 */
	private void step2() {
		layout.findViewById(R.id.step1).setVisibility(View.GONE);
		layout.findViewById(R.id.step2).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.check).setOnClickListener(this);
		layout.findViewById(R.id.getVerifCode).setOnClickListener(this);
		
		layout.findViewById(R.id.check).setOnClickListener(this);
		
		CustomerInfo ci = (CustomerInfo)WolddApplication.getInstance().getTag("customer");
		EditInputView username = (EditInputView) layout.findViewById(R.id.username);
		username.setReadOnly(true, ci.userName);
		
		EditInputView bc = (EditInputView)layout.findViewById(R.id.bankCard);
		// bankCard still holds the spaced text the user typed.
		bc.setReadOnly(true, bankCard);
	}
	
	@Override
	public void onClick(View v) {
		// Bind and getVerifCode both build a fresh apply request, so asking for a new code resends
		// the whole application.
		if(v.getId()==R.id.bind || v.getId()==R.id.getVerifCode) {
			BankcardBindApplyReq applyReq = new BankcardBindApplyReq(this, getActivity());
			int []fields = null;
			// userType 1 omits city and province, matching initView, where only other types show
			// companySelect.
			if(ci.userType==1) {
				fields = new int[]{R.id.bankCode, R.id.bankCardNo, R.id.mobileNo};
			}else{
				fields = new int[]{R.id.bankCode, R.id.bankCardNo,  R.id.city, R.id.province,R.id.mobileNo};
			}
			// Nothing is posted unless loadValueFromView returns true.
			if(applyReq.loadValueFromView(fields)) {
				bankCard = applyReq.getParameters("bankCardNo");
				// Example: a typed "6222 0200 1234" stays in bankCard as typed and is sent as
				// "622202001234".
				applyReq.setParameter("bankCardNo", bankCard.replaceAll(" ", ""));
				post(applyReq);
			}
			
		}else if(v.getId()==R.id.check) {
			BankcardBindVerifyReq bvr = new BankcardBindVerifyReq(this, getActivity());
			bvr.loadValueFromView(new int[]{R.id.verifyCode});
			// An empty code stops here with a prompt; otherwise the bindId from the apply reply
			// ties this code to that application.
			if(TextUtils.isEmpty(bvr.getParameters("verifyCode")))
				showToast("请输入验证码");
			else{
				bvr.setParameter("bindId", bindId);
				post(bvr);
			}
		}
	}
	
	/**
	 * 从assets读取省市的JSON数据
	 */

	private void initProvinceCity()
	{
		// Expects an object mapping each province name to an array of city names; for example
		// {"A":["x","y","x"]} gives provinces [A] and A mapped to [x, y].
		List<String> provinces = new ArrayList<String>();
		try
		{
			JsonReader reader = new JsonReader(
										new InputStreamReader(getActivity().getAssets().open("province_data.json")));
			// Lenient mode lets JsonReader accept input that strict JSON would reject.
			reader.setLenient(true);
			reader.beginObject();
			while(reader.hasNext()) {
				String name = reader.nextName();
				reader.beginArray();
				
				// A repeated province key keeps its first place in the list, but its later city
				// array replaces the earlier one in the map.
				if(!provinces.contains(name))
					provinces.add(name);
				List<String> cities = new ArrayList<String>();
				while(reader.hasNext()) {
					String city = reader.nextString();
					if(!cities.contains(city))
						cities.add(city);
				}
				reader.endArray();
				String[] tmp = new String[cities.size()];
				cities.toArray(tmp);
				mCitisDatasMap.put(name, tmp);
			}
			
			// mProvinceDatas is replaced only after every entry was read; a parse error leaves it
			// as it was and the map partly filled.
			mProvinceDatas = new String[provinces.size()];
			provinces.toArray(mProvinceDatas);
			reader.endObject();
			reader.close();
		} catch (Exception e)
		{
			// Errors are only logged; the screen carries on with whatever was loaded.
			e.printStackTrace();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		FieldSelectView city = (FieldSelectView)layout.findViewById(R.id.city);
		
		// Position indexes mProvinceDatas because the province selector was given that same array
		// as its options.
		city.setOptionsAndValues(mCitisDatasMap.get(mProvinceDatas[position]), mCitisDatasMap.get(mProvinceDatas[position]));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
