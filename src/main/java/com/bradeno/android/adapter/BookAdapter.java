/*
 * Fills a list with one row per book, each row built in code: a cover image on the left, and to
 * its right a bold title, an author line with a small icon, and a two-line introduction. A row's
 * views are created once and kept in a BookItem holder stored as the row's tag, so a recycled row
 * skips construction and only has its cover, texts and click handler rebound. Each item is read as
 * a Map by key, and the keyword selected in SearchResult is colored red in the title and author. A
 * tap hands the holder, whose data points at the bound item, to the listener.
 */
package com.bradeno.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradeno.android.R;
import com.bradeno.android.activity.SearchResult;

import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.adapter.ItemListAdapter;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.SpanUtils;

public class BookAdapter extends ItemListAdapter{
	
	private Context context;
	private OnBookAdapterListener listener;
	
	/**
	 * Holds one row's views so getView can rebind them without lookups; data is reassigned on
	 * every bind and is what the click callback should read.
	 */
	public class BookItem{
		public RelativeLayout root;
		public ImageView cover;
		public TextView name;
		public RelativeLayout info;
		public ImageView authorIcon;
		public TextView author;
		public TextView intro;

		public Map data;
	}
	
	/**
	 * Receives the holder of the tapped row; read book.data for the item, since the holder's views
	 * are reused for other positions.
	 */
	public interface OnBookAdapterListener{
		void onBookClick(BookItem book);
	}
	
	public BookAdapter(Context context,OnBookAdapterListener listener,List items){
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
		// Makes the attached list ask for its rows again, so each visible row is rebound against
		// the new list.
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BookItem book;
		try{
			// Each element must be a Map; anything else throws here and ends in the catch below.
			final Map item=(Map)items.get(position);
			if(convertView!=null){
				// A recycled view must be one this adapter returned, because its tag is cast to
				// BookItem.
				book=(BookItem)convertView.getTag();
			}else
				book=new BookItem();

			// A fresh holder has no root, so the whole view tree is built once here; recycled rows
			// take the else branch and only rebind.
			if(book.root==null){
				book.data=item;
				book.root=new RelativeLayout(context);
				// Each child gets a generated id because the RelativeLayout rules below (RIGHT_OF,
				// BELOW) refer to siblings by id.
				book.root.setId(AppUtils.nextId());
				AbsListView.LayoutParams lyParams=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT
						, AbsListView.LayoutParams.WRAP_CONTENT);
				book.root.setLayoutParams(lyParams);
				int margin=AppUtils.dpToPx(10);
				book.root.setPadding(margin, margin, margin, margin);
				book.root.setBackgroundColor(Color.WHITE);

				// The cover keeps a 3:4 shape from a fifth of the screen width: on a 1080 px
				// screen coverWidth is 216 and the height is (int)(216*1.3333) = 287.
				int coverWidth=AppUtils.screenWidth/5;
				book.cover=new ImageView(context);
				book.cover.setId(AppUtils.nextId());
				RelativeLayout.LayoutParams ixParams=new RelativeLayout.LayoutParams(
						coverWidth,(int)(coverWidth*1.3333));
				ixParams.rightMargin=margin;
				book.cover.setLayoutParams(ixParams);
				book.cover.setScaleType(ScaleType.CENTER_CROP);
				book.root.addView(book.cover);

				book.name=new TextView(context);
				book.name.setId(AppUtils.nextId());
				RelativeLayout.LayoutParams tvParams=new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvParams.addRule(RelativeLayout.RIGHT_OF,book.cover.getId());
				book.name.setLayoutParams(tvParams);
				book.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
				book.name.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				book.name.setMaxLines(1);
				book.root.addView(book.name);

				// The author icon and name share this nested layout so both center vertically
				// against each other, below the title and right of the cover.
				book.info=new RelativeLayout(context);
				book.info.setId(AppUtils.nextId());
				tvParams=new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvParams.addRule(RelativeLayout.BELOW,book.name.getId());
				tvParams.addRule(RelativeLayout.RIGHT_OF,book.cover.getId());
				tvParams.topMargin=margin/2;
				book.info.setLayoutParams(tvParams);
				book.info.setGravity(Gravity.LEFT);
				book.root.addView(book.info);

				book.authorIcon=new ImageView(context);
				book.authorIcon.setId(AppUtils.nextId());
				int iconSize=AppUtils.dpToPx(13);
				ixParams=new RelativeLayout.LayoutParams(
						iconSize,iconSize);
				ixParams.addRule(RelativeLayout.CENTER_VERTICAL);
				book.authorIcon.setLayoutParams(ixParams);
				book.authorIcon.setScaleType(ScaleType.CENTER_CROP);
				book.authorIcon.setImageResource(R.drawable.user_gray);
				book.info.addView(book.authorIcon);

				book.author=new TextView(context);
				book.author.setId(AppUtils.nextId());
				tvParams=new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvParams.addRule(RelativeLayout.RIGHT_OF,book.authorIcon.getId());
				tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
				tvParams.leftMargin=margin/2;
				book.author.setLayoutParams(tvParams);
				book.author.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				book.author.setTextColor(android.support.v4.content.ContextCompat.getColor(context,R.color.black5));
				book.author.setGravity(Gravity.CENTER);
				book.info.addView(book.author);

				book.intro=new TextView(context);
				book.intro.setId(AppUtils.nextId());
				book.intro.setTextColor(Color.GRAY);
				tvParams=new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvParams.addRule(RelativeLayout.BELOW,book.info.getId());
				tvParams.addRule(RelativeLayout.RIGHT_OF,book.cover.getId());
				tvParams.topMargin=AppUtils.dpToPx(12);
				book.intro.setLayoutParams(tvParams);
				book.intro.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				book.intro.setMaxLines(2);
				book.intro.setEllipsize(TextUtils.TruncateAt.END);
				book.root.addView(book.intro);

				// convertView changes only on first build; the tag lets the next reuse of this
				// view find the holder.
				convertView=book.root;
				convertView.setTag(book);
			}else book.data=item;
			// The placeholder goes in first so a recycled row stops showing the previous book's
			// cover; an empty coverSmall switches to the no-cover image and loads nothing.
			book.cover.setImageResource(R.drawable.loading);
			if(SpanUtils.isEmpty(item.get("coverSmall"))){
				book.cover.setImageResource(R.drawable.no_cover);
			}else
				BitmapLoader.display(book.cover,item.get("coverSmall").toString());
			// highlight the search keyword in red
			String key=SearchResult.selectedKeyword,
					name=SpanUtils.toText(item.get("name"),"未知");
			// Only the first occurrence is colored: for name "abcab" and key "ab", index is 0 and
			// the span covers 0 to 2. A null key leaves plain text; an empty key matches at 0 and
			// colors a zero-length range.
			if(key!=null&&name.indexOf(key)>=0){
				int index=name.indexOf(key);
				book.name.setText(SpanUtils.colorText(name,index,index+key.length(),Color.RED));
			}else book.name.setText(name);
			// The name variable is reused for the author so the same highlight rule applies; a
			// missing author gets the same fallback text as a missing title.
			name=SpanUtils.toText(item.get("author"),"未知");
			if(key!=null&&name.indexOf(key)>=0){
				int index=name.indexOf(key);
				book.author.setText(SpanUtils.colorText(name,index,index+key.length(),Color.RED));
			}else book.author.setText(name);
			book.intro.setText(SpanUtils.toText(item.get("introShort"),"暂无介绍"));
			// A new listener is attached on every bind, replacing the last one; it captures this
			// holder, whose data was just set to the current item.
			if(listener!=null)book.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onBookClick(book);
				}
			});
		}catch (Exception e){
			// Any failure in building or binding is logged and not rethrown; the method then
			// returns convertView as it stood when the failure happened.
			ErrorLogger.logException(context,e);
		}
		return convertView;
	}
}
