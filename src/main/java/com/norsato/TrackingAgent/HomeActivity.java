/*
 * Drives the home screen: the activated person's name, a circular avatar, and either the last
 * location fix or the privacy-mode section, plus a menu built from the device-profile flags and a
 * panic button that triggers when held. Broadcasts are registered in onResume and removed in
 * onPause, and they refresh the screen. updateDetails re-reads everything from DataModule and
 * finishes the activity once activation is no longer valid. A 100 ms timer, recreated on each
 * resume, feeds a Handler that adds up how long onTouch reports the panic row as held, and starts
 * PanicService at three seconds. mPanelMode, read from the profile and toggled by menu items,
 * chooses between a reduced panel and the full menu.
 */
package com.norsato.TrackingAgent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.activation.ActivationDetails;
import com.norsato.core.activation.DeviceProfileFlags;
import com.norsato.core.activation.Theme;
import com.norsato.core.bluetooth.BluetoothLeService;
import com.norsato.core.data.DataModule;
import com.norsato.core.data.PersonalSettings;
import com.norsato.core.panic.PanicService;
import com.norsato.core.position.LastLocation;
import com.norsato.core.position.PositionService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends NorsatoActivity implements View.OnTouchListener, PrivacyUiHandler {

	private static final String LOG_TAG = "HomeActivity";
	/**
	 * Set by onTouch on press and release, and cleared when a panic fires; only the timer callback
	 * reads it, turning it into accumulated hold time.
	 */
	private boolean mPanicButtonDown; // not to be used for UI updates, use only for timer update logic
	/**
	 * Seconds the panic row has been held, kept between 0 and 3 by onPanicTimerCallback; reaching
	 * 3 starts the panic.
	 */
	private double mButtonHoldTime;
	/**
	 * True shows the reduced panel, a single location options row plus a separate panic list;
	 * false shows the full menu built from the profile flags.
	 */
	private boolean mPanelMode;
	
	/**
	 * Progress bar inside the last panic row pressed; until the first press it is null, and the
	 * timer still counts but draws nothing.
	 */
	private ProgressBar mPanicProgress;
	private Timer mTimer;
	/**
	 * Created on the main thread, so messages sent from the Timer's background thread run
	 * onPanicTimerCallback on the UI thread, where views may be changed.
	 */
	private Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onPanicTimerCallback();
		}
	};
	
	/**
	 * Position-complete and panic-updated broadcasts have no branch of their own and fall through
	 * to a full updateDetails.
	 */
	private BroadcastReceiver mReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Check the action to see what happened
			String action = intent.getAction();			
			
			if(action.equals(IntentActions.ACTION_ACTIVATIONUPDATE))
			{
				// The state of activation has changed
				boolean state  = intent.getBooleanExtra(IntentExtraKeys.EXTRA_ACTIVATION_STATE, false);
				String reason = intent.getStringExtra(IntentExtraKeys.EXTRA_REASON);						
				HomeActivity.this.activationUpdate(state, reason);
			} else if (action.equals(IntentActions.ACTION_POSITION_UPDATE))
			{
				updatePosition(intent);				
			} else if (action.equals(IntentActions.ACTION_DEVICE_PROFILE_UPDATE)) {
				// A profile change can flip the panel bit, so the mode is re-read before the menu
				// is rebuilt.
				setPanelMode();
				updateMenu();
			} else {
				updateDetails();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		// Reconnect to paired BT devices
		reconnectToPairedBluetoothDevices();
		
		// Panel mode is computed here and again on profile updates; onResume then builds the menu
		// from it.
		setPanelMode();
	}
	
	private void setPanelMode() {
		DataModule dataModule = new DataModule(this);
		int flags = dataModule.getDeviceProfile().getFlags();
		mPanelMode = false;
		// Only bit 0x10000 of the profile flags is tested here; when it is clear the panel stays
		// off.
		if ((flags & 0x10000) > 0) {
			mPanelMode = true;
		}
	}
	
	private void reconnectToPairedBluetoothDevices() {
		
		Intent intent = new Intent(this, BluetoothLeService.class);
		intent.setAction(IntentActions.ACTION_BLUETOOTH_CONNECT_PAIRED_DEVICES);
		WakefulIntentService.startServiceWakeful(this, intent);
	}
	
	@Override
	protected void onResume() {
		
		// Each action added here without a branch in the receiver gets only updateDetails.
		IntentFilter filter = new IntentFilter();
		filter.addAction(IntentActions.ACTION_ACTIVATIONUPDATE);
		filter.addAction(IntentActions.ACTION_POSITION_COMPLETE);
		filter.addAction(IntentActions.ACTION_POSITION_UPDATE);
		filter.addAction(IntentActions.ACTION_DEVICE_PROFILE_UPDATE);
		filter.addAction(IntentActions.ACTION_PANIC_UPDATED);				
		registerReceiver(mReceiver, filter);
		
		updateDetails();
		updateMenu();
		
		// Create and start the timer (for panic button)
		mButtonHoldTime = 0;
		// Hold state is reset on each resume, so a press still down when the activity paused
		// cannot keep counting.
		mPanicButtonDown = false;
		// A cancelled java.util.Timer cannot be rescheduled, so the cancel in onPause forces a new
		// Timer here; it ticks immediately and then every 100 ms.
		mTimer = new Timer();
        mTimer.schedule(new TimerTask() {   
            @Override
            public void run() {                
            	mTimerHandler.sendEmptyMessage(0); // Send message to handler
            }
        }, 0, 100);
        
        // Make sure the base panel is hidden
        RelativeLayout basePanel = (RelativeLayout) findViewById(R.id.uiBasePanel);
        basePanel.setVisibility(View.GONE);
		
		super.onResume();
	}
	
	@Override
	protected void onThemeUpdate() {
		super.onThemeUpdate();
		String title = getCurrentTheme().getTitle();
		if(title == null || title.length() == 0)
			title = getString(R.string.app_name);
		setTitle(title);
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Stopping the timer ends the panic countdown while the screen is in the background;
		// onResume restarts it from zero.
		mTimer.cancel();
		unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onBackPressed() {
		// Do nothing
	}
	
	private void activationUpdate(boolean state, String reason) {
		
		// If the new state is false, we need to close this activity
		if(!state) {
			
			// Deactivated, close this activity
			finish();			
		}else{
			updateDetails();
		}
	}

	@Override
	public void onPrivacyEnabled() {		
		// Final so that the click listener below commits the privacy change through the same
		// module.
		final DataModule dataModule = new DataModule(this);
		
		// Update the UI
		View locationView = findViewById(R.id.uiLocation);
		locationView.setVisibility(View.GONE);
		locationView = findViewById(R.id.uiPrivacyModeSection);
		locationView.setVisibility(View.VISIBLE);
		
		TextView disablePrivacyModeButton = (TextView) findViewById(R.id.uiDisablePrivacyMode);
		// The listener is replaced on each call; after the setting is cleared, updateDetails
		// re-reads it and switches the screen back through onPrivacyDisabled.
		disablePrivacyModeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Disable privacy mode
				PersonalSettings set = dataModule.getPersonalSettings();
				set.setEnablePrivacyMode(false);
				dataModule.commitPersonalSettings(set);
				updateDetails();
			}
		});
		
		((PrivacyUiHandler) getFragmentManager().findFragmentById(R.id.uiMenuPanel)).onPrivacyEnabled();
	}

	@Override
	public void onPrivacyDisabled() {
		
		// Update the UI
		View locationView = findViewById(R.id.uiLocation);
		locationView.setVisibility(View.VISIBLE);
		locationView = findViewById(R.id.uiPrivacyModeSection);
		locationView.setVisibility(View.GONE);
		
		((PrivacyUiHandler)getFragmentManager().findFragmentById(R.id.uiMenuPanel)).onPrivacyDisabled();
	}
	
	/**
	 * Rebuilds the whole screen from DataModule: title, activation check, name, avatar, and then
	 * either the privacy section or the last fix. It runs on resume, on most broadcasts and after
	 * privacy is turned off.
	 */
	@SuppressLint("SimpleDateFormat")
	private void updateDetails(){
		
		// Make sure the progress is not visible
		ProgressBar progress = (ProgressBar) findViewById(R.id.uiLocationProgress);		
		progress.setVisibility(View.GONE);
		
		// Get the data module 
		DataModule dataModule= new DataModule(HomeActivity.this);
		
		// Get the activation details
		ActivationDetails details = dataModule.getActivationDetails();
		Theme theme = dataModule.getTheme();
		
		// Update the title
		if(theme.getTitle() == null) {
			setTitle(R.string.app_name);
		} else {
			setTitle(theme.getTitle());
		}	
		
		// Are we an activated device
		if(!details.isIsValid()) {
			// A device that is no longer activated leaves this screen, and the return keeps the
			// view updates below from running on invalid details.
			finish();
			return;
		}		
		
		// Update the fields
		TextView personName = (TextView) findViewById(R.id.uiPersonName);
		personName.setText(details.getPersonName());
		// The theme logo takes precedence over the person's avatar; a positive panic code adds the
		// ring drawn by createAvatarImage.
		if(theme.getLogo() != null)
			createAvatarImage(theme.getLogo(), details.getPanicCode() > 0);
		else
			createAvatarImage(details.getAvatar(), details.getPanicCode() > 0);
		
		// Get the last location
		LastLocation lastLocation = dataModule.getLastLocation();
		
		// Get the text views
		TextView subTitle = (TextView) findViewById(R.id.uiSubTitle);
		ImageView clockImage = (ImageView) findViewById(R.id.uiClockImage);
		TextView fixTimeText = (TextView) findViewById(R.id.uiFixTimeText);
        ImageView fixImage = (ImageView) findViewById(R.id.uiFixTypeImage);
        TextView fixDetails = (TextView) findViewById(R.id.uiFixTypeText);
   
        PersonalSettings settings = dataModule.getPersonalSettings();
        boolean privacyMode = settings.getEnablePrivacyMode();
        
		// Update UI or state
		if(privacyMode) {
			
			onPrivacyEnabled();
			
		} else {			
	        onPrivacyDisabled();
	        	     		
			if(lastLocation.isValid()) {
				 	
				subTitle.setText(R.string.last_location);
				clockImage.setVisibility(View.VISIBLE);
				fixTimeText.setVisibility(View.VISIBLE);
				fixImage.setVisibility(View.VISIBLE);
				fixDetails.setVisibility(View.VISIBLE);
				
				// Gives text such as 14:05 3 Mar, with month names in the default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm d MMM");
				fixTimeText.setText(sdf.format(lastLocation.getFixTime()));
				int source = lastLocation.getFixType();
				// The stored fix type picks both the label and the icon through PositionUtility.
				fixDetails.setText(PositionUtility.getStringResourceForFixType(source));				       	  
				fixImage.setImageResource( PositionUtility.getImageResourceForFixType(source));
			}else{
				subTitle.setText(R.string.no_location_yet);
				clockImage.setVisibility(View.GONE);
				fixTimeText.setVisibility(View.GONE);
				fixImage.setVisibility(View.GONE);
				fixDetails.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Handles ACTION_POSITION_UPDATE by hiding the last-fix fields and showing the progress bar,
	 * which stays until a later updateDetails hides it.
	 */
	private void updatePosition(Intent intent) {
		
		// Get the text views
		TextView subTitle = (TextView) findViewById(R.id.uiSubTitle);
		View clockImage = findViewById(R.id.uiClockImage);
		View fixTimeText = findViewById(R.id.uiFixTimeText);
        View fixImage = findViewById(R.id.uiFixTypeImage);
        View fixDetails = findViewById(R.id.uiFixTypeText);
        ProgressBar progress = (ProgressBar) findViewById(R.id.uiLocationProgress);
        
        // Update the UI        		
		subTitle.setText(R.string.locating);
		clockImage.setVisibility(View.GONE);
		fixTimeText.setVisibility(View.GONE);
		fixImage.setVisibility(View.GONE);
		fixDetails.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		
		// Update progress
		int completion = intent.getIntExtra(IntentExtraKeys.EXTRA_LOCATION_PROGRESS, 0);
		// A missing progress extra reads as 0, so the bar shows empty.
		progress.setProgress(completion);
	}
	
	private void onHomeMenuItemSelected(HomeMenuItem item) {
		// Items are identified by their string resource id, so each case below must use the same
		// id the item was built with in updateMenu.
		int id = item.getName();
		
		switch (id) {
		case R.string.locate_now:
			{
				Intent intent = new Intent(this, PositionService.class);
				intent.setAction(IntentActions.ACTION_GET_POSITION);
				WakefulIntentService.startServiceWakeful(this, intent);
			}
			break;
		case R.string.query_current_location:
			startActivity(new Intent(HomeActivity.this, QueryLocationActivity.class));
			break;
		case R.string.location_report:
			startActivity(new Intent(HomeActivity.this, LocationReportActivity.class));
			break;
		case R.string.settings:
			startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
			break;
		case R.string.norsato_stream:
			startActivity(new Intent(HomeActivity.this, BroadcastVideoActivity.class));
			break;
		case R.string.norsato_messages:			
			startActivity(new Intent(HomeActivity.this, ConfirmMessagesActivity.class));
			break;
		case R.string.check_in:
			startActivity(new Intent(HomeActivity.this, CheckinActivity.class));
			break;
		case R.string.tools:
			startActivity(new Intent(HomeActivity.this, ToolsActivity.class));
			break;
		case R.string.contact_information:
			startActivity(new Intent(HomeActivity.this, ContactListActivity.class));
			break;
		// These two entries toggle between the reduced panel and the full menu, but only while the
		// panel bit is set in the profile. location_options sets mPanelMode to false to show the
		// full list, and that list's first entry, main_menu, sets it back to true.
		case R.string.main_menu:
		case R.string.location_options:
			DataModule dataModule = new DataModule(this);
			int deviceFlags = dataModule.getDeviceProfile().getFlags();
			if ((deviceFlags & 0x10000) > 0) {
				mPanelMode = (id == R.string.main_menu);
				updateMenu();
			}
			break;
		}
	}

	/**
	 * Rebuilds the list adapter from mPanelMode and the device profile, so it must run after
	 * setPanelMode whenever the profile may have changed.
	 */
	private void updateMenu() {
		ListView menuList = (ListView) findViewById(R.id.uiMenuList);
		View menuPanel = findViewById(R.id.uiMenuPanel);
		ArrayList<HomeMenuItem> items = new ArrayList<HomeMenuItem>();
		if (mPanelMode) {
			// If panel mode is set (device profile) then show only the location options and the panic item.
			menuPanel.setVisibility(View.VISIBLE);
			items.add(new HomeMenuItem(R.string.location_options, R.drawable.locate_now));
			// Reduce the height of the main menu panel
			ViewGroup.LayoutParams params = menuList.getLayoutParams();
			// Converts 48 sp to pixels, for example 96 px at a scaled density of 2, which leaves
			// room for the single location options row.
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48, getResources().getDisplayMetrics());
			menuList.setLayoutParams(params);
			// Create a separate panic menu item and add to panic panel view
			ArrayList<HomeMenuItem> panicItems = new ArrayList<HomeMenuItem>();
			panicItems.add(new HomePanicMenuItem(R.string.activate_silent_panic_alert, R.drawable.panic));
			// The panic entry gets its own list, so its touch listener and progress bar work while
			// the main list holds one row.
			HomeMenuArrayAdapter adapter = new HomeMenuArrayAdapter(this, panicItems.toArray(new HomeMenuItem[items.size()]), this);
			ListView panicList = (ListView) findViewById(R.id.uiPanicList);
			panicList.setAdapter(adapter);
		} else {
			// If panel mode is not set then show all menu items as defined in the device profile.
			menuPanel.setVisibility(View.GONE);
			// Reset the list height to wrap content
			ViewGroup.LayoutParams params = menuList.getLayoutParams();
			// Restores the height that the panel branch shrank, since the same ListView is reused
			// across mode switches.
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			menuList.setLayoutParams(params);
			DataModule dataModule = new DataModule(this);
			int deviceFlags = dataModule.getDeviceProfile().getFlags();
			// Show panel menu item (back button)
			if ((deviceFlags & 0x10000) > 0) {
				items.add(new HomeMenuItem(R.string.main_menu, R.drawable.main_menu));
			}
			// Show "locate now" menu item
			if((deviceFlags & DeviceProfileFlags.ALLOW_LOCATE_NOW) > 0) {
				items.add(new HomeMenuItem(R.string.locate_now, R.drawable.locate_now));
			}
			// Show "location report" menu item
			if((deviceFlags & DeviceProfileFlags.ALLOW_LOCATION_REPORT) > 0) {
				items.add(new HomeMenuItem(R.string.location_report, R.drawable.location_report));
			}
			// Show "query current location" menu item
			if((deviceFlags & DeviceProfileFlags.ALLOW_QUERY_CURRENT_LOCATION) > 0) {
				items.add(new HomeMenuItem(R.string.query_current_location, R.drawable.query_current_location));
			}
			// Show "checkin" menu item
			if(dataModule.getCheckinDefinitionCount() > 0) {
				items.add(new HomeMenuItem(R.string.check_in, R.drawable.checkin));
			}
			// Show "stream" menu item
			if((deviceFlags & DeviceProfileFlags.ALLOW_VIDEO_BROADCASTING) > 0) {
				items.add(new HomeMenuItem(R.string.norsato_stream, R.drawable.norsato_stream));
			}
			// Show "mass messaging" menu item
			if((deviceFlags & DeviceProfileFlags.ALLOW_CONFIRM_MESSAGING) > 0) {
				items.add(new HomeMenuItem(R.string.norsato_messages, R.drawable.mass_messaging));
			}
			// Show "tools" menu item
			items.add(new HomeMenuItem(R.string.tools, R.drawable.tools));
			// Show panic button
			if((deviceFlags & DeviceProfileFlags.ALLOW_HOME_SCREEN_PANIC) > 0) {
				// This row gets the panic layout from the adapter, so holds on it are timed
				// through onTouch, as in the panel's panic list.
				items.add(new HomePanicMenuItem(R.string.panic_button, R.drawable.panic_button));
			}
			// Show "settings" menu item
			items.add(new HomeMenuItem(R.string.settings, R.drawable.settings));
		}

		HomeMenuItem[] homeMenuItems = new HomeMenuItem[items.size()];
		// Passing this activity as the touch listener lets the adapter wire panic rows to onTouch.
		HomeMenuArrayAdapter adapter = new HomeMenuArrayAdapter(this, items.toArray(homeMenuItems), this);
		menuList.setAdapter(adapter);
		// Clicks dispatch through onHomeMenuItemSelected; items with no case there, such as the
		// panic entries, do nothing on click.
		menuList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				HomeMenuItem item = (HomeMenuItem) parent.getItemAtPosition(position);
				onHomeMenuItemSelected(item);
			}
		});
	}
	
	/**
	 * Draws the decoded image at twice its size, clipped to the largest centred circle. A 100 x 60
	 * source gives a 200 x 120 bitmap with a circle of radius 60 centred at (100, 60), and nothing
	 * is drawn outside that circle.
	 */
	private void createAvatarImage(byte[] imageData, boolean panicAlertActivated)
    {
		// BitmapFactory returns null for data it cannot decode, and the size reads below then
		// throw a NullPointerException.
		Bitmap source = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		
        int multiplier = 2;
        Bitmap output = Bitmap.createBitmap(
        		multiplier * source.getWidth(),
        		multiplier * source.getHeight(),
        		source.getConfig());
        Canvas canvas = new Canvas(output);

        Path path = new Path();
        path.addCircle(
        		((float) multiplier * source.getWidth()) / 2,
        		((float) multiplier * source.getHeight()) / 2,
                Math.min(
                		((float) multiplier * source.getWidth()), 
                		((float) multiplier * source.getHeight())) / 2,
                Path.Direction.CCW);

        // Clipping before drawing keeps the scaled image inside the circle.
        canvas.clipPath(path);
        Rect dest = new Rect(
        		0, 
                0, 
                multiplier * source.getWidth(), 
                multiplier * source.getHeight());
        
        Rect src = new Rect(0, 0, source.getWidth(), source.getHeight());

        // The full source rectangle is stretched onto dest, doubling each dimension.
        canvas.drawBitmap(source, src, dest, null);
		
        // paint a ring around the edge of the image for the panic mode
        if (panicAlertActivated) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffb60008);
            paint.setStyle(Paint.Style.STROKE);
            // The 8 px stroke is centred on the clip radius and the clip is still active, so only
            // the inner half of the ring is visible.
            paint.setStrokeWidth(8);
            canvas.drawCircle(
            		((float) multiplier * source.getWidth() - 1) / 2, 
            		((float) multiplier * source.getHeight() - 1) / 2, 
            		Math.min(
            				(float) multiplier * source.getWidth(),
            				(float) multiplier * source.getHeight()) / 2,
                    paint);
        }

		// Set the image
		ImageView avatar = (ImageView) findViewById(R.id.uiAvatarImage);
		avatar.setImageBitmap(output);
    }
	
	// The PANIC button timer callback
	private void onPanicTimerCallback() {
		// Runs every 100 ms: holding adds 0.1 s and releasing drains 0.3 s, so the bar falls three
		// times faster than it rises. A hold released at 1.5 s empties after five ticks.
		if(mPanicButtonDown) {		
			mButtonHoldTime += 0.1;
		} else {
			mButtonHoldTime -= 0.3;
		}
		
		// Make sure that button hold time is constrained
		mButtonHoldTime = Math.max(0, mButtonHoldTime);
		// Clamping to the range 0 to 3 keeps the drain from going negative and caps the total at
		// the trigger point.
		mButtonHoldTime = Math.min(3, mButtonHoldTime);
		
		// Update the UI
		if(mPanicProgress != null) {
			if(mButtonHoldTime <= 0) {
				
				// Reset the progress
				mPanicProgress.setProgress(0);
			}else{
				
				// Update the progress UI
				int progress = (int)(mButtonHoldTime/ 3.0 * 100.0);
				// Progress is a percentage of the three-second hold; for example, 1.5 s gives 50.
				mPanicProgress.setProgress(progress);
			}
		}
		
		// Has the time finished?
		if(mButtonHoldTime >= 3) {
			// Clearing both the flag and the time means a finger still down must be lifted and
			// pressed again, since onTouch sets the flag only on ACTION_DOWN.
			mPanicButtonDown = false;
		
			// clear down
			mButtonHoldTime = 0;				
			
			// Start the panic service
			Intent intent = new Intent(HomeActivity.this, PanicService.class);
			intent.setAction(IntentActions.ACTION_PANIC);
			WakefulIntentService.startServiceWakeful(HomeActivity.this, intent);	
			
			Log.i(LOG_TAG, "User invoked panic_button.");
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {		
			// The progress bar is looked up inside the touched row, so the timer draws on
			// whichever panic row was pressed.
			mPanicProgress = (ProgressBar) v.findViewById(R.id.uiPanicProgress);
			DataModule dataModule = new DataModule(this);
			int deviceFlags = dataModule.getDeviceProfile().getFlags();
			// ALLOW_PANIC gates the press itself, apart from ALLOW_HOME_SCREEN_PANIC, which only
			// decides whether the full menu includes a panic row.
			if((deviceFlags & DeviceProfileFlags.ALLOW_PANIC) == 0) {
				// Panic is not permitted by the device profile flags
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
				builder.setTitle(R.string.cannot_panic)
				.setMessage(R.string.cannot_panic_reason)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing...						
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				// Returning false leaves the press unconsumed and the flag unset, so the timer
				// never counts.
				return false;
			}
			Log.d(LOG_TAG, "Panic button DOWN");
			mPanicButtonDown = true;		
		} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			Log.d(LOG_TAG, "Panic button UP");
			// Cancel is treated like release, so an interrupted gesture also stops the count.
			mPanicButtonDown = false;
		}
		return true;
	}
}
