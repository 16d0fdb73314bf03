/*
 * Listener extending the base EventListener with one ServiceEvent callback.
 */
package org.lorvitix.event;

public interface ServiceEventListener  extends EventListener{
    
    public void serviceEvent(ServiceEvent event);
        
}
