/*
 * Hosts a screen where touches on an animation view control a Repeater that records and plays
 * audio, each running on its own thread. onResume builds the Repeater (paused), the Animation
 * view, the current character and an EventHandler thread, and onPause tears them down and joins
 * the threads. Gesture callbacks hit-test the animation's buttons and either call a method
 * directly or add an STEvent to eventQueue. Presses flagged through detectUp add a second event on
 * release. A long press stores its button in currentRecordFileIndex so that recordNowOff stops
 * that file's recording.
 */
package com.caldetia.smacktalkfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SmackTalkFree extends Activity {
    
	private Animation animation;
    private LinearLayout container;
    
    private Repeater repeater;
    private Thread repeaterThread;
    
    /**
     * Holds one slot, so nextCharacter and previousCharacter both leave currentCharacter at 0
     * until more entries are added.
     */
    private Character[] characters = new Character[1];
    private int currentCharacter = 0;
    
    private GestureDetector gestureDetector;
    
    // Are we expecting an onTouchEvent ACTION_UP event. This will be set after certain events.
    private boolean detectUp = false;
    
    // If we are currently recording something by long pressing a button we will put actual
    // file index here, so recordNowOff() can stop that file recording.
    private int currentRecordFileIndex = -1;
    
    // Event queue
	private EventHandler eventHandler;
	private Thread eventHandlerThread;
	/**
	 * Gesture callbacks on the UI thread add to this queue; the concurrent queue lets code on
	 * another thread that holds this activity drain it without locking.
	 */
	protected ConcurrentLinkedQueue<STEvent> eventQueue = new ConcurrentLinkedQueue<STEvent>();
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
               	
        container = findViewById(R.id.container);
        
        gestureDetector = new GestureDetector(this, new AnimationGestureListener());
        
        // Fills the only slot; startRepeater and updateAnimationCharacter later read its pitch and
        // tempo.
        characters[0] = new Character("Guinea Pig",2,1,0);
        
        currentCharacter =0;
        
        // The result is not used here: when recording is unavailable a dialog appears, and its
        // buttons either open the store listing or finish the activity.
        checkMicrophone();
        
        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    @Override
	protected Dialog onCreateDialog(int id) {
    	// Builds the same dialog whatever id is asked for: buy opens the store page for this
    	// package, and quit finishes the activity.
    	return new AlertDialog.Builder(this)
        .setTitle(R.string.unlicensed_dialog_title)
        .setMessage(R.string.unlicensed_dialog_body)
        .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                startActivity(marketIntent);
            }
        })
        .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        })
        .create();
    }
    public boolean checkMicrophone() {
    	if (!Repeater.checkRecordState()) {
    		AlertDialog alert = new AlertDialog.Builder(this)
            .setTitle(R.string.no_microphone_title)
            .setMessage(R.string.no_microphone_body)
            .setPositiveButton(R.string.market_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                    startActivity(marketIntent);
                }
            })
            .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .create();
    		alert.show();
    		return false;
    	}
    	else
    		return true;
    }
    public void startAnimation() {
    	// A fresh view is made on each resume and dropped in stopAnimation, so animation is null
    	// between pause and resume; every caller below checks for that.
    	animation = new Animation(this, this);
    	container.addView(animation);
    }
    public void stopAnimation() {
    	container.removeView(animation);
    	
    	// The view leaves the container before cleanup, and clearing the field makes later
    	// forwards such as addMeterValue skip it.
    	animation.cleanup();
    	
    	animation = null;
    }  
    private void startRepeater() {
    	repeater = new Repeater(getBaseContext(), this, characters[currentCharacter].pitch, characters[currentCharacter].tempo);
    	
    	// Repeater has to be paused during animation initialization. See doc in animationReady() method.
    	repeater.paused = true;
    	
    	// The thread is running before startRepeater is called, while paused stays true until
    	// animationReady clears it.
    	repeaterThread = new Thread(repeater);
    	repeaterThread.start();
    	repeater.startRepeater();
    }
    
    /* Repeater is kept paused while the animation is being initialized; once the animation
     * is ready the repeater is resumed here.
     */
    public void animationReady() {
    	// Relies on startRepeater having run first; onResume keeps that order.
    	repeater.paused = false;
    }
    
    private void stopRepeater() {
    	repeater.stopRepeater();
    	
    	try {
			// join blocks until the repeater's run method returns, so the thread has ended before
			// a new one is made on the next resume; an interrupt is only printed.
			repeaterThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}    	
    }
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    public void addMeterValue(float recordingValue,float maxRecordingValue) {
    	// Meter values that arrive while no animation exists are dropped.
    	if (animation != null) {
    		animation.getThread().addMeterValue(recordingValue, maxRecordingValue);
    	}
    }
    public void animationQueueFlush() {
    	if (animation != null) {
    		Animation.AnimationThread animationThread = animation.getThread();
    		if (animationThread != null)
    			animationThread.animationQueueFlush();
    	}
    }
    @Override
    public void onRestart() {
        super.onRestart();
        
    }
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    public void updateAnimationCharacter() {
    	if (animation != null) {
    		Animation.AnimationThread animationThread = animation.getThread();
    		// Pitch and tempo reach the repeater only when the animation thread exists, so the
    		// view and the sound change together.
    		if (animationThread != null) {
    			animationThread.setCharacter(characters[currentCharacter]);
    			if (repeater != null) {
    				repeater.changePitchTempo(characters[currentCharacter].pitch, characters[currentCharacter].tempo);
    			}
    		}
    	}
    }
    @Override
    public void onResume() {
    	super.onResume();

    	// The repeater is made before the animation so that animationReady finds it, and
    	// updateAnimationCharacter runs after both exist.
    	startRepeater();
    	startAnimation();

    	updateAnimationCharacter();

    	startEventHandler();
    }
    @Override
    public void onPause() {
    	super.onPause();
    	
    	stopRepeater();
    	stopAnimation();
    	
    	stopEventHandler();
    	
    }
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	// detectUp is armed by onShowPress or onLongPress; the first ACTION_UP after that queues
    	// one event and clears the flag, so later releases add nothing.
    	if (detectUp && event.getAction()==MotionEvent.ACTION_UP) {
    		detectUp = false;
    		eventQueue.add(new STEvent(2011));
    	}
    	
    	// unfortunately gestureDetector.onTouchEvent will always return false
    	// when down event comes so we'll have to live with that.
    	gestureDetector.onTouchEvent(event);
		
		// Every touch is consumed, so the activity keeps getting the rest of each gesture,
		// including the ACTION_UP checked above.
		return true;
	}
    public void nextCharacter() {
    	// Wraps around the slots of characters, so the last goes to 0 and 0 goes back to the last
    	// in previousCharacter.
    	if (currentCharacter == characters.length - 1)
    		currentCharacter = 0;
    	else
    		currentCharacter++;
    	
    	updateAnimationCharacter();
    }
    public void previousCharacter() {
    	if (currentCharacter == 0)
    		currentCharacter = characters.length - 1;
    	else
    		currentCharacter--;
    	
    	updateAnimationCharacter();
    }
    public void playRecordedGreeting(int index) {
    	if (repeater != null)
    		repeater.playGreetingFile(index);
    }
    public void sayAgain() {
    	if (repeater != null)
    		repeater.playAgain();
    }
    public void setActiveButton(int index,boolean onOff) {
    	if (animation != null)
    		animation.activeButton(index,onOff);
    }
    public void setRecordModeButton(int index,boolean onOff) {
    	if (animation != null)
    		animation.recordModeButton(index,onOff);
    }
    public void recordNowOn() {
    	if (repeater != null)
    		repeater.recordNowOn();
    	
    	// Button 7 is highlighted even if there is no repeater.
    	setActiveButton(7, true);
    	
    }
    public void recordNowOff() {
    	// A long press on button 3 stores 3, so this release calls recordFileOff(3) and resets to
    	// -1; with no stored index the live recording stops and button 7 is cleared.
    	if (currentRecordFileIndex >= 0) {
    		recordFileOff(currentRecordFileIndex);
    		currentRecordFileIndex = -1;
    	}
    	else {
    		
	    	if (repeater != null)
	    		repeater.recordNowOff();
	    	setActiveButton(7, false);
    	}
    }
    public void recordFileOn(int index) {
    	if (repeater != null)
    		repeater.recordFileOn(index);
    	setRecordModeButton(index, true);
    }
    public void recordFileOff(int index) {
    	if (repeater != null)
    		repeater.recordFileOff(index);
    	setRecordModeButton(index, false);
    }
    public void infoButton() {
    	// The repeater is stopped before the other screen opens; onPause then stops it again when
    	// this activity leaves the front.
    	stopRepeater();
    	
    	// Both screens are opened by action string with request code 1.
    	startActivityForResult(new Intent("com.caldetia.smacktalkfree.info"),1);
    }
    public void moreButton() {
    	stopRepeater();
    	
    	startActivityForResult(new Intent("com.caldetia.smacktalkfree.more"),1);
    }
    
    /** Show or hide animation panel */
    public void controlsHideShow() {
    	if (animation != null)
    		animation.controlsHideShow();
    }
    
    private void startEventHandler() {
    	eventHandler = new EventHandler(this);
    	eventHandlerThread = new Thread(eventHandler);
    	eventHandlerThread.start();
    	eventHandler.startHandler();
    }
    private void stopEventHandler() {
    	eventHandler.stopHandler();
    	
    	try {
			eventHandlerThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}    	
    }
    class AnimationGestureListener extends GestureDetector.SimpleOnGestureListener {
    	
	    @Override
	    public boolean onDown(MotionEvent ev) {
	    	// Returning false does not stop the later callbacks, as the comment in onTouchEvent
	    	// notes.
	    	return false;
	    }
	    @Override
	    public boolean onSingleTapUp(MotionEvent ev) {
	    	if (animation == null)
	    		return false;
	    	
	    	// Coordinates are truncated to int before the animation's hit test.
	    	int buttonId = animation.getButtonHit((int) ev.getX(), (int) ev.getY());
	    	Log.d("SmackTalk", "Button ID is: "+buttonId);
	    	
	    	STEvent e = null;
	    	switch (buttonId) {
	    	case 1:
	    		// Button 1 plays greeting 1 directly and returns false, since no event was queued.
	    		playRecordedGreeting(1);
	    		break;
	    	case 2: 	e = new STEvent(2030); break;
	    	case 3: 	e = new STEvent(2060); break;
	    	default:
	    		break;
	    	}
	    	
	    	if (e != null) {
	    		eventQueue.add(e);
	    		return true;
	    	}
	    	
	        return false;
	    }
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	        return false;
	    }
	    @Override
	    public void onShowPress(MotionEvent ev) {
	    	if (animation != null) {
		    	int buttonId = animation.getButtonHit((int) ev.getX(), (int)ev.getY());
		    	
		    	// A press held on button 7 queues one event and arms detectUp, so its release
		    	// queues the matching event in onTouchEvent.
		    	if (buttonId == 7) {
		    		detectUp = true;
		    		eventQueue.add(new STEvent(2010));
		    	}
	    	}
	    }
	    @Override
	    public void onLongPress(MotionEvent ev) {
	    	if (animation != null) {
		    	int buttonId = animation.getButtonHit((int) ev.getX(), (int)ev.getY());
		    	
		    	STEvent e = null;
		    	switch (buttonId) {
		    	// Buttons 1 to 5 each map to their own event; any other id queues nothing and
		    	// leaves the flags as they were.
		    	case 1: e = new STEvent(2041); break;
		    	case 2: e = new STEvent(2042); break;
		    	case 3: e = new STEvent(2043); break;
		    	case 4: e = new STEvent(2044); break;
		    	case 5: e = new STEvent(2045); break;
		    	default:
		    		break;
		    	}
		    	
		    	if (e != null) {
		    		detectUp = true;
		    		
		    		eventQueue.add(e);
		    		
		    		// The button id becomes the file index that recordNowOff later passes to
		    		// recordFileOff.
		    		currentRecordFileIndex = buttonId;
		    	}
	    	}
	    }
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {	
	    	return false;
	    }
	}
    
}
