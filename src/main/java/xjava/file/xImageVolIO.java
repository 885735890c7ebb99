package xjava.file;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 * <a name="xImageVolIO"></a>
 * <p>Class for reading and writing 2D images and 3D image volumes through ImageJ.
 *
 * <p>A volume is a directory of 2D slices, sorted by file name. Pixels run x fastest. Grey 8- and
 * 16-bit images give unsigned values in <code>int[]</code>, 32-bit images <code>float[]</code>
 * and RGB images packed <code>0xffRRGGBB</code> values in <code>int[]</code>. The bits and bands
 * are 8/1, 16/1, 32/1 and, for RGB, 8/3; an image of n channels has n bands (its first channel is read).
 *
 * <p>The volume readers <code>readVolX</code> and <code>nreadVolX</code> give grey volumes of any
 * depth as <code>float</code> and RGB volumes as packed <code>int</code>.
 *
 * <p>Images are written in the format of the file extension (.png, .jpg, .gif, .bmp), else as
 * TIFF. Volume slices are written as TIFF files <code>preamble</code> + zero-padded z +
 * <code>.tif</code>; the voxel size is kept in the slice calibration and the property
 * <code>spacing</code> (dz).
 *
 *
 */
public class xImageVolIO {


//<<<<<<<<<<<<<<<<<<<<<<<<<<< read 2D images >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

/**
 * Reads a 2D image.
 *
 * @param fileName image file
 * @return {int[] or float[] pixels, int[]{mx, my}, int[]{numBits, numBands}}
 */
   public static Object[] readImaX(String fileName) {
      // Only a FloatProcessor gives float[]; 8- and 16-bit grey and RGB images give int[], RGB as
      // packed values with alpha set.
      ImagePlus imp = open(fileName);
      ImageProcessor ip = imp.getProcessor();
      // The pixels are a copy, so changing the result never changes the opened image.
      Object pix = (ip instanceof FloatProcessor) ? toFloat(ip) : toInt(ip);
      return new Object[] {pix, new int[] {imp.getWidth(), imp.getHeight()}, bitsBands(imp)};
   }

/**
 * Reads a 2D image as float values; RGB pixels become the mean of their three bands.
 *
 * @param fileName image file
 * @return {float[] pixels, int[]{mx, my}, int[]{numBits, numBands}}
 */
   public static Object[] readImaF(String fileName) {
      ImagePlus imp = open(fileName);
      return new Object[] {toFloat(imp.getProcessor()),
                           new int[] {imp.getWidth(), imp.getHeight()}, bitsBands(imp)};
   }

/**
 * Reads a 2D image as int values; 32-bit values are truncated.
 *
 * @param fileName image file
 * @return {pixels, {mx, my}, {numBits, numBands}}
 */
   public static int[][] readIma(String fileName) {
      // 32-bit values are cast toward zero, e.g. -1.7 becomes -1 and 2.9 becomes 2.
      ImagePlus imp = open(fileName);
      return new int[][] {toInt(imp.getProcessor()), {imp.getWidth(), imp.getHeight()}, bitsBands(imp)};
   }

//<<<<<<<<<<<<<<<<<<<<<<<<<<< read 3D volumes >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

/**
 * Reads a volume (directory of slices) into one array, z slowest.
 *
 * @param dir volume directory
 * @return {float[] (grey) or int[] (RGB) voxels, int[]{mx, my, mz}, int[]{numBits, numBands},
 *         double[]{dx, dy, dz}} with voxel size 1, 1, 1 when the slices carry none
 */
   public static Object[] readVolX(String dir) {
      ImagePlus[] sl = openSlices(dir);
      Object[] vol = nreadVolX(sl);
      // Every slice is copied with the first slice's size: a smaller later slice makes arraycopy
      // throw, and a larger one is cut to mxy values.
      int mxy = sl[0].getWidth() * sl[0].getHeight();
      Object pix;
      // nreadVolX picks int[][] only when the first slice is RGB, so this test follows its choice.
      if (vol[0] instanceof int[][]) {
         int[] v = new int[mxy * sl.length];
         for (int z = 0; z < sl.length; z++) System.arraycopy(((int[][])vol[0])[z], 0, v, z * mxy, mxy);
         pix = v;
      } else {
         float[] v = new float[mxy * sl.length];
         for (int z = 0; z < sl.length; z++) System.arraycopy(((float[][])vol[0])[z], 0, v, z * mxy, mxy);
         pix = v;
      }
      vol[0] = pix;
      return vol;
   }

/**
 * Reads a volume (directory of slices) slice by slice.
 *
 * @param dir volume directory
 * @return {float[][] (grey) or int[][] (RGB) voxels [z][x+y*mx], int[]{mx, my, mz},
 *         int[]{numBits, numBands}, double[]{dx, dy, dz}} as readVolX
 */
   public static Object[] nreadVolX(String dir) {
      return nreadVolX(openSlices(dir));
   }

/**
 * Reads a volume (directory of slices) with its value range.
 *
 * @param dir  volume directory
 * @param type 'i' for int[] voxels (RGB packed), 'f' for float[] voxels (RGB as band mean)
 * @param flag unused
 * @return without voxel size {Integer mx, my, mz, data, Float min, max, Integer colType, bits,
 *         bands}; with voxel size {Integer mx, my, mz, data, Double dx, dy, dz, Float min, max,
 *         Integer colType, bits, bands}. colType is the ImagePlus type (4 = RGB).
 */
   public static Object[] readVol(String dir, char type, boolean flag) {
      ImagePlus[] sl = openSlices(dir);
      int mx = sl[0].getWidth(), my = sl[0].getHeight(), mxy = mx * my;
      // The infinities let the first voxel set both bounds. For RGB with 'i' the packed values
      // carry the alpha byte and are negative ints, e.g. 0xffff0000 is -65536, so min and max are
      // taken over those.
      float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
      Object data;
      // Any type other than 'f' takes the int path.
      if (type == 'f') {
         float[] v = new float[mxy * sl.length];
         for (int z = 0; z < sl.length; z++) System.arraycopy(toFloat(sl[z].getProcessor()), 0, v, z * mxy, mxy);
         for (int i = 0; i < v.length; i++) {
            min = Math.min(min, v[i]);
            max = Math.max(max, v[i]);
         }
         data = v;
      } else {
         int[] v = new int[mxy * sl.length];
         for (int z = 0; z < sl.length; z++) System.arraycopy(toInt(sl[z].getProcessor()), 0, v, z * mxy, mxy);
         for (int i = 0; i < v.length; i++) {
            min = Math.min(min, v[i]);
            max = Math.max(max, v[i]);
         }
         data = v;
      }
      int[] bb = bitsBands(sl[0]);
      double[] dxyz = voxelSize(sl[0]);
      // The two result layouts differ in length (9 or 12), so callers must tell them apart by
      // length before indexing min, max and the rest.
      if (dxyz == null)
         return new Object[] {mx, my, sl.length, data, min, max, sl[0].getType(), bb[0], bb[1]};
      return new Object[] {mx, my, sl.length, data, dxyz[0], dxyz[1], dxyz[2], min, max,
                           sl[0].getType(), bb[0], bb[1]};
   }

//<<<<<<<<<<<<<<<<<<<<<<<<<<< write 2D images >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

/**
 * Writes an 8-bit grey image; values are clipped to 0..255.
 */
   public static void writeIma(String fileName, int[] pix, int mx, int my) {
      save(new ImagePlus(fileName, toByte(pix, 0, mx, my)), fileName);
   }

/**
 * Writes a 16-bit grey image; values are clipped to 0..65535.
 */
   public static void writeIma16(String fileName, int[] pix, int mx, int my) {
      save(new ImagePlus(fileName, toShort(pix, 0, mx, my)), fileName);
   }

/**
 * Writes an RGB image of packed 0xRRGGBB values.
 */
   public static void writeRgbIma(String fileName, int[] pix, int mx, int my) {
      save(new ImagePlus(fileName, toRgb(pix, 0, mx, my)), fileName);
   }

/**
 * Writes a 32-bit float image.
 */
   public static void writeIma32(String fileName, float[] pix, int mx, int my) {
      // Arrays.copyOf keeps the written image from sharing the caller's array; a shorter pix is
      // padded with zeros.
      save(new ImagePlus(fileName, new FloatProcessor(mx, my, Arrays.copyOf(pix, mx * my))), fileName);
   }

//<<<<<<<<<<<<<<<<<<<<<<<<<<< write 3D volumes >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

/**
 * Writes a 32-bit volume, z slowest, as one TIFF per slice.
 *
 * @param dir      output directory (created if missing)
 * @param preamble file name start
 * @param vol      voxels
 * @param dims     {mx, my, mz}
 * @param dxyz     voxel size or null
 */
   public static void writeVol32(String dir, String preamble, float[] vol, int[] dims, double[] dxyz) {
      // vol must hold mx*my*mz values. If it is shorter, the last slice is padded with zeros, and
      // copyOfRange throws once z*mxy passes its length.
      int mxy = dims[0] * dims[1];
      for (int z = 0; z < dims[2]; z++)
         saveSlice(new FloatProcessor(dims[0], dims[1], Arrays.copyOfRange(vol, z * mxy, (z + 1) * mxy)),
                   dir, preamble, z, dims[2], dxyz);
   }

/**
 * Writes a 32-bit volume given slice by slice [z][x+y*mx].
 */
   public static void writeVol32(String dir, String preamble, float[][] vol, int[] dims, double[] dxyz) {
      // The slice count comes from vol.length, not dims[2]; clone keeps the caller's rows out of
      // the processors.
      for (int z = 0; z < vol.length; z++)
         saveSlice(new FloatProcessor(dims[0], dims[1], vol[z].clone()), dir, preamble, z, vol.length, dxyz);
   }

/**
 * Writes an 8- or 16-bit grey volume, z slowest; values are clipped.
 *
 * @param flag      unused
 * @param sixteenBit true: 16-bit, false: 8-bit
 */
   public static void writeVol(String dir, String preamble, boolean flag, boolean sixteenBit, int[] vol,
                               int[] dims, double[] dxyz) {
      int mxy = dims[0] * dims[1];
      for (int z = 0; z < dims[2]; z++)
         saveSlice(sixteenBit ? toShort(vol, z * mxy, dims[0], dims[1]) : toByte(vol, z * mxy, dims[0], dims[1]),
                   dir, preamble, z, dims[2], dxyz);
   }

/**
 * Writes an 8- or 16-bit grey volume given slice by slice [z][x+y*mx].
 */
   public static void writeVol(String dir, String preamble, boolean flag, boolean sixteenBit, int[][] vol,
                               int[] dims, double[] dxyz) {
      for (int z = 0; z < vol.length; z++)
         saveSlice(sixteenBit ? toShort(vol[z], 0, dims[0], dims[1]) : toByte(vol[z], 0, dims[0], dims[1]),
                   dir, preamble, z, vol.length, dxyz);
   }

/**
 * Writes an 8- or 16-bit grey volume of float values, z slowest; values are rounded and clipped.
 */
   public static void writeVol(String dir, String preamble, boolean flag, boolean sixteenBit, float[] vol,
                               int[] dims, double[] dxyz) {
      // Math.round rounds halves up, e.g. 2.5 gives 3 and -2.5 gives -2, and NaN gives 0; toByte
      // or toShort then clips.
      int[] v = new int[vol.length];
      for (int i = 0; i < v.length; i++) v[i] = Math.round(vol[i]);
      writeVol(dir, preamble, flag, sixteenBit, v, dims, dxyz);
   }

/**
 * Writes an RGB volume of packed 0xRRGGBB values, z slowest.
 */
   public static void writeVolRGB(String dir, String preamble, int[] vol, int[] dims, double[] dxyz) {
      int mxy = dims[0] * dims[1];
      for (int z = 0; z < dims[2]; z++)
         saveSlice(toRgb(vol, z * mxy, dims[0], dims[1]), dir, preamble, z, dims[2], dxyz);
   }

/**
 * Writes an RGB volume given slice by slice [z][x+y*mx].
 */
   public static void writeVolRGB(String dir, String preamble, int[][] vol, int[] dims, double[] dxyz) {
      for (int z = 0; z < vol.length; z++)
         saveSlice(toRgb(vol[z], 0, dims[0], dims[1]), dir, preamble, z, vol.length, dxyz);
   }

//<<<<<<<<<<<<<<<<<<<<<<<<<<< helpers >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

   private static ImagePlus open(String fileName) {
      // IJ.openImage(null) would ask for a file in a dialog
      ImagePlus imp = fileName == null ? null : IJ.openImage(fileName);
      // IJ.openImage returns null for a missing or unreadable file, which becomes an exception
      // here.
      if (imp == null) throw new IllegalArgumentException("cannot read image " + fileName);
      return imp;
   }

   // The slices of a volume directory: every file ImageJ opens, sorted by name.
   private static ImagePlus[] openSlices(String dir) {
      // A plain file is read as a volume of depth 1.
      if (new File(dir).isFile()) return new ImagePlus[] {open(dir)};  // a single image: one slice
      String[] names = new File(dir).list();
      // File.list gives null when dir is no directory or cannot be read.
      if (names == null) throw new IllegalArgumentException("cannot read volume " + dir);
      // The sort is by string, so "s10" comes before "s2"; saveSlice zero-pads z to keep name
      // order equal to z order.
      Arrays.sort(names);
      ArrayList<ImagePlus> sl = new ArrayList<ImagePlus>();
      for (String name : names) {
         File f = new File(dir, name);
         if (f.isDirectory() || name.startsWith(".")) continue;
         ImagePlus imp = IJ.openImage(f.getPath());
         // Files ImageJ cannot open are skipped without notice, so stray files in the directory
         // never become slices.
         if (imp != null) sl.add(imp);
      }
      if (sl.isEmpty()) throw new IllegalArgumentException("no image slices in " + dir);
      return sl.toArray(new ImagePlus[0]);
   }

   private static Object[] nreadVolX(ImagePlus[] sl) {
      // Only the first slice decides RGB. A slice of another type is still converted by its own
      // pixel type.
      boolean rgb = sl[0].getProcessor() instanceof ColorProcessor;
      Object pix;
      if (rgb) {
         int[][] v = new int[sl.length][];
         for (int z = 0; z < sl.length; z++) v[z] = toInt(sl[z].getProcessor());
         pix = v;
      } else {
         float[][] v = new float[sl.length][];
         for (int z = 0; z < sl.length; z++) v[z] = toFloat(sl[z].getProcessor());
         pix = v;
      }
      double[] dxyz = voxelSize(sl[0]);
      // Here a missing voxel size becomes {1, 1, 1}; readVol returns the shorter result instead.
      return new Object[] {pix, new int[] {sl[0].getWidth(), sl[0].getHeight(), sl.length},
                           bitsBands(sl[0]), dxyz != null ? dxyz : new double[] {1.0, 1.0, 1.0}};
   }

   private static int[] bitsBands(ImagePlus imp) {
      // ImageJ reports RGB as bit depth 24, given here as 8 bits in 3 bands.
      return imp.getBitDepth() == 24 ? new int[] {8, 3} : new int[] {imp.getBitDepth(), imp.getNChannels()};
   }

   // Voxel size from the calibration and the "spacing" property, null if neither is set.
   private static double[] voxelSize(ImagePlus imp) {
      Calibration cal = imp.getCalibration();
      String dz = imp.getProp("spacing");
      // A "spacing" property overrides pixelDepth for dz. Double.parseDouble throws on a
      // non-numeric value.
      if (dz == null && !cal.scaled()) return null;
      return new double[] {cal.pixelWidth, cal.pixelHeight, dz != null ? Double.parseDouble(dz) : cal.pixelDepth};
   }

   // Unsigned grey values, packed RGB values with alpha set, or truncated float values.
   private static int[] toInt(ImageProcessor ip) {
      Object p = ip.getPixels();
      int[] v;
      if (p instanceof float[]) {
         float[] f = (float[])p;
         v = new int[f.length];
         // The cast truncates toward zero, gives 0 for NaN and clamps beyond the int range.
         for (int i = 0; i < f.length; i++) v[i] = (int)f[i];
      } else if (p instanceof byte[]) {
         byte[] b = (byte[])p;
         v = new int[b.length];
         // The mask reads bytes as unsigned, e.g. (byte)-56 gives 200.
         for (int i = 0; i < b.length; i++) v[i] = b[i] & 0xff;
      } else if (p instanceof short[]) {
         short[] s = (short[])p;
         v = new int[s.length];
         // The mask reads shorts as unsigned, e.g. (short)-1 gives 65535.
         for (int i = 0; i < s.length; i++) v[i] = s[i] & 0xffff;
      } else {
         // clone keeps the image's own array unchanged while alpha is set to give 0xffRRGGBB.
         v = ((int[])p).clone();
         for (int i = 0; i < v.length; i++) v[i] |= 0xff000000;
      }
      return v;
   }

   // Grey values as float; RGB values as the mean of their bands.
   private static float[] toFloat(ImageProcessor ip) {
      Object p = ip.getPixels();
      // clone so callers may change the result without touching the image.
      if (p instanceof float[]) return ((float[])p).clone();
      int[] v = toInt(ip);
      float[] f = new float[v.length];
      boolean rgb = p instanceof int[];
      for (int i = 0; i < v.length; i++)
         f[i] = rgb ? (((v[i] >> 16) & 0xff) + ((v[i] >> 8) & 0xff) + (v[i] & 0xff)) / 3f : v[i];
      return f;
   }

   private static ByteProcessor toByte(int[] pix, int off, int mx, int my) {
      byte[] b = new byte[mx * my];
      // Clipping comes before the cast: 300 gives 255 and -5 gives 0; 200 is stored as byte -56
      // and read back unsigned.
      for (int i = 0; i < b.length; i++) b[i] = (byte)Math.max(0, Math.min(255, pix[off + i]));
      return new ByteProcessor(mx, my, b);
   }

   private static ShortProcessor toShort(int[] pix, int off, int mx, int my) {
      short[] s = new short[mx * my];
      // 65535 is stored as (short)-1, and those bits read back as 65535 unsigned.
      for (int i = 0; i < s.length; i++) s[i] = (short)Math.max(0, Math.min(65535, pix[off + i]));
      return new ShortProcessor(mx, my, s, null);
   }

   private static ColorProcessor toRgb(int[] pix, int off, int mx, int my) {
      // The copy keeps each slice from sharing the caller's volume array.
      return new ColorProcessor(mx, my, Arrays.copyOfRange(pix, off, off + mx * my));
   }

   private static void saveSlice(ImageProcessor ip, String dir, String preamble, int z, int mz, double[] dxyz) {
      // This runs for every slice and is harmless when dir exists; if creation fails, save throws.
      new File(dir).mkdirs();
      // The width is at least 4 digits, more when mz-1 is longer. E.g. mz 12345 gives width 5, so
      // z 7 is named preamble + "00007.tif".
      String name = String.format("%s%0" + Math.max(4, String.valueOf(mz - 1).length()) + "d.tif", preamble, z);
      ImagePlus imp = new ImagePlus(name, ip);
      if (dxyz != null) {
         Calibration cal = imp.getCalibration();
         cal.pixelWidth = dxyz[0];
         cal.pixelHeight = dxyz[1];
         cal.pixelDepth = dxyz[2];
         // dz is also stored as text so voxelSize reads it back even when the calibration is not
         // seen as scaled.
         imp.setProp("spacing", "" + dxyz[2]);
      }
      save(imp, new File(dir, name).getPath());
   }

   // Saves in the format of the extension, else as TIFF.
   private static void save(ImagePlus imp, String fileName) {
      // A name without '.' gives lastIndexOf -1, so the whole name is the extension and the file
      // is TIFF. toLowerCase lets ".PNG" match. A TIFF keeps the name it was given.
      String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
      FileSaver fs = new FileSaver(imp);
      boolean ok;
      if (ext.equals("png")) ok = fs.saveAsPng(fileName);
      else if (ext.equals("jpg") || ext.equals("jpeg")) ok = fs.saveAsJpeg(fileName);
      else if (ext.equals("gif")) ok = fs.saveAsGif(fileName);
      else if (ext.equals("bmp")) ok = fs.saveAsBmp(fileName);
      else ok = fs.saveAsTiff(fileName);
      // FileSaver reports failure as false, which is turned into an exception here.
      if (!ok) throw new RuntimeException("cannot write image " + fileName);
   }
}
