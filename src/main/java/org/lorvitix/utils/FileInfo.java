package org.lorvitix.utils;

/**
 * Where an object is saved: returned by FileStorage, taken by Serializabler.
 */
public class FileInfo {
}
