/*
 * Lists the books that match the keyword placed in the static selectedKeyword field, one page at a
 * time, using the paging state held by the SwipeListView. Each page is fetched on a worker thread
 * and delivered to the handler, which appends it to the list. Choosing a book passes its data to
 * BookDetail through a static field and opens that screen.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.adapter.BookAdapter;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.activity.MyActivity;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.widget.SwipeListView;

public class SearchResult extends MyActivity implements BookAdapter.OnBookAdapterListener, SwipeListView.OnLoadMoreListener {
    /**
     * Set by the caller before this screen starts, and read by every page request.
     */
    public static String selectedKeyword;
    private Context      context;
    private ImageView    backIcon;
    private TextView     titleView;
    private SwipeListView resultList;
    private BookAdapter resultAdapter;
    private List         results = new ArrayList();
    private Handler      handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Map  result = (Map) msg.obj;
                Map  map    = JSON.parseObject(result.get("result").toString());
                if (!MainService.instance.checkResponse(context, map)) {
                    resultList.setHeaderRefreshing(false);
                    return;
                }
                // Results are cleared when the reply is for page 1, so a reload from the first
                // page replaces the list instead of adding to it.
                if (msg.what == 1) {
                    List data = (List) map.get("json");
                    if (resultList.pageIndex == 1) {
                        results.clear();
                    }
                    resultList.appendData(data);
                }
            } catch (Exception e) {
                ErrorLogger.logException(context, e);
                resultList.setHeaderRefreshing(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init(this);
        setContentView(R.layout.listview);
        context = SearchResult.this;
        initViews();
        setupList();
        bindBackButton();
        loadResults();
    }

    private void initViews() {
        backIcon = findViewById(R.id.backIcon);
        titleView = findViewById(R.id.title);
        resultList = findViewById(R.id.swipe);
    }

    private void setupList() {
        titleView.setText("搜索结果");
        resultList.setOnRefreshListener(this);
        resultAdapter = new BookAdapter(this, this, results);
        resultList.setAdp(resultAdapter);
    }

    private void bindBackButton() {
        backIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Stops when the list reports that no more pages remain. Otherwise it derives the offset from
     * the page number: with pageIndex 3 and pageSize 20 the request asks for 20 rows starting at
     * 40.
     */
    private void loadResults() {
        if (!resultList.hasMore) return;
        new Thread() {
            public void run() {
                JSONObject params = new JSONObject();
                params.put("keyword", selectedKeyword);
                params.put("enabled", "1");
                params.put("loadTypeName", "true");
                params.put("offset", (resultList.pageIndex - 1) * resultList.pageSize);
                params.put("limit", resultList.pageSize);
                String url = AppConfig.baseUrl + "/bookService/loadMapList";
                String result = ApiClient.request(context, url, params.toJSONString());
                Map map = new HashMap();
                map.put("result", result);
                Message message = handler.obtainMessage(1, map);
                handler.sendMessage(message);
            }
        }.start();
    }

    @Override
    public void onLoadMore() {
        loadResults();
    }

    @Override
    public void onBookClick(BookAdapter.BookItem holder) {
        Intent intent = new Intent(this, BookDetail.class);
        // The book data is handed over in a static field, which must be set before the new screen
        // starts.
        BookDetail.bookInfo = holder.data;
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the keyword does not outlive this screen; a re-created screen still needs it.
        if (isFinishing()) selectedKeyword = null;
    }

}
