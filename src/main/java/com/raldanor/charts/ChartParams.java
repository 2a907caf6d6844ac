package com.raldanor.charts;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A subset of the Google Chart API parameters sufficient for bar/line/pie charts. */
public final class ChartParams {

  /** {@code cht} — chart type, e.g. "bvs", "bhs", "lc", "p". */
  String chartType = "lc";

  /** {@code chs} — size, "WxH". */
  int width = 200;
  int height = 125;

  /** {@code chd} — decoded series, each as values in [0..1]; NaN = missing. */
  List<double[]> data = new ArrayList<double[]>();

  /** {@code chco} — one color per series, in order. */
  List<Color> seriesColors = new ArrayList<Color>();

  /** {@code chf} solid fills for the chart background and the chart area; a {@code null} chart area is not painted. */
  Color backgroundColor = Color.WHITE;
  Color chartAreaColor = null;

  /** {@code chts} — title color. */
  Color titleColor = Color.BLACK;

  /** {@code chtt} — chart title. */
  String title = null;

  /** {@code chxt} — visible axes, e.g. ["x","y"]. */
  List<String> visibleAxes = new ArrayList<String>();

  /** {@code chxl} — per-axis label lists keyed by axis index. */
  Map<Integer, List<String>> axisLabels = new HashMap<Integer, List<String>>();

  /** {@code chxr} — per-base-axis range [min,max] keyed by axis index; data in [0..1] maps onto it. Absent → [0,100]. */
  Map<Integer, double[]> axisRanges = new HashMap<Integer, double[]>();

  /** {@code chdl} — legend labels. */
  List<String> legend = new ArrayList<String>();

  /** {@code chl} — slice labels drawn on the pie (indexed per slice). */
  List<String> sliceLabels = new ArrayList<String>();

  /** {@code chdlp} — legend position. */
  String legendPosition = "r";

  /** {@code chbh} bar sizing: auto or fixed widths/spacing (-1 = default). */
  boolean barAuto = true;          // chbh=a,<space>,<groupspace>
  /**
   * -1 means unset; the chart code treats it as using its defaults.
   */
  int barWidth = -1;               // fixed bar width, -1 = auto
  int barSpace = -1;               // space between bars in a group
  int barGroupSpace = -1;          // space between groups

  public ChartParams() {
  }

  /**
   * Absent keys keep their defaults, and a later key never resets an earlier one. Values must be
   * non-null, because several are trimmed or split directly.
   */
  public static ChartParams parse(Map<String, String> q) {
    ChartParams p = new ChartParams();
    if (q.containsKey("cht")) {
      p.chartType = q.get("cht").trim();
    }
    if (q.containsKey("chs")) {
      // "300x200" gives 300 by 200. Anything without exactly two parts keeps both defaults, and a
      // non-numeric part keeps only its own default.
      String[] wh = q.get("chs").toLowerCase().split("x");
      if (wh.length == 2) {
        p.width = parseIntSafe(wh[0], p.width);
        p.height = parseIntSafe(wh[1], p.height);
      }
    }
    if (q.containsKey("chd")) {
      // Exceptions from an unknown encoding or a bad text value propagate to the caller.
      p.data = ChartDataDecoder.decode(q.get("chd"));
    }
    if (q.containsKey("chco")) {
      for (String c : q.get("chco").split(",")) {
        // Invalid colors become gray instead of being dropped, so colors stay aligned with series
        // by index.
        p.seriesColors.add(parseColor(c));
      }
    }
    if (q.containsKey("chf")) {
      parseFills(p, q.get("chf"));
    }
    if (q.containsKey("chts")) {
      // chts=<color>,<size> — first value is the title color
      String v = q.get("chts").split(",")[0];
      Color c = tryColor(v);
      if (c != null) {
        p.titleColor = c;
      }
    }
    if (q.containsKey("chtt")) {
      p.title = q.get("chtt");
    }
    if (q.containsKey("chxt")) {
      for (String a : q.get("chxt").split(",")) {
        p.visibleAxes.add(a.trim());
      }
    }
    if (q.containsKey("chxl")) {
      parseAxisLabels(p, q.get("chxl"));
    }
    if (q.containsKey("chxr")) {
      parseAxisRanges(p, q.get("chxr"));
    }
    if (q.containsKey("chdl")) {
      // A limit of -1 keeps empty entries, so "A||C" yields three labels aligned with three
      // series.
      p.legend.addAll(Arrays.asList(q.get("chdl").split("\\|", -1)));
    }
    if (q.containsKey("chl")) {
      p.sliceLabels.addAll(Arrays.asList(q.get("chl").split("\\|", -1)));
    }
    if (q.containsKey("chdlp")) {
      p.legendPosition = q.get("chdlp").trim();
    }
    if (q.containsKey("chbh")) {
      parseBarSizing(p, q.get("chbh"));
    }
    return p;
  }

  /** chbh shapes: "a,space,group" (auto) or "width[,space[,group]]" (fixed). */
  private static void parseBarSizing(ChartParams p, String chbh) {
    // In the auto form, the first field is only the "a" marker.
    if (chbh.startsWith("a")) {
      p.barAuto = true;
      String[] f = chbh.split(",");
      if (f.length >= 2) p.barSpace = parseIntSafe(f[1], -1);
      if (f.length >= 3) p.barGroupSpace = parseIntSafe(f[2], -1);
    } else {
      p.barAuto = false;
      String[] f = chbh.split(",");
      // "20,4,8" gives width 20, space 4, group space 8. An unparseable field stays -1.
      p.barWidth = parseIntSafe(f[0], -1);
      if (f.length >= 2) p.barSpace = parseIntSafe(f[1], -1);
      if (f.length >= 3) p.barGroupSpace = parseIntSafe(f[2], -1);
    }
  }

  // "bg,s,FFFFFF00|c,s,FFFFFF00" — target, 's' (solid) style, color
  private static void parseFills(ChartParams p, String chf) {
    // A later fill for the same target overwrites an earlier one. Targets other than bg and c are
    // ignored.
    for (String fill : chf.split("\\|")) {
      String[] f = fill.split(",");
      if (f.length < 3) {
        continue;
      }
      String target = f[0];
      String style = f[1];
      if (!"s".equals(style)) {
        continue; // only solid fills supported
      }
      Color c = tryColor(f[2]);
      if (c == null) {
        continue;
      }
      if ("bg".equals(target)) {
        p.backgroundColor = c;
      } else if ("c".equals(target)) {
        p.chartAreaColor = c;
      }
    }
  }

  // "0:|2020|2021|2:|10" -> axis 0 labels [2020,2021], axis 2 labels [10]
  private static void parseAxisLabels(ChartParams p, String chxl) {
    String[] tokens = chxl.split("\\|", -1);
    List<String> current = null;
    for (String t : tokens) {
      // A token like "0:" starts a new axis, and following tokens are its labels until the next
      // marker. Labels before the first marker are dropped. "-1:" is not a marker because isInt
      // accepts digits only. Repeating an axis index replaces its earlier list.
      if (t.endsWith(":") && t.length() > 1 && isInt(t.substring(0, t.length() - 1))) {
        int currentAxis = Integer.parseInt(t.substring(0, t.length() - 1));
        current = new ArrayList<String>();
        p.axisLabels.put(currentAxis, current);
      } else if (current != null) {
        current.add(t);
      }
    }
  }

  // "1,0,100|2,0,10" — axis index, min, max
  private static void parseAxisRanges(ChartParams p, String chxr) {
    for (String r : chxr.split("\\|")) {
      String[] f = r.split(",");
      if (f.length < 3) {
        continue;
      }
      // A bad axis index skips the entry; a bad min or max becomes 0.
      int idx = parseIntSafe(f[0], -1);
      double min = parseDoubleSafe(f[1]);
      double max = parseDoubleSafe(f[2]);
      if (idx >= 0) {
        // A later entry for the same axis replaces the earlier one.
        p.axisRanges.put(idx, new double[]{min, max});
      }
    }
  }

  /** Parses a google color: {@code RRGGBB} (opaque) or {@code RRGGBBAA} (alpha). Invalid -> gray. */
  static Color parseColor(String hex) {
    Color c = tryColor(hex);
    return c == null ? Color.GRAY : c;
  }

  /** Same as {@link #parseColor(String)} but returns null for an unparseable value. */
  static Color tryColor(String hex) {
    if (hex == null) {
      return null;
    }
    String h = hex.trim();
    try {
      // "FF0000" gives opaque red, and "FF000080" gives alpha 128. Any other length returns null.
      if (h.length() == 6) {
        return new Color(Integer.parseInt(h.substring(0, 2), 16),
            Integer.parseInt(h.substring(2, 4), 16),
            Integer.parseInt(h.substring(4, 6), 16));
      } else if (h.length() == 8) {
        return new Color(Integer.parseInt(h.substring(0, 2), 16),
            Integer.parseInt(h.substring(2, 4), 16),
            Integer.parseInt(h.substring(4, 6), 16),
            Integer.parseInt(h.substring(6, 8), 16));
      }
    } catch (NumberFormatException ignored) {
      // fall through to null
    }
    return null;
  }

  private static boolean isInt(String s) {
    if (s.isEmpty()) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  private static int parseIntSafe(String s, int def) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  private static double parseDoubleSafe(String s) {
    try {
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      // An unparseable number becomes 0.
      return 0;
    }
  }
}
