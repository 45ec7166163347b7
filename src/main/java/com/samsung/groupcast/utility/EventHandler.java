/*
 * Broadcasts Android Messages to registered Handlers, each with an optional filter on msg.what and
 * an optional object that replaces msg.obj. Registration, removal and delivery all synchronize on
 * the same map, so sendMessage holds the lock while posting to every handler. The convenience
 * overloads build a fresh Message and funnel into sendMessage(Message). Handlers whose sendMessage
 * returns false or throws are dropped during delivery.
 */
package com.samsung.groupcast.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.samsung.groupcast.application.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EventHandler {

	/**
	 * Per handler: first is the set of accepted what codes (null accepts all), and second is the
	 * object put into msg.obj (null leaves it unchanged).
	 */
	private HashMap<Handler, Pair<Set<Integer>, Object>> mHandlers;

	public EventHandler() {
		mHandlers = new HashMap<Handler, Pair<Set<Integer>, Object>>();
	}
	
	public void registerListener(Handler frontEndListener, Pair<Set<Integer>, Object> listenerInfo) {
		synchronized (mHandlers) {
			// Registering the same Handler again replaces its filter and object.
			mHandlers.put(frontEndListener, listenerInfo);
		}
	}		

	public void registerListener(Handler frontEndListener, Set<Integer> eventFilter, Object myObject) {
		registerListener(frontEndListener, new Pair<Set<Integer>, Object>(eventFilter, myObject));
	}

	/**
	 * Called with no ints, this yields an empty set, so the handler receives nothing, unlike
	 * registerListener(Handler), which accepts everything.
	 */
	public void registerListener(Handler frontEndListener, int ...eventFilter)
	{
		Set<Integer> eventFilterSet = new HashSet<Integer>();
		for (int i=0; i<eventFilter.length; ++i) {
			eventFilterSet.add(eventFilter[i]);
		}
		
		registerListener(frontEndListener, eventFilterSet, null);
	}
	
	// no listener info: the handler receives every message
	public void registerListener(Handler frontEndListener)
	{
		registerListener(frontEndListener, (Pair<Set<Integer>, Object>) null);
	}
	
	public void unregisterListener(Handler frontEndListener) {
		synchronized (mHandlers) {
			mHandlers.remove(frontEndListener);
		}
	}
	
	/**
	 * Returns null both for an unknown handler and for one registered without an object.
	 */
	public Object getMyObject(Handler handler) {
		Pair<Set<Integer>, Object> listenerInfo;
		synchronized (mHandlers) {
			listenerInfo = mHandlers.get(handler);
		}

		return listenerInfo == null ? null : listenerInfo.second;
	}
	
	public void sendMessage(Message msg) {

		Logger.logCallerInfo("---");

		int messagessSent = 0;
		synchronized (mHandlers) {									
			for(Iterator<Map.Entry<Handler, Pair<Set<Integer>, Object>>> i = mHandlers.entrySet().iterator(); i.hasNext();) {
				// Each handler needs its own copy because one Message cannot be queued twice.
				Message msgClone = Message.obtain(msg);

				Map.Entry<Handler, Pair<Set<Integer>, Object>> handlerEnt = i.next();
				Handler handler = handlerEnt.getKey();
				Pair<Set<Integer>, Object> listenerInfo = handlerEnt.getValue();

				Set<Integer> eventFilter = null;
				Object myObject = null;
				
				Logger.logCallerInfo("Sending message to: " + handler.toString());
				if (listenerInfo != null) {
					eventFilter = handlerEnt.getValue().first;
					myObject = handlerEnt.getValue().second;
				}

				// Example: registered with object X and broadcast with obj Y, this handler sees X.
				if (myObject != null) {
					msgClone.obj = myObject;
				}

				// Example: with filter {1, 2} and what 3, the handler is skipped.
				if (eventFilter != null && !eventFilter.contains(msgClone.what)) {
					continue;					
				}

				// handlers that can no longer receive messages are dropped
				try {
					if (!handler.sendMessage(msgClone)) {
						// Removing through the iterator avoids a ConcurrentModificationException
						// while looping over the map.
						i.remove();
					}
					++messagessSent;
				}
				catch (Exception e) {
					i.remove();
				}
			}

		}
		Logger.logCallerInfo("=== messagessSent: " + messagessSent);		
	}

	public void sendMessage(Object obj) {
		// what stays 0, so filtered handlers get this only if their filter contains 0.
		Message msg = Message.obtain();
		msg.obj = obj;
		sendMessage(msg);
	}
	
	public void sendMessage(int event, Object obj) {
		Message msg = Message.obtain();
		msg.what = event;
		msg.obj = obj;
		sendMessage(msg);
	}

	public void sendMessage(int event, int intValue) {
		Message msg = Message.obtain();
		msg.what = event;
		msg.arg1 = intValue;
		sendMessage(msg);
	}

	public void sendMessage(int event) {
		// Sends arg1 as 0.
		sendMessage(event, 0);
	}

	public int getListenersCount() {
		// Includes handlers that have not yet been pruned by a failed delivery.
		synchronized (mHandlers) {
			return mHandlers.size();
		}
	}
}
