/*
 * Supplies the rows for HomeActivity's menu lists, inflating one view per HomeMenuItem with its
 * label and icon. HomePanicMenuItem rows use a separate layout and get the supplied touch
 * listener, which is how a panic row reaches the hold timer; other rows rely on the list's click
 * handling.
 */
package com.norsato.TrackingAgent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class HomeMenuArrayAdapter extends ArrayAdapter<HomeMenuItem> {
	private final Context context;
	/**
	 * The same array handed to ArrayAdapter; getView indexes it directly by position.
	 */
	private final HomeMenuItem[] values;
	private final View.OnTouchListener touchListener;

	public HomeMenuArrayAdapter(Context context, HomeMenuItem[] values, View.OnTouchListener touchListener) {
		super(context, R.layout.home_menu_item, values);
		this.context = context;
		this.values = values;
		this.touchListener = touchListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View menuItemView = null;
		HomeMenuItem menuItem = values[position];
		// Both layouts must contain R.id.label and R.id.icon, since the lookups below run for
		// either kind of row.
		if (menuItem instanceof HomePanicMenuItem) {
			HomePanicMenuItem panicMenuItem = (HomePanicMenuItem) menuItem;
			menuItemView = inflater.inflate(R.layout.panic_menu_item, parent, false);
			menuItemView.setOnTouchListener(touchListener);
		} else {
			menuItemView = inflater.inflate(R.layout.home_menu_item, parent, false);
		}
		TextView label = (TextView) menuItemView.findViewById(R.id.label);
		ImageView icon = (ImageView) menuItemView.findViewById(R.id.icon);
		label.setText(menuItem.getName());
		icon.setImageResource(menuItem.getIcon());

		return menuItemView;
	}

}
