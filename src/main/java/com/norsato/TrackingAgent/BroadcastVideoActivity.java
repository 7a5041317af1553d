package com.norsato.TrackingAgent;

import android.Manifest;
import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norsato.core.net.NetworkMessage;
import com.norsato.core.net.NetworkPayload;
import com.norsato.core.net.NetworkService;
import com.norsato.core.net.ServerMessageTypes;
import com.wowza.gocoder.sdk.api.WowzaGoCoder;
import com.wowza.gocoder.sdk.api.broadcast.WZBroadcast;
import com.wowza.gocoder.sdk.api.broadcast.WZBroadcastConfig;
import com.wowza.gocoder.sdk.api.configuration.WZMediaConfig;
import com.wowza.gocoder.sdk.api.data.WZDataMap;
import com.wowza.gocoder.sdk.api.devices.WZAudioDevice;
import com.wowza.gocoder.sdk.api.devices.WZCamera;
import com.wowza.gocoder.sdk.api.devices.WZCameraView;
import com.wowza.gocoder.sdk.api.errors.WZError;
import com.wowza.gocoder.sdk.api.errors.WZStreamingError;
import com.wowza.gocoder.sdk.api.status.WZState;
import com.wowza.gocoder.sdk.api.status.WZStatus;
import com.wowza.gocoder.sdk.api.status.WZStatusCallback;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Activity that broadcasts live video and audio from the device camera using the Wowza GoCoder SDK.
 * Stream connection details are requested from the server before broadcasting starts.
 */
public class BroadcastVideoActivity extends NorsatoActivity implements WZStatusCallback {

    // Logger
    private final Logger Log = Logger.getLogger(BroadcastVideoActivity.class);
    /**
     * Request code for the camera and microphone request; onRequestPermissionsResult only scans
     * results carrying this code.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 0x1;
    /**
     * True by default and recomputed on every onResume; before API 23 it is simply set true, as
     * permissions are then granted at install.
     */
    private boolean permissionsGranted = true;
    private String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    // The state of the streaming activity
    private static final int STATE_IDLE = 0;
    /**
     * Held from sending the stream request until the SDK reports state 2 or setup fails; the
     * start/stop button stays disabled throughout.
     */
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_STREAMING = 2;
    /**
     * Changed through changeState so the UI follows it; onCreate sets the first value and then
     * calls configureUiState itself.
     */
    private int mState;

    // UI Components
    private ImageButton startStopButton;
    private ProgressBar progressBar;
    private LinearLayout broadcastingNotification;

    /**
     * Interface to the Wowza Go Coder SDK
     */
    private WZCameraView mCameraView;
    private WZBroadcast mBroadcaster;
    private WZBroadcastConfig mBroadcastConfig;
    /**
     * Recreated by each startHeartbeat; stopHeartbeat removes only the runnable currently stored
     * here.
     */
    private Runnable mTimerRunnable;
    private Handler mTimerHandler;

    /**
     * Null until onServiceConnected runs, which happens some time after bindService in onCreate.
     */
    private NetworkService mNetworkService;
    private boolean mNetworkBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_broadcast_video);

        // Bind to network service
        Intent networkServiceIntent = new Intent(this, NetworkService.class);
        // Bound here and unbound in onDestroy; BIND_AUTO_CREATE starts the service if it is not
        // already running.
        bindService(networkServiceIntent, mNetworkConnection, Context.BIND_AUTO_CREATE);

        mState = STATE_IDLE;

        // Configure Go Coder Interface
        WowzaGoCoder goCoder = WowzaGoCoder.init(getApplicationContext(), "YOUR_GOCODER_LICENSE_KEY");
        // On failure the method returns before the camera, broadcaster and buttons are set up, so
        // mCameraView and mBroadcaster stay null; onResume and onPause check for this.
        if (goCoder == null) {
            WZError goCoderInitError = WowzaGoCoder.getLastError();
            Toast.makeText(BroadcastVideoActivity.this, "Failed to initialise video streaming", Toast.LENGTH_LONG).show();
            Log.error(goCoderInitError.getErrorDescription());
            return;
        }

        // Initialise camera view interface
        mCameraView = (WZCameraView) findViewById(R.id.camera_preview);
        mBroadcaster = new WZBroadcast();
        // Only the frame size is fixed here; host, port, application, stream name and credentials
        // come from the server's allocation reply.
        mBroadcastConfig = new WZBroadcastConfig(WZMediaConfig.FRAME_SIZE_640x480);
        mBroadcastConfig.setStreamMetadata(new WZDataMap());
        mBroadcastConfig.setVideoBroadcaster(mCameraView);
        mBroadcastConfig.setAudioBroadcaster(new WZAudioDevice());

        // Set the page title
        setTitle(R.string.norsato_stream);

        // Configure UI components
        // Progress bar
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Broadcast notification
        broadcastingNotification = (LinearLayout) findViewById(R.id.broadcasting_notification);

        ImageButton flipButton = (ImageButton) findViewById(R.id.flip_button);
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BroadcastVideoActivity.this.onFlipClick();
            }
        });

        // Show or hide the flip button depending on number of cameras available
        flipButton.setVisibility(WZCamera.getAvailableDeviceCameras().length <= 1 ? View.GONE : View.VISIBLE);

        startStopButton = (ImageButton) findViewById(R.id.start_stop_button);
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BroadcastVideoActivity.this.onStartStopClicked();
            }
        });

        // Must run after the views above are looked up, since configureUiState dereferences all
        // three.
        configureUiState();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ensure permissions granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checked on every resume because permissions can be revoked while the activity is in
            // the background.
            permissionsGranted = hasPermissions(this, requiredPermissions);
            if (!permissionsGranted)
                ActivityCompat.requestPermissions(this, requiredPermissions, PERMISSIONS_REQUEST_CODE);
        }
        else
            permissionsGranted = true;

        // A preview paused in onPause is resumed; otherwise a new preview is started, as on first
        // launch.
        if (permissionsGranted && mCameraView != null) {
            if (mCameraView.isPreviewPaused())
                mCameraView.onResume();
            else
                mCameraView.startPreview();
        }
    }

    @Override
    protected void onPause() {
        // The camera and broadcaster are not created if GoCoder initialisation failed
        if (this.mCameraView != null)
            this.mCameraView.onPause();
        // Leaving the screen ends a running broadcast; the resulting status callback returns the
        // UI to idle and notifies the server.
        if (this.mBroadcaster != null)
            this.stopStreaming();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Bound in onCreate, so unbound whether or not the connection was established.
        unbindService(mNetworkConnection);
        mNetworkBound = false;
        super.onDestroy();
    }

    /**
     * Invoked when the options menu item with the back arrow icon is pressed
     * @param item {@link MenuItem}
     * @return bool
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * Wowza Status Callback
     * @param goCoderStatus WZStatus
     */
    @Override
    public void onWZStatus(final WZStatus goCoderStatus) {
        final StringBuffer statusMessage = new StringBuffer();
        Log.debug("Wowza status changed to - " + WZState.toLabel(goCoderStatus.getState()));
        // Posted to the main looper so UI changes, and the Handler created in startHeartbeat, run
        // on the main thread whichever thread delivers the status.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A successful status transition has been reported by the GoCoder SDK
                switch (goCoderStatus.getState()) {
                    // State 2 shows the streaming UI and starts heartbeats; state 4 returns to
                    // idle, stops them and notifies the server. Other states are only logged.
                    case 2:
                        changeState(STATE_STREAMING);
                        startHeartbeat();
                        break;
                    case 4:
                        changeState(STATE_IDLE);
                        stopHeartbeat();
                        sendStreamStopNotification();
                        break;
                }

                if (statusMessage.length() > 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.debug("Wowza status update - " + statusMessage);
                            Toast.makeText(BroadcastVideoActivity.this, statusMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        });
    }

    /**
     * GoCoder SDK error callback method
     * @param goCoderStatus WZStatus
     */
    @Override
    public void onWZError(final WZStatus goCoderStatus) {
        // Posted to the main looper because a Toast must be shown from the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.error(goCoderStatus.getLastError().getErrorDescription());
                Toast.makeText(BroadcastVideoActivity.this, "Error whilst streaming video.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Start sending stream heartbeats every three seconds
     */
    private void startHeartbeat() {
        Log.debug("Starting stream heartbeats.");
        // Binds to the calling thread's looper; startHeartbeat is called from the main-looper
        // runnable in onWZStatus, so heartbeats run on the main thread.
        mTimerHandler = new Handler();
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
                // Reschedules itself every 3000 ms until stopHeartbeat removes it; the first
                // heartbeat is sent at once by the post below.
                mTimerHandler.postDelayed(this, 3000);
            }
        };

        mTimerHandler.post(mTimerRunnable);
    }

    /**
     * Stop sending stream heartbeats
     */
    private void stopHeartbeat() {
        Log.debug("Stopping stream heartbeats.");
        // mTimerHandler is null if heartbeats never started, so stopping before the first start
        // does nothing.
        if (mTimerHandler != null)
            mTimerHandler.removeCallbacks(mTimerRunnable);
    }

    /**
     * Send the stream heartbeat to the server
     */
    private void sendHeartbeat() {
        Log.debug("Sending stream heartbeat to server...");
        WZStatus goCoderStatus = mBroadcaster.getStatus();
        // Non-short-circuit OR, so both checks always run; the stream counts as active if either
        // is true.
        boolean streamIsActive = goCoderStatus.isReady() | goCoderStatus.isRunning();
        // The username is the stream name assigned from the allocation reply.
        String username = mBroadcastConfig.getUsername();

        // Send a heartbeat message to the server
        NetworkMessage message = new NetworkMessage();
        // Type 7 carries the username followed by the active flag, in this order.
        message.setType((byte) 7);
        message.writeString(username);
        message.writeBool(streamIsActive);

        new SendNetworkMessageTask().execute(message);
    }

    /**
     * Called when the start stream button clicked. Sends a stream request to the server, which
     * responds with the connection details.
     */
    private void startStreaming() {
        // Requests are ignored while a stream is being set up or is live, so this path never has
        // two allocation requests outstanding.
        if (mState != STATE_IDLE) {
            Log.warn("Attempted to start streaming, but streaming activity not idle, ignoring.");
            return;
        }

        Log.debug("Starting stream...");
        changeState(STATE_INITIALIZING);

        Log.debug("Sending stream request to server...");
        // Request the allocation of a stream from the server
        NetworkMessage message = new NetworkMessage();
        // The request has no body; the reply is handled in processNetworkPayload, which configures
        // and starts the broadcast.
        message.setType((byte) 6);

        new SendNetworkMessageTask().execute(message);
    }

    /**
     * Tells the server the broadcast ended, using the same username the heartbeats send; called
     * when the SDK reports state 4.
     */
    private void sendStreamStopNotification() {
        Log.debug("Sending stream stop notification to server...");
        // Notify server that user has stopped broadcasting
        String username = mBroadcastConfig.getUsername();

        NetworkMessage message = new NetworkMessage();
        message.setType((byte) 8);
        message.writeString(username);

        new SendNetworkMessageTask().execute(message);
    }

    /**
     * State changes go through here so the button, progress bar and banner always match mState.
     */
    private void changeState(int state) {
        mState = state;
        configureUiState();
    }

    /**
     * Sends on a background thread and passes the server's reply to processNetworkPayload on the
     * main thread. Heartbeats, stop notices and stream requests share this path, so every reply is
     * scanned for types 14 and 15.
     */
    private class SendNetworkMessageTask extends AsyncTask <NetworkMessage, Integer, NetworkPayload> {

        @Override
        protected NetworkPayload doInBackground(NetworkMessage... messages) {
            ArrayList<NetworkMessage> messageCollection = new ArrayList<>();
            Collections.addAll(messageCollection, messages);
            // Not connected to the service yet: no reply, as when the send fails.
            if (mNetworkService == null)
                return null;
            return mNetworkService.sendNetworkMessagesImmediate(messageCollection);
        }

        @Override
        protected void onPostExecute(NetworkPayload payload) {
            processNetworkPayload(payload);
        }
    }

    /**
     * Does nothing unless the SDK reports the broadcast as running; the switch to idle happens
     * when the status callback arrives, not here.
     */
    private void stopStreaming() {
        if (mBroadcaster.getStatus().isRunning()) {
            mBroadcaster.endBroadcast(this);
        }
    }

    public void onFlipClick() {
        mCameraView.switchCamera();
    }

    /**
     * Configure the visibility of the UI components based on the current state of the activity.
     */
    private void configureUiState() {
        // In STATE_INITIALIZING the button is disabled, so clicks are ignored until streaming
        // starts or setup fails.
        switch (mState) {
            case STATE_IDLE:
                // Hide broadcasting notification
                broadcastingNotification.setVisibility(View.GONE);

                // Hide progress bar
                progressBar.setVisibility(View.GONE);

                // Apply start camera icon to button and enable
                startStopButton.setImageResource(R.drawable.vision_record_btn);
                startStopButton.setEnabled(true);
                break;
            case STATE_INITIALIZING:
                broadcastingNotification.setVisibility(View.GONE);

                // Show progress bar
                progressBar.setVisibility(View.VISIBLE);

                // Apply stop camera icon to button and disable
                startStopButton.setImageResource(R.drawable.vision_stop_btn);
                startStopButton.setEnabled(false);
                break;
            case STATE_STREAMING:
                // Show broadcasting notification
                broadcastingNotification.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.GONE);

                // Apply stop camera icon to button and enable
                startStopButton.setImageResource(R.drawable.vision_stop_btn);
                startStopButton.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * In STATE_INITIALIZING neither branch runs.
     */
    private void onStartStopClicked() {
        if (mState == STATE_IDLE)
            startStreaming();
        else if (mState == STATE_STREAMING)
            stopStreaming();
    }

    /**
     * A null payload returns a stream request to idle, so it can be retried; messages are handled
     * in order, and types other than 14 and 15 are skipped.
     */
    private void processNetworkPayload(NetworkPayload payload) {
        // Sanity check
        if (payload == null) {
            if (mState == STATE_INITIALIZING)
                changeState(STATE_IDLE);
            return;
        }

        Log.debug("Received network payload from server in response to stream data request.");
        // Retrieve the data from the stream request
        ArrayList<NetworkMessage> messages = payload.getMessages();
        for (int i = 0; i < messages.size(); i++) {
            NetworkMessage message = messages.get(i);
            switch (message.getType()) {
                // Fields are read in the order they appear in the message: success flag, then
                // password, host, port, application name and stream name; on failure a single
                // error string follows.
                case ServerMessageTypes.StreamRequestResult:
                    // Retrieve the response from the stream request
                    boolean allocationSuccess = message.readBool();
                    // On success the state stays STATE_INITIALIZING until the SDK reports state 2.
                    if (allocationSuccess) {
                        // Process the stream data provided by the server
                        String password = message.readString();   // Password
                        String hostAddress = message.readString();
                        int port = message.readInt();

                        String applicationName = message.readString();
                        String streamName = message.readString();

                        mBroadcastConfig.setHostAddress(hostAddress);
                        mBroadcastConfig.setPortNumber(port);
                        mBroadcastConfig.setApplicationName(applicationName);
                        mBroadcastConfig.setStreamName(streamName);
                        // The stream name is also used as the username, which heartbeats and the
                        // stop notification then send.
                        mBroadcastConfig.setUsername(streamName);
                        mBroadcastConfig.setPassword(password);

                        Log.info("Received broadcast stream configuration and configured encoder.");
                        // Start the stream
                        startBroadcasting();
                    }
                    else {
                        String errorMessage = message.readString();
                        Toast.makeText(BroadcastVideoActivity.this, "Failed to allocate video stream.", Toast.LENGTH_LONG).show();
                        Log.warn("Failed to receive broadcast stream configuration: " + errorMessage);
                        // Back to idle so the user can request a stream again.
                        changeState(STATE_IDLE);
                    }
                    break;
                // Type 15 holds a success flag and, only when false, an error string; it is logged
                // and changes no state.
                case ServerMessageTypes.StreamHeartbeatResult:
                    boolean successful = message.readBool();
                    if (!successful) {
                        String errorMessage = message.readString();
                        Log.warn("Server requested stream stop - " + errorMessage);
                    }
                    break;
            }
        }
    }

    /**
     * Start the video stream broadcast
     */
    public void startBroadcasting() {
        // A validation failure returns to idle; otherwise the SDK reports progress through
        // onWZStatus and onWZError on this activity.
        Log.debug("Starting broadcast...");
        // Ensure configuration valid
        WZStreamingError configError = mBroadcastConfig.validateForBroadcast();
        if (configError != null) {
            Log.error("Broadcast configuration failed validation - " + configError.getErrorDescription());
            Toast.makeText(BroadcastVideoActivity.this, "An internal error occurred whilst streaming.", Toast.LENGTH_LONG).show();
            changeState(STATE_IDLE);
        }
        else
            mBroadcaster.startBroadcast(mBroadcastConfig, this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any denied permission in the results clears the flag; onResume checks again anyway.
        permissionsGranted = true;
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED)
                    permissionsGranted = false;
            }
        }

    }

    // Returns true if the app was granted all the permissions. Otherwise, returns false.
    private static boolean hasPermissions(Context context, String[] permissionsAll) {
        // Returns at the first missing permission; an empty array yields true.
        for (String permission : permissionsAll) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * ServiceConnection callbacks run on the main thread. After an unexpected disconnect only the
     * bound flag is cleared; mNetworkService keeps its last value.
     */
    private ServiceConnection mNetworkConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            NetworkService.NetworkBinder binder = (NetworkService.NetworkBinder) iBinder;
            mNetworkService = binder.getService();
            mNetworkBound = true;
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            mNetworkBound = false;
        }
    };

}
