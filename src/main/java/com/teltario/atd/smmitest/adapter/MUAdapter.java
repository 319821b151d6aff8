/*
 * Builds one list row per MUItem with an icon and a title. Sizes scale the DATASET_SMMI display
 * height against a 640-pixel reference, and each row gets the pixel height the item supplies. The
 * row whose item name is "ask_for_help" is shown grayed out: tinted icon and title, a gray
 * background, and not clickable. getView inflates a new row each time instead of reusing the
 * recycled view.
 */
package com.teltario.atd.smmitest.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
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
import com.teltario.atd.smmitest.dataset.MUItem;

import java.util.ArrayList;

public class MUAdapter extends ArrayAdapter<MUItem> {
	private final Activity context;
	private final ArrayList<MUItem> items;
	private final int lvFormat;

	public MUAdapter(Activity context, ArrayList<MUItem> items, int lvFormat) {
		super(context, lvFormat, items);
		this.context = context;
		this.items = items;
		this.lvFormat = lvFormat;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(lvFormat, null, true);

		TextView txtTitle = (TextView) rowView.findViewById(R.id.title);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
		
		
		txtTitle.setText(items.get(position).getTitle());
		// A display height of 1280 gives a 1280*16/640 = 32 px title and, below, a 6 px bottom
		// padding under the image.
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(DATASET_SMMI.getScreen_Display_Height()*16/640.0F));

		imageView.setImageResource(items.get(position).getImgId());
		imageView.setPadding(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height()*3/640.0F));
		
		//set every row height
		AbsListView.LayoutParams layoutpars=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, items.get(position).getRowHeight());
		// AbsListView.LayoutParams is the type a ListView child expects; the height comes straight
		// from the item in pixels.
		rowView.setLayoutParams(layoutpars);
		
		//Gray out Ask for Help text
		if (items.get(position).getName().equals("ask_for_help")) {

			int color=context.getResources().getColor(R.color.c444444);
			// SRC_ATOP paints the gray only over the icon's opaque pixels, so its shape stays
			// while its colors are replaced.
			imageView.setColorFilter(color,PorterDuff.Mode.SRC_ATOP); 
			txtTitle.setTextColor(color);
			
			//set list view not clickable
			rowView.setClickable(false);
			// Rows for other names keep the layout's default background, colors and clickability.
			rowView.setBackgroundColor(context.getResources().getColor(R.color.gray16));
		} 
		


		return rowView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MUItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself.
		return position;
	}
}
