/*
 * Shows the demand product's totals and offers a purchase button. onResume uses a product handed
 * over under the "curr_huoqi" tag; if none is there, it posts DemandReq and takes the first
 * DemandDto from the reply, publishing it under "demand". refresh fills the views, including the
 * still-open amount computed as totalAmount minus actualAmount. A click stores the product back
 * under "curr_huoqi" before opening the purchase page.
 */
package com.e9111.android.fragements;

import android.view.View;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.logic.DemandReq;
import com.e9111.android.logic.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JfLicaiFragment extends BaseFragment implements View.OnClickListener {
    public JfLicaiFragment() {

    }

    private Object demandDto;

    @Override
    public int getLayoutRes() {
        return R.layout.jflicai_frag_layout;
    }

    @Override
    protected void initView(View layout) {
        layout.findViewById(R.id.buyNow).setOnClickListener(this);

        super.initView(layout);
    }

    @Override
    public void onResume() {
        // A product left by another page is used instead of fetching it again.
        demandDto = WolddApplication.getInstance().getTag("curr_huoqi");
        if (demandDto == null) {
            post(new DemandReq(this, getActivity()));
        } else {
            // The hand-off is consumed, so a later resume with no new hand-off fetches the product
            // from the server.
            WolddApplication.getInstance().removeTag("curr_huoqi");
            // Called directly because onResume already runs on the UI thread.
            refresh();
        }

        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // The purchase page reads the product from this tag.
        WolddApplication.getInstance().setTag("curr_huoqi", demandDto);
        if (view.getId() == R.id.buyNow) {
            loadFragment(SgzrFragment.class);
        }
    }

    private void refresh() {
        String yearRate = getDoubleStr(demandDto, "yearRate");
        String totalInvestAmount = getMillionMoneyStr(demandDto,
                "totalInvestAmount", "");
        String totalIncome = getMillionMoneyStr(demandDto, "totalIncome", "");
        String totalAmount = getMillionMoneyStr(demandDto, "totalAmount", "");

        // Open amount = total minus amount already taken, e.g. 500000 - 120000 = 380000, which is
        // passed to getMoneyStr as the string "380000".
        long totalAmountL = getInt(demandDto, "totalAmount", 0);
        long actualAmountL = getInt(demandDto, "actualAmount", 0);

        assignView(layout.findViewById(R.id.totalInvestAmount),
                totalInvestAmount);
        assignView(layout.findViewById(R.id.totalIncome), totalIncome);
        assignView(layout.findViewById(R.id.yearRate), yearRate);
        assignView(layout.findViewById(R.id.totalAmount), totalAmount);
        assignView(layout.findViewById(R.id.openAmount),
                getMoneyStr(String.valueOf(totalAmountL - actualAmountL)));

    }

    @Override
    public void handleResponse(Request req, int code, Object result) {
        if (code == 0 && isSuccess(result)) {
            if (req instanceof DemandReq) {

                try {
                    JSONArray demandList = ((JSONObject) result)
                            .getJSONArray("DemandDto");

                    // An empty list stops here without refreshing, and the return also skips
                    // super.handleResponse.
                    if (demandList == null || demandList.length() == 0) {
                        return;
                    }

                    demandDto = demandList.get(0);
                    WolddApplication.getInstance().setTag("demand", demandDto);

                    // The reply arrives in a callback, so the view update is posted to the UI
                    // thread.
                    postOnUi(new Runnable() {

                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        super.handleResponse(req, code, result);
    }

}
