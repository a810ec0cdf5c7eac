/*
 * Shows the user's invites as a paged, swipe-refreshable list. loadInvites sends a request on a
 * worker thread, using offset and limit taken from the list's current page. The handler parses the
 * reply on the main thread, checks it through MainService, and appends the rows. onLoadMore asks
 * for the next page the same way.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.adapter.FriendAdapter;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.activity.MyActivity;
import me.sydezo.android.xbase.widget.SwipeListView;

/**
 * 我的邀请列表
 */
public class InviteDetail extends MyActivity implements SwipeListView.OnLoadMoreListener {

    private Context context;
    private ImageView backIcon;
    private TextView titleView;
    private SwipeListView listView;
    /**
     * Backing list handed to FriendAdapter; the handler clears it when page 1 is reloaded.
     */
    private List inviteList = new ArrayList();

    /**
     * 窗口创建时执行初始化操作
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init(this);
        setContentView(R.layout.listview);

        context = this;

        // The views must be bound before setupList and setupBackButton use them, and the list set
        // up before loadInvites reads its paging fields.
        bindViews();
        setupList();
        setupBackButton();
        loadInvites();
    }

    private void bindViews() {
        backIcon = (ImageView) findViewById(R.id.backIcon);
        titleView = (TextView) findViewById(R.id.title);
        listView = (SwipeListView) findViewById(R.id.swipe);

    }

    private void setupList() {
        titleView.setText("我的邀请");
        listView.setOnRefreshListener(this);
        FriendAdapter adp = new FriendAdapter(this, inviteList);
        listView.setAdp(adp);
    }

    private void setupBackButton() {
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 邀请列表
     */
    private void loadInvites() {
        // Once the list reports no more pages, no further request is sent.
        if (!listView.hasMore) {
            return;
        }
        // 开启新线程执行网络请求
        new Thread() {
            public void run() {
                JSONObject postData = new JSONObject();

                postData.put("selfId", AppConfig.userId);
                postData.put("enabled", "1");
                postData.put("loadFriendName", "true");
                // The offset counts the rows already shown: page 3 with a page size of 20 gives
                // offset 40 and limit 20.
                postData.put("offset", (listView.pageIndex - 1) * listView.pageSize);
                postData.put("limit", listView.pageSize);
                String url = AppConfig.baseUrl + "/inviterService/loadMapList";
                // A blocking network call, which is why it runs on this worker thread instead of
                // the main thread.
                String result = ApiClient.request(context, url, postData.toJSONString());

                Map<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("result", result);
                // what = 1 tags an invite-list result, the only kind the handler appends.
                Message msg = handler.obtainMessage(1, resultMap);
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    public void onLoadMore() {
        loadInvites();
    }

    // 定义handler类来处理返回的结果
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Map<String, Object> resultMap = (Map<String, Object>) msg.obj;
                // A null result throws here. The catch logs it and stops the refresh indicator.
                JSONObject response = JSON.parseObject(resultMap.get("result").toString());
                // When checkResponse rejects the reply, the refresh indicator is stopped and
                // nothing is appended.
                if (MainService.instance.checkResponse(context, response)) {
                    if (msg.what == 1) {
                        List json = (List) response.get("json");
                        // Page 1 means a fresh load, so old rows are dropped before the new ones
                        // are appended.
                        if (listView.pageIndex == 1) {
                            inviteList.clear();
                        }
                        listView.appendData(json);
                    }
                } else {
                    listView.setHeaderRefreshing(false);
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.logException(context, e);
                listView.setHeaderRefreshing(false);
            }
        }
    };

}
