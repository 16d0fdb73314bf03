package org.lorvitix.event;

/**
 * Event handed to a LORVITIXEventListener.
 */
public class LORVITIXEvent {
}
