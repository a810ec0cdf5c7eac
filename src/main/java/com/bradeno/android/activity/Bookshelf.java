/*
 * Keeps the user's bookshelf list: shelf records are paged from the server into a SwipeListView,
 * and the user can open, pin or unpin, remove, or clear them through a popup menu. Each server
 * action runs on its own thread and posts the raw reply to one handler with a code (1 load, 2 add,
 * 3 delete, 4 clear, 5 pin toggle). The handler changes the books list and the list view on the
 * main thread. Clicks and long clicks record selectedItem and selectedBook, which the menu actions
 * read later, and add and delete report to the static listener.
 */
package com.bradeno.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.adapter.BookAdapter2;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.activity.MyFragment;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.android.xbase.widget.FadePopupWindow;
import me.sydezo.android.xbase.widget.SwipeListView;
import me.sydezo.http.CollectionUtils;

public class Bookshelf extends MyFragment implements View.OnClickListener,
        BookAdapter2.BookClickListener, SwipeListView.OnLoadMoreListener{
    public static Bookshelf instance = null;
    /**
     * Consumed by refreshIfNeeded, which clears it and reloads from page one.
     */
    public static boolean needsRefresh = false;
    /**
     * Told after a successful add or delete, and also when deleteBook is asked for a book not on
     * the shelf.
     */
    public static BookshelfListener listener = null;

    private Context context = null;
    /**
     * The list given to BookAdapter2; each entry is a shelf record map with "top", "updateDate",
     * "bookId" and a nested "book" map, and sortBooks reorders it in place.
     */
    private List books = new ArrayList();

    private View rootView = null;
    private LinearLayout emptyView = null;
    private TextView goButton = null;

    private SwipeListView listView;
    /**
     * Shelf record from the last click or long click; selectedBook is its nested "book" map. The
     * menu actions and toggleTop read these, so a click must come first.
     */
    private Map selectedItem = null;
    private Map selectedBook = null;
    private FadePopupWindow menuDialog = null;
    private TextView topText = null;
    private TextView titleText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bookshelf, container, false);
        initViews();
        loadBooks();
        return rootView;
    }

    private void initViews() {
        emptyView = (LinearLayout) rootView.findViewById(R.id.noData);
        goButton = (TextView) rootView.findViewById(R.id.go);
        goButton.setOnClickListener(this);

        listView = (SwipeListView)rootView.findViewById(R.id.swipe);
        listView.setOnRefreshListener(this);
        BookAdapter2 adapter = new BookAdapter2(context, this, books);
        listView.setAdp(adapter);
    }

    /**
     * The popup is built once on first use and reused; later calls only refresh its title and pin
     * label. Its width is 65% of the screen, for example 702 px on a 1080 px screen, with height
     * wrapping the content.
     */
    private void showMenu() {
        if (menuDialog==null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout view = (LinearLayout)inflater.inflate(R.layout.bookshelf_win, null);

            LinearLayout top = (LinearLayout)view.findViewById(R.id.top);
            LinearLayout del = (LinearLayout)view.findViewById(R.id.del);
            LinearLayout clear = (LinearLayout)view.findViewById(R.id.clear);
            LinearLayout detail = (LinearLayout)view.findViewById(R.id.detail);
            LinearLayout cancel = (LinearLayout)view.findViewById(R.id.cancel);

            topText = (TextView)view.findViewById(R.id.topLabel);
            titleText = (TextView)view.findViewById(R.id.title);

            top.setOnClickListener(this);
            del.setOnClickListener(this);
            clear.setOnClickListener(this);
            detail.setOnClickListener(this);
            cancel.setOnClickListener(this);

            int width = (int)(AppUtils.screenWidth*0.65);
            int height = LinearLayout.LayoutParams.WRAP_CONTENT;
            menuDialog = new FadePopupWindow(getActivity(), view, width, height, true);
        }

        // 设置
        titleText.setText(selectedBook.get("name").toString());
        // The label depends on whether the record is currently pinned, which is a "top" value
        // equal to "1".
        topText.setText(SpanUtils.isEqual(selectedItem.get("top"), "1") ? "" : "");

        menuDialog.showAtLocation(rootView.getRootView(), Gravity.CENTER, 0, 0);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
            try {
                Map data = (Map)msg.obj;
                Map json = JSON.parseObject(data.get("result").toString());
                // 返回错误信息
                if (!MainService.instance.checkResponse(context, json)) {
                    listView.setHeaderRefreshing(false);
                    return;
                }

                // 返回书籍
                if (msg.what == 1) {
                    // This local list shadows the field; Bookshelf.this.books is the shared list.
                    List books = (List)json.get("json");
                    // On page one the old entries are dropped first, so a reload replaces the list
                    // instead of appending duplicates; later pages just append.
                    if (listView.pageIndex==1) Bookshelf.this.books.clear();
                    listView.appendData(books);
                }
                // 添加书籍到书架
                else if (msg.what == 2) {
                    // 添加到最顶
                    Map bookshelf = (Map)json.get("json");
                    // Attaches the book map that was sent, so the new record has the same nested
                    // "book" shape as loaded records.
                    bookshelf.put("book", data.get("book"));
                    // sortBooks then regroups the shared list by pin state and updateDate before
                    // the adapter is notified.
                    listView.insertItem(0, bookshelf);
                    // 重新排序
                    sortBooks();
                    listView.getAdp().notifyDataSetChanged();

                    // 通知父页
                    if (listener!=null) listener.onBookAdded();
                }
                // 删除书籍
                else if (msg.what == 3) {
                    // Removal is keyed by the bookId that deleteBook sent, not by anything in the
                    // reply.
                    String bookId = data.get("bookId").toString();
                    // 删除子项
                    listView.removeItem("bookId", bookId);

                    // 通知父页
                    if (listener!=null) listener.onBookDeleted();
                }
                // 清空书架
                else if (msg.what == 4) {
                    // Here books is the field, so the shared list is emptied and handed back to
                    // the view.
                    books.clear();
                    listView.setData(books);
                }
                // 置顶/取消置顶
                else if (msg.what == 5) {
                    Map item = (Map)data.get("item");
                    // Applies the same flip that toggleTop sent: "1" becomes 2 and any other value
                    // becomes 1. updateDate is set to the current time so the record's place in
                    // its new group is recomputed.
                    item.put("top", SpanUtils.isEqual(item.get("top"), "1") ? 2 : 1);
                    item.put("updateDate", new Date().getTime());

                    // 重新排序
                    sortBooks();
                    listView.getAdp().notifyDataSetChanged();
                    // A pin toggle never changes the number of entries, so the empty-view check
                    // below is skipped.
                    return;
                }

                // 检查空视图
                if (books.size()==0) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                else {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                ErrorLogger.logException(context, e);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go:
                // The empty-shelf button switches the Index screen to tab 1.
                Index.instance.selectTab(1);
                break;

            case R.id.top:
                menuDialog.hide();
                toggleTop();
                break;

            // 删除单本书
            case R.id.del:
                menuDialog.hide();
                String bookId = selectedBook.get("").toString();
                deleteBook(bookId);
                break;

            // 清空书籍
            case R.id.clear:
                menuDialog.hide();
                clearAll();
                break;

            case R.id.detail:
                menuDialog.hide();

                BookDetail.bookInfo = selectedBook;
                startActivity(new Intent(getActivity(), BookDetail.class));
                break;

            case R.id.cancel:
                menuDialog.hide();
                break;
        }
    }

    /**
     * hasMore and pageIndex are reset before loadBooks, because loadBooks returns at once when
     * hasMore is false and page one makes the handler clear the old list.
     */
    public void refreshIfNeeded() {
        if (needsRefresh) {
            needsRefresh = false;
            listView.hasMore = true;
            listView.pageIndex = 1;

            loadBooks();
        }
    }

    // 获取数据
    public void loadBooks() {
        // Once the view reports no more pages, further load-more calls send no request.
        if (!listView.hasMore) return;

        new Thread() {
            public void run() {
                JSONObject obj = new JSONObject();
                obj.put("userId", AppConfig.userId);
                obj.put("enabled", "1");
                obj.put("loadShowBook", "true");
                // Page-based paging turned into an offset; with a page size of 10, page 3 requests
                // offset 20 and limit 10.
                obj.put("offset", (listView.pageIndex-1)*listView.pageSize);
                obj.put("limit", listView.pageSize);

                String url = AppConfig.baseUrl+"/bookshelfService/loadMapList";
                String json = obj.toJSONString();
                String result = ApiClient.request(context, url, json);

                Map data = new HashMap();
                data.put("result", result);
                Message msg = handler.obtainMessage(1, data);
                handler.sendMessage(msg);
            }
        }.start();
    }

    // 添加书籍
    public void addBook(final Map book) {
        new Thread() {
            public void run() {
                JSONObject obj = new JSONObject();
                obj.put("userId", AppConfig.userId);
                obj.put("bookId", book.get("").toString());
                obj.put("top", 2);

                String url = AppConfig.baseUrl+"/bookshelfService/add";
                String json = obj.toJSONString();
                String result = ApiClient.request(context, url, json);

                Map data = new HashMap();
                data.put("result", result);
                data.put("book", book);
                Message msg = handler.obtainMessage(2, data);
                handler.sendMessage(msg);
            }
        }.start();
    }

    // 删除一本书
    public void deleteBook(final String bookId) {
        final Map book = findBook(bookId);
        // 书不在书架中,直接通知删除
        if (book==null) {
            if (listener!=null) listener.onBookDeleted();
            return;
        }

        new Thread() {
            public void run() {
                JSONObject obj = new JSONObject();
                obj.put("", book.get("").toString());
                obj.put("enabled", 2);

                String url = AppConfig.baseUrl+"/bookshelfService/edit";
                String json = obj.toJSONString();
                String result = ApiClient.request(context, url, json);

                Map data = new HashMap();
                data.put("result", result);
                data.put("bookId", bookId);
                Message msg = handler.obtainMessage(3, data);
                handler.sendMessage(msg);
            }
        }.start();
    }

    // 清空书架
    private void clearAll() {
        new Thread() {
            public void run() {
                JSONObject obj = new JSONObject();
                obj.put("userId", AppConfig.userId);

                String url = AppConfig.baseUrl+"/bookshelfService/delAll";
                String json = obj.toJSONString();
                String result = ApiClient.request(context, url, json);

                Map data = new HashMap();
                data.put("result", result);
                Message msg = handler.obtainMessage(4, data);
                handler.sendMessage(msg);
            }
        }.start();
    }

    // 置顶/取消置顶
    public void toggleTop() {
        final Map item = selectedItem;
        new Thread() {
            public void run() {
                JSONObject obj = new JSONObject();
                obj.put("", item.get("").toString());
                obj.put("top", SpanUtils.isEqual(item.get("top"), "1") ? 2 : 1);

                String url = AppConfig.baseUrl+"/bookshelfService/edit";
                String json = obj.toJSONString();
                String result = ApiClient.request(context, url, json);

                Map data = new HashMap();
                data.put("result", result);
                data.put("item", item);
                Message msg = handler.obtainMessage(5, data);
                handler.sendMessage(msg);
            }
        }.start();
    }

    // 将数据进行分组: 置顶、未置顶
    private void sortBooks() {
        List top = new ArrayList();
        List bottom = new ArrayList();

        for (int i=0; i<books.size(); i++) {
            Map book = (Map)books.get(i);
            if (SpanUtils.isEqual(book.get("top"), "1")) top.add(book);
            else bottom.add(book);
        }

        CollectionUtils.sortByKey(top, "updateDate", false);
        CollectionUtils.sortByKey(bottom, "updateDate", false);
        // 先顶部,后底部
        books.clear();
        books.addAll(top);
        books.addAll(bottom);
    }

    // 检查书籍id是否已在书架中
    public Map findBook(String bookId) {
        return (Map)CollectionUtils.findByKey(books, "bookId", bookId);
    }

    @Override
    public void onLoadMore() {
        loadBooks();
    }

    // 点击子项
    @Override
    public void onBookClick(BookAdapter2.BookViewHolder holder) {
        // Records the selection so the menu actions can use it later, and hands the book to Reader
        // through its static field before starting it.
        selectedItem = holder.data;
        selectedBook = (Map)selectedItem.get("book");

        Reader.book = selectedBook;
        startActivity(new Intent(getActivity(), Reader.class));
    }

    // 长按子项
    @Override
    public void onBookLongClick(BookAdapter2.BookViewHolder holder) {
        selectedItem = holder.data;
        selectedBook = (Map)selectedItem.get("book");
        showMenu();
    }

    /**
     * Called from the handler on the main thread after an add or delete succeeds; onBookDeleted
     * also fires without a request when the book is not on the shelf.
     */
    public interface BookshelfListener {
        public void onBookAdded();
        public void onBookDeleted();
    }
}
