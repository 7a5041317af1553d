/*
 * Renders each ConfirmMessageOptionEntry as a confirm_message_option_item row showing its alpha
 * code and option text.
 */
package com.norsato.TrackingAgent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ConfirmMessageOptionArrayAdapter extends ArrayAdapter<ConfirmMessageOptionEntry>
{
    private final Context context;
    /**
     * Indexed directly by position in getView.
     */
    private final ConfirmMessageOptionEntry[] values;

    public ConfirmMessageOptionArrayAdapter(Context context, ConfirmMessageOptionEntry[] values)
    {
        super(context, R.layout.confirm_message_option_item, values);
        this.context = context;
        this.values = values;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView = convertView;

        // A row is inflated only when no recycled view is supplied. Both text fields are
        // overwritten each time, so a reused row carries no stale text.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.confirm_message_option_item, parent, false);
        }

        TextView alphaCode = (TextView) itemView.findViewById(R.id.uiAlphaCode);
        TextView text = (TextView) itemView.findViewById(R.id.uiText);

        ConfirmMessageOptionEntry entry = values[position];

        alphaCode.setText(entry.getAlphaCode());
        text.setText(entry.getText());

        return itemView;
    }
}
