package org.lorvitix.utils;

/**
 * Meta information of a stored class, returned by DBHandler.
 */
public class MetaInfoData {
}
