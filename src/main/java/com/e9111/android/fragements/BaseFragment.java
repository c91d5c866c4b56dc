/*
 * Base class for fragments shown inside Main: it inflates the subclass layout, turns a placeholder
 * right button into a city picker, wires the back button, and fills views from response data. One
 * static worker thread with its own Looper runs background work for all fragments through post and
 * postS, while each fragment's mainHandler, created in onAttach, runs work on the UI thread. A
 * value is read by getObject from a StringMap, a JSONObject or a public field, adjusted by
 * convertData and dataAddition, formatted by the DATA_TYPE found from its key, and written by
 * assignView. handleResponse dismisses the progress dialog and shows a toast for exceptions and
 * unsuccessful results.
 */
package com.e9111.android.fragements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.e9111.android.R;
import com.e9111.android.activity.Constant;
import com.e9111.android.activity.Main;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.domain.HistoryChatResult;
import com.e9111.android.logic.IResponseHandler;
import com.e9111.android.logic.Request;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.util.MyCountTimer;
import com.e9111.android.util.SMSBroadcastReceiver;
import com.e9111.android.util.Utils;
import com.e9111.android.view.EditInputView;
import com.e9111.android.view.FieldSelectView;
import com.e9111.android.view.NumberShowView;
import com.e9111.android.view.RightSelectView;
import com.e9111.android.view.RoundProgressBarWidthNumber;
import com.e9111.android.view.ShowItemView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.StringMap;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment implements Handler.Callback,
        IResponseHandler, SMSBroadcastReceiver.MessageListener {
    /**
     * Root view inflated in onCreateView; it stays null until then, which onReceived checks before
     * searching it.
     */
    protected View layout;
    protected WolddApplication mApp;
    /**
     * Bound to the Looper of the thread that runs onAttach, normally the UI thread; its messages
     * go to handleMessage.
     */
    private Handler mainHandler;
    /**
     * False only while the city picker calls onResume directly, so that call skips
     * Fragment.onResume; true at all other times.
     */
    private boolean invokeBySystem = true;

    // 子类覆写此方法来获取每个子类的view。
    public abstract int getLayoutRes();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the XML root are not resolved against
        // the container.
        layout = inflater.inflate(getLayoutRes(), null);
        // Subclasses override initView and call super.initView to get the city picker and back
        // button wiring.
        initView(layout);
        return layout;
    }

    @Override
    public void onReceived(String message) {
        // SMS text goes into the captcha view, or into verifyCode when there is no captcha view;
        // nothing happens if neither exists or the view is not created yet.
        if (layout != null) {
            View codeView = layout.findViewById(R.id.captcha);
            if (codeView == null) {
                codeView = layout.findViewById(R.id.verifyCode);
            }
            if (codeView != null) {
                assignView(codeView, message);
            }
        }
    }

    @Override
    public void onResume() {
        // Tab panel is hidden for the detail and Tantan screens, left as it is for EmptyFragment,
        // and shown for every other fragment.
        if (this instanceof InvestmentDetailFragment
                || this instanceof TantanFragment) {
            ((Main) getActivity()).hiddenTabpanel(true);
        } else if (this instanceof EmptyFragment) {

        } else {
            ((Main) getActivity()).hiddenTabpanel(false);
        }
        // When the city picker calls onResume by hand, only the tab panel and subclass refresh
        // run; Fragment.onResume is left to the lifecycle.
        if (invokeBySystem) {
            super.onResume();
        }
    }

    /**
     * Turns each row id into text by concatenation, the same way the picker stores
     * selected_city_id, so both sides compare as equal strings; the placeholder is returned when
     * the list is missing or empty, nothing is selected, or no id matches.
     */
    public String getMyCityName() {
        CollectionResult cityss = (CollectionResult) WolddApplication
                    .getInstance().getTag("all_citys");
        if (cityss == null
                || cityss.rows.size() == 0) {
            return "选择城市";
        }
        String curId = (String) WolddApplication.getInstance().getTag(
                "selected_city_id");
        if (curId == null) {
            return "选择城市";
        }
        for (int i = 0; i < cityss.rows.size(); i++) {
            String id = (cityss.rows.get(i).get("id")) + "";
            if (id.equals(curId)) {
                return (String) cityss.rows.get(i).get("name");
            }
        }
        return "选择城市";
    }

    protected void initView(View layout) {
        final TextView right_btn = ((TextView) layout.findViewById(R.id.right_btn));
        // Only a right button that still shows the placeholder becomes a city picker; any other
        // right button keeps its own text and listener.
        if (right_btn != null &&"选择城市".equals(right_btn.getText().toString())) {
            String cityName = getMyCityName();
            right_btn.setText(cityName);
            right_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final CollectionResult cityss = (CollectionResult) WolddApplication
                            .getInstance().getTag("all_citys");
                    if (cityss == null
                            || cityss.rows.size() == 0) {
                        return;
                    }
                    // Labels come from getString, so a row without a name shows an empty item
                    // instead of failing.
                    String[] citys = new String[cityss.rows.size()];
                    for (int i = 0; i < cityss.rows.size(); i++) {
                        citys[i] = getString(cityss.rows.get(i), "name");
                    }
                    builder.setItems(citys, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Id and code are stored as text with the same concatenation that
                            // getMyCityName compares against.
                            String id = (cityss.rows.get(which).get("id"))
                                    + "";
                            String code = (cityss.rows.get(which).get("code"))
                                    + "";
                            WolddApplication.getInstance().setTag(
                                    "selected_city_id", id);
                            WolddApplication.getInstance().setTag(
                                    "selected_city_code", code);
                            right_btn
                                    .setText("" + cityss.rows.get(which).get("name"));
                            dialog.dismiss();
                            // Calls onResume directly so a subclass can reload for the new city,
                            // with invokeBySystem false so the framework method is not re-entered.
                            invokeBySystem = false;
                            onResume();
                            invokeBySystem = true;
                        }
                    });
                    builder.show();
                }
            });
        }
        View back_btn = layout.findViewById(R.id.back);
        if (back_btn != null) {
            // The back listener is attached only if the button is visible when initView runs;
            // making it visible later leaves it without a listener.
            if (back_btn.getVisibility() == View.VISIBLE) {
                back_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBack();
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mApp is null until the fragment is attached.
        mApp = (WolddApplication) activity.getApplication();
        // Handler(this) routes messages to this fragment's handleMessage.
        mainHandler = new Handler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The worker thread is static and started once for all fragments. post needs workHandler,
        // so this waits until the new thread has set it.
        if (workThread == null) {
            workThread = new WorkThread();
            workThread.start();
            try {
                while (workHandler == null)
                    Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Messages sent to this fragment's mainHandler are routed here. This default ignores them.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Work runs on the one shared worker thread, so runnables from all fragments run one at a time
     * in the order posted; onCreate must have run once so workHandler exists.
     */
    public void post(Runnable run) {
        workHandler.post(run);
    }

    /**
     * Static form of post for callers without a fragment instance; same queue and same
     * precondition.
     */
    public static void postS(Runnable run) {
        workHandler.post(run);
    }

    /**
     * Needs onAttach to have run, since mainHandler is created there.
     */
    public void postOnUi(Runnable run) {
        mainHandler.post(run);
    }

    public void postOnUiDelay(Runnable run, long delayMillis) {
        mainHandler.postDelayed(run, delayMillis);
    }

    public void loadFragment(Class<?> fragClz) {
        ((Main) getActivity()).loadFragment(fragClz);
    }

    /**
     * A new Gson is built on every call; date fields are read in "yyyy-MM-dd HH:mm:ss" form.
     */
    public static Gson getGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return builder.create();
    }

    /**
     * Always reports the back press as handled after Main processes it.
     */
    public boolean onBack() {
        ((Main) getActivity()).onBack();
        return true;
    }

    @Override
    public void handleResponse(Request req, int code, Object obj) {
        // The progress dialog is closed first for every response, success or not.
        DialogUtils.dismissProgressDialog();
        if (obj instanceof Throwable) {
            if (obj instanceof SocketTimeoutException) {
                showToast("服务器连接超时");
            } else if (!handleException(req, (Throwable) obj)) {
                String msg = ((Throwable) obj).getMessage();
                if (msg == null) {
                    msg = "未知错误";
                } else {
                    msg = "异常：" + msg;
                }
                showToast(msg);
            }
        } else if (!isSuccess(obj)) {
            // A JSONObject without resultMessage shows no toast at all; other objects show their
            // toString.
            if (obj instanceof JSONObject) {
                try {
                    showToast(((JSONObject) obj).getString("resultMessage"));
                } catch (JSONException e) {
                }
            } else {
                showToast(obj.toString());
            }
        }
    }

    /**
     * The success field is read first; if it is missing, getBoolean throws and resultCode is never
     * checked, so {"resultCode":"EXECUTE_PROCESSING"} alone gives false.
     */
    public static boolean isSuccess(Object obj) {
        try {
            if (obj instanceof JSONObject) {
                return ((JSONObject) obj).getBoolean("success")
                        || "EXECUTE_PROCESSING"
                                .equals(((JSONObject) obj)
                                        .getString("resultCode"));
            }
        } catch (JSONException e) {
        }
        return false;
    }

    public static boolean isVersionNotFound(Object obj) {
        try {
            if (obj instanceof JSONObject) {
                return "VERSION_NOFOUND".equals(((JSONObject) obj)
                        .getString("resultCode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Object parseResp(JSONObject obj, Class<?> type) {
        return getGson().fromJson(obj.toString(), type);
    }

    public Object parseResp(JSONArray obj, Type typeOfT) {
        return getGson().fromJson(obj.toString(), typeOfT);
    }

    public double getRound(double data) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675, stored just below that,
        // rounds to 2.67 rather than 2.68.
        BigDecimal target = new BigDecimal(data);
        return target.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * A Long is returned as is; anything else is parsed as a double and truncated, so "12.9" gives
     * 12, and text that is not a number gives def.
     */
    public long getInt(Object obj, String key, int def) {
        Object rs = getObject(obj, key);
        if (rs == null) {
            return def;
        }
        if (!(rs instanceof Long)) {
            try {
                Double dt = Double.valueOf(rs.toString());
                rs = dt.longValue();
            } catch (NumberFormatException e) {
                rs = (long) def;
            }
        }
        return (long)rs;
    }

    /**
     * Same scheme as getInt: a Double is kept, other values are parsed from their text, and
     * unparsable text gives def.
     */
    public double getDouble(Object obj, String key, double def) {
        Object rs = getObject(obj, key);
        if (rs == null) {
            return def;
        }
        if (!(rs instanceof Double)) {
            try {
                rs = Double.parseDouble(rs.toString());
            } catch (NumberFormatException e) {
                rs = def;
            }
        }
        return (Double)rs;
    }

    public String getMoneyStr(Object obj, String key) {
        return getMoneyStr(obj, key, "元");
    }

    /**
     * Stored amounts are divided by 100 and grouped: 123456 becomes "1,234.56元"; a zero or missing
     * value asks dataAddition, and its default null keeps "0.00元".
     */
    public String getMoneyStr(Object obj, String key, String sym) {
        double rs = getDouble(obj, key, 0);
        if(rs==0){
            Object tem=dataAddition(obj, key);
            if (tem != null)
                rs=Double.parseDouble(tem.toString());
        }
        DecimalFormat df = new DecimalFormat("#,##0.00");
        return df.format(rs / 100) + sym;
    }

    /**
     * The text must parse as a number; the result has no unit appended, so "5000" gives "50.00".
     */
    public String getMoneyStr(String amount) {
        double rs = Double.parseDouble(amount);
        DecimalFormat df = new DecimalFormat("#,##0.00");
        return df.format(rs / 100);
    }

    /**
     * Same as getMoneyStr but divides by 1,000,000, so 25000000 gives "25.00" followed by sym.
     */
    public String getMillionMoneyStr(Object obj, String key, String sym) {
        double rs = getDouble(obj, key, 0);
        if(rs==0){
            Object tem=dataAddition(obj, key);
            if (tem != null)
                rs=Double.parseDouble(tem.toString());
        }
        DecimalFormat df = new DecimalFormat("#,##0.00");
        return df.format(rs / 1000000) + sym;
    }

    public String getDoubleStr(Object obj, String key) {
        double rs = getDouble(obj, key, 0);

        // Two decimals with no grouping: 1234.5 becomes "1234.50".
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(rs);
    }

    public String getPercentStr(Object obj, String key) {
        return getPercentStr(obj, key, "%");
    }

    public String getPercentStr(Object obj, String key, String sym) {
        double rs = getDouble(obj, key, 0);

        // The value is used as a percentage already, not multiplied: 8.5 becomes "8.50%".
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(rs) + sym;
    }

    public String getDayStr(Object obj, String key) {
        // Fractions are truncated by getInt, so 30.7 becomes "30天".
        long rs = getInt(obj, key, 0);
        return rs + "天";
    }

    public String getDateStr(Object obj, String key) {
        String rs = getString(obj, key);
        Date date = null;
        try {
            // Text in "yyyy-MM-dd HH:mm:ss" form is cut to its date part; any other text is
            // returned unchanged because a ParseException leaves date null.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            date = sdf.parse(rs);
        } catch (ParseException e) {
        }
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            rs = sdf.format(date);
        }
        return rs;
    }

    public String getIntStr(Object obj, String key) {
        return getInt(obj, key, 0) + "";
    }

    /**
     * dataAddition is asked only when getObject finds nothing; the result is "" rather than null
     * when both are empty.
     */
    public String getString(Object obj, String key) {
        Object rs = getObject(obj, key);
        if (rs == null) {
            rs=dataAddition(obj, key);
        }
        return rs == null ? "" : rs.toString();
    }
    
    /**
     * 修正从需要的bean中取到的数据
     */
    protected Object dataAddition(Object obj, String key){
        return null;
    }

    public Object getObject(Object obj, String key) {
        Object o = null;
        // A JSONObject value is always read as text via getString; a missing key leaves o null.
        if (obj instanceof StringMap) {
            o = ((StringMap) obj).get(key);
        } else if (obj instanceof JSONObject) {
            try {
                o = ((JSONObject) obj).getString(key);
            } catch (JSONException e) { }
        } else {
            // A String, Integer, Double or Float is returned itself whatever the key, so plain
            // values can be passed straight in.
            if (isPrimaryType(obj)) {
                return obj;
            }
            try {
                // getField only finds public fields; a missing field, or a null obj, ends in the
                // catch and leaves o null.
                Field f = obj.getClass().getField(key);
                if(f != null){
                    o = f.get(obj);
                }
            } catch (Exception e) {
                Log.e("BaseFragement.getObject", e.getMessage() + "");
            }
        }
        
        // Every found value passes through convertData, so MONEY keys come back normalised.
        return convertData(o, key);
    }

    /**
     * For MONEY keys a whole number becomes a Long, so 1500.0 becomes 1500 while 1500.5 stays a
     * Double; non-numeric text makes parseDouble throw NumberFormatException.
     */
    public Object convertData(Object obj, String key) {
        if (obj == null) {
            return null;
        }
        Constant.DATA_TYPE dt = Constant.DATA_TYPE.valueOfType(key);
        if (dt == Constant.DATA_TYPE.MONEY) {
            if (obj instanceof Double) {
                double rs = (Double) obj;
                if (rs == (long) rs)
                    obj = (long) rs;
            } else {
                double rs = Double.parseDouble(obj.toString());
                if (rs == (long)rs)
                    obj = (long)rs;
            }
        }
        return obj;
    }

    private boolean isPrimaryType(Object obj) {
        return (obj instanceof String) || (obj instanceof Integer)
                || (obj instanceof Double) || (obj instanceof Float);
    }

    /**
     * Each id is mapped to a key by Request.getViewName; display-only views get typed formatting,
     * while EditText and editable EditInputView get the raw string so the user edits the bare
     * value. An exception for one id is printed and the loop goes on with the next.
     */
    public void loadFromBean(int[] ids, Object bean) {
        for (int id : ids) {
            String viewName = Request.getViewName(id);
            try {
                View view = layout.findViewById(id);
                String value;
                if ((!(view instanceof EditInputView)
                        || ((EditInputView) view).isReadOnly())
                        && !(view instanceof EditText)) {
                    value = getTypedString(bean, viewName);
                } else {
                    value = getString(bean, viewName);
                }
                if (value != null) {
                    assignView(view, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the formatter from the DATA_TYPE of the key, falling back to plain getString for any
     * other type.
     */
    public String getTypedString(Object obj, String key) {
        String str;
        Constant.DATA_TYPE dt = Constant.DATA_TYPE.valueOfType(key);
        if (dt == Constant.DATA_TYPE.MONEY) {
            str = getMoneyStr(obj, key);
        } else if (dt == Constant.DATA_TYPE.DAY) {
            str = getDayStr(obj, key);
        } else if (dt == Constant.DATA_TYPE.DATE) {
            str = getDateStr(obj, key);
        } else if (dt == Constant.DATA_TYPE.DOUBLE) {
            str = getDoubleStr(obj, key);
        } else if (dt == Constant.DATA_TYPE.PERCENT) {
            str = getPercentStr(obj, key);
        } else if (dt == Constant.DATA_TYPE.INT) {
            str = getIntStr(obj, key);
        } else {
            str = getString(obj, key);
        }
        return str;
    }

    /**
     * Same as the other loadFromBean, but searches the given view, so it can fill a view other
     * than this fragment's layout.
     */
    public void loadFromBean(View layout, int[] ids, Object bean) {
        for (int id : ids) {
            String viewName = Request.getViewName(id);
            try {
                View view = layout.findViewById(id);
                String value;
                if ((!(view instanceof EditInputView)
                        || ((EditInputView) view).isReadOnly())
                        && !(view instanceof EditText)) {
                    value = getTypedString(bean, viewName);
                } else {
                    value = getString(bean, viewName);
                }
                if (value != null) {
                    assignView(view, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks run in order and the first matching type wins, so a view matching more than one type
     * gets only the first treatment.
     */
    public static void assignView(View view, String value) {
        if (view instanceof ShowItemView) {
            ((ShowItemView) view).setBodyText(value);
        } else if (view instanceof TextView) {
            ((TextView) view).setText(value);
        } else if (view instanceof ImageView) {
        	// A blank value leaves the image unchanged instead of loading.
        	if (value != null && value.trim().length()!=0){
                Utils.smartLoadImg(value,(ImageView) view,0);
        	}
        } else if (view instanceof WebView) {
            // Values starting with "http:" are loaded as a URL; anything else is shown as HTML
            // text.
            if (value != null && value.startsWith("http:")) {
                ((WebView) view).loadUrl(value);
            } else {
                ((WebView) view).loadDataWithBaseURL(
                        "http://www.site.example", value,
                        "text/html", "UTF-8", "");
            }
        } else if (view instanceof EditText) {
            ((EditText) view).setText(value);
        } else if (view instanceof EditInputView) {
            ((EditInputView) view).setBodyText(value);
        } else if (view instanceof FieldSelectView) {
            // The value must be a selection index; non-numeric text is printed and the selection
            // is left alone.
            try {
                ((FieldSelectView) view).setSelection(Integer.parseInt(value));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view instanceof RadioGroup) {
            // "1" checks the first child; any other value checks the second, so the group needs at
            // least two RadioButton children.
            if ("1".equals(value)) {
                ((RadioButton) ((RadioGroup) view).getChildAt(0))
                        .setChecked(true);
            } else {
                ((RadioButton) ((RadioGroup) view).getChildAt(1))
                        .setChecked(true);
            }
        } else if (view instanceof RightSelectView) {
            ((RightSelectView) view).setBodyText(value);
        } else if (view instanceof RoundProgressBarWidthNumber) {
            ((RoundProgressBarWidthNumber) view).setProgress(Integer
                    .parseInt(value));
        } else if (view instanceof NumberShowView) {
            ((NumberShowView) view).setNumber(value);
        }
    }

    /**
     * Appends the fetched page to exist in place and takes the paging totals from the newest
     * fetch; exist is returned for chaining.
     */
    public CollectionResult mergeCollectionResult(CollectionResult exist,
            CollectionResult fetch) {
        exist.totalPages = fetch.totalPages;
        exist.totalRows = fetch.totalRows;
        exist.rows.addAll(fetch.rows);
        return exist;
    }

    /**
     * Clickable span that stores its content type in the curr_content_type tag before opening
     * ContentFragment, drawn in the input hint color.
     */
    class MyURLSpan extends ClickableSpan {
        String type;

        public MyURLSpan(String contentType) {
            this.type = contentType;
        }

        @Override
        public void onClick(View widget) {
            WolddApplication.getInstance().setTag("curr_content_type",
                    type);
            loadFragment(ContentFragment.class);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.input_hint_color));
        }
    }

    protected void link(int id, String type) {
        TextView cb = (TextView) layout.findViewById(id);
        // The span runs from index 3 to one before the last character, so for a 10-character text
        // characters 3 to 8 are clickable; the text needs at least four characters.
        SpannableString ss = new SpannableString(cb.getText());
        ss.setSpan(new MyURLSpan(type), 3, cb.getText().length() - 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        cb.setText("");
        cb.append(ss);
        // Without LinkMovementMethod the TextView would not pass touches to the span.
        cb.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * One static timer serves all fragments: starting a new countdown cancels the running one, and
     * the work is posted to the button so it runs on the UI thread.
     */
    public static void count(final TextView btn) {
        btn.post(new Runnable() {
            @Override
            public void run() {
                if (counter != null) {
                    counter.cancel();
                }
                counter = new MyCountTimer(btn);
                counter.start();
            }
        });
    }

    public static void cancelCount() {
        if (counter != null) {
            counter.cancel();
            // onFinish runs on the UI thread through Main; counter is not cleared, so a later call
            // cancels and finishes the same timer again.
            Main.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    counter.onFinish();
                }
            });
        }
    }

    /**
     * Appends fetched entities to exist in place and takes limit and start from the newest fetch.
     */
    public HistoryChatResult mergeHistoryChatResult(HistoryChatResult exist,
            HistoryChatResult fetch) {
        exist.limit = fetch.limit;
        exist.start = fetch.start;
        exist.entities.addAll(fetch.entities);
        return exist;
    }

    public static void showToast(String msg) {
        // Uses the application context so a toast can be shown without an attached fragment; it is
        // centered and long.
        Toast toast = Toast.makeText(WolddApplication.getInstance(), msg,
                Toast.LENGTH_LONG);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setText(msg);
        toast.show();
    }

    /**
     * Private and always false, so handleResponse shows every non-timeout throwable itself.
     */
    private boolean handleException(Request req, Throwable obj) {
        return false;
    }

    private static MyCountTimer counter;

    private static Thread workThread;
    /**
     * volatile so the wait loop in onCreate sees the handler assigned on the worker thread.
     */
    private static volatile Handler workHandler;

    /**
     * Prepares a Looper, publishes its Handler, then loops; no code here quits that loop, so the
     * thread lives for the process.
     */
    static class WorkThread extends Thread {
        public void run() {
            Looper.prepare();
            workHandler = new Handler();
            Looper.loop();
        }
    }

    public float getDimension(int resId) {
        // Returns the dimension in pixels and needs an attached activity.
        return getActivity().getResources().getDimension(resId);
    }
}
