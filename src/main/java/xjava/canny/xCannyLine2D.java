/*
 * Detects line-like structures in a 2D image from discrete second derivatives taken along x, y and
 * the two diagonals. The entry point diff2nd2D optionally smooths the image with xGauss, then runs
 * one of the line detectors. Each detector picks a dominant direction per pixel, writing a
 * magnitude image and an angle image. The magnitude is then thinned in place by the iterative 3x3
 * nms and, if thresholds are given, passed to a connected-region step. The call returns the pair
 * {magnitude, angle}. main wires command-line flags into this chain, while the double overloads
 * and diff2nd2DRGB repeat it for other pixel types.
 */
package xjava.canny;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.region.xnRegGrow2D;
import xjava.utilities.xArgs;
import xjava.utilities.xMinMax;

/**
 *    This program provides 2D Canny calculation of the second derivatives on a 2D image.<br>
 *    In addition, methods for non-maxima suppression are given which are used in this program.<br>
 *    <p>
 *    Example for use of this class:<br>
 *    java xjava.canny.xCannyLine2D<br>
 *
 */
public class xCannyLine2D {
    // class constants
    static final  boolean DEBUG = false;  // if set the some messages are written to stdout
    /**
     * Direction index for x, as stored by maxValue/minValue into idx[0]; it also indexes the x
     * entries of dim, pixSiz and pix2.
     */
    private final static int X = 0;
    /**
     * Direction index for y, and the y slot of dim, pixSiz and pix2.
     */
    private final static int Y = 1;
    /**
     * Direction index for the diagonal from (x-1,y-1) to (x+1,y+1); as an array slot it holds the
     * summed squared pixel size used for both diagonals.
     */
    private final static int XY = 2;
    /**
     * Direction index for the anti-diagonal from (x-1,y+1) to (x+1,y-1); it is the default branch
     * in the NMS switches.
     */
    private final static int YX = 3;
    /**
     * Angle written for the x direction; the directional nms variants match stored angles against
     * these constants with a 1e-07 tolerance, so any value written to ang must be one of them
     * exactly to be recognised.
     */
    private final static float Angle_X = 0.0f;
    /**
     * Angle for the y direction, pi/2 in float precision.
     */
    private final static float Angle_Y = 1.5707964f;
    /**
     * Angle for the XY diagonal, pi/4.
     */
    private final static float Angle_XY = 0.7853982f;
    /**
     * Angle for the YX diagonal, 3*pi/4.
     */
    private final static float Angle_YX = 2.3561945f;
    /**
     * Every textual message goes here, including the per-pass deletion counts that the directional
     * nms and nms1 variants print unconditionally; reassigning it redirects all of them.
     */
    public static PrintStream ps = System.out;  // variable to which all textual output is send

    /**
     *    This is the stand-alone calling program of class 'xCannyLine2D'.
     *
     * @param  argvi  Comman-line parameters.
     * <pre>
     *   Syntax:  java xjava.canny.xCannyLine2D [flags]
     *
     *   -i  <inputPath>      Input image.  (Default: 'null')
     *   -o  <outPath>        Path for output image.  (Default: 'null')
     *   -h  <dx [dy]>        Specify pixel size in x, y.  (Default: '1.0, 1.0')
     *   -g  <sigmax [sigmay]>  Perform Gauss filtering of initial image, specification of sigma in x, y.
     *                          (Default: '1.0, 1.0')
     *   -l  <lowThres highThres>  Perform double thresholding, specification if lower and higher relative threshold
     *                             for connecting regions.  If numbers are lower than zero, no double thresholding is
     *                             performed.  (Default: '0.01, 0.1')
     *   -m  <minsiz>         Minimal size of returned regions (smaller regions are deleted).  (Default: '16')
     *   -a                   Attach original image values to output image (instead of values from derivatives)?
     *                        (Default: 'true')
     *   -n                   Keep maximal direction if it is negative (instead of positive)?  (Default: 'true')
     *   -s                   Perform non-maxima suppression?  (Default: 'true')
     *   -d                   Display images?  (Default: 'false')
     *   -v                   Verbose?  (Default: 'false')
     * </pre>
     * Use:<br>
     *     java xjava.canny.xCannyLine2D -u
     *
     */
    public static void main(String argvi[]) {
        // defaults
        String inPath = null;
        // A null output path means no file is written; the result can still be displayed.
        String outPath = null;
        // Pixel spacing in x and y, used as the step length h in the second differences (divided
        // by h squared).
        float[] dxy = {1f, 1f};  // pixel size
        // Gauss sigmas in x and y; a null array later disables smoothing.
        double[] sigma = {1.0, 1.0};
        // Relative low and high thresholds for the region-connection step; null disables it.
        double[] thres = {0.01, 0.1};

        // Regions smaller than this are dropped by the connection step.
        int minSize = 16;
        // The boolean flags below carry no value: when present on the command line they invert
        // these defaults, so -a, -n and -s turn their default-true behaviour off.
        boolean doAttach = true, doNeg = true, doNms = true, doDisp = false, doLog = DEBUG;

        // if no arguments specified than display usage
        if (argvi.length == 0)
            argvi = new String[]{"-u"};

        // get all defined command-line arguments
        Object[] args =
                xArgs.getArgs(argvi, "xjava.canny.xCannyLine2D", "This program provides 2D Canny calculation of the" +
                              " second derivatives on a 2D image.", new xArgs()

                // input image and output path
                .put("-i  <inputPath>", 's', "Input image.  (Default: '" + inPath + "')")
                .put("-o  <outPath>", 's', "Path for output image.  (Default: '" + outPath + "')")

                        // pixel size
                .put("-h  <dx [dy]>", 'd',
                     "Specify pixel size in x, y.  (Default: '" + dxy[0] + ", " + dxy[1] + "')", 0)
                // Gauss filtering
                .put("-g  <sigmax [sigmay]>", 'd', "Perform Gauss filtering of initial image, specification of sigma" +
                                                   " in x, y.  (Default: '" + sigma[0] + ", " + sigma[1] + "')", 0)

                        // double thresholding
                .put("-l  <lowThres highThres>", 'd',
                     "Perform double thresholding, specification if lower and higher relative threshold" +
                     " for connecting regions.  If numbers are lower than zero, no double thresholding is performed." +
                     "  (Default: '" + thres[0] + ", " + thres[1] + "')", 2)

                        // minimal region size
                .put("-m  <minsiz>", 'i', "Minimal size of returned regions (smaller regions are deleted)." +
                                          "  (Default: '" + minSize + "')")

                        // switches: parameters
                .put("-a", 'b', "Attach original image values to output image (instead of values from derivatives)?" +
                                "  (Default: '" + doAttach + "')")
                .put("-n", 'b', "Keep maximal direction if it is negative (instead of positive)?" +
                                "  (Default: '" + doNeg + "')")
                .put("-s", 'b', "Perform non-maxima suppression?  (Default: '" + doNms + "')")

                        // switches
                .put("-d", 'b', "Display images?  (Default: '" + doDisp + "')")
                .put("-v", 'b', "Verbose?  (Default: '" + doLog + "')"));
        // xArgs returns one slot per put() call in the same order, null when the flag was absent,
        // so the checks below must stay in that order.
        int idx = 0; // index of current argument

        // check arguments
        if (args[idx++] != null)  // -i
            inPath = (String)args[idx - 1];
        // Backslashes are turned into forward slashes so the later '/'-based path splitting also
        // works on Windows-style paths.
        if (inPath != null)  // allow for windows
            inPath = inPath.replace('\\', '/');
        if (args[idx++] != null)  // -o
            outPath = (String)args[idx - 1];
        if (outPath != null)
            outPath = outPath.replace('\\', '/');
        // A single value sets both dx and dy; a second value overrides dy.
        if (args[idx++] != null) {  // -h
            // The 'd' option type arrives as a double array.
            double[] val = (double[])args[idx - 1];
            // A single value sets both spacings.
            if (val.length > 0)
                dxy[0] = dxy[1] = (float)val[0];
            // A second value overrides dy only.
            if (val.length > 1)
                dxy[1] = (float)val[1];
            // Spacings below 1 are raised to 1, e.g. -h 0.5 2 gives dx=1, dy=2.
            if (dxy[0] < 1f) dxy[0] = 1f;  // set numbers below one to 1
            if (dxy[1] < 1f) dxy[1] = 1f;
        }
        // One sigma applies to both axes and a second overrides sigma y; if either ends below 1,
        // smoothing is switched off entirely.
        if (args[idx++] != null) {  // -g
            double[] val = (double[])args[idx - 1];
            if (val.length > 0)
                sigma[0] = sigma[1] = (float)val[0];
            if (val.length > 1)
                sigma[1] = (float)val[1];
            // For example, -g 2 0.5 disables Gauss filtering for both axes, not just y.
            if (sigma[0] < 1f || sigma[1] < 1f)
                 // set numbers below one to null which means no Gauss filtering
                sigma = null;
        }
        // Replaces both relative thresholds; a negative value in either one disables the
        // connection step.
        if (args[idx++] != null) {  // -l
            double[] val = (double[])args[idx - 1];
            if (thres.length > 0)
                thres[0] = (float)val[0];
            if (thres.length > 1)
                thres[1] = (float)val[1];
            // Either threshold below zero clears the whole array, e.g. -l -1 0.1 disables double
            // thresholding.
            if (thres[0] < 0.0 || thres[1] < 0.0)
                 // set negative numbers to null which means no double thresholding
                thres = null;
        }
        // The 'i' option type arrives boxed as an Integer.
        if (args[idx++] != null)  // -m
            minSize = ((Integer)args[idx - 1]);
        // Presence of the switch flips the default; it does not set true.
        if (args[idx++] != null)  // -a
            doAttach = (doAttach) ? false : true;
        if (args[idx++] != null)  // -n
            doNeg = (doNeg) ? false : true;
        if (args[idx++] != null)  // -s
            doNms = (doNms) ? false : true;
        if (args[idx++] != null)  // -d
            doDisp = (doDisp) ? false : true;
        if (args[idx++] != null)  // -v
            doLog = (doLog) ? false : true;

        // Echoes every effective setting after defaults, clamping and toggles have been applied.
        if (doLog) {  // write parameters if wanted
            ps.println("inImage: " + inPath);
            ps.println("outPath: " + outPath);
            if (dxy != null && dxy.length > 1)
                ps.println("dxy: " + dxy[0] + ", " + dxy[1]);
            else ps.println("dxy: null");
            if (sigma != null && sigma.length > 1)
                ps.println("sigmaxy: " + sigma[0] + ", " + sigma[1]);
            else ps.println("sigmaxy: null");
            if (thres != null && thres.length > 1)
                ps.println("low, high Thres: " + thres[0] + ", " + thres[1]);
            else ps.println("low, high Thres: null");
            ps.println("minsiz: " + minSize);
            ps.println("doAttach: " + doAttach);
            ps.println("doNeg: " + doNeg);
            ps.println("doNms: " + doNms);
            ps.println("doDisp: " + doDisp);
            ps.println("doLog: " + doLog);
        }

        // read image
        if (doLog)  // write parameters if wanted
            ps.println("read original image " + inPath);
        // readImaF yields [0] the float pixels, [1] an int pair {mx, my} and [2] an int pair
        // {numBits, numBands}, as the casts below rely on.
        Object[] images = xImageVolIO.readImaF(inPath);
        // Pixels are row-major: index = x + mx*y, the same layout every method here uses.
        float[] image = (float[])images[0];
        // Width and height, taken from the second slot.
        int mx = ((int[])images[1])[0], my = ((int[])images[1])[1];
        // Only logged; the pipeline does not use bit depth or band count.
        int numBits = ((int[])images[2])[0], numBands = ((int[])images[2])[1];
        if (doLog)  // write parameters if wanted
            ps.println("mx, my: (" + mx + ", " + my + ")");
        if (doLog)  // write parameters if wanted
            ps.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
            // display result if wanted
        if (doDisp)
            xDisplay.DispIma(mx, my, image, "original image", true, 2);

        if (doLog)  // write parameters if wanted
            ps.println("calculate second derivatives on a 2D image");
        // Only the magnitude image, element [0], is kept; the angle image is discarded here.
        float[] temp = diff2nd2D(image, new int[]{mx, my}, dxy, sigma, thres, minSize, doNeg, doNms, doLog)[0];

        // set img to image or diff
        if (doAttach) {
            // With -a unset, pixels that survived (value above 1e-07) take the original grey
            // value, while suppressed pixels keep their zero or tiny result value.
            for (int i = 0; i < temp.length; i++)
                if (temp[i] > 1e-07)
                    temp[i] = image[i];
        }

        // The output name is built from the input name, so -o expects -i to name a file with a '.'
        // extension.
        if (outPath != null) {  // create output name path
            // Inserts the suffix before the extension, e.g. "data/img.tif" becomes
            // "data/img_diff2nd2D.tif".
            String outFile = inPath.substring(0, inPath.lastIndexOf('.')) + "_diff2nd2D" +
                             inPath.substring(inPath.lastIndexOf('.'));
            // Only the file name is kept, e.g. "img_diff2nd2D.tif".
            if (outFile.indexOf('/') >= 0)
                outFile = outFile.substring(outFile.lastIndexOf('/') + 1);
            // An empty output path writes into the current directory.
            if (outPath.length() > 0)
                outFile = outPath + "/" + outFile;
            // Collapses doubled slashes one at a time, e.g. "out//img_diff2nd2D.tif" becomes
            // "out/img_diff2nd2D.tif".
            while (outFile.indexOf("//") >= 0)
                outFile = outFile.substring(0, outFile.indexOf("//")) + outFile.substring(outFile.indexOf("//") + 1);
            if (doLog)  // write parameters if wanted
                ps.println("write image to " + outFile);
            // The result is written with 32-bit samples, using the dimensions read from the input.
            xImageVolIO.writeIma32(outFile, temp, mx, my);
        }

        // display result if wanted
        if (doDisp)
            xDisplay.DispIma(mx, my, temp, "diff2nd2D image", true, 2);
    }


    /**
     * Runs the full float pipeline: optional Gauss smoothing, line detection by the variant chosen
     * from doNeg and doNms, iterative 3x3 thinning when doNms is set, and optional thresholded
     * region connection. data1 is never written; derivatives go to new arrays. The result is
     * {magnitude, angles}, each sized data1.length. angles comes straight from the detector and is
     * not changed by the thinning or thresholding steps.
     */
    public static float[][] diff2nd2D(float data1[], int dim[], float pixSiz[], double sigma[], double[] thres,
             int minSiz, boolean doNeg, boolean doNms, boolean doLog) {
        // Without smoothing, the detectors read the caller's array directly; they only read it.
        float[] temp = data1;

        // Gauss filtering if wanted
        if (sigma != null && (sigma[0] > 0.0 || sigma[1] > 0.0)) {
            if (doLog)
                ps.println("Gauss filtering");
            // Kernel width covers about four sigma on each side, e.g. sigma 1.0 gives 9 and sigma
            // 1.5 gives (int)13.0 = 13.
            int mx = (int)(8 * sigma[0] + 1);
            int my = (int)(8 * sigma[1] + 1);
            if (sigma[0] > 0.0 || sigma[1] > 0.0)
                temp = xGauss.gauss2D(data1, dim[0], dim[1], sigma[0], sigma[1], mx, my);
        }

        if (doLog)  // write parameters if wanted
            ps.println("calculate second derivatives");
        // Fresh output arrays; the detector fills them completely, using zero magnitude and NaN
        // angle as defaults.
        float[] data2 = new float[data1.length];
        float[] angles = new float[data1.length];
        // doNeg selects minValue-based detectors that report negative responses as positive
        // magnitudes; otherwise positive responses are kept. doNms adds directional neighbour
        // suppression.
        if (!doNeg)
            if (doNms)
                diff2DLinePosNMS(temp, data2, angles, dim, pixSiz);
            else diff2DLinePos(temp, data2, angles, dim, pixSiz);
        else if (doNms)
            diff2DLineNegNMS(temp, data2, angles, dim, pixSiz);
        else diff2DLineNeg(temp, data2, angles, dim, pixSiz);
        // From here on temp is the detector output, so the in-place thinning below never touches
        // the input image.
        temp = data2;

        // non-maxima suppression
        if (doNms) {
            if (doLog)  // write parameters if wanted
                ps.println("non-maxima suppression");
            // The 3x3 thinning runs even after directional suppression; it zeroes values below
            // 1e-05 and removes non-maximal pixels that bridge a line.
            nms(temp, dim, doLog);
        }

        // double thresholding
        if (thres != null) {
            if (doLog)
                ps.println("connect regions");
            // The magnitude image is passed with the relative low and high thresholds and the
            // minimum region size.
            xConnectRegion2Df conn = new xConnectRegion2Df(temp, dim[0], dim[1], thres[0], thres[1], minSiz);
            // Replaces the magnitude with the connected result; the angle array is still the
            // detector's.
            temp = conn.getConn();  // to get morphological calculated image
        }
        return new float[][]{temp, angles};
    }


    /**
     * Double-precision twin of the float pipeline with the same steps and order; only the
     * connection step uses xConnectRegion2D instead of xConnectRegion2Df.
     */
    public static double[][] diff2nd2D(double data1[], int dim[], double pixSiz[], double sigma[], double[] thres,
             int minSiz, boolean doNeg, boolean doNms, boolean doLog) {
        // Without smoothing the input array is read directly but never written.
        double[] temp = data1;

        // Gauss filtering if wanted
        if (sigma != null && (sigma[0] > 0.0 || sigma[1] > 0.0)) {
            if (doLog)
                ps.println("Gauss filtering");
            // Kernel size is 8*sigma+1 truncated, e.g. sigma 2.0 gives 17.
            int mx = (int)(8 * sigma[0] + 1);
            int my = (int)(8 * sigma[1] + 1);
            if (sigma[0] > 0.0 || sigma[1] > 0.0)
                temp = xGauss.gauss2D(data1, dim[0], dim[1], sigma[0], sigma[1], mx, my);
        }

        if (doLog)  // write parameters if wanted
            ps.println("calculate second derivatives");
        // Output buffers sized like the input; the detectors reset them to 0 and NaN before
        // filling.
        double[] data2 = new double[data1.length];
        double[] angles = new double[data1.length];
        // Same variant selection as the float overload: doNeg chooses the minValue detectors and
        // doNms the suppressing ones.
        if (!doNeg)
            if (doNms)
                diff2DLinePosNMS(temp, data2, angles, dim, pixSiz);
            else diff2DLinePos(temp, data2, angles, dim, pixSiz);
        else if (doNms)
            diff2DLineNegNMS(temp, data2, angles, dim, pixSiz);
        else diff2DLineNeg(temp, data2, angles, dim, pixSiz);
        // Thinning and thresholding operate on the detector output, not on data1.
        temp = data2;

        // non-maxima suppression
        if (doNms) {
            if (doLog)  // write parameters if wanted
                ps.println("non-maxima suppression");
            // In-place iterative thinning of the magnitude image.
            nms(temp, dim, doLog);
        }

        // double thresholding
        if (thres != null) {
            if (doLog)
                ps.println("connect regions");
            // Connects regions with the relative thresholds and drops those below minSiz.
            xConnectRegion2D conn = new xConnectRegion2D(temp, dim[0], dim[1], thres[0], thres[1], minSiz);
            // Only the magnitude is replaced; angles stay as computed.
            temp = conn.getConn();  // to get morphological calculated image
        }
        return new double[][]{temp, angles};
    }


    /**
     * Splits packed RGB ints into three channels and runs the double pipeline on each. It
     * optionally rescales magnitudes and scales angles into 0..255. The results are repacked into
     * two RGB int images, {magnitude, orientation}, with element [0] and [1] respectively.
     */
    public static int[][] diff2nd2DRGB(int data1[], int dim[], double pixSiz[], double sigma[], double[] thres,
             int minSiz, boolean doNeg, boolean doNms, boolean doNorm, boolean doLog) {

        // set RGB data to double[3][m] array for every color
        double[][] colo = new double[3][data1.length];
        // new Color(int) reads bits 16-23 as red, 8-15 as green and 0-7 as blue, ignoring alpha,
        // so each channel lands in 0..255.
        for (int i = 0; i < data1.length; i++) {
            Color col = new Color(data1[i]);
            colo[0][i] = col.getRed();
            colo[1][i] = col.getGreen();
            colo[2][i] = col.getBlue();
        }

        // calculate diff2nd2D
        double[][][] res = new double[2][3][];
        // Each channel is processed independently with the same parameters; its magnitude goes to
        // res[0][channel] and its angles to res[1][channel].
        for (int i = 0; i < 3; i++) {
            double[][] tmp = diff2nd2D(colo[i], dim, pixSiz, sigma, thres, minSiz, doNeg, doNms, doLog);
            res[0][i] = tmp[0];
            res[1][i] = tmp[1];
        }

        // normalize image if wanted
        if (doNorm) {
            // One minimum and maximum is taken over all three channels together, so the channels
            // keep their relative strengths.
            double[] mm = xMinMax.minmax(res[0]);
            // A flat image (max equal to min) is left unscaled, which avoids dividing by zero.
            if (mm[1] != mm[0]) {
                // Values are multiplied by 255/(max-min) without subtracting min, e.g. a range
                // 0..10 gives factor 25.5, so 10 becomes 255.
                double fac = 255d / (mm[1] - mm[0]);
                for (int c = 0; c < res[0].length; c++) {
                    for (int m = 0; m < res[0][c].length; m++) {
                        res[0][c][m] = (int)Math.round(res[0][c][m] * fac);
                    }
                }
            }
        }

        // compress orientation for display (255 / (2 pi))
        double fac = 40.58451048843331;
        // Angles run from 0 to at most 3*pi/4 + pi, about 5.50, which maps to about 223. NaN
        // angles become 0, because Math.round(NaN) returns 0.
        for (int c = 0; c < res[1].length; c++) {
            for (int m = 0; m < res[1][c].length; m++) {
                // Each angle is rounded to a whole number after scaling.
                res[1][c][m] = (int)Math.round(res[1][c][m] * fac);
            }
        }

        // set to RGB
        int[][] result = new int[2][data1.length];
        // The guard tests only the red channel, although all three channels come from identical
        // calls.
        if (res[0][0] != null)  // if gradient data exist
            for (int i = 0; i < 2; i++) {
                // new Color(r,g,b) throws IllegalArgumentException for components outside 0..255,
                // so without doNorm the magnitudes must already fit that range.
                for (int m = 0; m < data1.length; m++) {
                    result[i][m] = new Color((int)Math.round(res[i][0][m]), (int)Math.round(res[i][1][m]),
                       (int)Math.round(res[i][2][m])).getRGB();
                }
            }
        return result;
    }


    /**
     * Second derivatives in x, y and both diagonal directions
     */
    public static void diff2nd2D(float d[], float dx[], float dy[], float dxy[], float dyx[], int dim[], float pixSiz[]) {
        // Squared pixel sizes are needed because each second difference divides by h squared.
        float[] pix2 = {pixSiz[X] * pixSiz[X], pixSiz[Y] * pixSiz[Y]};
        // A third slot holds hx^2 + hy^2, the squared length of one diagonal step, used for both
        // diagonals.
        pix2 = new float[]{
            pixSiz[X] * pixSiz[X], pixSiz[Y] * pixSiz[Y], pix2[X] + pix2[Y]
        };
        // Reciprocals are computed once so the pixel loop only multiplies.
        float[] pix2r = {1.0f / pix2[X], 1.0f / pix2[Y], 1.0f / pix2[XY]};

        // Computes central second differences d[-1] + d[+1] - 2*d[0] along x, y and both
        // diagonals, scaled by 1/h^2. For example, values 1, 4, 1 along x with hx=1 give 1+1-8 =
        // -6, a ridge. Border pixels lacking a neighbour are not written, so they keep the
        // caller's values; the detectors pass fresh zeroed arrays.
        for (int x = 0; x < dim[X]; x++) {
            for (int y = 0; y < dim[Y]; y++) {
                int off = x + dim[X] * y;
                // 2*d[off] is shared by all four differences at this pixel.
                float val = 2 * d[off];
                // dx needs both horizontal neighbours, so columns 0 and mx-1 are skipped.
                if (x > 0 && x < dim[X] - 1)
                    dx[off] = pix2r[X] * (d[off - 1] + d[off + 1] - val);
                // dy needs both vertical neighbours, so the first and last rows are skipped.
                if (y > 0 && y < dim[Y] - 1)
                    dy[off] = pix2r[Y] * (d[off - dim[X]] + d[off + dim[X]] - val);
                // Diagonals need all four corner neighbours, so only interior pixels get them.
                if (x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1) {
                    // Uses the neighbours at (x+1,y+1) and (x-1,y-1).
                    dxy[off] = pix2r[XY] * (d[off + 1 + dim[X]] + d[off - 1 - dim[X]] - val);
                    // Uses the neighbours at (x-1,y+1) and (x+1,y-1).
                    dyx[off] = pix2r[XY] * (d[off - 1 + dim[X]] + d[off + 1 - dim[X]] - val);
                }
            }
        }
    }


    /**
     * Second derivatives in x, y and both diagonal directions
     */
    public static void diff2nd2D(double d[], double dx[], double dy[], double dxy[], double dyx[], int dim[], double pixSiz[]) {
        // Double version of the finite-difference step, with the same stencils, scaling and
        // untouched border pixels.
        double[] pix2 = {
            pixSiz[X] * pixSiz[X], pixSiz[Y] * pixSiz[Y]
        };
        // The third slot is hx^2 + hy^2, e.g. hx=1 and hy=2 give 5 as the diagonal divisor.
        pix2 = new double[]{
            pixSiz[X] * pixSiz[X], pixSiz[Y] * pixSiz[Y], pix2[X] + pix2[Y]
        };
        // Precomputed reciprocals of the three squared step lengths.
        double[] pix2r = {1 / pix2[X], 1 / pix2[Y], 1 / pix2[XY]};

        // Row-major offset x + mx*y; the border checks keep every neighbour index inside the
        // array.
        for (int x = 0; x < dim[X]; x++) {
            for (int y = 0; y < dim[Y]; y++) {
                int off = x + dim[X] * y;
                double val = 2 * d[off];
                // Horizontal second difference for interior columns.
                if (x > 0 && x < dim[X] - 1)
                    dx[off] = pix2r[X] * (d[off - 1] + d[off + 1] - val);
                // Vertical second difference for interior rows.
                if (y > 0 && y < dim[Y] - 1)
                    dy[off] = pix2r[Y] * (d[off - dim[X]] + d[off + dim[X]] - val);
                // Both diagonals for fully interior pixels only.
                if (x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1) {
                    dxy[off] = pix2r[XY] * (d[off + 1 + dim[X]] + d[off - 1 - dim[X]] - val);
                    dyx[off] = pix2r[XY] * (d[off - 1 + dim[X]] + d[off + 1 - dim[X]] - val);
                }
            }
        }
    }


    /**
     * Calculate Max-value and index 
     */
    public static float maxValue(float x, float y, float xy, float yx, int idx[]) {
        // Chooses the direction whose value has the largest absolute value and returns it with its
        // sign. For example, x=-3, y=2, xy=1, yx=0 returns -3 with idx X. A diagonal wins only if
        // it is strictly larger, so earlier directions win ties. Here an x/y tie goes to X because
        // of >=.
        float max;
        // Comparing absolute values lets a strong negative response win over a weaker positive
        // one.
        if (Math.abs(x) >= Math.abs(y)) {
            max = x;
            idx[0] = X;
        } else {
            max = y;
            idx[0] = Y;
        }
        // Strictly greater, so an equal diagonal keeps the axis direction.
        if (Math.abs(xy) > Math.abs(max)) {
            max = xy;
            idx[0] = XY;
        }
        // YX is tested last and must beat the current choice strictly.
        if (Math.abs(yx) > Math.abs(max)) {
            max = yx;
            idx[0] = YX;
        }
        return max;
    }


    /**
     * Calculate Max-value and index 
     */
    public static double maxValue(double x, double y, double xy, double yx, int idx[]) {
        // Same selection as the float version, except the first test is strict, so an x/y tie goes
        // to Y here. For example, x=2, y=-2 gives -2 with idx Y.
        double max;
        if (Math.abs(x) > Math.abs(y)) {
            max = x;
            idx[0] = X;
        } else {
            max = y;
            idx[0] = Y;
        }
        // The diagonals replace the choice only when strictly larger in magnitude.
        if (Math.abs(xy) > Math.abs(max)) {
            max = xy;
            idx[0] = XY;
        }
        if (Math.abs(yx) > Math.abs(max)) {
            max = yx;
            idx[0] = YX;
        }
        return max;
    }


    /**
     * Calculate Min-value and index 
     */
    public static float minValue(float x, float y, float xy, float yx, int idx[]) {
        // Picks the direction with the smallest absolute value, keeping its sign, with ties going
        // to the earlier candidate. For example, x=-3, y=0.5, xy=-2, yx=1 returns 0.5 with idx Y.
        // x and y tie toward Y.
        float min;
        if (Math.abs(x) < Math.abs(y)) {
            min = x;
            idx[0] = X;
        } else {
            min = y;
            idx[0] = Y;
        }
        // Strict comparison, so a diagonal must be smaller in magnitude to replace the current
        // choice.
        if (Math.abs(xy) < Math.abs(min)) {
            min = xy;
            idx[0] = XY;
        }
        if (Math.abs(yx) < Math.abs(min)) {
            min = yx;
            idx[0] = YX;
        }
        return min;
    }


    /**
     * Calculate Min-value and index 
     */
    public static double minValue(double x, double y, double xy, double yx, int idx[]) {
        // Double counterpart of minValue, with the same selection rule and tie-breaking (x/y ties
        // go to Y).
        double min;
        if (Math.abs(x) < Math.abs(y)) {
            min = x;
            idx[0] = X;
        } else {
            min = y;
            idx[0] = Y;
        }
        // A diagonal must have a strictly smaller magnitude to be chosen.
        if (Math.abs(xy) < Math.abs(min)) {
            min = xy;
            idx[0] = XY;
        }
        if (Math.abs(yx) < Math.abs(min)) {
            min = yx;
            idx[0] = YX;
        }
        return min;
    }


    /**
     * Line-detector for positive values
     */
    public static void diff2DLinePos(float d[], float mag[], float ang[], int dim[], float pixSiz[]) {
        // Keeps positive second-derivative responses. Each pixel takes the signed value of largest
        // magnitude from maxValue. If it is positive, it becomes the magnitude and its direction
        // angle is stored. Otherwise the magnitude stays 0 and the angle is offset by pi, e.g. a
        // dominant dx of -2 gives angle pi.
        int len = dim[X] * dim[Y];
        float[] dx = new float[len];
        float[] dy = new float[len];
        float[] dxy = new float[len];
        float[] dyx = new float[len];
        // The output arrays are reset because only positive pixels write a magnitude.
        Arrays.fill(mag, 0f);
        // The NaN default is overwritten at every pixel, since both branches write an angle.
        Arrays.fill(ang, Float.NaN);
        // angle corresponding to direction
        float[] angle = {Angle_X, Angle_Y, Angle_XY, Angle_YX};
        // get diff2nd2D
        diff2nd2D(d, dx, dy, dxy, dyx, dim, pixSiz);
        // maxValue reports the chosen direction through this one-element array.
        int[] idx = new int[1];  // index for direction
        for (int x = 0; x < dim[X]; x++) {
            for (int y = 0; y < dim[Y]; y++) {
                int off = x + dim[X] * y;
                // At border pixels the missing derivatives are 0, so only the available directions
                // can win.
                float m = maxValue(dx[off], dy[off], dxy[off], dyx[off], idx);
                // Zero counts as non-positive, so flat pixels get the pi-offset angle.
                if (m > 0) {
                    mag[off] = m;
                    ang[off] = angle[idx[0]];
                } else ang[off] = angle[idx[0]] + (float)Math.PI;
            }
        }
    }


    /**
     * Line-detector for positive values
     */
    public static void diff2DLinePos(double d[], double mag[], double ang[], int dim[], double pixSiz[]) {
        // Double version of the positive line detector with the same rule: a positive dominant
        // value gives a magnitude and its direction angle, otherwise magnitude 0 and angle plus
        // pi.
        int len = dim[X] * dim[Y];
        double[] dx = new double[len];
        double[] dy = new double[len];
        double[] dxy = new double[len];
        double[] dyx = new double[len];
        // A float zero literal widens to 0.0 for the double fill.
        Arrays.fill(mag, 0f);
        Arrays.fill(ang, Double.NaN);
        // angle corresponding to direction
        double[] angle = new double[]{xjava.canny.xCannyLine2D.Angle_X, xjava.canny.xCannyLine2D.Angle_Y, xjava.canny.xCannyLine2D.Angle_XY, xjava.canny.xCannyLine2D.Angle_YX};
        // get diff2nd2D
        diff2nd2D(d, dx, dy, dxy, dyx, dim, pixSiz);
        // Direction slot filled by maxValue for each pixel.
        int[] idx = new int[1];  // index for direction
        for (int x = 0; x < dim[X]; x++) {
            for (int y = 0; y < dim[Y]; y++) {
                int off = x + dim[X] * y;
                double m = maxValue(dx[off], dy[off], dxy[off], dyx[off], idx);
                // Only positive dominant responses produce magnitude.
                if (m > 0) {
                    mag[off] = m;
                    ang[off] = angle[idx[0]];
                } else ang[off] = angle[idx[0]] + Math.PI;
            }
        }
    }


    /**
     * Line-detector + NMS for positive values
     */
    public static void diff2DLinePosNMS(float d[], float mag[], float ang[], int dim[], float pixSiz[]) {
        // values
        int len = dim[X] * dim[Y];
        // Keeps a positive dominant response only where it is at least as large as the same
        // directional derivative at both neighbours along that direction. Pixels not kept stay at
        // magnitude 0 and angle NaN. Pixels whose needed neighbours lie outside the image are
        // never kept, e.g. column 0 with a dominant x response.
        float[] dx = new float[len];
        float[] dy = new float[len];
        float[] dxy = new float[len];
        float[] dyx = new float[len];
        // Suppressed pixels must read as 0 magnitude, so the output is cleared first.
        Arrays.fill(mag, 0f);
        // NaN marks pixels without a kept response; the directional nms variants never match NaN
        // against an angle constant.
        Arrays.fill(ang, Float.NaN);
        // temporary values
        diff2nd2D(d, dx, dy, dxy, dyx, dim, pixSiz);
        // Holds the dominant direction index from maxValue.
        int[] idx = new int[1];  // index for direction
        for (int x = 0; x < dim[X]; x++) {
            for (int y = 0; y < dim[Y]; y++) {
                int off = x + dim[X] * y;
                // Selection is by absolute value, so a pixel whose strongest response is negative
                // is skipped even if another direction is positive.
                float m = maxValue(dx[off], dy[off], dxy[off], dyx[off], idx);
                // m is compared only with the same derivative at the two neighbours; for example,
                // dx values 3, 5, 4 along a row keep the 5.
                if (m > 0)  // only positive values
                    switch (idx[0]) {
                        case X:
                            // Both horizontal neighbours must exist.
                            if (x > 0 && x < dim[X] - 1) {
                                // Equal neighbours still keep the pixel because of >=, so plateaus
                                // survive as more than one pixel wide.
                                if (m >= dx[x + 1 + y * dim[X]] && m >= dx[x - 1 + y * dim[X]]) {
                                    mag[off] = m;
                                    ang[off] = Angle_X;
                                }
                            }
                            break;
                        case Y:
                            // Both vertical neighbours must exist.
                            if (y > 0 && y < dim[Y] - 1) {
                                // Compares dy below and above.
                                if (m >= dy[x + (y + 1) * dim[X]] && m >= dy[x + (y - 1) * dim[X]]) {
                                    mag[off] = m;
                                    ang[off] = Angle_Y;
                                }
                            }
                            break;
                        case XY:
                            // Diagonal comparisons need interior pixels.
                            if (x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1) {
                                // Compares along the (x+1,y+1) to (x-1,y-1) diagonal.
                                if (m >= dxy[x + 1 + (y + 1) * dim[X]] && m >= dxy[x - 1 + (y - 1) * dim[X]]) {
                                    mag[off] = m;
                                    ang[off] = Angle_XY;
                                }
                            }
                            break;
                        // Any other index is YX, compared along the (x+1,y-1) to (x-1,y+1)
                        // diagonal.
                        default:
                            if (x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1) {
                                if (m >= dyx[x + 1 + (y - 1) * dim[X]] && m >= dyx[x - 1 + (y + 1) * dim[X]]) {
                                    mag[off] = m;
                                    ang[off] = Angle_YX;
                                }
                            }
                    }  // end swich
            }  // end all pixels (y)
        }  // end all pixels (x)
    }


    /**
     * Line-detector + NMS for positive values
     */
    public static void diff2DLinePosNMS(double d[], double mag[], double ang[], int dim[], double pixSiz[]) {
        // values
        int len = dim[X] * dim[Y];
        // Double version of the positive detector with directional suppression. The rules match
        // the float version: keep m if it is at least both same-direction neighbours, with border
        // pixels excluded.
        double[] dx = new double[len];
        double[] dy = new double[len];
        double[] dxy = new double[len];
        double[] dyx = new double[len];
        // Clears magnitudes so suppressed pixels read 0.
        Arrays.fill(mag, 0f);
        // NaN angle marks pixels not kept.
        Arrays.fill(ang, Double.NaN);
        // temporary values
        diff2nd2D(d, dx, dy, dxy, dyx, dim, pixSiz);
        // Receives the dominant direction index.
        int[] idx = new int[1];  // index for direction
        for (int x = 0; x < dim[xjava.canny.xCannyLine2D.X]; x++) {
            for (int y = 0; y < dim[xjava.canny.xCannyLine2D.Y]; y++) {
                int off = x + dim[xjava.canny.xCannyLine2D.X] * y;
                // Signed value of largest magnitude; only positive values continue.
                double m = maxValue(dx[off], dy[off], dxy[off], dyx[off], idx);
                if (m > 0)  // only positive values
                    switch (idx[0]) {
                        case xjava.canny.xCannyLine2D.X:
                            if (x > 0 && x < dim[xjava.canny.xCannyLine2D.X] - 1) {
                                // m >= both neighbours along x keeps the pixel.
                                if (m >= dx[x + 1 + y * dim[xjava.canny.xCannyLine2D.X]] && m >= dx[x - 1 + y * dim[xjava.canny.xCannyLine2D.X]]) {
                                    mag[off] = m;
                                    ang[off] = xjava.canny.xCannyLine2D.Angle_X;
                                }
                            }
                            break;
                        case xjava.canny.xCannyLine2D.Y:
                            if (y > 0 && y < dim[xjava.canny.xCannyLine2D.Y] - 1) {
                                // Vertical neighbour test.
                                if (m >= dy[x + (y + 1) * dim[xjava.canny.xCannyLine2D.X]] && m >= dy[x + (y - 1) * dim[xjava.canny.xCannyLine2D.X]]) {
                                    mag[off] = m;
                                    ang[off] = xjava.canny.xCannyLine2D.Angle_Y;
                                }
                            }
                            break;
                        case xjava.canny.xCannyLine2D.XY:
                            if (x > 0 && x < dim[xjava.canny.xCannyLine2D.X] - 1 && y > 0 && y < dim[xjava.canny.xCannyLine2D.Y] - 1) {
                                // Main-diagonal neighbour test.
                                if (m >= dxy[x + 1 + (y + 1) * dim[xjava.canny.xCannyLine2D.X]] && m >= dxy[x - 1 + (y - 1) * dim[xjava.canny.xCannyLine2D.X]]) {
                                    mag[off] = m;
                                    ang[off] = xjava.canny.xCannyLine2D.Angle_XY;
                                }
                            }
                            break;
                        default:
                            if (x > 0 && x < dim[xjava.canny.xCannyLine2D.X] - 1 && y > 0 && y < dim[xjava.canny.xCannyLine2D.Y] - 1) {
                                // Anti-diagonal neighbour test.
                                if (m >= dyx[x + 1 + (y - 1) * dim[xjava.canny.xCannyLine2D.X]] && m >= dyx[x - 1 + (y + 1) * dim[xjava.canny.xCannyLine2D.X]]) {
                                    mag[off] = m;
                                    ang[off] = xjava.canny.xCannyLine2D.Angle_YX;
                                }
                            }
                    }  // end swich
            }  // end all pixels (y)
        }  // end all pixels (x)
    }


    /**
     * Line-detector for negative values
     */
    public static void diff2DLineNeg(float d[], float mag[], float ang[], int dim[], float pixSiz[]) {
        // values
        int len = dim[X] * dim[Y];
        // Keeps negative responses, using minValue and so the direction with the smallest absolute
        // second derivative. A negative chosen value is stored as the positive magnitude -m.
        // Otherwise the magnitude stays 0 and the angle gets +pi, e.g. a chosen dy of 0.5 gives
        // angle 3*pi/2.
        float[] dx = new float[len];
        float[] dy = new float[len];
        float[] dxy = new float[len];
        float[] dyx = new float[len];
        // Cleared because only negative pixels write a magnitude.
        Arrays.fill(mag, 0f);
        // Every pixel gets an angle in one branch, so the NaN fill is overwritten.
        Arrays.fill(ang, Float.NaN);
        // angle corresponding to direction
        float[] angle = new float[]{Angle_X, Angle_Y, Angle_XY, Angle_YX};
        // temporary values
        diff2nd2D(d, dx, dy, dxy, dyx, dim, pixSiz);
        // Direction slot written by minValue.
        int[] idx = new int[1];  // index for direction
        for (int x = 0; x < dim[X]; x++) {
            for (int y = 0; y < dim[Y]; y++) {
                int off = x + dim[X] * y;
                // Border pixels have zero derivatives in missing directions, so minValue often
                // picks one of those zeros there.
                float m = minValue(dx[off], dy[off], dxy[off], dyx[off], idx);
                // Zero is not negative, so it falls to the pi-offset branch.
                if (m < 0) {
                    // The sign is flipped so callers always see non-negative magnitudes.
                    mag[off] = -m;
                    ang[off] = angle[idx[0]];
                } else ang[off] = angle[idx[0]] + (float)Math.PI;
            }
        }
    }


    /**
     * Line-detector for negative values
     */
    public static void diff2DLineNeg(double d[], double mag[], double ang[], int dim[], double pixSiz[]) {
        // values
        int len = dim[X] * dim[Y];
        // Double version of the negative detector with the same selection by smallest magnitude
        // and the sign flip.
        double[] dx = new double[len];
        double[] dy = new double[len];
        double[] dxy = new double[len];
        double[] dyx = new double[len];
        // Output reset before filling.
        Arrays.fill(mag, 0f);
        Arrays.fill(ang, Double.NaN);
        // angle corresponding to direction
        double[] angle = new double[]{Angle_X, Angle_Y, Angle_XY, Angle_YX};
        // temporary values
        diff2nd2D(d, dx, dy, dxy, dyx, dim, pixSiz);
        // Direction index from minValue.
        int[] idx = new int[1];  // index for direction
        for (int x = 0; x < dim[X]; x++) {
            for (int y = 0; y < dim[Y]; y++) {
                int off = x + dim[X] * y;
                // Chosen by smallest absolute value, sign kept.
                double m = minValue(dx[off], dy[off], dxy[off], dyx[off], idx);
                // Only negative responses give a magnitude.
                if (m < 0) {
                    mag[off] = -m;
                    ang[off] = angle[idx[0]];
                } else ang[off] = angle[idx[0]] + Math.PI;
            }
        }
    }


    /**
     * Line-detector + NMS for negative values
     */
    public static void diff2DLineNegNMS(float d[], float mag[], float ang[], int dim[], float pixSiz[]) {
        // values
        int len = dim[X] * dim[Y];
        // Negative-response detector with directional suppression. The chosen value m from
        // minValue must be below zero and no greater than the same-direction derivative at both
        // neighbours. Kept pixels store -m and the angle constant; others stay 0 and NaN. For
        // example, dx values -1, -4, -2 keep the -4 as magnitude 4.
        float[] dx = new float[len];
        float[] dy = new float[len];
        float[] dxy = new float[len];
        float[] dyx = new float[len];
        // Suppressed pixels must read as 0.
        Arrays.fill(mag, 0f);
        // NaN marks pixels without a kept response.
        Arrays.fill(ang, Float.NaN);
        // temporary values
        diff2nd2D(d, dx, dy, dxy, dyx, dim, pixSiz);
        // Receives the direction from minValue.
        int[] idx = new int[1];  // index for direction
        for (int x = 0; x < dim[X]; x++) {
            for (int y = 0; y < dim[Y]; y++) {
                int off = x + dim[X] * y;
                // Direction with the smallest magnitude, sign kept.
                float m = minValue(dx[off], dy[off], dxy[off], dyx[off], idx);
                if (m < 0)  // only negative values
                    switch (idx[0]) {
                        case X:
                            if (x > 0 && x < dim[X] - 1) {
                                // <= keeps equal neighbours, so flat negative stretches survive.
                                if (m <= dx[x + 1 + y * dim[X]] && m <= dx[x - 1 + y * dim[X]]) {
                                    mag[off] = -m;
                                    ang[off] = Angle_X;
                                }
                            }
                            break;
                        case Y:
                            if (y > 0 && y < dim[Y] - 1) {
                                // Vertical comparison for interior rows.
                                if (m <= dy[x + (y + 1) * dim[X]] && m <= dy[x + (y - 1) * dim[X]]) {
                                    mag[off] = -m;
                                    ang[off] = Angle_Y;
                                }
                            }
                            break;
                        case XY:
                            if (x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1) {
                                // Main-diagonal comparison for interior pixels.
                                if (m <= dxy[x + 1 + (y + 1) * dim[X]] && m <= dxy[x - 1 + (y - 1) * dim[X]]) {
                                    mag[off] = -m;
                                    ang[off] = Angle_XY;
                                }
                            }
                            break;
                        default:
                            if (x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1) {
                                // Anti-diagonal comparison for interior pixels.
                                if (m <= dyx[x + 1 + (y - 1) * dim[X]] && m <= dyx[x - 1 + (y + 1) * dim[X]]) {
                                    mag[off] = -m;
                                    ang[off] = Angle_YX;
                                }
                            }
                    }  // end switch
            }  // end all pixels (y)
        }  // end all pixels (x)
    }


    /**
     * Line-detector + NMS for negative values
     */
    public static void diff2DLineNegNMS(double d[], double mag[], double ang[], int dim[], double pixSiz[]) {
        // values
        int len = dim[X] * dim[Y];
        // Double counterpart of the suppressing negative detector, with identical neighbour and
        // border rules.
        double[] dx = new double[len];
        double[] dy = new double[len];
        double[] dxy = new double[len];
        double[] dyx = new double[len];
        // Magnitudes start at zero.
        Arrays.fill(mag, 0f);
        // Unkept pixels keep NaN angles.
        Arrays.fill(ang, Double.NaN);
        // temporary values
        diff2nd2D(d, dx, dy, dxy, dyx, dim, pixSiz);
        // Direction index from minValue.
        int[] idx = new int[1];  // index for direction
        for (int x = 0; x < dim[X]; x++) {
            for (int y = 0; y < dim[Y]; y++) {
                int off = x + dim[X] * y;
                // Signed value of smallest magnitude.
                double m = minValue(dx[off], dy[off], dxy[off], dyx[off], idx);
                if (m < 0)  // only negative values
                    switch (idx[0]) {
                        case X:
                            if (x > 0 && x < dim[X] - 1) {
                                // Horizontal neighbour test.
                                if (m <= dx[x + 1 + y * dim[X]] && m <= dx[x - 1 + y * dim[X]]) {
                                    mag[off] = -m;
                                    ang[off] = Angle_X;
                                }
                            }
                            break;
                        case Y:
                            if (y > 0 && y < dim[Y] - 1) {
                                // Vertical neighbour test.
                                if (m <= dy[x + (y + 1) * dim[X]] && m <= dy[x + (y - 1) * dim[X]]) {
                                    mag[off] = -m;
                                    ang[off] = Angle_Y;
                                }
                            }
                            break;
                        case XY:
                            if (x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1) {
                                // Main-diagonal neighbour test.
                                if (m <= dxy[x + 1 + (y + 1) * dim[X]] && m <= dxy[x - 1 + (y - 1) * dim[X]]) {
                                    mag[off] = -m;
                                    ang[off] = Angle_XY;
                                }
                            }
                            break;
                        default:
                            if (x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1) {
                                // Anti-diagonal neighbour test.
                                if (m <= dyx[x + 1 + (y - 1) * dim[X]] && m <= dyx[x - 1 + (y + 1) * dim[X]]) {
                                    mag[off] = -m;
                                    ang[off] = Angle_YX;
                                }
                            }
                    }  // end switch
            }  // end all pixels (y)
        }  // end all pixels (x)
    }


    /**
     * Iterative NMS for non-direction (speeded up)
     */
    public static void nms(float d[], int dim[]) {
        // Delegates to the logging variant with logging off.
        nms(d, dim, false);
    }


    /**
     * Iterative NMS for non-direction (speeded up)
     */
    public static void nms(double d[], int dim[]) {
        // Delegates to the logging variant with logging off.
        nms(d, dim, false);
    }


    /**
     * Iterative NMS for non-direction (speeded up)
     */
    public static void nms(float d[], int dim[], boolean doLog) {
        // Values at or below 1e-05 are zeroed first, so later tests treat them as background.
        for (int i = 0; i < d.length; i++)
            if (d[i] <= 1e-05f)
                d[i] = 0.0f;
        // run numbers the passes for the log, count holds the survivors at the end, and cntr holds
        // the deletions in the current pass.
        int run = 0, count = 0, cntr;
        // Passes repeat until one deletes nothing. Deletions happen in place during the raster
        // scan (y outer, x inner), so later pixels in the same pass already see the zeros.
        do {
            cntr = 0;
            for (int y=0;y<dim[Y];y++)
            for (int x=0;x<dim[X];x++) {
                // Row-major index of the centre pixel.
                int idx=x+y*dim[X];
                if (d[idx] > 1e-05f) {
                    boolean del = true;  // reset condition for deletion
                    // 3x3 window in row order with the centre at 4; cells outside the image stay
                    // 0.
                    float[] nbr = new float[9];
                    for (int j=-1;j<=1;j++)
                    for (int i=-1;i<=1;i++) {
                        // Only in-image neighbours are copied, so border pixels see zero padding.
                        if (0 <= x+i && x+i < dim[X] && 0 <= y+j && y+j < dim[Y])
                        nbr[1+i+(1+j)*3] = d[idx+i+j*dim[X]];
                    }
                    // check if there are neighbours
                    int cnt=0; float minv=Float.MAX_VALUE, maxv=-Float.MAX_VALUE;
                    for (int m=0;m<nbr.length;m++)
                        if (nbr[m] > 1e-05f) {
                            cnt++;
                            minv = (nbr[m]<minv) ? nbr[m] : minv;
                            maxv = (nbr[m]>maxv) ? nbr[m] : maxv;
                        }
                    // if value is not maximum
                    del = (d[idx] < maxv)?true:false;
                    // only if three to six pixels are set
                    del = (cnt < 7 && cnt > 2)?del:false;
                    // if every neighbour has a neighbour (value != 0), then check neighbourhood as region
                    if (del) {
                        // Zeroing the centre lets the next check test whether the neighbours stay
                        // together without it.
                        nbr[4]=0.0f;  // set the center to zero for checking
                        // get first non-zero
                        int m; for (m=0;m<nbr.length;m++) if (nbr[m] > 1e-05f) break;
                        // If no set neighbour remains, nothing can be bridged and the pixel is
                        // kept.
                        if (m == nbr.length) del = false;
                        else {
                            // check for connectivity
                            int[] reg=xnRegGrow2D.reggro2D(3, 3, m, 8, minv, Float.MAX_VALUE, nbr);
                            // Deletion needs the returned array to hold at least cnt-1 entries,
                            // the number of set neighbours without the centre.
                            del = (reg.length >= cnt-1)?true:false;
                        }
                    }
                    // check if surrounding is a 2D line (left in Y and in X direction)
                    if (del) {
                        // Bounding box of the set neighbours within the window, in window
                        // coordinates 0..2.
                        int minx=Integer.MAX_VALUE, maxx=Integer.MIN_VALUE, miny=Integer.MAX_VALUE, maxy=Integer.MIN_VALUE;
                        for (int j=0;j<3;j++)
                        for (int i=0;i<3;i++)
                            if (nbr[i+j*3] > 1e-05f) {
                                minx=(i<minx)?i:minx; maxx=(i>maxx)?i:maxx;
                                miny=(j<miny)?j:miny; maxy=(j>maxy)?j:maxy;
                            }
                        // Deletion needs the neighbours to span the full window in x or in y; for
                        // example, neighbours at (0,1) and (2,1) span x, while (0,0), (1,0) and
                        // (0,1) span neither.
                        if (!(minx ==0 && maxx==2) && !(miny ==0 && maxy==2)) del = false;
                    }
                    if (del) {
                        // The centre is removed at once, changing the windows of pixels scanned
                        // later in this pass.
                        d[idx]=0.0f;
                        cntr++;
                    }
                }
            }
            // Reports the deletions of this pass when logging.
            if (doLog) ps.println("deleted at run "+run+": "+cntr);
            run++;
        } while (cntr > 0);
        // Counts the pixels left above 1e-05 for the final log line.
        for (int i = 0; i < d.length; i++)
            if (d[i] > 1e-05f)
                count++;
        if (doLog) ps.println("Count: "+count);
    }


    /**
     * Iterative NMS for non-direction (speeded up)
     */
    public static void nms(double d[], int dim[], boolean doLog) {
        // Zeroes values at or below 1e-05 (a float literal, widened) before thinning.
        for (int i = 0; i < d.length; i++)
            if (d[i] <= 1e-05f)
                d[i] = 0.0d;
        // Pass counter, survivor count and per-pass deletion count.
        int run = 0, count = 0, cntr;
        // Repeats full raster passes until a pass deletes nothing; deletions are in place.
        do {
            cntr = 0;
            for (int y=0;y<dim[xjava.canny.xCannyLine2D.Y];y++)
            for (int x=0;x<dim[xjava.canny.xCannyLine2D.X];x++) {
                // Row-major centre index.
                int idx=x+y*dim[xjava.canny.xCannyLine2D.X];
                if (d[idx] > 1e-05f) {
                    boolean del = true;  // reset condition for deletion
                    // 3x3 window, zero outside the image, centre at index 4.
                    double[] nbr = new double[9];
                    for (int j=-1;j<=1;j++)
                    for (int i=-1;i<=1;i++) {
                        // Bounds check keeps neighbour reads inside the image.
                        if (0 <= x+i && x+i < dim[xjava.canny.xCannyLine2D.X] && 0 <= y+j && y+j < dim[xjava.canny.xCannyLine2D.Y])
                        nbr[1+i+(1+j)*3] = d[idx+i+j*dim[xjava.canny.xCannyLine2D.X]];
                    }
                    // check if there are neighbours
                    int cnt=0; double minv=Double.MAX_VALUE, maxv=-Double.MAX_VALUE;
                    for (int m=0;m<nbr.length;m++)
                        if (nbr[m] > 1e-05f) {
                            cnt++;
                            minv = (nbr[m]<minv) ? nbr[m] : minv;
                            maxv = (nbr[m]>maxv) ? nbr[m] : maxv;
                        }
                    // if value is not maximum
                    del = (d[idx] < maxv)?true:false;
                    // only if three to six pixels are set
                    del = (cnt < 7 && cnt > 2)?del:false;
                    // if every neighbour has a neighbour (value != 0), then check neighbourhood as region
                    if (del) {
                        // The centre is removed before the neighbour connectivity test.
                        nbr[4]=0.0f;  // set the center to zero for checking
                        // get first non-zero
                        int m; for (m=0;m<nbr.length;m++) if (nbr[m] > 1e-05f) break;
                        // With no set neighbour there is nothing to test and the pixel is kept.
                        if (m == nbr.length) del = false;
                        else {
                            // check for connectivity
                            int[] reg=xnRegGrow2D.reggro2D(3, 3, m, 8, minv, Double.MAX_VALUE, nbr);
                            // All cnt-1 neighbours must be returned for deletion to go ahead.
                            del = (reg.length >= cnt-1)?true:false;
                        }
                    }
                    // check if surrounding is a 2D line (left in Y and in X direction)
                    if (del) {
                        // Extent of the set neighbours inside the window.
                        int minx=Integer.MAX_VALUE, maxx=Integer.MIN_VALUE, miny=Integer.MAX_VALUE, maxy=Integer.MIN_VALUE;
                        for (int j=0;j<3;j++)
                        for (int i=0;i<3;i++)
                            if (nbr[i+j*3] > 1e-05f) {
                                minx=(i<minx)?i:minx; maxx=(i>maxx)?i:maxx;
                                miny=(j<miny)?j:miny; maxy=(j>maxy)?j:maxy;
                            }
                        // Neighbours must reach both the left and right columns, or both the top
                        // and bottom rows.
                        if (!(minx ==0 && maxx==2) && !(miny ==0 && maxy==2)) del = false;
                    }
                    // Deletes in place and counts the deletion for this pass.
                    if (del) {
                        d[idx]=0.0d;
                        cntr++;
                    }
                }
            }
            // Per-pass deletion count when logging.
            if (doLog) ps.println("deleted at run "+run+": "+cntr);
            run++;
        } while (cntr > 0);
        // Survivors above 1e-05 are counted for the log.
        for (int i = 0; i < d.length; i++)
            if (d[i] > 1e-05f)
                count++;
        if (doLog) ps.println("Count: "+count);
    }


    /**
     * Iterative NMS for maximal and minimal direction.
     * Must be one pixel thin,
     */
    public static void nms(float d[], float ang[], int dim[]) {
        // necessary variables
        int run = 0;  // number of runs
        // The pass loop ends only after a pass with no deletions.
        int cntr;  // counter for deleted pixels
        // Each pass zeroes positive pixels that are smaller than a neighbour on either side along
        // their stored direction, in place and in x-outer order. A pixel whose angle is NaN or
        // plus pi matches no constant and is never deleted.
        do {
            cntr = 0;
            // process to retrieve all non-NMS pixel
            for (int x = 0; x < dim[X]; x++) {
                for (int y = 0; y < dim[Y]; y++) {
                    int off = x + dim[X] * y;
                    // The pixel value compared against its directional neighbours.
                    float lcMax = d[off];
                    // Zero and negative pixels are skipped.
                    if (lcMax > 0) {
                        // Angles match when they lie within 1e-07 of a constant; Math.abs(NaN - c)
                        // < 1e-07 is false, so NaN angles fall through every branch.
                        if (Math.abs(ang[off] - Angle_X) < 1e-07) {  // test for X
                            // Compares with the right and left neighbours.
                            if ((x > 0 && x < dim[X] - 1 && lcMax < d[x + 1 + y * dim[X]]) || (lcMax < d[x - 1 + y * dim[X]])) {
                                d[off] = 0.0f;
                                cntr++;
                            }
                        } else if (Math.abs(ang[off] - Angle_Y) < 1e-07) {  // test for Y
                            // Compares with the neighbours below and above.
                            if ((y > 0 && y < dim[Y] - 1 && lcMax < d[x + (y + 1) * dim[X]]) || (lcMax < d[x + (y - 1) * dim[X]])) {
                                d[off] = 0.0f;
                                cntr++;
                            }
                        } else if (Math.abs(ang[off] - Angle_XY) < 1e-07) {  // test for XY
                            // Compares along the main diagonal.
                            if ((x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1 && lcMax < d[x + 1 + (y + 1) * dim[X]]) || (lcMax < d[x - 1 + (y - 1) * dim[X]])) {
                                d[off] = 0.0f;
                                cntr++;
                            }
                        } else if (Math.abs(ang[off] - Angle_YX) < 1e-07) {  // test for YX
                            // Compares along the anti-diagonal.
                            if ((x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1 && lcMax < d[x + 1 + (y - 1) * dim[X]]) || (lcMax < d[x - 1 + (y + 1) * dim[X]])) {
                                d[off] = 0.0f;
                                cntr++;
                            }
                        }
                    }
                }
            }
            // The pass's deletion count is printed to ps on every pass, with no logging switch.
            ps.println(cntr);
            run++;
        } while (cntr > 0);
    }


    /**
     * Iterative NMS for maximal and minimal direction.
     * Must be one pixel thin,
     */
    public static void nms(double d[], double ang[], int dim[]) {
        // necessary variables
        int run = 0;  // number of runs
        // Deletions in the current pass; zero ends the loop.
        int cntr;  // counter for deleted pixels
        // Double version of the iterative directional suppression, with the same angle matching
        // and neighbour comparisons.
        do {
            cntr = 0;
            // process to retrieve all non-NMS pixel
            for (int x = 0; x < dim[xjava.canny.xCannyLine2D.X]; x++) {
                for (int y = 0; y < dim[xjava.canny.xCannyLine2D.Y]; y++) {
                    int off = x + dim[xjava.canny.xCannyLine2D.X] * y;
                    // Value of the pixel under test.
                    double lcMax = d[off];
                    // Only positive pixels are candidates.
                    if (lcMax > 0) {
                        // Tolerant angle match; NaN never matches.
                        if (Math.abs(ang[off] - xjava.canny.xCannyLine2D.Angle_X) < 1e-07) {  // test for X
                            // Horizontal neighbour comparison.
                            if ((x > 0 && x < dim[xjava.canny.xCannyLine2D.X] - 1 && lcMax < d[x + 1 + y * dim[xjava.canny.xCannyLine2D.X]]) || (lcMax < d[x - 1 + y * dim[xjava.canny.xCannyLine2D.X]])) {
                                d[off] = 0.0f;
                                cntr++;
                            }
                        } else if (Math.abs(ang[off] - xjava.canny.xCannyLine2D.Angle_Y) < 1e-07) {  // test for Y
                            // Vertical neighbour comparison.
                            if ((y > 0 && y < dim[xjava.canny.xCannyLine2D.Y] - 1 && lcMax < d[x + (y + 1) * dim[xjava.canny.xCannyLine2D.X]]) || (lcMax < d[x + (y - 1) * dim[xjava.canny.xCannyLine2D.X]])) {
                                d[off] = 0.0f;
                                cntr++;
                            }
                        } else if (Math.abs(ang[off] - xjava.canny.xCannyLine2D.Angle_XY) < 1e-07) {  // test for XY
                            // Main-diagonal neighbour comparison.
                            if ((x > 0 && x < dim[xjava.canny.xCannyLine2D.X] - 1 && y > 0 && y < dim[xjava.canny.xCannyLine2D.Y] - 1 && lcMax < d[x + 1 + (y + 1) * dim[xjava.canny.xCannyLine2D.X]]) || (lcMax < d[x - 1 + (y - 1) * dim[xjava.canny.xCannyLine2D.X]])) {
                                d[off] = 0.0f;
                                cntr++;
                            }
                        } else if (Math.abs(ang[off] - xjava.canny.xCannyLine2D.Angle_YX) < 1e-07) {  // test for YX
                            // Anti-diagonal neighbour comparison.
                            if ((x > 0 && x < dim[xjava.canny.xCannyLine2D.X] - 1 && y > 0 && y < dim[xjava.canny.xCannyLine2D.Y] - 1 && lcMax < d[x + 1 + (y - 1) * dim[xjava.canny.xCannyLine2D.X]]) || (lcMax < d[x - 1 + (y + 1) * dim[xjava.canny.xCannyLine2D.X]])) {
                                d[off] = 0.0f;
                                cntr++;
                            }
                        }
                    }
                }
            }
            // Prints the pass count unconditionally.
            ps.println(cntr);
            run++;
        } while (cntr > 0);
    }


    /**
     * Iterative NMS for maximal and minimal direction.
     * Must be one pixel thin.
     * Tests only in direction of angle.
     */
    public static void nms1(float d[], float ang[], int dim[]) {
        // necessary variables
        int run = 0;  // number of runs
        // Deletions per pass; the loop stops at zero.
        int cntr;  // counter for deleted pixels

        // set values below 1e-7 to zero
        for (int x = 0; x < dim[X]; x++) {
            for (int y = 0; y < dim[Y]; y++) {
                int off = x + dim[X] * y;
                if (d[off] < 1e-07)
                    d[off] = 0f;
            }
        }

        // delete pixels closest to boundary
        do {
            cntr = 0;
            // process to retrieve all non-NMS pixel
            for (int x = 0; x < dim[X]; x++) {
                for (int y = 0; y < dim[Y]; y++) {
                    int off = x + dim[X] * y;
                    // Value of the pixel being tested.
                    float lcMax = d[off];
                    // Skips the pixels that are already zero.
                    if (lcMax > 0) {
                        // Angle matched with tolerance 1e-07; NaN angles match nothing.
                        if (Math.abs(ang[off] - Angle_X) < 1e-07) {  // test for X
                            // Zero on the left and larger on the right, or zero on the right and
                            // larger on the left.
                            if ((x > 0 && x < dim[X] - 1 && d[x - 1 + y * dim[X]] == 0.0f && lcMax < d[x + 1 + y * dim[X]])
                                    || (d[x + 1 + y * dim[X]] == 0.0f && lcMax < d[x - 1 + y * dim[X]])) {
                                d[off] = 0.0f;
                                cntr++;
                            }
                        } else if (Math.abs(ang[off] - Angle_Y) < 1e-07) {  // test for Y
                            // The same end test along y.
                            if ((y > 0 && y < dim[Y] - 1 && d[x + (y - 1) * dim[X]] == 0.0f && lcMax < d[x + (y + 1) * dim[X]])
                                    || (d[x + (y + 1) * dim[X]] == 0.0f && lcMax < d[x + (y - 1) * dim[X]])) {
                                d[off] = 0.0f;
                                cntr++;
                            }
                        } else if (Math.abs(ang[off] - Angle_XY) < 1e-07) {  // test for XY
                            // The same end test along the main diagonal.
                            if ((x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1 && d[x - 1 + (y - 1) * dim[X]] == 0.0f && lcMax < d[x + 1 + (y + 1) * dim[X]])
                                    || (d[x + 1 + (y + 1) * dim[X]] == 0.0f && lcMax < d[x - 1 + (y - 1) * dim[X]])) {
                                d[off] = 0.0f;
                                cntr++;
                            }
                        } else if (Math.abs(ang[off] - Angle_YX) < 1e-07) {  // test for YX
                            // The same end test along the anti-diagonal.
                            if ((x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1 && d[x - 1 + (y + 1) * dim[X]] == 0.0f && lcMax < d[x + 1 + (y - 1) * dim[X]])
                                    || (d[x + 1 + (y - 1) * dim[X]] == 0.0f && lcMax < d[x - 1 + (y + 1) * dim[X]])) {
                                d[off] = 0.0f;
                                cntr++;
                            }
                        }
                    }
                }
            }
            // The deletion count is printed each pass regardless of any logging setting.
            ps.println(cntr);
            run++;
        } while (cntr > 0);
    }


    /**
     * Iterative NMS for maximal and minimal direction.
     * Must be one pixel thin.
     * Tests only in direction of angle.
     */
    public static void nms1(double d[], double ang[], int dim[]) {
        // necessary variables
        int run = 0;  // number of runs
        // Counts the deletions in a pass; the loop stops at zero.
        int cntr;  // counter for deleted pixels

        // reset values below 1e-7 to zero
        for (int x = 0; x < dim[xjava.canny.xCannyLine2D.X]; x++) {
            for (int y = 0; y < dim[xjava.canny.xCannyLine2D.Y]; y++) {
                int off = x + dim[xjava.canny.xCannyLine2D.X] * y;
                if (d[off] < 1e-07)
                    d[off] = 0.0d;
            }
        }

        // delete pixels closest to boundary
        do {
            cntr = 0;
            // process to retrieve all non-NMS pixel
            for (int x = 0; x < dim[xjava.canny.xCannyLine2D.X]; x++) {
                for (int y = 0; y < dim[xjava.canny.xCannyLine2D.Y]; y++) {
                    int off = x + dim[xjava.canny.xCannyLine2D.X] * y;
                    // Value of the pixel being tested.
                    double lcMax = d[off];
                    // Already-zero pixels are skipped.
                    if (lcMax > 0) {
                        if (Math.abs(ang[off] - xjava.canny.xCannyLine2D.Angle_X) < 1e-07) {  // test for X
                            // Horizontal end test: one side zero, the other side larger.
                            if ((x > 0 && x < dim[xjava.canny.xCannyLine2D.X] - 1 && d[x - 1 + y * dim[xjava.canny.xCannyLine2D.X]] == 0.0d && lcMax < d[x + 1 + y * dim[xjava.canny.xCannyLine2D.X]])
                                    || (d[x + 1 + y * dim[xjava.canny.xCannyLine2D.X]] == 0.0d && lcMax < d[x - 1 + y * dim[xjava.canny.xCannyLine2D.X]])) {
                                d[off] = 0.0d;
                                cntr++;
                            }
                        } else if (Math.abs(ang[off] - xjava.canny.xCannyLine2D.Angle_Y) < 1e-07) {  // test for Y
                            // Vertical end test.
                            if ((y > 0 && y < dim[xjava.canny.xCannyLine2D.Y] - 1 && d[x + (y - 1) * dim[xjava.canny.xCannyLine2D.X]] == 0.0d && lcMax < d[x + (y + 1) * dim[xjava.canny.xCannyLine2D.X]])
                                    || (d[x + (y + 1) * dim[xjava.canny.xCannyLine2D.X]] == 0.0d && lcMax < d[x + (y - 1) * dim[xjava.canny.xCannyLine2D.X]])) {
                                d[off] = 0.0d;
                                cntr++;
                            }
                        } else if (Math.abs(ang[off] - xjava.canny.xCannyLine2D.Angle_XY) < 1e-07) {  // test for XY
                            // Main-diagonal end test.
                            if ((x > 0 && x < dim[xjava.canny.xCannyLine2D.X] - 1 && y > 0 && y < dim[xjava.canny.xCannyLine2D.Y] - 1 && d[x - 1 + (y - 1) * dim[xjava.canny.xCannyLine2D.X]] == 0.0d && lcMax < d[x + 1 + (y + 1) * dim[xjava.canny.xCannyLine2D.X]])
                                    || (d[x + 1 + (y + 1) * dim[xjava.canny.xCannyLine2D.X]] == 0.0d && lcMax < d[x - 1 + (y - 1) * dim[xjava.canny.xCannyLine2D.X]])) {
                                d[off] = 0.0d;
                                cntr++;
                            }
                        } else if (Math.abs(ang[off] - xjava.canny.xCannyLine2D.Angle_YX) < 1e-07) {  // test for YX
                            // Anti-diagonal end test.
                            if ((x > 0 && x < dim[xjava.canny.xCannyLine2D.X] - 1 && y > 0 && y < dim[xjava.canny.xCannyLine2D.Y] - 1 && d[x - 1 + (y + 1) * dim[xjava.canny.xCannyLine2D.X]] == 0.0d && lcMax < d[x + 1 + (y - 1) * dim[xjava.canny.xCannyLine2D.X]])
                                    || (d[x + 1 + (y - 1) * dim[xjava.canny.xCannyLine2D.X]] == 0.0d && lcMax < d[x - 1 + (y + 1) * dim[xjava.canny.xCannyLine2D.X]])) {
                                d[off] = 0.0d;
                                cntr++;
                            }
                        }
                    }
                }
            }
            // Prints the per-pass count unconditionally.
            ps.println(cntr);
            run++;
        } while (cntr > 0);
    }


    /**
     * Line-detector for absolute values
     */
    public static void diff2DLineAbs(float d[], float[] mag, float[] ang, int dim[], float pixSiz[]) {
        // values
        int len = dim[X] * dim[Y];
        // Uses maxValue on absolute derivatives, so both ridges and valleys give a magnitude. The
        // chosen m is never negative. The pi-offset branch is reached only when all four are zero:
        // at an image corner the float maxValue picks X, giving angle pi.
        float[] dx = new float[len];
        float[] dy = new float[len];
        float[] dxy = new float[len];
        float[] dyx = new float[len];
        // Magnitudes start at zero.
        Arrays.fill(mag, 0f);
        // The NaN fill is overwritten at every pixel.
        Arrays.fill(ang, Float.NaN);
        // angle corresponding to direction
        float[] angle = new float[]{Angle_X, Angle_Y, Angle_XY, Angle_YX};
        // temporary values
        diff2nd2D(d, dx, dy, dxy, dyx, dim, pixSiz);
        // Direction slot from maxValue.
        int[] idx = new int[1];  // index for direction
        float m;
        for (int x = 0; x < dim[X]; x++) {
            for (int y = 0; y < dim[Y]; y++) {
                int off = x + dim[X] * y;
                // Absolute values are passed, so the returned m is a magnitude rather than a
                // signed value.
                m = maxValue(Math.abs(dx[off]), Math.abs(dy[off]), Math.abs(dxy[off]), Math.abs(dyx[off]), idx);
                // Any non-zero response counts.
                if (m > 0) {
                    mag[off] = m;
                    ang[off] = angle[idx[0]];
                } else ang[off] = angle[idx[0]] + (float)Math.PI;
            }
        }
    }


    /**
     * Line-detector + NMS for absolute values
     */
    public static void diff2DLineAbsNMS(float d[], float[] mag, float[] ang, int dim[], float pixSiz[]) {
        // values
        int len = dim[X] * dim[Y];
        // Detector on absolute second derivatives with directional suppression. The derivative
        // arrays are made absolute before the loop, so neighbour comparisons also use magnitudes.
        // A ridge of 4 next to valleys of -5 is therefore suppressed in favour of the 5.
        float[] dx = new float[len];
        float[] dy = new float[len];
        float[] dxy = new float[len];
        float[] dyx = new float[len];
        // Suppressed pixels keep magnitude 0.
        Arrays.fill(mag, 0f);
        // NaN angle marks unkept pixels.
        Arrays.fill(ang, Float.NaN);
        // temporary values
        diff2nd2D(d, dx, dy, dxy, dyx, dim, pixSiz);
        // Direction index from maxValue.
        int[] idx = new int[1];  // index for direction
        // Taking absolute values in place changes the neighbour values used below.
        for (int i = 0; i < (len); i++) {
            dx[i] = Math.abs(dx[i]);
            dyx[i] = Math.abs(dyx[i]);
            dxy[i] = Math.abs(dxy[i]);
            dy[i] = Math.abs(dy[i]);
        }
        for (int x = 0; x < dim[X]; x++) {
            for (int y = 0; y < dim[Y]; y++) {
                int off = x + dim[X] * y;
                // Largest magnitude among the four absolute derivatives.
                float m = maxValue(dx[off], dy[off], dxy[off], dyx[off], idx);
                // Zero everywhere means no direction to test.
                if (m > 0)  // only positive values
                    switch (idx[0]) {
                        case X:
                            if (x > 0 && x < dim[X] - 1) {
                                // Keeps m if it is at least both horizontal neighbours' |dx|.
                                if (m >= dx[x + 1 + y * dim[X]] && m >= dx[x - 1 + y * dim[X]]) {
                                    mag[off] = m;
                                    ang[off] = Angle_X;
                                }
                            }
                            break;
                        case Y:
                            if (y > 0 && y < dim[Y] - 1) {
                                // Keeps m if it is at least both vertical neighbours' |dy|.
                                if (m >= dy[x + (y + 1) * dim[X]] && m >= dy[x + (y - 1) * dim[X]]) {
                                    mag[off] = m;
                                    ang[off] = Angle_Y;
                                }
                            }
                            break;
                        case XY:
                            if (x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1) {
                                // Main-diagonal comparison on |dxy|.
                                if (m >= dxy[x + 1 + (y + 1) * dim[X]] && m >= dxy[x - 1 + (y - 1) * dim[X]]) {
                                    mag[off] = m;
                                    ang[off] = Angle_XY;
                                }
                            }
                            break;
                        default:
                            // Anti-diagonal comparison on |dyx|.
                            if (x > 0 && x < dim[X] - 1 && y > 0 && y < dim[Y] - 1) {
                                if (m >= dyx[x + 1 + (y - 1) * dim[X]] && m >= dyx[x - 1 + (y + 1) * dim[X]]) {
                                    mag[off] = m;
                                    ang[off] = Angle_YX;
                                }
                            }
                    }
            }  // end all pixels (y)
        }  // end all pixels (x)
    }

}  // end of xjava.canny.xCannyLine2D
