package com.norsato.TrackingAgent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.checkin.CheckinDefinition;
import com.norsato.core.checkin.CheckinService;
import com.norsato.core.data.DataModule;
import com.norsato.core.data.PersonalSettings;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Home screen menu panel with check-in, privacy, security and ISOS panels. It implements
 * PrivacyUiHandler so the host can push privacy state into the controls.
 */
public class HomeMenuPanelFragment extends Fragment implements PrivacyUiHandler
{
    /// <summary>
    /// The logger
    /// </summary>
    private final Logger Log = Logger.getLogger(HomeMenuPanelFragment.class);
    
    /**
     * The ISOS phone number
     */
    private static final String ISOS_NUMBER = "+15550100001";
    
    /**
     * The Security number
     */
    private static final String SECURITY_NUMBER = "+15550100002";
	
    /**
     * The reference to the View that this Fragment handles 
     */
	private View mView = null;
	
	/**
	 * A reference to the DataModule
	 */
	private DataModule mDataModule = null;
	
	/**
	 * The ProgressDialog instance.
	 */
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * The BroadcastReceiver used to handle broadcasts
	 */
    private BroadcastReceiver mReceiver = new BroadcastReceiver ()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	
        	// The null check keeps equals from being called when a broadcast carries no action. Only
        	// this panel's own check-in, whose progress dialog is up, is answered.
        	if (action != null && action.equals(IntentActions.ACTION_CHECKIN_COMPLETE) && mProgressDialog != null)
        	{
        		onCheckinComplete(intent);
        	}
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
                
        Context context = getActivity();
        if (context != null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(IntentActions.ACTION_CHECKIN_COMPLETE);
            
            // The receiver stays registered until the fragment is destroyed, so a completion
            // broadcast sent while it is paused still reaches onCheckinComplete.
            context.registerReceiver (mReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Context context = getActivity();
        if (context != null && mReceiver != null)
        {
            // This pairs with registerReceiver in onCreate and must pass the same receiver
            // instance.
            context.unregisterReceiver(mReceiver);
        }
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    Context context = getActivity();
	    if (context == null)
        {
            Log.warn("No context available");
            // Returning null gives the fragment no view. mView and mDataModule then stay null, so
            // later handlers log and return.
            return null;
        }
	    
		// Created before the panels are set up, because the privacy and check-in handlers read it.
		mDataModule = new DataModule(context);
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		mView = inflater.inflate(R.layout.home_menu_panel, container, false);

		// Each setup method reads mView, so these calls must come after the inflate.
		setupCheckinPanel();
		setupPrivacyPanel();
		setupSecurityPanel();
		setupIsosPanel();

		return mView;
	}
	
	@Override
	public void onPrivacyDisabled()
	{
	    updateControls(false);
	}
	
	@Override
	public void onPrivacyEnabled()
	{
	    updateControls(true);
	}

	/**
	 * Handle a check-in complete BC
	 * @param intent The intent containing check-in data
	 */
	private void onCheckinComplete(Intent intent)
	{
		// Dismiss the dialog
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			// Cleared after dismissing, so a later broadcast does not dismiss a stale reference.
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		String title;
		String message;
		
		// A broadcast without this extra is treated as a failure.
		boolean success = intent.getBooleanExtra(IntentExtraKeys.EXTRA_CHECKIN_SUCCESS, false);
		if (success)
		{
		    // If the receipt extra is absent, it is concatenated as the text "null".
		    String receiptId = intent.getStringExtra(IntentExtraKeys.EXTRA_CHECKIN_RECEIPT);
		    
			title = "Check-in complete";
			message = "Check-in submitted successfully.\n" + "Receipt Number: " + receiptId;
		} 
		else 
		{
		    String failureReason = intent.getStringExtra(IntentExtraKeys.EXTRA_REASON);
		    
			title = "Check-in failed";
			message = "Reason: " + failureReason;
		}
		

		// Tell the user the result
		Context dialogContext = getActivity();
		// The broadcast can arrive after the fragment has detached. The progress dialog is still
		// dismissed, but the result is not shown.
		if (dialogContext == null)
		{
			Log.warn("No context available");
			return;
		}
		
		// Not cancelable, so only the OK button closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(title)
			   .setMessage(message)
			   .setCancelable(false)
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			   {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       dialog.cancel();
                   }
               });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Setup the handling for the privacy panel
	 */
	private void setupPrivacyPanel()
	{
		if (mView == null)
		{
			Log.warn("No view available");
			return;
		}
		
		View panel = mView.findViewById(R.id.privacyPanel);
		// Declared final so the panel click listener can read its state.
		final CompoundButton privacySwitch = (CompoundButton)panel.findViewById(R.id.uiPrivacySwitch);

		privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				handlePrivacySwitch(isChecked);
			}
		});
		
		panel.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View view)
            {
                // The panel click asks for the opposite of the current switch state but does not
                // flip the switch. The switch only changes when updateControls runs.
                boolean isChecked = !privacySwitch.isChecked();
                handlePrivacySwitch(isChecked);
            }
		});
	}
	
	/**
	 * Handle a change in the privacy switch.
	 * @param isChecked Whether the privacy switch is checked
	 */
	private void handlePrivacySwitch(boolean isChecked)
	{
		if (mDataModule == null)
		{
			Log.warn("Data module is not available");
			return;
		}
		
		// Update the data module settings.
		PersonalSettings ps = mDataModule.getPersonalSettings();
		// The setting is committed whether or not the host activity handles the change.
		ps.setEnablePrivacyMode(isChecked);
		mDataModule.commitPersonalSettings(ps);

		// Notify the listener of the changed state.
		Activity activity = getActivity();
		// Only a host that implements PrivacyUiHandler is told. Otherwise the setting is saved but
		// no control is updated.
		if (activity != null && (activity instanceof PrivacyUiHandler))
		{
		    PrivacyUiHandler handler = (PrivacyUiHandler)activity;
		    
		    if (isChecked)
		        handler.onPrivacyEnabled();
		    else
		        handler.onPrivacyDisabled();
		}
	}
	
	/**
	 * Set up the security panel UI.
	 */
	private void setupSecurityPanel()
	{
		if (mView == null)
		{
			Log.warn("No view available");
			return;
		}
		
        // Captured at setup time and used later by the click listener.
        final Context context = getActivity();
        if (context == null)
        {
            Log.warn("No context available");
            return;
        }
		
		View panel = mView.findViewById(R.id.securityPanel);
        panel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Uri number = Uri.parse ("tel:" + SECURITY_NUMBER);
                // ACTION_DIAL only opens the dialer with the number filled in. It needs no call
                // permission, and the user must still place the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                context.startActivity(callIntent);
            }
		});
	}
	
	/**
     * Set up the ISOS panel UI.
     */
    private void setupIsosPanel()
    {
        if (mView == null)
        {
            Log.warn("No view available");
            return;
        }
        
        final Context context = getActivity();
        if (context == null)
        {
            Log.warn("No context available");
            return;
        }
        
        View panel = mView.findViewById(R.id.isosPanel);
        panel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Uri number = Uri.parse ("tel:" + ISOS_NUMBER);
                Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                context.startActivity(callIntent);
            }
        });
    }
    
    /**
     * Set up the check-in panel UI.
     */
    private void setupCheckinPanel()
    {
        if (mView == null)
        {
            Log.warn("No view available");
            return;
        }
        
        // Every panel tap uses the same values: this message and a 0 h 1 min timer. The timer
        // values are sent only when the definition allows a user timer.
        final String message = "Checked in from front screen";
        final Short hours = 0;
        final Short minutes = 1;
        
        View panel = mView.findViewById(R.id.checkinPanel);
        panel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                performCheckIn(message, hours, minutes);
            }
        });
    }
	
	/**
	 * Update the various UI status controls
	 */
	private void updateControls(boolean privacyEnabled)
	{
		if (mView == null)
		{
			Log.warn("No view available");
			return;
		}
		
		// Looked up on each call rather than cached.
		TextView statusText = (TextView)mView.findViewById(R.id.uiPrivacyStatusText);
		CompoundButton privacySwitch = (CompoundButton)mView.findViewById(R.id.uiPrivacySwitch);
		
		if (privacyEnabled)
		{
			statusText.setText(R.string.enabled);
			statusText.setTextColor(Color.parseColor("#4CAF50")); // Light green
			// setChecked fires the switch's change listener only when the state actually changes,
			// which runs handlePrivacySwitch again with the same value.
			privacySwitch.setChecked(true);
		}
		else
		{
			statusText.setText(R.string.not_enabled);
			statusText.setTextColor(Color.BLACK);
			privacySwitch.setChecked(false);
		}
	}
	
	/**
     * Performs a check-in to the first available check-in definition.
     *
     * @param message The check-in messsage
     * @param hours The check-in timer hours
     * @param minutes The check-in timer minutes
     */
    private void performCheckIn(String message, Short hours, Short minutes)
    {
        Context context = getActivity();
        if (context == null)
        {
            Log.warn("No context available");
            return;
        }
        
        if (mDataModule == null)
        {
            Log.warn("Data module is not available");
            return;
        }
        
        // This will start a check-in to the first definition in the list.
        ArrayList<CheckinDefinition> defs = mDataModule.getCheckinDefinitionsWithTimers();
        // There must be at least one check-in definition
        if ( defs == null || defs.toArray().length == 0 )
        {
            Log.info("No check-in definitions are available.");
            
            // The no-definitions case gets the same dialog style as a failed check-in result.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Check-in failed")
                   .setMessage("Reason: No check-in defintions are available.")
                   .setCancelable(false)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           dialog.cancel();
                       }
                   });
            
            AlertDialog alert = builder.create();
            alert.show();
            
            return;
        }
        String id = defs.get(0).getId();
        
        Log.info(String.format("Starting check-in with Id %s", id));
        
        CheckinDefinition def = mDataModule.getCheckInDefinition(id);
        // An unknown ID aborts after logging only. No dialog is shown and no service is started.
        if (def == null)
        {
            Log.warn(String.format("Attempted to check-out with invalid check-in ID %s", id));
            return;
        }
        
        // Show a progress dialog; it is dismissed when the check-in completes.
        mProgressDialog = ProgressDialog.show(context, "Checking-in", "Please wait...", false);
        
        // Create the intent
        Intent intent = new Intent(context, CheckinService.class);
        // The service's result comes back as the completion broadcast handled in
        // onCheckinComplete.
        intent.setAction(IntentActions.ACTION_CHECKIN_START);
        intent.putExtra(IntentExtraKeysUi.EXTRA_CHECK_IN_DEFINITION_ID, def.getId());
        
        // When the definition disallows a user timer, no timer extras are sent at all.
        if (def.getAllowUserTimer())
        {
            intent.putExtra(IntentExtraKeys.EXTRA_CHECKIN_TIMER_HOURS, hours);
            intent.putExtra(IntentExtraKeys.EXTRA_CHECKIN_TIMER_MINUTES, minutes);
        }
        
        if (message != null)
            intent.putExtra(IntentExtraKeys.EXTRA_CHECKIN_MESSAGE, message);
  
        WakefulIntentService.startServiceWakeful(context, intent);
    }
}
