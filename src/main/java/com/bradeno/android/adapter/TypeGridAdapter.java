/*
 * Fills a two-column grid of book categories, each cell a white card with a cover image, the
 * category name and a book count. Cells are built in code once, kept in a TypeItem holder as the
 * view's tag, and rebound on every call from a Map with cover, name and num keys. Padding depends
 * on the position so neighbouring cells share an even gap. A tap passes the holder to the BookType
 * screen that created the adapter.
 */
package com.bradeno.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradeno.android.R;
import com.bradeno.android.activity.BookType;

import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.ErrorLogger;

public class TypeGridAdapter extends BaseAdapter{
	
	private Context context;
	private List items;
	private TypeClickListener listener;
	
	public class TypeItem{
		public RelativeLayout root,info;
		public ImageView cover;
		public TextView name,count;
		public Map data;
	}
	
	public interface TypeClickListener{
		void onTypeClick(TypeItem item);
	}
	
	/**
	 * The BookType passed in serves as both the click listener and the source of the Context, so
	 * it must implement TypeClickListener.
	 */
	public TypeGridAdapter(BookType listener, List items) {
		this.listener=listener;
		this.context=listener.getContext();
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
	
	/**
	 * Replaces the list reference and refreshes the grid; the old list is no longer read.
	 */
	public void setItems(List items){
		this.items=items;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final TypeItem item;
		try{
			final Map type=(Map)items.get(position);
			// margin serves both the first build and the per-position padding below, so it is
			// computed before the branch.
			int margin=AppUtils.dpToPx(15);
			if(convertView!=null)
				item=(TypeItem)convertView.getTag();
			else
				item=new TypeItem();
			
			// Views are built only for a fresh holder; recycled cells reuse them and just take the
			// new data.
			if(item.root==null){
				item.data=type;
				item.root=new RelativeLayout(context);
				item.root.setId(AppUtils.nextId());
				AbsListView.LayoutParams lyParams=new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
				item.root.setLayoutParams(lyParams);
				item.root.setPadding(margin, margin, margin, margin);
				
				item.info=new RelativeLayout(context);
				item.info.setId(AppUtils.nextId());
				RelativeLayout.LayoutParams lParams=new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT
						,RelativeLayout.LayoutParams.WRAP_CONTENT);
				item.info.setLayoutParams(lParams);
				item.info.setBackgroundColor(Color.WHITE);
				int padding=AppUtils.dpToPx(10);
				item.info.setPadding(padding, padding, padding, padding);
				item.root.addView(item.info);
				
				// The cover is a sixth of the screen wide with a 3:4 shape: a 1080 px screen gives
				// 180 by (int)(1.3333*180) = 239.
				int coverWidth=AppUtils.screenWidth/6;
				item.cover=new ImageView(context);
				item.cover.setId(AppUtils.nextId());
				RelativeLayout.LayoutParams ixParams=new RelativeLayout.LayoutParams(
						coverWidth,(int)(1.3333*coverWidth));
				item.cover.setLayoutParams(ixParams);
				item.cover.setScaleType(ScaleType.CENTER_CROP);
				item.info.addView(item.cover);
				
				item.name=new TextView(context);
				item.name.setId(AppUtils.nextId());
				RelativeLayout.LayoutParams tvParams=new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT
						,RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvParams.topMargin=AppUtils.dpToPx(5);
				tvParams.leftMargin=AppUtils.dpToPx(10);
				tvParams.addRule(RelativeLayout.RIGHT_OF,item.cover.getId());
				tvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				item.name.setLayoutParams(tvParams);
				item.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
				item.name.setTextColor(android.support.v4.content.ContextCompat.getColor(context,R.color.black));
				item.name.setGravity(Gravity.LEFT);
				item.info.addView(item.name);
				
				item.count=new TextView(context);
				item.count.setId(AppUtils.nextId());
				item.count.setTextColor(Color.GRAY);
				tvParams=new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvParams.topMargin=AppUtils.dpToPx(10);
				tvParams.leftMargin=AppUtils.dpToPx(10);
				tvParams.addRule(RelativeLayout.RIGHT_OF,item.cover.getId());
				tvParams.addRule(RelativeLayout.BELOW,item.name.getId());
				item.count.setLayoutParams(tvParams);
				item.count.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
				item.count.setTextColor(android.support.v4.content.ContextCompat.getColor(context,R.color.gray));
				item.count.setGravity(Gravity.LEFT);
				item.info.addView(item.count);

				convertView=item.root;
				convertView.setTag(item);
			}else{
				item.data=type;
			}
			// The placeholder goes in first so a recycled cell drops the previous category's cover
			// while the new one is requested.
			item.cover.setImageResource(R.drawable.loading);
			// Values are read with toString and no null check, so a missing cover, name or num key
			// throws and the catch logs it.
			BitmapLoader.display(item.cover,type.get("cover").toString());
			item.name.setText(type.get("name").toString());
			item.count.setText(type.get("num").toString()+"册");

			// two columns: halve the inner gap, only the first row gets top padding
			if(position%2==0){
				// Padding is reset on each bind because a recycled cell can land in the other
				// column or leave the first row. With margin m, position 0 gets (m, m, m/2, m) and
				// position 1 gets (m/2, m, m, m), so the inner gap is m/2 + m/2 = m, matching the
				// outer edges.
				if(position<2)
					item.root.setPadding(margin, margin, margin/2, margin);
				else
					item.root.setPadding(margin, 0, margin/2, margin);
			}else{
				// Odd positions form the right column, so the halved side is the left one.
				if(position<2)
					item.root.setPadding(margin/2, margin, margin, margin);
				else
					item.root.setPadding(margin/2, 0, margin, margin);
			}
			// The listener is replaced on every bind and passes the holder, whose data now matches
			// this position.
			item.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onTypeClick(item);
				}
			});

		}catch (Exception e){
			// Failures are logged, not rethrown, and the method returns convertView as it stood at
			// that point.
			ErrorLogger.logException(context,e);
		}
		return convertView;
	}

}
