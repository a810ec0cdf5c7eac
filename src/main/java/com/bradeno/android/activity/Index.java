/*
 * Runs the main tabbed screen: four fragments sit in a ViewPager, and a RadioGroup of tab buttons
 * is kept in step with the pager in both directions. A shared syncing flag stops the pager and the
 * radio group from echoing each other's updates. onCreate runs its init steps in a fixed order,
 * shows the login dialog on the first launch, and starts location after a five-second delay. The
 * static instance and static dialogs let the tab fragments reach this activity.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.umeng.socialize.UMShareAPI;
import com.bradeno.android.R;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.ShareManager;
import com.bradeno.android.widget.InviteDialog;
import com.bradeno.android.widget.LoginDialog;

import java.util.ArrayList;
import java.util.List;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.activity.MyFragmentActivity;
import me.sydezo.android.xbase.adapter.FmtPagerAdapter;
import me.sydezo.android.xbase.widget.ViewPager;

/**
 * 主界面
 */
public class Index extends MyFragmentActivity {

    /**
     * Set in onCreate and null until then; the click listeners use it as their Context.
     */
    public static Index instance = null;

    /**
     * Tab indices are also the pager positions. They must match the order in which initFragments
     * adds the fragments.
     */
    public static final int TAB_SHELF = 0;
    public static final int TAB_TYPE = 1;
    public static final int TAB_FIND = 2;
    public static final int TAB_ME = 3;

    public Context context;
    private Bookshelf shelfFragment;
    private BookType typeFragment;
    private Find findFragment;
    private Me meFragment;
    private List fragments = new ArrayList();
    /**
     * Guards against re-entry: true means no sync is running. A handler clears it while it updates
     * the other widget, so the callback that update fires is ignored.
     */
    private boolean syncing = true;

    private FmtPagerAdapter pagerAdapter;
    private ViewPager pager;

    public RadioGroup tabMenu;
    public ImageView shareIcon;
    public ImageView searchIcon;

    /**
     * Static so the Me fragment can show them; each initViews call replaces them, and onDestroy
     * dismisses them.
     */
    public static LoginDialog loginDialog;
    public static InviteDialog inviteDialog;

    /**
     * 窗口创建时执行初始化操作
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppUtils is initialised before the init steps below call its helpers (dpToPx,
        // screenWidth).
        AppUtils.init(this);
        setContentView(R.layout.index);

        // Must be set before initListeners, whose click handlers pass Index.instance as the
        // Context.
        instance = this;
        context = this;

        MainService.instance.keepWebSocketAlive(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Order matters: initViews binds pager and tabMenu, which initFragments uses through
        // selectTab. Listeners are attached last, so the first selectTab fires no sync callbacks.
        initTabIcons();
        initViews();
        initFragments();
        initListeners();
        MainService.instance.checkUpdate(this);
        showFirstRunTip();
        scheduleAutoLogin();
    }

    /**
     * 初始化视图
     */
    public void initViews() {
        pager = (ViewPager) findViewById(R.id.mainContent);
        tabMenu = (RadioGroup) findViewById(R.id.tab_menu);
        shareIcon = (ImageView) findViewById(R.id.share);
        searchIcon = (ImageView) findViewById(R.id.search);
        // Sizes are fractions of screen width: for a 1080 px width, the login dialog is 972x864
        // and the invite dialog 972x756.
        loginDialog = new LoginDialog(this, (int) (AppUtils.screenWidth * 0.9),
                (int) (AppUtils.screenWidth * 0.8));
        inviteDialog = new InviteDialog(this, (int) (AppUtils.screenWidth * 0.9),
                (int) (AppUtils.screenWidth * 0.7));
    }

    /**
     * 加载tab按钮图标
     */
    public void initTabIcons() {
        // Each tab's top drawable (index 1 in left, top, right, bottom order) is given a 27 dp
        // square. setCompoundDrawables keeps these explicit bounds. Every button needs a top
        // drawable, or drawables[1] is null.
        int drawableWidth = AppUtils.dpToPx(27.0F);
        RadioButton rbShelf = (RadioButton) findViewById(R.id.rbShelf);
        Drawable[] drawables = rbShelf.getCompoundDrawables();
        drawables[1].setBounds(0, 0, drawableWidth, drawableWidth);
        rbShelf.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

        RadioButton rbType = (RadioButton) findViewById(R.id.rbType);
        drawables = rbType.getCompoundDrawables();
        drawables[1].setBounds(0, 0, drawableWidth, drawableWidth);
        rbType.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

        RadioButton rbFind = (RadioButton) findViewById(R.id.rbFind);
        drawables = rbFind.getCompoundDrawables();
        drawables[1].setBounds(0, 0, drawableWidth, drawableWidth);
        rbFind.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

        RadioButton rbMe = (RadioButton) findViewById(R.id.rbMe);
        drawables = rbMe.getCompoundDrawables();
        drawables[1].setBounds(0, 0, drawableWidth, drawableWidth);
        rbMe.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * 初始化多标签页面
     */
    public void initFragments() {
        shelfFragment = new Bookshelf();
        typeFragment = new BookType();
        findFragment = new Find();
        meFragment = new Me();
        fragments.add(shelfFragment);
        fragments.add(typeFragment);
        fragments.add(findFragment);
        fragments.add(meFragment);
        // The list order fixes the page positions that the TAB_ constants refer to.
        pagerAdapter = new FmtPagerAdapter(this.getSupportFragmentManager(), null, fragments);
        pager.setAdapter(pagerAdapter);
        // Opens on the shelf tab; this moves the pager and checks the matching radio button.
        selectTab(TAB_SHELF);
    }

    /**
     * 事件监听
     */
    public void initListeners() {
        searchIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Index.instance, Search.class);
                startActivity(intent);
            }
        });
        shareIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShareManager.share(Index.instance);
            }
        });

        android.support.v4.view.ViewPager.OnPageChangeListener pgListener = new android.support.v4.view.ViewPager.OnPageChangeListener() {
            // A swipe checks the matching radio button. syncing is cleared first, so the
            // onCheckedChanged that tabMenu.check triggers skips its own selectTab.
            public void onPageSelected(int position) {
                if (syncing) {
                    syncing = false;
                    updateTabChecked(position);
                    syncing = true;
                }
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageScrollStateChanged(int state) {

            }
        };
        this.pager.addOnPageChangeListener(pgListener);

        RadioGroup.OnCheckedChangeListener rgListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                // On a tap, selectTab moves the pager and runs updateTabChecked; the
                // onPageSelected this causes is skipped because syncing is false. Example: tapping
                // rbFind calls selectTab(2), which refreshes Find through checkRefresh.
                if (syncing) {
                    syncing = false;
                    switch (checkId) {
                        case R.id.rbShelf:
                            selectTab(TAB_SHELF);
                            break;
                        case R.id.rbType:
                            selectTab(TAB_TYPE);
                            break;
                        case R.id.rbFind:
                            selectTab(TAB_FIND);
                            break;
                        case R.id.rbMe:
                            selectTab(TAB_ME);
                            break;
                    }
                    syncing = true;
                }
            }
        };
        tabMenu.setOnCheckedChangeListener(rgListener);
    }

    /**
     * 切换tab页
     */
    public void selectTab(int index) {
        // true asks the pager to animate the scroll to the page.
        pager.setCurrentItem(index, true);
        updateTabChecked(index);
    }

    /**
     * 更新tab被选中状态
     */
    private void updateTabChecked(int index) {
        // Besides checking the button, runs a refresh hook on the shelf, find and me fragments
        // through their static instances; the type tab has none. The null checks skip a fragment
        // whose instance has not been set yet.
        switch (index) {
            case TAB_SHELF:
                tabMenu.check(R.id.rbShelf);
                if (Bookshelf.instance != null) {
                    Bookshelf.instance.refreshIfNeeded();
                }
                break;
            case TAB_TYPE:
                tabMenu.check(R.id.rbType);
                break;
            case TAB_FIND:
                tabMenu.check(R.id.rbFind);
                if (Find.instance != null) {
                    Find.instance.checkRefresh();
                }
                break;
            case TAB_ME:
                tabMenu.check(R.id.rbMe);
                if (Me.instance != null) {
                    Me.instance.refreshIfNeeded();
                }
                break;
        }
    }

    /**
     * 显示首次运行提示
     */
    private void showFirstRunTip() {
        // isFirst defaults to true when no value is stored, so the dialog shows only until the
        // flag is written false right after.
        if(PreferenceStore.getBoolean("isFirst", true)){
            loginDialog.show();
            PreferenceStore.putBoolean("isFirst",false);
        }
    }

    /**
     * 延迟5秒执行
     */
    private void scheduleAutoLogin() {
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                // Runs 5000 ms after onCreate on the main thread, since the Handler is created
                // there.
                MainService.instance.startLocation(true, null);
            }
        }, 5000);
    }

    /**
     * 拦截返回键
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press, not a key repeat, sends the whole task to the background; in both
        // branches the event still goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            moveTaskToBack(true);
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 第三方授权，回掉
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to UMShareAPI so share and authorisation flows started from this
        // screen, such as ShareManager.share, get their callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The static dialogs are dismissed before the activity is destroyed so their windows do
        // not outlive it.
        loginDialog.dismiss();
        inviteDialog.dismiss();
        super.onDestroy();
    }

}
