/*
 * Declares one method that turns the data at a path into an object.
 */
package org.lorvitix.core;

public interface Deserializabler {
    public Object deserialaizable(String path);
}
