import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.macro.Interpreter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The phase image evaluation plug-in run through macro options (needs a display, e.g. xvfb-run).
 */
public class xPhase_Image_EvaluationTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private final List<ImagePlus> shown = new ArrayList<ImagePlus>();

   // 64 x 64: rows 0-31 = 0, rows 32-63 left half 100, right half 200
   private static ImageProcessor phases() {
      // The phases are 100 (Class 0) and 200 (Class 1), each 32 x 32 = 1024 pixels, 25 % of 4096.
      // Value 0 fills 2048 pixels, 50 %, and counts as unspecified.
      ImageProcessor ip = new ByteProcessor(64, 64);
      for (int y = 32; y < 64; y++)
         for (int x = 0; x < 64; x++) ip.set(x, y, x < 32 ? 100 : 200);
      return ip;
   }

   // opens an image in a window, as the plug-in lists the open images for data and mask
   private ImagePlus show(String title, ImageProcessor ip) {
      // Batch mode is switched off so that show() opens a real window. The plug-in lists only open
      // images as data and mask choices.
      Interpreter.batchMode = false;
      ImagePlus imp = new ImagePlus(title, ip);
      imp.show();
      shown.add(imp);
      return imp;
   }

   // the "<index> <label>" entry under which the plug-in lists an open image beside the phase image
   private static String entry(ImagePlus phase, ImagePlus imp) {
      // Sets up the same batch-mode state as a run (earlier images forgotten, phase image added),
      // so the index matches the list the plug-in shows.
      xPluginRun.closeAll();
      Interpreter.addBatchModeImage(phase);
      int[] ids = WindowManager.getIDList();
      for (int i = 0; i < ids.length; i++)
         if (ids[i] == imp.getID()) return i + " " + imp.getTitle();
      // Null when imp is not among the listed images.
      return null;
   }

   // runs the plug-in with its output written to a text file, returns the file's lines and the opened images
   private List<String> run(ImagePlus imp, String options, List<ImagePlus> opened) throws Exception {
      // A new file per call, so consecutive runs in one test never read each other's output.
      File out = tmp.newFile();
      opened.addAll(xPluginRun.run("xPhase Image Evaluation", imp, options + " write output=[" + out.getPath() + "]"));
      return Files.readAllLines(out.toPath());
   }

   // the numbers of the line starting with the given text
   private static double[] row(List<String> lines, String start) {
      for (String l : lines)
         if (l.startsWith(start)) {
            // The numbers are the whitespace-separated fields after the prefix. Only the first
            // line starting with it is used, so prefixes must be unique, leading spaces included.
            String[] t = l.substring(start.length()).trim().split("\\s+");
            double[] d = new double[t.length];
            for (int i = 0; i < t.length; i++) d[i] = Double.parseDouble(t[i]);
            return d;
         }
      // fail always throws. The return only satisfies the compiler.
      fail("no line " + start + " in " + lines);
      return null;
   }

   @After
   public void closeWindows() {
      for (ImagePlus imp : shown) {
         // Cleared so that close() does not ask to save changes.
         imp.changes = false;
         imp.close();
      }
      // The text windows the plug-in opens belong to no ImagePlus, so they are disposed
      // separately.
      for (Frame f : Frame.getFrames())
         if (f instanceof TextWindow) f.dispose();
   }

   @Test
   public void phasesWithDataImageAndMask() throws Exception {
      ImagePlus imp = new ImagePlus("phases", phases());
      ImageProcessor dp = new ByteProcessor(64, 64);
      dp.setValue(50);
      dp.fill();
      ImagePlus data = show("data", dp);
      List<ImagePlus> opened = new ArrayList<ImagePlus>();
      List<String> lines = run(imp, "xsize=1 ysize=1 zsize=1 text1=[" + entry(imp, data) + "] radii=[] mask=[]", opened);
      // The fields are share in %, area and mean data value. The data image is 50 everywhere.
      assertArrayEquals(new double[] {25, 1024, 50}, row(lines, "Class 0"), 1e-6);
      assertArrayEquals(new double[] {25, 1024, 50}, row(lines, "Class 1"), 1e-6);
      assertArrayEquals(new double[] {50, 2048, 50}, row(lines, "Unspecified"), 1e-6);
      // pixels of size 2 double the areas, not the mean data value; selections are evaluated alone
      imp.setRoi(new Roi(0, 16, 64, 32));
      data.setRoi(new Roi(0, 16, 64, 32));
      // Rows 16..47 hold 2048 pixels. Class 0 has 512 of them, 25 %, times pixel size 2 giving
      // area 1024.
      lines = run(imp, "xsize=2 ysize=1 zsize=1 text1=[" + entry(imp, data) + "] radii=[] mask=[]", opened);
      assertArrayEquals(new double[] {25, 1024, 50}, row(lines, "Class 0"), 1e-6);
      // Removed so that later runs evaluate the whole images.
      imp.deleteRoi();
      data.deleteRoi();

      // mask on the lower half: the upper, unspecified half is left out
      ImageProcessor mp = new ByteProcessor(64, 64);
      mp.setValue(255);
      mp.setRoi(0, 32, 64, 32);
      mp.fill();
      ImagePlus mask = show("mask", mp);
      // Without a data image, each class row holds only share and area.
      lines = run(imp, "xsize=1 ysize=1 zsize=1 text1=[] radii=[] mask=[" + entry(imp, mask) + "]", opened);
      assertArrayEquals(new double[] {25, 1024}, row(lines, "Class 0"), 1e-6);
      assertArrayEquals(new double[] {0, 0}, row(lines, "Unspecified"), 1e-6);

      // a stack of two such slices evaluated as a volume
      ImageStack st = new ImageStack(64, 64);
      st.addSlice(phases());
      st.addSlice(phases());
      // Per class, 1024 pixels in each of 2 slices, times zsize 2: area 4096.
      lines = run(new ImagePlus("phases", st), "xsize=1 ysize=1 zsize=2 text1=[] radii=[] mask=[] entire evaluation=[3D evaluation]", opened);
      assertTrue(lines.toString(), lines.contains("# Phase image volume: phases"));
      assertArrayEquals(new double[] {25, 4096}, row(lines, "Class 1"), 1e-6);
   }

   @Test
   public void peelingShells() throws Exception {
      // start phase 100 in the left half; right half 150 below row 16 and 200 above: with dx = 2
      // column 32 lies at distance 2, column 33 at 4, column 34 at 6 from the start phase
      ImageProcessor ip = new ByteProcessor(64, 64);
      for (int y = 0; y < 64; y++)
         for (int x = 0; x < 64; x++) ip.set(x, y, x < 32 ? 100 : (y < 16 ? 200 : 150));
      List<ImagePlus> opened = new ArrayList<ImagePlus>();
      List<String> lines = run(new ImagePlus("shells", ip), "xsize=2 ysize=1 zsize=1 text1=[] mask=[] peeling "
            + "phase=[Class 0,   ID = 0,   val = 100] radii=-4:2:6 selection=[]", opened);
      // per shell: area (64 pixels of size 2), shares of Class 1, Class 2 and unspecified
      assertArrayEquals(new double[] {256, 0, 0, 0}, row(lines, "  -4.000000"), 1e-6);   // columns 30, 31
      assertArrayEquals(new double[] {128, 0, 0, 0}, row(lines, "  -2.000000"), 1e-6);   // column 30
      assertArrayEquals(new double[] {128, 0, 0, 0}, row(lines, "  0.000000"), 1e-6);    // column 31
      // In column 32, rows 16..63 (48 of 64) are 150 and rows 0..15 are 200, giving 75 % Class 1
      // and 25 % Class 2.
      assertArrayEquals(new double[] {128, 75, 25, 0}, row(lines, "  2.000000"), 1e-6);  // column 32
      assertArrayEquals(new double[] {128, 75, 25, 0}, row(lines, "  6.000000"), 1e-6);  // column 34
      boolean plot = false;
      // The peeling run also opens a plot whose title starts with this text.
      for (ImagePlus o : opened) plot |= o.getTitle().startsWith("Area fraction for each class");
      assertTrue(plot);
   }

   @Test
   public void peelingWithoutRadii() throws Exception {
      // Peeling without radii must end the run with a RuntimeException. The text is read from
      // ImageJ's last error message.
      try {
         xPluginRun.run("xPhase Image Evaluation", new ImagePlus("phases", phases()),
               "xsize=1 ysize=1 zsize=1 text1=[] mask=[] peeling radii=[]");
         fail("no message");
      } catch (RuntimeException e) {
         assertEquals("Peeling is selected but no peeling radii are specified", IJ.getErrorMessage());
      }
   }

}
