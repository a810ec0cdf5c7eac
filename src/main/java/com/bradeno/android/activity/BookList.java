/*
 * Lists the books of one category, taken from the static category field. A single-choice filter
 * row and a subcategory row sit above a paged SwipeListView. loadBooks builds a request from the
 * selected labels and the list's paging, runs it on a background thread and posts the raw response
 * to the handler. The handler then appends the page to books, the list shared with BookAdapter. A
 * label click resets the list and reloads, reaching the end loads the next page, and a book click
 * opens BookDetail.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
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
import me.sydezo.android.xbase.widget.AutoLineView;
import me.sydezo.android.xbase.widget.SwipeListView;
import me.sydezo.http.CollectionUtils;

public class BookList extends MyActivity implements
        BookAdapter.OnBookAdapterListener, AutoLineView.OnClickLabelListener, SwipeListView.OnLoadMoreListener {

    /**
     * Must be set before the activity starts; its name, children, id and parentId entries are read
     * in initData and in each loadBooks.
     */
    public static Map category; //分类
    private List subCategories;
    private Context context;
    private BookAdapter adapter; //适配器
    private ImageView backIcon;
    private TextView titleView;
    private AutoLineView tagLayout;
    private AutoLineView typeLayout;
    private SwipeListView listView;

    private List books = new ArrayList(); //书籍
    private List<String> typeNames = new ArrayList<>();
    private List<String> filterLabels = new ArrayList<>();


    //---------------------------------------------------------- 创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.tintStatusBar(this);
        setContentView(R.layout.book_list);
        context = this;

        initViews();
        initData();
        initListeners();
        loadBooks();
    }

    private void initViews() {
        backIcon = (ImageView) findViewById(R.id.backIcon);
        titleView = (TextView) findViewById(R.id.title);
        tagLayout = (AutoLineView) findViewById(R.id.tag);
        typeLayout = (AutoLineView) findViewById(R.id.typeId2);
        listView = (SwipeListView) findViewById(R.id.swipe);
    }

    private void initData() {
        //标题
        titleView.setText(category.get("name").toString());
        //筛选
        filterLabels.add("热门");
        filterLabels.add("新书");
        filterLabels.add("好评");
        filterLabels.add("完结");
        //类别
        subCategories = (List) category.get("children");
        for (int i=0; i<subCategories.size(); i++) {
            Map m = (Map) subCategories.get(i);
            typeNames.add(m.get("name").toString());
        }
        ColorStateList colorStateList = ContextCompat.getColorStateList(context, R.color.selector_black_blue);
        // loadBooks reads only the first selected label of each row.
        tagLayout.setClickChange(true);
        tagLayout.setSingle(true);
        tagLayout.setOnClickLabelListener(this);
        tagLayout.addLabels(filterLabels, false, colorStateList, R.drawable.tv_corners15_blue_border_selector);
        typeLayout.setClickChange(true);
        typeLayout.setSingle(true);
        typeLayout.setOnClickLabelListener(this);
        typeLayout.addLabels(typeNames, false, colorStateList, R.drawable.tv_corners15_blue_border_selector);
        //列表
        listView.setOnRefreshListener(this);
        // The adapter wraps this same books list, so clearing books in the handler clears the
        // adapter's data.
        adapter = new BookAdapter(this, this, books);
        listView.setAdp(adapter);
    }

    private void initListeners() {
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void loadBooks() {
        // Once the list reports no more pages, further load requests return without a network
        // call.
        if (!listView.hasMore) return;
        new Thread() {
            public void run() {
                JSONObject params = new JSONObject();
                // With no filter selected, no filter key is sent; each of the four labels maps to
                // one key set to 1, for example 新书 gives fresh=1.
                if (tagLayout.getSelected().size() > 0) {
                    String typeName = (String) tagLayout.getSelected().get(0);
                    String key = null;
                    if (typeName.equals("热门")) {
                        key = "hot";
                    } else if (typeName.equals("新书")) {
                        key = "fresh";
                    } else if (typeName.equals("好评")) {
                        key = "good";
                    } else if (typeName.equals("完结")) {
                        key = "finish";
                    }
                    params.put(key, 1);
                }
                if (typeLayout.getSelected().size() > 0) {
                    String typeName = (String) typeLayout.getSelected().get(0);
                    // Finds the child whose name equals the selected label and sends its id as
                    // typeId2.
                    Map m = (Map) CollectionUtils.findByKey(subCategories, "name", typeName);
                    params.put("typeId2", m.get("id").toString());
                }
                params.put("typeId1", category.get("id").toString());
                params.put("type", category.get("parentId").toString());
                params.put("enabled", "1");
                params.put("loadTypeName", "true");
                // pageIndex is 1-based here: with pageIndex 3 and pageSize 20 the request asks for
                // rows 40 to 59.
                params.put("offset", (listView.pageIndex-1) * listView.pageSize);
                params.put("limit", listView.pageSize);
                String url = AppConfig.baseUrl + "/bookService/loadMapList";
                String result = ApiClient.request(context, url, params.toJSONString());
                Map data = new HashMap();
                data.put("result", result);
                // The response string travels in a map under the key result, with what = 1, so all
                // view work happens in handleMessage rather than on this thread.
                Message msg = handler.obtainMessage(1, data);
                handler.sendMessage(msg);
            }
        }.start();
    }


    @Override
    public void onLoadMore() {
        loadBooks();
    }

    @Override
    public void onLabelClick(TextView tv) {
        //加载
        listView.reset();
        loadBooks();
    }


    //Item点击
    @Override
    public void onBookClick(BookAdapter.BookItem bookItem) {
        Intent intent = new Intent(this, BookDetail.class);
        // BookDetail reads its book from this static field in onCreate, so it must be set before
        // startActivity.
        BookDetail.bookInfo = bookItem.data;
        startActivity(intent);
    }


    //---------------------------------------------------------- 后台消息
    private Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            try {
                Map result = (Map) msg.obj;
                Map json = JSON.parseObject(result.get("result").toString());

                // A rejected response only stops the pull-to-refresh indicator and leaves the
                // current rows in place.
                if (!MainService.instance.checkResponse(context, json)) {
                    listView.setHeaderRefreshing(false);
                    return;
                }
                if (msg.what == 1) {
                    List pageBooks = (List) json.get("json");
                    // The first page replaces the rows; later pages are appended after them.
                    if (listView.pageIndex == 1) {
                        books.clear();
                    }
                    listView.appendData(pageBooks);
                }

            } catch (Exception ex) {
                // Any parse or cast failure is logged and the refresh indicator stopped, leaving
                // the rows unchanged.
                ErrorLogger.logException(context, ex);
                listView.setHeaderRefreshing(false);
            }
        }
    };

}
