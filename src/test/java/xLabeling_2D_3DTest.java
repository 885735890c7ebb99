/*
 * Runs the labelling plug-in through xPluginRun and checks the label numbers it writes. disks()
 * draws three separate disks, one clipped by the left edge. label() runs the command and requires
 * exactly one output image. The tests cover raster-order numbering, colour output, removal of
 * objects on the border, splitting touching regions by value, and slice-wise against volumetric
 * labelling of a stack.
 */
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.List;

import org.junit.Test;

/**
 * The labelling plug-in run through macro options (needs a display, e.g. xvfb-run).
 */
public class xLabeling_2D_3DTest {

   // 64 x 64, disks of radius 6 (255) at (20,20), (44,44) and (3,32), the last on the left edge
   private static ImagePlus disks() {
      ImageProcessor ip = new ByteProcessor(64, 64);
      // The disk at x = 3 with radius 6 would reach x = -3, so it touches the left border. The
      // centres lie far enough apart that no two disks merge.
      int[][] c = {{20, 20}, {44, 44}, {3, 32}};
      for (int y = 0; y < 64; y++)
         for (int x = 0; x < 64; x++)
            for (int[] p : c)
               if ((x-p[0])*(x-p[0])+(y-p[1])*(y-p[1]) <= 36) ip.set(x, y, 255);
      return new ImagePlus("disks", ip);
   }

   /**
    * Each run must open exactly one image, which is returned.
    */
   private static ImagePlus label(ImagePlus imp, String options) throws Exception {
      List<ImagePlus> out = xPluginRun.run("xLabeling 2D 3D", imp, options);
      assertEquals(1, out.size());
      return out.get(0);
   }

   @Test
   public void labels2D() throws Exception {
      ImagePlus res = label(disks(), "lower=1 upper=255 background=NaN");
      assertEquals(ImagePlus.GRAY8, res.getType());
      ImageProcessor ip = res.getProcessor();
      // Three unconnected disks give the highest label 3.
      assertEquals(3, (int) ip.getStatistics().max);
      // raster order of the first pixels: (20,14), (3,26), (44,38)
      assertEquals(1, ip.get(20, 20));
      assertEquals(2, ip.get(3, 32));
      assertEquals(3, ip.get(44, 44));
      assertEquals(ImagePlus.COLOR_RGB, label(disks(), "lower=1 upper=255 background=NaN color").getType());
   }

   @Test
   public void removeObjectsTouchingBoundaries() throws Exception {
      // Before removal the kept disks carry labels 1 and 3. A maximum of 2 afterwards shows the
      // remaining labels are renumbered without a gap.
      ImageProcessor ip = label(disks(), "lower=1 upper=255 background=NaN remove").getProcessor();
      assertEquals(2, (int) ip.getStatistics().max);
      assertEquals(0, ip.get(3, 32));
   }

   @Test
   public void discriminateAndSeparate() throws Exception {
      // two touching squares of the values 100 and 200
      ImageProcessor ip = new ByteProcessor(16, 8);
      // The rectangles span columns 2..7 and 8..13 on rows 2..5, so they touch between columns 7
      // and 8.
      ip.setValue(100); ip.setRoi(2, 2, 6, 4); ip.fill();
      ip.setValue(200); ip.setRoi(8, 2, 6, 4); ip.fill();
      ImagePlus imp = new ImagePlus("sq", ip);
      // Without discrimination both values count as foreground and form one object.
      assertEquals(1, (int) label(imp, "lower=1 upper=255 background=NaN").getProcessor().getStatistics().max);
      ImageProcessor res = label(imp, "lower=1 upper=255 background=NaN discriminate").getProcessor();
      // With discrimination each value becomes its own object: column 7 (100) gets 1 and column 8
      // (200) gets 2.
      assertEquals(1, res.get(7, 3));
      assertEquals(2, res.get(8, 3));
      res = label(imp, "lower=1 upper=255 background=NaN discriminate separate").getProcessor();
      // With separation the 100-side pixel at the contact is cleared, while the 200 side keeps
      // label 2.
      assertEquals(0, res.get(7, 3));
      assertEquals(2, res.get(8, 3));
   }

   @Test
   public void stackSliceWiseAndVolumetric() throws Exception {
      // 3 slices 8 x 8: a bar at (2,2) through all slices, plus the pixel (0,0) in the middle slice
      ImageStack st = new ImageStack(8, 8);
      for (int z = 0; z < 3; z++) {
         ImageProcessor ip = new ByteProcessor(8, 8);
         // The bar pixel (2,2) is set in every slice, and (0,0) only in the middle one.
         ip.set(2, 2, 255);
         if (z == 1) ip.set(0, 0, 255);
         st.addSlice("s" + z, ip);
      }
      // slice-wise the labels restart in every slice, volumetric the bar keeps label 1
      ImagePlus res = label(new ImagePlus("st", st), "lower=1 upper=255 background=NaN entire labeling=Slice-wise");
      assertEquals(3, res.getStackSize());
      assertEquals(2, res.getStack().getProcessor(2).get(2, 2));
      // Volumetrically the bar is met first, in the first slice, so it keeps label 1 through the
      // stack, and (0,0) becomes 2.
      res = label(new ImagePlus("st", st), "lower=1 upper=255 background=NaN entire labeling=Volumetric");
      assertEquals(3, res.getStackSize());
      assertEquals(1, res.getStack().getProcessor(2).get(2, 2));
      assertEquals(2, res.getStack().getProcessor(2).get(0, 0));
   }
}
