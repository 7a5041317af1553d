/*
 * Binds an array of ContactListEntry to rows inflated from contact_list_item. Each row shows the
 * name, telephone number and email address. The telephone and email views get the click listeners
 * supplied by the caller, so the activity decides what a tap does. A recycled row is reused
 * whenever the ListView supplies one.
 */
package com.norsato.TrackingAgent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ContactListArrayAdapter extends ArrayAdapter<ContactListEntry>
{
    private final Context context;
    private final android.view.View.OnClickListener mTelephoneListener;
    private final android.view.View.OnClickListener mEmailListener;
    /**
     * The same array is passed to ArrayAdapter, and getView indexes it directly by position.
     */
    private final ContactListEntry[] values;

    public ContactListArrayAdapter(Context context, ContactListEntry[] values, android.view.View.OnClickListener telephoneListener, android.view.View.OnClickListener emailListener) {
        super(context, R.layout.contact_list_item, values);
        this.context = context;
        this.values = values;
        this.mTelephoneListener = telephoneListener;
        this.mEmailListener = emailListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A new row is inflated only when there is no recycled view. attachToRoot is false because
        // the ListView adds the row to the parent itself.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.contact_list_item, parent, false);
        }

        TextView contactTextView = (TextView)rowView.findViewById(R.id.uiContactName);
        TextView telephoneTextView = (TextView)rowView.findViewById(R.id.uiTelephoneNumber);
        TextView emailTextView = (TextView)rowView.findViewById(R.id.uiEmailAddress);

        ContactListEntry nt = values[position];
        contactTextView.setText(nt.getName());
        telephoneTextView.setText(nt.getTelephoneNumber());
        emailTextView.setText(nt.getEmailAddress());
        // The same listener instances serve every row. Each listener tells rows apart by the text
        // of the view it receives, and setting them on every bind keeps recycled rows wired.
        telephoneTextView.setOnClickListener(mTelephoneListener);
        emailTextView.setOnClickListener(mEmailListener);

        return rowView;
    }

}
