/*
 * Runs the reading screen for one book. It fetches the chapter catalog on a worker thread, hands
 * the catalog to the page view, and reopens the saved bookmark or chapter 0. Worker threads for
 * the catalog, chapter downloads and coin purchases never touch views. They post numbered messages
 * to one main-thread Handler, which parses each reply and updates the shared chapters list, the
 * paid-chapter record and the panels. Free ranges, prices and cached states for batch downloads
 * are rebuilt from that list each time the download panel opens. Reading settings, bookmarks and
 * paid chapter ids are persisted per book through PreferenceStore.
 */
package com.bradeno.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.socialize.UMShareAPI;
import com.bradeno.android.R;
import com.bradeno.android.adapter.BookmarkAdapter;
import com.bradeno.android.adapter.DownloadAdapter;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.util.ShareManager;
import com.bradeno.android.widget.PayDialog;
import com.bradeno.android.widget.read.ReadView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.JsonStore;
import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.android.xbase.util.StatusBarHelper;
import me.sydezo.android.xbase.activity.MyActivity;
import me.sydezo.android.xbase.widget.BottomDialog;
import me.sydezo.android.xbase.widget.ConfirmMsgDialog;
import me.sydezo.android.xbase.widget.LoadingView;
import me.sydezo.http.CollectionUtils;
import me.sydezo.http.RandomUtils;

/**
 * The activity implements every listener it registers. onClick, onCheckedChanged and
 * onProgressChanged dispatch by view id, and the adapters, the pay dialog and the page view call
 * back into the methods near the end of the class.
 */
public class Reader extends MyActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        BookmarkAdapter.BookmarkListener,DownloadAdapter.DownloadClickListener,
        PayDialog.PayListener,ReadView.OnReadViewListener{

    /**
     * Same object as this, captured in onCreate so anonymous listeners and worker threads can pass
     * it to toasts and ApiClient.
     */
    private Context context;
    /**
     * May be null, so hideChrome and showChrome check it before every use.
     */
    private StatusBarHelper statusBarHelper;
    private ImageView backIcon;
    private TextView titleText;
    private ImageView shareIcon;

    private ImageView readGuide;
    private LinearLayout modeButton;
    private LinearLayout setButton;
    private LinearLayout downloadButton;
    private LinearLayout bookmarkButton;
    private LinearLayout catalogButton;
    private RelativeLayout headerBox;
    private LinearLayout footerBox;
    private TextView modeText;
    private ImageView modeImage;

    private DrawerLayout drawerLayout;
    private LinearLayout catalogBox;
    private TextView bookNameText;
    private TextView chapterSizeText;
    private ListView catalogList;
    private DownloadAdapter catalogAdapter;

    private FrameLayout contentBox;
    private ReadView readView;
    private LoadingView loadingView;

    private LinearLayout buyBox;
    private Button buyCoinButton;
    private Button buyVipButton;

    /**
     * Catalog entry last tapped in the drawer; it is only assigned in onDownloadClick.
     */
    private Map selectedChapter;
    /** 关闭阅读器确认对话框 */
    private ConfirmMsgDialog confirmDialog;

    private BottomDialog bookmarkDialog;
    /** 书签列表容器 */
    private ListView bookmarkList;
    /** 书签容器 */
    private LinearLayout bookmarkBox;
    private BookmarkAdapter bookmarkAdapter;

    private BottomDialog downloadDialog;
    /**
     * Looked up inside refreshDownloadDialog, so it stays null until the panel has been refreshed
     * once; onChapterSaved checks for that.
     */
    private TextView downloadProgressText;

    private BottomDialog setDialog;
    private SeekBar fontBar; //字体调节
    private SeekBar lightBar; //亮度调节
    /** 背景和字体容器 */
    private LinearLayout bgTextBox;

    /**
     * Checked means automatic brightness; setNightMode, restoreReading and onCheckedChanged read
     * it to decide whether lightValue is applied.
     */
    private CheckBox lightCheck;
    /**
     * Read by onKeyDown to decide whether the volume keys turn pages.
     */
    private CheckBox volumePageCheck;
    /**
     * True in day mode. setNightMode and the background swatches change it and persist it under
     * "isSun", and applyTheme saves the chosen theme only while it is true.
     */
    private boolean isSun;
    /** 日间当前选中的主题索引 */
    private int themeIndex;
    /** 非自动亮度模式记录的亮度值 */
    private int lightValue;

    //当前阅读的书籍
    public static Map book;
    /**
     * One object reused for every purchase. initPayDialog seeds it and passes it to PayDialog,
     * showPayDialog overwrites its fields before each show, and onSuccess reads isDown, start, end
     * and times back from it.
     */
    private JSONObject payParams = new JSONObject();
    private PayDialog payDialog;
    /** 免费章节数量 */
    private int freeCount = 0;
    /** 下载章节范围 */
    private int downloadFrom = 0;
    /**
     * Exclusive end of the active batch. Together with downloadFrom it is read by the worker in
     * downloadChapters and reset to 0 by onDownloadDone and onDownloadError.
     */
    private int downloadTo = 0;
    /** 需要下载的章节数量 */
    private int downloadCount = 0;
    /**
     * Static, so the flag is shared by every Reader instance. startDownload sets it and the done
     * and error paths clear it; while it is set, exitReader, startDownload and paid download
     * buttons refuse to act.
     */
    private static boolean downloading = false;
    /** 当前批量下载线程 */
    private volatile Thread downloadThread;
    /**
     * The panel button that started the current purchase or download. onDownloadDone marks this
     * button as downloaded, so it must be assigned before a batch starts.
     */
    private Button buyButton;

    //已支付章节id
    private List payChapters = new ArrayList();
    //章节目录
    private ArrayList chapters = new ArrayList();
    /** 书签列表 */
    private ArrayList bookmarks = new ArrayList();

    /**
     * The call order matters. initPopups builds the panels and lightCheck, which setNightMode and
     * applyTheme in initData touch. initData creates catalogAdapter before applying the theme. The
     * static book must already be set, because initPopups reads its id. loadCatalog only starts
     * the fetch; the reader is filled later by the handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader);

        // Tinted with the yellow bar color, which matches the default theme index 3 restored in
        // initData.
        statusBarHelper = AppUtils.tintStatusBarColor(this,R.color.read_bar_yellow);

        context = this;
        initViews();
        initPopups();
        initData();
        bindClicks();
        loadCatalog();
        hideChrome();
        initPayDialog();
    }

    /**
     * Only looks up views in the reader layout. It must run before any other method touches these
     * fields.
     */
    private void initViews(){
        backIcon = (ImageView) findViewById(R.id.backIcon);
        titleText = (TextView) findViewById(R.id.title);
        shareIcon = (ImageView) findViewById(R.id.share);
        readGuide = (ImageView) findViewById(R.id.readGuide);
        modeText = (TextView) findViewById(R.id.modeText);
        modeImage = (ImageView) findViewById(R.id.modeImage);

        modeButton = (LinearLayout) findViewById(R.id.mode);
        setButton = (LinearLayout) findViewById(R.id.set);
        downloadButton = (LinearLayout) findViewById(R.id.download);
        bookmarkButton = (LinearLayout) findViewById(R.id.bookmark);
        catalogButton = (LinearLayout) findViewById(R.id.catalog);

        headerBox = (RelativeLayout) findViewById(R.id.headerBox);
        footerBox = (LinearLayout) findViewById(R.id.footerBox);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        catalogBox = (LinearLayout) findViewById(R.id.catalogBox);
        bookNameText = (TextView) findViewById(R.id.bookName);
        chapterSizeText = (TextView) findViewById(R.id.chapterSize);
        catalogList = (ListView) findViewById(R.id.catalogList);

        contentBox = (FrameLayout) findViewById(R.id.contentBox);
        readView = (ReadView) findViewById(R.id.readView);
        loadingView = (LoadingView) findViewById(R.id.loading);

        buyBox = (LinearLayout) findViewById(R.id.buyBox);
        buyCoinButton = (Button) findViewById(R.id.buyCoin);
        buyVipButton = (Button) findViewById(R.id.buyVip);
    }

    private void initPopups(){
        initBookmarkDialog();
        initDownloadDialog();
        initSetDialog();
    }

    /**
     * Bottom sheet at full screen width and half the screen height, like the download and settings
     * sheets.
     */
    private void initBookmarkDialog(){
        bookmarkDialog = new BottomDialog(
                context, R.layout.reader_bookmark,false,AppUtils.screenWidth,AppUtils.screenHeight/2);
        View contentView = bookmarkDialog.getContentView();
        bookmarkList = (ListView) contentView.findViewById(R.id.bookmarkList);

        bookmarkBox = (LinearLayout) contentView.findViewById(R.id.bookmarkBox);
        TextView addBookmarkText = (TextView) contentView.findViewById(R.id.addBookmark);
        TextView clearBookmarkText = (TextView) contentView.findViewById(R.id.clearBookmark);

        addBookmarkText.setOnClickListener(this);
        clearBookmarkText.setOnClickListener(this);

        // Bookmarks are stored per book under "bookmarks" plus the book id; when nothing is
        // stored, the list starts empty.
        List savedBookmarks = (List) PreferenceStore.getObject(
                "bookmarks" + book.get("id").toString(), null);
        if(savedBookmarks != null) bookmarks.addAll(savedBookmarks);
        // The adapter is given the bookmarks list itself, so later add, delete and clear calls
        // only need notifyDataSetChanged.
        bookmarkAdapter = new BookmarkAdapter(this,this,bookmarks);
        bookmarkList.setAdapter(bookmarkAdapter);
    }

    /**
     * Only builds the sheet. Its rows, prices and listeners are filled in by refreshDownloadDialog
     * each time the panel is shown or the data changes.
     */
    private void initDownloadDialog(){
        downloadDialog = new BottomDialog(
                context, R.layout.reader_download,false,AppUtils.screenWidth,AppUtils.screenHeight/2);
    }

    /**
     * Rebuilds the download panel from the current chapters list and, as a side effect, sets
     * freeCount, which markPaidChapters later reads. Row 1 is always the free range starting at
     * chapter 0; the other rows offer paid ranges.
     */
    private void refreshDownloadDialog(){
        //初始化数据
        View contentView = downloadDialog.getContentView();
        RelativeLayout downBox1 = (RelativeLayout) contentView.findViewById(R.id.downBox1);
        RelativeLayout downBox2 = (RelativeLayout) contentView.findViewById(R.id.downBox2);
        RelativeLayout downBox3 = (RelativeLayout) contentView.findViewById(R.id.downBox3);
        RelativeLayout downBox4 = (RelativeLayout) contentView.findViewById(R.id.downBox4);
        RelativeLayout vipBox = (RelativeLayout) contentView.findViewById(R.id.vipBox);

        TextView downText1 = (TextView) contentView.findViewById(R.id.downText1);
        TextView downText2 = (TextView) contentView.findViewById(R.id.downText2);
        TextView downText3 = (TextView) contentView.findViewById(R.id.downText3);
        TextView downText4 = (TextView) contentView.findViewById(R.id.downText4);

        Button downBtn1 = (Button) contentView.findViewById(R.id.downBtn1);
        Button downBtn2 = (Button) contentView.findViewById(R.id.downBtn2);
        Button downBtn3 = (Button) contentView.findViewById(R.id.downBtn3);
        Button downBtn4 = (Button) contentView.findViewById(R.id.downBtn4);

        TextView discount3 = (TextView) contentView.findViewById(R.id.discount3);
        TextView discount4 = (TextView) contentView.findViewById(R.id.discount4);

        downloadProgressText = (TextView) contentView.findViewById(R.id.downProgress);
        // Clears the chapter name left over from a previous batch.
        downloadProgressText.setText("");

        // The VIP row opens the VIP explanation page through onClick, with the same request code
        // as the buy buttons.
        vipBox.setOnClickListener(this);

        //调整文字宽度
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(AppUtils.dpToPx(16));
        // Both labels take the width of the longest label text so the rows line up.
        int width = (int) paint.measureText("剩余全部章节");
        downText1.setWidth(width);
        downText2.setWidth(width);

        // Example: with 80 chapters, freeCount becomes 10, row 1 covers indexes 0 to 10 for free,
        // and row 2 covers 10 to 80 at full price. With zero chapters, row 1 covers the empty
        // range 0 to 0, which setupDownloadButton reports as already downloaded.
        int size = chapters.size();
        if(size <= 5){
            freeCount = size;
            downText1.setText("全部章节");
            setupDownloadButton(downBtn1,0,size,true,1.0);
        }else if(size <= 50){
            freeCount = 5;
            downText1.setText("1 ~ 5章节");
            setupDownloadButton(downBtn1,0,5,true,1.0);

            downBox2.setVisibility(View.VISIBLE);
            downText2.setText("剩余全部章节");
            setupDownloadButton(downBtn2,5,size,false,1.0);
        }else if(size <= 100){
            freeCount = 10;
            downText1.setText("1 ~ 10章节");
            setupDownloadButton(downBtn1,0,10,true,1.0);

            downBox2.setVisibility(View.VISIBLE);
            downText2.setText("剩余全部章节");
            setupDownloadButton(downBtn2,10,size,false,1.0);
        }else if(size <= 200){
            freeCount = 20;
            downText1.setText("1 ~ 20章节");
            setupDownloadButton(downBtn1,0,20,true,1.0);

            downBox2.setVisibility(View.VISIBLE);
            downText2.setText("剩余全部章节");
            setupDownloadButton(downBtn2,20,size,false,1.0);
        }else if(size <= 300){
            freeCount = 30;
            downText1.setText("1 ~ 30章节");
            setupDownloadButton(downBtn1,0,30,true,1.0);

            downBox2.setVisibility(View.VISIBLE);
            downText2.setText("剩余全部章节");
            setupDownloadButton(downBtn2,30,size,false,1.0);
        }else{
            // Past 300 chapters, the shorter labels are measured again, and the paid rows start at
            // the chapter currently open instead of after the free block.
            width = (int) paint.measureText("后全部章节");
            downText1.setWidth(width);
            downText2.setWidth(width);
            downText3.setWidth(width);
            downText4.setWidth(width);

            freeCount = 50;
            downText1.setText("首50章节");
            setupDownloadButton(downBtn1,0,50,true,1.0);
            int idx = readView.getChapterIdx();
            // Example with 500 chapters: at index 420, 80 chapters remain, so only row 2 shows,
            // covering 420 to 500. At index 100, rows 2 to 4 cover 100 to 150, 100 to 200 with
            // factor 0.9, and 100 to 500 with factor 0.8. This branch needs at least 100 remaining
            // chapters, so idx+100 never passes the end of the list.
            if((size - readView.getChapterIdx()) < 100){
                downBox2.setVisibility(View.VISIBLE);
                downText2.setText("后全部章节");
                setupDownloadButton(downBtn2,idx,size,false,1.0);
                downBox3.setVisibility(View.GONE);
                downBox4.setVisibility(View.GONE);
            }else{
                downBox2.setVisibility(View.VISIBLE);
                downText2.setText("后50章节");
                setupDownloadButton(downBtn2,idx,idx+50,false,1.0);

                downBox3.setVisibility(View.VISIBLE);
                downText3.setText("后100章节");
                discount3.setText("9折优惠");
                setupDownloadButton(downBtn3,idx,idx+100,false,0.9);

                downBox4.setVisibility(View.VISIBLE);
                downText4.setText("后全部章节");
                discount4.setText("8折优惠");
                setupDownloadButton(downBtn4,idx,size,false,0.8);
            }
        }

        // VIP levels above 1 hide the VIP row and the discount labels; setupDownloadButton also
        // treats those users' ranges as free.
        if(AppConfig.vipLevel > 1){ //vip用户去掉折扣
            vipBox.setVisibility(View.GONE);
            discount3.setText("");
            discount4.setText("");
        }
    }

    /**
     * Configures one row button for the half-open range from..to and returns whether every chapter
     * in it is marked downloaded. A fully cached range disables the button. Otherwise the button
     * downloads directly when the range is free, the VIP level is above 1, or nothing in it is
     * unpaid; in every other case it shows the coin cost and starts a purchase.
     */
    public boolean setupDownloadButton(Button button,int from,int to,boolean isFree,double discount){
        //计算后续章节是否已经缓存
        boolean isCached = true;
        // Every index in the range is read, so from and to must lie within chapters.
        for(int i=from;i<to;i++){
            Map chapter = (Map) chapters.get(i);
            if(!SpanUtils.isEqual(chapter.get("isDownload"),"true")) isCached = false;
        }
        if(isCached){
            button.setText("已下载");
            button.setEnabled(false);
            button.setTextColor(ContextCompat.getColor(context,R.color.blue_disabled));
        }else{
            //计算未支付的章节数
            int payCount = countPayable(from,to);
            //计算是否显示免费或者书币
            boolean free = false;
            // isFree marks the first row, whose range never costs anything.
            if(isFree){ //免费范围
                free = true;
            }else { //vip用户或章节已全部支付
                if( AppConfig.vipLevel > 1 || payCount == 0 ) free = true;
            }
            button.setEnabled(true);
            button.setTextColor(ContextCompat.getColor(context,R.color.nav_bt));
            if(free){
                button.setText("免费");
                // The listener captures from and to; a later refresh replaces the listener to
                // change the range.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.showInfoToast(context,"下载任务开始");
                        startDownload(v,from,to);
                    }
                });
            }else{ //需要购买
                // The purchase request names only the first chapter of the range. The remark
                // carries from, to and the unpaid count.
                Map chapter = (Map) chapters.get(from);
                String bookId = book.get("id").toString();
                String chapterId = chapter.get("id").toString();
                // Each unpaid chapter costs 5 coins, the same figure requestChapterPurchase sends
                // for a single chapter. Example: 30 unpaid chapters cost 150 coins.
                int coin = payCount * 5;
                // Discount label: factor 0.9 gives (int)9.0 = 9 and the label "9折", while factor
                // 1.0 gives 10 and an empty label.
                String percent = (int)(discount * 10) == 10 ? "" : (int)(discount * 10) + "折";
                String remark = percent + "下载书籍:" + book.get("name").toString()
                        + ",章节:第" + from + "-" + to + "章,付费章节数:" + payCount;
                // Money price for the pay dialog: coins divided by 100, times the discount,
                // rounded to two places by RandomUtils.roundWithMode. Example: 150 coins at 0.9
                // gives 1.5 * 0.9 = 1.35. The coin count shown on the button is not discounted.
                double price = RandomUtils.roundWithMode(((double) coin / 100) * discount,2, 2);
                button.setText(coin + "书币");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blocks a second purchase while a batch runs, because the purchase flow
                        // reuses buyButton.
                        if(downloading){
                            AppUtils.showInfoToast(context,"下载任务执行中");
                            return;
                        }
                        // Remembered so the handler or onSuccess can start the download on this
                        // same button after payment.
                        buyButton = (Button) v;
                        // The balance must be strictly greater than the cost; with exactly enough
                        // coins, the pay dialog is shown instead. Paying from the balance calls
                        // buyChapters and is answered through handler message 5.
                        if(AppConfig.coin > coin){ //自动支付
                            requestCoinPurchase("112",bookId,chapterId,remark,coin,from,to);
                        }else{
                            showPayDialog( "111", bookId, chapterId, remark, coin, price, true, from, to);
                        }
                    }
                });
            }
        }
        return isCached;
    }

    /**
     * Counts the chapters in from..to that are flagged isPay or whose id is in payChapters, and
     * returns the rest. Example: range 10 to 30 with 5 paid gives 20 - 5 = 15.
     */
    private int countPayable(int from,int to){
        int count = 0;
        for(int i=from;i<to;i++){
            Map chapter = (Map) chapters.get(i);
            String chapterId = chapter.get("id").toString();
            if(SpanUtils.isEqual(chapter.get("isPay"),"true") ||
                    payChapters.contains(chapterId)) count ++;
        }
        return (to - from) - count;
    }

    /**
     * Builds the settings sheet and restores brightness, auto-brightness, volume-key paging and
     * font size from preferences.
     */
    private void initSetDialog(){
        setDialog = new BottomDialog(
                context, R.layout.reader_set,false,AppUtils.screenWidth,AppUtils.screenHeight/2);
        View contentView = setDialog.getContentView();
        View bgWhite = contentView.findViewById(R.id.white);
        View bgGreen = contentView.findViewById(R.id.green);
        View bgPink = contentView.findViewById(R.id.pink);
        View bgYellow = contentView.findViewById(R.id.yellow);
        View bgGray = contentView.findViewById(R.id.gray);
        View bgBlack = contentView.findViewById(R.id.black);
        lightCheck = (CheckBox) contentView.findViewById(R.id.lightCk);
        volumePageCheck = (CheckBox) contentView.findViewById(R.id.volumePageCk);
        lightBar = (SeekBar) contentView.findViewById(R.id.lightBar);
        fontBar = (SeekBar) contentView.findViewById(R.id.fontBar);
        ImageView smallLight = (ImageView) contentView.findViewById(R.id.lightSmall);
        ImageView bigLight = (ImageView) contentView.findViewById(R.id.lightBig);
        ImageView smallFont = (ImageView) contentView.findViewById(R.id.fontSmall);
        ImageView bigFont = (ImageView) contentView.findViewById(R.id.fontBig);

        bgTextBox = (LinearLayout) contentView.findViewById(R.id.bgTextBox);

        bgWhite.setOnClickListener(this);
        bgGreen.setOnClickListener(this);
        bgPink.setOnClickListener(this);
        bgYellow.setOnClickListener(this);
        bgGray.setOnClickListener(this);
        bgBlack.setOnClickListener(this);
        smallLight.setOnClickListener(this);
        bigLight.setOnClickListener(this);
        smallFont.setOnClickListener(this);
        bigFont.setOnClickListener(this);

        lightValue = PreferenceStore.getInt("readLight",30);
        boolean auto = PreferenceStore.getBoolean("isAutoLight",true);
        boolean volumePage = PreferenceStore.getBoolean("isVolumePage",true);
        // The stored text size defaults to 16dp converted to pixels.
        int size = PreferenceStore.getInt("readContentSize",AppUtils.dpToPx(16.0F));

        // Bar progress is the text size minus 25: a size of 40 shows as progress 15, and
        // onProgressChanged adds the 25 back.
        fontBar.setProgress(size - 25);
        lightCheck.setChecked(auto);
        volumePageCheck.setChecked(volumePage);
        lightBar.setProgress(lightValue);
        // Listeners are attached only after the restored values are set, so restoring does not
        // fire onProgressChanged, which would switch auto-brightness off and write the values
        // back.
        lightCheck.setOnCheckedChangeListener(this);
        volumePageCheck.setOnCheckedChangeListener(this);
        fontBar.setOnSeekBarChangeListener(this);
        lightBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Loads purchased ids, the first-run guide flag, the titles and the catalog adapter. It then
     * calls setNightMode, which applies either the saved day theme or the black night theme.
     */
    private void initData(){
        List list = loadPayChapters();
        // Keeps the initial empty list when nothing is stored for this book.
        if(list != null) payChapters = list;

        boolean isFirst = PreferenceStore.getBoolean("isFirstRead",true);
        readGuide.setVisibility(isFirst ? View.VISIBLE : View.GONE);

        titleText.setText(book.get("name").toString());
        bookNameText.setText(book.get("name").toString());
        // The drawer cannot be opened by swiping; only toggleCatalog opens and closes it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The adapter wraps the same chapters list the handler later fills, so
        // notifyDataSetChanged is enough to show new data.
        catalogAdapter = new DownloadAdapter(context,this,chapters);
        catalogAdapter.setTextColor(ContextCompat.getColor(this,R.color.read_font_yellow));
        catalogList.setAdapter(catalogAdapter);

        // Indexes follow selectThemeById: 1 white, 2 green, 3 yellow, 4 pink, 5 gray, 6 black. The
        // default is 3.
        themeIndex = PreferenceStore.getInt("readTheme",3);
        isSun = PreferenceStore.getBoolean("isSun",true);
        setNightMode(isSun);
    }

    /**
     * Called once the catalog has arrived. It reapplies manual brightness, gives the page view the
     * book and the shared chapters list, then opens the bookmark stored under "bookmark" plus the
     * book id, or chapter 0 when none exists.
     */
    private void restoreReading() {
        if (!lightCheck.isChecked()) {
            AppUtils.setScreenBrightness(this, lightValue);
        }
        readView.setBook(book);
        readView.setChapters(chapters);
        Map bookmark = (Map) PreferenceStore.getObject("bookmark" + book.get("id").toString(), null);
        if(bookmark != null) {
            readView.openBookmark(this,bookmark);
        }else{
            readView.openChapter(this,0);
        }
        hideChrome();
    }

    /**
     * 读取已支付章节的id列表
     */
    private List loadPayChapters(){
        // Per-book key; when nothing is stored, the default null is returned and initData keeps
        // its empty list.
        return (List) PreferenceStore.getObject("payChapters" + book.get("id").toString(), null);
    }

    /**
     * 添加支付成功的章节
     */
    private void addPaidChapter(String chapterId) {
        // Persists after every single purchase so the id survives a restart.
        this.payChapters.add(chapterId);
        savePayChapters();
    }

    /**
     * 批量下载付完成后目录中添加支付标记
     */
    private void markChaptersPaid(int from, int to) {
        // Flags each chapter in from..to as paid and appends its id without checking whether it is
        // already listed, then saves the list once. Repeated ids do not change contains lookups.
        for(int i=from;i<to;i++){
            Map chapter = (Map) chapters.get(i);
            chapter.put("isPay",true);
            this.payChapters.add(chapter.get("id").toString());
        }
        savePayChapters();
    }
    /**
     * 保存章节支付列表
     */
    private void savePayChapters(){
        // Writes the whole list under "payChapters" plus the book id, replacing what was stored.
        PreferenceStore.putObject("payChapters" + book.get("id").toString(), this.payChapters);
    }

    /**
     * 通过索引选择主题
     */
    private void selectThemeById(int styleId){
        // Indexes outside 1 to 6 match no case and leave the current colors unchanged.
        switch (styleId){
            case 1:
                applyTheme(R.id.white);
                break;
            case 2:
                applyTheme(R.id.green);
                break;
            case 3:
                applyTheme(R.id.yellow);
                break;
            case 4:
                applyTheme(R.id.pink);
                break;
            case 5:
                applyTheme(R.id.gray);
                break;
            case 6:
                applyTheme(R.id.black);
                break;
        }
    }
    /**
     * Maps a background swatch id to four color resources, a label and an index. It resolves the
     * colors and paints the bars, catalog, page view and the three sheets.
     */
    private void applyTheme(int themeId) {
        int barColor,bgColor,panelColor,fontColor,styleId = 0;
        String styleName = null;
        switch (themeId) {
            case R.id.white:
                barColor = R.color.read_bar_white;
                bgColor = R.color.read_white;
                panelColor = R.color.read_panel_white;
                fontColor = R.color.read_font_white;
                styleName = "白色";
                styleId = 1;
                break;
            case R.id.yellow:
                barColor = R.color.read_bar_yellow;
                bgColor = R.color.read_yellow;
                panelColor = R.color.read_panel_yellow;
                fontColor = R.color.read_font_yellow;
                styleName = "卡其";
                styleId = 3;
                break;
            case R.id.green:
                barColor = R.color.read_bar_green;
                bgColor = R.color.read_green;
                panelColor = R.color.read_panel_green;
                fontColor = R.color.read_font_green;
                styleName = "护眼";
                styleId = 2;
                break;
            case R.id.pink:
                barColor = R.color.read_bar_pink;
                bgColor = R.color.read_pink;
                panelColor = R.color.read_panel_pink;
                fontColor = R.color.read_font_pink;
                styleName = "粉色";
                styleId = 4;
                break;
            case R.id.gray:
                barColor = R.color.read_bar_gray;
                bgColor = R.color.read_gray;
                panelColor = R.color.read_panel_gray;
                fontColor = R.color.read_font_gray;
                styleName = "灰色";
                styleId = 5;
                break;
            case R.id.black:
                barColor = R.color.read_bar_black;
                bgColor = R.color.read_black;
                panelColor = R.color.read_panel_black;
                fontColor = R.color.read_font_black;
                styleName = "夜间";
                styleId = 6;
                break;
            default:
                barColor = 0;
                bgColor = 0;
                panelColor = 0;
                fontColor = 0;
                break;
        }
        // The resource ids are replaced in place by resolved color values, so every variable holds
        // a color after these lines.
        barColor = ContextCompat.getColor(this,barColor);
        panelColor = ContextCompat.getColor(this,panelColor);
        bgColor = ContextCompat.getColor(this,bgColor);
        fontColor = ContextCompat.getColor(this,fontColor);

        //header和footer
        headerBox.setBackgroundColor(barColor);
        footerBox.setBackgroundColor(barColor);

        //catalog容器
        catalogBox.setBackgroundColor(bgColor);
        //catalog列表
        catalogAdapter.setTextColor(fontColor);
        catalogAdapter.notifyDataSetChanged();

        //阅读器
        readView.setBackgroundColor(bgColor);
        readView.setTextColor(fontColor);

        //书签面板
        bookmarkDialog.getContentView().setBackgroundColor(panelColor);
        bookmarkAdapter.setTextColor(fontColor);
        bookmarkAdapter.notifyDataSetChanged();

        //下载面板
        downloadDialog.getContentView().setBackgroundColor(panelColor);
        //设置面板
        setDialog.getContentView().setBackgroundColor(panelColor);

        //目录字体
        for(int i=0;i<catalogBox.getChildCount();i++){
            // Only direct TextView children of the catalog box are recolored here; list rows get
            // their color through the adapter.
            View view = catalogBox.getChildAt(i);
            if(view instanceof TextView){
                TextView textView = (TextView) view;
                textView.setTextColor(fontColor);
            }
        }

        //选中的主题文字高亮,其余为灰色
        for(int i=0;i<bgTextBox.getChildCount();i++){
            // The label chosen above must equal a swatch text exactly to be highlighted; every
            // child of bgTextBox is cast to TextView.
            TextView textView = (TextView) bgTextBox.getChildAt(i);
            if(SpanUtils.isEqual(textView.getText(),styleName)){
                textView.setTextColor(ContextCompat.getColor(context,R.color.nav_bt));
            }else{
                textView.setTextColor(Color.GRAY);
            }
        }

        //如果是日间模式则记住主题
        if(!isSun) return;

        // In night mode the method returns before these lines, so the black theme never overwrites
        // the saved day theme.
        themeIndex = styleId;
        PreferenceStore.putInt("readTheme",styleId);
    }

    /**
     * Registers the activity for the toolbar, footer, buy buttons and page-view events. The
     * sheets' own buttons were registered when the sheets were built.
     */
    private void bindClicks() {
        backIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);

        readGuide.setOnClickListener(this);
        modeButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        catalogButton.setOnClickListener(this);

        buyCoinButton.setOnClickListener(this);
        buyVipButton.setOnClickListener(this);

        readView.setOnReadViewListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every registered view routes here by id. Unknown ids fall through without effect.
        switch (view.getId()){
            case R.id.backIcon:
                exitReader();
                break;
            case R.id.readGuide: // 引导页点击
                readGuide.setVisibility(View.GONE);
                PreferenceStore.putBoolean("isFirstRead",false);
                break;
            case R.id.share:
                ShareManager.share(this);
                break;
            case R.id.mode:
                // Toggling the mode also hides the header and footer.
                setNightMode(!isSun);
                hideChrome();
                break;
            case R.id.set:
                hideChrome();
                setDialog.show();
                break;
            case R.id.download: // 底部下载指定章节菜单点击
                hideChrome();
                // Recomputed right before showing so prices and cached states reflect the latest
                // purchases and downloads.
                refreshDownloadDialog();
                downloadDialog.show();
                break;
            case R.id.vipBox:
            case R.id.buyVip:
                // Request code 1 makes onActivityResult refresh the reader when the user returns.
                startActivityForResult(new Intent(this , VipExplain.class), 1);
                break;
            case R.id.bookmark: // 底部书签菜单点击
                hideChrome();
                bookmarkDialog.show();
                break;
            case R.id.catalog: // 底部目录菜单点击
                catalogAdapter.notifyDataSetChanged();
                // Scrolls the catalog to the chapter being read before the drawer opens.
                catalogList.setSelection(readView.getChapterIdx());
                toggleCatalog();
                hideChrome();
                break;
            case R.id.buyCoin:
                startActivityForResult(new Intent(this , CoinExplain.class), 1);
                break;
            case R.id.addBookmark: // 书签菜单添加书签
                Map bookmark = readView.getBookmark();
                // Duplicates are detected by the page's content text; adding the same page again
                // only shows a toast and saves nothing.
                int idx = CollectionUtils.indexOf(
                        bookmarks,"content",bookmark.get("content").toString());
                if(idx > -1){//大于等于0
                    AppUtils.showInfoToast(context,"该页书签已添加");
                    return;
                }
                bookmarks.add(bookmark);
                bookmarkAdapter.notifyDataSetChanged();
                PreferenceStore.putObject("bookmarks" + book.get("id").toString(), bookmarks);
                break;
            case R.id.clearBookmark: // 书签菜单清除书签
                // Clearing also overwrites the stored list with the empty one.
                bookmarks.clear();
                bookmarkAdapter.notifyDataSetChanged();
                PreferenceStore.putObject("bookmarks" + book.get("id").toString(), bookmarks);
                break;
            case R.id.black: // 切换阅读背景,黑色为夜间模式
            case R.id.green:
            case R.id.pink:
            case R.id.yellow:
            case R.id.white:
            case R.id.gray:
                // Black switches to night mode and any other swatch to day mode. In day mode,
                // setNightMode first reapplies the old day theme, then applyTheme applies and
                // saves the new one.
                isSun = view.getId() != R.id.black;
                setNightMode(isSun);
                applyTheme(view.getId());
                break;
            case R.id.fontSmall:
                // Font steps of 5 go through the bar, whose listener applies the size. For
                // example, size 40 becomes 35, which is progress 10.
                int size = readView.getTextSize() - 5;
                fontBar.setProgress(size - 25);
                break;
            case R.id.fontBig:
                size = readView.getTextSize() + 5;
                fontBar.setProgress(size - 25);
                break;
            case R.id.lightSmall:
                // Moving the bar here also turns auto-brightness off, because onProgressChanged
                // does that for any change it receives.
                lightBar.setProgress(lightBar.getProgress() - 5);
                break;
            case R.id.lightBig:
                lightBar.setProgress(lightBar.getProgress() + 5);
                break;
        }
    }
    /**
     * Checking auto-brightness passes -1, the value used throughout for the automatic case.
     * Unchecking applies the bar's current value and keeps it in lightValue.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean bChecked) {
        switch (view.getId()){
            case R.id.lightCk:
                PreferenceStore.putBoolean("isAutoLight",bChecked);
                if(bChecked){
                    AppUtils.setScreenBrightness(this, -1);
                }else{
                    lightValue = lightBar.getProgress();
                    AppUtils.setScreenBrightness(this,lightValue);
                }
                break;
            case R.id.volumePageCk:
                PreferenceStore.putBoolean("isVolumePage",bChecked);
                break;
        }
    }
    /**
     * fromUser is ignored, so programmatic changes that reach the listener behave like user drags.
     */
    @Override
    public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
        switch (view.getId()){
            case R.id.fontBar:
                // Inverse of the mapping used when setting the bar: progress 15 gives size 40.
                int size = 25 + progress;
                readView.setTextSize(size);
                break;
            case R.id.lightBar: //手动亮度
                // Any brightness change switches auto-brightness off, ticks the checkbox off,
                // applies the value and persists it as the manual value.
                PreferenceStore.putBoolean("isAutoLight",false);
                lightCheck.setChecked(false);
                AppUtils.setScreenBrightness(this,progress);
                lightValue = progress;
                PreferenceStore.putInt("readLight",progress);
                break;
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * 隐藏面板
     */
    private void hideChrome(){
        // Also enters fullscreen; showChrome undoes each step. onCenterTap chooses between the two
        // by the header's visibility.
        if(statusBarHelper != null) statusBarHelper.setVisible(false);
        AppUtils.enterFullscreen(this);
        headerBox.setVisibility(View.GONE);
        footerBox.setVisibility(View.GONE);
    }
    /**
     * 显示面板
     */
    private void showChrome(){
        if(statusBarHelper != null) statusBarHelper.setVisible(true);
        AppUtils.exitFullscreen(this);
        headerBox.setVisibility(View.VISIBLE);
        footerBox.setVisibility(View.VISIBLE);
    }
    private void toggleCatalog(){
        // The catalog drawer sits on the right edge; back-key handling checks the same side.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)){
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }else {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Records and persists the mode. Day mode restores themeIndex and either automatic brightness
     * or the stored manual value.
     */
    public void setNightMode(boolean bIsSun){
        isSun = bIsSun;
        if(isSun){
            modeText.setText("夜间");
            modeImage.setImageResource(R.drawable.moon);

            selectThemeById(themeIndex); //恢复日间主题

            if (lightCheck.isChecked()) {
                AppUtils.setScreenBrightness(Reader.this, -1);
            } else {
                lightBar.setProgress(lightValue);
                AppUtils.setScreenBrightness(Reader.this, lightValue);
            }
        }else{
            modeText.setText("日间");
            modeImage.setImageResource(R.drawable.sun);

            applyTheme(R.id.black);

            // Night mode fixes brightness at 10 without changing lightValue, so day mode later
            // restores the user's manual value.
            AppUtils.setScreenBrightness(Reader.this, 10);
        }
        PreferenceStore.putBoolean("isSun",bIsSun);
    }

    /**
     * Shows the loading view and requests the catalog off the main thread. The raw reply reaches
     * the handler as message 1, which hides the loading view again.
     */
    private void loadCatalog(){
        loadingView.setVisibility(View.VISIBLE);
        new Thread(){
            @Override
            public void run() {
                JSONObject postData = new JSONObject();
                postData.put("bookId",book.get("id").toString());
                postData.put("enabled","1");
                String result = ApiClient.request(context, AppConfig.baseUrl + "/chapterService/loadCatalog",
                        postData.toJSONString());

                Map map = new HashMap();
                map.put("result",result);
                // Only the raw reply string crosses threads; parsing and every view update happen
                // in the handler on the main thread.
                Message msg = handler.obtainMessage(1,map);
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 根据免费规则及用户已经购买的章节处理已购买范围
     * 下标小于freeCount的章节为免费章节
     */
    private void markPaidChapters(){
        //使用下标来标识已经购买的章节
        for(int i=0;i<chapters.size();i++){
            // Existing isPay values are overwritten. With freeCount 10, index 9 is always paid,
            // and index 10 is paid only if its id is in payChapters.
            Map chapter = (Map) chapters.get(i);
            chapter.put("isPay",( i < freeCount) ||
                    payChapters.contains(chapter.get("id").toString()));
        }
    }

    /**
     * Checks on a worker thread which chapters already have a cached file, and posts each update
     * to the main thread so chapter maps are only changed there.
     */
    private void loadDownloadStates(){
        new Thread(){
            @Override
            public void run() {
                for(int i=0;i<chapters.size();i++){
                    Map chapter = (Map) chapters.get(i);
                    boolean cached = readView.isChapterCached(chapter.get("id").toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A chapter already marked downloaded stays marked even if no cached
                            // file is found.
                            chapter.put("isDownload",cached || SpanUtils.isEqual(chapter.get("isDownload"),"true"));
                        }
                    });
                }
                // Queued on the same main looper after all the posts above, so the handler
                // refreshes the catalog and panel only once every flag is set.
                handler.sendEmptyMessage(2);
            }
        }.start();
    }

    /**
     * Rebuilds the download panel, then asks the page view to redraw.
     */
    private void refreshReader(){
        refreshDownloadDialog();
        readView.postInvalidate();
    }

    /**
     * Ignores the request while another batch runs. The button is recorded for onDownloadDone, and
     * the range is stored in fields for the worker thread.
     */
    public void startDownload(View view,int from, int to){
        if(downloading){
            AppUtils.showInfoToast(context,"下载任务执行中");
            return;
        }
        downloading = true;
        buyButton = (Button) view;

        downloadFrom = from;
        downloadTo = to;
        downloadCount = downloadTo - downloadFrom;

        downloadChapters();
    }

    /**
     * Fetches each chapter in the stored range that is not yet cached and sends every reply to the
     * handler as message 3, which saves it on the main thread.
     */
    public void downloadChapters(){
        downloadThread = new Thread() {
            @Override
            public void run() {
                int from = downloadFrom, to = downloadTo;
                // The loop continues only while downloadThread still refers to this thread, so
                // clearing or replacing the field stops it after the current request.
                while (from < to && downloadThread == this) {
                    Map chapter = (Map) chapters.get(from);
                    String chapterId = chapter.get("id").toString();
                    //如果下载章节的时候章节已经存在,则略过下载
                    if(!readView.isChapterCached(chapterId)){
                        JSONObject postData = new JSONObject();
                        postData.put("id",chapterId);
                        String result = ApiClient.request(context, AppConfig.baseUrl + "/chapterService/loadChapter",
                                postData.toJSONString());

                        Map map = new HashMap(); //loadChapter
                        map.put("result", result);
                        Message msg = handler.obtainMessage(3, map);
                        handler.sendMessage(msg);
                    }
                    from++;
                }
                // Completion is reported with the thread as payload. The handler ignores it unless
                // that thread is still the current one.
                if(downloadThread == this) handler.obtainMessage(6, this).sendToTarget();
            }
        };
        downloadThread.start();
    }
    /**
     * Resets the batch state and marks buyButton as downloaded. downloadProgressText must exist,
     * which holds once the panel has been refreshed.
     */
    public void onDownloadDone(){
        downloadThread = null;
        downloadFrom = 0;
        downloadTo = 0;
        downloadCount = 0;
        downloading = false;

        downloadProgressText.setText("");
        buyButton.setText("已下载");
        buyButton.setTextColor(ContextCompat.getColor(context,R.color.blue_disabled));
        buyButton.setEnabled(false);
    }

    /**
     * Called when a chapter reply fails the response check. Clearing downloadThread stops the
     * worker at its next check, and the panel is rebuilt so chapters already saved show as
     * downloaded.
     */
    public void onDownloadError(){
        downloadThread = null;
        downloading = false;
        downloadFrom = 0;
        downloadTo = 0;
        downloadCount = 0;
        downloadProgressText.setText("");
        refreshDownloadDialog();
        AppUtils.showInfoToast(context,"下载异常中断,再次下载免费");
    }

    /**
     * 使用书币批量购买章节
     */
    private void requestCoinPurchase(String productId,String bookId, String chapterId,
                                     String remark, int coin,int start,int end) {
        // Buys a range from the coin balance. The range bounds and the requested cost travel with
        // the reply in message 5, so the handler can verify the charge and start the download.
        new Thread() {
            @Override
            public void run() {
                JSONObject postData = new JSONObject();
                postData.put("productId",productId);
                postData.put("bookId",bookId);
                postData.put("chapterId",chapterId);
                postData.put("coin",coin);
                postData.put("remark",remark);
                String result = ApiClient.request(context, AppConfig.baseUrl + "/chapterService/buyChapters",
                        postData.toJSONString());

                Map map = new HashMap();
                map.put("result", result);
                map.put("start", start);
                map.put("end", end);
                map.put("coin", coin);
                Message msg = handler.obtainMessage(5, map);
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 使用书币购买单章
     */
    private void requestChapterPurchase(final Map chapter) {
        // Buys one chapter for 5 coins. The reply is handled as message 4, which records the
        // chapter id returned by the server.
        new Thread() {
            @Override
            public void run() {
                JSONObject postData = new JSONObject();
                postData.put("productId", "112");
                postData.put("bookId", book.get("id").toString());
                postData.put("chapterId", chapter.get("id").toString());
                postData.put("coin", 5);
                postData.put("remark","书籍:" + book.get("name").toString()
                        + ",章节:" + chapter.get("name").toString());
                String result = ApiClient.request(context, AppConfig.baseUrl + "/chapterService/buyChapter",
                        postData.toJSONString());

                Map map = new HashMap();
                map.put("result",result);
                Message msg = handler.obtainMessage(4,map);
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 自动下载章节时保存章节数据
     */
    public void saveChapter(Map chapter){
        // Takes a chapter map from a loadChapter reply and writes its text to the path the page
        // view uses for that id. It then updates the catalog flag and the progress label through
        // onChapterSaved.
        String chapterId = chapter.get("id").toString();
        String content = SpanUtils.toText(chapter.get("content"),"");
        // Windows line breaks are reduced to single newlines before writing.
        content = content.replaceAll("\r\n", "\n");
        JsonStore.writeString(readView.getChapterFilePath(chapterId),content);
        onChapterSaved(chapter);
    }

    /**
     * Refuses to leave while a batch download runs. A book already on the shelf closes
     * immediately; otherwise a confirmation asks whether to add it, and either answer finishes the
     * activity.
     */
    private void exitReader(){
        if(downloading){
            AppUtils.showInfoToast(context,"下载任务正在执行中");
            return;
        }
        //如果已经收藏,则直接关闭
        if(Bookshelf.instance.findBook(book.get("id").toString()) != null){
            finish();
            return;
        }
        // The dialog is built once and reused on later back presses.
        if(confirmDialog == null){
            confirmDialog = new ConfirmMsgDialog(context);
            confirmDialog.setMessage("是否将本书加入到书架?");
            confirmDialog.setCancelText("不了");
            confirmDialog.setConfirmText("加入");
            confirmDialog.setConfirmListener(new View.OnClickListener() {
                //加入书架
                @Override
                public void onClick(View v) {
                    confirmDialog.hide();
                    Bookshelf.instance.addBook(book);
                    finish();
                }
            });
            confirmDialog.setCancelListener(new View.OnClickListener() {
                //关闭
                @Override
                public void onClick(View v) {
                    confirmDialog.hide();
                    finish();
                }
            });
        }
        confirmDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a key press is handled; held-key repeats fall through to the
        // default handling.
        if(event.getRepeatCount() == 0){
            //监听键盘返回键
            if (keyCode == KeyEvent.KEYCODE_BACK){
                // Back closes an open catalog drawer first and exits only when the drawer is
                // closed.
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    return true;
                }else{
                    exitReader();
                    return true;
                }
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // With volume paging on, volume up turns back and volume down turns forward.
                    // With it off, the keys keep their normal volume behavior.
                    if (volumePageCheck.isChecked()) {
                        onLeftTap();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if(volumePageCheck.isChecked()){
                        onRightTap();
                        return true;
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the VIP and coin pages. Returning rebuilds the panel so prices
        // reflect a new VIP level or balance. Other results go to the share SDK.
        if(requestCode == 1){ //刷新下载状态
            refreshReader();
        }else{
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void onDestroy() {
        // Releases the page view and dismisses every dialog that was created, so none outlives the
        // activity window.
        readView.release();
        if(confirmDialog != null) confirmDialog.dismiss();
        if(bookmarkDialog != null) bookmarkDialog.dismiss();
        if(downloadDialog != null) downloadDialog.dismiss();
        if(setDialog != null) setDialog.dismiss();
        super.onDestroy();
    }
    /**
     * Created on the main thread, so every message is processed there. Codes: 1 catalog, 2
     * download states ready, 3 chapter content, 4 single purchase, 5 batch purchase, 6 batch
     * finished. Any exception while handling is logged instead of thrown.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                // Codes 2 and 6 carry no server reply, so they are handled before JSON parsing.
                if (msg.what == 2) {
                    //下载状态加载完成
                    catalogAdapter.notifyDataSetChanged();
                    refreshDownloadDialog();
                    return;
                }
                if (msg.what == 6) {
                    //完成下载
                    if (msg.obj == downloadThread) onDownloadDone();
                    return;
                }
                // Every other code carries a map whose "result" entry is the raw reply string.
                Map obj = (Map) msg.obj;
                Map map = JSON.parseObject(obj.get("result").toString());
                // A failed chapter download ends the batch; for other codes nothing further
                // happens here.
                if (!MainService.instance.checkResponse(context, map)) { //如果请求不正常
                    if (msg.what == 3) onDownloadError();
                    return;
                }
                if (msg.what == 1) { //loadCatalog
                    //加载目录
                    List chapters = (List) map.get("json");
                    // Appended to the shared list that the catalog adapter and, after
                    // restoreReading, the page view also hold.
                    Reader.this.chapters.addAll(chapters);
                    chapterSizeText.setText("总共" + Reader.this.chapters.size() + "章");

                    catalogAdapter.notifyDataSetChanged();
                    // This refresh sets freeCount, so it must come before markPaidChapters.
                    refreshDownloadDialog();

                    // Paid flags are computed before the reader opens its first chapter.
                    markPaidChapters();
                    //恢复阅读位置
                    restoreReading();

                    loadingView.setVisibility(View.GONE);
                    loadDownloadStates();
                } else if (msg.what == 3) { //loadChapter
                    //加载一个章节
                    Map data = (Map) map.get("json");
                    saveChapter(data);
                } else if (msg.what == 4) {//buyChapter
                    //购买章节后
                    Map data = (Map) map.get("json");
                    addPaidChapter(data.get("chapterId").toString());
                    Find.refreshOnResume = true;
                } else if (msg.what == 5) { //buyChapters
                    // The server's coin change is added to the local balance. The charge is
                    // accepted only if it cancels the requested cost: asking 150 coins and
                    // receiving -150 gives 0. Only then is the range marked paid and downloaded.
                    int result = SpanUtils.toInt(((Map)map.get("json")).get("coin"));
                    int coin = SpanUtils.toInt(obj.get("coin"));
                    AppConfig.coin += result;
                    if( result + coin == 0 ){
                        AppUtils.showInfoToast(context,"支付完成,开始下载");
                        int start = SpanUtils.toInt(obj.get("start"));
                        int end = SpanUtils.toInt(obj.get("end"));
                        markChaptersPaid(start,end);
                        Find.refreshOnResume = true;
                        // buyButton was assigned when the row button was clicked.
                        startDownload(buyButton,start,end);
                    }else {
                        AppUtils.showInfoToast(context,"支付参数有误");
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(context,e);
            }
        }
    };

    /**
     * Tapping a catalog row jumps to that chapter, closes the drawer and hides the chrome.
     */
    @Override
    public void onDownloadClick(DownloadAdapter.DownloadViewHolder holder) {
        selectedChapter = holder.data;
        //在列表里查找位置
        int chapterIdx = CollectionUtils.indexOf(chapters, "id", selectedChapter.get("id").toString());
        // The position is looked up by id in chapters rather than taken from the row.
        readView.openChapter(this,chapterIdx);
        toggleCatalog();
        hideChrome();
    }

    @Override
    public void onCenterTap() {
        // Header visibility stands for the whole chrome, since hideChrome and showChrome change
        // header and footer together.
        if(headerBox.getVisibility() == View.VISIBLE){
            hideChrome();
        }else{
            showChrome();
        }
    }

    @Override
    public void onLeftTap() {
        hideChrome();
        // Volume up reaches this method through onKeyDown too, so key paging also hides the
        // chrome.
        readView.prevPage();
    }

    @Override
    public void onRightTap() {
        hideChrome();
        readView.nextPage();
    }

    @Override
    public void onPageDrawn(boolean visible) {
        // The buy box is shown when the page view reports false and hidden when it reports true.
        buyBox.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onChapterPaid(Map chapter) {
        //请求书币购买章节
        requestChapterPurchase(chapter);
    }

    @Override
    public void onChapterSaved(Map chapter) {
        // The chapter is found by id in the catalog list and flagged downloaded. The progress
        // label stays untouched until the panel has been refreshed once.
        Map findItem = (Map)CollectionUtils.findByKey(
                Reader.this.chapters,"id", chapter.get("id").toString());
        findItem.put("isDownload",true);

        if(downloadProgressText != null) {
            String chapterName = chapter.get("name").toString();
            downloadProgressText.setText("下载:" + chapterName);
        }
    }

    @Override
    public void onItemClick(BookmarkAdapter.BookmarkItem holder) {
        readView.openBookmark(this,holder.data);
    }

    @Override
    public void onDeleteClick(BookmarkAdapter.BookmarkItem holder) {
        // Bookmarks are matched by content text, the same key used to reject duplicates when
        // adding.
        int idx = CollectionUtils.indexOf(
                bookmarks,"content",holder.data.get("content").toString());
        if(idx > -1){
            bookmarks.remove(idx);
            bookmarkAdapter.notifyDataSetChanged();
            PreferenceStore.putObject("bookmarks" + book.get("id").toString(), bookmarks);
        }
    }

    /**
     * Seeds payParams with initial values and the user id, and builds the dialog at 90% by 80% of
     * the screen width. showPayDialog replaces most of these fields for each purchase.
     */
    private void initPayDialog(){
        payParams.put("type",2);
        payParams.put("times",1);
        payParams.put("money",10);
        payParams.put("userId", AppConfig.userId);
        payDialog = new PayDialog(this,(int) (AppUtils.screenWidth * 0.9),(int) (AppUtils.screenWidth * 0.8),payParams,this);
    }

    private void showPayDialog(String productId,String bookId, String chapterId,
                               String remark,int money,double price,boolean isDown,int start,int end){
        payParams.put("title1","购买" + money + "书币");
        payParams.put("name","购买书币");
        payParams.put("detail","购买书币详情:" + money);
        // money receives the discounted price from setupDownloadButton, while times holds the coin
        // count that onSuccess compares with the dialog's result.
        payParams.put("money",price);
        payParams.put("price",0.01);
        payParams.put("times",money);

        payParams.put("productId",productId);
        payParams.put("bookId",bookId);
        payParams.put("chapterId",chapterId);
        payParams.put("remark",remark);
        payParams.put("btnText","确认购买");

        // isDown, start and end tell onSuccess which range to mark paid and download.
        payParams.put("isDown",isDown);
        payParams.put("start",start);
        payParams.put("end",end);

        // Called only after every field is set, so the dialog shows the current purchase.
        payDialog.bindData();
        payDialog.getWindow().setBackgroundDrawableResource(R.drawable.coin_pay_bg);
        payDialog.show();
    }

    @Override
    public void onSuccess(Map params) {
        // Handles a completed payment from the dialog.
        payDialog.hide();

        boolean isDown = Boolean.parseBoolean(payParams.get("isDown").toString());
        if(isDown){
            // The coin count in params must equal the requested times; only then are chapters
            // start..end marked paid and downloaded through buyButton.
            if(SpanUtils.isEqual(params.get("times"),payParams.get("times"))){
                AppUtils.showInfoToast(context,"支付完成,开始下载");
                int start = SpanUtils.toInt(payParams.get("start"));
                int end = SpanUtils.toInt(payParams.get("end"));
                markChaptersPaid(start,end);
                startDownload(buyButton,start,end);
            }else{
                AppUtils.showInfoToast(context,"支付参数有误");
            }
        }
        // The panel is rebuilt whether or not a download started, so the new payment state shows
        // right away.
        refreshReader();
    }

    @Override
    public void onFailure(Map error) {
    }
}
