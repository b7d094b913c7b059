package com.zalvaren.cityguide.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.Tour;

import java.util.List;

/**
 * Lists tours as rows of the explore list layout; the list is kept by reference, not copied.
 */
public class TourAdapter extends CGBaseAdapter {

	private final List<Tour> tourList;
	
	public TourAdapter(List<Tour> tourList) {
		super(); 
		this.tourList = tourList;
	}
	
	@Override
	public int getCount() {
		return tourList.size();
	}

	@Override
	public Object getItem(int position) {
		return tourList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Tour tour = tourList.get(position);

		final Context context = parent.getContext();
		// A recycled row is reused as is, so fillView() must set every field again, including
		// views the previous tour had set.
		final LinearLayout content = (convertView != null)
				? (LinearLayout) convertView
				: (LinearLayout) LayoutInflater.from(context).inflate(R.layout.explore_listview_item, parent, false);
		fillView(content, tour);
		return content;
	}
	
	/**
	 * Sets the text contents of the specified view based on a tour object.
	 */
	private void fillView(final LinearLayout content, final Tour tour)
	{
		final TextView categoryView = (TextView) content.findViewById(R.id.explore_listview_item_category);
		categoryView.setText(CityGuideApplication.getInstance().getResources().getString(R.string.tours));
		categoryView.setTypeface(CityGuideApplication.getInstance().getAppLightBoldTypeface());

		final TextView titleView = (TextView) content.findViewById(R.id.explore_listview_item_title);
		// With a null title the recycled row's text is cleared.
		if (tour.title != null)
		{
			titleView.setText(tour.title);
		}
		else
		{
			titleView.setText("");
		}
		titleView.setMaxLines(1);
		titleView.setTypeface(CityGuideApplication.getInstance().getAppLightTypeface());

		final TextView subtextView = (TextView) content.findViewById(R.id.explore_listview_item_subtext);
		if (tour.description != null)
		{
			// The description is parsed as HTML and only its plain text is kept, so markup does
			// not appear in the list.
			subtextView.setText(Html.fromHtml(tour.description).toString());
		}
		else
		{
			subtextView.setText("");
		}
		subtextView.setSingleLine(false);
		subtextView.setMaxLines(2);
		subtextView.setTypeface(CityGuideApplication.getInstance().getAppLightTypeface());

		final ImageView imgView = (ImageView) content.findViewById(R.id.explore_listview_item_image);
		// No image path: the spinner is hidden, and the recycled row's bitmap and loading task are
		// dropped, so a load still running for the row's previous tour does not show its image.
		if (tour.image == null || tour.image.length() <= 0)
		{
			content.findViewById(R.id.explore_listview_item_progress).setVisibility(View.INVISIBLE);
			imgView.setTag(null);
			imgView.setImageResource(R.drawable.transparent_icon);
		}
		else
		{
			// Loads an image to thumbnail size in the background
			final AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>()
			{
				@Override
				protected Bitmap doInBackground(final Void... params)
				{
					final int thumbWidth = CityGuideApplication.getInstance().getResources().getDimensionPixelSize(
							R.dimen.cityapp_listview_image_width);
					final int thumbHeight = CityGuideApplication.getInstance().getResources().getDimensionPixelSize(
							R.dimen.cityapp_listview_image_height);

					// Runs off the UI thread; content and tour are captured, so a recycled row
					// still loads this tour's image.
					return getDataManager().getThumbnail(content.getContext(), tour.image, thumbWidth, thumbHeight);
				}

				@Override
				protected void onPostExecute(final Bitmap result)
				{
					// make sure async task belongs to current view
					if (imgView.getTag() == this)
					{
						imgView.setImageBitmap(result);
						content.findViewById(R.id.explore_listview_item_progress).setVisibility(View.INVISIBLE);
					}
				};
			};

			// set running async task for view, hide icon, start loading the image
			imgView.setTag(asyncTask);
			content.findViewById(R.id.explore_listview_item_progress).setVisibility(View.VISIBLE);
			imgView.setImageResource(R.drawable.transparent_icon);
			asyncTask.execute();
		}
		
		// list item seperator lines
		content.findViewById(R.id.explore_listview_item_top_seperator).setVisibility(View.INVISIBLE);
		content.findViewById(R.id.explore_listview_item_bottom_seperator_partial).setVisibility(View.VISIBLE);
		content.findViewById(R.id.explore_listview_item_bottom_seperator_full).setVisibility(View.GONE);
	}
}
