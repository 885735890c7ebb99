package xjava.display;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 *
 * <a name="xDisplay"></a>
 * <p>Class for showing images and image volumes in ImageJ windows. Grey data (int or float) are
 * shown as 32-bit images scaled to their value range, boolean masks as 8-bit images, packed RGB
 * data as colour images; volumes as stacks. Pixels run x fastest.
 *
 * <p>The window width and height, the zoom, the boolean flag and the trailing int of the callers
 * are display hints; ImageJ chooses the window size and zoom itself.
 *
 *
 */
public class xDisplay {


/**
 * Shows a grey image.
 *
 * @param data int[] or float[] pixels
 */
   public static void DispIma(int mx, int my, Object data, String title, boolean b, int m) {
      // Offset 0: the first mx*my values are shown.
      show(title, slice(mx, my, data, 0));
   }

/**
 * Shows a grey image (window size w x h as hint).
 */
   public static void DispIma(int mx, int my, int w, int h, float[] data, String title, boolean b, int m) {
      show(title, slice(mx, my, data, 0));
   }

/**
 * Shows a mask, true white.
 */
   public static void DispIma(int mx, int my, boolean[] mask, String title, boolean b) {
      show(title, slice(mx, my, mask, 0));
   }

/**
 * Shows an RGB image of packed 0xRRGGBB values.
 */
   public static void DispRgbIma(int mx, int my, int[] rgb, String title, boolean b) {
      show(title, rgbSlice(mx, my, rgb, 0));
   }

/**
 * Shows a grey volume, z slowest.
 *
 * @param data float[], int[] or float[][] ([z][x+y*mx]) voxels
 */
   public static void DispVol(int mx, int my, int mz, int w, int h, int zoom, Object data, String title,
                              boolean b, int m) {
      ImageStack st = new ImageStack(mx, my);
      for (int z = 0; z < mz; z++) {
         // A float[][] is indexed by slice. Flat arrays use offset z*mx*my, so they need at least
         // mx*my*mz values.
         if (data instanceof float[][]) st.addSlice(slice(mx, my, ((float[][])data)[z], 0));
         else st.addSlice(slice(mx, my, data, z * mx * my));
      }
      show(title, st);
   }

/**
 * Shows a grey volume given slice by slice [z][x+y*mx]; the slice count is data.length.
 */
   public static void DispVol(int mx, int my, int w, int h, int zoom, int[][] data, String title, boolean b,
                              int m) {
      ImageStack st = new ImageStack(mx, my);
      for (int z = 0; z < data.length; z++) st.addSlice(slice(mx, my, data[z], 0));
      show(title, st);
   }

/**
 * Shows a grey float volume without title.
 */
   public static void DispVol(int mx, int my, int mz, int w, int h, int zoom, float[] data) {
      // The title is "volume"; the trailing arguments are only display hints.
      DispVol(mx, my, mz, w, h, zoom, data, "volume", true, 2);
   }

/**
 * Shows a volume mask, true white.
 */
   public static void DispVol(int mx, int my, int mz, int w, int h, int zoom, boolean[] mask, String title,
                              boolean b) {
      DispVol(mx, my, mz, w, h, zoom, mask, title, b, 2);
   }

/**
 * Shows an RGB volume of packed 0xRRGGBB values, z slowest.
 */
   public static void DispRgbVol(int mx, int my, int mz, int w, int h, int zoom, int[] rgb, String title,
                                 boolean b) {
      ImageStack st = new ImageStack(mx, my);
      for (int z = 0; z < mz; z++) st.addSlice(rgbSlice(mx, my, rgb, z * mx * my));
      show(title, st);
   }

/**
 * Shows an RGB volume given slice by slice [z][x+y*mx]; the slice count is rgb.length.
 */
   public static void DispRgbVol(int mx, int my, int w, int h, int zoom, int[][] rgb, String title, boolean b) {
      ImageStack st = new ImageStack(mx, my);
      for (int z = 0; z < rgb.length; z++) st.addSlice(rgbSlice(mx, my, rgb[z], 0));
      show(title, st);
   }

   // One grey slice of mx*my values from offset off: float[], int[] or boolean[].
   private static ImageProcessor slice(int mx, int my, Object data, int off) {
      int n = mx * my;
      if (data instanceof boolean[]) {
         byte[] p = new byte[n];
         // true becomes 255 and false becomes 0, so masks show white on black.
         for (int i = 0; i < n; i++) p[i] = ((boolean[])data)[off + i] ? (byte)255 : 0;
         return new ByteProcessor(mx, my, p);
      }
      float[] p = new float[n];
      for (int i = 0; i < n; i++)
         p[i] = (data instanceof int[]) ? ((int[])data)[off + i] : ((float[])data)[off + i];
      return new FloatProcessor(mx, my, p);
   }

   private static ImageProcessor rgbSlice(int mx, int my, int[] rgb, int off) {
      int[] p = new int[mx * my];
      // The slice is copied, so the processor does not share the caller's array. rgb must hold off
      // + mx*my values.
      System.arraycopy(rgb, off, p, 0, p.length);
      return new ColorProcessor(mx, my, p);
   }

   private static void show(String title, ImageProcessor ip) {
      // A single image is wrapped in a one-slice stack so images and volumes share one display
      // path.
      ImageStack st = new ImageStack(ip.getWidth(), ip.getHeight());
      st.addSlice(ip);
      show(title, st);
   }

   private static void show(String title, ImageStack st) {
      ImagePlus imp = new ImagePlus(title, st);
      // The display range is set to the data's minimum and maximum, so float images are not
      // clipped.
      imp.resetDisplayRange();
      imp.show();
   }
}
