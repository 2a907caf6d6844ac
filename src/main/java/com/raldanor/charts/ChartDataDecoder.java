package com.raldanor.charts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Decoder for the Google Chart API {@code chd} data. */
public final class ChartDataDecoder {

  private static final String SIMPLE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final String EXTENDED_ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-.";

  private static final int[] SIMPLE_TO_VALUE = buildLookup(SIMPLE_ALPHABET);
  private static final int[] EXTENDED_TO_VALUE = buildLookup(EXTENDED_ALPHABET);

  /**
   * Maps each ASCII char to its index in the alphabet and every other char to -1; callers must
   * keep c below 128.
   */
  private static int[] buildLookup(String alphabet) {
    int[] v = new int[128];
    Arrays.fill(v, -1);
    for (int i = 0; i < alphabet.length(); i++) {
      v[alphabet.charAt(i)] = i;
    }
    return v;
  }

  private ChartDataDecoder() {
  }

  /** Decode the full {@code chd} parameter, including the leading encoding prefix (t: / s: / e:). Each series value is returned as a fraction in [0..1] (null/missing → NaN). */
  public static List<double[]> decode(String chd) {
    // Fewer than two chars cannot hold the "<enc>:" prefix, so no series is returned. The second
    // char is skipped without checking that it is ':'.
    if (chd == null || chd.length() < 2) {
      return new ArrayList<double[]>();
    }
    char enc = chd.charAt(0);
    String body = chd.substring(2); // skip "<enc>:"
    switch (enc) {
      case 't':
        return decodeText(body);
      case 's':
        return decodeSimple(body);
      case 'e':
        return decodeExtended(body);
      default:
        throw new IllegalArgumentException("Unsupported chd encoding: " + enc);
    }
  }

  private static List<double[]> decodeText(String body) {
    List<double[]> series = new ArrayList<double[]>();
    // an empty series is a legitimate cell between consecutive '|', so keep trailing empties.
    for (String s : body.split("\\|", -1)) {
      if (s.isEmpty()) {
        series.add(new double[0]);
        continue;
      }
      String[] parts = s.split(",", -1);
      double[] vals = new double[parts.length];
      for (int i = 0; i < parts.length; i++) {
        if (parts[i].isEmpty()) {
          vals[i] = Double.NaN;
          continue;
        }
        // Text values are percentages: "50" gives 0.5. A non-numeric value throws
        // NumberFormatException to the caller.
        double d = Double.parseDouble(parts[i]);
        // any negative value marks a missing data point
        vals[i] = d < 0 ? Double.NaN : d / 100.0;
      }
      series.add(vals);
    }
    return series;
  }

  private static List<double[]> decodeSimple(String body) {
    List<double[]> series = new ArrayList<double[]>();
    // an empty series is a legitimate cell between consecutive ','; keep trailing empties.
    for (String s : body.split(",", -1)) {
      double[] vals = new double[s.length()];
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c == '_') {
          vals[i] = Double.NaN;
          continue;
        }
        int v = simpleValueOf(c);
        // 61 is the last index of the 62-char alphabet: 'A' gives 0, '9' gives 61/61 = 1.0. A char
        // outside the alphabet gives NaN.
        vals[i] = v < 0 ? Double.NaN : v / 61.0;
      }
      series.add(vals);
    }
    return series;
  }

  private static List<double[]> decodeExtended(String body) {
    List<double[]> series = new ArrayList<double[]>();
    // an empty series is a legitimate cell between consecutive ','; keep trailing empties.
    for (String s : body.split(",", -1)) {
      // Values take two chars each, so an odd trailing char is dropped.
      int n = s.length() / 2;
      double[] vals = new double[n];
      for (int i = 0; i < n; i++) {
        char hi = s.charAt(2 * i);
        char lo = s.charAt(2 * i + 1);
        if (hi == '_' || lo == '_') {
          vals[i] = Double.NaN;
          continue;
        }
        int vh = extendedValueOf(hi);
        int vl = extendedValueOf(lo);
        if (vh < 0 || vl < 0) {
          vals[i] = Double.NaN;
        } else {
          // Two base-64 digits span 0..4095: "AB" gives 1/4095, ".." gives (63*64+63)/4095 = 1.0.
          vals[i] = (vh * 64 + vl) / 4095.0;
        }
      }
      series.add(vals);
    }
    return series;
  }

  private static int simpleValueOf(char c) {
    // Chars at or above 128 would index past the 128-entry table.
    return c < 128 ? SIMPLE_TO_VALUE[c] : -1;
  }

  private static int extendedValueOf(char c) {
    return c < 128 ? EXTENDED_TO_VALUE[c] : -1;
  }
}
