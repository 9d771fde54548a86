/*
 * Self-managed Telecom connection service that creates VoIP call connections for incoming and
 * outgoing requests, and lets the rest of the app find, claim, reroute, activate or drop them
 * through static helpers. Each service adds itself to a shared static list in onCreate and removes
 * itself in onDestroy. Every static helper walks that list and each instance's live connections.
 * An outgoing request without a uuid stays unclaimed: after 500 ms the launcher activity is
 * started with its address, and proceedOutgoingCall can then attach a uuid. If nothing claims it
 * by the cancel deadline of 10 s, 1.5 s or 100 ms, it is disconnected. Each instance's Handler
 * runs these delayed steps.
 */
package com.pridebex.androidlib;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.StatusHints;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@TargetApi(Build.VERSION_CODES.O)
public class MyConnectionService extends ConnectionService {
	/**
	 * Keys read from the request's extras Bundle in createConnection: the call id, the display
	 * name, and whether hold is offered.
	 */
	public final static String EXTRA_UUID = "com.pridebex.phoneandroid.extra.UUID";
	public final static String EXTRA_NAME = "com.pridebex.phoneandroid.extra.NAME";
	public final static String EXTRA_SUPPORTS_HOLD = "com.pridebex.phoneandroid.extra.SUPPORTS_HOLD";
	/**
	 * Holds every live instance and is shared by all static helpers, which iterate it by index.
	 * They cast each connection to MyConnection, so every connection these services return must be
	 * one.
	 */
	private static ArrayList<MyConnectionService> instances = new ArrayList<MyConnectionService>(); 
	/**
	 * Created in onCreate, so every runnable post below relies on onCreate having run first.
	 */
	private Handler mHandler;
	
	/**
	 * Scans only this instance. It drops outgoing connections still in STATE_NEW with no uuid,
	 * meaning nothing claimed them through proceedOutgoingCall before the deadline; each is marked
	 * disconnected with cause LOCAL and then destroyed.
	 */
	private Runnable cancel_outgoing_connections_runnable = new Runnable() {
		public void run() {
			Collection<Connection> collection = getAllConnections();
			for (Iterator<Connection> i = collection.iterator(); i.hasNext();) {
				MyConnection c = (MyConnection)i.next();
				if (!c.incoming && c.getState() == Connection.STATE_NEW && c.uuid == null) {
					c.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
					c.destroy();
				}
			}
		}
	};

	/**
	 * Runs on one instance's handler but scans every instance. For each unclaimed outgoing
	 * connection it resets the activity's outgoingCallIntentChecked flag, if the activity exists,
	 * and starts the launcher activity in a cleared new task with the call's address as data.
	 */
	private Runnable start_outgoing_connection_runnable = new Runnable() {
		public void run() {
			for (int n = 0; n < instances().size(); n++) {
				MyConnectionService cxs = instances().get(n);
				Collection<Connection> collection = cxs.getAllConnections();
				for (Iterator<Connection> it = collection.iterator(); it.hasNext();) {
					MyConnection c = (MyConnection)it.next();
					if (!c.incoming && c.getState() == Connection.STATE_NEW && c.uuid == null) {
						if (PhoneAndroidActivity.instance() != null)
							PhoneAndroidActivity.instance().outgoingCallIntentChecked = false;
						startActivity(new Intent().setClass(cxs, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(c.getAddress()));
					}
				}
			}
		}
	};
	
	/**
	 * Posted by setAudioRoute when Bluetooth is requested. It applies the Bluetooth route to every
	 * ringing, dialing or active connection across all instances, not only this one.
	 */
	private Runnable setAudioRouteRunnable = new Runnable() {
		public void run() {
			for (int n = 0; n < instances().size(); n++) {
				MyConnectionService cxs = instances().get(n);
				Collection<Connection> collection = cxs.getAllConnections();
				for (Iterator<Connection> i = collection.iterator(); i.hasNext();) {
					MyConnection c = (MyConnection)i.next();
					switch (c.getState()) {
					case Connection.STATE_RINGING:
					case Connection.STATE_DIALING:
					case Connection.STATE_ACTIVE:
						c.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
						break;
					}
				}
			}
		}
	};

	/**
	 * Telecom callback for an incoming call request; the connection starts out ringing.
	 */
	@Override
	public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
		Log.e(getString(R.string.app_name), "MyConnectionService::onCreateIncomingConnection");
		return createConnection(request, true);
	}
	
	@Override
	public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
		Log.e(getString(R.string.app_name), "MyConnectionService::onCreateIncomingConnectionFailed");
		super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
	}
	
	@Override
	public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
		Log.e(getString(R.string.app_name), "MyConnectionService::onCreateOutgoingConnection");
		return createConnection(request, false);
	}

	@Override
	public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
		Log.e(getString(R.string.app_name), "MyConnectionService::onCreateOutgoingConnectionFailed");
		super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
	}
	
	/**
	 * Builds a self-managed VoIP connection from the request. For an outgoing call, a uuid or name
	 * missing from the extras is taken from the values staged on a ready PhoneAndroidService, and
	 * those staged values are then cleared. A connection that ends up with a uuid is reported to
	 * the service at once; one without it is left waiting to be claimed.
	 */
	private Connection createConnection(ConnectionRequest request, boolean incoming) {
		MyConnection c = new MyConnection(getApplicationContext(), incoming);
		// Guarded to API 25 and above, where PROPERTY_SELF_MANAGED is defined.
		if (Build.VERSION.SDK_INT >= 25)
			c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
		c.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        c.setAudioModeIsVoip(true);
    	c.videoState = request.getVideoState();
    	c.setExtras(request.getExtras());
    	// Mute is always offered; hold is added further down only when the extras ask for it.
    	c.setConnectionCapabilities(c.getConnectionCapabilities() | Connection.CAPABILITY_MUTE);
    	Bundle extras = request.getExtras();
    	// With null extras no uuid or name is set, so an outgoing call always takes the unclaimed
    	// path below.
    	if (extras != null) {
    		String uuid = extras.getString(EXTRA_UUID);
    		// The staged uuid is cleared whenever the service is ready for an outgoing call, even
    		// when the extras already supplied one, so it cannot carry over to a later call.
    		if (!incoming && PhoneAndroidService.isReady()) {
    			if (uuid == null)
    				uuid = PhoneAndroidService.instance().cxPlaceCallUUID;
    			PhoneAndroidService.instance().cxPlaceCallUUID = null;
    		}
    		if (uuid != null)
    			c.uuid = uuid;
    		
    		String name = extras.getString(EXTRA_NAME);
    		if (!incoming && PhoneAndroidService.isReady()) {
    			if (name == null) {
    				name = PhoneAndroidService.instance().cxPlaceCallName;
                }
	    		PhoneAndroidService.instance().cxPlaceCallName = null;
    		}
    		if (name != null) {
    			c.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
    			// The name also becomes the status-hint label, shown with the app icon.
    			c.setStatusHints(new StatusHints(name, Icon.createWithResource(getApplicationContext(), R.drawable.icon), null));
    		}

    		// add hold capability
    		boolean supports_hold = extras.getBoolean(EXTRA_SUPPORTS_HOLD, false);
			Log.e(getString(R.string.app_name), "MyConnectionService::createConnection " + uuid + " incoming=" + incoming + " hold=" + supports_hold);
			// A missing SUPPORTS_HOLD key reads as false. When it is true, the capabilities become
			// MUTE, HOLD and SUPPORT_HOLD on top of those the connection already had.
			if (supports_hold)
				c.setConnectionCapabilities(c.getConnectionCapabilities() | Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD);

    	}
    	// Incoming connections go straight to ringing, whatever their uuid.
    	if (incoming) {
    		c.setRinging();
    	} else {
    		// Claimed outgoing call: setInitialized puts it in STATE_NEW, and the service receives
    		// the uuid, the address's scheme-specific part (the number of a tel: URI), the name,
    		// and video as true for any state other than audio-only.
    		if (c.uuid != null) {
                c.setInitialized();
    			if (PhoneAndroidService.isReady())
    				PhoneAndroidService.instance().performStartCallAction(c.uuid, c.getAddress().getSchemeSpecificPart(), c.getCallerDisplayName(), c.videoState != VideoProfile.STATE_AUDIO_ONLY, false);
    		} else {
    			// Unclaimed outgoing call. If the service is not running it is started, as a
    			// foreground service on API 26 and above; then the cancel deadline and the UI
    			// launch are scheduled.
    			c.setInitializing();
    			if (PhoneAndroidService.isReady()) {
    				PhoneAndroidService.instance().setCallPresentationActivity(PhoneAndroidActivity.class);
    				PhoneAndroidService.choosingDialer = false;
    			} 
    			else {
    				Intent i = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
    				if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
    			}
                // setInitialized moves the connection to STATE_NEW, which is the state every
                // unclaimed-connection scan matches.
                c.setInitialized();
                // Removing first keeps at most one pending cancel, so a second unclaimed call
                // restarts the deadline for both. The deadline is 1500 ms when the service is
                // ready and registered, and 10000 ms otherwise, which leaves time for a cold
                // start; onRegistrationStateUp shortens it later.
                mHandler.removeCallbacks(cancel_outgoing_connections_runnable);
                mHandler.postDelayed(cancel_outgoing_connections_runnable, PhoneAndroidService.isReady() && PhoneAndroidService.instance().registrationStateUp ? 1500 : 10000);
                // The UI is launched after 500 ms, well before either cancel deadline. One pending
                // launch covers every unclaimed connection.
                mHandler.removeCallbacks(start_outgoing_connection_runnable);
                mHandler.postDelayed(start_outgoing_connection_runnable, 500);
    		}
    	}
		Log.e(getString(R.string.app_name), "MyConnectionService::createConnection " + c.uuid + " " + c.toString());
    	return c;
	}
	
	/**
	 * Returns the shared list itself, so changes made through it alter the registry.
	 */
	public static ArrayList<MyConnectionService> instances() {
		return instances;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// A no-argument Handler binds to the looper of the calling thread, which for
		// Service.onCreate is the main thread.
		mHandler = new Handler();
		instances.add(this);
	}
	
	@Override
	public synchronized void onDestroy() {
		// Removal stops the static helpers from reaching a destroyed service.
		instances.remove(this); 
		super.onDestroy();
	}
	
    /**
     * Returns the first connection on any instance whose uuid equals the argument, or null. A null
     * argument never matches, because connections without a uuid are skipped.
     */
    public static MyConnection findConnection(String uuid) {
		for (int n = 0; n < instances().size(); n++) {
			MyConnectionService cxs = instances().get(n);
	   		Collection<Connection> collection = cxs.getAllConnections();
			for (Iterator<Connection> i = collection.iterator(); i.hasNext();) {
				MyConnection c = (MyConnection)i.next();
				if (c.uuid != null && c.uuid.equals(uuid))
					return c;
			}
		}
		return null;
	}
	
	/**
	 * Returns true if at least one ringing, dialing or active connection exists; below API 26 it
	 * always returns false. Bluetooth is applied 300 ms later through setAudioRouteRunnable,
	 * posted once for each matching connection. Any other route cancels such a pending post and is
	 * applied immediately. Example: EARPIECE with one active call sets the earpiece now and
	 * returns true.
	 */
	public static boolean setAudioRoute(int route) {
		boolean audio_route = false;
		if (Build.VERSION.SDK_INT >= 26) {
			for (int n = 0; n < instances().size(); n++) {
				MyConnectionService cxs = instances().get(n);
		   		Collection<Connection> collection = cxs.getAllConnections();
				for (Iterator<Connection> i = collection.iterator(); i.hasNext();) {
					MyConnection c = (MyConnection)i.next();
					switch (c.getState()) {
					case Connection.STATE_RINGING:
					case Connection.STATE_DIALING:
					case Connection.STATE_ACTIVE:
						if (route == CallAudioState.ROUTE_BLUETOOTH) 
							cxs.mHandler.postDelayed(cxs.setAudioRouteRunnable, 300);
						else {
							cxs.mHandler.removeCallbacks(cxs.setAudioRouteRunnable);
							c.setAudioRoute(route);
						}
						audio_route = true;
						break;
					}		
				}
			}
		}
		return audio_route;
	}
	
	/**
	 * Once registration is up, unclaimed outgoing calls get a fresh 1.5 s from now instead of the
	 * rest of their deadline, replacing the pending cancel on each instance.
	 */
	public static void onRegistrationStateUp() {
		for (int n = 0; n < instances().size(); n++) {
			MyConnectionService cxs = instances().get(n);
			cxs.mHandler.removeCallbacks(cxs.cancel_outgoing_connections_runnable);
            cxs.mHandler.postDelayed(cxs.cancel_outgoing_connections_runnable, 1500);
		}
	}

	/**
	 * Re-arms the cancel on every instance to fire after only 100 ms.
	 */
	public static void onRccAppConnected() {
		for (int n = 0; n < instances().size(); n++) {
			MyConnectionService cxs = instances().get(n);
			cxs.mHandler.removeCallbacks(cxs.cancel_outgoing_connections_runnable);
            cxs.mHandler.postDelayed(cxs.cancel_outgoing_connections_runnable, 100);
		}
	}

	/**
	 * Claims an unclaimed outgoing connection by setting its uuid, which takes it out of both
	 * runnables' scans, and returns it, or null if none exists. An exact address match is
	 * preferred. When the address is null or nothing matches, the first unclaimed connection is
	 * taken. Example: with pending calls to A and B, address B claims B, while address C claims
	 * whichever comes first.
	 */
	public static MyConnection proceedOutgoingCall(Uri address, String uuid) {
		if (address != null)
			for (int n = 0; n < instances().size(); n++) {
				MyConnectionService cxs = instances().get(n);
		   		Collection<Connection> collection = cxs.getAllConnections();
				for (Iterator<Connection> i = collection.iterator(); i.hasNext();) {
					MyConnection c = (MyConnection)i.next();
				      if (!c.incoming && c.getState() == Connection.STATE_NEW && c.uuid == null && c.getAddress().equals(address)) {
				    	  c.uuid = uuid;
					      return c;
				      }
				}
			}
		// Fallback pass over the same connections, ignoring the address.
		for (int n = 0; n < instances().size(); n++) {
			MyConnectionService cxs = instances().get(n);
	   		Collection<Connection> collection = cxs.getAllConnections();
			for (Iterator<Connection> i = collection.iterator(); i.hasNext();) {
				MyConnection c = (MyConnection)i.next();
			      if (!c.incoming && c.getState() == Connection.STATE_NEW && c.uuid == null) {
			    	  c.uuid = uuid;
				      return c;
			      }
			}
		}
		return null;
	}

	/**
	 * Uses the same two-pass matching as proceedOutgoingCall, but disconnects with cause LOCAL and
	 * destroys the match. It removes at most one connection and reports whether it did.
	 */
	public static boolean cancelOutgoingCall(Uri address) {
		if (address != null)
			for (int n = 0; n < instances().size(); n++) {
				MyConnectionService cxs = instances().get(n);
		   		Collection<Connection> collection = cxs.getAllConnections();
				for (Iterator<Connection> i = collection.iterator(); i.hasNext();) {
					MyConnection c = (MyConnection)i.next();
				      if (!c.incoming && c.getState() == Connection.STATE_NEW && c.uuid == null && c.getAddress().equals(address)) {
				          c.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
				          c.destroy();
					      return true;
				      }
				}
			}
		for (int n = 0; n < instances().size(); n++) {
			MyConnectionService cxs = instances().get(n);
	   		Collection<Connection> collection = cxs.getAllConnections();
			for (Iterator<Connection> i = collection.iterator(); i.hasNext();) {
				MyConnection c = (MyConnection)i.next();
			      if (!c.incoming && c.getState() == Connection.STATE_NEW && c.uuid == null) {
			          c.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
			          c.destroy();
				      return true;
			      }
			}
		}
		return false;
	}

	/**
	 * True if any connection on any instance has its isShowingIncomingCallUi flag set.
	 */
	public static boolean isShowingIncomingCallUi() {
		for (int n = 0; n < instances().size(); n++) {
			MyConnectionService cxs = instances().get(n);
	   		Collection<Connection> collection = cxs.getAllConnections();
			for (Iterator<Connection> i = collection.iterator(); i.hasNext();) {
				MyConnection c = (MyConnection)i.next();
			      if (c.isShowingIncomingCallUi) 
				      return true;
			}
		}
		return false;
	}
	  
	/**
	 * Makes active every connection whose incoming-call UI flag is set, on all instances; other
	 * connections are untouched.
	 */
	public static void setIncomingCallsActive() {
		for (int n = 0; n < instances().size(); n++) {
			MyConnectionService cxs = instances().get(n);
	   		Collection<Connection> collection = cxs.getAllConnections();
			for (Iterator<Connection> i = collection.iterator(); i.hasNext();) {
				MyConnection c = (MyConnection)i.next();
			      if (c.isShowingIncomingCallUi) 
				      c.setActive();
			}
		}
	}

	/**
	 * Ends every incoming connection not marked as claimed with cause MISSED. Before that it
	 * cancels the connection's notification, treating id 0 as meaning no notification.
	 */
	public static void clearUnclaimedConnections(NotificationManager notificationManager) {
		for (int n = 0; n < instances().size(); n++) {
			MyConnectionService cxs = instances().get(n);
	   		Collection<Connection> collection = cxs.getAllConnections();
			for (Iterator<Connection> i = collection.iterator(); i.hasNext();) {
				MyConnection c = (MyConnection)i.next();
			      if (c.incoming && !c.claimed) {
			          if (c.id != 0)
			        	  notificationManager.cancel(c.id);
			          c.setDisconnected(new DisconnectCause(DisconnectCause.MISSED));
			          c.destroy();
			      }
			}
		}
	}

}
