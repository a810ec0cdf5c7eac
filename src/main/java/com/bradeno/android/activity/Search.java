/*
 * Shows the search box with the saved search history and live keyword suggestions, and starts the
 * search results screen. History is a JSON array of strings stored under "searchHistory", newest
 * first, without duplicates and capped at 100 entries. It is parsed once into memory and written
 * back after every change. Each edit of the text requests up to 10 suggestions on a worker thread.
 * The reply is applied only if the box still holds the text it was requested for. A search records
 * the keyword, hands it to SearchResult through its static field, and opens that screen.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.bradeno.android.R;
import com.bradeno.android.adapter.HistoryAdapter2;
import com.bradeno.android.adapter.KeywordAdapter;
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
import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.SpanUtils;

public class Search extends MyActivity implements OnClickListener, HistoryAdapter2.OnHistoryClickListener, KeywordAdapter.OnKeywordClickListener {
    private Context             context;
    private ImageView           searchButton;
    private ImageView           backIcon;
    private TextView            clearHistoryButton;
    private EditText            searchEdit;
    private ListView            historyList;
    private HistoryAdapter2     historyAdapter;
    private ListView            keywordList;
    private KeywordAdapter      keywordAdapter;
    private RelativeLayout      historyBox;
    /**
     * In-memory history, shared with historyAdapter and filled lazily by loadHistory.
     */
    private List                history      = null;
    /**
     * The adapter holds this same list object, so replies change its contents in place instead of
     * replacing it.
     */
    private List                keywords     = new ArrayList();

    private Handler             handler      = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Map  result = (Map) msg.obj;
                // A reply for text that has since changed is dropped.
                if (!searchEdit.getText().toString().trim().equals(result.get("keyword"))) return;
                Map  map    = JSON.parseObject(result.get("result").toString());
                if (!MainService.instance.checkResponse(context, map)) return;
                // Only keyword suggestions use message 1; the old entries are cleared and the new
                // ones copied into the list the adapter shows.
                if (msg.what == 1) {
                    List keywordList = (List) map.get("json");
                    keywords.clear();
                    keywords.addAll(keywordList);
                    keywordAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                ErrorLogger.logException(context, e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init(this);
        setContentView(R.layout.search);
        context = Search.this;
        initViews();
        setupAdapters();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        AppUtils.setSoftInputAlwaysVisible(this);
    }

    private void initViews() {
        backIcon = findViewById(R.id.backIcon);
        searchButton = findViewById(R.id.search);
        searchEdit = findViewById(R.id.searchEdit);
        historyBox = findViewById(R.id.historyBox);
        clearHistoryButton = findViewById(R.id.clearHistory);
        keywordList = findViewById(R.id.keywordList);
        historyList = findViewById(R.id.historyList);
    }

    private void setupAdapters() {
        // History must be loaded before the adapter is built, because the adapter is handed the
        // list itself.
        loadHistory(context);
        historyAdapter = new HistoryAdapter2(this, this, history);
        historyList.setAdapter(historyAdapter);
        keywordAdapter = new KeywordAdapter(this, this, keywords);
        keywordList.setAdapter(keywordAdapter);
    }

    /**
     * Parses the stored array only on the first call, with "[]" as the default, so later calls
     * reuse the same list object that the adapter holds.
     */
    private void loadHistory(Context context) {
        // 读取搜索历史
        if (history == null) {
            history = JSON.parseArray(PreferenceStore.getString("searchHistory", "[]"));
        }
    }

    /**
     * Moves an existing keyword to the front instead of adding it twice. With 100 different stored
     * entries and a new keyword, the last entry is removed before the insert, so the count stays
     * at 100. A repeated keyword is removed first, so no trimming is needed.
     */
    private void addHistory(String keyword) {
        loadHistory(context);
        if (history.contains(keyword)) {
            history.remove(keyword);
        }
        int size = history.size();
        if (size >= 100) {
            history.remove(size - 1);
        }
        history.add(0, keyword);
        PreferenceStore.putString("searchHistory", JSON.toJSONString(history));
        historyAdapter.notifyDataSetChanged();
    }

    private void removeHistory(String keyword) {
        loadHistory(context);
        history.remove(keyword);
        PreferenceStore.putString("searchHistory", JSON.toJSONString(history));
        historyAdapter.notifyDataSetChanged();
    }

    private void clearHistory() {
        // 清除搜索历史
        history.clear();
        PreferenceStore.putString("searchHistory", "[]");
        historyAdapter.notifyDataSetChanged();
    }

    private void bindListeners() {
        backIcon.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        clearHistoryButton.setOnClickListener(this);
        searchEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP searches once per press, and
                // returning false lets the field still handle the key.
                if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){//回车键
                    search(searchEdit.getText().toString());
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed before the check, so spaces alone bring the history back
                // instead of starting a request.
                String keyword = searchEdit.getText().toString().trim();
                if (keyword.equals("")) {
                    historyBox.setVisibility(View.VISIBLE);
                    keywords.clear();
                    keywordAdapter.notifyDataSetChanged();
                    keywordList.setVisibility(View.GONE);
                } else {
                    historyBox.setVisibility(View.GONE);
                    keywordList.setVisibility(View.VISIBLE);
                    loadKeywords(keyword);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });
    }

    /**
     * Empty input only shows a hint. Otherwise the keyword is saved to history and passed to
     * SearchResult through its static field before the screen starts.
     */
    private void search(String keyword) {
        if (SpanUtils.isEmpty(keyword)) {
            AppUtils.showInfoToast(context, "请输入搜索内容");
        } else {
            addHistory(keyword);
            SearchResult.selectedKeyword = keyword;
            startActivity(new Intent(this, SearchResult.class));
        }
    }

    private void loadKeywords(final String keyword) {
        new Thread() { public void run() {
            JSONObject params = new JSONObject();
            params.put("keyword", keyword);
            params.put("limit", 10);
            String url = AppConfig.baseUrl + "/bookService/loadKeywords";
            String result = ApiClient.request(context, url, params.toJSONString());
            Map map = new HashMap();
            map.put("result", result);
            // The keyword is sent back with the result so the handler can match the reply to the
            // current text.
            map.put("keyword", keyword);
            Message message = handler.obtainMessage(1, map);
            handler.sendMessage(message);
        }}.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.search:
            search(searchEdit.getText().toString());
            break;
        case R.id.backIcon:
            finish();
            break;
        case R.id.clearHistory:
            clearHistory();
            break;
        }
    }

    @Override
    public void onItemClick(HistoryAdapter2.HistoryViewHolder holder) {
        search(holder.word);
    }

    @Override
    public void onDeleteClick(HistoryAdapter2.HistoryViewHolder holder) {
        removeHistory(holder.word);
    }

    @Override
    public void onItemClick(KeywordAdapter.KeywordViewHolder holder) {
        // Suggestion items keep their data in a map, and its "keyword" value becomes the search
        // term.
        search(holder.data.get("keyword").toString());
    }

}
