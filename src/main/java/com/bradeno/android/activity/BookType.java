/*
 * Shows book categories as tabs, each tab holding a grid of that category's subcategories.
 * onCreateView inflates the layout and looks up the tab strip and pager, then loadTypes fetches
 * the category tree on a background thread. The raw response goes to the main-thread handler,
 * which checks it through MainService, stores the tree in typeData and calls buildPages. Tapping a
 * grid cell hands that cell's data to BookList through a static field and starts that activity.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.adapter.TypeGridAdapter;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.activity.MyFragment;
import me.sydezo.android.xbase.adapter.ViewPagerAdapter;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.widget.ViewPager;

public class BookType extends MyFragment implements TypeGridAdapter.TypeClickListener{
    public static Index index;
    /**
     * Assigned in onCreate and not cleared in this class, so it refers to the most recently
     * created fragment.
     */
    public static BookType instance = null;
    private Context context = null;

    private View rootView = null;
    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;
    private ViewPagerAdapter pagerAdapter = null;
    /**
     * Category tree from the server, read only by buildPages; it holds a "children" list whose
     * entries each carry a "name" and their own "children" list.
     */
    private Map typeData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.book_type, container, false);
        initViews();
        // Runs after initViews because buildPages, reached later through the handler, needs
        // tabLayout and viewPager to be assigned.
        loadTypes();
        return rootView;
    }

    private void initViews() {
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
    }

    /**
     * Builds one tab page per top-level category. The titles and views lists are filled in the
     * same loop, so index i of each list describes the same category; a tree with three children
     * gives three titles and three grids.
     */
    private void buildPages() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        List<String> titles = new ArrayList<>();
        List<View> views = new ArrayList<>();

        List children = (List)typeData.get("children");
        for (int i=0; i<children.size(); i++) {
            Map child = (Map)children.get(i);
            List grandchildren = (List)child.get("children");
            // A child without "name" throws here; buildPages runs inside the handler's try, so the
            // exception is logged and no pages are set.
            titles.add(child.get("name").toString());

            View view = inflater.inflate(R.layout.book_type_list, null);
            GridView gridView = (GridView)view.findViewById(R.id.gridView);
            // The fragment is the grid's click listener, so taps on any page arrive at
            // onTypeClick.
            gridView.setAdapter(new TypeGridAdapter(this, grandchildren));

            views.add(view);
        }

        pagerAdapter = new ViewPagerAdapter(titles, views);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);  // 按title匹配Tab和Pager
    }

    /**
     * Asks the service to include covers and book counts. The network call stays off the main
     * thread, and the reply is wrapped under "result" and posted as message 1 so parsing and view
     * work run on the handler's thread.
     */
    private void loadTypes() {
        new Thread() {
            public void run() {
                JSONObject obj = new JSONObject();
                obj.put("loadCover", "true");
                obj.put("loadBookNum", "true");

                String url = AppConfig.baseUrl+"/bookTypeService/loadTypes";
                String json = obj.toJSONString();
                String result = ApiClient.request(context, url, json);

                Map data = new HashMap();
                data.put("result", result);

                Message msg = handler.obtainMessage(1, data);
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    public void onTypeClick(TypeGridAdapter.TypeItem item) {
        // The static field is set before startActivity, so the category is in place when the
        // activity is launched.
        BookList.category = item.data;
        startActivity(new Intent(getActivity(), BookList.class));
    }

    /**
     * Created while the fragment is constructed, so messages are handled on that thread's looper.
     * A rejected response ends handling with no pages built, and any exception, including a
     * missing result, is logged instead of thrown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Map data = (Map)msg.obj;
                Map json = JSON.parseObject(data.get("result").toString());
                if (!MainService.instance.checkResponse(context, json)) return;

                if (msg.what == 1) {
                    typeData = (Map)json.get("json");
                    buildPages();
                }

            } catch (Exception e) {
                ErrorLogger.logException(context, e);
            }
        }
    };
}
