/*
 * Displays one chapter of a book as paged text: each chapter body is read from its own local file,
 * split into pages of lines sized from the screen and the stored text size, and drawn with a title
 * and a footer showing battery, progress and clock. setBook and setChapters must be called before
 * load, which openChapter and openBookmark both use. load resets the position and then turns to
 * the first page or restores a bookmark. If the chapter file is absent, load starts a background
 * request instead; the reply reaches onChapterFetched through loadHandler, which replays the
 * pending turn chosen by loadMode. nextPage and prevPage move pageIdx and chapterIdx together and
 * prefetch neighbouring chapters when online. Each draw saves a bookmark and reports to the
 * listener, which also receives taps classified by screen region.
 */
package com.bradeno.android.widget.read;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.application.BaseApplication;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.DeviceInfo;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.JsonStore;
import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.android.xbase.util.StorageUtils;
import me.sydezo.http.DateUtil;
import me.sydezo.http.RandomUtils;

/**
 * 阅读视图
 *
 * <P>需要调用openChapter(item)方法打开阅读页面
 * <P>调用前必须调用setBook(Map)方法设置阅读的书籍
 * <P>调用前必须调用setChapters(List)方法设置章节集合
 */
public class ReadView extends View {

	//>>>>>> 私有属性
	private BatteryReceiver batteryReceiver;
	/**
	 * Non-null once the battery receiver has been registered; load uses it to tell that
	 * registration already happened, so later loads do not register again.
	 */
	private IntentFilter intentFilter;
	
	//当前画布
	private Canvas canvas;

	//电池高度
	private int batteryHeight;

	//标题文字尺寸
	private int titleSize;
	//标题文字颜色
	private int titleColor;
	//段落文字尺寸
	private int textSize;
	//段落文字颜色
	private int textColor;
	//段落间距
	private int paragraphSpacing;
	//左边距
	private float marginLeft;

	//绘制的Y轴位置
	private float drawY;

	//标题名称
	private String title = "";
	//段落缩进字符
	private String indent = "　　";

	//加载模式
	private int loadMode = 2;//1:上一页;2:下一页;3:书签

	/**
	 * Passed as the progress of the footer battery bar; load and BatteryReceiver set it to 100
	 * minus the reported battery level, so a level of 70 gives 30.
	 */
	int battery = 40;

	/**
	 * Construct a ReadView instance.
	 */
	public ReadView(Context context) {
		super(context);
	}
	public ReadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ReadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The fields below hold the reading position: chapterIdx indexes chapters, chapter is that
	 * entry, pages is its paginated text as a list of line lists, and pageIdx indexes pages.
	 */
	private Map book;
	private String bookId;
	private List chapters;
	private int chapterIdx;
	private Map chapter;
	private List pages;
	/**
	 * Before the first turn of a load this is -1, so the increment in nextPage lands on page 0.
	 */
	private int pageIdx;

	public Map getBook() {
		return book;
	}

	public void setBook(Map item) {
		book = item;
		// The item must hold an id; it keys the bookmark preference saved on each draw.
		bookId = item.get("id").toString();
	}

	public List getChapters() {
		return chapters;
	}

	public void setChapters(List list) {
		chapters = list;
	}

	public int getChapterIdx() {
		return chapterIdx;
	}

	public Map getChapter() {
		return chapter;
	}

	//监听器
	private OnReadViewListener listener;
	public OnReadViewListener getOnReadViewListener() {
		return listener;
	}

	public void setOnReadViewListener(OnReadViewListener aOnReadViewListener) {
		listener = aOnReadViewListener;
	}

	/**
	 * 阅读监听
	 */
	public interface OnReadViewListener {
		//屏幕左部点击时触发
		public void onLeftTap();
		//屏幕中部点击时触发
		public void onCenterTap();
		//屏幕右部点击时触发
		public void onRightTap();
		//页面绘制结束时触发
		public void onPageDrawn(boolean isSafeDraw);
		//支付章节时触发
		public void onChapterPaid(Map item);
		//保存章节时触发
		public void onChapterSaved(Map item);
	}

	/**
	 * 增加内容尺寸
	 */
	public int increaseTextSize() {
		// Example: from 120 the step gives 125, which is kept, stored and repaginated; from 125 it
		// gives 130, which is clamped back to 125 without calling setTextSize, so nothing is
		// repaginated.
		textSize += 5;
		
		if(textSize > 125) {
			textSize = 125;
		} else {
			setTextSize(textSize);
		}
		
		return textSize;
	}

	/**
	 * 降低内容尺寸
	 */
	public int decreaseTextSize() {
		// From 30 the step gives 25, which is stored and repaginated; from 25 it would give 20,
		// which is clamped to 25 with no repagination.
		textSize -= 5;
		if(textSize < 25) {
			textSize = 25;
		} else {
			setTextSize(textSize);
		}
		
		return textSize;
	}

	/**
	 * 设置内容文字尺寸
	 * 同时重新分页并定位到原来的阅读位置
	 */
	public void setTextSize(int textSize) {
	    this.textSize = textSize;

	    // Stored before the early return, so the size persists even when no chapters are set or
	    // no page is laid out yet; the chapter is paginated at this size when it arrives.
	    PreferenceStore.putInt("readContentSize", textSize);

	    // Nothing to repaginate before a chapter has pages; chapter must be set whenever pages is
	    // non-null.
	    if(chapters == null || chapters.size() == 0 || pages == null) {
            return;
        }

        String chapterId = chapter.get("id").toString();

        // The character offset of the current page's first character is looked up again in the new
        // pages, so the reader stays on the page that now holds that character.
        int keyIdx = countCharsBefore(pages, pageIdx);

        pages = loadChapterPages(chapterId);

        pageIdx = findPageIndex(pages, keyIdx);

        postInvalidate();
	}

	/**
	 * 获取内容文字尺寸
	 */
	public int getTextSize() {
	    // Falls back to 16 dp in pixels when no size has been stored.
	    return PreferenceStore.getInt("readContentSize", AppUtils.dpToPx(16.0F));
	}

	/**
	 * 设置内容文字颜色
	 */
	public void setTextColor(int aColor) {
		textColor = aColor;
		titleColor = aColor;
		
		//更新View
		postInvalidate();
	}

	/**
	 * 设置电池用量
	 */
	public void setBattery(int aIdle) {
		battery = aIdle;
		
		//更新View
		postInvalidate();
	}

	//计算当前pageIdx之前的字符数
	private int countCharsBefore(List pages, int pageIdx) {
	    // Sums the lengths of all lines on pages before pageIdx and adds one, giving the 1-based
	    // position of the current page's first character; two earlier pages of 30 characters with
	    // pageIdx 2 give 61, and pageIdx 0 gives 1. The sum does not depend on line width, because
	    // paginate drops each newline and adds one indent per paragraph whatever the size.
	    List<String> lines;
	    int total = 0;
	    for(int i = 0; i < pageIdx; i++) {
	        lines = (List<String>) pages.get(i);
	        for(int ii = 0; ii < lines.size(); ii++) {
	            total += lines.get(ii).toString().length();
            }
        }
        return ++total;
    }
	//根据字符位置获取所在的页码
	private int findPageIndex(List pages, int keyIdx) {
	    // Returns the first page whose running character total reaches keyIdx: with pages of 30
	    // characters and keyIdx 61, the totals reach 30 and 60 on pages 0 and 1, and the first
	    // line of page 2 passes 61, so 2 is returned. An offset past the end returns 0.
	    List<String> lines;
	    int total = 0;
	    for(int i = 0; i < pages.size(); i++) {
	        lines = (List<String>) pages.get(i);
	        for(int j = 0; j < lines.size(); j++) {
	            total += lines.get(j).toString().length();
	            if(total >= keyIdx) {
	                return i;
                }
            }
        }
        return 0;
    }
    //获取当前的阅读标签
    public Map getBookmark() {
	    // Needs pages and pageIdx to point at an existing page, since the first line of that page
	    // is stored as the preview content.
	    Map bookmark = new HashMap();

        //计算当前页之前的字符数
        int keyIdx = countCharsBefore(pages, pageIdx);
        List lines = (List) pages.get(pageIdx);
        String content = lines.get(0).toString();

        bookmark.put("keyIdx", keyIdx);
        bookmark.put("chapterIdx", chapterIdx);
        bookmark.put("bookId", bookId);
        bookmark.put("title", title);
        bookmark.put("content", content);
        // Stored as milliseconds since the epoch.
        bookmark.put("createDate", new Date().getTime());

        return bookmark;
    }

	/**
	 * 系统调用绘画方法
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//记录当前画布
		this.canvas = canvas;
		// drawPage draws on the canvas saved above, so it is only meaningful while called from
		// onDraw; with no pages only the background is drawn.
		if(pages != null && pages.size() > 0) {
			//绘制当前行书籍内容
			drawPage();
		}
	}

	/**
	 * 绘制当前页
	 */
	public void drawPage() {
		// A text color of 0 means no theme has been chosen yet, so the yellow background and
		// matching font color become the defaults; setTextColor with 0 brings them back on the
		// next draw.
		if(textColor == 0) {
			setBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.read_yellow));
			textColor = ContextCompat.getColor(BaseApplication.instance, R.color.read_font_yellow);
			titleColor = textColor;
		}

        //准备标题画笔
        drawY = titleSize * 2;
        // The title baseline sits two title sizes from the top; this paint is reused for the
        // footer text and the battery bitmap.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(titleColor);
        paint.setTextSize(titleSize);
        paint.setStyle(Paint.Style.FILL);

        //绘制标题正文
        canvas.drawText(title, marginLeft, drawY, paint);
		
		// With titleSize 42 and textSize 48, the title baseline is 84 and the first content
		// baseline 174.
		drawY += titleSize + textSize;

		Paint contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		contentPaint.setColor(textColor);
		contentPaint.setTextSize(textSize);
		contentPaint.setStyle(Paint.Style.FILL);
		
		//是否绘制完整页面
		boolean isSafeDraw = AppConfig.vipLevel > 1 || SpanUtils.isEqual(chapter.get("isPay"), (Object) "true");
		//如果不能绘制完整页面且积分够去抵扣，则抵扣积分
		if(!isSafeDraw && AppConfig.coin >= 5) {
			// A chapter neither covered by a VIP level above 1 nor marked paid is paid from coins
			// when at least 5 are held: 5 are deducted, the chapter map is marked paid so later
			// draws skip this, and the listener is told; 12 coins become 7.
			AppConfig.coin -= 5;

			chapter.put("isPay", "true");

			//当前单章付费
			listener.onChapterPaid(chapter);
			isSafeDraw = true;
		}

		// Each line after the first that starts with the indent begins a paragraph and gets one
		// extra paragraphSpacing above it; every line then advances textSize plus
		// paragraphSpacing. When the page is not paid for, drawing stops after the line whose
		// advance reaches a third of the screen height.
		if(pages.size() > pageIdx) {
            List<String> lines = (List<String>) pages.get(pageIdx);
            String line;
            for(int s = 0; s < lines.size(); s++) {
                line = lines.get(s).toString();
                boolean indent = s > 0 && line.startsWith(this.indent);
                drawY += indent ? paragraphSpacing : 0;
                canvas.drawText(line, marginLeft, drawY, contentPaint);
                drawY += textSize + paragraphSpacing;
                //如果不能完整绘制，则只绘制屏幕上方三分之一
                if(!isSafeDraw && drawY >= AppUtils.screenHeight / 3) {
                    break;
                }
            }
        }
		//绘制底部页脚
		float footerY = AppUtils.screenHeight - titleSize;//底部线
		// The footer baseline is one title size above the screen bottom; the battery bitmap is
		// placed 11 dp above that baseline at the left margin.
		Bitmap batteryBitmap = createBatteryBitmap();
		canvas.drawBitmap(batteryBitmap, marginLeft, footerY - AppUtils.dpToPx(11.0F), paint);
		
		//绘制中间进度
		String percent = String.valueOf(RandomUtils.roundWithMode((double)(chapterIdx + 1) / (double)chapters.size() * 100, 2, 2));
		// Progress is the share of chapters up to and including the current one: chapterIdx 4 of
		// 10 chapters gives 50 before rounding, drawn centered as a percentage.
		percent += "%";
		int percentWidth = (int) paint.measureText(percent);//进度宽度
		float centerX = (AppUtils.screenWidth - percentWidth) * 0.5f;
		canvas.drawText(percent, centerX, footerY, paint);
		
		//绘制右边时间
		String timeString = DateUtil.format(new Date(), "HH:mm");
		int timeWidth = (int)paint.measureText(timeString);
		// The time is right-aligned with the same margin as the left side and redrawn each minute
		// through the time tick in BatteryReceiver.
		float timeX = AppUtils.screenWidth - timeWidth - marginLeft;
		canvas.drawText(timeString, timeX, footerY, paint);

		// Each draw stores this bookmark under the book's id, so the last drawn page becomes the
		// saved reading position.
		Map bookmark = getBookmark();

		//保存阅读标签
		PreferenceStore.putObject("bookmark" + bookId, bookmark);

		//通知页面已绘制
		listener.onPageDrawn(isSafeDraw);
	}

	/**
	 * 创建电池位图
	 */
	public Bitmap createBatteryBitmap() {
	    // Renders the battery layout off-screen on every call; the inflated root must be a
	    // ProgressBar, and activity comes from load, so this works only after a load.
	    LayoutInflater inflater = LayoutInflater.from(activity);
		View batteryLayout = inflater.inflate(R.layout.battery_progress, null);

        ProgressBar batteryProgress = (ProgressBar) batteryLayout;
        Drawable progressDrawable;
        progressDrawable = ContextCompat.getDrawable(activity, R.drawable.battery_sun_bg);

        batteryProgress.setProgressDrawable(progressDrawable);
        batteryProgress.setProgress(battery);

		//强制绘制缓存
        batteryLayout.setDrawingCacheEnabled(true);

        // Fixed 26 by 14 dp; measure and layout must both run before building the drawing cache,
        // or the view has no size to render.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(26.0F), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(14.0F), View.MeasureSpec.EXACTLY);

        batteryLayout.measure(widthSpec, heightSpec);

		batteryHeight = batteryLayout.getMeasuredHeight();

		//此处必须给出实体宽高
		batteryLayout.layout(0, 0, batteryLayout.getMeasuredWidth(), batteryHeight);
		batteryLayout.buildDrawingCache();

		// The cache is copied into a new bitmap, so the returned bitmap stays valid after the
		// cache is destroyed below.
		Bitmap bitmap = Bitmap.createBitmap(batteryLayout.getDrawingCache());

		batteryLayout.setDrawingCacheEnabled(false);
		batteryLayout.destroyDrawingCache();

		return bitmap;
	}

	/**
	 * 通过文章内容计算每个分页内容
	 */
	private List paginate(String content) {
		// Splits the chapter text into pages of line strings and, as a side effect, sets
		// paragraphSpacing and marginLeft for drawPage. Each character is taken as textSize wide:
		// on a 1080 screen with dpToPx(15) of 45 and textSize 48, a line holds 1035/48 = 21
		// characters, the text block is 1008 wide, marginLeft is 36 and paragraphSpacing is
		// (48/5)*2 = 18. The usable page height is the screen height less six title sizes.
		ArrayList result = new ArrayList();
		ArrayList<String> lines = new ArrayList<>();

		//按每个字符宽度等于字号计算每行字数
		int perLineWord = (AppUtils.screenWidth - AppUtils.dpToPx(15.0F)) / textSize;
		//屏幕可用高度
		int canUseHeight = AppUtils.screenHeight - (titleSize * 6);
		//内容行间距
		paragraphSpacing = (textSize / 5) * 2;
		
		//文章最大宽度 = 每行字数 * 字号
		int maxWidth = perLineWord * textSize;
		//左右边距 = (全部屏幕宽 - 内容最大宽) / 2
		marginLeft = (AppUtils.screenWidth - maxWidth) / 2.0f;

		// Windows line breaks become single newlines, and the whole text gets a leading indent so
		// the first paragraph matches the later ones.
		content = content.replaceAll("\r\n", "\n");//替换换行符准确
		content = indent + content;//每个段落开头空两个空格

		// Content without a paragraph break that fits on one line, indent included, becomes a
		// single one-line page.
		if(content.length() <= perLineWord && content.indexOf("\n") == -1) {
			lines.add(content);
			result.add(lines);
			return result;
		}
		
		String lineStr;
		int pageHeight = 0;
		int thisLineIndex;
		int thisLineLength;
		int thisCutIndex;
		// Each pass takes one line from the front of content: up to the next newline when that
		// falls within perLineWord characters, otherwise a cut of perLineWord characters or the
		// rest. A farther newline is reached by later cuts, so each newline is eventually consumed
		// by the first branch.
		while(content.length() > 0) {
			thisLineLength = content.length();
			//当前行换行符的位置
			thisLineIndex = content.indexOf("\n");
			// A newline at index 0 yields an empty line, so blank lines in the text stay blank. A
			// line ending a paragraph is charged textSize plus two spacings, matching the extra
			// gap drawPage leaves above the next indented line.
			if(thisLineIndex <= perLineWord && thisLineIndex != -1) {
				lineStr = content.substring(0, thisLineIndex);
				//i+1字符之后是下一行的首行，此处加首行缩进
				content = indent + content.substring(thisLineIndex + 1, thisLineLength);
				//进行行内容添加
				pageHeight = appendLine(canUseHeight, pageHeight, (textSize + (paragraphSpacing * 2)), result, lines, lineStr);
				continue;
			}
			//根据一行文字一行处理
			if(thisLineLength > perLineWord) {
				thisCutIndex = perLineWord;
			} else {
				thisCutIndex = thisLineLength;
			}

			lineStr = content.substring(0, thisCutIndex);
			content = content.substring(thisCutIndex, thisLineLength);
			pageHeight = appendLine(canUseHeight, pageHeight, (textSize + paragraphSpacing), result, lines, lineStr);
		}

		// The last, partly filled page is added here, because appendLine adds a page only when it
		// overflows.
		if(lines.size() > 0) {
			result.add(lines);
		}
		return result;
	}
	//添加一行
	private int appendLine(int maxHeight, int usedHeight, int thisLineHeight, ArrayList result, ArrayList<String> lines, String thisLineContent) {
		// Adds the line to the current page while the running height still fits maxHeight.
		// Otherwise it stores a copy of the current lines as a finished page, since lines is
		// cleared and reused, and starts a new page with this line. With maxHeight 1500, used 1480
		// and line height 66, the total of 1546 overflows; the new running height is textSize plus
		// paragraphSpacing, whatever the line's own height.
		int pageHeight = usedHeight + thisLineHeight;
		//如果最大高度小于累计高度
		if (pageHeight > maxHeight) {
			ArrayList<String> currentLines = new ArrayList<>();
			currentLines.addAll(lines);

			//将当前集合添加到pages里面
			result.add(currentLines);

			//清空lines容器
			lines.clear();
			//添加第一行
			lines.add(thisLineContent);

			//重设行累计高度
			pageHeight = textSize + paragraphSpacing;
		} else {
		    lines.add(thisLineContent);
        }
		return pageHeight;
	}
	
	/**
	 * 打开指定序号的章节
	 */
	public void openChapter(Activity activity, int index) {
	    // Opens at the chapter's first page.
	    load(activity, index, null);
	}

	/**
	 * 打开指定章节和位置的阅读标签
	 */
	public void openBookmark(Activity activity, Map bookmark) {
        // The bookmark must hold chapterIdx and keyIdx, as produced by getBookmark.
        load(activity, SpanUtils.toInt(bookmark.get("chapterIdx")), bookmark);
    }

    private void load(Activity activity, int index, Map bookmark) {
        if(chapters == null || chapters.size() == 0) {
            return;
        }

        // Resets the position so that the first nextPage moves to chapter index and page 0;
        // chapterReady stays false until a turn succeeds, which tells onChapterFetched to replay
        // the pending turn.
        this.activity = activity;
        pages = null;
        pageIdx = -1;
        chapterIdx = index - 1;
        chapterReady = false;
        bookmarkParams = bookmark;

        // The title size defaults to 14 dp only on the first load; the text size is read again
        // from preferences on each load.
        titleSize = titleSize == 0 ? AppUtils.dpToPx(14.0F) : titleSize;
        textSize = getTextSize();

        //正序，loadMode=2；倒序，loadMode=1
        //标签跳转，loadMode=3
        loadMode = bookmark == null ? 2 : 3;

        // Registering for ACTION_BATTERY_CHANGED returns the current sticky battery intent, whose
        // level seeds battery before any broadcast arrives.
        if(intentFilter == null) {
            batteryReceiver = new BatteryReceiver();
            intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            //尝试获取电池
            Intent intent = activity.registerReceiver(batteryReceiver, intentFilter);
            int level = intent.getIntExtra("level", 0);

            battery = 100 - level;
        }

        //是否已预加载章节
        if(ensureChapterLoaded(index)) {
            if(loadMode == 3) {
                restoreBookmark();
            } else {
                nextPage();
            }

            chapterReady = true;
        }
    }
    //保存对象
    private boolean chapterReady;
    /**
     * Set by load; used for inflating, network checks, requests and receiver registration.
     */
    private Activity activity;
    /**
     * Bookmark passed to openBookmark, read again by restoreBookmark when the chapter arrives
     * later.
     */
    private Map bookmarkParams;
    //恢复阅读标签
    public void restoreBookmark() {
        // Turns to the page holding the bookmarked character offset; pageIdx is set one before it
        // because nextPage increments it. The bookmarked chapter's file must already exist.
        chapterIdx = SpanUtils.toInt(bookmarkParams.get("chapterIdx"));
        chapter = (Map) chapters.get(chapterIdx);
        title = chapter.get("name").toString();

        pages = loadChapterPages(chapter.get("id").toString());

        int keyIdx = SpanUtils.toInt(bookmarkParams.get("keyIdx"));

        pageIdx = findPageIndex(pages, keyIdx) - 1;

        nextPage();
    }
    //获取章节文件路径
    public String getChapterFilePath(String chapterId) {
        // Chapter files are named by id alone inside the chapter directory.
        return StorageUtils.getDirectory(AppConfig.chapterDirName) + chapterId;
    }
    //指定的章节缓存是否已加载
    public boolean isChapterCached(String chapterId) {
        return JsonStore.fileExists(getChapterFilePath(chapterId));
    }

    //监听请求章节
    public void onChapterFetched(Map json) {
        // Runs on the view's thread through loadHandler. The content is stored even for prefetched
        // chapters; the pending turn replays only while chapterReady is false, and chapterReady
        // becomes true only if that turn produced pages.
        String chapterId = json.get("id").toString();
        String content = SpanUtils.toText(json.get("content"), "");

        content = content.replaceAll("\r\n", "\n");
        //执行JsonStore保存文件
        JsonStore.writeString(getChapterFilePath(chapterId), content);
        //如果正文尚未加载，则按加载模式翻页
        if(!chapterReady) {
            switch (loadMode) {
                case 1:
                    prevPage();
                    break;
                case 2:
                    nextPage();
                    break;
                case 3:
                    restoreBookmark();
                    break;
            }

            chapterReady = pages != null;
        }

        listener.onChapterSaved(json);
    }

    /**
     * Returns null when the chapter file cannot be read, which callers treat as not yet
     * downloaded.
     */
    public List loadChapterPages(String chapterId) {
        String content = JsonStore.readString(getChapterFilePath(chapterId));

        return content == null ? null : paginate(content);
    }

    /**
     * 下一页
     */
    public void nextPage() {
        if(chapters == null || chapters.size() == 0) {
            return;
        }
        // Records the direction, so a chapter fetched later resumes a forward turn.
        loadMode = 2;

        //如果是最后一章并且是最后一页
        if(pages != null && chapters != null && pageIdx + 1 >= pages.size() && chapterIdx + 1 >= chapters.size()) {
            AppUtils.showInfoToast(BaseApplication.instance, "没有下一页了");
            return;
        }
        //如果pages为空或者pageIdx已经到最大pages长度
        if(pages == null || pageIdx + 1 >= pages.size()) {
            //章节序号加1
            chapterIdx++;
            //修改目标章节
            chapter = (Map) chapters.get(chapterIdx);
            List newPages = loadChapterPages(chapter.get("id").toString());
            // When no pages come back, the chapter is requested and chapterIdx and chapter are
            // restored, so the turn can run again after onChapterFetched.
            if(newPages == null) {
                chapterReady = false;
                ensureChapterLoaded(chapterIdx);
                chapterIdx--;
                // While opening no chapter was showing yet, so chapter becomes null.
                chapter = pages == null ? null : (Map) chapters.get(chapterIdx);
                return;
            }

            pages = newPages;

            //拼凑标题
            title = chapter.get("name").toString();
            //重设页码
            pageIdx = -1;
        }

        //翻到下一页
        pageIdx++;

        //重新绘制
        postInvalidate();
        //监听网络状态——如果连接了网络才预加载下一章
        boolean connected = DeviceInfo.isNetworkConnected(activity);
        //提前预加载下一章节
        if(connected) {
            // Prefetching is skipped offline; the previous chapter is also prefetched while
            // chapterReady is false, as during the first turn of a load.
            ensureChapterLoaded(chapterIdx + 1);
        }
        //提前预加载上一章节
        if(!chapterReady && connected) {
            ensureChapterLoaded(chapterIdx - 1);
        }
    }

    /**
     * 上一页
     */
    public void prevPage() {
        if(chapters == null || chapters.size() == 0 || pages == null) {
            return;
        }
        // Records the backward direction, so a later fetch of the previous chapter replays
        // prevPage.
        loadMode = 1;

        //如果是第一章并且是第一页
        if(pages != null && chapters != null && pageIdx == 0 && chapterIdx == 0) {
            AppUtils.showInfoToast(BaseApplication.instance, "没有上一页了");
            return;
        }
        //如果pageIdx已经到最初pages长度
        if(pageIdx == 0) {
            //章节序号减1
            chapterIdx--;

            //修改目标章节
            chapter = (Map) chapters.get(chapterIdx);

            // Entering the previous chapter starts at its last page: pageIdx is set to the page
            // count and the decrement below lands one lower, so 12 pages give page 11.
            List newPages = loadChapterPages(chapter.get("id").toString());
            // If the previous chapter is not stored, it is requested and chapterIdx and chapter
            // are restored, leaving the current page shown until the reply replays prevPage.
            if(newPages == null) {
                chapterReady = false;
                ensureChapterLoaded(chapterIdx);
                chapterIdx++;
                chapter = (Map) chapters.get(chapterIdx);
                return;
            }

            pages = newPages;

            //拼凑标题
            title = chapter.get("name").toString();
            //重设页码
            pageIdx = pages.size();
        }
        //翻到上一页
        pageIdx--;
        //重新绘制
        postInvalidate();
        //尝试预加载
        if(DeviceInfo.isNetworkConnected(activity)) {
            ensureChapterLoaded(chapterIdx - 1);
        }
    }
    //确保加载正确的章节，如果未加载，则发起网络请求
    private boolean ensureChapterLoaded(int chapterIdx) {
        // Out-of-range indexes, such as prefetching before the first or after the last chapter,
        // return false without a request.
        if(chapterIdx < 0 || chapterIdx >= chapters.size()) {
            return false;
        }

        Map chapter = (Map) chapters.get(chapterIdx);
        String chapterId = chapter.get("id").toString();

        // A stored file means the chapter can be opened now; otherwise a request is started and
        // false is returned, and the caller waits for onChapterFetched.
        if(isChapterCached(chapterId)) {
            return true;
        }

        // The blocking request runs on its own thread, and its raw reply is handed to loadHandler,
        // because view state must only be changed on the view's thread.
        new Thread() {
            @Override
            public void run() {
                JSONObject pojo = new JSONObject();
                pojo.put("id", chapterId);

                String result = ApiClient.request(activity, AppConfig.baseUrl + "/chapterService/loadChapter", pojo.toJSONString());

                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                Message message = loadHandler.obtainMessage(1, map);
                loadHandler.sendMessage(message);
            }
        }.start();

        return false;
    }
    /**
     * Created without a looper argument, so it binds to the thread that constructs the view and
     * runs handleMessage there. Replies that fail checkResponse are dropped; parse errors or a
     * missing result are logged rather than thrown.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Map map = (Map) msg.obj;
                Map resMap = JSON.parseObject(map.get("result").toString());

                if (!MainService.instance.checkResponse(activity, resMap)) {
                    return;
                }

                if(msg.what == 1) {
                    Map json = (Map) resMap.get("json");
                    onChapterFetched(json);
                }
            } catch(Exception e) {
                ErrorLogger.logException(activity, e);
            }
        }
    };
    //注销电池广播接收器
    public void release() {
        // Unregisters only when load has created the receiver.
        if(batteryReceiver != null) {
            activity.unregisterReceiver(batteryReceiver);
        }
    }

    //记录x/y坐标
    private int downX;
    private int downY;
    private int upX;
    private int upY;
    //按下时间
    private long downTime;

    //点击触发事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //判断动作
        switch (event.getAction()) {
            //按下，记录Down坐标
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                downTime = System.currentTimeMillis();
                break;
            //移动完毕，记录Up坐标
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel also records the up position but triggers no tap.
                upX = (int) event.getX();
                upY = (int) event.getY();
                //执行点击事件
                long timeSpan = System.currentTimeMillis() - downTime;

                //如果是抬起且点击时间没有超过阈值
                if(event.getAction() == MotionEvent.ACTION_UP && timeSpan < 1000) {
                    // The center region is the middle third both ways; any other tap is split at
                    // the vertical half. On a 1080 by 1920 screen, (500, 900) is a center tap,
                    // while (500, 200) counts as left because 500 is at most 540. Presses of 1000
                    // ms or longer are ignored.
                    int halfWidth = AppUtils.screenWidth / 2;
                    int thirdWidth = AppUtils.screenWidth / 3;
                    int thirdHeight = AppUtils.screenHeight / 3;

                    //如果是中间点击，触发界面显示/隐藏事件
                    if(upX > thirdWidth && upX < thirdWidth * 2 && upY > thirdHeight && upY < thirdHeight * 2) {
                        listener.onCenterTap();
                    }
                    //如果是左边
                    else if(upX <= halfWidth) {
                        listener.onLeftTap();
                    }
                    //如果是右边
                    else {
                        listener.onRightTap();
                    }
                }
                break;
        }
        // Consuming every event, ACTION_DOWN included, is what lets the view receive the matching
        // ACTION_UP.
        return true;
    }

    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before any page exists are ignored.
            if (pages == null) {
                return;
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra("level", 0);
                setBattery(100 - level);
            } else if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                // The time tick arrives once a minute and redraws the footer clock.
                postInvalidate();
            }
        }
    }
}
