/*
 * Shows one book's details from the static bookInfo map and lets the user share it, add it to or
 * remove it from the bookshelf, or open it in the reader. onCreate binds the map into the views,
 * registers this activity as Bookshelf's static listener and passes the book to History. A shelf
 * click only asks Bookshelf.instance to add or delete the book. The button changes once Bookshelf
 * calls onBookAdded or onBookDeleted, which rerun bindData.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.UMShareAPI;
import com.bradeno.android.R;
import com.bradeno.android.util.ShareManager;

import java.util.Map;

import me.sydezo.android.xbase.activity.MyActivity;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.SpanUtils;

public class BookDetail extends MyActivity implements View.OnClickListener, Bookshelf.BookshelfListener {

    /**
     * Set by the caller before the activity starts, as BookList.onBookClick does; onCreate reads
     * it at once, and bindData calls toString on its name, typeName and id entries.
     */
    public static Map bookInfo;
    private boolean notInShelf;
    private Context context;
    private ImageView backIcon;
    private ImageView shareIcon;
    private ImageView coverImage;
    private TextView nameView;
    private TextView authorView;
    private TextView typeView;
    private TextView wordCountView;
    private TextView chapterCountView;
    private TextView updateWordView;
    private TextView readCountView;
    private TextView introView;
    private Button shelfButton;
    private Button readButton;


    //---------------------------------------------------------- 创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.tintStatusBar(this);
        setContentView(R.layout.book_detail);
        context = this;

        initViews();
        bindData();
        bindListeners();
        // Runs on every creation, so each opening of a detail screen passes the book to History
        // again.
        History.addHistory(context, bookInfo);
    }

    private void initViews() {
        backIcon = (ImageView) findViewById(R.id.backIcon);
        shareIcon = (ImageView) findViewById(R.id.share);
        coverImage = (ImageView) findViewById(R.id.cover);
        nameView = (TextView) findViewById(R.id.name);
        authorView = (TextView) findViewById(R.id.author);
        typeView = (TextView) findViewById(R.id.type);
        wordCountView = (TextView) findViewById(R.id.wordCount);
        chapterCountView = (TextView) findViewById(R.id.chapterCount);
        updateWordView = (TextView) findViewById(R.id.updateWord);
        readCountView = (TextView) findViewById(R.id.readCount);
        introView = (TextView) findViewById(R.id.intro);
        shelfButton = (Button) findViewById(R.id.btnShelf);
        readButton = (Button) findViewById(R.id.btnReader);
    }

    private void bindData() {
        // The placeholder stays when coverSmall is empty, since BitmapLoader is only called for a
        // non-empty value.
        coverImage.setImageResource(R.drawable.no_cover);
        if (!SpanUtils.isEmpty(bookInfo.get("coverSmall"))) {
            BitmapLoader.display(coverImage, bookInfo.get("coverSmall").toString());
        }
        nameView.setText(bookInfo.get("name").toString());
        authorView.setText(SpanUtils.toText(bookInfo.get("author"), "未知"));
        if (!SpanUtils.isEmpty(bookInfo.get("wordCount"))) {
            int wordCount = SpanUtils.toInt(bookInfo.get("wordCount"));
            // Zero or less reads as unknown, and 10000 and above is shown in units of ten thousand
            // by integer division; anything else is shown as is. For example, 123456 gives 12万字
            // and 9999 gives 9999字.
            String wordCountStr = wordCount <= 0 ? "未知字数" : (wordCount >= 10000 ? (wordCount / 10000) + "万字" : wordCount + "字");
            wordCountView.setText(wordCountStr);
        } else {
            wordCountView.setText("未知字数");
        }
        // typeName is required; the two sub-type names are appended only when present, giving for
        // example "A | B | C" or just "A".
        String type = bookInfo.get("typeName").toString();
        if (!SpanUtils.isEmpty(bookInfo.get("type1Name"))) {
            type += " | " + bookInfo.get("type1Name").toString();
        }
        if (!SpanUtils.isEmpty(bookInfo.get("type2Name"))) {
            type += " | " + bookInfo.get("type2Name").toString();
        }
        typeView.setText(type);
        chapterCountView.setText(SpanUtils.toText(bookInfo.get("chapterCount"), "999"));
        updateWordView.setText(SpanUtils.toText(bookInfo.get("updateWord"), "999"));
        readCountView.setText(SpanUtils.toText(bookInfo.get("readCount"), "999"));
        // introLong is preferred; passing null as the default lets the code detect its absence and
        // fall back to introShort, then to the fixed text.
        String intro = SpanUtils.toText(bookInfo.get("introLong"), null);
        if (intro == null) {
            intro = SpanUtils.toText(bookInfo.get("introShort"), "暂无介绍");
        }
        introView.setText(intro);

        // notInShelf is true when findBook finds nothing. The button then offers adding (blue), and a
        // click adds; otherwise it offers removing (red).
        notInShelf = Bookshelf.instance.findBook(bookInfo.get("id").toString()) == null;
        shelfButton.setText(notInShelf ? "+  加入书架" : "-  移除书架");
        shelfButton.setBackgroundResource(notInShelf ?
                R.drawable.btn_corners_blue_selector : R.drawable.btn_corners_red_selector);
    }

    private void bindListeners() {
        backIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        shelfButton.setOnClickListener(this);
        readButton.setOnClickListener(this);
        // Bookshelf holds a single static listener; this activity takes the slot, and onDestroy
        // sets it back to null.
        Bookshelf.listener = this;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                this.finish();
                break;
            case R.id.share:
                ShareManager.showShareBoard(this);
                break;
            case R.id.btnShelf:
                // notInShelf holds the state from the last bindData, so the click acts on what the
                // button currently shows.
                if (notInShelf) {
                    Bookshelf.instance.addBook(bookInfo);
                } else {
                    Bookshelf.instance.deleteBook(bookInfo.get("id").toString());
                }
                break;
            case R.id.btnReader:
                // Reader, like this activity, receives its book through a static field that is set
                // before the Intent is sent.
                Reader.book = bookInfo;
                startActivity(new Intent(this, Reader.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to the share SDK so share flows started from ShareManager's
        // share board can deliver their result.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBookAdded() {
        // Rebinding recomputes notInShelf and the button state.
        bindData();
        AppUtils.showInfoToast(context, "已加入");
    }

    @Override
    public void onBookDeleted() {
        bindData();
        AppUtils.showInfoToast(context, "已移除");
    }


    @Override
    protected void onDestroy() {
        Bookshelf.listener = null;
        super.onDestroy();
    }


}
