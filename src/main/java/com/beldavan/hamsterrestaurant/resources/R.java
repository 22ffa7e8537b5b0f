package com.beldavan.hamsterrestaurant.resources;

public final class R {
   private R() {
   }

   public static final class drawable {
      private drawable() {
      }

      public static final int trigger_fail_image = 0x7f060052;
   }

   public static final class string {
      private string() {
      }

      public static final int app_name = 0x7f0b0013;
   }
}
