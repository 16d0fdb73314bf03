/*
 * Listener with one callback for each kind of object change (added, modified, deleted) plus one
 * for all events.
 */
package org.lorvitix.event;

public interface LORVITIXEventListener extends EventListener {
    
    public void objectAdded(LORVITIXEvent event);
    public void objectModifyed(LORVITIXEvent event);
    public void objectDeleted(LORVITIXEvent event);
    public void allEvent(LORVITIXEvent event);
    
        
}
