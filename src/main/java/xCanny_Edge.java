import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.canny.xCanny2D;
import xjava.canny.xCannyLine2D;
import xjava.canny.xnCanny3D;
import xjava.canny.xnCannyLine3D;
import xjava.canny.xnConnectRegion3D;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xMinMax;
import xjava.utilities.xNonBlockingGenericDialog;

/**************************************************************************/
/**
*
*	This class is an ImageJ plugin.  It provides a 2D or 3D Canny edge 
*	detection.
*
**/
/**************************************************************************/

public class xCanny_Edge implements PlugInFilter, DialogListener {

/******************************/
// Set default input parameters.
/******************************/

	private static double dx = 1.0; 

	private static double dy = 1.0; 

	private static double dz = 1.0; 

	/** Only Gauss filtering **/
	private static boolean doGaussOnly = false;

	private static double sigmaX = 1.0; 

	private static double sigmaY = 1.0; 

	private static double sigmaZ = 1.0; 

	private static boolean doSecondDeri = false;

	private static boolean doNonmax = false;

	private static boolean doConnect = false;

	private static double lowThresRel = 0.2;

	private static double highThresRel = 0.6;

	private static boolean doMagnitude = true;

	private static boolean doAngle = false;

	private static boolean doAngleCol = false;

	private static boolean doConnLow = false;

	private static boolean doConnHigh = false;

	// scl <= 0 : no custom scaling of the output image
	private static double scl = -1.0; 

	private static boolean processStack = false;

	/**
	 * modeIndex 0 is slice-wise and 1 is volumetric; the enable thread tests for index 1.
	 */
	private static String mode[] = { "Slice-wise", "Volumetric" };

	private static int modeIndex = 0;

	// Do not display double precision output image
	private static boolean doDispDouble = false;

	private GenericDialog gd;

	/**
	 * Controls whether the stack options are added to the dialog and read back in
	 * dialogItemChanged.
	 */
	private int stackSize = 1;
	/**
	 * 1-based count of run calls so far; imageInput uses it to choose the slice and the buffer
	 * row.
	 */
	private int stackID = 0;
	private ImagePlus ima = null;
	private ImageStack stack = null;
	/**
	 * One output stack per result kind, indexed like the result array and the titles.
	 */
	private ImageStack nstack[] = new ImageStack[5];
	/**
	 * Width, height and depth of the first slice read; every later slice must match.
	 */
	private int mxyz[] = null;

	/**
	 * Grey values for all slices in volumetric mode, or only the current slice otherwise.
	 */
	private double data[][] = null;
	private int idata[][] = null;

	/**
	 * Indexed like the array returned by cannyEdgeDetection: 0 magnitude, 1 phi, 2 theta, 3 low
	 * and 4 high threshold.
	 */
	private static String title[] = { "Canny magnitudes", "Canny phi", "Canny theta", "Canny low threshold", "Canny high threshold" };

	private String imageTitle = null;

/******************************/
// Instance
/******************************/

	private xIJprintln ijps = null;

/******************************/
// Help
/******************************/

	private xImageJhelp hlp;

	private String hlpText = "This program provides Canny edge detection in 2D or 3D.  The edge \n"+
	"detector is connected to a foregoing Gauss filtering.  After the edge \n"+
	"detection, suppression of non-maxima image values is possible, also a \n"+
	"double thresholding by first thresholding the edges by a first threshold, \n"+
	"and then extending the remaining edges by eventual pixels with a \n"+
	"gradient satisfying a second threshold.  \n\n"+
	"The plugin also allows correct processing for data volumes larger \n"+
	"than 2^31 voxels (i.e. data larger than the array size limit of java).  \n\n"+
	"The following arguments are available:\n"+

		" 1 - Xsize: pixel / voxel size in x\n"+
		" 2 - Ysize: pixel / voxel size in y\n"+
		" 3 - Zsize: pixel / voxel size in z\n"+
		" 4 - Gauss filtering only?  If this flag is set, only a Gauss filtering \n"+
		"     is performed.\n"+
		" 5 - X-sigma, Gauss filter sigma x: sigma value of Gauss in x-direction.\n"+
		" 6 - Y-sigma, Gauss filter sigma y: sigma value of Gauss in y-direction.\n"+
		" 7 - Z-sigma, Gauss filter sigma z: sigma value of Gauss in z-direction.\n"+
		" 8 - Perform 2nd derivative instead of 1st derivative?  Calculate second \n"+
		"     derivative (i.e. ridges) instead of first derivative (i.e. edges).\n"+
		" 9 - Non-maxima suppression?  Perform non-maxima suppression on \n"+
		"     gradient values such that all gradients that are not on a local \n"+
		"     maximum are set to zero.\n"+
		"10 - Connect regions? If this flag is set, a double thresholding is \n"+
		"     performed by first thresholding the edges by a first threshold, and \n"+
		"     then extending the remaining edges by eventual pixels with a \n"+
		"     gradient satisfying a second threshold.\n"+
		"11 - Low relative threshold: second gradient for connecting regions\n"+
		"12 - High relative threshold: first gradient for connecting regions\n"+
		"13 - Magnitude?  Output images containing the gradient magnitudes are \n"+
		"     created.  This is the usual Canny filter.\n"+
		"14 - Angle?  Output images containing the gradient angles are \n"+
		"     created.  In 2D, this is phi [0...2*Pi], in 3D, this is phi \n"+
		"     [0...2*Pi] and theta [0...Pi].  The angles are presented from black \n"+
		"     to white.\n"+
		"15 - ColorAngle?  Like the flag \"Angle\".  However, the angles are \n"+
		"     presented in a color lookup table from 0 to the maximal value with \n"+
		"     blue - cyan - green - yellow - red - magenta \n"+
		"16 - ConnLow?  If the regions are being connected (see flag \"Connect \n"+
		"     regions\"), the gradients thresholded with \"Low relative \n"+
		"     threshold\" can be visualized when setting this flag.\n"+
		"17 - ConnHigh?  If the regions are being connected (see flag \"Connect \n"+
		"     regions\"), the gradients thresholded with \"High relative \n"+
		"     threshold\" can be visualized when setting this flag.\n"+
		"18 - Scaling factor for image values.  If negative, the images are not \n"+
		"     scaled.  Only exception: the angle images are always scaled from \n"+
		"     0 to 255.\n"+
		"19 - Entire stack processing (only if operation was performed on an \n"+
		"     image stack)?\n"+
		"20 - Canny filtering mode: either each slice separately in 2D, or \n"+
		"     entire volume in 3D (only if operation was performed on an image \n"+
		"     stack).\n"+
		
	"     \n"+
	"     References:\n"+
	" 1 - Canny J., \"A Computational Approach to Edge Detection\", \n"+
	"     IEEE Transactions on Pattern Analysis and Machine Intelligence \n"+
	"     PAMI-8(6), pp.679-698, 1986.";

/******************************/
//////////////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////////////
/******************************/

	/****************************************************************/
	/**
	*	Check the input image and ask the user for the parameters.
	*/
	/****************************************************************/

	public int setup(String arg, ImagePlus imp) {

		// No image is present.
		if (imp == null) {

			IJ.noImage();
			return(DONE);

		}

		this.imageTitle = imp.getTitle();
		this.ima = imp;

		// Only the dialog needs this count; the local stackSize in imageInput is derived
		// separately from the stack size.
		this.stackSize = imp.getStackSize();

		if (!this.showDialog()) {

			return(DONE);

		}

		// NO_CHANGES because results go to new windows and the input pixels are never written
		// back. With DOES_STACKS ImageJ calls run once per slice, and the stackID counter relies
		// on that.
		int flags = DOES_8G | DOES_8C | DOES_16 | DOES_32 | DOES_RGB;

		if (processStack)
			return(flags + NO_CHANGES + NO_UNDO + DOES_STACKS);

		return(flags + NO_CHANGES + NO_UNDO);

	}

	/****************************************************************/
	/**
	*	This method is called by ImageJ for each slice. 
	*/
	/****************************************************************/

	public void run(ImageProcessor prc) {

		IJ.showProgress(0, 100);
		IJ.showStatus("Canny edge detection, get slice No. "+this.stackID);

		// gets the image to be filtered.
		Object o[] = this.imageInput(prc);

		// imageInput returns null when a slice's size differs from the first slice; that slice is
		// then skipped.
		if (o == null) return;

		// gets the image data in a form of a 2D array.  
		Object data = o[0];

		if (data == null) return;

		// dat[0] is the width
		int width = ((int[])o[1])[0];

		// dat[1] is the height
		int height = ((int[])o[1])[1];

		// dat[2] is the depth
		int depth = ((int[])o[1])[2];
		// Used by imageOutput to detect the last slice and close the output stack.
		int nSlices = ((int[])o[1])[3];

		// dat[4] is the IJ type
		int type = ((int[])o[1])[4];

		// dat[5] is the bit depth
		int bitdepth = ((int[])o[1])[5];

		Object result = null;

		// 3D analysis.
		if (this.modeIndex > 0 && depth > 1) {

			// Process result if we have finished reading all slices 
			if (this.stackID == depth) {

				IJ.showProgress(50, 100);
				IJ.showStatus("Perform 3D Canny edge detection...");

				// Reached only on the last slice, when imageInput has filled every slice of the
				// shared buffer; earlier calls just accumulate.
				result = this.cannyEdgeDetection(
					width, height, depth, type, bitdepth, data);

				// Output results.
				this.imageOutput(width, height, depth, nSlices, 
					(Object[])result, type);

				IJ.showProgress(100, 100);

			}

		// 2D analysis.
		} else {

			IJ.showStatus("Perform 2D Canny edge detection...");

			result = this.cannyEdgeDetection(
				width, height, 1, type, bitdepth, data);

			// Output results.
			this.imageOutput(width, height, 1, nSlices, 
				(Object[])result, type);

			// In the non-stack case depth is 1, so this jumps straight to 100.
			IJ.showProgress(this.stackID*100/depth, 100);

		}

	}

	/****************************************************************/
	/**
	*	The main call.
	*
	*@param width : width of the data, i.e. x-dimension count.
	*@param height : height of the data, i.e. y-dimension count.
	*@param depth : depth of the data, i.e. z-dimension count (set to 1 
	*	if ==2D)
	*@param type : Imagej type (byte, short, float, int, or RGB)
	*@param bitdepth : number of bits for one single value
	*@param data : the image data (double if byte, short, or float; int if 
	*	indexed color or RGB).
	*
	*@return magnitudes, phi, theta, low and high thresholded images.
	*/
	/****************************************************************/

	public Object[] cannyEdgeDetection(
		int width, int height, int depth, 
		int type, int bitdepth, Object data) {

		Object ret[] = new Object[5];

		int fim[] = new int[]{ width, height, depth };
		double scale[] = new double[] { dx, dy, dz };
		double sigma[] = new double[] { sigmaX, sigmaY, sigmaZ };

		// Both angle options need the angles computed; they differ only in how the angles are
		// displayed.
		boolean doAngleAll = doAngle || doAngleCol;

		// Get the data in double if byte, short, or float.
		if (type != ImagePlus.COLOR_RGB && type != ImagePlus.COLOR_256) {

			double dataDouble[][] = (double[][])data;

			// To be allocated depending on the selected options.
			double magnitudes[][] = null;

			double phi[][] = null;

			double theta[][] = null;

			double lowPass[][] = null;

			double highPass[][] = null;

			double output[][] = null;

			// 2D data?
			if (depth == 1) {

				// Perform edge detection using Canny.
				if (!doSecondDeri) {
			
					ijps = new xIJprintln("Canny edges ");

					// In 2D imageInput allocates a single-slice buffer, so row 0 is the whole
					// image.
					double resultsD[][] = xCanny2D.runCanny2D(width, height, 
						dataDouble[0], dx, dy, doGaussOnly, doConnect, doAngleAll, 
						doNonmax, sigmaX, sigmaY, lowThresRel, highThresRel);

					// The magnitude, phi, and thresholded output images.
					magnitudes = new double[][] { resultsD[0] };

					phi = new double[][] { resultsD[1] };

					theta = null;

					lowPass = new double[][] { resultsD[2] };

					highPass = new double[][] { resultsD[3] };

				} else {
			
					ijps = new xIJprintln("Canny lines ");

					// The line detector reports through this static field, so it must be set
					// before the call.
					xCannyLine2D.ps = ijps;

					// Thresholds for connecting regions: low and high relative threshold.
					double threshold[] = null;

					if (doConnect) {

						threshold = new double[] { lowThresRel, highThresRel };

					}

					// This path produces no thresholded images, so lowPass and highPass stay null
					// and ConnLow/ConnHigh are never shown.
					double resultsD[][] = xCannyLine2D.diff2nd2D(
						dataDouble[0], fim, scale, sigma, threshold, 0, 
						false, doNonmax, false);

					// The magnitude and phi output images.
					magnitudes = new double[][] { resultsD[0] };

					phi = new double[][] { resultsD[1] };

				}

			} else {

				// Perform edge detection using Canny.
				if (!doSecondDeri) {
			
					ijps = new xIJprintln("Canny edges ");

					double resultsD[][][] = xnCanny3D.runCanny3D(fim[0], fim[1], 
						fim[2], dataDouble, dx, dy, dz, doGaussOnly, doConnect, 
						doAngleAll, doNonmax, sigmaX, sigmaY, sigmaZ, lowThresRel, 
						highThresRel);

					// The magnitude, phi, theta, and thresholded output images.
					magnitudes = resultsD[0];

					phi = resultsD[1];

					theta = resultsD[2];

					lowPass = resultsD[3];

					highPass = resultsD[4];

				} else {
			
					ijps = new xIJprintln("Canny lines ");

					xnCannyLine3D.ps = ijps;
					xnConnectRegion3D.ps = ijps;

					// Thresholds for connecting regions: low and high relative threshold.
					double threshold[] = null;

					if (doConnect) {

						threshold = new double[] { lowThresRel, highThresRel };

					}

					double resultsD[][][] = xnCannyLine3D.diff2nd3D(
						dataDouble, fim, scale, sigma, threshold, 0, 
						false, doNonmax, false);

					// The magnitude, phi, and theta output images.
					magnitudes = resultsD[0];

					phi = resultsD[1];

					theta = resultsD[2];

				}

			}

			// Searching for the maximum or threshold to scale the output:
			double minmax[] = xMinMax.minmax(magnitudes);

			// The min/max above is taken before any scaling, so the automatic factor maps the
			// unscaled maximum to the top of the range.
			double scaleOut = 1.0;

			// User custom output scaling.
			if (scl > 0) {

				scaleOut = scl;

			// Re-scaling of results.
			} else {

				// Example: for an 8-bit input whose largest magnitude is 51, the factor is 255/51
				// = 5. 32-bit input keeps a factor of 1.0 unless scl is set.
				double maxMagnitude = minmax[1];

				if (type == ImagePlus.GRAY8) {

					scaleOut = 255.0/maxMagnitude;

				} else if (type == ImagePlus.GRAY16) {

					scaleOut = 65535.0/maxMagnitude;

				}

			}

			// A custom factor of exactly 1.0 skips all scaling loops.
			if (scaleOut != 1.0) for (int z = 0; z < depth; z++) {

				for (int vox = 0; vox < width*height; vox++) {

					magnitudes[z][vox] *= scaleOut;

				}

			}

			ret[0] = magnitudes;
			ret[1] = phi;
			ret[2] = theta;
			ret[3] = lowPass;
			ret[4] = highPass;

			// Angles can be returned even when no angle output is requested; imageOutput then does
			// not show them.
			if (phi != null) {

				// Angle takes precedence over ColorAngle; the dialog listener also keeps the two
				// checkboxes exclusive.
				if (doAngle) {

					// 255/(2*Pi)
					double scalePhi = 40.58451048843331 ; 

					for (int z = 0; z < depth; z++) {

						for (int vox = 0; vox < width*height; vox++) {

							phi[z][vox] *= scalePhi;

						}

					}

				} else if (doAngleCol) {

					// ret[1] now holds int[][] RGB; imageOutput detects this through its isColorAngle
					// flag and builds a ColorProcessor.
					ret[1] = colorizeAngles(phi);

					phi = null;

				}

			}

			if (theta != null) {

				if (doAngle) {

					// 255/Pi
					double scaleTheta = 81.16902097686662; 

					for (int z = 0; z < depth; z++) {

						for (int vox = 0; vox < width*height; vox++) {

							theta[z][vox] *= scaleTheta;

						}

					}

				} else if (doAngleCol) {

					ret[2] = colorizeAngles(theta);

					theta = null;

				}

			}

			// Scaled by the same factor as the magnitudes, so thresholded values stay comparable
			// with the magnitude image.
			if (scaleOut != 1.0 && lowPass != null) for (int z = 0; z < depth; z++) {

				if (lowPass[z] != null) for (int vox = 0; vox < width*height; vox++) {

					lowPass[z][vox] *= scaleOut;

				}

			}

			if (scaleOut != 1.0 && highPass != null) for (int z = 0; z < depth; z++) {

				if (highPass[z] != null) for (int vox = 0; vox < width*height; vox++) {

					highPass[z][vox] *= scaleOut;

				}

			}

			return(ret);

		// Else, process RGB or colored data.
		} else {

			// Get the data in int.
			int idata[][] = (int[][])data;

			// To be allocated depending on the selected options.
			int magnitudes[][] = null;

			int phi[][] = null;

			int theta[][] = null;

			int lowPass[][] = null;

			int highPass[][] = null;

			int output[][] = null;

			// 2D image?
			if (depth == 1) {

				// Perform edge detection using Canny.
				if (!doSecondDeri) {
			
					ijps = new xIJprintln("Canny edges ");

					int resultsI[][] = xCanny2D.runCanny2DRGB(width, height, 
						idata[0], dx, dy, doGaussOnly, doConnect, doAngleAll, 
						doNonmax, sigmaX, sigmaY, lowThresRel, highThresRel, 
						true);

					// The magnitude, phi, and thresholded output images.
					magnitudes = new int[][] { resultsI[0] };

					phi = new int[][] { resultsI[1] };

					theta = null;

					lowPass = new int[][] { resultsI[2] };

					highPass = new int[][] { resultsI[3] };

				} else {
			
					ijps = new xIJprintln("Canny lines ");

					xCannyLine2D.ps = ijps;

					// Thresholds for connecting regions: low and high relative threshold.
					double threshold[] = null;

					if (doConnect) {

						threshold = new double[] { lowThresRel, highThresRel };

					}

					int resultsI[][] = xCannyLine2D.diff2nd2DRGB(
						idata[0], fim, scale, sigma, threshold, 0, 
						false, doNonmax, true, false);

					// The magnitude and phi output images.
					magnitudes = new int[][] { resultsI[0] };

					phi = new int[][] { resultsI[1] };

				}

			} else {

				// Perform edge detection using Canny.
				if (!doSecondDeri) {
			
					ijps = new xIJprintln("Canny edges ");

					int resultsI[][][] = xnCanny3D.runCanny3DRGB(
						fim[0], fim[1], fim[2], idata, dx, dy, dz, 
						doGaussOnly, doConnect, doAngleAll, doNonmax, sigmaX, 
						sigmaY, sigmaZ, lowThresRel, highThresRel, true);

					// The magnitude, phi, theta, and thresholded output images.
					magnitudes = resultsI[0];

					phi = resultsI[1];

					theta = resultsI[2];

					lowPass = resultsI[3];

					highPass = resultsI[4];

				} else {
			
					ijps = new xIJprintln("Canny lines ");

					xnCannyLine3D.ps = ijps;
					xnConnectRegion3D.ps = ijps;

					// Thresholds for connecting regions: low and high relative threshold.
					double threshold[] = null;

					if (doConnect) {

						threshold = new double[] { lowThresRel, highThresRel };

					}

					int resultsI[][][] = xnCannyLine3D.diff2nd3DRGB(
						idata, fim, scale, sigma, threshold, 0, 
						false, doNonmax, true, false);

					// The magnitude, phi, and theta output images.
					magnitudes = resultsI[0];

					phi = resultsI[1];

					theta = resultsI[2];

				}

			}

			// Colour results are returned as computed: no output scaling, and no angle scaling or
			// colouring.
			ret[0] = magnitudes;
			ret[1] = phi;
			ret[2] = theta;
			ret[3] = lowPass;
			ret[4] = highPass;

			return(ret);

		}

	}

	/**
	*
	*	Colorize angle values by using hue and profile RGB colors.
	*
	*@param angles : angle values in radians per slice. 
	*
	*@return returns RGB colors per slice
	*/ 

	public static int[][] colorizeAngles(double angles[][]) {

		// Expects angles in radians within [0, 2π]. Components outside 0..255 are rejected by the
		// Color constructor.
		int rgb[][] = new int[angles.length][];

		for (int s = 0; s < angles.length; s++) {

			rgb[s] = new int[angles[s].length];

			for (int a = 0; a < angles[s].length; a++) {

				int R = 0;
				int G = 0;
				int B = 0;

				// Maps [0, 2π] onto [0, 255] and splits that range into six sectors of 42.5 each.
				// Inside a sector, the remainder divided by 42.5 ramps one component. Example: π/2
				// gives 63.75, the second sector, remainder 21.25, so R = rint(127.5) = 128 and G
				// = 255.
				double angle = angles[s][a]*255.0/(2.0*Math.PI);

				if (angle < 255.0/6.0) {

					// From red to yellow.
					R = 255;
					G = (int)Math.rint(255.0*(angle%(255.0/6.0))/(255.0/6.0));
					B = 0;

				} else if (angle < 2.0*255.0/6.0) {

					// From yellow to green.
					R = (int)Math.rint(255.0 - 255.0*(angle%(255.0/6.0))/(255.0/6.0));
					G = 255;
					B = 0;

				} else if (angle < 3.0*255.0/6.0) {

					// From green to cyan.
					R = 0;
					G = 255;
					B = (int)Math.rint(255.0*(angle%(255.0/6.0))/(255.0/6.0));

				} else if (angle < 4.0*255.0/6.0) {

					// From cyan to blue
					R = 0;
					G = (int)Math.rint(255.0 - 255.0*(angle%(255.0/6.0))/(255.0/6.0));
					B = 255;

				} else if (angle < 5.0*255.0/6.0) {

					// From blue to magenta
					R = (int)Math.rint(255.0*(angle%(255.0/6.0))/(255.0/6.0));
					G = 0;
					B = 255;

				} else {

					// From magenta to red
					R = 255;
					G = 0;
					B = (int)Math.rint(255.0 - 255.0*(angle%(255.0/6.0))/(255.0/6.0));

				}

				Color color = new Color(R, G, B);
				rgb[s][a] = color.getRGB();

			}

		}

		return(rgb);

	}

	/****************************************************************/
	/**
	*	Get filtered image from ImageJ.
	*
	*@param prc : the ImagePlus ImageProcessor (Imagej code).
	*
	*@return[0] : returns the image data in a form of a 2D array in fim 
	*	in xyz order.<br>
	*@return[1] : returns dat[0] = width<br>
	* returns dat[1] = height<br>
	* returns dat[2] = depth<br>
	* returns dat[3] = nSlices<br>
	* returns dat[4] = Imagej Type<br>
	* returns dat[5] = bit depth<br>
	*/ 
	/****************************************************************/

	public Object[] imageInput(ImageProcessor prc0) {

		// The image is the one setup was given; its stack is taken on the first call and kept for
		// all later slices.
		if (this.ima == null) {

			this.ima = WindowManager.getCurrentImage();

		}

		if (this.processStack && this.stack == null) this.stack = this.ima.getStack();

		// Advanced before reading, so the first call reads slice 1.
		this.stackID++;

		ImageProcessor prc;

		// In stack mode the slice to read is chosen by the call count, not by the processor ImageJ
		// passed in.
		if (this.processStack) prc = this.stack.getProcessor(this.stackID);

		else prc = this.ima.getProcessor();

		prc = prc.crop();

		int fim[] = new int[3];

		fim[0] = prc.getWidth();
		fim[1] = prc.getHeight();
		// fim[2] is the pixel count per slice, not a depth, e.g. 512 x 512 gives 262144.
		fim[2] = fim[0]*fim[1];

		int type = this.ima.getType();
		int nSlices = this.ima.getStackSize();

		int stackSize = nSlices;

		// Without stack processing only the current slice is read, so the depth is 1.
		if (!this.processStack) stackSize = 1;

		// Number of channels.
		int nChannels = this.ima.getProcessor().getNChannels();

		if (this.mxyz == null) this.mxyz = new int[3];

		// Zero means not yet set; the first call stores its own size here.
		if (this.mxyz[0] == 0) this.mxyz[0] = fim[0];
		if (this.mxyz[1] == 0) this.mxyz[1] = fim[1];
		if (this.mxyz[2] == 0) this.mxyz[2] = stackSize;

		if (this.mxyz[0] != fim[0] || this.mxyz[1] != fim[1] || this.mxyz[2] != stackSize) {

			// Returning null makes run skip this slice.
			IJ.error("Error", "Image size "+fim[0]+" x "+fim[1]+" x "+stackSize+" does not agree with "+this.mxyz[0]+" x "+this.mxyz[1]+" x "+this.mxyz[2]);

			return(null);

		}

		int vox = fim[2];

		int indx = 0;

		// Volumetric mode allocates the buffer only on the first slice and fills row stackID-1.
		// Every other case allocates a fresh one-row buffer on each call.
		if (stackSize > 1 && this.modeIndex > 0) {

			if (this.stackID == 1) {

				if (type == ImagePlus.COLOR_RGB || type == ImagePlus.COLOR_256) {

					this.idata = new int[stackSize][vox];

				} else {

					this.data = new double[stackSize][vox];

				}

			}

			indx = this.stackID - 1;

		} else {

			if (type == ImagePlus.COLOR_RGB || type == ImagePlus.COLOR_256) {

				this.idata = new int[1][vox];

			} else {

				this.data = new double[1][vox];

			}

		}

		byte bdata1[];
		short sdata1[];
		float fdata1[];
		int idata1[];

		int bitdepth = 0;

		switch (type) {

			case ImagePlus.GRAY8:

				bitdepth = 8;

				bdata1 = (byte[])prc.getPixelsCopy();

				for (int i0 = 0; i0 < vox; i0++) {

					// Java bytes are signed; adding 256 restores the unsigned value, e.g. -1
					// becomes 255.
					if (bdata1[i0] >= 0) this.data[indx][i0] = (double)bdata1[i0];

					else this.data[indx][i0] = 256 + (double)bdata1[i0];

				}

				break;

			case ImagePlus.GRAY16:

				bitdepth = 16;

				sdata1 = (short[])prc.getPixelsCopy();

				for (int i0 = 0; i0 < vox; i0++) {

					// Same for unsigned 16-bit, e.g. -1 becomes 65535.
					if (sdata1[i0] >= 0) this.data[indx][i0] = (double)sdata1[i0];

					else this.data[indx][i0] = 65536 + (double)sdata1[i0];

				}

				break;

			case ImagePlus.GRAY32:

				bitdepth = 32;

				fdata1 = (float[])prc.getPixelsCopy();

				for (int i0 = 0; i0 < vox; i0++) {

					this.data[indx][i0] = (double)fdata1[i0];

				}

				break;

			case ImagePlus.COLOR_256:
			case ImagePlus.COLOR_RGB:

				bitdepth = 8;

				idata1 = (int[])prc.convertToRGB().getPixels();

				for (int i0 = 0; i0 < vox; i0++) {

					this.idata[indx][i0] = idata1[i0];

				}

				break;

			default: break;

		}

		// The order of these entries is what run reads back by index.
		int[] dat = new int[6];

		dat[0] = fim[0];
		dat[1] = fim[1];
		dat[2] = stackSize;
		dat[3] = nSlices;
		dat[4] = type;
		dat[5] = bitdepth;

		if (type == ImagePlus.COLOR_RGB || type == ImagePlus.COLOR_256) {

			return(new Object[]{ this.idata, dat });

		}

		return(new Object[]{ this.data, dat });

	}

	/**
	*
	*	Creates images from computation results.
	*
	*@param width : image width.
	*@param height : image height.
	*@param depth : number of slices in the results.
	*@param nSlices : number of slices of the input image.
	*@param dataO : Canny edge detection results.
	*@param type : ImageJ type.
	*/ 

	public void imageOutput(int width, int height, int depth, int nSlices, Object dataO[], int type) {

		boolean doAngleAll = doAngle || doAngleCol;

		// Indexed like dataO. Both angle slots follow one flag, so phi and theta appear together.
		boolean createIt[] = new boolean[]{ 
			doMagnitude, doAngleAll, doAngleAll, doConnLow, doConnHigh };

		for (int k = 0; k < 5; k++) {

			if (dataO[k] != null && createIt[k]) {

				int j = 0;

				// Loop over the slices.
				for (int slice = 1; slice <= depth; slice++) {

					ImageProcessor prc;

					// In 2D mode each call produces one slice, numbered by the call count. A 3D
					// result numbers its own slices.
					int sliceID = this.stackID;

					if (depth > 1) sliceID = slice;

					// True means the data are colorized angles.
					boolean isColorAngle = false;

					// In case where we have angle data.  
					if ((k == 1 || k == 2) && doAngleCol) isColorAngle = true;

					prc = null;

					ColorModel cm = null;

					int prod = width*height;

					// Create output image in 8-bit.
					if (type == ImagePlus.GRAY8 
						&& isColorAngle == false) {

						double dataD[][] = (double[][])dataO[k];

						byte data[] = new byte[prod];

						for (int i0 = 0; i0 < prod; i0++) {

							// Rounded and clamped to 0..255 before packing into a signed byte.
							double dat1 = Math.round(dataD[j][i0]);

							if (dat1 < 0) dat1 = 0;
							else if (dat1 > 255.0) dat1 = 255.0;

							// Example: 200 becomes -56, which ImageJ reads back as unsigned 200.
							if (dat1 >= 128.0) dat1 -= 256.0;

							data[i0] = (byte)dat1;

						}

						// True 8-bit image!
						cm = makeDefaultColorModel();
						prc = new ByteProcessor(width, height, data, cm);
						prc.setPixels(data);

					// Create output image in 16-bit.
					} else if (type == ImagePlus.GRAY16 
						&& isColorAngle == false) {

						double dataD[][] = (double[][])dataO[k];

						short data[] = new short[prod];

						for (int i0 = 0; i0 < prod; i0++) {

							double dat1 = Math.round(dataD[j][i0]);

							if (dat1 < 0) dat1 = 0;
							else if (dat1 > 65535.0) dat1 = 65535.0;

							// Example: 40000 becomes -25536, read back as unsigned 40000.
							if (dat1 >= 32768.0) dat1 -= 65536.0;

							data[i0] = (short)dat1;

						}

						// True 16-bit image!
						cm = makeDefaultColorModel();
						prc = new ShortProcessor(width, height, data, cm);
						prc.setPixels(data);

					// Create output image in 32-bit.
					} else if (type == ImagePlus.GRAY32 
						&& isColorAngle == false) {

						double dataD[][] = (double[][])dataO[k];

						float data[] = new float[prod];

						for (int i0 = 0; i0 < prod; i0++) {

							data[i0] = (float)dataD[j][i0];

						}

						// True 32-bit image!
						cm = makeDefaultColorModel();
						prc = new FloatProcessor(width, height, data, cm);
						prc.setPixels(data);

					// Create output image already in RGB or isColorAngle == true for angle!
					} else if (type == ImagePlus.COLOR_RGB 
						|| type == ImagePlus.COLOR_256
						|| isColorAngle == true) {

						// For RGB input every result is int[][]; for colourised angles ret holds
						// int[][] as well.
						int dataI[][] = (int[][])dataO[k];

						int data[] = new int[prod];

						for (int i0 = 0; i0 < prod; i0++) {

							data[i0] = dataI[j][i0];

						}

						prc = new ColorProcessor(width, height, data);

						prc.setPixels(data);

					}

					// j indexes the rows of the result, independent of sliceID.
					j++;

					// Avoid names of already opened images.
					String title1 = this.checkForImageName(
						xCanny_Edge.title[k]);

					// Processing a 2D image stack.
					if (this.processStack) {

						// Create the stack.
						if (sliceID == 1) {

							// A new output stack starts at slice 1 and replaces any stack left
							// from a previous run.
							this.nstack[k] = new ImageStack(width, height, cm);

						}

						// Uses the input slice label, so output slices line up with the input
						// slices.
						this.nstack[k].addSlice(this.stack.getSliceLabel(sliceID), prc);

						// Image was fully processed:
						if (sliceID == nSlices) {

							// Reached only once the last slice has been added. createImagePlus
							// carries the input's calibration over.
							ImagePlus ima1 = this.ima.createImagePlus();

							ima1.setStack(title1, this.nstack[k]);

							int[] dimen = this.ima.getDimensions();
							// Copies channels, slices and frames, so a hyperstack keeps its
							// layout.
							ima1.setDimensions(dimen[2], dimen[3], dimen[4]);

							if (this.ima.isHyperStack()) {

								ima1.setOpenAsHyperStack(true);

							}

							// If input image was composite mode.
							if (this.ima.isComposite()) {

								// isComposite means the input is a CompositeImage, so this cast
								// holds; the display mode is copied.
								ima1 = new CompositeImage(ima1, ((CompositeImage)this.ima).getMode());

							}

							ima1.show();

						}

					// Processing only one 2D image.
					} else {

						// Without stack processing each call opens its own window.
						ImagePlus ima1 = new ImagePlus(title1, prc);

						ima1.show();

					}

				}

			}

		}

	}

	/****************************************************************/
	/**
	*	Avoid to show to the user existing image names.
	*/
	/****************************************************************/

	private static String checkForImageName(String image) {

		// Do all in lower case to be more robust.
		image = image.toLowerCase();

		// Every open window whose title starts with the name adds one to the count, and a numeric
		// suffix can raise it. Example: open "canny magnitudes" and "canny magnitudes 1" yield
		// "canny magnitudes 2". The result is always lower case.
		int nids[] = WindowManager.getIDList();

		// Maximum index of existing name.
		int maxIndex = 0;

		for (int i = 0; i < nids.length; i++) {

			ImagePlus ima = WindowManager.getImage(nids[i]);

			// Do all in lower case to be more robust.
			String title1 = ima.getTitle().toLowerCase();

			// If we have a existing name with same start.
			if (title1.indexOf(image) == 0) {

				// Get the end of the title.
				String end = title1.substring(image.length());

				if (end.length() > 0) {

					try {

						// A suffix that does not parse as an integer is ignored, but the window
						// still counts.
						int index = new Integer(end);

						// Compute the max.
						maxIndex = index > maxIndex ? index : maxIndex;

					} catch (Exception e) {}

				}

				// We have already opened one.
				maxIndex++;

			}

		}

		// Nothing was found.
		if (maxIndex <= 0) return(image);

		// Return existing image name with an added number.
		return(image+" "+maxIndex);

	}

	/****************************************************************/
	/**
	*	Make a black and white color model.
	*/
	/****************************************************************/

	private static ColorModel makeDefaultColorModel() {

		// Grey ramp: index i maps to (i, i, i).
		int nColors = 256;

		byte[] reds = new byte[nColors];
		byte[] greens = new byte[nColors];
		byte[] blues = new byte[nColors];

	    for (int i = 0; i < nColors; i++) {

			reds[i] = (byte)i;
			greens[i] = (byte)i;
			blues[i] = (byte)i;

		}

		return(new IndexColorModel(8, nColors, reds, greens, blues));

	}

	/**
	*
	*	Returns filter options selected by the user.
	*
	*@return User dialog completed or not.
	*/ 

	private boolean showDialog() {

		/****************************/
		// In recording mode or Macro mode: use GenericDialog.
		/****************************/

		if (Recorder.record || IJ.macroRunning()) {
		
			// Recording or running macros uses the standard GenericDialog.
			this.gd = new GenericDialog("Canny edge detection of "+this.imageTitle);
	
		/****************************/
		// Open a NonBlocking dialog.
		/****************************/

		} else {

			this.gd = new xNonBlockingGenericDialog("Canny edge detection of "+this.imageTitle);

		}

		// = 1
		gd.addNumericField("Xsize: pixel / voxel size in x", xCanny_Edge.dx, 1, 8, "");

		// = 2
		gd.addNumericField("Ysize: pixel / voxel size in y", xCanny_Edge.dy, 1, 8, "");

		// = 3
		gd.addNumericField("Zsize: pixel / voxel size in z", xCanny_Edge.dz, 1, 8, "");

		// = 4
		gd.addCheckbox("Gauss filtering only?", xCanny_Edge.doGaussOnly);

		// = 5
		gd.addNumericField("X-sigma, Gauss filter sigma x", xCanny_Edge.sigmaX, 1, 8, "");

		// = 6
		gd.addNumericField("Y-sigma, Gauss filter sigma y", xCanny_Edge.sigmaY, 1, 8, "");

		// = 7
		gd.addNumericField("Z-sigma, Gauss filter sigma z", xCanny_Edge.sigmaZ, 1, 8, "");

		// = 8
		gd.addCheckbox("Perform 2nd derivative instead of 1st?", xCanny_Edge.doSecondDeri);

		// = 9
		gd.addCheckbox("Non-maxima suppression?", xCanny_Edge.doNonmax);

		// = 10
		gd.addCheckbox("Connect regions?", xCanny_Edge.doConnect);

		// = 11
		gd.addNumericField("Low relative threshold", xCanny_Edge.lowThresRel, 7, 8, "");

		// = 12
		gd.addNumericField("High relative threshold", xCanny_Edge.highThresRel, 7, 8, "");

		// = 13-15
		gd.addMessage("Create output images from:");

		// Field order here must match the getNext calls in dialogItemChanged and the element
		// indices used by EnableDisableThread. Numeric fields: 0 dx to 8 scl. Checkboxes: 0 Gauss
		// only to 9 entire stack.
		String listOut[] = new String[]{ "Magnitude", "Angle", "ColorAngle" };
		boolean statesOut[] = new boolean[]{ xCanny_Edge.doMagnitude, xCanny_Edge.doAngle, xCanny_Edge.doAngleCol };

		gd.addCheckboxGroup(1, 3, listOut, statesOut);

		// = 16-17
		String listConn[] = new String[]{ "ConnLow", "ConnHigh" };
		boolean statesConn[] = new boolean[]{ xCanny_Edge.doConnLow, xCanny_Edge.doConnHigh };

		gd.addCheckboxGroup(1, 2, listConn, statesConn);

		// = 18
		// Values <= 0 use the automatic scaling.
		gd.addNumericField("Scaling factor for output image", xCanny_Edge.scl, 1, 8, "");

		// The same condition guards the matching reads in dialogItemChanged.
		if (this.stackSize > 1) {

			// = 19
			gd.addCheckbox("Entire stack processing?", xCanny_Edge.processStack);

			// = 20
			gd.addChoice("Canny edge detection mode", xCanny_Edge.mode, xCanny_Edge.mode[xCanny_Edge.modeIndex]);

		}

		this.hlp = new xImageJhelp(this.gd, this.hlpText);
		this.hlp.createHelpButton();

		// Necessary for dialogItemChanged.
		gd.addDialogListener(this);

		gd.showDialog();   			
		if (gd.wasCanceled()) return(false);

		// Fatal error.
		if (gd.invalidNumber()) {

			// Caught only after the dialog closes, because dialogItemChanged always returns true.
			IJ.error("Error", "Invalid input number");
			return(false);

		}

		// Keeps the class loaded so the static parameters persist as defaults for the next run.
		IJ.register(this.getClass());

		return(true);

	}

	/****************************************************************/
	/**
	*	Allows GUI interaction.
	*/
	/****************************************************************/

	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {

		// The event is null when ImageJ calls this without a user action, e.g. under a macro. The
		// values are still read below, so the static parameters always reflect the dialog.
		if (e != null && e.getID() == ItemEvent.ITEM_STATE_CHANGED) {

			// Checkbox 5 is Angle and 6 is ColorAngle; ticking either clears the other, so at most
			// one angle display is chosen.
			Vector v = gd.getCheckboxes();

			// User changed "ColorAngle"
			if ((Checkbox)v.elementAt(6) == e.getSource() && !IJ.macroRunning()) {

				((Checkbox)v.elementAt(5)).setState(false);

			// User changed "Angle"
			} else if ((Checkbox)v.elementAt(5) == e.getSource() && !IJ.macroRunning()) {

				((Checkbox)v.elementAt(6)).setState(false);

			}

		}

		// = 1-20
		xCanny_Edge.dx = gd.getNextNumber();
		// Each getNext call advances ImageJ's read position, so these reads must follow the order
		// in which showDialog added the fields.
		xCanny_Edge.dy = gd.getNextNumber();
		xCanny_Edge.dz = gd.getNextNumber();
		xCanny_Edge.doGaussOnly = gd.getNextBoolean();
		xCanny_Edge.sigmaX = gd.getNextNumber();
		xCanny_Edge.sigmaY = gd.getNextNumber();
		xCanny_Edge.sigmaZ = gd.getNextNumber();
		xCanny_Edge.doSecondDeri = gd.getNextBoolean();
		xCanny_Edge.doNonmax = gd.getNextBoolean();
		xCanny_Edge.doConnect = gd.getNextBoolean();
		xCanny_Edge.lowThresRel = gd.getNextNumber();
		xCanny_Edge.highThresRel = gd.getNextNumber();
		xCanny_Edge.doMagnitude = gd.getNextBoolean();
		xCanny_Edge.doAngle = gd.getNextBoolean();
		xCanny_Edge.doAngleCol = gd.getNextBoolean();
		xCanny_Edge.doConnLow = gd.getNextBoolean();
		xCanny_Edge.doConnHigh = gd.getNextBoolean();
		xCanny_Edge.scl = gd.getNextNumber();

		// The stack fields exist only for stacks, so reading them otherwise would take the wrong
		// fields.
		if (this.stackSize > 1) {

			xCanny_Edge.processStack = gd.getNextBoolean();
			xCanny_Edge.modeIndex = gd.getNextChoiceIndex();

		}

		// A new thread per change updates the enabled states from a snapshot of the values just
		// read.
		new EnableDisableThread(
			this.stackSize, 
			xCanny_Edge.modeIndex, 
			xCanny_Edge.processStack, 
			xCanny_Edge.doSecondDeri, 
			xCanny_Edge.doConnect, 
			this.gd).start();

		// Always accepting keeps OK enabled; invalid numbers are checked after the dialog closes.
		return(true);

	}

	/****************************************************************/
	/**
	*	Enables / disables some input fields.
	*/
	/****************************************************************/

	private class EnableDisableThread extends Thread {

		/**
		 * Snapshot of the dialog values at the time of the change; later changes start their own
		 * thread.
		 */
		private int stackSize = 0;
		private int modeIndex = 0;
		private boolean processStack = false;
		private boolean doSecondDeri = false;
		private boolean doConnect = false;
		private GenericDialog gd;

		public EnableDisableThread(
			int stackSize, 
			int modeIndex, 
			boolean processStack, 
			boolean doSecondDeri, 
			boolean doConnect, 
			GenericDialog gd) {

			this.stackSize = stackSize;
			this.modeIndex = modeIndex;
			this.processStack = processStack;
			this.doSecondDeri = doSecondDeri;
			this.doConnect = doConnect;
			this.gd = gd;

		}

/******************************/
// the actual thread's job
/******************************/

		@SuppressWarnings("unchecked")
		public void run() {

			// Numeric fields 2 and 5 are Zsize and Z-sigma, used only in volumetric mode.
			// Checkboxes 7 and 8 are cleared when no thresholded images will be produced.
			Vector vector[] = new Vector[2];
			vector[0] = this.gd.getNumericFields();
			// vector[1] is reused for the choices once the checkboxes are done.
			vector[1] = this.gd.getCheckboxes();

			// 6 and 7 are the connect regions fields (low relative threshold and high relative threshold).
			// 7 and 8 are the connect regions checkboxes (ConnLow and ConnHigh).

			// Enable / disable "Connect regions?" fields and flags
			// "Perform 2nd derivative" is deactivated.
			if (!this.doSecondDeri) {

				// "Connect regions?" is enabled.
				if (this.doConnect) {

					((TextField)vector[0].elementAt(6)).setEnabled(true);
					((TextField)vector[0].elementAt(7)).setEnabled(true);
					((Checkbox)vector[1].elementAt(7)).setEnabled(true);
					((Checkbox)vector[1].elementAt(8)).setEnabled(true);

				// "Connect regions?" is disabled.
				} else {

					((TextField)vector[0].elementAt(6)).setEnabled(false);
					((TextField)vector[0].elementAt(7)).setEnabled(false);

					// If not in Macro mode:
					if (!IJ.macroRunning()) {

						((Checkbox)vector[1].elementAt(7)).setState(false);
						((Checkbox)vector[1].elementAt(8)).setState(false);

					}

					((Checkbox)vector[1].elementAt(7)).setEnabled(false);
					((Checkbox)vector[1].elementAt(8)).setEnabled(false);

				}

			// "Perform 2nd derivative" is activated.
			} else {

				// "Connect regions?" is enabled.
				if (this.doConnect) {

					((TextField)vector[0].elementAt(6)).setEnabled(true);
					((TextField)vector[0].elementAt(7)).setEnabled(true);
					((Checkbox)vector[1].elementAt(7)).setEnabled(false);
					((Checkbox)vector[1].elementAt(8)).setEnabled(false);

					// If not in Macro mode:
					if (!IJ.macroRunning()) {

						((Checkbox)vector[1].elementAt(7)).setState(false);
						((Checkbox)vector[1].elementAt(8)).setState(false);

					}

				// "Connect regions?" is disabled.
				} else {

					((TextField)vector[0].elementAt(6)).setEnabled(false);
					((TextField)vector[0].elementAt(7)).setEnabled(false);
					((Checkbox)vector[1].elementAt(7)).setEnabled(false);
					((Checkbox)vector[1].elementAt(8)).setEnabled(false);

					// If not in Macro mode:
					if (!IJ.macroRunning()) {

						((Checkbox)vector[1].elementAt(7)).setState(false);
						((Checkbox)vector[1].elementAt(8)).setState(false);

					}

				}

			}

			// The processing mode choice.
			vector[1] = this.gd.getChoices();

			// if there are at least two slices in the stack.
			if (this.stackSize > 1) {

				// Enable entire stack processing?
				if (this.processStack) {

					// Volumetric processing.
					if (this.modeIndex == 1) {

						((TextField)vector[0].elementAt(2)).setEnabled(true);
						((TextField)vector[0].elementAt(5)).setEnabled(true);

					// Slice-wise processing.
					} else {

						((TextField)vector[0].elementAt(2)).setEnabled(false);
						((TextField)vector[0].elementAt(5)).setEnabled(false);

					}

					((Choice)vector[1].elementAt(0)).setEnabled(true);

				// Disable entire stack processing.
				} else {

					((TextField)vector[0].elementAt(2)).setEnabled(false);
					((TextField)vector[0].elementAt(5)).setEnabled(false);

					// If not in Macro mode:
					if (!IJ.macroRunning()) {

						((Choice)vector[1].elementAt(0)).select(0);

					}

					((Choice)vector[1].elementAt(0)).setEnabled(false);

				}

			}

			// If we process an image stack volumetrically.
			if (this.processStack && this.modeIndex == 1) {
		
				((TextField)vector[0].elementAt(2)).setEnabled(true);

			} else {
		
				((TextField)vector[0].elementAt(2)).setEnabled(false);

			}

		}

/******************************/
	} // end of class EnableDisableThread
/******************************/

}
