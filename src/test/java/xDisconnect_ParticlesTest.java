import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.List;

import org.junit.Test;

/**
 * The particle disconnection plug-in run through macro options (needs a display, e.g. xvfb-run).
 */
public class xDisconnect_ParticlesTest {

   // 64 x 64 dumbbell: disks of radius 10 (255) at (23,32) and (41,32), neck about 9 pixels wide
   private static ImageProcessor dumbbell() {
      ImageProcessor ip = new ByteProcessor(64, 64);
      for (int y = 0; y < 64; y++)
         for (int x = 0; x < 64; x++)
            if ((x-23)*(x-23)+(y-32)*(y-32) <= 100 || (x-41)*(x-41)+(y-32)*(y-32) <= 100) ip.set(x, y, 255);
      return ip;
   }

   private static ImagePlus run(ImagePlus imp, String options) throws Exception {
      // Every run gets unit voxel sizes in front of its own options, and exactly one output image
      // is expected.
      List<ImagePlus> out = xPluginRun.run("xDisconnect Particles", imp, "xsize=1 ysize=1 zsize=1 " + options);
      assertEquals(1, out.size());
      return out.get(0);
   }

   @Test
   public void newAlgorithm2D() throws Exception {
      // The spaces inside euler=[  8] are part of the choice text the dialog offers.
      String opt = " algorithm=[new algorithm] euler=[  8] sigma=1,1,1 distance=0.5";
      ImageProcessor ip = run(new ImagePlus("db", dumbbell()), "disconnection=0.8" + opt).getProcessor();
      assertEquals(2, (int) ip.getStatistics().max);
      assertEquals(1, ip.get(23, 32));
      assertEquals(2, ip.get(41, 32));
      ip = run(new ImagePlus("db", dumbbell()), "disconnection=0" + opt).getProcessor();
      // With disconnection=0 the two disks stay one particle, labelled 1.
      assertEquals(1, (int) ip.getStatistics().max);
   }

   @Test
   public void oldAlgorithmSizeLimitsAndBorder() throws Exception {
      ImageProcessor ip = dumbbell();
      // (20,28) lies inside the left disk: 9 + 16 = 25 <= 100. The hole is 1 pixel, below
      // holes,=3.
      ip.set(20, 28, 0);                               // one-pixel hole
      // The square 31..32 x 46..47 lies outside both disks. Its area of 4 is below particles,=5.
      ip.setValue(255); ip.setRoi(31, 46, 2, 2); ip.fill();   // 2 x 2 particle
      // the void frame is 12 pixels wide (x 13..51 holds the particles), so 40 x 40 remain
      ImagePlus res = run(new ImagePlus("db", ip), "disconnection=0.8 algorithm=[old algorithm] sigma=[] holes,=3 particles,=5 subtract rgb");
      assertEquals(ImagePlus.COLOR_RGB, res.getType());
      ImageProcessor lab = res.getProcessor();
      assertEquals(40, lab.getWidth());
      assertEquals(40, lab.getHeight());
      // Output coordinates are input coordinates minus the 12-pixel frame.
      int left = lab.getPixel(23-12, 32-12), right = lab.getPixel(41-12, 32-12);
      assertNotEquals(left, right);
      assertEquals(left, lab.getPixel(20-12, 28-12));   // hole filled
      assertEquals(0, lab.getPixel(31-12, 46-12) & 0xffffff);   // particle removed
      // (20,20) in the output is the neck centre (32,32) of the input.
      assertEquals(0, lab.getPixel(32-12, 32-12) & 0xffffff);   // labels separated by a gap
   }

   @Test
   public void stack3DAndSliceWise() throws Exception {
      // two overlapping balls of radius 6 at (10,16,8) and (21,16,8), 32 x 32 x 16
      ImageStack st = new ImageStack(32, 32);
      // The centres lie 11 apart with radius 6, so the balls overlap in a neck around x = 15..16.
      for (int z = 0; z < 16; z++) {
         ImageProcessor ip = new ByteProcessor(32, 32);
         for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++)
               if ((x-10)*(x-10)+(y-16)*(y-16)+(z-8)*(z-8) <= 36 || (x-21)*(x-21)+(y-16)*(y-16)+(z-8)*(z-8) <= 36)
                  ip.set(x, y, 255);
         st.addSlice(ip);
      }
      String opt = "disconnection=0.8 algorithm=[new algorithm] sigma=1,1,1 distance=0.5";
      // the plug-in offers the 3D Euler numbers only for this exact option text
      ImageStack res = run(new ImagePlus("balls", st), opt + " euler=[26] entire evaluation=[3D volumetric processing]").getStack();
      assertEquals(16, res.getSize());
      assertEquals(1, (int) res.getVoxel(10, 16, 8));
      assertEquals(2, (int) res.getVoxel(21, 16, 8));
      // (10,16,3) lies 5 slices above the left centre, still within radius 6, so it keeps label 1.
      assertEquals(1, (int) res.getVoxel(10, 16, 3));
      // slice by slice, gray output: each slice labelled on its own
      res = run(new ImagePlus("balls", st), opt + " euler=[  8] entire evaluation=[2D, each slice separately]").getStack();
      assertEquals(16, res.getSize());
      assertEquals(2, (int) res.getVoxel(21, 16, 8));
      // In slice 3, dz = 5 leaves disks of radius sqrt(11) at x = 10 and 21, which do not touch.
      assertEquals(1, (int) res.getVoxel(10, 16, 3));
      // Slice 0 is 8 slices from the centres, beyond radius 6, so it is background.
      assertEquals(0, (int) res.getVoxel(10, 16, 0));
   }

}
