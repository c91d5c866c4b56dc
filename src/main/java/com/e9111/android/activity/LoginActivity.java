/*
 * Password login screen. A login click lets LoginRequest read the username and password fields,
 * then shows a progress dialog and runs the request. On success the handler stores the keys and
 * credentials as application tags, starts an IM login on a separate thread, and requests the city
 * list. Only the city list answer leaves this screen: it stores the cities and picks a default
 * city if none was chosen. It then opens GestureEditActivity when no gesture is kept, or Main
 * otherwise. The IM answer here only reports problems and closes the dialog.
 */
package com.e9111.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.e9111.android.R;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.fragements.BaseFragment;
import com.e9111.android.imlogic.ImRequest;
import com.e9111.android.imlogic.ImResponseHandler;
import com.e9111.android.imlogic.LoginImRequest;
import com.e9111.android.logic.CarrierListReq;
import com.e9111.android.logic.IResponseHandler;
import com.e9111.android.logic.LoginRequest;
import com.e9111.android.logic.Request;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.view.EditInputView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements OnClickListener, ImResponseHandler,
                IResponseHandler {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                // requestWindowFeature has to come before setContentView, which would otherwise
                // make the request fail. It is also placed before super.onCreate.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                // BaseActivity.onCreate registers this screen as a listener on the shared SMS
                // receiver.
                super.onCreate(savedInstanceState);
                setContentView(R.layout.login_activity_layout);

                TextView registryBtn = (TextView) findViewById(R.id.right_btn);
                registryBtn.setOnClickListener(this);
                findViewById(R.id.login).setOnClickListener(this);
                
                // Prefills the username when an earlier login left the tag. For example, after
                // "other account" on GestureVerifyActivity only "gesture_pwd" is removed, so the
                // previous username appears here.
                String username = (String) WolddApplication.getInstance().getTag("username");
                if (username != null) {
                                ((EditInputView) findViewById(R.id.username)).setBodyText(username);
                }
        }

        @Override
        public void onClick(View v) {
                if (v.getId() == R.id.login) {
                                LoginRequest lr = new LoginRequest(this, this);
                                // loadValueFromView fills the request from the two input views.
                                // Only when it returns true is the dialog shown and the request
                                // run; when it returns false nothing happens on this screen.
                                if (lr.loadValueFromView(new int[] { R.id.username, R.id.password })) {
                                                DialogUtils.showProgressDialog(LoginActivity.this);
                                                runOnUiThread(lr);
                                }
                } else if (v.getId() == R.id.right_btn) {
                                startActivity(new Intent(this, RegistryActivity.class));
                }
        }

        @Override
        public void handleResponse(Request req, int code, Object obj) {
                if (req instanceof LoginRequest) {
                                if (code == 0) {
                                                JSONObject dat = (JSONObject) obj;
                                                try {
                                                                if (dat.getBoolean("success")) {
                                                                                String accessKey = dat.getString("accessKey");
                                                                                WolddApplication.getInstance()
                                                                                                                .setTag("accessKey", accessKey);
                                                                                WolddApplication
                                                                                .getInstance()
                                                                                                .setTag("secretKey", dat.getString("secretKey"));
                                                                                // Username and password are kept as tags because
                                                                                // GestureVerifyActivity replays them in its own
                                                                                // LoginRequest once a gesture is accepted.
                                                                                WolddApplication.getInstance().setTag("username",
                                                                                                                req.getParameters("username"));
                                                                                WolddApplication.getInstance().setTag("password",
                                                                                                                req.getParameters("password"));
                                                                                // The IM login runs on its own thread. Its result
                                                                                // goes to handleResponse(ImRequest, Object), which
                                                                                // does not navigate.
                                                                                new Thread(new LoginImRequest(this, this, req.getParameters("username"), "IM_PASSWORD_PLACEHOLDER"))
                                                                                                                .start();

                                                                                runOnUiThread(new CarrierListReq(this, this));
                                                                                // Returning here keeps the progress dialog open
                                                                                // until the city list answer. It also skips the
                                                                                // Throwable toast at the end.
                                                                                return;
                                                                } else {
                                                                                Toast.makeText(this, dat.getString("resultMessage"),
                                                                                                                Toast.LENGTH_LONG).show();
                                                                }
                                                                // The dialog is closed only on a rejected login; the
                                                                // resultMessage toast above has already told the
                                                                // user why.
                                                                runOnUiThread(new Runnable() {

                                                                        @Override
                                                                                                public void run() {
                                                                                                                DialogUtils.dismissProgressDialog();
                                                                                }
                                                                });
                                                } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                // Turns a malformed body into a Throwable so the
                                                                // block at the end shows it and closes the dialog.
                                                                obj = e;
                                                }
                                } else {
                                                // A non-zero code closes the dialog here. If obj
                                                // carries a Throwable, the toast at the end shows it
                                                // as well.
                                                runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                                        DialogUtils.dismissProgressDialog();
                                                        }
                                        });
                                }
                } else if (req instanceof CarrierListReq && code == 0) {
                                // A failed city list ends below with its error shown, on this screen.
                                CollectionResult rs = (CollectionResult) BaseFragment.parseResp(
                                                                (JSONObject) obj, CollectionResult.class);
                                // The full list is stored before the default is chosen. The
                                // default is taken from the first row only when no city was
                                // selected before and the list is not empty.
                                WolddApplication.getInstance().setTag("all_citys", rs);
                                String id = (String) WolddApplication.getInstance().getTag("selected_city_id");
                                if ((id == null) && (rs.rows.size() > 0)) {// 一旦选定了，就不再改变
                                                // Concatenating with "" turns any stored value into
                                                // text. For example, an Integer 12 becomes "12", and
                                                // a missing key becomes "null".
                                                String firstId = ""+rs.rows.get(0).get("id");
                                                String firstCode = ""+rs.rows.get(0).get("code");
                                                WolddApplication.getInstance().setTag("selected_city_id",
                                                                                firstId);
                                                WolddApplication.getInstance().setTag("selected_city_code",
                                                                                firstCode);
                                }
                                runOnUiThread(new Runnable() {

                                        @Override
                                                                public void run() {
                                                                                DialogUtils.dismissProgressDialog();
                                                                }
                                        });
                                // Without a gesture kept, the gesture setup comes first and opens Main.
                                Intent it = new Intent(this, WolddApplication.getInstance().getTag("gesture_pwd") == null ? GestureEditActivity.class : Main.class);
                                // Only a successful city list answer reaches this navigation. A
                                // failed login or failed city list keeps the user on this screen.
                                startActivity(it);
                                // Finishing removes the login screen from the back stack.
                                // BaseActivity.onDestroy then also dismisses the progress dialog
                                // and unregisters the SMS listener.
                                finish();
                }

                // Covers a Throwable passed in by either request, or a JSONException reassigned
                // above. The exception text is appended to the busy message before the dialog is
                // closed.
                if (obj instanceof Throwable) {
                                Toast.makeText(this, "服务器繁忙，请稍后再试!" + obj, Toast.LENGTH_LONG).show();
                                runOnUiThread(new Runnable() {

                                @Override
                                                                public void run() {
                                                                                DialogUtils.dismissProgressDialog();
                                                                }
                                        });
                }
        }

        @Override
        public void handleResponse(ImRequest req, Object obj) {
                if (obj instanceof Boolean) {
                                if (Boolean.FALSE.equals(obj)) {
                                                runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                                Toast.makeText(LoginActivity.this, "IM服务登录失败。你可能无法使用聊天功能", Toast.LENGTH_LONG).show();
                                                                }
                                                });
                                } 
                } else if (obj instanceof Exception) {
                                runOnUiThread(new Runnable() {

                                @Override
                                                                public void run() {
                                                                                Toast.makeText(LoginActivity.this, "服务器连接失败:"+((Exception)obj).getMessage(), Toast.LENGTH_SHORT).show();
                                                                }
                                        });

                } else {
                                runOnUiThread(new Runnable() {

                                @Override
                                                                public void run() {
                                                                                
                                                                                Toast.makeText(LoginActivity.this, "服务器连接失败，请检查网络", Toast.LENGTH_SHORT).show();
                                                                }
                                        });
                }
                DialogUtils.dismissProgressDialog();
        }

}
