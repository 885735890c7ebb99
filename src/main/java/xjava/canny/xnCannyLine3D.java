/*
 * Computes 3D second differences on a volume stored as one flattened plane per z, where a voxel's
 * index within its plane is x + y * width. Each voxel gets a response along 13 neighbour
 * directions: 3 axes, 6 face diagonals and 4 space diagonals. Each detector keeps one of them per
 * voxel: the strongest positive response, the most negative one, or the one of smallest or largest
 * magnitude. Orientation angles come from the ANGLES_0 and ANGLES_1 tables. The diff2nd3D
 * pipelines optionally Gauss-smooth the volume, run a sheet detector and thin the result in place
 * with the iterative nms, which combines per-slice 2D suppression with a 3x3x3 neighbourhood test,
 * before optional double-threshold region connection. main parses options, reads a volume, runs
 * the float pipeline and writes or displays the result; the canny3DLine methods instead build a
 * per-voxel second-difference matrix and compare the laplace2D* combinations of it.
 */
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
import java.util.Arrays;
import xjava.region.xRegGrow3D_27;
import xjava.math.xMath;

/** 
 * calculate 3D Canny second derivatives in all directions on 3D image volume after removal of 
 * 0-crossing not relevant point.
 */
public class xnCannyLine3D {

   /** Debug flag. */
   static final boolean DEBUG = false;
   
   /**
    * Direction numbering shared by the whole class: 0 to 2 are the axes, 3 to 8 the face diagonals
    * in mirrored pairs (xy, then x_y, xz, x_z, yz, y_z) and 9 to 12 the space diagonals. The
    * detectors store this number in type, direc, step_pos, dir or du and use it to index ANGLES_0
    * and ANGLES_1.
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
   /** list of theta-angles in spherical coordinates, indexed by the direction indices X..X_Y_Z above */
   private static final float[] ANGLES_0 = {
         Angle_X_0, Angle_Y_0, Angle_Z_0, Angle_XY_0, Angle_X_Y_0, Angle_XZ_0,
         Angle_X_Z_0, Angle_YZ_0, Angle_Y_Z_0, Angle_XYZ_0, Angle_XY_Z_0,
         Angle_X_YZ_0, Angle_X_Y_Z_0
   };
   /** list of phi-angles in spherical coordinates, in the same order */
   private static final float[] ANGLES_1 = {
      Angle_X_1, Angle_Y_1, Angle_Z_1, Angle_XY_1, Angle_X_Y_1, Angle_XZ_1, 
      Angle_X_Z_1, Angle_YZ_1, Angle_Y_Z_1, Angle_XYZ_1,Angle_XY_Z_1, 
      Angle_X_YZ_1, Angle_X_Y_Z_1
   };
   /** Stream to print results (default: system.out). */
   public static PrintStream ps = System.out;

   /**
    * main routine to test certain methods.
    * @param cmdArgs       command line arguments
    */
   public static void main(String[] cmdArgs) {
      // These defaults are concatenated into the help strings below, so changing a value here also
      // changes the usage message that xArgs shows.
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
      // An empty command line is replaced by the single argument -u before parsing, so running the
      // program without arguments never reaches the volume reading with a null path through the
      // normal option path.
      if (cmdArgs.length == 0) {
         cmdArgs = new String[] {
           "-u"
         };
      }
      // The code below reads the returned array strictly in the order in which the options are
      // registered here and treats null as absent. Adding or reordering an option therefore needs
      // a matching read at the same position.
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
      // argsIdx is advanced before each value is taken, so each read uses argsIdx-1 and the
      // counter always points at the next option slot.
      int argsIdx = 0;
      if (args[argsIdx++] != null) inPath = (String) args[argsIdx-1];
      // Backslashes are turned into forward slashes so that paths typed with Windows separators
      // work in the later File and xImageVolIO calls.
      if (inPath != null) inPath = inPath.replace('\\', '/');
      if (args[argsIdx++] != null) outPath  = (String) args[argsIdx-1];
      if (outPath != null) outPath = outPath.replace('\\', '/');
      if (args[argsIdx++] != null) preamble   = (String) args[argsIdx-1];
      // One value sets all three sizes, two values set x and then y and z together, and three
      // values set each axis. For example, -h 2 3 first gives {2, 2, 2}, then {2, 3, 3}.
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
         // Pixel sizes below 1 are raised to 1, so -h 0.5 ends as {1, 1, 1}. This floor also keeps
         // the reciprocal weights in the detectors finite.
         if (pixelSize[0] < 1.0f) pixelSize[0] = 1.0f;
         if (pixelSize[1] < 1.0f) pixelSize[1] = 1.0f;
         if (pixelSize[2] < 1.0f) pixelSize[2] = 1.0f;
      }
      // Sigma uses the same one, two or three value expansion as the pixel size. For example, -g 2
      // 1.5 gives {2, 1.5, 1.5}.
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
         // If any component is below 1, the whole sigma array becomes null, which diff2nd3D treats
         // as no smoothing. For example, -g 1.5 0.5 disables filtering instead of smoothing only
         // along x.
         if (sigma[0] < 1.0 || sigma[1] < 1.0 || sigma[2] < 1.0) sigma = null;
      }
      // thres always has length 2, so both guards pass and vals must supply two values, as the
      // option's count of 2 requests. A negative threshold nulls thres, and region connection is
      // then skipped.
      if (args[argsIdx++] != null) {
         double[] vals = (double[]) args[argsIdx-1];
         if (thres.length > 0) thres[0] = (float) vals[0];
         if (thres.length > 1) thres[1] = (float) vals[1];
         if (thres[0] < 0.0 || thres[1] < 0.0) thres = null;
      }
      // The minimal region size is only used when thres is non-null, because only connectRegion3D
      // receives it.
      if (args[argsIdx++] != null) minSize    = (Integer) args[argsIdx-1];
      // Each boolean option flips its default when it is present. Since doAttach, doNeg and doNms
      // default to true, -a, -n and -s turn those steps off, while -d and -v turn display and
      // logging on.
      if (args[argsIdx++] != null) doAttach   = !doAttach;
      if (args[argsIdx++] != null) doNeg      = !doNeg;
      if (args[argsIdx++] != null) doNms      = !doNms;
      if (args[argsIdx++] != null) doDisp     = !doDisp;
      if (args[argsIdx++] != null) doLog      = !doLog;
      // With -v every parsed setting is printed to ps, including null for a disabled sigma or
      // threshold pair.
      if (doLog) {
         ps.println("inVolume: " + inPath);
         ps.println("outPath: " + outPath);
         ps.println("preamble: " + preamble);
         ps.println("dxyz: " + pixelSize[0] + ", " + pixelSize[1] + ", " + pixelSize[2]);
         ps.println("sigmaxyz: " + (sigma == null ? "null" : sigma[0] + ", " + sigma[1] + ", " + sigma[2]));
         ps.println("low, high Thres: " + (thres == null ? "null" : thres[0] + ", " + thres[1]));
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
      // The result is unpacked as voxel planes in slot 0, {mx, my, mz} in slot 1 and {numBits,
      // numBands} in slot 2. The planes are float[mz][mx*my] as the detectors expect.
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
      // Display uses fixed screen position and zoom values. The same values are reused for the
      // result window further down.
      if (doDisp) xDisplay.DispVol(mx, my, mz, xPos, yPos, zoom, volume,
         "original image volume", true, 2);

      if (doLog) ps.println("calculate second derivatives on a 3D image volume");
      int[] dims = new int[] {mx, my, mz};
      // Only element 0 of the pipeline result, the response volume, is kept here; the theta and
      // phi volumes are dropped.
      float[][] result = diff2nd3D(volume, dims, pixelSize, sigma, thres, minSize, doNeg, doNms, doLog)[0];

      // Every voxel whose response exceeds 1e-7 has its value replaced by the original intensity
      // at the same index, so the output shows image values on the detected structure. Values at
      // or below 1e-7 stay as computed.
      if (doAttach) {
         if (doLog) ps.println("attach original image volume values");
         for (int i=0; i<result.length; ++i) {
            for (int j=0; j<result[i].length; ++j) {
               if (result[i][j] > 1e-7) result[i][j] = volume[i][j];
            }
         }
      }
      // mkdirs treats outPath itself as a directory, and writeVol32 then receives that directory
      // together with the preamble and the voxel sizes, widened to double.
      if (outPath != null) {
         if (doLog) ps.println("write output image volume");
         File f = new File(outPath);
         if (!f.exists()) {
             f.mkdirs();
         }
         if (doLog) ps.println("write image volume to " + outPath);
         xImageVolIO.writeVol32(outPath, preamble, result, dims,
            // voxel pixel sizes
            new double[] {pixelSize[0], pixelSize[1], pixelSize[2]});
      }
      // The result window opens at the same position and zoom as the input window.
      if (doDisp) xDisplay.DispVol(mx, my, mz, xPos, yPos, zoom, result,
         "diff2nd3D image volume", true, 2);
      // The elapsed time since beginExecution is formatted by xTimer.calcDHMS and printed only
      // when verbose.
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
      
      // gs aliases the caller's volume until smoothing replaces it, so without smoothing the
      // detectors read the input array directly. They do not write to it, because all their writes
      // go to res and angles.
      float[][] gs = volume; // gauss smoothed volume
      // Gauss procedure to smooth the original image
      if (sigma != null && (sigma[0] > 0 || sigma[1] > 0)) {
         if (doLog) ps.println("Gauss filtering at " + java.util.Calendar.getInstance().getTime());
         // convolute Gauss function with original image -> gs
         int kernelX = (int) (sigma[0]*8.0 + 1);
         int kernelY = (int) (sigma[1]*8.0 + 1);
         int kernelZ = (int) (sigma[2]*8.0 + 1);
         if (sigma[0] > 0.0f || sigma[1] > 0.0f) {
            gs = xGauss.gauss3D(volume, dims[0], dims[1], dims[2], sigma[0], sigma[1], sigma[2], kernelX, kernelY, kernelZ);
         }
      }
      if (doLog) ps.println("calculate second derivatives at " + java.util.Calendar.getInstance().getTime());
      // res and angles take their shape from the input, one row per z plane. Each of the four
      // detectors called below writes every element of res, so the fresh zero contents never leak
      // into the result.
      float[][] res = new float[volume.length][volume[0].length]; // result of differentiation
      float[][][] angles = new float[2][volume.length][volume[0].length];  //  {theta, phi} in res
      // negative selects the detectors that keep the most negative second difference, reported as
      // a positive magnitude. Otherwise the most positive one is kept. nms selects the variants
      // that already drop voxels that are not peaks along their chosen direction.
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
      // With nms the already suppressed response is thinned further, in place, by the iterative 3D
      // nms. Its third argument is true, so it prints the deletion counts of each run and the
      // final voxel count to ps.
      if (nms) {
         if (doLog) ps.println("non-maxima suppression at " + java.util.Calendar.getInstance().getTime());
         nms(out, dims, true);
      }

      // connectRegion3D receives the volume size, the value 18, both relative thresholds, minSize
      // and the current response, and its return value replaces out. The angle arrays are not
      // passed, so they keep values for voxels it may have dropped.
      if (thres != null) {
         if (doLog) ps.println("connect regions at " + java.util.Calendar.getInstance().getTime());
         out = xnConnectRegion3Df.connectRegion3D(dims[0], dims[1], dims[2], 18, 
            thres[0], thres[1], minSize, out);
      }
      if (doLog) ps.println("diff2nd3D finished at " + java.util.Calendar.getInstance().getTime());
      // The returned triple is {response, theta, phi}. Theta and phi come straight from the
      // detector, while the response may have been thinned by nms and replaced by connectRegion3D.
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
      
      // Double twin of the float pipeline above, differing in element type and in calling
      // xnConnectRegion3D instead of xnConnectRegion3Df. The double Pos, PosNMS and Neg detectors
      // add PI/2 to the second angle, while the double NegNMS one stores it unshifted.
      double[][] gs = volume; // gauss smoothed volume
      // Gauss procedure to smooth the original image
      if (sigma != null && (sigma[0] > 0 || sigma[1] > 0)) {
         if (doLog) ps.println("Gauss filtering at " + java.util.Calendar.getInstance().getTime());
         // convolute Gauss function with original image -> gs
         int kernelX = (int) (sigma[0]*8.0 + 1);
         int kernelY = (int) (sigma[1]*8.0 + 1);
         int kernelZ = (int) (sigma[2]*8.0 + 1);
         if (sigma[0] > 0 || sigma[1] > 0) {
            gs = xGauss.gauss3D(volume, dims[0], dims[1], dims[2], sigma[0], sigma[1], sigma[2], kernelX, kernelY, kernelZ);
         }
      }
      if (doLog) ps.println("calculate second derivatives at " + java.util.Calendar.getInstance().getTime());
      // As in the float version, each detector writes every element of res, and the angle arrays
      // are filled by the detector chosen below.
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
      // thres must hold two values here as well; the call passes the same 18 and minSize as the
      // float pipeline.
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
      // Each packed RGB int is split into red, green and blue planes through java.awt.Color; that
      // constructor ignores the alpha byte, so transparency is lost.
      double[][][] rgb = new double[3][rgbvol.length][rgbvol[0].length];
      for (int i=0; i<rgbvol.length; ++i) {
         for (int j=0; j<rgbvol[i].length; ++j) {
            Color c = new Color(rgbvol[i][j]);
            rgb[0][i][j] = c.getRed();
            rgb[1][i][j] = c.getGreen();
            rgb[2][i][j] = c.getBlue();
         }
      }
      // results is indexed as [kind][band][plane][voxel], where kind 0 is the response, 1 theta
      // and 2 phi, and band 0 to 2 is red, green and blue.
      double[][][][] results = new double[3][3][][]; // (gradient, theta, phi), color band, volume values
      for (int i=0; i<3; ++i) {
         // Each colour band runs through the double pipeline independently with identical
         // settings, so the bands can select different directions at the same voxel.
         double[][][] res = diff2nd3D(rgb[i], dims, pixelSize, sigma, 
            thres, minSize, negative, nms, doLog);
         results[0][i] = res[0];
         results[1][i] = res[1];
         results[2][i] = res[2];
      }
      // The responses of all three bands share one scale factor, 255 / (max - min), with the two
      // values from xMinMax.minmax taken as min and max. The minimum is not subtracted, so with
      // min 0 and max 510 a response of 100 becomes 50. Equal min and max leave the values
      // untouched.
      if (normalize) {
         double[] minMax = xMinMax.minmax(results[0]);
         // This guard avoids dividing by zero when every response in all bands is the same value,
         // for example an all-zero result.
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
      // Both angle kinds are scaled whether or not normalize is set. For example, an angle of PI
      // becomes Math.round(127.5) = 128, and 3PI/4 becomes 96.
      for (int b=1; b<=2; ++b) {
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
      // out is indexed as [kind][plane][voxel], with one packed colour per voxel for each of
      // response, theta and phi.
      int[][][] out = new int[3][rgbvol.length][rgbvol[0].length];
      if (results[0][0] != null) {
         for (int i=0; i<3; ++i) { // loop gradient, theta, phi
            for (int j=0; j<rgbvol.length; ++j) {
               for (int k=0; k<rgbvol[j].length; ++k) {
                  // Each output colour packs the red, green and blue values of one kind at one
                  // voxel. Color accepts only components from 0 to 255 and throws
                  // IllegalArgumentException otherwise, for example for an unnormalized response
                  // of 300 or a negative angle such as -PI/4 scaled to -32.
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
    * @param pixelSize          pixel size in x, y, z
    */
   public static void canny3DLine(  
          float[][] in, float[][] res, int[] size, float[] pixelSize)
   {
      // Passing null means no angles are written.
      canny3DLine(in, res, null, size, pixelSize);
   }



    /**
     * For each voxel, builds an upper-triangular 3x3 matrix of second differences: central second
     * differences on the diagonal and four-corner cross differences above it. It then evaluates
     * the 13 laplace2D* combinations, which read only those six entries, and stores the
     * combination of largest magnitude with its sign.
     */
    public static void canny3DLine(float[][] data, float[][] canny, float[][][] gra, int[] size, float[] pixelSize) {
        // laplace is reused for every voxel. Every entry the laplace2D* helpers read is rewritten
        // on each pass, so no value from the previous voxel carries over, and the lower triangle
        // stays zero and is never read.
        float[][] laplace = new float[3][3];
        float[] coef = new float[13];
        // Each axis second difference is scaled by the square of its pixel size, and each mixed
        // term by the product of its two pixel sizes. For example, pixelSize {2, 1, 0.5} gives
        // coef[0]=4, coef[3]=2 and coef[5]=1. Slots 4, 6 and 8 to 12 stay zero and are not read.
        coef[0] = (pixelSize[0] * pixelSize[0]);
        coef[1] = (pixelSize[1] * pixelSize[1]);
        coef[2] = (pixelSize[2] * pixelSize[2]);
        coef[3] = (pixelSize[0] * pixelSize[1]);
        coef[5] = (pixelSize[0] * pixelSize[2]);
        coef[7] = (pixelSize[1] * pixelSize[2]);

        int a;
        // base is the row stride: moving one step in y adds base to the flat index, and moving one
        // step in z switches to the next plane at the same index.
        int base = size[0];
        // x is the outermost loop and z the innermost. The in-plane index a depends only on x and
        // y, so it is the same for every z.
        for (int x = 0; x < size[0]; x++) {
            for (int y = 0; y < size[1]; y++) {
                for (int z = 0; z < size[2]; z++) {
                    a = (x + y * base);
                    float temp = (2 * data[z][a]);
                    // A voxel on the first or last column gets 0 for this term instead of reading
                    // outside the plane. For example, x = 0 sets laplace[0][0] to 0 while y and z
                    // terms may still be computed.
                    if ((x > 0) && (x < (size[0] - 1))) {
                        laplace[0][0] = (data[z][a - 1] + data[z][a + 1] - temp) * coef[0];
                    } else {
                        laplace[0][0] = 0;
                    }
                    if ((y > 0) && (y < (size[1] - 1))) {
                        laplace[1][1] = (data[z][a - base] + data[z][a + base] - temp) * coef[1];
                    } else {
                        laplace[1][1] = 0;
                    }
                    if ((z > 0) && (z < (size[2] - 1))) {
                        // The z term reads the planes above and below, so the first and last plane
                        // get 0. A volume with only one or two planes therefore has no z curvature
                        // anywhere.
                        laplace[2][2] = (data[z - 1][a] + data[z + 1][a] - temp) * coef[2];
                    } else {
                        laplace[2][2] = 0;
                    }
                    if ((x > 0) && (x < (size[0] - 1)) && (y > 0) && (y < (size[1] - 1))) {
                        // Cross term from the four diagonal neighbours (+1,+1), (-1,-1), (+1,-1)
                        // and (-1,+1). For f = x * y this gives 1 + 1 + 1 + 1 = 4, four times the
                        // mixed derivative, before scaling by coef[3].
                        laplace[0][1] = (data[z][a + 1 + base] + data[z][a - 1 - base] - data[z][a + 1 - base] - data[z][a - 1 + base]) * coef[3];
                    } else {
                        laplace[0][1] = 0;
                    }
                    if ((x > 0) && (x < (size[0] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        // Same four-corner stencil in the x-z plane, scaled by coef[5]. It needs
                        // interior x and interior z at the same time.
                        laplace[0][2] = (data[z + 1][a + 1] + data[z - 1][a - 1] - data[z - 1][a + 1] - data[z + 1][a - 1]) * coef[5];
                    } else {
                        laplace[0][2] = 0;
                    }
                    if ((y > 0) && (y < (size[1] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        laplace[1][2] = (data[z + 1][a + base] + data[z - 1][a - base] - data[z - 1][a + base] - data[z + 1][a - base]) * coef[7];
                    } else {
                        laplace[1][2] = 0;
                    }

                    // The X combination seeds the search, and each later combination replaces it
                    // only with a strictly larger magnitude, so ties keep the earlier direction.
                    // For example, values 3 and -3 keep X. p_max carries the sign of the current
                    // winner and type carries its direction index.
                    int type = 0;
                    temp = laplace2DX(laplace);
                    float max = Math.abs(temp);
                    float p_max = temp;
                    temp = laplace2DY(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 1;
                    }
                    temp = laplace2DZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 2;
                    }
                    // The face-diagonal combinations use 0.5 times the in-plane diagonal sum, with
                    // the cross term subtracted for one diagonal and added for its mirror, plus
                    // the third diagonal entry.
                    temp = laplace2DXY(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 3;
                    }
                    temp = laplace2DX_Y(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 4;
                    }
                    temp = laplace2DXZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 5;
                    }
                    temp = laplace2DX_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 6;
                    }
                    temp = laplace2DYZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 7;
                    }
                    temp = laplace2DY_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 8;
                    }

                    // The space-diagonal combinations scale a six-term sum by 0.6666666, with the
                    // cross-term signs chosen by the diagonal.
                    temp = laplace2DXYZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 9;
                    }
                    temp = laplace2DXY_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 10;
                    }
                    temp = laplace2DX_YZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 11;
                    }
                    temp = laplace2DX_Y_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 12;
                    }

                    // The signed winner is stored, so canny3DLine output can be negative, unlike
                    // the clipped sheet detectors.
                    canny[z][a] = p_max;

                    // temp here holds the laplace2DX_Y_Z value, the last one computed. A positive
                    // value stores ANGLES_0[type] unchanged, and anything else adds PI.
                    if (gra != null) {
                        if (temp > 0) {
                            gra[0][z][a] = ANGLES_0[type];
                        } else {
                            gra[0][z][a] = (ANGLES_0[type] + (float) Math.PI);
                        }
                        gra[1][z][a] = ANGLES_1[type];
                    }
                }
            }
        }
    }

    /**
     * Convenience form without angle output; it passes null for gra.
     */
    public static void canny3DLine(double[][] data, double[][] canny, int[] size, double[] pixelSize) {
        canny3DLine(data, canny, null, size, pixelSize);
    }

    /**
     * Double twin of the float canny3DLine with identical stencils and selection order. The only
     * difference in output is that the second angle gets PI/2 added.
     */
    public static void canny3DLine(double[][] data, double[][] canny, double[][][] gra, int[] size, double[] pixelSize) {
        double[][] laplace = new double[3][3];
        double[] coef = new double[13];
        coef[0] = (pixelSize[0] * pixelSize[0]);
        coef[1] = (pixelSize[1] * pixelSize[1]);
        coef[2] = (pixelSize[2] * pixelSize[2]);
        coef[3] = (pixelSize[0] * pixelSize[1]);
        coef[5] = (pixelSize[0] * pixelSize[2]);
        coef[7] = (pixelSize[1] * pixelSize[2]);
        int a;
        int base = size[0];
        for (int x = 0; x < size[0]; x++) {
            for (int y = 0; y < size[1]; y++) {
                for (int z = 0; z < size[2]; z++) {
                    a = (x + y * base);
                    double temp = (2 * data[z][a]);
                    if ((x > 0) && (x < (size[0] - 1))) {
                        laplace[0][0] = (data[z][a - 1] + data[z][a + 1] - temp) * coef[0];
                    } else {
                        laplace[0][0] = 0;
                    }
                    if ((y > 0) && (y < (size[1] - 1))) {
                        laplace[1][1] = (data[z][a - base] + data[z][a + base] - temp) * coef[1];
                    } else {
                        laplace[1][1] = 0;
                    }
                    if ((z > 0) && (z < (size[2] - 1))) {
                        laplace[2][2] = (data[z - 1][a] + data[z + 1][a] - temp) * coef[2];
                    } else {
                        laplace[2][2] = 0;
                    }
                    if ((x > 0) && (x < (size[0] - 1)) && (y > 0) && (y < (size[1] - 1))) {
                        laplace[0][1] = (data[z][a + 1 + base] + data[z][a - 1 - base] - data[z][a + 1 - base] - data[z][a - 1 + base]) * coef[3];
                    } else {
                        laplace[0][1] = 0;
                    }
                    if ((x > 0) && (x < (size[0] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        laplace[0][2] = (data[z + 1][a + 1] + data[z - 1][a - 1] - data[z - 1][a + 1] - data[z + 1][a - 1]) * coef[5];
                    } else {
                        laplace[0][2] = 0;
                    }
                    if ((y > 0) && (y < (size[1] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        laplace[1][2] = (data[z + 1][a + base] + data[z - 1][a - base] - data[z - 1][a + base] - data[z + 1][a - base]) * coef[7];
                    } else {
                        laplace[1][2] = 0;
                    }

                    int type = 0;
                    temp = laplace2DX(laplace);
                    double max = Math.abs(temp);
                    double p_max = temp;
                    temp = laplace2DY(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 1;
                    }
                    temp = laplace2DZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 2;
                    }
                    temp = laplace2DXY(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 3;
                    }
                    temp = laplace2DX_Y(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 4;
                    }
                    temp = laplace2DXZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 5;
                    }
                    temp = laplace2DX_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 6;
                    }
                    temp = laplace2DYZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 7;
                    }
                    temp = laplace2DY_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 8;
                    }

                    temp = laplace2DXYZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 9;
                    }
                    temp = laplace2DXY_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 10;
                    }
                    temp = laplace2DX_YZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 11;
                    }
                    temp = laplace2DX_Y_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 12;
                    }

                    canny[z][a] = p_max;

                    // As in the float version, the PI flip depends on temp, which holds the
                    // laplace2DX_Y_Z value.
                    if (gra != null) {
                        if (temp > 0) {
                            gra[0][z][a] = ANGLES_0[type];
                        } else {
                            gra[0][z][a] = ANGLES_0[type] + Math.PI;
                        }
                        gra[1][z][a] = ANGLES_1[type] + Math.PI / 2;
                    }
                }
            }
        }
    }
    
    /**
     * Convenience form without angle output; it passes null for gra.
     */
    public static void canny3DSheetPos(float[][] data, float[][] canny, int[] size, float[] pixelSize) {
        canny3DSheetPos(data, canny, null, size, pixelSize);
    }

    /**
     * For each voxel, computes the 13 weighted second differences and keeps the largest. The value
     * is clipped at zero and no neighbour comparison is done. Directions whose neighbours fall
     * outside the volume are either skipped or count as 0.
     */
    public static void canny3DSheetPos(float[][] data, float[][] canny, float[][][] gra, int[] size, float[] pixelSize) {
        // Squared pixel sizes, which the coefficient block below turns into per-direction weights.
        float[] scale = new float[3];
        float max = 0;
        float temp = 0;
        scale[0] = (pixelSize[0] * pixelSize[0]);
        scale[1] = (pixelSize[1] * pixelSize[1]);
        scale[2] = (pixelSize[2] * pixelSize[2]);
        float[] coef = new float[13];
        // Axis coefficients are reciprocal squared pixel sizes, and diagonal ones reciprocal sums of
        // the squared pixel sizes. With pixelSize {1, 1, 1}, coef[0..2] is 1, coef[3..8] is 1/2 and
        // coef[9..12] is 1/3. A zero pixel size makes its reciprocal infinite.
        coef[0] = (1 / scale[0]);
        coef[1] = (1 / scale[1]);
        coef[2] = (1 / scale[2]);
        coef[3] = (1 / (scale[0] + scale[1]));
        coef[4] = coef[3];
        coef[5] = (1 / (scale[0] + scale[2]));
        coef[6] = coef[5];
        coef[7] = (1 / (scale[1] + scale[2]));
        coef[8] = coef[7];
        coef[9] = (1 / (scale[0] + scale[1] + scale[2]));
        coef[10] = coef[9];
        coef[11] = coef[9];
        coef[12] = coef[9];

        // base is the row stride, and a is the index of (x, y) within each plane.
        int a;
        int base = size[0];
        for (int x = 0; x < size[0]; x++) {
            for (int y = 0; y < size[1]; y++) {
                for (int z = 0; z < size[2]; z++) {
                    a = (x + y * base);
                    // ref is twice the centre value, so each response is the sum of the two
                    // opposite neighbours minus ref, times the direction weight.
                    float ref = (2 * data[z][a]);
                    int type = 0;
                    // The x response seeds max even when it is negative, and it is 0 at the x
                    // border. Later directions must be strictly larger to replace it, so ties keep
                    // the lower direction index.
                    if ((x > 0) && (x < (size[0] - 1))) {
                        temp = (data[z][a - 1] + data[z][a + 1] - ref) * coef[0];
                    } else {
                        temp = 0;
                    }
                    max = temp;
                    if ((y > 0) && (y < (size[1] - 1))) {
                        temp = (data[z][a - base] + data[z][a + base] - ref) * coef[1];
                    } else {
                        temp = 0;
                    }
                    if (temp > max) {
                        max = temp;
                        type = 1;
                    }
                    if ((z > 0) && (z < (size[2] - 1))) {
                        temp = (data[z - 1][a] + data[z + 1][a] - ref) * coef[2];
                    } else {
                        temp = 0;
                    }
                    if (temp > max) {
                        max = temp;
                        type = 2;
                    }
                    // Both xy diagonals are computed only for interior x and y. Outside that range
                    // temp is set to 0 without being compared, so a border voxel never selects
                    // direction 3 or 4.
                    if ((x > 0) && (x < (size[0] - 1)) && (y > 0) && (y < (size[1] - 1))) {
                        temp = (data[z][a - 1 - base] + data[z][a + 1 + base] - ref) * coef[3];
                        if (temp > max) {
                            max = temp;
                            type = 3;
                        }
                        temp = (data[z][a - 1 + base] + data[z][a + 1 - base] - ref) * coef[4];
                        if (temp > max) {
                            max = temp;
                            type = 4;
                        }
                    } else {
                        temp = 0;
                    }
                    if ((x > 0) && (x < (size[0] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        temp = (data[z - 1][a - 1] + data[z + 1][a + 1] - ref) * coef[5];
                        if (temp > max) {
                            max = temp;
                            type = 5;
                        }
                        temp = (data[z + 1][a - 1] + data[z - 1][a + 1] - ref) * coef[6];
                        if (temp > max) {
                            max = temp;
                            type = 6;
                        }
                    } else {
                        temp = 0;
                    }
                    if ((y > 0) && (y < (size[1] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        temp = (data[z - 1][a - base] + data[z + 1][a + base] - ref) * coef[7];
                        if (temp > max) {
                            max = temp;
                            type = 7;
                        }
                        temp = (data[z + 1][a - base] + data[z - 1][a + base] - ref) * coef[8];
                        if (temp > max) {
                            max = temp;
                            type = 8;
                        }
                    } else {
                        temp = 0;
                    }

                    // The four space diagonals all need interior x, y and z. They pair (-1,-1,-1)
                    // with (+1,+1,+1), then the three other sign patterns in the order of
                    // ANGLES_0.
                    if ((x > 0) && (x < (size[0] - 1)) && (y > 0) && (y < (size[1] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        temp = (data[z - 1][a - 1 - base] + data[z + 1][a + 1 + base] - ref) * coef[9];
                        if (temp > max) {
                            max = temp;
                            type = 9;
                        }
                        temp = (data[z + 1][a - 1 - base] + data[z - 1][a + 1 + base] - ref) * coef[10];
                        if (temp > max) {
                            max = temp;
                            type = 10;
                        }
                        temp = (data[z - 1][a - 1 + base] + data[z + 1][a + 1 - base] - ref) * coef[11];
                        if (temp > max) {
                            max = temp;
                            type = 11;
                        }
                        temp = (data[z + 1][a - 1 + base] + data[z - 1][a + 1 - base] - ref) * coef[12];
                        if (temp > max) {
                            max = temp;
                            type = 12;
                        }
                    } else {
                        temp = 0;
                    }

                    // Non-positive maxima become 0. For example, a voxel whose computed responses
                    // are all negative, such as -3 and -1, outputs 0.
                    if (max > 0) {
                        canny[z][a] = max;
                    } else {
                        canny[z][a] = 0;
                    }
                    // temp holds the last value computed: the fourth space diagonal for fully
                    // interior voxels and 0 from the preceding else branch otherwise. Every voxel
                    // on a border therefore gets ANGLES_0[type] + PI.
                    if (gra != null) {
                        if (temp > 0) {
                            gra[0][z][a] = ANGLES_0[type];
                        } else {
                            gra[0][z][a] = (ANGLES_0[type] + (float) Math.PI);
                        }
                        gra[1][z][a] = ANGLES_1[type];
                    }
                }
            }
        }
    }

    /**
     * Convenience form without angle output; it passes null for the orientation array.
     */
    public static void canny3DSheetPos(double[][] data, double[][] canny, int[] size, double[] pixelSize) {
        canny3DSheetPos(data, canny, null, size, pixelSize);
    }



	/**
	 * Largest weighted second difference over 13 directions per voxel, with its orientation.
	 */
	public static void canny3DSheetPos(double[][] imData,
			double[][] diff2nd,
			double[][][] diffOrient,
			int[] stack,
			double[] spacing) {
		// initialize
		double[] spacing2 = new double[3];
		// Squared spacings per axis; dirWeight below uses their reciprocals.
		spacing2[0] = spacing[0] * spacing[0];
		spacing2[1] = spacing[1] * spacing[1];
		spacing2[2] = spacing[2] * spacing[2];

		// 13 direction
		double[] dirWeight = new double[13];
		// Each direction is weighted by 1 over the summed squared voxel spacings of the axes it
		// steps along, so longer steps count for less.
		dirWeight[0] = 1 / spacing2[0];
		dirWeight[1] = 1 / spacing2[1];
		dirWeight[2] = 1 / spacing2[2];
		dirWeight[3] = 1 / (spacing2[0] + spacing2[1]);
		dirWeight[4] = dirWeight[3];
		dirWeight[5] = 1 / (spacing2[0] + spacing2[2]);
		dirWeight[6] = dirWeight[5];
		dirWeight[7] = 1 / (spacing2[1] + spacing2[2]);
		dirWeight[8] = dirWeight[7];
		// For spacing = {1, 1, 2}, weights are 1, 1, 0.25 on the axes, 0.5 on (x,y), 0.2 on (x,z)
		// and (y,z), and 1/6 on the four space diagonals.
		dirWeight[12] = dirWeight[11] = dirWeight[10] = dirWeight[9] = 1 / (spacing2[0] + spacing2[1] + spacing2[2]);

		// direc follows the class-wide direction numbering and indexes ANGLES_0 and ANGLES_1 at
		// the end.
		int direc = 0, pos;
		double max, max0, max1, max2, max3, cScl;
		for (int x = 0; x < stack[0]; x++) {
			for (int y = 0; y < stack[1]; y++) {
				for (int z = 0; z < stack[2]; z++) {
					pos = x + y * stack[0];
					// Every partial value is reset for each voxel, so a direction skipped at the
					// border counts as 0 rather than keeping the previous voxel's value.
					max = max0 = max1 = max2 = max3 = 0.0;
					direc = 0;
					// cScl is minus twice the centre value, so each response is the neighbour sum
					// plus cScl. For example, neighbours 5 and 7 around a centre of 4 give (12 -
					// 8) * weight.
					cScl = -2 * imData[z][pos];

					// x axis
					if (x > 0 && x < stack[0] - 1) {
						max0 = (imData[z][pos - 1] + imData[z][pos + 1] + cScl) * dirWeight[0];
					}
					max = max0;
					// y axis
					if (y > 0 && y < stack[1] - 1) {
						max1 = (imData[z][pos - stack[0]] + imData[z][pos + stack[0]] + cScl) * dirWeight[1];
					}
					if (max1 > max) {
						max = max1;
						direc = 1;
					}
					// z axis
					if (z > 0 && z < stack[2] - 1) {
						max2 = (imData[z - 1][pos] + imData[z + 1][pos] + cScl) * dirWeight[2];
					}
					if (max2 > max) {
						max = max2;
						direc = 2;
					}

					// (x,y)
					// 45,or 135
					if (x > 0 && x < stack[0] - 1 && y > 0 && y < stack[1] - 1) {
						max3 = (imData[z][pos - 1 - stack[0]] + imData[z][pos + 1 + stack[0]] + cScl) * dirWeight[3];
						if (max3 > max) {
							max = max3;
							direc = 3;
						}

						max3 = (imData[z][pos - 1 + stack[0]] + imData[z][pos + 1 - stack[0]] + cScl) * dirWeight[4];
						if (max3 > max) {
							max = max3;
							direc = 4;
						}
					}

					// (z,x)
					// 45,or 135
					if (x > 0 && x < stack[0] - 1 && z > 0 && z < stack[2] - 1) {
						max3 = (imData[z - 1][pos - 1] + imData[z + 1][pos + 1] + cScl) * dirWeight[5];
						if (max3 > max) {
							max = max3;
							direc = 5;
						}

						max3 = (imData[z + 1][pos - 1] + imData[z - 1][pos + 1] + cScl) * dirWeight[6];
						if (max3 > max) {
							max = max3;
							direc = 6;
						}
					}

					// (y,z)
					// 45,or 135
					if (y > 0 && y < stack[1] - 1 && z > 0 && z < stack[2] - 1) {
						max3 = (imData[z - 1][pos - stack[0]] + imData[z + 1][pos + stack[0]] + cScl) * dirWeight[7];
						if (max3 > max) {
							max = max3;
							direc = 7;
						}
						max3 = (imData[z + 1][pos - stack[0]] + imData[z - 1][pos + stack[0]] + cScl) * dirWeight[8];
						if (max3 > max) {
							max = max3;
							direc = 8;
						}
					}

					// (z,x,y)
					max3 = 0.0;
					// max3 is zeroed just before this block, so after it max3 holds direction 12's
					// response for fully interior voxels and 0 elsewhere. That value decides the
					// PI flip below.
					if (x > 0 && x < stack[0] - 1 && y > 0 && y < stack[1] - 1 && z > 0 && z < stack[2] - 1) {

						max3 = (imData[z - 1][pos - 1 - stack[0]] + imData[z + 1][pos + 1 + stack[0]] + cScl) * dirWeight[9];
						if (max3 > max) {
							max = max3;
							direc = 9;
						}
						max3 = (imData[z + 1][pos - 1 - stack[0]] + imData[z - 1][pos + 1 + stack[0]] + cScl) * dirWeight[10];
						if (max3 > max) {
							max = max3;
							direc = 10;
						}
						max3 = (imData[z - 1][pos - 1 + stack[0]] + imData[z + 1][pos + 1 - stack[0]] + cScl) * dirWeight[11];
						if (max3 > max) {
							max = max3;
							direc = 11;
						}
						max3 = (imData[z + 1][pos - 1 + stack[0]] + imData[z - 1][pos + 1 - stack[0]] + cScl) * dirWeight[12];
						if (max3 > max) {
							max = max3;
							direc = 12;
						}
					}

					// Only positive maxima are written; zero or negative maxima give 0.
					if (max > 0.) {
						diff2nd[z][pos] = max;
					} else {
						diff2nd[z][pos] = 0.;
					}

					// The first angle is ANGLES_0[direc], with PI added when max3 is not positive.
					if (diffOrient != null) {
						if (max3 > 0) {
							diffOrient[0][z][pos] = ANGLES_0[direc];
						} else {
							diffOrient[0][z][pos] = ANGLES_0[direc] + Math.PI;
						}
						// The second angle is shifted by PI/2, so ANGLES_1 values from -PI/4 to
						// PI/2 land between PI/4 and PI.
						diffOrient[1][z][pos] = ANGLES_1[direc] + Math.PI / 2;
					}
				}
			}
		}
	}

	/**
	 * Non-maximum suppression of the most negative second derivative over 13 directions.
	 */
	public static void canny3DSheetNegNMS(float[][] imData,
			float[][] diff2nd,
			float[][][] diffOrient,
			int[] stack,
			float[] spacing) {

		// Thirteen full-size direction volumes, one per direction, so this method needs about
		// thirteen times the input's memory. They are kept because the suppression test reads the
		// chosen direction's response at neighbouring voxels.
		float[][] tmpX = new float[stack[2]][stack[0] * stack[1]];
		float[][] tmpY = new float[stack[2]][stack[0] * stack[1]];
		float[][] tmpZ = new float[stack[2]][stack[0] * stack[1]];
		float[][] tmpXY = new float[stack[2]][stack[0] * stack[1]];
		float[][] tmpXZ = new float[stack[2]][stack[0] * stack[1]];

		float[][] tmpYZ = new float[stack[2]][stack[0] * stack[1]];
		float[][] tmpXYi = new float[stack[2]][stack[0] * stack[1]];
		float[][] tmpXZi = new float[stack[2]][stack[0] * stack[1]];
		float[][] tmpYZi = new float[stack[2]][stack[0] * stack[1]];

		float[][] tmp3D = new float[stack[2]][stack[0] * stack[1]];
		float[][] tmp3Di = new float[stack[2]][stack[0] * stack[1]];
		float[][] tmp3Dii = new float[stack[2]][stack[0] * stack[1]];
		float[][] tmp3Div = new float[stack[2]][stack[0] * stack[1]];

		// initialize all directions to background
		for (int z = 0; z < stack[2]; z++) {
			// Orientations start at -1, which marks voxels without a kept response; only voxels
			// that pass the test below overwrite it.
			Arrays.fill(diff2nd[z], 0.0f);
			Arrays.fill(diffOrient[0][z], -1.0f);
			Arrays.fill(diffOrient[1][z], -1.0f);
		}

		// diff2nd3D fills every direction volume and writes 0 where a direction's neighbours leave
		// the volume. Its parameter order is X, Y, Z, XY, XZ, YZ, the three inverse diagonals,
		// then the four space diagonals, which differs from the order passed to minValue below.
		diff2nd3D(imData,
				tmpX, tmpY, tmpZ, tmpXY, tmpXZ,
				tmpYZ, tmpXYi, tmpXZi, tmpYZi,
				tmp3D, tmp3Di, tmp3Dii, tmp3Div,
				stack,
				spacing);

		int direc = 0, pos;
		float min;
		// One-element holder through which minValue returns the index of the winning direction.
		int[] coord = new int[1];
		for (int x = 0; x < stack[0]; x++) {
			for (int y = 0; y < stack[1]; y++) {
				for (int z = 0; z < stack[2]; z++) {
					pos = x + y * stack[0];
					// The order passed here is X, Y, Z, XY, XYi, XZ, XZi, YZ, YZi, then the space
					// diagonals. Index 4 is therefore the inverse xy diagonal and index 5 the xz
					// diagonal, matching ANGLES_0 and the cases below.
					min = minValue(tmpX[z][pos], tmpY[z][pos], tmpZ[z][pos], tmpXY[z][pos], tmpXYi[z][pos],
							tmpXZ[z][pos], tmpXZi[z][pos], tmpYZ[z][pos], tmpYZi[z][pos],
							tmp3D[z][pos], tmp3Di[z][pos], tmp3Dii[z][pos], tmp3Div[z][pos], coord);

					// only negative second derivatives are kept
					if (min < 0.0) {
						direc = coord[0];
						switch (direc) {
						case 0:
							// The voxel is kept only when its response is not above the same
							// direction's response at both neighbours along x. The stored
							// magnitude is -min, so min -5 with neighbour values -3 and -4 stores
							// 5.
							if (x > 0 && x < stack[0] - 1
									&& min <= tmpX[z][x + 1 + y * stack[0]]
									&& min <= tmpX[z][x - 1 + y * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = 0.0f;
								diffOrient[1][z][pos] = 0.0f;
							}
							break;
						case 1:
							if (y > 0 && y < stack[1] - 1
									&& min <= tmpY[z][x + (y + 1) * stack[0]]
									&& min <= tmpY[z][x + (y - 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = (float) (Math.PI / 2);
								diffOrient[1][z][pos] = 0.0f;
							}
							break;
						case 2:
							if (z > 0 && z < stack[2] - 1
									&& min <= tmpZ[z + 1][x + y * stack[0]]
									&& min <= tmpZ[z - 1][x + y * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = 0.0f;
								diffOrient[1][z][pos] = (float) (Math.PI / 2);
							}
							break;
						// For direction 3 the neighbours compared are (x+1, y+1) and (x-1, y-1),
						// the same pair the response stencil used.
						case 3:
							if (x > 0 && x < stack[0] - 1
									&& y > 0 && y < stack[1] - 1
									&& min <= tmpXY[z][x + 1 + (y + 1) * stack[0]]
									&& min <= tmpXY[z][x - 1 + (y - 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = (float) (Math.PI / 4);
								diffOrient[1][z][pos] = 0.0f;
							}
							break;
						case 4:
							if (x > 0 && x < stack[0] - 1
									&& y > 0 && y < stack[1] - 1
									&& min <= tmpXYi[z][x + 1 + (y - 1) * stack[0]]
									&& min <= tmpXYi[z][x - 1 + (y + 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = (float) (3 * Math.PI / 4);
								diffOrient[1][z][pos] = 0.0f;
							}
							break;
						case 5:
							if (x > 0 && x < stack[0] - 1
									&& z > 0 && z < stack[2] - 1
									&& min <= tmpXZ[z + 1][x + 1 + y * stack[0]]
									&& min <= tmpXZ[z - 1][x - 1 + y * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = 0.0f;
								diffOrient[1][z][pos] = (float) (Math.PI / 4);
							}
							break;
						case 6:
							// The inverse xz diagonal compares (x+1, z-1) and (x-1, z+1), matching
							// the voxels the response stencil for that direction used.
							if (x > 0 && x < stack[0] - 1
									&& z > 0 && z < stack[2] - 1
									&& min <= tmpXZi[z - 1][x + 1 + y * stack[0]]
									&& min <= tmpXZi[z + 1][x - 1 + y * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = 0.0f;
								diffOrient[1][z][pos] = (float) (-Math.PI / 4);
							}
							break;

						case 7:
							if (y > 0 && y < stack[1] - 1
									&& z > 0 && z < stack[2] - 1
									&& min <= tmpYZ[z + 1][x + (y + 1) * stack[0]]
									&& min <= tmpYZ[z - 1][x + (y - 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = (float) (Math.PI / 2);
								diffOrient[1][z][pos] = (float) (Math.PI / 4);
							}
							break;
						case 8:
							if (y > 0 && y < stack[1] - 1
									&& z > 0 && z < stack[2] - 1
									&& min <= tmpYZi[z - 1][x + (y + 1) * stack[0]]
									&& min <= tmpYZi[z + 1][x + (y - 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = (float) (Math.PI / 2);
								diffOrient[1][z][pos] = (float) (-Math.PI / 4);
							}
							break;
						// The space diagonals need interior x, y and z before either neighbour can
						// be read. Each compares the two voxels one step along its own sign
						// pattern.
						case 9:
							if (x > 0 && x < stack[0] - 1 &&
									y > 0 && y < stack[1] - 1 &&
									z > 0 && z < stack[2] - 1 &&

									min <= tmp3D[z + 1][x + 1 + (y + 1) * stack[0]] &&
									min <= tmp3D[z - 1][x - 1 + (y - 1) * stack[0]]) {

								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = (float) (Math.PI / 4);
								diffOrient[1][z][pos] = (float) (Math.PI / 4);

							}
							break;
						case 10:
							if (x > 0 && x < stack[0] - 1 &&
									y > 0 && y < stack[1] - 1 &&
									z > 0 && z < stack[2] - 1 &&

									min <= tmp3Di[z - 1][x + 1 + (y + 1) * stack[0]] &&
									min <= tmp3Di[z + 1][x - 1 + (y - 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = (float) (Math.PI / 4);
								diffOrient[1][z][pos] = (float) (-Math.PI / 4);

							}
							break;

						case 11:
							if (x > 0 && x < stack[0] - 1 &&
									y > 0 && y < stack[1] - 1 &&
									z > 0 && z < stack[2] - 1 &&

									min <= tmp3Dii[z + 1][x + 1 + (y - 1) * stack[0]] &&
									min <= tmp3Dii[z - 1][x - 1 + (y + 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = (float) (3 * Math.PI / 4);
								diffOrient[1][z][pos] = (float) (Math.PI / 4);

							}
							break;

						case 12:
							if (x > 0 && x < stack[0] - 1 &&
									y > 0 && y < stack[1] - 1 &&
									z > 0 && z < stack[2] - 1 &&

									min <= tmp3Div[z - 1][x + 1 + (y - 1) * stack[0]] &&
									min <= tmp3Div[z + 1][x - 1 + (y + 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[0][z][pos] = (float) (3 * Math.PI / 4);
								diffOrient[1][z][pos] = (float) (-Math.PI / 4);

							}
							break;
						}
					}
				}
			}
		}
	}


	/**
	 * Returns the smallest of the 13 values and writes its position into out[0], so out needs at
	 * least one element. x0 and x1 are compared first, and on a tie x1 wins; later values must be
	 * strictly smaller to take over. For example, (-2, -2, -5, ...) returns -5 at index 2.
	 */
	public static float minValue(float x0, float x1, float x2, float x3, float x4, float x5, float x6, float x7, float x8, float x9, float x10, float x11, float x12, int [] out){
		float min=0;
		if(x0 < x1){
			out[0]=0;
			min=x0;}
		else{
			out[0]=1;
			min=x1;}
		if(x2 < min){
			out[0]=2;
			min=x2;}
		
		if(x3 < min){
			out[0]=3;
			min=x3;}

		if(x4 < min){
			out[0]=4;
			min=x4;}

		if(x5 < min){
			out[0]=5;
			min=x5;}

		if(x6 < min){
			out[0]=6;
			min=x6;}

		if(x7 < min){
			out[0]=7;
			min=x7;}

		if(x8 < min){
			out[0]=8;
			min=x8;}

		if(x9 < min){
			out[0]=9;
			min=x9;}

		if(x10 < min){
			out[0]=10;
			min=x10;}

		if(x11 < min){
			out[0]=11;
			min=x11;}

		if(x12 < min){
			out[0]=12;
			min=x12;}

		return min;
	}	

	/**
	 * Double twin of the float minValue, with the same tie rules.
	 */
	public static double minValue(double x0, double x1, double x2, double x3, double x4, double x5, double x6, double x7, double x8, double x9, double x10, double x11, double x12, int [] out){
		double min=0;
		if(x0 < x1){
			out[0]=0;
			min=x0;}
		else{
			out[0]=1;
			min=x1;}
		if(x2 < min){
			out[0]=2;
			min=x2;}
		
		if(x3 < min){
			out[0]=3;
			min=x3;}

		if(x4 < min){
			out[0]=4;
			min=x4;}

		if(x5 < min){
			out[0]=5;
			min=x5;}

		if(x6 < min){
			out[0]=6;
			min=x6;}

		if(x7 < min){
			out[0]=7;
			min=x7;}

		if(x8 < min){
			out[0]=8;
			min=x8;}

		if(x9 < min){
			out[0]=9;
			min=x9;}

		if(x10 < min){
			out[0]=10;
			min=x10;}

		if(x11 < min){
			out[0]=11;
			min=x11;}

		if(x12 < min){
			out[0]=12;
			min=x12;}

		return min;
	}	
	
	//3D PLANE CANNY - NEGATIVE
	public static void canny3DSheetNegNMS(double [][] i_bImg, double [][] out_n, double [][][] out_t, int [] dim, double [] spacing){
		// Double twin of the float canny3DSheetNegNMS, with the same direction order, neighbour
		// tests and -1 background orientation.
		double [][] tmpX         = new double [dim[2]][dim[0]*dim[1]];
	    double [][] tmpY         = new double [dim[2]][dim[0]*dim[1]];
	    double [][] tmpZ         = new double [dim[2]][dim[0]*dim[1]];

		double [][] tmpXY         = new double [dim[2]][dim[0]*dim[1]];
	    double [][] tmpXZ         = new double [dim[2]][dim[0]*dim[1]];
	    double [][] tmpYZ         = new double [dim[2]][dim[0]*dim[1]];
		
		double [][] tmpXYi         = new double [dim[2]][dim[0]*dim[1]];
	    double [][] tmpXZi         = new double [dim[2]][dim[0]*dim[1]];
	    double [][] tmpYZi         = new double [dim[2]][dim[0]*dim[1]];
	    
	    double [][] tmp3D        = new double [dim[2]][dim[0]*dim[1]];
	    double [][] tmp3Di       = new double [dim[2]][dim[0]*dim[1]];
	    double [][] tmp3Dii      = new double [dim[2]][dim[0]*dim[1]];
	    double [][] tmp3Div      = new double [dim[2]][dim[0]*dim[1]];
		
		// p returns minValue's winning index, sWidth holds the row stride and windowMin holds the
		// chosen minimum, each as a one-element array.
		int [] p  = new int [1];
		int i=0, j=0, k=0;
		int [] sWidth=new int[1];
		double [] windowMin = new double [1];
		int cmpn=0;

		//SET OUTPUTS TO 0
		for(k=0;k<dim[2];k++){
			Arrays.fill(out_n[k],0);
			Arrays.fill(out_t[0][k],-1);
			Arrays.fill(out_t[1][k],-1);
		}		

		//GET 2ND DERIVATIVES
		diff2nd3D(i_bImg, tmpX, tmpY, tmpZ, tmpXY, tmpXZ, tmpYZ, tmpXYi, tmpXZi, tmpYZi, tmp3D, tmp3Di, tmp3Dii, tmp3Div, dim, spacing);
		// sWidth is the row stride, so index i + j * sWidth addresses column i and row j in plane
		// k.
		sWidth[0] = dim[0];
		int index=0;

	    for(i=0;i<dim[0];i++){
	        for(j=0;j<dim[1];j++){
	            for(k=0;k<dim[2];k++){
	            	index=i+j*sWidth[0];
	                // The argument order puts the inverse xy diagonal at index 4, as in the float
	                // version, so the switch below and the stored angles agree with ANGLES_0.
	                windowMin[0] = minValue(
		            		tmpX[k][index], 
		            		tmpY[k][index], 
		            		tmpZ[k][index], 
		            		tmpXY[k][index], 
		            		tmpXYi[k][index], 
		            		tmpXZ[k][index], 
		            		tmpXZi[k][index], 
		            		tmpYZ[k][index],
		            		tmpYZi[k][index],
		            		tmp3D[k][index],
		            		tmp3Di[k][index],
		            		tmp3Dii[k][index],
		            		tmp3Div[k][index],
		            		p);

	                // Only a strictly negative minimum can produce output; voxels with no negative
	                // curvature keep 0 and orientation -1.
	                if (windowMin[0]<0){
	                	cmpn=0;
	                	//KEEP ONLY IF MINIMUM ALONG THE DIRECTION OF STRONGEST CURVATURE
	                    switch (p[0]){
	                    	// cmpn is 1 when the border test and both neighbour comparisons hold.
	                    	// In that case the magnitude and the two fixed angles for the
	                    	// direction are written; otherwise the initial values stay.
	                    	case 0: cmpn=(i>0 && i<(dim[0]-1) && windowMin[0]<=tmpX[k][i+1+j*sWidth[0]] && windowMin[0]<=tmpX[k][i-1+j*sWidth[0]])?1:0;
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[0][k][index]=0;
		            					out_t[1][k][index]=0;
		            				};break;
	                    	case 1: cmpn=(j>0 && j<(dim[1]-1) && windowMin[0]<=tmpY[k][i+(j+1)*sWidth[0]] && windowMin[0]<=tmpY[k][i+(j-1)*sWidth[0]])?1:0;
				   				if (cmpn==1){
				   					out_n[k][index]=-(windowMin[0]);
		            				out_t[0][k][index]=(float)(Math.PI/2.0);
		            				out_t[1][k][index]=0;
	                    		}; break;
	                    	case 2: cmpn=(k>0 && k<(dim[2]-1) && windowMin[0]<=tmpZ[k+1][i+j*sWidth[0]] && windowMin[0]<=tmpZ[k-1][i+j*sWidth[0]])?1:0;
				   				if (cmpn==1){
				   					out_n[k][index]=-(windowMin[0]);
		            				out_t[0][k][index]=0;
		            				out_t[1][k][index]=(float)(Math.PI/2.0);
	                    		}; break;
	                    	case 3: cmpn=(i>0 && i<(dim[0]-1) && j>0 && j<(dim[1]-1) && windowMin[0]<=tmpXY[k][i+1+(j+1)*sWidth[0]] && windowMin[0]<=tmpXY[k][i-1+(j-1)*sWidth[0]])?1:0; 
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[0][k][index]=(float)(Math.PI/4.0);
		            					out_t[1][k][index]=0;
		            					}; break;
	                    	case 4: cmpn=(i>0 && i<(dim[0]-1) && j>0 && j<(dim[1]-1) && windowMin[0]<=tmpXYi[k][i+1+(j-1)*sWidth[0]] && windowMin[0]<=tmpXYi[k][i-1+(j+1)*sWidth[0]])?1:0;
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[0][k][index]=(float)(3.0*Math.PI/4.0);
		            					out_t[1][k][index]=0;
		            					}; break;
	                    	case 5: cmpn=(i>0 && i<(dim[0]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmpXZ[k+1][i+1+j*sWidth[0]] && windowMin[0]<=tmpXZ[k-1][i-1+j*sWidth[0]])?1:0;
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[0][k][index]=0;
		            					out_t[1][k][index]=(float)(Math.PI/4.0);
	                    				}; break;
	                    	case 6: cmpn=(i>0 && i<(dim[0]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmpXZi[k-1][i+1+j*sWidth[0]] && windowMin[0]<=tmpXZi[k+1][i-1+j*sWidth[0]])?1:0;
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[0][k][index]=0;
		            					out_t[1][k][index]=-(float)(Math.PI/4.0);
		            					}; break;
	                    	case 7: cmpn=(j>0 && j<(dim[1]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmpYZ[k+1][i+(j+1)*sWidth[0]] && windowMin[0]<=tmpYZ[k-1][i+(j-1)*sWidth[0]])?1:0;
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[0][k][index]=(float)(Math.PI/2.0);
		            					out_t[1][k][index]=(float)(Math.PI/4.0);
		            					}; break;
	                    	case 8: cmpn=(j>0 && j<(dim[1]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmpYZi[k-1][i+(j+1)*sWidth[0]] && windowMin[0]<=tmpYZi[k+1][i+(j-1)*sWidth[0]])?1:0;
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[0][k][index]=(float)(Math.PI/2.0);
		            					out_t[1][k][index]=-(float)(Math.PI/4.0);
		            					}; break;	
	                    	case 9: cmpn=(i>0 && i<(dim[0]-1) && j>0 && j<(dim[1]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmp3D[k+1][i+1+(j+1)*sWidth[0]] && windowMin[0]<=tmp3D[k-1][i-1+(j-1)*sWidth[0]])?1:0; 
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[0][k][index]=(float)(Math.PI/4.0);
		            					out_t[1][k][index]=(float)(Math.PI/4.0);
		            					}; break;	
	                    	case 10: cmpn=(i>0 && i<(dim[0]-1) && j>0 && j<(dim[1]-1) && k>0 && k<(dim[2]-1)&& windowMin[0]<=tmp3Di[k-1][i+1+(j+1)*sWidth[0]] && windowMin[0]<=tmp3Di[k+1][i-1+(j-1)*sWidth[0]])?1:0;
		            				if (cmpn==1){
			            				out_n[k][index]=-(windowMin[0]);
		            					out_t[0][k][index]=(float)(Math.PI/4.0);
		            					out_t[1][k][index]=-(float)(Math.PI/4.0);
		            				}; break;	
	                    	case 11: cmpn=(i>0 && i<(dim[0]-1) && j>0 && j<(dim[1]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmp3Dii[k+1][i+1+(j-1)*sWidth[0]] && windowMin[0]<=tmp3Dii[k-1][i-1+(j+1)*sWidth[0]])?1:0;
				   				if (cmpn==1){
			            			out_n[k][index]=-(windowMin[0]);
			            			out_t[0][k][index]=(float)(3.0*Math.PI/4.0);
			            			out_t[1][k][index]=(float)(Math.PI/4.0);
			            			}; break;
	                    	case 12: cmpn=(i>0 && i<(dim[0]-1) && j>0 && j<(dim[1]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmp3Div[k-1][i+1+(j-1)*sWidth[0]] && windowMin[0]<=tmp3Div[k+1][i-1+(j+1)*sWidth[0]])?1:0; 
			            			if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[0][k][index]=(float)(3.0*Math.PI/4.0);
		            					out_t[1][k][index]=-(float)(Math.PI/4.0);
		            					}; break;
	                    	default: break;
	                    }
	                }
	            }
	        }
	  }

	// The output arrays were written in place; nothing is returned.
	return;
}

	/**
	 * Fills 13 output volumes with the weighted second difference of every voxel along each
	 * direction: the sum of the two opposite neighbours minus twice the centre, times that
	 * direction's reciprocal squared step length. Any direction whose neighbours leave the volume
	 * gets 0, so every output element is written.
	 */
	public static void diff2nd3D(float [][] i_d, float [][] d_xx, float [][] d_yy, float [][] d_zz, 
								float [][] d_xy, float [][] d_xz, float [][] d_yz,
								float [][] d_xyi, float [][] d_xzi, float [][] d_yzi, 
								float [][] d_3d, float [][] d_3di, float [][] d_3dii, float [][] d_3div,
								int [] dim, float [] pixdim){
			
			// d_xy i means inverse
			
			int x, y ,z, xc=0;
			// Squared pixel sizes. For example, pixdim {1, 1, 3} gives {1, 1, 9}, and the weights
			// become co[2] = 1/9, co[5] = co[7] = 1/10 and co[9] = 1/11.
			float [] px2 = new float[3];
			px2[0]=pixdim[0]*pixdim[0]; px2[1]=pixdim[1]*pixdim[1]; px2[2]=pixdim[2]*pixdim[2];
			float [] co = new float[13];

			co[0]=1.0f/px2[0];
			co[1]=1.0f/px2[1];
			co[2]=1.0f/px2[2];
			co[3]=1.0f/(px2[0]+px2[1]);
			co[4]=co[3];
			co[5]=1.0f/(px2[0]+px2[2]);
			co[6]=co[5];
			co[7]=1.0f/(px2[1]+px2[2]);
			co[8]=co[7];
		    co[9]=1.0f/(px2[0]+px2[1]+px2[2]);
		    co[10]=co[9];
		    co[11]=co[9];
		    co[12]=co[9];

			float f,fii,fiii;
		    int sWidth=dim[0];
				
			for (x = 0; x <dim[0]; x++) {
				for(y = 0; y < dim[1]; y++){
					for(z = 0; z < dim[2]; z++){
						
						// xc is the index of (x, y) within a plane; neighbours in y are one sWidth
						// away, and neighbours in z use the same xc in the adjacent plane.
						xc=x+y*sWidth;
						f=2.0f*i_d[z][xc];
						
						// Each axis term needs interior coordinates only along its own axis, so a
						// voxel on an x face still gets y and z values.
						if(x>0 && x<(dim[0]-1)){
							d_xx[z][xc]     = (i_d[z][xc-1]+i_d[z][xc+1]-f)*co[0];
						}else{d_xx[z][xc]     = 0;}
						
						if(y>0 && y<(dim[1]-1)){
							d_yy[z][xc]     = (i_d[z][xc-sWidth]+i_d[z][xc+sWidth]-f)*co[1];
						}else{d_yy[z][xc]     = 0;}
						
						if(z>0 && z<(dim[2]-1)){
							d_zz[z][xc]     = (i_d[z-1][xc]+i_d[z+1][xc]-f)*co[2];
						}else{d_zz[z][xc]    = 0;}
						
						// Each face diagonal pair needs interior coordinates on both of its axes.
						// fiii and fii hold the two opposite neighbours of the current diagonal.
						if(x>0 && x<(dim[0]-1) && y>0 && y<(dim[1]-1) ){
							// ///////////////// 1,1  ///////////              
							fiii=i_d[z][xc-1-sWidth];
							fii=i_d[z][xc+1+sWidth];
							d_xy[z][xc]=(fiii+fii-f)*co[3];
							// /////////////////////  1,-1 //////////////////
							fiii=i_d[z][xc-1+sWidth];
							fii=i_d[z][xc+1-sWidth];
							d_xyi[z][xc]=(fiii+fii-f)*co[4];
						}else{
							d_xy[z][xc]=0;d_xyi[z][xc]=0;
						}
						
						if(x>0 && x<(dim[0]-1) && z>0 && z<(dim[2]-1) ){
							// ///////////////// 1,1  ///////////              
							fiii=i_d[z-1][xc-1];
							fii=i_d[z+1][xc+1];
							d_xz[z][xc]=(fiii+fii-f)*co[5];
							// /////////////////////  1,-1 //////////////////
							fiii=i_d[z+1][xc-1];
							fii=i_d[z-1][xc+1];
							d_xzi[z][xc]=(fiii+fii-f)*co[6];
						}else{
							d_xz[z][xc]=0; d_xzi[z][xc]=0;}
						
						if(y>0 && y<(dim[1]-1) && z>0 && z<(dim[2]-1)){
							// ///////////////// 1,1  ///////////              
							fiii=i_d[z-1][xc-sWidth];
							fii=i_d[z+1][xc+sWidth];
							d_yz[z][xc]=(fiii+fii-f)*co[7];
							// /////////////////////  1,-1 //////////////////
							fiii=i_d[z+1][xc-sWidth];
							fii=i_d[z-1][xc+sWidth];
							d_yzi[z][xc]=(fiii+fii-f)*co[8];
						}else{
							d_yz[z][xc]=0; d_yzi[z][xc]=0;}
						

						// The four space diagonals pair (-1,-1,-1) with (+1,+1,+1), (-1,-1,+1)
						// with (+1,+1,-1), (-1,+1,-1) with (+1,-1,+1), and (-1,+1,+1) with
						// (+1,-1,-1). These are stored in d_3d, d_3di, d_3dii and d_3div.
						if(x>0 && x<(dim[0]-1) && y>0 && y<(dim[1]-1) && z>0 && z<(dim[2]-1)){
							// 3D
		          			// ///////////////// 1,1  ///////////              
		          			fiii=i_d[z-1][xc-1-sWidth];
		          			fii=i_d[z+1][xc+1+sWidth];
		          			d_3d[z][xc]=(fiii+fii-f)*co[9];
		          			// /////  3D Inverse ii ///////////////////////
		          			fiii=i_d[z+1][xc-1-sWidth];
		          			fii=i_d[z-1][xc+1+sWidth];
		          			d_3di[z][xc]=(fiii+fii-f)*co[10];
		          			// /////  3D Inverse iii ///////////////////////
		          			fiii=i_d[z-1][xc-1+sWidth];
		          			fii=i_d[z+1][xc+1-sWidth];
		          			d_3dii[z][xc]=(fiii+fii-f)*co[11];
		          			// /////  3D Inverse iv ///////////////////////
		          			fiii=i_d[z+1][xc-1+sWidth];
		          			fii=i_d[z-1][xc+1-sWidth];
		          			d_3div[z][xc]=(fiii+fii-f)*co[12];
						}else{
							d_3d[z][xc]=0; d_3di[z][xc]=0; d_3dii[z][xc]=0; d_3div[z][xc]=0;
						}
						
						
					
			        }
			      }
			    }

			  }	
	
	/**
	 * Double twin of the float diff2nd3D, with the same stencils, zero borders and output order.
	 */
	public static void diff2nd3D(double [][] i_d, double [][] d_xx, double [][] d_yy, double [][] d_zz, 
			double [][] d_xy, double [][] d_xz, double [][] d_yz,
			double [][] d_xyi, double [][] d_xzi, double [][] d_yzi, 
			double [][] d_3d, double [][] d_3di, double [][] d_3dii, double [][] d_3div, 
			int [] dim, double [] pixdim){
		
		// d_xy i means inverse

		int x, y ,z, xc=0;
		double [] px2 = new double[3];
		px2[0]=pixdim[0]*pixdim[0]; px2[1]=pixdim[1]*pixdim[1]; px2[2]=pixdim[2]*pixdim[2];
		double [] co = new double[13];
		
		// With unit pixel sizes these weights are 1 on the axes, 0.5 on the face diagonals and 1/3
		// on the space diagonals.
		co[0]=1.0/px2[0];
		co[1]=1.0/px2[1];
		co[2]=1.0/px2[2];
		co[3]=1.0/(px2[0]+px2[1]);
		co[4]=co[3];
		co[5]=1.0/(px2[0]+px2[2]);
		co[6]=co[5];
		co[7]=1.0/(px2[1]+px2[2]);
		co[8]=co[7];
		co[9]=1.0/(px2[0]+px2[1]+px2[2]);
	    co[10]=co[9];
	    co[11]=co[9];
	    co[12]=co[9];

		double f,fii,fiii;

	    int sWidth=dim[0];
			
		for (x = 0; x <dim[0]; x++) {
			for(y = 0; y < dim[1]; y++){
				for(z = 0; z < dim[2]; z++){
					
					xc=x+y*sWidth;
					f=2.0*i_d[z][xc];
					
					if(x>0 && x<(dim[0]-1)){
						d_xx[z][xc]     = (i_d[z][xc-1]+i_d[z][xc+1]-f)*co[0];
					}else{d_xx[z][xc]     = 0;}
					
					if(y>0 && y<(dim[1]-1)){
						d_yy[z][xc]     = (i_d[z][xc-sWidth]+i_d[z][xc+sWidth]-f)*co[1];
					}else{d_yy[z][xc]     = 0;}
					
					if(z>0 && z<(dim[2]-1)){
						d_zz[z][xc]     = (i_d[z-1][xc]+i_d[z+1][xc]-f)*co[2];
					}else{d_zz[z][xc]    = 0;}
					

					if(x>0 && x<(dim[0]-1) && y>0 && y<(dim[1]-1) ){
						// ///////////////// 1,1  ///////////
						fiii=i_d[z][xc-1-sWidth];
						fii=i_d[z][xc+1+sWidth];
						d_xy[z][xc]=(fiii+fii-f)*co[3];
						// /////////////////////  1,-1 //////////////////
						fiii=i_d[z][xc-1+sWidth];
						fii=i_d[z][xc+1-sWidth];
						d_xyi[z][xc]=(fiii+fii-f)*co[4];
					}else{
						d_xy[z][xc]=0;d_xyi[z][xc]=0;
					}
					
					if(x>0 && x<(dim[0]-1) && z>0 && z<(dim[2]-1) ){
						// ///////////////// 1,1  ///////////              
						fiii=i_d[z-1][xc-1];
						fii=i_d[z+1][xc+1];
						d_xz[z][xc]=(fiii+fii-f)*co[5];
						// /////////////////////  1,-1 //////////////////
						fiii=i_d[z+1][xc-1];
						fii=i_d[z-1][xc+1];
						d_xzi[z][xc]=(fiii+fii-f)*co[6];
					}else{
						d_xz[z][xc]=0; d_xzi[z][xc]=0;}
					
					if(y>0 && y<(dim[1]-1) && z>0 && z<(dim[2]-1)){
						// ///////////////// 1,1  ///////////              
						fiii=i_d[z-1][xc-sWidth];
						fii=i_d[z+1][xc+sWidth];
						d_yz[z][xc]=(fiii+fii-f)*co[7];
						// /////////////////////  1,-1 //////////////////
						fiii=i_d[z+1][xc-sWidth];
						fii=i_d[z-1][xc+sWidth];
						d_yzi[z][xc]=(fiii+fii-f)*co[8];
					}else{
						d_yz[z][xc]=0; d_yzi[z][xc]=0;}
					
					if(x>0 && x<(dim[0]-1) && y>0 && y<(dim[1]-1) && z>0 && z<(dim[2]-1)){
	          			// ///////////////// 1,1  ///////////              
	          			fiii=i_d[z-1][xc-1-sWidth];
	          			fii=i_d[z+1][xc+1+sWidth];
	          			d_3d[z][xc]=(fiii+fii-f)*co[9];
	          			// /////  3D Inverse ii ///////////////////////
	          			fiii=i_d[z+1][xc-1-sWidth];
	          			fii=i_d[z-1][xc+1+sWidth];
	          			d_3di[z][xc]=(fiii+fii-f)*co[10];
	          			// /////  3D Inverse iii ///////////////////////
	          			fiii=i_d[z-1][xc-1+sWidth];
	          			fii=i_d[z+1][xc+1-sWidth];
	          			d_3dii[z][xc]=(fiii+fii-f)*co[11];
	          			// /////  3D Inverse iv ///////////////////////
	          			fiii=i_d[z+1][xc-1+sWidth];
	          			fii=i_d[z-1][xc+1-sWidth];
	          			d_3div[z][xc]=(fiii+fii-f)*co[12];
					}else{
						d_3d[z][xc]=0; d_3di[z][xc]=0; d_3dii[z][xc]=0; d_3div[z][xc]=0;
					}
					
					
				
		        }
		      }
		    }

		  }		
	
	//WRAPPER WITHOUT ORIENTATION OUTPUT
	public static void canny3DSheetPosNMS(float [][] i_bImg, float [][] out_n, int [] dim, float [] fltDim){
		// Convenience form that passes null for the orientation array.
		canny3DSheetPosNMS( i_bImg, out_n, null, dim, fltDim);
	}	
		
	


	
	
    /*
     * Picks, per voxel, the direction (3 axes, 6 face diagonals, 4 space diagonals) with the largest
     * second difference and keeps it only if it is not exceeded by the second differences one step
     * further along that direction on either side.
     */
    public static void canny3DSheetPosNMS(float[][] data, float[][] output, float[][][] dirs, int dims[], float step[])
    {
		// Squared step lengths per axis. Their reciprocals and sums give the seven distinct
		// weights: step_xy serves both xy diagonals, and step_xyz serves all four space diagonals.
		float dzx = step[0]*step[0];
		float dzy = step[1]*step[1];
		float dzz = step[2]*step[2];

		float step_x  = 1/dzx;
		float step_y  = 1/dzy;
		float step_z  = 1/dzz;
		float step_xy = 1/(dzx+dzy);
		float step_xz = 1/(dzx+dzz);
		float step_yz = 1/(dzy+dzz);
		float step_xyz = 1/(dzx+dzy+dzz);

		// W is the row stride, so i - W and i + W are the neighbours in y within the same plane.
		int W = dims[0];
	    // Reads come only from data and writes go only to output, so the two must be different
	    // arrays or the result depends on the visit order.
	    for (int x=0; x<dims[0]; ++x)
	    for (int y=0; y<dims[1]; ++y) 
	    for (int z=0; z<dims[2]; ++z) 
	    {

	        float step_max = 0.0f;
	        int i = x +  y*W;
			// val is twice the centre value, subtracted from each neighbour sum below.
			float val = 2*data[z][i];
			  
	        int step_pos;
	        
	        step_pos = 0;
	        // At an x border step_max stays 0 with step_pos 0. A voxel whose other responses are
	        // all non-positive therefore ends with direction 0 and value 0.
	        if (0< x && x < dims[0]-1) {
	            step_max = step_x*(data[z][i-1]+data[z][i+1]-val);
	        } 
	        
	        float step_dim = 0.0f;
	        if (0< y && y < dims[1]-1) {
	            step_dim = step_y*(data[z][i-W]+data[z][i+W]-val);
	        }
	        // A y border leaves step_dim at 0, and it is still compared. A negative x response is
	        // therefore replaced by 0 with step_pos 1.
	        if (step_dim>step_max) {
	            step_max = step_dim;
	            step_pos = 1;
	        }
	        
	        step_dim = 0.0f;
	        if (0< z && z < dims[2]-1) {
	        	step_dim = step_z*(data[z-1][i]+data[z+1][i]-val);
	        }
	        if (step_dim>step_max) {
	            step_max = step_dim;
	            step_pos = 2;
	        }

	        step_dim = 0.0f;
	        // The first xy diagonal is compared inside the block, and the second after it. Outside
	        // the block step_dim is 0, so a negative running maximum can still be replaced by 0
	        // with direction 4.
	        if (0<x&&x<dims[0]-1 && 0<y&&y<dims[1]-1) {
	            step_dim = step_xy*(data[z][i-1-W]+data[z][i+1+W]-val);
	            if (step_dim>step_max) {
	                step_max = step_dim;
	                step_pos = 3;
	            }
	            step_dim = step_xy*(data[z][i-1+W]+data[z][i+1-W]-val);
	        }
	        if (step_dim>step_max) {
	            step_max = step_dim;
	            step_pos = 4;
	        }
	        
	        step_dim = 0.0f;
	        if (0<x&&x<dims[0]-1 && 0<z&&z<dims[2]-1) {
	            step_dim = step_xz*(data[z-1][i-1]+data[z+1][i+1]-val);
	            if (step_dim>step_max) {
	                step_max = step_dim;
	                step_pos = 5;
	            }
	       
	            step_dim = step_xz*(data[z+1][i-1]+data[z-1][i+1]-val);
	        }
	        if (step_dim>step_max) {
	            step_max = step_dim;
	            step_pos = 6;
	        }
	        
	        step_dim = 0.0f;
	        if (0<y&&y<dims[1]-1 && 0<z&&z<dims[2]-1) {
	            step_dim = step_yz*(data[z-1][i-W]+data[z+1][i+W]-val);
	            if (step_dim>step_max) {
	                step_max = step_dim;
	                step_pos = 7;
	            }
	            step_dim = step_yz*(data[z+1][i-W]+data[z-1][i+W]-val);
	        } 
	        if (step_dim>step_max) {
	            step_max = step_dim;
	            step_pos = 8;
	        }
	        
	        // After this block step_dim holds the fourth space diagonal for fully interior voxels
	        // and 0 otherwise; the angle flip at the end reads it.
	        step_dim = 0.0f;
	        if (0<x&&x<dims[0]-1 && 0<y&&y<dims[1]-1 && 0<z&&z<dims[2]-1) {
	            step_dim = step_xyz*(data[z-1][i-1-W]+data[z+1][i+1+W]-val);
	            if (step_dim>step_max) {
	                step_max = step_dim;
	                step_pos = 9;
	            }
	       
	            step_dim = step_xyz*(data[z+1][i-1-W]+data[z-1][i+1+W]-val);
	            if (step_dim>step_max) {
	                step_max = step_dim;
	                step_pos = 10;
	            }
	       
	            step_dim = step_xyz*(data[z-1][i-1+W]+data[z+1][i+1-W]-val);
	            if (step_dim>step_max) {
	                step_max = step_dim;
	                step_pos = 11;
	            }
	       
	            step_dim = step_xyz*(data[z+1][i-1+W]+data[z-1][i+1-W]-val);
	        }
	        if (step_dim>step_max) {
	            step_max = step_dim;
	            step_pos = 12;
	        }
	        
	        // step_left and step_right are the same direction's second differences centred one
	        // voxel further along on each side. They need a two-voxel margin and stay 0 otherwise,
	        // so a voxel one step from the border is compared against 0 on both sides.
	        float step_left = 0.0f, step_right = 0.0f;
	        switch(step_pos)
	        {
	        case 0:
	            // For direction 0, step_left is centred on x+1 and step_right on x-1, each using
	            // the centre voxel as its far neighbour.
	            if (1< x && x < dims[0]-2) {
	                step_left  = step_x*(data[z][i+2]+data[z][i]-2*data[z][i+1]);
	                step_right = step_x*(data[z][i-2]+data[z][i]-2*data[z][i-1]);
	            } 
	            break;
 
	        case 1:
	            if (1< y && y < dims[1]-2) {
	                step_left  = step_y*(data[z][i+2*W]+data[z][i]-2*data[z][i+W]);
	                step_right = step_y*(data[z][i-2*W]+data[z][i]-2*data[z][i-W]);
	            } 
	            break;
	           
	        case 2:	 	        
	            if (1< z && z < dims[2]-2) {
	                step_left  = step_z*(data[z+2][i]+data[z][i]-2*data[z+1][i]);
	                step_right = step_z*(data[z-2][i]+data[z][i]-2*data[z-1][i]);
	            } 
	            break;
	   
	        case 3:
	            if (1< x && x < dims[0]-2 && 1< y && y < dims[1]-2) {
	                step_left  = step_xy*(data[z][i+2+2*W]+data[z][i]-2*data[z][i+1+W]);
	                step_right = step_xy*(data[z][i-2-2*W]+data[z][i]-2*data[z][i-1-W]);
	            } 
	            break;
	   
	        case 4:
	            if (1< x && x < dims[0]-2 && 1< y && y < dims[1]-2) {
	                step_left  = step_xy*(data[z][i+2-2*W]+data[z][i]-2*data[z][i+1-W]);
	                step_right = step_xy*(data[z][i-2+2*W]+data[z][i]-2*data[z][i-1+W]);
	            } 
	            break;
	   

	        case 5:
	            if (1< x && x < dims[0]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_xz*(data[z+2][i+2]+data[z][i]-2*data[z+1][i+1]);
	                step_right = step_xz*(data[z-2][i-2]+data[z][i]-2*data[z-1][i-1]);
	            } 
	            break;
	   
	        case 6:
	            if (1< x && x < dims[0]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_xz*(data[z-2][i+2]+data[z][i]-2*data[z-1][i+1]);
	                step_right = step_xz*(data[z+2][i-2]+data[z][i]-2*data[z+1][i-1]);
	            }	        
	            break;

	        case 7:
	            if (1< y && y < dims[1]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_yz*(data[z+2][i+2*W]+data[z][i]-2*data[z+1][i+W]);
	                step_right = step_yz*(data[z-2][i-2*W]+data[z][i]-2*data[z-1][i-W]);
	            } 
	            break;
	   

	        case 8:
	            if (1< y && y < dims[1]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_yz*(data[z-2][i+2*W]+data[z][i]-2*data[z-1][i+W]);
	                step_right = step_yz*(data[z+2][i-2*W]+data[z][i]-2*data[z+1][i-W]);
	            }
	            break;
   

	        case 9:
	            if (1< x && x < dims[0]-2 && 1< y && y < dims[1]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_xyz*(data[z+2][i+2+2*W]+data[z][i]-2*data[z+1][i+1+W]);
	                step_right = step_xyz*(data[z-2][i-2-2*W]+data[z][i]-2*data[z-1][i-1-W]);
	            } 
	            break;
	  
	        case 10:
	            if (1< x && x < dims[0]-2 && 1< y && y < dims[1]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_xyz*(data[z-2][i+2+2*W]+data[z][i]-2*data[z-1][i+1+W]);
	                step_right = step_xyz*(data[z+2][i-2-2*W]+data[z][i]-2*data[z+1][i-1-W]);
	            }	        
	            break;
	        
	        case 11:
	            if (1< x && x < dims[0]-2 && 1< y && y < dims[1]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_xyz*(data[z+2][i+2-2*W]+data[z][i]-2*data[z+1][i+1-W]);
	                step_right = step_xyz*(data[z-2][i-2+2*W]+data[z][i]-2*data[z-1][i-1+W]);
	            } 
	            break;

	        case 12:	  
	            if (1< x && x < dims[0]-2 && 1< y && y < dims[1]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_xyz*(data[z-2][i+2-2*W]+data[z][i]-2*data[z-1][i+1-W]);
	                step_right = step_xyz*(data[z+2][i-2+2*W]+data[z][i]-2*data[z+1][i-1+W]);
	            }
	            break; 
	        }
	        
		      // The voxel survives when neither flank exceeds step_max, and ties keep it: step_max
		      // 4 with flanks 3 and 4 stores 4. There is no clipping at zero, so a negative
		      // step_max survives when both flanks are lower still.
		      if ((step_max < step_left) || (step_max < step_right)) {
		    	  output[z][i] = 0.0f;
		        }
		      else {
		    	  output[z][i] = step_max;
		      }
	        
	        if (null!=dirs) {
	            // step_dim still holds the last space-diagonal response here
	            if (step_dim>0.0) {
	             	dirs[0][z][i]  = ANGLES_0[step_pos];
	            }
	            else {
		            dirs[0][z][i]  = ANGLES_0[step_pos] + (float) Math.PI;
	            }
	            dirs[1][z][i]  = ANGLES_1[step_pos];
	        }
	    }
    }
    
    
    
    /**
     * 3D NMS canny edge sheet only pos.
     * @param input input volume.
     * @param output output nms volume.
     * @param dims dimensions.
     * @param step step.
     */
    public static void canny3DSheetPosNMS(double[][] input, double[][] output, int[] dims, double[] step)
    {
    	// Convenience form that passes null for the orientation array.
    	canny3DSheetPosNMS(input, output, null, dims, step);
    }
    

/*
 3D Canny, sheet detection on a stack of 2D slices.
 */

   /**
    Non maximum suppression for positive edge detector
    @param src input
    @param dst output
    @param angles output angles of the normal line, may be null
    @param dims image size (width, height, depth) of input
    @param spacing spatial resolution of input
    */
   public static void canny3DSheetPosNMS(double[][] src, double[][] dst, double[][][] angles, int[] dims, double[] spacing) {

      // Squared spacings per axis, which the weights below turn into reciprocals.
      double[] dims2ds = new double[3];
      dims2ds[0] = spacing[0] * spacing[0];
      dims2ds[1] = spacing[1] * spacing[1];
      dims2ds[2] = spacing[2] * spacing[2];

      // xNum of direction combinations, 2D 4, 3D 13.
      double[] c = new double[13];
      // c holds 13 weights in direction order; paired directions share a value, so c[4] = c[3],
      // c[6] = c[5] and c[8] = c[7], and c[10] to c[12] equal c[9].
      c[0] = 1.0 / dims2ds[0];
      c[1] = 1.0 / dims2ds[1];
      c[2] = 1.0 / dims2ds[2];

      c[3] = 1.0 / (dims2ds[0] + dims2ds[1]);
      c[4] = c[3];
      c[5] = 1.0 / (dims2ds[0] + dims2ds[2]);
      c[6] = c[5];
      c[7] = 1.0 / (dims2ds[1] + dims2ds[2]);
      c[8] = c[7];

      c[9] = 1.0 / (dims2ds[0] + dims2ds[1] + dims2ds[2]);
      c[10] = c[11] = c[12] = c[9];

      // w is the row stride; i indexes (x, y) within plane z.
      int w = dims[0];

      for (int x = 0; x < dims[0]; x++) {
         for (int y = 0; y < dims[1]; y++) {
            for (int z = 0; z < dims[2]; z++) {

               int i = x + y * w;
               // o is twice the centre value; each response is the neighbour sum minus o, times
               // the weight.
               double o = 2 * src[z][i];

               double max = 0.0;
               int indMax = 0;
               double cxx = 0.0;
               // cxx is 0 at an x border and still becomes the starting maximum, so later
               // directions must be strictly larger to win.
               if (x > 0 && x < dims[0] - 1) {
                  cxx = (src[z][i - 1] + src[z][i + 1] - o) * c[0];
               }
               max = cxx;
               indMax = 0;

               double cyy = 0.0;
               if (y > 0 && y < dims[1] - 1) {
                  cyy = (src[z][i - w] + src[z][i + w] - o) * c[1];
               }

               if (cyy > max) {
                  max = cyy;
                  indMax = 1;
               }

               double czz = 0.0;
               if (z > 0 && z < dims[2] - 1) {
                  czz = (src[z - 1][i] + src[z + 1][i] - o) * c[2];
               }

               if (czz > max) {
                  max = czz;
                  indMax = 2;
               }

               double cxy = 0.0;
               if (x > 0 && x < dims[0] - 1 && y > 0 && y < dims[1] - 1) {
                  cxy = (src[z][i - 1 - w] + src[z][i + 1 + w] - o) * c[3];
                  if (cxy > max) {
                     max = cxy;
                     indMax = 3;
                  }
                  cxy = (src[z][i - 1 + w] + src[z][i + 1 - w] - o) * c[4];
               }
               // The second xy diagonal is compared after the block; at an x or y border cxy stays
               // 0 and can still replace a negative running maximum, with index 4.
               if (cxy > max) {
                  max = cxy;
                  indMax = 4;
               }

               double cxz = 0.0;
               if (x > 0 && x < dims[0] - 1 && z > 0 && z < dims[2] - 1) {
                  cxz = (src[z - 1][i - 1] + src[z + 1][i + 1] - o) * c[5];
                  if (cxz > max) {
                     max = cxz;
                     indMax = 5;
                  }
                  cxz = (src[z + 1][i - 1] + src[z - 1][i + 1] - o) * c[6];
               }
               if (cxz > max) {
                  max = cxz;
                  indMax = 6;
               }

               double cyz = 0.0;
               if (y > 0 && y < dims[1] - 1 && z > 0 && z < dims[2] - 1) {
                  cyz = (src[z - 1][i - w] + src[z + 1][i + w] - o) * c[7];
                  if (cyz > max) {
                     max = cyz;
                     indMax = 7;
                  }
                  cyz = (src[z + 1][i - w] + src[z - 1][i + w] - o) * c[8];
               }

               if (cyz > max) {
                  max = cyz;
                  indMax = 8;
               }

               double cxyz = 0.0;
               // Fully interior voxels compare all four space diagonals. Afterwards cxyz holds
               // direction 12's response, and it is 0 elsewhere.
               if (x > 0 && x < dims[0] - 1 && y > 0 && y < dims[1] - 1 && z > 0 && z < dims[2] - 1) {
                  cxyz = (src[z - 1][i - 1 - w] + src[z + 1][i + 1 + w] - o) * c[9];
                  if (cxyz > max) {
                     max = cxyz;
                     indMax = 9;
                  }
                  cxyz = (src[z + 1][i - 1 - w] + src[z - 1][i + 1 + w] - o) * c[10];
                  if (cxyz > max) {
                     max = cxyz;
                     indMax = 10;
                  }
                  cxyz = (src[z - 1][i - 1 + w] + src[z + 1][i + 1 - w] - o) * c[11];
                  if (cxyz > max) {
                     max = cxyz;
                     indMax = 11;
                  }
                  cxyz = (src[z + 1][i - 1 + w] + src[z - 1][i + 1 - w] - o) * c[12];
               }
               if (cxyz > max) {
                  max = cxyz;
                  indMax = 12;
               }

               // check if max point is really a maximum, the neighbors' sum shoud be less
               double limPl = 0.0, limMi = 0.0;
               switch (indMax) {
                  case 0:
                     if (x > 1 && x < dims[0] - 2) {
                        limPl = (src[z][i + 2] + src[z][i] - 2 * src[z][i + 1]) * c[0];
                        limMi = (src[z][i - 2] + src[z][i] - 2 * src[z][i - 1]) * c[0];
                     }
                     break;
                  case 1:
                     if (y > 1 && y < dims[1] - 2) {
                        limPl = (src[z][i + 2 * w] + src[z][i] - 2 * src[z][i + w]) * c[1];
                        limMi = (src[z][i - 2 * w] + src[z][i] - 2 * src[z][i - w]) * c[1];
                     }
                     break;
                  case 2:
                     if (z > 1 && z < dims[2] - 2) {
                        limPl = (src[z + 2][i] + src[z][i] - 2 * src[z + 1][i]) * c[2];
                        limMi = (src[z - 2][i] + src[z][i] - 2 * src[z - 1][i]) * c[2];
                     }
                     break;
                  case 3:
                     if (x > 1 && x < dims[0] - 2 && y > 1 && y < dims[1] - 2) {
                        limPl = (src[z][i + 2 + 2 * w] + src[z][i] - 2 * src[z][i + 1 + w]) * c[3];
                        limMi = (src[z][i - 2 - 2 * w] + src[z][i] - 2 * src[z][i - 1 - w]) * c[3];
                     }
                     break;
                  case 4:
                     if (x > 1 && x < dims[0] - 2 && y > 1 && y < dims[1] - 2) {
                        limPl = (src[z][i + 2 - 2 * w] + src[z][i] - 2 * src[z][i + 1 - w]) * c[4];
                        limMi = (src[z][i - 2 + 2 * w] + src[z][i] - 2 * src[z][i - 1 + w]) * c[4];
                     }
                     break;
                  case 5:
                     if (x > 1 && x < dims[0] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z + 2][i + 2] + src[z][i] - 2 * src[z + 1][i + 1]) * c[5];
                        limMi = (src[z - 2][i - 2] + src[z][i] - 2 * src[z - 1][i - 1]) * c[5];
                     }
                     break;
                  case 6:
                     if (x > 1 && x < dims[0] - 2 && z > 1 && z < dims[2] - 2) {
                        // Direction 6 uses c[5] for its flanks; c[5] equals c[6], so the weight is
                        // the same as in its response.
                        limPl = (src[z - 2][i + 2] + src[z][i] - 2 * src[z - 1][i + 1]) * c[5];
                        limMi = (src[z + 2][i - 2] + src[z][i] - 2 * src[z + 1][i - 1]) * c[5];
                     }
                     break;
                  case 7:
                     if (y > 1 && y < dims[1] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z + 2][i + 2 * w] + src[z][i] - 2 * src[z + 1][i + w]) * c[7];
                        limMi = (src[z - 2][i - 2 * w] + src[z][i] - 2 * src[z - 1][i - w]) * c[7];
                     }
                     break;
                  case 8:
                     if (y > 1 && y < dims[1] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z - 2][i + 2 * w] + src[z][i] - 2 * src[z - 1][i + w]) * c[8];
                        limMi = (src[z + 2][i - 2 * w] + src[z][i] - 2 * src[z + 1][i - w]) * c[8];
                     }
                     break;
                  case 9:
                     if (x > 1 && x < dims[0] - 2 && y > 1 && y < dims[1] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z + 2][i + 2 + 2 * w] + src[z][i] - 2 * src[z + 1][i + 1 + w]) * c[9];
                        limMi = (src[z - 2][i - 2 - 2 * w] + src[z][i] - 2 * src[z - 1][i - 1 - w]) * c[9];
                     }
                     break;
                  case 10:
                     if (x > 1 && x < dims[0] - 2 && y > 1 && y < dims[1] - 2 && z > 1 && z < dims[2] - 2) {
                        // Directions 10 to 12 weight their flanks with c[9], which equals c[10],
                        // c[11] and c[12].
                        limPl = (src[z - 2][i + 2 + 2 * w] + src[z][i] - 2 * src[z - 1][i + 1 + w]) * c[9];
                        limMi = (src[z + 2][i - 2 - 2 * w] + src[z][i] - 2 * src[z + 1][i - 1 - w]) * c[9];
                     }
                     break;
                  case 11:
                     if (x > 1 && x < dims[0] - 2 && y > 1 && y < dims[1] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z + 2][i + 2 - 2 * w] + src[z][i] - 2 * src[z + 1][i + 1 - w]) * c[9];
                        limMi = (src[z - 2][i - 2 + 2 * w] + src[z][i] - 2 * src[z - 1][i - 1 + w]) * c[9];
                     }
                     break;
                  case 12:
                     if (x > 1 && x < dims[0] - 2 && y > 1 && y < dims[1] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z - 2][i + 2 - 2 * w] + src[z][i] - 2 * src[z - 1][i + 1 - w]) * c[9];
                        limMi = (src[z + 2][i - 2 + 2 * w] + src[z][i] - 2 * src[z + 1][i - 1 + w]) * c[9];
                     }
                     break;
               }

               // Ties keep the voxel: max 4 with flanks 4 and 2 stores 4. As in the float version,
               // negative maxima are not clipped.
               if (max < limPl || max < limMi) {
                  dst[z][i] = 0.0;
               }
               else {
                  // keep positive
                  dst[z][i] = max;
               }
               // cxyz holds direction 12's response for fully interior voxels and 0 elsewhere, and
               // it decides the PI flip of the first angle.
               if (angles != null) {

                  // normal line
                  if (cxyz > 0) {
                     angles[0][z][i] = ANGLES_0[indMax];
                  }
                  else {
                     angles[0][z][i] = ANGLES_0[indMax] + Math.PI;
                  }
                  // In this double version the second angle is stored with PI/2 added.
                  angles[1][z][i] = ANGLES_1[indMax] + Math.PI / 2;
               }

            }
         }
      }

   }

   /**
    Negative sheet detector: the negated most negative second difference of each voxel, without
    non-maximum suppression
    @param src input
    @param dst output
    @param dims image size (width, height, depth) of input
    @param spacing spatial resolution of input
    */
   public static void canny3DSheetNeg(float[][] src, float[][] dst, int[] dims, float[] spacing) {

      // Convenience form that passes null for the angle array.
      canny3DSheetNeg(src, dst, null, dims, spacing);
   }

   /**
    Negative sheet detector: the negated most negative second difference of each voxel, without
    non-maximum suppression
    @param src input
    @param dst output
    @param angles output angles of the normal line, may be null
    @param dims image size (width, height, depth) of input
    @param spacing spatial resolution of input
    */
   public static void canny3DSheetNeg(float[][] src, float[][] dst, float[][][] angles, int[] dims, float[] spacing) {

      // Squared spacings per axis; c below holds their reciprocal weights per direction.
      float[] s2d = new float[3];
      s2d[0] = spacing[0] * spacing[0];
      s2d[1] = spacing[1] * spacing[1];
      s2d[2] = spacing[2] * spacing[2];

      // xNum of direction combinations, 2D 4, 3D 13.
      float[] c = new float[13];
      c[0] = 1.0f / s2d[0];
      c[1] = 1.0f / s2d[1];
      c[2] = 1.0f / s2d[2];

      c[3] = 1.0f / (s2d[0] + s2d[1]);
      c[4] = c[3];
      c[5] = 1.0f / (s2d[0] + s2d[2]);
      c[6] = c[5];
      c[7] = 1.0f / (s2d[1] + s2d[2]);
      c[8] = c[7];

      c[9] = 1.0f / (s2d[0] + s2d[1] + s2d[2]);
      c[10] = c[11] = c[12] = c[9];

      int w = dims[0];

      for (int x = 0; x < dims[0]; x++) {
         for (int y = 0; y < dims[1]; y++) {
            for (int z = 0; z < dims[2]; z++) {

               int i = x + y * w;
               float o = 2 * src[z][i];

               float max = 0.0f;
               int indMax = 0;
               // cxx seeds the running value even when positive; every later comparison uses <, so
               // max ends as the most negative response, or as 0 if none is lower.
               float cxx = 0.0f;
               if (x > 0 && x < dims[0] - 1) {
                  cxx = (src[z][i - 1] + src[z][i + 1] - o) * c[0];
               }
               max = cxx;
               indMax = 0;

               float cyy = 0.0f;
               if (y > 0 && y < dims[1] - 1) {
                  cyy = (src[z][i - w] + src[z][i + w] - o) * c[1];
               }

               // A y border leaves cyy at 0, and it is still compared, so 0 can replace a positive
               // x response here.
               if (cyy < max) {
                  max = cyy;
                  indMax = 1;
               }

               float czz = 0.0f;
               if (z > 0 && z < dims[2] - 1) {
                  czz = (src[z - 1][i] + src[z + 1][i] - o) * c[2];
               }

               if (czz < max) {
                  max = czz;
                  indMax = 2;
               }

               float cxy = 0.0f;
               if (x > 0 && x < dims[0] - 1 && y > 0 && y < dims[1] - 1) {
                  cxy = (src[z][i - 1 - w] + src[z][i + 1 + w] - o) * c[3];
                  if (cxy < max) {
                     max = cxy;
                     indMax = 3;
                  }
                  // The second xy diagonal is compared outside the block, where cxy is 0 at a
                  // border, as in the positive detector.
                  cxy = (src[z][i - 1 + w] + src[z][i + 1 - w] - o) * c[4];
               }
               if (cxy < max) {
                  max = cxy;
                  indMax = 4;
               }

               float cxz = 0.0f;
               if (x > 0 && x < dims[0] - 1 && z > 0 && z < dims[2] - 1) {
                  cxz = (src[z - 1][i - 1] + src[z + 1][i + 1] - o) * c[5];
                  if (cxz < max) {
                     max = cxz;
                     indMax = 5;
                  }
                  cxz = (src[z + 1][i - 1] + src[z - 1][i + 1] - o) * c[6];
               }
               if (cxz < max) {
                  max = cxz;
                  indMax = 6;
               }

               float cyz = 0.0f;
               if (y > 0 && y < dims[1] - 1 && z > 0 && z < dims[2] - 1) {
                  cyz = (src[z - 1][i - w] + src[z + 1][i + w] - o) * c[7];
                  if (cyz < max) {
                     max = cyz;
                     indMax = 7;
                  }
                  cyz = (src[z + 1][i - w] + src[z - 1][i + w] - o) * c[8];
               }

               if (cyz < max) {
                  max = cyz;
                  indMax = 8;
               }

               float cxyz = 0.0f;
               if (x > 0 && x < dims[0] - 1 && y > 0 && y < dims[1] - 1 && z > 0 && z < dims[2] - 1) {
                  cxyz = (src[z - 1][i - 1 - w] + src[z + 1][i + 1 + w] - o) * c[9];
                  if (cxyz < max) {
                     max = cxyz;
                     indMax = 9;
                  }
                  cxyz = (src[z + 1][i - 1 - w] + src[z - 1][i + 1 + w] - o) * c[10];
                  if (cxyz < max) {
                     max = cxyz;
                     indMax = 10;
                  }
                  cxyz = (src[z - 1][i - 1 + w] + src[z + 1][i + 1 - w] - o) * c[11];
                  if (cxyz < max) {
                     max = cxyz;
                     indMax = 11;
                  }
                  cxyz = (src[z + 1][i - 1 + w] + src[z - 1][i + 1 - w] - o) * c[12];
               }
               if (cxyz < max) {
                  max = cxyz;
                  indMax = 12;
               }

               // A positive result becomes 0 and anything else is negated. For example, a winner
               // of -6 stores 6, and a voxel whose responses are all positive stores 0.
               if (max > 0) {
                  dst[z][i] = 0.0f;
               }
               else {
                  // neg the maximum
                  dst[z][i] = -max;
               }
               // The flip test uses cxyz, which holds direction 12's response for fully interior
               // voxels and 0 elsewhere. The second angle is stored without any shift.
               if (angles != null) {

                  // normal line
                  if (cxyz > 0) {
                     angles[0][z][i] = ANGLES_0[indMax];
                  }
                  else {
                     angles[0][z][i] = ANGLES_0[indMax] + (float)Math.PI;
                  }
                  angles[1][z][i] = ANGLES_1[indMax];
               }

            }
         }
      }

   }

   /**
    Negative sheet detector: the negated most negative second difference of each voxel, without
    non-maximum suppression
    @param src input
    @param dst output
    @param dims image size (width, height, depth) of input
    @param spacing spatial resolution of input
    */
   public static void canny3DSheetNeg(double[][] src, double[][] dst, int[] dims, double[] spacing) {

      // Convenience form that passes null for the orientation array.
      canny3DSheetNeg(src, dst, null, dims, spacing);
   }




	
	

	/**
	 * Computes the sheet-ness magnitude of each voxel as the most negative second
	 * difference over the 13 neighbour directions, without non-maximal suppression.
	 */
	public static void canny3DSheetNeg(double[][] input, double[][] mags, double[][][] orient, int[] dims, double[] el) {
		// Squared voxel sizes per axis. With el = {1, 1, 2} they are {1, 1, 4}, so a[2] = 0.25,
		// a[5] = a[7] = 0.2 and a[9] = 1/6.
		double[] elSq = new double[3];
		elSq[0] = el[0]*el[0];
		elSq[1] = el[1]*el[1];
		elSq[2] = el[2]*el[2];
		// a holds the 13 direction weights in class-wide order; the pairs and the four space
		// diagonals share values.
		double[] a = new double[13];
		a[0] = 1.0/elSq[0];
		a[1] = 1.0/elSq[1];
		a[2] = 1.0/elSq[2];
		a[3] = (1.0/(elSq[0]+elSq[1]));
		a[4] = a[3];
		a[5] = (1.0/(elSq[0]+elSq[2]));
		a[6] = a[5];
		a[7] = (1.0/(elSq[1]+elSq[2]));
		a[8] = a[7];
		a[9] = 1.0/(elSq[0]+elSq[1]+elSq[2]);
		a[10] = a[9];
		a[11] = a[9];
		a[12] = a[9];
		double v1;
		double v2;
		double v3;
		double vBest;
		int i;
		int direction = 0;
		// f2mv is twice the centre value; each response subtracts it from the sum of the two
		// opposite neighbours.
		double f2mv = 0;
		for (int x = 0; x < dims[0]; x++) {
			for (int y = 0; y < dims[1]; y++) {
				for (int z = 0; z < dims[2]; z++) {
					// Planes are flattened row-major, so a row step is dims[0] and each input[z]
					// needs at least dims[0]*dims[1] entries, with dims[2] planes.
					i = x+(y*dims[0]);
					f2mv = 2.0*input[z][i];
					direction = 0;
					// [0][0][1]
					if ((x>0)&&(x<dims[0]-1)) {
						v1 = a[0]*(input[z][i-1]+input[z][i+1]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					// vBest starts from the x response (0 at the x border), and every later
					// direction must be strictly smaller to replace it.
					vBest = v1;
					// [0][1][0]
					if ((y>0)&&(y<dims[1]-1)) {
						v1 = a[1]*(input[z][i-dims[0]]+input[z][i+dims[0]]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					// At a y border v1 is 0 and is still compared, so 0 can replace a positive x
					// response with direction 1.
					if (v1 < vBest) {
						vBest = v1;
						direction = 1;
					}
					// [1][0][0]
					if ((z>0)&&(z<dims[2]-1)) {
						v1 = a[2]*(input[z-1][i]+input[z+1][i]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 2;
					}
					// [0][1][1]
					if ((x>0)&&(x<dims[0]-1)&&(y>0)&&(y<dims[1]-1)) {
						v1 = a[3]*(input[z][i-1-dims[0]]+input[z][i+1+dims[0]]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 3;
						}
						// The second xy diagonal is written into v1 and compared after the block.
						// At a border v1 is 0 there.
						v1 = a[4]*(input[z][i-1+dims[0]]+input[z][i+1-dims[0]]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 4;
					}
					// [1][0][1]
					if ((x>0)&&(x<dims[0]-1)&&(z>0)&&(z<dims[2]-1)) {
						v1 = a[5]*(input[z-1][i-1]+input[z+1][i+1]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 5;
						}
						v1 = a[6]*(input[z+1][i-1]+input[z-1][i+1]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 6;
					}
					// [1][1][0]
					if ((y>0)&&(y<dims[1]-1)&&(z>0)&&(z<dims[2]-1)) {
						v1 = a[7]*(input[z-1][i-dims[0]]+input[z+1][i+dims[0]]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 7;
						}
						v1 = a[8]*(input[z+1][i-dims[0]]+input[z-1][i+dims[0]]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 8;
					}
					// [1][1][1]
					if ((x>0)&&(x<dims[0]-1)&&(y>0)&&(y<dims[1]-1)&&(z>0)&&(z<dims[2]-1)) {
						v1 = a[9]*(input[z-1][i-1-dims[0]]+input[z+1][i+1+dims[0]]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 9;
						}
						// Directions 10 and 11 use v2 and v3, so v1, reused for direction 12, ends
						// holding that direction's response for the angle flip.
						v2 = a[10]*(input[z+1][i-1-dims[0]]+input[z-1][i+1+dims[0]]-f2mv);
						if (v2 < vBest) {
							vBest = v2;
							direction = 10;
						}
						v3 = a[11]*(input[z-1][i-1+dims[0]]+input[z+1][i+1-dims[0]]-f2mv);
						if (v3 < vBest) {
							vBest = v3;
							direction = 11;
						}
						v1 = a[12]*(input[z+1][i-1+dims[0]]+input[z-1][i+1-dims[0]]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 12;
					}
					// Positive winners become 0, and others are negated, so the stored magnitude
					// is never negative.
					if (vBest > 0) {
						mags[z][i] = 0.0;
					}
					else {
						mags[z][i] = -vBest;
					}
					if (orient != null) {
						// v1 holds direction 12's response for fully interior voxels and 0
						// elsewhere; a positive value keeps ANGLES_0[direction], anything else
						// adds PI.
						if (v1 > 0.0) {
							orient[0][z][i] = ANGLES_0[direction];
						}
						else {
							orient[0][z][i] = ANGLES_0[direction]+ Math.PI;
						}
						// In this method the second angle is shifted by π/2. The float method
						// above stores it unshifted.
						orient[1][z][i] = ANGLES_1[direction]+ Math.PI/2.0;
					}
				}
			}
		}
	}
	
	public static void canny3DSheetNegNMS(float[][] responses, float[][] out, int[] dim, float[] el) {
		// Delegates to canny3DSheetNegNMS2 with null orientation, so only magnitudes are written.
		canny3DSheetNegNMS2(responses, out, null, dim, el);
	}
	
	/**
	 * Takes the sheet-ness response values of all planes and applies non-maximal
	 * suppression.
	 * 
	 * @param responses sheet-ness response values, one array per plane
	 * @param out output array for magnitudes. Should be same size as responses.
	 * @param orient optional output array which will hold orientations.
	 * @param dim function assumes there are dim[0] columns and dim[1] rows in each plane, and dim[2] planes.
	 * @param el voxel size
	 */
	public static void canny3DSheetNegNMS2(float[][] responses, float[][] out, float[][][] orient, int[] dim, float[] el) {
		// Squared voxel sizes, used for the 13 reciprocal direction weights below.
		float[] elSq = new float[3];
		elSq[0] = el[0]*el[0];
		elSq[1] = el[1]*el[1];
		elSq[2] = el[2]*el[2];
		float[] a = new float[13];
		a[0] = 1f/elSq[0];
		a[1] = 1f/elSq[1];
		a[2] = 1f/elSq[2];
		a[3] = (1f/(elSq[0]+elSq[1]));
		a[4] = a[3];
		a[5] = (1f/(elSq[0]+elSq[2]));
		a[6] = a[5];
		a[7] = (1f/(elSq[1]+elSq[2]));
		a[8] = a[7];
		a[9] = 1f/(elSq[0]+elSq[1]+elSq[2]);
		a[10] = a[9];
		a[11] = a[9];
		a[12] = a[9];
		float v1;
		float v2;
		float v3;
		float vBest;
		int i;
		int direction = 0;
		// f2mv is twice the centre value and is shared by all 13 responses of the voxel.
		float f2mv = 0;
		for (int x = 0; x < dim[0]; x++) {
			for (int y = 0; y < dim[1]; y++) {
				for (int z = 0; z < dim[2]; z++) {
					i = x+(y*dim[0]);
					f2mv = 2f*responses[z][i];
					direction = 0;
					// [0][0][1]
					if ((x>0)&&(x<dim[0]-1)) {
						v1 = a[0]*(responses[z][i-1]+responses[z][i+1]-f2mv);
					}
					else {
						v1 = 0f;
					}
					// vBest starts at the x response or 0 at the x border; strict < comparisons
					// keep the earlier direction on ties.
					vBest = v1;
					// [0][1][0]
					if ((y>0)&&(y<dim[1]-1)) {
						v1 = a[1]*(responses[z][i-dim[0]]+responses[z][i+dim[0]]-f2mv);
					}
					else {
						v1 = 0f;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 1;
					}
					// [1][0][0]
					if ((z>0)&&(z<dim[2]-1)) {
						v1 = a[2]*(responses[z-1][i]+responses[z+1][i]-f2mv);
					}
					else {
						v1 = 0f;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 2;
					}
					// [0][1][1]
					if ((x>0)&&(x<dim[0]-1)&&(y>0)&&(y<dim[1]-1)) {
						v1 = a[3]*(responses[z][i-1-dim[0]]+responses[z][i+1+dim[0]]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 3;
						}
						v1 = a[4]*(responses[z][i-1+dim[0]]+responses[z][i+1-dim[0]]-f2mv);
					}
					else {
						v1 = 0f;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 4;
					}
					// [1][0][1]
					if ((x>0)&&(x<dim[0]-1)&&(z>0)&&(z<dim[2]-1)) {
						v1 = a[5]*(responses[z-1][i-1]+responses[z+1][i+1]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 5;
						}
						v1 = a[6]*(responses[z+1][i-1]+responses[z-1][i+1]-f2mv);
					}
					else {
						v1 = 0f;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 6;
					}
					// [1][1][0]
					if ((y>0)&&(y<dim[1]-1)&&(z>0)&&(z<dim[2]-1)) {
						v1 = a[7]*(responses[z-1][i-dim[0]]+responses[z+1][i+dim[0]]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 7;
						}
						v1 = a[8]*(responses[z+1][i-dim[0]]+responses[z-1][i+dim[0]]-f2mv);
					}
					else {
						v1 = 0f;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 8;
					}
					// [1][1][1]
					if ((x>0)&&(x<dim[0]-1)&&(y>0)&&(y<dim[1]-1)&&(z>0)&&(z<dim[2]-1)) {
						v1 = a[9]*(responses[z-1][i-1-dim[0]]+responses[z+1][i+1+dim[0]]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 9;
						}
						v2 = a[10]*(responses[z+1][i-1-dim[0]]+responses[z-1][i+1+dim[0]]-f2mv);
						if (v2 < vBest) {
							vBest = v2;
							direction = 10;
						}
						v3 = a[11]*(responses[z-1][i-1+dim[0]]+responses[z+1][i+1-dim[0]]-f2mv);
						if (v3 < vBest) {
							vBest = v3;
							direction = 11;
						}
						v1 = a[12]*(responses[z+1][i-1+dim[0]]+responses[z-1][i+1-dim[0]]-f2mv);
					}
					else {
						v1 = 0f;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 12;
					}
					// fpa and mpa are the chosen direction's second differences centred one step
					// forward and one step back. Both stay 0 within two voxels of the border along
					// that direction.
					float fpa = 0.0f;
					float mpa = 0.0f;
					// A positive winner means no negative curvature: out gets 0, and because the
					// orientation block sits in the else branch, orient keeps whatever it held
					// before at that voxel.
					if (vBest > 0) {
						out[z][i] = 0.0f;
					}
					else {
						 // second differences one step further along the chosen direction, on both sides
						 switch (direction) {
						 	case 0:
						 		if ((x>1)&&(x<dim[0]-2)) {
						 			fpa = a[0]*(responses[z][i+2]+responses[z][i]-2f*responses[z][i+1]);
						 			mpa = a[0]*(responses[z][i-2]+responses[z][i]-2f*responses[z][i-1]);
						 		}
						 		break;
						 	case 1:
						 		if ((y>1)&&(y<dim[1]-2)) {
						 			fpa = a[1]*(responses[z][i+2*dim[0]]+responses[z][i]-2f*responses[z][i+dim[0]]);
						 			mpa = a[1]*(responses[z][i-2*dim[0]]+responses[z][i]-2f*responses[z][i-dim[0]]);
						 		}
						 		break;
						 	case 2:
						 		if ((z>1)&&(z<dim[2]-2)) {
						 			fpa = a[2]*(responses[z+2][i]+responses[z][i]-2f*responses[z+1][i]);
						 			mpa = a[2]*(responses[z-2][i]+responses[z][i]-2f*responses[z-1][i]);
						 		}
						 		break;
						 	case 3:
						 		if ((x>1)&&(x<dim[0]-2)&&(y>1)&&(y<dim[1]-2)) {
						 			fpa = a[3]*(responses[z][i+2+2*dim[0]]+responses[z][i]-2f*responses[z][i+1+dim[0]]);
						 			mpa = a[3]*(responses[z][i-2-2*dim[0]]+responses[z][i]-2f*responses[z][i-1-dim[0]]);
						 		}
						 		break;
						 	case 4:
						 		if ((x>1)&&(x<dim[0]-2)&&(y>1)&&(y<dim[1]-2)) {
						 			fpa = a[4]*(responses[z][i+2-2*dim[0]]+responses[z][i]-2f*responses[z][i+1-dim[0]]);
						 			mpa = a[4]*(responses[z][i-2+2*dim[0]]+responses[z][i]-2f*responses[z][i-1+dim[0]]);
						 		}
						 		break;
						 	case 5:
						 		if ((x>1)&&(x<dim[0]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[5]*(responses[z+2][i+2]+responses[z][i]-2f*responses[z+1][i+1]);
						 			mpa = a[5]*(responses[z-2][i-2]+responses[z][i]-2f*responses[z-1][i-1]);
						 		}
						 		break;
						 	case 6:
						 		if ((x>1)&&(x<dim[0]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			// Direction 6 weights its flanks with a[5], which equals a[6].
						 			fpa = a[5]*(responses[z-2][i+2]+responses[z][i]-2f*responses[z-1][i+1]);
						 			mpa = a[5]*(responses[z+2][i-2]+responses[z][i]-2f*responses[z+1][i-1]);
						 		}
						 		break;
						 	case 7:
						 		if ((y>1)&&(y<dim[1]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[7]*(responses[z+2][i+2*dim[0]]+responses[z][i]-2f*responses[z+1][i+dim[0]]);
						 			mpa = a[7]*(responses[z-2][i-2*dim[0]]+responses[z][i]-2f*responses[z-1][i-dim[0]]);
						 		}
						 		break;
						 	case 8:
						 		if ((y>1)&&(y<dim[1]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[8]*(responses[z-2][i+2*dim[0]]+responses[z][i]-2f*responses[z-1][i+dim[0]]);
						 			mpa = a[8]*(responses[z+2][i-2*dim[0]]+responses[z][i]-2f*responses[z+1][i-dim[0]]);
						 		}
						 		break;
						 	case 9:
						 		if ((x>1)&&(x<dim[0]-2)&&(y>1)&&(y<dim[1]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[9]*(responses[z+2][i+2+2*dim[0]]+responses[z][i]-2f*responses[z+1][i+1+dim[0]]);
						 			mpa = a[9]*(responses[z-2][i-2-2*dim[0]]+responses[z][i]-2f*responses[z-1][i-1-dim[0]]);
						 		}
						 		break;
						 	case 10:
						 		if ((x>1)&&(x<dim[0]-2)&&(y>1)&&(y<dim[1]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[10]*(responses[z-2][i+2+2*dim[0]]+responses[z][i]-2f*responses[z-1][i+1+dim[0]]);
						 			mpa = a[10]*(responses[z+2][i-2-2*dim[0]]+responses[z][i]-2f*responses[z+1][i-1-dim[0]]);
						 		}
						 		break;
						 	case 11:
						 		if ((x>1)&&(x<dim[0]-2)&&(y>1)&&(y<dim[1]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[11]*(responses[z+2][i+2-2*dim[0]]+responses[z][i]-2f*responses[z+1][i+1-dim[0]]);
						 			mpa = a[11]*(responses[z-2][i-2+2*dim[0]]+responses[z][i]-2f*responses[z-1][i-1+dim[0]]);
						 		}
						 		break;
						 	case 12:
						 		if ((x>1)&&(x<dim[0]-2)&&(y>1)&&(y<dim[1]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[12]*(responses[z-2][i+2-2*dim[0]]+responses[z][i]-2f*responses[z-1][i+1-dim[0]]);
						 			mpa = a[12]*(responses[z+2][i-2+2*dim[0]]+responses[z][i]-2f*responses[z+1][i-1+dim[0]]);
						 		}
						 		break;
						 }
						 // The voxel is suppressed when either flank is more negative than vBest,
						 // and ties keep it. For example, vBest -5 with flanks -5 and -2 stores 5,
						 // while flanks -6 and -2 store 0.
						 if ((fpa < vBest)||(mpa < vBest)) {
							 out[z][i] = 0.0f;
						 }
						 else {
							 out[z][i] = -vBest;
						 }
						if (orient != null) {
							// v1 holds direction 12's response (0 outside the full interior) and
							// decides the PI flip. The second angle is stored unshifted in this
							// float version.
							if (v1 > 0.0) {
								orient[0][z][i] = ANGLES_0[direction];
							}
							else {
								orient[0][z][i] = ANGLES_0[direction]+ (float)Math.PI;
							}
							orient[1][z][i] = ANGLES_1[direction];
						}
					}
				}
			}
		}
	}
	
	/**
	 * Takes the sheet-ness response values of all planes and applies non-maximal
	 * suppression.
	 * 
	 * @param responses sheet-ness response values, one array per plane
	 * @param out output array for magnitudes. Should be same size as responses.
	 * @param dim function assumes there are dim[0] columns and dim[1] rows in each plane, and dim[2] planes.
	 * @param el voxel size
	 */
	public static void canny3DSheetNegNMS(double[][] responses, double[][] out, int[] dim, double[] el) {
		// Delegates to the double canny3DSheetNegNMS2 with null angles.
		canny3DSheetNegNMS2(responses, out, null, dim, el);
	}
	


    		
    		
    // Picks, per voxel, the most negative second difference over 13 directions and keeps it
    // only where it is not exceeded by the neighbouring second differences along that direction.
    public static void canny3DSheetNegNMS2(double[][] mag, double[][] nmsout, double[][][] angles, int[] size, double[] pixeldim)
    {
	// hdd holds the squared pixel sizes per axis.
	double[] hdd = {
	    pixeldim[0] * pixeldim[0], pixeldim[1] * pixeldim[1], pixeldim[2] * pixeldim[2]
		};
	double[] g_bx = new double[13];
	g_bx[0] = 1.0 / hdd[0];
	g_bx[1] = 1.0 / hdd[1];
	g_bx[2] = 1.0 / hdd[2];
	g_bx[3] = 1.0 / (hdd[0] + hdd[1]);
	g_bx[4] = g_bx[3];
	g_bx[5] = 1.0 / (hdd[0] + hdd[2]);
	g_bx[6] = g_bx[5];
	g_bx[7] = 1.0 / (hdd[1] + hdd[2]);
	g_bx[8] = g_bx[7];
	g_bx[9] = 1.0 / (hdd[0] + hdd[1] + hdd[2]);
	g_bx[12] = g_bx[11] = g_bx[10] = g_bx[9];
	// xsize is the row stride, so wpos - xsize and wpos + xsize are the y neighbours in the same
	// plane.
	int xsize = size[0];

	for (int x = 0; x < size[0]; x++) {
	    for (int y = 0; y < size[1]; y++) {
		for (int z = 0; z < size[2]; z++) {
		    int wpos = x + y * xsize;
		    double d0;
		    int dir = 0;
		    if ((x > 0) && (x < size[0] - 1)) {
			// Each response subtracts twice the centre inline. At the x border d0 is 0 and becomes
			// the starting value.
			d0 = (mag[z][(wpos - 1)] + mag[z][(wpos + 1)] - 2.0 * mag[z][wpos]) * g_bx[0];
		    } else
			d0 = 0.0;
		    // val is the running minimum, and dir its direction; later directions need a strictly
		    // smaller value.
		    double val = d0;

		    if ((y > 0) && (y < size[1] - 1)) {
			d0 = (mag[z][(wpos - xsize)] + mag[z][(wpos + xsize)] - 2.0 * mag[z][wpos]) * g_bx[1];
		    } else {
			d0 = 0.0;
		    }
		    if (d0 < val) {
			val = d0;
			dir = 1;
		    }
		    if ((z > 0) && (z < size[2] - 1)) {
			d0 = (mag[(z - 1)][wpos] + mag[(z + 1)][wpos] - 2.0 * mag[z][wpos]) * g_bx[2];
		    } else {
			d0 = 0.0;
		    }
		    if (d0 < val) {
			val = d0;
			dir = 2;
		    }
		    if ((x > 0) && (x < size[0] - 1) && (y > 0) && (y < size[1] - 1)) {
			d0 = (mag[z][(wpos - 1 - xsize)] + mag[z][(wpos + 1 + xsize)] - 2.0 * mag[z][wpos]) * g_bx[3];

			if (d0 < val) {
			    val = d0;
			    dir = 3;
			}
			d0 = (mag[z][(wpos - 1 + xsize)] + mag[z][(wpos + 1 - xsize)] - 2.0 * mag[z][wpos]) * g_bx[4];
		    } else {
			d0 = 0.0;
		    }
		    if (d0 < val) {
			val = d0;
			dir = 4;
		    }
		    if ((x > 0) && (x < size[0] - 1) && (z > 0) && (z < size[2] - 1)) {
			d0 = (mag[(z - 1)][(wpos - 1)] + mag[(z + 1)][(wpos + 1)] - 2.0 * mag[z][wpos]) * g_bx[5];

			if (d0 < val) {
			    val = d0;
			    dir = 5;
			}
			d0 = (mag[(z + 1)][(wpos - 1)] + mag[(z - 1)][(wpos + 1)] - 2.0 * mag[z][wpos]) * g_bx[6];
		    } else {
			d0 = 0.0;
		    }
		    if (d0 < val) {
			val = d0;
			dir = 6;
		    }
		    if ((y > 0) && (y < size[1] - 1) && (z > 0) && (z < size[2] - 1)) {
			d0 = (mag[(z - 1)][(wpos - xsize)] + mag[(z + 1)][(wpos + xsize)] - 2.0 * mag[z][wpos]) * g_bx[7];

			if (d0 < val) {
			    val = d0;
			    dir = 7;
			}
			d0 = (mag[(z + 1)][(wpos - xsize)] + mag[(z - 1)][(wpos + xsize)] - 2.0 * mag[z][wpos]) * g_bx[8];
		    } else {
			d0 = 0.0;
		    }
		    if (d0 < val) {
			val = d0;
			dir = 8;
		    }
		    if ((x > 0) && (x < size[0] - 1) && (y > 0) && (y < size[1] - 1) && (z > 0) && (z < size[2] - 1)) {
			d0 = (mag[(z - 1)][(wpos - 1 - xsize)] + mag[(z + 1)][(wpos + 1 + xsize)] - 2.0 * mag[z][wpos]) * g_bx[9];

			if (d0 < val) {
			    val = d0;
			    dir = 9;
			}
			d0 = (mag[(z + 1)][(wpos - 1 - xsize)] + mag[(z - 1)][(wpos + 1 + xsize)] - 2.0 * mag[z][wpos]) * g_bx[10];

			if (d0 < val) {
			    val = d0;
			    dir = 10;
			}
			d0 = (mag[(z - 1)][(wpos - 1 + xsize)] + mag[(z + 1)][(wpos + 1 - xsize)] - 2.0 * mag[z][wpos]) * g_bx[11];

			if (d0 < val) {
			    val = d0;
			    dir = 11;
			}
			// After this block d0 holds direction 12's response for fully interior voxels and 0
			// otherwise. The angle flip below reads it.
			d0 = (mag[(z + 1)][(wpos - 1 + xsize)] + mag[(z - 1)][(wpos + 1 - xsize)] - 2.0 * mag[z][wpos]) * g_bx[12];
		    } else {
			d0 = 0.0;
		    }

		    if (d0 < val) {
			val = d0;
			dir = 12;
		    }

		    // A positive minimum gives 0. In that case the angle arrays are not written, since
		    // their update sits in the else branch.
		    if (val > 0.0) {
			nmsout[z][wpos] = 0.0;
		    } else {
			double val_p = 0.0;
			double val_m = 0.0;
			// val_p and val_m are the flank second differences one step forward and back along
			// dir, left at 0 without a two-voxel margin.
			switch (dir) {
			    case 0:
				if ((x > 1) && (x < size[0] - 2)) {
				    val_p = (mag[z][(wpos + 2)] + mag[z][wpos] - 2.0 * mag[z][(wpos + 1)]) * g_bx[0];
				    val_m = (mag[z][(wpos - 2)] + mag[z][wpos] - 2.0 * mag[z][(wpos - 1)]) * g_bx[0];
				}
				break;
			    case 1:
				if ((y > 1) && (y < size[1] - 2)) {
				    val_p = (mag[z][(wpos + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[z][(wpos + xsize)]) * g_bx[1];
				    val_m = (mag[z][(wpos - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[z][(wpos - xsize)]) * g_bx[1];
				}
				break;
			    case 2:
				if ((z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z + 2)][wpos] + mag[z][wpos] - 2.0 * mag[(z + 1)][wpos]) * g_bx[2];
				    val_m = (mag[(z - 2)][wpos] + mag[z][wpos] - 2.0 * mag[(z - 1)][wpos]) * g_bx[2];
				}
				break;
			    case 3:
				if ((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2)) {
				    val_p = (mag[z][(wpos + 2 + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[z][(wpos + 1 + xsize)]) * g_bx[3];

				    val_m = (mag[z][(wpos - 2 - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[z][(wpos - 1 - xsize)]) * g_bx[3];
				}

				break;
			    case 4:
				if ((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2)) {
				    val_p = (mag[z][(wpos + 2 - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[z][(wpos + 1 - xsize)]) * g_bx[4];

				    val_m = (mag[z][(wpos - 2 + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[z][(wpos - 1 + xsize)]) * g_bx[4];
				}

				break;
			    case 5:
				if ((x > 1) && (x < size[0] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z + 2)][(wpos + 2)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos + 1)]) * g_bx[5];

				    val_m = (mag[(z - 2)][(wpos - 2)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos - 1)]) * g_bx[5];
				}

				break;
			    case 6:
				if ((x > 1) && (x < size[0] - 2) && (z > 1) && (z < size[2] - 2)) {
				    // Direction 6 weights its flanks with g_bx[5], equal to g_bx[6].
				    val_p = (mag[(z - 2)][(wpos + 2)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos + 1)]) * g_bx[5];

				    val_m = (mag[(z + 2)][(wpos - 2)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos - 1)]) * g_bx[5];
				}

				break;
			    case 7:
				if ((y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z + 2)][(wpos + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos + xsize)]) * g_bx[7];

				    val_m = (mag[(z - 2)][(wpos - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos - xsize)]) * g_bx[7];
				}

				break;
			    case 8:
				if ((y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z - 2)][(wpos + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos + xsize)]) * g_bx[8];

				    val_m = (mag[(z + 2)][(wpos - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos - xsize)]) * g_bx[8];
				}

				break;
			    case 9:
				if ((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z + 2)][(wpos + 2 + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos + 1 + xsize)]) * g_bx[9];

				    val_m = (mag[(z - 2)][(wpos - 2 - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos - 1 - xsize)]) * g_bx[9];
				}

				break;
			    case 10:
				if ((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z - 2)][(wpos + 2 + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos + 1 + xsize)]) * g_bx[10];

				    val_m = (mag[(z + 2)][(wpos - 2 - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos - 1 - xsize)]) * g_bx[10];
				}

				break;
			    case 11:
				if ((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z + 2)][(wpos + 2 - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos + 1 - xsize)]) * g_bx[11];

				    val_m = (mag[(z - 2)][(wpos - 2 + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos - 1 + xsize)]) * g_bx[11];
				}

				break;
			    case 12:
				if ((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z - 2)][(wpos + 2 - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos + 1 - xsize)]) * g_bx[12];

				    val_m = (mag[(z + 2)][(wpos - 2 + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos - 1 + xsize)]) * g_bx[12];
				}
			}

			// Suppression is strict: a flank lower than val removes the voxel, an equal one keeps
			// it, and the stored value is the negated minimum.
			if ((val_p < val) || (val_m < val)) {
			    nmsout[z][wpos] = 0.0;
			} else {
			    nmsout[z][wpos] = (-val);
			}
			if (angles != null) {
			    // The first angle flips by PI unless d0 is positive. The second gets PI/2 added in
			    // this double version.
			    if (d0 > 0.0)
				angles[0][z][wpos] = ANGLES_0[dir];
			    else
				angles[0][z][wpos] = (ANGLES_0[dir] + Math.PI);
			    angles[1][z][wpos] = (ANGLES_1[dir] + Math.PI / 2);
			}
		    }
		}
	    }
	}
    }

    public static void nms(float[] mm, int[] size) {
	// Delegates to xCannyLine2D.nms with false as the last argument.
	xCannyLine2D.nms(mm, size, false);
	return;
    }

    public static void nms(double[] mm, int[] size) {
	// Double form of the same delegation, with false as the last argument.
	xCannyLine2D.nms(mm, size, false);
	return;
    }

    // Repeatedly removes voxels that are not 2D maxima in their slice and whose removal keeps
    // the local 3x3x3 neighbourhood connected, until a run deletes nothing.
    public static void nms(float[][] mm, int[] size, boolean debug)
    {
      // Any throwable from the body is passed through rethrow$, which throws it unchanged, so
      // callers see the original exception type.
      try {
	// Values at or below 1e-5 are first set to exactly 0, so the later tests can treat them all as
	// background.
	for (int z = 0; z < mm.length; z++) {
	    for (int i = 0; i < mm[z].length; i++) {
		if (mm[z][i] <= 1.0E-005F) {
		    mm[z][i] = 0.0F;
		}
	    }
	}

	// run only numbers the debug messages; the loop ends when a run deletes nothing.
	int run = 0;
	int minPeaks = 0;
	int w = size[0];
	int h = size[1];
	int d = size[2];

	// One xRegGrow3D_27 instance, built with (3, 3, 3, 26), serves every candidate voxel in every
	// run.
	xRegGrow3D_27 ip = new xRegGrow3D_27(3, 3, 3, 26);
	int trun;
	// Each run visits the planes in order and deletes in place. Voxels later in the same run
	// already see earlier deletions, so the result depends on the visit order.
	do {
	    trun = 0;
	    for (int z = 0; z < d; z++) {
		// The 2D suppression works on a copy of the first w*h values of the plane, leaving mm
		// untouched. A voxel becomes a candidate only if the copy shows it at or below 1e-5.
		float[] nmsbuff = new float[w * h];
		System.arraycopy(mm[z], 0, nmsbuff, 0, w * h);

		// This two-argument xCannyLine2D.nms receives the full size array, while the copy holds
		// only one plane.
		xCannyLine2D.nms(nmsbuff, size);
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int wpos = x + y * w;
			// Only foreground voxels, those above 1e-5, are examined; background voxels are
			// skipped.
			if (mm[z][wpos] > 1.0E-005F) {
			    boolean candidate = true;
			    // A voxel that the 2D suppression kept is never deleted in this pass.
			    if (nmsbuff[(x + y * w)] > 1.0E-005F) {
				candidate = false;
			    }

			    // n27 is indexed (dx+1) + 3*(dy+1) + 9*(dz+1), so index 13 is the centre. Cells
			    // outside the volume stay 0 and count as background.
			    float[] n27 = null;
			    if (candidate) {
				n27 = new float[27];
				for (int dz = -1; dz <= 1; dz++) {
				    for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
					    // The window copies current values of mm, including deletions already made
					    // earlier in the same run.
					    if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
						n27[(1 + dx + (1 + dy) * 3 + (1 + dz) * 9)] = mm[(z + dz)][(wpos + dx + dy * w)];
					    }
					}
				    }
				}
			    }
			    // Counts the foreground cells of the window, centre included, and records their
			    // smallest and largest values.
			    int val_count = 0;
			    float min_val = Float.MAX_VALUE;
			    float max_val = -Float.MAX_VALUE;

			    if (candidate) {
				for (int i = 0; i < n27.length; i++) {
				    if (n27[i] > 1.0E-005F) {
					val_count++;
					min_val = n27[i] < min_val ? n27[i] : min_val;
					max_val = n27[i] > max_val ? n27[i] : max_val;
				    }
				}

				// The voxel must be strictly below the window maximum; the strongest point of its
				// neighbourhood is never removed.
				if (!(mm[z][wpos] < max_val))
				    candidate = false;
				// Windows that are too dense (23 or more foreground cells) or too sparse (3 or
				// fewer) keep the voxel. For example, a centre with two foreground neighbours has
				// count 3 and stays.
				if ((val_count >= 23) || (val_count <= 3))
				    candidate = false;
			    }
			    if (candidate) {
				// The centre is cleared before the connectivity checks, and it stays cleared in
				// n27 for the bounding box below.
				n27[13] = 0.0F;
				int firstnz = 0;
				// firstnz is the first foreground cell of the cleared window, used as the seed for
				// reggro3Dmin.
				while ((firstnz < n27.length) && (n27[firstnz] <= 1.0E-005F)) {
				    firstnz++;
				}
				// A window with no foreground left after clearing the centre keeps the voxel.
				if (firstnz == n27.length) {
				    candidate = false;
				}
				else if (ip.reggro3Dmin(firstnz, min_val, n27).length < val_count - 1) {
				    candidate = false;
				}

				// The two loops count regions in the window, once with the centre restored and
				// once with it cleared. The voxel stays when the first count is larger.
				int regionsWithCentre = 0;
				int regionsWithoutCentre = 0;
				float[] n27tmp = n27.clone();
				// The first pass puts the centre value back into its copy, so the count reflects
				// the window as it is now.
				n27tmp[13] = mm[z][wpos];
				do {
				    // The seed is the first cell at or below 1e-5. When no such cell is left, the
				    // counting stops.
				    int firstpos = 0;
				    while ((firstpos < n27tmp.length) && (n27tmp[firstpos] > 1.0E-005F)) {
					firstpos++;
				    }
				    if (firstpos == n27tmp.length) {
					break;
				    }
				    // The positions returned for the seed are set to 1, which reads as foreground,
				    // so the next search finds a different seed.
				    int[] position = ip.reggro3Dmax(firstpos, min_val, n27tmp);

				    for (int i = 0; i < position.length; i++) {
					n27tmp[position[i]] = 1.0F;
				    }
				    regionsWithCentre++;
				}
				while (true);
				// The second pass starts from n27, where the centre is already 0.
				n27tmp = n27.clone();
				do
				{
				    int firstpos = 0;

				    while ((firstpos < n27tmp.length) && (n27tmp[firstpos] > 1.0E-005F)) {
					firstpos++;
				    }
				    if (firstpos == n27tmp.length) {
					break;
				    }
				    int[] position = ip.reggro3Dmax(firstpos, min_val, n27tmp);

				    for (int i = 0; i < position.length; i++) {
					n27tmp[position[i]] = 1.0F;
				    }
				    regionsWithoutCentre++;
				}
				while (true);
				// The voxel is kept if more regions are counted with the centre present than with
				// it cleared.
				if (regionsWithCentre > regionsWithoutCentre) {
				    candidate = false;
				}
			    }

			    if (candidate) {
				// Bounding box of the foreground cells in the window, with the centre excluded
				// because n27[13] is 0 by now.
				int minx = Integer.MAX_VALUE;
				int maxx = Integer.MIN_VALUE;
				int miny = Integer.MAX_VALUE;
				int maxy = Integer.MIN_VALUE;
				int minz = Integer.MAX_VALUE;
				int maxz = Integer.MIN_VALUE;
				for (int tz = 0; tz < 3; tz++) {
				    for (int ty = 0; ty < 3; ty++) {
					for (int tx = 0; tx < 3; tx++) {
					    if (n27[(tx + ty * 3 + tz * 3 * 3)] > 1.0E-005F) {
						minx = tx < minx ? tx : minx;
						maxx = tx > maxx ? tx : maxx;
						miny = ty < miny ? ty : miny;
						maxy = ty > maxy ? ty : maxy;
						minz = tz < minz ? tz : minz;
						maxz = tz > maxz ? tz : maxz;
					    }
					}
				    }
				}
				// use_x is true when the foreground spans all three x positions. Deletion needs a
				// full span on at least two axes, so points spread over one complete z layer (full
				// x and y spans) still qualify.
				boolean use_x = (minx == 0) && (maxx == 2);
				boolean use_y = (miny == 0) && (maxy == 2);
				boolean use_z = (minz == 0) && (maxz == 2);
				// The nested tests clear candidate only when no pair of axes (x,y), (y,z) or (z,x)
				// both have full span.
				if ((!use_x) || (!use_y)) {
				    if ((!use_y) || (!use_z)) {
					if ((!use_z) || (!use_x)) {
					    candidate = false;
					}
				    }
				}
			    }
			    if (candidate) {
				// Deleting sets the voxel to exactly 0 in mm, and trun counts deletions so the
				// outer loop knows whether to run again.
				mm[z][wpos] = 0.0F;
				trun++;
			    }
			}
		    }
		}
	    }
	    // The per-run deletion count is printed to ps only when debug is set.
	    if (debug)
		ps.println("deleted at run " + run + ": " + trun);
	    run++;
	}
	while (trun > 0);

	// Counts the surviving voxels above 1e-5 for the final debug message.
	int count = 0;
	for (int z = 0; z < mm.length; z++) {
	    for (int i = 0; i < mm[z].length; i++) {
		if (mm[z][i] > 1.0E-005D) {
		    count++;
		}
	    }
	}
	if (debug)
	    ps.println("Count: " + count);
      } catch (Throwable thrown) {
	throw rethrow$(thrown);
      }
    }
    



	
	/**
	 * Non-maximum suppression on a 3D volume, repeated until a pass deletes no voxel.
	 */
	public static void nms(double[][] D, int[] dims, boolean verbose){
		// Any throwable is passed through rethrow$, which throws it unchanged.
		try{
			// Values at or below 1e-5 are set to exactly 0 first, so every later test can rely on
			// zero background.
			for(int slice = 0; slice < D.length; ++slice)
				for(int i = 0; i < D[slice].length; ++i)
					if(D[slice][i]<=0.00001)
						D[slice][i] = 0;
			int k =  0;
			int del = 0;
			// With mask 3 the window has 27 cells. mask*mask*mask - 4 = 23 and mask*mask*mask/2 =
			// 13 give the same density limit and centre index as the float version.
			int dim=3;
			int mask=3;
			int n = 26;
			int w = dims[0], h = dims[1], slices = dims[2];
			// The grower is built once with (dim, mask, mask, n) = (3, 3, 3, 26) and reused for
			// every candidate.
			xRegGrow3D_27 gr = new xRegGrow3D_27(dim,mask,mask,n);
			
			do{
				del = 0;
				for(int slice = 0; slice < slices; ++slice){
					// Each plane's first w*h values are copied so the 2D suppression cannot change
					// D directly.
					double[] bigslice = new double[w*h];
					System.arraycopy(D[slice], 0, bigslice, 0, w*h);
					// dims is passed whole; the call works on this single copied plane.
					xCannyLine2D.nms(bigslice, dims);
					
					for(int row = 0; row < h; ++row){
						for(int col = 0; col < w; ++col){
							int loc = col + row *w;
							// Background voxels are skipped; !(x > 0.00001) also skips NaN values.
							if(!(D[slice][loc] > 0.00001))
								continue;
							
							// only points removed by the 2D suppression are candidates
							boolean state = true;
							if(bigslice[col + row*w] > 0.00001)
								state = false;
							
							//get window for 3D pivots
							double[] window = null;
							if(state){
								// The window index is (coladd+1) + (rowadd+1)*3 + (sliceadd+1)*9.
								// Cells outside the volume stay 0.
								window = new double[mask*mask*mask];
								for(int sliceadd = -1; sliceadd <= 1; ++sliceadd)
									for(int rowadd = -1; rowadd <= 1; ++rowadd)
										for(int coladd = -1; coladd <= 1; ++coladd){
											if(0 <= col + coladd && col + coladd < w &&
												0 <= row + rowadd && row + rowadd < h &&
												0 <= slice + sliceadd && slice + sliceadd < slices)
												window[coladd+1+(rowadd+1)*mask+(sliceadd+1)*mask*mask] = D[slice+sliceadd][loc + coladd + rowadd * w];
										}
							}
							
							int regionPoints = 0;
							double min = Double.MAX_VALUE;
							double max = -Double.MAX_VALUE;
							if(state){
								// Counts foreground cells, centre included, and tracks their
								// minimum and maximum for the checks and region growing below.
								for(int x = 0; x < window.length; ++x){
									if(window[x] > 0.00001){
										regionPoints++;
										min = window[x] < min ? window[x] : min;
										max = window[x] > max ? window[x] : max;
									}
								}
								if(!(D[slice][loc] < max))
									state = false;
								// Candidates are kept when the window holds 23 or more foreground
								// cells, or 3 or fewer.
								if(regionPoints >= mask*mask*mask - 4 || regionPoints <= 3)
									state = false;
							}
							
							if(state){
								// Index 13 is the centre; clearing it tests the neighbourhood
								// without the voxel itself.
								window[mask*mask*mask/2] = 0;
								int seed2 = 0;
								while(seed2 < window.length && window[seed2] <= 0.00001){seed2++;}
								if(seed2 == window.length)
									state = false;
								else{
									// The region grown by reggro3Dmin from the first foreground
									// cell must contain at least regionPoints - 1 positions,
									// otherwise the voxel is kept.
									int[] regionLinked = gr.reggro3Dmin(seed2,min,window);	
									if(regionLinked.length < regionPoints - 1)
										state = false;
								}
								
								// count the regions grown with the centre value kept, then with it cleared
								int regionsWithCentre = 0;
								// maxdone ends each counting loop. The continue jumps straight to
								// the while test, so the loop exits once no seed at or below 1e-5
								// remains.
								boolean maxdone = false;
								double[] windowCopy = window.clone();
								// This copy restores the centre, so regionsWithCentre counts background
								// regions while the voxel is still present.
								windowCopy[mask*mask*mask/2] = D[slice][loc];
								do{
									int seed = 0;
									while(seed < windowCopy.length && windowCopy[seed] > 0.00001){
										seed++;
									}
									// When every cell is already above 1e-5 the pass is finished
									// and no region is counted for it.
									if(seed == windowCopy.length){
										maxdone = true;
										continue;
									}
										
									// Returned positions are set to 1 so the next seed search
									// skips them.
									int[] regionMaxed = gr.reggro3Dmax(seed, min, windowCopy);
																	
									for(int aa = 0; aa < regionMaxed.length; ++ aa)
										windowCopy[regionMaxed[aa]] = 1;
									
									regionsWithCentre++;
								}while(!maxdone);
								
								int regionsWithoutCentre = 0;
								maxdone = false;
								// The second pass starts from window, whose centre is 0, so the
								// comparison shows whether removing the voxel changes the region
								// count.
								windowCopy = window.clone();
								do{
									int seed = 0;
									while(seed < windowCopy.length && windowCopy[seed] > 0.00001){
										seed++;
									}
									if(seed == windowCopy.length){
										maxdone = true;
										continue;
									}
										
									int[] regionMaxed = gr.reggro3Dmax(seed, min, windowCopy);
																
									for(int aa = 0; aa < regionMaxed.length; ++ aa)
										windowCopy[regionMaxed[aa]] = 1;
									
									regionsWithoutCentre++;
								}while(!maxdone);
				
								
								// More regions with the centre than without it keeps the voxel.
								if(regionsWithCentre > regionsWithoutCentre)
									state = false;
							}
							
							
							if(state){
								int minx = Integer.MAX_VALUE;
								int maxx = Integer.MIN_VALUE;
								int miny = Integer.MAX_VALUE;
								int maxy = Integer.MIN_VALUE;
								int minz = Integer.MAX_VALUE;
								int maxz = Integer.MIN_VALUE;
								for(int m = 0; m < 3; ++m)
									for(int l = 0; l < 3; ++ l)
										for(int x = 0; x < 3; ++x)
											if(window[x+l*3+m*9] > 0.00001){
												minx = x < minx ? x : minx;
												maxx = x > maxx ? x : maxx;
												miny = l < miny ? l : miny;
												maxy = l > maxy ? l : maxy;
												minz = m < minz ? m : minz;
												maxz = m > maxz ? m : maxz;
											}
								// Each flag is true when the foreground spans from 0 to 2 on that
								// axis; the centre is already cleared in window.
								boolean orthx = minx == 0 && maxx == mask-1;
								boolean orthy = miny == 0 && maxy == mask-1;
								boolean orthz = minz == 0 && maxz == mask-1;
								// Deletion needs full span on at least one pair of axes; otherwise
								// the voxel stays.
								if( (!orthx||!orthy) && (!orthy||!orthz) && (!orthz|| !orthx))
									state = false;
								
							}
							
							if(state){
								del++;
								// The voxel is set to 0 in place, and del counts deletions for the
								// loop test.
								D[slice][loc] = 0;
							}
							
						}
					}
				}
				if(verbose)
					ps.println("deleted at run " + k + ": " + del);
				k++;
			}while(del>0);
			// Counts voxels still above 1e-5, which are printed when verbose.
			int ctr = 0;

			for(int i = 0; i < D.length; ++i)
				for(int x = 0; x < D[i].length; ++x)
					if(D[i][x] > .00001)
						ctr++;
			if(verbose)
				ps.println("Count: " + ctr);
		}catch(Throwable undeclared$){
			throw rethrow$(undeclared$);
		}
	}
	
	
	
	
	
	public static void canny3DSheetAbs(float[][] dataiAbs, float[][] result, int[] dims, float[] spacing){
		// Convenience form that passes null for Dp.
		canny3DSheetAbs(dataiAbs, result, null, dims, spacing);
	}
	/**
	 * Computes second directional derivatives along 13 directions on a stack of slices
	 * and keeps, per voxel, the one with the smallest magnitude.
	 *
	 * @param dataiAbs input slices
	 * @param result receives the selected derivative
	 * @param Dp receives the direction angles, may be null
	 */
	public static void canny3DSheetAbs(float[][] dataiAbs, float[][] result, float[][][] Dp, int[] dims, float[] spacing){
		// Squared spacing per axis.
		float[] w = new float[3];

		float[] multipliers = new float[13];
		w[0] = spacing[0]*spacing[0];
		w[1] = spacing[1]*spacing[1];
		w[2] = spacing[2]*spacing[2];
		// Directions 0-2 are the axes, 3-8 the in-plane diagonals and 9-12 the space diagonals.
		// Paired directions share a multiplier. With spacing {2,1,1}: w[0]=4, multipliers[0]=0.25,
		// multipliers[3]=1/(4+1)=0.2, multipliers[9]=1/6.
		multipliers[0] = 1f/w[0];
		multipliers[1] = 1f/w[1];
		multipliers[2] = 1f/w[2];
		multipliers[3] = 1f/(w[0] + w[1]);
		multipliers[4] = multipliers[3];
		multipliers[5] = 1f/(w[0] + w[2]);
		multipliers[6] = multipliers[5];
		multipliers[7] = 1f/(w[1] + w[2]);
		multipliers[8] = multipliers[7];
		multipliers[9] = 1f/(w[0] + w[1] + w[2]);
		multipliers[10] = multipliers[9];
		multipliers[11] = multipliers[9];
		multipliers[12] = multipliers[9];
	
		// i, j and k are the x, y and z coordinates; k selects the plane and location the in-plane
		// index.
		for(int i = 0; i < dims[0]; ++i)
			for(int j = 0; j < dims[1]; ++j)
				for(int k = 0; k < dims[2]; ++k){
					// location is i + j * dims[0], the same in every plane k.
					int location = i + j * dims[0];
					
					int minDirection = 0;
				
					//POSITION 0, 0, 0
					float x = 0;
					// At the x border x stays 0, so minValue starts at 0 and the strict < tests
					// below can never beat it. Every voxel on an x border therefore outputs 0 with
					// direction 0.
					if(i > 0 && i < dims[0]-1){
						x = multipliers[0] * (dataiAbs[k][location-1] + dataiAbs[k][location+1] - 2 * dataiAbs[k][location]);
					}
					// current holds the derivative with the smallest magnitude so far
					float current = x;
					// minValue is the magnitude of the best value so far; the signed value is kept
					// separately in current.
					float minValue = Math.abs(x);
				
					//POSITION 0, 1, 0
					float xx = 0;
					if(j > 0 && j < dims[1]-1){
						xx = multipliers[1] * (dataiAbs[k][location-dims[0]] + dataiAbs[k][location+dims[0]] - 2 * dataiAbs[k][location]);
					}
				
					// Strict < keeps the earlier direction on equal magnitudes, for example x = 2
					// and xx = -2 keeps x.
					if(Math.abs(xx) < minValue){
						minValue = Math.abs(xx);
						current = xx;
						minDirection = 1; 
					}
					
					//POSITION 0, 0, 1
					float xxx = 0;
					if(k > 0 && k < dims[2]-1){
						xxx = multipliers[2] * (dataiAbs[k-1][location] + dataiAbs[k+1][location] - 2 * dataiAbs[k][location]);
					}
									
					if(Math.abs(xxx) < minValue){
						minValue = Math.abs(xxx);
						current = xxx;
						minDirection = 2; 
					}
					
					//POSITION 1, 1, 0
					float yx = 0;
					if(i > 0 && i < dims[0]-1 && j > 0 && j < dims[1]-1){
						float xy = multipliers[3] * (dataiAbs[k][location-1-dims[0]] + dataiAbs[k][location+1+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xy) < minValue){
							minValue = Math.abs(xy);
							current = xy;
							minDirection = 3; 
						}
						
						// yx is compared after the block, where it is 0 at a border. If minValue
						// is still above 0, a 0 there wins direction 4.
						yx = multipliers[4] * (dataiAbs[k][location-1+dims[0]] + dataiAbs[k][location+1-dims[0]] - 2 * dataiAbs[k][location]);
					}
					
					// The same pattern holds for directions 6, 8 and 12: their values are compared
					// even when the block was skipped.
					if(Math.abs(yx) < minValue){
						minValue = Math.abs(yx);
						current = yx;
						minDirection = 4; 
					}
					
					//POSITION 1, 0, 1
					float zx = 0;
					if(i > 0 && i < dims[0]-1 && k > 0 && k < dims[2]-1){
						float xz = multipliers[5] * (dataiAbs[k-1][location-1] + dataiAbs[k+1][location+1] - 2 * dataiAbs[k][location]);
						if(Math.abs(xz) < minValue){
							minValue = Math.abs(xz);
							current = xz;
							minDirection = 5; 
						}
						
						zx = multipliers[6] * (dataiAbs[k+1][location-1] + dataiAbs[k-1][location+1] - 2 * dataiAbs[k][location]);
					}
					
					if(Math.abs(zx) < minValue){
						minValue = Math.abs(zx);
						current = zx;
						minDirection = 6; 
					}
					
					//POSITION 0, 1, 1
					float zy = 0;
					if(j > 0 && j < dims[1]-1 && k > 0 && k < dims[2]-1){
						float yz = multipliers[7] * (dataiAbs[k-1][location-dims[0]] + dataiAbs[k+1][location+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(yz) < minValue){
							minValue = Math.abs(yz);
							current = yz;
							minDirection = 7; 
						}
						
						zy = multipliers[8] * (dataiAbs[k+1][location-dims[0]] + dataiAbs[k-1][location+dims[0]] - 2 * dataiAbs[k][location]);
					}
					
					if(Math.abs(zy) < minValue){
						minValue = Math.abs(zy);
						current = zy;
						minDirection = 8; 
					}
					
					//POSITION 1, 1, 1
					float xyz4 = 0;
					if(i > 0 && i < dims[0]-1 && j > 0 && j < dims[1]-1 && k > 0 && k < dims[2]-1){
						float xyz = multipliers[9] * (dataiAbs[k-1][location-1-dims[0]] + dataiAbs[k+1][location+1+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xyz) < minValue){
							minValue = Math.abs(xyz);
							current = xyz;
							minDirection = 9; 
						}
						
						float xyz2 = multipliers[10] * (dataiAbs[k+1][location-1-dims[0]] + dataiAbs[k-1][location+1+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xyz2) < minValue){
							minValue = Math.abs(xyz2);
							current = xyz2;
							minDirection = 10; 
						}
						
						float xyz3 = multipliers[11] * (dataiAbs[k-1][location-1+dims[0]] + dataiAbs[k+1][location+1-dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xyz3) < minValue){
							minValue = Math.abs(xyz3);
							current = xyz3;
							minDirection = 11; 
						}
						
						xyz4 = multipliers[12] * (dataiAbs[k+1][location-1+dims[0]] + dataiAbs[k-1][location+1-dims[0]] - 2 * dataiAbs[k][location]);
					}
									
					if(Math.abs(xyz4) < minValue){
						minValue = Math.abs(xyz4);
						current = xyz4;
						minDirection = 12; 
					}
					
					// result keeps the signed value of the smallest-magnitude direction, so it can
					// be negative, zero or positive.
					result[k][location] = current;
		
					// xyz4 holds direction 12's value, which is 0 outside the full interior, and
					// decides the PI flip. The second angle is stored unshifted in this float
					// version.
					if(Dp != null){
						if(xyz4 >0)
							Dp[0][k][location] = ANGLES_0[minDirection];
						else
							Dp[0][k][location] = ANGLES_0[minDirection] + (float)Math.PI;
						
						Dp[1][k][location] = ANGLES_1[minDirection];
					}
					
					
				}	
		
	}
	
	
	public static void canny3DSheetAbs(double[][] dataiAbs, double[][] result, int[] dims, double[] spacing){
		// Convenience form that passes null for Dp.
		canny3DSheetAbs(dataiAbs, result, null, dims, spacing);
	}
	/**
	 * Computes second directional derivatives along 13 directions on a stack of slices
	 * and keeps, per voxel, the one with the smallest magnitude.
	 *
	 * @param dataiAbs input slices
	 * @param result receives the selected derivative
	 * @param Dp receives the direction angles, may be null
	 */
	public static void canny3DSheetAbs(double[][] dataiAbs, double[][] result, double[][][] Dp, int[] dims, double[] spacing){
		// Same selection as the float version, in double precision; only the angle storage
		// differs.
		double[] w = new double[3];

		double[] multipliers = new double[13];
		w[0] = spacing[0]*spacing[0];
		w[1] = spacing[1]*spacing[1];
		w[2] = spacing[2]*spacing[2];
		// With spacing {1, 1, 1} these weights are 1, 0.5 and 1/3 for axes, face diagonals and
		// space diagonals.
		multipliers[0] = 1f/w[0];
		multipliers[1] = 1f/w[1];
		multipliers[2] = 1f/w[2];
		multipliers[3] = 1f/(w[0] + w[1]);
		multipliers[4] = multipliers[3];
		multipliers[5] = 1f/(w[0] + w[2]);
		multipliers[6] = multipliers[5];
		multipliers[7] = 1f/(w[1] + w[2]);
		multipliers[8] = multipliers[7];
		multipliers[9] = 1f/(w[0] + w[1] + w[2]);
		multipliers[10] = multipliers[9];
		multipliers[11] = multipliers[9];
		multipliers[12] = multipliers[9];
	
		for(int i = 0; i < dims[0]; ++i)
			for(int j = 0; j < dims[1]; ++j)
				for(int k = 0; k < dims[2]; ++k){
					int location = i + j * dims[0];
					
					int minDPos = 0;
				
					//POSITION 0, 0, 0
					double x = 0;
					if(i > 0 && i < dims[0]-1)
						x = multipliers[0] * (dataiAbs[k][location-1] + dataiAbs[k][location+1] - 2 * dataiAbs[k][location]);
					// current holds the derivative with the smallest magnitude so far
					double current = x;
					double Dmin = Math.abs(x);
				
					//POSITION 0, 1, 0
					double xx = 0;
					if(j > 0 && j < dims[1]-1)
						xx = multipliers[1] * (dataiAbs[k][location-dims[0]] + dataiAbs[k][location+dims[0]] - 2 * dataiAbs[k][location]);
				
					if(Math.abs(xx) < Dmin){
						Dmin = Math.abs(xx);
						current = xx;
						minDPos = 1; 
					}
					
					//POSITION 0, 0, 1
					double xxx = 0;
					if(k > 0 && k < dims[2]-1)
						xxx = multipliers[2] * (dataiAbs[k-1][location] + dataiAbs[k+1][location] - 2 * dataiAbs[k][location]);
									
					if(Math.abs(xxx) < Dmin){
						Dmin = Math.abs(xxx);
						current = xxx;
						minDPos = 2; 
					}
					
					//POSITION 1, 1, 0
					double yx = 0;
					if(i > 0 && i < dims[0]-1 && j > 0 && j < dims[1]-1){
						double xy = multipliers[3] * (dataiAbs[k][location-1-dims[0]] + dataiAbs[k][location+1+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xy) < Dmin){
							Dmin = Math.abs(xy);
							current = xy;
							minDPos = 3; 
						}
						
						yx = multipliers[4] * (dataiAbs[k][location-1+dims[0]] + dataiAbs[k][location+1-dims[0]] - 2 * dataiAbs[k][location]);
					}
					
					if(Math.abs(yx) < Dmin){
						Dmin = Math.abs(yx);
						current = yx;
						minDPos = 4; 
					}
					
					//POSITION 1, 0, 1
					double zx = 0;
					if(i > 0 && i < dims[0]-1 && k > 0 && k < dims[2]-1){
						double xz = multipliers[5] * (dataiAbs[k-1][location-1] + dataiAbs[k+1][location+1] - 2 * dataiAbs[k][location]);
						if(Math.abs(xz) < Dmin){
							Dmin = Math.abs(xz);
							current = xz;
							minDPos = 5; 
						}
						
						zx = multipliers[6] * (dataiAbs[k+1][location-1] + dataiAbs[k-1][location+1] - 2 * dataiAbs[k][location]);
					}
					
					if(Math.abs(zx) < Dmin){
						Dmin = Math.abs(zx);
						current = zx;
						minDPos = 6; 
					}
					
					//POSITION 0, 1, 1
					double zy = 0;
					if(j > 0 && j < dims[1]-1 && k > 0 && k < dims[2]-1){
						double yz = multipliers[7] * (dataiAbs[k-1][location-dims[0]] + dataiAbs[k+1][location+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(yz) < Dmin){
							Dmin = Math.abs(yz);
							current = yz;
							minDPos = 7; 
						}
						
						zy = multipliers[8] * (dataiAbs[k+1][location-dims[0]] + dataiAbs[k-1][location+dims[0]] - 2 * dataiAbs[k][location]);
					}
					
					if(Math.abs(zy) < Dmin){
						Dmin = Math.abs(zy);
						current = zy;
						minDPos = 8; 
					}
					
					//POSITION 1, 1, 1
					double xyz4 = 0;
					if(i > 0 && i < dims[0]-1 && j > 0 && j < dims[1]-1 && k > 0 && k < dims[2]-1){
						double xyz = multipliers[9] * (dataiAbs[k-1][location-1-dims[0]] + dataiAbs[k+1][location+1+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xyz) < Dmin){
							Dmin = Math.abs(xyz);
							current = xyz;
							minDPos = 9; 
						}
						
						double xyz2 = multipliers[10] * (dataiAbs[k+1][location-1-dims[0]] + dataiAbs[k-1][location+1+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xyz2) < Dmin){
							Dmin = Math.abs(xyz2);
							current = xyz2;
							minDPos = 10; 
						}
						
						double xyz3 = multipliers[11] * (dataiAbs[k-1][location-1+dims[0]] + dataiAbs[k+1][location+1-dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xyz3) < Dmin){
							Dmin = Math.abs(xyz3);
							current = xyz3;
							minDPos = 11; 
						}
						
						xyz4 = multipliers[12] * (dataiAbs[k+1][location-1+dims[0]] + dataiAbs[k-1][location+1-dims[0]] - 2 * dataiAbs[k][location]);
					}
		
					if(Math.abs(xyz4) < Dmin){
						Dmin = Math.abs(xyz4);
						current = xyz4;
						minDPos = 12; 
					}
					
					result[k][location] = current;
		
					if(Dp != null){
						if(xyz4 >0)
							Dp[0][k][location] = ANGLES_0[minDPos];
						else
							Dp[0][k][location] = ANGLES_0[minDPos] + Math.PI;
						
						// In this double version the second angle gets PI/2 added.
						Dp[1][k][location] = ANGLES_1[minDPos] + Math.PI/2;
					}
				}	
		
	}
	
	
	public static void canny3DSheetAbsNMS(float[][] dataiAbs, float[][] result, int[] dims, float[] spacing){
		// Convenience form that passes null for angles.
		canny3DSheetAbsNMS(dataiAbs, result, null, dims, spacing);
	}
	


  public static void canny3DSheetAbsNMS(float magnitude[][], float abs_nms[][], float angles[][][], int size[], float spacing[]){
    // For each voxel, picks the direction with the largest absolute weighted second difference. It
    // keeps that value unless a flank difference one step further along the same direction, also
    // taken as an absolute value, is larger.
    float spacingSq[] = { spacing[0]*spacing[0], spacing[1]*spacing[1], spacing[2]*spacing[2] };

    // scale lists the 13 direction weights inline in direction order, with each pair's value
    // written twice.
    float scale[] = { 1f / spacingSq[0], 1f / spacingSq[1], 1f / spacingSq[2], 1f / (spacingSq[0] + spacingSq[1]), 1f / (spacingSq[0] + spacingSq[1]), 1f / (spacingSq[0] + spacingSq[2]), 1f / (spacingSq[0] + spacingSq[2]), 1f / (spacingSq[1] + spacingSq[2]), 1f / (spacingSq[1] + spacingSq[2]), 1f / (spacingSq[0] + spacingSq[1] + spacingSq[2]), 1f / (spacingSq[0] + spacingSq[1] + spacingSq[2]), 1f / (spacingSq[0] + spacingSq[1] + spacingSq[2]), 1f / (spacingSq[0] + spacingSq[1] + spacingSq[2])};

    int index;
    for(int x = 0; x < size[0]; x++){
      for(int y = 0; y < size[1]; y++){
        for(int z = 0; z < size[2]; z++){
          // index addresses (x, y) inside plane z; rows are size[0] apart.
          index = x + y * size[0];

          float mag_dir = 0;
          // mag is twice the centre value for the responses. It is reused further down as the
          // plus-side flank value.
          float mag = 2f * magnitude[z][index];

          int du = 0;
          float p;
          float mag_max;
          // response along direction 12, zero at the border
          float mag_last = 0f;
          
          // 0
          if((x > 0) && (x < size[0] - 1)){
            // mag_max starts from the absolute x response, 0 at the x border. Because all values
            // are absolute, the sign of the curvature does not affect which direction wins.
            mag_max = Math.abs(scale[0] * (magnitude[z][index - 1] + magnitude[z][index + 1] - mag));
          }
          else{
            mag_max = 0f;
          }
          du = 0;

          // 1
          if((y > 0) && (y < size[1] - 1)){
            p = Math.abs(scale[1] * (magnitude[z][index - size[0]] + magnitude[z][index + size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 1;
            }
          }

          // 2
          if((z > 0) && (z < size[2] - 1)){
            p = Math.abs(scale[2] * (magnitude[z - 1][index] + magnitude[z + 1][index] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 2;
            }
          }

          // 3
          if((x > 0) && (x < size[0] - 1) && (y > 0) && (y < size[1] - 1)){
            p = Math.abs(scale[3] * (magnitude[z][index - 1 - size[0]] + magnitude[z][index + 1 + size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 3;
            }

            // 4
            p = Math.abs(scale[4] * (magnitude[z][index - 1 + size[0]] + magnitude[z][index + 1 - size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 4;
            }
          }

          // 5
          if((x > 0) && (x < size[0] - 1) && (z > 0) && (z < size[2] - 1)){
            p = Math.abs(scale[5] * (magnitude[z - 1][index - 1] + magnitude[z + 1][index + 1] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 5;
            }

            // 6
            p = Math.abs(scale[6] * (magnitude[z + 1][index - 1] + magnitude[z - 1][index + 1] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 6;
            }
          }

          // 7
          if((y > 0) && (y < size[1] - 1) && (z > 0) && (z < size[2] - 1)){
            p = Math.abs(scale[7] * (magnitude[z - 1][index - size[0]] + magnitude[z + 1][index + size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 7;
            }

            // 8
            p = Math.abs(scale[8] * (magnitude[z + 1][index - size[0]] + magnitude[z - 1][index + size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 8;
            }
          }

          // 9
          if((x > 0) && (x < size[0] - 1) && (y > 0) && (y < size[1] - 1) && (z > 0) && (z < size[2] - 1)){
            p = Math.abs(scale[9] * (magnitude[z - 1][index - 1 - size[0]] + magnitude[z + 1][index + 1 + size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 9;
            }

            // 10
            p = Math.abs(scale[10] * (magnitude[z + 1][index - 1 - size[0]] + magnitude[z - 1][index + 1 + size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 10;
            }

            // 11
            p = Math.abs(scale[11] * (magnitude[z - 1][index - 1 + size[0]] + magnitude[z + 1][index + 1 - size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 11;
            }

            // 12
            p = Math.abs(scale[12] * (magnitude[z + 1][index - 1 + size[0]] + magnitude[z - 1][index + 1 - size[0]] - mag));
            // Direction 12's absolute response is saved before the comparison, because the angle
            // flip below needs it.
            mag_last = p;

            if(p > mag_max){
              mag_max = p;
              du = 12;
            }
          }

          // non-maximum suppression
          mag = 0f;
          // mag is reset to 0 just before this switch. mag and mag_dir are the absolute flank
          // values on the plus and minus side, and both stay 0 without a two-voxel margin, so such
          // voxels keep mag_max.
          switch(du){
            case 0:
              if((x > 1) && (x < size[0] - 2)){
                mag = Math.abs(scale[0] * (magnitude[z][index + 2] + magnitude[z][index] - 2f * magnitude[z][index + 1]));
                mag_dir = Math.abs(scale[0] * (magnitude[z][index - 2] + magnitude[z][index] - 2f * magnitude[z][index - 1]));
              }
              break;
            case 1:
              if((y > 1) && (y < size[1] - 2)){
                mag = Math.abs(scale[1] * (magnitude[z][index + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z][index + size[0]]));
                mag_dir = Math.abs(scale[1] * (magnitude[z][index - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z][index - size[0]]));
              }
              break;
            case 2:
              if((z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[2] * (magnitude[z + 2][index] + magnitude[z][index] - 2f * magnitude[z + 1][index]));
                mag_dir = Math.abs(scale[2] * (magnitude[z - 2][index] + magnitude[z][index] - 2f * magnitude[z - 1][index]));
              }
              break;
            case 3:
              if((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2)){
                mag = Math.abs(scale[3] * (magnitude[z][index + 2 + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z][index + 1 + size[0]]));
                mag_dir = Math.abs(scale[3] * (magnitude[z][index - 2 - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z][index - 1 - size[0]]));
              }
              break;
            case 4:
              if((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2)){
                mag = Math.abs(scale[4] * (magnitude[z][index + 2 - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z][index + 1 - size[0]]));
                mag_dir = Math.abs(scale[4] * (magnitude[z][index - 2 + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z][index - 1 + size[0]]));
              }
              break;
            case 5:
              if((x > 1) && (x < size[0] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[5] * (magnitude[z + 2][index + 2] + magnitude[z][index] - 2f * magnitude[z + 1][index + 1]));
                mag_dir = Math.abs(scale[5] * (magnitude[z - 2][index - 2] + magnitude[z][index] - 2f * magnitude[z - 1][index - 1]));
              }
              break;
            case 6:
              if((x > 1) && (x < size[0] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[6] * (magnitude[z - 2][index + 2] + magnitude[z][index] - 2f * magnitude[z - 1][index + 1]));
                mag_dir = Math.abs(scale[6] * (magnitude[z + 2][index - 2] + magnitude[z][index] - 2f * magnitude[z + 1][index - 1]));
              }
              break;
            case 7:
              if((y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[7] * (magnitude[z + 2][index + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z + 1][index + size[0]]));
                mag_dir = Math.abs(scale[7] * (magnitude[z - 2][index - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z - 1][index - size[0]]));
              }
              break;
            case 8:
              if((y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[8] * (magnitude[z - 2][index + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z - 1][index + size[0]]));
                mag_dir = Math.abs(scale[8] * (magnitude[z + 2][index - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z + 1][index - size[0]]));
              }
              break;
            case 9:
              if((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[9] * (magnitude[z + 2][index + 2 + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z + 1][index + 1 + size[0]]));
                mag_dir = Math.abs(scale[9] * (magnitude[z - 2][index - 2 - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z - 1][index - 1 - size[0]]));
              }
              break;
            case 10:
              if((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[10] * (magnitude[z - 2][index + 2 + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z - 1][index + 1 + size[0]]));
                mag_dir = Math.abs(scale[10] * (magnitude[z + 2][index - 2 - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z + 1][index - 1 - size[0]]));
              }
              break;
            case 11:
              if((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[11] * (magnitude[z + 2][index + 2 - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z + 1][index + 1 - size[0]]));
                mag_dir = Math.abs(scale[11] * (magnitude[z - 2][index - 2 + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z - 1][index - 1 + size[0]]));
              }
              break;
            case 12:
              if((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[12] * (magnitude[z - 2][index + 2 - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z - 1][index + 1 - size[0]]));
                mag_dir = Math.abs(scale[12] * (magnitude[z + 2][index - 2 + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z + 1][index - 1 + size[0]]));
              }
              break;
          }

          // Ties keep the voxel: mag_max 5 with flanks 5 and 3 stores 5.
          if((mag_max < mag) || (mag_max < mag_dir)){
            abs_nms[z][index] = 0f;
          }
          else{
            abs_nms[z][index] = mag_max;
          }

          // mag_last is 0 outside the full interior, and since it is an absolute value it can only
          // be positive or 0.
          if(angles != null){
            // flip by pi when there is no response along direction 12
            if(mag_last > 0.0){
              angles[0][z][index] = ANGLES_0[du];
            }
            else{
              angles[0][z][index] = (float)Math.PI + ANGLES_0[du];
            }

            // The second angle is stored unshifted in this float version.
            angles[1][z][index] = ANGLES_1[du];
          }
        }
      }
    }
  }

  public static void canny3DSheetAbsNMS(double magnitude[][], double abs_nms[][], int size[], double spacing[]){
    // Convenience form that passes null for the angle array.
    canny3DSheetAbsNMS(magnitude, abs_nms, null, size, spacing);
  }

/*
 *	3D Canny edge detection: non-maximum suppression on a stack of slices.
 */

	/**
	 *	canny3DSheetAbsNMS: 3D non-maximum suppression.
	 *	For every voxel the direction (out of 13) with the strongest weighted second difference
	 *	is chosen; the voxel keeps that value only if it is not smaller than the values of the
	 *	two neighbours along that direction, otherwise it is set to 0.
	 *	The slices are stored as 1-D arrays indexed by x + y * width.
	 *	If o3DAngle is not null, the two orientation angles of the chosen direction are stored there.
	 */
	public static void canny3DSheetAbsNMS(double [][] v3DSheetAbsNMS, double [][] v3DSheetPeakNMS, double [][][] o3DAngle, int [] d3DSSize, double [] d3DVoxel) {
		int i, j, k;
		double u;
		// weight holds the 13 direction weights: reciprocal squared voxel sizes on the axes and
		// reciprocal sums of them on the diagonals.
		double [] weight =  new double[13];

		// Per-direction weights derived from the squared voxel sizes
		double [] voxelSequ=new double [3];
		voxelSequ[0] = d3DVoxel[0]*d3DVoxel[0];
		voxelSequ[1] = d3DVoxel[1]*d3DVoxel[1];
		voxelSequ[2] = d3DVoxel[2]*d3DVoxel[2];

		weight[0] = 1.0 / (voxelSequ[0]);
		weight[1] = 1.0 / (voxelSequ[1]);
		weight[2] = 1.0 / (voxelSequ[2]);
		weight[3] = 1.0 / (voxelSequ[0] + voxelSequ[1]);
		weight[4] = weight[3];
		weight[5] = 1.0 / (voxelSequ[0] + voxelSequ[2]);
		weight[6] = weight[5];
		weight[7] = 1.0 / (voxelSequ[1] + voxelSequ[2]);
		weight[8] = weight[7];
		weight[9] = 1.0 / (voxelSequ[0] + voxelSequ[1] + voxelSequ[2]);
		weight[12] = weight[11] = weight[10] = weight[9];

		int  dir;
		// e_dim1 and e_dim2 are the absolute flank values on the plus and minus side. They are
		// reset per voxel, so a voxel without a two-voxel margin is compared against 0.
		double e_dim1=0,e_dim2=0, maxi;

		for (i = 0; i < d3DSSize[0]; i++) {
			for (j = 0; j < d3DSSize[1]; j++) {
				for (k = 0; k < d3DSSize[2]; k++) {
					int iIndex=i + j * d3DSSize[0];// array index(N-D -> 1-D)
					// val is twice the centre value; iIndex addresses (i, j) in plane k.
					double val=2.0 * v3DSheetAbsNMS[k][iIndex];
					e_dim1 = 0.0;
					e_dim2 = 0.0;

					dir=0;
					// maxi starts from the absolute x response (0 at the x border); later
					// directions must be strictly larger to replace it.
					if (i > 0 && i < d3DSSize[0] - 1)
						maxi = Math.abs((v3DSheetAbsNMS[k][iIndex - 1] +  v3DSheetAbsNMS[k][iIndex+ 1] - val) * weight[0]);
					else
						maxi= 0.0;

					if (j > 0 && j < d3DSSize[1] - 1) {
						u = Math.abs((v3DSheetAbsNMS[k][iIndex - d3DSSize[0]] +  v3DSheetAbsNMS[k][iIndex + d3DSSize[0]] - val) * weight[1]);
						if (u > maxi) {
							maxi = u;
							dir=1;
						}
					}

					if (k > 0 && k < d3DSSize[2] - 1) {
						u = Math.abs((v3DSheetAbsNMS[k - 1][iIndex] + v3DSheetAbsNMS[k+ 1][iIndex] - val) * weight[2]);
						if (u > maxi) {
							maxi = u;
							dir=2;
						}
					}

					if (i > 0 && i < d3DSSize[0] - 1 && j > 0 && j < d3DSSize[1] - 1) {
						u = Math.abs((v3DSheetAbsNMS[k][iIndex - 1 -d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex + 1 + d3DSSize[0]] - val) * weight[3]);
						if (u > maxi) {
							maxi = u;
							dir=3;
						}
						u = Math.abs((v3DSheetAbsNMS[k][iIndex - 1 + d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex + 1 - d3DSSize[0]] - val) * weight[4]);
						if (u > maxi) {
							maxi = u;
							dir=4;
						}
					}

					if (i > 0 && i < d3DSSize[0] - 1 && k > 0 && k < d3DSSize[2] - 1) {
						u = Math.abs((v3DSheetAbsNMS[k - 1][iIndex - 1] + v3DSheetAbsNMS[k + 1][iIndex + 1] - val) * weight[5]);
						if (u > maxi) {
							maxi = u;
							dir=5;
						}
						u = Math.abs((v3DSheetAbsNMS[k + 1][iIndex - 1] + v3DSheetAbsNMS[k - 1][iIndex + 1] - val) * weight[6]);
						if (u > maxi) {
							maxi = u;
							dir=6;
						}
					}

					if (j > 0 && j < d3DSSize[1] - 1 && k > 0 && k < d3DSSize[2] - 1) {
						u = Math.abs((v3DSheetAbsNMS[k - 1][iIndex - d3DSSize[0]] + v3DSheetAbsNMS[k + 1][iIndex + d3DSSize[0]] - val) * weight[7]);
						if (u > maxi) {
							maxi = u;
							dir=7;
						}
						u = Math.abs((v3DSheetAbsNMS[k + 1][iIndex - d3DSSize[0]] + v3DSheetAbsNMS[k - 1][iIndex + d3DSSize[0]] - val) * weight[8]);
						if (u > maxi) {
							maxi = u;
							dir=8;
						}
					}


					// All four space diagonals need interior i, j and k. After this block u holds
					// direction 12's absolute response or 0.
					if (i > 0 && i < d3DSSize[0] - 1 && j > 0 && j < d3DSSize[1] - 1 && k > 0 && k < d3DSSize[2] - 1) {
						u = Math.abs((v3DSheetAbsNMS[k - 1][iIndex - 1 - d3DSSize[0]] + v3DSheetAbsNMS[k + 1][iIndex + 1 + d3DSSize[0]] - val) * weight[9]);
						if (u > maxi) {
							maxi = u;
							dir=9;
						}
						u = Math.abs((v3DSheetAbsNMS[k + 1][iIndex - 1 - d3DSSize[0]] + v3DSheetAbsNMS[k - 1][iIndex + 1 + d3DSSize[0]] - val) * weight[10]);
						if (u > maxi) {
							maxi = u;
							dir=10;
						}
						u = Math.abs((v3DSheetAbsNMS[k - 1][iIndex - 1 + d3DSSize[0]] + v3DSheetAbsNMS[k + 1][iIndex + 1 - d3DSSize[0]] - val) * weight[11]);
						if (u > maxi) {
							maxi = u;
							dir=11;
						}
						u = Math.abs((v3DSheetAbsNMS[k + 1][iIndex - 1 + d3DSSize[0]] + v3DSheetAbsNMS[k - 1][iIndex + 1 - d3DSSize[0]] - val) * weight[12]);
						if (u > maxi) {
							maxi = u;
							dir=12;
						}
					} else
						u = 0.0;

					// Each case reads two voxels further along the chosen direction on both sides,
					// which needs the two-voxel margin checked first.
					switch (dir) { // NMS for every orientation
					case 0:
						if (i>1 && i<d3DSSize[0]-2) {
							e_dim1= Math.abs((v3DSheetAbsNMS[k][iIndex + 2] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k][iIndex + 1]) * weight[0]);
							e_dim2= Math.abs((v3DSheetAbsNMS[k][iIndex - 2] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k][iIndex - 1]) * weight[0]);
						}
						break;
					case 1:
						if (j>1 && j<d3DSSize[1]-2) {
							e_dim1= Math.abs((v3DSheetAbsNMS[k][iIndex+2 * d3DSSize[0]] +  v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k][iIndex + d3DSSize[0]]) * weight[1]);
							e_dim2= Math.abs((v3DSheetAbsNMS[k][iIndex-2 * d3DSSize[0]] +  v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k ][iIndex - d3DSSize[0]]) * weight[1]);
						}
						break;
					case 2:
						if (k>1 && k<d3DSSize[2]-2) {
							e_dim1= Math.abs((v3DSheetAbsNMS[k+2][iIndex] + v3DSheetAbsNMS[k][iIndex] - 2.0*v3DSheetAbsNMS[k+1][iIndex]) * weight[2]);
							e_dim2= Math.abs((v3DSheetAbsNMS[k-2][iIndex] + v3DSheetAbsNMS[k][iIndex] - 2.0*v3DSheetAbsNMS[k-1][iIndex]) * weight[2]);
						}
						break;
					case 3:
						if (i>1 && i<d3DSSize[0]-2 && j>1 && j<d3DSSize[1]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k][iIndex + 2 +2 *d3DSSize[0]]
									+ v3DSheetAbsNMS[k][iIndex] -2.0* v3DSheetAbsNMS[k][iIndex + 1 +  d3DSSize[0]]) * weight[3]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k][iIndex -2- 2 *d3DSSize[0]]
									+ v3DSheetAbsNMS[k][iIndex]-2.0 * v3DSheetAbsNMS[k][iIndex - 1 -  d3DSSize[0]]) * weight[3]);
						}
						break;
					case 4:
						if (i>1 && i<d3DSSize[0]-2 && j>1 && j<d3DSSize[1]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k][iIndex+2 -2*d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k][iIndex + 1 -  d3DSSize[0]]) * weight[4]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k][iIndex-2 +2*d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k][iIndex- 1 +  d3DSSize[0]]) * weight[4]);
						}
						break;
					case 5:
						if (i>1 && i<d3DSSize[0]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k+2][iIndex + 2] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex + 1]) * weight[5]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k-2][iIndex -2] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex -1]) * weight[5]);
						}
						break;
					case 6:
						if (i>1 && i<d3DSSize[0]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k-2][iIndex + 2] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex + 1]) * weight[5]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k+2][iIndex -2] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex -1]) * weight[5]);
						}
						break;
					case 7:
						if (j>1 && j<d3DSSize[1]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k+2][iIndex +2 *d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex + d3DSSize[0]]) * weight[7]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k-2][iIndex -2 *d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex -d3DSSize[0]]) * weight[7]);
						}
						break;
					case 8:
						if (j>1 && j<d3DSSize[1]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k-2][iIndex + 2 *d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex + d3DSSize[0]]) * weight[8]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k+2][iIndex -2 *d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex -d3DSSize[0]]) * weight[8]);
						}
						break;
					case 9:
						if (i>1 && i<d3DSSize[0]-2 && j>1 && j<d3DSSize[1]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k+2][iIndex + 2 +2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex + 1 +  d3DSSize[0]]) * weight[9]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k-2][iIndex - 2 -2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex - 1 -  d3DSSize[0]]) * weight[9]);
						}
						break;
					case 10:
						if (i>1 && i<d3DSSize[0]-2 && j>1 && j<d3DSSize[1]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k-2][iIndex + 2 +2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex + 1 +  d3DSSize[0]]) * weight[10]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k+2][iIndex - 2 -2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex - 1 -  d3DSSize[0]]) * weight[10]);
						}
						break;
					case 11:
						if (i>1 && i<d3DSSize[0]-2 && j>1 && j<d3DSSize[1]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k+2][iIndex + 2 -2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex + 1 -  d3DSSize[0]]) * weight[11]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k-2][iIndex - 2 +2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex - 1 +  d3DSSize[0]]) * weight[11]);
						}
						break;
					case 12:
						if (i>1 && i<d3DSSize[0]-2 && j>1 && j<d3DSSize[1]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k-2][iIndex + 2 -2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex + 1 -  d3DSSize[0]]) * weight[12]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k+2][iIndex - 2 +2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex - 1 +  d3DSSize[0]]) * weight[12]);
						}
						break;
					}

					// A flank larger than maxi sets it to 0; equal flanks keep the peak.
					if (maxi < e_dim1 || maxi < e_dim2)
						maxi = 0.0;

					// Every voxel is written, either with its peak value or with 0.
					v3DSheetPeakNMS[k][iIndex]=maxi;/* NMS-real value of peak */

					if (o3DAngle != null) {
						// u holds the value of direction 12 (0 outside the full interior)
						if (u>0.0)
							o3DAngle[0][k][iIndex]= ANGLES_0[dir];
						else
							o3DAngle[0][k][iIndex]= ANGLES_0[dir] +  Math.PI;

						// In this double version the second angle gets PI/2 added.
						o3DAngle[1][k][iIndex]= ANGLES_1[dir] + (Math.PI/2.0);
					}
				} // z
			}//j
		}//i
	}


	/**
	 * For each voxel, finds the most negative weighted second difference over the 13 directions.
	 * Where it is not positive, it stores the negated minimum as response, a weighted central
	 * first difference along that direction as slope, and xMath.atan of (slope, minimum) as
	 * orientation. Elsewhere all three outputs are 0.
	 */
	public static void canny3DSheetPhase(
	  float[][] grayStack, float[][] responseStack, float[][] slopeStack, float[][] orientationStack,
	  int[] stackDims, float[] scale )
	{
		// Squared scale per axis.
	  final float[] scaleSq =
	    { scale[0] * scale[0], scale[1] * scale[1], scale[2] * scale[2] };


		// Weights of the second differences along the 13 directions.
	  final float[] s = new float[ 13 ];

	  // s holds the weights in direction order: the reciprocal squared step length per axis and
	  // the reciprocal sums for the diagonals. Pairs and the four space diagonals share values.
	  s[0] = 1f / scaleSq[0];
	  s[1] = 1f / scaleSq[1];
	  s[2] = 1f / scaleSq[2];
	  s[3] = 1f / (scaleSq[0] + scaleSq[1]);
	  s[4] = s[3];
	  s[5] = 1f / (scaleSq[0] + scaleSq[2]);
	  s[6] = s[5];
	  s[7] = 1f / (scaleSq[1] + scaleSq[2]);
	  s[8] = s[7];
	  s[9] = 1f / (scaleSq[0] + scaleSq[1] + scaleSq[2]);
	  s[12] = s[9];
	  s[11] = s[9];
	  s[10] = s[9];

	  // v[j] is half the square root of s[j], i.e. 1 / (2 * step length), so v times (forward -
	  // backward neighbour) is a central first difference. With unit scale, v[0] = 0.5 and v[9] =
	  // 0.5 / sqrt(3), about 0.289.
	  final float[] v = new float[ 13 ];
	  for ( int j = 0; j < 13; j++ ) {
	    v[j] = 0.5f * (float)Math.sqrt( s[j] );
	  }

		// yStride, the row stride, is declared in the loop header and equals stackDims[0].
		for ( int x = 0, yStride = stackDims[0]; x < stackDims[0]; x++ )
		{
			for ( int y = 0; y < stackDims[1]; y++ )
			{
				for ( int z = 0; z < stackDims[2]; z++ )
				{
					// i addresses (x, y) in plane z; f3 is twice the centre value, subtracted in
					// every second difference.
					final int i = x + y * yStride;
					final float f_000 = grayStack[z][i];
					final float f3 = 2.f * f_000;

					float a0 = 0, a1 = 0, a2 = 0, a3 = 0, a4 = 0, a5 = 0, a6 = 0, a7 = 0, a8 = 0, a9 = 0, a10 = 0, a11 = 0,
					  a12 = 0;
					// min starts at 0 and becomes the x response only for interior x. At the x
					// border 0 is the value to beat, so only negative responses can win there.
					float min = 0;
					int minIdx = 0;

					// Second order difference in X direction
					if ( x > 0 && x < stackDims[0] - 1 ) {
						// Unlike the other axes, the x response is assigned to min directly, so an
						// interior voxel can start from a positive value.
						min = a0 = s[0] * (grayStack[z][i - 1] + grayStack[z][i + 1] - f3);
						minIdx = 0;
					}
					// Second order difference in Y direction
					if ( y > 0 && y < stackDims[1] - 1 )
					{
						a1 = s[1] * (grayStack[z][i - yStride] + grayStack[z][i + yStride] - f3);
					}
					// Each later direction replaces min only when strictly smaller; a1 stays 0 at
					// a y border and is still compared.
					if ( a1 < min )
					{
						min = a1;
						minIdx = 1;
					}
					// Second order difference in Z direction
					if ( z > 0 && z < stackDims[2] - 1 )
					{
						a2 = s[2] * (grayStack[z - 1][i] + grayStack[z + 1][i] - f3);
					}
					if ( a2 < min )
					{
						min = a2;
						minIdx = 2;
					}
					// Second order difference in XY direction
					if ( x > 0 && x < stackDims[0] - 1 && y > 0 && y < stackDims[1] - 1 )
					{
						a3 = s[3] * (grayStack[z][i - 1 - yStride] + grayStack[z][i + 1 + yStride] - f3);
						if ( a3 < min )
						{
							min = a3;
							minIdx = 3;
						}
						// a4 is compared after the block; at an x or y border it is 0 and can
						// still undercut a positive x response.
						a4 = s[4] * (grayStack[z][i - 1 + yStride] + grayStack[z][i + 1 - yStride] - f3);
					}
					// The same compare-after-block pattern is used for directions 6, 8 and 12.
					if ( a4 < min )
					{
						min = a4;
						minIdx = 4;
					}

					// Second order difference in XZ direction
					if ( x > 0 && x < stackDims[0] - 1 && z > 0 && z < stackDims[2] - 1 )
					{
						a5 = s[5] * (grayStack[z - 1][i - 1] + grayStack[z + 1][i + 1] - f3);
						if ( a5 < min )
						{
							min = a5;
							minIdx = 5;
						}
						a6 = s[6] * (grayStack[z + 1][i - 1] + grayStack[z - 1][i + 1] - f3);
					}
					if ( a6 < min )
					{
						min = a6;
						minIdx = 6;
					}

					// Second order difference in YZ direction
					if ( y > 0 && y < stackDims[1] - 1 && z > 0 && z < stackDims[2] - 1 )
					{
						a7 = s[7] * (grayStack[z - 1][i - yStride] + grayStack[z + 1][i + yStride] - f3);
						if ( a7 < min )
						{
							min = a7;
							minIdx = 7;
						}
						a8 = s[8] * (grayStack[z + 1][i - yStride] + grayStack[z - 1][i + yStride] - f3);
					}
					if ( a8 < min )
					{
						min = a8;
						minIdx = 8;
					}

					// Second order difference in XYZ direction
					if ( x > 0 && x < stackDims[0] - 1 && y > 0 && y < stackDims[1] - 1 && z > 0
					  && z < stackDims[2] - 1 )
					{
						a9 = s[9] * (grayStack[z - 1][i - 1 - yStride] + grayStack[z + 1][i + 1 + yStride] - f3);
						if ( a9 < min )
						{
							min = a9;
							minIdx = 9;
						}

						a10 = s[10] * (grayStack[z + 1][i - 1 - yStride] + grayStack[z - 1][i + 1 + yStride] - f3);
						if ( a10 < min )
						{
							min = a10;
							minIdx = 10;
						}

						a11 = s[11] * (grayStack[z - 1][i - 1 + yStride] + grayStack[z + 1][i + 1 - yStride] - f3);
						if ( a11 < min )
						{
							min = a11;
							minIdx = 11;
						}

						a12 = s[12] * (grayStack[z + 1][i - 1 + yStride] + grayStack[z - 1][i + 1 - yStride] - f3);
					}
					if ( a12 < min )
					{
					  min = a12;
						minIdx = 12;
					}

					// Only a non-positive minimum second difference gives a response.
					if ( !(min > 0) ) {
						float f1 = 0, f2 = 0, a = 0;
						switch (minIdx){
						case 0:
							if (x > 0 && x < stackDims[0] - 1){
								// The outer test repeats the response's border check so a is 0
								// where direction 0 had no neighbours. f1 and f2 need a two-voxel
								// margin and stay 0 without it.
								if (x > 1 && x < stackDims[0] - 2){
									f1 = s[0] * (grayStack[z][i + 2]
												    + grayStack[z][i ]
												    - 2 * grayStack[z][i + 1]);
									f2 = s[0] * (grayStack[z][i - 2]
												   + grayStack[z][i ]
												   - 2 * grayStack[z][i - 1]);
								}
								// Central slope along x. For example, neighbours 3 and 7 with unit
								// spacing give a = 0.5 * (7 - 3) = 2.
								a = v[0] * (grayStack[z][i + 1] - grayStack[z][i - 1]);
							}
							break;
						case 1:
							if (y > 0 && y < stackDims[1] - 1){
								if (y > 1 && y < stackDims[1] - 2){
									f1 = s[1] * (grayStack[z][i + 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z][i + yStride]);
									f2 = s[1] * (grayStack[z][i - 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z][i - yStride]);
								}
								a = v[1]
								* (grayStack[z][i + yStride] - grayStack[z][i - yStride]);
							}
							break;
						case 2:
							if (z > 0 && z < stackDims[2] - 1){
								if (z > 1 && z < stackDims[2] - 2){
									f1 = s[2] * (grayStack[z + 2][i]
																+ grayStack[z ][i]
																- 2 * grayStack[z + 1][i]);
									f2 = s[2] * (grayStack[z - 2][i]
																+ grayStack[z ][i]
																- 2 * grayStack[z - 1][i]);
								}
								// The z slope subtracts the plane below from the plane above at
								// the same index.
								a = v[2] * (grayStack[z+1][i] - grayStack[z-1][i]);
							}
							break;
						case 3:
							if (x > 0 && x < stackDims[0] - 1
								    && y > 0 && y < stackDims[1] - 1){
								if (x > 1 && x < stackDims[0] - 2
									      && y > 1 && y < stackDims[1] - 2){
									f1 = s[3] * (grayStack[z][i + 2 + 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z][i + 1 + yStride]);
									f2 = s[3] * (grayStack[z][i - 2 - 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z][i - 1 - yStride]);
								}
								a = v[3] * (grayStack[z][i + 1 + yStride]
										          - grayStack[z][i - 1 - yStride]);
							}
							break;
						case 4:
							if (x > 0 && x < stackDims[0] - 1
								  && y > 0 && y < stackDims[1] - 1){
								if (x > 1 && x < stackDims[0] - 2
									  && y > 1 && y < stackDims[1] - 2){
									f1 = s[4] * (grayStack[z][i + 2 - 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z][i + 1 - yStride]);
									f2 = s[4] * (grayStack[z][i - 2 + 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z][i - 1 + yStride]);
								}
								a = v[4] * (grayStack[z][i + 1 - yStride]
										        - grayStack[z][i - 1 + yStride]);
							}
							break;
						case 5:
							if (x > 0 && x < stackDims[0] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if ( x > 1 && x < stackDims[0] - 2
										&& z > 1 && z < stackDims[2] - 2){
									f1 = s[5] * (grayStack[z + 2][i + 2]
																+ grayStack[z][i]
																	      - 2 * grayStack[z + 1][i + 1]);
									f2 = s[5] * (grayStack[z - 2][i - 2]
																+ grayStack[z][i]
																	      - 2 * grayStack[z - 1][i - 1]);
								}
								a = v[5] * (grayStack[z + 1][i + 1]
										        - grayStack[z - 1][i - 1]);
							}
							break;
						case 6:
							if (x > 0 && x < stackDims[0] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if (x > 1 && x < stackDims[0] - 2
										&& z > 1 && z < stackDims[2] - 2){
									// Direction 6 uses s[5] and v[5], which equal s[6] and v[6].
									f1 = s[5] * (grayStack[z - 2][i + 2]
																+ grayStack[z][i]
																- 2 * grayStack[z - 1][i + 1]);
									f2 = s[5] * (grayStack[z + 2][i - 2]
																+ grayStack[z][i]
																- 2 * grayStack[z + 1][i - 1]);
								}
								// For direction 6 the slope runs from (x-1, z+1) to (x+1, z-1),
								// the same axis as its second difference.
								a = v[5] * (grayStack[z - 1][i + 1]
										        - grayStack[z + 1][i - 1]);
							}
							break;
						case 7:
							if (y > 0 && y < stackDims[1] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if ( y > 1 && y < stackDims[1] - 2
										&& z > 1 && z < stackDims[2] - 2){
									f1 = s[7] * (grayStack[z + 2][i + 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z + 1][i + yStride]);
									f2 = s[7] * (grayStack[z - 2][i - 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z - 1][i - yStride]);
								}
								a = v[7] * (grayStack[z + 1][i + yStride]
										        - grayStack[z - 1][i - yStride]);
							}
							break;
						case 8:
							if (y > 0 && y < stackDims[1] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if (y > 1 && y < stackDims[1] - 2
										&& z > 1 && z < stackDims[2] - 2){
									f1 = s[8] * (grayStack[z - 2][i + 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z - 1][i + yStride]);
									f2 = s[8] * (grayStack[z + 2][i - 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z + 1][i - yStride]);
								}
								a =  v[8] * (grayStack[z - 1][i + yStride]
										         - grayStack[z + 1][i - yStride]);
							}
							break;
						case 9:
							if (x > 0 && x < stackDims[0] - 1
									&& y > 0 && y < stackDims[1] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if (x > 1 && x < stackDims[0] - 2
										      && y > 1 && y < stackDims[1] - 2
										      && z > 1 && z < stackDims[2] - 2){
									f1 = s[9] * (grayStack[z + 2][i + 2 + 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z + 1][i + 1 + yStride]);
									f2 = s[9] * (grayStack[z - 2][i - 2 - 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z - 1][i - 1 - yStride]);
								}
								a = v[9] * (grayStack[z + 1][i + 1 + yStride]
										        - grayStack[z - 1][i - 1 - yStride]);
							}
							break;
						case 10:
							if (x > 0 && x < stackDims[0] - 1
									&& y > 0 && y < stackDims[1] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if (x > 1 && x < stackDims[0] - 2
										      && y > 1 && y < stackDims[1] - 2
										      && z > 1 && z < stackDims[2] - 2){
									f1 = s[10] * (grayStack[z - 2][i + 2 + 2 * yStride]
																  + grayStack[z][i]
																  - 2 * grayStack[z - 1][i + 1 + yStride]);
									f2 = s[10] * (grayStack[z + 2][i - 2 - 2 * yStride]
																  + grayStack[z][i]
																  - 2 * grayStack[z + 1][i - 1 - yStride]);
								}
								a = v[10] * (grayStack[z - 1][i + 1 + yStride]
										         - grayStack[z + 1][i - 1 - yStride]);
							}
							break;
						case 11:
							if ((x > 0 && x < stackDims[0] - 1)
									&& (y > 0 && y < stackDims[1] - 1)
									&& (z > 0 && z < stackDims[2] - 1)){
								if (x > 1 && x < stackDims[0] - 2
										      && y > 1 && y < stackDims[1] - 2
										      && z > 1 && z < stackDims[2] - 2){
									f1 = s[11] * (grayStack[z + 2][i + 2 - 2 * yStride]
																	+ grayStack[z][i]
																	- 2 * grayStack[z + 1][i + 1 - yStride]);
									f2 = s[11] * (grayStack[z - 2][i - 2 + 2 * yStride]
																	+ grayStack[z][i]
																	- 2 * grayStack[z - 1][i - 1 + yStride]);
								}
								a = v[11] * (grayStack[z + 1][i + 1 - yStride]
											    -grayStack[z - 1][i - 1 + yStride]);
							}
							break;
						case 12:
							if (x > 0 && x < stackDims[0] - 1
									&& y > 0 && y < stackDims[1] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if (x > 1 && x < stackDims[0] - 2
										      && y > 1 && y < stackDims[1] - 2
										      && z > 1 && z < stackDims[2] - 2) {
									f1 = s[12] * (grayStack[z - 2][i + 2 - 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z - 1][i + 1 - yStride]);
									f2 = s[12] * (grayStack[z + 2][i - 2 + 2 * yStride]
																+ grayStack[z][i]
																- 2 * grayStack[z + 1][i - 1 + yStride]);
								}
								a = v[12] * (grayStack[z - 1][i + 1 - yStride]
																- grayStack[z + 1][i - 1 + yStride]);
							}
							break;
						}

						// The response is the negated minimum, so it is never negative; a minimum
						// of exactly 0 stores 0.
						responseStack[z][i] = -min;
						slopeStack[z][i] = a;
						// xMath.atan receives the slope and the minimum as its two arguments, and
						// the result is narrowed to float.
						orientationStack[z][i] = (float)xMath.atan( a, min );
					} else {
						// A positive minimum means no negative curvature, so all three outputs are
						// cleared at this voxel.
						responseStack[z][i] = 0;
						slopeStack[z][i] = 0;
						orientationStack[z][i] = 0;
					}
				}
			}
		}
	}

	public static float laplace2D(
	  float[][] Hessian,
	  float theta, float psi )
	{
	  // Sines and cosines of both angles; the squared cosines are formed as 1 minus the squared
	  // sines.
	  final double stheta = Math.sin( theta );
	  final double ctheta = Math.cos( theta );
	  final double spsi = Math.sin( psi );
	  final double cpsi = Math.cos( psi );
	  final double stheta2 = stheta * stheta;
	  // The result combines the six upper-triangle entries of the matrix; the lower triangle is
	  // never read. For example, theta = psi = 0 gives Hessian[0][0] + Hessian[1][1].
	  final double ctheta2 = 1.0 - stheta2;
	  final double spsi2 = spsi * spsi;
	  final double cpsi2 = 1.0 - spsi2;

	  // The float method computes in double and narrows only the final sum.
	  return (float)(
	      Hessian[0][0] * ( ctheta2 * cpsi2 + spsi2 )
	    - Hessian[0][1] * 2.0 * stheta2 * cpsi * spsi
	    - Hessian[0][2] * 2.0 * ctheta * cpsi * stheta
	    + Hessian[1][1] * ( cpsi2 + ctheta2 * spsi2 )
	    - Hessian[1][2] * ctheta * stheta * spsi
	    + Hessian[2][2] * stheta2 );
	}

	public static double laplace2D(
	  double[][] Hessian,
	  double theta, double psi )
	{
	  // Same formula as the float version, returned without narrowing.
	  final double stheta = Math.sin( theta );
	  final double ctheta = Math.cos( theta );
	  final double spsi = Math.sin( psi );
	  final double cpsi = Math.cos( psi );
	  final double stheta2 = stheta * stheta;
	  final double ctheta2 = 1.0 - stheta2;
	  final double spsi2 = spsi * spsi;
	  final double cpsi2 = 1.0 - spsi2;

	  return
	      Hessian[0][0] * ( ctheta2 * cpsi2 + spsi2 )
 	    - Hessian[0][1] * 2.0 * stheta2 * cpsi * spsi
	    - Hessian[0][2] * 2.0 * ctheta * cpsi * stheta
	    + Hessian[1][1] * ( cpsi2 + ctheta2 * spsi2 )
	    - Hessian[1][2] * ctheta * stheta * spsi
	    + Hessian[2][2] * stheta2;
	}

	// Laplacian along principal axis
	public static float laplace2DX( final float[][] Hessian )
	{
		// The trace without the x term; for example, entries 2, 4 and 3 on the diagonal give 4 + 3
		// = 7.
		return ( Hessian[1][1] + Hessian[2][2] );
	}

	public static float laplace2DY( final float[][] Hessian )
	{
		// The trace without the y term.
		return ( Hessian[0][0] + Hessian[2][2] );
	}

	public static float laplace2DZ( final float[][] Hessian )
	{
		// The trace without the z term.
		return ( Hessian[0][0] + Hessian[1][1] );
	}

	// Laplacian along rotated axes
	public static float laplace2DXY( final float[][] Hessian )
	{
		// Half the xx and yy entries, minus the xy cross term, plus zz. For example, H00 = 2, H11
		// = 4, H01 = 1 and H22 = 3 give 0.5 * 6 - 1 + 3 = 5.
		return 0.5f * ( Hessian[0][0] + Hessian[1][1] ) - Hessian[0][1]
		    + Hessian[2][2];
	}

	public static float laplace2DX_Y( final float[][] Hessian )
	{
		// Mirror of laplace2DXY: the xy cross term is added instead of subtracted, so the two
		// differ by exactly 2 * Hessian[0][1].
		return 0.5f * ( Hessian[0][0] + Hessian[1][1] ) + Hessian[0][1]
		    + Hessian[2][2];
	}

	public static float laplace2DXZ( final float[][] Hessian )
	{
		// The x-z counterpart: half the xx and zz entries, minus the xz cross term, plus yy.
		return 0.5f * ( Hessian[0][0] + Hessian[2][2] ) - Hessian[0][2]
		    + Hessian[1][1];
	}

	public static float laplace2DX_Z( final float[][] Hessian )
	{
		return 0.5f * ( Hessian[0][0] + Hessian[2][2] ) + Hessian[0][2]
		    + Hessian[1][1];
	}

	public static float laplace2DYZ( final float[][] Hessian )
	{
		return 0.5f * ( Hessian[1][1] + Hessian[2][2] ) - Hessian[1][2]
		    + Hessian[0][0];
	}

	public static float laplace2DY_Z( final float[][] Hessian )
	{
		return 0.5f * ( Hessian[1][1] + Hessian[2][2] ) + Hessian[1][2]
		    + Hessian[0][0];
	}

	public static float laplace2DXYZ( final float[][] Hessian )
	{
		// 0.6666666 times the six-entry sum with all three cross terms subtracted. Each of the
		// other three space-diagonal versions flips the signs of two of the cross terms.
		return 0.6666666f
		    * ( Hessian[0][0] - Hessian[0][1] - Hessian[0][2] + Hessian[1][1]
		        - Hessian[1][2] + Hessian[2][2] );
	}

	public static float laplace2DXY_Z( final float[][] Hessian )
	{
		// Cross-term signs here are minus xy, plus xz and plus yz.
		return 0.6666666f
		    * ( Hessian[0][0] - Hessian[0][1] + Hessian[0][2] + Hessian[1][1]
		        + Hessian[1][2] + Hessian[2][2] );
	}

	public static float laplace2DX_YZ( final float[][] Hessian )
	{
		return 0.6666666f
		    * ( Hessian[0][0] + Hessian[0][1] - Hessian[0][2] + Hessian[1][1]
		        + Hessian[1][2] + Hessian[2][2] );
	}

	public static float laplace2DX_Y_Z( final float[][] Hessian )
	{
		return 0.6666666f
		    * ( Hessian[0][0] + Hessian[0][1] + Hessian[0][2] + Hessian[1][1]
		        - Hessian[1][2] + Hessian[2][2] );
	}

	// Laplacian along principal axis
	public static double laplace2DX( final double[][] Hessian )
	{
		// Double twin of the principal-axis helpers, reading the same entries.
		return ( Hessian[1][1] + Hessian[2][2] );
	}

	public static double laplace2DY( final double[][] Hessian )
	{
		return ( Hessian[0][0] + Hessian[2][2] );
	}

	public static double laplace2DZ( final double[][] Hessian )
	{
		return ( Hessian[0][0] + Hessian[1][1] );
	}

	// Laplacian along rotated axes
	public static double laplace2DXY( final double[][] Hessian )
	{
		// Double twin of the face-diagonal helpers, with the same sign pattern.
		return 0.5 * ( Hessian[0][0] + Hessian[1][1] ) - Hessian[0][1]
		    + Hessian[2][2];
	}

	public static double laplace2DX_Y( final double[][] Hessian )
	{
		return 0.5 * ( Hessian[0][0] + Hessian[1][1] ) + Hessian[0][1]
		    + Hessian[2][2];
	}

	public static double laplace2DXZ( final double[][] Hessian )
	{
		return 0.5 * ( Hessian[0][0] + Hessian[2][2] ) - Hessian[0][2]
		    + Hessian[1][1];
	}

	public static double laplace2DX_Z( final double[][] Hessian )
	{
		return 0.5 * ( Hessian[0][0] + Hessian[2][2] ) + Hessian[0][2]
		    + Hessian[1][1];
	}

	public static double laplace2DYZ( final double[][] Hessian )
	{
		return 0.5 * ( Hessian[1][1] + Hessian[2][2] ) - Hessian[1][2]
		    + Hessian[0][0];
	}

	public static double laplace2DY_Z( final double[][] Hessian )
	{
		return 0.5 * ( Hessian[1][1] + Hessian[2][2] ) + Hessian[1][2]
		    + Hessian[0][0];
	}

	public static double laplace2DXYZ( final double[][] Hessian )
	{
		// The factor is the float literal 0.6666666f, so even this double method scales by a
		// float-precision constant.
		return 0.6666666f
		    * ( Hessian[0][0] - Hessian[0][1] - Hessian[0][2] + Hessian[1][1]
		        - Hessian[1][2] + Hessian[2][2] );
	}

	public static double laplace2DXY_Z( final double[][] Hessian )
	{
		return 0.6666666f
		    * ( Hessian[0][0] - Hessian[0][1] + Hessian[0][2] + Hessian[1][1]
		        + Hessian[1][2] + Hessian[2][2] );
	}

	public static double laplace2DX_YZ( final double[][] Hessian )
	{
		return 0.6666666f
		    * ( Hessian[0][0] + Hessian[0][1] - Hessian[0][2] + Hessian[1][1]
		        + Hessian[1][2] + Hessian[2][2] );
	}

	public static double laplace2DX_Y_Z( final double[][] Hessian )
	{
		return 0.6666666f
		    * ( Hessian[0][0] + Hessian[0][1] + Hessian[0][2] + Hessian[1][1]
		        - Hessian[1][2] + Hessian[2][2] );
	}

	// Throws any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$( Throwable thrown ) throws T
	{
		// The unchecked cast to T has no effect at run time, so the original throwable is thrown
		// unchanged. The declared RuntimeException return type lets callers write throw
		// rethrow$(t) as a terminating statement.
		throw (T) thrown;
	}
}
