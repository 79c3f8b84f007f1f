/*
 * Base for interstitial ads that defer a user action. show stores a pending action and, depending
 * on the subclass's display state, runs it before the attempt, after it, or when the ad pauses or
 * resumes the activity, calling AdHelper.allowNextAction on each path; a failed show runs the
 * action at once. Static state is shared by every helper: one receiver for playback STATE_CHANGED
 * broadcasts stores the paused item while awaitingPausedItem is set.
 */
package com.mivorio.dev540217.app739743;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	static boolean audioPlaying;
    static boolean awaitingPausedItem;
    static AudioItem pausedItem;

    boolean enabled = true;
    private Runnable pendingAction;
	static Context appContext;
    private static AudioServiceReceiver stateReceiver;
	
	protected abstract boolean isAvailable();
	protected abstract boolean canShow(Activity activity);
	protected abstract boolean tryShow(Activity activity);
	protected abstract int getDisplayState();
	protected abstract void load();
	
	static void registerReceiver(Context context) {
        // Only one receiver exists at a time; repeated calls do nothing until unregisterReceiver
        // clears it.
        if (stateReceiver == null) {
            IntentFilter intf = new IntentFilter("com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED");
            intf.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intf);
        }
    }
	
    static void unregisterReceiver(Context context) {
        if(stateReceiver != null) {
            try {
                // Unregistering with a context that did not register it throws
                // IllegalArgumentException; the field is cleared anyway so a later register starts
                // fresh.
                context.unregisterReceiver(stateReceiver);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        // Clearing after the run means each stored action runs at most once, so later checks in
        // show, onPaused and onResumed find nothing.
        if(pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
    
    /**
     * Attempts to show the interstitial.
     * @return true if the interstitial was shown; false if it wasn't.
     */
	public final boolean show(Activity activity, Runnable pendingAction) {
		
		// Depending on the display state, the pending action runs before or after showing
		this.pendingAction = pendingAction;
        if (getDisplayState() == AdDisplayState.ACTION_IMMEDIATE) { 
        	runPendingAction();
        	
        	AdHelper.allowNextAction();
        }
        
        boolean wasShown = tryShow(activity); 
        // With ACTION_IMMEDIATE the action already ran above, so on a failed show this branch only
        // calls allowNextAction again.
        if (!wasShown || getDisplayState() == AdDisplayState.ACTION_AFTER_SHOW) {
            runPendingAction();
            AdHelper.allowNextAction();
        }
        
        return wasShown;
    }
	
	protected void onHidden() {
	}
	
    protected final void onPaused() {
    	if (getDisplayState() == AdDisplayState.ACTION_ON_PAUSE || getDisplayState() == AdDisplayState.ACTION_ON_PAUSE_OR_RESUME) {
    		runPendingAction();
    	}
    	
		AdHelper.allowNextAction();
    }

    protected final void onResumed() {
        // If onPaused already ran the action under this state, the field is null and nothing runs
        // here.
        if (getDisplayState() == AdDisplayState.ACTION_ON_PAUSE_OR_RESUME) {
            runPendingAction();
        }

        AdHelper.allowNextAction();
    }

	public static class AudioServiceReceiver extends  BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null || !"com.mivorio.dev540217.app739743.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				return;
			}
   		 	String state = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.STATE");
   		 	// The STATE extra must name a PlaybackState constant; valueOf throws for a null or
   		 	// unknown value.
   		 	switch (AudioService.PlaybackState.valueOf(state)) {
   		 		case Paused:
   		 			// Only the first Paused broadcast after awaitingPausedItem is set stores its
   		 			// item, since the flag is cleared at once.
   		 			if(awaitingPausedItem) {
   		 				pausedItem = intent.getParcelableExtra("com.mivorio.dev540217.app739743.extra.CURRENT_ITEM");
   		 				awaitingPausedItem = false;
   		 			}
   		 			break;
   		 		default:
   		 			break;
   		 	}
		}

	}
}
