/*
 * Groups menu items under a title and arranges them into display rows for a two-column layout.
 * initRows measures each title against half the usable screen width. It emits a header row first,
 * then pairs of narrow items, then a single leftover narrow item, then one row per wide or
 * double-size item. The row list is built lazily and is not parcelled, so a group restored from a
 * Parcel rebuilds its rows on first use.
 */
package cz.solledor.mobile.itinerary.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.util.MenuUtil;
import cz.solledor.mobile.itinerary.util.ScreenUtil;

import java.util.ArrayList;

/**
 * Item group for item view
 */
public class MenuItemGroup implements Parcelable {
	public String title;
	/**
	 * Raw list whose elements are cast to MenuItem by initRows, so only MenuItem objects may be
	 * added.
	 */
	public ArrayList items;
	/**
	 * Null until the first getRows or initRows call. Each row is a list of one or two MenuItems.
	 */
	public ArrayList rows;

	public MenuItemGroup() {
		title = "";
		items = new ArrayList();
	}

	public MenuItemGroup(Parcel source) {
		title = source.readString();
		items = new ArrayList();
		// Uses this class's loader so the MenuItems written by writeList can be recreated through
		// their CREATOR.
		source.readList(items, getClass().getClassLoader());
	}

	public MenuItemGroup(String title) {
		this.title = title;
		items = new ArrayList();
	}

	public void addItem(MenuItem item) {
		items.add(item);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Takes the display's y size in landscape and its x size otherwise, caps it at 450 dp, then
	 * halves it and subtracts 68 dp. For example, a 600 dp display is capped to 450 dp, giving 225
	 * - 68 = 157 dp worth of pixels.
	 */
	public final int getMaxTextWidth(Context context) {
		int displayWidth = 0;
		if (ScreenUtil.isLandScape(context)) {
			displayWidth = ScreenUtil.getDisplaySize(context).y;
		} else {
			displayWidth = ScreenUtil.getDisplaySize(context).x;
		}

		if (ScreenUtil.pxToDp(context, displayWidth) > 450)
			displayWidth = (int) ScreenUtil.dpToPx(context, 450);

		// screen size - left and right padding - paddings inside row in dp
		return displayWidth / 2 - (int) ScreenUtil.dpToPx(context, 68.0);
	}

	/**
	 * Rows are cached after the first call, so items added later appear only after initRows is
	 * called again.
	 */
	public ArrayList getRows(Context context) {
		if (rows == null)
			initRows(context);
		return rows;
	}

	/**
	 * Example: A, B and C are narrow and D is double size. C becomes the orphan, and the rows are
	 * [header], [A, B], [C], [D]. A group with no items still gets its header row.
	 */
	public final void initRows(Context context) {
		ArrayList currentRow = null;
		rows = new ArrayList();
		TextView textView = new TextView(context);
		textView.setTextSize(14.0f);
		int maxTextWidth = getMaxTextWidth(context);

		ArrayList itemsTmp = new ArrayList();
		ArrayList largeTextItems = new ArrayList();
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.get(i);
			if (item.isDubleSize() || MenuUtil.getTextWidth(item.getTitle(), textView) > maxTextWidth) {
				largeTextItems.add(item);
			} else {
				itemsTmp.add(item);
			}
		}

		MenuItem orphanItem = null;
		// Removing the last narrow item when the count is odd makes every later pair complete.
		if (itemsTmp.size() % 2 != 0) {
			orphanItem = (MenuItem) itemsTmp.remove(itemsTmp.size() - 1);
		}

		// first row is always header
		ArrayList header = new ArrayList();
		header.add(new MenuItem(title));
		rows.add(header);
		currentRow = new ArrayList();

		// all small items - 2 smallitems just in one row
		int length = itemsTmp.size();
		for (int i = 0; i < itemsTmp.size(); i++) {
			MenuItem item = (MenuItem) itemsTmp.get(i);
			currentRow.add(item);
			// At even index i the item waits for its partner. With itemsTmp now even-sized, i=0
			// continues and i=1 closes the row [item0, item1].
			if (i % 2 == 0 && length != i + 1) { // close the row only after
													// an odd index or the
													// last item
				continue;
			}
			rows.add(currentRow);
			currentRow = new ArrayList();
		}

		if (orphanItem != null) {
			ArrayList orphanHolder = new ArrayList();
			orphanHolder.add(orphanItem);
			rows.add(orphanHolder);
		}

		if (largeTextItems.size() > 0) {
			for (int i = 0; i < largeTextItems.size(); i++) { // items for the
																// whole line
				MenuItem largeTextItem = (MenuItem) largeTextItems.get(i);
				ArrayList row = new ArrayList();
				row.add(largeTextItem);
				rows.add(row);
			}

		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeList(items);
	}

	public static final Parcelable.Creator<MenuItemGroup> CREATOR = new Parcelable.Creator<MenuItemGroup>() {
		public MenuItemGroup createFromParcel(Parcel in) {
			return new MenuItemGroup(in);
		}

		public MenuItemGroup[] newArray(int size) {
			return new MenuItemGroup[size];
		}
	};

}
