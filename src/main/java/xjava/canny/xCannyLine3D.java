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
 * All members are static and work on arrays the caller passes in, with float and double overloads
 * that mirror each other. Every double routine that looks up ANGLES_1 adds PI/2 to the second
 * angle, and no float routine does, so the two families give different second angles for the same
 * input.
 */
public class xCannyLine3D {
  static final boolean DEBUG = false;
  
  // direction indices
  private static final int X = 0;
  /**
   * Direction index k names the same stencil in every second-difference routine: 0, 1 and 2 step
   * along x, y and z; 3 and 4 along (1,1,0) and (1,-1,0); 5 and 6 along (1,0,1) and (1,0,-1); 7
   * and 8 along (0,1,1) and (0,1,-1); 9 to 12 along (1,1,1), (1,1,-1), (1,-1,1) and (1,-1,-1).
   * canny3DLine uses the same index for its thirteen Hessian combinations.
   */
  private static final int Y = 1;
  private static final int Z = 2;
  private static final int XY = 3;
  private static final int X_Y = 4;
  private static final int XZ = 5;
  private static final int X_Z = 6;
  private static final int YZ = 7;
  private static final int Y_Z = 8;
  private static final int XYZ = 9;
  private static final int XY_Z = 10;
  private static final int X_YZ = 11;
  private static final int X_Y_Z = 12;
  
  // the two angles of each direction
  private static final float Angle_X_0 = 0.0F;
  /**
   * The constants are radians: 0.7853982 is PI/4, 1.5707964 is PI/2 and 2.3561945 is 3*PI/4, each
   * as the nearest float. The first angle of a direction turns within the x-y plane and the second
   * tilts toward z, so Y is (PI/2, 0), Z is (0, PI/2) and the (1,0,-1) diagonal is (0, -PI/4).
   */
  private static final float Angle_X_1 = 0.0F;
  private static final float Angle_Y_0 = 1.5707964F;
  private static final float Angle_Y_1 = 0.0F;
  private static final float Angle_Z_0 = 0.0F;
  private static final float Angle_Z_1 = 1.5707964F;
  private static final float Angle_XY_0 = 0.7853982F;
  private static final float Angle_XY_1 = 0.0F;
  private static final float Angle_XZ_0 = 0.0F;
  private static final float Angle_XZ_1 = 0.7853982F;
  private static final float Angle_YZ_0 = 1.5707964F;
  private static final float Angle_YZ_1 = 0.7853982F;
  private static final float Angle_X_Y_0 = 2.3561945F;
  private static final float Angle_X_Y_1 = 0.0F;
  private static final float Angle_X_Z_0 = 0.0F;
  private static final float Angle_X_Z_1 = -0.7853982F;
  private static final float Angle_Y_Z_0 = 1.5707964F;
  private static final float Angle_Y_Z_1 = -0.7853982F;
  private static final float Angle_XYZ_0 = 0.7853982F;
  private static final float Angle_XYZ_1 = 0.7853982F;
  private static final float Angle_XY_Z_0 = 0.7853982F;
  private static final float Angle_XY_Z_1 = -0.7853982F;
  private static final float Angle_X_YZ_0 = 2.3561945F;
  private static final float Angle_X_YZ_1 = 0.7853982F;
  private static final float Angle_X_Y_Z_0 = 2.3561945F;
  private static final float Angle_X_Y_Z_1 = -0.7853982F;
  /**
   * Index k in ANGLES_0 and ANGLES_1 matches direction index k above (X, Y, Z, XY, X_Y, XZ, X_Z,
   * YZ, Y_Z, XYZ, XY_Z, X_YZ, X_Y_Z), the order in which the routines number their directions;
   * e.g. X_Y, which is 4, has angles 3*pi/4 and 0.
   */
  private static final float[] ANGLES_0 = new float[]{Angle_X_0, Angle_Y_0, Angle_Z_0, Angle_XY_0, Angle_X_Y_0,
      Angle_XZ_0, Angle_X_Z_0, Angle_YZ_0, Angle_Y_Z_0, Angle_XYZ_0, Angle_XY_Z_0, Angle_X_YZ_0, Angle_X_Y_Z_0};
  /**
   * ANGLES_1 runs from -PI/4 to PI/2. Its negative entries belong to the directions whose z step
   * has the opposite sign to their first nonzero step, such as X_Z, Y_Z, XY_Z and X_Y_Z; X_YZ,
   * whose z step matches its x step, gets +PI/4.
   */
  private static final float[] ANGLES_1 = new float[]{Angle_X_1, Angle_Y_1, Angle_Z_1, Angle_XY_1, Angle_X_Y_1,
      Angle_XZ_1, Angle_X_Z_1, Angle_YZ_1, Angle_Y_Z_1, Angle_XYZ_1, Angle_XY_Z_1, Angle_X_YZ_1, Angle_X_Y_Z_1};
  
  /**
   * Progress and verbose messages from diff2nd3D and both three-argument nms overloads go to ps,
   * which starts as System.out. Because it is static, reassigning it redirects them for every
   * caller at once. The start and total-time lines in main bypass it and always go to System.out.
   */
  public static PrintStream ps = System.out;
  
  
  public static void main(String argv[]) {
    String inPath = null;
    String outPath = null;
    String preamble = "x";
    float[] pixelSize = new float[]{1,1,1};
    
    double[] sigma = new double[]{1,1,1};
    double[] thres = new double[]{0.01,0.1};
    int minSize = 64;
    
    boolean doAttach = true;
    boolean doNeg = true;
    boolean doNms = true;
    boolean doDisp = false;
    boolean doLog = false;
    
    if (argv.length == 0) argv = new String[] {"-u"};
    
    // getArgs returns one slot per put, in the same order, and the code below walks those slots
    // with the cursor j, treating a null slot as an option that was not given. Adding, removing or
    // reordering a put without changing the reads below shifts every later option onto the wrong
    // variable.
    Object[] args = xArgs.getArgs(argv, "xjava.canny.xCannyLine3D", "This program provides 3D Canny calculation of the second derivatives on a 3D image volume.", 
        new xArgs()
        .put("-i  <inputPath>", 's', "Input image volume path.  (Default: '"+inPath+"')")
        .put("-o  <outPath>", 's', "Path for output image volume.  (Default: '"+outPath+"')")
        .put("-p  <preamble>", 's', "Preamble for the output image names.  (Default: '"+preamble+"')")
        .put("-h  <dx [dy dz]>", 'd', "Specify pixel size in x, y, z.  (Default: '"+pixelSize[0]+", "+pixelSize[1]+", "+pixelSize[2]+"')", 0)
        .put("-g  <sigmax [sigmay sigmaz]>", 'd', "Perform Gauss filtering of initial image volume, specification of sigma in x, y.  (Default: '"+sigma[0]+", "+sigma[1]+", "+sigma[2]+"')", 0)
        .put("-l  <lowThres highThres>", 'd', "Perform double thresholding, specification if lower and higher relative threshold for connecting regions.  (Default: '"+thres[0]+", "+thres[1]+"')", 2)
        .put("-m  <minsiz>", 'i', "Minimal size of returned regions (smaller regions are deleted).  (Default: '"+minSize+"')")
        .put("-a", 'b', "Attach original image volume values to output image volume (instead of values from derivatives)?  (Default: '"+doAttach+"')")
        .put("-n", 'b', "Keep maximal direction if it is negative (instead of positive)?  (Default: '"+doNeg+"')")
        .put("-s", 'b', "Perform non-maxima suppression?  (Default: '"+doNms+"')")
        .put("-d", 'b', "Display image volume?  (Default: '"+doDisp+"')")
        .put("-v", 'b', "Verbose?  (Default: '"+doLog+"')"));
    // j is advanced inside each test, so args[j - 1] is always the slot that was just checked.
    int j=0;
    if (args[j++] != null) inPath = (String) args[j -1];
    // Backslashes become forward slashes, so a path typed as C:\data\vol is used as C:/data/vol;
    // the output path gets the same treatment.
    if (inPath != null) inPath = inPath.replace('\\', '/');
    if (args[j++] != null) outPath = (String) args[j -1];
    if (outPath != null) outPath = outPath.replace('\\', '/');
    if (args[j++] != null) preamble = (String) args[j -1];
    if (args[j++] != null) {
      double[] dbl = (double[]) args[j -1];
      // One value sets all three sizes, a second overrides y and z, a third overrides only z: -h 2
      // 3 yields {2, 3, 3}. Any size below 1 is then raised to 1, so -h 0.5 yields {1, 1, 1}.
      if (dbl.length > 0) pixelSize[0] = pixelSize[1] = pixelSize[2] = (float) dbl[0];
      if (dbl.length > 1) pixelSize[1] = pixelSize[2] = (float) dbl[1];
      if (dbl.length > 2) pixelSize[2] = (float) dbl[2];
      if (pixelSize[0] < 1) pixelSize[0] = 1;
      if (pixelSize[1] < 1) pixelSize[1] = 1;
      if (pixelSize[2] < 1) pixelSize[2] = 1;
    }
    if (args[j++] != null) {
      double[] dbl = (double[]) args[j -1];
      // Sigma follows the same one, two or three value rule as the pixel size, but any component
      // below 1 sets sigma to null, which makes diff2nd3D skip smoothing entirely; -g 0.5
      // therefore turns smoothing off rather than clamping it to 1.
      if (dbl.length > 0) sigma[0] = sigma[1] = sigma[2] = (float) dbl[0];
      if (dbl.length > 1) sigma[1] = sigma[2] = (float) dbl[1];
      if (dbl.length > 2) sigma[2] = (float) dbl[2];
      if ((sigma[0] < 1) || (sigma[1] < 1) || (sigma[2] < 1)) sigma = null;
    }
    // A given -l option overwrites both thresholds, whose defaults are 0.01 and 0.1; the
    // thresholds are later handed unchanged to the region-linking step.
    if (args[j++] != null) {
      double[] dbl = (double[]) args[j -1];
      // A negative relative threshold disables connecting regions by nulling thres.
      if (thres.length > 0) thres[0] = (float) dbl[0];
      if (thres.length > 1) thres[1] = (float) dbl[1];
      if ((thres[0] < 0) || (thres[1] < 0)) thres = null;
    }
    // The -m value arrives boxed as an Integer and is unboxed into minSize, which only the
    // region-linking step reads.
    if (args[j++] != null) minSize = (Integer) args[j -1];
    // These switches take no value and toggle their default: -a turns attaching off, -n switches
    // from negative to positive sheets, -s turns both the local suppression and the thinning off,
    // -d turns display on and -v turns logging on.
    if (args[j++] != null) doAttach = !doAttach;
    if (args[j++] != null) doNeg = !doNeg;
    if (args[j++] != null) doNms = !doNms;
    if (args[j++] != null) doDisp = !doDisp;
    if (args[j++] != null) doLog = !doLog;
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
    // startTimeMillis feeds only the final processing-time message.
    long startTimeMillis = System.currentTimeMillis();
    
    if (doLog) {
      System.out.println("Start at "+Calendar.getInstance().getTime());
      
      if (doLog) ps.println("read original image volume " + inPath);
    }
    // readVolX returns a positional array: [0] the voxel values as float[], [1] the extents {mx,
    // my, mz}, [2] {numBits, numBands}. The bit depth and band count are only logged here.
    Object[] oo = xImageVolIO.readVolX(inPath);
    float[] inVolume = (float[]) oo[0];
    int[] mxmymz = (int[]) oo[1];
    int mx = mxmymz[0];
    int my = mxmymz[1];
    int mz = mxmymz[2];
    int[] numBitsNumBands = (int[]) oo[2];
    int numBits = numBitsNumBands[0];
    int numBands = numBitsNumBands[1];
    if (doLog) ps.println("mx, my, mz: (" + mx + ", " + my + ", " + mz + ")");
    if (doLog) ps.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
    
    // These only size and scale the display windows; they do not affect the computed volume.
    final int dispWidth = 1024;
    final int dispHeight = 1024;
    final int dispScale = 2;

    // The input is shown before any processing, with the volume extents, a 1024 by 1024 window and
    // scale 2.
    if (doDisp) xDisplay.DispVol(mx, my, mz, dispWidth, dispHeight, dispScale, inVolume, "original image volume", true, 2);
    
    if (doLog) ps.println("calculate second derivatives on a 3D image volume");
    
    int[] dimens = new int[]{mx, my, mz};
    // Only element [0], the response volume, is kept; the two angle volumes that diff2nd3D also
    // returns are dropped.
    float[] outVolume = diff2nd3D(inVolume, dimens, pixelSize, sigma, thres, minSize, doNeg, doNms, doLog)[0];
    
    // With attaching on, each voxel whose response is above 1e-7 takes the value of inVolume at
    // the same index instead, e.g. response 0.3 over intensity 120 becomes 120. Responses of 0,
    // below 0 or in (0, 1e-7] are left as they are.
    if (doAttach) {
      if (doLog) ps.println("attach original image volume values");
      for (int i=0; i<outVolume.length; ++i) {
        if (outVolume[i] > 0.0) {
          if (outVolume[i] > 1.0e-7) outVolume[i] = inVolume[i];
        }
      }
    }
    
    // The output directory is created, with any missing parents, before writeVol32 receives the
    // volume, its extents and the pixel size widened to double.
    if (outPath != null) {
      if (doLog) ps.println("write output image volume");
      File f = new File(outPath);
      if (! f.exists()) f.mkdirs();
      if (doLog) ps.println("write image volume to " + outPath);
      xImageVolIO.writeVol32(outPath, preamble, outVolume, dimens, new double[]{pixelSize[0], pixelSize[1], pixelSize[2]});
    }
    // The second display shows outVolume after attaching, so with attaching on the kept voxels
    // show intensities, not responses.
    if (doDisp) xDisplay.DispVol(mx, my, mz, dispWidth, dispHeight, dispScale, outVolume, "diff2nd3D image volume", true, 2);
    
    if (doLog) System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis() - startTimeMillis));
  }
  
  
  /**
   * Runs the whole chain on a float volume and returns {response, first angle, second angle}, each
   * with one entry per voxel. dims holds the x, y and z extents and inVolume must hold
   * dims[0]*dims[1]*dims[2] values; pixelSize scales every second difference.
   */
  public static float[][] diff2nd3D(float[] inVolume, int[] dims, float[] pixelSize, double[] sigma, double[] thres, int minSize, boolean doNeg, boolean doNms, boolean doLog) {
    // a stays the caller's array when no smoothing runs; the sheet routines called below only read
    // it.
    float[] a = inVolume;
    if (sigma != null) {
      // Smoothing needs sigma non-null and sigma[0] or sigma[1] positive; sigma[2] is not tested,
      // so sigma {0, 0, 2} skips it. Each kernel size is 8 sigma + 1 truncated, so sigma 1 gives 9
      // and sigma 1.5 gives 13.
      if ((sigma[0] > 0.0) || (sigma[1] > 0.0)) {
        if (doLog) ps.println("Gauss filtering at "+Calendar.getInstance().getTime());
        
        int kernelx = (int)(8.0 * sigma[0] + 1.0);
        int kernely = (int)(8.0 * sigma[1] + 1.0);
        int kernelz = (int)(8.0 * sigma[2] + 1.0);        
        if ((sigma[0] > 0.0) || (sigma[1] > 0.0)) a = xGauss.gauss3D(inVolume, dims[0], dims[1], dims[2], sigma[0], sigma[1], sigma[2], kernelx, kernely, kernelz);
      }
    }
    if (doLog) ps.println("calculate second derivatives at "+Calendar.getInstance().getTime());
    // b receives the response and dirs the two angles; both are fresh arrays sized from the input.
    float[] b = new float[inVolume.length];
    float[][] dirs = new float[2][inVolume.length];
    
    // doNeg chooses negative or positive second differences and doNms chooses the variant that
    // suppresses non-maxima along the chosen direction. The negative NMS call here resolves to the
    // five-argument float overload built on thirteen precomputed difference volumes, which needs
    // dirs non-null and marks rejected voxels with angle -1.
    if (!doNeg) {
      if (doNms) {
        canny3DSheetPosNMS(a, b, dirs, dims, pixelSize);
      } else {
        canny3DSheetPos(a, b, dirs, dims, pixelSize);
      }
    } else {
      if (doNms) {
        canny3DSheetNegNMS(a, b, dirs, dims, pixelSize);
      } else {
        canny3DSheetNeg(a, b, dirs, dims, pixelSize);
      }
    }
    
    // Thinning runs after the local suppression and is always called verbose, so it prints its
    // per-run counts to ps even when doLog is false. It changes only b; the angle arrays keep the
    // values they had before thinning.
    if (doNms) {
      if (doLog) ps.println("non-maxima suppression at "+Calendar.getInstance().getTime());
      nms(b, dims, true);
    }
    // Region linking uses connectivity 18, the low and high thresholds and minSize, and its result
    // replaces b; when thres is null this step is skipped and b is returned as thinned.
    if (thres != null) {
      if (doLog) ps.println("connect regions at "+Calendar.getInstance().getTime());
      double tl = thres[0];
      double th = thres[1];
      int conn = 18;
      b = xConnectRegion3Df.connectRegion3D(dims[0], dims[1], dims[2], conn, tl, th, minSize, b);
    }
    
    if (doLog) ps.println("diff2nd3D finished at "+Calendar.getInstance().getTime());
    // The angle arrays come straight from the sheet routine, so they cover every voxel, including
    // voxels that thinning or linking later set to 0.
    return new float[][]{b, dirs[0], dirs[1]};
  }
  
  
  /**
   * Double twin of the float pipeline: overload resolution sends it to the double sheet routines
   * and to xConnectRegion3D instead of xConnectRegion3Df. Those double routines that look up
   * ANGLES_1 add PI/2 to the second angle, so its angle output differs from the float pipeline's.
   */
  public static double[][] diff2nd3D(double[] inVolume, int[] dims, double[] pixelSize, double[] sigma, double[] thres, int minSize, boolean doNeg, boolean doNms, boolean doLog) {
    // a aliases inVolume unless smoothing replaces it; the double sheet routines only read it.
    double[] a = inVolume;
    if (sigma != null) {
      if ((sigma[0] > 0.0) || (sigma[1] > 0.0)) {
        if (doLog) ps.println("Gauss filtering at "+Calendar.getInstance().getTime());
        
        int kernelx = (int)(8.0 * sigma[0] + 1.0);
        int kernely = (int)(8.0 * sigma[1] + 1.0);
        int kernelz = (int)(8.0 * sigma[2] + 1.0);        
        if ((sigma[0] > 0.0) || (sigma[1] > 0.0)) a = xGauss.gauss3D(inVolume, dims[0], dims[1], dims[2], sigma[0], sigma[1], sigma[2], kernelx, kernely, kernelz);
      }
    }
    if (doLog) ps.println("calculate second derivatives at "+Calendar.getInstance().getTime());
    // Fresh result arrays sized from the input, so nothing below writes into the caller's volume.
    double[] b = new double[inVolume.length];
    double[][] dirs = new double[2][inVolume.length];
    
    if (!doNeg) {
      if (doNms) {
        canny3DSheetPosNMS(a, b, dirs, dims, pixelSize);
      } else {
        canny3DSheetPos(a, b, dirs, dims, pixelSize);
      }
    } else {
      if (doNms) {
        canny3DSheetNegNMS(a, b, dirs, dims, pixelSize);
      } else {
        canny3DSheetNeg(a, b, dirs, dims, pixelSize);
      }
    }
    
    // As in the float pipeline, thinning is called verbose and prints to ps regardless of doLog.
    if (doNms) {
      if (doLog) ps.println("non-maxima suppression at "+Calendar.getInstance().getTime());
      nms(b, dims, true);
    }
    if (thres != null) {
      if (doLog) ps.println("connect regions at "+Calendar.getInstance().getTime());
      double tl = thres[0];
      double th = thres[1];
      int conn = 18;
      // The double linker's result replaces b, just as in the float pipeline.
      b = xConnectRegion3D.connectRegion3D(dims[0], dims[1], dims[2], conn, tl, th, minSize, b);
    }
    
    if (doLog) ps.println("diff2nd3D finished at "+Calendar.getInstance().getTime());
    return new double[][]{b, dirs[0], dirs[1]};
  }
  
  
  //*******************
  //*** RGB methods ***
  //*******************
  
  public static int[][] diff2nd3DRGB(int[] inColor, int[] dims, double[] pixelSize, double[] sigma, double[] thres, int minSize, boolean doNeg, boolean doNms, boolean doNormalize, boolean doLog) {
    // Each packed colour is split with java.awt.Color into red, green and blue, which are then
    // processed as three independent scalar volumes; the alpha byte is ignored.
    int numBands = 3;
    double[][] inBand = new double[numBands][inColor.length];
    for (int i=0; i<inColor.length; ++i) {
      Color color = new Color(inColor[i]);
      inBand[0][i] = color.getRed();
      inBand[1][i] = color.getGreen();
      inBand[2][i] = color.getBlue();
    }
    
    // outBand is indexed [kind][band][voxel]: kind 0 is the response and kinds 1 and 2 the two
    // angles, while band 0, 1 and 2 is red, green and blue.
    double[][][] outBand = new double[numBands][3][];
    for (int q=0; q<inBand.length; ++q) {
      // The full pipeline, including smoothing, suppression, thinning and linking, runs once per
      // band, and with doLog on each run logs its own stages.
      double[][] res = diff2nd3D(inBand[q], dims, pixelSize, sigma, thres, minSize, doNeg, doNms, doLog);
      outBand[0][q] = res[0];
      outBand[1][q] = res[1];
      outBand[2][q] = res[2];
    }
    
    if (doNormalize) {
      // The scale comes from the range that xMinMax.minmax reports across all three response
      // bands, but values are only multiplied, not shifted: a range of 0 to 510 gives scale 0.5,
      // so 510 maps to 255. A constant volume skips the step.
      double[] minMax = xMinMax.minmax(outBand[0]);
      if (minMax[1] != minMax[0]) {
        double scale = 255.0 / (minMax[1] - minMax[0]);
        for (int q=0; q<outBand[0].length; ++q) {
          for (int i=0; i<outBand[0][q].length; ++i) {
            outBand[0][q][i] = (int)Math.round(scale * outBand[0][q][i]);
          }
        }      
      }
    }
    // map the direction angles onto 0..255
    double scale = 255.0 / 2.0 / Math.PI;
    // Angles are scaled by 255/(2 PI), so PI becomes 127.5 and rounds to 128; negative angles,
    // such as the -1 fill of the negative NMS routine or -PI/4, give negative results.
    for (int q=1; q<=2; ++q) {
      for (int i=0; i<outBand[q].length; ++i) {
        for (int j=0; j<outBand[q][i].length; ++j) outBand[q][i][j] = (int)Math.round(scale * outBand[q][i][j]);
      }
    }
    
    // out[k] packs kind k of the three bands into one colour: out[0] has the red, green and blue
    // responses as its channels, out[1] the first angles and out[2] the second. java.awt.Color
    // rejects any component outside 0 to 255 with IllegalArgumentException, so every rounded value
    // must be in that range by this point.
    int[][] out = new int[3][inColor.length];
    // When this test fails, out stays all zero.
    if (outBand[0][0] != null) {
      for (int q=0; q<numBands; ++q) {
        for (int i=0; i<inColor.length; ++i) {
          out[q][i] = new Color(
          (int)Math.round(outBand[q][0][i]),
          (int)Math.round(outBand[q][1][i]),
          (int)Math.round(outBand[q][2][i]))
          .getRGB();
        }
      }
    }
    return out;
  }
  
  
  //******************************
  //*** 3D calls of basemethod ***
  //******************************
  
  public static void canny3DLine(float[] inData, float[] outData, int[] dims, float[] pixelSize) {
    // gradDirs is null, so the full routine writes only outData and skips every angle write.
    float[][] gradDirs = null;
    canny3DLine(inData, outData, gradDirs, dims, pixelSize);
  }

/* Implements the 3D line and sheet position detectors.
*/
	public static void canny3DLine(float image[], float output[], float angle[][], int dimension[], float pixelsize[]) {
	// Only the diagonal and the upper triangle [0][1], [0][2], [1][2] are filled; the laplace2D
	// helpers read just those six entries, so the lower triangle can stay zero.
	float hesse[][] = new float[3][3];
	// Unlike the sheet routines, this one multiplies by products of pixel sizes instead of
	// dividing by squared spacings, e.g. pixelsize {2, 1, 1} gives scale[0] = 4 and scale[3] = 2.
	float scale[] = new float[13];
	scale[0] = pixelsize[0]*pixelsize[0];
	scale[1] = pixelsize[1]*pixelsize[1];
	scale[2] = pixelsize[2]*pixelsize[2];
	scale[3] = pixelsize[0]*pixelsize[1];
	scale[5] = pixelsize[0]*pixelsize[2];
	scale[7] = pixelsize[1]*pixelsize[2];
	// Despite their names, xoffset is the stride of one y step and yoffset the stride of one z
	// step.
	int xoffset = dimension[0];
	int yoffset = dimension[0]*dimension[1];
	// z runs innermost, so consecutive voxels sit a whole slice apart; each voxel reads only image
	// and writes only its own output entries, so the visiting order does not change the result.
	for (int i=0;i<dimension[0];++i)
	for (int j=0;j<dimension[1];++j)
	for (int k=0;k<dimension[2];++k) {
	// x varies fastest: in a 4 by 3 by 2 volume, voxel (2, 1, 1) is at 2 + 4 + 12 = 18.
	int offset = i + j*xoffset + k*yoffset;
	float center = 2.0f*image[offset];
	// A component whose stencil would leave the volume is set to 0, so voxels on a face get zero
	// entries instead of reading outside the array.
	if ( (i>0) && (i<dimension[0]-1) ) {
	hesse[0][0] = (image[offset-1]+image[offset+1]-center)*scale[0];
	} else hesse[0][0] = 0;
	if ( (j>0) && (j<dimension[1]-1) ) {
	hesse[1][1] = (image[offset-xoffset]+image[offset+xoffset]-center)*scale[1];
	} else hesse[1][1] = 0;
	if ( (k>0) && (k<dimension[2]-1) ) {
	hesse[2][2] = (image[offset-yoffset]+image[offset+yoffset]-center)*scale[2];
	} else hesse[2][2] = 0;
	// The mixed entry is the four-corner cross difference, the (+,+) and (-,-) corners minus the
	// (+,-) and (-,+) corners, times the pixel-size product, with no further division.
	if ( (i>0) && (i<dimension[0]-1) && (j>0) && (j<dimension[1]-1) ) {
	hesse[0][1] = (image[offset+1+xoffset]+image[offset-1-xoffset]-
	image[offset+1-xoffset]-image[offset-1+xoffset])*scale[3];
	} else hesse[0][1] = 0;
	if ( (i>0) && (i<dimension[0]-1) && (k>0) && (k<dimension[2]-1) ) {
	hesse[0][2] = (image[offset+1+yoffset]+image[offset-1-yoffset]-
	image[offset+1-yoffset]-image[offset-1+yoffset])*scale[5];
	} else hesse[0][2] = 0;
	if ( (j>0) && (j<dimension[1]-1) && (k>0) && (k<dimension[2]-1) ) {
	hesse[1][2] = (image[offset+xoffset+yoffset]+image[offset-xoffset-yoffset]-
	image[offset+xoffset-yoffset]-image[offset-xoffset+yoffset])*scale[7];
	} else hesse[1][2] = 0;
	// Each laplace2D helper combines the Hessian entries for one direction, called in index order;
	// the one with the largest absolute value wins and its signed value is kept. The tests are
	// strict, so on a tie the lower index stays.
	int index = 0;
	float enorm2 = laplace2DX(hesse);
	// norm is the running largest magnitude, while enorm2 keeps the signed value that produced it.
	float norm = Math.abs(enorm2);
	float enorm3 = laplace2DY(hesse);
	float htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 1;
	} enorm3 = laplace2DZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 2;
	} enorm3 = laplace2DXY(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 3;
	} enorm3 = laplace2DX_Y(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 4;
	} enorm3 = laplace2DXZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 5;
	} enorm3 = laplace2DX_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 6;
	} enorm3 = laplace2DYZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 7;
	} enorm3 = laplace2DY_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 8;
	} enorm3 = laplace2DXYZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 9;
	} enorm3 = laplace2DXY_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 10;
	} enorm3 = laplace2DX_YZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 11;
	} enorm3 = laplace2DX_Y_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 12;
	} output[offset] = enorm2;
	// The output keeps its sign and can be negative, unlike the sheet routines that clamp. For the
	// angle, enorm3 still holds the laplace2DX_Y_Z result, not necessarily the chosen one, so that
	// value's sign decides whether PI is added to the first angle.
	if (angle != null) {
	if (enorm3>0.0) {
	angle[0][offset] = ANGLES_0[index];
	} else {
	angle[0][offset] = ANGLES_0[index]+(float)Math.PI;
	} angle[1][offset] = ANGLES_1[index];
	}
	}
	}
	/**
	 * Passes null angles, so only the response volume is written.
	 */
	public static void canny3DLine(double image[], double output[], int dimension[], double pixelsize[]) {
	canny3DLine(image,output,null,dimension,pixelsize);
	}
	/**
	 * Same computation as the float version, except that the second angle is shifted by PI/2, so
	 * the Z direction gets PI and the X direction PI/2.
	 */
	public static void canny3DLine(double image[], double output[], double angle[][],int dimension[], double pixelsize[]) {
	// Same Hessian layout and pixel-size products as the float version, computed in double.
	double hesse[][] = new double[3][3];
	double scale[] = new double[13];
	scale[0] = pixelsize[0]*pixelsize[0];
	scale[1] = pixelsize[1]*pixelsize[1];
	scale[2] = pixelsize[2]*pixelsize[2];
	scale[3] = pixelsize[0]*pixelsize[1];
	scale[5] = pixelsize[0]*pixelsize[2];
	scale[7] = pixelsize[1]*pixelsize[2];
	// As in the float version, xoffset is the y stride and yoffset the z stride.
	int xoffset = dimension[0];
	int yoffset = dimension[0]*dimension[1];
	for (int i=0;i<dimension[0];++i)
	for (int j=0;j<dimension[1];++j)
	for (int k=0;k<dimension[2];++k) {
	int offset = i + j*xoffset + k*yoffset;
	double center = 2.0d*image[offset];
	if ( (i>0) && (i<dimension[0]-1) ) {
	hesse[0][0] = (image[offset-1]+image[offset+1]-center)*scale[0];
	} else hesse[0][0] = 0;
	if ( (j>0) && (j<dimension[1]-1) ) {
	hesse[1][1] = (image[offset-xoffset]+image[offset+xoffset]-center)*scale[1];
	} else hesse[1][1] = 0;
	if ( (k>0) && (k<dimension[2]-1) ) {
	hesse[2][2] = (image[offset-yoffset]+image[offset+yoffset]-center)*scale[2];
	} else hesse[2][2] = 0;
	if ( (i>0) && (i<dimension[0]-1) && (j>0) && (j<dimension[1]-1) ) {
	hesse[0][1] = (image[offset+1+xoffset]+image[offset-1-xoffset]-
	image[offset+1-xoffset]-image[offset-1+xoffset])*scale[3];
	} else hesse[0][1] = 0;
	if ( (i>0) && (i<dimension[0]-1) && (k>0) && (k<dimension[2]-1) ) {
	hesse[0][2] = (image[offset+1+yoffset]+image[offset-1-yoffset]-
	image[offset+1-yoffset]-image[offset-1+yoffset]) * scale[5];
	} else hesse[0][2] = 0;
	if ( (j>0) && (j<dimension[1]-1) && (k>0) && (k<dimension[2]-1) ) {
	hesse[1][2] = (image[offset+xoffset+yoffset]+image[offset-xoffset-yoffset]-
	image[offset+xoffset-yoffset]-image[offset-xoffset+yoffset])*scale[7];
	} else hesse[1][2] = 0;
	// Same largest-magnitude choice as the float version, with ties keeping the lower index.
	int index = 0;
	double enorm2 = laplace2DX(hesse);
	double norm = Math.abs(enorm2);
	double enorm3 = laplace2DY(hesse);
	double htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 1;
	} enorm3 = laplace2DZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 2;
	} enorm3 = laplace2DXY(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 3;
	} enorm3 = laplace2DX_Y(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 4;
	} enorm3 = laplace2DXZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 5;
	} enorm3 = laplace2DX_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 6;
	} enorm3 = laplace2DYZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 7;
	} enorm3 = laplace2DY_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 8;
	} enorm3 = laplace2DXYZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 9;
	} enorm3 = laplace2DXY_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 10;
	} enorm3 = laplace2DX_YZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 11;
	} enorm3 = laplace2DX_Y_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 12;
	} output[offset] = enorm2;
	if (angle != null) {
	// As in the float version, enorm3 holds the laplace2DX_Y_Z value here, and its sign decides
	// whether PI is added.
	if (enorm3>0.0) {
	angle[0][offset] = ANGLES_0[index];
	} else {
	angle[0][offset] = ANGLES_0[index] + Math.PI;
	} angle[1][offset] = ANGLES_1[index] + Math.PI/2.0;
	}
	}
	}
	/**
	 * Passes null angles, so only output is written.
	 */
	public static void canny3DSheetPos(float image[], float output[], int dimension[], float pixelsize[]) {
	canny3DSheetPos(image,output,null,dimension,pixelsize);
	}
	/**
	 * Keeps the largest positive directional second difference of each voxel, with no suppression
	 * along the direction; voxels where no difference is positive get 0.
	 */
	public static void canny3DSheetPos(float image[], float output[], float angle[][], int dimension[], float pixelsize[]) {
	float interpix[] = new float[3];
	// Differences are divided by the squared step length of each direction: pixelsize {1, 1, 2}
	// gives scale[0] = 1, scale[2] = 0.25, scale[3] = 0.5, scale[5] = 0.2 and scale[9] = 1/6.
	// Paired diagonals share one factor because they have equal length.
	interpix[0] = pixelsize[0]*pixelsize[0];
	interpix[1] = pixelsize[1]*pixelsize[1];
	interpix[2] = pixelsize[2]*pixelsize[2];
	float scale[] = new float[13];
	scale[0] = 1.0f/interpix[0];
	scale[1] = 1.0f/interpix[1];
	scale[2] = 1.0f/interpix[2];
	scale[3] = 1.0f/(interpix[0] + interpix[1]);
	scale[4] = scale[3];
	scale[5] = 1.0f/(interpix[0] + interpix[2]);
	scale[6] = scale[5];
	scale[7] = 1.0f/(interpix[1] + interpix[2]);
	scale[8] = scale[7];
	scale[9] = 1.0f/(interpix[0] + interpix[1] + interpix[2]);
	scale[10] = scale[9];
	scale[11] = scale[9];
	scale[12] = scale[9];
	int xoffset = dimension[0];
	int yoffset = dimension[0]*dimension[1];
	for (int i=0;i<dimension[0];++i)
	for (int j=0;j<dimension[1];++j)
	for (int k=0;k<dimension[2];++k) {
	int offset = i + j*xoffset + k*yoffset;
	float enorm2;
	float center = 2.0f*image[offset];
	// index follows the shared direction numbering and is reset for each voxel.
	int index = 0;
	if ( (i>0) && (i<dimension[0]-1) ) {
	enorm2 = (image[offset-1]+image[offset+1]-center)*scale[0];
	} else enorm2 = 0.f;
	// norm starts at the x value even when it is negative; later directions replace it only when
	// strictly greater, and the y and z values outside the interior compete as 0.
	float norm = enorm2;
	if ( (j>0) && (j<dimension[1]-1) ) {
	enorm2 = (image[offset-xoffset]+image[offset+xoffset]-center)*scale[1];
	} else enorm2 = 0.f;
	// Strict test: on a tie the lower index keeps the direction.
	if (enorm2>norm) {
	norm = enorm2; index = 1;
	} if ( (k>0) && (k<dimension[2]-1) ) {
	enorm2 = (image[offset-yoffset]+image[offset+yoffset]-center)*scale[2];
	} else enorm2 = 0.f;
	if (enorm2>norm) {
	norm = enorm2; index = 2;
	} if ( (i>0) && (i<dimension[0]-1) && (j>0) && (j<dimension[1]-1) ) {
	// Diagonal pairs are compared only inside the interior; outside it enorm2 is set to 0 without
	// a comparison, so it cannot displace the running maximum.
	enorm2 = (image[offset-1-xoffset]+image[offset+1+xoffset]-center)*scale[3];
	if (enorm2>norm) {
	norm = enorm2; index = 3;
	} enorm2 = (image[offset-1+xoffset]+image[offset+1-xoffset]-center)*scale[4];
	if (enorm2>norm) {
	norm = enorm2; index = 4;
	}
	} else enorm2 = 0.0f;
	if ( (i>0) && (i<dimension[0]-1) && (k>0) && (k<dimension[2]-1) ) {
	enorm2 = (image[offset-1-yoffset]+image[offset+1+yoffset]-center)*scale[5];
	if (enorm2>norm) {
	norm = enorm2; index = 5;
	} enorm2 = (image[offset-1+yoffset]+image[offset+1-yoffset]-center)*scale[6];
	if (enorm2>norm) {
	norm = enorm2; index = 6;
	}
	} else enorm2 = 0.0f;
	if ( (j>0) && (j<dimension[1]-1) && (k>0) && (k<dimension[2]-1) ) {
	enorm2 = (image[offset-xoffset-yoffset]+image[offset+xoffset+yoffset]-center)*scale[7];
	if (enorm2>norm) {
	norm = enorm2; index = 7;
	} enorm2 = (image[offset-xoffset+yoffset]+image[offset+xoffset-yoffset]-center)*scale[8];
	if (enorm2>norm) {
	norm = enorm2; index = 8;
	}
	} else enorm2 = 0.0f;
	if ( (i>0) && (i<dimension[0]-1) && (j>0) && (j<dimension[1]-1) && (k>0) && (k<dimension[2]-1) ) {
	enorm2 = (image[offset-1-xoffset-yoffset]+image[offset+1+xoffset+yoffset]-center)*scale[9];
	if (enorm2>norm) {
	norm = enorm2; index = 9;
	} enorm2 = (image[offset-1-xoffset+yoffset]+image[offset+1+xoffset-yoffset]-center)*scale[10];
	if (enorm2>norm) {
	norm = enorm2; index = 10;
	} enorm2 = (image[offset-1+xoffset-yoffset]+image[offset+1-xoffset+yoffset]-center)*scale[11];
	if (enorm2>norm) {
	norm = enorm2; index = 11;
	} enorm2 = (image[offset-1+xoffset+yoffset]+image[offset+1-xoffset-yoffset]-center)*scale[12];
	if (enorm2>norm) {
	norm = enorm2; index = 12;
	}
	} else enorm2 = 0.0f;
	// A maximum of 0 or less is stored as 0, e.g. all thirteen differences at -3 give output 0
	// with index 0.
	if (norm>0.0) {
	output[offset] = norm;
	} else output[offset] = 0.0f;
	if (angle != null) {
	// enorm2 holds the last value computed, the (1,-1,-1) difference in the interior or 0
	// elsewhere, and its sign decides whether PI is added; off the interior the first angle
	// therefore always gets PI added.
	if (enorm2>0.0) {
	angle[0][offset] = ANGLES_0[index];
	} else {
	angle[0][offset] = ANGLES_0[index]+(float)Math.PI;
	} angle[1][offset] = ANGLES_1[index];
	}
	}
	}
	/**
	 * Passes null directions, so only output is written.
	 */
	public static void canny3DSheetPos(double image[], double output[], int dimension[], double pixelsize[]) {
	canny3DSheetPos(image,output,null,dimension,pixelsize);
	}




    /**
     * Double twin of the float routine with the same choice of the largest positive difference and
     * the same border rules; it adds PI/2 to the second angle.
     */
    public static void canny3DSheetPos(double[] input, double[] output, double[][] directions,
                                int[] sizes, double[] spacing) {
        double[] spacingSquared = new double[3];
        spacingSquared[0] = spacing[0] * spacing[0];
        spacingSquared[1] = spacing[1] * spacing[1];
        spacingSquared[2] = spacing[2] * spacing[2];
        double[] weight = new double[13];
        weight[0] = 1 / spacingSquared[0];
        weight[1] = 1 / spacingSquared[1];
        weight[2] = 1 / spacingSquared[2];
        weight[3] = 1 / (spacingSquared[0] + spacingSquared[1]);
        weight[4] = weight[3];
        weight[5] = 1 / (spacingSquared[0] + spacingSquared[2]);
        weight[6] = weight[5];
        weight[7] = 1 / (spacingSquared[1] + spacingSquared[2]);
        weight[8] = weight[7];
        weight[9] = 1 / (spacingSquared[0] + spacingSquared[1] + spacingSquared[2]);
        weight[10] = weight[9];
        weight[11] = weight[9];
        weight[12] = weight[9];
        // ccol is the stride of one y step and cpag of one z step.
        int ccol = sizes[0];
        int cpag = sizes[0] * sizes[1];
        for (int xpos = 0; xpos < sizes[0]; xpos++) {
            for (int ypos = 0; ypos < sizes[1]; ypos++) {
                for (int zpos = 0; zpos < sizes[2]; zpos++) {
                    int i = xpos + ypos * ccol + zpos * cpag;
                    int dir = 0;
                    double twiceCenter;
                    double diff = 0;
                    double maxDiff = 0;
                    // Each second difference is the sum of the two opposite neighbours minus twice
                    // the centre, so twiceCenter is computed once per voxel and reused for all 13
                    // directions.
                    twiceCenter = 2 * input[i];
                    // Outside the x interior the x difference is 0, and it still seeds maxDiff, so
                    // a voxel on an x face starts from 0 instead of a negative value.
                    if (xpos > 0 && xpos < sizes[0] - 1) {
                        diff = (input[i - 1] + input[i + 1] - twiceCenter)
                                * weight[0];
                    } else {
                        diff = 0;
                    }
                    maxDiff = diff;
                    if (ypos > 0 && ypos < sizes[1] - 1) {
                        diff = (input[i - ccol] + input[i + ccol] - twiceCenter)
                                * weight[1];
                    } else {
                        diff = 0;
                    }
                    if (diff > maxDiff) {
                        maxDiff = diff;
                        dir = 1;
                    }
                    if (zpos > 0 && zpos < sizes[2] - 1) {
                        diff = (input[i - cpag] + input[i + cpag] - twiceCenter)
                                * weight[2];
                    } else {
                        diff = 0;
                    }
                    if (diff > maxDiff) {
                        maxDiff = diff;
                        dir = 2;
                    }
                    if (xpos > 0 && xpos < sizes[0] - 1 && ypos > 0
                            && ypos < sizes[1] - 1) {
                        diff = (input[i - 1 - ccol] + input[i + 1 + ccol] - twiceCenter)
                                * weight[3];
                        // Strict test: on a tie the lower index keeps the direction.
                        if (diff > maxDiff) {
                            maxDiff = diff;
                            dir = 3;
                        }
                        diff = (input[i - 1 + ccol] + input[i + 1 - ccol] - twiceCenter)
                                * weight[4];
                        if (diff > maxDiff) {
                            maxDiff = diff;
                            dir = 4;
                        }
                    } else {
                        diff = 0;
                    }
                    if (xpos > 0 && xpos < sizes[0] - 1 && zpos > 0
                            && zpos < sizes[2] - 1) {
                        diff = (input[i - 1 - cpag] + input[i + 1 + cpag] - twiceCenter)
                                * weight[5];
                        if (diff > maxDiff) {
                            maxDiff = diff;
                            dir = 5;
                        }
                        diff = (input[i - 1 + cpag] + input[i + 1 - cpag] - twiceCenter)
                                * weight[6];
                        if (diff > maxDiff) {
                            maxDiff = diff;
                            dir = 6;
                        }
                    } else {
                        diff = 0;
                    }
                    if (ypos > 0 && ypos < sizes[1] - 1 && zpos > 0
                            && zpos < sizes[2] - 1) {
                        diff = (input[i - ccol - cpag] + input[i + ccol + cpag] - twiceCenter)
                                * weight[7];
                        if (diff > maxDiff) {
                            maxDiff = diff;
                            dir = 7;
                        }
                        diff = (input[i - ccol + cpag] + input[i + ccol - cpag] - twiceCenter)
                                * weight[8];
                        if (diff > maxDiff) {
                            maxDiff = diff;
                            dir = 8;
                        }
                    } else {
                        diff = 0;
                    }
                    if (xpos > 0 && xpos < sizes[0] - 1 && ypos > 0
                            && ypos < sizes[1] - 1 && zpos > 0
                            && zpos < sizes[2] - 1) {
                        diff = (input[i - 1 - ccol - cpag]
                                + input[i + 1 + ccol + cpag] - twiceCenter)
                                * weight[9];
                        if (diff > maxDiff) {
                            maxDiff = diff;
                            dir = 9;
                        }
                        diff = (input[i - 1 - ccol + cpag]
                                + input[i + 1 + ccol - cpag] - twiceCenter)
                                * weight[10];
                        if (diff > maxDiff) {
                            maxDiff = diff;
                            dir = 10;
                        }
                        diff = (input[i - 1 + ccol - cpag]
                                + input[i + 1 - ccol + cpag] - twiceCenter)
                                * weight[11];
                        if (diff > maxDiff) {
                            maxDiff = diff;
                            dir = 11;
                        }
                        diff = (input[i - 1 + ccol + cpag]
                                + input[i + 1 - ccol - cpag] - twiceCenter)
                                * weight[12];
                        if (diff > maxDiff) {
                            maxDiff = diff;
                            dir = 12;
                        }
                    } else {
                        diff = 0;
                    }
                    // A maximum of 0 or less is stored as 0.
                    if (maxDiff > 0) {
                        output[i] = maxDiff;
                    } else {
                        output[i] = 0;
                    }
                    if (directions != null) {
                        // diff is the last difference computed, the (1,-1,-1) one in the interior
                        // or 0 elsewhere, so off the interior PI is always added to the first
                        // angle.
                        if (diff > 0) {
                            directions[0][i] = ANGLES_0[dir];
                        } else {
                            directions[0][i] = ANGLES_0[dir]
                                    + Math.PI;
                        }
                        directions[1][i] = ANGLES_1[dir]
                                + Math.PI / 2;
                    }

                }
            }
        }
    }

    /**
     * Precomputes all thirteen difference volumes with the float diff2nd3D, then keeps each
     * voxel's most negative difference, negated, only if it is no greater than the same-direction
     * difference at both neighbours on that line. Peak memory is thirteen extra volumes the size
     * of the input. directions must be non-null, since both rows are filled with -1 first.
     */
    public static void canny3DSheetNegNMS(float[] input, float[] output, float[][] directions,
                                   int[] sizes, float[] spacing) {
        float[] dXX = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] dYY = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] dZZ = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] dXYMain = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] dXZMain = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] dYZMain = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] dXYAnti = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] dXZAnti = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] dYZAnti = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] dDiagA = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] dDiagB = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] dDiagC = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] dDiagD = new float[sizes[0] * sizes[1] * sizes[2]];
        // Every voxel starts at response 0 and angles -1; only kept voxels overwrite these, so -1
        // marks a voxel that was rejected or had no negative difference.
        Arrays.fill(output, 0);
        Arrays.fill(directions[0], -1);
        Arrays.fill(directions[1], -1);
        // Each array holds 0 where its stencil would leave the volume, and those zeros are what
        // the neighbour comparisons below read near the faces.
        diff2nd3D(input, dXX, dYY, dZZ, dXYMain, dXZMain,
                dYZMain, dXYAnti, dXZAnti, dYZAnti, dDiagA, dDiagB,
                dDiagC, dDiagD, sizes, spacing);
        float minim = 0;
        // One-element array used as an out parameter: minValue writes the winning index into
        // intpoint[0].
        int[] intpoint = new int[1];
        // ccol is the y stride and cpag the z stride.
        int ccol = sizes[0];
        int cpag = sizes[0] * sizes[1];
        // The visiting order does not matter here because every comparison reads the precomputed
        // arrays, never output.
        for (int xpos = 0; xpos < sizes[0]; xpos++) {
            for (int ypos = 0; ypos < sizes[1]; ypos++) {
                for (int zpos = 0; zpos < sizes[2]; zpos++) {
                    int i = xpos + ypos * ccol + zpos * cpag;
                    // The arguments go in index order, XYMain before XYAnti and XZMain before
                    // XZAnti, so the returned index uses the shared direction numbering even
                    // though the arrays are declared in a different order.
                    minim = minValue(dXX[i], dYY[i], dZZ[i],
                            dXYMain[i], dXYAnti[i], dXZMain[i], dXZAnti[i],
                            dYZMain[i], dYZAnti[i], dDiagA[i], dDiagB[i],
                            dDiagC[i], dDiagD[i], intpoint);
                    // Only a strictly negative minimum can be kept; a minimum of 0, as at many
                    // border voxels, leaves the defaults of 0 and -1.
                    if (minim < 0) {
                        switch (intpoint[0]) {
                            case 0:
                                // A voxel is kept when its value is at most the x difference at
                                // both x neighbours; ties pass, so a flat run of equal minima
                                // keeps every voxel. For example dXX of -2, -5, -3 at x-1, x, x+1
                                // stores 5 with angles (0, 0).
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && minim <= dXX[i + 1]
                                        && minim <= dXX[i - 1]) {
                                    output[i] = -minim;
                                    directions[0][i] = 0;
                                    directions[1][i] = 0;
                                }
                                break;
                            case 1:
                                if (ypos > 0 && ypos < sizes[1] - 1
                                        && minim <= dYY[i + ccol]
                                        && minim <= dYY[i - ccol]) {
                                    output[i] = -minim;
                                    // The angles are written as literals that match ANGLES_0 and
                                    // ANGLES_1 for the same index, e.g. index 1 gets (PI/2, 0);
                                    // the cast applies to Math.PI before the division.
                                    directions[0][i] = (float) Math.PI / 2;
                                    directions[1][i] = 0;
                                }
                                break;
                            case 2:
                                if (zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= dZZ[i + cpag]
                                        && minim <= dZZ[i - cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = 0;
                                    directions[1][i] = (float) Math.PI / 2;
                                }
                                break;
                            case 3:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && ypos > 0 && ypos < sizes[1] - 1
                                        && minim <= dXYMain[i + 1 + ccol]
                                        && minim <= dXYMain[i - 1 - ccol]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI / 4;
                                    directions[1][i] = 0;
                                }
                                break;
                            case 4:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && ypos > 0 && ypos < sizes[1] - 1
                                        && minim <= dXYAnti[i + 1 - ccol]
                                        && minim <= dXYAnti[i - 1 + ccol]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI * 3 / 4;
                                    directions[1][i] = 0;
                                }
                                break;
                            // Case 6 comes before case 5 in the source; order inside the switch
                            // does not matter because every case ends in break.
                            case 6:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= dXZAnti[i + 1 - cpag]
                                        && minim <= dXZAnti[i - 1 + cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = 0;
                                    directions[1][i] = (float) -Math.PI / 4;
                                }
                                break;
                            case 5:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= dXZMain[i + 1 + cpag]
                                        && minim <= dXZMain[i - 1 - cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = 0;
                                    directions[1][i] = (float) Math.PI / 4;
                                }
                                break;
                            case 7:
                                if (ypos > 0 && ypos < sizes[1] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= dYZMain[i + ccol + cpag]
                                        && minim <= dYZMain[i - ccol - cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI / 2;
                                    directions[1][i] = (float) Math.PI / 4;
                                }
                                break;
                            case 8:
                                if (ypos > 0 && ypos < sizes[1] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= dYZAnti[i + ccol - cpag]
                                        && minim <= dYZAnti[i - ccol + cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI / 2;
                                    directions[1][i] = (float) -Math.PI / 4;
                                }
                                break;
                            case 9:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && ypos > 0 && ypos < sizes[1] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= dDiagA[i + 1 + ccol + cpag]
                                        && minim <= dDiagA[i - 1 - ccol - cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI / 4;
                                    directions[1][i] = (float) Math.PI / 4;
                                }
                                break;
                            case 10:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && ypos > 0 && ypos < sizes[1] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= dDiagB[i + 1 + ccol - cpag]
                                        && minim <= dDiagB[i - 1 - ccol + cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI / 4;
                                    directions[1][i] = (float) -Math.PI / 4;
                                }
                                break;
                            case 11:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && ypos > 0 && ypos < sizes[1] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= dDiagC[i + 1 - ccol + cpag]
                                        && minim <= dDiagC[i - 1 + ccol - cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI * 3 / 4;
                                    directions[1][i] = (float) Math.PI / 4;
                                }
                                break;
                            case 12:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && ypos > 0 && ypos < sizes[1] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= dDiagD[i + 1 - ccol - cpag]
                                        && minim <= dDiagD[i - 1 + ccol + cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI * 3 / 4;
                                    directions[1][i] = (float) -Math.PI / 4;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Non-maxima suppression for sheets of negative second differential in a 3D volume.
     * For every voxel the most negative of the thirteen directional second differentials
     * is kept if it is a local minimum along its direction.
     *
     * @param input               input volume
     * @param pixMag              output magnitude
     * @param pixAngle            output angles
     * @param sizes               volume dimensions in x, y and z
     * @param steps               voxel spacing in x, y and z
     */
    
    public static void canny3DSheetNegNMS(double[] input, double[] pixMag, double[][] pixAngle, int[] sizes, double[] steps)
    {
        // allocate memory for thirteen second and cross differentials
        double[] dXX = new double[sizes[0] * sizes[1] * sizes[2]]; // d^2I/dx^2
        double[] dYY = new double[sizes[0] * sizes[1] * sizes[2]]; // d^2I/dy^2
        double[] dZZ = new double[sizes[0] * sizes[1] * sizes[2]]; // d^2I/dz^2
        double[] dXYMain = new double[sizes[0] * sizes[1] * sizes[2]]; // along (1,1,0)
        double[] dXZMain = new double[sizes[0] * sizes[1] * sizes[2]]; // along (1,0,1)
        double[] dYZMain = new double[sizes[0] * sizes[1] * sizes[2]]; // along (0,1,1)
        double[] dXYAnti = new double[sizes[0] * sizes[1] * sizes[2]]; // along (1,-1,0)
        double[] dXZAnti = new double[sizes[0] * sizes[1] * sizes[2]]; // along (1,0,-1)
        double[] dYZAnti = new double[sizes[0] * sizes[1] * sizes[2]]; // along (0,1,-1)
        double[] dDiagA = new double[sizes[0] * sizes[1] * sizes[2]]; // along (1,1,1)
        double[] dDiagB = new double[sizes[0] * sizes[1] * sizes[2]]; // along (1,1,-1)
        double[] dDiagC = new double[sizes[0] * sizes[1] * sizes[2]]; // along (1,-1,1)
        double[] dDiagD = new double[sizes[0] * sizes[1] * sizes[2]]; // along (1,-1,-1)

        // reset pixMag to zero and pixAngle[0], pixAngle[1] to -1
        Arrays.fill(pixMag, 0);
        Arrays.fill(pixAngle[0],-1);
        Arrays.fill(pixAngle[1],-1);

        // compute the differentials
        diff2nd3D(input, dXX, dYY, dZZ, dXYMain, dXZMain, dYZMain, dXYAnti, dXZAnti, dYZAnti, dDiagA,
                  dDiagB, dDiagC, dDiagD, sizes, steps);

        // prepare
        int[] lIndex = new int[1];

        // The min names below hold each direction's value at the current voxel, not minima;
        // minSecond is the smallest of them.
        double minXX, minYY, minZZ, minXYMain, minXZMain, minYZMain, minXYAnti, minXZAnti, minYZAnti, minDiagA, minDiagB, minDiagC, minDiagD, minSecond;

        // This is the stride of one z step. For example, sizes {4,3,2} gives 12.
        final int widthTimesHeight = sizes[0] * sizes[1];

        // do NMS
        for (int x = 0; x < sizes[0]; x++)
        {
            // y runs inside x and z innermost, as in the float routine; the result does not depend
            // on this order because only the precomputed arrays are compared.
            for (int y = 0; y < sizes[1]; y++)
            {
                for (int z = 0; z < sizes[2]; z++)
                {
                    // find the minimum value using function minValue()
                    int pos = x + y * sizes[0] + z * widthTimesHeight;
                    minXX = dXX[pos];
                    minYY = dYY[pos];
                    minZZ = dZZ[pos];
                    minXYMain = dXYMain[pos];
                    minXZMain = dXZMain[pos];
                    minYZMain = dYZMain[pos];
                    minXYAnti = dXYAnti[pos];
                    minXZAnti = dXZAnti[pos];
                    minYZAnti = dYZAnti[pos];
                    minDiagA = dDiagA[pos];
                    minDiagB = dDiagB[pos];
                    minDiagC = dDiagC[pos];
                    minDiagD = dDiagD[pos];

                    // The argument order puts XYMain before XYAnti, XZMain before XZAnti and
                    // YZMain before YZAnti, so lIndex[0] comes back in the shared direction
                    // numbering.
                    minSecond = minValue(minXX, minYY, minZZ, minXYMain, minXYAnti, minXZMain, minXZAnti,
                                         minYZMain, minYZAnti, minDiagA, minDiagB, minDiagC, minDiagD, lIndex);

                    // non-maxima suppress based on the minimum second derivative
                    if (minSecond < 0)
                    {
                        // Each case repeats the float routine: keep -minSecond when it is at most
                        // the same-direction value at both neighbours. The angles are float-cast
                        // constants stored in doubles, so PI/2 is kept at float precision, and no
                        // PI/2 offset is added to the second angle.
                        switch (lIndex[0]) {
                            // test in XX direction
                            case (0):
                                // x must be strictly inside so both x neighbours exist; voxels on
                                // an x face keep response 0 and angles -1.
                                if (x > 0 && x < sizes[0] - 1) {
                                    if (minSecond <= dXX[(x + 1) + y * sizes[0] + z * widthTimesHeight]
                                            && minSecond <= dXX[(x - 1) + y * sizes[0] + z * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[0][pos] = 0;
                                        pixAngle[1][pos] = 0;
                                    }
                                }
                                break;
                            // test in YY direction
                            case (1):
                                if (y > 0 && y < sizes[1] - 1) {
                                    if (minSecond <= dYY[x + (y + 1) * sizes[0] + z * widthTimesHeight] &&
                                            minSecond <= dYY[x + (y - 1) * sizes[0] + z * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[0][pos] = (float) (Math.PI / 2);
                                        pixAngle[1][pos] = 0;
                                    }
                                }
                                break;
                            // test in ZZ direction
                            case (2):
                                if (z > 0 && z < sizes[2] - 1) {
                                    if (minSecond <= dZZ[x + y * sizes[0] + (z + 1) * widthTimesHeight] &&
                                            minSecond <= dZZ[x + y * sizes[0] + (z - 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[0][pos] = 0;
                                        pixAngle[1][pos] = (float) (Math.PI / 2);
                                    }
                                }
                                break;
                            // test in XYMain direction
                            case (3):
                                if (x > 0 && x < sizes[0] - 1 && y > 0 && y < sizes[1] - 1) {
                                    if (minSecond <= dXYMain[x + 1 + (y + 1) * sizes[0] + z * widthTimesHeight] &&
                                            minSecond <= dXYMain[x - 1 + (y - 1) * sizes[0] + z * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[0][pos] = (float) (Math.PI / 4);
                                        pixAngle[1][pos] = 0;
                                    }
                                }
                                break;
                            // test in XYAnti direction
                            case (4):
                                // Here the range test and the two comparisons share one condition,
                                // with the same effect as the nested form used by the other cases.
                                if (x > 0 && x < sizes[0] - 1 && y > 0 && y < sizes[1] - 1 &&
                                        minSecond <= dXYAnti[x + 1 + (y - 1) * sizes[0] + z * widthTimesHeight] &&
                                        minSecond <= dXYAnti[x - 1 + (y + 1) * sizes[0] + z * widthTimesHeight]) {
                                    pixMag[pos] = -minSecond;
                                    pixAngle[0][pos] = (float) (3 * Math.PI / 4);
                                    pixAngle[1][pos] = 0;
                                }
                                break;
                            // test in XZMain direction
                            case (5):
                                if (x > 0 && x < sizes[0] - 1 && z > 0 && z < sizes[2] - 1) {
                                    if (minSecond <= dXZMain[x + 1 + y * sizes[0] + (z + 1) * widthTimesHeight] &&
                                            minSecond <= dXZMain[x - 1 + y * sizes[0] + (z - 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[0][pos] = 0;
                                        pixAngle[1][pos] = (float) (Math.PI / 4);
                                    }
                                }
                                break;
                            // test in XZAnti direction
                            case (6):
                                if (x > 0 && x < sizes[0] - 1 && z > 0 && z < sizes[2] - 1 &&
                                        minSecond <= dXZAnti[x + 1 + y * sizes[0] + (z - 1) * widthTimesHeight] &&
                                        minSecond <= dXZAnti[x - 1 + y * sizes[0] + (z + 1) * widthTimesHeight]) {
                                    pixMag[pos] = -minSecond;
                                    pixAngle[0][pos] = 0;
                                    pixAngle[1][pos] = (float) (-Math.PI / 4);
                                }
                                break;
                            // test in YZMain direction
                            case (7):
                                if (y > 0 && y < sizes[1] - 1 && z > 0 && z < sizes[2] - 1) {
                                    if (minSecond <= dYZMain[x + (y + 1) * sizes[0] + (z + 1) * widthTimesHeight] &&
                                            minSecond <= dYZMain[x + (y - 1) * sizes[0] + (z - 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[0][pos] = (float) (Math.PI / 2);
                                        pixAngle[1][pos] = (float) (Math.PI / 4);
                                    }
                                }
                                break;
                            // test in YZAnti direction
                            case (8):
                                if (y > 0 && y < sizes[1] - 1 && z > 0 && z < sizes[2] - 1 &&
                                        minSecond <= dYZAnti[x + (y + 1) * sizes[0] + (z - 1) * widthTimesHeight] &&
                                        minSecond <= dYZAnti[x + (y - 1) * sizes[0] + (z + 1) * widthTimesHeight]) {
                                    pixMag[pos] = -minSecond;
                                    pixAngle[0][pos] = (float) (Math.PI / 2);
                                    pixAngle[1][pos] = (float) (-Math.PI / 4);
                                }
                                break;
                            // test in diagonal direction (1,1,1)
                            case (9):
                                if (x > 0 && x < sizes[0] - 1 && y > 0 && y < sizes[1] - 1 && z > 0 && z < sizes[2] - 1) {
                                    if (minSecond <= dDiagA[x + 1 + (y + 1) * sizes[0] + (z + 1) * widthTimesHeight] &&
                                            minSecond <= dDiagA[x - 1 + (y - 1) * sizes[0] + (z - 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[0][pos] = (float) (Math.PI / 4);
                                        pixAngle[1][pos] = (float) (Math.PI / 4);
                                    }
                                }
                                break;
                            // test in diagonal direction (1,1,-1)
                            case (10):
                                if (x > 0 && x < sizes[0] - 1 && y > 0 && y < sizes[1] - 1 && z > 0 && z < sizes[2] - 1) {
                                    if (minSecond <= dDiagB[x + 1 + (y + 1) * sizes[0] + (z - 1) * widthTimesHeight] &&
                                            minSecond <= dDiagB[x - 1 + (y - 1) * sizes[0] + (z + 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[0][pos] = (float) (Math.PI / 4);
                                        pixAngle[1][pos] = (float) (-Math.PI / 4);
                                    }
                                }
                                break;
                            // test in diagonal direction (1,-1,1)
                            case (11):
                                if (x > 0 && x < sizes[0] - 1 && y > 0 && y < sizes[1] - 1 && z > 0 && z < sizes[2] - 1) {
                                    if (minSecond <= dDiagC[x + 1 + (y - 1) * sizes[0] + (z + 1) * widthTimesHeight] &&
                                            minSecond <= dDiagC[x - 1 + (y + 1) * sizes[0] + (z - 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[0][pos] = (float) (3 * Math.PI / 4);
                                        pixAngle[1][pos] = (float) (Math.PI / 4);
                                    }
                                }
                                break;
                            // test in diagonal direction (1,-1,-1)
                            case (12):
                                if (x > 0 && x < sizes[0] - 1 && y > 0 && y < sizes[1] - 1 && z > 0 && z < sizes[2] - 1) {
                                    if (minSecond <= dDiagD[x + 1 + (y - 1) * sizes[0] + (z - 1) * widthTimesHeight] &&
                                            minSecond <= dDiagD[x - 1 + (y + 1) * sizes[0] + (z + 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[0][pos] = (float) (3 * Math.PI / 4);
                                        pixAngle[1][pos] = (float) (-Math.PI / 4);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    // function to find min{mat1,mat2,mat3,mat4,mat5,mat6,mat7,mat8,mat9,mat10,mat11,mat12,mat13} based on pixel values
    public static float minValue(float mat1, float mat2, float mat3, float mat4, float mat5, float mat6, float mat7, float mat8,
                                 float mat9, float mat10, float mat11, float mat12, float mat13, int[] lIndexMin) {
        // initial min search
        float minSearch;

        // initial min value
        if (mat1 < mat2) {
            // The first pair decides with a strict test, so equal mat1 and mat2 give index 1, not
            // 0; every later test is strict too, so among equal values the earliest one from there
            // on wins. With all thirteen at -4 the result is -4 with index 1.
            minSearch = mat1;
            lIndexMin[0] = 0;
        } else {
            minSearch = mat2;
            lIndexMin[0] = 1;
        }

        // min search
        if (mat3 < minSearch) {
            minSearch = mat3;
            lIndexMin[0] = 2;
        }
        if (mat4 < minSearch) {
            minSearch = mat4;
            lIndexMin[0] = 3;
        }
        if (mat5 < minSearch) {
            minSearch = mat5;
            lIndexMin[0] = 4;
        }
        if (mat6 < minSearch) {
            minSearch = mat6;
            lIndexMin[0] = 5;
        }
        if (mat7 < minSearch) {
            minSearch = mat7;
            lIndexMin[0] = 6;
        }
        if (mat8 < minSearch) {
            minSearch = mat8;
            lIndexMin[0] = 7;
        }
        if (mat9 < minSearch) {
            minSearch = mat9;
            lIndexMin[0] = 8;
        }
        if (mat10 < minSearch) {
            minSearch = mat10;
            lIndexMin[0] = 9;
        }
        if (mat11 < minSearch) {
            minSearch = mat11;
            lIndexMin[0] = 10;
        }
        if (mat12 < minSearch) {
            minSearch = mat12;
            lIndexMin[0] = 11;
        }
        if (mat13 < minSearch) {
            minSearch = mat13;
            lIndexMin[0] = 12;
        }

        // lIndexMin needs at least one element; only [0] is written, and it is always written.
        return(minSearch);
    }

    // function to find min{mat1,mat2,mat3,mat4,mat5,mat6,mat7,mat8,mat9,mat10,mat11,mat12,mat13} based on pixel values
    public static double minValue(double mat1, double mat2, double mat3, double mat4, double mat5, double mat6, double mat7, double mat8,
                                  double mat9, double mat10, double mat11, double mat12, double mat13, int[] lIndexMin) {
        // initial min search
        double minSearch;

        // initial min value
        if (mat1 < mat2) {
            // Same tie rule as the float version: equal first values select index 1.
            minSearch = mat1;
            lIndexMin[0] = 0;
        } else {
            minSearch = mat2;
            lIndexMin[0] = 1;
        }

        // min search
        if (mat3 < minSearch) {
            minSearch = mat3;
            lIndexMin[0] = 2;
        }
        if (mat4 < minSearch) {
            minSearch = mat4;
            lIndexMin[0] = 3;
        }
        if (mat5 < minSearch) {
            minSearch = mat5;
            lIndexMin[0] = 4;
        }
        if (mat6 < minSearch) {
            minSearch = mat6;
            lIndexMin[0] = 5;
        }
        if (mat7 < minSearch) {
            minSearch = mat7;
            lIndexMin[0] = 6;
        }
        if (mat8 < minSearch) {
            minSearch = mat8;
            lIndexMin[0] = 7;
        }
        if (mat9 < minSearch) {
            minSearch = mat9;
            lIndexMin[0] = 8;
        }
        if (mat10 < minSearch) {
            minSearch = mat10;
            lIndexMin[0] = 9;
        }
        if (mat11 < minSearch) {
            minSearch = mat11;
            lIndexMin[0] = 10;
        }
        if (mat12 < minSearch) {
            minSearch = mat12;
            lIndexMin[0] = 11;
        }
        if (mat13 < minSearch) {
            minSearch = mat13;
            lIndexMin[0] = 12;
        }

        return(minSearch);
    }

    /**
     * Fills the thirteen arrays with central second differences of input at every voxel. Each
     * value is (sum of the two opposite neighbours minus twice the centre) times a multiplier.
     * Voxels whose stencil would leave the volume are set to 0, which keeps every index in range.
     */
    public static void diff2nd3D(float[] input, float[] dXX, float[] dYY, float[] dZZ, float[] dXYMain, float[] dXZMain, float[] dYZMain,
                                 float[] dXYAnti, float[] dXZAnti, float[] dYZAnti, float[] dDiagA, float[] dDiagB, float[] dDiagC, float[] dDiagD,
                                 int[] sizes, float[] steps)
    {

        // fAux is twice the centre value, shared by all thirteen stencils at a voxel.
        float fAux;

        // pre-compute common multipliers
        float[] pixArray = new float[3];
        // With steps {1, 2, 1}, pixArray is {1, 4, 1} and the multipliers become 1, 0.25 and 1 for
        // the axes, then 0.2 for the x-y pair, 0.5 for x-z, 0.2 for y-z and 1/6 for the space
        // diagonals.
        pixArray[0] = steps[0] * steps[0];
        pixArray[1] = steps[1] * steps[1];
        pixArray[2] = steps[2] * steps[2];

        float[] multArray = new float[13];
        multArray[0] = 1.0f / pixArray[0];
        multArray[1] = 1.0f / pixArray[1];
        multArray[2] = 1.0f / pixArray[2];
        multArray[3] = 1.0f / (pixArray[0] + pixArray[1]);
        multArray[4] = multArray[3];
        multArray[5] = 1.0f / (pixArray[0] + pixArray[2]);
        multArray[6] = multArray[5];
        multArray[7] = 1.0f / (pixArray[1] + pixArray[2]);
        multArray[8] = multArray[7];
        multArray[9] = 1.0f / (pixArray[0] + pixArray[1] + pixArray[2]);
        multArray[10] = multArray[9];
        multArray[11] = multArray[9];
        multArray[12] = multArray[9];

        // find second and cross differentials in depth, height and width

        // prepare
        final int widthTimesHeight = sizes[0] * sizes[1];

        // Each voxel writes only its own entry in each output array, so the visiting order does
        // not matter and input is never modified.
        for (int x = 0; x < sizes[0]; x ++) {
            for (int y = 0; y < sizes[1]; y ++) {
                for (int z = 0; z < sizes[2]; z++) {
                	// This is the same flat layout as the suppression routine: a neighbour is
                	// pos±1 in x, pos±sizes[0] in y, and pos±sizes[0]*sizes[1] in z.
                	int pos = x + y * sizes[0] + z * widthTimesHeight;

                    fAux = 2 * input[pos];

                    // XX differential
                    if (x > 0 && x < sizes[0] - 1) {
                        // Example: input 4, 1, 6 along x with step 1 gives 4 + 6 - 2 = 8, a
                        // positive value at a dip.
                        dXX[pos] = (input[pos - 1] + input[pos + 1] - fAux) * multArray[0];
                    } else {
                        dXX[pos] = 0;
                    }

                    // YY differential
                    if (y > 0 && y < sizes[1] - 1) {
                        dYY[pos] = (input[pos - sizes[0]] + input[pos + sizes[0]] - fAux) * multArray[1];
                    } else {
                        dYY[pos] = 0;
                    }

                    // ZZ differential
                    if (z > 0 && z < sizes[2] - 1) {
                        dZZ[pos] = (input[pos - widthTimesHeight] + input[pos + widthTimesHeight] - fAux) * multArray[2];
                    } else {
                        dZZ[pos] = 0;
                    }

                    // XY main and anti-parallel differential
                    if (x > 0 && x < sizes[0] - 1 && y > 0 && y < sizes[1] - 1) {
                        // Main pairs the (-1,-1) and (+1,+1) neighbours in the x-y plane and Anti
                        // the (-1,+1) and (+1,-1) ones, i.e. directions (1,1,0) and (1,-1,0),
                        // indices 3 and 4.
                        dXYMain[pos] = (input[pos - 1 - sizes[0]] + input[pos + 1 + sizes[0]] - fAux) * multArray[3];
                        dXYAnti[pos] = (input[pos - 1 + sizes[0]] + input[pos + 1 - sizes[0]] - fAux) * multArray[4];
                    } else {
                        dXYMain[pos] = 0;
                        dXYAnti[pos] = 0;
                    }

                    // XZ main and anti-parallel differential
                    if (x > 0 && x < sizes[0] - 1 && z > 0 && z < sizes[2] - 1) {
                        dXZMain[pos] = (input[pos - 1 - widthTimesHeight] + input[pos + 1 + widthTimesHeight] - fAux) * multArray[5];
                        dXZAnti[pos] = (input[pos - 1 + widthTimesHeight] + input[pos + 1 - widthTimesHeight] - fAux) * multArray[6];
                    } else {
                        dXZMain[pos] = 0;
                        dXZAnti[pos] = 0;
                    }

                    // YZ main and anti-parallel differential
                    if (y > 0 && y < sizes[1] - 1 && z > 0 && z < sizes[2] - 1) {
                        dYZMain[pos] = (input[pos - sizes[0] - widthTimesHeight] + input[pos + sizes[0] + widthTimesHeight] - fAux) *
                                multArray[7];
                        dYZAnti[pos] = (input[pos - sizes[0] + widthTimesHeight] + input[pos + sizes[0] - widthTimesHeight] - fAux) *
                                multArray[8];
                    } else {
                        dYZMain[pos] = 0;
                        dYZAnti[pos] = 0;
                    }

                    // cross differentials along the four space diagonals
                    if (x > 0 && x < sizes[0] - 1 && y > 0 && y < sizes[1] - 1 && z > 0 && z < sizes[2] - 1) {
                        // DiagA runs along (1,1,1), DiagB along (1,1,-1), DiagC along (1,-1,1) and
                        // DiagD along (1,-1,-1), matching indices 9 to 12.
                        dDiagA[pos] = (input[pos - 1 - sizes[0] - widthTimesHeight] + input[pos + 1 + sizes[0] + widthTimesHeight] - fAux) *
                        		multArray[9];
                        dDiagB[pos] = (input[pos - 1 - sizes[0] + widthTimesHeight] + input[pos + 1 + sizes[0] - widthTimesHeight] - fAux) *
                        		multArray[10];
                        dDiagC[pos] = (input[pos - 1 + sizes[0] - widthTimesHeight] + input[pos + 1 - sizes[0] + widthTimesHeight] - fAux) *
                        		multArray[11];
                        dDiagD[pos] = (input[pos - 1 + sizes[0] + widthTimesHeight] + input[pos + 1 - sizes[0] - widthTimesHeight] - fAux) *
                        		multArray[12];
                    } else {
                        dDiagA[pos] = 0;
                        dDiagB[pos] = 0;
                        dDiagC[pos] = 0;
                        dDiagD[pos] = 0;
                    }
                }
            }
        }
    }

    /**
     * Double twin of the float version with identical stencils, multipliers and border handling,
     * so each output entry is the same difference computed in double.
     */
    public static void diff2nd3D(double[] input, double[] dXX, double[] dYY, double[] dZZ, double[] dXYMain, double[] dXZMain, double[] dYZMain,
                                 double[] dXYAnti, double[] dXZAnti, double[] dYZAnti, double[] dDiagA, double[] dDiagB, double[] dDiagC, double[] dDiagD,
                                 int[] sizes, double[] steps)
    {

        double fAux;

        // pre-compute common multipliers
        double[] pixArray = new double[3];
        pixArray[0] = steps[0] * steps[0];
        pixArray[1] = steps[1] * steps[1];
        pixArray[2] = steps[2] * steps[2];

        double[] multArray = new double[13];
        multArray[0] = 1.0 / pixArray[0];
        multArray[1] = 1.0 / pixArray[1];
        multArray[2] = 1.0 / pixArray[2];
        multArray[3] = 1.0 / (pixArray[0] + pixArray[1]);
        multArray[4] = multArray[3];
        multArray[5] = 1.0 / (pixArray[0] + pixArray[2]);
        multArray[6] = multArray[5];
        multArray[7] = 1.0 / (pixArray[1] + pixArray[2]);
        multArray[8] = multArray[7];
        multArray[9] = 1.0 / (pixArray[0] + pixArray[1] + pixArray[2]);
        multArray[10] = multArray[9];
        multArray[11] = multArray[9];
        multArray[12] = multArray[9];

        // find second and cross differentials in depth, height and width

        // prepare
        final int widthTimesHeight = sizes[0] * sizes[1];

        // Same visiting order and same writes as the float version; each voxel writes only its own
        // entries.
        for (int x = 0; x < sizes[0]; x ++) {
            for (int y = 0; y < sizes[1]; y ++) {
                for (int z = 0; z < sizes[2]; z++) {
                	int pos = x + y * sizes[0] + z * widthTimesHeight;

                    fAux = 2.0 * input[pos];

                    // XX differential
                    if (x > 0 && x < sizes[0] - 1) {
                        dXX[pos] = (input[pos - 1] + input[pos + 1] - fAux) * multArray[0];
                    } else {
                        dXX[pos] = 0;
                    }

                    // YY differential
                    if (y > 0 && y < sizes[1] - 1) {
                        dYY[pos] = (input[pos - sizes[0]] + input[pos + sizes[0]] - fAux) * multArray[1];
                    } else {
                        dYY[pos] = 0;
                    }

                    // ZZ differential
                    if (z > 0 && z < sizes[2] - 1) {
                        dZZ[pos] = (input[pos - widthTimesHeight] + input[pos + widthTimesHeight] - fAux) * multArray[2];
                    } else {
                        dZZ[pos] = 0;
                    }

                    // XY main and anti-parallel differential
                    if (x > 0 && x < sizes[0] - 1 && y > 0 && y < sizes[1] - 1) {
                        dXYMain[pos] = (input[pos - 1 - sizes[0]] + input[pos + 1 + sizes[0]] - fAux) * multArray[3];
                        dXYAnti[pos] = (input[pos - 1 + sizes[0]] + input[pos + 1 - sizes[0]] - fAux) * multArray[4];
                    } else {
                        dXYMain[pos] = 0;
                        dXYAnti[pos] = 0;
                    }

                    // XZ main and anti-parallel differential
                    if (x > 0 && x < sizes[0] - 1 && z > 0 && z < sizes[2] - 1) {
                        dXZMain[pos] = (input[pos - 1 - widthTimesHeight] + input[pos + 1 + widthTimesHeight] - fAux) * multArray[5];
                        dXZAnti[pos] = (input[pos - 1 + widthTimesHeight] + input[pos + 1 - widthTimesHeight] - fAux) * multArray[6];
                    } else {
                        dXZMain[pos] = 0;
                        dXZAnti[pos] = 0;
                    }

                    // YZ main and anti-parallel differential
                    if (y > 0 && y < sizes[1] - 1 && z > 0 && z < sizes[2] - 1) {
                        dYZMain[pos] = (input[pos - sizes[0] - widthTimesHeight] + input[pos + sizes[0] + widthTimesHeight] - fAux) *
                                multArray[7];
                        dYZAnti[pos] = (input[pos - sizes[0] + widthTimesHeight] + input[pos + sizes[0] - widthTimesHeight] - fAux) *
                                multArray[8];
                    } else {
                        dYZMain[pos] = 0;
                        dYZAnti[pos] = 0;
                    }

                    // cross differentials along the four space diagonals
                    if (x > 0 && x < sizes[0] - 1 && y > 0 && y < sizes[1] - 1 && z > 0 && z < sizes[2] - 1) {
                        dDiagA[pos] = (input[pos - 1 - sizes[0] - widthTimesHeight] + input[pos + 1 + sizes[0] + widthTimesHeight] - fAux) *
                        		multArray[9];
                        dDiagB[pos] = (input[pos - 1 - sizes[0] + widthTimesHeight] + input[pos + 1 + sizes[0] - widthTimesHeight] - fAux) *
                        		multArray[10];
                        dDiagC[pos] = (input[pos - 1 + sizes[0] - widthTimesHeight] + input[pos + 1 - sizes[0] + widthTimesHeight] - fAux) *
                        		multArray[11];
                        dDiagD[pos] = (input[pos - 1 + sizes[0] + widthTimesHeight] + input[pos + 1 - sizes[0] - widthTimesHeight] - fAux) *
                        		multArray[12];
                    } else {
                        dDiagA[pos] = 0;
                        dDiagB[pos] = 0;
                        dDiagC[pos] = 0;
                        dDiagD[pos] = 0;
                    }
                }
            }
        }
    }

    /**
     * Passes null directions, so no angles are written.
     */
    public static void canny3DSheetPosNMS(float[] input, float[] pixMag, int[] sizes, float[] steps) {
        canny3DSheetPosNMS(input, pixMag, null, sizes, steps);
    }

// Canny Line operations


	static public void canny3DSheetPosNMS(float[] img, float[] nmsImgRet, float[][] nmsDir, int[] imgSize, float[] spacing) {
		// -- Create More Parameters
		float[] spacingSq = new float[3];
		spacingSq[0] = spacing[0] * spacing[0];
		spacingSq[1] = spacing[1] * spacing[1];
		spacingSq[2] = spacing[2] * spacing[2];
		
		// div[k] is the reciprocal squared step length of direction k; div[4], div[6], div[8] and
		// div[10] to div[12] copy their partners because paired diagonals have equal length.
		float[] div = new float[13];
		div[0] = 1.0f / spacingSq[0];
		div[1] = 1.0f / spacingSq[1];
		div[2] = 1.0f / spacingSq[2];
		div[3] = 1.0f / (spacingSq[0] + spacingSq[1]);
		div[4] = div[3];
		div[5] = 1.0f / (spacingSq[0] + spacingSq[2]);
		div[6] = div[5];
		div[7] = 1.0f / (spacingSq[1] + spacingSq[2]);
		div[8] = div[7];
		div[9] = 1.0f / (spacingSq[0] + spacingSq[1] + spacingSq[2]);
		div[10] = div[9];
		div[11] = div[9];
		div[12] = div[9];

		// Find maximum point
		int xOffset = imgSize[0];
		// xOffset is the y stride and xyOffset the z stride.
		int xyOffset = imgSize[0] * imgSize[1];

		int pos0;

		// Each voxel reads only img and writes only its own output entries, so the result does not
		// depend on the visiting order.
		for (int x = 0; x < imgSize[0]; x++) {
			for (int y = 0; y < imgSize[1]; y++) {
				for (int z = 0; z < imgSize[2]; z++) {

					pos0 = x + y * xOffset + z * xyOffset;
					int maxAngle = 0;
					float maxDeriv;
					// Both neighbour responses restart at 0 for each voxel. When the switch guard
					// fails, as within two voxels of a face, they stay 0, so a positive maximum is
					// kept and a negative one is zeroed.
					float current, derivativePlus1 = 0, derivativeMinus1 = 0;

					// x
					if (x > 0 && x < imgSize[0] - 1) {
						// Example: img 2, 5, 2 along x with spacing 1 gives 2 + 2 - 10 = -6, so a
						// bright peak yields a negative value that loses to any positive
						// direction.
						current = (img[pos0 - 1] + img[pos0 + 1] - 2.0f * img[pos0]) * div[0];
					} else {
						current = (float) 0.0;
					}
					// the x derivative is the starting value, even when negative
					maxDeriv = current;

					// y
					if (y > 0 && y < imgSize[1] - 1) {
						current = (img[pos0 - xOffset] + img[pos0 + xOffset] - 2.0f * img[pos0]) * div[1];
					} else {
						current = (float) 0.0;
					}
					// Strict comparisons: on a tie the lower index keeps the direction.
					if (current > maxDeriv) {
						maxDeriv = current;
						maxAngle = 1;
					}

					// z
					if (z > 0 && z < imgSize[2] - 1) {
						current = (img[pos0 - xyOffset] + img[pos0 + xyOffset] - 2.0f * img[pos0]) * div[2];
					} else {
						current = (float) 0.0;
					}
					if (current > maxDeriv) {
						maxDeriv = current;
						maxAngle = 2;
					}

					// xy 1-1
					if (x > 0 && x < imgSize[0] - 1 && y > 0 && y < imgSize[1] - 1) {
						// The (1,1,0) value is compared inside the interior test and the (1,-1,0)
						// one after it, so outside the interior a 0 still competes under index 4
						// and wins whenever every earlier value is negative.
						current = (img[pos0 - 1 - xOffset] + img[pos0 + 1 + xOffset] - 2.0f * img[pos0]) * div[3];
						if (current > maxDeriv) {
							maxAngle = 3;
							maxDeriv = current;
						}
						
						// xy 1+1
						current = (img[pos0 - 1 + xOffset] + img[pos0 + 1 - xOffset] - 2.0f * img[pos0]) * div[4];
					} else {
						current = (float) 0.0;
					}
					if (current > maxDeriv) {
						maxAngle = 4;
						maxDeriv = current;
					}

					// xz 1-1
					if (x > 0 && x < imgSize[0] - 1 && z > 0 && z < imgSize[2] - 1) {
						current = (img[pos0 - 1 - xyOffset] + img[pos0 + 1 + xyOffset] - 2.0f * img[pos0]) * div[5];
						if (current > maxDeriv) {
							maxAngle = 5;
							maxDeriv = current;
						}
						
						// xz 1+1
						current = (img[pos0 - 1 + xyOffset] + img[pos0 + 1 - xyOffset] - 2.0f * img[pos0]) * div[6];
					} else {
						current = (float) 0.0;
					}
					if (current > maxDeriv) {
						maxAngle = 6;
						maxDeriv = current;
					}

					// yz 1-1
					if (y > 0 && y < imgSize[1] - 1 && z > 0 && z < imgSize[2] - 1) {
						current = (img[pos0 - xOffset - xyOffset] + img[pos0 + xOffset + xyOffset] - 2.0f * img[pos0]) * div[7];
						if (current > maxDeriv) {
							maxAngle = 7;
							maxDeriv = current;
						}
						
						// yz 1+1
						current = (img[pos0 - xOffset + xyOffset] + img[pos0 + xOffset - xyOffset] - 2.0f * img[pos0]) * div[8];
					} else {
						current = (float) 0.0;
					}
					if (current > maxDeriv) {
						maxAngle = 8;
						maxDeriv = current;
					}

					// xyz -1-1-1
					if (x > 0 && x < imgSize[0] - 1 && y > 0 && y < imgSize[1] - 1 && z > 0 && z < imgSize[2] - 1) {
						current = (img[pos0 - 1 - xOffset - xyOffset] + img[pos0 + 1 + xOffset + xyOffset] - 2.0f * img[pos0]) * div[9];
						if (current > maxDeriv) {
							maxAngle = 9;
							maxDeriv = current;
						}
						
						// xyz -1-1+1
						current = (img[pos0 - 1 - xOffset + xyOffset] + img[pos0 + 1 + xOffset - xyOffset] - 2.0f * img[pos0]) * div[10];
						if (current > maxDeriv) {
							maxAngle = 10;
							maxDeriv = current;
						}
						
						// xyz -1+1-1
						current = (img[pos0 - 1 + xOffset - xyOffset] + img[pos0 + 1 - xOffset + xyOffset] - 2.0f * img[pos0]) * div[11];
						if (current > maxDeriv) {
							maxAngle = 11;
							maxDeriv = current;
						}
						
						// xyz -1+1+1
						current = (img[pos0 - 1 + xOffset + xyOffset] + img[pos0 + 1 - xOffset - xyOffset] - 2.0f * img[pos0]) * div[12];
						
					} else {
						current = (float) 0.0;
					}
					if (current > maxDeriv) {
						maxAngle = 12;
						maxDeriv = current;
					}

					// -- Do the comparison to eliminate non-maximums
					switch (maxAngle) {
						// Each neighbour response is the chosen stencil centred one step forward
						// or back along the direction, reaching two steps from the voxel, hence
						// guards of 1 < coordinate < size - 2 on every axis the direction moves
						// along.
						case 0:
							if (x > 1 && x < imgSize[0] - 2) {
								// derivativePlus1 centres the x stencil on pos0 + 1, using pos0 +
								// 2, pos0 and pos0 + 1; derivativeMinus1 mirrors it on pos0 - 1.
								derivativePlus1 = (img[pos0 + 2] + img[pos0] - 2.0f * img[pos0 + 1]) * div[0];
								derivativeMinus1 = (img[pos0 - 2] + img[pos0] - 2.0f * img[pos0 - 1]) * div[0];
							}
							break;
						case 1:
							if (y > 1 && y < imgSize[1] - 2) {
								derivativePlus1 = (img[pos0 + 2 * xOffset] + img[pos0] - 2.0f * img[pos0 + xOffset]) * div[1];
								derivativeMinus1 = (img[pos0 - 2 * xOffset] + img[pos0] - 2.0f * img[pos0 - xOffset]) * div[1];
							}
							break;
						case 2:
							if (z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + xyOffset]) * div[2];
								derivativeMinus1 = (img[pos0 - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - xyOffset]) * div[2];
							}
							break;
						case 3:
							if (x > 1 && x < imgSize[0] - 2 && y > 1 && y < imgSize[1] - 2) {
								derivativePlus1 = (img[pos0 + 2 + 2 * xOffset] + img[pos0] - 2.0f * img[pos0 + 1 + xOffset]) * div[3];
								derivativeMinus1 = (img[pos0 - 2 - 2 * xOffset] + img[pos0] - 2.0f * img[pos0 - 1 - xOffset]) * div[3];
							}
							break;
						case 4:
							if (x > 1 && x < imgSize[0] - 2 && y > 1 && y < imgSize[1] - 2) {
								derivativePlus1 = (img[pos0 + 2 - 2 * xOffset] + img[pos0] - 2.0f * img[pos0 + 1 - xOffset]) * div[4];
								derivativeMinus1 = (img[pos0 - 2 + 2 * xOffset] + img[pos0] - 2.0f * img[pos0 - 1 + xOffset]) * div[4];
							}
							break;
						case 5:
							if (x > 1 && x < imgSize[0] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + 1 + xyOffset]) * div[5];
								derivativeMinus1 = (img[pos0 - 2 - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - 1 - xyOffset]) * div[5];
							}
							break;
						case 6:
							if (x > 1 && x < imgSize[0] - 2 && z > 1 && z < imgSize[2] - 2) {
								// div[5] is used here and div[6] holds the same value, so the
								// scale matches this direction.
								derivativePlus1 = (img[pos0 + 2 - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + 1 - xyOffset]) * div[5];
								derivativeMinus1 = (img[pos0 - 2 + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - 1 + xyOffset]) * div[5];
							}
							break;
						case 7:
							if (y > 1 && y < imgSize[1] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 * xOffset + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + xOffset + xyOffset]) * div[7];
								derivativeMinus1 = (img[pos0 - 2 * xOffset - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - xOffset - xyOffset]) * div[7];
							}
							break;
						case 8:
							if (y > 1 && y < imgSize[1] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 * xOffset - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + xOffset - xyOffset]) * div[8];
								derivativeMinus1 = (img[pos0 - 2 * xOffset + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - xOffset + xyOffset]) * div[8];
							}
							break;
						case 9:
							if (x > 1 && x < imgSize[0] - 2 && y > 1 && y < imgSize[1] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 + 2 * xOffset + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + 1 + xOffset + xyOffset]) * div[9];
								derivativeMinus1 = (img[pos0 - 2 - 2 * xOffset - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - 1 - xOffset - xyOffset]) * div[9];
							}
							break;
						case 10:
							if (x > 1 && x < imgSize[0] - 2 && y > 1 && y < imgSize[1] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 + 2 * xOffset - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + 1 + xOffset - xyOffset]) * div[10];
								derivativeMinus1 = (img[pos0 - 2 - 2 * xOffset + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - 1 - xOffset + xyOffset]) * div[10];
							}
							break;
						case 11:
							if (x > 1 && x < imgSize[0] - 2 && y > 1 && y < imgSize[1] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 - 2 * xOffset + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + 1 - xOffset + xyOffset]) * div[11];
								derivativeMinus1 = (img[pos0 - 2 + 2 * xOffset - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - 1 + xOffset - xyOffset]) * div[11];
							}
							break;
						case 12:
							if (x > 1 && x < imgSize[0] - 2 && y > 1 && y < imgSize[1] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 - 2 * xOffset - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + 1 - xOffset - xyOffset]) * div[12];
								derivativeMinus1 = (img[pos0 - 2 + 2 * xOffset + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - 1 + xOffset + xyOffset]) * div[12];
							}
							break;
					}
					
					// A neighbour strictly larger zeroes the voxel and a tie keeps it, e.g.
					// maxDeriv 4 with neighbours 4 and 3 stores 4.
					if (maxDeriv < derivativePlus1 || maxDeriv < derivativeMinus1) {
						nmsImgRet[pos0] = (float) 0.0;
					} else {
						nmsImgRet[pos0] = maxDeriv;
					}

					if (nmsDir != null) {
						// current still holds the last value set before the switch, the (1,-1,-1)
						// difference in the interior or 0 elsewhere; its sign, not the chosen
						// direction's, decides whether PI is added.
						if (current > 0.0) {
							nmsDir[0][pos0] = ANGLES_0[maxAngle];
						} else {
							nmsDir[0][pos0] = ANGLES_0[maxAngle] + (float) Math.PI;
						}

						nmsDir[1][pos0] = ANGLES_1[maxAngle];
					}
				} // z
			} // y
		} // x

		return;
	}

	/**
	 * Passes null angles, so only nmsImgRet is written.
	 */
	static public void canny3DSheetPosNMS(double[] img, double[] nmsImgRet, int[] imgSize, double[] spacing) {
		canny3DSheetPosNMS(img, nmsImgRet, null, imgSize, spacing);
	}


/*
 * 3D Canny sheet and line detection.
 */

	/**
	 * Non-maximum suppression of positive 3D sheets. Additional angle information is returned to {@code angles}. For every 3D point
	 * the first and second component is returned. Note that for {@code angles == null} no angle information is computed.
	 * The values at this angles yields the maximum with respect to the directions at that pixel.
	 * @param input The 3D input volume
	 * @param output The non-maximum suppressed 3D input volume
	 * @param angles The angles supplied as a 2D array of doubles with the first component being the angle to the x-axis around
	 * the z-axis and the second component being the angle between the z-axis and the position on the x-y plane.
	 * Providing {@code null} omits the angle computation.
	 * @param size The size (dimension) of the input volume over the three axes (x, y, z)
	 * @param spacing The relative distance between pixels over the three axes (x, y, z)
	 */
	public static void canny3DSheetPosNMS(double[] input, double[] output, double[][] angles, int[] size, double[] spacing) {
		// NMS on positive gradients

		final double[] spacingSq = new double[3];
		spacingSq[0] = spacing[0] * spacing[0];
		spacingSq[1] = spacing[1] * spacing[1];
		spacingSq[2] = spacing[2] * spacing[2];

		// respect for resolution using the (nonnormalized) second derivative with scale
		final double[] kD2 = new double[13];
		// Example with spacing {1, 1, 3}: kD2[0] = kD2[1] = 1, kD2[2] = 1/9, kD2[3] = 0.5, kD2[5]
		// = kD2[7] = 0.1 and kD2[9] = 1/11.
		kD2[0] = 1 / spacingSq[0];				kD2[1] = 1 / spacingSq[1];				kD2[2] = 1 / spacingSq[2];
		kD2[3] = 1 / (spacingSq[0] + spacingSq[1]);	kD2[4] = kD2[3];						kD2[5] = 1 / (spacingSq[0] + spacingSq[2]);
		kD2[6] = kD2[5];						kD2[7] = 1 / (spacingSq[1] + spacingSq[2]);	kD2[8] = kD2[7];
		kD2[9] = 1 / (spacingSq[0] + spacingSq[1] + spacingSq[2]); kD2[10] = kD2[9];
		kD2[11] = kD2[9];
		kD2[12] = kD2[9];

		// dimS1 is the y stride and dimS2 the z stride.
		final int dimS1 = size[0];
		final int dimS2 = size[0] * size[1];

		// apply non-maximum suppression on every point of the input volume
		for (int xx = 0; xx < size[0]; xx++)
			for (int yy = 0; yy < size[1]; yy++)
				for (int zz = 0; zz < size[2]; zz++) {
					final int o = xx + yy * dimS1 + zz * dimS2;
					double strength, strength2, maxStrength;
					// f2 is twice the centre, shared by all thirteen stencils at this voxel.
					final double f2 = 2 * input[o];

					// determine the direction in which the second difference is maximal
					int dir = 0;
					// strength2 is reset here and strength just before the switch, so when the
					// neighbour guard fails both compare as 0.
					strength2 = 0;
					// x
					if (xx > 0 && xx < size[0]-1)
						maxStrength = (input[o - 1] + input[o + 1] - f2) * kD2[0];
					else maxStrength = 0;

					// y
					if (yy > 0 && yy < size[1]-1)
						strength = (input[o - dimS1] + input[o + dimS1] - f2) * kD2[1];
					else strength = 0;
					if (strength > maxStrength) {
						maxStrength = strength;
						dir = 1;
					}

					// z
					if (zz > 0 && zz < size[2]-1)
						strength = (input[o - dimS2] + input[o + dimS2] - f2) * kD2[2];
					else strength = 0;
					// Strict comparisons: on a tie the lower index keeps the direction.
					if (strength > maxStrength) {
						maxStrength = strength;
						dir = 2;
					}

					// x y
					if (xx > 0 && xx < size[0]-1 && yy > 0 && yy < size[1]-1) {
						strength = (input[o - 1 - dimS1] + input[o + 1 + dimS1] - f2) * kD2[3];
						if (strength > maxStrength) {
							maxStrength = strength;
							dir = 3;
						}
						// As in the float routine, the second diagonal of each pair is compared
						// outside the interior test, so a 0 from the border can win under index 4,
						// 6, 8 or 12 when every earlier value is negative.
						strength = (input[o - 1 + dimS1] + input[o + 1 - dimS1] - f2) * kD2[4];
					} else strength = 0;
					if (strength > maxStrength) {
						maxStrength = strength;
						dir = 4;
					}

					// x z
					if (xx > 0 && xx < size[0]-1 && zz > 0 && zz < size[2]-1) {
						strength = (input[o - 1 - dimS2] + input[o + 1 + dimS2] - f2) * kD2[5];
						if (strength > maxStrength) {
							maxStrength = strength;
							dir = 5;
						}
						strength = (input[o - 1 + dimS2] + input[o + 1 - dimS2] - f2) * kD2[6];
					} else strength = 0;
					if (strength > maxStrength) {
						maxStrength = strength;
						dir = 6;
					}

					// y z
					if (yy > 0 && yy < size[1]-1 && zz > 0 && zz < size[2]-1) {
						strength = (input[o - dimS1 - dimS2] + input[o + dimS1 + dimS2] - f2) * kD2[7];
						if (strength > maxStrength) {
							maxStrength = strength;
							dir = 7;
						}
						strength = (input[o - dimS1 + dimS2] + input[o + dimS1 - dimS2] - f2) * kD2[8];
					} else strength = 0;
					if (strength > maxStrength) {
						maxStrength = strength;
						dir = 8;
					}

					// all dimensions
					if (xx > 0 && xx < size[0]-1 && yy > 0 && yy < size[1]-1 && zz > 0 && zz < size[2]-1) {
						strength = (input[o - 1 - dimS1 - dimS2] + input[o + 1 + dimS1 + dimS2] - f2) * kD2[9];
						if (strength > maxStrength) {
							maxStrength = strength;
							dir = 9;
						}

						strength = (input[o - 1 - dimS1 + dimS2] + input[o + 1 + dimS1 - dimS2] - f2) * kD2[10];
						if (strength > maxStrength) {
							maxStrength = strength;
							dir = 10;
						}

						strength = (input[o - 1 + dimS1 - dimS2] + input[o + 1 - dimS1 + dimS2] - f2) * kD2[11];
						if (strength > maxStrength) {
							maxStrength = strength;
							dir = 11;
						}

						strength = (input[o - 1 + dimS1 + dimS2] + input[o + 1 - dimS1 - dimS2] - f2) * kD2[12];
					} else strength = 0;
					if (strength > maxStrength) {
						maxStrength = strength;
						dir = 12;
					}

					// strength of the last diagonal direction, used for the sign of the angle
					final double lastStrength = strength;
					strength = 0;

					// check for border cases if neighbor lines have higher strength, then it is not a line
					switch (dir) {
					case 0:
						if (xx > 1 && xx < size[0]-2) {
							// strength and strength2 are the chosen stencil centred one step
							// forward and one step back, reaching two voxels from o.
							strength = (input[o + 2] + input[o] - 2 * input[o + 1]) * kD2[0];
							strength2 = (input[o - 2] + input[o] - 2 * input[o - 1]) * kD2[0];
						}
						break;
					case 1:
						if (yy > 1 && yy < size[1]-2) {
							strength = (input[o + 2 * dimS1] + input[o] - 2 * input[o + dimS1]) * kD2[1];
							strength2 = (input[o - 2 * dimS1] + input[o] - 2 * input[o - dimS1]) * kD2[1];
						}
						break;
					case 2:
						if (zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 * dimS2] + input[o] - 2 * input[o + dimS2]) * kD2[2];
							strength2 = (input[o - 2 * dimS2] + input[o] - 2 * input[o - dimS2]) * kD2[2];
						}
						break;
					case 3:
						if (xx > 1 && xx < size[0]-2 && yy > 1 && yy < size[1]-2) {
							strength = (input[o + 2 + 2 * dimS1] + input[o] - 2 * input[o + 1 + dimS1]) * kD2[3];
							strength2 = (input[o - 2 - 2 * dimS1] + input[o] - 2 * input[o - 1 - dimS1]) * kD2[3];
						}
						break;
					case 4:
						if (xx > 1 && xx < size[0]-2 && yy > 1 && yy < size[1]-2) {
							strength = (input[o + 2 - 2 * dimS1] + input[o] - 2 * input[o + 1 - dimS1]) * kD2[4];
							strength2 = (input[o - 2 + 2 * dimS1] + input[o] - 2 * input[o - 1 + dimS1]) * kD2[4];
						}
						break;
					case 5:
						if (xx > 1 && xx < size[0]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 + 2 * dimS2] + input[o] - 2 * input[o + 1 + dimS2]) * kD2[5];
							strength2 = (input[o - 2 - 2 * dimS2] + input[o] - 2 * input[o - 1 - dimS2]) * kD2[5];
						}
						break;
					case 6:
						if (xx > 1 && xx < size[0]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 - 2 * dimS2] + input[o] - 2 * input[o + 1 - dimS2]) * kD2[5];
							strength2 = (input[o - 2 + 2 * dimS2] + input[o] - 2 * input[o - 1 + dimS2]) * kD2[5];
						}
						break;
					case 7:
						if (yy > 1 && yy < size[1]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 * dimS1 + 2 * dimS2] + input[o] - 2 * input[o + dimS1 + dimS2]) * kD2[7];
							strength2 = (input[o - 2 * dimS1 - 2 * dimS2] + input[o] - 2 * input[o - dimS1 - dimS2]) * kD2[7];
						}
						break;
					case 8:
						if (yy > 1 && yy < size[1]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 * dimS1 - 2 * dimS2] + input[o] - 2 * input[o + dimS1 - dimS2]) * kD2[8];
							strength2 = (input[o - 2 * dimS1 + 2 * dimS2] + input[o] - 2 * input[o - dimS1 + dimS2]) * kD2[8];
						}
						break;
					case 9:
						if (xx > 1 && xx < size[0]-2 && yy > 1 && yy < size[1]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 + 2 * dimS1 + 2 * dimS2] + input[o] - 2 * input[o + 1 + dimS1 + dimS2]) * kD2[9];
							strength2 = (input[o - 2 - 2 * dimS1 - 2 * dimS2] + input[o] - 2 * input[o - 1 - dimS1 - dimS2]) * kD2[9];
						}
						break;
					case 10:
						if (xx > 1 && xx < size[0]-2 && yy > 1 && yy < size[1]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 + 2 * dimS1 - 2 * dimS2] + input[o] - 2 * input[o + 1 + dimS1 - dimS2]) * kD2[10];
							strength2 = (input[o - 2 - 2 * dimS1 + 2 * dimS2] + input[o] - 2 * input[o - 1 - dimS1 + dimS2]) * kD2[10];
						}
						break;
					case 11:
						if (xx > 1 && xx < size[0]-2 && yy > 1 && yy < size[1]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 - 2 * dimS1 + 2 * dimS2] + input[o] - 2 * input[o + 1 - dimS1 + dimS2]) * kD2[11];
							strength2 = (input[o - 2 + 2 * dimS1 - 2 * dimS2] + input[o] - 2 * input[o - 1 + dimS1 - dimS2]) * kD2[11];
						}
						break;
					case 12:
						if (xx > 1 && xx < size[0]-2 && yy > 1 && yy < size[1]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 - 2 * dimS1 - 2 * dimS2] + input[o] - 2 * input[o + 1 - dimS1 - dimS2]) * kD2[12];
							strength2 = (input[o - 2 + 2 * dimS1 + 2 * dimS2] + input[o] - 2 * input[o - 1 + dimS1 + dimS2]) * kD2[12];
						}
						break;
					}
					// The voxel is zeroed when either neighbour is strictly larger; with both at 0
					// near a face, negative maxima are zeroed and positive ones kept.
					if (maxStrength < strength || maxStrength < strength2)
						output[o] = 0;
					else output[o] = maxStrength;

					// output angle
					if (angles != null) {
						if (lastStrength > 0)
							angles[0][o] = ANGLES_0[dir];
						else angles[0][o] = ANGLES_0[dir] + Math.PI;
						// The second angle is shifted by PI/2, unlike the float version.
						angles[1][o] = ANGLES_1[dir] + Math.PI / 2;
					}
				}
	}

	/**
	 * Passes null angles, so only output is written.
	 */
	public static void canny3DSheetNeg(float[] input, float[] output, int[] size, float[] spacing) {
		canny3DSheetNeg(input, output, null, size, spacing);
	}

	/**
	 * Negated 3D sheets: at every voxel the most negative of the thirteen directional second differences,
	 * negated (0 where it is positive), with no non-maximum suppression. Additional angle information is
	 * returned to {@code angles}. For every 3D point the first and second component is returned. Note that
	 * for {@code angles == null} no angle information is computed.
	 * The angles are those of the direction with the most negative value at that voxel.
	 * @param input The 3D input volume
	 * @param output The negated most negative second difference of each voxel
	 * @param angles The angles supplied as a 2D array of floats with the first component being the angle to the x-axis around
	 * the z-axis and the second component being the angle between the z-axis and the position on the x-y plane.
	 * Providing {@code null} omits the angle computation.
	 * @param size The size (dimension) of the input volume over the three axes (x, y, z)
	 * @param spacing The relative distance between pixels over the three axes (x, y, z)
	 */
	public static void canny3DSheetNeg(float[] input, float[] output, float[][] angles, int[] size, float[] spacing) {
		// most negative second difference per voxel

		final float[] spacingSq = new float[3];
		spacingSq[0] = spacing[0] * spacing[0];
		spacingSq[1] = spacing[1] * spacing[1];
		spacingSq[2] = spacing[2] * spacing[2];

		// respect for resolution using the (nonnormalized) second derivative with scale
		final float[] kD2 = new float[13];
		kD2[0] = 1 / spacingSq[0];				kD2[1] = 1 / spacingSq[1];				kD2[2] = 1 / spacingSq[2];
		kD2[3] = 1 / (spacingSq[0] + spacingSq[1]);	kD2[4] = kD2[3];						kD2[5] = 1 / (spacingSq[0] + spacingSq[2]);
		kD2[6] = kD2[5];						kD2[7] = 1 / (spacingSq[1] + spacingSq[2]);	kD2[8] = kD2[7];
		kD2[9] = 1 / (spacingSq[0] + spacingSq[1] + spacingSq[2]); kD2[10] = kD2[9];
		kD2[11] = kD2[9];
		kD2[12] = kD2[9];

		final int dimS1 = size[0];
		final int dimS2 = size[0] * size[1];

		// strength lives across voxels but is assigned before each use; at the end of a voxel it
		// holds the last value set, which the angle sign reads.
		float strength;
		// find the most negative directional second difference at every point of the input volume
		for (int xx = 0; xx < size[0]; xx++)
			for (int yy = 0; yy < size[1]; yy++)
				for (int zz = 0; zz < size[2]; zz++) {
					final int o = xx + yy * dimS1 + zz * dimS2;
					// Despite its name, maxStrength tracks the most negative value: the x value
					// seeds it and later directions replace it only when strictly smaller.
					float maxStrength;

					// determine the angle to which the difference is minimal
					final float f2 = 2 * input[o];
					// dir is the running index of the most negative value, reset for each voxel.
					int dir = 0;
					// x
					if (xx > 0 && xx < size[0]-1)
						maxStrength = (input[o - 1] + input[o + 1] - f2) * kD2[0];
					else maxStrength = 0;

					// y
					if (yy > 0 && yy < size[1]-1)
						strength = (input[o - dimS1] + input[o + dimS1] - f2) * kD2[1];
					else strength = 0;
					if (strength < maxStrength) {
						maxStrength = strength;
						dir = 1;
					}

					// z
					if (zz > 0 && zz < size[2]-1)
						strength = (input[o - dimS2] + input[o + dimS2] - f2) * kD2[2];
					else strength = 0;
					if (strength < maxStrength) {
						maxStrength = strength;
						dir = 2;
					}

					// x y
					if (xx > 0 && xx < size[0]-1 && yy > 0 && yy < size[1]-1) {
						strength = (input[o - 1 - dimS1] + input[o + 1 + dimS1] - f2) * kD2[3];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 3;
						}
						// Here both diagonals of a pair are compared inside the interior test;
						// outside it strength becomes 0 without a comparison, so a border 0 enters
						// only through the x, y or z values, unlike the positive NMS routines.
						strength = (input[o - 1 + dimS1] + input[o + 1 - dimS1] - f2) * kD2[4];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 4;
						}
					} else strength = 0;

					// x z
					if (xx > 0 && xx < size[0]-1 && zz > 0 && zz < size[2]-1) {
						strength = (input[o - 1 - dimS2] + input[o + 1 + dimS2] - f2) * kD2[5];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 5;
						}
						strength = (input[o - 1 + dimS2] + input[o + 1 - dimS2] - f2) * kD2[6];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 6;
						}
					} else strength = 0;

					// y z
					if (yy > 0 && yy < size[1]-1 && zz > 0 && zz < size[2]-1) {
						strength = (input[o - dimS1 - dimS2] + input[o + dimS1 + dimS2] - f2) * kD2[7];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 7;
						}
						strength = (input[o - dimS1 + dimS2] + input[o + dimS1 - dimS2] - f2) * kD2[8];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 8;
						}
					} else strength = 0;

					// all dimensions
					if (xx > 0 && xx < size[0]-1 && yy > 0 && yy < size[1]-1 && zz > 0 && zz < size[2]-1) {
						strength = (input[o - 1 - dimS1 - dimS2] + input[o + 1 + dimS1 + dimS2] - f2) * kD2[9];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 9;
						}

						strength = (input[o - 1 - dimS1 + dimS2] + input[o + 1 + dimS1 - dimS2] - f2) * kD2[10];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 10;
						}

						strength = (input[o - 1 + dimS1 - dimS2] + input[o + 1 - dimS1 + dimS2] - f2) * kD2[11];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 11;
						}

						strength = (input[o - 1 + dimS1 + dimS2] + input[o + 1 - dimS1 - dimS2] - f2) * kD2[12];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 12;
						}
					} else strength = 0;

					// negate the line strength
					if (maxStrength > 0)
						output[o] = 0;
					else output[o] = -maxStrength;

					// output angles
					if (angles != null) {
						// strength is the (1,-1,-1) value in the interior or 0 elsewhere, so
						// voxels off the interior always get PI added to the first angle.
						if (strength > 0)
							angles[0][o] = ANGLES_0[dir];
						else angles[0][o] = ANGLES_0[dir] + (float) Math.PI;
						angles[1][o] = ANGLES_1[dir];
					}
				}
	}

	/**
	 * Passes null angles, so only output is written.
	 */
	public static void canny3DSheetNeg(double[] input, double[] output, int[] size, double[] spacing) {
		canny3DSheetNeg(input, output, null, size, spacing);
	}

/*
 * Sheet detection on 3D volumes from second differences along the thirteen lattice directions.
 */


    /**
     * Writes the negated smallest directional second derivative of each voxel to V
     * (0 where it is positive) and, if VS is given, the direction angles.
     */
    public static void canny3DSheetNeg(double[] I, double[] V, double[][] VS, int[] size, double[] spacing) {
        // hxy1 is reused for the four space diagonals, so after them it holds the (1,-1,-1) value,
        // or 0 off the interior, and that value's sign picks the first angle.
        double hxx, hyy, hzz, hxy1, hxy2, hxz1, hxz2, hyz1, hyz2;
        double ev, cev;
        double[] sp2 = {spacing[0]*spacing[0],spacing[1]*spacing[1],spacing[2]*spacing[2]};
        int k;

        // stableIdx is the index of the most negative difference so far; it is reset at each voxel
        // when the x value seeds cev.
        int stableIdx = 0;

        // Example with spacing {1, 2, 2}: w[0] = 1, w[1] = w[2] = 0.25, w[3] = w[5] = 0.2, w[7] =
        // 0.125 and w[9] = 1/9.
        double[] w = new double[13];
        w[0] = 1/sp2[0];
        w[1] = 1/sp2[1];
        w[2] = 1/sp2[2];
        w[3] = 1/(sp2[0]+sp2[1]);
        w[4] = w[3];
        w[5] = 1/(sp2[0]+sp2[2]);
        w[6] = w[5];
        w[7] = 1/(sp2[1]+sp2[2]);
        w[8] = w[7];
        w[9] = 1/(sp2[0]+sp2[1]+sp2[2]);
        w[10] = w[9];
        w[11] = w[9];
        w[12] = w[9];

        // p2 is the y stride and p3 the z stride.
        int p2 = size[0], p3 = size[0]*size[1];

        // The volume is stored with x varying fastest, so voxel (x,y,z) sits at x + y*p2 + z*p3.
        // size holds the extent along each axis, and I, V and each VS row must hold at least
        // size[0]*size[1]*size[2] values.
        for(int x = 0; x < size[0]; x++) {
            for(int y = 0; y < size[1]; y++) {
                for(int z = 0; z < size[2]; z++) {
                    k = x + y*p2 + z*p3;
                    // 2.0f is exact, so the product equals 2.0 times the double centre value.
                    ev = 2.0f*I[k];

                    // An x face gives hxx 0, which then seeds cev, so a face voxel starts its
                    // minimum at 0.
                    if (x > 0 && x < size[0]-1)
                        hxx = (I[k-1]+I[k+1]-ev)*w[0];
                    else
                        hxx = 0.0;

                    cev = hxx;
                    stableIdx = 0;

                    if (y > 0 && y < size[1]-1)
                        hyy = (I[k-p2]+I[k+p2]-ev)*w[1];
                    else
                        hyy = 0.0;

                    // Strict comparisons: ties keep the earlier index.
                    if (hyy<cev) { cev = hyy; stableIdx = 1; }

                    if (z > 0 && z < size[2]-1)
                        hzz = (I[k-p3]+I[k+p3]-ev)*w[2];
                    else
                        hzz = 0.0;

                    if (hzz<cev) { cev = hzz; stableIdx = 2; }

                    if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1) {
                        hxy1 = (I[k-1-p2]+I[k+1+p2]-ev)*w[3];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 3; }
                        hxy2 = (I[k-1+p2]+I[k+1-p2]-ev)*w[4];
                        if (hxy2<cev) { cev = hxy2; stableIdx = 4; }
                    } else {
                        hxy1=0.0;
                        hxy2=0.0;
                    }

                    if (x > 0 && x < size[0]-1 && z > 0 && z < size[2]-1) {
                        hxz1 = (I[k-1-p3]+I[k+1+p3]-ev)*w[5];
                        if (hxz1<cev) { cev = hxz1; stableIdx = 5; }
                        hxz2 = (I[k-1+p3]+I[k+1-p3]-ev)*w[6];
                        if (hxz2<cev) { cev = hxz2; stableIdx = 6; }
                    } else {
                        hxz1=0.0;
                        hxz2=0.0;
                    }

                    if (y > 0 && y < size[1]-1 && z > 0 && z < size[2]-1) {
                        hyz1 = (I[k-p2-p3]+I[k+p2+p3]-ev)*w[7];
                        if (hyz1<cev) { cev = hyz1; stableIdx = 7; }
                        hyz2 = (I[k-p2+p3]+I[k+p2-p3]-ev)*w[8];
                        if (hyz2<cev) { cev = hyz2; stableIdx = 8; }
                    } else {
                        hyz1=0.0;
                        hyz2=0.0;
                    }

                    if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 && z > 0 && z < size[2]-1) {
                        hxy1 = (I[k-1-p2-p3]+I[k+1+p2+p3]-ev)*w[9];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 9; }
                        hxy1 = (I[k-1-p2+p3]+I[k+1+p2-p3]-ev)*w[10];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 10; }
                        hxy1 = (I[k-1+p2-p3]+I[k+1-p2+p3]-ev)*w[11];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 11; }
                        hxy1 = (I[k-1+p2+p3]+I[k+1-p2-p3]-ev)*w[12];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 12; }
                    } else {
                        hxy1 = 0.0;
                    }

                    // A positive minimum stores 0, otherwise the negated minimum, e.g. cev -2.5
                    // stores 2.5.
                    if (cev > 0)
                        V[k] = 0.0;
                    else
                        V[k] = -cev;

                    if (VS!=null) {
                        if (hxy1>0)
                            VS[0][k] = ANGLES_0[stableIdx];
                        else
                            VS[0][k] = ANGLES_0[stableIdx] + Math.PI;
                        // The second angle is shifted by PI/2, as in the other double routines.
                        VS[1][k] = ANGLES_1[stableIdx] + Math.PI / 2;
                    }
                }
            }
        }
    }

    /**
     * This float wrapper calls canny3DSheetNegNMS2, the direct stencil routine, not the
     * five-argument canny3DSheetNegNMS that builds thirteen difference volumes; the two differ in
     * which neighbour values they compare and in which voxels get angles.
     */
    public static void canny3DSheetNegNMS(float[] I, float[] V, int[] size, float[] spacing) {
         canny3DSheetNegNMS2(I,V,null,size,spacing);
    }

    /**
     * Like canny3DSheetNeg, but keeps a voxel only if the response along the chosen
     * direction is not exceeded by its two neighbours on that line.
     */
    public static void canny3DSheetNegNMS2(float[] I, float[] V, float[][] VS, int[] size, float[] spacing) {
        // As in the double routine, hxy1 is reused for the space diagonals and ends with the
        // (1,-1,-1) value or 0, which the angle sign reads.
        float hxx, hyy, hzz, hxy1, hxy2, hxz1, hxz2, hyz1, hyz2;
        float ev, cev;
        float[] sp2 = {spacing[0]*spacing[0],spacing[1]*spacing[1],spacing[2]*spacing[2]};
        int k;

        int stableIdx = 0;

        // Same per-direction weights as the double routines, computed in float.
        float[] w = new float[13];
        w[0] = 1f/sp2[0];
        w[1] = 1f/sp2[1];
        w[2] = 1f/sp2[2];
        w[3] = 1f/(sp2[0]+sp2[1]);
        w[4] = w[3];
        w[5] = 1f/(sp2[0]+sp2[2]);
        w[6] = w[5];
        w[7] = 1f/(sp2[1]+sp2[2]);
        w[8] = w[7];
        w[9] = 1f/(sp2[0]+sp2[1]+sp2[2]);
        w[10] = w[9];
        w[11] = w[9];
        w[12] = w[9];

        // p2 is the y stride and p3 the z stride.
        int p2 = size[0], p3 = size[0]*size[1];

        for(int x = 0; x < size[0]; x++) {
            for(int y = 0; y < size[1]; y++) {
                for(int z = 0; z < size[2]; z++) {
                    k = x + y*p2 + z*p3;
                    ev = 2.0f*I[k];

                    if (x > 0 && x < size[0]-1)
                        hxx = (I[k-1]+I[k+1]-ev)*w[0];
                    else
                        hxx = 0.0f;

                    // The x value, 0 on an x face, seeds the running minimum cev.
                    cev = hxx;
                    stableIdx = 0;

                    if (y > 0 && y < size[1]-1)
                        hyy = (I[k-p2]+I[k+p2]-ev)*w[1];
                    else
                        hyy = 0.0f;

                    if (hyy<cev) { cev = hyy; stableIdx = 1; }

                    if (z > 0 && z < size[2]-1)
                        hzz = (I[k-p3]+I[k+p3]-ev)*w[2];
                    else
                        hzz = 0.0f;

                    if (hzz<cev) { cev = hzz; stableIdx = 2; }

                    if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1) {
                        hxy1 = (I[k-1-p2]+I[k+1+p2]-ev)*w[3];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 3; }
                        hxy2 = (I[k-1+p2]+I[k+1-p2]-ev)*w[4];
                        if (hxy2<cev) { cev = hxy2; stableIdx = 4; }
                    } else {
                        hxy1=0.0f;
                        hxy2=0.0f;
                    }

                    if (x > 0 && x < size[0]-1 && z > 0 && z < size[2]-1) {
                        hxz1 = (I[k-1-p3]+I[k+1+p3]-ev)*w[5];
                        if (hxz1<cev) { cev = hxz1; stableIdx = 5; }
                        hxz2 = (I[k-1+p3]+I[k+1-p3]-ev)*w[6];
                        if (hxz2<cev) { cev = hxz2; stableIdx = 6; }
                    } else {
                        hxz1=0.0f;
                        hxz2=0.0f;
                    }

                    if (y > 0 && y < size[1]-1 && z > 0 && z < size[2]-1) {
                        hyz1 = (I[k-p2-p3]+I[k+p2+p3]-ev)*w[7];
                        if (hyz1<cev) { cev = hyz1; stableIdx = 7; }
                        hyz2 = (I[k-p2+p3]+I[k+p2-p3]-ev)*w[8];
                        if (hyz2<cev) { cev = hyz2; stableIdx = 8; }
                    } else {
                        hyz1=0.0f;
                        hyz2=0.0f;
                    }

                    if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 && z > 0 && z < size[2]-1) {
                        hxy1 = (I[k-1-p2-p3]+I[k+1+p2+p3]-ev)*w[9];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 9; }
                        hxy1 = (I[k-1-p2+p3]+I[k+1+p2-p3]-ev)*w[10];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 10; }
                        hxy1 = (I[k-1+p2-p3]+I[k+1-p2+p3]-ev)*w[11];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 11; }
                        hxy1 = (I[k-1+p2+p3]+I[k+1-p2-p3]-ev)*w[12];
                    } else {
                        hxy1 = 0.0f;
                    }
                    // The last diagonal is compared after the interior test, so off the interior a
                    // 0 competes under index 12 and wins only when cev is still positive; cev then
                    // becomes 0 and the voxel takes the suppression branch, storing a zero
                    // response and, with VS given, angles for index 12.
                    if (hxy1<cev) { cev = hxy1; stableIdx = 12; }

                    // A positive minimum means there is no ridge here, so the voxel is cleared and
                    // no angles are written for it. In that case VS keeps whatever values it held
                    // before.
                    if (cev > 0)
                        V[k] = 0.0f;
                    else {

                        // Responses of the two neighbours along the chosen direction
                        float o1 = 0.0f;
                        float o2 = 0.0f;

                        // o1 and o2 are the same-direction responses centred one step forward and
                        // back, reaching two voxels out; within two voxels of a face the guard
                        // fails, they stay 0, and a negative minimum is then always kept.
                        switch(stableIdx) {
                            case 0:
                                if (x > 1 && x < size[0]-2) {
                                    // o1 centres the x stencil on k + 1, using k + 2, k and k + 1;
                                    // o2 mirrors it on k - 1.
                                    o1 = (I[k+2]+I[k]-(2.0f*I[k+1]))*w[0];
                                    o2 = (I[k-2]+I[k]-(2.0f*I[k-1]))*w[0];
                                }
                                break;
                            case 1:
                                if (y > 1 && y < size[1]-2) {
                                    o1 = (I[k+2*p2]+I[k]-(2.0f*I[k+p2]))*w[1];
                                    o2 = (I[k-2*p2]+I[k]-(2.0f*I[k-p2]))*w[1];
                                }
                                break;
                            case 2:
                                if (z > 1 && z < size[2]-2) {
                                    o1 = (I[k+2*p3]+I[k]-(2.0f*I[k+p3]))*w[2];
                                    o2 = (I[k-2*p3]+I[k]-(2.0f*I[k-p3]))*w[2];
                                }
                                break;
                            case 3:
                                if (x > 1 && x < size[0]-2 && y > 1 && y < size[1]-2) {
                                    o1 = (I[k+2+2*p2]+I[k]-(2.0f*I[k+1+p2]))*w[3];
                                    o2 = (I[k-2-2*p2]+I[k]-(2.0f*I[k-1-p2]))*w[3];
                                }
                                break;
                            case 4:
                                if (x > 1 && x < size[0]-2 && y > 1 && y < size[1]-2) {
                                    o1 = (I[k+2-2*p2]+I[k]-(2.0f*I[k+1-p2]))*w[4];
                                    o2 = (I[k-2+2*p2]+I[k]-(2.0f*I[k-1+p2]))*w[4];
                                }
                                break;
                            case 5:
                                if (x > 1 && x < size[0]-2 && z > 1 && z < size[2]-2) {
                                    o1 = (I[k+2+2*p3]+I[k]-(2.0f*I[k+1+p3]))*w[5];
                                    o2 = (I[k-2-2*p3]+I[k]-(2.0f*I[k-1-p3]))*w[5];
                                }
                                break;
                            case 6:
                                if (x > 1 && x < size[0]-2 && z > 1 && z < size[2]-2) {
                                    // w[5] equals w[6], so the scale matches this direction.
                                    o1 = (I[k+2-2*p3]+I[k]-(2.0f*I[k+1-p3]))*w[5];
                                    o2 = (I[k-2+2*p3]+I[k]-(2.0f*I[k-1+p3]))*w[5];
                                }
                                break;
                            case 7:
                                if (y > 1 && y < size[1]-2 && z > 1 && z < size[2]-2) {
                                    o1 = (I[k+2*p2+2*p3]+I[k]-(2.0f*I[k+p2+p3]))*w[7];
                                    o2 = (I[k-2*p2-2*p3]+I[k]-(2.0f*I[k-p2-p3]))*w[7];
                                }
                                break;
                            case 8:
                                if (y > 1 && y < size[1]-2 && z > 1 && z < size[2]-2) {
                                    o1 = (I[k+2*p2-2*p3]+I[k]-(2.0f*I[k+p2-p3]))*w[8];
                                    o2 = (I[k-2*p2+2*p3]+I[k]-(2.0f*I[k-p2+p3]))*w[8];
                                }
                                break;
                            case 9:
                                if (x > 1 && x < size[0]-2 && y > 1 && y < size[1]-2 && z > 1 && z < size[2]-2) {
                                    o1 = (I[k+2+2*p2+2*p3]+I[k]-(2.0f*I[k+1+p2+p3]))*w[9];
                                    o2 = (I[k-2-2*p2-2*p3]+I[k]-(2.0f*I[k-1-p2-p3]))*w[9];
                                }
                                break;
                            case 10:
                                if (x > 1 && x < size[0]-2 && y > 1 && y < size[1]-2 && z > 1 && z < size[2]-2) {
                                    o1 = (I[k+2+2*p2-2*p3]+I[k]-(2.0f*I[k+1+p2-p3]))*w[10];
                                    o2 = (I[k-2-2*p2+2*p3]+I[k]-(2.0f*I[k-1-p2+p3]))*w[10];
                                }
                                break;
                            case 11:
                                if (x > 1 && x < size[0]-2 && y > 1 && y < size[1]-2 && z > 1 && z < size[2]-2) {
                                    o1 = (I[k+2-2*p2+2*p3]+I[k]-(2.0f*I[k+1-p2+p3]))*w[11];
                                    o2 = (I[k-2+2*p2-2*p3]+I[k]-(2.0f*I[k-1+p2-p3]))*w[11];
                                }
                                break;
                            case 12:
                                if (x > 1 && x < size[0]-2 && y > 1 && y < size[1]-2 && z > 1 && z < size[2]-2) {
                                    o1 = (I[k+2-2*p2-2*p3]+I[k]-(2.0f*I[k+1-p2-p3]))*w[12];
                                    o2 = (I[k-2+2*p2+2*p3]+I[k]-(2.0f*I[k-1+p2+p3]))*w[12];
                                }
                                break;
                        }

                        // A neighbour strictly more negative removes the voxel: cev -5 with o1 -6
                        // stores 0, while o1 -5 and o2 -4 store 5.
                        if (o1<cev || o2<cev)
                            V[k] = 0.0f;
                        else
                            V[k] = -cev;

                        // Angles are written for every voxel whose minimum response is not
                        // positive, including ones just suppressed above.
                        if (VS!=null) {
                            // hxy1 holds the (1,-1,-1) value or 0, so PI is added whenever that
                            // value is not positive.
                            if (hxy1>0)
                                VS[0][k] = ANGLES_0[stableIdx];
                            else
                                VS[0][k] = ANGLES_0[stableIdx] + (float) Math.PI;
                            VS[1][k] = ANGLES_1[stableIdx];
                        }
                    }
                }
            }
        }
    }

    /**
     * The double wrapper likewise goes to canny3DSheetNegNMS2, with null directions.
     */
    public static void canny3DSheetNegNMS(double[] I, double[] V, int[] size, double[] spacing) {
         canny3DSheetNegNMS2(I,V,null,size,spacing);
    }

/* Canny edge detection filtering extensions for 3D */

  /** Optimised 3D NMS for negative plate detection */
  public static void canny3DSheetNegNMS2(double[] data, double[] out,
      double[][] dir, int[] size, double[] spacing)
  { // squared spacings
    double[] spacingSq=new double[3];
    spacingSq[0]=spacing[0]*spacing[0];
    spacingSq[1]=spacing[1]*spacing[1];
    spacingSq[2]=spacing[2]*spacing[2];
    // directional weights
    double[] dw=new double[13];
    dw[0]=1/spacingSq[0];
    dw[1]=1/spacingSq[1];
    dw[2]=1/spacingSq[2];
    // Diagonal weights are reciprocal sums of the squared spacings;
    // example with spacing all 2: dw[0]=0.25, dw[3]=1/8, dw[9]=1/12.
    dw[3]=1/(spacingSq[0]+spacingSq[1]);
    dw[4]=dw[3];
    dw[5]=1/(spacingSq[0]+spacingSq[2]);
    dw[6]=dw[5];
    dw[7]=1/(spacingSq[1]+spacingSq[2]);
    dw[8]=dw[7];
    dw[9]=1/(spacingSq[0]+spacingSq[1]+spacingSq[2]);
    dw[12]=dw[9];
    dw[11]=dw[9];
    dw[10]=dw[9];
    // Layout is x fastest, then y, then z: idx=x+y*w+z*wh, so data, out and each dir[i] need at
    // least size[0]*size[1]*size[2] entries.
    int idx, w=size[0], wh=size[0]*size[1];
    // a first holds twice the centre for the stencils and is later reused for the backward
    // neighbour response; aa holds the forward one.
    double dXX, dYY, dZZ, dXY1, dXY2, dXZ1, dXZ2,
      dYZ1, dYZ2, dXYZ1, dXYZ2, dXYZ3, dXYZ4, d, a, aa;
    // dIdx is the index of the most negative response, in the shared direction numbering.
    int dIdx;
    // 2 negativity checks:
    // - opposite sided neighbours
    // - neighbourhood Hessian
    for (int x=0; x<size[0]; x++)
    for (int y=0; y<size[1]; y++)
    for (int z=0; z<size[2]; z++)
    { idx=x+(y*w)+(z*wh);
      // Hessian components
      a=2*data[idx];
      // directional 2nd derivatives; out of range, only the last
      // direction of each group is compared (as 0)
      dXX=(x > 0 && x < size[0]-1)?(data[idx-1]+data[idx+1]-a)*dw[0]:0;
      // dYY and dZZ are 0 outside their interior, like dXX, so an axis that crosses a face
      // competes as 0.
      dYY=(y > 0 && y < size[1]-1)?(data[idx-w]+data[idx+w]-a)*dw[1]:0;
      dZZ=(z > 0 && z < size[2]-1)?(data[idx-wh]+data[idx+wh]-a)*dw[2]:0;
      // Outside the plane interior the first diagonal of each pair is positive infinity, which no
      // strict less-than test can select, while the second is 0, which wins only against a minimum
      // that is still positive.
      dXY1=(x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1)?
        (data[idx-1-w]+data[idx+1+w]-a)*dw[3]:Double.POSITIVE_INFINITY;
      dXY2=(x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1)?
        (data[idx-1+w]+data[idx+1-w]-a)*dw[4]:0;
      dXZ1=(x > 0 && x < size[0]-1 && z > 0 && z < size[2]-1)?
        (data[idx-1-wh]+data[idx+1+wh]-a)*dw[5]:Double.POSITIVE_INFINITY;
      dXZ2=(x > 0 && x < size[0]-1 && z > 0 && z < size[2]-1)?
        (data[idx-1+wh]+data[idx+1-wh]-a)*dw[6]:0;
      dYZ1=(y > 0 && y < size[1]-1 && z > 0 && z < size[2]-1)?
        (data[idx-w-wh]+data[idx+w+wh]-a)*dw[7]:Double.POSITIVE_INFINITY;
      dYZ2=(y > 0 && y < size[1]-1 && z > 0 && z < size[2]-1)?
        (data[idx-w+wh]+data[idx+w-wh]-a)*dw[8]:0;
      // The first three space diagonals use positive infinity off the interior and the fourth uses
      // 0, so at a border voxel only that fourth one can bring in a 0.
      dXYZ1=(x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
          z > 0 && z < size[2]-1)?
        (data[idx-1-w-wh]+data[idx+1+w+wh]-a)*dw[9]:Double.POSITIVE_INFINITY;
      dXYZ2=(x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
          z > 0 && z < size[2]-1)?
        (data[idx-1-w+wh]+data[idx+1+w-wh]-a)*dw[10]:Double.POSITIVE_INFINITY;
      dXYZ3=(x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
          z > 0 && z < size[2]-1)?
        (data[idx-1+w-wh]+data[idx+1-w+wh]-a)*dw[11]:Double.POSITIVE_INFINITY;
      dXYZ4=(x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
          z > 0 && z < size[2]-1)?
        (data[idx-1+w+wh]+data[idx+1-w-wh]-a)*dw[12]:0;
      // most negative direction
      d=dXX; dIdx=0;
      // Strict tests keep the earlier index on ties, e.g. dXX and dYY both -3 leave dIdx 0.
      if (dYY < d) { d=dYY; dIdx=1; }
      if (dZZ < d) { d=dZZ; dIdx=2; }
      if (dXY1 < d) { d=dXY1; dIdx=3; }
      if (dXY2 < d) { d=dXY2; dIdx=4; }
      if (dXZ1 < d) { d=dXZ1; dIdx=5; }
      if (dXZ2 < d) { d=dXZ2; dIdx=6; }
      if (dYZ1 < d) { d=dYZ1; dIdx=7; }
      if (dYZ2 < d) { d=dYZ2; dIdx=8; }
      if (dXYZ1 < d) { d=dXYZ1; dIdx=9; }
      if (dXYZ2 < d) { d=dXYZ2; dIdx=10; }
      if (dXYZ3 < d) { d=dXYZ3; dIdx=11; }
      if (dXYZ4 < d) { d=dXYZ4; dIdx=12; }
      // a positive minimum cannot be a negative sheet
      if (d > 0) { out[idx]=0; continue; }
      // negative on opposite side?
      aa=0; a=0;
      // Voxels with a positive minimum were skipped by continue, so their out is 0 and their dir
      // entries keep whatever they held before the call. a and aa start at 0; if the guard below
      // fails they stay 0 and a negative d is kept.
      switch (dIdx)
      { case 0:
          if (x > 1 && x < size[0]-2)
          { aa=(data[idx+2]+data[idx]-(2*data[idx+1]))*dw[0];
            a=(data[idx-2]+data[idx]-(2*data[idx-1]))*dw[0]; }
          break;
        case 1:
          if (y > 1 && y < size[1]-2)
          { aa=(data[idx+(2*w)]+data[idx]-(2*data[idx+w]))*dw[1];
            a=(data[idx-(2*w)]+data[idx]-(2*data[idx-w]))*dw[1]; }
          break;
        case 2:
          if (z > 1 && z < size[2]-2)
          { aa=(data[idx+(2*wh)]+data[idx]-(2*data[idx+wh]))*dw[2];
            a=(data[idx-(2*wh)]+data[idx]-(2*data[idx-wh]))*dw[2]; }
          break;
        case 3:
          if (x > 1 && x < size[0]-2 && y > 1 && y < size[1]-2)
          { aa=(data[idx+2+(2*w)]+data[idx]-(2*data[idx+1+w]))*dw[3];
            a=(data[idx-2-(2*w)]+data[idx]-(2*data[idx-1-w]))*dw[3]; }
          break;
        case 4:
          if (x > 1 && x < size[0]-2 && y > 1 && y < size[1]-2)
          { aa=(data[idx+2-(2*w)]+data[idx]-(2*data[idx+1-w]))*dw[4];
            a=(data[idx-2+(2*w)]+data[idx]-(2*data[idx-1+w]))*dw[4]; }
          break;
        case 5:
          if (x > 1 && x < size[0]-2 && z > 1 && z < size[2]-2)
          { aa=(data[idx+2+(2*wh)]+data[idx]-(2*data[idx+1+wh]))*dw[5];
            a=(data[idx-2-(2*wh)]+data[idx]-(2*data[idx-1-wh]))*dw[5]; }
          break;
        case 6:
          if (x > 1 && x < size[0]-2 && z > 1 && z < size[2]-2)
          { aa=(data[idx+2-(2*wh)]+data[idx]-(2*data[idx+1-wh]))*dw[5];
            a=(data[idx-2+(2*wh)]+data[idx]-(2*data[idx-1+wh]))*dw[5]; }
          break;
        case 7:
          if (y > 1 && y < size[1]-2 && z > 1 && z < size[2]-2)
          { aa=(data[idx+(2*w)+(2*wh)]+data[idx]-(2*data[idx+w+wh]))*dw[7];
            a=(data[idx-(2*w)-(2*wh)]+data[idx]-(2*data[idx-w-wh]))*dw[7]; }
          break;
        case 8:
          if (y > 1 && y < size[1]-2 && z > 1 && z < size[2]-2)
          { aa=(data[idx+(2*w)-(2*wh)]+data[idx]-(2*data[idx+w-wh]))*dw[8];
            a=(data[idx-(2*w)+(2*wh)]+data[idx]-(2*data[idx-w+wh]))*dw[8]; }
          break;
        case 9:
          if (x > 1 && x < size[0]-2 && y > 1 && y < size[1]-2 &&
              z > 1 && z < size[2]-2)
          { aa=(data[idx+2+(2*w)+(2*wh)]+data[idx]-
                (2*data[idx+1+w+wh]))*dw[9];
            a=(data[idx-2-(2*w)-(2*wh)]+data[idx]-
                (2*data[idx-1-w-wh]))*dw[9]; }
          break;
        case 10:
          if (x > 1 && x < size[0]-2 && y > 1 && y < size[1]-2 &&
              z > 1 && z < size[2]-2)
          { aa=(data[idx+2+(2*w)-(2*wh)]+data[idx]-
                (2*data[idx+1+w-wh]))*dw[10];
            a=(data[idx-2-(2*w)+(2*wh)]+data[idx]-
                (2*data[idx-1-w+wh]))*dw[10]; }
          break;
        case 11:
          if (x > 1 && x < size[0]-2 && y > 1 && y < size[1]-2 &&
              z > 1 && z < size[2]-2)
          { aa=(data[idx+2-(2*w)+(2*wh)]+data[idx]-
                (2*data[idx+1-w+wh]))*dw[11];
            a=(data[idx-2+(2*w)-(2*wh)]+data[idx]-
                (2*data[idx-1+w-wh]))*dw[11]; }
          break;
        case 12:
          if (x > 1 && x < size[0]-2 && y > 1 && y < size[1]-2 &&
              z > 1 && z < size[2]-2)
          { aa=(data[idx+2-(2*w)-(2*wh)]+data[idx]-
                (2*data[idx+1-w-wh]))*dw[12];
            a=(data[idx-2+(2*w)+(2*wh)]+data[idx]-
                (2*data[idx-1+w+wh]))*dw[12]; }
          break;
      }
      // Kept only if neither neighbour is strictly more negative, and the stored value is -d: d -3
      // with neighbours -2 and -3 stores 3.
      if (aa < d || a < d) out[idx]=0;
      else out[idx]=-d;
      // optional angle results
      if (dir!=null)
      {
        // dXYZ4 is the (1,-1,-1) value, or 0 off the interior, so it, not the chosen direction,
        // decides whether PI is added.
        if (dXYZ4 > 0)
          dir[0][idx]=ANGLES_0[dIdx];
        else
          dir[0][idx]=ANGLES_0[dIdx]+Math.PI;
        dir[1][idx]=ANGLES_1[dIdx]+(Math.PI/2);
      }
    }
  }


  /** Non-maximum suppression, delegated to the 2D version */
  public static void nms(float[] img, int[] cart)
  { xCannyLine2D.nms(img,cart,false); }

  /** Non-maximum suppression, delegated to the 2D version */
  public static void nms(double[] img, int[] cart)
  { xCannyLine2D.nms(img,cart,false); }

  /** Non-maximum suppress using 3D region growing magnitude feature analysis */
  public static void nms(float[] img, int[] cart, boolean verbose)
  { try
    { int deleted, runs;
      int idx;
      xRegGrow3D_27 rg;
      int wx=cart[0], wy=cart[1], wz=cart[2], wh=cart[0]*cart[1];
      // zero low intensities
      for (int i=0; i<img.length; i++)
        if (img[i]<=1e-5f) img[i]=0;
      // One grower with a 3 by 3 by 3 extent serves every neighbourhood; the seeds passed to it
      // below are indices 0 to 26 into a 27-entry block laid out x fastest.
      rg=new xRegGrow3D_27(3,3,3,26);

      runs=0;
      // Each pass visits every voxel and deletes in place, so later voxels in the same pass see
      // earlier deletions and the outcome depends on the z, y, x visiting order; passes repeat
      // until one deletes nothing.
      do
      { deleted=0;
        // z runs outermost so each slice is copied and passed to the 2D suppression once per pass.
        for (int z=0; z<wz; z++)
        { // quick 2D 3x3 NMS check on this slice
          // The slice is copied before the 2D call, so that call cannot change img; only whether
          // the copy's entry comes back at or below 1e-5 is used below.
          float[] plane=new float[wh];
          System.arraycopy(img,z*wh,plane,0,wh);
          xCannyLine2D.nms(plane,cart);
          for (int y=0; y<wy; y++)
          for (int x=0; x<wx; x++)
          { idx=(x+(y*wx))+(z*wh);
            // not candidate
            if (img[idx]<=1e-5f)
              continue;
            // survivors of the 2D test are kept
            boolean cand=plane[x+(y*wx)]<=1e-5f;
            // 3x3x3 mask, zero outside the volume
            float[] neighbours=null;
            // The 27 entries are indexed (ii + 1) + 3 (j + 1) + 9 (k + 1), so the centre is entry
            // 13; entries outside the volume stay 0 and count as background.
            if (cand)
            { neighbours=new float[27];
              for (int k=-1; k<=1; k++)
              for (int j=-1; j<=1; j++)
              for (int ii=-1; ii<=1; ii++)
                if (0<=x+ii && x+ii<wx && 0<=y+j && y+j<wy &&
                    0<=z+k && z+k<wz)
                  neighbours[ii+1+(j+1)*3+(k+1)*9]=img[idx+ii+(j*wx)+(k*wh)];
            }
            // count, min and max of the neighbourhood
            int count=0;
            // count, minValue and max cover every entry above 1e-5, with the centre still included
            // at this point.
            float minValue=Float.MAX_VALUE, max=-Float.MAX_VALUE;
            if (cand)
            { for (int k=0; k<neighbours.length; k++)
                if (neighbours[k] > 1e-5f)
                { count++;
                  minValue=(neighbours[k]<minValue)?neighbours[k]:minValue;
                  max=(neighbours[k]>max)?neighbours[k]:max; }
              // only a voxel below the highest value of its neighbourhood can be deleted
              if (!(img[idx]<max)) cand=false;
              // count includes the centre, so a voxel with 22 or more foreground neighbours (count
              // 23 or more) or with 2 or fewer (count 3 or less) is kept; 27 - 4 is 23.
              if (count>=27-4 || count<=3) cand=false;
            }
            // From here the centre entry is cleared, so the grower and the bounding box below see
            // only the neighbours.
            if (cand)
            { neighbours[13]=0;
              int i;
              // first remaining neighbour
              for (i=0; i<neighbours.length && neighbours[i]<=1e-5f; i++) {}
              // If no neighbour is above 1e-5 the voxel is kept; otherwise the grower, seeded at
              // the first foreground neighbour with minValue, must return at least count - 1
              // entries, i.e. every foreground neighbour, so count 6 needs 5.
              if (i==neighbours.length) cand=false;
              // neighbours must stay connected without the centre
              else if (rg.reggro3Dmin(i,minValue,neighbours).length < count-1)
                cand=false;
              // background regions with the centre
              int withCentre=0;
              // The two region counts below differ only in the centre entry: tmp first has the
              // centre's value restored, then a fresh copy leaves it at 0.
              boolean done=false;
              float[] tmp=neighbours.clone();
              tmp[13]=img[idx];
              // Each round finds the first entry at or below 1e-5, grows a region from it with
              // reggro3Dmax and sets every returned index to 1 so it is not found again; the loop
              // ends when no such entry is left and relies on each returned region including its
              // seed.
              do
              { for (i=0; i<tmp.length && tmp[i]>1e-5f; i++) {}
                if (i==tmp.length) done=true;
                else
                { int[] c=rg.reggro3Dmax(i,minValue,tmp);
                  for (int l=0; l<c.length; l++)
                    tmp[c[l]]=1;
                  withCentre++;
                }
              } while(!done);
              // background regions without the centre
              int withoutCentre=0;
              done=false;
              tmp=neighbours.clone();
              do
              { for (i=0; i<tmp.length && tmp[i]>1e-5f; i++) {}
                if (i==tmp.length) done=true;
                else
                { int[] c=rg.reggro3Dmax(i,minValue,tmp);
                  for (int l=0; l<c.length; l++)
                    tmp[c[l]]=1;
                  withoutCentre++;
                }
              } while(!done);
              // For example 2 background regions with the centre and 1 without keeps the voxel,
              // while equal counts let the remaining tests decide.
              if (withCentre > withoutCentre) cand=false;
            }
            if (cand)
            { // distribution?
              // Bounding box, in block coordinates 0 to 2, of the neighbours above 1e-5; the
              // centre was cleared earlier, so it does not count.
              int minX=Integer.MAX_VALUE, maxX=Integer.MIN_VALUE;
              int minY=Integer.MAX_VALUE, maxY=Integer.MIN_VALUE;
              int minZ=Integer.MAX_VALUE, maxZ=Integer.MIN_VALUE;
              for (int k=0; k<3; k++)
              for (int j=0; j<3; j++)
              for (int ii=0; ii<3; ii++)
                if (neighbours[ii+j*3+k*9] > 1e-5f)
                { minX=(ii<minX)?ii:minX; maxX=ii>maxX?ii:maxX;
                  minY=(j<minY)?j:minY; maxY=j>maxY?j:maxY;
                  minZ=(k<minZ)?k:minZ; maxZ=k>maxZ?k:maxZ; }
              // An axis is spanned when the neighbours reach both faces of the block along it; the
              // test below keeps the voxel unless at least two axes are spanned, so neighbours
              // lying in one row along x, which span only x, keep it.
              boolean optX=(minX==0 && maxX==2);
              boolean optY=(minY==0 && maxY==2);
              boolean optZ=(minZ==0 && maxZ==2);
              // thin?
              if ((!optX || !optY) && (!optY || !optZ) && (!optZ || !optX))
                cand=false;
            }
            if (cand)
            { // delete
              // The deletion is immediate and visible to the rest of this pass.
              img[idx]=0;
              deleted++;
            }
          }
        }
        // voxels deleted in this run
        if (verbose) ps.println("deleted at run "+runs+": "+deleted);
        runs++;
      } while(deleted > 0);

      // check
      int count=0;
      // The final count only feeds the verbose message.
      for (int i=0; i<img.length; i++)
        if (img[i]>1e-5f) count++;
      if (verbose) ps.println("Count: "+count);
    }
    catch (Throwable thrown)
    { throw rethrow$(thrown); }
  }


	/**
	 * Thins a 3D line response by repeatedly removing voxels that can be
	 * deleted without changing the local topology
	 * 
	 * @param data
	 *            input/output data (3D gray-scale image)
	 * @param size
	 *            image dimensions {x, y, z}
	 * @param verbose
	 *            prints the progress to {@link #ps} when true
	 */
	public static void nms(double[] data, int[] size, boolean verbose) {
		// Any Throwable is passed on unchanged through rethrow$, so callers see the original
		// exception without a throws clause on this method.
		try {
			// The float literal widens to about 9.99999975e-6, the same cut-off value the float
			// overload uses.
			double threshold = 1.0E-5F;
			// Values at or below the threshold, including every negative value, are set to 0
			// before thinning, so data changes in place even when nothing is deleted.
			for (int i = 0; i < data.length; i++) {
				if (data[i] <= threshold) {
					data[i] = 0.0;
				}
			}
			int run = 0;
			int xSize = size[0];
			int ySize = size[1];
			int zSize = size[2];
			// Voxel (x, y, z) sits at x + y * xSize + z * sheetSize; for a 10 x 8 slice, (2, 3, 1)
			// is at 2 + 30 + 80 = 112.
			int sheetSize = size[0] * size[1];
			// One grower with a 3 by 3 by 3 extent is reused for every neighbourhood, as in the
			// float version.
			xRegGrow3D_27 regGrow = new xRegGrow3D_27(3, 3, 3, 26);
			int deleted;
			// Passes repeat until one deletes nothing; deletions are in place, so within a pass
			// the z, y, x order affects which voxels go.
			do {
				deleted = 0;
				for (int z = 0; z < zSize; z++) {
					// 2D non-maximum suppression of the current slice
					double[] slice = new double[sheetSize];
					System.arraycopy(data, z * sheetSize, slice, 0, sheetSize);
					// slice is a copy, so the 2D call leaves data unchanged; only its result
					// decides candidacy below.
					xCannyLine2D.nms(slice, size);
					for (int y = 0; y < ySize; y++) {
						for (int x = 0; x < xSize; x++) {
							int index = x + y * xSize + z * sheetSize;
							if (data[index] > threshold) {
								// only voxels suppressed in the slice are candidates
								boolean remove = true;
								if (slice[x + y * xSize] > threshold) {
									remove = false;
								}
								double[] neighbours = null;
								if (remove) {
									neighbours = new double[27];
									for (int dz = -1; dz <= 1; dz++) {
										for (int dy = -1; dy <= 1; dy++) {
											for (int dx = -1; dx <= 1; dx++) {
												// Same 27-entry layout as the float version, centre
												// at 13; entries outside the volume stay 0 and count
												// as background.
												if (0 <= x + dx && x + dx < xSize && 0 <= y + dy && y + dy < ySize
														&& 0 <= z + dz && z + dz < zSize) {
													neighbours[dx + 1 + (dy + 1) * 3 + (dz + 1) * 9] = data[index + dx
															+ dy * xSize + dz * sheetSize];
												}
											}
										}
									}
								}
								// count includes the centre here, as in the float version.
								int count = 0;
								double minValue = Double.MAX_VALUE;
								double maxValue = -Double.MAX_VALUE;
								if (remove) {
									for (int k = 0; k < neighbours.length; k++) {
										if (neighbours[k] > threshold) {
											count++;
											minValue = neighbours[k] < minValue ? neighbours[k] : minValue;
											maxValue = neighbours[k] > maxValue ? neighbours[k] : maxValue;
										}
									}
									// local maxima and voxels with too few or too many neighbours stay
									if (!(data[index] < maxValue)) {
										remove = false;
									}
									// Same limits as the float version: 23 or more foreground
									// entries, or 3 or fewer, keep the voxel.
									if (count >= 23 || count <= 3) {
										remove = false;
									}
								}
								if (remove) {
									int center = 13;
									neighbours[center] = 0.0;
									// the neighbours must stay connected without the center
									int seed;
									for (seed = 0; seed < neighbours.length && neighbours[seed] <= threshold; seed++) {}
									// count - 1 is the number of foreground neighbours once the
									// centre is cleared, so count 7 needs a grown region of at
									// least 6.
									if (seed == neighbours.length) {
										remove = false;
									} else if (regGrow.reggro3Dmin(seed, minValue, neighbours).length < count - 1) {
										remove = false;
									}
									// removing the center must not merge background regions
									int regionsWithCenter = 0;
									boolean done = false;
									// withCenter restores the centre's own value, so it acts as
									// foreground in the first count.
									double[] withCenter = neighbours.clone();
									withCenter[center] = data[index];
									do {
										int start;
										for (start = 0; start < withCenter.length && withCenter[start] > threshold; start++) {}
										// No entry is at or below the threshold any more, so every
										// background entry, including out-of-image ones left at 0,
										// has joined some region.
										if (start == withCenter.length) {
											done = true;
										} else {
											// Each found region is marked with 1.0, above the
											// threshold, so the scan moves on to the next
											// background entry.
											int[] region = regGrow.reggro3Dmax(start, minValue, withCenter);
											for (int k = 0; k < region.length; k++) {
												withCenter[region[k]] = 1.0;
											}
											regionsWithCenter++;
										}
									} while (!done);
									int regionsWithoutCenter = 0;
									done = false;
									// withoutCenter keeps the centre at 0, so it counts as
									// background and can join neighbouring background regions.
									double[] withoutCenter = neighbours.clone();
									do {
										int start;
										for (start = 0; start < withoutCenter.length && withoutCenter[start] > threshold; start++) {}
										if (start == withoutCenter.length) {
											done = true;
										} else {
											int[] region = regGrow.reggro3Dmax(start, minValue, withoutCenter);
											for (int k = 0; k < region.length; k++) {
												withoutCenter[region[k]] = 1.0;
											}
											regionsWithoutCenter++;
										}
									} while (!done);
									// More background regions with the center than without it
									// means removing the voxel would join them, so it is kept
									// to avoid making a hole.
									if (regionsWithCenter > regionsWithoutCenter) {
										remove = false;
									}
								}
								if (remove) {
									// the neighbours must span the block along at least two axes
									int minX = Integer.MAX_VALUE;
									int maxX = Integer.MIN_VALUE;
									int minY = Integer.MAX_VALUE;
									int maxY = Integer.MIN_VALUE;
									int minZ = Integer.MAX_VALUE;
									int maxZ = Integer.MIN_VALUE;
									for (int bz = 0; bz < 3; bz++) {
										for (int by = 0; by < 3; by++) {
											for (int bx = 0; bx < 3; bx++) {
												if (neighbours[bx + by * 3 + bz * 9] > threshold) {
													minX = bx < minX ? bx : minX;
													maxX = bx > maxX ? bx : maxX;
													minY = by < minY ? by : minY;
													maxY = by > maxY ? by : maxY;
													minZ = bz < minZ ? bz : minZ;
													maxZ = bz > maxZ ? bz : maxZ;
												}
											}
										}
									}
									// Same spanning rule as the float version: at least two of the
									// three axes must be spanned for the voxel to go.
									boolean spansX = minX == 0 && maxX == 2;
									boolean spansY = minY == 0 && maxY == 2;
									boolean spansZ = minZ == 0 && maxZ == 2;
									if (!(spansX && spansY) && !(spansY && spansZ) && !(spansZ && spansX)) {
										remove = false;
									}
								}
								if (remove) {
									data[index] = 0.0;
									deleted++;
								}
							}
						}
					}
				}
				if (verbose) {
					ps.println("deleted at run " + run + ": " + deleted);
				}
				run++;
			} while (deleted > 0);
			int remaining = 0;
			for (int i = 0; i < data.length; i++) {
				if (data[i] > threshold) {
					remaining++;
				}
			}
			if (verbose) {
				ps.println("Count: " + remaining);
			}
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

	/**
	 * Computes the absolute directional second derivative of the input image
	 * 
	 * @param inputImage
	 *            3D input image
	 * @param outputImage
	 *            3D output image
	 * @param sampleSpacing
	 *            the image's sample spacing (in pixels) per dimension
	 */
	public static void canny3DSheetAbs(float[] inputImage, float[] outputImage,
			int[] size, float[] sampleSpacing) {
		// Passes null angles, so only outputImage is written.
		canny3DSheetAbs(inputImage, outputImage, null, size, sampleSpacing);
	}

	/**
	 * Computes the absolute directional second derivative of the input image
	 * 
	 * @param inputImage
	 *            3D input image
	 * @param outputImage
	 *            3D output image
	 * @param eigenVect
	 *            output angles of the selected direction (two arrays)
	 * @param size
	 *            image size in pixels
	 * @param sampleSpacing
	 *            the image's sample spacing (in pixels) per dimension
	 */
	public static void canny3DSheetAbs(float[] inputImage, float[] outputImage,
			float[][] eigenVect, int[] size, float[] sampleSpacing) {
		float[] sqSpacing = new float[3];
		for (int d = 0; d < sqSpacing.length; d++) {
			sqSpacing[d] = sampleSpacing[d] * sampleSpacing[d];
		}

		float[] normFactor = new float[13];
		normFactor[0] = 1.0f / sqSpacing[0];
		normFactor[1] = 1.0f / sqSpacing[1];
		normFactor[2] = 1.0f / sqSpacing[2];
		normFactor[3] = 1.0f / (sqSpacing[0] + sqSpacing[1]);
		normFactor[4] = normFactor[3];
		normFactor[5] = 1.0f / (sqSpacing[0] + sqSpacing[2]);
		normFactor[6] = normFactor[5];
		normFactor[7] = 1.0f / (sqSpacing[1] + sqSpacing[2]);
		normFactor[8] = normFactor[7];
		normFactor[9] = 1.0f / (sqSpacing[0] + sqSpacing[1] + sqSpacing[2]);
		normFactor[10] = normFactor[9];
		normFactor[11] = normFactor[9];
		normFactor[12] = normFactor[9];

		float derivative, minDerivative, absDerivative, minAbs, twiceCenter;
		int directionIndex;

		int index;
		int xSize = size[0];
		int sheetSize = size[0] * size[1];

		for (int x = 0; x < size[0]; x++) {
			for (int y = 0; y < size[1]; y++) {
				for (int z = 0; z < size[2]; z++) {
					index = x + y * xSize + z * sheetSize;
					twiceCenter = 2.0f * inputImage[index];
					directionIndex = 0;

					if (x > 0 && x < size[0] - 1) {
						derivative = (inputImage[index - 1]
								+ inputImage[index + 1] - twiceCenter)
								* normFactor[0];
					} else {
						derivative = 0;
					}
					// Unlike the other sheet routines, this one selects the difference closest to
					// zero: minAbs tracks the smallest magnitude and minDerivative keeps that
					// value with its sign.
					minDerivative = derivative;
					minAbs = Math.abs(derivative);

					if (y > 0 && y < size[1] - 1) {
						derivative = (inputImage[index - xSize]
								+ inputImage[index + xSize] - twiceCenter)
								* normFactor[1];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					// Strict tests keep the earlier index on ties. On any face the x, y or z value
					// is 0, which nothing later can beat, so every face voxel outputs 0.
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 1;
					}

					if (z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - sheetSize]
								+ inputImage[index + sheetSize] - twiceCenter)
								* normFactor[2];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 2;
					}

					if (x > 0 && x < size[0] - 1 && y > 0 && y < size[1] - 1) {
						derivative = (inputImage[index - 1 - xSize]
								+ inputImage[index + 1 + xSize]
								- twiceCenter) * normFactor[3];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 3;
						}
						derivative = (inputImage[index - 1 + xSize]
								+ inputImage[index + 1 - xSize]
								- twiceCenter) * normFactor[4];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 4;
					}

					if (x > 0 && x < size[0] - 1 && z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - 1 - sheetSize]
								+ inputImage[index + 1 + sheetSize]
								- twiceCenter) * normFactor[5];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 5;
						}
						derivative = (inputImage[index - 1 + sheetSize]
								+ inputImage[index + 1 - sheetSize]
								- twiceCenter) * normFactor[6];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 6;
					}

					if (y > 0 && y < size[1] - 1 && z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - xSize - sheetSize]
								+ inputImage[index + xSize + sheetSize]
								- twiceCenter) * normFactor[7];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 7;
						}
						derivative = (inputImage[index - xSize + sheetSize]
								+ inputImage[index + xSize - sheetSize]
								- twiceCenter) * normFactor[8];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 8;
					}

					if (x > 0 && x < size[0] - 1 && y > 0 && y < size[1] - 1
							&& z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - 1 - xSize - sheetSize]
								+ inputImage[index + 1 + xSize + sheetSize]
								- twiceCenter) * normFactor[9];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 9;
						}
						derivative = (inputImage[index - 1 - xSize + sheetSize]
								+ inputImage[index + 1 + xSize - sheetSize]
								- twiceCenter) * normFactor[10];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 10;
						}
						derivative = (inputImage[index - 1 + xSize - sheetSize]
								+ inputImage[index + 1 - xSize + sheetSize]
								- twiceCenter) * normFactor[11];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 11;
						}
						derivative = (inputImage[index - 1 + xSize + sheetSize]
								+ inputImage[index + 1 - xSize - sheetSize]
								- twiceCenter) * normFactor[12];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 12;
					}

					// The stored value is signed and can be negative.
					outputImage[index] = minDerivative;

					if (eigenVect != null) {
						// the sign of the last diagonal derivative selects the orientation
						if (derivative > 0) {
							eigenVect[0][index] = ANGLES_0[directionIndex];
						} else {
							eigenVect[0][index] = ANGLES_0[directionIndex]
									+ (float) Math.PI;
						}
						eigenVect[1][index] = ANGLES_1[directionIndex];
					}
				}
			}
		}
	}



	/** Computes the absolute directional second derivative of the input image */
	public static void canny3DSheetAbs(double[] inputImage,
			double[] outputImage, int[] size, double[] sampleSpacing) {
		// Passes null angles, so only outputImage is written.
		canny3DSheetAbs(inputImage, outputImage, null, size, sampleSpacing);
	}

	/**
	 * Computes the absolute directional second derivative of the input image
	 * 
	 * @param inputImage
	 *            3D input image
	 * @param outputImage
	 *            3D output image
	 * @param eigenVect
	 *            output angles of the selected direction (two arrays)
	 * @param size
	 *            image size in pixels
	 * @param sampleSpacing
	 *            the image's sample spacing (in pixels) per dimension
	 */
	public static void canny3DSheetAbs(double[] inputImage,
			double[] outputImage, double[][] eigenVect, int[] size,
			double[] sampleSpacing) {
		double[] sqSpacing = new double[3];
		for (int d = 0; d < sqSpacing.length; d++) {
			sqSpacing[d] = sampleSpacing[d] * sampleSpacing[d];
		}

		double[] normFactor = new double[13];
		normFactor[0] = 1.0 / sqSpacing[0];
		normFactor[1] = 1.0 / sqSpacing[1];
		normFactor[2] = 1.0 / sqSpacing[2];
		normFactor[3] = 1.0 / (sqSpacing[0] + sqSpacing[1]);
		normFactor[4] = normFactor[3];
		normFactor[5] = 1.0 / (sqSpacing[0] + sqSpacing[2]);
		normFactor[6] = normFactor[5];
		normFactor[7] = 1.0 / (sqSpacing[1] + sqSpacing[2]);
		normFactor[8] = normFactor[7];
		normFactor[9] = 1.0 / (sqSpacing[0] + sqSpacing[1] + sqSpacing[2]);
		normFactor[10] = normFactor[9];
		normFactor[11] = normFactor[9];
		normFactor[12] = normFactor[9];

		double derivative, minDerivative, absDerivative, minAbs, twiceCenter;
		int directionIndex;

		int index;
		int xSize = size[0];
		int sheetSize = size[0] * size[1];

		for (int x = 0; x < size[0]; x++) {
			for (int y = 0; y < size[1]; y++) {
				for (int z = 0; z < size[2]; z++) {
					index = x + y * xSize + z * sheetSize;
					twiceCenter = 2.0 * inputImage[index];
					directionIndex = 0;

					if (x > 0 && x < size[0] - 1) {
						derivative = (inputImage[index - 1]
								+ inputImage[index + 1] - twiceCenter)
								* normFactor[0];
					} else {
						derivative = 0;
					}
					// Same selection of the value closest to zero as the float version, so face
					// voxels again output 0.
					minDerivative = derivative;
					minAbs = Math.abs(derivative);

					if (y > 0 && y < size[1] - 1) {
						derivative = (inputImage[index - xSize]
								+ inputImage[index + xSize] - twiceCenter)
								* normFactor[1];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 1;
					}

					if (z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - sheetSize]
								+ inputImage[index + sheetSize] - twiceCenter)
								* normFactor[2];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 2;
					}

					if (x > 0 && x < size[0] - 1 && y > 0 && y < size[1] - 1) {
						derivative = (inputImage[index - 1 - xSize]
								+ inputImage[index + 1 + xSize]
								- twiceCenter) * normFactor[3];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 3;
						}
						derivative = (inputImage[index - 1 + xSize]
								+ inputImage[index + 1 - xSize]
								- twiceCenter) * normFactor[4];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 4;
					}

					if (x > 0 && x < size[0] - 1 && z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - 1 - sheetSize]
								+ inputImage[index + 1 + sheetSize]
								- twiceCenter) * normFactor[5];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 5;
						}
						derivative = (inputImage[index - 1 + sheetSize]
								+ inputImage[index + 1 - sheetSize]
								- twiceCenter) * normFactor[6];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 6;
					}

					if (y > 0 && y < size[1] - 1 && z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - xSize - sheetSize]
								+ inputImage[index + xSize + sheetSize]
								- twiceCenter) * normFactor[7];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 7;
						}
						derivative = (inputImage[index - xSize + sheetSize]
								+ inputImage[index + xSize - sheetSize]
								- twiceCenter) * normFactor[8];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 8;
					}

					if (x > 0 && x < size[0] - 1 && y > 0 && y < size[1] - 1
							&& z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - 1 - xSize - sheetSize]
								+ inputImage[index + 1 + xSize + sheetSize]
								- twiceCenter) * normFactor[9];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 9;
						}
						derivative = (inputImage[index - 1 - xSize + sheetSize]
								+ inputImage[index + 1 + xSize - sheetSize]
								- twiceCenter) * normFactor[10];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 10;
						}
						derivative = (inputImage[index - 1 + xSize - sheetSize]
								+ inputImage[index + 1 - xSize + sheetSize]
								- twiceCenter) * normFactor[11];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 11;
						}
						derivative = (inputImage[index - 1 + xSize + sheetSize]
								+ inputImage[index + 1 - xSize - sheetSize]
								- twiceCenter) * normFactor[12];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 12;
					}

					// The stored value is signed and can be negative.
					outputImage[index] = minDerivative;

					if (eigenVect != null) {
						// the sign of the last diagonal derivative selects the orientation
						if (derivative > 0) {
							eigenVect[0][index] = ANGLES_0[directionIndex];
						} else {
							eigenVect[0][index] = ANGLES_0[directionIndex]
									+ Math.PI;
						}
						// The second angle is shifted by PI/2, unlike the float version.
						eigenVect[1][index] = ANGLES_1[directionIndex]
								+ Math.PI / 2;
					}
				}
			}
		}
	}

	/**
	 * Computes the absolute directional second derivative of the input image
	 * and performs non-maximum suppression
	 * 
	 * @param inputImage
	 *            3D input image
	 * @param outputImage
	 *            3D output image
	 */
	public static void canny3DSheetAbsNMS(float[] inputImage,
			float[] outputImage, int[] size, float[] sampleSpacing) {
		// Passes null angles, so only outputImage is written.
		canny3DSheetAbsNMS(inputImage, outputImage, null, size, sampleSpacing);
	}

/*Implementation of the canny edge detection
*/



    /**
     * Non maxima suppression for 3d images by image sheets, 32 bit floating point variant
     *
     * @param in float[] array with the input image
     * @param out float[] array with the output image
     * @param vector float[][] array of two images with angle orientations (theta and phi), is filled
     * only if not null
     * @param size int[] array with the three dimensions of the 3d input image, the first one varying fastest.
     * @param pixelSize float[] array with three elements with the pixel size or resolution of
     * the input image along each dimension.
     */
    public static void canny3DSheetAbsNMS(final float[] in, final float[] out, final float[][] vector, final int[] size,final float[] pixelSize) {
        // pr2 holds squared pixel sizes; the seven reciprocals below are laid out in kernel in
        // direction order, with paired diagonals sharing one value.
        final float[] pr2={pixelSize[0]*pixelSize[0],pixelSize[1]*pixelSize[1],pixelSize[2]*pixelSize[2]};
        float dxdx;
        float dydy;
        float dzdz;
        float dxdxPdydy;
        float dxdxPzdz;
        float dydyPzdz;
        float dxdxPdydyPdzdz;
        dxdx=1.0f/pr2[0];
        dydy=1.0f/pr2[1];
        dzdz=1.0f/pr2[2];
        dxdxPdydy=1.0f/(pr2[0]+pr2[1]);
        dxdxPzdz=1.0f/(pr2[0]+pr2[2]);
        dydyPzdz=1.0f/(pr2[1]+pr2[2]);
        dxdxPdydyPdzdz=1.0f/(pr2[0]+pr2[1]+pr2[2]);
        final float[] kernel={dxdx,dydy,dzdz,dxdxPdydy,dxdxPdydy,dxdxPzdz,dxdxPzdz,dydyPzdz,dydyPzdz,dxdxPdydyPdzdz,dxdxPdydyPdzdz,dxdxPdydyPdzdz,dxdxPdydyPdzdz};
        // val[0] holds the largest absolute response so far for the current voxel.
        final float[] val = new float[13];
        // in, out and each vector plane must hold at least nl*ns*ne elements, with size giving the
        // sizes along l, s and e.
        final int nl=size[0], ns=size[1], ne=size[2], pa=nl*ns;
        int index;
        float intensity;
        float dx,dy,dz;
        float dxPdy,dxMdy;
        float dxPdz,dxMdz;
        float dyPdz,dyMdz;
        float dxPdyPdz,dxPdyMdz,dxMdyPdz,dxMdyMdz;
        float dddPdd,dddMdd;
        int dir;

        for (int l=0;l<nl;l++)
        for (int s=0;s<ns;s++)
        for (int e=0;e<ne;e++) {
            index=l+s*nl+e*pa;
            // compute the second derivatives along the 13 directions and keep the strongest
            intensity=2.0f*in[index];
            dir=0;
            // Every response is taken as an absolute value, so positive and negative curvature
            // compete alike and the largest magnitude wins; values outside the interior are 0 and
            // cannot beat anything.
            dx=(l>0&&l<nl-1)?Math.abs((in[index-1]+in[index+1]-intensity)*kernel[0]):0;
            val[0]=dx;
            dy=(s>0&&s<ns-1)?Math.abs((in[index-nl]+in[index+nl]-intensity)*kernel[1]):0;
            // Strict tests keep the earlier index on ties; if every response is 0, dir stays 0.
            if (dy>val[0]) {
                val[0]=dy;
                dir=1;
            }
            dz=(e>0&&e<ne-1)?Math.abs((in[index-pa]+in[index+pa]-intensity)*kernel[2]):0;
            if (dz>val[0]){
                val[0]=dz;
                dir=2;
            }
            dxPdy=(l>0&&l<nl-1&&s>0&&s<ns-1)?Math.abs((in[index-1-nl]+in[index+1+nl]-intensity)*kernel[3]):0;
            if (dxPdy>val[0]) {
                val[0]=dxPdy;
                dir=3;
            }
            dxMdy=(l>0&&l<nl-1&&s>0&&s<ns-1)?Math.abs((in[index-1+nl]+in[index+1-nl]-intensity)*kernel[4]):0;
            if (dxMdy>val[0]) {
                val[0]=dxMdy;
                dir=4;
            }
            dxPdz=(l>0&&l<nl-1&&e>0&&e<ne-1)?Math.abs((in[index-1-pa]+in[index+1+pa]-intensity)*kernel[5]):0;
            if (dxPdz>val[0]) {
                val[0]=dxPdz;
                dir=5;
            }
            dxMdz=(l>0&&l<nl-1&&e>0&&e<ne-1)?Math.abs((in[index-1+pa]+in[index+1-pa]-intensity)*kernel[6]):0;
            if (dxMdz>val[0]) {
                val[0]=dxMdz;
                dir=6;
            }
            dyPdz=(s>0&&s<ns-1&&e>0&&e<ne-1)?Math.abs((in[index-nl-pa]+in[index+nl+pa]-intensity)*kernel[7]):0;
            if (dyPdz>val[0]) {
                val[0]=dyPdz;
                dir=7;
            }
            dyMdz=(s>0&&s<ns-1&&e>0&&e<ne-1)?Math.abs((in[index-nl+pa]+in[index+nl-pa]-intensity)*kernel[8]):0;
            if (dyMdz>val[0]) {
                val[0]=dyMdz;
                dir=8;
            }
            dxPdyPdz=(l>0&&l<nl-1&&s>0&&s<ns-1&&e>0&&e<ne-1)?Math.abs((in[index-1-nl-pa]+in[index+1+nl+pa]-intensity)*kernel[9]):0;
            if (dxPdyPdz>val[0]) {
                val[0]=dxPdyPdz;
                dir=9;
            }
            dxPdyMdz=(l>0&&l<nl-1&&s>0&&s<ns-1&&e>0&&e<ne-1)?Math.abs((in[index-1-nl+pa]+in[index+1+nl-pa]-intensity)*kernel[10]):0;
            if (dxPdyMdz>val[0]) {
                val[0]=dxPdyMdz;
                dir=10;
            }
            dxMdyPdz=(l>0&&l<nl-1&&s>0&&s<ns-1&&e>0&&e<ne-1)?Math.abs((in[index-1+nl-pa]+in[index+1-nl+pa]-intensity)*kernel[11]):0;
            if (dxMdyPdz>val[0]) {
                val[0]=dxMdyPdz;
                dir=11;
            }
            dxMdyMdz=(l>0&&l<nl-1&&s>0&&s<ns-1&&e>0&&e<ne-1)?Math.abs((in[index-1+nl+pa]+in[index+1-nl-pa]-intensity)*kernel[12]):0;
            if (dxMdyMdz>val[0]){
                val[0]=dxMdyMdz;
                dir=12;
            }
            // second derivatives at both neighbours along the strongest direction
            dddPdd=0;
            dddMdd=0;
            // The neighbour responses are absolute too; the voxel is zeroed when either is
            // strictly larger, and within two voxels of a face both stay 0, so the voxel keeps
            // val[0].
            switch (dir) {
                case 0:
                    if (l>1&&l<nl-2) {
                        dddPdd=Math.abs((in[index+2]+in[index]-2.0f*in[index+1])*kernel[0]);
                        dddMdd=Math.abs((in[index-2]+in[index]-2.0f*in[index-1])*kernel[0]);
                    }
                    break;
                case 1:
                    if (s>1&&s<ns-2) {
                        dddPdd=Math.abs((in[index+nl*2]+in[index]-2.0f*in[index+nl])*kernel[1]);
                        dddMdd=Math.abs((in[index-nl*2]+in[index]-2.0f*in[index-nl])*kernel[1]);
                    }
                    break;
                case 2:
                    if (e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2*pa]+in[index]-2.0f*in[index+pa])*kernel[2]);
                        dddMdd=Math.abs((in[index-2*pa]+in[index]-2.0f*in[index-pa])*kernel[2]);
                    }
                    break;
                case 3:
                    if (l>1&&l<nl-2&&s>1&&s<ns-2) {
                        dddPdd=Math.abs((in[index+2+2*nl]+in[index]-2.0f*in[index+1+nl])*kernel[3]);
                        dddMdd=Math.abs((in[index-2-2*nl]+in[index]-2.0f*in[index-1-nl])*kernel[3]);
                    }
                    break;
                case 4:
                    if (l>1&&l<nl-2&&s>1&&s<ns-2) {
                        dddPdd=Math.abs((in[index+2-2*nl]+in[index]-2.0f*in[index+1-nl])*kernel[4]);
                        dddMdd=Math.abs((in[index-2+2*nl]+in[index]-2.0f*in[index-1+nl])*kernel[4]);
                    }
                    break;
                case 5:
                    if (l>1&&l<nl-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2+2*pa]+in[index]-2.0f*in[index+1+pa])*kernel[5]);
                        dddMdd=Math.abs((in[index-2-2*pa]+in[index]-2.0f*in[index-1-pa])*kernel[5]);
                    }
                    break;
                case 6:
                    if (l>1&&l<nl-2&&e>1&&e<ne-2) {
                        // kernel[5] equals kernel[6], so the scale matches this direction.
                        dddPdd=Math.abs((in[index+2-2*pa]+in[index]-2.0f*in[index+1-pa])*kernel[5]);
                        dddMdd=Math.abs((in[index-2+2*pa]+in[index]-2.0f*in[index-1+pa])*kernel[5]);
                    }
                    break;
                case 7:
                    if (s>1&&s<ns-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2*nl+2*pa]+in[index]-2.0f*in[index+nl+pa])*kernel[7]);
                        dddMdd=Math.abs((in[index-2*nl-2*pa]+in[index]-2.0f*in[index-nl-pa])*kernel[7]);
                    }
                    break;
                case 8:
                    if (s>1&&s<ns-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2*nl-2*pa]+in[index]-2.0f*in[index+nl-pa])*kernel[8]);
                        dddMdd=Math.abs((in[index-2*nl+2*pa]+in[index]-2.0f*in[index-nl+pa])*kernel[8]);
                    }
                    break;
                case 9:
                    if (l>1&&l<nl-2&&s>1&&s<ns-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2+2*nl+2*pa]+in[index]-2.0f*in[index+1+nl+pa])*kernel[9]);
                        dddMdd=Math.abs((in[index-2-2*nl-2*pa]+in[index]-2.0f*in[index-1-nl-pa])*kernel[9]);
                    }
                    break;
                case 10:
                    if (l>1&&l<nl-2&&s>1&&s<ns-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2+2*nl-2*pa]+in[index]-2.0f*in[index+1+nl-pa])*kernel[10]);
                        dddMdd=Math.abs((in[index-2-2*nl+2*pa]+in[index]-2.0f*in[index-1-nl+pa])*kernel[10]);
                    }
                    break;
                case 11:
                    if (l>1&&l<nl-2&&s>1&&s<ns-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2-2*nl+2*pa]+in[index]-2.0f*in[index+1-nl+pa])*kernel[11]);
                        dddMdd=Math.abs((in[index-2+2*nl-2*pa]+in[index]-2.0f*in[index-1+nl-pa])*kernel[11]);
                    }
                    break;
                case 12:
                    if (l>1&&l<nl-2&&s>1&&s<ns-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2-2*nl-2*pa]+in[index]-2.0f*in[index+1-nl-pa])*kernel[12]);
                        dddMdd=Math.abs((in[index-2+2*nl+2*pa]+in[index]-2.0f*in[index-1+nl+pa])*kernel[12]);
                    }
                    break;
                }
                // non maxima suppression
                if (val[0]<dddMdd||val[0]<dddPdd)
                    out[index]=0;
                else
                    out[index]=val[0];
                // compute the theta and phi angles
                if (vector!=null) {
                    // dxMdyMdz is an absolute value and thus never negative, so theta gets PI
                    // added only when that response is exactly 0.
                    if (dxMdyMdz>0)
                        vector[0][index]=ANGLES_0[dir];
                    else
                        vector[0][index]=(float)Math.PI+ANGLES_0[dir];
                    vector[1][index]=ANGLES_1[dir];
                }
            }
    }

    /**
     * Non maxima suppression for 3d images by image sheets, 64 bit floating point variant
     *
     * @param in double[] array with the input image
     * @param out double[] array with the output image
     * @param size int[] array with the three dimensions of the 3d input image, the first one varying fastest.
     * @param pixelSize double[] array with three elements with the pixel size or resolution of
     * the input image along each dimension.
     */
    public static void canny3DSheetAbsNMS(final double[] in, final double[] out, final int[] size, final double[] pixelSize) {
        // Passing null means no angles are written.
        canny3DSheetAbsNMS(in,out,null,size,pixelSize);
    }


/*
 * The 3D sheet non-maximum suppression routine, which works on absolute second derivatives
 * taken along the thirteen lattice directions.
 */


    public static void canny3DSheetAbsNMS(double[] ip, double[] res,
                                          double[][] eig, int[] sl,
                                          double[] spac) {
        double[] tmp = new double[3];
        tmp[0] = spac[0]*spac[0];
        tmp[1] = spac[1]*spac[1];
        tmp[2] = spac[2]*spac[2];
        // Example with spac {2, 1, 1}: ff[0] = 0.25, ff[1] = ff[2] = 1, ff[3] = ff[5] = 0.2, ff[7]
        // = 0.5 and ff[9] = 1/6.
        double[] ff = new double[13];
        ff[0] = 1.0/tmp[0];
        ff[1] = 1.0/tmp[1];
        ff[2] = 1.0/tmp[2];
        ff[3] = 1.0/(tmp[0] + tmp[1]);
        ff[4] = ff[3];
        ff[5] = 1.0/(tmp[0] + tmp[2]);
        ff[6] = ff[5];
        ff[7] = 1.0/(tmp[1] + tmp[2]);
        ff[8] = ff[7];
        ff[9] = 1.0/(tmp[0] + tmp[1] + tmp[2]);
        ff[10] = ff[9];
        ff[11] = ff[9];
        ff[12] = ff[9];
        // i is the flat voxel index; k, l and m are the x, y and z coordinates.
        int i,k,l,m;
        double t0;
        // t1 to t12 hold absolute responses: t1 to t3 the axes, t4 to t9 the plane diagonals, t10
        // and t11 the first two space diagonals, and t12 first the (1,-1,1) value, then the
        // (1,-1,-1) one. t1 and t2 are later reused for the two neighbour responses.
        double t1=0, t2=0, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12;
        double max;
        int sl0, sl01;
        int mxDir;
        sl0 = sl[0];
        sl01 = sl[0]*sl[1];
        for (k = 0; k < sl[0]; k++) {
            for (l = 0; l < sl[1]; l++) {
                for (m = 0; m < sl[2]; m++) {
                    i = k + l*sl0 + m*sl01;
                    mxDir = 0;
                    t0 = 2*ip[i];
                    // The reset makes every direction whose stencil would leave the volume compare
                    // as 0.
                    t1 = t2 = t3 = t4 = t5 = t6 = t7 = t8 = t9 = t10 = t11 = t12 = 0.0;
                    if ((k > 0) && (k < sl[0]-1)) {
                        t1 = Math.abs((ip[i-1] + ip[i+1] - t0)*ff[0]);
                    }
                    // max starts at the x response, 0 on an x face; being an absolute value it is
                    // never negative.
                    max = t1;
                    if ((l > 0) && (l < sl[1]-1)) {
                        t2 = Math.abs((ip[i-sl0] + ip[i+sl0] - t0)*ff[1]);
                    }
                    if (t2 > max) { max = t2; mxDir = 1; }
                    if ((m > 0) && (m < sl[2]-1)) {
                        t3 = Math.abs((ip[i-sl01] + ip[i+sl01] - t0)*ff[2]);
                    }
                    if (t3 > max) { max = t3; mxDir = 2; }
                    if ((k > 0) && (k < sl[0]-1) && (l > 0) && (l < sl[1]-1)) {
                        t4 = Math.abs((ip[i-1-sl0] + ip[i+1+sl0] - t0)*ff[3]);
                        if (t4 > max) { max = t4; mxDir = 3; }
                        t5 = Math.abs((ip[i-1+sl0] + ip[i+1-sl0] - t0)*ff[4]);
                    }
                    // t5 is compared outside the interior test, but there it is 0 and max is never
                    // negative, so it cannot win.
                    if (t5 > max) { max = t5; mxDir = 4; }
                    if ((k > 0) && (k < sl[0]-1) && (m > 0) && (m < sl[2]-1)) {
                        t6 = Math.abs((ip[i-1-sl01] + ip[i+1+sl01] - t0)*ff[5]);
                        if (t6 > max) { max = t6; mxDir = 5; }
                        t7 = Math.abs((ip[i-1+sl01] + ip[i+1-sl01] - t0)*ff[6]);
                    }
                    if (t7 > max) { max = t7; mxDir = 6; }
                    if ((l > 0) && (l < sl[1]-1) && (m > 0) && (m < sl[2]-1)) {
                        t8 = Math.abs((ip[i-sl0-sl01] + ip[i+sl0+sl01] - t0)*ff[7]);
                        if (t8 > max) { max = t8; mxDir = 7; }
                        t9 = Math.abs((ip[i-sl0+sl01] + ip[i+sl0-sl01] - t0)*ff[8]);
                    }
                    if (t9 > max) { max = t9; mxDir = 8; }
                    if ((k > 0) && (k < sl[0]-1) && (l > 0) && (l < sl[1]-1) && (m > 0) && (m < sl[2]-1)) {
                        t10 = Math.abs((ip[i-1-sl0-sl01] + ip[i+1+sl0+sl01]-t0)*ff[9]);
                        if (t10 > max) { max = t10; mxDir = 9; }
                        t11 = Math.abs((ip[i-1-sl0+sl01] + ip[i+1+sl0-sl01]-t0)*ff[10]);
                        if (t11 > max) { max = t11; mxDir = 10; }
                        t12 = Math.abs((ip[i-1+sl0-sl01] + ip[i+1-sl0+sl01]-t0)*ff[11]);
                        if (t12 > max) { max = t12; mxDir = 11; }
                        t12 = Math.abs((ip[i-1+sl0+sl01] + ip[i+1-sl0-sl01]-t0)*ff[12]);
                    }
                    if (t12 > max) { max = t12; mxDir = 12; }
                    // Neighbour responses use the chosen direction's absolute stencil one step
                    // forward and back; within two voxels of a face both are set to 0, so the
                    // voxel keeps max.
                    switch (mxDir) {
                        case 0:
                            if ((k > 1) && (k < sl[0]-2)) {
                                t1 = Math.abs((ip[i+2] + ip[i] - 2*ip[i+1])*ff[0]);
                                t2 = Math.abs((ip[i-2] + ip[i] - 2*ip[i-1])*ff[0]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 1:
                            if ((l > 1) && (l < sl[1]-2)) {
                                t1 = Math.abs((ip[i+2*sl0]+ip[i]-2*ip[i+sl0])*ff[1]);
                                t2 = Math.abs((ip[i-2*sl0]+ip[i]-2*ip[i-sl0])*ff[1]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 2:
                            if ((m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2*sl01]+ip[i]-2*ip[i+sl01])*ff[2]);
                                t2 = Math.abs((ip[i-2*sl01]+ip[i]-2*ip[i-sl01])*ff[2]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 3:
                            if ((k > 1) && (k < sl[0]-2) && (l > 1) && (l < sl[1]-2)) {
                                t1 = Math.abs((ip[i+2+2*sl0]+ip[i]-2*ip[i+1+sl0])*ff[3]);
                                t2 = Math.abs((ip[i-2-2*sl0]+ip[i]-2*ip[i-1-sl0])*ff[3]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 4:
                            if ((k > 1) && (k < sl[0]-2) && (l > 1) && (l < sl[1]-2)) {
                                t1 = Math.abs((ip[i+2-2*sl0]+ip[i]-2*ip[i+1-sl0])*ff[4]);
                                t2 = Math.abs((ip[i-2+2*sl0]+ip[i]-2*ip[i-1+sl0])*ff[4]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 5:
                            if ((k > 1) && (k < sl[0]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2+2*sl01]+ip[i]-2*ip[i+1+sl01])*ff[5]);
                                t2 = Math.abs((ip[i-2-2*sl01]+ip[i]-2*ip[i-1-sl01])*ff[5]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 6:
                            if ((k > 1) && (k < sl[0]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2-2*sl01]+ip[i]-2*ip[i+1-sl01])*ff[5]);
                                t2 = Math.abs((ip[i-2+2*sl01]+ip[i]-2*ip[i-1+sl01])*ff[5]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 7:
                            if ((l > 1) && (l < sl[1]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2*sl0+2*sl01]+ip[i]-2*ip[i+sl0+sl01])*ff[7]);
                                t2 = Math.abs((ip[i-2*sl0-2*sl01]+ip[i]-2*ip[i-sl0-sl01])*ff[7]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 8:
                            if ((l > 1) && (l < sl[1]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2*sl0-2*sl01]+ip[i]-2*ip[i+sl0-sl01])*ff[8]);
                                t2 = Math.abs((ip[i-2*sl0+2*sl01]+ip[i]-2*ip[i-sl0+sl01])*ff[8]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 9:
                            if ((k > 1) && (k < sl[0]-2) && (l > 1) && (l < sl[1]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2+2*sl0+2*sl01]+ip[i]-2*ip[i+1+sl0+sl01])*ff[9]);
                                t2 = Math.abs((ip[i-2-2*sl0-2*sl01]+ip[i]-2*ip[i-1-sl0-sl01])*ff[9]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 10:
                            if ((k > 1) && (k < sl[0]-2) && (l > 1) && (l < sl[1]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2+2*sl0-2*sl01]+ip[i]-2*ip[i+1+sl0-sl01])*ff[10]);
                                t2 = Math.abs((ip[i-2-2*sl0+2*sl01]+ip[i]-2*ip[i-1-sl0+sl01])*ff[10]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 11:
                            if ((k > 1) && (k < sl[0]-2) && (l > 1) && (l < sl[1]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2-2*sl0+2*sl01]+ip[i]-2*ip[i+1-sl0+sl01])*ff[11]);
                                t2 = Math.abs((ip[i-2+2*sl0-2*sl01]+ip[i]-2*ip[i-1+sl0-sl01])*ff[11]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 12:
                            if ((k > 1) && (k < sl[0]-2) && (l > 1) && (l < sl[1]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2-2*sl0-2*sl01]+ip[i]-2*ip[i+1-sl0-sl01])*ff[12]);
                                t2 = Math.abs((ip[i-2+2*sl0+2*sl01]+ip[i]-2*ip[i-1+sl0+sl01])*ff[12]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        }
                    // A strictly larger neighbour zeroes the voxel; a tie keeps it.
                    if ((max < t1) || (max < t2)) {
                        res[i] = 0.0;
                    } else {
                        res[i] = max;
                    }
                    // direction angles of the strongest curvature
                    if (eig != null) {
                        // t12 is an absolute value, so PI is added to the first angle only when
                        // the (1,-1,-1) response is exactly 0, as it always is off the interior.
                        if (t12 > 0.0) {
                            eig[0][i] = ANGLES_0[mxDir];
                        } else {
                            eig[0][i] = ANGLES_0[mxDir] + Math.PI;
                        }
                        // With the quarter-turn shift, row 1 spans PI/4 to PI across
                        // ANGLES_1's range of -PI/4 to PI/2.
                        eig[1][i] = ANGLES_1[mxDir] + Math.PI/2.0;
                    }
                }
            }
        }
    }


    // Computes, for each voxel of a 3D volume, the sheet magnitude, the gradient and the phase
    // angle from second derivatives taken along the axes and the diagonals.
    public static void canny3DSheetPhase(float[] value, float[] sm, float[] g, float[] p, int[] length, float[] spacing) {
        float[] ws = new float[3];
        ws[0] = spacing[0] * spacing[0];
        ws[1] = spacing[1] * spacing[1];
        ws[2] = spacing[2] * spacing[2];

        float[] w = new float[13];    // weighting coefficients per direction
        w[0] = 1.0f / ws[0];
        w[1] = 1.0f / ws[1];
        w[2] = 1.0f / ws[2];
        w[3] = 1.0f / (ws[0] + ws[1]);
        w[4] = w[3];
        w[5] = 1.0f / (ws[0] + ws[2]);
        w[6] = w[5];
        w[7] = 1.0f / (ws[1] + ws[2]);
        w[8] = w[7];
        w[9] = 1.0f / (ws[0] + ws[1] + ws[2]);
        // The four space diagonals share one weight.
        w[12] = w[11] = w[10] = w[9];

        float[] iw = new float[13];   // half the square root of the weighting coefficients
        for (int i = 0; i < w.length; i++) {
            // Example with spacing 1 on every axis: w[0] = 1 gives iw[0] = 0.5, and w[3] = 0.5
            // gives iw[3] of about 0.354.
            iw[i] = 0.5f * (float) Math.sqrt(w[i]);
        }

        // Voxels are stored with x varying fastest, then y, then z. For length {4,5,6}, incrementY
        // is 4 and incrementZ is 20, so voxel (1,2,3) sits at 1 + 8 + 60 = 69.
        int incrementY = length[0];
        int incrementZ = length[0] * length[1];
        for (int x = 0; x < length[0]; x++) {
            for (int y = 0; y < length[1]; y++) {
                for (int z = 0; z < length[2]; z++) {
                    // The most negative second derivative over all 13 directions is kept,
                    // together with the index of its direction.
                    final int v = x + y * incrementY + z * incrementZ;
                    // fd is twice the centre, shared by every stencil at this voxel.
                    float fd = 2.0f * value[v];

                    // second derivative in 13 directions

                    float laplacian;
                    float laplacianMin;
                    // Strict tests keep the earlier index on ties.
                    int laplacianDir = 0;

                    // 3 orthogonal directions (along x,y,z-axes)

                    if (x > 0 && x < length[0] - 1) {
                        laplacian = (value[v - 1] + value[v + 1] - fd) * w[0];
                    } else {
                        laplacian = 0.0f;
                    }
                    // The x value seeds the minimum, and it is 0 on an x face.
                    laplacianMin = laplacian;

                    if (y > 0 && y < length[1] - 1) {
                        laplacian = (value[v - incrementY] + value[v + incrementY] - fd) * w[1];
                    } else {
                        laplacian = 0.0f;
                    }
                    if (laplacian < laplacianMin) {
                        laplacianMin = laplacian;
                        laplacianDir = 1;
                    }

                    if (z > 0 && z < length[2] - 1) {
                        laplacian = (value[v - incrementZ] + value[v + incrementZ] - fd) * w[2];
                    } else {
                        laplacian = 0.0f;
                    }
                    if (laplacian < laplacianMin) {
                        laplacianMin = laplacian;
                        laplacianDir = 2;
                    }

                    // 6 plane diagonal directions

                    // for x-y plane

                    if (x > 0 && x < length[0] - 1 && y > 0 && y < length[1] - 1) {
                        laplacian = (value[v - 1 - incrementY] + value[v + 1 + incrementY] - fd) * w[3];                        
                        if (laplacian < laplacianMin) {
                            laplacianMin = laplacian;
                            laplacianDir = 3;
                        }

                        laplacian = (value[v - 1 + incrementY] + value[v + 1 - incrementY] - fd) * w[4];                        
                    } else {
                        // Outside the plane interior, a zero candidate is compared under index 4.
                        // Because the test is strict, it can only take over if laplacianMin is
                        // still positive.
                        laplacian = 0.0f;
                    }
                    if (laplacian < laplacianMin) {
                        laplacianMin = laplacian;
                        laplacianDir = 4;
                    }

                    // for x-z plane

                    if (x > 0 && x < length[0] - 1 && z > 0 && z < length[2] - 1) {
                        laplacian = (value[v - 1 - incrementZ] + value[v + 1 + incrementZ] - fd) * w[5];                        
                        if (laplacian < laplacianMin) {
                            laplacianMin = laplacian;
                            laplacianDir = 5;
                        }

                        laplacian = (value[v - 1 + incrementZ] + value[v + 1 - incrementZ] - fd) * w[6];                        
                    } else {
                        laplacian = 0.0f;
                    }
                    if (laplacian < laplacianMin) {
                        laplacianMin = laplacian;
                        laplacianDir = 6;
                    }

                    // for y-z plane

                    if (y > 0 && y < length[1] - 1 && z > 0 && z < length[2] - 1) {
                        laplacian = (value[v - incrementY - incrementZ] + value[v + incrementY + incrementZ] - fd) * w[7];                        
                        if (laplacian < laplacianMin) {
                            laplacianMin = laplacian;
                            laplacianDir = 7;
                        }

                        laplacian = (value[v - incrementY + incrementZ] + value[v + incrementY - incrementZ] - fd) * w[8];                        
                    } else {
                        laplacian = 0.0f;
                    }
                    if (laplacian < laplacianMin) {
                        laplacianMin = laplacian;
                        laplacianDir = 8;
                    }

                    // 4 space diagonal (x-y-z) directions

                    if (x > 0 && x < length[0] - 1
                            && y > 0 && y < length[1] - 1
                            && z > 0 && z < length[2] - 1) {
                        laplacian = (value[v - 1 - incrementY - incrementZ] + value[v + 1 + incrementY + incrementZ] - fd) * w[9];                        
                        if (laplacian < laplacianMin) {
                            laplacianMin = laplacian;
                            laplacianDir = 9;
                        }

                        laplacian = (value[v - 1 - incrementY + incrementZ] + value[v + 1 + incrementY - incrementZ] - fd) * w[10];                        
                        if (laplacian < laplacianMin) {
                            laplacianMin = laplacian;
                            laplacianDir = 10;
                        }

                        laplacian = (value[v - 1 + incrementY - incrementZ] + value[v + 1 - incrementY + incrementZ] - fd) * w[11];                        
                        if (laplacian < laplacianMin) {
                            laplacianMin = laplacian;
                            laplacianDir = 11;
                        }

                        laplacian = (value[v - 1 + incrementY + incrementZ] + value[v + 1 - incrementY - incrementZ] - fd) * w[12];                        
                    } else {
                        laplacian = 0.0f;
                    }
                    if (laplacian < laplacianMin) {
                        laplacianMin = laplacian;
                        laplacianDir = 12;
                    }

                    // A positive minimum second derivative means there is no ridge at this voxel.
                    if (laplacianMin > 0) {
                        sm[v] = 0.0f;
                        g[v] = 0.0f;
                        p[v] = 0.0f;
                        continue;
                    }

                    // The gradient is taken along the selected direction.
                    float tmaxVecX = 0f, tmaxVecY = 0f, grad = 0f;
                    // Only the gradient along the chosen direction is stored: a central first
                    // difference, forward neighbour minus backward neighbour, scaled by that
                    // direction's iw. It stays 0 when the voxel sits on a face that the direction
                    // crosses.
                    switch (laplacianDir) {
                        case 0:
                            if (x > 0 && x < length[0] - 1) {
                                if (x > 1 && x < length[0] - 2) {
                                    float s1 = (value[v + 2] + value[v] - 2 * value[v + 1]) * w[0]; //forward laplacian
                                    float s = (value[v - 2] + value[v] - 2 * value[v - 1]) * w[0];// backward laplacian;
                                }
                                // Central first difference along x, scaled by iw[0]. With spacing[0]
                                // = 2, w[0] is 0.25 and iw[0] is 0.25. Neighbours 3 and 7 then
                                // give grad = (7 - 3) * 0.25 = 1.
                                grad = (value[v + 1] - value[v - 1]) * iw[0];
                            }
                            break;
                        case 1:
                            if (y > 0 && y < length[1] - 1) {
                                if (y > 1 && y < length[1] - 2) {
                                    float s1 = (value[v + 2 * incrementY] + value[v] - 2 * value[v + incrementY]) * w[1]; //forward laplacian
                                    float s = (value[v - 2 * incrementY] + value[v] - 2 * value[v - incrementY]) * w[1];// backward laplacian;
                                }
                                // Same central difference along y, one row (incrementY) on each
                                // side.
                                grad = (value[v + incrementY] - value[v - incrementY]) * iw[1];
                            }
                            break;
                        case 2:
                            if (z > 0 && z < length[2] - 1) {
                                if (z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 * incrementZ] + value[v] - 2 * value[v + incrementZ]) * w[2]; //forward laplacian
                                    float s = (value[v - 2 * incrementZ] + value[v] - 2 * value[v - incrementZ]) * w[2];// backward laplacian;
                                }
                                // Same central difference along z, one slice (incrementZ) on each
                                // side.
                                grad = (value[v + incrementZ] - value[v - incrementZ]) * iw[2];
                            }
                            break;
                        case 3:
                            if (x > 0 && x < length[0] - 1
                                    && y > 0 && y < length[1] - 1) {
                                if (x > 1 && x < length[0] - 2
                                        && y > 1 && y < length[1] - 2) {
                                    float s1 = (value[v + 2 + 2 * incrementY] + value[v] - 2 * value[v + 1 + incrementY]) * w[3]; //forward laplacian
                                    float s = (value[v - 2 - 2 * incrementY] + value[v] - 2 * value[v - 1 - incrementY]) * w[3];// backward laplacian;
                                }
                                // For (1,1,0) with spacing 1, iw[3] is about 0.354, so neighbours
                                // 2 and 6 give a gradient of about 1.41.
                                grad = (value[v + 1 + incrementY] - value[v - 1 - incrementY]) * iw[3];
                            }
                            break;
                        case 4:
                            if (x > 0 && x < length[0] - 1
                                    && y > 0 && y < length[1] - 1) {
                                if (x > 1 && x < length[0] - 2
                                        && y > 1 && y < length[1] - 2) {
                                    float s1 = (value[v + 2 - 2 * incrementY] + value[v] - 2 * value[v + 1 - incrementY]) * w[4]; //forward laplacian
                                    float s = (value[v - 2 + 2 * incrementY] + value[v] - 2 * value[v - 1 + incrementY]) * w[4];// backward laplacian;
                                }
                                grad = (value[v + 1 - incrementY] - value[v - 1 + incrementY]) * iw[4];
                            }
                            break;
                        case 5:
                            if (x > 0 && x < length[0] - 1 && z > 0 && z < length[2] - 1) {
                                if (x > 1 && x < length[0] - 2 && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 + 2 * incrementZ] + value[v] - 2 * value[v + 1 + incrementZ]) * w[5]; //forward laplacian
                                    float s = (value[v - 2 - 2 * incrementZ] + value[v] - 2 * value[v - 1 - incrementZ]) * w[5];// backward laplacian;
                                }
                                grad = (value[v + 1 + incrementZ] - value[v - 1 - incrementZ]) * iw[5];
                            }
                            break;
                        case 6:
                            if (x > 0 && x < length[0] - 1 && z > 0 && z < length[2] - 1) {
                                if (x > 1 && x < length[0] - 2 && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 - 2 * incrementZ] + value[v] - 2 * value[v + 1 - incrementZ]) * w[5]; //forward laplacian
                                    float s = (value[v - 2 + 2 * incrementZ] + value[v] - 2 * value[v - 1 + incrementZ]) * w[5];// backward laplacian;
                                }
                                // iw[5] equals iw[6], so the scale matches this direction.
                                grad = (value[v + 1 - incrementZ] - value[v - 1 + incrementZ]) * iw[5];
                            }
                            break;
                        case 7:
                            if (y > 0 && y < length[1] - 1 && z > 0 && z < length[2] - 1) {
                                if (y > 1 && y < length[1] - 2 && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 * incrementY + 2 * incrementZ] + value[v] - 2 * value[v + incrementY + incrementZ]) * w[7]; //forward laplacian
                                    float s = (value[v - 2 * incrementY - 2 * incrementZ] + value[v] - 2 * value[v - incrementY - incrementZ]) * w[7];// backward laplacian;
                                }
                                grad = (value[v + incrementY + incrementZ] - value[v - incrementY - incrementZ]) * iw[7];
                            }
                            break;
                        case 8:
                            if (y > 0 && y < length[1] - 1 && z > 0 && z < length[2] - 1) {
                                if (y > 1 && y < length[1] - 2 && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 * incrementY - 2 * incrementZ] + value[v] - 2 * value[v + incrementY - incrementZ]) * w[8]; //forward laplacian
                                    float s = (value[v - 2 * incrementY + 2 * incrementZ] + value[v] - 2 * value[v - incrementY + incrementZ]) * w[8];// backward laplacian;
                                }
                                grad = (value[v + incrementY - incrementZ] - value[v - incrementY + incrementZ]) * iw[8];
                            }
                            break;
                        case 9:
                            if (x > 0 && x < length[0] - 1
                                    && y > 0 && y < length[1] - 1
                                    && z > 0 && z < length[2] - 1) {
                                if (x > 1 && x < length[0] - 2
                                        && y > 1 && y < length[1] - 2
                                        && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 + 2 * incrementY + 2 * incrementZ] + value[v] - 2 * value[v + 1 + incrementY + incrementZ]) * w[9]; //forward laplacian
                                    float s = (value[v - 2 - 2 * incrementY - 2 * incrementZ] + value[v] - 2 * value[v - 1 - incrementY - incrementZ]) * w[9];// backward laplacian;
                                }
                                grad = (value[v + 1 + incrementY + incrementZ] - value[v - 1 - incrementY - incrementZ]) * iw[9];
                            }
                            break;
                        case 10:
                            if (x > 0 && x < length[0] - 1
                                    && y > 0 && y < length[1] - 1
                                    && z > 0 && z < length[2] - 1) {
                                if (x > 1 && x < length[0] - 2
                                        && y > 1 && y < length[1] - 2
                                        && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 + 2 * incrementY - 2 * incrementZ] + value[v] - 2 * value[v + 1 + incrementY - incrementZ]) * w[10]; //forward laplacian
                                    float s = (value[v - 2 - 2 * incrementY + 2 * incrementZ] + value[v] - 2 * value[v - 1 - incrementY + incrementZ]) * w[10];// backward laplacian;
                                }
                                grad = (value[v + 1 + incrementY - incrementZ] - value[v - 1 - incrementY + incrementZ]) * iw[10];
                            }
                            break;
                        case 11:
                            if (x > 0 && x < length[0] - 1
                                    && y > 0 && y < length[1] - 1
                                    && z > 0 && z < length[2] - 1) {
                                if (x > 1 && x < length[0] - 2
                                        && y > 1 && y < length[1] - 2
                                        && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 - 2 * incrementY + 2 * incrementZ] + value[v] - 2 * value[v + 1 - incrementY + incrementZ]) * w[11]; //forward laplacian
                                    float s = (value[v - 2 + 2 * incrementY - 2 * incrementZ] + value[v] - 2 * value[v - 1 + incrementY - incrementZ]) * w[11];// backward laplacian;
                                }
                                grad = (value[v + 1 - incrementY + incrementZ] - value[v - 1 + incrementY - incrementZ]) * iw[11];
                            }
                            break;
                        case 12:
                            if (x > 0 && x < length[0] - 1
                                    && y > 0 && y < length[1] - 1
                                    && z > 0 && z < length[2] - 1) {
                                if (x > 1 && x < length[0] - 2
                                        && y > 1 && y < length[1] - 2
                                        && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 - 2 * incrementY - 2 * incrementZ] + value[v] - 2 * value[v + 1 - incrementY - incrementZ]) * w[12]; //forward laplacian
                                    float s = (value[v - 2 + 2 * incrementY + 2 * incrementZ] + value[v] - 2 * value[v - 1 + incrementY + incrementZ]) * w[12];// backward laplacian;
                                }
                                grad = (value[v + 1 - incrementY - incrementZ] - value[v - 1 + incrementY + incrementZ]) * iw[12];
                            }
                            break;
                    }
                    // laplacianMin is at most 0 here, so the stored sheet magnitude is never
                    // negative.
                    sm[v] = -laplacianMin;
                    g[v] = grad;
                    // The phase combines the gradient with the most negative second derivative,
                    // using the same direction for both. For a voxel with grad 0 and laplacianMin
                    // 0 the inputs are (0, 0).
                    p[v] = (float) xMath.atan(grad, laplacianMin);
                } // end of z    
            }   // end of y  
        } // end of x        
    }



    /**
     * Double twin of the float routine, writing sheet, gradient and phi; every direction is
     * evaluated up front with 0 as the default and then compared in index order.
     */
    public static void canny3DSheetPhase(double[] value,
		double[] sheet, double[] gradient, double[] phi, int[] size, double spacing[])
    {
	// index is a one-element holder for the chosen direction.
	int[] index = new int[1];
	double[] e = new double[3];
	double[] h = new double[13];
	// nmod plays the role of iw in the float version: half the square root of each weight.
	double[] nmod = new double[13];
	
          	
	// compute denominators

	e[0] = spacing[0]*spacing[0];	 
	e[1] = spacing[1]*spacing[1];
	e[2] = spacing[2]*spacing[2];

	// h[k] is the inverse squared step length along direction k, e.g. with spacing {1,1,2}:
	// h[0]=1, h[3]=1/2, h[5]=1/5, h[9]=1/6. A zero spread gives an infinite weight.
	h[0] =1.0/e[0];
	h[1] =1.0/e[1];
	h[2] =1.0/e[2];
	h[3] =1.0/(e[0] + e[1]);
	h[4] = h[3];
	h[5] =1.0/(e[0] + e[2]);
	h[6] = h[5];
	h[7] =1.0/(e[1] + e[2]);
	h[8] = h[7];
	h[9] =1.0/(e[0] + e[1] +e[2]) ;
	h[10]= h[9];
	h[11]= h[9];
	h[12]= h[9];

	// normalisation factors
	for (int i=0; i<13; i++) {
	    // With spacing {1, 1, 2}, h[5] = 0.2 gives nmod[5] of about 0.224.
	    nmod[i]= 0.5*Math.sqrt(h[i]);

	}
		
	for(int x=0; x<size[0]; x++){
	    for(int y=0; y<size[1]; y++){
		for(int z=0; z< size[2]; z++){
		    
		    //  finding location in 1-d arrays
		    int loc = x + y*size[0] + z*size[0]*size[1];

		    // Second order directional derivatives
		    double src = 2.0*value[loc];
		    // All thirteen responses default to 0, so any direction whose stencil would leave the
		    // volume competes as 0 and can only be chosen when every earlier one is positive.
		    double wxx=0.0, wyy=0.0, wzz=0.0, wxy1=0.0, wxy2=0.0, wxz1=0.0;
		    double wyz1=0.0, wxyz1=0.0, wyz2=0.0, wxz2=0.0, wzxx=0.0, wxyz2=0.0, wxyz4=0.0;
		    double wxyz3=0.0;
		    if( x >0 && x< size[0]-1 ){
			wxx=(value[loc-1]+value[loc+1]-src)*h[0];
		    }
		    if( y >0 && y< size[1]-1 ){
			
			wyy=(value[loc-size[0]]+value[loc+size[0]]-src)*h[1];
		    }
		    if( z >0 && z< size[2]-1 ){
			wzz=(value[loc-size[0]*size[1]]+value[loc+size[0]*size[1]]-src)*h[2];
		    }
		    if( x>0 && x< size[0]-1
			&& y>0 && y< size[1]-1) {  	
	
			wxy1=(value[loc-1-size[0]]+value[loc+1+size[0]]-src)*h[3];
			wxy2 = (value[loc-1+size[0]]+value[loc+1-size[0]]-src)*h[4];

		    }
		    if( x>0 && x< size[0]-1
			&& z>0 && z< size[2]-1) {
			wxz1=(value[loc-1-size[0]*size[1]]+value[loc+1+size[0]*size[1]]-src)*h[5];
			wxz2 = (value[loc-1+size[0]*size[1]]+value[loc+1-size[0]*size[1]]-src)*h[6];
		    }
		    if( y>0 && y< size[1]-1
			&& z>0 && z< size[2]-1) {
			wyz1=(value[loc-size[0] -size[0]*size[1]]+value[loc+size[0]+size[0]*size[1]]-src)*h[7];
			wyz2 = (value[loc-size[0]+size[0]*size[1]]+value[loc+size[0]-size[0]*size[1]]-src)*h[8];
		    }
		    if( x>0 && x< size[0]-1
			&& y>0 && y< size[1]-1
			&& z>0 && z< size[2]-1) {
			wxyz1=(value[loc-1-size[0] -size[0]*size[1]]+value[loc+1+size[0]+size[0]*size[1]]-src)*h[9];
			wxyz2 = (value[loc-1-size[0]+size[0]*size[1]]+value[loc+1+size[0]-size[0]*size[1]]-src)*h[10];
			wxyz3 = (value[loc-1+size[0] -size[0]*size[1]]+value[loc+1-size[0]+size[0]*size[1]]-src)*h[11];
			wxyz4 = (value[loc-1+size[0] +size[0]*size[1]]+value[loc+1-size[0]-size[0]*size[1]]-src)*h[12];
		    }

		    // now find the minimum signed directional derivative and its direction index

		    index[0]=0;
		    // Strict tests keep the earlier index on ties.
		    double mlap=wxx;
		    if( wyy< mlap) {
			mlap=wyy;
			index[0]=1;
		    }
		    if( wzz< mlap) {
			mlap=wzz;
			index[0]=2;
		    }
		    if( wxy1< mlap) {
			mlap=wxy1;
			index[0]=3;
		    }
		    if( wxy2< mlap) {
			mlap=wxy2;
			index[0]=4;
		    }
		    if( wxz1< mlap) {
			mlap=wxz1;
			index[0]=5;
		    }
		    if( wxz2< mlap) {
			mlap=wxz2;
			index[0]=6;
		    }
		    if( wyz1< mlap) {
			mlap=wyz1;
			index[0]=7;
		    }
		    if( wyz2< mlap) {
			mlap=wyz2;
			index[0]=8;
		    }
		    if( wxyz1< mlap) {
			mlap=wxyz1;
			index[0]=9;
		    }
		    if( wxyz2< mlap) {
			mlap=wxyz2;
			index[0]=10;
		    }
		    if( wxyz3< mlap) {
			mlap=wxyz3;
			index[0]=11;
		    }
		    if( wxyz4< mlap) {
			mlap=wxyz4;
			index[0]=12;
		    }
		    
		    
		    // calculate the image of the laplace
		    
		    sheet[loc]=-mlap;

		    // sheet was set to -mlap just before; a positive minimum overwrites it and the other
		    // two outputs with 0.
		    if(mlap>0. )
		    { // all directional second derivatives positive: no sheet here
			gradient[loc]=0.0;
			sheet[loc]=0.0;
			phi[loc]=0.;
			continue;
		    }
		    
		    // slope stays 0 when the chosen direction's stencil would leave the volume.
		    double delz = 0.0;
		    double slope=0.0;
		    double c, Axx;

		    // the second order terms c and Axx along the chosen direction are computed but not used
		    switch (index[0]) {
		    // Case labels follow the shared numbering: 0 for x, 1 for y, 2 for z, then the plane
		    // and space diagonals.
		    case 0: { //Ax
			if( x>0 && x< size[0]-1) {
			    if ( x>1 && x< size[0]-2) {
				c = (value[loc+2] + value[loc] - 2.0*value[loc+1])*h[0];
				Axx = (value[loc-2] + value[loc] - 2.0*value[loc-1])*h[0];
			    }
			    // Example: neighbours 3 and 7 along x with spacing 1 give (7 - 3) * 0.5 = 2.
			    slope = (value[loc+1] - value[loc-1])*nmod[0];
			}
			// else slope stays 0.0
			break;
		    }
		    case 1: { // Ay       
			if( y>0 && y< size[1]-1) {
			    if ( y>1 && y< size[1]-2) {
				c = (value[loc+2*size[0]] + value[loc] - 2.0*value[loc+size[0]])*h[1];
				Axx = (value[loc-2*size[0]] + value[loc] - 2.0*value[loc-size[0]])*h[1];
			    }
			    slope = (value[loc+size[0]] - value[loc-size[0]])*nmod[1];
			}
			break;
		    }	
		    case 2: { // Az       
			if( z>0 && z< size[2]-1) {
			    if ( z>1 && z< size[2]-2) {
				c = (value[loc+2*size[0]*size[1]] + value[loc] - 2.0*value[loc+size[0]*size[1]])*h[2];
				Axx = (value[loc-2*size[0]*size[1]] + value[loc] - 2.0*value[loc-size[0]*size[1]])*h[2];
	     
			    }
			    slope = (value[loc+size[0]*size[1]] - value[loc-size[0]*size[1]])*nmod[2];
			}
			break;
		    }
		    case  3: { // Ayx
			if( x>0 && x< size[0]-1
			    && y>0 && y< size[1]-1) {  	
			    if( x>1 && x< size[0]-2
				&& y>1 && y< size[1]-2) {
				c = (value[loc+2+2*size[0]] + value[loc] - 2.0*value[loc+1+size[0]])*h[3];
				Axx = (value[loc-2-2*size[0]] + value[loc] - 2.0*value[loc-1-size[0]])*h[3];
			    }
			    slope = (value[loc+1+size[0]] - value[loc-1-size[0]])*nmod[3];
			}
			break;
		    }
		    case 4: { // Ayxx
			if( x>0 && x< size[0]-1
			    && y>0 && y< size[1]-1) {  	
			    if( x>1 && x< size[0]-2
				&& y>1 && y< size[1]-2) {
				c = (value[loc+2-2*size[0]] + value[loc] - 2.0*value[loc+1-size[0]])*h[4];
				Axx = (value[loc-2+2*size[0]] + value[loc] - 2.0*value[loc-1+size[0]])*h[4];
			    }
			    slope = (value[loc+1-size[0]] - value[loc-1+size[0]])*nmod[4];
			}
			break;
		    }
		    case 5: { // Azx
			if( x>0 && x< size[0]-1
			    && z>0 && z< size[2]-1) {
			    if( x>1 && x< size[0]-2
				&& z>1 && z< size[2]-2) {
				c = (value[loc+2+2*size[0]*size[1]] + value[loc] - 2.0*value[loc+1+size[0]*size[1]])*h[5];
				Axx = (value[loc-2-2*size[0]*size[1]] + value[loc] - 2.0*value[loc-1-size[0]*size[1]])*h[5];
			    }
			    slope = (value[loc+1+size[0]*size[1]] - value[loc-1-size[0]*size[1]])*nmod[5];
			}
			break;
		    }
		    case 6: { // Azxx
			if( x>0 && x< size[0]-1
			    && z>0 && z< size[2]-1) {
			    if( x>1 && x< size[0]-2
				&& z>1 && z< size[2]-2) {
				c = (value[loc+2-2*size[0]*size[1]] + value[loc] - 2.0*value[loc+1-size[0]*size[1]])*h[5];
				Axx = (value[loc-2+2*size[0]*size[1]] + value[loc] - 2.0*value[loc-1+size[0]*size[1]])*h[5];
			    }
			    slope = (value[loc+1-size[0]*size[1]] - value[loc-1+size[0]*size[1]])*nmod[5];
			}
			break;
		    }
		    case 7: {  // Azy
			if( y>0 && y< size[1]-1
			    && z>0 && z< size[2]-1) {
			    if( y>1 && y< size[1]-2
				&& z>1 && z< size[2]-2) {
				c = (value[loc+2*size[0]+2*size[0]*size[1]] + value[loc] - 2.0*value[loc+size[0]+size[0]*size[1]])*h[7];
				Axx = (value[loc-2*size[0]-2*size[0]*size[1]] + value[loc] - 2.0*value[loc-size[0]-size[0]*size[1]])*h[7];
			    }
			    slope = (value[loc+size[0]+size[0]*size[1]] - value[loc-size[0]-size[0]*size[1]])*nmod[7];
			}
			break;
		    }
		    case 8: { 
			if( y>0 && y< size[1]-1
			    && z>0 && z< size[2]-1) {
			    if( y>1 && y< size[1]-2
				&& z>1 && z< size[2]-2) {
				c = (value[loc+2*size[0]-2*size[0]*size[1]] + value[loc] - 2.0*value[loc+size[0]-size[0]*size[1]])*h[8];
				Axx = (value[loc-2*size[0]+2*size[0]*size[1]] + value[loc] - 2.0*value[loc-size[0]+size[0]*size[1]])*h[8];
			    }
			    slope = (value[loc+size[0]-size[0]*size[1]] - value[loc-size[0]+size[0]*size[1]])*nmod[8];
			}
			break;
		    }
		    case 9: {
			if( x>0 && x< size[0]-1
			    && y>0 && y< size[1]-1
			    && z>0 && z< size[2]-1) {
			    if( x>1 && x< size[0]-2
				&& y>1 && y< size[1]-2
				&& z>1 && z< size[2]-2) {
				c = (value[loc+2+2*size[0]+2*size[0]*size[1]] + value[loc] - 2.0*value[loc+1+size[0]+size[0]*size[1]])*h[9];
				Axx = (value[loc-2-2*size[0]-2*size[0]*size[1]] + value[loc] - 2.0*value[loc-1-size[0]-size[0]*size[1]])*h[9];
			    }
			    slope = (value[loc+1+size[0]+size[0]*size[1]] - value[loc-1-size[0]-size[0]*size[1]])*nmod[9];
			}
			break;
		    }
		    case 10: {
			if( x>0 && x< size[0]-1
			    && y>0 && y< size[1]-1
			    && z>0 && z< size[2]-1) {
			    if( x>1 && x< size[0]-2
				&& y>1 && y< size[1]-2
				&& z>1 && z< size[2]-2) {
				c = (value[loc+2+2*size[0]-2*size[0]*size[1]] + value[loc] - 2.0*value[loc+1+size[0]-size[0]*size[1]])*h[10];
				Axx = (value[loc-2-2*size[0]+2*size[0]*size[1]] + value[loc] - 2.0*value[loc-1-size[0]+size[0]*size[1]])*h[10];
			    }
			    slope = (value[loc+1+size[0]-size[0]*size[1]] - value[loc-1-size[0]+size[0]*size[1]])*nmod[10];
			}
			break;
		    }
		    case 11: {
			if( x>0 && x< size[0]-1
			    && y>0 && y< size[1]-1
			    && z>0 && z< size[2]-1) {
			    if( x>1 && x< size[0]-2
				&& y>1 && y< size[1]-2
				&& z>1 && z< size[2]-2) {
				c = (value[loc+2-2*size[0]+2*size[0]*size[1]] + value[loc] - 2.0*value[loc+1-size[0]+size[0]*size[1]])*h[11];
				Axx = (value[loc-2+2*size[0]-2*size[0]*size[1]] + value[loc] - 2.0*value[loc-1+size[0]-size[0]*size[1]])*h[11];
			    }
			    slope = (value[loc+1-size[0]+size[0]*size[1]] - value[loc-1+size[0]-size[0]*size[1]])*nmod[11];
			}
			break;
		    }
		    
		    case 12: {
			if( x>0 && x< size[0]-1
			    && y>0 && y< size[1]-1
			    && z>0 && z< size[2]-1) {
			    if( x>1 && x< size[0]-2
				&& y>1 && y< size[1]-2
				&& z>1 && z< size[2]-2) {
				c = (value[loc+2-2*size[0]-2*size[0]*size[1]] + value[loc] - 2.0*value[loc+1-size[0]-size[0]*size[1]])*h[12];
				Axx = (value[loc-2+2*size[0]+2*size[0]*size[1]] + value[loc] - 2.0*value[loc-1+size[0]+size[0]*size[1]])*h[12];
			    }
			    slope = (value[loc+1-size[0]-size[0]*size[1]] - value[loc-1+size[0]+size[0]*size[1]])*nmod[12];
			}
			break;
		    }
		    default: {
	
		    }
		    
		    } // End switch
		    

		    
		    
		    // slope into gradient, negated laplace in sheet, signed direction in phi
		    gradient[loc]=slope;
		    phi[loc]=xMath.atan(slope,mlap); // +/- pi
		    
		} // z		
	    } // y
	} // x
	
    }// End canny3Dsheet method
    
    
    
    /**
     * Combines the six upper Hessian entries with sines and cosines of theta and phi. At theta 0
     * and phi 0 it reduces to a[0][0] + a[1][1], the same as laplace2DZ, and at theta PI/2 and phi
     * 0 to a[1][1] + a[2][2], the same as laplace2DX.
     */
    public static float laplace2D(float[][] a, float theta, float phi) {
	float result=0.0f;
	
	// The trigonometry runs in double and the sum is narrowed to float once, at the end.
	double psx = Math.sin(theta);
	double pcx = Math.cos(theta);
	double psy = Math.sin(phi);
	double pcy = Math.cos(phi);
	
	result = (float)(a[0][0]*((1.0 - psx*psx)*(1.0 - psy*psy) + psy*psy) 
			 - a[0][1]*2.0*psx*psx*pcy*psy - a[0][2]*2.0*pcx*pcy*psx
			 + a[1][1]*((1.0 - psy*psy) + (1.0 - psx*psx)*psy*psy) 
			 - a[1][2]*pcx*psx*psy + a[2][2]*psx*psx);
	
	return result;
    }  // End laplace2D method
    
    // Overload for double
    public static double laplace2D(double[][] a, double theta, double phi) {
	double result=0.0f;
	
	double psx = Math.sin(theta);
	double pcx = Math.cos(theta);
	double psy = Math.sin(phi);
	double pcy = Math.cos(phi);
	
	// Same formula as the float version, kept in double throughout.
	result = (a[0][0]*((1.0 - psx*psx)*(1.0 - psy*psy) + psy*psy) 
			  - a[0][1]*2.0*psx*psx*pcy*psy - a[0][2]*2.0*pcx*pcy*psx
			  + a[1][1]*((1.0 - psy*psy) + (1.0 - psx*psx)*psy*psy) 
			  - a[1][2]*pcx*psx*psy + a[2][2]*psx*psx);
	
	return result;
    }  // End laplace2D method for double
    
    /**
     * Sum of the y and z second derivatives, leaving out x; canny3DLine uses it for index 0.
     */
    public static float laplace2DX(float[][] a) {
	float result=0.0f;
	
	result = a[1][1] + a[2][2];
	
	return result;
    }  // End laplace2Dx method
    
    /**
     * Leaves out y: a[0][0] + a[2][2], used for index 1.
     */
    public static float laplace2DY(float[][] a) {
	float result=0.0f;
	
	result = a[0][0] + a[2][2];
	
	return result;
    }
    
    /**
     * Leaves out z: a[0][0] + a[1][1], used for index 2.
     */
    public static float laplace2DZ(float[][] a) {
	float result=0.0f;
	
	result = a[0][0] + a[1][1];
	
	return result;
    }

    /**
     * Half the x-y diagonal sum minus the mixed term plus the z entry, used for index 3;
     * laplace2DX_Y flips the sign of a[0][1] for index 4.
     */
    public static float laplace2DXY(float[][] a) {
	float result=0.0f;
	
	result = 0.5f*(a[0][0] + a[1][1]) - a[0][1] + a[2][2];
	
	return result;
    }  // End laplace2DXY method

    public static float laplace2DX_Y(float[][] a) {
	float result=0.0f;
	
	result = 0.5f*(a[0][0] + a[1][1]) + a[0][1] + a[2][2];
	
	return result;
    }

    /**
     * The x-z counterpart for index 5; laplace2DX_Z flips a[0][2] for index 6.
     */
    public static float laplace2DXZ(float[][] a) {
	float result=0.0f;
	
	result = 0.5f*(a[0][0] + a[2][2]) - a[0][2] + a[1][1];
	
	return result;
    }

    public static float laplace2DX_Z(float[][] a) {
	float result=0.0f;
	
	result = 0.5f*(a[0][0] + a[2][2]) + a[0][2] + a[1][1];
	
	return result;
    }


    /**
     * The y-z counterpart for index 7; laplace2DY_Z flips a[1][2] for index 8.
     */
    public static float laplace2DYZ(float[][] a) {
	float result=0.0f;
	
	result = 0.5f*(a[1][1] + a[2][2]) - a[1][2] + a[0][0];
	
	return result;
    }  // End laplace2DYZ method

    public static float laplace2DY_Z(float[][] a) {
	float result=0.0f;
	
	result = 0.5f*(a[1][1] + a[2][2]) + a[1][2] + a[0][0];
	
	return result;
    }

    public static float laplace2DXYZ(float[][] a) {
	float result=0.0f;
	
	// 0.6666666f times a signed sum of all six entries, used for index 9; the three helpers that
	// follow differ only in which mixed terms are negated, for indices 10, 11 and 12.
	result = 0.66666660f*(a[0][0] - a[0][1] - a[0][2] + a[1][1]  - a[1][2] + a[2][2]);
	
	return result;
    }


    public static float laplace2DXY_Z(float[][] a) {
	float result=0.0f;
	
	// Index 10: a[0][1] negated, a[0][2] and a[1][2] added.
	result = 0.66666660f*(a[0][0] - a[0][1] + a[0][2] + a[1][1]  + a[1][2] + a[2][2]);
	
	return result;
    }


    public static float laplace2DX_YZ(float[][] a) {
	float result=0.0f;
	
	// Index 11: a[0][2] negated, the other mixed terms added.
	result = 0.66666660f*(a[0][0] + a[0][1] - a[0][2] + a[1][1]  + a[1][2] + a[2][2]);
	
	return result;
    }


    public static float laplace2DX_Y_Z(float[][] a) {
	float result=0.0f;
	
	// Index 12: a[1][2] negated, the other mixed terms added.
	result = 0.66666660f*(a[0][0] + a[0][1] + a[0][2] + a[1][1]  - a[1][2] + a[2][2]);
	
	return result;
    }

    // double versions

    public static double laplace2DX(double[][] a) {
	// The double helpers mirror the float ones term for term, with the same index for each
	// combination.
	double result=0.0f;
	
	result = a[1][1] + a[2][2];
	
	return result;
    }  // End laplace2Dx method
    
    public static double laplace2DY(double[][] a) {
	double result=0.0f;
	
	result = a[0][0] + a[2][2];
	
	return result;
    }
    
    public static double laplace2DZ(double[][] a) {
	double result=0.0f;
	
	result = a[0][0] + a[1][1];
	
	return result;
    }

    public static double laplace2DXY(double[][] a) {
	double result=0.0f;
	
	// 0.5f is exact in double, so this factor is unchanged by the widening.
	result = 0.5f*(a[0][0] + a[1][1]) - a[0][1] + a[2][2];
	
	return result;
    }  // End laplace2DXY method

    public static double laplace2DX_Y(double[][] a) {
	double result=0.0f;
	
	result = 0.5f*(a[0][0] + a[1][1]) + a[0][1] + a[2][2];
	
	return result;
    }

    public static double laplace2DXZ(double[][] a) {
	double result=0.0f;
	
	result = 0.5f*(a[0][0] + a[2][2]) - a[0][2] + a[1][1];
	
	return result;
    }

    public static double laplace2DX_Z(double[][] a) {
	double result=0.0f;
	
	result = 0.5f*(a[0][0] + a[2][2]) + a[0][2] + a[1][1];
	
	return result;
    }


    public static double laplace2DYZ(double[][] a) {
	double result=0.0f;
	
	result = 0.5f*(a[1][1] + a[2][2]) - a[1][2] + a[0][0];
	
	return result;
    }  // End laplace2DYZ method

    public static double laplace2DY_Z(double[][] a) {
	double result=0.0f;
	
	result = 0.5f*(a[1][1] + a[2][2]) + a[1][2] + a[0][0];
	
	return result;
    }

    public static double laplace2DXYZ(double[][] a) {
	double result=0.0f;
	
	// The float literal widens to 0.6666666269302368, so the double helpers use the same factor as
	// the float ones rather than a double-precision constant.
	result = 0.66666660f*(a[0][0] - a[0][1] - a[0][2] + a[1][1]  - a[1][2] + a[2][2]);
	
	return result;
    }


    public static double laplace2DXY_Z(double[][] a) {
	double result=0.0f;
	
	result = 0.66666660f*(a[0][0] - a[0][1] + a[0][2] + a[1][1]  + a[1][2] + a[2][2]);
	
	return result;
    }


    public static double laplace2DX_YZ(double[][] a) {
	double result=0.0f;
	
	result = 0.66666660f*(a[0][0] + a[0][1] - a[0][2] + a[1][1]  + a[1][2] + a[2][2]);
	
	return result;
    }


    public static double laplace2DX_Y_Z(double[][] a) {
	double result=0.0f;
	
	result = 0.66666660f*(a[0][0] + a[0][1] + a[0][2] + a[1][1]  - a[1][2] + a[2][2]);
	
	return result;
    }
    

	// Throws any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$( Throwable thrown ) throws T
	{
		// The unchecked cast to T is erased at run time, so any Throwable, checked or not, is
		// thrown unchanged; callers write throw rethrow$(x) so the compiler sees the branch end,
		// and T is inferred without forcing a throws clause on them.
		throw (T) thrown;
	}
}
