package com.norsato.TrackingAgent;

import android.app.Fragment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines a "panic button" look and feel for a Fragment.
 *
 */
public abstract class LargeButtonFragment extends Fragment
{
	/**
	 * Subclasses call initFromView and implement runButtonAction. A 100 ms timer turns the touch
	 * state into a hold time that fires the action at 3 seconds.
	 */
	private static final String LOG_TAG = "LargeButtonFragment";

	private ProgressBar mPanicProgress;
	private boolean mPanicButtonDown;
	private double mButtonHoldTime;
	
	private Timer mTimer;
	
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Reset hold time and button state.
        mButtonHoldTime = 0;
        mPanicButtonDown = false;
        
        // A new Timer is created on each resume because a cancelled java.util.Timer cannot be
        // rescheduled.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // The task runs on the timer thread. The message moves each tick to the Handler's
                // thread, where the progress bar is updated.
                mTimerHandler.sendEmptyMessage(0);
            }
        }, 0, 100);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mTimer.cancel();
    }

    /**
     * Initializes the panic button.
     * @param fragmentRootView The View for the root Fragment.
     */
    protected void initFromView(View fragmentRootView)
    {
        // Find the progress bar control.
        mPanicProgress = (ProgressBar)fragmentRootView.findViewById(R.id.uiPanicProgress);
        
        // Add a touch listener so that we can detect if the button has been held down.
        fragmentRootView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                int eventCode = ev.getAction();
                if (eventCode == MotionEvent.ACTION_DOWN)
                {
                    Log.d(LOG_TAG, "Large home button DOWN");
                    mPanicButtonDown = true;
                }
                else if (eventCode == MotionEvent.ACTION_UP || eventCode == MotionEvent.ACTION_CANCEL)
                {
                    Log.d(LOG_TAG, "Large home button UP");
                    mPanicButtonDown = false;
                }

                // Every event is consumed so the view keeps receiving the gesture through to
                // ACTION_UP.
                return true;
            }
        });
    }
    
    /**
     * Invoked to perform the action associated with this button.
     */
	protected abstract void runButtonAction();

	/**
	 * Handles asynchronous callbacks.
	 */
    private Handler mTimerHandler = new Handler()
    {
        @Override
        public void handleMessage(Message m)
        {
            onTimerCallback();
        }
    };

    /**
     * Execute actions associated with the asynchronous timer.
     */
	private void onTimerCallback()
	{
		// Each 100 ms tick adds 0.1 s while held and removes 0.3 s once released. For example, a
		// 2.0 s hold drains in 7 ticks, about 0.7 s.
		if (mPanicButtonDown)
			mButtonHoldTime += 0.1;
		else
			mButtonHoldTime -= 0.3;
		
		// Clamped to the range 0 to 3 seconds.
		mButtonHoldTime = Math.max(0, mButtonHoldTime);
		mButtonHoldTime = Math.min(3, mButtonHoldTime);
		
		if (mPanicProgress != null)
		{
			if (mButtonHoldTime <= 0)
			{
				mPanicProgress.setProgress(0);
			}
			else
			{
				// Update the progress bar value. 
				int percent = (int)((mButtonHoldTime/3.0)*100);
				// For example, 1.5 s held gives (1.5 / 3) * 100 = 50.
				mPanicProgress.setProgress(percent);
			}
		}
		
		// Check if the hold time has reached 3 seconds.
		if (mButtonHoldTime >= 3)
		{
			// Clearing the down flag means a finger still on the button does not build up time
			// again until a new ACTION_DOWN.
			mPanicButtonDown = false;
			mButtonHoldTime = 0;
			
			runButtonAction();
		}
	}
}
