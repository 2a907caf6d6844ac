/*
 * Turns parsed ChartParams into a styled JFreeChart. create picks a builder from the chart type,
 * the builder fills a JFreeChart dataset from p.data, and applyCommonStyling then sets colors,
 * insets and legend placement. Bar and line values arrive as fractions and are mapped onto the
 * chxr axis range by scale, while pie values are used unscaled.
 */
package com.raldanor.charts;

import java.awt.Color;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/** Builds JFreeChart objects from parsed Google Chart {@link ChartParams}. */
public final class ChartFactoryService {

  private ChartFactoryService() {
  }

  public static JFreeChart create(ChartParams p) {
    // A missing type is treated as a line chart, and lowercasing lets "BHS" and "bhs" choose the
    // same builder.
    String t = p.chartType == null ? "lc" : p.chartType.toLowerCase();
    JFreeChart chart;
    // Only the first letter picks the builder, so "bvs", "bhg" and "b" all become bar charts, and
    // an unknown type such as "xyz" becomes a line chart.
    if (t.startsWith("b")) {
      chart = createBar(p, t);
    } else if (t.startsWith("p")) {
      chart = createPie(p);
    } else {
      chart = createLine(p);
    }
    applyCommonStyling(chart, p);
    return chart;
  }

  // --- Bar -------------------------------------------------------------------------------------

  private static JFreeChart createBar(ChartParams p, String t) {
    boolean horizontal = t.startsWith("bh");
    // The third character decides stacking: "bhs" gives horizontal stacked, "bvg" gives vertical
    // grouped, and a two-letter "bh" is not stacked.
    boolean stacked = t.length() >= 3 && t.charAt(2) == 's'; // bhs / bvs

    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    List<String> categories = categoryLabels(p, horizontal);

    for (int s = 0; s < p.data.size(); s++) {
      double[] values = p.data.get(s);
      String seriesKey = legendKey(p, s);
      // The range does not depend on s, so every series is scaled onto the same axis range.
      double[] range = valueAxisRange(p, horizontal);
      for (int i = 0; i < values.length; i++) {
        // A fourth value with only three labels lands in category "cat3".
        String cat = i < categories.size() ? categories.get(i) : "cat" + i;
        // Each fraction is stored as an axis value, e.g. 0.5 with range [0,200] is stored as 100.
        dataset.addValue(scale(values[i], range), seriesKey, cat);
      }
    }

    PlotOrientation orientation = horizontal ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL;
    JFreeChart chart;
    if (stacked) {
      chart = ChartFactory.createStackedBarChart(p.title, null, null, dataset, orientation,
          !p.legend.isEmpty(), false, false);
    } else {
      chart = ChartFactory.createBarChart(p.title, null, null, dataset, orientation,
          !p.legend.isEmpty(), false, false);
    }

    CategoryPlot plot = chart.getCategoryPlot();
    applySeriesColors(plot.getRenderer(), p);
    if (plot.getRenderer() instanceof BarRenderer) {
      BarRenderer br = (BarRenderer) plot.getRenderer();
      br.setBarPainter(new StandardBarPainter()); // flat fills (no glossy gradient)
      br.setShadowVisible(false);
      br.setDrawBarOutline(false);
      if (!stacked) {
        // chbh bar spacing becomes the within-group item margin, as a ratio.
        br.setItemMargin(p.barSpace > 0 ? Math.min(0.2, p.barSpace / 100.0) : 0.05);
      }
    }
    // Pins the value axis to the chxr range, so bars are drawn on the same scale their values were
    // mapped to.
    applyValueAxisRange(plot, p, horizontal);
    return chart;
  }

  // --- Pie -------------------------------------------------------------------------------------

  private static JFreeChart createPie(ChartParams p) {
    DefaultPieDataset<String> dataset = new DefaultPieDataset<String>();
    // Slice names come from chdl, else chl, else the first labelled axis; missing names become
    // "slice0", "slice1" and so on.
    List<String> keys = !p.legend.isEmpty() ? p.legend : (!p.sliceLabels.isEmpty() ? p.sliceLabels : firstAxisLabels(p));
    // Only the first data series is plotted.
    double[] values = p.data.isEmpty() ? new double[0] : p.data.get(0);

    List<String> sliceKeys = new ArrayList<String>();
    for (int i = 0; i < values.length; i++) {
      String key = i < keys.size() ? keys.get(i) : "slice" + i;
      // The pie dataset holds one value per key, so a repeated name gets trailing spaces: labels
      // [A, A] become the keys "A" and "A ".
      while (dataset.getIndex(key) >= 0) {
        key = key + " "; // keep each slice key distinct while showing the same text
      }
      sliceKeys.add(key);
      // A missing point becomes a zero-size slice rather than dropping the slice, so later indexes
      // still line up with labels and colors.
      dataset.setValue(key, Double.isNaN(values[i]) ? 0 : values[i]);
    }

    JFreeChart chart = ChartFactory.createPieChart(p.title, dataset, !p.legend.isEmpty(), false, false);
    PiePlot<String> plot = (PiePlot<String>) chart.getPlot();
    for (int i = 0; i < values.length; i++) {
      if (i < p.seriesColors.size()) {
        String key = sliceKeys.get(i);
        plot.setSectionPaint(key, p.seriesColors.get(i));
      }
    }
    // chl= slice labels drawn on the pie (indexed per slice). The section label generator derives
    // the slice position from the dataset; slices without a label stay blank.
    if (!p.sliceLabels.isEmpty()) {
      plot.setLabelGenerator(new IndexedSliceLabelGenerator(p.sliceLabels));
    } else {
      plot.setLabelGenerator(null); // no on-slice labels
    }
    return chart;
  }

  /** Draws the {@code chl} text on each pie slice (position derived from the dataset). */
  private static final class IndexedSliceLabelGenerator implements PieSectionLabelGenerator {
    private final List<String> labels;
    IndexedSliceLabelGenerator(List<String> labels) { this.labels = labels; }

    @Override
    public String generateSectionLabel(PieDataset dataset, Comparable key) {
      // The slice index is looked up from the key, so padded duplicate keys still find their own
      // label.
      int index = dataset.getIndex(key);
      // Slices past the end of chl get no label, and a blank chl entry is returned as null for the
      // same effect.
      if (index < 0 || index >= labels.size()) return null;
      String label = labels.get(index);
      return (label == null || label.isEmpty()) ? null : label;
    }

    @Override
    public AttributedString generateAttributedSectionLabel(PieDataset dataset, Comparable key) {
      return null;
    }
  }

  // --- Line ------------------------------------------------------------------------------------

  private static JFreeChart createLine(ChartParams p) {
    // Line charts are always vertical, so the value range comes from axis 0, or from axis 1 when
    // axis 0 has none.
    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    List<String> categories = firstAxisLabels(p);
    double[] range = valueAxisRange(p, false);

    for (int s = 0; s < p.data.size(); s++) {
      double[] values = p.data.get(s);
      String seriesKey = legendKey(p, s);
      for (int i = 0; i < values.length; i++) {
        String cat = i < categories.size() ? categories.get(i) : "p" + i;
        dataset.addValue(scale(values[i], range), seriesKey, cat);
      }
    }

    JFreeChart chart = ChartFactory.createLineChart(p.title, null, null, dataset,
        PlotOrientation.VERTICAL, !p.legend.isEmpty(), false, false);
    applySeriesColors(chart.getCategoryPlot().getRenderer(), p);
    applyValueAxisRange(chart.getCategoryPlot(), p, false);
    return chart;
  }

  // --- Helpers ----------------------------------------------------------------------------

  /** Category labels for the category axis (axis 0 for bh, axis 1 otherwise). Falls back to first axis with labels. */
  private static List<String> categoryLabels(ChartParams p, boolean horizontal) {
    int axis = horizontal ? 0 : 1;
    List<String> labels = p.axisLabels.get(axis);
    if (labels == null || labels.isEmpty()) {
      labels = firstAxisLabels(p);   // callers handle the empty case via their own index fallback
    }
    return labels;
  }

  private static List<String> firstAxisLabels(ChartParams p) {
    // Only axes 0 to 3 are scanned, lowest index first; labels on axis 4 or higher are never used
    // here.
    for (int i = 0; i < 4; i++) {
      List<String> l = p.axisLabels.get(i);
      if (l != null && !l.isEmpty()) {
        return l;
      }
    }
    return Collections.emptyList();
  }

  /** Value axis range [min,max]; axis 1 for bh, axis 0 otherwise. */
  private static double[] valueAxisRange(ChartParams p, boolean horizontal) {
    int axis = horizontal ? 1 : 0;
    double[] r = p.axisRanges.get(axis);
    // Example: a vertical chart with only chxr=1,0,50 uses [0,50] from axis 1; with neither axis
    // set, the result is null.
    if (r == null) {
      // fall back to the other axis
      r = p.axisRanges.get(horizontal ? 0 : 1);
    }
    return r;
  }

  /** fraction -> value using range [min,max]; default google range is [0,100] percent. */
  private static double scale(double fraction, double[] range) {
    if (Double.isNaN(fraction)) {
      // A missing point is plotted as the value 0 rather than left as a gap.
      return 0;
    }
    if (range == null) {
      // With no chxr range, 0.42 becomes 42 on the default 0 to 100 scale.
      return fraction * 100.0;
    }
    // Example: range [10,30] and fraction 0.25 give 10 + 0.25 × 20 = 15.
    return range[0] + fraction * (range[1] - range[0]);
  }

  private static void applyValueAxisRange(CategoryPlot plot, ChartParams p, boolean horizontal) {
    double[] r = valueAxisRange(p, horizontal);
    // A range whose max is not above its min, such as [5,5], leaves JFreeChart's automatic axis
    // range in place.
    if (r != null && r[1] > r[0]) {
      ValueAxis va = plot.getRangeAxis();
      if (va instanceof NumberAxis) {
        va.setRange(r[0], r[1]);
      }
    }
  }

  private static String legendKey(ChartParams p, int seriesIndex) {
    // An empty chdl entry, e.g. the middle one in "A||C", falls back to "series1".
    if (seriesIndex < p.legend.size() && !p.legend.get(seriesIndex).isEmpty()) {
      return p.legend.get(seriesIndex);
    }
    return "series" + seriesIndex;
  }

  private static void applySeriesColors(CategoryItemRenderer renderer, ChartParams p) {
    // Color i goes to series i; series beyond the chco list keep the renderer's default colors.
    for (int s = 0; s < p.seriesColors.size(); s++) {
      renderer.setSeriesPaint(s, p.seriesColors.get(s));
    }
  }

  private static void applyCommonStyling(JFreeChart chart, ChartParams p) {
    chart.setBackgroundPaint(p.backgroundColor);
    if (chart.getTitle() != null) {
      chart.getTitle().setPaint(p.titleColor);
    }
    Plot plot = chart.getPlot();
    // Google charts draw no plot background when chf c has no fill; JFreeChart defaults to white — paint none.
    if (p.chartAreaColor != null) {
      plot.setBackgroundPaint(p.chartAreaColor);
    } else {
      plot.setBackgroundPaint(null);
    }
    plot.setOutlineVisible(false);    // no plot border (Google charts draws none)
    plot.setInsets(new RectangleInsets(0, 0, 0, 0));   // no inner padding around the plot
    if (plot instanceof CategoryPlot) {
      CategoryPlot cp = (CategoryPlot) plot;
      cp.setRangeGridlinePaint(Color.LIGHT_GRAY);
      CategoryAxis domain = cp.getDomainAxis();
      if (domain != null) {
        // Reserves 10% of the domain axis length for the gaps between categories.
        domain.setCategoryMargin(0.1);
      }
    }
    LegendTitle legend = chart.getLegend();
    if (legend != null) {
      // A legend exists only when the factory was told to create one, that is, when the legend
      // list is non-empty.
      legend.setPosition(legendEdge(p.legendPosition));
    }
  }

  private static RectangleEdge legendEdge(String pos) {
    if (pos == null || pos.isEmpty()) {
      return RectangleEdge.RIGHT;
    }
    // Only the first character counts: "bv" maps to BOTTOM, "t" to TOP, and "r" or any unknown
    // letter to RIGHT.
    switch (pos.charAt(0)) {
      case 'b':
        return RectangleEdge.BOTTOM;
      case 't':
        return RectangleEdge.TOP;
      case 'l':
        return RectangleEdge.LEFT;
      default:
        return RectangleEdge.RIGHT;
    }
  }
}
