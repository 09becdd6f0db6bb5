/*
 * Callback that EventBus invokes with the dispatching source and the action name.
 */
package com.galtaza.service.event;

public interface EventListener {

    public void onEvent(Object source, String action);

}
