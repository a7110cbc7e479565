/*
 * Static helpers for value-style classes: two combine hash codes with the usual 31 multiplier, one
 * formats Name[a=1, b=2] from semicolon-separated names and matching values.
 */
package de.syteria.androidutils;

import java.util.Objects;

public final class FkDruckActivity$$ExternalSyntheticBackport0 {
  public static int m(int value, long longValue) {
    return 31 * value + Long.hashCode(longValue);
  }

  public static int m(Object a, Object b) {
    return 31 * Objects.hashCode(a) + Objects.hashCode(b);
  }

  public static String m(Object[] attrValue, Class cl, String qualified) {
    String[] arr;

    // Splitting an empty string yields one empty name, so it is handled separately and gives
    // Name[].
    if (qualified.length() == 0) {
      arr = new String[0];
    } else {
      arr = qualified.split(";");
    }

    StringBuilder builder = new StringBuilder();
    builder.append(cl.getSimpleName());
    builder.append("[");

    for (int i = 0; i < arr.length; i++) {
      builder.append(arr[i]).append("=");
      builder.append(attrValue[i]);
      if (i != arr.length - 1) {
        builder.append(", ");
      }
    }

    return builder.append("]").toString();
  }
}
