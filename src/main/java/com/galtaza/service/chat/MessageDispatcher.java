/*
 * Routes chat events to listeners registered per contact id, plus listeners under ALL_MESSAGES_KEY
 * that receive every event. Registration, removal and dispatch all lock the shared listeners map.
 * dispatch starts one new thread per call and notifies the contact's listeners first, then the
 * catch-all ones.
 */
package com.galtaza.service.chat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MessageDispatcher {
	public static final String ALL_MESSAGES_KEY = "receive_all_message";
	protected Map<String, List<MessageListener>> listeners = new HashMap<String, List<MessageListener>>();

	public Map<String, List<MessageListener>> getListeners() {
		return listeners;
	}

	/**
	 * 为指定联系人添加接收消息Listener
	 * */
	public boolean addListener(String uid, MessageListener listener) {
		// A null listener throws. A listener already in the list for uid is not added again, and
		// the method returns true either way.
		if (listener == null) {
			throw new RuntimeException("listener can't be null");
		}
			synchronized (listeners) {
				List<MessageListener> lst = listeners.get(uid);

				if (lst == null) {
					lst = new LinkedList<MessageListener>();
					listeners.put(uid, lst);
				}
				if( !lst.contains(listener) ){
					lst.add(listener);
				}

				return true;
			}
	}

	/**
	 * 为指定的联系人移除接收消息Listener
	 * 
	 * @param contactId
	 *            对方联系人的id
	 * */
	public boolean removeListener(MessageListener listener, String contactId) {
		boolean flag = true;
			synchronized (listeners) {
				List<MessageListener> lst = listeners.get(contactId);

				// Returns false only when no list exists for contactId. Removing an absent
				// listener from an existing list still returns true, and a list left empty is
				// dropped from the map.
				if (lst == null) {
					flag = false;
				} else {
					lst.remove(listener);
					//联系人对应的Listener为0时移除该项
					if (lst.size() == 0) {
						listeners.remove(contactId);
						if(listeners.isEmpty()) {
							listeners.clear();
						}
					}
				}

				return flag;
			}
	}

	/**
	 * 在子线程中通知监听器
	 */
	public void dispatch(final ChatContact contact,final String type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// handleMsg runs on the new thread while the map lock is held, so add, remove and
				// clear calls from other threads wait until every listener returns. A listener
				// registered under both keys is called twice.
				synchronized (listeners) {
					List<MessageListener> lst = listeners.get(contact.getIdColumn());

					if (lst != null) {
						notifyListeners(lst, contact, type);
					}
					
					lst = listeners.get(ALL_MESSAGES_KEY);
					if (lst != null) {
						notifyListeners(lst, contact, type);
					}
				}
			}
		}).start();
	}

	/**
	 * 通知监听器对该消息的事件监听
	 * */
	protected void notifyListeners(List<MessageListener> lst, ChatContact contact, String msgEvent) {
		for (MessageListener el : lst) {
			el.handleMsg(contact, msgEvent);
		}
	}

	public void clearListeners() {
		synchronized (listeners) {
			this.listeners.clear();
		}
	}
}
