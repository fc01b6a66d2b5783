/*
 * Keeps one process-wide pair of trackers, a FlurryTracker and a PlayphoneTracker, created
 * together by whichever instantiate overload runs first. The trackers sit in static fields, so the
 * static lifecycle forwarders work only after instantiate and before destroy; otherwise they throw
 * NullPointerException. destroy clears all three fields, so the next instantiate builds fresh
 * trackers.
 */
package com.valtavik;

import android.app.Activity;

import com.playphone.psgn.PSGNHandler;
import com.valtavik.util.tracker.FlurryTracker;
import com.valtavik.util.tracker.PlayphoneTracker;

public class TrackerInstance {
	private static FlurryTracker flurryTracker;
	private static PlayphoneTracker playphoneTracker;
	public static TrackerInstance instance;
	
	private TrackerInstance(String _flurryKey, String _playphoneAppKey, Activity _baseActivity, int _iconGravity){
		flurryTracker  = new FlurryTracker();
		flurryTracker.initialize(_baseActivity, null);
		flurryTracker.setKey(_flurryKey);
		
		playphoneTracker = new PlayphoneTracker();
		playphoneTracker.setKey(_playphoneAppKey);
		playphoneTracker.initialize(_baseActivity, _iconGravity);
	}
	
	/**
	 * Same setup as the four-argument constructor, except the PlayphoneTracker also receives
	 * _initHandler.
	 */
	private TrackerInstance(String _flurryKey, String _playphoneAppKey, Activity _baseActivity, int _iconGravity, PSGNHandler _initHandler){
		flurryTracker  = new FlurryTracker();
		flurryTracker.initialize(_baseActivity, null);
		flurryTracker.setKey(_flurryKey);
		
		playphoneTracker = new PlayphoneTracker();
		playphoneTracker.setKey(_playphoneAppKey);
		playphoneTracker.initialize(_baseActivity, _iconGravity, _initHandler);
	}
	
	/**
	 * Later calls return the existing instance and ignore their arguments, including a different
	 * activity or keys.
	 */
	public static TrackerInstance instantiate(String _flurryKey, String _playphoneAppKey, Activity _baseActivity, int _iconGravity){
		if(instance == null){
			instance = new TrackerInstance(_flurryKey, _playphoneAppKey, _baseActivity, _iconGravity);
		}
		
		return instance;
	}
	
	public static TrackerInstance instantiate(String _flurryKey, String _playphoneAppKey, Activity _baseActivity, int _iconGravity, PSGNHandler _inithandler){
		if(instance == null){
			instance = new TrackerInstance(_flurryKey, _playphoneAppKey, _baseActivity, _iconGravity, _inithandler);
		}
		
		return instance;
	}
	
	/**
	 * Each forwarder calls the FlurryTracker first, then the PlayphoneTracker.
	 */
	public static void onStart(){
		flurryTracker.onStart();
		playphoneTracker.onStart();
	}
	
	public static void onResume(){
		flurryTracker.onResume();
		playphoneTracker.onResume();
	}
	
	public static void onPause(){
		flurryTracker.onPause();
		playphoneTracker.onPause();
	}
	
	public static void onStop(){
		flurryTracker.onStop();
		playphoneTracker.onStop();
	}
	
	public static void destroy(){
		flurryTracker = null;
		playphoneTracker = null;
		
		instance = null;
	}
}
