/*
 * Message centre with two tabs chosen by the static curr_type: 1 lists chat conversations from
 * QueryConversationImReq, and 2 lists system messages from SystemMessageListReq. onResume and tab
 * clicks post the request for the current tab. handleResponse turns either reply into
 * OfflineMessage objects in list and rebuilds the adapter on the UI thread. Tapping a row passes
 * its data on through application tags: "curr_syscontent" for system messages, "uid" and "subject"
 * for chats. Because curr_type is static it outlives any single instance, and onBack resets it to
 * 1.
 */
package com.e9111.android.fragements;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.e9111.android.R;
import com.e9111.android.activity.Main;
import com.e9111.android.activity.WolddApplication;
import com.e9111.android.adapter.MessageAdapter;
import com.e9111.android.domain.CollectionResult;
import com.e9111.android.domain.CustomerInfo;
import com.e9111.android.domain.OfflineMessage;
import com.e9111.android.imlogic.ChangeStatusImRequest;
import com.e9111.android.logic.QueryConversationImReq;
import com.e9111.android.logic.Request;
import com.e9111.android.logic.SystemMessageListReq;
import com.e9111.android.util.DialogUtils;
import com.e9111.android.util.Utils;
import com.e9111.android.view.MyListView;
import com.e9111.android.view.TabHeaderView;
import com.google.gson.internal.StringMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends BaseFragment implements View.OnClickListener,
        MyListView.OnLoadListener, MyListView.OnRefreshListener {
    private MyListView history;
    private MessageAdapter adapter;
    /**
     * The conversation branch replaces this with a new list, while the system branch clears and
     * refills the same list; refreshData then hands the current list to a new adapter.
     */
    private List<OfflineMessage> list;

    public MessageFragment() {
        list = new ArrayList<OfflineMessage>();
    }

    /**
     * 1 means conversations and 2 means system messages. It is also passed to the adapter so rows
     * render for the current tab.
     */
    public static int curr_type = 1;

    @Override
    public int getLayoutRes() {
        return R.layout.message_frag_layout;
    }

    @Override
    protected void initView(View layout) {
        history = (MyListView) layout.findViewById(R.id.history);
        history.setOnRefreshListener(this);
        history.setOnLoadListener(this);
        layout.findViewById(R.id.tabHeader)
                .setOnClickListener(this);

        history.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // System rows carry an OfflineMessage as their view tag; chat rows carry partner
                // and subject under keyed tags.
                if (curr_type == 2) {
                    if (view.getTag() instanceof OfflineMessage) {
                        WolddApplication.getInstance().setTag("curr_syscontent", view.getTag());
                        loadFragment(SystemMessageFragment.class);
                    }
                } else {
                    String uid = (String) view.getTag(R.string.with);
                    String subject = (String) view.getTag(R.string.subject);
                    
                    WolddApplication.getInstance()
                            .setTag("uid", uid.split("/")[0]);
                    WolddApplication.getInstance().setTag("subject", subject);
                    loadFragment(TantanFragment.class);
                }
            }
        });
        layout.findViewById(R.id.tabHeader).setOnClickListener(this);

        ((TabHeaderView) layout.findViewById(R.id.tabHeader))
                .setFocused(curr_type);
        Main.getInstance().updateMsgCount(Utils.getMsgTotal());

        // Posted with a null handler, so this fragment gets no callback for it.
        post(new ChangeStatusImRequest(null, getActivity(), true));

        super.initView(layout);
    }

    @Override
    public void onResume() {

        if (curr_type == 1) {
            // Load-more is enabled only on the system tab; conversations are fetched as a single
            // request.
            this.history.setLoadEnable(false);
            post(new QueryConversationImReq(this, getActivity()));
        } else {
            this.history.setLoadEnable(true);
            post(new SystemMessageListReq(this, getActivity()));
        }

        super.onResume();
    }

    @Override
    public boolean onBack() {
        // Resetting here makes the next visit open on the conversation tab.
        curr_type = 1;
        return super.onBack();
    }

    public synchronized void refreshData() {
        // A fresh adapter over the current list and tab, so switching tabs also switches row
        // layout.
        adapter = new MessageAdapter(getActivity(), list, curr_type);
        history.setAdapter(adapter);
    }

    public void reloadByAdd(OfflineMessage om) {
        // Messages from "admin@" owners are marked through Utils.markReadFlag with false; any
        // other message adds 1 to the unread count for its owner and subject.
        if (om.getOwner().startsWith("admin@")) {
            Utils.markReadFlag(om.getId(), false);
        } else {
            markUnreadCount(om);
        }

        // adapter is null until the first reply has been shown; the notification is queued on the
        // UI thread.
        if (adapter != null) {
            postOnUi(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void markUnreadCount(OfflineMessage om) {
        String with = om.getOwner();
        String subject = om.getSubject();

        Utils.count(with, subject, 1);
    }

    @Override
    public void handleResponse(Request req, int code, Object result) {

        if (req instanceof QueryConversationImReq) {
            if (code == 0 && result instanceof JSONObject) {
                list = new ArrayList<OfflineMessage>();
                CustomerInfo ci = (CustomerInfo) WolddApplication.getInstance().getTag(
                        "customer");

                try {
                    JSONArray entities = ((JSONObject) result)
                            .getJSONArray("entities");

                    for (int i = 0; i < entities.length(); i++) {
                        JSONObject item = entities.getJSONObject(i);
                        String owner = item.getString("owner");
                        
                        // Entries with an empty owner or an "admin@" owner are left out of the
                        // conversation tab.
                        if(TextUtils.isEmpty(owner) || owner.startsWith("admin@")){
                            continue;
                        }
                        
                        OfflineMessage om = getGson().fromJson(item.toString(),
                                OfflineMessage.class);

                        // Drops the domain, e.g. "bob@host" becomes "bob", so it can be compared
                        // with the logged-in user's name.
                        if (owner.indexOf('@') != -1) {
                            owner = owner.substring(0, owner.indexOf('@'));
                        }

                        // Kept only if the logged-in user is one of the two sides, the two sides
                        // differ, and the subject is not empty, "null" or "0".
                        if ((om.getWith().equals(ci.userName) || owner
                                .equals(ci.userName))) {
                            if (!om.getWith().equals(om.getOwner())
                                    && !TextUtils.isEmpty(om.getSubject())
                                    && !"null".equals(om.getSubject())
                                    && !"0".equals(om.getSubject())) {
                                list.add(om);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                postOnUi(new Runnable() {
                    @Override
                    public void run() {
                        refreshData();
                    }
                });
            }
        } else if (req instanceof SystemMessageListReq && code == 0) {
            list.clear();
            CollectionResult collectionResult = (CollectionResult) parseResp(
                    (JSONObject) result, CollectionResult.class);

            for (int i = 0; i < collectionResult.rows.size(); i++) {
                OfflineMessage om = wrap(collectionResult.rows.get(i));
                list.add(om);
            }

            postOnUi(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        }

        // Runs after every reply, so the list's refresh and load indicators always stop.
        postOnUi(new Runnable() {
            @Override
            public void run() {
                history.onRefreshComplete();
                history.onLoadComplete();
            }
        });

        // The progress dialog is dismissed for every reply, including errors.
        DialogUtils.dismissProgressDialog();
        // The application shows the error: a failure may arrive after this page was left, when
        // it has no activity.
        if (result instanceof Throwable) {
            Toast.makeText(mApp,
                    "异常：" + ((Throwable) result).getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        
    }
    
    /**
     * Maps a system-message row onto OfflineMessage: content becomes body, sender becomes owner,
     * receivers becomes with, and title becomes subject. A status of "unread" sets readFlag to 0,
     * any other status sets 1, and a missing status leaves readFlag unset.
     */
    private OfflineMessage wrap(StringMap<Object> map) {
        OfflineMessage om = new OfflineMessage();

        // Numeric ids arrive as doubles; 42.0 becomes "42".
        om.setId(getIntStr(map, "id"));
        om.setBody((String) map.get("content"));
        om.setOwner((String) map.get("sender"));
        om.setWith((String) map.get("receivers"));
        om.setType((String) map.get("type"));
        om.setSubject((String) map.get("title"));

        if (map.containsKey("status")) {
            String status = (String) map.get("status");
            om.setReadFlag("unread".equals(status) ? 0 : 1);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            om.setStartTime((String) map.get("sendTime"));

            // Parsed as "yyyy-MM-dd HH:mm:ss" in the device time zone into epoch milliseconds. On
            // a parse failure startTime is already set but sendtime is not.
            long sendTime = sdf.parse((String) map.get("sendTime")).getTime();
            om.setSendtime(sendTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return om;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tab1_txt: {
            curr_type = 1;
            QueryConversationImReq qt = new QueryConversationImReq(this,
                    getActivity(), 1, 20);
            post(qt);
            break;
        }
        case R.id.tab2_txt: {
            curr_type = 2;
            SystemMessageListReq qtt = new SystemMessageListReq(this,
                    getActivity(), 1, 20);
            post(qtt);
            break;
        }
        }

        // Applied after any click. A click on neither tab leaves curr_type as it was and only
        // reapplies its load setting.
        this.history.setLoadEnable(curr_type != 1);
    }

    @Override
    public void onRefresh() {
        if (curr_type == 1) {
            QueryConversationImReq qt = new QueryConversationImReq(this,
                    getActivity(), 1, 20);
            post(qt);
        } else {
            SystemMessageListReq qtt = new SystemMessageListReq(this,
                    getActivity(), 1, adapter == null ? 20 : adapter.getCount());
            post(qtt);
        }

    }

    @Override
    public void onLoad() {
        int pageIdx = 0;
        if (list != null) {
            // For example, 45 messages give 45 / 20 = 2, plus 1 = 3, so 60 is requested. An empty
            // list requests 20.
            pageIdx = (list.size() / 20) + 1;
        }
        if (curr_type == 1) {
            post(new QueryConversationImReq(this, getActivity(), 1,
                    pageIdx * 20));
        } else {
            SystemMessageListReq qtt = new SystemMessageListReq(this,
                    getActivity(), 1, pageIdx * 20);
            post(qtt);
        }
    }

}
