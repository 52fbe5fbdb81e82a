package com.custom.android.res;

/**
 * Has no members, and the private constructor prevents any instances.
 */
public final class R$xml {
  private R$xml() {
  }
}
