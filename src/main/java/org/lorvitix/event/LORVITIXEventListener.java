package org.lorvitix.event;

public interface LORVITIXEventListener extends EventListener {
    
    public void objectAdded(Event event);
    public void objectModifyed(Event event);
    public void objectDeleted(Event event);
    public void allEvent(Event event);
    
        
}
