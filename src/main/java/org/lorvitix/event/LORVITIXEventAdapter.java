/*
 * Supplies do-nothing bodies for the added, modified, deleted and all-event listener callbacks, so
 * a subclass overrides only those it needs.
 */
package org.lorvitix.event;

/**
     * Class for handle LORVITIX events
     */
    public abstract class LORVITIXEventAdapter implements LORVITIXEventListener {

        @Override
        public void objectAdded(LORVITIXEvent evt) {
        }

        @Override
        public void objectModifyed(LORVITIXEvent evt) {
        }

        @Override
        public void objectDeleted(LORVITIXEvent evt) {
        }

        @Override
        public void allEvent(LORVITIXEvent evt) {
        }
    }
