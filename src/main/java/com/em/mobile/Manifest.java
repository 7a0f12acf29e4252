/*
 * Holds two permission name strings as constants in a nested permission class.
 */
package com.em.mobile;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE="com.em.mobile.permission.MIPUSH_RECEIVE";
        public static final String mobile="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.em.mobile";
    }
}
