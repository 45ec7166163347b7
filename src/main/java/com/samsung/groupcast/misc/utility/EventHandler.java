/*
 * Broadcasts Android Messages to a set of registered Handlers, each with an optional set of what
 * codes and an optional object. sendMessage copies the message for every registered handler, puts
 * that handler's object into obj when one is set, and sends the copy when the code matches.
 * Handlers whose send returns false or throws are removed. All access to the map is synchronized
 * on it, so registration from other threads waits while a broadcast runs.
 */
package com.samsung.groupcast.misc.utility;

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
	 * A null pair or null code set means the handler receives every what; registering a handler
	 * again replaces its entry.
	 */
	private HashMap<Handler, Pair<Set<Integer>, Object>> mHandlers = new HashMap<Handler, Pair<Set<Integer>, Object>>();

	public void registerListener(Handler handler, Pair<Set<Integer>, Object> whatToListenFor) {
		synchronized (mHandlers) {
			mHandlers.put(handler, whatToListenFor);
		}
	}

	public void registerListener(Handler handler, Set<Integer> what, Object obj) {
		registerListener(handler, new Pair<Set<Integer>, Object>(what, obj));
	}

	public void registerListener(Handler handler, int... what) {
		// Codes passed as an empty array give an empty set, which matches no message.
		Set<Integer> whatSet = new HashSet<Integer>();
		for (int w : what) {
			whatSet.add(w);
		}
		registerListener(handler, whatSet, null);
	}

	public void registerListener(Handler handler) {
		registerListener(handler, (Pair<Set<Integer>, Object>) null);
	}

	public void unregisterListener(Handler handler) {
		synchronized (mHandlers) {
			mHandlers.remove(handler);
		}
	}

	public Object getMyObject(Handler handler) {
		Pair<Set<Integer>, Object> pair = null;
		synchronized (mHandlers) {
			pair = mHandlers.get(handler);
		}
		// Returns null both for an unregistered handler and for one registered without an object.
		return pair == null ? null : pair.second;
	}

	public void sendMessage(Message msg) {
		Logger.logCallerInfo("---");
		int messagessSent = 0;
		Set<Integer> whatSet;
		Object myobj;
		
		synchronized (mHandlers) {
			Iterator<Map.Entry<Handler, Pair<Set<Integer>, Object>>> iter = mHandlers.entrySet().iterator();
			while (iter.hasNext()) {
				// A fresh copy is made per handler, since one Message object cannot be queued on
				// several handlers.
				Message newMessage = Message.obtain(msg);
				
				Map.Entry<Handler, Pair<Set<Integer>, Object>> entry = iter.next();
				Handler handler = entry.getKey();
				Pair<Set<Integer>, Object> pair = entry.getValue();
				myobj = null;
				whatSet = null;
				Logger.logCallerInfo("Sending message to: " + handler.toString());
				if (pair != null) {
					whatSet = entry.getValue().first;
					myobj = entry.getValue().second;
				}
				if (myobj != null) {
					newMessage.obj = myobj;
				}
				if (whatSet == null || whatSet.contains(newMessage.what)) {
					try {
						boolean messageSent = handler.sendMessage(newMessage);
						if (messageSent == false) {
							// Handler.sendMessage returns false when its looper is exiting, so the
							// handler is dropped; removing through the iterator keeps the
							// iteration valid.
							iter.remove();
						}
						// The count also includes sends that returned false.
						messagessSent++;
					} catch (Exception e) {
						iter.remove();
					}
				}
			}
		}
		Logger.logCallerInfo("=== messagessSent: " + messagessSent);
	}

	public void sendMessage(Object obj) {
		Message msg = Message.obtain();
		msg.obj = obj;
		sendMessage(msg);
	}

	public void sendMessage(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		sendMessage(msg);
	}
	
	public void sendMessage(int what, int arg1) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		sendMessage(msg);
	}

	public void sendMessage(int what) {
		sendMessage(what, 0);
	}

	public int getListenersCount() {
		synchronized (mHandlers) {
			return mHandlers.size();
		}
	}
}
