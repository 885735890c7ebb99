package xjava.display;

import ij.IJ;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.io.FileSaver;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

/**
 *
 * <a name="xPlot"></a>
 * <p>Class for line plots of several curves over one x axis, drawn by ImageJ's
 * <code>Plot</code>: axis labels, legend, grid and colours are set through the public fields
 * before <code>plotVals</code>. The plot shows in a window (when a display exists) and, with a
 * plot file name, is also written to that file (format by extension, e.g. .png).
 *
 *
 */
public class xPlot {

   /** x axis label */
   public String unitX = "";
   /** y axis label */
   public String unitY = "";
   /** curve names for the legend */
   public String[] labels;
   /** legend position: 2 = names at the axis (top right inside the frame), else top left */
   public int labPos;
   /** draw a grid */
   public boolean doGrid;
   /** curve colours (entries may be null) */
   public Color[] cols;
   /** window settings */
   public xPlotFrame frame;

   private static final Color[] COLS = {Color.red, Color.blue, Color.green, Color.magenta,
                                        Color.cyan, Color.orange, Color.pink, Color.black};
   private String title;
   private String plotFile;
   private double[] x;
   private double[][] y;

/**
 * @param title window title
 */
   public xPlot(String title) {
      // No plot file, and a default size of 700 x 700.
      this(title, null, 700, 700);
   }

/**
 * @param dataPath  data path, used as window title
 * @param plotFile  file the plot is written to (null or without extension: none)
 * @param width     plot width
 * @param height    plot height
 */
   public xPlot(String dataPath, String plotFile, int width, int height) {
      // A null data path gives the title "plot".
      this.title = dataPath == null ? "plot" : dataPath;
      this.plotFile = plotFile;
      this.frame = new xPlotFrame(this);
      // The size is stored in the frame and read by build on every redraw.
      this.frame.setSize(width, height);
   }

/**
 * Plots the curves y[i][k] (curve k at x[i]), shows them and writes the plot file if any; NaN
 * values are skipped.
 */
   public void plotVals(double[] x, double[][] y) {
      this.x = x;
      // The arrays are kept, not copied. Later redraws use whatever they hold then.
      this.y = y;
      frame.plotNow();
   }

   // Builds the ImageJ plot of the current data and settings.
   private Plot build() {
      Plot plot = new Plot(title, unitX, unitY);
      plot.setSize(frame.width, frame.height);
      plot.setLineWidth(frame.thick);
      // The curve count is taken from the first row, so every row needs at least that many values.
      // An empty y gives no curves and no legend.
      int nk = y.length > 0 ? y[0].length : 0;
      String legend = "";
      for (int k = 0; k < nk; k++) {
         // A curve uses its own colour if set. Otherwise the fixed list repeats, e.g. curve 9 gets
         // blue.
         Color c = (cols != null && k < cols.length && cols[k] != null) ? cols[k] : COLS[k % COLS.length];
         plot.setColor(c);
         ArrayList<Double> xs = new ArrayList<Double>(), ys = new ArrayList<Double>();
         for (int i = 0; i < x.length; i++) {
            // A point is skipped if x or this curve's y is NaN, so the line joins the points on
            // either side of the gap.
            if (Double.isNaN(x[i]) || Double.isNaN(y[i][k])) continue;
            xs.add(x[i]);
            ys.add(y[i][k]);
         }
         double[] px = new double[xs.size()], py = new double[ys.size()];
         for (int i = 0; i < px.length; i++) {
            px[i] = xs.get(i);
            py[i] = ys.get(i);
         }
         plot.addPoints(px, py, Plot.LINE);
         // Legend lines are joined by newlines. A missing label shows the curve index.
         legend += (k > 0 ? "\n" : "") + (labels != null && k < labels.length && labels[k] != null ? labels[k] : "" + k);
      }
      plot.setLimitsToFit(false);
      if (doGrid) plot.setFormatFlags(Plot.getDefaultFlags() | Plot.X_GRID | Plot.Y_GRID);
      if (nk > 0) plot.setLegend(legend, labPos == 2 ? Plot.TOP_RIGHT : Plot.TOP_LEFT);
      return plot;
   }

/**
 * Window settings of an <code>xPlot</code> and its ImageJ plot window.
 */
   public static class xPlotFrame {
      /** true: closing the window ends the program */
      public boolean exitOnClose;
      private xPlot owner;
      /**
       * left -1 means no position was set, and the window stays where ImageJ puts it.
       */
      private int width = 700, height = 700, thick = 1, left = -1, top = -1;
      private PlotWindow win;

      xPlotFrame(xPlot owner) {
         this.owner = owner;
      }

      public void setSize(int width, int height) {
         this.width = width;
         this.height = height;
      }

      public void setLocation(int left, int top) {
         this.left = left;
         this.top = top;
         if (win != null) win.setLocation(left, top);
      }

      /** line width */
      public void setThick(int thick) {
         this.thick = thick;
      }

/**
 * Renders the plot now: writes the plot file if any and shows or updates the window.
 */
      public void plotNow() {
         // Nothing is drawn before the first plotVals.
         if (owner.y == null) return;
         Plot plot = owner.build();
         String f = owner.plotFile;
         // There is an extension only if the last dot comes after the last path separator, e.g.
         // "out.d/plot" has none.
         if (f != null && f.lastIndexOf('.') > f.replace('\\', '/').lastIndexOf('/')) {
            String ext = f.substring(f.lastIndexOf('.') + 1);
            // IJ.saveAs sets up ImageJ's menus, which fails without a display; FileSaver does not
            if (ext.equalsIgnoreCase("png")) new FileSaver(plot.getImagePlus()).saveAsPng(f);
            else IJ.saveAs(plot.getImagePlus(), ext, f);
         }
         // The file is written before the headless check, so it is saved even without a display.
         if (GraphicsEnvironment.isHeadless()) return;
         // An open window is redrawn in place. A closed one gets a new window and a new listener.
         if (win != null && win.isVisible()) {
            win.drawPlot(plot);
            return;
         }
         win = plot.show();
         if (win == null) return;
         // The position is applied only if setLocation gave left >= 0.
         if (left >= 0) win.setLocation(left, top);
         win.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
               // This ends the whole program, not just the plot.
               if (exitOnClose) System.exit(0);
            }
         });
      }
   }
}
