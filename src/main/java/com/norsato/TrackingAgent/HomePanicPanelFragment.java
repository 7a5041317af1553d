package com.norsato.TrackingAgent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.norsato.core.IntentActions;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.panic.PanicService;

/**
 * Hold-to-trigger panic button. Holding until the 3-second animation completes starts
 * PanicService, and releasing early runs the bar back down.
 */
public class HomePanicPanelFragment extends Fragment
{
	/// <summary>
	/// The tag to use for logging operations
	/// </summary>
	private static final String LOG_TAG = "HomePanicPanel Fragment";
	
	/**
	 * The animation of the panic button
	 */
	private ObjectAnimator mAnimation;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.home_large_panic_button, container, false);
		
		final ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		
	    // Animates progress from 0 to 500. A full hold fills the bar only if its maximum in the
	    // layout is also 500.
	    mAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 500); 
	    mAnimation.setDuration(3000);
	    mAnimation.setInterpolator(new DecelerateInterpolator());
	    mAnimation.addListener(new AnimatorListenerAdapter()
	    {
			@Override
	    	public void onAnimationEnd(Animator animation)
	    	{
				// Detect if the animation ran its course 
				if (mAnimation.getAnimatedFraction() == 1)
		    	{
		    		// Panic starts only when the end callback reports a fraction of 1, and then
		    		// 100 ms later.
		    		rootView.postDelayed(new Runnable()
		    		{
		    		    @Override
		    		    public void run()
		    		    {
		    		    	runButtonAction();
		    		    }
		    		}, 100);
		    	}
				
				super.onAnimationEnd(animation);
	    	}
	    });
	    
		// Add a touch listener so that we can detect when the button has been held down.
		final ImageButton button = (ImageButton)rootView.findViewById(R.id.uiPanicButton);
		button.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				int eventCode = event.getAction();
		        switch (eventCode)
		        {
		        case MotionEvent.ACTION_DOWN:
		        	button.setImageResource(R.drawable.panic_button_over);
		        	progressBar.setVisibility(View.VISIBLE);
		        	
		        	// A press during an early-release reverse turns the animation forward from its
		        	// current point instead of restarting from 0.
		        	if (mAnimation.isStarted())
		        		mAnimation.reverse();
		        	else
		        		mAnimation.start();
		        	
		            break;
		        // ACTION_UP and ACTION_CANCEL share the release handling below.
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_CANCEL:
		            // Fall through
		        case MotionEvent.ACTION_BUTTON_RELEASE:
		        	button.setImageResource(R.drawable.panic_button);
		        	
		        	// Check the animated fraction to see whether the animation completed.
		        	if (mAnimation.getAnimatedFraction() == 1)
		        	{
		        		// A completed hold only hides the bar here. The panic itself is started by
		        		// the animation end listener.
		        		progressBar.setVisibility(View.INVISIBLE);
		        	}
		        	else
		        	{
		        		// Reversing the running animation drains the bar back toward 0 from its
		        		// current position.
		        		if (mAnimation.isRunning())
		        			mAnimation.reverse();
		        	}
		        	
		            break;
		        default:
		        	// Unhandled events return false so they are not consumed.
		        	return false;
		        }
		        
		        return true;
			}
		});
		
		return rootView;
	}
	
	/**
	 * Take the action to perform an emergency by starting the panic service.
	 */
	protected void runButtonAction()
	{
		Intent i = new Intent(getActivity(), PanicService.class);
		i.setAction(IntentActions.ACTION_PANIC);
		WakefulIntentService.startServiceWakeful(getActivity(), i);

		Log.i(LOG_TAG, "User invoked panic_button.");
	}
}
