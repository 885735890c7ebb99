/*
 * Splits touching particles in a binary 2D image or 3D volume into separate labels. Run as a
 * program, it reads the inputs, optionally crops and thresholds them, labels them and writes the
 * label images. The split works on a Euclidean distance map, optionally Gaussian-smoothed. Pixels
 * above a level set by kValue form seed labels, and the level is then lowered through the distinct
 * distance values. At each step iterAssign grows existing labels into newly admitted pixels,
 * elimLabs merges low-peaked labels that touch at least two others into one of them, and xnLabeln
 * relabels the result. Flat 2D, flat 3D and slice-by-slice 3D data each have their own labeln,
 * labelnBuf, iterAssign and elimLabs, and sepLabels can afterwards clear pixels where different
 * labels touch.
 */
package xjava.particle;

import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.morph.xEucDistTransDxyz;
import xjava.morph.xnEucDistTransDxyz;
import xjava.morph.xnLabeln;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xMinMax;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;
import xjava.utilities.xUnique;

/**
 * Given a mask containing halfway connected particles, the particles are disconnected and labeled.
 *
 */
public class xDiscPartLabeln {

  // print stream
  public static PrintStream ps = System.out;

  /**
   * Given a mask containing halfway connected particles, the particles are disconnected and labeled.
   * 
   */
  public static void main(String argv[]) {

    // Holds one parsed value per option, in the order the options are registered with put below;
    // the reading code treats a null entry as an option that was not given and keeps the default.
    Object[] params;

    String inPath = null;
    String outPath = null;
    // Prefix put before each output file name in 2D; in 3D it is handed to the volume writers as
    // the name part.
    String preamble = "x";
    // Physical size of one pixel or voxel along x, y and z; it scales the distance transform and
    // converts the Gaussian sigma into pixel units inside discLabeln.
    double voxelSize[] = {1.0, 1.0, 1.0};
    // Fraction of the largest distance level at which seed labels are formed. discLabeln starts at
    // the highest distinct level not above kValue times the maximum, so 0 starts at the bottom and
    // yields plain connected components, while 1 starts at the very top.
    double kValue = 0.8;
    // Bin width passed to xUnique.getUnique; the distinct distance levels it yields are the steps
    // discLabeln walks down, so a larger delta means fewer and coarser steps.
    double deltaDst = 0.7;
    // Gaussian sigma per axis in the same physical units as voxelSize; discLabeln divides it by
    // the voxel size before filtering.
    double sigma[] = {1.0, 1.0, 1.0};
    boolean relative = false;
    boolean volumetric = false;
    boolean useThres = false;
    // Inclusive grey-value window, used only when -t is given: values inside become 255 and all
    // others become 0.
    int thres_low = 0, thres_high = 128;
    // Connectivity as typed by the user; the 2D branch folds it to 4 or 8, and the 3D branches map
    // 4 to 6 and 8 to 26 before use.
    int neighbours = 8;
    int maxNumProcs = 1; // serialized
    // Inclusive crop corners in pixel coordinates; when only one of them is given, the other is
    // filled in from the image bounds before cropping.
    int startPos[] = null;
    int endPos[] = null;
    boolean colorLabels = false;
    // When set, sepLabels runs after labelling and clears every pixel where two different labels
    // meet.
    boolean forceSep = false;
    boolean display = false;
    boolean printCog = false;
    boolean verbose = false;
    // Selects the 3D data layout: true uses one flat int[] for the whole volume, false keeps one
    // int[] per slice.
    boolean mode1 = false;

    // parse command line
    if (argv.length == 0) argv = new String[] {"-u"};
    // The order of the put calls fixes the order of entries in params. The reading block below
    // consumes them with a running index, so adding or moving an option needs the same change
    // there.
    params = xArgs.getArgs(argv,
         "xjava.particle.xDiscPartLabeln",
         "Given a mask containing halfway connected particles, the particles are disconnected and labeled.",
         new xArgs().
         put("-i  <inputPath>", 's',
             "Input image.  (Default: '" + inPath + "')").
         put("-o  <outPath>", 's',
             "Path for output image.  (Default: '" + outPath + "')").
         put("-p  <preamble>", 's',
             "Preamble for the output image name.  (Default: '" + preamble + "')").
         put("-s  <dx dy [dz]>", 'd',
             "Set voxel size in x, y, z.  (Default: " + voxelSize + ")", 0).
         put("-k  <kValue>", 'd',
             "Value for the disconnecting level.  0: no disconnection, " +
             "1: maximal disconnection.  (Default: " + kValue+")").
         put("-b  <delta>", 'd',
             "Delta for distance resolution.  (Default: " + deltaDst + ")").
         put("-g  <sigmax, sigmay[, sigmaz]>", 'd',
             "Sigma in x, y, z for Gaussian filtering of the distance map in order to reduce numerical errors.  " +
             "(Default: " + sigma[0] + ")", 0).
         put("-r", 'b',
             "Assume path to be relative to the input path.  (Default: " + relative + ")").
         put("-z", 'b',
             "Volumetric 3D labeling?  (Default: '" + volumetric + "')").
         put("-t  <[lthres] hthres>", 'i',
             "Apply thresholds: lower and upper threshold.  " +
             "The lower threshold might be omitted.  (Default: " + useThres + ")", 0).
         put("-n  <neighbrs>", 'i',
             "Number of neighbour pixels (2D: 4 or 8, 3D: 6, 18 or 26).  " +
             "(Default: " + neighbours + ")").
         put("-y  <threads>", 'i',
             "Number of parallel processes.  (Default: " + maxNumProcs + ")").
         put("-a  <ax ay [az]>", 'i',
             "Starting point x,y,z.  (Default: " + startPos + ")", 0).
         put("-e  <ex ey [ez]>", 'i',
             "Ending point x,y,z.  (Default: " + endPos + ")", 0).
         put("-c", 'b',
             "Make color labels (instead of gray level labels)?  " +
             "(Default: '"+colorLabels+"')").
         put("-f", 'b',
             "Force spatial disconnection of labels (i.e. don't allow two labels directly contacting each other)?  " +
             "(Default: '" +forceSep+"')").
         put("-d", 'b',
             "Display images?  (Default: '" + display + "')").
         put("-q", 'b',
             "Print Center of gravity points?  (Default: '" + printCog + "')").
         put("-v", 'b',
             "Verbose?  (Default: '" + verbose + "')").
         put("-m", 'b',
             "Calculation mode 1 with int[] (instead of 2 with int[][])?  (Default: " + mode1 + ")")
    );
    // param is advanced in every condition, whether or not the option was present, so each entry
    // is read at its fixed position.
    int param = 0;
    if (params[param++] != null) inPath = (String)params[param - 1];
    // Backslashes become forward slashes, so the later path splitting and the collapsing of
    // doubled slashes only have to handle '/'.
    if (inPath != null) inPath = inPath.replace('\\', '/');
    if (params[param++] != null) outPath = (String)params[param - 1];
    if (outPath != null) outPath = outPath.replace('\\', '/');
    if (params[param++] != null) preamble = (String)params[param - 1];
    if (params[param++] != null) voxelSize = (double[])params[param - 1];
    if (params[param++] != null) kValue = ((Double)params[param - 1]).doubleValue();
    if (params[param++] != null) deltaDst = ((Double)params[param - 1]).doubleValue();
    // Sigma is widened to three values. Three or more values are taken as they are, two values
    // reuse the y sigma for z, and one value is used for all axes; for example '-g 2' gives
    // {2,2,2} and '-g 1 3' gives {1,3,3}. An empty list keeps the default.
    if (params[param++] != null) {
      double[] sg = (double[])params[param - 1];
      if (sg.length > 2) sigma = sg;
      else if (sg.length > 1) {
        sigma = new double [3];
        sigma[0] = sg[0];
        sigma[1] = sg[1];
        sigma[2] = sg[1];
      } else if (sg.length > 0) {
        sigma = new double [3];
        sigma[0] = sg[0];
        sigma[1] = sg[0];
        sigma[2] = sg[0];
      }
    }
    // Flags toggle their default, and every default above is false, so giving a flag switches it
    // on.
    if (params[param++] != null) relative = !relative;
    if (params[param++] != null) volumetric = !volumetric;
    // Giving -t switches thresholding on. Two numbers set the low and high bounds; one number sets
    // only the high bound with low 0, so '-t 200' keeps values 0 to 200. With no numbers the
    // defaults 0 to 128 apply.
    if (params[param++] != null) {
      useThres = true;
      int[] thres = (int[])params[param - 1];
      if (thres.length > 1) {
        thres_low  = thres[0];
        thres_high = thres[1];
      } else if (thres.length > 0) {
        thres_low  = 0;
        thres_high = thres[0];
      }
    }
    if (params[param++] != null) neighbours = ((Integer)params[param - 1]).intValue();
    if (params[param++] != null) maxNumProcs = ((Integer)params[param - 1]).intValue();
    if (params[param++] != null) startPos = (int[])params[param - 1];
    if (params[param++] != null) endPos = (int[])params[param - 1];
    if (params[param++] != null) colorLabels = !colorLabels;
    if (params[param++] != null) forceSep = !forceSep;
    if (params[param++] != null) display = !display;
    if (params[param++] != null) printCog = !printCog;
    if (params[param++] != null) verbose = !verbose;
    if (params[param++] != null) mode1 = !mode1;


    // actual command line
    String cmdLine = "java xjava.morph.xDiscPartLabeln";
    // The rebuilt call line is only printed in verbose mode.
    for (int i=0; i<argv.length; i++)
      cmdLine += " " + argv[i];
    if (verbose) System.out.println("Call: " + cmdLine);


    // list files
    String[] inImas = xList.listFiles(inPath, new xDiscPartLabeln_ImageFileFilter(), false);


    // start processing
    long tempTime = System.currentTimeMillis();
    if (verbose) System.out.println("Start at " + Calendar.getInstance().getTime());

    // Stays null when no output location is set, which suppresses writing in both branches.
    String outIma = null;
    if (!volumetric) {
      // 2D case, process all images
      for (int n=0; n<inImas.length; n++) {
        inImas[n] = inImas[n].replace('\\', '/'); // converts Windows path to Unix
        if (verbose) System.out.println("input image: " + inImas[n]);
        // Splits the input into a directory with a trailing '/' and a file name; for example
        // 'data/run1/a.tif' gives path 'data/run1/' and root 'a.tif'.
        String path = "";
        String root = inImas[n];
        if (inImas[n].indexOf('/') >= 0) {
          path = inImas[n].substring(0, inImas[n].lastIndexOf('/')+1);
          root = inImas[n].substring(inImas[n].lastIndexOf('/')+1);
        }

        // output image
        if (outPath == null && relative) outPath = "";
        if (outPath != null) {
          // Creates the output directory before any write; with -r it is taken relative to this
          // image's directory.
          xFile.mkdir(relative ? path+outPath : outPath);
          // The output name is the preamble plus the input file name; for example path 'data/',
          // outPath 'res', preamble 'x' and root 'a.tif' give 'data/res/xa.tif'.
          if (relative) outIma = path+outPath+"/"+preamble+root;
          else          outIma = outPath+"/"+preamble+root;
          // Each pass removes one slash of a '//' pair; with -r and an empty outPath the name
          // 'data//xa.tif' becomes 'data/xa.tif'.
          while (outIma.indexOf("//") >= 0)
            outIma = outIma.substring(0, outIma.indexOf("//")) + outIma.substring(outIma.indexOf("//")+1);
          if (verbose) System.out.println("output image: " + outIma);
        }

        // read image
        if (verbose) System.out.println("read image "+inImas[n]);
        // The result is indexed as [0] pixels in row-major order, [1] width and height, and [2]
        // bit depth and band count.
        int[][] ipnbx = xImageVolIO.readIma(inImas[n]);
        int[] original = ipnbx[0];
        int mx=ipnbx[1][0], my=ipnbx[1][1];
        // Bit depth and band count are only reported, and the band count picks grey or colour
        // display.
        int numbits=ipnbx[2][0], numbands=ipnbx[2][1];

        // cropping region
        if (startPos != null || endPos != null) {
          if (startPos == null) startPos = new int[] {0, 0, 0};
          if (endPos == null)   endPos   = new int[] {mx-1, my-1, 0};
          int mxc = endPos[0]-startPos[0]+1;
          int myc = endPos[1]-startPos[1]+1;
          int[] originalc = new int[mxc*myc];
          int cnt = 0;
          for (int i2 = startPos[1]; i2<=endPos[1]; i2++)
            for (int j2 = startPos[0]; j2<=endPos[0]; j2++) originalc[cnt++] = original[j2+i2*mx];
          original = originalc;
          mx  = mxc;
          my = myc;
        }
        if (verbose) {
          System.out.println("mxy: (" + mx + ", " + my + ")");
          System.out.println("dxy: (" + voxelSize[0] + ", " + voxelSize[1] + ")");
          System.out.println("numbits: " + numbits + ", numBands: " + numbands);
        }
        // Single-band images are shown as grey values, others as packed RGB.
        if (display) {
          if (numbands == 1) xDisplay.DispIma(mx, my, original, "original image", true, 2);
          else               xDisplay.DispRgbIma(mx, my, original, "original image", true);
        }

        // get mask and let's go
        if (verbose) System.out.println("prepare 2D mask");
        // Thresholding overwrites original in place, so the later display and mask steps see only
        // 0 and 255.
        if (useThres) {
          for (int i2=0; i2<original.length; i2++) {
            if (thres_low <= original[i2] && original[i2] <= thres_high) original[i2] = 255;
            else                                                         original[i2] = 0;
          }
        }
        if (verbose) {
          System.out.println("sigmaxy: (" + sigma[0] + ", " + sigma[1] + ")");
          System.out.println("kval: " + kValue + ", neighbrs: " + neighbours + ", deltaDst: " + deltaDst);
        }
        // Folds any connectivity to 2D: values up to 6 become 4 and larger ones become 8, so 3D
        // values such as 18 or 26 give 8.
        if (neighbours <= 6) neighbours = 4;
        else                 neighbours = 8;
        // Every positive value counts as foreground here, unlike the 3D branches, which need a
        // value above 127.
        boolean[] mask2D = new boolean[original.length];
        for (int i2 = 0; i2<mask2D.length; i2++)
          if (original[i2] > 0) mask2D[i2] = true;
        // The pixel count only feeds the verbose report.
        int counter = 0;
        for (int i2 = 0; i2<mask2D.length; i2++)
          if (mask2D[i2]) counter++;
        if (verbose) {
          System.out.println("# pixels: " + counter);
          System.out.println("label 2D mask, process...");
        }
        // Returns one label per pixel in the same row-major layout as the mask, with 0 for
        // background.
        int[] label2D = discLabeln(mx, my, voxelSize[0], voxelSize[1], mask2D, kValue, neighbours, deltaDst, sigma, verbose, maxNumProcs);

        // sepLabels works on an array of slices; with a depth of 1 it takes its 2D path, and only
        // the single slice is kept.
        if (forceSep) {
          if (verbose) System.out.println("separate labels");
          label2D = sepLabels(mx, my, 1, neighbours, new int[][] {label2D})[0];
        }

        // highest label
        int maxLabel = 0;
        for (int i2 = 0; i2<label2D.length; i2++)
          maxLabel = (label2D[i2] > maxLabel ? label2D[i2] : maxLabel);
        // Sums the pixel column and row per label and divides by the count, giving centroids in
        // pixel units of the possibly cropped image, not scaled by voxel size. Label 0 is
        // accumulated too, but myLabel[0] stays 0, so background is never printed. Label numbers
        // that do not occur are also skipped, even though their division by a zero size yields
        // NaN.
        if (printCog) {
          System.out.println("Centre of gravity of regions:");
          double[] myCx = new double[maxLabel+1];
          double[] myCy = new double[maxLabel+1];
          int[] mySize = new int[maxLabel+1];
          int[] myLabel = new int[maxLabel+1];
          for (int i2 = 0; i2<label2D.length; i2++) {
            mySize[label2D[i2]]++;
            myLabel[label2D[i2]] = label2D[i2];
            myCx[label2D[i2]] += (double)(i2%mx);
            myCy[label2D[i2]] += (double)(i2/mx);
          }
          for (int i2 = 0; i2<maxLabel+1; i2++) {
            myCx[i2] /= (double)(mySize[i2]);
            myCy[i2] /= (double)(mySize[i2]);
            if (myLabel[i2] > 0) {
              // Prints the label number four characters wide, each coordinate with three decimals,
              // and the pixel count.
              xFormat.printf("No.%4d: (%9.3f, %9.3f), size: %d\n", new xParam().put(i2).put(myCx[i2]).put(myCy[i2]).put(mySize[i2]));
            }
          }
        }

        // minmax[1] is the highest label value, which is reported as the number of labels.
        int[] minmax = xMinMax.minmax(label2D);
        if (verbose) System.out.println("# labels: " + minmax[1]);
        // The result of xRandomRGB.colorizeLabels replaces label2D, and its 0.1 argument is used
        // as given.
        if (colorLabels) {
          if (verbose) System.out.println("color labels");
          label2D = xRandomRGB.colorizeLabels(label2D, 0.1);
          // Background comes back as 0 and is set to 0xff000000, which has the alpha bits set and
          // zero colour channels.
          for (int i2 = 0; i2<label2D.length; i2++)
            if (label2D[i2] == 0) label2D[i2] = 0xff000000;
        }
        if (display) {
          if (colorLabels)
            xDisplay.DispRgbIma(mx, my, label2D, "labeled image", true);
          else
            xDisplay.DispIma(mx, my, label2D, "labeled image", true, 2);
        }
        // Colour labels are written as RGB. Grey labels are written through writeIma when every
        // label is below 256, and through writeIma16 otherwise.
        if (outIma != null) {
          if (verbose) System.out.println("write image file to " +outIma);
          if (colorLabels)
            xImageVolIO.writeRgbIma(outIma, label2D, mx, my);
          else if (maxLabel < 256)
            xImageVolIO.writeIma(outIma, label2D, mx, my);
          else
            xImageVolIO.writeIma16(outIma, label2D, mx, my);
        }
      }

    } else {
      // 3D case
      String volPath = inPath+"/";
      while (volPath.indexOf("//") >= 0)
        volPath = volPath.substring(0, volPath.indexOf("//")) + volPath.substring(volPath.indexOf("//")+1);
      if (verbose) System.out.println("input path: " + volPath);
      // The output directory lies inside the volume directory with -r (the directory itself when
      // -o is missing). Without -r it is outPath, and without either option no output is written.
      if (relative) {
        if (outPath == null) outIma = volPath+"/";
        else                 outIma = volPath+"/"+outPath+"/";
      } else if (outPath != null) {
        outIma = outPath+"/";
      }
      // The directory is only created when -o is given; with -r and no -o the volume directory
      // itself is used.
      if (outPath != null) xFile.mkdir(relative ? volPath+outPath : outPath);
      if (outIma != null)
        while (outIma.indexOf("//") >= 0)
          outIma = outIma.substring(0, outIma.indexOf("//")) + outIma.substring(outIma.indexOf("//")+1);
      if (verbose) System.out.println("output path: " + outIma);

      // Mode 1 holds the whole volume in one flat array; the else branch keeps one array per slice
      // throughout.
      if (mode1) {

        // read image volume
        if (verbose) System.out.println("mode 1, read volume "+volPath);
        // Returns [0] the voxels as some primitive array, [1] {mx, my, mz} and [2] {numbits,
        // numbands}; the data is converted to int below.
        Object[] ipnbx1 = xImageVolIO.readVolX(volPath);
        Object raw = ipnbx1[0];
        int mx=((int[])ipnbx1[1])[0], my=((int[])ipnbx1[1])[1], mz=((int[])ipnbx1[1])[2];
        int numbits=((int[])ipnbx1[2])[0], numbands=((int[])ipnbx1[2])[1];
        int[] original = null;
        // Conversion to int: bytes are masked to 0 to 255, shorts are sign-extended so that stored
        // values above 32767 become negative, and floats are truncated toward zero. Any other
        // array type leaves original all zero.
        if (raw instanceof int[]) {
          original = (int[]) raw;
        } else {
          original = new int[mx*my*mz];
          if (raw instanceof byte[]) {
            for (int k = 0; k<original.length; k++) original[k] = ((byte[])raw)[k] & 0xff;
          } else if (raw instanceof short[]) {
            for (int k = 0; k<original.length; k++) original[k] = (int)(((short[])raw)[k]);
          } else if (raw instanceof float[]) {
            for (int k = 0; k<original.length; k++) original[k] = (int)(((float[])raw)[k]);
          }
        }

        // cropping region
        if (startPos != null || endPos != null) {
          if (startPos == null) startPos = new int[] {0, 0, 0};
          if (endPos == null)   endPos   = new int[] {mx-1, my-1, mz-1};
          int mxc = endPos[0]-startPos[0]+1;
          int myc = endPos[1]-startPos[1]+1;
          int mzc = endPos[2]-startPos[2]+1;
          int[] originalc = new int[mxc*myc*mzc];
          int cnt = 0;
          // Looping slice, row, column in that order makes cnt follow the row-major layout of the
          // cropped volume.
          for (int k = startPos[2]; k<=endPos[2]; k++)
            for (int i2 = startPos[1]; i2<=endPos[1]; i2++)
              for (int j2 = startPos[0]; j2<=endPos[0]; j2++) originalc[cnt++] = original[j2+i2*mx+k*mx*my];
          original = originalc;
          mx = mxc;
          my = myc;
          mz = mzc;
        }
        if (verbose) {
          System.out.println("mxyz: (" + mx + ", " + my + ", " + mz + ")");
          System.out.println("dxyz: (" + voxelSize[0] + ", " + voxelSize[1] + ", " + voxelSize[2] + ")");
          System.out.println("numbits: " + numbits + ", numBands: " + numbands);
        }
        if (display) {
          if (numbands == 1) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, original, "original volume", true, 2);
          else               xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, original, "original volume", true);
        }

        // get mask and let's go
        if (verbose) System.out.println("prepare 3D mask");
        // Uses the same in-place binarisation to 255 or 0 as the 2D branch.
        if (useThres) {
          for (int k = 0; k<original.length; k++) {
            if (thres_low <= original[k] && original[k] <= thres_high) original[k] = 255;
            else                                                       original[k] = 0;
          }
        }
        if (verbose) {
          System.out.println("sigmaxyz: (" + sigma[0] + ", " + sigma[1] + ", " + sigma[2] + ")");
          System.out.println("kval: " + kValue + ", neighbrs: " + neighbours + ", deltaDst: " + deltaDst);
        }
        // Maps the 2D defaults 4 and 8 to 6 and 26; other values, such as 6, 18 or 26, pass
        // through unchanged.
        if (neighbours == 4) neighbours = 6;
        else if (neighbours == 8) neighbours = 26;
        boolean[] mask3D = new boolean[original.length];
        // Foreground needs a value above 127, which after thresholding means exactly the voxels
        // set to 255.
        for (int k = 0; k<original.length; k++)
          if (original[k] > 127) mask3D[k] = true;
        int counter = 0;
        for (int i2 = 0; i2<mask3D.length; i2++)
          if (mask3D[i2]) counter++;
        if (verbose) {
          System.out.println("# voxels: " + counter);
          System.out.println("label 3D mask [], process...");
        }
        // In this flat variant, voxel (x, y, z) sits at x + y*mx + z*mx*my in the returned labels.
        int[] label3D = discLabeln(mx, my, mz, voxelSize[0], voxelSize[1], voxelSize[2], mask3D, kValue, neighbours, deltaDst, sigma, verbose, maxNumProcs);

        if (forceSep) {
          if (verbose) System.out.println("separate labels");
          // A single flat array makes sepLabels take its one-3D-image path, whose neighbour
          // offsets include the slice step.
          label3D = sepLabels(mx, my, mz, neighbours, new int[][] {label3D})[0];
        }

        // highest label
        int maxLabel = 0;
        for (int k = 0; k<label3D.length; k++)
          maxLabel = (label3D[k] > maxLabel ? label3D[k] : maxLabel);
        if (printCog) {
          System.out.println("Centre of gravity of regions:");
          double[] myCx = new double[maxLabel+1];
          double[] myCy = new double[maxLabel+1];
          double[] myCz = new double[maxLabel+1];
          int[] mySize = new int[maxLabel+1];
          int[] myLabel = new int[maxLabel+1];
          // Coordinates are recovered from the flat index as x = k%mx, y = (k/mx)%my and z =
          // k/(mx*my); for example mx=10, my=5 and k=123 give x=3, y=2, z=2.
          for (int k = 0; k<label3D.length; k++) {
            mySize[label3D[k]]++;
            myLabel[label3D[k]] = label3D[k];
            myCx[label3D[k]] += (double)(k%mx);
            myCy[label3D[k]] += (double)((k/mx)%my);
            myCz[label3D[k]] += (double)(k/(mx*my));
          }
          for (int k = 0; k<maxLabel+1; k++) {
            myCx[k] /= (double)(mySize[k]);
            myCy[k] /= (double)(mySize[k]);
            myCz[k] /= (double)(mySize[k]);
            if (myLabel[k] > 0) {
              xFormat.printf("No.%4d: (%9.3f, %9.3f, %9.3f), size: %d\n", new xParam().put(k).put(myCx[k]).put(myCy[k]).put(myCz[k]).put(mySize[k]));
            }
          }
        }

        // minmax[1] is the highest label value, which is printed as the label count.
        int[] minmax = xMinMax.minmax(label3D);
        if (verbose) System.out.println("# labels: " + minmax[1]);
        if (colorLabels) {
          if (verbose) System.out.println("color labels");
          label3D = xRandomRGB.colorizeLabels(label3D, 0.1);
          // Background is given alpha bits so it differs from the zero that colorizeLabels
          // returned.
          for (int k = 0; k<label3D.length; k++)
            if (label3D[k] == 0) label3D[k] = 0xff000000;
        }
        if (display) {
          if (colorLabels)
            xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, label3D, "labeled volume", true);
          else
            xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, label3D, "labeled volume", true, 2);
        }
        // The volume is written with the preamble as name part; the fourth argument to writeVol is
        // true only when maxLabel exceeds 256.
        if (outIma != null) {
          if (verbose) System.out.println("write image volume to " +outIma);
          if (colorLabels)
            xImageVolIO.writeVolRGB(outIma, preamble, label3D, new int[] {mx, my, mz}, null);
          else
            xImageVolIO.writeVol(outIma, preamble, false, (maxLabel > 256 ? true : false), label3D, new int[] {mx, my, mz}, null);
        }

      } else {

        // read image volume
        if (verbose) System.out.println("mode 2, read volume "+volPath);
        // This per-slice reader returns [0] one primitive array per slice, with [1] and [2] laid
        // out as for readVolX.
        Object[] ipnbx2 = xImageVolIO.nreadVolX(volPath);
        Object raw = ipnbx2[0];
        int mx=((int[])ipnbx2[1])[0], my=((int[])ipnbx2[1])[1], mz=((int[])ipnbx2[1])[2];
        int numbits=((int[])ipnbx2[2])[0], numbands=((int[])ipnbx2[2])[1];
        int[][] original = null;
        // When the reader already delivers int slices, they are used directly.
        if (raw instanceof int[][]) {
          original = (int[][]) raw;
        } else {
          // Each slice is converted separately into an int array of mx*my entries, using the same
          // byte, short and float rules as in mode 1.
          original = new int[mz][mx*my];
          if (raw instanceof byte[][]) {
            for (int k2 = 0; k2<original.length; k2++)
              for (int k3 = 0; k3<original[k2].length; k3++)
                original[k2][k3] = ((byte[][])raw)[k2][k3] & 0xff;
          } else if (raw instanceof short[][]) {
            for (int k2 = 0; k2<original.length; k2++)
              for (int k3 = 0; k3<original[k2].length; k3++)
                original[k2][k3] = (int)(((short[][])raw)[k2][k3]);
          } else if (raw instanceof float[][]) {
            for (int k2 = 0; k2<original.length; k2++)
              for (int k3 = 0; k3<original[k2].length; k3++)
                original[k2][k3] = (int)(((float[][])raw)[k2][k3]);
          }
        }

        // cropping region
        if (startPos != null || endPos != null) {
          if (startPos == null) startPos = new int[] {0, 0, 0};
          if (endPos == null)   endPos   = new int[] {mx-1, my-1, mz-1};
          int mxc = endPos[0]-startPos[0]+1;
          int myc = endPos[1]-startPos[1]+1;
          int mzc = endPos[2]-startPos[2]+1;
          int[][] originalc = new int[mzc][mxc*myc];
          for (int k2 = startPos[2]; k2<=endPos[2]; k2++) {
            int cnt = 0;
            for (int i2 = startPos[1]; i2<=endPos[1]; i2++)
              for (int j2 = startPos[0]; j2<=endPos[0]; j2++) originalc[k2-startPos[2]][cnt++] = original[k2][j2+i2*mx];
          }
          original = originalc;
          mx = mxc;
          my = myc;
          mz = mzc;
        }
        if (verbose) {
          System.out.println("mxyz: (" + mx + ", " + my + ", " + mz + ")");
          System.out.println("dxyz: (" + voxelSize[0] + ", " + voxelSize[1] + ", " + voxelSize[2] + ")");
          System.out.println("numbits: " + numbits + ", numBands: " + numbands);
        }
        if (display) {
          if (numbands == 1) xDisplay.DispVol(mx, my, 1024, 1024, 2, original, "original volume", true, 2);
          else               xDisplay.DispRgbVol(mx, my, 1024, 1024, 2, original, "original volume", true);
        }

        // get mask and let's go
        if (verbose) System.out.println("prepare 3D mask");
        // Uses the same binarisation as the other branches, applied slice by slice.
        if (useThres) {
          for (int k2 = 0; k2 < original.length; k2++)
            for (int k3 = 0; k3 < original[k2].length; k3++) {
              if (thres_low <= original[k2][k3] && original[k2][k3] <= thres_high) original[k2][k3] = 255;
              else                                                                 original[k2][k3] = 0;
            }
        }
        if (verbose) {
          System.out.println("sigmaxyz: (" + sigma[0] + ", " + sigma[1] + ", " + sigma[2] + ")");
          System.out.println("kval: " + kValue + ", neighbrs: " + neighbours + ", deltaDst: " + deltaDst);
        }
        if (neighbours == 4) neighbours = 6;
        else if (neighbours == 8) neighbours = 26;
        // The mask keeps the slice layout of original, with one boolean array per slice.
        boolean[][] mask3D = new boolean[original.length][original[0].length];
        for (int k2 = 0; k2<original.length; k2++)
          for (int k3 = 0; k3<original[k2].length; k3++)
            if (original[k2][k3] > 127) mask3D[k2][k3] = true;
        // Uses a long counter because the voxel count of a sliced volume may exceed the int range.
        long counter = 0;
        for (int i2 = 0; i2<mask3D.length; i2++)
          for (int j2 = 0; j2 < mask3D[i2].length; j2++)
            if (mask3D[i2][j2]) counter++;
        if (verbose) {
          System.out.println("# voxels: " + counter);
          System.out.println("label 3D mask [][], process...");
        }
        // Mode 2 returns labels per slice: the label of (x, y) in slice z is label3D[z][x + y*mx].
        int[][] label3D = discLabeln(mx, my, mz, voxelSize[0], voxelSize[1], voxelSize[2], mask3D, kValue, neighbours, deltaDst, sigma, verbose, maxNumProcs);

        if (forceSep) {
          if (verbose) System.out.println("separate labels");
          // With several slices sepLabels takes its per-slice path, where neighbour offsets stay
          // inside a slice and the slice index moves separately.
          label3D = sepLabels(mx, my, mz, neighbours, label3D);
        }

        // highest label
        int maxLabel = 0;
        for (int k2 = 0; k2 < label3D.length; k2++)
          for (int k3 = 0; k3 < label3D[k2].length; k3++)
            maxLabel = ((label3D[k2][k3] > maxLabel) ? label3D[k2][k3] : maxLabel);
        if (printCog) {
          System.out.println("Centre of gravity of regions:");
          double[] myCx = new double[maxLabel+1];
          double[] myCy = new double[maxLabel+1];
          double[] myCz = new double[maxLabel+1];
          int[] mySize = new int[maxLabel+1];
          int[] myLabel = new int[maxLabel+1];
          // In this layout the slice index k2 is z directly, and the in-slice index k3 gives x =
          // k3%mx and y = k3/mx.
          for (int k2 = 0; k2<label3D.length; k2++)
            for (int k3 = 0; k3<label3D[k2].length; k3++) {
              mySize[label3D[k2][k3]]++;
              myLabel[label3D[k2][k3]] = label3D[k2][k3];
              myCx[label3D[k2][k3]] += (double)(k3%mx);
              myCy[label3D[k2][k3]] += (double)(k3/mx);
              myCz[label3D[k2][k3]] += (double)(k2);
            }
          for (int k2 = 0; k2<maxLabel+1; k2++) {
            myCx[k2] /= (double)(mySize[k2]);
            myCy[k2] /= (double)(mySize[k2]);
            myCz[k2] /= (double)(mySize[k2]);
            if (myLabel[k2] > 0) {
              xFormat.printf("No.%4d: (%9.3f, %9.3f, %9.3f), size: %d\n", new xParam().put(k2).put(myCx[k2]).put(myCy[k2]).put(myCz[k2]).put(mySize[k2]));
            }
          }
        }

        // minmax over all slices; its second entry is the highest label.
        int[] minmax = xMinMax.minmax(label3D);
        if (verbose) System.out.println("# labels: " + minmax[1]);
        if (colorLabels) {
          if (verbose) System.out.println("color labels");
          label3D = xRandomRGB.colorizeLabels(label3D, 0.1);
          for (int k2 = 0; k2<label3D.length; k2++)
            for (int k3 = 0; k3<label3D[k2].length; k3++)
              if (label3D[k2][k3] == 0) label3D[k2][k3] = 0xff000000;
        }
        if (display) {
          if (colorLabels)
            xDisplay.DispRgbVol(mx, my, 1024, 1024, 2, label3D, "labeled volume", true);
          else
            xDisplay.DispVol(mx, my, 1024, 1024, 2, label3D, "labeled volume", true, 2);
        }
        // Follows the same writing rules as mode 1, with the volume passed slice by slice.
        if (outIma != null) {
          if (verbose) System.out.println("write image volume to " +outIma);
          if (colorLabels)
            xImageVolIO.writeVolRGB(outIma, preamble, label3D, new int[] {mx, my, mz}, null);
          else
            xImageVolIO.writeVol(outIma, preamble, false, (maxLabel > 256 ? true : false), label3D, new int[] {mx, my, mz}, null);
        }
      }

    }

    if (verbose) System.out.println("Finished at " + Calendar.getInstance().getTime());
    // Elapsed wall-clock time since processing started, including reading, display and writing.
    tempTime = System.currentTimeMillis()-tempTime;
    if (verbose) System.out.println("total processing time: " + xTimer.calcDHMS(tempTime));

  }


  /**
   * Disconnects the labels of a 2D mask.
   *
   * @param mx mask width
   * @param my mask height
   * @param dx width resolution
   * @param dy height resolution
   * @param mask the mask
   * @param kValue default k-value
   * @param neighbours number of neighbour pixels (4 or 8)
   * @param deltaDst delta for distance resolution,
   * @param sigma sigma in dx, dy for Gaussian filtering of the distance map in order to reduce numerical errors
   * @param verbose verbose output?
   * @return disconnected labels
   */
  public static int[] discLabeln(int mx, int my, double dx, double dy, boolean[] mask, double kValue, int neighbours, double deltaDst, double[] sigma, boolean verbose) {
    // Serial form: runs the full version with a single process.
    return discLabeln(mx, my, dx, dy, mask, kValue, neighbours, deltaDst, sigma, verbose, 1);
  }

  /**
   * Disconnects the labels of a 2D mask.
   *
   * @param mx mask width
   * @param my mask height
   * @param dx width resolution
   * @param dy height resolution
   * @param mask the mask
   * @param kValue default k-value
   * @param neighbours number of neighbour pixels (4 or 8)
   * @param deltaDst delta for distance resolution,
   * @param sigma sigma in dx, dy for Gaussian filtering of the distance map in order to reduce numerical errors
   * @param verbose verbose output?
   * @param maxNumProcs maximal number of parallel processes
   * @return disconnected labels
   */
  public static int[] discLabeln(int mx, int my, double dx, double dy,
      boolean[] mask, double kValue, int neighbours, double deltaDst,
      double[] sigma, boolean verbose, int maxNumProcs) {

    // get distance map
    if (verbose) ps.println("generate distance map");
    // Computes the distance map of the mask as a single-slice volume with depth resolution 1.0.
    // Its unsmoothed values later decide which neighbour a pixel joins in iterAssign.
    double[] distance = xEucDistTransDxyz.calcDist(mx, my, 1, dx, dy, 1.0, mask, maxNumProcs);
    // Without sigma the smoothed map is the distance map itself, and no filtering or re-zeroing
    // happens.
    double[] smoothed = distance;
    if (sigma != null) {
      if (verbose) ps.println("Gaussian filtering");
      // Converts sigma from physical units to pixels and derives the kernel extent ceil(2*s+1);
      // for example sigma 1.0 at dx 0.5 gives sx 2.0 and sx3 5.
      double sx = sigma[0]/dx;
      double sy = sigma[1]/dy;
      int sx3 = (int) Math.ceil(2.0*sx+1.0);
      int sy3 = (int) Math.ceil(2.0*sy+1.0);
      smoothed = xGauss.gauss2D(distance, mx, my, sx, sy, sx3, sy3);
      // Filtering spreads distance into the background. Resetting those pixels to 0 keeps them out
      // of every labelling step, because each threshold is a distance level plus Double.MIN_VALUE
      // and so lies above 0.
      for (int n=0; n<mask.length; n++) if (!mask[n]) smoothed[n] = 0.0;
    }
    if (verbose) ps.println("get unique distances "+deltaDst);
    // Distinct distance levels spaced by deltaDst; the code below treats them as ascending, with
    // the maximum last.
    double[] unique = xUnique.getUnique(smoothed, deltaDst);
    // n walks down to the highest level not above kValue times the maximum. For example, levels
    // {0, 0.7, 1.4, 2.1, 2.8, 3.5} with kValue 0.8 give a limit of 2.8 and n = 4, leaving four
    // lower steps.
    int n = unique.length-1;
    while (unique[n] > kValue*unique[unique.length-1]) n--;
    if (verbose) ps.println("label distance map according to maximal distance "+(unique[n]+Double.MIN_VALUE));
    // Seed labels are connected regions of pixels whose smoothed distance reaches unique[n].
    // Adding Double.MIN_VALUE turns a zero level into a threshold just above 0, so background is
    // excluded. For any ordinary positive level the sum rounds back to the level itself, so pixels
    // exactly at the level are included.
    int[] result = labeln(mx, my, dx, dy, smoothed, unique[n]+Double.MIN_VALUE, neighbours);
    // Groups the seed pixels per label so the peak distance of each seed can be collected next.
    int[][] buffer = labelnBuf(result);
    // get buffer-maximum
    if (verbose) ps.println("determine maximal distance per label");
    // Holds, per pixel, the peak smoothed distance of the label it belongs to; pixels outside
    // every seed stay 0. iterAssign and elimLabs keep this array in step with result.
    double[] bufferMax = new double[smoothed.length];
    for (int b=0; b<buffer.length; b++) {
      double max = 0.0;
      for (int i=0; i<buffer[b].length; i++)
        if (smoothed[buffer[b][i]] > max) max = smoothed[buffer[b][i]];
      // Every pixel of a seed gets the same peak, so any of its pixels can later stand for the
      // whole label.
      for (int i=0; i<buffer[b].length; i++) bufferMax[buffer[b][i]] = max;
    }
    // label again for each delta, disconnect by distance*kValue and separate
    if (verbose) ps.println("step from "+(unique[n]+Double.MIN_VALUE)+"...");
    // Walks the remaining levels downwards. Each step admits the pixels between the new level and
    // the previous one and decides which label they join.
    for (int m=n-1; m>=0; m--) {
      double deltaK = unique[m]+Double.MIN_VALUE;
      if (verbose) ps.println("step "+m+" ("+deltaK+"): decrease distance and label again");
      // Components at the lowered level; each contains the earlier labels it touches plus the
      // newly admitted pixels.
      int[][] buffer2 = labelnBuf(labeln(mx, my, dx, dy, smoothed, deltaK, neighbours));
      if (verbose) ps.println("step "+m+" ("+deltaK+"): scan pixels for connections; assign labels");
      // Grows the labels in result into the new pixels and gives components without any label a
      // fresh one; result and bufferMax are changed in place.
      int iterations = iterAssign(mx, my, neighbours, distance, smoothed, result, buffer2, bufferMax);
      // Releases the component lists before elimLabs builds its own.
      for (int n2=0; n2<buffer2.length; n2++) buffer2[n2] = null;
      buffer2 = null;
      if (verbose) ps.println("step "+m+" ("+deltaK+"): eliminate labels where onditions not fulfilled");
      // Merges labels whose peak is small for the current level into a neighbour when they touch
      // at least two other labels. It must run after iterAssign so that new labels already carry
      // their bufferMax.
      elimLabs(mx, my, kValue, neighbours, deltaK, result, bufferMax);
      if (verbose) ps.println("step "+m+" ("+deltaK+"): for security, label again");
      // The returned array replaces result, so the next step grows and merges the labels it holds.
      // bufferMax is indexed by pixel, not by label, and needs no renumbering.
      result = xnLabeln.nlabeln(mx, my, result, 0, neighbours, maxNumProcs);
      if (verbose) ps.println("step "+m+" ("+deltaK+"): "+iterations+" pixels changed");
    }
    
    if (verbose) ps.println("finished disconnecting regions 2D, return");
    return result;
  }

  /**
   * Not used.
   */
  public static int[][] allLbl0 = null;

  /**
   * Disconnects the labels of a 3D mask.
   *
   * @param mx mask width
   * @param my mask height
   * @param mz mask depth
   * @param dx width resolution
   * @param dy height resolution
   * @param dz depth resolution
   * @param mask the mask
   * @param kValue default k-value
   * @param neighbours number of neighbour voxels (6, 18 or 26)
   * @param deltaDst delta for distance resolution,
   * @param sigma sigma in dx, dy, dz for Gaussian filtering of the distance map in order to reduce numerical errors
   * @param verbose verbose output?
   * @return disconnected labels
   */
  public static int[] discLabeln(int mx, int my, int mz, double dx, double dy, double dz, boolean[] mask, double kValue, int neighbours, double deltaDst, double[] sigma, boolean verbose) {
    // Serial form of the flat 3D version.
    return discLabeln(mx, my, mz, dx, dy, dz, mask, kValue, neighbours, deltaDst, sigma, verbose, 1);
  }

  /**
   * Disconnects the labels of a 3D mask.
   *
   * @param mx mask width
   * @param my mask height
   * @param mz mask depth
   * @param dx width resolution
   * @param dy height resolution
   * @param dz depth resolution
   * @param mask the mask
   * @param kValue default k-value
   * @param neighbours number of neighbour voxels (6, 18 or 26)
   * @param deltaDst delta for distance resolution,
   * @param sigma sigma in dx, dy, dz for Gaussian filtering of the distance map in order to reduce numerical errors
   * @param verbose verbose output?
   * @param maxNumProcs maximal number of parallel processes
   * @return disconnected labels
   */
  public static int[] discLabeln(int mx, int my, int mz, double dx, double dy, double dz, boolean[] mask, double kValue, int neighbours, double deltaDst, double[] sigma, boolean verbose, int maxNumProcs) {

    // get distance map
    if (verbose) ps.println("generate distance map");
    // Flat 3D distance map computed with the voxel sizes passed in, so anisotropic voxels are
    // measured in physical units.
    double[] distance = xEucDistTransDxyz.calcDist(mx, my, mz, dx, dy, dz, mask, maxNumProcs);
    double[] smoothed = distance;
    if (sigma != null) {
      if (verbose) ps.println("Gaussian filtering");
      // Computes the per-axis sigma in voxels, each with kernel extent ceil(2*s+1); for example
      // sigma 1.0 at dz 2.0 gives sz 0.5 and sz3 2.
      double sx = sigma[0]/dx;
      double sy = sigma[1]/dy;
      double sz = sigma[2]/dz;
      int sx3 = (int) Math.ceil(2.0*sx+1.0);
      int sy3 = (int) Math.ceil(2.0*sy+1.0);
      int sz3 = (int) Math.ceil(2.0*sz+1.0);
      smoothed = xGauss.gauss3D(distance, mx, my, mz, sx, sy, sz, sx3, sy3, sz3);
      // Re-zeroing outside the mask keeps blurred distance from forming labels in the background.
      for (int n=0; n<mask.length; n++) if (!mask[n]) smoothed[n] = 0.0;
    }
    if (verbose) ps.println("get unique distances "+deltaDst);
    // As in 2D, this list of levels drives both the starting level and the number of steps.
    double[] unique = xUnique.getUnique(smoothed, deltaDst);
    int n = unique.length-1;
    while (unique[n] > kValue*unique[unique.length-1]) n--;
    if (verbose) ps.println("label distance map according to maximal distance "+(unique[n]+Double.MIN_VALUE));
    // Seed labels in the flat volume; neighbour counts other than 6, 18 and 26 leave every voxel
    // at 0 in labeln.
    int[] result = labeln(mx, my, mz, dx, dy, dz, smoothed, unique[n]+Double.MIN_VALUE, neighbours);
    int[][] buffer = labelnBuf(result);
    // get buffer-maximum
    if (verbose) ps.println("determine maximal distance per label");
    // Records the peak smoothed distance per seed and copies it to every voxel of that seed.
    double[] bufferMax = new double[smoothed.length];
    for (int b=0; b<buffer.length; b++) {
      double max = 0.0;
      for (int i=0; i<buffer[b].length; i++)
        if (smoothed[buffer[b][i]] > max) max = smoothed[buffer[b][i]];
      for (int i=0; i<buffer[b].length; i++) bufferMax[buffer[b][i]] = max;
    }
    // label again for each delta, disconnect by distance*kValue and separate
    if (verbose) ps.println("step from "+(unique[n]+Double.MIN_VALUE)+"...");
    // Each pass lowers the level by one entry of unique until the lowest level has been processed.
    for (int m=n-1; m>=0; m--) {
      double deltaK = unique[m]+Double.MIN_VALUE;
      if (verbose) ps.println("step "+m+" ("+deltaK+"): decrease distance and label again");
      // Only the position lists of the lowered level are kept; the flat label array is used once
      // and dropped.
      int[][] buffer2 = labelnBuf(labeln(mx, my, mz, dx, dy, dz, smoothed, deltaK, neighbours));
      if (verbose) ps.println("step "+m+" ("+deltaK+"): scan voxels for connections; assign labels");
      // The returned count is the number of voxels that joined an existing label, reported below.
      int iterations = iterAssign(mx, my, mz, neighbours, distance, smoothed, result, buffer2, bufferMax);
      for (int n2=0; n2<buffer2.length; n2++) buffer2[n2] = null;
      buffer2 = null;
      if (verbose) ps.println("step "+m+" ("+deltaK+"): eliminate labels where onditions not fulfilled");
      // Voxels of merged labels take their neighbour's label but keep their own bufferMax entries.
      elimLabs(mx, my, mz, kValue, neighbours, deltaK, result, bufferMax);
      if (verbose) ps.println("step "+m+" ("+deltaK+"): for security, label again");
      // Relabels the flat volume with the same connectivity; the returned array replaces result
      // for the next step.
      result = xnLabeln.nlabeln(mx, my, mz, result, 0, neighbours, maxNumProcs);
      if (verbose) ps.println("step "+m+" ("+deltaK+"): "+iterations+" voxels changed");
    }
    
    if (verbose) ps.println("finished disconnecting regions 3D, return");
    return result;
  }
  
  /**
   * Mode 2: Disconnects the labels of a 3D mask stored slice by slice.
   *
   * @param mx mask width
   * @param my mask height
   * @param mz mask depth
   * @param dx width resolution
   * @param dy height resolution
   * @param dz depth resolution
   * @param mask the mask
   * @param kValue default k-value
   * @param neighbours number of neighbour voxels (6, 18 or 26)
   * @param deltaDst delta for distance resolution,
   * @param sigma sigma in dx, dy, dz for Gaussian filtering of the distance map in order to reduce numerical errors
   * @param verbose verbose output?
   * @return disconnected labels
   */
  public static int[][] discLabeln(int mx, int my, int mz, double dx, double dy, double dz,
                            boolean[][] mask, double kValue, int
                            neighbours, double deltaDst, double[] sigma,
                            boolean verbose) {
    // Serial form of the slice-by-slice version.
    return discLabeln(mx, my, mz, dx, dy, dz, mask, kValue, neighbours, deltaDst, sigma, verbose, 1);
  }
  
  /**
   * Mode 2: Disconnects the labels of a 3D mask stored slice by slice.
   *
   * @param mx mask width
   * @param my mask height
   * @param mz mask depth
   * @param dx width resolution
   * @param dy height resolution
   * @param dz depth resolution
   * @param mask the mask
   * @param kValue default k-value
   * @param neighbours number of neighbour voxels (6, 18 or 26)
   * @param deltaDst delta for distance resolution,
   * @param sigma sigma in dx, dy, dz for Gaussian filtering of the distance map in order to reduce numerical errors
   * @param verbose verbose output?
   * @param maxNumProcs maximal number of parallel processes
   * @return disconnected labels
   */
  public static int[][] discLabeln(int mx, int my, int mz, double dx, double dy, double dz,
                            boolean[][] mask, double kValue, int
                            neighbours, double deltaDst, double[] sigma,
                            boolean verbose, int maxNumProcs) {

    // get distance map
    if (verbose) ps.println("generate distance map");
    // Distance map stored per slice, matching the mask layout.
    double[][] distance = xnEucDistTransDxyz.calcDist(mx, my, mz, dx, dy, dz, mask, maxNumProcs);
    double[][] smoothed = distance;
    if (sigma != null) {
      if (verbose) ps.println("Gaussian filtering");
      double sx = sigma[0]/dx;
      double sy = sigma[1]/dy;
      double sz = sigma[2]/dz;
      int sx3 = (int) Math.ceil(2.0*sx+1.0);
      int sy3 = (int) Math.ceil(2.0*sy+1.0);
      int sz3 = (int) Math.ceil(2.0*sz+1.0);
      // The 3D Gaussian works directly on the per-slice arrays.
      smoothed = xGauss.gauss3D(distance, mx, my, mz, sx, sy, sz, sx3, sy3, sz3);
      // n is the slice and m the in-slice position; only voxels outside the mask are reset.
      for (int n=0; n<mask.length; n++)
        for (int m=0; m<mask[n].length; m++) if (!mask[n][m]) smoothed[n][m] = 0.0;
    }
    if (verbose) ps.println("get unique distances "+deltaDst);
    // Collects the distinct levels over all slices together.
    double[] unique = xUnique.getUnique(smoothed, deltaDst);
    int n = unique.length-1;
    while (unique[n] > kValue*unique[unique.length-1]) n--;
    if (verbose) ps.println("label distance map according to maximal distance "+(unique[n]+Double.MIN_VALUE));
    int[][] result = labeln(mx, my, mz, dx, dy, dz, smoothed, unique[n]+Double.MIN_VALUE, neighbours);
    // Seed positions come as {in-slice index, slice} pairs, so bufferMax is addressed as
    // [slice][index].
    int[][][] buffer = labelnBuf(result);
    // get buffer-maximum
    if (verbose) ps.println("determine maximal distance per label");
    // Every slice has mx*my entries, so the length of slice 0 fits all slices.
    double[][] bufferMax = new double[smoothed.length][smoothed[0].length];
    for (int b=0; b<buffer.length; b++) {
      double max = 0.0;
      for (int i=0; i<buffer[b].length; i++)
        if (smoothed[buffer[b][i][1]][buffer[b][i][0]] > max) max = smoothed[buffer[b][i][1]][buffer[b][i][0]];
      for (int i=0; i<buffer[b].length; i++) bufferMax[buffer[b][i][1]][buffer[b][i][0]] = max;
    }
    // label again for each delta, disconnect by distance*kValue and separate
    if (verbose) ps.println("step from "+(unique[n]+Double.MIN_VALUE)+"...");
    for (int m=n-1; m>=0; m--) {
      double deltaK = unique[m]+Double.MIN_VALUE;
      if (verbose) ps.println("step "+m+" ("+deltaK+"): decrease distance and label again");
      // The labels of the lowered level are only needed to build the position lists, so the slices
      // are released right after.
      int[][] result2 = labeln(mx, my, mz, dx, dy, dz, smoothed, deltaK, neighbours);
      int[][][] buffer2 = labelnBuf(result2);
      for (int n2=0; n2<result2.length; n2++) result2[n2] = null;
      result2 = null;
      if (verbose) ps.println("step "+m+" ("+deltaK+"): scan voxels for connections; assign labels");
      int iterations = iterAssign(mx, my, mz, neighbours, distance, smoothed, result, buffer2, bufferMax);
      // Clears every position pair and slice list so the memory can be reclaimed before elimLabs
      // allocates its own lists.
      for (int n2=0; n2<buffer2.length; n2++) {
        for (int m2=0; m2<buffer2[n2].length; m2++) buffer2[n2][m2] = null;
        buffer2[n2] = null;
      }
      buffer2 = null;
      if (verbose) ps.println("step "+m+" ("+deltaK+"): eliminate labels where onditions not fulfilled");
      // Works on the per-slice result and bufferMax in place.
      elimLabs(mx, my, mz, kValue, neighbours, deltaK, result, bufferMax);
      if (verbose) ps.println("step "+m+" ("+deltaK+"): for security, label again");
      // The output of nlabeln on the per-slice arrays replaces result for the next step.
      result = xnLabeln.nlabeln(mx, my, mz, result, 0, neighbours, maxNumProcs);
      if (verbose) ps.println("step "+m+" ("+deltaK+"): "+iterations+" voxels changed");
    }
    
    if (verbose) ps.println("finished disconnecting regions 3D, return");
    return result;
  }

  /**
   * Assigns the unlabeled pixels of the given buffers to the label of the strongest labeled neighbour.
   * This is repeated as long as any pixel got a label.
   * Afterwards, pixels still without label get a new label per buffer.
   * 
   * @param mx image width
   * @param my image height
   * @param neighbours number of relevant neighbour pixels (4 or 8)
   * @param distance distance values of the mask image
   * @param smoothed filtered distance values of the mask image
   * @param result original labels
   * @param buffer buffer of buffers of disconnected labels
   * @param bufferMax buffer of the maximal distance value per buffer
   * @return number of newly labeled pixels
   */
  private static int iterAssign(
    int mx, int my, int neighbours, double[] distance, double[] smoothed,
    int[] result, int[][] buffer, double[] bufferMax) {

    // labels2Restore is indexed by label value, so every label in result and every fresh one
    // handed out below must stay under this size. With diagonals it is ceil(mx/2)*ceil(my/2),
    // otherwise ceil(mx*my/2); a 101 by 101 image gives 2601 slots for 8 neighbours and 5101 for
    // 4.
    int size = (neighbours > 4
        ? (int)(Math.ceil((double)(mx)/2.0)*Math.ceil((double)(my)/2.0))
        : (int)(Math.ceil((double)(mx)*(double)(my)/2.0)));
    // Marks label values that a grown region uses and, after the sweeps, those handed out as new
    // labels.
    boolean[] labels2Restore = new boolean[size];
    // iterations starts at 1 only to enter the loop; total sums the assignments of all sweeps.
    int iterations = 1, total = 0;
    int n, m, k, count, max;
    int mx1 = mx-1, my1 = my-1;
    double maxD;

    // iterate through buffer points
    while (iterations > 0) {
      iterations = 0;
      // for each label, assign start labels
      for (n=0; n<buffer.length; n++) {
        for (m=0; m<buffer[n].length; m++) {
          // Seed pixels and pixels assigned in an earlier sweep are left as they are.
          if (result[buffer[n][m]] != 0) continue;
          // Row and column are derived from the flat index and used to keep neighbours from
          // wrapping across image edges.
          int x = buffer[n][m]%mx;
          int y = buffer[n][m]/mx;
          // Allocated fresh per pixel; it holds up to eight labelled neighbour indices, and only
          // the first count entries are valid.
          int[] neighrs = new int[8];
          count = 0;
          k = buffer[n][m] + 1;
          // Each test checks the image bound before reading result; for example x < mx1 stops the
          // right neighbour of a last-column pixel from being taken from the next row.
          if (x < mx1 && result[k] > 0) neighrs[count++] = k;
          k = buffer[n][m] - 1;
          if (x > 0 && result[k] > 0) neighrs[count++] = k;
          k = buffer[n][m] + mx;
          if (y < my1 && result[k] > 0) neighrs[count++] = k;
          k = buffer[n][m] - mx;
          if (y > 0 && result[k] > 0) neighrs[count++] = k;
          if (neighbours > 4) {
            k = buffer[n][m] + mx + 1;
            if (x < mx1 && y < my1 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] - mx + 1;
            if (x < mx1 && y > 0 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] + mx - 1;
            if (x > 0 && y < my1 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] - mx - 1;
            if (x > 0 && y > 0 && result[k] > 0) neighrs[count++] = k;
          }
          // No labelled neighbour yet; a later sweep may reach this pixel once the labelled front
          // has moved closer.
          if (count < 1) {
            continue;
          }
          iterations++;
          // assign label of strongest neighbour's label and maximal distance (mark changes)
          max = neighrs[0];
          maxD = distance[max];
          for (k=1; k<count; k++)
            if (distance[neighrs[k]] > maxD) {
              max = neighrs[k];
              maxD = distance[max];
            }
          // The pixel takes that neighbour's label and its bufferMax, so a grown region keeps the
          // peak of the seed it came from.
          result[buffer[n][m]] = result[max];
          bufferMax[buffer[n][m]] = bufferMax[max];
          // Marking the label keeps the new-label pass below from handing out the same value
          // again.
          labels2Restore[result[buffer[n][m]]] = true;
        }
      }
      // Counts pixels joined to an existing label across all sweeps.
      total += iterations;
    }

    // assign new labels
    k=1;
    while (labels2Restore[k]) k++;
    // Pixels still at 0 lie in components that contain no labelled pixel at all, because the
    // sweeps end only when no zero pixel has a labelled neighbour. Each such component gets one
    // new label k, where k starts at the lowest value not marked during growth.
    for (n=0; n<buffer.length; n++) {
      // Moves past a value used by the previous component; when that component had nothing left to
      // label, k was not marked and is reused.
      if (labels2Restore[k]) while (labels2Restore[k]) k++;
      maxD = 0;
      for (m=0; m<buffer[n].length; m++) {
        if (result[buffer[n][m]] == 0) {
          result[buffer[n][m]] = k;
          labels2Restore[k] = true;
          // The component's peak smoothed distance is computed once, at its first unlabelled
          // pixel, and stored for every pixel that gets the new label.
          if (maxD == 0)
            for (count=0; count<buffer[n].length; count++)
              if (maxD < smoothed[buffer[n][count]]) maxD = smoothed[buffer[n][count]];
          bufferMax[buffer[n][m]] = maxD;
        }
      }
    }

    // The count covers only pixels joined to an existing label, not those given new labels.
    return total;
  }

  /**
   * Assigns the unlabeled voxels of the given buffers to the label of the strongest labeled neighbour.
   * This is repeated as long as any voxel got a label.
   * Afterwards, voxels still without label get a new label per buffer.
   * 
   * @param mx image width
   * @param my image height
   * @param mz image depth
   * @param neighbours number of relevant neighbour voxels (6, 18 or 26)
   * @param distance distance values of the mask image
   * @param smoothed filtered distance values of the mask image
   * @param result original labels
   * @param buffer buffer of buffers of disconnected labels
   * @param bufferMax buffer of the maximal distance value per buffer
   * @return number of newly labeled voxels
   */
  private static int iterAssign(
    int mx, int my, int mz, int neighbours, double[] distance, double[] smoothed,
    int[] result, int[][] buffer, double[] bufferMax) {

    // Uses the same sizing rule in 3D: the product of halved extents with more than 6 neighbours,
    // half the voxel count otherwise. For example 100 by 100 by 50 with 26 neighbours gives
    // 50*50*25 = 62500 label slots.
    int size = (neighbours > 6
        ? (int)(Math.ceil((double)(mx)/2.0)*Math.ceil((double)(my)/2.0)*Math.ceil((double)(mz)/2.0))
        : (int)(Math.ceil((double)(mx)*(double)(my)*(double)(mz)/2.0)));
    boolean[] labels2Restore = new boolean[size];
    int iterations = 1, total = 0;
    int n, m, k, count, max, mx1 = mx-1, my1 = my-1, mz1 = mz-1;
    double maxD;

    // iterate through buffer points
    while (iterations > 0) {
      iterations = 0;
      // for each label, assign start labels
      for (n=0; n<buffer.length; n++) {
        for (m=0; m<buffer[n].length; m++) {
          if (result[buffer[n][m]] != 0) continue;
          // Coordinates are derived from the flat index for the bound checks of all 26 offsets.
          int x = buffer[n][m]%mx;
          int y = (buffer[n][m]/mx)%my;
          int z = buffer[n][m]/(mx*my);
          // Has room for the largest neighbourhood of 26 voxels; only the first count entries are
          // valid.
          int[] neighrs = new int[26];
          count = 0;
          // The six face neighbours are always examined; edge and corner neighbours follow for 18
          // and 26 connectivity.
          k = buffer[n][m] + 1;
          if (x < mx1 && result[k] > 0) neighrs[count++] = k;
          k = buffer[n][m] - 1;
          if (x > 0 && result[k] > 0) neighrs[count++] = k;
          k = buffer[n][m] + mx;
          if (y < my1 && result[k] > 0) neighrs[count++] = k;
          k = buffer[n][m] - mx;
          if (y > 0 && result[k] > 0) neighrs[count++] = k;
          k = buffer[n][m] + mx*my;
          if (z < mz1 && result[k] > 0) neighrs[count++] = k;
          k = buffer[n][m] - mx*my;
          if (z > 0 && result[k] > 0) neighrs[count++] = k;
          // The twelve edge neighbours, each guarded on the two axes it moves along.
          if (neighbours > 6) {
            k = buffer[n][m] + 1 + mx;
            if (x < mx1 && y < my1 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] + 1 - mx;
            if (x < mx1 && y > 0 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] - 1 + mx;
            if (x > 0 && y < my1 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] - 1 - mx;
            if (x > 0 && y > 0 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] + mx + mx*my;
            if (y < my1 && z < mz1 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] + mx - mx*my;
            if (y < my1 && z > 0 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] - mx + mx*my;
            if (y > 0 && z < mz1 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] - mx - mx*my;
            if (y > 0 && z > 0 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] + 1 + mx*my;
            if (x < mx1 && z < mz1 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] + 1 - mx*my;
            if (x < mx1 && z > 0 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] - 1 + mx*my;
            if (x > 0 && z < mz1 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] - 1 - mx*my;
            if (x > 0 && z > 0 && result[k] > 0) neighrs[count++] = k;
          }
          // The eight corner neighbours, guarded on all three axes.
          if (neighbours > 18) {
            k = buffer[n][m] + 1 + mx + mx*my;
            if (x < mx1 && y < my1 && z < mz1 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] + 1 - mx + mx*my;
            if (x < mx1 && y > 0 && z < mz1 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] - 1 + mx + mx*my;
            if (x > 0 && y < my1 && z < mz1 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] - 1 - mx + mx*my;
            if (x > 0 && y > 0 && z < mz1 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] + 1 + mx - mx*my;
            if (x < mx1 && y < my1 && z > 0 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] + 1 - mx - mx*my;
            if (x < mx1 && y > 0 && z > 0 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] - 1 + mx - mx*my;
            if (x > 0 && y < my1 && z > 0 && result[k] > 0) neighrs[count++] = k;
            k = buffer[n][m] - 1 - mx - mx*my;
            if (x > 0 && y > 0 && z > 0 && result[k] > 0) neighrs[count++] = k;
          }
          // A voxel without labelled neighbours waits for a later sweep.
          if (count < 1) {
            continue;
          }
          iterations++;
          // assign label of strongest neighbour's label and maximal distance (mark changes)
          max = neighrs[0];
          maxD = distance[max];
          // Ties on distance keep the earliest neighbour found: faces before edges before corners.
          for (k=1; k<count; k++)
            if (distance[neighrs[k]] > maxD) {
              max = neighrs[k];
              maxD = distance[max];
            }
          // Label and peak travel together, and marking the label keeps new labels from reusing
          // it.
          result[buffer[n][m]] = result[max];
          bufferMax[buffer[n][m]] = bufferMax[max];
          labels2Restore[result[buffer[n][m]]] = true;
        }
      }
      total += iterations;
    }

    // assign new labels
    k=1;
    while (labels2Restore[k]) k++;
    // As in 2D, each untouched component gets one fresh label, starting from the lowest unmarked
    // value.
    for (n=0; n<buffer.length; n++) {
      if (labels2Restore[k]) while (labels2Restore[k]) k++;
      maxD = 0;
      for (m=0; m<buffer[n].length; m++) {
        if (result[buffer[n][m]] == 0) {
          result[buffer[n][m]] = k;
          labels2Restore[k] = true;
          // The component's peak is computed once and reused for its remaining voxels.
          if (maxD == 0)
            for (count=0; count<buffer[n].length; count++)
              if (maxD < smoothed[buffer[n][count]]) maxD = smoothed[buffer[n][count]];
          bufferMax[buffer[n][m]] = maxD;
        }
      }
    }

    return total;
  }

  /**
   * Assigns the unlabeled voxels of the given buffers to the label of the strongest labeled neighbour.
   * This is repeated as long as any voxel got a label.
   * Afterwards, voxels still without label get a new label per buffer.
   * 
   * @param mx image width
   * @param my image height
   * @param mz image depth
   * @param neighbours number of relevant neighbour voxels (6, 18 or 26)
   * @param distance distance values of the mask image
   * @param smoothed filtered distance values of the mask image
   * @param result original labels
   * @param buffer buffer of buffers of disconnected labels, points as {index in slice, slice}
   * @param bufferMax buffer of the maximal distance value per buffer
   * @return number of newly labeled voxels
   */
  private static int iterAssign(
    int mx, int my, int mz, int neighbours, double[][] distance, double[][] smoothed,
    int[][] result, int[][][] buffer, double[][] bufferMax) {

    // Uses the sizing of the flat version, computed in long and capped at Integer.MAX_VALUE-8 so
    // the value fits an array length.
    long size = (neighbours > 6
        ? (long)(Math.ceil((double)(mx)/2.0)*Math.ceil((double)(my)/2.0)*Math.ceil((double)(mz)/2.0))
        : (long)(Math.ceil((double)(mx)*(double)(my)*(double)(mz))/2.0));
    if (size > Integer.MAX_VALUE-8) size = Integer.MAX_VALUE-8;
    boolean[] labels2Restore = new boolean[(int)size];
    int iterations = 1, total = 0;
    int n, m, k, count, mx1 = mx-1, my1 = my-1, mz1 = mz-1;
    double maxD;
    // k_p is a scratch {index, slice} pair reused for each neighbour test; traceMax holds the pair
    // of the strongest neighbour found so far.
    int[] k_p = new int[2];
    int[] traceMax = new int[2];

    // iterate through buffer points
    while (iterations > 0) {
      iterations = 0;
      // for each label, assign start labels
      for (n=0; n<buffer.length; n++) {
        for (m=0; m<buffer[n].length; m++) {
          // Positions are {index in slice, slice}, so result and the other maps are addressed as
          // [slice][index].
          if (result[buffer[n][m][1]][buffer[n][m][0]] != 0) continue;
          int x = buffer[n][m][0]%mx;
          int y = buffer[n][m][0]/mx;
          int z = buffer[n][m][1];
          // Holds one {index, slice} pair for each of up to 26 neighbours, allocated fresh per
          // voxel.
          int[][] neighrs = new int[26][2];
          count = 0;
          // In-slice neighbours change only the index; the slice stays that of the current voxel.
          k = buffer[n][m][0] + 1;
          k_p[0] = k;
          k_p[1] = buffer[n][m][1];
          if (x < mx1 && result[k_p[1]][k_p[0]] > 0) {
            neighrs[count][0] = k_p[0];
            neighrs[count++][1] = k_p[1];
          }
          k = buffer[n][m][0] - 1;
          k_p[0] = k;
          k_p[1] = buffer[n][m][1];
          if (x > 0 && result[k_p[1]][k_p[0]] > 0) {
            neighrs[count][0] = k_p[0];
            neighrs[count++][1] = k_p[1];
          }
          k = buffer[n][m][0] + mx;
          k_p[0] = k;
          k_p[1] = buffer[n][m][1];
          if (y < my1 && result[k_p[1]][k_p[0]] > 0) {
            neighrs[count][0] = k_p[0];
            neighrs[count++][1] = k_p[1];
          }
          k = buffer[n][m][0] - mx;
          k_p[0] = k;
          k_p[1] = buffer[n][m][1];
          if (y > 0 && result[k_p[1]][k_p[0]] > 0) {
            neighrs[count][0] = k_p[0];
            neighrs[count++][1] = k_p[1];
          }
          // Neighbours in the next and previous slice keep the index and change only the slice.
          k = buffer[n][m][0];
          k_p[0] = k;
          k_p[1] = buffer[n][m][1]+1;
          if (z < mz1 && result[k_p[1]][k_p[0]] > 0) {
            neighrs[count][0] = k_p[0];
            neighrs[count++][1] = k_p[1];
          }
          k = buffer[n][m][0];
          k_p[0] = k;
          k_p[1] = buffer[n][m][1]-1;
          if (z > 0 && result[k_p[1]][k_p[0]] > 0) {
            neighrs[count][0] = k_p[0];
            neighrs[count++][1] = k_p[1];
          }
          // Edge neighbours combine an in-slice step with a slice change, or two in-slice steps.
          if (neighbours > 6) {
            k = buffer[n][m][0] + 1 + mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1];
            if (x < mx1 && y < my1 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] + 1 - mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1];
            if (x < mx1 && y > 0 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] - 1 + mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1];
            if (x > 0 && y < my1 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] - 1 - mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1];
            if (x > 0 && y > 0 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] + mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]+1;
            if (y < my1 && z < mz1 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] + mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]-1;
            if (y < my1 && z > 0 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] - mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]+1;
            if (y > 0 && z < mz1 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] - mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]-1;
            if (y > 0 && z > 0 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] + 1;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]+1;
            if (x < mx1 && z < mz1 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] + 1;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]-1;
            if (x < mx1 && z > 0 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] - 1;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]+1;
            if (x > 0 && z < mz1 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] - 1;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]-1;
            if (x > 0 && z > 0 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
          }
          // Corner neighbours change the slice and step diagonally within it.
          if (neighbours > 18) {
            k = buffer[n][m][0] + 1 + mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]+1;
            if (x < mx1 && y < my1 && z < mz1 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] + 1 - mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]+1;
            if (x < mx1 && y > 0 && z < mz1 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] - 1 + mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]+1;
            if (x > 0 && y < my1 && z < mz1 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] - 1 - mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]+1;
            if (x > 0 && y > 0 && z < mz1 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] + 1 + mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]-1;
            if (x < mx1 && y < my1 && z > 0 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] + 1 - mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]-1;
            if (x < mx1 && y > 0 && z > 0 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] - 1 + mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]-1;
            if (x > 0 && y < my1 && z > 0 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
            k = buffer[n][m][0] - 1 - mx;
            k_p[0] = k;
            k_p[1] = buffer[n][m][1]-1;
            if (x > 0 && y > 0 && z > 0 && result[k_p[1]][k_p[0]] > 0) {
              neighrs[count][0] = k_p[0];
              neighrs[count++][1] = k_p[1];
            }
          }
          // No labelled neighbour yet; a later sweep may reach this voxel.
          if (count < 1) {
            continue;
          }
          iterations++;
          // assign label of strongest neighbour's label and maximal distance (mark changes)
          traceMax[0] = neighrs[0][0];
          traceMax[1] = neighrs[0][1];
          // Finds the strongest neighbour by unsmoothed distance, with the first one found winning
          // ties.
          maxD = distance[traceMax[1]][traceMax[0]];
          for (k=1; k<count; k++)
            if (distance[neighrs[k][1]][neighrs[k][0]] > maxD) {
              traceMax[0] = neighrs[k][0];
              traceMax[1] = neighrs[k][1];
              maxD = distance[traceMax[1]][traceMax[0]];
            }
          // Label and peak are copied from the chosen pair, and the label is then marked as used.
          result[buffer[n][m][1]][buffer[n][m][0]] = result[traceMax[1]][traceMax[0]];
          bufferMax[buffer[n][m][1]][buffer[n][m][0]] = bufferMax[traceMax[1]][traceMax[0]];
          labels2Restore[result[buffer[n][m][1]][buffer[n][m][0]]] = true;
        }
      }
      total += iterations;
    }

    // assign new labels
    k=1;
    while (labels2Restore[k]) k++;
    // Components without any labelled voxel each get one new label, chosen as in the flat
    // versions.
    for (n=0; n<buffer.length; n++) {
      if (labels2Restore[k]) while (labels2Restore[k]) k++;
      maxD = 0;
      for (m=0; m<buffer[n].length; m++) {
        if (result[buffer[n][m][1]][buffer[n][m][0]] == 0) {
          result[buffer[n][m][1]][buffer[n][m][0]] = k;
          labels2Restore[k] = true;
          // The component's peak is computed once over all its positions.
          if (maxD == 0)
            for (count=0; count<buffer[n].length; count++)
              if (maxD < smoothed[buffer[n][count][1]][buffer[n][count][0]]) maxD = smoothed[buffer[n][count][1]][buffer[n][count][0]];
          bufferMax[buffer[n][m][1]][buffer[n][m][0]] = maxD;
        }
      }
    }

    return total;
  }

  /**
   * For each label in 2D space whose kValue*bufferMaximum is lower than stepDist and which touches
   * more than one other label, all its pixels are set to the label of one of these neighbours.
   * This routine might change the label values!
   * 
   * @param mx image width
   * @param my image height
   * @param kValue default k-value
   * @param neighbours number of relevant neighbour pixels (4 or 8)
   * @param stepDist distance value of the current step
   * @param result original labels
   * @param bufferMax buffer of the maximal distance value per buffer
   */
  private static void elimLabs(int mx, int my, double kValue, int neighbours, 
      double stepDist, int[] result, double[] bufferMax) {

    int n, m, i;
    int x, y, cnt;
    int max;
    double maxD;
    int mx1 = mx-1, my1 = my-1;
    // Builds position lists of the labels as they stand after iterAssign. Merges below change
    // result but not these lists, so each label is visited with its original pixels.
    int[][] buffer = labelnBuf(result);

    for (int o=0; o<buffer.length; o++) {
      // Only labels whose peak is small for the current level, kValue*peak < stepDist, are
      // candidates. At stepDist 2.1 with kValue 0.8, a label with peak 2.4 gives 1.92 and
      // qualifies, while one with peak 3.5 gives 2.8 and stays. The peak is read at the label's
      // first pixel.
      if (!(kValue*bufferMax[buffer[o][0]] < stepDist)) continue;
      cnt = 0;
      // Holds one representative pixel for each distinct neighbouring label found; cnt counts
      // them.
      int[] neighrs = new int[buffer[o].length+1];
      // Scans every pixel of the label for neighbours that are foreground and carry a different
      // label.
      for (n=0; n<buffer[o].length; n++) {
        x = buffer[o][n] % mx;
        y = buffer[o][n] / mx;
        int[] neighrs2 = new int[8];
        int neighb = 0;
        i = buffer[o][n] + 1;
        if (x < mx1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        i = buffer[o][n] - 1;
        if (x > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        i = buffer[o][n] + mx;
        if (y < my1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        i = buffer[o][n] - mx;
        if (y > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        if (neighbours > 4) {
          i = buffer[o][n] + mx + 1;
          if (x < mx1 && y < my1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] - mx + 1;
          if (x < mx1 && y > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] + mx - 1;
          if (x > 0 && y < my1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] - mx - 1;
          if (x > 0 && y > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        }
        // A candidate is appended only while newResult is false. newResult starts false once per
        // pixel, not once per candidate, and turns true at the first candidate whose label is
        // already listed.
        boolean newResult = false;
        for (i=0; i<neighb; i++) {
          for (m=0; !newResult && m<cnt; m++) {
            if (result[neighrs2[i]] == result[neighrs[m]]) newResult = true;
          }
          if (!newResult) neighrs[cnt++] = neighrs2[i];
        }
      }
      // A label touching no other label, or only one, is kept unchanged; merging happens only when
      // two or more are touched.
      if (cnt <= 1) continue;
      // Target choice starts from the first neighbour; a later one replaces it when the absolute
      // difference between its peak and stepDist is below the current pick's peak. For example, at
      // stepDist 2.1 with peaks 3.5 then 2.4, |2.4-2.1| = 0.3 < 3.5, so the 2.4 label is chosen.
      max = neighrs[0];
      maxD = bufferMax[max];
      for (i = 1; i<cnt; i++)
        if (Math.abs(bufferMax[neighrs[i]]-stepDist) < maxD) {
          max = neighrs[i];
          maxD = bufferMax[max];
        }
      // Every pixel of the label takes the chosen label, while bufferMax of these pixels stays as
      // it was. Since result changes in place, labels visited later see this merge.
      for (n=0; n<buffer[o].length; n++) result[buffer[o][n]] = result[max];
    }

    // Drops the lists once all labels are handled.
    for (n=0; n<buffer.length; n++) buffer[n] = null;
    buffer = null;

  }

  /**
   * For each label in 3D space whose kValue*bufferMaximum is lower than stepDist and which touches
   * more than one other label, all its voxels are set to the label of one of these neighbours.
   * This routine might change the label values!
   * 
   * @param mx image width
   * @param my image height
   * @param mz image depth
   * @param kValue default k-value
   * @param neighbours number of relevant neighbour voxels (6, 18 or 26)
   * @param stepDist distance value of the current step
   * @param result original labels
   * @param bufferMax buffer of the maximal distance value per buffer
   */
  private static void elimLabs(int mx, int my, int mz, double kValue, int neighbours, 
      double stepDist, int[] result, double[] bufferMax) {

    int n, m, i;
    int x, y, z, cnt;
    int max;
    double maxD;
    int mx1 = mx-1, my1 = my-1, mz1 = mz-1;
    // Lists are built from result at entry, as in 2D, and stay fixed while result changes.
    int[][] buffer = labelnBuf(result);

    for (int o=0; o<buffer.length; o++) {
      // The candidate test uses the peak stored at the first voxel of the label.
      if (!(kValue*bufferMax[buffer[o][0]] < stepDist)) continue;
      cnt = 0;
      int[] neighrs = new int[buffer[o].length+1];
      for (n=0; n<buffer[o].length; n++) {
        // Coordinates are derived from the flat index for the bound checks.
        x = buffer[o][n] % mx;
        y = (buffer[o][n] / mx)%my;
        z = buffer[o][n] / (mx*my);
        // Holds up to 26 differing neighbours of one voxel.
        int[] neighrs2 = new int[26];
        int neighb = 0;
        i = buffer[o][n] + 1;
        if (x < mx1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        i = buffer[o][n] - 1;
        if (x > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        i = buffer[o][n] + mx;
        if (y < my1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        i = buffer[o][n] - mx;
        if (y > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        i = buffer[o][n] + mx*my;
        if (z < mz1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        i = buffer[o][n] - mx*my;
        if (z > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        // Edge neighbours are only checked for 18 or 26 connectivity.
        if (neighbours > 6) {
          i = buffer[o][n] + mx + 1;
          if (x < mx1 && y < my1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] - mx + 1;
          if (x < mx1 && y > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] + mx - 1;
          if (x > 0 && y < my1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] - mx - 1;
          if (x > 0 && y > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] + mx + mx*my;
          if (y < my1 && z < mz1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] + mx - mx*my;
          if (y < my1 && z > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] - mx + mx*my;
          if (y > 0 && z < mz1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] - mx - mx*my;
          if (y > 0 && z > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] + 1 + mx*my;
          if (x < mx1 && z < mz1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] + 1 - mx*my;
          if (x < mx1 && z > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] - 1 + mx*my;
          if (x > 0 && z < mz1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] - 1 - mx*my;
          if (x > 0 && z > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        }
        // Corner neighbours are only checked for 26 connectivity.
        if (neighbours > 18) {
          i = buffer[o][n] + 1 + mx + mx*my;
          if (x < mx1 && y < my1 && z < mz1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] + 1 - mx + mx*my;
          if (x < mx1 && y > 0 && z < mz1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] - 1 + mx + mx*my;
          if (x > 0 && y < my1 && z < mz1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] - 1 - mx + mx*my;
          if (x > 0 && y > 0 && z < mz1 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] + 1 + mx - mx*my;
          if (x < mx1 && y < my1 && z > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] + 1 - mx - mx*my;
          if (x < mx1 && y > 0 && z > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] - 1 + mx - mx*my;
          if (x > 0 && y < my1 && z > 0 && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
          i = buffer[o][n] - 1 - mx - mx*my;
          if (x > 0 && y > 0 && z > 0  && result[i] > 0 && result[i] != result[buffer[o][n]]) neighrs2[neighb++] = i;
        }
        // Uses the same de-duplication as in 2D, with newResult reset once per voxel.
        boolean newResult = false;
        for (i=0; i<neighb; i++) {
          for (m=0; !newResult && m<cnt; m++) {
            if (result[neighrs2[i]] == result[neighrs[m]]) newResult = true;
          }
          if (!newResult) neighrs[cnt++] = neighrs2[i];
        }
      }
      // Labels touching fewer than two others are kept.
      if (cnt <= 1) continue;
      max = neighrs[0];
      maxD = bufferMax[max];
      // Uses the same target rule as in 2D, comparing the distance of each peak from stepDist with
      // the current pick's peak.
      for (i = 1; i<cnt; i++)
        if (Math.abs(bufferMax[neighrs[i]]-stepDist) < maxD) {
          max = neighrs[i];
          maxD = bufferMax[max];
        }
      // The merge is written in place and seen by labels visited later.
      for (n=0; n<buffer[o].length; n++) result[buffer[o][n]] = result[max];
    }

    for (n=0; n<buffer.length; n++) buffer[n] = null;
    buffer = null;

  }

  /**
   * For each label in 3D space (stored slice by slice) whose kValue*bufferMaximum is lower than stepDist
   * and which touches more than one other label, all its voxels are set to the label of one of these neighbours.
   * This routine might change the label values!
   * 
   * @param mx image width
   * @param my image height
   * @param mz image depth
   * @param kValue default k-value
   * @param neighbours number of relevant neighbour voxels (6, 18 or 26)
   * @param stepDist distance value of the current step
   * @param result original labels
   * @param bufferMax buffer of the maximal distance value per buffer
   */
  private static void elimLabs(int mx, int my, int mz, double kValue, int neighbours, 
      double stepDist, int[][] result, double[][] bufferMax) {

    int n, m, i, o, k;
    int x, y, z, cnt;
    int max;
    double maxD;
    int mx1 = mx-1, my1 = my-1, mz1 = mz-1;
    // Position lists in {index, slice} form, fixed at entry.
    int[][][] buffer = labelnBuf(result);

    for (o=0; o<buffer.length; o++) {
      // The candidate test reads the peak at the first position of the label.
      if (!(kValue*bufferMax[buffer[o][0][1]][buffer[o][0][0]] < stepDist)) continue;
      cnt = 0;
      int[][] neighrs = new int[buffer[o].length+1][2];
      for (n=0; n<buffer[o].length; n++) {
        // x and y come from the in-slice index, and z is the slice entry.
        x = buffer[o][n][0] % mx;
        y = buffer[o][n][0] / mx;
        z = buffer[o][n][1];
        int[][] neighrs2 = new int[26][2];
        int neighb = 0;
        // i is the neighbour's in-slice index and k its slice; both are stored together in
        // neighrs2.
        i = buffer[o][n][0] + 1;
        k = buffer[o][n][1];
        if (x < mx1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
          neighrs2[neighb][0] = i;
          neighrs2[neighb++][1] = k;
        }
        i = buffer[o][n][0] - 1;
        k = buffer[o][n][1];
        if (x > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
          neighrs2[neighb][0] = i;
          neighrs2[neighb++][1] = k;
        }
        i = buffer[o][n][0] + mx;
        k = buffer[o][n][1];
        if (y < my1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
          neighrs2[neighb][0] = i;
          neighrs2[neighb++][1] = k;
        }
        i = buffer[o][n][0] - mx;
        k = buffer[o][n][1];
        if (y > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
          neighrs2[neighb][0] = i;
          neighrs2[neighb++][1] = k;
        }
        // Slice neighbours keep the index and move k.
        i = buffer[o][n][0];
        k = buffer[o][n][1]+1;
        if (z < mz1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
          neighrs2[neighb][0] = i;
          neighrs2[neighb++][1] = k;
        }
        i = buffer[o][n][0];
        k = buffer[o][n][1]-1;
        if (z > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
          neighrs2[neighb][0] = i;
          neighrs2[neighb++][1] = k;
        }
        if (neighbours > 6) {
          i = buffer[o][n][0] + 1 + mx;
          k = buffer[o][n][1];
          if (x < mx1 && y < my1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] + 1 - mx;
          k = buffer[o][n][1];
          if (x < mx1 && y > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] - 1 + mx;
          k = buffer[o][n][1];
          if (x > 0 && y < my1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] - 1 - mx;
          k = buffer[o][n][1];
          if (x > 0 && y > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] + mx;
          k = buffer[o][n][1]+1;
          if (y < my1 && z < mz1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] + mx;
          k = buffer[o][n][1]-1;
          if (y < my1 && z > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] - mx;
          k = buffer[o][n][1]+1;
          if (y > 0 && z < mz1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] - mx;
          k = buffer[o][n][1]-1;
          if (y > 0 && z > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] + 1;
          k = buffer[o][n][1]+1;
          if (x < mx1 && z < mz1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] + 1;
          k = buffer[o][n][1]-1;
          if (x < mx1 && z > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] - 1;
          k = buffer[o][n][1]+1;
          if (x > 0 && z < mz1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] - 1;
          k = buffer[o][n][1]-1;
          if (x > 0 && z > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
        }
        if (neighbours > 18) {
          i = buffer[o][n][0] + 1 + mx;
          k = buffer[o][n][1]+1;
          if (x < mx1 && y < my1 && z < mz1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] + 1 - mx;
          k = buffer[o][n][1]+1;
          if (x < mx1 && y > 0 && z < mz1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] - 1 + mx;
          k = buffer[o][n][1]+1;
          if (x > 0 && y < my1 && z < mz1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] - 1 - mx;
          k = buffer[o][n][1]+1;
          if (x > 0 && y > 0 && z < mz1 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] + 1 + mx;
          k = buffer[o][n][1]-1;
          if (x < mx1 && y < my1 && z > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] + 1 - mx;
          k = buffer[o][n][1]-1;
          if (x < mx1 && y > 0 && z > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] - 1 + mx;
          k = buffer[o][n][1]-1;
          if (x > 0 && y < my1 && z > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
          i = buffer[o][n][0] - 1 - mx;
          k = buffer[o][n][1]-1;
          if (x > 0 && y > 0 && z > 0 && result[k][i] > 0 && result[k][i] != result[buffer[o][n][1]][buffer[o][n][0]]) {
            neighrs2[neighb][0] = i;
            neighrs2[neighb++][1] = k;
          }
        }
        // De-duplicates by comparing labels at the stored pairs, with newResult reset once per
        // voxel.
        boolean newResult = false;
        for (i=0; i<neighb; i++) {
          for (m=0; !newResult && m<cnt; m++) {
            if (result[neighrs2[i][1]][neighrs2[i][0]] == result[neighrs[m][1]][neighrs[m][0]]) newResult = true;
          }
          if (!newResult) {
            neighrs[cnt][0] = neighrs2[i][0];
            neighrs[cnt++][1] = neighrs2[i][1];
          }
        }
      }
      if (cnt <= 1) continue;
      // max holds the chosen neighbour's index and k its slice; together they address its label.
      max = neighrs[0][0];
      k = neighrs[0][1];
      maxD = bufferMax[k][max];
      for (i = 1; i<cnt; i++)
        if (Math.abs(bufferMax[neighrs[i][1]][neighrs[i][0]]-stepDist) < maxD) {
          max = neighrs[i][0];
          k = neighrs[i][1];
          maxD = bufferMax[k][max];
        }
      // Every voxel of the label takes the label at the chosen pair.
      for (n=0; n<buffer[o].length; n++) result[buffer[o][n][1]][buffer[o][n][0]] = result[k][max];
    }

    for (n=0; n<buffer.length; n++) {
      for (m=0; m<buffer[n].length; m++) buffer[n][m] = null;
      buffer[n] = null;
    }
    buffer = null;

  }

  /**
   * Labels a 2D image with respect to a threshold and neighbourhood {4, 8}-connectivity.
   * The calculation is performed by the two-pass algorithm.
   * 
   * @param mx image width
   * @param my image height
   * @param dx width resolution
   * @param dy height resolution
   * @param mask image mask containing the distances per pixel
   * @param thres threshold
   * @param neighbours connectivity {4, 8}
   * @return image with labels
   */
  public static int[] labeln(int mx, int my, double dx, double dy, double[] mask, double thres, int neighbours) {

    // Two-pass labelling: the first pass gives each foreground pixel a provisional label from its
    // already visited neighbours and records merges in parent. The resolve passes then map every
    // provisional label to a consecutive final one.
    int[] result = new int[mx*my];
    int i, j;
    // parent[l] links provisional label l toward a smaller label it was merged with; slot 0 stays
    // 0 and stands for background. The array starts with max(mx, 2) slots and doubles when full.
    int parent[] = new int[(mx > 2 ? mx : 2)];
    double dist[] = new double[(mx > 2 ? mx : 2)];
    // Next unused provisional label; label 0 is reserved for background.
    int parent_new = 1;
    if (neighbours == 4) {

      i = 0;
      // uej and lej are the flat indices of the pixel above and the pixel to the left, advanced
      // together with i.
      int uej=-mx, lej=-1;
      for (int j2 = 0; j2<my; j2++) {
        for (int k2 = 0; k2<mx; k2++) {
          // Written explicitly so background pixels read later as neighbours give label 0.
          result[i]=0;
          // Foreground is any pixel whose distance value reaches the threshold.
          if (mask[i] >= thres) {
            int k = 0;
            int p[] = new int[2];
            // Only already visited neighbours can carry labels, and the row and column guards keep
            // indices from going negative or wrapping. A background neighbour has label 0 and
            // parent[0] is 0, so it is skipped.
            if (j2 > 0 && parent[result[uej]] != 0) p[k++] = parent[result[uej]];
            if (k2 > 0 && parent[result[lej]] != 0) p[k++] = parent[result[lej]];
            int min = Integer.MAX_VALUE;
            for (j=0; j<k; j++) min = (p[j] < min ? p[j] : min);
            // No labelled neighbour: a new provisional label is started as its own parent.
            // Doubling keeps room for the next one; with mx = 100 the array grows to 200 once
            // label 99 has been handed out.
            if (min == Integer.MAX_VALUE) {
              result[i] = parent_new;
              parent[parent_new] = parent_new;
              parent_new++;
              if (parent_new >= parent.length) {
                int[] parent_old = parent;
                parent = new int[2*parent_old.length];
                System.arraycopy(parent_old, 0, parent, 0, parent_old.length);
              }
            } else {
              // The pixel's label is the smallest parent of the neighbours' parents, looking two
              // links up the chain.
              for (j=0; j<k; j++)
                min = (parent[p[j]] < min ? parent[p[j]] : min);
              result[i] = min;
              // Each neighbour's label and its parent are both pointed at the minimum, merging the
              // regions. As a result a parent never exceeds its own label, which the resolve
              // passes rely on.
              for (j=0; j<k; j++) {
                parent[parent[p[j]]] = min;
                parent[p[j]] = min;
              }
            }
          }
          i++; uej++; lej++;
        }
      }

    } else if(neighbours == 8) {

      i = 0;
      // 8-connectivity uses four visited neighbours: upper-left, upper, upper-right and left. The
      // guard k2 < mx-1 keeps the upper-right read from landing at the start of the current row.
      int luej=-mx-1, uej=-mx, ruej=-mx+1, lej=-1;
      for (int j2=0; j2<my; j2++) {
        for (int k2=0; k2<mx; k2++) {
          result[i]=0;
          if (mask[i] >= thres) {
            int k = 0;
            int p[] = new int[4];
            if ((k2 > 0) && (j2 > 0) && parent[result[luej]] != 0)        p[k++] = parent[result[luej]];
            if ((j2 > 0) && parent[result[uej]] != 0)                     p[k++] = parent[result[uej]];
            if ((k2 < (mx-1)) && (j2 > 0) && parent[result[ruej]] != 0)   p[k++] = parent[result[ruej]];
            if ((k2 > 0) && parent[result[lej]] != 0)                     p[k++] = parent[result[lej]];
            int min = Integer.MAX_VALUE;
            for(j=0; j<k; j++) min = (p[j] < min ? p[j] : min);
            if(min == Integer.MAX_VALUE) {
              result[i] = parent_new;
              parent[parent_new] = parent_new;
              parent_new++;
              if (parent_new >= parent.length) {
                int[] parent_old = parent;
                parent = new int[2*parent_old.length];
                System.arraycopy(parent_old, 0, parent, 0, parent_old.length);
              }
            } else {
              for(j=0; j<k; j++)
                min = (parent[p[j]] < min ? parent[p[j]] : min);
              result[i] = min;
              for(j=0; j<k; j++) {
                parent[parent[p[j]]] = min;
                parent[p[j]] = min;
              }
            }
          }
          i++; luej++; uej++; ruej++; lej++;
        }
      }

    }
    // first run: resolve roots
    for(i=parent_new-1; i>=0; i--)
      if(parent[i] == i) continue;
      else {
        // Follows the links to the root, the label that is its own parent, and stores the root
        // directly.
        j=i;
        while(j != parent[j]) j = parent[j];
        // After this loop every label points straight at its root. Since roots are smaller than
        // the labels pointing at them, the ascending pass below renumbers each root before its
        // members. Roots become 0, 1, 2 and so on, with label 0 as the first root so real regions
        // start at 1; for example parent {0,1,1,3} becomes {0,1,1,2}.
        parent[i] = j;
      }
    // second run: reassign labels
    for(i=0, j=0; i<parent_new; i++)
      if(parent[i] == i) parent[i] = j++;
      else               parent[i] = parent[parent[i]];
    // final run: exchange labels
    for(i=0; i<mask.length; i++)
      if (mask[i] >= thres) result[i] = parent[result[i]];

    // Background pixels keep the 0 written in the first pass.
    return result;
  }

  /**
   * Labels a 3D volume with respect to a threshold and neighbourhood {6, 18, 26}-connectivity.
   * The calculation is performed by the two-pass algorithm.
   * 
   * @param mx volume width
   * @param my volume height
   * @param mz volume depth
   * @param dx width resolution
   * @param dy height resolution
   * @param dz depth resolution
   * @param mask image mask containing the distances per voxel
   * @param thres threshold
   * @param neighbours connectivity {6, 18, 26}
   * @return volume with labels
   */
  public static int[] labeln(int mx, int my, int mz, double dx, double dy, double dz, double[] mask, double thres, int neighbours) {

    // Uses the same two-pass scheme as the 2D version over a flat volume, adding previous-slice
    // neighbours.
    int[] result = new int[mx*my*mz];
    int i, j;
    // parent starts small and grows by doubling, capped at Integer.MAX_VALUE-8 slots.
    int parent[] = new int[(mx > 2 ? mx : 2)];
    double dist[] = new double[(mx > 2 ? mx : 2)];
    int parent_new = 1;
    if (neighbours == 6) {

      i = 0;
      // 6-connectivity needs three visited neighbours: left, up, and the same position in the
      // previous slice at -mx*my.
      int lej=-1;
      int uej=-mx;
      int dej=-mx*my;
      for (int p2=0; p2<mz; p2++) {
        for (int j2=0; j2<my; j2++) {
          for (int k2=0; k2<mx; k2++) {
            int k = 0;
            result[i]=0;
            if (mask[i] >= thres) {
              int p[] = new int[3];
              if ((k2 > 0) && parent[result[lej]] != 0)    p[k++] = parent[result[lej]];
              if ((j2 > 0) && parent[result[uej]] != 0)    p[k++] = parent[result[uej]];
              if ((p2 > 0) && parent[result[dej]] != 0)    p[k++] = parent[result[dej]];
              int min = Integer.MAX_VALUE;
              for(j=0; j<k; j++) min = (p[j] < min ? p[j] : min);
              if(min == Integer.MAX_VALUE) {
                result[i] = parent_new;
                parent[parent_new] = parent_new;
                parent_new++;
                if(parent_new >= parent.length) {
                  int[] parent_old = parent;
                  // Doubles the parent array up to Integer.MAX_VALUE-8 and copies the old entries
                  // element by element.
                  parent = new int[(int)Math.min(Math.round(2.0*parent_old.length), (long)Integer.MAX_VALUE-8)];
                  for (int l=0; l<parent_old.length; l++) parent[l] = parent_old[l];
                }
              } else {
                for(j=0; j<k; j++)
                  min = (parent[p[j]] < min ? parent[p[j]] : min);
                result[i] = min;
                for(j=0; j<k; j++) {
                  parent[parent[p[j]]] = min;
                  parent[p[j]] = min;
                }
              }
            }
            i++; lej++; uej++; dej++;
          }
        }
      }

    } else if (neighbours == 18) {

      i = 0;
      // 18-connectivity uses nine visited neighbours: left, upper-left, up and upper-right in the
      // current slice, and five in the previous slice, namely up, left, centre, right and one row
      // down.
      int lej=-1;
      int luej=-mx-1;
      int uej=-mx;
      int ruej=-mx+1;
      // In one flat array the previous-slice neighbours sit at -mx*my plus an in-slice offset,
      // e.g. duej = -mx*my-mx is one slice down and one row up.
      int duej=-mx*my-mx;
      int dlej=-mx*my-1;
      int dej=-mx*my;
      int drej=-mx*my+1;
      // duuej looks one row down in the previous slice, which has already been visited, and is
      // guarded by j2 < my-1.
      int duuej=-mx*my+mx;
      for (int p2=0; p2<mz; p2++) {
        for (int j2=0; j2<my; j2++) {
          for (int k2=0; k2<mx; k2++) {
            int k = 0;
            result[i] = 0;
            if (mask[i] >= thres) {
              int p[] = new int[9];
              if ((k2 > 0) && parent[result[lej]] != 0)                    p[k++] = parent[result[lej]];
              if ((k2 > 0) && (j2 > 0) && parent[result[luej]] != 0)       p[k++] = parent[result[luej]];
              if ((j2 > 0) && parent[result[uej]] != 0)                    p[k++] = parent[result[uej]];
              if ((k2 < (mx-1)) && (j2 > 0) && parent[result[ruej]] != 0)  p[k++] = parent[result[ruej]];
              if ((j2 > 0) && (p2 > 0) && parent[result[duej]] != 0)       p[k++] = parent[result[duej]];
              if ((k2 > 0) && (p2 > 0) && parent[result[dlej]] != 0)       p[k++] = parent[result[dlej]];
              if ((p2 > 0) && parent[result[dej]] != 0)                    p[k++] = parent[result[dej]];
              if ((k2 < (mx-1)) && (p2 > 0) && parent[result[drej]] != 0)  p[k++] = parent[result[drej]];
              if ((j2 < (my-1)) && (p2 > 0) && parent[result[duuej]] != 0) p[k++] = parent[result[duuej]];
              int min = Integer.MAX_VALUE;
              for(j=0; j<k; j++) min = (p[j] < min ? p[j] : min);
              if(min == Integer.MAX_VALUE) {
                result[i] = parent_new;
                parent[parent_new] = parent_new;
                parent_new++;
                if(parent_new >= parent.length) {
                  int[] parent_old = parent;
                  parent = new int[(int)Math.min(Math.round(2.0*parent_old.length), (long)Integer.MAX_VALUE-8)];
                  for (int l=0; l<parent_old.length; l++) parent[l] = parent_old[l];
                }
              } else {
                for(j=0; j<k; j++)
                  min = (parent[p[j]] < min ? parent[p[j]] : min);
                result[i] = min;
                for(j=0; j<k; j++) {
                  parent[parent[p[j]]] = min;
                  parent[p[j]] = min;
                }
              }
            }
            // All offsets advance with i, so each stays at its fixed distance from the current
            // voxel.
            i++; lej++; luej++; uej++; ruej++; duej++; dlej++; dej++; drej++; duuej++;
          }
        }
      }

    } else if (neighbours == 26) {

      i = 0;
      // 26-connectivity uses the same four in-slice neighbours plus all nine positions of the 3 by
      // 3 block in the previous slice.
      int lej=-1;
      int luej=-mx-1;
      int uej=-mx;
      int ruej=-mx+1;
      int dluej=-mx*my-mx-1;
      int duej=-mx*my-mx;
      int druej=-mx*my-mx+1;
      int dlej=-mx*my-1;
      int dej=-mx*my;
      int drej=-mx*my+1;
      int dluuej=-mx*my+mx-1;
      int duuej=-mx*my+mx;
      int druuej=-mx*my+mx+1;
      for (int p2=0; p2<mz; p2++) {
        for (int j2=0; j2<my; j2++) {
          for (int k2=0; k2<mx; k2++) {
            int k = 0;
            result[i] = 0;
            if (mask[i] >= thres) {
              int p[] = new int[13];
              if ((k2 > 0) && parent[result[lej]] != 0)                                   p[k++] = parent[result[lej]];
              if ((k2 > 0) && (j2 > 0) && parent[result[luej]] != 0)                      p[k++] = parent[result[luej]];
              if ((j2 > 0) && parent[result[uej]] != 0)                                   p[k++] = parent[result[uej]];
              if ((k2 < (mx-1)) && (j2 > 0) && parent[result[ruej]] != 0)                 p[k++] = parent[result[ruej]];
              if ((k2 > 0) && (j2 > 0) && (p2 > 0) && parent[result[dluej]] != 0)        p[k++] = parent[result[dluej]];
              if ((j2 > 0) && (p2 > 0) && parent[result[duej]] != 0)                      p[k++] = parent[result[duej]];
              if ((k2 < (mx-1)) && (j2 > 0) && (p2 > 0) && parent[result[druej]] != 0)   p[k++] = parent[result[druej]];
              if ((k2 > 0) && (p2 > 0) && parent[result[dlej]] != 0)                      p[k++] = parent[result[dlej]];
              if ((p2 > 0) && parent[result[dej]] != 0)                                   p[k++] = parent[result[dej]];
              if ((k2 < (mx-1)) && (p2 > 0) && parent[result[drej]] != 0)                 p[k++] = parent[result[drej]];
              if ((k2 > 0) && (j2 < (my-1)) && (p2 > 0) && parent[result[dluuej]] != 0)  p[k++] = parent[result[dluuej]];
              if ((j2 < (my-1)) && (p2 > 0) && parent[result[duuej]] != 0)                p[k++] = parent[result[duuej]];
              if ((k2 < (mx-1)) && (j2 < (my-1)) && (p2 > 0) && parent[result[druuej]] != 0) p[k++] = parent[result[druuej]];

              int min = Integer.MAX_VALUE;
              for(j=0; j<k; j++) min = (p[j] < min ? p[j] : min);
              if(min == Integer.MAX_VALUE) {
                result[i] = parent_new;
                parent[parent_new] = parent_new;
                parent_new++;
                if(parent_new >= parent.length) {
                  int[] parent_old = parent;
                  parent = new int[(int)Math.min(Math.round(2.0*parent_old.length), (long)Integer.MAX_VALUE-8)];
                  for (int l=0; l<parent_old.length; l++) parent[l] = parent_old[l];
                }
              } else {
                for(j=0; j<k; j++)
                  min = (parent[p[j]] < min ? parent[p[j]] : min);
                result[i] = min;
                for(j=0; j<k; j++) {
                  parent[parent[p[j]]] = min;
                  parent[p[j]] = min;
                }
              }
            }
            i++; lej++; luej++; uej++; ruej++; dluej++; duej++; druej++; dlej++; dej++; drej++; dluuej++; duuej++; druuej++;
          }
        }
      }

    }
    // first run: resolve roots
    for(i=parent_new-1; i>=0; i--)
      if(parent[i] == i) continue;
      else {
        // Chain resolution and renumbering work as in the 2D version.
        j=i;
        while(j != parent[j]) j = parent[j];
        parent[i] = j;
      }
    // second run: reassign labels
    for(i=0, j=0; i<parent_new; i++)
      if(parent[i] == i) parent[i] = j++;
      else               parent[i] = parent[parent[i]];
    // final run: exchange labels
    for(i=0; i<mask.length; i++)
      if (mask[i] >= thres) result[i] = parent[result[i]];

    return result;
  }

  /**
   * Labels a 3D volume stored slice by slice with respect to a threshold and neighbourhood
   * {6, 18, 26}-connectivity. The calculation is performed by the two-pass algorithm;
   * each neighbour position is tracked as pair of index in slice and slice number.
   * 
   * @param mx volume width
   * @param my volume height
   * @param mz volume depth
   * @param dx width resolution
   * @param dy height resolution
   * @param dz depth resolution
   * @param mask image mask containing the distances per voxel for each image
   * @param thres threshold
   * @param neighbours connectivity {6, 18, 26}
   * @return volume with labels for each image
   */
  public static int[][] labeln(int mx, int my, int mz, double dx, double dy, double dz, double[][] mask, double thres, int neighbours) {

    // Applies the same scheme to one array per slice. Each neighbour is tracked as a pair of
    // in-slice index (_k) and slice (_i2) that advances with the current voxel.
    int[][] result = new int[mz][mx*my];
    int j;
    int parent[] = new int[(mx > 2 ? mx : 2)];
    double dist[] = new double[(mx > 2 ? mx : 2)];
    int parent_new = 1;
    if (neighbours == 6) {

      // i, i2 is the current voxel. Each _k, _i2 pair starts at its neighbour's offset from voxel
      // 0; for example the left neighbour starts at index -1 of slice 0 and the previous-slice
      // neighbour at index 0 of slice -1.
      int i=0, i2=0;
      int lej_k=-1, lej_i2=0;
      int uej_k=-mx, uej_i2=0;
      int dej_k=0, dej_i2=-1;
      for (int p2=0; p2<mz; p2++) {
        for (int j2=0; j2<my; j2++) {
          for (int k2=0; k2<mx; k2++) {
            result[i2][i]=0;
            if (mask[i2][i] >= thres) {
              int k = 0;
              int p[] = new int[3];
              // Pairs that are negative, or that still point at the wrong slice, occur only where
              // the k2, j2 or p2 guard in front is false, so they are never read.
              if ((k2 > 0) && parent[result[lej_i2][lej_k]] != 0)    p[k++] = parent[result[lej_i2][lej_k]];
              if ((j2 > 0) && parent[result[uej_i2][uej_k]] != 0)    p[k++] = parent[result[uej_i2][uej_k]];
              if ((p2 > 0) && parent[result[dej_i2][dej_k]] != 0)    p[k++] = parent[result[dej_i2][dej_k]];
              int min = Integer.MAX_VALUE;
              for(j=0; j<k; j++) min = (p[j] < min ? p[j] : min);
              if(min == Integer.MAX_VALUE) {
                result[i2][i] = parent_new;
                parent[parent_new] = parent_new;
                parent_new++;
                if(parent_new >= parent.length) {
                  int[] parent_old = parent;
                  parent = new int[(int)Math.min(Math.round(2.0*parent_old.length), (long)Integer.MAX_VALUE-8)];
                  for (int l=0; l<parent_old.length; l++) parent[l] = parent_old[l];
                }
              } else {
                for(j=0; j<k; j++)
                  min = (parent[p[j]] < min ? parent[p[j]] : min);
                result[i2][i] = min;
                for(j=0; j<k; j++) {
                  parent[parent[p[j]]] = min;
                  parent[p[j]] = min;
                }
              }
            }
            // advance all positions, wrapping into the next slice
            i++;     if (i >= mx*my)     { i = 0;     i2++; }
            // Each tracker wraps from mx*my to 0 and moves to the next slice on its own. For
            // example, lej wraps one voxel after i, which leaves it in the previous slice exactly
            // when k2 is 0, where its guard skips it.
            lej_k++; if (lej_k >= mx*my) { lej_k = 0; lej_i2++; }
            uej_k++; if (uej_k >= mx*my) { uej_k = 0; uej_i2++; }
            dej_k++; if (dej_k >= mx*my) { dej_k = 0; dej_i2++; }
          }
        }
      }

    } else if (neighbours == 18) {

      // The 18-neighbourhood uses nine tracked pairs, four in the current slice and five in the
      // previous one.
      int i=0, i2=0;
      int lej_k=-1, lej_i2=0;
      int luej_k=-mx-1, luej_i2=0;
      int uej_k=-mx, uej_i2=0;
      int ruej_k=-mx+1, ruej_i2=0;
      int duej_k=-mx, duej_i2=-1;
      int dlej_k=-1, dlej_i2=-1;
      int dej_k=0, dej_i2=-1;
      int drej_k=1, drej_i2=-1;
      // duuej starts at index mx of slice -1, one row further down in the previous slice.
      int duuej_k=mx, duuej_i2=-1;
      for (int p2=0; p2<mz; p2++) {
        for (int j2=0; j2<my; j2++) {
          for (int k2=0; k2<mx; k2++) {
            result[i2][i] = 0;
            if (mask[i2][i] >= thres) {
              int k = 0;
              int p[] = new int[9];
              if ((k2 > 0) && parent[result[lej_i2][lej_k]] != 0)                      p[k++] = parent[result[lej_i2][lej_k]];
              if ((k2 > 0) && (j2 > 0) && parent[result[luej_i2][luej_k]] != 0)        p[k++] = parent[result[luej_i2][luej_k]];
              if ((j2 > 0) && parent[result[uej_i2][uej_k]] != 0)                      p[k++] = parent[result[uej_i2][uej_k]];
              if ((k2 < (mx-1)) && (j2 > 0) && parent[result[ruej_i2][ruej_k]] != 0)   p[k++] = parent[result[ruej_i2][ruej_k]];
              if ((j2 > 0) && (p2 > 0) && parent[result[duej_i2][duej_k]] != 0)        p[k++] = parent[result[duej_i2][duej_k]];
              if ((k2 > 0) && (p2 > 0) && parent[result[dlej_i2][dlej_k]] != 0)        p[k++] = parent[result[dlej_i2][dlej_k]];
              if ((p2 > 0) && parent[result[dej_i2][dej_k]] != 0)                      p[k++] = parent[result[dej_i2][dej_k]];
              if ((k2 < (mx-1)) && (p2 > 0) && parent[result[drej_i2][drej_k]] != 0)   p[k++] = parent[result[drej_i2][drej_k]];
              if ((j2 < (my-1)) && (p2 > 0) && parent[result[duuej_i2][duuej_k]] != 0) p[k++] = parent[result[duuej_i2][duuej_k]];
              int min = Integer.MAX_VALUE;
              for(j=0; j<k; j++) min = (p[j] < min ? p[j] : min);
              if(min == Integer.MAX_VALUE) {
                result[i2][i] = parent_new;
                parent[parent_new] = parent_new;
                parent_new++;
                if(parent_new >= parent.length) {
                  int[] parent_old = parent;
                  parent = new int[(int)Math.min(Math.round(2.0*parent_old.length), (long)Integer.MAX_VALUE-8)];
                  for (int l=0; l<parent_old.length; l++) parent[l] = parent_old[l];
                }
              } else {
                for(j=0; j<k; j++)
                  min = (parent[p[j]] < min ? parent[p[j]] : min);
                result[i2][i] = min;
                for(j=0; j<k; j++) {
                  parent[parent[p[j]]] = min;
                  parent[p[j]] = min;
                }
              }
            }
            // advance all positions, wrapping into the next slice
            i++;       if (i >= mx*my)       { i = 0;       i2++; }
            lej_k++;   if (lej_k >= mx*my)   { lej_k = 0;   lej_i2++; }
            luej_k++;  if (luej_k >= mx*my)  { luej_k = 0;  luej_i2++; }
            uej_k++;   if (uej_k >= mx*my)   { uej_k = 0;   uej_i2++; }
            ruej_k++;  if (ruej_k >= mx*my)  { ruej_k = 0;  ruej_i2++; }
            duej_k++;  if (duej_k >= mx*my)  { duej_k = 0;  duej_i2++; }
            dlej_k++;  if (dlej_k >= mx*my)  { dlej_k = 0;  dlej_i2++; }
            dej_k++;   if (dej_k >= mx*my)   { dej_k = 0;   dej_i2++; }
            drej_k++;  if (drej_k >= mx*my)  { drej_k = 0;  drej_i2++; }
            duuej_k++; if (duuej_k >= mx*my) { duuej_k = 0; duuej_i2++; }
          }
        }
      }

    } else if (neighbours == 26) {

      // The 26-neighbourhood adds the previous-slice diagonals to the 18 set.
      int i=0, i2=0;
      int lej_k=-1, lej_i2=0;
      int luej_k=-mx-1, luej_i2=0;
      int uej_k=-mx, uej_i2=0;
      int ruej_k=-mx+1, ruej_i2=0;
      int dluej_k=-mx-1, dluej_i2=-1;
      int duej_k=-mx, duej_i2=-1;
      int druej_k=-mx+1, druej_i2=-1;
      int dlej_k=-1, dlej_i2=-1;
      int dej_k=0, dej_i2=-1;
      int drej_k=1, drej_i2=-1;
      int dluuej_k=mx-1, dluuej_i2=-1;
      int duuej_k=mx, duuej_i2=-1;
      int druuej_k=mx+1, druuej_i2=-1;
      for (int p2=0; p2<mz; p2++) {
        for (int j2=0; j2<my; j2++) {
          for (int k2=0; k2<mx; k2++) {
            result[i2][i] = 0;
            if (mask[i2][i] >= thres) {
              int k = 0;
              int p[] = new int[13];
              if ((k2 > 0) && parent[result[lej_i2][lej_k]] != 0)                                    p[k++] = parent[result[lej_i2][lej_k]];
              if ((k2 > 0) && (j2 > 0) && parent[result[luej_i2][luej_k]] != 0)                      p[k++] = parent[result[luej_i2][luej_k]];
              if ((j2 > 0) && parent[result[uej_i2][uej_k]] != 0)                                    p[k++] = parent[result[uej_i2][uej_k]];
              if ((k2 < (mx-1)) && (j2 > 0) && parent[result[ruej_i2][ruej_k]] != 0)                 p[k++] = parent[result[ruej_i2][ruej_k]];
              if ((k2 > 0) && (j2 > 0) && (p2 > 0) && parent[result[dluej_i2][dluej_k]] != 0)       p[k++] = parent[result[dluej_i2][dluej_k]];
              if ((j2 > 0) && (p2 > 0) && parent[result[duej_i2][duej_k]] != 0)                      p[k++] = parent[result[duej_i2][duej_k]];
              if ((k2 < (mx-1)) && (j2 > 0) && (p2 > 0) && parent[result[druej_i2][druej_k]] != 0)  p[k++] = parent[result[druej_i2][druej_k]];
              if ((k2 > 0) && (p2 > 0) && parent[result[dlej_i2][dlej_k]] != 0)                      p[k++] = parent[result[dlej_i2][dlej_k]];
              if ((p2 > 0) && parent[result[dej_i2][dej_k]] != 0)                                    p[k++] = parent[result[dej_i2][dej_k]];
              if ((k2 < (mx-1)) && (p2 > 0) && parent[result[drej_i2][drej_k]] != 0)                 p[k++] = parent[result[drej_i2][drej_k]];
              if ((k2 > 0) && (j2 < (my-1)) && (p2 > 0) && parent[result[dluuej_i2][dluuej_k]] != 0) p[k++] = parent[result[dluuej_i2][dluuej_k]];
              if ((j2 < (my-1)) && (p2 > 0) && parent[result[duuej_i2][duuej_k]] != 0)              p[k++] = parent[result[duuej_i2][duuej_k]];
              if ((k2 < (mx-1)) && (j2 < (my-1)) && (p2 > 0) && parent[result[druuej_i2][druuej_k]] != 0) p[k++] = parent[result[druuej_i2][druuej_k]];
              int min = Integer.MAX_VALUE;
              for(j=0; j<k; j++) min = (p[j] < min ? p[j] : min);
              if(min == Integer.MAX_VALUE) {
                result[i2][i] = parent_new;
                parent[parent_new] = parent_new;
                parent_new++;
                if(parent_new >= parent.length) {
                  int[] parent_old = parent;
                  parent = new int[(int)Math.min(Math.round(2.0*parent_old.length), (long)Integer.MAX_VALUE-8)];
                  for (int l=0; l<parent_old.length; l++) parent[l] = parent_old[l];
                }
              } else {
                for(j=0; j<k; j++)
                  min = (parent[p[j]] < min ? parent[p[j]] : min);
                result[i2][i] = min;
                for(j=0; j<k; j++) {
                  parent[parent[p[j]]] = min;
                  parent[p[j]] = min;
                }
              }
            }
            // advance all positions, wrapping into the next slice
            i++;        if (i >= mx*my)        { i = 0;        i2++; }
            lej_k++;    if (lej_k >= mx*my)    { lej_k = 0;    lej_i2++; }
            luej_k++;   if (luej_k >= mx*my)   { luej_k = 0;   luej_i2++; }
            uej_k++;    if (uej_k >= mx*my)    { uej_k = 0;    uej_i2++; }
            ruej_k++;   if (ruej_k >= mx*my)   { ruej_k = 0;   ruej_i2++; }
            dluej_k++;  if (dluej_k >= mx*my)  { dluej_k = 0;  dluej_i2++; }
            duej_k++;   if (duej_k >= mx*my)   { duej_k = 0;   duej_i2++; }
            druej_k++;  if (druej_k >= mx*my)  { druej_k = 0;  druej_i2++; }
            dlej_k++;   if (dlej_k >= mx*my)   { dlej_k = 0;   dlej_i2++; }
            dej_k++;    if (dej_k >= mx*my)    { dej_k = 0;    dej_i2++; }
            drej_k++;   if (drej_k >= mx*my)   { drej_k = 0;   drej_i2++; }
            dluuej_k++; if (dluuej_k >= mx*my) { dluuej_k = 0; dluuej_i2++; }
            duuej_k++;  if (duuej_k >= mx*my)  { duuej_k = 0;  duuej_i2++; }
            druuej_k++; if (druuej_k >= mx*my) { druuej_k = 0; druuej_i2++; }
          }
        }
      }

    }
    // first run: resolve roots
    for(j=parent_new-1; j>=0; j--)
      if(parent[j] == j) continue;
      else {
        // Resolves roots and renumbers exactly as in the flat versions, with j3 following the
        // chain.
        int j3=j;
        while(j3 != parent[j3]) j3 = parent[j3];
        parent[j] = j3;
      }
    // second run: reassign labels
    for(int j2=0, j4=0; j2<parent_new; j2++)
      if(parent[j2] == j2) parent[j2] = j4++;
      else                 parent[j2] = parent[parent[j2]];
    // final run: exchange labels
    for(int j2=0; j2<mask.length; j2++)
      for(j=0; j<mask[j2].length; j++)
        if (mask[j2][j] >= thres) result[j2][j] = parent[result[j2][j]];

    return result;
  }

  /**
   * Collects the pixel indices of each label.
   *
   * @param result labels
   * @return for each non-empty label, the indices of its pixels
   */
  public static int[][] labelnBuf(int result[]) {

    // minmax[1] is the highest label, and label l is counted at sizes[l-1]; zero and negative
    // values are ignored.
    int[] minmax = xMinMax.minmax(result);
    int[] sizes = new int[minmax[1]];
    for (int i=0; i<result.length; i++)
      if (result[i] > 0) sizes[result[i]-1]++;
    // Label numbers that never occur get no list, so the result is dense and ordered by label
    // value. For example, labels {0,2,2,0,5} give two lists: {1,2} for label 2 and {4} for label
    // 5.
    int num = 0;
    for (int i=0; i<sizes.length; i++)
      if (sizes[i] > 0) num++;
    // skip empty buffers
    int[][] buffer = new int[num][];
    // Maps a label, minus 1, to the index of its list.
    int[] bufIndex = new int[minmax[1]];
    int b = 0;
    for (int i=0; i<sizes.length; i++)
      if (sizes[i] > 0) {
        buffer[b] = new int[sizes[i]];
        bufIndex[i] = b++;
      }
    // put points into region buffers
    int[] pos = new int[minmax[1]];
    // Indices are filled in ascending order, so each list starts at the label's first pixel in
    // scan order, which elimLabs uses as its representative.
    for (int i=0; i<result.length; i++)
      if (result[i] > 0) buffer[bufIndex[result[i]-1]][pos[result[i]-1]++] = i;

    // An all-zero input gives an empty array.
    return buffer;
  }

  /**
   * Collects the voxel positions of each label.
   *
   * @param result labels per slice
   * @return for each non-empty label, the positions {index in slice, slice} of its voxels
   */
  public static int[][][] labelnBuf(int result[][]) {

    // Works like the flat version, counted over all slices.
    int[] minmax = xMinMax.minmax(result);
    int[] sizes = new int[minmax[1]];
    for (int j=0; j<result.length; j++)
      for (int i=0; i<result[j].length; i++)
        if (result[j][i] > 0) sizes[result[j][i]-1]++;
    int num = 0;
    for (int i=0; i<sizes.length; i++)
      if (sizes[i] > 0) num++;
    // skip empty buffers
    int[][][] buffer = new int[num][][];
    int[] bufIndex = new int[minmax[1]];
    int b = 0;
    for (int i=0; i<sizes.length; i++)
      if (sizes[i] > 0) {
        // Each entry is a pair {index in slice, slice}.
        buffer[b] = new int[sizes[i]][2];
        bufIndex[i] = b++;
      }
    // put points into region buffers
    int[] pos = new int[minmax[1]];
    // Slices are scanned in order, so each list starts at the label's first voxel in the lowest
    // slice.
    for (int j=0; j<result.length; j++)
      for (int i=0; i<result[j].length; i++)
        if (result[j][i] > 0) {
          buffer[bufIndex[result[j][i]-1]][pos[result[j][i]-1]][0] = i;
          buffer[bufIndex[result[j][i]-1]][pos[result[j][i]-1]++][1] = j;
        }

    return buffer;
  }

  /**
   * Takes a labelled mask and separates adjacent labels
   *
   * @param nx image width
   * @param ny image height
   * @param nz image depth
   * @param neighbours neighbours
   * @param labels mask
   * @return labels with separated adjacent labels
   */
  public static int[][] sepLabels(int nx, int ny, int nz, int neighbours, int[][] labels) {

    // Clears, in place, every labelled pixel that has a neighbour carrying another positive label,
    // so that no two labels touch afterwards. The layout follows from the arguments: depth 1 means
    // a 2D image, a single array with greater depth means a flat volume, and several arrays mean a
    // volume stored by slices.
    if (nz == 1) {
      // single 2D image
      int neighb = (neighbours > 6 ? 8 : 4);
      // Offsets come ordered with the four face neighbours first, then the four diagonals.
      int[][] neighbrs = createNeighbours(nx, ny, neighb);
      int[] dk = neighbrs[0];
      int[] dx = neighbrs[1];
      int[] dy = neighbrs[2];
      // Face neighbours are checked in a full pass before diagonals, and clearing is in place, so
      // later pixels see earlier zeros. For example, a row 1 1 2 2 scanned left to right clears
      // the 1 at x=1; the 2 at x=2 then has no differing neighbour and stays, leaving a one-pixel
      // gap.
      for (int j = 0, k = 0; j<ny; j++)
        for (int i = 0; i<nx; i++, k++) {
          if (labels[0][k] > 0) {
            boolean setZero = false;
            for (int p=0; !setZero && p<4; p++) {
              int i2 = i+dx[p];
              int j2 = j+dy[p];
              int k2 = k+dk[p];
              // Bounds are checked on the shifted coordinates before the flat index k2 is used.
              if (0 <= i2 && i2 < nx && 0 <= j2 && j2 < ny && labels[0][k2] > 0 && labels[0][k2] != labels[0][k])
                setZero = true;
            }
            if (setZero) labels[0][k] = 0;
          }
        }
      // A second pass handles diagonal contacts, only with 8-connectivity.
      if (neighb > 6)
        for (int j = 0, k = 0; j<ny; j++)
          for (int i = 0; i<nx; i++, k++) {
            if (labels[0][k] > 0) {
              boolean setZero = false;
              for (int p=4; !setZero && p<8; p++) {
                int i2 = i+dx[p];
                int j2 = j+dy[p];
                int k2 = k+dk[p];
                if (0 <= i2 && i2 < nx && 0 <= j2 && j2 < ny && labels[0][k2] > 0 && labels[0][k2] != labels[0][k])
                  setZero = true;
              }
              if (setZero) labels[0][k] = 0;
            }
          }
    } else if (labels.length == 1) {
      // one 3D image
      int neighb = (neighbours > 6 ? (neighbours > 18 ? 26 : 18) : 6);
      // flat=false makes each offset include dz*nx*ny, matching one array for the whole volume.
      int[][] neighbrs = createNeighbours(nx, ny, nz, neighb, false);
      int[] dk = neighbrs[0];
      int[] dx = neighbrs[1];
      int[] dy = neighbrs[2];
      int[] dz = neighbrs[3];
      // Runs up to three passes: faces (offsets 0 to 5), then edges (6 to 17) for 18 or more, then
      // corners (18 to 25) for 26.
      for (int slice=0, k=0; slice<nz; slice++)
        for (int j = 0; j<ny; j++)
          for (int i = 0; i<nx; i++, k++) {
            if (labels[0][k] > 0) {
              boolean setZero = false;
              for (int p=0; !setZero && p<6; p++) {
                int i2 = i+dx[p];
                int j2 = j+dy[p];
                // k2 is the neighbour's slice, checked against nz, and k3 its flat index.
                int k2 = slice+dz[p];
                int k3 = k+dk[p];
                if (0 <= i2 && i2 < nx && 0 <= j2 && j2 < ny && 0 <= k2 && k2 < nz && labels[0][k3] > 0 && labels[0][k3] != labels[0][k])
                  setZero = true;
              }
              if (setZero) labels[0][k] = 0;
            }
          }
      if (neighb > 6)
        for (int slice=0, k=0; slice<nz; slice++)
          for (int j = 0; j<ny; j++)
            for (int i = 0; i<nx; i++, k++) {
              if (labels[0][k] > 0) {
                boolean setZero = false;
                for (int p=6; !setZero && p<18; p++) {
                  int i2 = i+dx[p];
                  int j2 = j+dy[p];
                  int k2 = slice+dz[p];
                  int k3 = k+dk[p];
                  if (0 <= i2 && i2 < nx && 0 <= j2 && j2 < ny && 0 <= k2 && k2 < nz && labels[0][k3] > 0 && labels[0][k3] != labels[0][k])
                    setZero = true;
                }
                if (setZero) labels[0][k] = 0;
              }
            }
      if (neighb > 18)
        for (int slice=0, k=0; slice<nz; slice++)
          for (int j = 0; j<ny; j++)
            for (int i = 0; i<nx; i++, k++) {
              if (labels[0][k] > 0) {
                boolean setZero = false;
                for (int p=18; !setZero && p<26; p++) {
                  int i2 = i+dx[p];
                  int j2 = j+dy[p];
                  int k2 = slice+dz[p];
                  int k3 = k+dk[p];
                  if (0 <= i2 && i2 < nx && 0 <= j2 && j2 < ny && 0 <= k2 && k2 < nz && labels[0][k3] > 0 && labels[0][k3] != labels[0][k])
                    setZero = true;
                }
                if (setZero) labels[0][k] = 0;
              }
            }
    } else {
      // 3D volume
      int neighb = (neighbours > 6 ? (neighbours > 18 ? 26 : 18) : 6);
      // flat=true keeps offsets inside a slice; the slice change is applied through dz to the
      // first array index.
      int[][] neighbrs = createNeighbours(nx, ny, nz, neighb, true);
      int[] dk = neighbrs[0];
      int[] dx = neighbrs[1];
      int[] dy = neighbrs[2];
      int[] dz = neighbrs[3];
      for (int slice=0; slice<nz; slice++)
        for (int j = 0, k = 0; j<ny; j++)
          for (int i = 0; i<nx; i++, k++) {
            // k restarts at 0 for every slice because it is the in-slice index here.
            if (labels[slice][k] > 0) {
              boolean setZero = false;
              for (int p=0; !setZero && p<6; p++) {
                int i2 = i+dx[p];
                int j2 = j+dy[p];
                int k2 = slice+dz[p];
                int k3 = k+dk[p];
                if (0 <= i2 && i2 < nx && 0 <= j2 && j2 < ny && 0 <= k2 && k2 < nz && labels[k2][k3] > 0 && labels[k2][k3] != labels[slice][k])
                  setZero = true;
              }
              if (setZero) labels[slice][k] = 0;
            }
          }
      if (neighb > 6)
        for (int slice=0; slice<nz; slice++)
          for (int j = 0, k = 0; j<ny; j++)
            for (int i = 0; i<nx; i++, k++) {
              if (labels[slice][k] > 0) {
                boolean setZero = false;
                for (int p=6; !setZero && p<18; p++) {
                  int i2 = i+dx[p];
                  int j2 = j+dy[p];
                  int k2 = slice+dz[p];
                  int k3 = k+dk[p];
                  if (0 <= i2 && i2 < nx && 0 <= j2 && j2 < ny && 0 <= k2 && k2 < nz && labels[k2][k3] > 0 && labels[k2][k3] != labels[slice][k])
                    setZero = true;
                }
                if (setZero) labels[slice][k] = 0;
              }
            }
      if (neighb > 18)
        for (int slice=0; slice<nz; slice++)
          for (int j = 0, k = 0; j<ny; j++)
            for (int i = 0; i<nx; i++, k++) {
              if (labels[slice][k] > 0) {
                boolean setZero = false;
                for (int p=18; !setZero && p<26; p++) {
                  int i2 = i+dx[p];
                  int j2 = j+dy[p];
                  int k2 = slice+dz[p];
                  int k3 = k+dk[p];
                  if (0 <= i2 && i2 < nx && 0 <= j2 && j2 < ny && 0 <= k2 && k2 < nz && labels[k2][k3] > 0 && labels[k2][k3] != labels[slice][k])
                    setZero = true;
                }
                if (setZero) labels[slice][k] = 0;
              }
            }
    }

    // Returns the same array that was passed in, with its pixels cleared in place.
    return labels;

  }

  // called from sepLabels
  private static int[][] createNeighbours(int nx, int ny, int neighbours) {

    // Only 4 or 8 are accepted.
    if (neighbours != 4 && neighbours != 8) throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
    int dx[] = new int[neighbours];
    int dy[] = new int[neighbours];
    int k = 0;
    // Scanning rows -1 to 1 and columns -1 to 1 gives the face offsets in the order (0,-1),
    // (-1,0), (1,0), (0,1); the diagonals follow in the same scan order.
    for (int j=-1; j<=1; j++)
      for (int i=-1; i<=1; i++)
        if (Math.abs(i)+Math.abs(j) == 1) {
          dx[k] = i;
          dy[k++] = j;
        }
    if (neighbours > 6)
      for (int j=-1; j<=1; j++)
        for (int i=-1; i<=1; i++)
          if (Math.abs(i)+Math.abs(j) == 2) {
            dx[k] = i;
            dy[k++] = j;
          }
    int dk[] = new int[dx.length];
    // Flat offset per neighbour; for example (1,-1) in an image 100 wide gives 1 - 100 = -99.
    for (int i=0; i<dk.length; i++) dk[i] = dx[i]+dy[i]*nx;

    // Returned as {dk, dx, dy}.
    return new int[][] {dk, dx, dy};
  }

  /**
   * Creates neighbour scheme for 3D space.
   *
   * @param nx image width
   * @param ny image height
   * @param nz image depth
   * @param neighbours neighbours
   * @param flat assign neighbours for flat 2D space?
   * @return neighbour coordinates
   */
  public static int[][] createNeighbours(int nx, int ny, int nz, int neighbours, boolean flat) {

    // Only 6, 18 or 26 are accepted.
    if (neighbours != 6 && neighbours != 18 && neighbours != 26) throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
    int dx[] = new int[neighbours];
    int dy[] = new int[neighbours];
    int dz[] = new int[neighbours];
    int l = 0;
    // Offsets are grouped by how many axes they move: one axis gives the 6 faces, two axes the 12
    // edges, and three axes the 8 corners. So the first 6, 18 or 26 entries form each
    // neighbourhood.
    for (int k=-1; k<=1; k++)
      for (int j=-1; j<=1; j++)
        for (int i=-1; i<=1; i++)
          if (Math.abs(i)+Math.abs(j)+Math.abs(k) == 1) {
            dx[l] = i;
            dy[l] = j;
            dz[l++] = k;
          }
    if (neighbours > 6)
      for (int k=-1; k<=1; k++)
        for (int j=-1; j<=1; j++)
          for (int i=-1; i<=1; i++)
            if (Math.abs(i)+Math.abs(j)+Math.abs(k) == 2) {
              dx[l] = i;
              dy[l] = j;
              dz[l++] = k;
            }
    if (neighbours > 18)
      for (int k=-1; k<=1; k++)
        for (int j=-1; j<=1; j++)
          for (int i=-1; i<=1; i++)
            if (Math.abs(i)+Math.abs(j)+Math.abs(k) == 3) {
              dx[l] = i;
              dy[l] = j;
              dz[l++] = k;
            }
    int dk[] = new int[dx.length];
    // With flat, the z step is left out of dk, for volumes stored one array per slice. Without it,
    // dk includes dz*nx*ny; for example (0,0,1) in a 100 by 50 volume gives 5000.
    if (flat)
      for (int i=0; i<dk.length; i++) dk[i] = dx[i]+dy[i]*nx;
    else
      for (int i=0; i<dk.length; i++) dk[i] = dx[i]+dy[i]*nx+dz[i]*nx*ny;

    // Returned as {dk, dx, dy, dz}.
    return new int[][] {dk, dx, dy, dz};
  }

}
