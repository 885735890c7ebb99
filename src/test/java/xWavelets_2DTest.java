import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.List;

import org.junit.Test;

/**
 * The wavelets plug-in run through macro options (needs a display, e.g. xvfb-run).
 */
public class xWavelets_2DTest {

   // 64 x 64 8-bit, square 200 at x, y = 16..47
   private static ImageProcessor square() {
      ImageProcessor ip = new ByteProcessor(64, 64);
      ip.setValue(200);
      // The ROI 16, 16, 32, 32 covers x and y 16..47.
      ip.setRoi(16, 16, 32, 32);
      ip.fill();
      ip.resetRoi();
      return ip;
   }

   /** A reconstructible transform (with borders between the bands) transforms back to the input. */
   @Test
   public void reconstructibleAndInverse() throws Exception {
      List<ImagePlus> out = xPluginRun.run("xWavelets 2D", new ImagePlus("sq", square()),
            "wavelet=Coiflets particular=Coif2 decomposition=3 reconstructible square dash=0");
      assertEquals(1, out.size());
      ImagePlus wav = out.get(0);
      assertEquals(ImagePlus.GRAY32, wav.getType());
      // bands 37, 24, 17 wide: 17+1+17, +1+24, +1+37
      assertEquals(98, wav.getWidth());
      // The transform image is fed back with "inverse" to rebuild the input.
      out = xPluginRun.run("xWavelets 2D", wav, "wavelet=Coiflets particular=Coif2 decomposition=1 inverse square dash=0");
      assertEquals(1, out.size());
      ImageProcessor back = out.get(0).getProcessor(), sq = square();
      assertEquals(64, back.getWidth());
      assertEquals(64, back.getHeight());
      // getf(i) runs over all 4096 pixels by linear index. 1e-3 leaves room for float rounding.
      for (int i = 0; i < 64 * 64; i++) assertEquals(sq.getf(i), back.getf(i), 1e-3);
   }

   /** Presentation image: input size, approximation top left scaled to 0..255, dashed lines between the bands. */
   @Test
   public void presentation() throws Exception {
      List<ImagePlus> out = xPluginRun.run("xWavelets 2D", new ImagePlus("sq", square()),
            "wavelet=Haar particular=Haar decomposition=2 dash=4");
      assertEquals(1, out.size());
      ImageProcessor ip = out.get(0).getProcessor();
      assertEquals(64, ip.getWidth());
      // Two Haar levels shrink 64 to 16. Approximation pixel (8,8) stands for input 32..35, inside
      // the square, and (2,2) for 8..11, outside it.
      assertEquals(255, ip.getf(8, 8), 1e-6);
      assertEquals(0, ip.getf(2, 2), 1e-6);
      // The dashes alternate 4 drawn and 4 blank pixels: y 0..3 are drawn on the line at x = 32, y
      // 4..7 are not; likewise x 16..19 and 20..23 on the line at y = 16.
      assertEquals(255, ip.getf(32, 2), 1e-6);
      assertEquals(0, ip.getf(32, 6), 1e-6);
      assertEquals(255, ip.getf(17, 16), 1e-6);
      assertEquals(0, ip.getf(20, 16), 1e-6);
   }
}
