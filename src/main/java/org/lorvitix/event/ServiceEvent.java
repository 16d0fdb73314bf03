package org.lorvitix.event;

/**
 * Event handed to a ServiceEventListener.
 */
public class ServiceEvent {
}
