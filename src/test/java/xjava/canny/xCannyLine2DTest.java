/*
 * Saves a 64 x 64 image with a dark column as a TIFF in a temporary folder and runs
 * xCannyLine2D.main on it with command-line flags. It then opens the written line_diff2nd2D.tif,
 * whose name comes from the input name, and checks the result pixel by pixel.
 */
package xjava.canny;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xCannyLine2DTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** A dark line in a bright image: its second derivative 400 in the line, 0 elsewhere. */
   @Test
   public void darkLine() throws Exception {
      ImageProcessor ip = new ByteProcessor(64, 64);
      ip.setValue(200);
      ip.fill();
      for (int y = 0; y < 64; y++) ip.set(32, y, 0);
      String in = new File(tmp.getRoot(), "line.tif").getPath();
      new FileSaver(new ImagePlus("line", ip)).saveAsTiff(in);
      File out = tmp.newFolder("out");
      xCannyLine2D.main(new String[]{"-i", in, "-o", out.getPath(), "-g", "0", "-n", "-a"});
      ImageProcessor r = IJ.openImage(new File(out, "line_diff2nd2D.tif").getPath()).getProcessor();
      for (int y = 0; y < 64; y++)
         for (int x = 0; x < 64; x++) assertEquals(x == 32 ? 400f : 0f, r.getf(x, y), 0f);
   }
}
