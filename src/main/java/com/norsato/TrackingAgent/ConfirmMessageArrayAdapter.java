/*
 * Renders each ConfirmMessageEntry into a confirm_message_item row, showing its title, message,
 * formatted expiry, receive time relative to now and any earlier response.
 */
package com.norsato.TrackingAgent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class ConfirmMessageArrayAdapter extends ArrayAdapter<ConfirmMessageEntry>
{
    private final Context context;
    /**
     * Kept alongside the superclass copy because getView indexes this array directly by position.
     */
    private final ConfirmMessageEntry[] values;

    public ConfirmMessageArrayAdapter(Context context, ConfirmMessageEntry[] values)
    {
        super(context, R.layout.confirm_message_item, values);
        this.context = context;
        this.values = values;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView = convertView;

        // A new row is inflated only when no recycled view is passed in. Every field is rewritten
        // below, so a reused row keeps no data from its previous entry.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.confirm_message_item, parent, false);
        }

        TextView title = (TextView) itemView.findViewById(R.id.uiTitle);
        TextView message = (TextView) itemView.findViewById(R.id.uiMessage);
        TextView expires = (TextView) itemView.findViewById(R.id.uiExpiresOn);
        TextView createdOn = (TextView) itemView.findViewById(R.id.uiCreatedOn);
        TextView previousResponse = (TextView) itemView.findViewById(R.id.uiPreviousResponse);

        ConfirmMessageEntry entry = values[position];

        title.setText(entry.getTitle());
        message.setText(entry.getMessage());

        // Fixed day/month/year pattern with a 24-hour clock, independent of the locale's date
        // format; a new formatter is created for each row.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy, HH:mm");

        expires.setText(context.getString(R.string.expires, formatter.format(entry.getExpiresOn())));

        // Creation time relative to the current moment, measured in seconds at the finest and with
        // abbreviated unit names.
        CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(
                entry.getCreatedOn().getTime(),
                System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL);
        createdOn.setText(context.getString(R.string.received, relativeTimeSpanString));

        String response = entry.getPreviousResponse();
        // Cleared first so a recycled row does not keep an old response when this entry has none.
        // Null and empty strings both count as no response.
        previousResponse.setText("");

        if (response != null && !response.isEmpty())
        {
            previousResponse.setText(context.getString(R.string.previously_responded, response));
        }

        return itemView;
    }
}
