package com.mirivex;

public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive remote push notifications from Google.
     */
    public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
  }
}
