package com.brarovex.qshare;

/**
 * The binding-variable ids, as the data-binding compiler generates them. The layouts declare no
 * variables, so only _all exists.
 */
public class BR {
  public static final int _all = 0;
}
