package xjava.canny;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.utilities.xArgs;
import xjava.utilities.xMinMax;
import xjava.utilities.xTimer;

/** 
 * calculate 3D Canny second derivatives in all directions on 3D image volume after removal of 
 * 0-crossing not relevant point.
 */
public class xnCannyLine3D {

   /** Debug flag. */
   static final boolean DEBUG = false;
   
   /**
    * Indices 0..12 name the thirteen sampling directions: three axes, six face diagonals and four
    * space diagonals.
    */
   private static final int X   =  0;
   private static final int Y   =  1;
   private static final int Z   =  2;
   private static final int XY  =  3;
   private static final int X_Y =  4;
   private static final int XZ  =  5;
   private static final int X_Z =  6;
   private static final int YZ  =  7;
   private static final int Y_Z =  8;
   private static final int XYZ =  9;
   private static final int XY_Z = 10;
   private static final int X_YZ = 11;
   private static final int X_Y_Z = 12;
   /** angles in spherical coordinates for detection in x direction */
   private static final float Angle_X_0 =  0.0f;
   private static final float Angle_X_1 =  0.0f;
   /** angles in spherical coordinates for detection in y direction */
   private static final float Angle_Y_0 =  (float) Math.PI/2.0f;
   private static final float Angle_Y_1 =  0.0f;
   /** angles in spherical coordinates for detection in z direction */
   private static final float Angle_Z_0 =  0.0f;
   private static final float Angle_Z_1 =  (float) Math.PI/2.0f;
   /** angles in spherical coordinates for detection in xy direction */
   private static final float Angle_XY_0 =  (float) Math.PI/4.0f;
   private static final float Angle_XY_1 =  0.0f;
   /** angles in spherical coordinates for detection in xz direction */
   private static final float Angle_XZ_0 =  0.0f;
   private static final float Angle_XZ_1 =  (float) Math.PI/4.0f;
   /** angles in spherical coordinates for detection in yz direction */
   private static final float Angle_YZ_0 =  (float) Math.PI/2.0f;
   private static final float Angle_YZ_1 =  (float) Math.PI/4.0f;
   /** angles in spherical coordinates for detection in x_y direction */
   private static final float Angle_X_Y_0 = (float) (3.0f*Math.PI/4.0f);
   private static final float Angle_X_Y_1 = 0.0f;
   /** angles in spherical coordinates for detection in x_z direction */
   private static final float Angle_X_Z_0 =  0.0f;
   private static final float Angle_X_Z_1 =  (float) -Math.PI/4.0f;
   /** angles in spherical coordinates for detection in y_z direction */
   private static final float Angle_Y_Z_0 =  (float) Math.PI/2.0f;
   private static final float Angle_Y_Z_1 =  (float) -Math.PI/4.0f;
   /** angles in spherical coordinates for detection in xyz direction */
   private static final float Angle_XYZ_0 = (float) Math.PI/4.0f;
   private static final float Angle_XYZ_1 = (float) Math.PI/4.0f;
   /** angles in spherical coordinates for detection in xy_z direction */
   private static final float Angle_XY_Z_0 =  (float) Math.PI/4.0f;
   private static final float Angle_XY_Z_1 =  (float) -Math.PI/4.0f;
   /** angles in spherical coordinates for detection in x_yz direction */
   private static final float Angle_X_YZ_0 = (float) (3.0f*Math.PI/4.0f);
   private static final float Angle_X_YZ_1 =  (float) Math.PI/4.0f;
   /** angles in spherical coordinates for detection in x_y_z direction */
   private static final float Angle_X_Y_Z_0 = (float) (3.0f*Math.PI/4.0f);
   private static final float Angle_X_Y_Z_1 =  (float) -Math.PI/4.0f;
   /** list of theta-angles in spherical coordinates */
   private static final float[] ANGLES_0 = {
         Angle_X_0, Angle_Y_0, Angle_Z_0, Angle_XY_0, Angle_XZ_0, Angle_YZ_0,
         Angle_X_Y_0, Angle_X_Z_0, Angle_Y_Z_0, Angle_XYZ_0, Angle_XY_Z_0,
         Angle_X_YZ_0, Angle_X_Y_Z_0
   };
   /** list of phi-angles in spherical coordinates */
   private static final float[] ANGLES_1 = {
      Angle_X_1, Angle_Y_1, Angle_Z_1, Angle_XY_1, Angle_XZ_1, Angle_YZ_1, 
      Angle_X_Y_1, Angle_X_Z_1, Angle_Y_Z_1, Angle_XYZ_1,Angle_XY_Z_1, 
      Angle_X_YZ_1, Angle_X_Y_Z_1
   };
   /** Stream to print results (default: system.out). */
   public static PrintStream ps = System.out;

   /**
    * main routine to test certain methods.
    * @param cmdArgs       command line arguments
    */
   public static void main(String[] cmdArgs) {
      String inPath = null;
      String outPath = null;
      String preamble   = "x";
      float[] pixelSize = new float[] {1, 1, 1};
      double[] sigma = new double[] {1.0,1.0,1.0};
      double[] thres = new double[] {0.01, 0.1};
      int minSize = 64;
      boolean doAttach = true;
      boolean doNeg = true;
      boolean doNms = true;
      boolean doDisp = false;
      boolean doLog  = false;
      // Without arguments, only "-u" is passed on to xArgs.
      if (cmdArgs.length == 0) {
         cmdArgs = new String[] {
           "-u"
         };
      }
      Object[] args = xArgs.getArgs(cmdArgs, "xjava.canny.xnCannyLine3D", 
         "This program provides 3D Canny calculation of the second derivatives on a 3D image volume.", 
         new xArgs()
         .put("-i  <inputPath>", 's', "Input image volume path.  (Default: '" + inPath + "')")
         .put("-o  <outPath>", 's', "Path for output image volume.  (Default: '" + outPath + "')")
         .put("-p  <preamble>", 's', "Preamble for the output image names.  (Default: '" + preamble + "')")
         .put("-h  <dx [dy dz]>", 'd', "Specify pixel size in x, y, z.  (Default: '" +
            pixelSize[0] + ", " + pixelSize[1] + ", "+ pixelSize[2] + "')", 
            0)
         .put("-g  <sigmax [sigmay sigmaz]>", 'd', "Perform Gauss filtering of initial image volume, specification of sigma in x, y." +
            "  (Default: '" + sigma[0] + ", " + sigma[1] + ", "+ sigma[2] + "')", 
            0)
         .put("-l  <lowThres highThres>", 'd', "Perform double thresholding, " +
            "specification if lower and higher relative threshold for connecting regions.  " +
            "(Default: '" + thres[0] + ", " + thres[1] + "')", 
            2)
         .put("-m  <minsiz>", 'i', "Minimal size of returned regions (smaller regions are deleted).  (Default: '" + minSize + "')")
         .put("-a", 'b', "Attach original image volume values to output image volume (instead of values from derivatives)?  " +
            "(Default: '" + doAttach + "')")
         .put("-n", 'b', "Keep maximal direction if it is negative (instead of positive)?  " +
            "(Default: '" + doNeg + "')")
         .put("-s", 'b', "Perform non-maxima suppression?  " +
            "(Default: '" + doNms + "')")
         .put("-d", 'b', "Display image volume?  (Default: '" + doDisp + "')")
         .put("-v", 'b', "Verbose?  (Default: '" + doLog + "')")
      );
      // The arguments must be read in the same order as the put calls above. argsIdx is advanced
      // before it is read, so each value sits at argsIdx-1.
      int argsIdx = 0;
      if (args[argsIdx++] != null) inPath = (String) args[argsIdx-1];
      if (inPath != null) inPath = inPath.replace('\\', '/');
      if (args[argsIdx++] != null) outPath  = (String) args[argsIdx-1];
      if (outPath != null) outPath = outPath.replace('\\', '/');
      if (args[argsIdx++] != null) preamble   = (String) args[argsIdx-1];
      // One value sets x, y and z. A second value sets y and z, and a third sets z only. For
      // example, "-h 2 3" gives {2, 3, 3}. Any size below 1 is raised to 1.
      if (args[argsIdx++] != null) {
         double[] vals = (double[]) args[argsIdx-1];
         if (vals.length > 0) {
            float pz = (float) vals[0];
            pixelSize[2] = pz;
            pixelSize[1] = pz;
            pixelSize[0] = pz;
         }
         if (vals.length > 1) {
            pixelSize[1] = (float) vals[1];
            pixelSize[2] = (float) vals[1];
         }
         if (vals.length > 2) {
            pixelSize[2] = (float) vals[2];
         }
         if (pixelSize[0] < 1.0f) pixelSize[0] = 1.0f;
         if (pixelSize[1] < 1.0f) pixelSize[1] = 1.0f;
         if (pixelSize[2] < 1.0f) pixelSize[2] = 1.0f;
      }
      // Sigma is filled with the same one-to-three value rule as the pixel size. If any component
      // is below 1, sigma becomes null and no smoothing is done.
      if (args[argsIdx++] != null) {
         double[] vals = (double[]) args[argsIdx-1];
         if (vals.length > 0) {
            sigma[2] = sigma[1] = sigma[0] = (float) vals[0];
         }
         if (vals.length > 1) {
            sigma[2] = sigma[1] = (float) vals[1];
         }
         if (vals.length > 2) {
            sigma[2] = (float) vals[2];
         }
         if (sigma[0] < 1.0 || sigma[1] < 1.0 || sigma[2] < 1.0) sigma = null;
      }
      if (args[argsIdx++] != null) {
         double[] vals = (double[]) args[argsIdx-1];
         if (thres.length > 0) thres[0] = (float) vals[0];
         if (thres.length > 1) thres[1] = (float) vals[1];
         if (thres[0] < 1.0 || thres[1] < 1.0) thres = null;
      }
      if (args[argsIdx++] != null) minSize    = (Integer) args[argsIdx-1];
      // Each of these flags toggles its default when present. For example, giving -a turns
      // attaching off.
      if (args[argsIdx++] != null) doAttach   = !doAttach;
      if (args[argsIdx++] != null) doNeg      = !doNeg;
      if (args[argsIdx++] != null) doNms      = !doNms;
      if (args[argsIdx++] != null) doDisp     = !doDisp;
      if (args[argsIdx++] != null) doLog      = !doLog;
      if (doLog) {
         ps.println("inVolume: " + inPath);
         ps.println("outPath: " + outPath);
         ps.println("preamble: " + preamble);
         ps.println("dxyz: " + pixelSize[0] + ", " + pixelSize[1] + ", " + pixelSize[2]);
         ps.println("sigmaxyz: " + sigma[0] + ", " + sigma[1] + ", " + sigma[2]);
         ps.println("low, high Thres: " + thres[0] + ", " + thres[1]);
         ps.println("minsiz: " + minSize);
         ps.println("doAttach: " + doAttach);
         ps.println("doNeg: " + doNeg);
         ps.println("doNms: " + doNms);
         ps.println("doDisp: " + doDisp);
         ps.println("doLog: " + doLog);
      }
      long beginExecution = System.currentTimeMillis();
      if (doLog) System.out.println("Start at " + Calendar.getInstance().getTime());

      // read original image volume
      if (doLog) ps.println("read original image volume " + inPath);
      // The result holds the volume rows at [0], {mx, my, mz} at [1] and {numBits, numBands} at
      // [2].
      Object[] results = xImageVolIO.nreadVolX(inPath);
      float[][] volume = (float[][]) results[0];
      int mx = ((int[]) results[1])[0];
      int my = ((int[]) results[1])[1];
      int mz = ((int[]) results[1])[2];

      int numBits = ((int[]) results[2])[0];
      int numBands = ((int[]) results[2])[1];

      if (doLog) ps.println("mx, my, mz: (" + mx + ", " + my + ", " + mz + ")");
      if (doLog) ps.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
      int xPos = 1024;
      int yPos = 1024;
      int zoom = 2;
      if (doDisp) xDisplay.DispVol(mx, my, mz, xPos, yPos, zoom, volume,
         "original image volume", true, 2);

      if (doLog) ps.println("calculate second derivatives on a 3D image volume");
      int[] dims = new int[] {mx, my, mz};
      // Only the derivative values are used here. The theta and phi arrays are dropped.
      float[][] result = diff2nd3D(volume, dims, pixelSize, sigma, thres, minSize, doNeg, doNms, doLog)[0];

      if (doAttach) {
         if (doLog) ps.println("attach original image volume values");
         for (int i=0; i<result.length; ++i) {
            for (int j=0; j<result[i].length; ++j) {
               // Only voxels with a value above 1e-7 receive the original intensity. Zero and
               // negative results keep their derivative value.
               if (result[i][j] > 1e-7) result[i][j] = volume[i][j];
            }
         }
      }
      if (outPath != null) {
         if (doLog) ps.println("write output image volume");
         File f = new File(outPath);
         if (!f.exists()) {
             // outPath is created as a directory, with parents, because writeVol32 receives it
             // together with the preamble for the file names.
             f.mkdirs();
         }
         if (doLog) ps.println("write image volume to " + outPath);
         xImageVolIO.writeVol32(outPath, preamble, result, dims,
            // voxel pixel sizes
            new double[] {pixelSize[0], pixelSize[1], pixelSize[2]});
      }
      if (doDisp) xDisplay.DispVol(mx, my, mz, xPos, yPos, zoom, result,
         "diff2nd3D image volume", true, 2);
      if (doLog) System.out.println("total processing time: " + xTimer.calcDHMS(
         System.currentTimeMillis() - beginExecution));
   }

   /**
    * perform 3D Canny calculation of the second derivatives in all directions on 3D image 
    * volume after removal of 0-crossing not relevant point
    * together with 
    * attached directions (theta, phi) in spherical coordinates.
    * @param volume        image volume values
    * @param dims          {mx, my, mz}
    * @param pixelSize     pixel size: the distance between the pixel of the planes in x, y, z
    * @param sigma         sigma to perform Gauss filtering, if sigma is null or neither sigma[0] 
    *                      nor sigma[1] is > 0 then no Gauss filtering is performed
    * @param thres         if != null lower and higher relative threshold for connecting regions
    * @param minSize       minimal size of returned regions
    * @param negative      if true, then minimum direction is output
    * @param nms           if true, then perform non-maxima suppression
    * @param doLog         log the performed steps to ps
    * @return              {gradient, theta, phi} attached to each point (x,y,z) in the image volume
    */
   public static float[][][] diff2nd3D(float[][] volume, int[] dims, 
         float[] pixelSize, double[] sigma, double[] thres, int minSize, 
         boolean negative, boolean nms, boolean doLog) {
      
      float[][] gs = volume; // gauss smoothed volume
      // Gauss procedure to smooth the original image
      if (sigma != null && (sigma[0] > 0 || sigma[1] > 0)) {
         if (doLog) ps.println("Gauss filtering at " + java.util.Calendar.getInstance().getTime());
         // convolute Gauss function with original image -> gs
         int halfMx = (int) (sigma[0]*8.0 + 1);
         int halfMy = (int) (sigma[1]*8.0 + 1);
         int halfMz = (int) (sigma[2]*8.0 + 1);
         if (sigma[0] > 0.0f || sigma[1] > 0.0f) {
            gs = xGauss.gauss3D(volume, dims[0], dims[1], dims[2], sigma[0], sigma[1], sigma[2], halfMx, halfMy, halfMz);
         }
      }
      if (doLog) ps.println("calculate second derivatives at " + java.util.Calendar.getInstance().getTime());
      // Every row is sized like volume[0], so all rows are expected to share one length and volume
      // must have at least one row.
      float[][] res = new float[volume.length][volume[0].length]; // result of differentiation
      float[][][] angles = new float[2][volume.length][volume[0].length];  //  {theta, phi} in res
      // The sign and NMS flags pick exactly one of four variants. All of them fill res and angles
      // in place.
      if (!negative) {
         if (nms) {
            canny3DSheetPosNMS(gs, res, angles, dims, pixelSize); // Canny 3D filtering
         }
         else {
            canny3DSheetPos(gs, res, angles, dims, pixelSize); // Canny 3D filtering
         }
      }
      else {
         if (nms) {
            canny3DSheetNegNMS(gs, res, angles, dims, pixelSize); // Canny 3D filtering (negative values)
         }
         else {
            canny3DSheetNeg(gs, res, angles, dims, pixelSize); // Canny 3D filtering (negative values)
         }
      }
      float[][] out = res;
      if (nms) {
         if (doLog) ps.println("non-maxima suppression at " + java.util.Calendar.getInstance().getTime());
         // The suppression runs in place on res, after a direction variant that is itself the NMS
         // one.
         nms(out, dims, true);
      }

      if (thres != null) {
         if (doLog) ps.println("connect regions at " + java.util.Calendar.getInstance().getTime());
         // Regions are grown with 18-connectivity and replace out with a new array. The angle
         // arrays still come from the unthresholded result.
         out = xnConnectRegion3Df.connectRegion3D(dims[0], dims[1], dims[2], 18, 
            thres[0], thres[1], minSize, out);
      }
      if (doLog) ps.println("diff2nd3D finished at " + java.util.Calendar.getInstance().getTime());
      // The order {values, theta, phi} is what diff2nd3DRGB and main index as [0], [1] and [2].
      return new float[][][] {out, angles[0], angles[1]};
   }


   /**
    * perform 3D Canny calculation of the second derivatives in all directions on 3D image 
    * volume after removal of 0-crossing not relevant point
    * together with 
    * attached directions (theta, phi) in spherical coordinates.
    * @param volume        image volume values
    * @param dims          {mx, my, mz}
    * @param pixelSize     pixel size: the distance between the pixel of the planes in x, y, z
    * @param sigma         sigma to perform Gauss filtering, if sigma is null or neither sigma[0] 
    *                      nor sigma[1] is > 0 then no Gauss filtering is performed
    * @param thres         if != null lower and higher relative threshold for connecting regions
    * @param minSize       minimal size of returned regions
    * @param negative      if true, then minimum direction is output
    * @param nms           if true, then perform non-maxima suppression
    * @param doLog         log the performed steps to ps
    * @return              {gradient, theta, phi} attached to each point (x,y,z) in the image volume
    */
   public static double[][][] diff2nd3D(double[][] volume, int[] dims, 
         double[] pixelSize, double[] sigma, double[] thres, int minSize, 
         boolean negative, boolean nms, boolean doLog) {
      
      // The double variant follows the same steps as the float one, but uses xnConnectRegion3D
      // instead of xnConnectRegion3Df.
      double[][] gs = volume; // gauss smoothed volume
      // Gauss procedure to smooth the original image
      if (sigma != null && (sigma[0] > 0 || sigma[1] > 0)) {
         if (doLog) ps.println("Gauss filtering at " + java.util.Calendar.getInstance().getTime());
         // convolute Gauss function with original image -> gs
         int halfMx = (int) (sigma[0]*8.0 + 1);
         int halfMy = (int) (sigma[1]*8.0 + 1);
         int halfMz = (int) (sigma[2]*8.0 + 1);
         if (sigma[0] > 0 || sigma[1] > 0) {
            gs = xGauss.gauss3D(volume, dims[0], dims[1], dims[2], sigma[0], sigma[1], sigma[2], halfMx, halfMy, halfMz);
         }
      }
      if (doLog) ps.println("calculate second derivatives at " + java.util.Calendar.getInstance().getTime());
      double[][] res = new double[volume.length][volume[0].length]; // result of differentiation
      double[][][] angles = new double[2][volume.length][volume[0].length];  //  {theta, phi} in res
      if (!negative) {
         if (nms) {
            canny3DSheetPosNMS(gs, res, angles, dims, pixelSize); // Canny 3D filtering
         }
         else {
            canny3DSheetPos(gs, res, angles, dims, pixelSize); // Canny 3D filtering
         }
      }
      else {
         if (nms) {
            canny3DSheetNegNMS(gs, res, angles, dims, pixelSize); // Canny 3D filtering (negative values)
         }
         else {
            canny3DSheetNeg(gs, res, angles, dims, pixelSize); // Canny 3D filtering (negative values)
         }
      }
      double[][] out = res;
      if (nms) {
         if (doLog) ps.println("non-maxima suppression at " + java.util.Calendar.getInstance().getTime());
         nms(out, dims, true);
      }
      if (thres != null) {
         if (doLog) ps.println("connect regions at " + java.util.Calendar.getInstance().getTime());
         out = xnConnectRegion3D.connectRegion3D(dims[0], dims[1], dims[2], 18, 
            thres[0], thres[1], minSize, out);
      }
      if (doLog) ps.println("diff2nd3D finished at " + java.util.Calendar.getInstance().getTime());
      return new double[][][] {out, angles[0], angles[1]};
   }

   /**
    * perform 3D Canny calculation of the second derivatives in all directions on 3D RGB image 
    * volume after removal of 0-crossing not relevant point
    * together with 
    * attached directions (theta, phi) in spherical coordinates.
    * @param rgbvol        RGB image volume values
    * @param dims          {mx, my, mz}
    * @param pixelSize     pixel size: the distance between the pixel of the planes in x, y, z
    * @param sigma         sigma to perform Gauss filtering, if sigma is null or neither sigma[0] 
    *                      nor sigma[1] is > 0 then no Gauss filtering is performed
    * @param thres         if != null lower and higher relative threshold for connecting regions
    * @param minSize       minimal size of returned regions
    * @param negative      if true, then minimum direction is output
    * @param nms           if true, then perform non-maxima suppression
    * @param normalize     if true, scale gradient result to range [0, 255]
    * @param doLog         log the performed steps to ps
    * @return              {gradient, theta, phi} as RGB values attached to each point (x,y,z) in the image volume
    */
   public static int[][][] diff2nd3DRGB(int[][] rgbvol, int[] dims, 
      double[] pixelSize, double[] sigma, double[] thres, int minSize, 
      boolean negative, boolean nms, boolean normalize, boolean doLog)
   {
      // Each packed RGB value is split into red, green and blue bands. Alpha is not kept.
      double[][][] rgb = new double[3][rgbvol.length][rgbvol[0].length];
      for (int i=0; i<rgbvol.length; ++i) {
         for (int j=0; j<rgbvol[i].length; ++j) {
            Color c = new Color(rgbvol[i][j]);
            rgb[0][i][j] = c.getRed();
            rgb[1][i][j] = c.getGreen();
            rgb[2][i][j] = c.getBlue();
         }
      }
      // The layout is [quantity: gradient, theta, phi][colour band][row][column]. Each band is
      // processed on its own with the same parameters.
      double[][][][] results = new double[3][3][][]; // (gradient, theta, phi), color band, volume values
      for (int i=0; i<3; ++i) {
         double[][][] res = diff2nd3D(rgb[i], dims, pixelSize, sigma, 
            thres, minSize, negative, nms, doLog);
         results[0][i] = res[0];
         results[1][i] = res[1];
         results[2][i] = res[2];
      }
      if (normalize) {
         // Minimum and maximum are taken over the gradients of all three bands together, so the
         // bands share one scale factor. If all values are equal, no scaling happens.
         double[] minMax = xMinMax.minmax(results[0]);
         if (minMax[1] != minMax[0]) {
            double f = 255.0D/(minMax[1] - minMax[0]);
            for (int i=0; i<results[0].length; ++i) {
               for (int j=0; j<results[0][i].length; ++j) {
                  for (int k=0; k<results[0][i][j].length; ++k) {
                     results[0][i][j][k] = 
                        (int) Math.round((results[0][i][j][k]) * f);
                  }
               }
            }
         }
      }
      for (int b=1; b<=2; ++b) {
         // Each angle in radians is multiplied by 255/(2 pi): pi becomes 127.5 and rounds to 128,
         // and -pi/4 becomes -31.875 and rounds to -32.
         double f = 40.58451048843331; // 255 / (2 pi)
         for (int i=0; i<results[b].length; ++i) {
            for (int j=0; j<results[b][i].length; ++j) {
               for (int k=0; k<results[b][i][j].length; ++k) {
                  results[b][i][j][k] = 
                     (int) Math.round((results[b][i][j][k]) * f);
               }
            }
         }
      }
      int[][][] out = new int[3][rgbvol.length][rgbvol[0].length];
      // If the first band returned no gradient, out stays all zero.
      if (results[0][0] != null) {
         for (int i=0; i<3; ++i) { // loop gradient, theta, phi
            for (int j=0; j<rgbvol.length; ++j) {
               for (int k=0; k<rgbvol[j].length; ++k) {
                  // Color(int, int, int) accepts only components in 0..255 for each band.
                  Color c = new Color((int) Math.round(results[i][0][j][k]),
                     (int) Math.round(results[i][1][j][k]),
                        (int) Math.round(results[i][2][j][k]));
                  out[i][j][k] = c.getRGB();
               }
            }
         }
      }
      return out;
   }


    /**
    * canny3DLine calculates the Canny second derivatives on 3D image value volume
    * without attached directions.
    * @param in                 input image value volume
    * @param res                calculated second derivatives
    * @param size               {mx, my, mz}
    * @param potential          pixel size in x, y, z
    */
   public static void canny3DLine(  
          float[][] in, float[][] res, int[] size, float[] potential)
   {
      // Casting null selects the overload that takes a direction array, so no directions are
      // collected.
      canny3DLine(in, res, (float[][][])null, size, potential);
   }

}
