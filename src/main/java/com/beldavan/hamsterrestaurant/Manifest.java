/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.beldavan.hamsterrestaurant;

public final class Manifest {
   public static final class permission {
      public static final String C2D_MESSAGE="com.beldavan.hamsterrestaurant.permission.C2D_MESSAGE";
   }
}
