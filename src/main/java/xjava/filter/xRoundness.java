package xjava.filter;

import java.io.File;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.morph.xnLabeln;
import xjava.morph.xnnMorphOps;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xMinMax;
import xjava.utilities.xTimer;

/**
 * Calculates roundness images from segmented images or volumes.
 * The roundness within a connected region is the ratio of the
 * size (pixel or voxel count) and the power of the largest
 * diameter of that region.
 */
public class xRoundness {
    /**
     * Debug mode?
     */
    public static final boolean DEBUG = false;

    /**
     * Invoke roundness analysis of an image or volume.
     * @param args command line arguments
     */
    public static void main(String args[]) {
	// start holds minus the start time, so adding the current time later gives the elapsed
	// milliseconds.
	long start = -System.currentTimeMillis();
	String inFile = null, outFile = null, preamble = "x";
	int what = 0, minObject = 0, minHole = 0, neighbours = 6, verbose = 0;
	double[] dxyz = new double[] {-1, -1, -1};
	double[] threshold = { 128, 255 };
	boolean averageColors = false, display = false, thresholdGiven = false;
	// parse parameters
	if (args.length == 0) {
	    // With no arguments the -u flag is passed so the usage text is printed.
	    args = new String[] { "-u" };
	}
	Object[] pars = xArgs.getArgs(args, "xjava.filter.xRoundness",
		  "Calculates roundness images from segmented 2D images or 3D image" +
		  " volumes.  The roundness (rnd) within a connected region is the ratio of" +
		  " the size (pixel or voxel count) and the power of the largest diameter" +
		  " (dia) of that region.  This is in 2D and in 3D\n" +
		  "\n" +
		  "2D: rnd = 4 * size / (PI * dia^2)\n" +
		  "3D: rnd = 6 * size / (PI * dia^3)\n" +
		  "\n" +
		  "Thus, the roundness is 1 for 2D circles and for 3D spheres.",
		  new xArgs()
		  .put("-b", 'b', "Debug mode?")
		  .put("-w  <volumeNo>", 'i', "Choose volume number in debug mode")
		  .put("-i  < file>", 's', "Image file or image directory for creating a binary mask for roundness calculation.  (Default: '" + inFile + "')")
		  .put("-o  < file>", 's', "Directory for output.  (Default: '" + outFile + "')")
		  .put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: " + preamble + ")")
		  .put("-s  <dx dy [dz]>", 'd', "Pixel size.  (Default: " + dxyz[0] + ", " + dxyz[1] + ", " + dxyz[2] + ")", 0)
		  .put("-t  <lthres hthres>", 'd', "Lower and upper threshold for regions.  (Default: '" + threshold[0] + ", " + threshold[1] + "')", 0)
		  .put("-m  <minObj>", 'i', "Remove connected objects that have fewer than 'minObj' pixels.  (Default: '" + minObject + "')")
		  .put("-h  <minHol>", 'i', "Remove connected holes that have fewer than 'minHol' pixels.  (Default: '" + minHole + "')")
		  .put("-c  <what>", 'i', "Calculate from image regions: 0: roundness, 1: size, 2: diameter.  (Default: '" + what + "')")
		  .put("-n  <neighbours>", 'i', "Number of neighbours for region growing (possible values 2D: 4, 8, 3D: 6, 18, 26).  (Default: " + neighbours + ")")
		  .put("-a", 'b', "For color images, average R,G,B values for thresholding?  (Default: '" + averageColors + "')")
		  .put("-d", 'b', "Display images?  (Default: '" + display + "')")
		  .put("-v", 'i', "Verbose (0: no log, 1: short log, 2: extensive log)?.  (Default: '" + verbose + "')", 0)
		  );
	// pars[0] and pars[1] hold the debug flag and volume number, which are not used. The remaining
	// entries are read in the order they were declared, so the declarations and this sequence must
	// stay aligned.
	int i = 2;
	if (pars[i++] != null) {
	    inFile = ((String) pars[i-1]).replace('\\', '/');
	}
	if (pars[i++] != null) {
	    outFile = ((String) pars[i-1]).replace('\\', '/');
	}
	if (pars[i++] != null) {
	    preamble = (String) pars[i-1];
	}
	if (pars[i++] != null) {
	    double[] tmp = (double[]) pars[i-1];
	    // One size value is used for both x and y and two values cover x and y. z defaults to 1
	    // unless it is given.
	    if (tmp.length >= 3) {
		dxyz = tmp;
	    } else if (tmp.length >= 2) {
		dxyz = new double[] { tmp[0], tmp[1], 1 };
	    } else if (tmp.length >= 1) {
		dxyz = new double[] { tmp[0], tmp[0], 1 };
	    }
	}
	if (pars[i++] != null) {
	    thresholdGiven = true;
	    double[] tmp = (double[]) pars[i-1];
	    // A single threshold value sets only the upper bound; the lower stays 128.
	    if (tmp.length > 1) {
		threshold[0] = tmp[0];
		threshold[1] = tmp[1];
	    } else {
		threshold[1] = tmp[0];
	    }
	}
	if (pars[i++] != null) {
	    minObject = ((Integer) pars[i-1]).intValue();
	}
	if (pars[i++] != null) {
	    minHole = ((Integer) pars[i-1]).intValue();
	}
	if (pars[i++] != null) {
	    what = ((Integer) pars[i-1]).intValue();
	}
	if (pars[i++] != null) {
	    neighbours = ((Integer) pars[i-1]).intValue();
	}
	if (neighbours != 4 && neighbours != 8 && neighbours != 6 && neighbours != 18 && neighbours != 26) {
	    System.out.println("Invalid neigbours count " + neighbours);
	    return;
	}
	if (pars[i++] != null) {
	    // Each flag toggles its default, so giving it once turns it on.
	    averageColors = averageColors == false;
	}
	if (pars[i++] != null) {
	    display = display == false;
	}
	if (pars[i++] != null) {
	    if (((int[]) pars[i-1]).length > 0) {
		verbose = ((int[]) pars[i-1])[0];
	    } else {
		verbose = 1;
	    }
	}
	String callLine = "java xjava.filter.xRoundness";
	for (i = 0; i < args.length; i++) {
	    callLine += " " + args[i];
	}
	if (verbose > 0) {
	    System.out.println("Call: " + callLine);
	}
	if (verbose > 0) {
	    System.out.println("Start at " + java.util.Calendar.getInstance().getTime());
	}
	// Any path that is not a directory is read as one 2D image; a directory is read as a volume.
	if (!(new File(inFile)).isDirectory()) {
	    // do a 2D image
	    if (verbose > 0) {
	    	System.out.println("2D image");
	    }
	    // read image
	    if (verbose > 0) {
	    	System.out.println("read image");
	    }
	    Object[] imageFromFile = xImageVolIO.readImaX(inFile);
	    int[] image = null;
	    float[] imageFloat = null;
	    if (imageFromFile[0] instanceof int[]){
		image = (int[]) imageFromFile[0];
	    } else if (imageFromFile[0] instanceof float[]){
		image = null;
		imageFloat = (float[]) imageFromFile[0];
	    }
	    int dim0 = ((int[]) imageFromFile[1])[0];
	    int dim1 = ((int[]) imageFromFile[1])[1];
	    int nbits = ((int[]) imageFromFile[2])[0];
	    int nbands = ((int[]) imageFromFile[2])[1];
	    // For a 2D image a negative placeholder size becomes 1. For a volume it is replaced by the
	    // size stored in the file, if there is one.
	    if (dxyz[0] < 0.) {
	    	dxyz[0] = 1.;
	    }
	    if (dxyz[1] < 0.) {
	    	dxyz[1] = 1.;
	    }
	    if (dxyz[2] < 0.) {
	    	dxyz[2] = 1.;
	    }
	    if (verbose > 0) {
		if (imageFromFile[0] instanceof int[]){
		    System.out.println("Single int image " + dim0 + " x " + dim1);
		} else if (imageFromFile[0] instanceof float[]){
		    System.out.println("Single float image " + dim0 + " x " + dim1);
		}
		System.out.println("# bands: " + nbands + ", # bits: " + nbits);
	    }
	    if (thresholdGiven == false && nbands == 3) {
		// Without an explicit threshold a 3-band image uses a range meant for packed RGB ints. It
		// does not apply after averaging to gray, since the averaged values are 0..255.
		threshold = new double[] { -16777215, 0 };
	    }
	    // if color image, convert it to gray value
	    if (verbose > 0) {
	    	System.out.println("convert to gray level if necessary");
	    }
	    if (nbands == 3 && averageColors) {
		if (image == null) {
		    System.out.println("******** warning: image has 3 bands but is not int[] ********");
		} else {
		    java.awt.Color color;
		    int[] grayImage = new int[image.length];
		    for (int j = 0; j < image.length; j++) {
		        color = new java.awt.Color(image[j]);
		        // The average of R, G and B is in 0..255, so the 128..255 default applies.
		        grayImage[j] = (color.getRed() + color.getGreen() + color.getBlue()) / 3;
		    }
		    image = grayImage;
		}
	    } 
	    // calculate minimum and maximum gray value
	    if (image != null) {
		// This assumes a non-empty image; image[0] is read before the loop.
		int mini = image[0], maxi = image[0];
		for (int j = 0; j < dim0 * dim1; j++) {
		    if (image[j] < mini) {
		        mini = image[j];
		    }
		    if (image[j] > maxi) {
		        maxi = image[j];
		    }
		}
		if (verbose > 0) {
		    System.out.println("mini: " + mini + ", maxi: " + maxi);
		}
	    } else if (imageFloat != null) {
		float mini = imageFloat[0], maxi = imageFloat[0];
		for (int j = 0; j < dim0 * dim1; j++) {
		    if (imageFloat[j] < mini) {
		        mini = imageFloat[j];
		    }
		    if (imageFloat[j] > maxi) {
		        maxi = imageFloat[j];
		    }
		}
		if (verbose > 0) {
		    System.out.println("mini: " + mini + ", maxi: " + maxi);
		}
	    }
	    // threshold
	    if (verbose > 0) {
	    	System.out.println("threshold");
	    }
	    boolean[] mask = new boolean[dim0 * dim1];
	    if (image != null) {
		int lthres = (int) Math.round(threshold[0]);
		int hthres = (int) Math.round(threshold[1]);
		for (int j = 0; j < dim0 * dim1; j++) {
		    if (lthres <= image[j] && image[j] <= hthres) {
		        mask[j] = true;
		    }
		}
	    } else if (imageFloat != null) {
		double lthres = threshold[0];
		double hthres = threshold[1];
		for (int j = 0; j < dim0 * dim1; j++) {
		    if (lthres <= imageFloat[j] && imageFloat[j] <= hthres) {
		        mask[j] = true;
		    }
		}
	    }
	    if (display) {
		xDisplay.DispIma(dim0, dim1, mask, "thresholded mask", true);
	    }
	    // maybe delete objects
	    if (minObject > 0) {
		if (verbose > 0) {
		    System.out.println("delete objects");
		}
		mask = xnnMorphOps.bwareaopen(dim0, dim1, 1, mask, minObject);
	    }
	    // maybe fill holes
	    if (minHole > 0) {
		if (verbose > 0) {
		    System.out.println("delete holes");
		}
		// Holes are removed by inverting the mask, dropping small components of the background,
		// and inverting back. Background components that touch the border are treated the same
		// way.
		for (int j = 0; j < mask.length; j++) {
		    mask[j] = !mask[j];
		}
		mask = xnnMorphOps.bwareaopen(dim0, dim1, 1, mask, minHole);
		for (int j = 0; j < mask.length; j++) {
		    mask[j] = !mask[j];
		}
	    }
	    // roundness filtering
	    if (verbose > 0) {
	    	System.out.println("roundness filtering...");
	    }
	    int[] ithres = null;
	    // The int path measures regions of equal value in the raw image. ithres limits which
	    // values count, and with no -t every value region is measured. The thresholded and cleaned
	    // mask is then used only for display and for float images.
	    if (thresholdGiven) {
	    	ithres = new int[]{(int) Math.round(threshold[0]), (int) Math.round(threshold[1])};
	    }
	    Object[] rndObj;
	    if (image != null) {
	    	rndObj = nroundness(new int[] { dim0, dim1, 1 }, dxyz, image, ithres, what, neighbours, verbose, new xRoundness());
	    } else {
	    	rndObj = nroundness(new int[] { dim0, dim1, 1 }, dxyz, mask, what, neighbours, verbose, new xRoundness());
	    }
	    float[] result = (float[]) rndObj[0];
	    if (display) {
		xDisplay.DispIma(dim0, dim1, result, "Roundness image", true, 2);
	    }
	    // maybe save image
	    if (outFile != null) {
		if (verbose > 0) {
		    System.out.println("write image to " + outFile);
		}
		// The output name is the preamble followed by the input file name, used only when outFile
		// is a directory.
		int j = inFile.indexOf('/');
		String suffix = inFile;
		if (j >= 0) {
		    suffix = inFile.substring(inFile.lastIndexOf('/') + 1);
		}
		if ((new File(outFile)).isDirectory()) {
		    outFile += "/" + preamble + suffix;
		}
		xImageVolIO.writeIma32(outFile, result, dim0, dim1);
	    }
	} else {
	    // do a volume
	    if (verbose > 0) {
		System.out.println("3D volume");
	    }
	    // read volume
	    if (verbose > 0) {
	    	System.out.println("read volume");
	    }
	    Object[] volumeFromFile = xImageVolIO.readVolX(inFile);
	    int[] volume = null;
	    float[] volumeFloat = null;
	    if (volumeFromFile[0] instanceof int[]) {
		volume = (int[]) volumeFromFile[0];
	    } else if (volumeFromFile[0] instanceof float[]) {
		volume = null;
		volumeFloat = (float[]) volumeFromFile[0];
	    }
	    int dim0 = ((int[]) volumeFromFile[1])[0];
	    int dim1 = ((int[]) volumeFromFile[1])[1];
	    int dim2 = ((int[]) volumeFromFile[1])[2];
	    int nbits = ((int[]) volumeFromFile[2])[0];
	    int nbands = ((int[]) volumeFromFile[2])[1];
	    if (volumeFromFile[3] != null) {
		if (dxyz[0] < 0.) {
		    dxyz[0] = ((double[]) volumeFromFile[3])[0];
		}
		if (dxyz[1] < 0.) {
		    dxyz[1] = ((double[]) volumeFromFile[3])[1];
		}
		if (dxyz[2] < 0.) {
		    dxyz[2] = ((double[]) volumeFromFile[3])[2];
		}
	    }
	    if (verbose > 0) {
		if (volumeFromFile[0] instanceof int[]){
		    System.out.println("Image volume int " + dim0 + " x " + dim1 + " x " + dim2);
		} else if (volumeFromFile[0] instanceof float[]){
		    System.out.println("Image volume float " + dim0 + " x " + dim1 + " x " + dim2);
		}
		System.out.println("dxyz: (" + dxyz[0] + ", " + dxyz[1] + ", " + dxyz[2] + ")");
		System.out.println("# bands: " + nbands + ", # bits: " + nbits);
	    }
	    // if color volume, convert it to gray value
	    if (verbose > 0) {
	    	System.out.println("convert to gray level if necessary");
	    }
	    if (nbands == 3 && averageColors) {
		if (volume == null) {
		    System.out.println("******** warning: volume has 3 bands but is not int[] ********");
		} else {
		    java.awt.Color color;
		    int[] grayVolume = new int[volume.length];
		    for (int j = 0; j < volume.length; j++) {
		        color = new java.awt.Color(volume[j]);
		        grayVolume[j] = (color.getRed() + color.getGreen() + color.getBlue()) / 3;
		    }
		    volume = grayVolume;
		}
	    }
	    // calculate minimum and maximum gray value
	    if (volume != null) {
		int mini = volume[0], maxi = volume[0];
		for (int j = 0; j < dim0 * dim1 * dim2; j++) {
		    if (volume[j] < mini) {
		        mini = volume[j];
		    }
		    if (volume[j] > maxi) {
		        maxi = volume[j];
		    }
		}
		if (verbose > 0) {
		    System.out.println("mini: " + mini + ", maxi: " + maxi);
		}
	    } else if (volumeFloat != null) {
		float mini = volumeFloat[0], maxi = volumeFloat[0];
		for (int j = 0; j < dim0 * dim1 * dim2; j++) {
		    if (volumeFloat[j] < mini) {
		        mini = volumeFloat[j];
		    }
		    if (volumeFloat[j] > maxi) {
		        maxi = volumeFloat[j];
		    }
		}
		if (verbose > 0) {
		    System.out.println("mini: " + mini + ", maxi: " + maxi);
		}
	    }
	    // threshold
	    if (verbose > 0) {
	    	System.out.println("threshold");
	    }
	    boolean[] mask = new boolean[dim0 * dim1 * dim2];
	    if (volume != null) {
		int lthres = (int) Math.round(threshold[0]);
		int hthres = (int) Math.round(threshold[1]);
		for (int j = 0; j < dim0 * dim1 * dim2; j++) {
		    if (lthres <= volume[j] && volume[j] <= hthres) {
		        mask[j] = true;
		    }
		}
	    } else if (volumeFloat != null) {
		double lthres = threshold[0];
		double hthres = threshold[1];
		for (int j = 0; j < dim0 * dim1 * dim2; j++) {
		    if (lthres <= volumeFloat[j] && volumeFloat[j] <= hthres) {
		        mask[j] = true;
		    }
		}
	    }
	    if (display) {
		xDisplay.DispVol(dim0, dim1, dim2, 1024, 1024, 2, mask, "thresholded mask", true);
	    }
	    // maybe delete objects
	    if (minObject > 0) {
		if (verbose > 0) {
		    System.out.println("delete objects");
		}
		mask = xnnMorphOps.bwareaopen(dim0, dim1, dim2, mask, minObject);
	    }
	    // maybe fill holes
	    if (minHole > 0) {
		if (verbose > 0) {
		    System.out.println("delete holes");
		}
		for (int j = 0; j < mask.length; j++) {
		    mask[j] = !mask[j];
		}
		mask = xnnMorphOps.bwareaopen(dim0, dim1, dim2, mask, minHole);
		for (int j = 0; j < mask.length; j++) {
		    mask[j] = !mask[j];
		}
	    }
	    // roundness filtering
	    if (verbose > 0) {
	    	System.out.println("roundness filtering...");
	    }
	    int[] ithres = null;
	    if (thresholdGiven) {
	    	ithres = new int[]{(int) Math.round(threshold[0]), (int) Math.round(threshold[1])};
	    }
	    Object[] rndObj;
	    if (volume != null) {
	    	rndObj = nroundness(new int[] { dim0, dim1, dim2 }, dxyz, volume, ithres, what, neighbours, verbose, new xRoundness());
	    } else {
	    	rndObj = nroundness(new int[] { dim0, dim1, dim2 }, dxyz, mask, what, neighbours, verbose, new xRoundness());
	    }
	    float[] result = (float[]) rndObj[0];
	    if (display) {
		xDisplay.DispVol(dim0, dim1, dim2, 1024, 1024, 2, result, "Roundness volume", true, 2);
	    }
	    // maybe save volume
	    if (outFile != null) {
		if (verbose > 0) {
		    System.out.println("write volume to " + outFile);
		}
		// Volumes are written as a series into the outFile directory, which is created first.
		xFile.mkdir(outFile);
		xImageVolIO.writeVol32(outFile, preamble, result, 
			new int[] { dim0, dim1, dim2 }, null);
	    }
	}
	if (verbose > 0) {
	    System.out.println("Finished at " + java.util.Calendar.getInstance().getTime());
	    System.out.println("total processing time: " + 
		xTimer.calcDHMS(start + System.currentTimeMillis()));
	}
    }

    /**
     * Does roundness calculation in 2D or 3D.
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param mask binary mask
     * @return roundness image or volume
     */
    public static float[] roundness(int[] dims, double[] dxyz, boolean[] mask) {
    	return roundness(dims, dxyz, mask, 0, 0, null);
    }

    /**
     * Does roundness calculation in 2D or 3D.
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param mask binary mask
     * @return roundness image(s)
     */
    public static float[][] roundness(int[] dims, double[] dxyz, boolean[][] mask) {
    	return roundness(dims, dxyz, mask, 0, 0, null);
    }

    /**
     * Does roundness calculation in 2D or 3D.
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param mask binary mask
     * @param what 0: roundness, 1: size, 2: diameter
     * @return roundness image or volume
     */
    public static float[] roundness(int[] dims, double[] dxyz, boolean[] mask, int what) {
        return roundness(dims, dxyz, mask, what, 0, null);
    }

    /**
     * Does roundness calculation in 2D or 3D.
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param mask binary mask
     * @param what 0: roundness, 1: size, 2: diameter
     * @return roundness image(s)
     */
    public static float[][] roundness(int[] dims, double[] dxyz, boolean[][] mask,
	    int what) {
	return roundness(dims, dxyz, mask, what, 0, null);
    }

    /**
     * Does roundness calculation in 2D or 3D.
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param mask binary mask
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image or volume
     */
    public static float[] roundness(int[] dims, double[] dxyz, boolean[] mask, Object statusObj) {
	return roundness(dims, dxyz, mask, 0, 0, statusObj);
    }

    /**
     * Does roundness calculation in 2D or 3D.
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param mask binary mask
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image(s)
     */
    public static float[][] roundness(int[] dims, double[] dxyz, boolean[][] mask, Object statusObj) {
	return roundness(dims, dxyz, mask, 0, 0, statusObj);
    }

    /**
     * Does roundness calculation in 2D or 3D (4 or 6 neighbours).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param values image values
     * @param range only those values that are in the range are used
     * @return roundness image or volume
     */
    public static float[] roundness(int[] dims, double[] dxyz, int[] values, int[] range) {
	return roundness(dims, dxyz, values, range, 0, 0, null);
    }

    /**
     * Does roundness calculation in 2D or 3D (4 or 6 neighbours).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param values image values
     * @param range only those values that are in the range are used
     * @return roundness image(s)
     */
    public static float[][] roundness(int[] dims, double[] dxyz, int[][] values, int[] range) {
	return roundness(dims, dxyz, values, range, 0, 0, null);
    }

    /**
     * Does roundness calculation in 2D or 3D (4 or 6 neighbours).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param values image values
     * @param range only those values that are in the range are used
     * @param what 0: roundness, 1: size, 2: diameter
     * @return roundness image or volume
     */
    public static float[] roundness(int[] dims, double[] dxyz, int[] values, int[] range, int what) {
	return roundness(dims, dxyz, values, range, what, 0, null);
    }

    /**
     * Does roundness calculation in 2D or 3D (4 or 6 neighbours).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param values image values
     * @param range only those values that are in the range are used
     * @param what 0: roundness, 1: size, 2: diameter
     * @return roundness image(s)
     */
    public static float[][] roundness(int[] dims, double[] dxyz, int[][] values, int[] range, int what) {
	return roundness(dims, dxyz, values, range, what, 0, null);
    }

    /**
     * Does roundness calculation in 2D or 3D (4 or 6 neighbours).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param values image values
     * @param range only those values that are in the range are used
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image or volume
     */
    public static float[] roundness(int[] dims, double[] dxyz, int[] values, int[] range, Object statusObj) {
	return roundness(dims, dxyz, values, range, 0, 0, statusObj);
    }

    /**
     * Does roundness calculation in 2D or 3D (4 or 6 neighbours).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param values image values
     * @param range only those values that are in the range are used
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image(s)
     */
    public static float[][] roundness(int[] dims, double[] dxyz, int[][] values, int[] range, Object statusObj) {
	return roundness(dims, dxyz, values, range, 0, 0, statusObj);
    }

    /**
     * Does roundness calculation in 2D or 3D.
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param mask binary mask
     * @param what 0: roundness, 1: size, 2: diameter
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image or volume
     */
    public static float[] roundness(int[] dims, double[] dxyz, boolean[] mask, int what,
	    int verbose, Object statusObj) {
	return roundness(dims, dxyz, mask, what, 6, verbose, statusObj);
    }

    /**
     * Does roundness calculation in 2D or 3D.
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param mask binary mask
     * @param what 0: roundness, 1: size, 2: diameter
     * @param neighbours number of neighbours (possible values 2D: 4, 8, 3D: 6, 18, 26) 
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image or volume
     */
    public static float[] roundness(int[] dims, double[] dxyz, boolean[] mask, int what,
        int neighbours, int verbose, Object statusObj) {
	return (float[]) nroundness(dims, dxyz, mask, what, neighbours, verbose, statusObj)[0];
    }

    /**
     * Does roundness calculation in 2D or 3D.
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param mask binary mask
     * @param what 0: roundness, 1: size, 2: diameter
     * @param neighbours number of neighbours (possible values 2D: 4, 8, 3D: 6, 18, 26) 
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image or volume (float[dim0*dim1*dim2]), objects' data: size, diameter, roundness
     */
    public static Object[] nroundness(int[] dims, double[] dxyz, boolean[] mask, int what,
	    int neighbours, int verbose, Object statusObj) {
	int dim0 = dims[0], dim1 = dims[1], dim2 = 1;
	if (dims.length > 2) {
	    dim2 = dims[2];
	}
	double dx = 1., dy = 1., dz = 1.;
	if (dxyz != null) {
	    dx = dxyz[0];
	    dy = dxyz[1];
	    if (dxyz.length > 2) {
		dz = dxyz[2];
	    }
	}
	float[] result = new float[dim0 * dim1 * dim2];
	java.util.Vector rndVector = new java.util.Vector();
	if (dim2 == 1) {
	    // 2D image
	    if (neighbours <= 6) {
	        // The requested connectivity is clamped to the 2D choices: up to 6 gives 4, otherwise
	        // 8. The 3D branch clamps to 6, 18 or 26, so createNeighbours never throws from here.
	        neighbours = 4;
	    } else {
	    	neighbours = 8;
	    }
	    Object[] offsetsAndNeighbours = createNeighbours(dim0, dim1, neighbours);
	    int[] offsets = (int[]) offsetsAndNeighbours[0];
	    int[] dx1 = (int[]) offsetsAndNeighbours[1];
	    int[] dy1 = (int[]) offsetsAndNeighbours[2];
	    // Starting maxThreads at 0 means the labeller always gets the processor count.
	    int maxThreads = 0;
	    if (maxThreads <= 0) {
	        maxThreads = Runtime.getRuntime().availableProcessors();
	    }
	    int[][] regionIndices = xnLabeln.labelnBuf(dim0, dim1, mask, neighbours, maxThreads);
	    int nobjects = 0;
	    for (int j = 0; j < regionIndices.length; j++) {
	        // Progress is reported about every 1% of labels. The +1 stops a modulo by zero when
	        // there are fewer than 100 labels.
	        if (statusObj != null && verbose > 0 && (j % (regionIndices.length / 100 + 1)) == 0) {
	    	    showStatus(Math.round(100.0 * j / regionIndices.length) + "% done, " +
		        nobjects + " regions found", statusObj);
		}
		// The labeller returns background components too. Only a component whose first pixel is
		// set in the mask is measured, and nobjects - 1 gives zero-based region numbers.
		if (regionIndices[j].length > 0 && mask[regionIndices[j][0]]) {
		    int[] region = regionIndices[j];
		    Object[] singleResult;
		    nobjects++;
		    if (statusObj != null && verbose > 1) {
		        showStatus("Perform 2D roundness calculation, region " + nobjects, statusObj);
		    }
		    singleResult = roundness2D(region, dims, dxyz, mask, what, result, offsets, dx1, dy1, statusObj, nobjects - 1, verbose);
		    for (int l = 0; l < singleResult.length; l++) {
			rndVector.add(singleResult[l]);
		    }
		}
	    }
	} else {
	    // 3D volume
	    if (neighbours <= 6) {
	        neighbours = 6;
	    } else if (neighbours <= 18) {
	    	neighbours = 18;
	    } else {
	    	neighbours = 26;
	    }
	    Object[] offsetsAndNeighbours = createNeighbours(dim0, dim1, dim2, neighbours);
	    int[] offsets = (int[]) offsetsAndNeighbours[0];
	    int[] dx1 = (int[]) offsetsAndNeighbours[1];
	    int[] dy1 = (int[]) offsetsAndNeighbours[2];
	    int[] dz1 = (int[]) offsetsAndNeighbours[3];
	    int maxThreads = 0;
	    if (maxThreads <= 0) {
	        maxThreads = Runtime.getRuntime().availableProcessors();
	    }
	    int[][] regionIndices = xnLabeln.labelnBuf(dim0, dim1, dim2, mask, neighbours, maxThreads);
	    int nobjects = 0;
	    for (int j = 0; j < regionIndices.length; j++) {
	        if (statusObj != null && verbose > 0 && (j % (regionIndices.length / 100 + 1)) == 0) {
	    	    showStatus(Math.round(100.0 * j / regionIndices.length) + "% done, " +
		        nobjects + " regions found", statusObj);
		}
		if (regionIndices[j].length > 0 && mask[regionIndices[j][0]]) {
		    int[] region = regionIndices[j];
		    Object[] singleResult;
		    nobjects++;
		    if (statusObj != null && verbose > 1) {
		        showStatus("Perform 3D roundness calculation, region " + nobjects, statusObj);
		    }
		    singleResult = roundness3D(region, dims, dxyz, mask, what, result, offsets, dx1, dy1, dz1, statusObj, nobjects - 1, verbose);
		    for (int l = 0; l < singleResult.length; l++) {
			rndVector.add(singleResult[l]);
		    }
		}
            }
	}
	return new Object[] { result, rndVector };
    }

    /**
     * Does roundness calculation in 2D or 3D (6 neighbours).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param mask binary mask
     * @param what 0: roundness, 1: size, 2: diameter
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image(s) (volume)
     */
    public static float[][] roundness(int[] dims, double[] dxyz, boolean[][] mask, 
	int what, int verbose, Object statusObj) {
	return roundness(dims, dxyz, mask, what, 6, verbose, statusObj);
    }

    /**
     * Does roundness calculation in 2D or 3D.
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param mask binary mask
     * @param what 0: roundness, 1: size, 2: diameter
     * @param neighbours number of neighbours (possible values 2D: 4, 8, 3D: 6, 18, 26) 
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image(s) (float[slice][dim0 * dim1])
     */
    public static float[][] roundness(int[] dims, double[] dxyz, boolean[][] mask, 
        int what, int neighbours, int verbose, Object statusObj) {
	return (float[][]) nroundness(dims, dxyz, mask, what, neighbours, verbose, statusObj)[0];
    }

    /**
     * Does roundness calculation in 2D or 3D.
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param mask binary mask
     * @param what 0: roundness, 1: size, 2: diameter
     * @param neighbours number of neighbours (possible values 2D: 4, 8, 3D: 6, 18, 26) 
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image(s) (float[slice][dim0 * dim1]), objects' data: size, diameter, roundness
     */
    public static Object[] nroundness(int[] dims, double[] dxyz, boolean[][] mask,
	    int what, int neighbours, int verbose, Object statusObj) {
	int dim0 = dims[0], dim1 = dims[1], dim2 = 1;
	if (dims.length > 2) {
	    dim2 = dims[2];
	}
	double dx = 1., dy = 1., dz = 1.;
	if (dxyz != null) {
	    dx = dxyz[0];
	    dy = dxyz[1];
	    if (dxyz.length > 2) {
		dz = dxyz[2];
	    }
	}
	float[][] result = new float[dim2][dim0 * dim1];
	java.util.Vector rndVector = new java.util.Vector();
	if (dim2 == 1) {
	    // 2D image
	    if (neighbours <= 6) {
	        neighbours = 4;
	    } else {
	    	neighbours = 8;
	    }
	    Object[] offsetsAndNeighbours = createNeighbours(dim0, dim1, neighbours);
	    int[] offsets = (int[]) offsetsAndNeighbours[0];
	    int[] dx1 = (int[]) offsetsAndNeighbours[1];
	    int[] dy1 = (int[]) offsetsAndNeighbours[2];
	    int maxThreads = 0;
	    if (maxThreads <= 0) {
	        maxThreads = Runtime.getRuntime().availableProcessors();
	    }
	    int[][] regionIndices = xnLabeln.labelnBuf(dim0, dim1, mask[0], neighbours, maxThreads);
	    int nobjects = 0;
	    for (int j = 0; j < regionIndices.length; j++) {
	        if (statusObj != null && verbose > 0 && (j % (regionIndices.length / 100 + 1)) == 0) {
	    	    showStatus(Math.round(100.0 * j / regionIndices.length) + "% done, " +
		        nobjects + " regions found", statusObj);
		}
		if (regionIndices[j].length > 0 && mask[0][regionIndices[j][0]]) {
		    int[] region = regionIndices[j];
		    Object[] singleResult;
		    nobjects++;
		    if (statusObj != null && verbose > 1) {
		        showStatus("Perform 2D roundness calculation, region " + nobjects, statusObj);
		    }
		    singleResult = roundness2D(region, dims, dxyz, mask[0], what, result[0], offsets, dx1, dy1, statusObj, nobjects - 1, verbose);
		    for (int l = 0; l < singleResult.length; l++) {
			rndVector.add(singleResult[l]);
		    }
		}
	    }
	} else {
	    // 3D volume
	    if (neighbours <= 6) {
	        neighbours = 6;
	    } else if (neighbours <= 18) {
	    	neighbours = 18;
	    } else {
	    	neighbours = 26;
	    }
	    Object[] offsetsAndNeighbours = createNeighbours2(dim0, dim1, dim2, neighbours);
	    int[] offsets = (int[]) offsetsAndNeighbours[0];
	    int[] dx1 = (int[]) offsetsAndNeighbours[1];
	    int[] dy1 = (int[]) offsetsAndNeighbours[2];
	    int[] dz1 = (int[]) offsetsAndNeighbours[3];
	    int maxThreads = 0;
	    if (maxThreads <= 0) {
	        maxThreads = Runtime.getRuntime().availableProcessors();
	    }
	    int[][][][] regionIndices = xnLabeln.labelnBuf(dim0, dim1, dim2, mask, neighbours, maxThreads);
	    int nobjects = 0;
	    for (int j = 0; j < regionIndices.length; j++) {
	        if (statusObj != null && verbose > 0 && (j % (regionIndices.length / 100 + 1)) == 0) {
	    	    showStatus(Math.round(100.0 * j / regionIndices.length) + "% done, " +
		        nobjects + " regions found", statusObj);
		}
		// Slice-stored labels give entries {index in slice, slice}. The first entry of the first
		// slice list decides whether the component is foreground.
		if (regionIndices[j].length > 0 && mask[regionIndices[j][0][0][1]][regionIndices[j][0][0][0]]) {
		    int[][][] region = regionIndices[j];
		    Object[] singleResult;
		    nobjects++;
		    if (statusObj != null && verbose > 1) {
		        showStatus("Perform 3D roundness calculation, region " + nobjects, statusObj);
		    }
		    singleResult = roundness3D(region, dims, dxyz, mask, what, result, offsets, dx1, dy1, dz1, statusObj, nobjects - 1, verbose);
		    for (int l = 0; l < singleResult.length; l++) {
			rndVector.add(singleResult[l]);
		    }
		}
            }
	}
	return new Object[] { result, rndVector };
    }

    /**
     * Does roundness calculation in 2D or 3D (values).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param values image values
     * @param range only those values that are in the range are used
     * @param what 0: roundness, 1: size, 2: diameter
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image or volume
     */
    public static float[] roundness(int[] dims, double[] dxyz, int[] values, int[] range, int what,
	    int verbose, Object statusObj) {
	return roundness(dims, dxyz, values, range, what, 6, verbose, statusObj);
    }

    /**
     * Does roundness calculation in 2D or 3D (values).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param values image values
     * @param range only those values that are in the range are used
     * @param what 0: roundness, 1: size, 2: diameter
     * @param neighbours number of neighbours (possible values 2D: 4, 8, 3D: 6, 18, 26) 
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image or volume
     */
    public static float[] roundness(int[] dims, double[] dxyz, int[] values, int[] range, int what,
	int neighbours, int verbose, Object statusObj) {
	return (float[]) nroundness(dims, dxyz, values, range, what, neighbours, verbose, statusObj)[0];
    }

    /**
     * Does roundness calculation in 2D or 3D (values).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param values image values
     * @param range only those values that are in the range are used
     * @param what 0: roundness, 1: size, 2: diameter
     * @param neighbours number of neighbours (possible values 2D: 4, 8, 3D: 6, 18, 26) 
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image or volume, objects' data: size, diameter, roundness
     */
    public static Object[] nroundness(int[] dims, double[] dxyz, int[] values, int[] range, int what,
	    int neighbours, int verbose, Object statusObj) {
	int dim0 = dims[0], dim1 = dims[1], dim2 = 1;
	if (dims.length > 2) {
	    dim2 = dims[2];
	}
	double dx = 1., dy = 1., dz = 1.;
	if (dxyz != null) {
	    dx = dxyz[0];
	    dy = dxyz[1];
	    if (dxyz.length > 2) {
		dz = dxyz[2];
	    }
	}
	float[] result = new float[dim0 * dim1 * dim2];
	java.util.Vector rndVector = new java.util.Vector();
	if (dim2 == 1) {
	    // 2D image
	    if (neighbours <= 6) {
	        neighbours = 4;
	    } else {
	    	neighbours = 8;
	    }
	    Object[] offsetsAndNeighbours = createNeighbours(dim0, dim1, neighbours);
	    int[] offsets = (int[]) offsetsAndNeighbours[0];
	    int[] dx1 = (int[]) offsetsAndNeighbours[1];
	    int[] dy1 = (int[]) offsetsAndNeighbours[2];
	    int background = guessBackval(values, range);
	    int maxThreads = 0;
	    if (maxThreads <= 0) {
	        maxThreads = Runtime.getRuntime().availableProcessors();
	    }
	    int[][] regionIndices = xnLabeln.labelnBuf(dim0, dim1, values, background, neighbours, maxThreads);
	    int nobjects = 0;
	    for (int j = 0; j < regionIndices.length; j++) {
	        if (statusObj != null && verbose > 0 && (j % (regionIndices.length / 100 + 1)) == 0) {
	    	    showStatus(Math.round(100.0 * j / regionIndices.length) + "% done, " +
		        nobjects + " regions found", statusObj);
		}
		int value = 0;
		if (regionIndices[j].length > 0) {
		    value = values[regionIndices[j][0]];
		}
		// With a value image, components are compared against range using their first pixel's
		// value. A null range measures every non-background component.
		if (regionIndices[j].length > 0 &&
		    (range == null || (range[0] <= value && value <= range[1]))) {
		    int[] region = regionIndices[j];
		    Object[] singleResult;
		    nobjects++;
		    if (statusObj != null && verbose > 1) {
		    	showStatus("Perform 2D roundness calculation, region " + nobjects, statusObj);
		    }
		    singleResult = roundness2D(region, dims, dxyz, values, what, result, offsets, dx1, dy1, statusObj, nobjects - 1, verbose);
		    for (int l = 0; l < singleResult.length; l++) {
			rndVector.add(singleResult[l]);
		    }
		}
	    }
	} else {
	    // 3D volume
	    if (neighbours <= 6) {
	        neighbours = 6;
	    } else if (neighbours <= 18) {
	    	neighbours = 18;
	    } else {
	    	neighbours = 26;
	    }
	    Object[] offsetsAndNeighbours = createNeighbours(dim0, dim1, dim2, neighbours);
	    int[] offsets = (int[]) offsetsAndNeighbours[0];
	    int[] dx1 = (int[]) offsetsAndNeighbours[1];
	    int[] dy1 = (int[]) offsetsAndNeighbours[2];
	    int[] dz1 = (int[]) offsetsAndNeighbours[3];
	    int background = guessBackval(values, range);
	    int maxThreads = 0;
	    if (maxThreads <= 0) {
	        maxThreads = Runtime.getRuntime().availableProcessors();
	    }
	    int[][] regionIndices = xnLabeln.labelnBuf(dim0, dim1, dim2, values, background, neighbours, maxThreads);
	    int nobjects = 0;
	    for (int j = 0; j < regionIndices.length; j++) {
	        if (statusObj != null && verbose > 0 && (j % (regionIndices.length / 100 + 1)) == 0) {
	    	    showStatus(Math.round(100.0 * j / regionIndices.length) + "% done, " +
		        nobjects + " regions found", statusObj);
		}
		int value = 0;
		if (regionIndices[j].length > 0) {
		    value = values[regionIndices[j][0]];
		}
		if (regionIndices[j].length > 0 &&
		    (range == null || (range[0] <= value && value <= range[1]))) {
		    int[] region = regionIndices[j];
		    Object[] singleResult;
		    nobjects++;
		    if (statusObj != null && verbose > 1) {
		        showStatus("Perform 3D roundness calculation, region " + nobjects, statusObj);
		    }
		    singleResult = roundness3D(region, dims, dxyz, values, what, result, offsets, dx1, dy1, dz1, statusObj, nobjects - 1, verbose);
		    for (int l = 0; l < singleResult.length; l++) {
			rndVector.add(singleResult[l]);
		    }
		}
            }
	}
	return new Object[] { result, rndVector };
    }

    /**
     * Does roundness calculation in 2D or 3D (values).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param values image values
     * @param range only those values that are in the range are used
     * @param what 0: roundness, 1: size, 2: diameter
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image(s) (volume)
     */
    public static float[][] roundness(int[] dims, double[] dxyz, int[][] values, int[] range, int what,
	    int verbose, Object statusObj) {
	return roundness(dims, dxyz, values, range, what, 6, verbose, statusObj);
    }

    /**
     * Does roundness calculation in 2D or 3D (values).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param values image values
     * @param range only those values that are in the range are used
     * @param what 0: roundness, 1: size, 2: diameter
     * @param neighbours number of neighbours (possible values 2D: 4, 8, 3D: 6, 18, 26) 
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image(s) (volume)
     */
    public static float[][] roundness(int[] dims, double[] dxyz, int[][] values, int[] range, int what,
	int neighbours, int verbose, Object statusObj) {
	return (float[][]) nroundness(dims, dxyz, values, range, what, neighbours, verbose, statusObj)[0];
    }

    /**
     * Does roundness calculation in 2D or 3D (values).
     * @param dims dimensions of image or volume
     * @param dxyz pixel size in 2D, voxel size in 3D
     * @param values image values
     * @param range only those values that are in the range are used
     * @param what 0: roundness, 1: size, 2: diameter
     * @param neighbours number of neighbours (possible values 2D: 4, 8, 3D: 6, 18, 26) 
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @param statusObj object whose method printStatus prints a log
     * @return roundness image(s) (volume), objects' data: size, diameter, roundness
     */
    public static Object[] nroundness(int[] dims, double[] dxyz, int[][] values, int[] range, int what,
	    int neighbours, int verbose, Object statusObj) {
	int dim0 = dims[0], dim1 = dims[1], dim2 = 1;
	if (dims.length > 2) {
	    dim2 = dims[2];
	}
	double dx = 1., dy = 1., dz = 1.;
	if (dxyz != null) {
	    dx = dxyz[0];
	    dy = dxyz[1];
	    if (dxyz.length > 2) {
		dz = dxyz[2];
	    }
	}
	float[][] result = new float[dim2][dim0 * dim1];
	java.util.Vector rndVector = new java.util.Vector();
	if (dim2 == 1) {
	    // 2D image
	    if (neighbours <= 6) {
	        neighbours = 4;
	    } else {
	    	neighbours = 8;
	    }
	    Object[] offsetsAndNeighbours = createNeighbours(dim0, dim1, neighbours);
	    int[] offsets = (int[]) offsetsAndNeighbours[0];
	    int[] dx1 = (int[]) offsetsAndNeighbours[1];
	    int[] dy1 = (int[]) offsetsAndNeighbours[2];
	    int background = guessBackval(values, range);
	    int maxThreads = 0;
	    if (maxThreads <= 0) {
	        maxThreads = Runtime.getRuntime().availableProcessors();
	    }
	    int[][] regionIndices = xnLabeln.labelnBuf(dim0, dim1, values[0], background, neighbours, maxThreads);
	    int nobjects = 0;
	    for (int j = 0; j < regionIndices.length; j++) {
	        if (statusObj != null && verbose > 0 && (j % (regionIndices.length / 100 + 1)) == 0) {
	    	    showStatus(Math.round(100.0 * j / regionIndices.length) + "% done, " +
		        nobjects + " regions found", statusObj);
		}
		int value = 0;
		if (regionIndices[j].length > 0) {
		    value = values[0][regionIndices[j][0]];
		}
		if (regionIndices[j].length > 0 &&
		    (range == null || (range[0] <= value && value <= range[1]))) {
		    int[] region = regionIndices[j];
		    Object[] singleResult;
		    nobjects++;
		    if (statusObj != null && verbose > 1) {
		    	showStatus("Perform 2D roundness calculation, region " + nobjects, statusObj);
		    }
		    singleResult = roundness2D(region, dims, dxyz, values[0], what, result[0], offsets, dx1, dy1, statusObj, nobjects - 1, verbose);
		    for (int l = 0; l < singleResult.length; l++) {
			rndVector.add(singleResult[l]);
		    }
		}
	    }
	} else {
	    // 3D volume
	    if (neighbours <= 6) {
	        neighbours = 6;
	    } else if (neighbours <= 18) {
	    	neighbours = 18;
	    } else {
	    	neighbours = 26;
	    }
	    Object[] offsetsAndNeighbours = createNeighbours2(dim0, dim1, dim2, neighbours);
	    int[] offsets = (int[]) offsetsAndNeighbours[0];
	    int[] dx1 = (int[]) offsetsAndNeighbours[1];
	    int[] dy1 = (int[]) offsetsAndNeighbours[2];
	    int[] dz1 = (int[]) offsetsAndNeighbours[3];
	    int background = guessBackval(values, range);
	    int maxThreads = 0;
	    if (maxThreads <= 0) {
	        maxThreads = Runtime.getRuntime().availableProcessors();
	    }
	    int[][][][] regionIndices = xnLabeln.labelnBuf(dim0, dim1, dim2, values, background, neighbours, maxThreads);
	    int nobjects = 0;
	    for (int j = 0; j < regionIndices.length; j++) {
	        if (statusObj != null && verbose > 0 && (j % (regionIndices.length / 100 + 1)) == 0) {
	    	    showStatus(Math.round(100.0 * j / regionIndices.length) + "% done, " +
		        nobjects + " regions found", statusObj);
		}
		int value = 0;
		if (regionIndices[j].length > 0) {
		    // values is indexed [slice][in-slice index], read from the first voxel of the
		    // component.
		    value = values[regionIndices[j][0][0][1]][regionIndices[j][0][0][0]];
		}
		if (regionIndices[j].length > 0 &&
		    (range == null || (range[0] <= value && value <= range[1]))) {
		    int[][][] region = regionIndices[j];
		    Object[] singleResult;
		    nobjects++;
		    if (statusObj != null && verbose > 1) {
		        showStatus("Perform 3D roundness calculation, region " + nobjects, statusObj);
		    }
		    singleResult = roundness3D(region, dims, dxyz, values, what, result, offsets, dx1, dy1, dz1, statusObj, nobjects - 1, verbose);
		    for (int l = 0; l < singleResult.length; l++) {
			rndVector.add(singleResult[l]);
		    }
		}
            }
	}
	return new Object[] { result, rndVector };
    }

    /**
     * Does roundness calculation in 2D for a single connected region.
     * @param region object's indices
     * @param dims image's dimensions
     * @param dxyz pixel size
     * @param mask binary mask
     * @param what 0: roundness, 1: size, 2: diameter
     * @param result roundness image as result
     * @param offsets neighbour offsets
     * @param dx offsets in x-direction
     * @param dy offsets in y-direction
     * @param statusObj object whose method printStatus prints a log
     * @param regionNo region number
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @return data of region
     */
    public static Object[] roundness2D(int[] region, int[] dims, double[] dxyz, boolean[] mask, 
	int what, float[] result, int[] offsets, int[] dx, int[] dy,
	Object statusObj, int regionNo, int verbose) {
	int dim0 = dims[0], dim1 = dims[1];
	double dx1 = dxyz[0], dy1 = dxyz[1];
	// calculate surface
	int[] tmp = new int[region.length];
	int len = 0;
	for (int i = 0; i < region.length; i++) {
	    int index = region[i];
	    int isSurfacePixel = 0;
	    for (int j = 0; isSurfacePixel == 0 && j < offsets.length; j++) {
		// x and y come from the pixel's own coordinates, so a neighbour that would wrap across a
		// row edge fails the bounds test; idx is only read once x and y are in range. A region
		// pixel on the image border is not a surface pixel unless an in-image neighbour is
		// background.
		int idx = index + offsets[j], x = index % dim0 + dx[j], y = index / dim0 + dy[j];
		if (0 <= x && x < dim0 && 0 <= y && y < dim1 && !mask[idx]) {
		    isSurfacePixel = 1;
		}
	    }
	    // The region is copied whole and a surface index is written only after this check, so len
	    // cannot pass region.length. The doubling keeps the write in bounds even if that ever
	    // changed.
	    if (len >= tmp.length) {
		// too short tmp? extend it
		int[] tmp1 = new int[2 * tmp.length];
		for (int j = 0; j < tmp.length; j++) {
		    tmp1[j] = tmp[j];
		}
		tmp = tmp1;
	    }
	    if (isSurfacePixel != 0) {
		tmp[len++] = index;
	    }
	}
	int[] surface = new int[len];
	System.arraycopy(tmp, 0, surface, 0, len);
	if (statusObj != null && verbose > 1) {
	    showStatus("2D roundness calculation, region " + regionNo + ", boundary len. " + surface.length, statusObj);
	}
	// calculate center
	double meanx = 0., meany = 0.;
	for (int j = 0; j < region.length; j++) {
	    int index = region[j];
	    meanx += index % dim0;
	    meany += index / dim0;
	}
	meanx /= region.length;
	meany /= region.length;
	double centerx = meanx + 0.5;
	double centery = meany + 0.5;
	// calculate diameter
	double rMax2 = 0.;
	// In 2D the diameter is taken over boundary pixels only. The 3D variants scan every voxel of
	// the region, so the two can differ for the same shape.
	for (int j = 0; j < surface.length; j++) {
	    int x = surface[j] % dim0, y = surface[j] / dim0;
	    // The center is the mean pixel coordinate plus 0.5, so a pixel's index is treated as its
	    // lower corner. Example: a single pixel at (0,0) has center (0.5,0.5), r² = 0.5 and diam =
	    // sqrt(2) ≈ 1.414 in pixel units.
	    double r = Math.pow((centerx - x) * dx1, 2) + Math.pow((centery - y) * dy1, 2);
	    if (r > rMax2) {
		rMax2 = r;
	    }
	}
	double diam = 2 * Math.sqrt(rMax2);
	// calculate roundness
	float rnd = (float) (4. * region.length * dx1 * dy1 / (Math.pow(diam, 2) * Math.PI));
	// diam is 0 only if no surface pixel was found, which makes the ratio infinite. The fixed
	// value then stands in so the output image stays finite.
	if (rnd == Float.POSITIVE_INFINITY) {
	    rnd = 2.546479F;
	}
	float rndx = rnd;
	if (what == 1) {
	    // With what == 1 the raw pixel count is written, not the area scaled by dx*dy. With what
	    // == 2 the diameter is in physical units.
	    rndx = region.length;
	} else if (what == 2) {
	    rndx = (float) diam;
	}
	// set result
	if (result != null) {
	    for (int j = 0; j < region.length; j++) {
		result[region[j]] = rndx;
	    }
	}
	// Only a negative verbose prints the per-region table. The levels 1 and 2 used elsewhere never
	// reach this branch.
	if (verbose < 0) {
	    xFormat.printf("No. %4d,  # Pixels %8d,  Diameter %12f,  Roundness %12f\n",
		new xParam().put(regionNo).put(region.length).put(diam).put(rnd));
	}
	return new Object[] {
	    	new Integer(region.length),
 		new Double(diam),
		new Double(rnd)
	};
    }

    /**
     * Does roundness calculation in 3D for a single connected region.
     * @param region object's indices
     * @param dims image's dimensions
     * @param dxyz pixel size
     * @param mask binary mask
     * @param what 0: roundness, 1: size, 2: diameter
     * @param result roundness image as result
     * @param offsets neighbour offsets
     * @param dx offsets in x-direction
     * @param dy offsets in y-direction
     * @param dz offsets in z-direction
     * @param statusObj object whose method printStatus prints a log
     * @param regionNo region number
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @return data of region
     */
    public static Object[] roundness3D(int[] region, int[] dims, double[] dxyz, boolean[] mask, 
	int what, float[] result, int[] offsets, int[] dx, int[] dy, int[] dz,
	Object statusObj, int regionNo, int verbose) {
	int dim0 = dims[0], dim1 = dims[1], dim2 = 1;
	if (dims.length > 2) {
	    dim2 = dims[2];
	}
	double dx1 = 1., dy1 = 1., dz1 = 1.;
	if (dxyz != null) {
	    dx1 = dxyz[0];
	    dy1 = dxyz[1];
	    if (dxyz.length > 2) {
		dz1 = dxyz[2];
	    }
	}
	// calculate surface
	int[] tmp = new int[region.length];
	int len = 0;
	for (int i = 0; i < region.length; i++) {
	    int index = region[i];
	    int isSurfaceVoxel = 0;
	    for (int j = 0; isSurfaceVoxel == 0 && j < offsets.length; j++) {
		// The linear index splits into x = index % dim0, y = (index / dim0) % dim1 and z = index /
		// (dim0*dim1). Each shifted coordinate is bounds-checked so a neighbour never wraps into
		// the next row or slice.
		int idx = index + offsets[j], x = index % dim0 + dx[j],
		    y = (index / dim0) % dim1 + dy[j], z = index / (dim0 * dim1) + dz[j];
		if (0 <= x && x < dim0 && 0 <= y && y < dim1 && 0 <= z && z < dim2 && !mask[idx]) {
		    isSurfaceVoxel = 1;
		}
	    }
	    if (len >= tmp.length) {
		// too short tmp? extend it
		int[] tmp1 = new int[2 * tmp.length];
		for (int j = 0; j < tmp.length; j++) {
		    tmp1[j] = tmp[j];
		}
		tmp = tmp1;
	    }
	    if (isSurfaceVoxel != 0) {
		tmp[len++] = index;
	    }
	}
	int[] surface = new int[len];
	System.arraycopy(tmp, 0, surface, 0, len);
	if (statusObj != null && verbose > 1) {
	    showStatus("3D roundness calculation, region " + regionNo + ", surface len. " + surface.length, statusObj);
	}
	// calculate center
	double meanx = 0., meany = 0., meanz = 0.;
	for (int j = 0; j < region.length; j++) {
	    int index = region[j];
	    meanx += index % dim0;
	    meany += (index / dim0) % dim1;
	    meanz += index / (dim0 * dim1);
	}
	meanx /= region.length;
	meany /= region.length;
	meanz /= region.length;
	double centerx = meanx + 0.5;
	double centery = meany + 0.5;
	double centerz = meanz + 0.5;
	// calculate diameter
	double rMax2 = 0.;
	// The diameter runs over all region voxels, not just the surface list. The surface list is
	// used only for the status text.
	for (int j = 0; j < region.length; j++) {
	    int x = region[j] % dim0, y = (region[j] / dim0) % dim1, z = region[j] / (dim0 * dim1);
	    double r = Math.pow((centerx - x) * dx1, 2) + Math.pow((centery - y) * dy1, 2) + 
		Math.pow((centerz - z) * dz1, 2);
	    if (r > rMax2) {
		rMax2 = r;
	    }
	}
	double diam = 2 * Math.sqrt(rMax2);
	// calculate roundness
	float rnd = (float) (6. * region.length * dx1 * dy1 * dz1 / (Math.pow(diam, 3) * Math.PI));
	if (rnd == Float.POSITIVE_INFINITY) {
	    rnd = 2.546479F;
	}
	float rndx = rnd;
	if (what == 1) {
	    rndx = region.length;
	} else if (what == 2) {
	    rndx = (float) diam;
	}
	if (result != null) {
	    // set result
	    for (int j = 0; j < region.length; j++) {
		result[region[j]] = rndx;
	    }
	}
	if (verbose < 0) {
	    xFormat.printf("No. %4d,  # Pixels %8d,  Diameter %12f,  Roundness %12f\n",
		new xParam().put(regionNo).put(region.length).put(diam).put(rnd));
	}
	return new Object[] {
	    	new Integer(region.length),
 		new Double(diam),
		new Double(rnd)
	};
    }

    /**
     * Does roundness calculation in 3D for a single connected region.
     * @param region object's indices (index within slice, slice)
     * @param dims image's dimensions
     * @param dxyz pixel size
     * @param mask binary mask
     * @param what 0: roundness, 1: size, 2: diameter
     * @param result float[slice][dim0 * dim1] array 
     * @param offsets neighbour offsets within a slice
     * @param dx offsets in x-direction
     * @param dy offsets in y-direction
     * @param dz offsets in z-direction
     * @param statusObj object whose method printStatus prints a log
     * @param regionNo region number
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @return data of object
     */
    public static Object[] roundness3D(int[][][] region, int[] dims, double[] dxyz, boolean[][] mask, 
	int what, float[][] result, int[] offsets, int[] dx, int[] dy, int[] dz,
	Object statusObj, int regionNo, int verbose) {
	int dim0 = dims[0], dim1 = dims[1], dim2 = 1;
	if (dims.length > 2) {
	    dim2 = dims[2];
	}
	double dx1 = 1., dy1 = 1., dz1 = 1.;
	if (dxyz != null) {
	    dx1 = dxyz[0];
	    dy1 = dxyz[1];
	    if (dxyz.length > 2) {
		dz1 = dxyz[2];
	    }
	}
	// calculate surface
	int[][] tmp = new int[region.length][];
	int len = 0;
	for (int i = 0; i < region.length; i++) {
	    for (int k = 0; k < region[i].length; k++) {
		int[] index = region[i][k];
		int isSurfaceVoxel = 0;
		for (int j = 0; isSurfaceVoxel == 0 && j < offsets.length; j++) {
		    // Here region entries are {index within slice, slice}, so y needs no modulo and z is
		    // taken from index[1]. The offsets come from createNeighbours2, which leaves out the
		    // slice term.
		    int idx = index[0] + offsets[j], x = index[0] % dim0 + dx[j],
			y = (index[0] / dim0) + dy[j], z = index[1] + dz[j];
		    // mask is indexed [slice][in-slice index]. idx stays within the slice and z selects
		    // the slice.
		    if (0 <= x && x < dim0 && 0 <= y && y < dim1 && 0 <= z && z < dim2 && !mask[z][idx]) {
			isSurfaceVoxel = 1;
		    }
		}
		if (len >= tmp.length) {
		    // too short tmp? extend it
		    int[][] tmp1 = new int[2 * tmp.length][];
		    for (int j = 0; j < tmp.length; j++) {
			tmp1[j] = tmp[j];
		    }
		    tmp = tmp1;
		}
		if (isSurfaceVoxel != 0) {
		    tmp[len++] = index;
		}
	    }
	}
	int[][] surface = new int[len][];
	for (int i = 0; i < len; i++) {
	    surface[i] = tmp[i];
	}
	// calculate center
	double meanx = 0., meany = 0., meanz = 0.;
	// count is a long because the region is split over slices and its total size is not stored.
	// The result record therefore holds a Long here, not an Integer.
	long count = 0;
	for (int i = 0; i < region.length; i++) {
	    for (int k = 0; k < region[i].length; k++) {
		meanx += region[i][k][0] % dim0;
		meany += region[i][k][0] / dim0;
		meanz += region[i][k][1];
		count++;
	    }
	}
	meanx /= count;
	meany /= count;
	meanz /= count;
	double centerx = meanx + 0.5;
	double centery = meany + 0.5;
	double centerz = meanz + 0.5;
	if (statusObj != null && verbose > 1) {
	    // The value reported as surface length is actually the voxel count.
	    showStatus("3D roundness calculation, region " + regionNo + ", surface len. " + count, statusObj);
	}
	// calculate diameter
	double rMax2 = 0.;
	for (int i = 0; i < region.length; i++) {
	    for (int k = 0; k < region[i].length; k++) {
		int x = region[i][k][0] % dim0, y = region[i][k][0] / dim0, z = region[i][k][1];
		double r = Math.pow((centerx - x) * dx1, 2) + Math.pow((centery - y) * dy1, 2) +
		    Math.pow((centerz - z) * dz1, 2);
		if (r > rMax2) {
		    rMax2 = r;
		}
	    }
	}
	double diam = 2 * Math.sqrt(rMax2);
	// calculate roundness
	float rnd = (float) (6. * count * dx1 * dy1 * dz1 / (Math.pow(diam, 3) * Math.PI));
	if (rnd == Float.POSITIVE_INFINITY) {
	    rnd = 2.546479F;
	}
	float rndx = rnd;
	if (what == 1) {
	    rndx = count;
	} else if (what == 2) {
	    rndx = (float) diam;
	}
	// set result
	for (int i = 0; i < region.length; i++) {
	    for (int k = 0; k < region[i].length; k++) {
		result[region[i][k][1]][region[i][k][0]] = rndx;
	    }
	}
	if (verbose < 0) {
	    xFormat.printf("No. %4d,  # Pixels %8d,  Diameter %12f,  Roundness %12f\n",
		new xParam().put(regionNo).put(count).put(diam).put(rnd));
	}
	return new Object[] {
	    	new Long(count),
 		new Double(diam),
		new Double(rnd)
	};
    }

    /**
     * Does roundness calculation in 2D for a single connected region.
     * @param region object's indices
     * @param dims image's dimensions
     * @param dxyz pixel size
     * @param values image
     * @param what 0: roundness, 1: size, 2: diameter
     * @param result roundness image as result
     * @param offsets neighbour offsets
     * @param dx offsets in x-direction
     * @param dy offsets in y-direction
     * @param statusObj object whose method printStatus prints a log
     * @param regionNo region number
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @return data of region
     */
    public static Object[] roundness2D(int[] region, int[] dims, double[] dxyz, int[] values, 
	int what, float[] result, int[] offsets, int[] dx, int[] dy,
	Object statusObj, int regionNo, int verbose) {
	int dim0 = dims[0], dim1 = dims[1];
	double dx1 = dxyz[0], dy1 = dxyz[1];
	// Here a region is pixels sharing one value, so the surface test compares against the first
	// pixel's value, not a mask. Region must be non-empty.
	int value = values[region[0]];
	// calculate surface
	int[] tmp = new int[region.length];
	int len = 0;
	for (int i = 0; i < region.length; i++) {
	    int index = region[i];
	    int isSurfacePixel = 0;
	    for (int j = 0; isSurfacePixel == 0 && j < offsets.length; j++) {
		int idx = index + offsets[j], x = index % dim0 + dx[j], y = index / dim0 + dy[j];
		// Any differing value counts as outside, including a neighbouring object with a different
		// label.
		if (0 <= x && x < dim0 && 0 <= y && y < dim1 && values[idx] != value) {
		    isSurfacePixel = 1;
		}
	    }
	    if (len >= tmp.length) {
		// too short tmp? extend it
		int[] tmp1 = new int[2 * tmp.length];
		for (int j = 0; j < tmp.length; j++) {
		    tmp1[j] = tmp[j];
		}
		tmp = tmp1;
	    }
	    if (isSurfacePixel != 0) {
		tmp[len++] = index;
	    }
	}
	int[] surface = new int[len];
	System.arraycopy(tmp, 0, surface, 0, len);
	if (statusObj != null && verbose > 1) {
	    showStatus("2D roundness calculation, region " + regionNo + ", boundary len. " + surface.length, statusObj);
	}
	// calculate center
	double meanx = 0., meany = 0.;
	for (int j = 0; j < region.length; j++) {
	    int index = region[j];
	    meanx += index % dim0;
	    meany += index / dim0;
	}
	meanx /= region.length;
	meany /= region.length;
	double centerx = meanx + 0.5;
	double centery = meany + 0.5;
	// calculate diameter
	double rMax2 = 0.;
	for (int j = 0; j < surface.length; j++) {
	    int x = surface[j] % dim0, y = surface[j] / dim0;
	    double r = Math.pow((centerx - x) * dx1, 2) + Math.pow((centery - y) * dy1, 2);
	    if (r > rMax2) {
		rMax2 = r;
	    }
	}
	double diam = 2 * Math.sqrt(rMax2);
	// calculate roundness
	float rnd = (float) (4. * region.length * dx1 * dy1 / (Math.pow(diam, 2) * Math.PI));
	if (rnd == Float.POSITIVE_INFINITY) {
	    rnd = 2.546479F;
	}
	float rndx = rnd;
	if (what == 1) {
	    rndx = region.length;
	} else if (what == 2) {
	    rndx = (float) diam;
	}
	// set result
	if (result != null) {
	    for (int j = 0; j < region.length; j++) {
		result[region[j]] = rndx;
	    }
	}
	if (verbose < 0) {
	    xFormat.printf("No. %4d,  # Pixels %8d,  Diameter %12f,  Roundness %12f\n",
		new xParam().put(regionNo).put(region.length).put(diam).put(rnd));
	}
	return new Object[] {
	    	new Integer(region.length),
 		new Double(diam),
		new Double(rnd)
	};
    }

    /**
     * Does roundness calculation in 3D for a single connected region.
     * @param region object's indices
     * @param dims image's dimensions
     * @param dxyz pixel size
     * @param values image
     * @param what 0: roundness, 1: size, 2: diameter
     * @param result roundness image as result
     * @param offsets neighbour offsets
     * @param dx offsets in x-direction
     * @param dy offsets in y-direction
     * @param dz offsets in z-direction
     * @param statusObj object whose method printStatus prints a log
     * @param regionNo region number
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @return data of region
     */
    public static Object[] roundness3D(int[] region, int[] dims, double[] dxyz, int[] values,
	int what, float[] result, int[] offsets, int[] dx, int[] dy, int[] dz,
	Object statusObj, int regionNo, int verbose) {
	int dim0 = dims[0], dim1 = dims[1], dim2 = 1;
	if (dims.length > 2) {
	    dim2 = dims[2];
	}
	double dx1 = 1., dy1 = 1., dz1 = 1.;
	if (dxyz != null) {
	    dx1 = dxyz[0];
	    dy1 = dxyz[1];
	    if (dxyz.length > 2) {
		dz1 = dxyz[2];
	    }
	}
	int value = values[region[0]];
	// calculate surface
	int[] tmp = new int[region.length];
	int len = 0;
	for (int i = 0; i < region.length; i++) {
	    int index = region[i];
	    int isSurfaceVoxel = 0;
	    for (int j = 0; isSurfaceVoxel == 0 && j < offsets.length; j++) {
		int idx = index + offsets[j], x = index % dim0 + dx[j],
		    y = (index / dim0) % dim1 + dy[j], z = index / (dim0 * dim1) + dz[j];
		if (0 <= x && x < dim0 && 0 <= y && y < dim1 && 0 <= z && z < dim2 && values[idx] != value) {
		    isSurfaceVoxel = 1;
		}
	    }
	    if (len >= tmp.length) {
		// too short tmp? extend it
		int[] tmp1 = new int[2 * tmp.length];
		for (int j = 0; j < tmp.length; j++) {
		    tmp1[j] = tmp[j];
		}
		tmp = tmp1;
	    }
	    if (isSurfaceVoxel != 0) {
		tmp[len++] = index;
	    }
	}
	int[] surface = new int[len];
	System.arraycopy(tmp, 0, surface, 0, len);
	if (statusObj != null && verbose > 1) {
	    showStatus("3D roundness calculation, region " + regionNo + ", surface len. " + surface.length, statusObj);
	}
	// calculate center
	double meanx = 0., meany = 0., meanz = 0.;
	for (int j = 0; j < region.length; j++) {
	    int index = region[j];
	    meanx += index % dim0;
	    meany += (index / dim0) % dim1;
	    meanz += index / (dim0 * dim1);
	}
	meanx /= region.length;
	meany /= region.length;
	meanz /= region.length;
	double centerx = meanx + 0.5;
	double centery = meany + 0.5;
	double centerz = meanz + 0.5;
	// calculate diameter
	double rMax2 = 0.;
	for (int j = 0; j < region.length; j++) {
	    int x = region[j] % dim0, y = (region[j] / dim0) % dim1, z = region[j] / (dim0 * dim1);
	    double r = Math.pow((centerx - x) * dx1, 2) + Math.pow((centery - y) * dy1, 2) + 
		Math.pow((centerz - z) * dz1, 2);
	    if (r > rMax2) {
		rMax2 = r;
	    }
	}
	double diam = 2 * Math.sqrt(rMax2);
	// calculate roundness
	float rnd = (float) (6. * region.length * dx1 * dy1 * dz1 / (Math.pow(diam, 3) * Math.PI));
	if (rnd == Float.POSITIVE_INFINITY) {
	    rnd = 2.546479F;
	}
	float rndx = rnd;
	if (what == 1) {
	    rndx = region.length;
	} else if (what == 2) {
	    rndx = (float) diam;
	}
	if (result != null) {
	    // set result
	    for (int j = 0; j < region.length; j++) {
		result[region[j]] = rndx;
	    }
	}
	if (verbose < 0) {
	    xFormat.printf("No. %4d,  # Pixels %8d,  Diameter %12f,  Roundness %12f\n",
		new xParam().put(regionNo).put(region.length).put(diam).put(rnd));
	}
	return new Object[] {
	    	new Integer(region.length),
 		new Double(diam),
		new Double(rnd)
	};
    }

    /**
     * Does roundness calculation in 3D for a single connected region.
     * @param region object's indices (index within slice, slice)
     * @param dims image's dimensions
     * @param dxyz pixel size
     * @param values image
     * @param what 0: roundness, 1: size, 2: diameter
     * @param result float[slice][dim0 * dim1] array 
     * @param offsets neighbour offsets within a slice
     * @param dx offsets in x-direction
     * @param dy offsets in y-direction
     * @param dz offsets in z-direction
     * @param statusObj object whose method printStatus prints a log
     * @param regionNo region number
     * @param verbose 0: no log, 1: brief log, 2: extensive log
     * @return data of object
     */
    public static Object[] roundness3D(int[][][] region, int[] dims, double[] dxyz, int[][] values, 
	int what, float[][] result, int[] offsets, int[] dx, int[] dy, int[] dz,
	Object statusObj, int regionNo, int verbose) {
	int dim0 = dims[0], dim1 = dims[1], dim2 = 1;
	if (dims.length > 2) {
	    dim2 = dims[2];
	}
	double dx1 = 1., dy1 = 1., dz1 = 1.;
	if (dxyz != null) {
	    dx1 = dxyz[0];
	    dy1 = dxyz[1];
	    if (dxyz.length > 2) {
		dz1 = dxyz[2];
	    }
	}
	// The reference value is read from the first voxel of the first slice list, so region[0] must
	// be non-empty.
	int value = values[region[0][0][1]][region[0][0][0]];
	// calculate surface
	int[][] tmp = new int[region.length][];
	int len = 0;
	for (int i = 0; i < region.length; i++) {
	    for (int k = 0; k < region[i].length; k++) {
		int[] index = region[i][k];
		int isSurfaceVoxel = 0;
		for (int j = 0; isSurfaceVoxel == 0 && j < offsets.length; j++) {
		    int idx = index[0] + offsets[j], x = index[0] % dim0 + dx[j],
			y = (index[0] / dim0) + dy[j], z = index[1] + dz[j];
		    if (0 <= x && x < dim0 && 0 <= y && y < dim1 && 0 <= z && z < dim2 && values[z][idx] != value) {
			isSurfaceVoxel = 1;
		    }
		}
		if (len >= tmp.length) {
		    // too short tmp? extend it
		    int[][] tmp1 = new int[2 * tmp.length][];
		    for (int j = 0; j < tmp.length; j++) {
			tmp1[j] = tmp[j];
		    }
		    tmp = tmp1;
		}
		if (isSurfaceVoxel != 0) {
		    tmp[len++] = index;
		}
	    }
	}
	int[][] surface = new int[len][];
	for (int i = 0; i < len; i++) {
	    surface[i] = tmp[i];
	}
	// calculate center
	double meanx = 0., meany = 0., meanz = 0.;
	long count = 0;
	for (int i = 0; i < region.length; i++) {
	    for (int k = 0; k < region[i].length; k++) {
		meanx += region[i][k][0] % dim0;
		meany += region[i][k][0] / dim0;
		meanz += region[i][k][1];
		count++;
	    }
	}
	meanx /= count;
	meany /= count;
	meanz /= count;
	double centerx = meanx + 0.5;
	double centery = meany + 0.5;
	double centerz = meanz + 0.5;
	if (statusObj != null && verbose > 1) {
	    showStatus("3D roundness calculation, region " + regionNo + ", surface len. " + count, statusObj);
	}
	// calculate diameter
	double rMax2 = 0.;
	for (int i = 0; i < region.length; i++) {
	    for (int k = 0; k < region[i].length; k++) {
		int x = region[i][k][0] % dim0, y = region[i][k][0] / dim0, z = region[i][k][1];
		double r = Math.pow((centerx - x) * dx1, 2) + Math.pow((centery - y) * dy1, 2) +
		    Math.pow((centerz - z) * dz1, 2);
		if (r > rMax2) {
		    rMax2 = r;
		}
	    }
	}
	double diam = 2 * Math.sqrt(rMax2);
	// calculate roundness
	float rnd = (float) (6. * count * dx1 * dy1 * dz1 / (Math.pow(diam, 3) * Math.PI));
	if (rnd == Float.POSITIVE_INFINITY) {
	    rnd = 2.546479F;
	}
	float rndx = rnd;
	if (what == 1) {
	    rndx = count;
	} else if (what == 2) {
	    rndx = (float) diam;
	}
	// set result
	for (int i = 0; i < region.length; i++) {
	    for (int k = 0; k < region[i].length; k++) {
		result[region[i][k][1]][region[i][k][0]] = rndx;
	    }
	}
	if (verbose < 0) {
	    xFormat.printf("No. %4d,  # Pixels %8d,  Diameter %12f,  Roundness %12f\n",
		new xParam().put(regionNo).put(count).put(diam).put(rnd));
	}
	return new Object[] {
	    	new Long(count),
 		new Double(diam),
		new Double(rnd)
	};
    }

    /**
     * Guess background value for labelling from the image values and the range.
     * @param values image
     * @param range threshold range
     * @return background value below the range
     */
    public static int guessBackval(int[] values, int[] range) {
	int[] minmax = xMinMax.minmax(values);
	if (minmax[1] > 0) {
	    // The returned value must lie outside the requested range so the labeller does not merge
	    // real objects into the background. For positive images, 0 is used when the range is null
	    // or starts above 0, otherwise Integer.MIN_VALUE.
	    return range == null || range[0] > 0 ? 0 : Integer.MIN_VALUE;
	} else {
	    // When every value is at most 0, as with packed RGB ints that read negative, the
	    // background defaults to -0x01000000. It falls back to Integer.MIN_VALUE when the range
	    // reaches down to that value.
	    return range == null || range[0] > -0x01000000 ? -0x01000000 : Integer.MIN_VALUE;
	}
    }

    /**
     * Guess background value for labelling from the image values and the range.
     * @param values image
     * @param range threshold range
     * @return background value below the range
     */
    public static int guessBackval(int[][] values, int[] range) {
	int[] minmax = xMinMax.minmax(values);
	if (minmax[1] > 0) {
	    return range == null || range[0] > 0 ? 0 : Integer.MIN_VALUE;
	} else {
	    return range == null || range[0] > -0x01000000 ? -0x01000000 : Integer.MIN_VALUE;
	}
    }

    /**
     * Create neighbour arrays.
     * @param dim0 dimension in x-direction
     * @param dim1 dimension in y-direction
     * @param neighbours neighbour connectivity
     * @return neighbour index offsets as well as offsets in x- and y-direction
     */
    public static Object[] createNeighbours(int dim0, int dim1, int neighbours) {
	// (2D) create neighbour offset array
	if (neighbours != 4 && neighbours != 8) {
	    throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbours);
	}
	int[] dx = new int[neighbours];
	int[] dy = new int[neighbours];
	// len counts the offsets that are kept. The loop fills exactly neighbours entries: 4 for the
	// von Neumann neighbourhood (d == 1), 8 when diagonals (d == 2) are added. The centre (d == 0)
	// is never kept.
	for (int j = -1, len = 0; j <= 1; j++) {
	    for (int i = -1; i <= 1; i++) {
		int d = Math.abs(i) + Math.abs(j);
		if (d == 1 || (d == 2 && neighbours == 8)) {
		    dx[len] = i;
		    dy[len] = j;
		    len++;
		}
	    }
	}
	int[] offsets = new int[dx.length];
	for (int i = 0; i < offsets.length; i++) {
	    // The offset assumes row-major layout with x fastest. Example: dim0 = 100 gives (0,-1) →
	    // -100 and (1,1) → 101.
	    offsets[i] = dx[i] + dy[i] * dim0;
	}
	return new Object[] { offsets, dx, dy };
    }

    /**
     * Create neighbour arrays.
     * @param dim0 dimension in x-direction
     * @param dim1 dimension in y-direction
     * @param dim2 dimension in z-direction
     * @param neighbours neighbour connectivity
     * @return neighbour index offsets as well as offsets in x-, y- and z-direction
     */
    public static Object[] createNeighbours(int dim0, int dim1, int dim2, int neighbours) {
	// (3D) create neighbour offset array
	if (neighbours != 6 && neighbours != 18 && neighbours != 26) {
	    throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbours);
	}
	int[] dx = new int[neighbours];
	int[] dy = new int[neighbours];
	int[] dz = new int[neighbours];
	for (int k = -1, len = 0; k <= 1; k++) {
	    for (int j = -1; j <= 1; j++) {
	        for (int i = -1; i <= 1; i++) {
	            int d = Math.abs(i) + Math.abs(j) + Math.abs(k);
	            // d == 1 gives the 6 face neighbours, d == 2 adds the 12 edges to make 18, and d
	            // == 3 adds the 8 corners to make 26. The counts match the array sizes, so the
	            // sizes and this test must change together.
	            if (d == 1 || (d == 2 && neighbours > 6) || (d == 3 && neighbours == 26)) {
		        dx[len] = i;
		        dy[len] = j;
		        dz[len] = k;
		        len++;
		    }
	        }
	    }
	}
	int[] offsets = new int[dx.length];
	for (int i = 0; i < offsets.length; i++) {
	    // Example: dim0 = 10, dim1 = 20 gives (0,0,1) → 200. This suits volumes stored as one flat
	    // array.
	    offsets[i] = dx[i] + dy[i] * dim0 + dz[i] * dim0 * dim1;
	}
	return new Object[] { offsets, dx, dy, dz };
    }

    /**
     * Create neighbour arrays for volumes stored slice by slice.
     * @param dim0 dimension in x-direction
     * @param dim1 dimension in y-direction
     * @param dim2 dimension in z-direction
     * @param neighbours neighbour connectivity
     * @return neighbour index offsets within a slice as well as offsets in x-, y- and z-direction
     */
    public static Object[] createNeighbours2(int dim0, int dim1, int dim2, int neighbours) {
	// (3D) create neighbour offset array
	if (neighbours != 6 && neighbours != 18 && neighbours != 26) {
	    throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbours);
	}
	int[] dx = new int[neighbours];
	int[] dy = new int[neighbours];
	int[] dz = new int[neighbours];
	for (int k = -1, len = 0; k <= 1; k++) {
	    for (int j = -1; j <= 1; j++) {
	        for (int i = -1; i <= 1; i++) {
	            int d = Math.abs(i) + Math.abs(j) + Math.abs(k);
	            if (d == 1 || (d == 2 && neighbours > 6) || (d == 3 && neighbours == 26)) {
		        dx[len] = i;
		        dy[len] = j;
		        dz[len] = k;
		        len++;
		    }
	        }
	    }
	}
	int[] offsets = new int[dx.length];
	for (int i = 0; i < offsets.length; i++) {
	    // the slice is addressed separately by dz
	    offsets[i] = dx[i] + dy[i] * dim0;
	}
	return new Object[] { offsets, dx, dy, dz };
    }

    /**
     * Show status.
     * @param text some status of processing
     * @param statusObj object whose method printStatus prints a log
     */
    public static void showStatus(String text, Object statusObj) {
	try {
	    // printStatus is looked up by reflection so any object with a public printStatus(String)
	    // can receive progress messages. If the lookup or the call fails, the exception text is
	    // printed and processing continues.
	    statusObj.getClass().getMethod("printStatus", new Class[] { String.class }
		).invoke(statusObj, new Object[] { text });
	} catch(Exception e) {
	    System.out.println(e.toString());
	}
    }

    /**
     * Show status.
     * @param text some status of processing
     */
    public void printStatus(String text) {
	// This lets main pass a new xRoundness as the status object.
	System.out.println(text);
    }
}
