package com.obbevel.callrecorder.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbevel.callrecorder.R;
import com.obbevel.callrecorder.model.Contact;
import com.obbevel.callrecorder.view.widget.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows contacts in a sticky-header list, grouped by the first character of each name.
 */
public class ContactAdapter extends BaseAdapter implements StickyListHeadersAdapter{

	private Context context;
	
	private List<Contact> contacts;
	
	public ContactAdapter(Context context) {
		this.context=context;
		contacts=new ArrayList<Contact>();
		
	}
	
	// First letter of the name, or "#" for names starting with a digit
	private String getSectionLabel(Contact record){
		
		// Needs a non-empty name; a null or empty name throws. Upper-casing puts "anna" and "Anna"
		// under the same "A".
		Character c = record.getName().toUpperCase().charAt(0);
		
		return Character.isDigit(c) ? "#" : Character.toString(c);
	}
	
	@Override
	public long getHeaderId(int position) {

		Contact record =(Contact)getItem(position);
		
				
		// The header id is the section label's character as a number, so 'A' gives 65 and every
		// digit gives '#'. Adjacent rows with equal ids share one header, and -1 means the position
		// is past the end.
		return record==null ? -1 : getSectionLabel(record).charAt(0);
	}

	
	
	@Override
	public View getHeaderView(int position, View view, ViewGroup group) {
		HeaderHolder holder;
		if(view==null){
			view=LayoutInflater.from(context).inflate(R.layout.recorded_sticky_header, group,false);
			holder=new HeaderHolder(view);
			view.setTag(holder);
		}else{
			holder=(HeaderHolder)view.getTag();
			
		}
		
		Contact record =(Contact)getItem(position);
		
		if(record!=null){
			holder.divider.setVisibility(View.VISIBLE);
		
			holder.title.setText(getSectionLabel(record));
			
			// The first header hides its divider so that no line shows above the top of the list.
			if(position==0)
				holder.divider.setVisibility(View.GONE);
				
		}
		
		return view;
	}

	/**
	 * Contacts with an empty or null number are skipped without notice. The index must be in
	 * 0..size or add throws. The list is not refreshed until notifyDataSetChanged is called.
	 */
	public List<Contact> insertContact(int index,Contact contact){
		if(contact!=null && !TextUtils.isEmpty(contact.getNumber()))
			contacts.add(index, contact);
		
		return contacts;
	}
	
	public void removeContact(Contact contact){
		contacts.remove(contact);
		notifyDataSetChanged();
	}
	
	/**
	 * Copies the entries into the adapter's own list, so later changes to the passed list do not
	 * show here. A null list empties the adapter.
	 */
	public void setContacts(List<Contact> list){
		this.contacts.clear();
		if(list!=null)
			contacts.addAll(list);
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		
		return contacts!=null && position<contacts.size() ? contacts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		
		// Ids are positions, so they change when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ContactHolder holder;
		
		
		if(view==null){
			
               view = LayoutInflater.from(context).inflate(R.layout.contact_item, null);
               holder = new ContactHolder(view);
               
               view.setTag(holder);
            } else {                
                holder = (ContactHolder) view.getTag();
   }
		
		Contact record = (Contact)getItem(position);
		
		if(record!=null){
			holder.nameView.setText(record.getName());
			holder.phoneView.setText(record.getNumber());
		}
		
		return view;
	}
	
	private static class ContactHolder{
		final TextView nameView;
		final TextView phoneView;
		final ImageView iconView;
		
		
		ContactHolder(View view){
			this.nameView=(TextView)view.findViewById(R.id.contact_name);
			this.phoneView=(TextView)view.findViewById(R.id.phone_number);
			this.iconView=(ImageView)view.findViewById(R.id.contact_icon);
		}
	}
	
	private class HeaderHolder{
		
		TextView title;
		View divider;
		
		HeaderHolder(View view){
			this.title=(TextView)view.findViewById(R.id.header_title);
			this.divider=view.findViewById(R.id.divider);
		}
	}

}
