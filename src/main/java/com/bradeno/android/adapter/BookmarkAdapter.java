/*
 * Shows saved bookmarks as rows, each with the bookmarked text on one line, its creation date
 * below, and a delete control made of an icon and a word at the right edge. Rows are built in code
 * once, kept in a BookmarkItem holder set as the view's tag, and rebound to the current Map item
 * on every call. The text color comes from outside through setTextColor and is applied on each
 * bind. Taps on the row go to onItemClick, and taps on either delete control go to onDeleteClick,
 * both with the holder.
 */
package com.bradeno.android.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradeno.android.R;

import java.util.Date;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.adapter.ItemListAdapter;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.http.DateUtil;

public class BookmarkAdapter extends ItemListAdapter{

	private Context context;
	/**
	 * Starts at 0, which Android reads as fully transparent, so callers set it before rows bind;
	 * the setter does not notify, so a change reaches shown rows only when they are bound again.
	 */
	private int textColor;
	private BookmarkListener listener;
	
	public interface BookmarkListener{
		void onItemClick(BookmarkItem item);
		void onDeleteClick(BookmarkItem item);
	}
	
	/**
	 * data is replaced on every bind, so a listener should read it at callback time rather than
	 * keep it.
	 */
	public class BookmarkItem{
		public RelativeLayout root;
		public TextView content,date;
		public ImageView delete;
		public Map data;
	}
	
	public BookmarkAdapter(Context context, BookmarkListener listener,List items) {
		this.context=context;
		this.listener=listener;
		this.items=items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public List getItems(){
		return items;
	}

	@Override
	public void setItems(List items){
		this.items=items;
		notifyDataSetChanged();
	}
	
	public int getTextColor(){
		return textColor;
	}
	
	public void setTextColor(int color){
		this.textColor=color;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BookmarkItem bookmark;
		try{
			if(convertView!=null)
				bookmark=(BookmarkItem)convertView.getTag();
			else
				bookmark=new BookmarkItem();
			
			// Only a holder with no root is built; a recycled view's holder already has every
			// view.
			if(bookmark.root==null){
				bookmark.root=new RelativeLayout(context);
				bookmark.root.setId(AppUtils.nextId());
				AbsListView.LayoutParams abParams=new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				bookmark.root.setLayoutParams(abParams);
				int margin=AppUtils.dpToPx(5);
				bookmark.root.setPadding(0,margin,0,margin);
				
				bookmark.content=new TextView(context);
				bookmark.content.setId(AppUtils.nextId());
				RelativeLayout.LayoutParams tvParams=new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT
						,RelativeLayout.LayoutParams.WRAP_CONTENT);
				bookmark.content.setLayoutParams(tvParams);
				bookmark.content.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
				bookmark.content.setMaxLines(1);
				bookmark.content.setGravity(Gravity.TOP);
				bookmark.root.addView(bookmark.content);
				
				bookmark.delete=new ImageView(context);
				bookmark.delete.setId(AppUtils.nextId());
				int size=AppUtils.dpToPx(14);
				RelativeLayout.LayoutParams rlParams=new RelativeLayout.LayoutParams(size,size);
				rlParams.topMargin=AppUtils.dpToPx(2);
				// The icon is pinned to the right edge, and the word and then the text are chained
				// to its left.
				rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				bookmark.delete.setLayoutParams(rlParams);
				bookmark.delete.setImageResource(R.drawable.close_gray);
				bookmark.root.addView(bookmark.delete);

				// The dot's word; a tap on it is a tap on the dot. The text stops before it.
				TextView deleteWord=new TextView(context);
				deleteWord.setId(AppUtils.nextId());
				deleteWord.setText("删除");
				deleteWord.setTextColor(ContextCompat.getColor(context,R.color.red));
				rlParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlParams.addRule(RelativeLayout.LEFT_OF,bookmark.delete.getId());
				rlParams.rightMargin=AppUtils.dpToPx(4);
				deleteWord.setLayoutParams(rlParams);
				deleteWord.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
				// performClick runs whatever listener delete holds, and that listener is set on
				// every bind, so the word reports the holder's current item.
				deleteWord.setOnClickListener(v -> bookmark.delete.performClick());
				bookmark.root.addView(deleteWord);
				// Added only now because LEFT_OF needs deleteWord's id; the content view already
				// holds this same params object, so the rules still apply.
				tvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				tvParams.addRule(RelativeLayout.LEFT_OF,deleteWord.getId());
				
				bookmark.date=new TextView(context);
				bookmark.date.setId(AppUtils.nextId());
				tvParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT
						,RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvParams.topMargin=AppUtils.dpToPx(10);
				tvParams.addRule(RelativeLayout.BELOW,bookmark.content.getId());
				bookmark.date.setLayoutParams(tvParams);
				bookmark.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				bookmark.date.setMaxLines(1);
				bookmark.root.addView(bookmark.date);

				convertView=bookmark.root;
				convertView.setTag(bookmark);
			}
			// Data is bound on every call, new or recycled, so the holder describes this position.
			bookmark.data=(Map)items.get(position);
			// strip full-width spaces from the bookmarked text
			bookmark.content.setText(bookmark.data.get("content").toString().replace("\u3000",""));
			bookmark.content.setTextColor(textColor);
			// createDate is taken as milliseconds since the epoch, the unit java.util.Date
			// expects, before DateUtil formats it.
			bookmark.date.setText(DateUtil.formatDate(new Date(SpanUtils.parseLong(bookmark.data.get("createDate")))));
			bookmark.date.setTextColor(textColor);
			// Both listeners are replaced on every bind and capture the holder, not the position.
			bookmark.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onItemClick(bookmark);
				}
			});
			bookmark.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onDeleteClick(bookmark);
				}
			});
		}catch (Exception e){
			ErrorLogger.logException(context,e);
		}
		return convertView;
	}

}
