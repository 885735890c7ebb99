/*
 * An ImageJ filter plugin that splits touching particles in a binary mask at narrow necks and
 * writes a labelled image, shown either as random RGB colours or as gray levels. setup shows a
 * dialog, and its listener copies every field into static settings, so the values stay for later
 * calls in the same session; setup then asks ImageJ for per-slice calls when the whole stack is
 * chosen. Each run call turns the current slice into an int buffer for the old algorithm or a
 * boolean mask for the new one. In 3D mode slices pile up until the last one arrives, and only
 * then does calculateDisconnect label the data and imageOutput build the result image or stack. A
 * Swing timer polls the logger's latest message to drive the progress bar, and a helper thread
 * enables or disables dialog fields to match the chosen algorithm.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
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
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import javax.swing.Timer;

import xjava.particle.xDiscPartLabeln;
import xjava.particle.xDisconnectParticles;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;
import xjava.utilities.xRandomRGB;

/**
 * Disconnect particles in a mask using a bottleneck citeria.
 * Subsequently, label the particles.
 */
public class xDisconnect_Particles implements PlugInFilter, DialogListener, ActionListener {
	private static double kval = 0.8;				// disconnection level
	private static boolean doRGB = true;			// rgb output instead of gray level
	private static double[] dxyz = { 1, 1, 1 };		// input pixel dimension 
	// Algorithm
	private static final String[] algoStr = {
		"old algorithm", "new algorithm", "new algorithm with fine tuning"};
	/**
	 * Index into algoStr: 0 selects the old algorithm and the int buffer idata1, any other value
	 * the new algorithm and the boolean mask idata2.
	 */
	private static int algoStrIndex = 1;
	/**
	 * Algorithm index seen at the previous dialog event; a difference tells dialogItemChanged to
	 * swap the sigma text.
	 */
	private static int oldAlgoStrIndex = 1;
	/**
	 * Connectivity choices, row 0 for 2D and row 1 for 3D; evalTypeIndex picks the row, and the
	 * chosen text is trimmed and parsed as the neighbourhood size.
	 */
	private static final String euStr[][] = {
		{ "  4", "  8" },
		{ "  6", "18", "26" }
	};
	/**
	 * Index into the row currently shown, so the same number means different neighbourhoods: index
	 * 1 is 8 in 2D but 18 in 3D.
	 */
	private static int euStrIndex = 1;
	/**
	 * Last nonzero 3D connectivity index, restored when the list switches from 2D back to 3D.
	 */
	private static int euStr3D = 2;
	
	/**
	 * Sigma text is remembered separately for the old and the new algorithm family, and the field
	 * shows the one for the current family.
	 */
	private static String sigmaOld = "";
	private static String sigmaNew = "1,1,1";
	private static String sigma = sigmaNew;
	/**
	 * Parsed sigma, always three values, or null when the field is empty or marked unreadable; the
	 * old algorithm also derives filter half widths from it.
	 */
	private static double[] dsigma = null;
	
	/**
	 * Distance increment for the new algorithm; the dialog resets it to half the smallest voxel
	 * size whenever a size field changes.
	 */
	private static double deltaDist = 0.5;

	/**
	 * Forwarded to the old algorithm as its maxHole and maxPart values.
	 */
	private static int minHole, minPart;					// original algorithm
	private static boolean adjBorder = false;
	/**
	 * sepLabelsNew keeps the user's choice for the new algorithms, because selecting the old
	 * algorithm forces the checkbox on.
	 */
	private static boolean sepLabels = false, sepLabelsNew = false;
	private static boolean processStack = false;
	private static String[] evalType = {
		"2D, each slice separately", "3D volumetric processing" };
	private static int evalTypeIndex = 0;
	/**
	 * Evaluation type seen last; a change makes the Euler choice list be rebuilt. Shared with
	 * EnableDisableThread.
	 */
	private static int oldEvalTypeIndex = 0;
	
	private GenericDialog gd;
	
	private int stackSize = 1;						// size of image stack
	/**
	 * Number of slices read so far, 1-based after imageInput; run uses it to see when a 3D volume
	 * is complete, and imageOutput uses it as the stack position in per-slice mode.
	 */
	private int stackID = 0;						// current slice / frame of stack	
	/**
	 * Largest step number seen in the log, used as the 100% reference for step-based progress.
	 */
	private int anzStep = 0;			// total number of steps		
	
	// image section
	private ImagePlus ima = null;					// access to the image
	private ImageStack stack = null;				// access to image stack
	/**
	 * Output stack, created when the first output slice arrives and shown after the slice numbered
	 * nslices is added.
	 */
	private ImageStack nstack = null;				// access to output image stack
	/**
	 * Width, height and depth fixed by the first slice read; later slices must match or imageInput
	 * stops.
	 */
	private int mxyz[] = null;						// image size
	// input data set
	private int [] idata1 = null;					// input image in int form
	/**
	 * Mask for the new algorithm indexed [slice][pixel]; a single row in 2D mode.
	 */
	private boolean[][] idata2 = null;				// input image as binary data
	// macro stuff			
	private String macroStr = null;
	/**
	 * Fires every 2000 ms while run works; actionPerformed turns the logger's last message into a
	 * progress value.
	 */
	private Timer monitor;
	
	private String imageTitle = null;
	
	/**
	 * Logger created in calculateDisconnect and handed to the algorithm class; the timer reads its
	 * latest string.
	 */
	private xIJprintln ijps = null;
	
	// help stuff
	private xImageJhelp hlp;
	private String hlpText =
"Given a mask containing halfway connected particles, the particles are \n" +
"disconnected at bottle necks and subsequently labeled.  A parameter k \n" +
"ranging from k = [0..1] (i.e. 0: no disconnections, 1: all possible \n" +
"disconnections) controls the disconnection process [1]: at k = 1, \n" +
"a separation occurs at any narrowing, while at k = 0, no separation is \n" +
"performed.\n" +
"\n" +
"The original, old algorithm needs as a major drawback a processing time \n" +
"that increases exponentially with the voxel dimensions and with the \n" +
"original connectivity which might be large in particular in 3D in data \n" +
"volumes where the particles are located close to each other.  The new \n" +
"algorithm overcomes this drawback, performs more or less in linear time \n" +
"and is non-sensitive to the number of initial connectivity.\n" +
"\n" +
"Provided that \"Algorithm\" is set to \"new algorithm\" (with or without \n" +
"fine tuning), the plugin also allows correct processing for data volumes \n" +
"larger than 2^31 voxels (i.e. data larger than the array size limit of \n" +
"java).  The algorithm \"old algorithm\" supports volumes smaller than \n" +
"2^31 voxels only.\n" +
"\n" +
"The following arguments are available:\n" +
" 1 - Disconnection level: degree of disconnection from 0 (no \n" +
"     disconnection) to 1 (maximal disconnection)\n" +
" 2 - RGB instead of gray level output?  Per default, RGB labels are \n" +
"     created as output images.  Selecting this option allows to generate \n" +
"     gray level images instead.\n" +
" 3 - Xsize: pixel / voxel size in x\n" +
" 4 - Ysize: pixel / voxel size in y\n" +	
" 5 - Zsize: pixel / voxel size in z\n" +
" 6 - Algorithm: original old algorithm, new algorithm which is by way \n" +
"     faster for large data sets, in particular for large data volumes.\n" +
" 7 - Euler number: pixel or voxel neighbourhood for connectivity (new \n" +
"     algorithm only)\n" +
" 8 - Sigma in x, [y, z] of Gauss filter for surface calculation (for \n" +
"     surface calculation only):  if surface calculation is required \n" +
"     (options 'a' or 'A'), a Gauss filter can be specified for \n" +
"     smoothening the surfaces (comma separated numbers, one for \n" +
"     each dimension)\n" +	
" 9 - Distance increment: increment for distance map tracking (new \n" +
"     algorithm only)\n" +
"10 - Holes, minimal size allowed: initially, remove small holes of the \n" +
"     size smaller than a certain number of voxels (old algorithm only).\n" +
"11 - Particles, minimal size allowed: initially, remove small particles \n" +
"     of the size smaller than a certain number of voxels (old algorithm \n" +
"     only).\n" +
"12 - Subtract void border around the volume?  some programs (i.e. \n" +
"     some Matlab utilities) produce a void hull around the images.  Such \n" +
"     hulls can be removed by this option such that the border particles \n" +
"     are correctly managed (old algorithm only).\n" +
"13 - Separate disconnected labels?  separate directly adjacent labels by \n" +
"     a gap of at least a width of one pixel / voxel (old algorithm only, \n" +
"     the old algorithm always separates the labels).\n" +
"14 - Process entire stack (only if operation was performed on an image \n" +
"     stack)?\n" +
"15 - Evaluation types: either process each slice separately in 2D or \n" +
"     full volume in 3D.\n" +
"     \n" +
"     References:\n" +
" 1 - Doe J., Roe P., Smith A., Miller K., \"FIB Nanotomography of \n" +
"     Particulate Systems - Part II: Particle Recognition and Effect of \n" +
"     Boundary Truncation.\", Journal American Ceramics Society 89(8), \n" +
"     pp.2586-2595, 2006\n";
	
	
	/**
	 * Stores the image and its stack size, shows the dialog and returns the flags ImageJ uses to
	 * call run. No image, cancel or an invalid number gives DONE, so run is never called.
	 * NO_CHANGES leaves the input untouched; DOES_STACKS, added only when whole-stack processing
	 * was chosen, makes ImageJ call run once per slice, and imageInput counts those calls through
	 * stackID.
	 */
	public int setup(String arg, ImagePlus imp) {			
		if (imp == null) {
			IJ.noImage();
			return DONE;
		}
		imageTitle = imp.getTitle();
		ima = imp;
		stackSize = imp.getStackSize();
		
		if (!showDialog())
			return DONE;
		else {
			int flags = PlugInFilter.NO_CHANGES + PlugInFilter.NO_UNDO;
			if (processStack) 	
				return flags + PlugInFilter.DOES_ALL + PlugInFilter.DOES_STACKS;
			else
				return flags + PlugInFilter.DOES_ALL;
		}
	} 
	
	
	/**
	 * Reads one slice, then labels at once in 2D or single-slice mode, or in 3D mode only when
	 * stackID equals the depth, that is on the call for the last slice. Earlier 3D calls only fill
	 * the buffer. The output is sized from mxyz, which the old algorithm's border removal may
	 * shrink.
	 */
	public void run(ImageProcessor ip) {
		// read input	
		Object[] objData = imageInput(ip);
		// Null means the slice size differed from the first slice, so nothing is computed.
		if (objData == null) return;

		// check data
		if (objData[0] == null) return;
		
		// Info array layout: width, height, depth, stack size, ImageJ type, bit depth.
		int mx = ((int[])objData[1])[0];
		int my = ((int[])objData[1])[1];
		int mz = ((int[])objData[1])[2];
		int nslices = ((int[])objData[1])[3];
		int dataType = ((int[])objData[1])[4];

		// the main processing
		monitor = new Timer(2000, this);    
		boolean startParallel = true;  
		if (startParallel) 
			monitor.start();
		
		// run the analy function
		Object oresults = null;
		// 3D runs only when volumetric evaluation is chosen and the depth is above one; a single
		// slice goes to the 2D branch even with 3D selected.
		if ((evalTypeIndex > 0) && (mz > 1)) {
			// For a 10-slice stack, calls 1 to 9 only store slices and call 10 does the work.
			if (stackID == mz) {
				IJ.showProgress(0, 100);
				IJ.showStatus("Calculate particle disconnection...");
				oresults = calculateDisconnect(dataType);
				ijps.println("put the data to output");
				imageOutput(mxyz[0], mxyz[1], mxyz[2], nslices, oresults); 
			}
		}
		else {
			IJ.showStatus("Calculate particle disconnection...");
			oresults = calculateDisconnect(dataType);
			ijps.println("put the data to output");
			// Depth 1 here: each call outputs one slice, which imageOutput appends to the output
			// stack when the whole stack is processed.
			imageOutput(mxyz[0], mxyz[1], 1, nslices, oresults); 
		}
		if (startParallel) 
			monitor.stop();
	}
	
	/**
	 * Converts the current slice, cropped to any ROI, into the buffer the chosen algorithm expects
	 * and returns it with an info array. Every call advances stackID, so it must run exactly once
	 * per slice and in order, because the slice processor is taken from the stack by that index.
	 * The first call fixes mxyz, and later slices are checked against it.
	 */
	public Object[] imageInput(ImageProcessor ip) {

		if (ima == null) {
			// Falls back to the active window when setup has not stored an image.
			ima = WindowManager.getCurrentImage();
		}
		if (processStack) {
			if (stack == null) 
				stack = ima.getStack();
		}
		// stackID is 1-based after this increment and selects the slice below.
		stackID += 1;
		
		ImageProcessor origProc;
		if (processStack)
			origProc = stack.getProcessor(stackID);
		else
			origProc = ima.getProcessor();
		// crop returns only the ROI bounds, so the processed width and height can be smaller than
		// the image.
		ImageProcessor ip_tmp = origProc.crop();  // crop a possible ROI

		int mx = ip_tmp.getWidth();
		int my = ip_tmp.getHeight();
		int mxy = mx * my;
		int dataType = ima.getType();
		int nslices = ima.getStackSize();
		// mz is the stack depth only when the whole stack is processed, otherwise one slice.
		int mz = ima.getStackSize();
		if (!processStack) mz = 1;
		int nchannels = ima.getProcessor().getNChannels();
		
		if (mxyz == null) mxyz = new int[3];
		if (mxyz[0] == 0) mxyz[0] = mx;
		if (mxyz[1] == 0) mxyz[1] = my;
		// Each entry is set only while still zero, so the first call decides the expected size.
		if (mxyz[2] == 0) mxyz[2] = mz;
		
		// consistency check
		if ((mxyz[0] != mx) || (mxyz[1] != my) || (mxyz[2] != mz)) {
			IJ.error("Error", "Image size " + mx + " x " + my + " x " + 
				mz + " does not agree with " +
				mxyz[0] + " x " + mxyz[1] + " x " +  mxyz[2]);
			return null;
		}					
		
		// get the data
		if (algoStrIndex == 0) {
			int idata_offset = 0;
			// 3D uses one flat buffer for the whole volume, created on the first slice; slice k
			// starts at (k-1)*mx*my. Example: for 100x50 slices, slice 3 starts at 10000.
			if ((evalTypeIndex > 0) && (mz > 1)) {
				if (stackID == 1) idata1 = new int[mxy * mz];
				idata_offset = (stackID - 1) * mxy;
			} 
			else {
				// 2D uses a fresh buffer on each call, so only the current slice is kept.
				idata1 = new int[mxy];
				idata_offset = 0;
			}
					
			int restype = 0;
			switch (dataType) {	 
				case ImagePlus.GRAY8:  case ImagePlus.COLOR_256: {	
					restype = 8;
					byte[] bval = (byte[])ip_tmp.getPixelsCopy();
					for (int i = 0; i < mxy; i++) {
						// Java bytes are signed; adding 256 restores the range 0..255, so -1
						// becomes 255.
						if (bval[i] >= 0) 
							idata1[i + idata_offset] = (int)bval[i];
						else 
							idata1[i + idata_offset] = 256 + (int)bval[i];
					}
					break;
				}
		
				case ImagePlus.GRAY16: {	// strange way of doing
					restype = 16;
					short[] sval = (short[])ip_tmp.getPixelsCopy();
					for (int i = 0; i < mxy; i++) {
						// Same unsigned restore for 16 bits: -1 becomes 65535.
						if (sval[i] >= 0)
							idata1[i + idata_offset] = (int)sval[i];
                        else
							idata1[i + idata_offset] = 65536 + (int)sval[i];
                    }
					break;
				}
		
				case ImagePlus.GRAY32: {	
					restype = 32;
					float[] fval = (float[])ip_tmp.getPixelsCopy();
					for (int i = 0; i < mxy; i++) {
						// Float values are truncated toward zero, so 0.7 becomes 0.
						idata1[i + idata_offset] = (int)fval[i];
					}
					break;
				}
				
				case ImagePlus.COLOR_RGB: {
					// RGB pixels are copied as packed ints, while restype reports 8.
					restype = 8;
					int[] ival = (int[])ip_tmp.getPixelsCopy();
					for (int i = 0; i < mxy; i++) {
						idata1[i + idata_offset] = ival[i];
					}
					break;
				}
			} // end switch
			int[] iinfo = new int[6];
			iinfo[0] = mx;
			iinfo[1] = my;
 			iinfo[2] = mz;
 			iinfo[3] = nslices;
 			iinfo[4] = dataType;
 			iinfo[5] = restype;	
			
			return new Object[] {idata1, iinfo};
		} 
		else {
			int idata_offset = 0;
			if ((evalTypeIndex > 0) && (mz > 1)) {
				// 3D uses one row per slice, allocated on the first slice; idata_offset here
				// selects the row, not a pixel position.
				if (stackID == 1) idata2 = new boolean[mz][mxy];
				idata_offset = stackID - 1;				
			} 
			else {
				idata2 = new boolean[1][mxy];
				idata_offset = 0;
			}
					
			int restype = 0;
			switch (dataType) {	 
				case ImagePlus.GRAY8:  case ImagePlus.COLOR_256: {	
					restype = 8;
					byte[] bval = (byte[])ip_tmp.getPixelsCopy();
					for (int i = 0; i < mxy; i++) {
						// A pixel belongs to the mask when its unsigned value is above zero.
						if (bval[i] >= 0) 
							idata2[idata_offset][i] = ((int)bval[i]) > 0;
						else 
							idata2[idata_offset][i] = (256 + (int)bval[i]) > 0;
					}
					break;
				}
		
				case ImagePlus.GRAY16: {	// strange way of doing
					restype = 16;
					short[] sval = (short[])ip_tmp.getPixelsCopy();
					for (int i = 0; i < mxy; i++) {
						if (sval[i] >= 0)
							idata2[idata_offset][i] = ((int)sval[i]) > 0;
                        else
							idata2[idata_offset][i] = (65536 + (int)sval[i]) > 0;
                    }
					break;
				}
		
				case ImagePlus.GRAY32: {	
					restype = 32;
					float[] fval = (float[])ip_tmp.getPixelsCopy();
					for (int i = 0; i < mxy; i++) {
						// Zero and negative floats count as background.
						idata2[idata_offset][i] = fval[i] > 0;
					}
					break;
				}
				
				case ImagePlus.COLOR_RGB: {
					restype = 8;
					int[] ival = (int[])ip_tmp.getPixelsCopy();
					for (int i = 0; i < mxy; i++) {
						// Opaque black is background; any other packed value, including black with
						// another alpha byte, is foreground.
						idata2[idata_offset][i] = ival[i] != 0xff000000;
					}
					break;
				}
			} // end switch
			int[] iinfo = new int[6];
			iinfo[0] = mx;
			iinfo[1] = my;
 			iinfo[2] = mz;
 			iinfo[3] = nslices;
 			iinfo[4] = dataType;
 			iinfo[5] = restype;	
			
			return new Object[] {idata2, iinfo};
		}	
	} // end imageInput

	
	/**
	 * Turns label data into ImageProcessors slice by slice, and either shows a single image or
	 * appends to the output stack. One-dimensional arrays hold consecutive slices read at offset
	 * kk*mx*my; two-dimensional arrays hold one row per slice. With mz of 1 the stack position
	 * comes from stackID, so per-slice calls fill the stack in order; with mz above 1 a single
	 * call writes all slices.
	 */
	public void imageOutput(
			int mx, int my, int mz, int nslices, Object data) { 
		int xy = mx * my;
	
		int mxyz_offset = 0;	

		// loop over slices
		for (int kk = 0; kk < mz; kk++) {
			// Position of this slice in the output stack, 1-based.
			int inStack_index = stackID;
			if (mz > 1) {
				inStack_index = kk + 1;
			}
		
			int w = mx;
			int h = my;
			int n = xy;
			ColorModel cm = null;
			ImageProcessor ipdest = null;	
			if (data instanceof byte[]) {
				byte[] pixels8 = new byte[n];
				for (int i = 0; i < n; i++) {
					int aval = Math.round(((byte[])data)[i + mxyz_offset]);
					if (aval >= 128) aval -= 256;
					pixels8[i] = (byte)aval;
				}
				// Gray ramp where index i maps to RGB (i, i, i).
				cm = makeDefaultColorModel();
				ipdest = new ByteProcessor(w, h, pixels8, cm);
				ipdest.setPixels(pixels8);
			}
			else if (data instanceof short[]) {
				short[] pixels16 = new short[n];
				for (int i = 0; i < n; i++) {
					int aval = Math.round(((short[])data)[i + mxyz_offset]);
					if (aval >= 32768) aval = aval - 65536;
					pixels16[i] = (short)aval;
				}
				cm = makeDefaultColorModel();
				ipdest = new ShortProcessor(w, h, pixels16, cm);
				ipdest.setPixels(pixels16);
			}
			else if (data instanceof float[]) {
				float[] pixels32 = new float[n];
				for (int i = 0; i < n; i++) {
					pixels32[i] = ((float[])data)[i + mxyz_offset];
				}
				cm = makeDefaultColorModel();
				ipdest = new FloatProcessor(w, h, pixels32, cm);
				ipdest.setPixels(pixels32);
			}	
			else if (data instanceof int[]) {
				int[] pixelsRGB = new int[n];
				// Packed RGB labels go to a ColorProcessor without a colour model.
				System.arraycopy(((int[])data), mxyz_offset, pixelsRGB, 0, n);
				ipdest = new ColorProcessor(w, h, pixelsRGB);
				ipdest.setPixels(pixelsRGB);
			}	
			else if (data instanceof byte[][]) {
				byte[] pixels8 = ((byte[][])data)[kk];
				cm = makeDefaultColorModel();
				ipdest = new ByteProcessor(w, h, pixels8, cm);
				ipdest.setPixels(pixels8);
			}
			else if (data instanceof short[][]) {
				short[] pixels16 = ((short[][])data)[kk];
				cm = makeDefaultColorModel();
				ipdest = new ShortProcessor(w, h, pixels16, cm);
				ipdest.setPixels(pixels16);
			}
			else if (data instanceof float[][]) {
				float[] pixels32 = ((float[][])data)[kk];
				cm = makeDefaultColorModel();
				ipdest = new FloatProcessor(w, h, pixels32, cm);
				ipdest.setPixels(pixels32);
			}	
			else if (data instanceof int[][]) {
				int[] pixelsRGB = ((int[][])data)[kk];
				ipdest = new ColorProcessor(w, h, pixelsRGB);
				ipdest.setPixels(pixelsRGB);
			}
			// Moves to the next slice in flat arrays; the two-dimensional cases index by kk
			// instead.
			mxyz_offset += n;
				
			// generate images	
			String labelText = checkForImageName("Labeled");
			if (processStack) {
				// The first slice creates the stack with the first processor's colour model.
				if (inStack_index == 1) {
					nstack = new ImageStack(w, h, ipdest.getColorModel());
				}				
				nstack.addSlice(stack.getSliceLabel(inStack_index), ipdest);
				// After the last slice is added, the stack gets the input's channel, slice and
				// frame layout, so hyperstacks and composites keep their shape.
				if (inStack_index == nslices) {
					ImagePlus impdest = ima.createImagePlus();
					
					impdest.setStack(labelText, nstack);
					int ndim[] = ima.getDimensions();
					impdest.setDimensions(ndim[2], ndim[3], ndim[4]);
					if (ima.isHyperStack()) {
						impdest.setOpenAsHyperStack(true);
					}
					if (ima.isComposite()) {
						impdest = new CompositeImage(impdest, ((CompositeImage) ima).getMode());
					}
					impdest.show();
				}
			} 
			else {
				// Without whole-stack processing, each call opens its own window.
				ImagePlus impdest = new ImagePlus(labelText, ipdest);
				impdest.show();
			}
		} // end loop slices	
	} // end imageOutput

	
	/**
	 * Linear 8-bit gray lookup table used by the gray-level outputs.
	 */
	private static ColorModel makeDefaultColorModel() {
		byte[] r = new byte[256];
		byte[] g = new byte[256];
		byte[] b = new byte[256];
		for (int i = 0; i < 256; i++) {
			r[i] = (byte)i;
			g[i] = (byte)i;
			b[i] = (byte)i;
		}
		return new IndexColorModel(8, 256, r, g, b);
	}

	/**
	 * Builds the output title from the lowercase prefix, adding a number when open images already
	 * start with it. The number is the largest integer suffix found, raised by one for each
	 * matching title. Example with prefix 'labeled' and open titles 'labeled' then 'labeled5': the
	 * first gives count 1, the second raises it to 5 and then 6, so the result is 'labeled 6'.
	 */
	private static String checkForImageName(String prefixIm) {
		String prefix = prefixIm.toLowerCase();

		int leng_prefix = prefix.length();
		int[] wList = WindowManager.getIDList();

		// loop over open images
		int image_count = 0;
		for (int i = 0; i < wList.length; i++) {
			String ishort = (WindowManager.getImage(wList[i])).getTitle();
						
			ishort = ishort.toLowerCase();
			int istart = ishort.indexOf(prefix);  // looking in ishort for prefix
			
			// Only titles that start with the prefix count; the prefix elsewhere in a title is
			// ignored.
			if (istart == 0) {
				int iend = ishort.length();
				ishort = ishort.substring(leng_prefix, iend);

				// if number already there, check and if necessary modify image_count
				if (ishort.length() > 0) {
					// A remainder that is not an integer leaves the count unchanged before the
					// increment.
					try {
						Integer inum = new Integer(ishort);
						int inum_int = inum.intValue();
						if (inum_int > image_count) {
							image_count = inum_int;
						}
					} 
					catch (Exception esave) {
						// nothing
					}	
				}
				image_count += 1;			
			} // end if idx check
		} // end loop over all open images

		String imRoot = prefix;	
		if (image_count > 0) {
			return imRoot + " " + image_count;
		} 
		else {
			return imRoot;
		}
	}  // end checkForImageName




	/**
	 * Runs the chosen algorithm on the buffer filled by imageInput and returns the labels in a
	 * form imageOutput accepts: one flat array for the old algorithm, one row per slice for the
	 * new one. The first particle gets label 1 and background stays 0. With doRGB the labels are
	 * colourised, otherwise the narrowest gray type that holds the labels is picked.
	 */
	public Object calculateDisconnect(int colType) {

		if (algoStrIndex == 0) {
			// processing with the old algorithm
			ijps = new xIJprintln("DisconnectA: ");
			// The algorithm class reports progress through this static logger, which
			// actionPerformed polls.
			xDisconnectParticles.ps = ijps;
			xDisconnectParticles a = new xDisconnectParticles();
			
			// fill input data and parameters
			a.kval = kval;
			a.dx = dxyz[0];
			a.dy = dxyz[1];
			a.dz = dxyz[2];
			a.adjBorder = adjBorder;
			a.sigmaxyz = dsigma;
			if (a.sigmaxyz != null) {
				// Filter half width per axis is ceil(2*sigma+1): sigma 1 gives 3, sigma 1.2 gives
				// ceil(3.4)=4.
				int hwx = (int)Math.ceil(2.0 * dsigma[0] + 1.0);
				int hwy = (int)Math.ceil(2.0 * dsigma[1] + 1.0);
				int hwz = (int)Math.ceil(2.0 * dsigma[2] + 1.0);
				a.hwidxyz = new int[] {hwx, hwy, hwz};
			}
			else
				a.hwidxyz = null;
			a.maxHole = minHole;
			a.maxPart = minPart;
			a.colType = colType;
			// Voxel count plus one.
			a.logAnz = mxyz[0] * mxyz[1] * mxyz[2] + 1;
			a.doDisp = 0;
			// Thread count equals the number of available processors.
			a.anzThr = Runtime.getRuntime().availableProcessors();
			
			// grab the data
			if (evalTypeIndex == 0) {
				// 2D mode hands over a single slice with depth 1.
				a.grabParticlesFromBuffer(new int[] {mxyz[0], mxyz[1], 1}, idata1);
				// Border removal may shrink the data; mxyz is updated so run sizes the output to
				// match.
				if (a.adjBorder) {
					mxyz[0] = a.mx;
					mxyz[1] = a.my;
				}
			}
			else {
				a.grabParticlesFromBuffer(mxyz, idata1);
				if (a.adjBorder) {
					mxyz = new int[] {a.mx, a.my, a.mz};
				}
			}
				
			// here the remaining algorithm is executed	
			a.disconnect();
	
			if (doRGB) {
				// generate output image
				int[] ires = new int[a.mx * a.my * a.mz];
				int wrt_pos;
				for (int i = 0; i < a.prt.length; i++) {
					for (int j = 0; j < a.prt[i].length; j++) {
						wrt_pos = a.prt[i][j];
						ires[wrt_pos] = i + 1;				
					}
				}			
				double diffuse = 0.3;
				return xRandomRGB.colorizeLabels(ires, diffuse);
			}
			else {
				// Fewer than 255 particles fit labels 1..254 in a byte, so 254 particles fit and
				// 255 move to short. A short is used below 16383 particles and an int array
				// otherwise, which imageOutput shows as an RGB processor.
				if (a.prt.length < 255) {
					byte[] ires = new byte[a.mx * a.my * a.mz];
					int wrt_pos;
					for (int i = 0; i < a.prt.length; i++) {
						for (int j = 0; j < a.prt[i].length; j++) {
							wrt_pos = a.prt[i][j];
							// The byte cast wraps labels above 127 to negative values, which
							// ImageJ reads back as unsigned.
							ires[wrt_pos] = (byte)(i + 1);				
						}
					}			
					return ires;
				}
				else if (a.prt.length < 16383) {
					short[] ires = new short[a.mx * a.my * a.mz];
					int wrt_pos;
					for (int i = 0; i < a.prt.length; i++) {
						for (int j = 0; j < a.prt[i].length; j++) {
							wrt_pos = a.prt[i][j];
							ires[wrt_pos] = (short)(i + 1);				
						}
					}			
					return ires;
				}
				else {
					int[] ires = new int[a.mx * a.my * a.mz];
					int wrt_pos;
					for (int i = 0; i < a.prt.length; i++) {
						for (int j = 0; j < a.prt[i].length; j++) {
							wrt_pos = a.prt[i][j];
							ires[wrt_pos] = i + 1;				
						}
					}			
					return ires;
				}
					
			}
		}
		else {
			// processing with the new algorithm
			ijps = new xIJprintln("DisconnectB: ");
			xDiscPartLabeln.ps = ijps;
			
			// here the algorithm is executed
			int[][] ivol = null;
			int anzThr = Runtime.getRuntime().availableProcessors();
			boolean doAdjust = true;
			int mz = ima.getStackSize();
			if (!processStack) mz = 1;
			int euStrInd = 1;
			if ((evalTypeIndex > 0) && (mz > 1)) {
				ijps.println("3D volume");
				// The trimmed choice text is the neighbourhood size itself: ' 6' gives 6 and '26'
				// gives 26.
				euStrInd = new Integer(euStr[1][euStrIndex].trim()).intValue();
				ivol = xDiscPartLabeln.discLabeln(
					mxyz[0], mxyz[1], mz, dxyz[0], dxyz[1], dxyz[2], 
					idata2, kval, euStrInd, deltaDist, dsigma,
					doAdjust, anzThr);	
			}
			else {
				ijps.println("2D volume");
				mz = 1;  // one slice per call, also for a stack processed slice by slice
				ivol = new int[1][];
				// The 2D row gives 4 for index 0 and 8 for index 1.
				euStrInd = new Integer(euStr[0][euStrIndex].trim()).intValue();
				ivol[0] = xDiscPartLabeln.discLabeln(
					mxyz[0], mxyz[1], dxyz[0], dxyz[1], idata2[0], 
					kval, euStrInd, deltaDist, dsigma,
					doAdjust, anzThr);					
			}	
			// The separation step receives the same connectivity value used for labelling.
			if (sepLabels) {
				ijps.println("separate labels");
				ivol = xDiscPartLabeln.sepLabels(mxyz[0], mxyz[1], mz, euStrInd, ivol);
			}
			
			
			if (doRGB) {
				// generate output image
				ijps.println("color output image");
				double diffuse = 0.1;
				int[][] cimg = xRandomRGB.colorizeLabels(ivol, diffuse);

				// Zero pixels become opaque black, the same value imageInput treats as background
				// for RGB input.
				for (int ii = 0; ii < cimg.length; ii++) {
					for (int jj = 0; jj < cimg[ii].length; jj++) {
						if (cimg[ii][jj] == 0) cimg[ii][jj] = 0xff000000;
					}
				}
				
				return cimg;
			}
			else {
				ijps.println("gray level output image");
				int maxV = 0;
				// The largest label over all slices decides the gray type.
				for (int ii = 0; ii < mz; ii ++) {
					for (int jj = 0; jj < mxyz[0] * mxyz[1]; jj++) {
						if (ivol[ii][jj] > maxV) maxV = ivol[ii][jj];
					}
				}
				// Labels up to 254 fit a byte; values of 128 and above are stored minus 256, so
				// 200 becomes -56, which an unsigned read turns back into 200.
				if (maxV < 255) {
					byte[][] bimg = new byte[mz][mxyz[0] * mxyz[1]];
					for (int ii = 0; ii < mz; ii ++) {
						for (int jj = 0; jj < mxyz[0] * mxyz[1]; jj++) {
							if (ivol[ii][jj] < 128)
								bimg[ii][jj] = (byte)ivol[ii][jj];
							else
								bimg[ii][jj] = (byte)(ivol[ii][jj] - 256);
						}
					}
					return bimg;
				}
				else if (maxV < 32767) {
					// Labels up to 32766 fit a short; larger ones go to float, which holds
					// integers exactly up to 2^24.
					short[][] simg = new short[mz][mxyz[0] * mxyz[1]];
					for (int ii = 0; ii < mz; ii ++) {
						for (int jj = 0; jj < mxyz[0] * mxyz[1]; jj++) {
							if (ivol[ii][jj] < 32768)
								simg[ii][jj] = (short)ivol[ii][jj];
							else
								simg[ii][jj] = (short)(ivol[ii][jj] - 65536);
						}
					}
					return simg;
				}
				else {
					float[][] fimg = new float[mz][mxyz[0] * mxyz[1]];
					for (int ii = 0; ii < mz; ii ++) {
						for (int jj = 0; jj < mxyz[0] * mxyz[1]; jj++) {
							fimg[ii][jj] = (float)ivol[ii][jj];
						}
					}
					return fimg;
				}
			}		
			
		}
	}  // end calculateDisconnect
	
	
	
	/**
	 * Builds the parameter dialog, attaches this object as listener and waits for the user,
	 * returning false on cancel or an invalid number. The order of fields added here is the order
	 * dialogItemChanged reads them with getNext calls, and the element indices used by
	 * EnableDisableThread and dialogItemChanged depend on it, so inserting a field shifts them
	 * all. Fields start from the static settings, so the dialog reopens with the previous choices.
	 */
	private boolean showDialog() {
		// A standard dialog is used while recording or running a macro, a non-blocking one
		// otherwise.
		if (Recorder.record || IJ.macroRunning()) 
			gd = new GenericDialog("Particle disconnection of " + imageTitle);
		else {
			gd = new xNonBlockingGenericDialog("Particle disconnection of " + imageTitle);			
		}
		    		    	
		// get macro options
		macroStr = Macro.getOptions();
		// In a macro the evaluation type must be known before the Euler list is built, so it is
		// read here from the raw option string.
		if (IJ.macroRunning()) {
			if ((macroStr != null) && (macroStr.indexOf("entire evaluation=[3D volumetric processing]") >= 0)) 
				evalTypeIndex = 1;
			else if (evalTypeIndex == 1) {
				// back to the 2D list after a 3D run, mapping the Euler choice as dialogItemChanged does
				evalTypeIndex = 0;
				if (euStrIndex > 0) euStrIndex = 1;
			}
		}
		
		gd.addNumericField(
			"Disconnection level [0..." +
			"1], (0: none, 1: maximal)]", kval, 4, 12, "");
		gd.addCheckbox("RGB instead of gray level output?", doRGB);
		gd.addNumericField("Xsize: pixel / voxel size in x", dxyz[0], 4, 12, "");
		gd.addNumericField("Ysize: pixel / voxel size in y", dxyz[1], 4, 12, "");
		gd.addNumericField("Zsize: pixel / voxel size in z", dxyz[2], 4, 12, "");	
		gd.addChoice("Algorithm", algoStr, algoStr[algoStrIndex]);
		// The Euler list shows the 2D or 3D row according to evalTypeIndex, so euStrIndex must be
		// valid for that row.
		gd.addChoice("Euler number", euStr[evalTypeIndex], euStr[evalTypeIndex][euStrIndex]);
		
		gd.addStringField(
			"Sigma in x, [y, z] of Gauss filter for surface calculation", sigmaNew, 24);
		gd.addNumericField("Distance increment", deltaDist, 4, 12, "");
		gd.addNumericField("Holes, minimal size allowed", minHole, 4, 12, "");
		gd.addNumericField("Particles, minimal size allowed", minPart, 4, 12, "");
		gd.addCheckbox("Subtract void border around the volume?", adjBorder);
		gd.addCheckbox("Separate disconnected labels?", sepLabels);
		
		// Stack fields exist only for stacks; otherwise there is one checkbox and one choice
		// fewer, and dialogItemChanged skips reading them.
		if (stackSize > 1) {			
			gd.addCheckbox("Entire stack processing?", processStack);
			gd.addChoice("Evaluation types", evalType, evalType[evalTypeIndex]);
		}	
		
    	// thread for dynamic enable disable dialog items
        EnableDisableThread aThread = new EnableDisableThread(
        	this, stackSize, processStack, evalTypeIndex, gd);
		// Sets the starting enabled state of fields from the current algorithm and stack settings.
		aThread.start();	
		
		// Create the help frame
		hlp = new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();
                        
		// modify actions for interactive dialogs
        gd.addDialogListener(this);
        gd.showDialog();

		// check for cancel
		if (gd.wasCanceled()) return false;

		// read data from dialog
		if (gd.invalidNumber()) {
			IJ.error("Error", "Invalid input number");
			return false;
		}
		
		// Registering the class keeps it loaded, so the static settings remain for the next call.
		IJ.register(this.getClass());
		
		return true;
	} // end showDialog
	
	
	/**
	 * Applies enabled and disabled states to dialog fields on its own thread, reading and writing
	 * the outer class's static Euler and evaluation state. Stack size, stack flag and evaluation
	 * type are captured when it is built, so it reflects the settings at the moment it starts.
	 */
	private static class EnableDisableThread extends Thread {
		private int stackSize;
		private boolean processStack;
		private int evalTypeIndex;
		private GenericDialog gd;
		private final xDisconnect_Particles pt;
	
		
                 
		public EnableDisableThread (
				xDisconnect_Particles pt, int stackSize, boolean processStack,
				int evalTypeIndex, GenericDialog gd) {
			this.pt = pt;
			this.stackSize = 0;
			this.processStack = false;
			this.evalTypeIndex = 0;
			this.stackSize = stackSize;			
			this.processStack = processStack;
			this.evalTypeIndex = evalTypeIndex;
			this.gd = gd;
			
		} // end constructor 
	
		              
		public void run() {
			// Indices: choices 0 algorithm, 1 Euler, 2 evaluation type; numeric fields 0 level,
			// 1-3 voxel sizes, 4 distance, 5 holes, 6 particles; checkboxes 0 RGB, 1 border, 2
			// separate, 3 entire stack; string field 0 sigma.
			Vector choices = gd.getChoices();
			Vector checkboxes = gd.getCheckboxes();
			Vector numericFields = gd.getNumericFields();
			Vector stringFields = gd.getStringFields();
							    		    	
			// Without whole-stack processing the evaluation choice is forced to 2D and disabled,
			// and the Euler list is rebuilt for 2D when it last showed 3D.
			if (stackSize > 1) {
				if (processStack) {		 
					((Choice)choices.elementAt(2)).setEnabled(true);
				} 
				else { 
					evalTypeIndex = 0;
					if (!IJ.macroRunning()) ((Choice)choices.elementAt(2)).select(0);
					((Choice)choices.elementAt(2)).setEnabled(false);

					if (evalTypeIndex != oldEvalTypeIndex) {										
						// Before switching to the 2D list, a nonzero 3D index is stored so that
						// returning to 3D can restore it.
						if ((oldEvalTypeIndex == 1) && (euStrIndex > 0)) euStr3D = euStrIndex;
						((Choice)choices.elementAt(1)).removeAll();
						for (int e = 0; e < euStr[evalTypeIndex].length; e++)
							((Choice)choices.elementAt(1)).add(euStr[evalTypeIndex][e]);

						// try to make it easy
						if (evalTypeIndex == 0) {
							// Any neighbourhood other than the smallest maps to 8 in 2D, and the
							// smallest maps to 4.
							if (euStrIndex > 0)
								euStrIndex = 1;
							else
								euStrIndex = 0;
						}
						else {
							if (euStrIndex > 0) 
								euStrIndex = euStr3D;
							else
								euStrIndex = 0;
						}

						((Choice)choices.elementAt(1)).select(euStrIndex);																
						oldEvalTypeIndex = evalTypeIndex;
					}
				}
			}
			
			// Skipped while a macro runs.
			if (!IJ.macroRunning()) {
				switch (((Choice)choices.elementAt(0)).getSelectedIndex()) {
					// Old algorithm: sigma, hole and particle sizes and border removal are
					// enabled, while the separation box is forced on and locked.
					case 0:
						((TextField)stringFields.elementAt(0)).setEnabled(true);
						((TextField)numericFields.elementAt(4)).setEnabled(false);
						((TextField)numericFields.elementAt(5)).setEnabled(true);
						((TextField)numericFields.elementAt(6)).setEnabled(true);
						((Checkbox)checkboxes.elementAt(1)).setEnabled(true);
						((Checkbox)checkboxes.elementAt(2)).setEnabled(false);
						((Checkbox)checkboxes.elementAt(2)).setState(true);
						((Choice)choices.elementAt(1)).setEnabled(false);
						break;
						
					// New algorithm: sigma, distance, sizes and Euler are disabled, and the
					// separation box shows the remembered sepLabelsNew value again.
					case 1:
						((TextField)stringFields.elementAt(0)).setEnabled(false);
						((TextField)numericFields.elementAt(4)).setEnabled(false);
						((TextField)numericFields.elementAt(5)).setEnabled(false);
						((TextField)numericFields.elementAt(6)).setEnabled(false);
						((Checkbox)checkboxes.elementAt(1)).setEnabled(false);
						((Checkbox)checkboxes.elementAt(2)).setEnabled(true);
						((Checkbox)checkboxes.elementAt(2)).setState(sepLabelsNew);
						((Choice)choices.elementAt(1)).setEnabled(false);
						break;
						
					// Fine tuning: sigma, distance and the Euler choice are enabled.
					case 2:
						((TextField)stringFields.elementAt(0)).setEnabled(true);
						((TextField)numericFields.elementAt(4)).setEnabled(true);	
						((TextField)numericFields.elementAt(5)).setEnabled(false);
						((TextField)numericFields.elementAt(6)).setEnabled(false);
						((Checkbox)checkboxes.elementAt(1)).setEnabled(false);
						((Checkbox)checkboxes.elementAt(2)).setEnabled(true);
						((Checkbox)checkboxes.elementAt(2)).setState(sepLabelsNew);
						((Choice)choices.elementAt(1)).setEnabled(true);
						break;	
				}	
			}	
					
			// enable / disable nz - depending on evaluation type
			if (processStack && (evalTypeIndex == 1)) 
				((TextField)numericFields.elementAt(3)).setEnabled(true);
			else
				((TextField)numericFields.elementAt(3)).setEnabled(false);						
		}
	} // end class EnableDisableThread
		
	
	
	/**
	 * Called for each dialog change. For interactive events it first adjusts field states and
	 * derived values, then it reads all fields in the order showDialog added them into the static
	 * settings that setup and calculateDisconnect use. Returning true keeps the OK button enabled.
	 * A new EnableDisableThread is started on every call.
	 */
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {		
		// Field enabling and distance recalculation happen only for interactive text or item
		// events; macros go straight to reading values.
		if (!IJ.macroRunning()) {
			// get user modifications 
			if ((e != null) && 
				((e.getID() == TextEvent.TEXT_VALUE_CHANGED) 
					  || (e.getID() == ItemEvent.ITEM_STATE_CHANGED))) {
				// The same enabled states as EnableDisableThread; choosing fine tuning also resets
				// the sigma text to 1,1,1.
				Vector choices = gd.getChoices();
				// which choice field sent the message?
				if ((Choice)choices.elementAt(0) == e.getSource()) {
					Vector checkboxes = gd.getCheckboxes();
					Vector numericFields = gd.getNumericFields();
					Vector stringFields = gd.getStringFields();

					switch (((Choice)choices.elementAt(0)).getSelectedIndex()) {
						case 0:
							((TextField)stringFields.elementAt(0)).setEnabled(true);
							((TextField)numericFields.elementAt(4)).setEnabled(false);
							((TextField)numericFields.elementAt(5)).setEnabled(true);
							((TextField)numericFields.elementAt(6)).setEnabled(true);
							((Checkbox)checkboxes.elementAt(1)).setEnabled(true);
							((Checkbox)checkboxes.elementAt(2)).setEnabled(false);
							((Checkbox)checkboxes.elementAt(2)).setState(true);
							((Choice)choices.elementAt(1)).setEnabled(false);
							break;
						
						case 1:
							((TextField)stringFields.elementAt(0)).setEnabled(false);
							((TextField)numericFields.elementAt(4)).setEnabled(false);	
							((TextField)numericFields.elementAt(5)).setEnabled(false);
							((TextField)numericFields.elementAt(6)).setEnabled(false);
							((Checkbox)checkboxes.elementAt(1)).setEnabled(false);
							((Checkbox)checkboxes.elementAt(2)).setEnabled(true);
							((Checkbox)checkboxes.elementAt(2)).setState(sepLabelsNew);
							((Choice)choices.elementAt(1)).setEnabled(false);
							break;
						
						case 2:
							((TextField)stringFields.elementAt(0)).setEnabled(true);
							((TextField)stringFields.elementAt(0)).setText("1,1,1");
							((TextField)numericFields.elementAt(4)).setEnabled(true);
							((TextField)numericFields.elementAt(5)).setEnabled(false);
							((TextField)numericFields.elementAt(6)).setEnabled(false);
							((Checkbox)checkboxes.elementAt(1)).setEnabled(false);
							((Checkbox)checkboxes.elementAt(2)).setEnabled(true);	
							((Checkbox)checkboxes.elementAt(2)).setState(sepLabelsNew);
							((Choice)choices.elementAt(1)).setEnabled(true);
							break;	
					}
				}
				
				// check if number fields are modified
				Vector numericFields = gd.getNumericFields(); 
				// A change in any voxel size field recalculates the distance increment.
				if (((TextField)numericFields.elementAt(1)) == e.getSource() ||
					((TextField)numericFields.elementAt(2)) == e.getSource() ||
					((TextField)numericFields.elementAt(3)) == e.getSource()) {
					// calculate new deltaDist
					String S = "";		
					S = ((TextField)numericFields.elementAt(1)).getText().trim();
					String T = ((TextField)numericFields.elementAt(2)).getText().trim();
					String U = ((TextField)numericFields.elementAt(3)).getText().trim();
					// Skipped while any size field is empty.
					if ((S.length() > 0) && (T.length() > 0) && (U.length() > 0)) {
						double dx = new Double(S).doubleValue();
						double dy = new Double(T).doubleValue();
						double dz = new Double(U).doubleValue();
					
						// The increment is half the smallest voxel size: sizes 1, 0.5 and 2 give
						// 0.25.
						double dxy = dx; 
						if (dx < dy) dxy = dx;
						else dxy = dy;
						double dxyz = dxy;
						if (dxy < dz) dxyz = dxy;
						else dxyz = dz;
						deltaDist = dxyz / 2.0;
						((TextField)numericFields.elementAt(4)).setText("" + deltaDist);
					}
				}
			}
		}
					
		// get parameter from dialog
		kval = gd.getNextNumber();
		// From here every call reads fields in creation order; one extra or missing getNext call
		// shifts all following values.
		doRGB = gd.getNextBoolean();
		dxyz[0] = gd.getNextNumber();
		dxyz[1] = gd.getNextNumber();
		dxyz[2] = gd.getNextNumber();	
		algoStrIndex = gd.getNextChoiceIndex();
		euStrIndex = gd.getNextChoiceIndex();
		sigma = gd.getNextString();
		// A '?' means the text was already marked unreadable, so dsigma is cleared, just as for
		// empty text.
		if ((sigma.length() > 0) &&  (sigma.indexOf('?') < 0)) {
			// Spaces become commas and repeated commas collapse, so '1  2' becomes '1,2'.
			sigma = sigma.trim().replace(' ', ',');
			while (sigma.indexOf(",,") >= 0) 
				sigma = sigma.substring(0, sigma.indexOf(",,")) +
					sigma.substring(sigma.indexOf(",,") + 1);
			double[] d; 
			d = null;
			try {
				// On a parse failure the text gets '???' appended, so the next event's '?' check
				// clears dsigma.
				d = xInputArgs.parseNvariables(sigma);
			} catch (Exception ex) {
				// write back into dialog
				((TextField)(gd.getStringFields().elementAt(0))).setText(sigma + "???");
			}
			if (d != null) { 
				// Fewer than three values are widened: '1,2' gives 1,2,2 and '3' gives 3,3,3;
				// three or more keep the whole array.
				if (d.length >= 3) {
					dsigma = d;
				} else if (d.length >= 2) {
					dsigma = new double[] {d[0], d[1], d[1]};
				} else if (d.length >= 1) {
					dsigma = new double[] {d[0], d[0], d[0]};
				}	
			}
		}
		else {
			dsigma = null;
		}
		
		deltaDist = gd.getNextNumber();
		minHole = (int)gd.getNextNumber();
		minPart = (int)gd.getNextNumber();
		adjBorder = gd.getNextBoolean();
		sepLabels = gd.getNextBoolean();
		// Only choices made under the new algorithms are remembered, since the old one forces the
		// box on.
		if (algoStrIndex > 0) sepLabelsNew = sepLabels;
		
		// Read only when showDialog added the stack fields.
		if (stackSize > 1) {
			processStack = gd.getNextBoolean();
			evalTypeIndex = gd.getNextChoiceIndex();
		}
		
		// On an algorithm switch, the sigma field shows the text last stored for the new family.
		if (algoStrIndex != oldAlgoStrIndex) {
			// swap the surface parameters
			Vector stringFields = gd.getStringFields();
			if (algoStrIndex == 0) {
				((TextField)stringFields.elementAt(0)).setText(sigmaOld);
			}
			else {
				((TextField)stringFields.elementAt(0)).setText(sigmaNew);
			}
			oldAlgoStrIndex = algoStrIndex;
		}
		// Stores the sigma text under the current algorithm family.
		if (algoStrIndex == 0) 
			sigmaOld = sigma;
		else
			sigmaNew = sigma;
			
		// Rebuilds the Euler list with the same 2D/3D index mapping as EnableDisableThread.
		if ((evalTypeIndex != oldEvalTypeIndex)) {
			// if needed, change list of euler choices
			if ((oldEvalTypeIndex == 1) && (euStrIndex > 0)) euStr3D = euStrIndex;
			Vector choices = gd.getChoices();
			((Choice)choices.elementAt(1)).removeAll();
			for (int ee = 0; ee < euStr[evalTypeIndex].length; ee++)
				((Choice)choices.elementAt(1)).add(euStr[evalTypeIndex][ee]);

			// try to make it easy
			if (evalTypeIndex == 0) {
				if (euStrIndex > 0)
					euStrIndex = 1;
				else
					euStrIndex = 0;
			}
			else {
				if (euStrIndex > 0) 
					euStrIndex = euStr3D;
				else
					euStrIndex = 0;
			}

			((Choice)choices.elementAt(1)).select(euStrIndex);															

			oldEvalTypeIndex = evalTypeIndex;
		}
		
		
		// activate disabled dialog items
		EnableDisableThread aThread = new EnableDisableThread(
        	this, stackSize, processStack, evalTypeIndex, gd);
		aThread.start();	
			
		// save parameters for macro recording
		macroStr = "run(\"xParticle Disconnection\", \"" +
			" kval=" + kval + 
			" doRGB=" + doRGB + 
			" xsize=" + dxyz[0] + 
			" ysize=" + dxyz[1] + 
			" zsize=" + dxyz[2] + 
			" algorithm=" + algoStr +
			" euler=" + euStrIndex + 
			" distance=" + deltaDist + 
			" minHole=" + minHole + 
			" minPart=" + minPart +
			" sigma=[" + sigma + 
			"] subtract=" + adjBorder + 
			"] separate=" + sepLabels + 
			"] entire=" + processStack +			 
			" evaluation=[" + evalType[evalTypeIndex] + "]" + 
			"\");";
		
		return true;
	} // end dialogItemChanged 
	
	
	/**
	 * Timer callback that shows the logger's latest message in the status bar and derives a
	 * progress value from it. Messages with 'current distance' give the percentage directly,
	 * messages with 'step' give it from the step number relative to the largest step seen, and any
	 * other message shows 80%.
	 */
	public void actionPerformed(ActionEvent evt) {
		String logStr; 
		String logStr2;
		int percent;
		
		if (evt.getSource() == monitor) {
			logStr = ijps.getStr();
			IJ.showStatus(logStr);
        	if (logStr.indexOf("current distance") >= 0) { 
				// Takes the text between the last space and the final character as the percentage
				// value.
				logStr2 = logStr.substring(logStr.lastIndexOf(" "), logStr.length() - 1);
				percent = (int)Math.round((new Double(logStr2).doubleValue()));
        		IJ.showProgress(percent, 100);	
			}
			else if (logStr.indexOf("step") >= 0) {
				// For a message containing 'step 7 (0.3):', the text '7 (0.3)' is extracted,
				// giving step 7.
				logStr2 = logStr.substring(logStr.indexOf("step ") + 5);				
				logStr2 = logStr2.substring(0, logStr2.indexOf("):"));
				
				int actStep = new Integer(logStr2.substring(0, logStr2.indexOf("(")).trim()).intValue();
				if (actStep > anzStep) anzStep = actStep;
				double actProgress = new Double(logStr2.substring(logStr2.indexOf(" (") + 2).trim()).doubleValue();
				// Steps are treated as counting down: with a largest step of 10, step 7 shows 30%
				// and step 0 shows 100%.
				percent = (int)Math.round(
					(100.0 * (anzStep - actStep) / anzStep));
        		IJ.showProgress(percent, 100);	
			}
			else {
        		IJ.showProgress(80, 100);	
			}
		}
	} // end ActionPerformed

} // end main class xDisconnect_Particles
