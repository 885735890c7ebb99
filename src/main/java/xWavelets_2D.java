import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.array.xArr2D;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;
import xjava.wavelets.xWavelets2D;

/** Wavelets filtering of an image described by a double[width*height] pixel array.
 */
public class xWavelets_2D implements PlugInFilter, DialogListener
{
	// members of Wavelets features
	private static String[ ] wavTypes =
		{
			"Haar", "Daubechies", "Meyer", "Symlet", "Daubechies Symlets", "Coiflets",
			"Daubechies Maximum Flat", "Biorthogonal", "Biorthogonal Haar",
			"UCLA Biorthogonal", "Lazy Biorthogonal", "Fingerprint Biorthogonal",
			"Biorthogonal Modified Coiflet"
		};
	private static int wavTypeIndex = 1;
	private static String[ ][ ] wavSpec =
		{
			{ "Haar" },
			{ "DB1", "DB2", "DB3", "DB4", "DB5", "DB6", "DB7", "DB8", "DB9", "DB10", "DB11", "DB12", "DB13", "DB14", "DB15", "DB16", "DB17", "DB18", "DB19", "DB20", "DB21", "DB22", "DB23", "DB24", "DB25", "DB26", "DB27",
				"DB28", "DB29", "DB30", "DB31", "DB32", "DB33", "DB34", "DB35", "DB36", "DB37", "DB38", "DB39", "DB40", "DB41", "DB42", "DB43" },
			{ "Dmey" },
			{ "Sym2", "Sym3", "Sym4", "Sym5", "Sym6", "Sym7", "Sym8", "Sym9", "Sym10", "Sym11", "Sym12", "Sym13", "Sym14", "Sym15", "Sym16", "Sym17", "Sym18", "Sym19", "Sym20", "Sym21", "Sym22", "Sym23", "Sym24", "Sym25", "Sym26",
				"Sym27", "Sym28", "Sym29", "Sym30", "Sym31", "Sym32", "Sym33", "Sym34", "Sym35" },
			{ "Dsym4", "Dsym6", "Dsym8", "Dsym10", "Dsym12", "Dsym14", "Dsym16" },
			{ "Coif1", "Coif2", "Coif3", "Coif4", "Coif5", "Coif6", "Coif12", "Coif18", "Coif24", "Coif30" },
			{ "Dau4", "Dau6", "Dau8", "Dau10", "Dau12", "Dau14", "Dau16", "Dau18", "Dau20", "Dau68" },
			{ "Bior1.1", "Bior1.3", "Bior1.5", "Bior2.2", "Bior2.4", "Bior2.6", "Bior2.8", "Bior3.1", "Bior3.3", "Bior3.5", "Bior3.7", "Bior3.9", "Bior4.4", "Bior5.3", "Bior5.5", "Bior6.8", "Bior7.5", "Bior9.7" },
			{ "BioHaar2", "BioHaar4" },
			{ "UCLA1", "UCLA2", "UCLA3", "UCLA4" },
			{ "Lazy" },
			{ "Fbi" },
			{ "Modbicoif" }
		};
	private static int wavSpecIndex = 14;
	private static String[ ] borderTypes = { "Symmetrical mirroring", "Zero padding" };
	private static int borderTypeIndex = 0;
	private static int decId = 4;
	private static String[ ] mode = { "Slice-wise", "Volumetric" };
	private static int modeIndex = 0;
	private static boolean invTrans = false;
	private static boolean reconstructible = false;
	private static boolean doSrtNorm = false;
	private static boolean invViewBW = false;
	private static int dashSize = 0;
	private static boolean processStack = false;
	private GenericDialog gd;
	private int stackSize = 1;
	private int imaType;
	private int stackID = 0;
	private ImagePlus ima = null;
	private ImageStack stack = null;
	private ImageStack nstack = null;
	private int[ ] mxyz = null;
	private Object data = null;
	private String imageTitle = null;
	private xIJprintln ijps = null;
	// display help screen instance
	private xImageJhelp hlp;
	private String hlpText = "This program provides Wavelets decomposition and reconstruction of \n"
			+ "2D image masks.  The resulting set of wavelets can be designed in a \n"
			+ "way that the wavelet image is reconstructible.  In this case, the \n"
			+ "perceptive quality is probably not ideal.  For creating wavelet images \n"
			+ "for presentations, the choice of non-reconstructible wavelets might be \n"
			+ "preferred.  The term \"non-reconstructibl\u00eb\" just means that the sets \n"
			+ "of wavelets are cropped at the boundaries.  For color images due to the \n"
			+ "restricted color resolution (8 bits per channel only), the reconstruction \n"
			+ "is by far not optimal.\n\n"
			+ "The following arguments are available:\n"
			+ " 1 - Wavelet type:  A couple of Wavelet families\n"
			+ " 2 - Particular wavelet specifications:  More precise specification of \n"
			+ "     Wavelet\n"
			+ " 3 - Decomposition level:  Upmost decomposition level of Wavelet \n"
			+ "     transform\n"
			+ " 4 - Inverse wavelet transform?  Wavelet reconstruction instead of \n"
			+ "     decomposition.  Works on reconstructible wavelets only.\n"
			+ " 5 - Reconstructible wavelet transform?  If this option is checked, \n"
			+ "     the resulting set of wavelets should also be reconstructible\n"
			+ " 6 - Square root normalization for perceptive improvement?  For \n"
			+ "     improving perceptive quality of the set of wavelets (reconstructible \n"
			+ "     wavelets only)\n" + " 7 - Inverted view?  Inverted view of set of wavelets \n"
			+ "     (non-reconstructible wavelets only)\n" + " 8 - Dash size for dashed borders:  Dashed borders between wavelet \n"
			+ "     sets (non-reconstructible wavelets only)\n";

	/** Standard ImgeJ setup of the plugin.
	 * @param arg Parameter of the command line.
	 * @param imp Current image
	 * @return Flags that specify the capabilities.
	 */
	public int setup(String arg, ImagePlus imp) {
		if (imp == null)	// does Wavelets need an image to work with?
			{
			IJ.noImage();
			return DONE;
		}
		imageTitle = imp.getTitle();
		ima = imp;
		stackSize = imp.getStackSize();
		imaType = imp.getType();
		if (!showDialog()) {	// get parameters
			return DONE;
		}
		int flags = DOES_ALL + NO_CHANGES + NO_UNDO;	// these are the capabilities of Wavelets
		if (processStack) {
			return flags + DOES_STACKS;
		}
		return flags;
	}

	/** Perform the discrete Wavelets image based filtering.
	 * @param ip Pixel mask of the 2D image
	 */
	public void run(ImageProcessor ip) {
		IJ.showProgress(0, 100);
		Object[ ] res = imageInput(ip);	// get the image data into array space
		if (res == null) {
			return;
		}
		data = res[0];
		if (data == null) {
			return;
		}
		// get image parameters
		int width = ((int[ ])res[1])[0];	// original width
		int height = ((int[ ])res[1])[1];	// original height
		int depth = ((int[ ])res[1])[2];	// original depth
		int slices = ((int[ ])res[1])[3];
		int imgType = ((int[ ])res[1])[4];
		int bitDepth = ((int[ ])res[1])[5];
		int channels = ((int[ ])res[1])[6];

		Object[ ] modifiedData = null;
		// Volumetric mode only filters once all slices have been gathered, on the call where
		// stackID reaches the depth. Earlier calls just store their slice.
		if ((modeIndex > 0) && (depth > 1)) {
			if (stackID == depth)	// accomodate all slices before filtering
				{
				IJ.showProgress(50, 100);
				IJ.showStatus("Perform 3D Wavelets filtering...");
				res = waveletsFilter(width, height, depth, channels, imgType, data);
				if (res == null) {
					return;
				}
				imageOutput(((int[ ])res[1])[0], ((int[ ])res[1])[1], ((int[ ])res[1])[2], slices, imgType, res[0], ip);
			} else {
				// do nothing, we jump here just for the storage of all slices
			}
		} else	// slice by slice analyses
			{
			IJ.showStatus("Perform 2D Wavelets filtering...");
			res = waveletsFilter(width, height, 1, channels, imgType, data);
			if (res == null) {
				return;
			}
			imageOutput(((int[ ])res[1])[0], ((int[ ])res[1])[1], 1, slices, imgType, res[0], ip);
		}
		IJ.showStatus("");
		IJ.showProgress(100, 100);
	}

	/** Wavelets filter of a 2D slice.
	 * @param wdth width of image
	 * @param hght height of data
	 * @param dpth number of slices
	 * @param channels number of color channels
	 * @param imgType image type provided by reading imageJ method
	 * @param pixels 2D pixel data[dpth][width * height] read from an image
	 *  mask
	 * @return Filtered 2D slice pixel data in a 1D array.
	 */
	public Object[ ] waveletsFilter(int wdth, int hght, int dpth, int channels, int imgType, Object pixels) {
		ijps = new xIJprintln("Wavelets ");
		xWavelets2D.ps = ijps;
		int wdth0 = wdth;
		int hght0 = hght;
		if (!invTrans) {
			// Decomposition needs even dimensions, so an odd width or height gains one column or
			// row; e.g. 101 x 80 becomes 102 x 80. Inverse transforms keep the size of the given
			// wavelet image.
			wdth0 += (wdth % 2 > 0)? 1 : 0;
			hght0 += (hght % 2 > 0)? 1 : 0;
		}
		// wavSpecIndex must be a valid index into the spec list of the current wavTypeIndex. The
		// dialog listener keeps the two in step when the type changes.
		String typeStr = wavSpec[wavTypeIndex][wavSpecIndex].toLowerCase();
		xWavelets2D waveletsObj = new xWavelets2D(typeStr);
		// Decomposition count starts at 0 here; the inverse path resets it to the number of levels
		// found in the wavelet image.
		waveletsObj.setWavMethod("zpd");
		waveletsObj.setNumDec(0);
		// perform Wavelets filter
		int wdth1 = wdth0, hght1 = hght0;
		double[ ][ ] pData = new double[channels][ ];
		for (int i = 0; i < channels; i++) {
			double[ ] pD = new double[wdth0 * hght0];
			int pi = 0;
			// RGB pixels are split into one double plane per channel: i = 0 red, 1 green, 2 blue.
			// Every channel reads plane 0 of the packed int array.
			if (imgType == ImagePlus.COLOR_RGB) {
				if (i == 0) {
					for (int y = 0; y < hght; y++) {
						for (int x = 0; x < wdth; x++) {
							Color c = new Color(((int[ ][ ])pixels)[0][pi++]);
							pD[x + y * wdth0] = c.getRed();
						}
					}
					// The extra column copies the last real column of each row, so the padded
					// border repeats the edge values instead of staying zero.
					if (wdth < wdth0) {
						for (int y = 0; y < hght; y++) {
							Color c = new Color(((int[ ][ ])pixels)[0][wdth - 1 + y * wdth]);
							pD[wdth + y * wdth0] = c.getRed();
						}
					}
					// The extra row copies the last real row. When both sizes are odd, the corner
					// pixel at (wdth, hght) is never written and stays 0.
					if (hght < hght0) {
						for (int x = 0; x < wdth; x++) {
							Color c = new Color(((int[ ][ ])pixels)[0][x + (hght - 1) * wdth]);
							pD[x + hght * wdth0] = c.getRed();
						}
					}
				} else if (i == 1) {
					for (int y = 0; y < hght; y++) {
						for (int x = 0; x < wdth; x++) {
							Color c = new Color(((int[ ][ ])pixels)[0][pi++]);
							pD[x + y * wdth0] = c.getGreen();
						}
					}
					if (wdth < wdth0) {
						for (int y = 0; y < hght; y++) {
							Color c = new Color(((int[ ][ ])pixels)[0][wdth - 1 + y * wdth]);
							pD[wdth + y * wdth0] = c.getGreen();
						}
					}
					if (hght < hght0) {
						for (int x = 0; x < wdth; x++) {
							Color c = new Color(((int[ ][ ])pixels)[0][x + (hght - 1) * wdth]);
							pD[x + hght * wdth0] = c.getGreen();
						}
					}
				} else if (i == 2) {
					for (int y = 0; y < hght; y++) {
						for (int x = 0; x < wdth; x++) {
							Color c = new Color(((int[ ][ ])pixels)[0][pi++]);
							pD[x + y * wdth0] = c.getBlue();
						}
					}
					if (wdth < wdth0) {
						for (int y = 0; y < hght; y++) {
							Color c = new Color(((int[ ][ ])pixels)[0][wdth - 1 + y * wdth]);
							pD[wdth + y * wdth0] = c.getBlue();
						}
					}
					if (hght < hght0) {
						for (int x = 0; x < wdth; x++) {
							Color c = new Color(((int[ ][ ])pixels)[0][x + (hght - 1) * wdth]);
							pD[x + hght * wdth0] = c.getBlue();
						}
					}
				}
			} else {
				// Non-RGB images use a single channel taken from plane 0 of the double array, so
				// only the first slice is filtered even when dpth > 1.
				for (int y = 0; y < hght; y++) {
					for (int x = 0; x < wdth; x++) {
						pD[x + y * wdth0] = ((double[ ][ ])pixels)[0][pi++];
					}
				}
				if (wdth < wdth0) {
					for (int y = 0; y < hght; y++) {
						pD[wdth + y * wdth0] = ((double[ ][ ])pixels)[0][wdth - 1 + y * wdth];
					}
				}
				if (hght < hght0) {
					for (int x = 0; x < wdth; x++) {
						pD[x + hght * wdth0] = ((double[ ][ ])pixels)[0][x + (hght - 1) * wdth];
					}
				}
			}
			xArr2D pdata = new xArr2D(wdth0, hght0, pD);
			if (!invTrans) {
				// Wavelets analysis section
				waveletsObj.sdwt2(pdata, decId);
				xArr2D[ ][ ] decomps = waveletsObj.getWavDecoms();
				if (reconstructible) {
					// In reconstructible mode the arranged wavelet image can have a size other
					// than the padded input, so the output size is taken from the result.
					xArr2D[ ][ ] datx = xWavelets2D.waveImage(decomps, 255d, doSrtNorm, true);
					pData[i] = datx[0][0].dat;
					wdth1 = datx[0][0].mx;
					hght1 = datx[0][0].my;
				} else {
					// In non-reconstructible mode the output keeps the padded input size wdth0 x
					// hght0, and dashSize and invViewBW apply only here.
					xWavelets2D.keepRelevant(wdth0, hght0, decomps);
					pData[i] = xWavelets2D.waveImage(wdth0, hght0, decomps, 255d, 255d, false, dashSize, invViewBW);
				}
			} else {
				// Wavelets synthesis section
				xArr2D[ ][ ] decomps = { { pdata } };
				// The inverse path treats the whole input as one wavelet image and splits it back
				// into levels by looking for the delimiting borders. A null result means no
				// borders were found, and the run stops with an error.
				xArr2D[ ][ ] datx = xWavelets2D.waveImage(decomps, 255d, doSrtNorm, true);
				if (datx == null) {
					IJ.error("Error", "Image is not recognized as a Wavelet transform since no delimiting borders have been found.");
					return null;
				}
				// The number of levels is taken from the image itself, not from the decomposition
				// level set in the dialog.
				waveletsObj.setNumDec(datx.length);
				waveletsObj.setWavDecoms(datx);
				xArr2D pdatx = waveletsObj.sidwt2();
				pData[i] = pdatx.dat;
				wdth1 = pdatx.mx;
				hght1 = pdatx.my;
			}
		}
		// Channels are clamped to 0..255 and rounded before repacking, because Color takes ints in
		// that range and throws outside it.
		if (imgType == ImagePlus.COLOR_RGB) {
			for (int i = 0; i < channels; i++) {
				for (int ii = 0; ii < wdth1 * hght1; ii++) {
					if (pData[i][ii] < 0) {
						pData[i][ii] = 0;
					} else if (pData[i][ii] > 255) {
						pData[i][ii] = 255;
					} else {
						pData[i][ii] = Math.round(pData[i][ii]);
					}
				}
			}
			int[ ] data = new int[wdth1 * hght1];
			for (int i = 0; i < wdth1 * hght1; i++) {
				data[i] = (new Color((int)pData[0][i], (int)pData[1][i], (int)pData[2][i])).getRGB();
			}
			return new Object[ ]{data, new int[ ]{wdth1, hght1}};
		}
		// Grey results are copied from channel 0 only; values are neither clamped nor rescaled.
		double[ ] res = new double[wdth1 * hght1];
		for (int i = 0; i < wdth1 * hght1; i++) {
			res[i] = pData[0][i];
		}
		return new Object[ ]{res, new int[ ]{wdth1, hght1}};
	}

	/** Transforms the image data into a 1D or a 2D array depending on the
	 * storing mode.
	 * @param ip Image data
	 * @return Image data 1D or 2D array, image parameters
	 */
	public Object[ ] imageInput(ImageProcessor ip) {
		if (ima == null) {
			ima = WindowManager.getCurrentImage();
		}
		if (processStack && (stack == null)) {
			stack = ima.getStack();
		}
		// stackID counts calls to run, which ImageJ makes once per slice with DOES_STACKS. It
		// selects the slice to read and is never reset.
		stackID++;
		ImageProcessor ip2;
		if (processStack) {
			ip2 = stack.getProcessor(stackID);
		} else {
			ip2 = ima.getProcessor();
		}
		// crop returns a processor limited to the ROI, and the copy loops below use its
		// size mx*my.
		ip2 = ip2.crop();
		int mx = ip2.getWidth();
		int my = ip2.getHeight();
		int mx0 = mx * my;
		int imgType = ima.getType();
		int mz = ima.getStackSize();
		int slices = mz;
		if (!processStack) {
			slices = 1;
		}
		int channels = ima.getProcessor().getNChannels();
		// possibly total image sizes
		if (mxyz == null) {
			mxyz = new int[3];
		}
		// The first call fixes the expected dimensions; any later slice with other sizes aborts
		// that call with an error.
		if (mxyz[0] == 0) {
			mxyz[0] = mx;
		}	// x
		if (mxyz[1] == 0) {
			mxyz[1] = my;
		}	// y
		if (mxyz[2] == 0) {
			mxyz[2] = slices;
		}	// z
		if ((mxyz[0] != mx) || (mxyz[1] != my) || (mxyz[2] != slices)) {
			IJ.error("Error", "Image size " + mx + " x " + my + " x " + slices + " does not agree with " + mxyz[0] + " x " + mxyz[1] + " x " + mxyz[2]);
			return null;
		}
		// checking slice-wise operations
		int id;
		// In volumetric stack mode the first slice allocates storage for all slices, and each call
		// fills plane stackID - 1. Otherwise each call allocates a fresh single plane.
		if ((modeIndex > 0) && (slices > 1)) {
			if (stackID == 1) {
				if (imgType != ImagePlus.COLOR_RGB) {
					data = new double[slices][mx0];
				} else {
					data = new int[slices][mx0];
				}
			}
			id = stackID - 1;
		} else {
			// allocate data for a single plane
			if (imgType != ImagePlus.COLOR_RGB) {
				data = new double[1][mx0];
			} else {
				data = new int[1][mx0];
			}
			id = 0;
		}
		double[ ][ ] idata = null;
		int[ ][ ] intdata = null;
		if (data instanceof double[ ][ ]) {
			idata = (double[ ][ ])data;
		} else if (data instanceof int[ ][ ]) {
			intdata = (int[ ][ ])data;
		}
		int bitDepth = 0;
		switch (imgType) {
			case ImagePlus.GRAY8:
			case ImagePlus.COLOR_256:
				bitDepth = 8;
				byte[ ] pixels8 = (byte[ ])ip2.getPixelsCopy();
				for (int i = 0; i < mx0; i++) {
					// Java bytes are signed, so negative values are shifted by 256; e.g. byte -1
					// becomes 255.
					if (pixels8[i] >= 0) {
						idata[id][i] = pixels8[i];
					} else {
						idata[id][i] = 256 + pixels8[i];
					}
				}
				break;
			case ImagePlus.GRAY16:
				bitDepth = 16;
				short[ ] pixels16 = (short[ ])ip2.getPixelsCopy();
				for (int i = 0; i < mx0; i++) {
					// Shorts are treated the same way with 65536, so short -1 becomes 65535.
					if (pixels16[i] >= 0) {
						idata[id][i] = pixels16[i];
					} else {
						idata[id][i] = 65536 + pixels16[i];
					}
				}
				break;
			case ImagePlus.GRAY32:
				bitDepth = 32;
				float[ ] pixels32 = (float[ ])ip2.getPixelsCopy();
				for (int i = 0; i < mx0; i++) {
					idata[id][i] = pixels32[i];
				}
				// do not scale, hopefully we have a measurment with the desired interval
				break;
			case ImagePlus.COLOR_RGB:
				bitDepth = 8;
				int[ ] pixelsRGB = (int[ ])ip2.getPixelsCopy();
				for (int i = 0; i < mx0; i++) {
					intdata[id][i] = pixelsRGB[i];
				}
				break;
		}	// switch
		// Layout read by run: width, height, slices, total slices, type, bit depth, channels. run
		// takes index 2 as depth and index 3 as slices.
		int[ ] res = new int[]{mx,		// x
			my,		// y
			slices, mz,		// z
			imgType, bitDepth, channels};
		return new Object[ ]{data,
			res};
	}

	/** Creates the ImageJ output image slice by slice.
		@param mx image width
		@param my image height
		@param count number of slices in the pixel data
		@param slices total number of slices of the stack
		@param imgType image type provided by reading the data
		@param pixels image data
		@param ip optional image processor, for color table access
	*/
	public void imageOutput(int mx, int my, int count, int slices, int imgType, Object pixels, ImageProcessor ip) {
		double[ ][ ] idata = null;
		int[ ][ ] intdata = null;
		if (imgType == ImagePlus.COLOR_RGB) {
			// The filter returns a flat array for a single plane, so it is wrapped as a one-plane
			// 2D array here.
			if ((count == 1) && (pixels instanceof int[ ])) {
				intdata = new int[ ][ ]{(int[ ])pixels};
			} else {
				intdata = (int[ ][ ])pixels;
			}
		} else {
			if ((count == 1) && (pixels instanceof double[ ])) {
				idata = new double[ ][ ]{(double[ ])pixels};
			} else {
				idata = (double[ ][ ])pixels;
			}
		}
		for (int k = 1, id = 0; k <= count; k++) {
			// For a single plane the target slice number is the running stackID; for several
			// planes it is the plane number k.
			int id2 = stackID;
			if (count > 1) {
				id2 = k;
			}
			int mx0 = mx * my;
			ColorModel cm = null;
			Object pixels2 = null;
			ImageProcessor ip2 = null;
			switch (imgType) {
				case ImagePlus.GRAY8:
				case ImagePlus.GRAY16:
				case ImagePlus.GRAY32:
				case ImagePlus.COLOR_256:
					// All grey types, including 8-bit indexed, are output as 32-bit float so
					// negative and large coefficients survive.
					float[ ] pix32 = new float[mx0];
					for (int i = 0; i < mx0; i++) {
						pix32[i] = (float)idata[id][i];
					}
					cm = makeDefaultColorModel();
					ip2 = new FloatProcessor(mx, my, pix32, cm);
					ip2.setPixels(pix32);
					break;
				case ImagePlus.COLOR_RGB:
					ip2 = new ColorProcessor(mx, my, intdata[id]);
					ip2.setPixels(intdata[id]);
					break;
			}	// switch
			id++;	// counter binary or luminance images
			// initiate the new image
			String iTStr = xWavelets_2D.checkForImageName("Wavelets");
			if (processStack) {
				if (id2 == 1) {
					// The new stack is created with slice 1 and shown only after the slice
					// numbered slices is added, so slices must arrive in order from 1.
					nstack = new ImageStack(mx, my, ip.getColorModel());
				}
				if (id2 <= stack.getSize()) {
					nstack.addSlice(stack.getSliceLabel(id2), ip2);
				} else {
					// If there are more output slices than source labels, the first digit run in
					// the last label is raised by the overflow count; e.g. "img12" with one extra
					// slice becomes "img13". A label with no digits, or digits running to its end,
					// is used unchanged.
					String cLbl = stack.getSliceLabel(stack.getSize());
					int start = -1, end = -1;
					for (int i = 0; (i < cLbl.length()) && ((start < 0) || (end < 0)); i++) {
						if (Character.isDigit(cLbl.charAt(i))) {
							if (start < 0) {
								start = i;
							}
						} else if ((start >= 0) && (end < 0)) {
							end = i;
						}
					}
					if ((start >= 0) && (end >= 0)) {
						int fileNo = Integer.parseInt(cLbl.substring(start, end));
						cLbl = cLbl.substring(0, start) + (fileNo + id2 - stack.getSize()) + cLbl.substring(end);
					}
					nstack.addSlice(cLbl, ip2);
				}
				if (id2 == slices) {
					ImagePlus nima = ima.createImagePlus();
					nima.setStack(iTStr, nstack);
					int[ ] dim = ima.getDimensions();
					// Channel, slice and frame counts are copied from the source, so the product
					// must match the new stack size.
					nima.setDimensions(dim[2], dim[3], dim[4]);
					if (ima.isHyperStack()) {
						nima.setOpenAsHyperStack(true);
					}
					if (ima.isComposite()) {
						nima = new CompositeImage(nima, ((CompositeImage)ima).getMode());
					}
					nima.show();
				}
			} else {
				ImagePlus nima = new ImagePlus(iTStr, ip2);
				nima.show();
			}
		}
	}

	/** Check if there is an image with the given title and increments a
	 * number if there is one.
	 * @param title The original title string.
	 * @return The new---if necessary incremented---title string.
	 */
	private static String checkForImageName(String title) {
		String ttl = title.toLowerCase();
		int[ ] idList = WindowManager.getIDList();
		int maxID = 0;
		for (int i = 0; i < idList.length; i++) {
			String ttl2 = WindowManager.getImage(idList[i]).getTitle().toLowerCase();
			// Titles are compared in lower case. Each title starting with the base name raises the
			// counter, and a numeric suffix can raise it further; e.g. an existing "wavelets"
			// alone gives "wavelets 1".
			if (ttl2.indexOf(ttl) == 0) {
				int id = 0;
				String suffix = ttl2.substring(ttl.length());
				if (suffix.length() > 0) {
					try {
						id = (new Integer(suffix)).intValue();
						if (id > maxID) {
							maxID = id;
						}
					} catch (Exception e) {
					}
				}
				maxID++;
			}
		}
		// With no match, the lower-cased base title is returned with no number.
		if (maxID <= 0) {
			return ttl;
		}
		return ttl + " " + maxID;
	}

	/** Make an indexed grey color model ranging from black to white.
	 */
	private static ColorModel makeDefaultColorModel() {
		byte[ ] rLut = new byte[256], gLut = new byte[256], bLut = new byte[256];
		for (int i = 0; i < 256; i++) {
			rLut[i] = (byte)i;
			gLut[i] = (byte)i;
			bLut[i] = (byte)i;
		}
		return new IndexColorModel(8, 256, rLut, gLut, bLut);
	}

	/** Creates the GUI for accepting the filter parameters.
	 * @return Success value.
	 */
	private boolean showDialog() {
		// A blocking dialog is used while recording or running a macro so the parameters are read
		// before setup continues.
		if ((Recorder.record) || IJ.macroRunning()) {
			gd = new GenericDialog("Wavelets filtering of " + imageTitle);
		} else {
			gd = new xNonBlockingGenericDialog("Wavelets filtering of " + imageTitle);
		}
		gd.addChoice("Wavelet type", wavTypes, wavTypes[wavTypeIndex]);
		gd.addChoice("Particular wavelet specifications", wavSpec[wavTypeIndex], wavSpec[wavTypeIndex][wavSpecIndex]);
		gd.addNumericField("Decomposition level", decId, 0, 4, "");
		gd.addCheckbox("Inverse wavelet transform?", invTrans);
		gd.addCheckbox("Reconstructible wavelet transform?", reconstructible);
		gd.addCheckbox("Square root for perceptive improvement?", doSrtNorm);
		gd.addCheckbox("Inverted view?", invViewBW);
		gd.addNumericField("Dash size for dashed borders", dashSize, 0, 4, "");
		if (stackSize > 1) {
			gd.addCheckbox("Entire stack processing?", processStack);
		}
		hlp = new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();
		gd.addDialogListener(this);		// for parameter modifications
		gd.showDialog();
		if (gd.wasCanceled()) {
			return false;
		}
		if (gd.invalidNumber()) {
			IJ.error("Error", "Invalid input number");
			return false;
		}
		// Registers the plugin for command recording
		IJ.register(this.getClass());
		return true;
	}

	/** Dialog listener.  Reads the parameters from the dialogue and adjusts
	 * the dependent dialogue items.
	 * @return Success value.
	 */
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
		// test if a choice has changed to adjust the particular Wavelet list
		if ((e != null) && (e.getID() == ItemEvent.ITEM_STATE_CHANGED)) {
			Vector choices = gd.getChoices();
			Vector checkboxes = gd.getCheckboxes();
			Vector nFields = this.gd.getNumericFields();
			// Only a change of the wavelet type refills the spec list; other item events just
			// re-read values.
			if ((e.getID() == ItemEvent.ITEM_STATE_CHANGED) && (((Choice)choices.elementAt(0)) == e.getSource())) {
				adjustWaveletList(choices);
			}
		}
		// retrieve parameters from dialogue box entry in any case
		wavTypeIndex = gd.getNextChoiceIndex();
		// Macros set the choices without item events, so the spec list is refilled here before its
		// index is read.
		if (IJ.macroRunning()) {
			adjustWaveletList(gd.getChoices());
		}
		// Choices, numbers and checkboxes must be read in the order they were added in showDialog.
		wavSpecIndex = gd.getNextChoiceIndex();
		decId = (int)gd.getNextNumber();
		invTrans = gd.getNextBoolean();
		reconstructible = gd.getNextBoolean();
		doSrtNorm = gd.getNextBoolean();
		invViewBW = gd.getNextBoolean();
		dashSize = (int)gd.getNextNumber();
		// optional parameters
		if (stackSize > 1) {
			processStack = gd.getNextBoolean();
		}
		// Enabling and disabling is done on a separate thread with a snapshot of the current
		// values.
		new EnableDisableThread(this, invTrans, reconstructible, doSrtNorm, invViewBW, dashSize, stackSize, processStack, modeIndex, this.gd).start();	// force parameter adjustments
		return true;
	}

	/** When one specifies a non-reconstructible wavelet transform, the
	 * re-transformation is not possible.  Thus, we set here the status.
	 */
	private static class EnableDisableThread extends Thread
	{
		private boolean invTrans = false;
		private boolean reconstructible = false;
		private boolean doSrtNorm = false;
		private boolean invViewBW = false;
		private int dashSize = 0;
		private int stackSize =	0;
		private boolean processStack = false;
		private int modeIndex = 0;
		private GenericDialog gd;
		final private xWavelets_2D owner;

		public EnableDisableThread(xWavelets_2D associatedDlg, boolean invTrans, boolean reconstructible, boolean doSrtNorm, boolean invViewBW, int dashSize, int stackSize, boolean processStack, int modeIndex, GenericDialog gd) {
			owner = associatedDlg;
			this.invTrans = false;
			this.reconstructible = false;
			this.doSrtNorm = false;
			this.invViewBW = false;
			this.dashSize = 0;
			this.stackSize = 0;
			this.processStack = false;
			this.modeIndex = 0;
			this.invTrans = invTrans;
			this.reconstructible = reconstructible;
			this.doSrtNorm = doSrtNorm;
			this.invViewBW = invViewBW;
			this.dashSize = dashSize;
			this.stackSize = stackSize;
			this.processStack = processStack;
			this.modeIndex = modeIndex;
			this.gd = gd;
		}

		public void run() {
			Vector choices = gd.getChoices();
			Vector checkboxes = gd.getCheckboxes();
			Vector nFields = gd.getNumericFields();
			// Checkbox indices follow the order added: 0 inverse, 1 reconstructible, 2 square
			// root, 3 inverted view; numeric field 1 is the dash size.
			if (invTrans) {
				((Checkbox)checkboxes.elementAt(1)).setEnabled(false);	// with invTrans, thus Wavelets synthesis, options for
				((Checkbox)checkboxes.elementAt(2)).setEnabled(true);	// automatic detection of borders is available
				((Checkbox)checkboxes.elementAt(3)).setEnabled(false);
				((TextField)nFields.elementAt(1)).setEnabled(false);
			} else {
				((Checkbox)checkboxes.elementAt(1)).setEnabled(true);	// with a Wavelets analysis transform...
				if (reconstructible) {
					((Checkbox)checkboxes.elementAt(2)).setEnabled(true);
					((Checkbox)checkboxes.elementAt(3)).setEnabled(false);
					((TextField)nFields.elementAt(1)).setEnabled(false);
				} else {
					((Checkbox)checkboxes.elementAt(2)).setEnabled(false);
					((Checkbox)checkboxes.elementAt(3)).setEnabled(true);
					((TextField)nFields.elementAt(1)).setEnabled(true);
				}
			}
			if (stackSize > 1 && processStack) {
			}
		}
	}

	/** Adjust the Wavelets lists associated with the dialogue based on -- e.g.
	 * user -- input.
	 * @param choices Object containing the collected input choices
	 */
	public void adjustWaveletList(Vector choices) {
		// The stored type index is updated before the spec list is rebuilt so later lookups use
		// the new family.
		wavTypeIndex = ((Choice)choices.elementAt(0)).getSelectedIndex();
		((Choice)choices.elementAt(1)).removeAll();
		for (int i = 0; i < wavSpec[wavTypeIndex].length; i++) {
			((Choice)choices.elementAt(1)).add(wavSpec[wavTypeIndex][i]);
		}
		((Choice)choices.elementAt(1)).setSize(((Choice)choices.elementAt(1)).getPreferredSize());
	}

	/** Display a status string on the ImageJ status line.
	 * @param str Status string.
	 */
	public void printStatus(String str) {
		IJ.showStatus(str);
	}
}	// class xWavelets_2D
