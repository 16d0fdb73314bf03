/*
 * Declares an empty public class with no fields or methods.
 */
package org.lorvitix.core.test;

public class NewClass {
        
}
