/*
 * Binds an array of LocationReportEntry objects to list rows showing location name, fix-type text
 * and icon, and fix time. getView reuses a recycled row when one is given and otherwise inflates
 * location_report_item, then fills its four views from the entry at that row's position.
 */
package com.norsato.TrackingAgent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

/**
 * An adapter for displaying location history results
 */
public class LocationReportArrayAdapter extends ArrayAdapter<LocationReportEntry>
{

	private final Context context;
	/**
	 * The same array is handed to the superclass, and getView indexes it directly by position.
	 */
	private final LocationReportEntry[] values;

	public LocationReportArrayAdapter(Context context, LocationReportEntry[] values)
	{
		super(context, R.layout.location_report_item, values);
		this.context = context;
		this.values = values;
	}

	@SuppressLint("SimpleDateFormat") @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		
		// A recycled row keeps old text, but every field below is overwritten, so reuse shows no
		// stale data.
		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.location_report_item, parent, false);
		}
		
		TextView uiLocationName = (TextView)rowView.findViewById(R.id.uiLocationName);
		TextView uiFixTypeText = (TextView)rowView.findViewById(R.id.uiFixTypeText);
		TextView uiFixTimeText = (TextView)rowView.findViewById(R.id.uiFixTimeText);
		ImageView uiFixTypeImage = (ImageView)rowView.findViewById(R.id.uiFixTypeImage);
		
		// Assign values to controls.
		LocationReportEntry entry = values[position];
		
		uiLocationName.setText(entry.getLocationName());
		uiFixTypeText.setText(PositionUtility.getStringResourceForFixType(entry.getFixType()));
		uiFixTypeImage.setImageResource(PositionUtility.getImageResourceForFixType(entry.getFixType()));

         // 24 Hour format, month name (3 letters), date of month
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm d MMM");
		// Uses the default locale, so a fix at 14:05 on 3 March shows as "14:05 3 Mar" in English.
		uiFixTimeText.setText(sdf.format(entry.getFixTime()));
		
		return rowView;
	}
}
