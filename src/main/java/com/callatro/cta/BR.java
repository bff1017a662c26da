/*
 * Holds a single data-binding constant, _all, fixed at zero.
 */
package com.callatro.cta;

public class BR {
    public static final int _all = 0;
}
