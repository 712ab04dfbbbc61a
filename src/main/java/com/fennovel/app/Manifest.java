package com.fennovel.app;

public final class Manifest {
  /**
   * This permission string starts with the application id com.fennovel.carmatrix.
   */
  public static final class permission {
    /**
     * 极光推送消息
     */
    public static final String JPUSH_MESSAGE="com.fennovel.carmatrix.permission.JPUSH_MESSAGE";
  }
}
