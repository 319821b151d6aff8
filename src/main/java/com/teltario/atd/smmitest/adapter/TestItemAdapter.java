/*
 * Builds one list row per TestItem showing an icon, a label, an optional pass/fail counter and a
 * pass or fail status icon. Text and padding scale the DATASET_SMMI display height against a
 * 640-pixel reference, and each row gets the pixel height the item supplies. The counter is drawn
 * only when the item's pass count is zero or more; when pass and fail counts are both zero, the
 * status icon is cleared whatever status the item holds. A new row is inflated on every call,
 * ignoring the recycled view.
 */
package com.teltario.atd.smmitest.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.TestItem;

import java.util.ArrayList;

public class TestItemAdapter extends ArrayAdapter<TestItem> {
	private final Activity context;
	private final ArrayList<TestItem> items;
	private final int lvFormat;

	public TestItemAdapter(Activity context, ArrayList<TestItem> items,int lvFormat) {
		super(context, lvFormat, items);
		this.context = context;
		this.items = items;	
		this.lvFormat=lvFormat;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(lvFormat, null, true);

		TextView txtTitle = (TextView) rowView.findViewById(R.id.title);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.img);

		ImageView imgStatus = (ImageView) rowView.findViewById(R.id.status);
		// Copied to a local so the counter branch can clear the shown status without changing the
		// item.
		String imgStatusFlag = items.get(position).getStatus();

		txtTitle.setText(items.get(position).getLabel());
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(DATASET_SMMI.getScreen_Display_Height()*18/640.0F));
		imageView.setImageResource(items.get(position).getImgId());
		// At display height 1280 the icon gets 16 px left and 36 px right padding, and the title
		// is 36 px.
		imageView.setPadding(Math.round(DATASET_SMMI.getScreen_Display_Height()*8/640.0F), 0, Math.round(DATASET_SMMI.getScreen_Display_Height()*18/640.0F), 0);
		
		//Show Pass / Fail Counter
		if (items.get(position).getPassCount()>=0) {
			// A negative pass count means no counter, and the count view is left as the layout
			// defines it.
			txtTitle.setPadding(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height()*2/640.0F));
			// The layout must contain R.id.count whenever the pass count is zero or more, since
			// the view is used without a null check.
			TextView txtCount = (TextView) rowView.findViewById(R.id.count);
			int total=0;
			// The text reads the localized passed label, a colon and the pass count, a space, then
			// the failed label, a colon and the fail count.
			txtCount.setText(context.getString(R.string.layout_passed)+":"+items.get(position).getPassCount()+" "+context.getString(R.string.layout_failed)+":"+items.get(position).getFailCount());
			txtCount.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(DATASET_SMMI.getScreen_Display_Height()*18/640.0F));
			
			total=total+items.get(position).getPassCount();
			total=total+items.get(position).getFailCount();
			
			// For example, pass 0 and fail 0 give a total of 0, so the status is blanked; pass 2
			// and fail 0 keep the item's status.
			if (total==0) {
				imgStatus.setImageDrawable(null);
				imgStatusFlag="";
			}			
		}

		//Show Pass/Fail, result code : 0 Pass, 1 Fail
		imgStatus.setPadding(0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height()*10/640.0F), 0);
		// A null status would throw NullPointerException in this string switch; any value other
		// than "0", "1" or "" leaves the status image as the layout defines it.
		switch (imgStatusFlag) {
		case "0":
			imgStatus.setImageResource(R.drawable.asus_diagnostic_ic_pass2);
			break;
		case "1":
			imgStatus.setImageResource(R.drawable.asus_diagnostic_ic_fail2);
			break;
		case "":
			imgStatus.setImageDrawable(null);
			break;
		}

		//set every row height
		AbsListView.LayoutParams layoutpars=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, items.get(position).getRowHeight());
		// Sets the row height in pixels from the item, with the width filling the list.
		rowView.setLayoutParams(layoutpars);
		

		return rowView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public TestItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself.
		return position;
	}
}
