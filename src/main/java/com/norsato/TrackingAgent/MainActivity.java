package com.norsato.TrackingAgent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.norsato.core.IntentActions;
import com.norsato.core.SchedulerService;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.data.DataModule;

/**
 * Main UI activity.
 * <P>
 * The main purpose of this Activity is to perform an activation (if the
 * activation details are invalid) or present the menu UI (which the user
 * can choose an action from).
 */
public class MainActivity extends Activity
{
	/**
	 * Constructor.
	 */
	public MainActivity()
	{}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate. Passing false writes the defaults only on first run and
		// leaves existing values untouched.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		// Tell the scheduler service to configure the check in alarm
		Intent i = new Intent(this, SchedulerService.class);
		// Sent on every resume, so the alarm is reconfigured each time this activity comes to the
		// front.
		i.setAction(IntentActions.ACTION_CONFIGURE_ALARM);
		WakefulIntentService.startServiceWakeful(this, i);

		// Determine whether activation has already been performed
		DataModule dm = new DataModule(this);

		// Every resume routes to one of two activities. This activity is not finished, so
		// returning to it repeats the routing.
		if (dm.getActivationDetails().isIsValid())
		{
			// Start the home activity, which presents key functions to the user
			startActivity(new Intent(this, HomeActivity.class));
		}
		else
		{
			// Start the activation activity, which walks the user through the
			// activation process.
			startActivity(new Intent(this, ActivateActivity.class));
		}

		super.onResume();
	}
}
