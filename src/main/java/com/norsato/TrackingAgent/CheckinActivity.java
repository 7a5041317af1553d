/*
 * Shows the check-in definitions that have safety timers and opens ConfirmCheckInActivity with the
 * chosen definition's id. The definitions are loaded and sorted by ordinal on a background task
 * each time the activity resumes. A main-thread timer built in onStart calls notifyDataSetChanged
 * once a second so the countdowns drawn by CheckinArrayAdapter stay current. onResume starts the
 * timer after 500 ms and onPause removes it, so the handler and runnable must exist before either
 * runs, which the onStart, onResume, onPause order ensures.
 */
package com.norsato.TrackingAgent;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norsato.core.IntentExtraKeys;
import com.norsato.core.checkin.CheckinDefinition;
import com.norsato.core.data.DataModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * Activity displaying a list of available check-in definitions.
 */
public class CheckinActivity extends NorsatoActivity {

    private final Logger Log = Logger.getLogger(CheckinActivity.class);

    /**
     * Created in onStart on the main thread, so its posts run on the UI thread.
     */
    private Handler mTimerHandler;
    private Runnable mTimerRunnable;

    /**
     * Null until the first query returns, then replaced by a new adapter on each completed
     * refresh.
     */
    private CheckinArrayAdapter mAdapter;
    private ArrayList<CheckinDefinition> mCheckins;

    @Override
    protected void onStart() {
        super.onStart();

        // Create the timer that refreshes the list every second
        mTimerHandler = new Handler();
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // If a tick arrives before any query has returned, the runnable neither refreshes
                // nor reposts itself, so ticking stays stopped until the next onResume posts it
                // again.
                if (mAdapter != null) {
                    // Refresh list view
                    mAdapter.notifyDataSetChanged();
                    // Reposting from inside run keeps a single self-renewing chain, whose pending
                    // post removeCallbacks in onPause drops.
                    mTimerHandler.postDelayed(this, 1000);
                }
            }
        };
    }

    @Override
    protected void onPause() {
        // Stop timer
        mTimerHandler.removeCallbacks(mTimerRunnable);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_checkin);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume reloads from the data module, so definitions changed while paused are picked
        // up on return.
        refreshCheckinList();

        // Resume timer
        mTimerHandler.postDelayed(mTimerRunnable, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Invoked when the options menu item with the back arrow icon is pressed. Behaves as if the
     * back button was pressed.
     * @param item {@link MenuItem}
     * @return bool
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }


    private void refreshCheckinList() {

        Log.debug("Refreshing check-in list...");
        // The activity is passed as the Context for opening the DataModule off the main thread;
        // the result returns through onPostExecute.
        new GetCheckInListTask().execute(this);

        // Show the progress bar
        findViewById(R.id.uiProgressBar).setVisibility(View.VISIBLE);
    }

    private void processDefinitionList(ArrayList<CheckinDefinition> definitions) {

        mCheckins = definitions;

        final ListView listView = (ListView) findViewById(R.id.uiCheckinList);
        // Copied into an exactly sized array because CheckinArrayAdapter indexes an array by
        // position.
        CheckinDefinition[] defs = new CheckinDefinition[definitions.size()];
        mAdapter = new CheckinArrayAdapter(this, definitions.toArray(defs));
        listView.setAdapter(mAdapter);

        // Implementation of a listener capable of executing a particular function when an item in
        // the list view is clicked.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                CheckinDefinition currDef = (CheckinDefinition) parent.getItemAtPosition(position);
                onCheckinSelected(currDef);
            }
        });

        findViewById(R.id.uiProgressBar).setVisibility(View.GONE);
    }

    private void onCheckinSelected(CheckinDefinition definition) {
        Intent confirmCheckInIntent = new Intent(this, ConfirmCheckInActivity.class);
        confirmCheckInIntent.putExtra(IntentExtraKeys.EXTRA_CHECK_IN_DEFINITION_ID, definition.getId());
        startActivity(confirmCheckInIntent);
    }


    /**
     * Asynchronous task for querying the check-in definitions.
     */
    private class GetCheckInListTask extends AsyncTask<Context, Integer, ArrayList<CheckinDefinition>> {

        @Override
        protected ArrayList<CheckinDefinition> doInBackground(Context... contexts) {

            DataModule db = new DataModule(contexts[0]);
            Log.debug("Querying for check-in definitions...");
            // Query for all check definitions with timers
            ArrayList<CheckinDefinition> definitions = db.getCheckinDefinitionsWithTimers();
            Log.debug("Sorting check-in definitions by ordinal...");
            // Sort the definitions based on ordinal value
            Collections.sort(definitions, new Comparator<CheckinDefinition>() {

                @Override
                public int compare(CheckinDefinition lhs, CheckinDefinition rhs) {
                    if (lhs.getOrdinal() == rhs.getOrdinal())
                        return 0;

                    return (lhs.getOrdinal() > rhs.getOrdinal()) ? 1 : -1;
                }
            });

            return definitions;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(ArrayList<CheckinDefinition> result) {
            // Runs on the main thread, where the list view may be changed.
            processDefinitionList(result);
        }
    }

}
