/*
 * Shows a list of strings as text rows, one per item, each built from the level row layout.
 * getView reuses a recycled row when given one and inflates only otherwise, then resets its
 * separator lines by position and sets the text and its size from a dimension resource. Separators
 * mark the list's edges: a top line on the first row and a full-width bottom line on the last,
 * with partial lines in between.
 */
package com.zalvaren.cityguide.ui.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.DataManager;

import java.util.List;

public class TourItemsAdapter  extends BaseAdapter
{

	private LayoutInflater inflater;
	private List<String> items;
	
	
	public TourItemsAdapter(final DataManager datamanager, final List<String> items)
	{
		super();
		this.items = items;
	}
	
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(final int i)
	{
		return items.get(i);
	}

	@Override
	public long getItemId(final int i)
	{
		return i;
	}

	/**
	 * Fills the list row with the text of the item
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		final Context context = parent.getContext();

		// Only a missing row is inflated; a recycled row keeps its views and is rewritten below.
		if (convertView == null)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.explore_listview_level, parent, false);
		}

		adjustSeperatorLines(convertView, position, 
				R.id.explore_listview_level_top_seperator, 
				R.id.explore_listview_level_bottom_seperator_full, 
				R.id.explore_listview_level_bottom_seperator_partial);
		
		final TextView txt = (TextView) convertView.findViewById(R.id.explore_listview_level_text);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, CityGuideApplication.getInstance().getResources().getDimension(R.dimen.cityapp_default_text_size));
		txt.setText(items.get(position));		

		return convertView;
	}

	/**
	 * Adjust seperator lines in line item
	 */
	private void adjustSeperatorLines(final View convertView, final int position, final int mCityAppTopSeperatorRes, final int mCityAppBottomSeperatorFullRes,
			final int mCityAppBottomSeperatorPartialRes)
	{
		// list item seperator lines
		convertView.findViewById(mCityAppTopSeperatorRes).setVisibility(View.INVISIBLE);
		convertView.findViewById(mCityAppBottomSeperatorPartialRes).setVisibility(View.VISIBLE);
		convertView.findViewById(mCityAppBottomSeperatorFullRes).setVisibility(View.GONE);

		// Defaults are set first because a recycled row may still show an edge row's lines; with
		// three items, position 0 adds the top line and position 2 (>= 3 - 1) swaps the partial
		// bottom line for the full one.
		if (position == 0)
		{
			convertView.findViewById(mCityAppTopSeperatorRes).setVisibility(View.VISIBLE);
		}
		// A single item is both first and last, so it gets the top and the full bottom line.
		if (position >= getCount() - 1)
		{
			convertView.findViewById(mCityAppBottomSeperatorPartialRes).setVisibility(View.GONE);
			convertView.findViewById(mCityAppBottomSeperatorFullRes).setVisibility(View.VISIBLE);
		}
	}

}
