/*
 * Change-password screen: the username tag is shown read-only, and Save collects username and the
 * three password fields into a ChangePasswordReq, sent on the worker thread only when both new
 * passwords match. On success the new password is stored in the password tag and the fragment goes
 * back on the UI thread; a failed result shows resultMessage, and other cases fall through to
 * BaseFragment.handleResponse.
 */
package com.e9111.android.fragements;

import android.view.View;

import com.e9111.android.R;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.logic.ChangePasswordReq;
import com.e9111.android.logic.Request;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.view.EditInputView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdFragment extends BaseFragment implements View.OnClickListener {
    @Override
    public int getLayoutRes() {
        return R.layout.changepwd_frag_layout;
    }

    @Override
    protected void initView(View layout) {
        EditInputView userName = (EditInputView) layout
                .findViewById(R.id.username);
        String uname = (String) WolddApplication.getInstance()
                .getTag("username");
        // Read-only is set before super.initView, which then wires the back button.
        userName.setReadOnly(true, uname);
        layout.findViewById(R.id.save).setOnClickListener(this);
        super.initView(layout);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save) {
            ChangePasswordReq cr = new ChangePasswordReq(this, getActivity());
            // The request is sent only when loadValueFromView returns true.
            if (cr.loadValueFromView(new int[] { R.id.username,
                    R.id.password, R.id.newPassword, R.id.newPassword2 })) {
                if (cr.getParameters("newPassword").equals(
                        cr.getParameters("newPassword2"))) {
                    // The request is a Runnable, so it runs on the shared worker thread.
                    post(cr);
                } else{
                    showToast("两次密码不一致，请重新输入");
                }
            }
        }
    }

    @Override
    public void handleResponse(Request req, int code, Object obj) {
        if(req instanceof ChangePasswordReq){
            // Code 0 carries a JSON body; this path closes the dialog itself and returns, so the
            // base class does not show a second toast.
            if (code == 0) {
                JSONObject dat = (JSONObject) obj;
                try {
                    if(dat.getBoolean("success")){
                        showToast("密码修改成功");
                        // the gesture lock logs in with the kept password
                        mApp.setTag("password", req.getParameters("newPassword"));
                        // onBack is run through mainHandler, so it happens on the UI thread.
                        postOnUi(new Runnable() {
                            @Override
                            public void run() {
                                onBack();
                            }
                        });
                    }else{
                        showToast(dat.getString("resultMessage"));
                    }
                    DialogUtils.dismissProgressDialog();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply is passed on as the exception, so the base class shows it
                    // with the "异常：" prefix.
                    obj = e;
                }
            } else {
                DialogUtils.dismissProgressDialog();
            }
        }
        super.handleResponse(req, code, obj);
    }
}
