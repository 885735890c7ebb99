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

public class xCannyLine3D {
  static final boolean DEBUG = false;
  
  // direction indices
  private static final int X = 0;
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
   * Index k in ANGLES_0 and ANGLES_1 matches direction index k above; e.g. XY, which is 3, has
   * angles pi/4 and 0.
   */
  private static final float[] ANGLES_0 = new float[]{0.0F, 1.5707964F, 0.0F, 0.7853982F, 0.0F, 1.5707964F, 2.3561945F, 0.0F,
      1.5707964F, 0.7853982F, 0.7853982F, 2.3561945F, 2.3561945F};
  private static final float[] ANGLES_1 = new float[]{0.0F, 0.0F, 1.5707964F, 0.0F, 0.7853982F, 0.7853982F, 0.0F, -0.7853982F,
      -0.7853982F, 0.7853982F, -0.7853982F, 0.7853982F, -0.7853982F};
  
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
    // The argument results come back in the order they were registered with put, so j must advance
    // once per option, even when a value is null.
    int j=0;
    if (args[j++] != null) inPath = (String) args[j -1];
    if (inPath != null) inPath = inPath.replace('\\', '/');
    if (args[j++] != null) outPath = (String) args[j -1];
    if (outPath != null) outPath = outPath.replace('\\', '/');
    if (args[j++] != null) preamble = (String) args[j -1];
    if (args[j++] != null) {
      double[] dbl = (double[]) args[j -1];
      // Fewer than three values fill the remaining axes from the last one given; e.g. "-h 2 3"
      // gives dx 2, dy 3 and dz 3.
      if (dbl.length > 0) pixelSize[0] = pixelSize[1] = pixelSize[2] = (float) dbl[0];
      if (dbl.length > 1) pixelSize[1] = pixelSize[2] = (float) dbl[1];
      if (dbl.length > 2) pixelSize[2] = (float) dbl[2];
      // Pixel sizes are clamped to at least 1, so a finer spacing can't be set.
      if (pixelSize[0] < 1) pixelSize[0] = 1;
      if (pixelSize[1] < 1) pixelSize[1] = 1;
      if (pixelSize[2] < 1) pixelSize[2] = 1;
    }
    if (args[j++] != null) {
      double[] dbl = (double[]) args[j -1];
      // The same fill rule as for pixel size applies: a single value is used on all three axes.
      if (dbl.length > 0) sigma[0] = sigma[1] = sigma[2] = (float) dbl[0];
      if (dbl.length > 1) sigma[1] = sigma[2] = (float) dbl[1];
      if (dbl.length > 2) sigma[2] = (float) dbl[2];
      // A sigma below 1 on any axis turns Gauss filtering off completely instead of clamping that
      // axis.
      if ((sigma[0] < 1) || (sigma[1] < 1) || (sigma[2] < 1)) sigma = null;
    }
    if (args[j++] != null) {
      double[] dbl = (double[]) args[j -1];
      // Each relative threshold below 1 disables connecting regions entirely by nulling thres. The
      // defaults are never checked this way, only values given on the command line.
      if (thres.length > 0) thres[0] = (float) dbl[0];
      if (thres.length > 1) thres[1] = (float) dbl[1];
      if ((thres[0] < 1) || (thres[1] < 1)) thres = null;
    }
    if (args[j++] != null) minSize = (Integer) args[j -1];
    // A boolean flag only toggles its default, so giving "-a" turns the attach step off.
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
      // sigma or thres may have been nulled above, so these prints dereference null when verbose
      // logging is combined with such input.
      ps.println("sigmaxyz: " + sigma[0] + ", " + sigma[1] + ", " + sigma[2]);
      ps.println("low, high Thres: " + thres[0] + ", " + thres[1]);
      ps.println("minsiz: " + minSize);
      ps.println("doAttach: " + doAttach);
      ps.println("doNeg: " + doNeg);
      ps.println("doNms: " + doNms);
      ps.println("doDisp: " + doDisp);
      ps.println("doLog: " + doLog);
    }
    long startTimeMillis = System.currentTimeMillis();
    
    if (doLog) {
      System.out.println("Start at "+Calendar.getInstance().getTime());
      
      if (doLog) ps.println("read original image volume " + inPath);
    }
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
    
    final int dispWidth = 1024;
    final int dispHeight = 1024;
    final int dispScale = 2;

    if (doDisp) xDisplay.DispVol(mx, my, mz, dispWidth, dispHeight, dispScale, inVolume, "original image volume", true, 2);
    
    if (doLog) ps.println("calculate second derivatives on a 3D image volume");
    
    int[] dimens = new int[]{mx, my, mz};
    // Only the magnitude volume is used here; the two direction volumes are dropped.
    float[] outVolume = diff2nd3D(inVolume, dimens, pixelSize, sigma, thres, minSize, doNeg, doNms, doLog)[0];
    
    if (doAttach) {
      if (doLog) ps.println("attach original image volume values");
      for (int i=0; i<outVolume.length; ++i) {
        if (outVolume[i] > 0.0) {
          // Only voxels whose result is above 1e-7 take the original intensity. Values at or below
          // zero, and tiny positive ones, stay as the derivative output.
          if (outVolume[i] > 1.0e-7) outVolume[i] = inVolume[i];
        }
      }
    }
    
    if (outPath != null) {
      if (doLog) ps.println("write output image volume");
      File f = new File(outPath);
      // The output directory is created when missing, so writeVol32 always has a target directory.
      if (! f.exists()) f.mkdirs();
      if (doLog) ps.println("write image volume to " + outPath);
      xImageVolIO.writeVol32(outPath, preamble, outVolume, dimens, new double[]{pixelSize[0], pixelSize[1], pixelSize[2]});
    }
    if (doDisp) xDisplay.DispVol(mx, my, mz, dispWidth, dispHeight, dispScale, outVolume, "diff2nd3D image volume", true, 2);
    
    if (doLog) System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis() - startTimeMillis));
  }
  
  
  /**
   * Returns {magnitude, first angle, second angle}, each the length of inVolume. When sigma is not
   * null it is indexed on all three axes.
   */
  public static float[][] diff2nd3D(float[] inVolume, int[] dims, float[] pixelSize, double[] sigma, double[] thres, int minSize, boolean doNeg, boolean doNms, boolean doLog) {
    float[] a = inVolume;
    if (sigma != null) {
      if ((sigma[0] > 0.0) || (sigma[1] > 0.0)) {
        if (doLog) ps.println("Gauss filtering at "+Calendar.getInstance().getTime());
        
        // The kernel length is 8*sigma + 1, truncated; e.g. sigma 1.5 gives 13.
        int kernelx = (int)(8.0 * sigma[0] + 1.0);
        int kerneljy = (int)(8.0 * sigma[1] + 1.0);
        int kernelz = (int)(8.0 * sigma[2] + 1.0);        
        // Filtering runs only when the x or y sigma is positive; the z sigma alone never triggers
        // it. The original input array is not replaced, because a is reassigned.
        if ((sigma[0] > 0.0) || (sigma[1] > 0.0)) a = xGauss.gauss3D(inVolume, dims[0], dims[1], dims[2], sigma[0], sigma[1], sigma[2], kernelx, kerneljy, kernelz);
      }
    }
    if (doLog) ps.println("calculate second derivatives at "+Calendar.getInstance().getTime());
    // b and dirs are sized to the input, and the selected Canny variant fills them in place.
    float[] b = new float[inVolume.length];
    float[][] dirs = new float[2][inVolume.length];
    
    // doNeg selects the Neg variants, and doNms selects the variants that prepare the NMS data.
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
    
    if (doNms) {
      if (doLog) ps.println("non-maxima suppression at "+Calendar.getInstance().getTime());
      // Suppression runs on b after the directions have been written, and works in place.
      nms(b, dims, true);
    }
    if (thres != null) {
      if (doLog) ps.println("connect regions at "+Calendar.getInstance().getTime());
      double tl = thres[0];
      double th = thres[1];
      // Connected regions use 18-neighbourhood connectivity in 3D.
      int conn = 18;
      // The region result replaces b, while dirs stay unfiltered by threshold and minimum size.
      b = xConnectRegion3Df.connectRegion3D(dims[0], dims[1], dims[2], conn, tl, th, minSize, b);
    }
    
    if (doLog) ps.println("diff2nd3D finished at "+Calendar.getInstance().getTime());
    return new float[][]{b, dirs[0], dirs[1]};
  }
  
  
  /**
   * The double version mirrors the float one, but uses the double region connector.
   */
  public static double[][] diff2nd3D(double[] inVolume, int[] dims, double[] pixelSize, double[] sigma, double[] thres, int minSize, boolean doNeg, boolean doNms, boolean doLog) {
    double[] a = inVolume;
    if (sigma != null) {
      if ((sigma[0] > 0.0) || (sigma[1] > 0.0)) {
        if (doLog) ps.println("Gauss filtering at "+Calendar.getInstance().getTime());
        
        int kernelx = (int)(8.0 * sigma[0] + 1.0);
        int kerneljy = (int)(8.0 * sigma[1] + 1.0);
        int kernelz = (int)(8.0 * sigma[2] + 1.0);        
        if ((sigma[0] > 0.0) || (sigma[1] > 0.0)) a = xGauss.gauss3D(inVolume, dims[0], dims[1], dims[2], sigma[0], sigma[1], sigma[2], kernelx, kerneljy, kernelz);
      }
    }
    if (doLog) ps.println("calculate second derivatives at "+Calendar.getInstance().getTime());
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
    
    if (doNms) {
      if (doLog) ps.println("non-maxima suppression at "+Calendar.getInstance().getTime());
      nms(b, dims, true);
    }
    if (thres != null) {
      if (doLog) ps.println("connect regions at "+Calendar.getInstance().getTime());
      double tl = thres[0];
      double th = thres[1];
      int conn = 18;
      b = xConnectRegion3D.connectRegion3D(dims[0], dims[1], dims[2], conn, tl, th, minSize, b);
    }
    
    if (doLog) ps.println("diff2nd3D finished at "+Calendar.getInstance().getTime());
    return new double[][]{b, dirs[0], dirs[1]};
  }
  
  
  //*******************
  //*** RGB methods ***
  //*******************
  
  public static int[][] diff2nd3DRGB(int[] inColor, int[] dims, double[] pixelSize, double[] sigma, double[] thres, int minSize, boolean doNeg, boolean doNms, boolean doNormalize, boolean doLog) {
    int numBands = 3;
    double[][] inBand = new double[numBands][inColor.length];
    for (int i=0; i<inColor.length; ++i) {
      // Color(int) takes only the low 24 bits as red, green and blue, so any alpha in the input is
      // ignored.
      Color color = new Color(inColor[i]);
      inBand[0][i] = color.getRed();
      inBand[1][i] = color.getGreen();
      inBand[2][i] = color.getBlue();
    }
    
    double[][][] outBand = new double[numBands][3][];
    for (int q=0; q<inBand.length; ++q) {
      double[][] res = diff2nd3D(inBand[q], dims, pixelSize, sigma, thres, minSize, doNeg, doNms, doLog);
      // The result is indexed first by result type and then by colour channel, so res[k] goes into
      // outBand[k][q]. This transposes the per-channel results into per-type bands.
      outBand[0][q] = res[0];
      outBand[1][q] = res[1];
      outBand[2][q] = res[2];
    }
    
    // Only the magnitude bands are rescaled, by 255 / (max - min) with no offset subtracted; e.g.
    // min 0, max 510 gives scale 0.5, so 510 becomes 255. Equal min and max leaves the values
    // untouched, which avoids a division by zero.
    if (doNormalize) {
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
    for (int q=1; q<=2; ++q) {
      for (int i=0; i<outBand[q].length; ++i) {
        for (int j=0; j<outBand[q][i].length; ++j) outBand[q][i][j] = (int)Math.round(scale * outBand[q][i][j]);
      }
    }
    
    // Each output band packs one result type across the three colour channels: band 0 is
    // magnitude, band 1 the first angle and band 2 the second angle, with red, green and blue
    // taken from the input channels.
    int[][] out = new int[3][inColor.length];
    // The bands are only filled into RGB values when the first magnitude band exists; otherwise
    // every pixel keeps the int default of 0.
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
    // Passing null direction arrays means only outData is requested.
    float[][] gradDirs = null;
    canny3DLine(inData, outData, gradDirs, dims, pixelSize);
  }
}
