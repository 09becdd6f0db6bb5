/*
 * Routes named actions to the listeners subscribed to them. subscribe and unsubscribe edit a map
 * from action to listener list, and dispatch calls every listener of an action except the source.
 * Map edits in subscribe, unsubscribe and removeEvent happen under the map's lock.
 */
package com.galtaza.service.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventBus {

    protected Map<String, List<EventListener>> listeners;

    public EventBus() {

        listeners = new HashMap<>();
    }

    public void dispatch(Object source, String action) {

        List<EventListener> list;
        synchronized (listeners) {
            list = listeners.get(action);
            if (list == null) {
                return;
            }
            // Listeners run on a copy taken under the lock, so they can subscribe or unsubscribe
            // during dispatch without breaking the loop, and the lock is not held while they run.
            list = new ArrayList<>(list);
        }
        for (EventListener el : list) {
            // Filter out same event source.
            if (el == source) {
                continue;
            }
            el.onEvent(source, action);
        }
    }

    public void subscribe(EventListener el, String action) {

        synchronized (listeners) {
            List<EventListener> list = listeners.get(action);
            if (list == null) {
                list = new LinkedList<EventListener>();
                listeners.put(action, list);
            }
            // Subscribing the same listener twice to an action keeps one entry, so it is called
            // once per dispatch.
            if (!list.contains(el)) {
                list.add(el);
            }
        }
    }

    public void subscribe(EventListener el, String[] actions) {

        for (String action : actions) {
            subscribe(el, action);
        }
    }

    public void unsubscribe(EventListener el, String action) {

        synchronized (listeners) {
            List<EventListener> list = listeners.get(action);
            if (list != null) {
                list.remove(el);
                // Empty lists are dropped, so the action leaves the map and dispatch returns early
                // for it.
                if (list.size() == 0) {
                    listeners.remove(action);
                }
                if (listeners.isEmpty()) {
                    listeners.clear();
                }
            }
        }
    }

    public void unsubscribe(EventListener el, String[] actions) {

        for (String action : actions) {
            unsubscribe(el, action);
        }
    }

    /**
     * Drops every listener for the action at once.
     */
    public void removeEvent(String action) {

        synchronized (listeners) {
            List<EventListener> list = listeners.get(action);
            if (list != null) {
                listeners.remove(action);
                if (listeners.isEmpty()) {
                    listeners.clear();
                }
            }
        }
    }

    public void clear() {

        listeners.clear();
    }
}
