/*
 * Maps the four signing stages to the integer codes 3 to 6 and back to their names; label gives
 * UNKNOWN for null or any other code.
 */
package com.example.demomoocpppk_courses.services.signer;

import java.util.Arrays;

// A certificate's status, kept in its is_active column
public enum SigningStatus {
  WAITING(3),
  SIGNING(4),
  SIGNED(5),
  FAILED(6);

  public final int code;

  SigningStatus(int code) {
    this.code = code;
  }

  public static String label(Integer code) {
    return Arrays.stream(values())
        .filter(status -> code != null && status.code == code)
        .map(Enum::name)
        .findFirst()
        .orElse("UNKNOWN");
  }
}
