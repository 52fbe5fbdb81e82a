package com.custom.android.res;

public final class R {
  private R() {
  }

  /**
   * Has no members, and the private constructor prevents any instances.
   */
  public static final class string {
    private string() {
    }
  }

  /**
   * Has no members, and the private constructor prevents any instances.
   */
  public static final class xml {
    private xml() {
    }
  }
}
