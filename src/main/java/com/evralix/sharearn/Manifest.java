/*
 * Holds the custom permission name as a compile-time string constant.
 */
package com.evralix.sharearn;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.evralix.sharearn.permission.JPUSH_MESSAGE";
  }
}
