/*
 * Holds one shared string constant, the relative folder name ".imgcache/", for other code to
 * reference.
 */
package com.em.mobile.util;

public class Gloab {
    public final static String cacheFolder = ".imgcache/"; 
}
