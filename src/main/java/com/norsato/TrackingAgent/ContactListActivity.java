/*
 * Shows a fixed contact list built in code rather than loaded from anywhere. On each resume it
 * builds one ContactListEntry and binds it through ContactListArrayAdapter, passing two click
 * listeners. Tapping the telephone text opens the dialer with that number, and tapping the email
 * text opens a chooser for a plain-text message addressed to it. No data is fetched, so the
 * progress bar is hidden as soon as the list is bound.
 */
package com.norsato.TrackingAgent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ContactListActivity extends NorsatoActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_contact_list);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list and adapter are rebuilt on every resume.
        processContactListEntries();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item (Up) navigates back
        onBackPressed();
        return true;
    }

    /**
     * The adapter attaches this listener to the telephone TextView, so v is that view and its text
     * is the number. For example, "+1 555 010 0199" becomes the URI "tel:+1 555 010 0199".
     * ACTION_DIAL only pre-fills the dialer and places no call.
     */
    private View.OnClickListener mTelephoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView telephoneTextView = (TextView)v;
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + telephoneTextView.getText()));
            startActivity(intent);
        }
    };

    private View.OnClickListener mEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView emailTextView = (TextView)v;
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // EXTRA_EMAIL expects a String array of recipients, even when there is only one
            // address.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String [] { emailTextView.getText().toString() });
            try
            {
                // If no installed activity can handle the chooser intent, startActivity throws
                // ActivityNotFoundException, and the toast reports that instead.
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ContactListActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * The entries are hard-coded, so there is no wait to show a spinner for; the progress bar is
     * hidden right after binding.
     */
    private void processContactListEntries() {
        List<ContactListEntry> entries = new ArrayList<ContactListEntry>();

        ContactListEntry entry = new ContactListEntry();
        entry.setName("Acme Response Desk");
        entry.setTelephoneNumber("+1 555 010 0199");
        entry.setEmailAddress("desk@acme.example");
        entries.add(entry);

        ListView listView = (ListView) findViewById(R.id.uiResultsList);
        listView.setAdapter(new ContactListArrayAdapter(this, entries.toArray(new ContactListEntry[entries.size()]), mTelephoneListener, mEmailListener));

        View progressBar = findViewById(R.id.uiProgressBar);
        progressBar.setVisibility(View.GONE);
    }

}
