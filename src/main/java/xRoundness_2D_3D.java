/*
 * An ImageJ filter plugin that thresholds an image or stack into a boolean mask, passes that mask
 * to xRoundness.roundness and shows the returned float data as a new grayscale image or stack.
 * setup stores the image and shows the dialog. ImageJ then calls run once for the single image, or
 * once per slice when stack processing is on. imageInput counts these calls in stackID and builds
 * the mask. In volumetric mode every call fills one layer of a shared mask array, and the 3D
 * calculation starts only on the call for the last slice. Dialog settings live in static fields
 * and are read back by dialogItemChanged in the order the fields were added.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.Color;
import java.awt.TextField;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.filter.xRoundness;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;

public class xRoundness_2D_3D  implements PlugInFilter, DialogListener {
    private static String[]  mode = {"Slice-wise", "Volumetric"};

    /**
     * Index into mode: 0 is slice-wise and 1 is volumetric; like the other static settings it
     * keeps its value between runs of the plugin.
     */
    private static int modeIndex = 0;
    private static double[]     dxyz = {1.0, 1.0, 1.0};
    /**
     * Both bounds are inclusive and are truncated to int from the dialog; for 32-bit images they
     * are compared against the raw float values.
     */
    private static int     lthres= 128;
    private static int     hthres= 255;

    private static boolean processStack = false;
    
    private GenericDialog gd;
    private int          stackSize = 1;
    /**
     * Counts the calls to imageInput, so it is the 1-based number of the slice being processed,
     * matching ImageStack indexing.
     */
    private int          stackID = 0;

    private ImagePlus    ima       = null;
    private ImageStack   stack     = null;
    private ImageStack   nstack    = null;
    /**
     * Filled with the width, height and slice count on the first call; every later slice must
     * match these or imageInput reports an error and returns null.
     */
    private int[]           mxyz       = null;
    /**
     * Holds the whole volume across run calls in volumetric mode; run's local msk refers to the
     * same array, returned through imageInput.
     */
    private boolean[][]  msk       = null;

    private String    imageTitle     = null;

    private xImageJhelp hlp;
    private String hlpText =
	"This program provides roundness calculation of 2D image masks or of a \n"
	+ "3D volumetric mask.  The image masks must be prepared beforehand \n"
	+ "such that a simple thresholding procedure is capable to separate the \n"
	+ "locations of material and voids.  The roundness calculation will be \n"
	+ "running on the material phase.\n"
        + "\n"
	+ "The roundness (rnd) within a connected region is the ratio of \n"
	+ "the size (pixel or voxel count) and the power of the largest \n"
	+ "diameter (dia) of that region.  This is in 2D and in 3D\n"
        + "\n"
	+ "2D: rnd = 4 * size / (PI * dia^2)\n"
	+ "3D: rnd = 6 * size / (PI * dia^3)\n"
        + "\n"
	+ "Thus, the roundness is 1 for 2D circles and for 3D spheres.  \n"
        + "\n"
	+ "The plugin also allows correct processing for data volumes larger \n"
	+ "than 2^31 voxels (i.e. data larger than the array size limit of java).  \n"
        + "\n"
	+ "The following arguments are available:\n"
	+ "1 - Xsize: pixel / voxel size in x\n"
	+ "2 - Ysize: pixel / voxel size in y\n"
	+ "3 - Zsize: pixel / voxel size in z\n"
	+ "4 - Lower threshold of the phase to be processed\n"
	+ "5 - Upper threshold of the phase to be processed\n"
	+ "6 - Entire stack processing (only if operation was performed on an image \n"
        + "    stack)?\n"
	+ "7 - Calculation mode: either each slice separately in 2D, or entire \n"
	+ "    volume in 3D (only if operation was performed on an image stack).\n"
	;
		
    public int setup(String arg, ImagePlus imp) {
	if (imp == null) {
	    IJ.noImage();
	    return DONE;
        }

	imageTitle=imp.getTitle();
	ima=imp;
	stackSize=imp.getStackSize();

	if (this.showDialog()==false) return DONE;

	int flags;
	// NO_CHANGES leaves the source pixels untouched; DOES_STACKS is added only for stack
	// processing, so otherwise run is called just once.
	flags = DOES_ALL+NO_CHANGES+NO_UNDO;
	if (processStack) flags += DOES_STACKS;
	return flags;
    }

    public void run(ImageProcessor ip) {

	IJ.showProgress(0, 100);

	Object[] imainput = imageInput(ip);
	if (imainput == null) return;

	boolean[][] msk = (boolean[][])imainput[0];
	if (msk == null) return;

	// The workparam array holds width, height, slices and the stack size in its first four
	// entries.
	int width  = ((int[])imainput[1])[0];
	int height = ((int[])imainput[1])[1];
	int slices = ((int[])imainput[1])[2];
	int dim    = ((int[])imainput[1])[3];
	
	Object results = null;

	// Volumetric mode needs more than one slice, so a single image or an unchecked stack option
	// falls back to 2D even if "Volumetric" was chosen.
	if (modeIndex>0 && slices>1) {
	    // the 3D calculation runs once, after the last slice has been collected
	    if (stackID==slices) {
		// 3D volumetric roundness calculation
		IJ.showProgress(50, 100);
		IJ.showStatus("Perform 3D roundness calculation...");
		results = xRoundness.roundness(
						    new int[] {width, height, slices},
						    new double[] {dxyz[0], dxyz[1], dxyz[2]},
						    msk, 0, 2, this);
		imageOutput(width, height, slices, dim, results);
	    }
	} else {
	    // 2D slice-wise roundness calculation
	    
	    IJ.showStatus("Perform 2D roundness calculation...");
	    // The depth and z size are forced to 1 here, so the z size field has no effect on the 2D
	    // result.
	    results = xRoundness.roundness(
						new int[] {width, height, 1},
						new double[] {dxyz[0], dxyz[1], 1.0},
						msk, 0, 2, this);
	    imageOutput(width, height, 1, dim, results);
	}

	IJ.showStatus("");
	IJ.showProgress(100, 100);
	return;
    }


    public Object[] imageInput(ImageProcessor ip) {

	if (ima==null) {	
	    ima = WindowManager.getCurrentImage();
	}
	// The stack is fetched once and then reused for every later slice call.
	if (processStack && stack==null) stack = ima.getStack();
	
	stackID++;
	ImageProcessor maskip = null;
	if (processStack) {
	    maskip = stack.getProcessor(stackID);
	} else {
	    maskip = ima.getProcessor();
	}
	// crop limits the processor to the ROI bounds, so width and height here are those of the
	// selection rather than of the full image.
	maskip=maskip.crop();
	    
	int width    = maskip.getWidth();
	int height   = maskip.getHeight();
	int size     = width*height;

	int type     = ima.getType();
	int dim      = ima.getStackSize();
	int slices   = dim;
	// Without stack processing only the current slice is read, so the depth is 1 even when the
	// stack is deeper.
	if (!processStack) slices = 1;
	int channels = ima.getProcessor().getNChannels();
	
	if (mxyz==null) mxyz = new int[3];
	if (mxyz[0]==0) mxyz[0] = width;
	if (mxyz[1]==0) mxyz[1] = height;
	if (mxyz[2]==0) mxyz[2] = slices;
	if (mxyz[0]!=width || mxyz[1]!=height || mxyz[2]!=slices) {
	    IJ.error("Error", "Image size "+width+" x "+height+" x "+slices+
		     " does not agree with "+mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
	    return null;
	}

	int nslice = 0;
	if (modeIndex>0 && slices>1) {
	    // The full volume, slices times size booleans, is allocated only on the first slice; each
	    // later call writes its layer at nslice = stackID - 1.
	    if (stackID==1) msk = new boolean[slices][size];
	    nslice = stackID-1;
	} else {
	    // In 2D each call gets a fresh single-layer mask.
	    msk = new boolean[1][size];
	}
	
	byte[]  bpixels = null;
	short[] spixels = null;
	float[] fpixels = null;
	int[]   cpixels = null;
	
	int bitdepth = 0;
	
	switch(type) {
	case ImagePlus.GRAY8:
	case ImagePlus.COLOR_256:
	    bitdepth = 8;
	    bpixels = (byte[])maskip.getPixelsCopy();
	    for (int i=0;i<size;i++) {
		int ptemp     = 0;
		// Java bytes are signed, so negative values are shifted back into 0..255; for example -56
		// becomes 200.
		if (bpixels[i]>=0) {
		    ptemp = bpixels[i];
		} else {
		    ptemp = 256+bpixels[i];
		}
		msk[nslice][i] = (lthres<=ptemp && ptemp<=hthres);
	    }
	    break;
	case ImagePlus.GRAY16:
	    bitdepth = 16;
	    spixels = (short[])maskip.getPixelsCopy();
	    for (int i=0;i<size;i++) {
		int ptemp     = spixels[i];
		// Same unsigned fix for 16-bit data: -1 becomes 65535.
		if (spixels[i]<0) ptemp = 0x10000+ptemp;
		msk[nslice][i] = (lthres<=ptemp && ptemp<=hthres);
	    }
	    break;
	case ImagePlus.GRAY32:
	    bitdepth = 32;
	    fpixels = (float[])maskip.getPixelsCopy();
	    for (int i=0;i<size;i++) {
		// Get the pixel value
		float ptemp     = fpixels[i];
		msk[nslice][i] = (lthres<=ptemp && ptemp<=hthres);
	    }
	    break;
	case ImagePlus.COLOR_RGB:
	    bitdepth = 8;
	    cpixels = (int[])maskip.getPixelsCopy();
	    for (int i=0;i<size;i++) {
		// Get the pixel value as the mean of the RGB channels
		int ptemp = 0;
		Color c = new Color(cpixels[i]);
		// Integer mean of the three channels; pure red (255, 0, 0) gives 85.
		ptemp = (c.getRed() + c.getGreen() + c.getBlue()) / 3;
		msk[nslice][i] = (lthres<=ptemp && ptemp<=hthres);
	    }
	    break;
	}

	int[] workparam = new int[] {width, height, slices, dim, type, bitdepth};

	return new Object[] {msk, workparam};
    }


    public void imageOutput(int width, int height, int slices, int dim, Object data) {

	int index = 0;
	// One row per output slice: a single row in 2D, one row per slice in 3D.
	float[][] fdata     = (float[][])data;

	ImageProcessor fip = null;

	for(int i=1; i<=slices; i++) {
	    // With one row the output goes to the current slice stackID; in 3D all slices are written
	    // in a single call, numbered 1 to slices.
	    int sliceID=stackID;
	    if (slices>1) sliceID=i;
	    int size          = width*height;
	    float[] fpixels     = null;
	
	    fpixels = new float[size];
	    for (int j=0;j<size;j++) {
		fpixels[j] = fdata[index][j];
	    }

	    ColorModel gc = makeDefaultColorModel();
	    fip = new FloatProcessor(width, height, fpixels, gc);
	    fip.setPixels(fpixels);

	    index++;

	    String nextName = checkForImageName("Roundness");
	    if (processStack) {		
		// A new output stack starts with slice 1, and it is shown only once the slice equal to the
		// stack size has been added.
		if (sliceID==1) {
		    nstack = new ImageStack(width, height, fip.getColorModel());
		}
		nstack.addSlice(stack.getSliceLabel(sliceID), fip);
		if (sliceID==dim) {
		    ImagePlus imp = ima.createImagePlus();
		    imp.setStack(nextName, nstack);
		    int[] dimensions = ima.getDimensions();
		    // getDimensions returns width, height, channels, slices and frames, so the hyperstack
		    // layout of the source is copied.
		    imp.setDimensions(dimensions[2], dimensions[3], dimensions[4]);
		    if (ima.isHyperStack()) imp.setOpenAsHyperStack(true);
		    // A composite source keeps its display mode in the result.
		    if (ima.isComposite()) imp = new CompositeImage(imp, ((CompositeImage)ima).getMode());
		    imp.show();
		}
	    } else {
		ImagePlus imp = new ImagePlus(nextName, fip);
		imp.show();
	    }
	}
    }

    /**
     * Returns the lower-case name plus the count of open windows whose title starts with it, if
     * any: with "roundness" and "roundness 2" open the result is "roundness 2".
     */
    private static String checkForImageName(String newName) {
	String name = newName.toLowerCase();
	int[]  imageIDs = WindowManager.getIDList();
	int number = 0, nval=0;
	for (int i=0; i<imageIDs.length; i++) {
	    String itemp = WindowManager.getImage(imageIDs[i]).getTitle().toLowerCase();
	    String otemp;
	    if ( itemp.indexOf(name)==0 ) {
		otemp = itemp.substring(name.length());
		if ( otemp.length()>0 ) {
		    try {
			// A numeric suffix raises the count. "roundness5" alone gives 5, then the increment
			// below gives 6, so the name becomes "roundness 6".
			nval = new Integer(otemp).intValue();
			if (nval>number) number = nval;
		    } catch (Exception e) {
		    }
		}
		number++;
	    }
	}
	if (number<=0) {
	    return name;
	} else {
	    return name+" "+number;
	}
    }

    /**
     * An identity gray lookup table, where index i maps to gray level i.
     */
    private static ColorModel makeDefaultColorModel() {
	byte[] rval = new byte[256];
	byte[] gval = new byte[256];
	byte[] bval = new byte[256];
	for(int i=0; i<256; i++) {
	    rval[i]=(byte)i;
	    gval[i]=(byte)i;
	    bval[i]=(byte)i;
	}
	return new IndexColorModel(8, 256, rval, gval, bval);
    }
	
    private boolean showDialog() {

	// The blocking GenericDialog is used while a macro runs or the recorder is on, so options can
	// be recorded and replayed.
	if (Recorder.record || IJ.macroRunning()) {
	    gd = new GenericDialog("Roundness calculation of "+imageTitle);
	} else {
	    gd = new xNonBlockingGenericDialog("Roundness calculation  of "+imageTitle);
	}
	gd.addNumericField("Xsize: pixel / voxel size in x", dxyz[0], 4, 12, "");
	gd.addNumericField("Ysize: pixel / voxel size in y", dxyz[1], 4, 12, "");
	gd.addNumericField("Zsize: pixel / voxel size in z", dxyz[2], 4, 12, "");
	gd.addNumericField("Lower threshold", lthres, 0, 8, "");
	gd.addNumericField("Upper threshold", hthres, 0, 8, "");
	// The checkbox and the choice exist only for stacks; dialogItemChanged reads them under the
	// same condition and in the same order.
	if (stackSize>1) {
	    gd.addCheckbox("Entire stack processing?", processStack);
	    gd.addChoice("Calculation mode", mode, mode[modeIndex]);
	}
	hlp = new xImageJhelp(gd, hlpText);
	hlp.createHelpButton();

	gd.addDialogListener(this);
	gd.showDialog();

	if (gd.wasCanceled())      return false;
	if (gd.invalidNumber()) {
	    IJ.error("Error", "Invalid input number");
	    return false;
	}
	
	// Registering the class stops ImageJ from unloading it, so the static settings survive until
	// the next run.
	IJ.register(this.getClass());

	return true;
    }

    /**
     * Called on each change; values are read in the order the fields were added, and returning
     * true keeps the input accepted.
     */
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
	dxyz[0] = gd.getNextNumber();
	dxyz[1] = gd.getNextNumber();
	dxyz[2] = gd.getNextNumber();
	lthres =(int)gd.getNextNumber();
	hthres =(int)gd.getNextNumber();
	if (stackSize>1) {
	    processStack = gd.getNextBoolean();
	    modeIndex = gd.getNextChoiceIndex();
	}

	// The control states are updated on a separate thread started for each change, using a
	// snapshot of the current settings.
	new EnableDisableThread(stackSize, processStack, modeIndex, this.gd).start();

	return true;
    }

    public void printStatus(String statusMsg) {
        IJ.showStatus(statusMsg);
    }

    private class EnableDisableThread extends Thread {

	private int stackSize       = 0;
	private boolean processStack = false;
	private int modeIndex       = 0;
	private GenericDialog gd;

	public EnableDisableThread(int stackSize, boolean processStack, int modeIndex,
				   GenericDialog gd) {
	    super();
	    this.stackSize       = stackSize;
	    this.processStack = processStack;
	    this.modeIndex = modeIndex;
	    this.gd = gd;
	}

	public void run() {
	    // Element 0 is the mode choice. When stack processing is off it is reset to slice-wise,
	    // except during macros so a recorded value stays, and then disabled.
	    Vector choices = gd.getChoices();
	    if (stackSize>1) {
		if (processStack) {
		    ((Choice)choices.elementAt(0)).setEnabled(true);
		} else {
		    if (!IJ.macroRunning()) {
			((Choice)choices.elementAt(0)).select(0);
		    }			
		    ((Choice)choices.elementAt(0)).setEnabled(false);
		}
	    }
	    // Numeric field 2 is the z size, which only volumetric stack processing uses.
	    Vector nfs = gd.getNumericFields();
	    // the z size field is only used in volumetric mode
	    if (processStack && modeIndex==1) {
		((TextField)nfs.elementAt(2)).setEnabled(true);
	    } else {
		((TextField)nfs.elementAt(2)).setEnabled(false);
	    }
	}
    }

}
