/*
 * Shows one guide item on a detail screen inside an explore parent fragment. onCreate takes the
 * context the parent hands over, loads the item from the data manager and starts a background
 * task. That task fills the surrounding item list with favourites or the current level's items,
 * filtered and sorted, so that the up and down menu buttons can step through the item's
 * neighbours. onCreateView builds a scrolling column with an image pager, a description block and
 * one action line for each price, opening hours, address, phone, e-mail and web entry. Stepping to
 * a neighbour or going up stores the list, index, query and date filter on the parent for the next
 * fragment.
 */
package com.zalvaren.cityguide.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvaren.cityguide.CityGuideApplication;
import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.data.BitmapLoader;
import com.zalvaren.cityguide.data.Email;
import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.ILevel;
import com.zalvaren.cityguide.data.Image;
import com.zalvaren.cityguide.data.InternetAddress;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.data.Phone;
import com.zalvaren.cityguide.data.Price;
import com.zalvaren.cityguide.ui.helper.ChildFragmentContext;
import com.zalvaren.cityguide.ui.helper.ExploreFragmentConfig;
import com.zalvaren.cityguide.ui.helper.SwipeImageViewPager;
import com.zalvaren.cityguide.ui.helper.Varia;
import com.zalvaren.cityguide.ui.helper.VerticalScrollView;
import com.zalvaren.cityguide.ui.map.SightseeSpot;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.model.GeoPoint;

public class ItemExploreChildFragment extends ExploreChildFragment {

	// 9:16
	private static final double IMAGE_RATIO = 0.5625;

	/**
	 * Stays null when no fragment type is set or the data manager finds no match. In that case no
	 * loader starts and onCreateView returns only the empty linear layout.
	 */
	private Item item = null;
	/**
	 * The action line added most recently during the current onCreateView.
	 * checkSeparatorVisibility reads it to change the previous line's bottom separator and then
	 * replaces it.
	 */
	View lastActionLineInflate = null;

	/**
	 * Both stay null until onCreateOptionsMenu inflates the menu while the parent is the current
	 * fragment, so adaptActionNavigationButtons checks them before use.
	 */
	private SupportMenuItem upItem;
	private SupportMenuItem downItem;

	/**
	 * Only setComingFromMap sets this. onCreate reads it, so it must be set before onCreate to
	 * rebuild the stack, and onBackPressed reads it to choose the back behaviour.
	 */
	private boolean comingFromMap = false;

	AsyncTask<Void, Void, Void> dataLoader;
	/**
	 * Set by setupImageView only when the item has images. shareContent reads its current index to
	 * pick the image file it attaches.
	 */
	private SwipeImageViewPager pager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a fragment type nothing is loaded, no options menu is requested and item stays
		// null.
		if (getFragmentType() != null) {
			setHasOptionsMenu(true);

			// Replaces the parent's stack with one generated from this item's data source id and
			// the data manager.
			if (comingFromMap) {
				((ExploreParentFragment) getParent()).replaceStack(Varia.generateStackToItem(getItemDatasourceId(), CityGuideApplication.getInstance()
						.getDataManager()));
			}

			// Runs before the item lookup and before the loader starts, so those steps see
			// whatever state the context step sets on this fragment.
			ChildFragmentContext context = getParent().getAndRemoveChildFragmentContext();
			loadChildFragmentContext(context);

			// loads data from local storage
			if (getFragmentType() == ExploreFragmentType.Item_Detail_Ticker) {
				// Ticker items have their own lookup by id. Every other type is looked up by data
				// source id together with getDurationTo().
				item = CityGuideApplication.getInstance().getDataManager().getTickerItemById(getItemDatasourceId());
			} else {

				item =
						CityGuideApplication.getInstance().getDataManager().getItemByDataSourceIdAndDate(
								getItemDatasourceId(), this.getDurationTo());
			}

			// When no item is found the list is never prepared and the arrow icons are not adapted
			// by the loader.
			if (item != null) {
				prepareData();
			}

		}
	}

	/**
	 * Prepares the neighbour list on a worker thread, then realigns the index and refreshes the
	 * arrow icons on the UI thread.
	 */
	private void prepareData() {

		if (dataLoader == null || dataLoader.getStatus() == AsyncTask.Status.RUNNING) {
			dataLoader = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... arg0) {

					// Only these two types fill the list. For any other type, such as the ticker,
					// the background step does nothing and only onPostExecute has an effect.
					if (getFragmentType() == ExploreFragmentType.Item_Detail) {
						prepareItemDetailData();
					}

					else if (getFragmentType() == ExploreFragmentType.Item_Detail_Favourite) {
						prepareFavouriteItemDetailData();
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// The fragment may have been detached while the task ran, and getResources
					// would then throw. The post step is therefore skipped in that case.
					if (isAdded()) {

						// safety procedure
						if (getLoadedItemList() != null && !getLoadedItemList().isEmpty() && getLoadedItemList().size() > getIndexInList()) {
							// If the entry at the stored index is not this item, the list is
							// searched for the entry with this item's data source id. For example,
							// a stored index of 3 with the item now at position 5 becomes 5. The
							// loop does not stop at a match, so if ids repeat the last match wins.
							// Every list entry must be an Item, or the casts throw.
							if (((Item) getLoadedItemList().get(getIndexInList())).id_datasource != item.id_datasource) {

								for (GenericItem currentItem : getLoadedItemList()) {

									if (((Item) currentItem).id_datasource == getItemDatasourceId()) {

										setIndexInList(getLoadedItemList().indexOf(currentItem));
									}
								}
							}
						}

						// Runs after the index is corrected, so the icons match the item's real
						// position.
						adaptActionNavigationButtons();
					}
				}
			};

			dataLoader.execute();
		}
	}

	/**
	 * When the screen was opened from the map, back switches the main navigation to tab 0 and
	 * returns true instead of deferring to the parent class.
	 */
	@Override
	public boolean onBackPressed() {

		boolean stayOnScreen = false;
		if (comingFromMap) {
			getMainNavigationActivity().requestTab(0);
			stayOnScreen = true;
		} else {
			stayOnScreen = super.onBackPressed();
		}

		return stayOnScreen;
	}

	@Override
	public boolean onUpPressed() {

		// Filters are cleared before the list is stored. The parent therefore receives the list
		// without filters, together with the index, query and date, for the fragment shown next.
		ExploreFragmentContext aContext = new ExploreFragmentContext();

		// clear filters
		clearFilterFromList(ListFilterType.CLEAR_ALL);

		aContext.itemList = getLoadedItemList();
		aContext.indexInList = getIndexInList();
		aContext.queryString = getQuery();
		aContext.fitlerDate = getFilterDate();
		getParent().setFragmentContext(aContext);

		return super.onUpPressed();
	}

	/**
	 * Loads favourites only when the list is still empty, so a list that is already set is kept.
	 */
	private void prepareFavouriteItemDetailData() {

		if (getLoadedItemList().isEmpty()) {
			setLoadedItemList(loadFavouriteList());
		}
	}

	/**
	 * Loads the level's items only into an empty list. The query filter applies only when the
	 * query is non-empty, and getQuery must not return null because equals is called on it. The
	 * date filter applies only when checkForEventBranch accepts the level. Sorting comes last, so
	 * indexes refer to sorted positions.
	 */
	private void prepareItemDetailData() {

		// load all items from current level
		tryLoadLevel();

		if (getLoadedItemList().isEmpty()) {
			setLoadedItemList(loadAllItemsFromLevel());
		}
		// apply filters
		if (!getQuery().equals("")) {
			filterList(getQuery());
		}

		// check events and if we need to filter for date ranges
		if (checkForEventBranch(level)) {
			filterListForDate(getFilterDate());
		}

		// sort list
		sortList();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The arrow and share actions are added only while the parent is the activity's current
		// fragment. Otherwise upItem and downItem remain null.
		if (((MainNavigationActivity) getActivity()).isCurrentFragment(getParent())) {
			inflater.inflate(R.menu.explore_itemdetailscreen_actions, menu);

			upItem = (SupportMenuItem) menu.findItem(R.id.explore_itemdetailscreen_nav_up);
			downItem = (SupportMenuItem) menu.findItem(R.id.explore_itemdetailscreen_nav_down);

			adaptActionNavigationButtons();

		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Invalidating the menu once the activity exists makes onCreateOptionsMenu run, which
		// fills upItem and downItem.
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Does nothing with fewer than two entries. At index 0 only the down arrow gets its "on" icon,
	 * at the last index only the up arrow, and in between both. Example: with three entries and
	 * index 2, the second branch sets the up arrow. The branches are exclusive, so at an end the
	 * other arrow keeps its icon from the menu resource.
	 */
	public void adaptActionNavigationButtons() {

		if (getLoadedItemList().size() > 1) {

			if (downItem != null && getIndexInList() == 0) {

				Drawable downArrow =
						getResources().getDrawable(R.drawable.explore_itemdetailscreen_arrow_down_on);
				downItem.setIcon(downArrow);
			} else if (upItem != null && getIndexInList() >= getLoadedItemList().size() - 1) {

				Drawable upArrow =
						getResources().getDrawable(R.drawable.explore_itemdetailscreen_arrow_up_on);
				upItem.setIcon(upArrow);
			} else if (downItem != null && upItem != null) {
				Drawable upArrow =
						getResources().getDrawable(R.drawable.explore_itemdetailscreen_arrow_up_on);
				upItem.setIcon(upArrow);
				Drawable downArrow =
						getResources().getDrawable(R.drawable.explore_itemdetailscreen_arrow_down_on);
				downItem.setIcon(downArrow);

			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i) {

		// Share, up and down all return true. Up at index 0 and down at the last index do nothing
		// but still consume the click, and any other id goes to the parent class.
		if (i.getItemId() == R.id.explore_itemdetailscreen_share) {
			shareContent();
		} else if (i.getItemId() == R.id.explore_itemdetailscreen_nav_up) {

			if (getIndexInList() > 0) {
				navigateToNextItem(getIndexInList() - 1, getFragmentType());
			}
		} else if (i.getItemId() == R.id.explore_itemdetailscreen_nav_down) {

			if (getIndexInList() < getLoadedItemList().size() - 1) {
				navigateToNextItem(getIndexInList() + 1, getFragmentType());
			}
		} else {
			return super.onOptionsItemSelected(i);
		}

		return true;
	}

	private void shareContent() {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("image/*");
		StringBuilder sb = new StringBuilder();

		// Attatch item description to the as html text
		if (this.item.content_text != null) {
			sb.append(Html.fromHtml(this.item.content_text));
		}

		// Attatch first found URL
		List<InternetAddress> intLst = new ArrayList<InternetAddress>(this.item.internet_addresses);
		if (!intLst.isEmpty()) {
			sb.append(intLst.get(0).address);
		}
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, item.title);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE, item.title);

		// The stream path joins BitmapLoader's image root with the stored image name shown in the
		// pager. This relies on pager being set, which setupImageView does whenever the item has
		// images.
		List<Image> imgLst = new ArrayList<Image>(this.item.images);
		if (!imgLst.isEmpty()) {
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(BitmapLoader.getRootImagePath(getActivity()) + imgLst.get(pager.getCurrentImageIndex()).image)));

		}

		// Started directly without a chooser.
		getActivity().startActivity(sharingIntent);

	}

	private void navigateToNextItem(int index, ExploreFragmentType newType) {
		// Builds a new detail fragment for the entry at index, carrying over id, dates,
		// identifier, level, type, sort type and the omit-events flag.
		Item nextItem = (Item) getLoadedItemList().get(index);

		ItemExploreChildFragment fragment = new ItemExploreChildFragment();
		fragment.setItemDatasourceId(nextItem.id_datasource);
		fragment.setDurationFrom(nextItem.duration_from);
		fragment.setDurationTo(nextItem.duration_to);

		if (nextItem.parent != null) {
			// The current identifier is kept when present, otherwise the next item's parent level
			// supplies it. If the item has no parent, the identifier is not set.
			fragment.setIdentifier(getIdentifier() == null ? nextItem.parent.getIdentifier()
					: getIdentifier());
		}

		if (level != null) {
			fragment.setLevelId(level.getId());
		}

		fragment.setFragmentType(newType);
		fragment.setSortType(getSortType());
		fragment.setOmitEvents(isOmitEvents());

		ExploreFragmentContext aContext = new ExploreFragmentContext();

		// clear filters
		clearFilterFromList(ListFilterType.CLEAR_ALL);

		// Stores the new index rather than the current one, so the context left on the parent
		// points at the neighbour being opened.
		aContext.itemList = getLoadedItemList();
		aContext.indexInList = index;
		aContext.queryString = getQuery();
		aContext.fitlerDate = getFilterDate();
		getParent().setFragmentContext(aContext);

		((ParentFragment) getParent()).replaceTopFragment(fragment,
				ExploreFragmentConfig.generateConfig(fragment));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// in order to inject a Linear layout into the fragment which can contain childviews
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		View containerView = null;
		// the lines of an earlier view are not this view's
		lastActionLineInflate = null;

		// Without an item, the bare linear layout is returned without the scroll wrapper.
		if (this.item != null) {

			layout.addView(generateDummyTopElement());

			// The image section, with pager, indicator and favourite button, appears only when the
			// item has images.
			if (!this.item.images.isEmpty()) {
				containerView =
						inflater.inflate(R.layout.explore_itemdetailscreen_image, layout, false);

				setupImageView(containerView);
				layout.addView(containerView);
			}

			containerView =
					inflater.inflate(R.layout.explore_itemdetailscreen_text_section, layout, false);
			setupDescribtionView(containerView);
			layout.addView(containerView);

			if (this.item.prices != null && !this.item.prices.isEmpty()) {
				setupPricesLines(inflater, layout);
			}

			if (this.item.opening_hours != null && !this.item.opening_hours.equals("")) {
				setupOpeningHoursLine(inflater, layout);
			}

			// With an address, the marker icon is used only when both coordinates are non-empty,
			// otherwise the plain address icon. The address is parsed as HTML. With no address but
			// both coordinates present, a localized "show on map" line is shown unparsed. With
			// neither, no line is added.
			if (this.item.address != null && !this.item.address.equals("")) {
				int resId = R.drawable.explore_itemdetailscreen_map_marker;
				if (this.item.location_lat == null || this.item.location_lat.equals("")
						|| this.item.location_lon == null || this.item.location_lon.equals("")) {
					resId = R.drawable.explore_itemdetailscreen_address;
				}

				setupAddressLine(inflater, layout, this.item.address, resId, true);
			} else {

				if (this.item.location_lat != null && this.item.location_lon != null) {
					if (!this.item.location_lat.equals("") && !this.item.location_lon.equals("")) {
						setupAddressLine(inflater, layout, getString(R.string.show_on_map),
								R.drawable.explore_itemdetailscreen_map_marker, false);
					}
				}

			}

			// The phone, e-mail and web helpers each add one line per entry, in this order after
			// prices, hours and address.
			if (!this.item.phone_numbers.isEmpty()) {
				setupPhoneLine(inflater, layout);
			}

			if (!this.item.email_addresses.isEmpty()) {
				setupEmailLine(inflater, layout);
			}

			if (!this.item.internet_addresses.isEmpty()) {
				setupWebLine(inflater, layout);
			}

			// Scroll bars are hidden, and the column is wrapped so it can scroll.
			VerticalScrollView parentLayout = new VerticalScrollView(getActivity());
			parentLayout.setVerticalScrollBarEnabled(false);
			parentLayout.addView(layout);
			return parentLayout;
		}
		return layout;
	}

	@Override
	public String getFragmentTitle() {

		return "";
	}

	/**
	 * One line per price. A null key or value leaves that text view with the layout's default
	 * text.
	 */
	private void setupPricesLines(LayoutInflater inflater, LinearLayout layout) {
		View priceElement;

		for (Price i : this.item.prices) {

			priceElement =
					inflater.inflate(R.layout.explore_itemdetailscreen_prices_line, layout, false);

			TextView txt =
					((TextView) priceElement.findViewById(R.id.explore_itemdetailscreen_room_type_text));
			if (i.key != null) {
				txt.setText(i.key);
			}

			txt =
					((TextView) priceElement.findViewById(R.id.explore_itemdetailscreen_prices_text));
			if (i.value != null) {
				txt.setText(i.value);
			}

			checkSeparatorVisibility(priceElement);

			layout.addView(priceElement);
		}

	}

	/**
	 * The caller ensures opening_hours is non-empty. The HTML is reduced to plain text before
	 * display.
	 */
	private void setupOpeningHoursLine(LayoutInflater inflater, LinearLayout layout) {

		View openingHoursElement =
				inflater.inflate(R.layout.explore_itemdetailscreen_button_line, layout, false);

		((TextView) openingHoursElement.findViewById(R.id.explore_itemdetailscreen_button_line_text)).setText(Html.fromHtml(this.item.opening_hours).toString());
		Varia.removeUnderlineFromTextView(((TextView) openingHoursElement
				.findViewById(R.id.explore_itemdetailscreen_button_line_text)));
		((ImageView) openingHoursElement
				.findViewById(R.id.explore_itemdetailscreen_button_line_image))
				.setImageResource(R.drawable.explore_itemdetailscreen_opening_hours);

		checkSeparatorVisibility(openingHoursElement);

		layout.addView(openingHoursElement);
	}

	/**
	 * When formatted is true the message is parsed as HTML, otherwise it is shown as given. The
	 * click opens the map only when both coordinates are non-null. Float.valueOf throws on empty
	 * or non-numeric text, for example a latitude of "", and that case shows a toast instead. A
	 * line whose coordinates are null does nothing on click.
	 */
	private void setupAddressLine(LayoutInflater inflater, final ViewGroup layout, String message,
			int resourceId, boolean formatted) {

		View addressElementView =
				inflater.inflate(R.layout.explore_itemdetailscreen_button_line, layout, false);
		((TextView) addressElementView
				.findViewById(R.id.explore_itemdetailscreen_button_line_text))
				.setAutoLinkMask(0); // disable auto linkify because it messes with location style
		if (formatted) {
			((TextView) addressElementView
					.findViewById(R.id.explore_itemdetailscreen_button_line_text))
					.setText(Html.fromHtml(message));
		} else {
			((TextView) addressElementView
					.findViewById(R.id.explore_itemdetailscreen_button_line_text))
					.setText(message);
		}
		((ImageView) addressElementView
				.findViewById(R.id.explore_itemdetailscreen_button_line_image))
				.setImageResource(resourceId);

		checkSeparatorVisibility(addressElementView);

		addressElementView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (item.location_lat != null && item.location_lon != null) {
					try {
						SightseeSpot newSpot =
								new SightseeSpot(
										new GeoPoint(Float.valueOf(item.location_lat),
												Float.valueOf(item.location_lon)), item.title,
										item.address, item.id_datasource, SightseeSpot.SpotType.ItemSpot);

						getMainNavigationActivity().showMapForItem(newSpot);

					} catch (Exception ex) {
						Toast.makeText(getActivity(), "No valid position data for this item",
								Toast.LENGTH_LONG).show();
					}
				}

			}
		});
		layout.addView(addressElementView);
	}

	private void setupPhoneLine(LayoutInflater inflater, ViewGroup layout) {
		// One line per phone number, with underline styling removed.
		for (Phone j : this.item.phone_numbers) {
			View phoneElementView =
					inflater.inflate(R.layout.explore_itemdetailscreen_button_line, layout, false);
			((TextView) phoneElementView
					.findViewById(R.id.explore_itemdetailscreen_button_line_text)).setText(j.number);
			Varia.removeUnderlineFromTextView(((TextView) phoneElementView
					.findViewById(R.id.explore_itemdetailscreen_button_line_text)));
			((ImageView) phoneElementView
					.findViewById(R.id.explore_itemdetailscreen_button_line_image))
					.setImageResource(R.drawable.explore_itemdetailscreen_phone);

			checkSeparatorVisibility(phoneElementView);

			layout.addView(phoneElementView);

		}

	}

	private void setupEmailLine(LayoutInflater inflater, ViewGroup layout) {
		// Each address gets its own line. A text like name(at)host is shown as name@host. A null
		// address still adds a line with only the mail icon.
		for (Email j : this.item.email_addresses) {
			View emailElementView =
					inflater.inflate(R.layout.explore_itemdetailscreen_button_line, layout, false);

			if (j.address != null) {
				String address = j.address;
				if (address.contains("(at)")) {
					address = j.address.replace("(at)", "@");
				}
				((TextView) emailElementView
						.findViewById(R.id.explore_itemdetailscreen_button_line_text))
						.setText(address);
				Varia.removeUnderlineFromTextView(((TextView) emailElementView
						.findViewById(R.id.explore_itemdetailscreen_button_line_text)));
			}

			((ImageView) emailElementView
					.findViewById(R.id.explore_itemdetailscreen_button_line_image))
					.setImageResource(R.drawable.explore_itemdetailscreen_mail);

			checkSeparatorVisibility(emailElementView);

			layout.addView(emailElementView);

		}

	}

	private void setupWebLine(LayoutInflater inflater, ViewGroup layout) {
		// One line per internet address, showing the address text as stored.
		for (InternetAddress j : this.item.internet_addresses) {
			View webElementView =
					inflater.inflate(R.layout.explore_itemdetailscreen_button_line, layout, false);
			((TextView) webElementView
					.findViewById(R.id.explore_itemdetailscreen_button_line_text)).setText(j.address);
			Varia.removeUnderlineFromTextView(((TextView) webElementView
					.findViewById(R.id.explore_itemdetailscreen_button_line_text)));
			((ImageView) webElementView
					.findViewById(R.id.explore_itemdetailscreen_button_line_image))
					.setImageResource(R.drawable.explore_itemdetailscreen_www);

			checkSeparatorVisibility(webElementView);

			layout.addView(webElementView);
		}

	}

	/**
	 * The first line gets top and full bottom separators. Each later line gets no top separator
	 * but a full bottom one, and the previous line's full bottom separator is swapped for the
	 * partial one. For three lines the result is top, partial, partial, full bottom. This depends
	 * on lines being added in order and on the onCreateView reset. Every line layout must contain
	 * all three separator ids.
	 */
	private void checkSeparatorVisibility(View actionLineElement) {

		if (lastActionLineInflate == null) {
			// first line gets full separators on top and bottom
			actionLineElement.findViewById(
					R.id.explore_itemdetailscreen_info_line_top_separator).setVisibility(View.VISIBLE);
			actionLineElement.findViewById(
					R.id.explore_itemdetailscreen_info_line_bottom_separator).setVisibility(
					View.VISIBLE);
			actionLineElement.findViewById(
					R.id.explore_itemdetailscreen_info_line_bottom_partial_separator)
					.setVisibility(View.GONE);
		}

		else {

			// Set new element

			actionLineElement.findViewById(R.id.explore_itemdetailscreen_info_line_top_separator)
					.setVisibility(View.GONE);
			actionLineElement.findViewById(
					R.id.explore_itemdetailscreen_info_line_bottom_separator).setVisibility(
					View.VISIBLE);
			actionLineElement.findViewById(
					R.id.explore_itemdetailscreen_info_line_bottom_partial_separator).setVisibility(
					View.GONE);

			// Unset last element
			lastActionLineInflate.findViewById(
					R.id.explore_itemdetailscreen_info_line_bottom_separator).setVisibility(View.GONE);
			lastActionLineInflate.findViewById(
					R.id.explore_itemdetailscreen_info_line_bottom_partial_separator)
					.setVisibility(
							View.VISIBLE);

		}

		lastActionLineInflate = actionLineElement;

	}

	/**
	 * Configures the SwipeImageViewPager with the given Views
	 * 
	 * @param containerView
	 *            View containing the SwipeImageViewPager
	 */
	private void setupImageView(View containerView) {

		SwipeImageViewPager pager =
				(SwipeImageViewPager) containerView.findViewById(
						R.id.explore_itemdetailscreen_imageviewpager);
		this.pager = pager;

		List<String> imgLst = new ArrayList<String>();
		for (Image img : this.item.images) {
			imgLst.add(img.image);
		}

		if (!imgLst.isEmpty()) {
			// The height is the app width times 9/16, truncated. For example, a width of 1080
			// gives 607.5, stored as 607.
			pager.setDimensions(Varia.getAppWidth(getActivity()), (int) ((Varia
					.getAppWidth(getActivity()) * IMAGE_RATIO)));

			pager.loadImageData(imgLst, ((CityGuideApplication) getActivity().getApplicationContext())
					.getDataManager(), false);

			CirclePageIndicator indicator =
					(CirclePageIndicator) containerView
							.findViewById(R.id.explore_itemdetailscreen_imageviewpager_indicator);

			ImageView img =
					(ImageView) containerView.findViewById(R.id.explore_itemdetailscreen_favourite_button);
			// The button's selected state mirrors the favourite state. It starts from isFavorite,
			// and each click adds or removes the item before flipping the state.
			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!v.isSelected()) {
						((CityGuideApplication) getActivity().getApplicationContext())
								.getDataManager().addFavorite(item);
					} else {
						((CityGuideApplication) getActivity().getApplicationContext())
								.getDataManager().removeFavorite(item);
					}

					v.setSelected(!v.isSelected());
				}
			});

			img.setSelected(((CityGuideApplication) getActivity().getApplicationContext())
					.getDataManager().isFavorite(item));

			// Attached only after the pager has its image data.
			indicator.setViewPager(pager);
		}

	}

	private void setupDescribtionView(View containerView) {

		// Here level is this item's parent, which shadows the fragment's level field.
		ILevel level = item.parent;

		boolean showCat = false;
		TextView categoryText =
				(TextView) containerView.findViewById(R.id.explore_itemdetailscreen_subcategory_text);
		categoryText.setTypeface(CityGuideApplication.getInstance()
				.getAppLightBoldTypeface());
		// A positive rating shows the star row and the formatted rating text in the subcategory
		// line. Otherwise the line shows the parent level's title, or stays unset when there is no
		// parent.
		if (item.rating > 0) {

			LinearLayout ratingContainer =
					(LinearLayout) containerView
							.findViewById(R.id.explore_itemdetailscreen_rating_container);
			View ratingView =
					Varia.getRatingView(item.rating, R.drawable.hotel_star_small, getActivity());
			ratingContainer.addView(ratingView);
			ratingContainer.setVisibility(View.VISIBLE);
			categoryText.setText(String.format(getString(R.string.hotel_rating), item.rating));

		} else if (level != null) {

			categoryText.setText(level.getTitle());
		}

		// The category line and its separator are shown only when the item has a level and that
		// level has a parent level.
		if (level != null && level.getParent() != null) {
			categoryText =
					(TextView) containerView.findViewById(R.id.explore_itemdetailscreen_category_text);
			categoryText.setTypeface(CityGuideApplication.getInstance()
					.getAppLightBoldTypeface());
			categoryText.setText(level.getParent().getTitle());
			showCat = true;
		}
		if (showCat == false) {
			containerView.findViewById(R.id.explore_itemdetailscreen_category_text).setVisibility(
					View.GONE);
			containerView.findViewById(R.id.explore_itemdetailscreen_category_separator)
					.setVisibility(View.GONE);
		}

		TextView title =
				(TextView) containerView.findViewById(R.id.explore_itemdetailscreen_title);
		if (this.item.title != null) {
			title.setText(this.item.title);
			title.setTypeface(CityGuideApplication.getInstance()
					.getAppLightTypeface());
		}

		// set date sting if necessary
		if (this.item.duration_from != null) {
			SimpleDateFormat df;
			String duration = "";

			// The weekday name followed by day.month.year without zero padding, in the default
			// locale. The end date is added after " - " only when it differs from the start.
			df = new SimpleDateFormat("EEEE, d.M.yyyy", Locale.getDefault());

			duration = df.format(this.item.duration_from);

			if (this.item.duration_to != null && !this.item.duration_to.equals(this.item.duration_from)) {
				duration += " - " + df.format(this.item.duration_to);
			}

			TextView date = (TextView) containerView.findViewById(R.id.explore_itemdetailscreen_date);

			date.setText(duration);
			date.setVisibility(View.VISIBLE);
		}

		TextView text =
				(TextView) containerView.findViewById(R.id.explore_itemdetailscreen_description);
		// A description that is null, empty or a single space counts as empty. The text view then
		// gets a fixed height from a dimension resource instead of text.
		if (this.item.content_text != null && !this.item.content_text.equals("")
				&& !this.item.content_text.equals(" ")) {
			text.setText(Html.fromHtml(this.item.content_text).toString());
		} else {
			ViewGroup.LayoutParams params = text.getLayoutParams();
			params.height =
					getResources().getDimensionPixelSize(
							R.dimen.cityapp_item_detail_description_clearance);
			text.setLayoutParams(params);
		}
		Varia.removeUnderlineFromTextView(text);
	}

	/**
	 * Takes effect only when called before onCreate, which reads the flag once. onBackPressed
	 * reads it again later.
	 */
	public void setComingFromMap() {

		comingFromMap = true;

	}
}
