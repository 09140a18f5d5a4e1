/*
 * Shows navigation drawer entries as rows, each with a title and an icon resource. The constructor
 * keeps the caller's list as given, and nothing here calls notifyDataSetChanged. getView inflates
 * drawer_item only when the list offers no recycled row. It then finds the title and icon views
 * once, keeps them in a DrawerHolder set as the row's tag, and fills them from getItem.
 */
package com.obbevel.callrecorder.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.DrawerItem;

import java.util.List;

public class DrawerAdapter extends BaseAdapter{

	Context context;
	List<DrawerItem> items;
	
	public DrawerAdapter(Context context, List<DrawerItem> items) {
		this.context=context;
		this.items=items;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list view asks for no row views.
		return items!=null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		
		return position < items.size() ? items.get(position) : null ;
	}

	@Override
	public long getItemId(int position) {
		
		return items.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawerHolder holder;
		
		// A recycled row already carries the DrawerHolder stored as its tag, so only new rows pay
		// for inflation and findViewById.
		if(convertView==null){
			 LayoutInflater inflater = LayoutInflater.from(context);
			 convertView = inflater.inflate(R.layout.drawer_item, null, false);
			 holder=new DrawerHolder(convertView);
			 convertView.setTag(holder);
		 }else{
			 holder=(DrawerHolder)convertView.getTag();
		 }
		
		DrawerItem item=(DrawerItem)getItem(position);
		if(item!=null){
			holder.titleView.setText(item.getTitle());
			holder.iconView.setImageResource(item.getIcon());
		}		
		
		return convertView;
	}
	
	private static class DrawerHolder{
		TextView titleView;
		ImageView iconView;
		
		DrawerHolder(View view){
			this.titleView=(TextView)view.findViewById(R.id.drawer_title);
			this.iconView=(ImageView)view.findViewById(R.id.drawer_icon);
		}
	}

}
