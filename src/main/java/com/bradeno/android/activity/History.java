/*
 * Keeps and displays the user's book browsing history. It is stored as a JSON array under the
 * preference key "history" and cached in a static list, which the static helpers share with every
 * instance. Entries are newest first, unique by id, and capped at 500. The screen lists them and
 * opens a book on tap. A long press deletes one entry and the clear button removes them all, both
 * behind one confirm dialog, where pendingDeleteId chooses between the two actions.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bradeno.android.R;
import com.bradeno.android.adapter.HistoryAdapter;

import java.util.Date;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.android.xbase.activity.MyActivity;
import me.sydezo.android.xbase.widget.ConfirmMsgDialog;
import me.sydezo.android.xbase.widget.SwipeListView;
import me.sydezo.http.CollectionUtils;
import me.sydezo.http.DateUtil;

@SuppressWarnings("unchecked")
public class History extends MyActivity implements View.OnClickListener, HistoryAdapter.HistoryClickListener, SwipeListView.OnLoadMoreListener {

    private Context context;
    /**
     * Loaded at most once per process and then kept in memory. Every change is written straight
     * back to preferences, so the stored copy and this list stay the same.
     */
    private static List historyList;
    private ImageView backButton;
    private TextView titleText;
    private TextView toolsText;
    private SwipeListView historyView;
    private ConfirmMsgDialog confirmDialog = null;
    private String pendingDeleteId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init(this);
        setContentView(R.layout.listview);
        this.context = this;
        initViews();
        setupList();
        setListeners();
        refreshEmptyState();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.backIcon);
        titleText = (TextView) findViewById(R.id.title);
        toolsText = (TextView) findViewById(R.id.tools);
        historyView = (SwipeListView) findViewById(R.id.swipe);
    }

    private void setupList() {
        titleText.setText("浏览历史");
        toolsText.setText("清空");
        historyView.setOnRefreshListener(this);
        // The page size matches the 500-entry cap, so the whole history fits in one page.
        historyView.pageSize = 500;
        History.loadHistory(context);
        // The adapter is given History.historyList itself, the same list the static helpers change
        // before notifyDataSetChanged.
        HistoryAdapter historyAdapter = new HistoryAdapter(this, this, History.historyList);
        historyView.setAdp(historyAdapter);
    }

    private static void loadHistory(Context context) {
        // Preferences are read only when the cache is null. With nothing stored, the "[]" default
        // gives an empty list.
        if (History.historyList == null) {
            String json = PreferenceStore.getString("history", "[]");
            History.historyList = JSON.parseArray(json);
        }
    }

    public static void addHistory(Context context, Map book) {
        History.loadHistory(context);
        int index = CollectionUtils.indexOf(History.historyList, "id", book.get("id").toString());
        // A book already present keeps its position and its old historyDate; it is not moved to
        // the front.
        if (index == -1) { // 历史没有才允许添加
            int size = History.historyList.size();
            // New entries go in at index 0, so the last index is the oldest. At 500 entries the
            // oldest is dropped before inserting, and the count stays 500.
            if (size >= 500) { // 超过限制 删除最后一条
                History.historyList.remove(size - 1);
            }
            String historyDate = DateUtil.format(new Date());
            // The passed-in map is stamped with the visit time and stored as it is.
            book.put("historyDate", historyDate);
            History.historyList.add(0, book);
            PreferenceStore.putString("history", JSON.toJSONString(History.historyList));
        }
    }

    private static void removeHistory(Context context, String id) {
        History.loadHistory(context);
        int index = CollectionUtils.indexOf(History.historyList, "id", id);
        if (index > -1) {
            History.historyList.remove(index);
            PreferenceStore.putString("history", JSON.toJSONString(History.historyList));
        }
    }

    /**
     * Does not load first; it relies on setupList having loaded the list already.
     */
    private static void clearHistory(Context context) {
        History.historyList.clear();
        PreferenceStore.putString("history", "[]");
    }

    private void refreshEmptyState() {
        // Passes the current count to the list view after every change. The clear button is hidden
        // when there is nothing to clear.
        historyView.onDataLoaded(History.historyList.size());
        toolsText.setVisibility(History.historyList.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        toolsText.setOnClickListener(this);
    }

    @Override
    public void onLoadMore() {
        refreshEmptyState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                finish();
                break;
            case R.id.tools:
                // A null id tells the shared confirm listener to clear everything instead of
                // deleting one entry.
                this.pendingDeleteId = null;
                showConfirm("是否清空所有浏览历史?");
                break;
        }
    }

    private void showConfirm(CharSequence colorMsg) {
        // The dialog and its listener are built once. The listener reads pendingDeleteId when the
        // button is pressed, so each call only needs to set the mode and the message.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmMsgDialog(context);
            confirmDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDialog.hide();
                    if (pendingDeleteId == null) {
                        History.clearHistory(context);
                        historyView.getAdp().notifyDataSetChanged();
                    } else {
                        History.removeHistory(context, pendingDeleteId);
                        historyView.getAdp().notifyDataSetChanged();
                    }
                    refreshEmptyState();
                }
            });
        }
        confirmDialog.setMessage(colorMsg);
        confirmDialog.show();
    }

    @Override
    protected void onDestroy() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onHistoryClick(HistoryAdapter.HistoryViewHolder viewHolder) {
        // The book is handed over through a static field instead of intent extras, so it must be
        // set before the activity starts.
        BookDetail.bookInfo = viewHolder.data;
        Intent intent = new Intent(this, BookDetail.class);
        startActivity(intent);
    }

    @Override
    public void onHistoryLongClick(HistoryAdapter.HistoryViewHolder viewHolder) {
        String bookName = viewHolder.data.get("name").toString();
        pendingDeleteId = viewHolder.data.get("id").toString();
        String colorMsg = "是否删除: " + bookName;
        // Colouring starts at index 5, just after the five-character "是否删除:" prefix, so the space
        // and the book name are shown in red.
        showConfirm(SpanUtils.colorText(colorMsg, 5, colorMsg.length(),
                ContextCompat.getColor(context, R.color.red_normal)));
    }
}
