/*
 * Builds one gray, non-clickable list row per AboutItem, showing its label and description.
 * getView inflates a new row on every call and sizes text and padding in pixels by scaling against
 * a 640-pixel reference height and a 360-pixel reference width. The title and description sizes
 * use each item's own screen height, while the side padding uses the display width from
 * DATASET_SMMI.
 */
package com.teltario.atd.smmitest.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.AboutItem;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.util.ArrayList;

public class AboutItemAdapter extends ArrayAdapter<AboutItem> {
	private final Activity context;
	private final ArrayList<AboutItem> items;
	private final int lvFormat;

	public AboutItemAdapter(Activity context, ArrayList<AboutItem> items, int lvFormat) {
		super(context, lvFormat, items);
		this.context = context;
		this.items = items;
		this.lvFormat = lvFormat;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// The recycled view argument is ignored, so each call inflates a new row; with a null
		// parent the row root gets no layout params from the list.
		View rowView = inflater.inflate(lvFormat, null, true);

		TextView txtTitle = (TextView) rowView.findViewById(R.id.title);
		TextView txtDescription = (TextView) rowView.findViewById(R.id.description);
		LinearLayout llAbout=(LinearLayout)rowView.findViewById(R.id.llAbout);
		
		//set list view not clickable
		rowView.setClickable(false);
		rowView.setBackgroundColor(context.getResources().getColor(R.color.gray16));

		txtTitle.setText(items.get(position).getLabel());
		// With a screen height of 1280 the title gets 1280*20/640 = 40 px top and 8 px bottom
		// padding, and the next line sets its size to 36 px.
		txtTitle.setPadding(0, Math.round(items.get(position).getScreenHeight()*20/640.0F), 0, Math.round(items.get(position).getScreenHeight()*4/640.0F));
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(items.get(position).getScreenHeight()*18/640.0F));
		
		txtDescription.setText(items.get(position).getDescription());
		// At height 1280 this gives 40 px below the description and a 30 px text size.
		txtDescription.setPadding(0, 0, 0, Math.round(items.get(position).getScreenHeight()*20/640.0F));
		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(items.get(position).getScreenHeight()*15/640.0F));
		
		// A display width of 720 gives 720*12/360 = 24 px of padding on both the left and right.
		llAbout.setPadding(Math.round(DATASET_SMMI.getScreen_Display_Width()*12/360.0F), 0, Math.round(DATASET_SMMI.getScreen_Display_Width()*12/360.0F), 0);
		
		return rowView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public AboutItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids are not stable if the list is reordered.
		return position;
	}
}
