/*
 * Holds two custom permission name strings as constants in the nested permission class.
 */
package com.prinetro.fire233;

public final class Manifest {

    public final static class permission {
        public static final String RECEIVE_PERMISSION = "com.prinetro.fire233.ymhs.gdt.qq.RECEIVE_PERMISSION";
        public static final String SEND_PERMISSION = "com.prinetro.fire233.ymhs.gdt.qq.SEND_PERMISSION";
    }
}
