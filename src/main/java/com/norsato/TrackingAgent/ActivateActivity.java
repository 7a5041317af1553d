/*
 * Collects activation credentials, either an invite code or a username and password chosen by
 * radio button, and sends them with a fixed hidden domain to ActivationService as an
 * ACTION_ACTIVATE intent through WakefulIntentService. Each field is trimmed and must be non-empty
 * before anything is sent. The mIsActivating flag decides whether the Activate and Settings
 * buttons or the progress view are shown, and it is kept in the saved-state bundle across
 * recreation. It also gates whether ACTION_ACTIVATIONUPDATE broadcasts are handled. On success a
 * dialog leads to HomeActivity; on failure the progress view is either cleared at once or after a
 * dialog showing the reason.
 */
package com.norsato.TrackingAgent;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.activation.ActivationService;
import com.norsato.core.activation.ActivationType;

public class ActivateActivity extends NorsatoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate);

		// The domain is fixed and not editable by the user.
		EditText uiDomain = getDomainEdit();
		// The field is hidden but still read by onActivateButtonClicked, so this preset text is
		// what passes the domain check and is sent as EXTRA_DOMAIN.
		uiDomain.setText("norsato");
		uiDomain.setVisibility(View.GONE);

		// Restores the chosen mode and its field text after recreation, using the keys written by
		// onSaveInstanceState; any stored type other than INVITE_CODE takes the login branch.
		if (savedInstanceState != null) {
			RadioButton uiRadioInviteCode = (RadioButton) findViewById(R.id.uiRadioInvitecode);
			RadioButton uiRadioUsernamePassword = (RadioButton) findViewById(R.id.uiRadioUsernamePassword);

			if (savedInstanceState.getInt("activation_type") == ActivationType.INVITE_CODE) {
				uiRadioInviteCode.setChecked(true);
				uiRadioUsernamePassword.setChecked(false);

				EditText inviteCode = (EditText) findViewById(R.id.uiInviteCode);
				inviteCode.setText(savedInstanceState.getString("invite_code"));

			} else {
				uiRadioInviteCode.setChecked(false);
				uiRadioUsernamePassword.setChecked(true);

				EditText uiUsername = (EditText) findViewById(R.id.uiUsername);
				EditText uiPassword = (EditText) findViewById(R.id.uiPassword);
				uiUsername.setText(savedInstanceState.getString("username"));
				uiPassword.setText(savedInstanceState.getString("password"));
			}

			// Restoring the flag keeps the progress view up after recreation, so the receiver
			// still handles the result of a request that is still outstanding.
			mIsActivating = savedInstanceState.getBoolean("is_activating");
		}

		// Runs after the restore so the frames and buttons match the restored choice; on a fresh
		// start they follow the layout's default radio and a false flag.
		refreshFrameVisibility();
		refreshProgressVisibility();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar
		// if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Only re-syncs which input frame is visible to the newly checked radio button.
	 */
	public void onActivationOptionClicked(View v) {

		refreshFrameVisibility();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		RadioButton uiRadioInviteCode = (RadioButton) findViewById(R.id.uiRadioInvitecode);

		// Only the visible mode's fields are saved, so text typed into the other mode is not kept.
		if (uiRadioInviteCode.isChecked()) {
			EditText inviteCode = (EditText) findViewById(R.id.uiInviteCode);

			savedInstanceState.putInt("activation_type", ActivationType.INVITE_CODE);
			savedInstanceState.putString("invite_code", inviteCode.getText()
					.toString());
		} else {
			EditText uiUsername = (EditText) findViewById(R.id.uiUsername);
			EditText uiPassword = (EditText) findViewById(R.id.uiPassword);

			savedInstanceState.putInt("activation_type", ActivationType.LOGIN);
			savedInstanceState.putString("username", uiUsername.getText()
					.toString());
			savedInstanceState.putString("password", uiPassword.getText()
					.toString());
		}

		savedInstanceState.putBoolean("is_activating", mIsActivating);
	}

	/**
	 * Looks the domain field up once and caches it in mDomainEdit.
	 */
	private EditText getDomainEdit() {
		if (mDomainEdit == null)
			mDomainEdit = (EditText) findViewById(R.id.uiDomain);

		return mDomainEdit;
	}

	public void onActivateButtonClicked(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Set before validation so the progress view appears at once; each validation failure goes
		// through cancelSubmit to undo it.
		mIsActivating = true;
		refreshProgressVisibility();

		// Every field is checked before returning, so each empty one gets its error marker in the
		// same pass instead of stopping at the first.
		boolean isOK = true;
		String str;

		EditText domain = getDomainEdit();

		str = domain.getText().toString().trim();
		// The input is trimmed first, so whitespace-only text counts as empty: "   " becomes ""
		// and fails.
		if (isNotNullOrEmpty(str) == false) {
			domain.setError("Please specify a domain");
			isOK = false;
		} else {
			domain.setError(null);
		}

		String domainString = str;

		RadioButton uiRadioInviteCode = (RadioButton) findViewById(R.id.uiRadioInvitecode);

		if (uiRadioInviteCode.isChecked()) {
			// invite code provided

			EditText uiInviteCode = (EditText) findViewById(R.id.uiInviteCode);
			str = uiInviteCode.getText().toString().trim();
			if (isNotNullOrEmpty(str) == false) {
				uiInviteCode.setError("Please specify an invite code");
				isOK = false;
			} else {
				uiInviteCode.setError(null);
			}
			String inviteCode = str;

			// isOK also carries the domain result, so an empty domain aborts here even when the
			// invite code is valid.
			if (!isOK) {
				cancelSubmit();
				return;
			}

			broadcastActivate(domainString, inviteCode);
		} else {
			// username/password

			EditText uiUsername = (EditText) findViewById(R.id.uiUsername);
			str = uiUsername.getText().toString().trim();
			if (isNotNullOrEmpty(str) == false) {
				uiUsername.setError("Please specify a username");
				isOK = false;
			} else {
				uiUsername.setError(null);
			}
			String username = str;

			EditText uiPassword = (EditText) findViewById(R.id.uiPassword);
			str = uiPassword.getText().toString().trim();
			if (isNotNullOrEmpty(str) == false) {
				uiPassword.setError("Please specify a password");
				isOK = false;
			} else {
				uiPassword.setError(null);
			}
			String password = str;

			// Both username and password errors are set before this single check, so both can show
			// at once.
			if (!isOK) {
				cancelSubmit();
				return;
			}

			broadcastActivate(domainString, username, password);
		}
	}

	private void broadcastActivate(String domain, String inviteCode) {
		Intent intent = getActivateIntent(ActivationType.INVITE_CODE, domain);
		intent.putExtra(IntentExtraKeys.EXTRA_ACTIVATION_TYPE, ActivationType.INVITE_CODE);
		intent.putExtra(IntentExtraKeys.EXTRA_INVITE_CODE, inviteCode);
		// The outcome is not returned here; the activity learns it only from
		// ACTION_ACTIVATIONUPDATE broadcasts handled by mActivationReceiver.
		WakefulIntentService.startServiceWakeful(this, intent);
	}

	private void broadcastActivate(String domain, String username,
			String password) {
		Intent intent = getActivateIntent(ActivationType.LOGIN, domain);
		intent.putExtra(IntentExtraKeys.EXTRA_USERNAME, username);
		intent.putExtra(IntentExtraKeys.EXTRA_PASSWORD, password);
		WakefulIntentService.startServiceWakeful(this, intent);

	}

	/**
	 * Builds the base intent shared by both overloads: it targets ActivationService with
	 * ACTION_ACTIVATE and carries the activation type and domain extras.
	 */
	@NonNull
	private Intent getActivateIntent(int activationType, String domain) {
		Intent intent = new Intent(this, ActivationService.class);
		intent.setAction(IntentActions.ACTION_ACTIVATE);
		intent.putExtra(IntentExtraKeys.EXTRA_ACTIVATION_TYPE, activationType);
		intent.putExtra(IntentExtraKeys.EXTRA_DOMAIN, domain);
		return intent;
	}

	private boolean isNotNullOrEmpty(String str) {
		return str != null && str.isEmpty() == false;
	}

	/**
	 * Clears the flag and brings the buttons back after failed validation; no intent has been sent
	 * at this point.
	 */
	private void cancelSubmit() {
		mIsActivating = false;
		refreshProgressVisibility();
	}

	public void onSettingsButtonClicked(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Missing extras default to failure, not user-invoked, and a null reason.
	 */
	private BroadcastReceiver mActivationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean success = intent.getBooleanExtra(IntentExtraKeys.EXTRA_ACTIVATION_STATE, false);

			boolean userInvoked = intent.getBooleanExtra(IntentExtraKeys.EXTRA_WAS_USER_INVOKED, false);

			String reason = intent.getStringExtra(IntentExtraKeys.EXTRA_REASON);

			// Registered for the life of the screen, so a result that arrives while the user is
			// away is kept; only this screen's own request is answered.
			if (mIsActivating)
				activationUpdate(success, userInvoked, reason);
		}
	};

	/**
	 * Registered after onCreate's restore and unregistered in onDestroy, so the receiver lives as
	 * long as this activity instance, including while it is in the background.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(IntentActions.ACTION_ACTIVATIONUPDATE);

		registerReceiver(mActivationReceiver, filter);

		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mActivationReceiver);

		super.onDestroy();
	}

	/**
	 * The empty override never calls the default behavior, so Back does not finish this screen.
	 */
	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen.
	}

	/**
	 * The flag is cleared first so later broadcasts are ignored. In the dialog paths the progress
	 * view stays up until OK is pressed, because the visibility refresh runs in the click handler.
	 * A user-invoked failure refreshes at once and never shows the reason.
	 */
	private void activationUpdate(boolean state, boolean userInvoked,
			String reason) {
		mIsActivating = false;

		if (state == false) {
			if (userInvoked) {
				refreshProgressVisibility();
			} else {
				// Display an alert.

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.activation_failed)
						.setMessage(reason)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										refreshProgressVisibility();
									}
								});

				builder.create().show();
			}
		} else {
			// Display an alert.

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.activation_complete)
					.setMessage(R.string.activated_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									refreshProgressVisibility();
									// Starts HomeActivity without finishing this screen.
									showHome();
								}
							});

			builder.create().show();
		}
	}

	/**
	 * The invite frame is shown only while its radio is checked; otherwise the login frame is
	 * shown, so exactly one of them is visible.
	 */
	private void refreshFrameVisibility() {

		RadioButton uiRadioInviteCode = (RadioButton) findViewById(R.id.uiRadioInvitecode);
		View inviteFrame = findViewById(R.id.uiInviteFrame);
		View loginFrame = findViewById(R.id.uiLoginFrame);

		if (uiRadioInviteCode.isChecked()) {
			inviteFrame.setVisibility(View.VISIBLE);
			loginFrame.setVisibility(View.GONE);
		} else {
			inviteFrame.setVisibility(View.GONE);
			loginFrame.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The Activate and Settings buttons are the exact opposite of the progress view, and only
	 * mIsActivating decides which is shown.
	 */
	private void refreshProgressVisibility() {

		View uiActivate = findViewById(R.id.uiActivate);
		View uiSettings = findViewById(R.id.uiSettings);
		View activationProgress = findViewById(R.id.uiActivationProgress);

		uiActivate.setVisibility(mIsActivating ? View.GONE : View.VISIBLE);
		uiSettings.setVisibility(mIsActivating ? View.GONE : View.VISIBLE);
		activationProgress.setVisibility(mIsActivating ? View.VISIBLE
				: View.GONE);
	}

	private void showHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
	}

	/**
	 * True from an Activate press until validation fails or an update broadcast is handled.
	 */
	private boolean mIsActivating;

	private EditText mDomainEdit;

}
