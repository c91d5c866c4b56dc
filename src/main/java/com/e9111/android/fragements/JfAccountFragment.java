/*
 * Shows the user's demand account and the product it belongs to. onResume posts DemandReq; the
 * first DemandDto in the reply is kept as the product and published under "demand". A
 * DemandAccountReq for that product's id is then posted, and its reply becomes demandAccount.
 * refresh then fills the rate and balance views on the UI thread, reading from both objects, which
 * is why the two requests are chained in that order. Each button click first stores the product
 * under "curr_huoqi" and then opens the purchase, redemption, order or trade page.
 */
package com.e9111.android.fragements;

import android.view.View;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.logic.DemandAccountReq;
import com.e9111.android.logic.DemandReq;
import com.e9111.android.logic.Request;
import com.e9111.android.util.DialogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JfAccountFragment extends BaseFragment implements View.OnClickListener {
    public JfAccountFragment() {

    }

    /**
     * First element of the DemandDto array from the DemandReq reply; null until that reply
     * arrives.
     */
    private Object demandDto;
    /**
     * Raw DemandAccountReq reply, read by field name in refresh and onClick.
     */
    private Object demandAccount;

    @Override
    public int getLayoutRes() {
        return R.layout.jfaccount_frag_layout;
    }

    @Override
    protected void initView(View layout) {
        layout.findViewById(R.id.buyNow).setOnClickListener(this);
        layout.findViewById(R.id.details).setOnClickListener(this);
        layout.findViewById(R.id.orderList).setOnClickListener(this);
        layout.findViewById(R.id.tradeList).setOnClickListener(this);

        super.initView(layout);
    }

    @Override
    public void onResume() {
        post(new DemandReq(this, getActivity()));

        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // "curr_huoqi" holds the product (JfLicaiFragment shows it), so the product is stored
        // here, not the account.
        WolddApplication.getInstance().setTag("curr_huoqi", demandDto);

        if (view.getId() == R.id.buyNow) {
            loadFragment(SgzrFragment.class);
        } else if (view.getId() == R.id.details) {
            // Redemption opens only for a positive balance. A zero or missing "amount" (which
            // defaults to 0) shows a dialog instead.
            double totalAmount = getDouble(demandAccount, "amount", 0);
            if(totalAmount<=0){
                DialogUtils.ShowDialog(getActivity(), "无法赎回", "活期余额余为0，不能赎回", "返回", null, null);
            }else{
                loadFragment(ShzcFragment.class);
            }
        } else if (view.getId() == R.id.orderList) {
            // 委托单
            loadFragment(OrderQueryFragment.class);
        } else if (view.getId() == R.id.tradeList) {
            // 交易单
            loadFragment(TradeListQueryFragment.class);
        }
    }

    private void refresh() {
        // The rate comes from the product; every money figure below comes from the account reply.
        String yearRate = getDoubleStr(demandDto, "yearRate");

        String lastIncome = getMoneyStr(demandAccount, "lastIncome", "");
        String demandTotalAmount = getMoneyStr(demandAccount, "amount", "");
        String demandFreezeAmount = getMoneyStr(demandAccount, "freezeAmount",
                "");
        String totalInvestAmount = getMoneyStr(demandAccount,
                "totalInvestAmount", "");
        String totalIncome = getMoneyStr(demandAccount, "totalIncome", "");

        assignView(layout.findViewById(R.id.lastIncome), lastIncome);
        assignView(layout.findViewById(R.id.demandTotalAmount),
                demandTotalAmount);
        assignView(layout.findViewById(R.id.demandFreezeAmount),
                demandFreezeAmount);
        assignView(layout.findViewById(R.id.totalInvestAmount),
                totalInvestAmount);
        assignView(layout.findViewById(R.id.totalIncome), totalIncome);

        assignView(layout.findViewById(R.id.yearRate), yearRate);

    }

    @Override
    public void handleResponse(Request req, int code, Object result) {
        if (code == 0 && isSuccess(result)) {
            if (req instanceof DemandReq) {

                try {
                    JSONArray demandList = ((JSONObject) result)
                            .getJSONArray("DemandDto");

                    // An empty product list stops here, so no account request is sent and the
                    // views keep their old values. This return also skips the super.handleResponse
                    // call at the end.
                    if (demandList == null || demandList.length() == 0) {
                        return;
                    }

                    demandDto = demandList.get(0);
                    WolddApplication.getInstance().setTag("demand", demandDto);

                    // The account request needs the product's id, so it can only be posted once
                    // this reply has been read.
                    post(new DemandAccountReq(this, getActivity(),
                            getString(demandDto, "id")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (req instanceof DemandAccountReq) {
                demandAccount = result;

                // refresh writes to views, so it is queued on the UI thread rather than run from
                // this callback.
                postOnUi(new Runnable() {

                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }

        super.handleResponse(req, code, result);
    }

}
