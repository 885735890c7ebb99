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
import java.awt.Choice;
import java.awt.Color;
import java.awt.TextField;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.morph.xnLabeln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;
import xjava.utilities.xRandomRGB;

/**
 * 
 * This program provides labeling of 2D image masks or of a 3D volumetric mask. 
 * The image masks must be prepared beforehand such that a simple thresholding procedure
 * is capable to separate the locations of material and voids. The labeling will be 
 * running on the material phase.
 * 
 * The plugin also allows correct processing for data volumes larger than 2^31 voxels 
 * (i.e. data larger than the array size limit of java). 
 * 
 * <p> Following arguments are available:
 * 
 * <DL>
 *      <DT>Lower global threshold
 *      <DD>Lower global threshold of the phase objects to be labeled. 
 *          If not NaN, this value is taken as a lower threshold for the labeled mask.
 *          Will be overriden by an eventual background value. Also accepts a 
 *          value of NaN.
 *      <DT>Upper global threshold
 *      <DD>Upper global threshold of the phase objects to be labeled. 
 *          If not NaN, this value is taken as an upper threshold for the labeled mask.
 *          Will be overriden by an eventual background value. Also accepts a 
 *          value of NaN.
 *      <DT>Background value only
 *      <DD>Background value of the phase to be labeled. If specified (i.e. if not NaN), 
 *          no thresholding is performed, but just this value is taken as a background 
 *          value and the rest is considered to be foreground 
 *          (this overrides eventually specified threshold values).
 *      <DT>Color instead of gray value labels?
 *      <DD>If this switch is turned on, each label is attached to a color and the 
 *          resulting image will be a RGB image with colored labels. 
 *          If gray value labels are selected, the image values are given by the 
 *          label numbers starting from 1 (void regions will get a value of 0).
 *      <DT>Discriminate all image values?
 *      <DD>Without setting this flag, regions are discerned only if they are 
 *          separated by a space of at least one pixel width. 
 *          If this flag is set, regions of different values 
 *          (i.e. even non-disconnected regions) are being labeled separatedly. 
 *          In that case, directly neighbouring regions of different values are 
 *          assigned to different labels, even if there is no space in between.
 *      <DT>Separate disconnected labels?
 *      <DD>Separate directly adjacent labels by a gap of at least a width of 
 *          one pixel / voxel.
 *      <DT>Entire stack processing?
 *      <DD>Entire stack processing (only if operation was performed on an image stack)?
 *      <DT>Labeling mode
 *      <DD>Either each slice separately in 2D, or entire volume in 3D 
 *          (only if operation was performed on an image stack).
 * </DL>
 * 
 **/

public class xLabeling_2D_3D implements PlugInFilter, DialogListener {
    
    // static dialog fields:
    private static String[] mode = new String[] {"Slice-wise", "Volumetric"};
    /**
     * Static dialog values persist between runs and serve as the next dialog's defaults.
     */
    private static int modeIndex = 0;
    private static float lthres = 0.0f, hthres = 128.0f;
    private static float backgr = Float.NaN;
    private static boolean doColor = true;
    private static boolean doDiscrimAll = false;
    private static boolean sepLabels = false;
    private static boolean remTouchBound = false;
    private static boolean processStack = false;
    
    private GenericDialog gd;
    private int stackSize = 1;
    private int stackID = 0;
    private ImagePlus ima = null;
    private ImageStack stack = null, nstack = null;
    private int[] mxyz = null;
    private int[][] imsk=null;
    private float[][] fmsk=null;
    private String imageTitle = null;
    private xImageJhelp hlp;
    private String hlpText = "This program provides labeling of 2D image masks or of a 3D volumetric \n"+
                            "mask.  The image masks must be prepared beforehand such that a simple \n"+
                            "thresholding procedure is capable to separate the locations of material \n"+
                            "and voids.  The labeling will be running on the material phase.  \n\n"+
                            "The plugin also allows correct processing for data volumes larger \n"+
                            "than 2^31 voxels (i.e. data larger than the array size limit of java).  \n\n"+
                            "The following arguments are available:\n"+ 
                            "1 - Lower global threshold of the phase objects to be labeled. If not \n"+
                            "    NaN, this value is taken as a lower threshold for the labeled mask.  \n"+
                            "    Will be overriden by an eventual background value.  Also accepts a \n"+
                            "    value of NaN.\n"+ 
                            "2 - Upper global threshold of the phase objects to be labeled. If not \n"+
                            "    NaN, this value is taken as an upper threshold for the labeled mask.  \n"+
                            "    Will be overriden by an eventual background value.  Also accepts a \n"+
                            "    value of NaN.\n"+ 
                            "3 - Background value only: background value of the phase to be labeled.  \n"+
                            "    If specified (i.e. if not NaN), no thresholding is performed, but \n"+
                            "    just this value is taken as a background value and the rest is \n"+
                            "    considered to be foreground (this overrides eventually specified \n"+
                            "    threshold values).\n"+
                            "4 - Color instead of gray value labels?  If this switch is turned on, \n"+
                            "    each label is attached to a color and the resulting image will be a \n"+
                            "    RGB image with colored labels.  If gray value labels are selected, \n"+
                            "    the image values are given by the label numbers starting from 1 \n"+
                            "    (void regions will get a value of 0).\n"+ 
                            "5 - Discriminate all image values?  Without setting this flag, regions \n"+
                            "    are discerned only if they are separated by a space of at least \n"+
                            "    one pixel width.  If this flag is set, regions of different values \n"+
                            "    (i.e. even non-disconnected regions) are being labeled separatedly.  \n"+
                            "    In that case, directly neighbouring regions of different values are \n"+
                            "    assigned to different labels, even if there is no space in between.\n"+
                            "6 - Separate disconnected labels?  separate directly adjacent labels by \n"+
                            "    a gap of at least a width of one pixel / voxel (old algorithm only, \n"+
                            "    the old algorithm always separates the labels).\n"+
                            "7 - Remove all objects touching the boundaries of the input \n"+
                            "    image / volume?\n"+
                            "8 - Entire stack processing (only if operation was performed on an image \n"+
                            "    stack)?\n"+
                            "9 - Labeling mode: either each slice separately in 2D, or entire volume \n"+
                            "    in 3D (only if operation was performed on an image stack).\n";

    /**
     * standard arguments of ImageJ's PlugInFilter
     * @param arg - argument specified with PlugIn command
     * @param imp - current image or null if no images are open
     * @return flags specifying further action of the ImageJ plugin loader
     **/
    public int setup(String arg, ImagePlus imp) {
        // Without an open image there is nothing to label; DONE ends the plugin before the dialog.
        if (imp==null) {
            IJ.noImage();
            return(DONE);
        }
        imageTitle = imp.getTitle();
        ima = imp;
        stackSize = imp.getStackSize();
        // dialog:
        if (!showDialog()) return(DONE);
        // Results always open in a new window, so the source image is not changed and needs no
        // undo buffer.
        int sflags = NO_CHANGES+NO_UNDO;
        // With DOES_STACKS ImageJ calls run once per slice; imageInput counts these calls.
        if (processStack) return (sflags+DOES_ALL+DOES_STACKS);
        else              return (sflags+DOES_ALL);
    }

    /**
     * actual image processing
     * @param ip  - image processor containing an imported slice to be processed
     **/
    public void run(ImageProcessor ip) {
        int width=0, height=0, size=0, stksiz=0, type, bitdepth=0;
        
        IJ.showProgress(0, 100);
        
        // A null result means the image size differs from the first imported plane, and this slice
        // is skipped.
        Object[] input = this.imageInput(ip);
        
        if (input == null) return;
        int[][]   imsk = (int[][])   input[0];
        float[][] fmsk = (float[][]) input[1];
        if (imsk == null && fmsk == null) return;
        width  = ((int[]) input[2])[0];
        height = ((int[]) input[2])[1];
        size   = ((int[]) input[2])[2];
        stksiz = ((int[]) input[2])[3];
        type   = ((int[]) input[2])[4];
        bitdepth = ((int[]) input[2])[5];
        // The float background is cast to int for the integer masks. A NaN background, left when
        // neither thresholds nor a background are set, becomes 0 under Java's cast rules.
        float backgroundValue  = ((Float) input[3]).floatValue();
        
        Object labeled = null;
        // Slice-wise mode, or a single plane, labels each call's plane on its own, so label
        // numbers restart in every slice. Volumetric mode imports one plane per call and runs the
        // 3D labeling only once the call for the last plane, where stackID equals size, has filled
        // the shared mask.
        if (modeIndex <= 0 || size<=1) {
            // 2D labeling
            IJ.showStatus("Perform 2D labeling...");
            if (imsk != null)      labeled = this.labeling(width, height, 1, type, bitdepth, imsk, (int) backgroundValue);
            else if (fmsk != null) labeled = this.labeling(width, height, 1, type, bitdepth, fmsk, backgroundValue);
            this.imageOutput(width, height, 1, stksiz, labeled);
        } else {
            // 3D labeling
            if (stackID == size) {
                IJ.showProgress(50, 100);
                IJ.showStatus("Perform 3D labeling...");
                if (imsk != null)      labeled = this.labeling(width, height, size, type, bitdepth, imsk, (int) backgroundValue);
                else if (fmsk != null) labeled = this.labeling(width, height, size, type, bitdepth, fmsk, backgroundValue);
                this.imageOutput(width, height, size, stksiz, labeled);
            }
        }
        IJ.showStatus("");
        IJ.showProgress(100, 100);
    }

    /**
     * image labeling
     * @param width - image width
     * @param height - image height
     * @param size - no of sices
     * @param type - type if input image
     * @param bitdepth - input image bitdepth
     * @param input - input image mask (int[][] or float[][])
     * @param backgroundValue - background value
     * @return colored (RGB) or gray value labels
    **/
    public Object labeling(int width, int height, int size, int type, int bitdepth, Object input, float backgroundValue) {
        int       [][]   label=null, imsk=null;
        float     [][]   fmsk=null;
        
        IJ.showStatus("Process labeling...");
        
        if (input instanceof int[][]) imsk = (int[][])   input;   else
        if (input instanceof float[][]) fmsk = (float[][]) input;

        // Objects on the boundary are cleared in the input mask itself by setting their pixels to
        // the background. This happens before the final labeling, so they never get a label.
        if (remTouchBound) {
            if (size == 1) {
                // 2D remove objects touching the boundaries
                int[][]   labels = null;
                boolean touchesBound;
                if      (imsk != null) labels       = xnLabeln.labelnBuf(width, height,    imsk[0], (int)  backgroundValue, false);
                else if (fmsk != null) labels       = xnLabeln.labelnBuf(width, height,    fmsk[0], backgroundValue,        false);
                else return(null);
                // labelnBuf gives one entry per object holding its pixel indices. Scanning an
                // object stops at its first pixel on the image edge.
                for (int label1=0; label1<labels.length; label1++) {
                    int myx, myy;
                    touchesBound = false;
                    for (int voxel1=0; !touchesBound && voxel1<labels[label1].length; voxel1++) {
                        // Plane index to coordinates, e.g. width 100 and index 250 give x 50, y 2.
                        myx  = labels[label1][voxel1]%width;
                        myy  = labels[label1][voxel1]/width;
                        if (myx==   0 || myx==width -1) touchesBound = true; 
                        else
                        if (myy==   0 || myy==height-1) touchesBound = true; 
                    } 
                    if (touchesBound) {
                        if (imsk != null) {
                            for (int voxel1=0; voxel1<labels[label1].length; voxel1++) {
                                imsk[0][labels[label1][voxel1]] = (int) backgroundValue;
                            }
                        } else 
                        if (fmsk != null) {
                            for (int voxel1=0; voxel1<labels[label1].length; voxel1++) {
                                fmsk[0][labels[label1][voxel1]] = backgroundValue;
                            }
                        }
                    }
                }
            } else {
                // 3D remove objects touching the boundaries
                int[][][] labels = null;
                boolean touchesBound;
                if      (imsk != null) labels       = xnLabeln.labelnBuf(width, height, size, imsk, (int)  backgroundValue, false);
                else if (fmsk != null) labels       = xnLabeln.labelnBuf(width, height, size, fmsk, backgroundValue,        false);
                else return(null);
                for (int label1=0; label1<labels.length; label1++) {
                    int myx, myy, myz;
                    touchesBound = false;
                    for (int voxel1=0; !touchesBound && voxel1<labels[label1].length; voxel1++) {
                        // In 3D each voxel entry holds the index within its plane at [0] and the
                        // plane number at [1]. Touching the first or last plane also counts as
                        // touching the boundary.
                        myx  = labels[label1][voxel1][ 0]%width;
                        myy  = labels[label1][voxel1][ 0]/width;
                        myz  = labels[label1][voxel1][ 1];
                        if (myx==   0 || myx==width -1 || 
                            myy==   0 || myy==height-1 || 
                            myz==   0 || myz==size  -1) touchesBound = true; 
                    } 
                    if (touchesBound) {
                        if (imsk != null) {
                            for (int voxel1=0; voxel1<labels[label1].length; voxel1++) {
                                imsk[labels[label1][voxel1][ 1]][labels[label1][voxel1][ 0]] = (int) backgroundValue;
                            }
                        } else 
                        if (fmsk != null) {
                            for (int voxel1=0; voxel1<labels[label1].length; voxel1++) {
                                fmsk[labels[label1][voxel1][ 1]][labels[label1][voxel1][ 0]] = backgroundValue;
                            }
                        }
                    }
                }
            }
        }
        // The final labeling always runs on the mask, cleaned if boundary removal is on. A size of
        // 1 covers both single images and slice-wise stacks.
        if (imsk != null)      label = xnLabeln.labeln(width, height, size, imsk, (int)  backgroundValue, false);else
        if (fmsk != null)      label = xnLabeln.labeln(width, height, size, fmsk, backgroundValue, false);else
                               return (null);

        if (sepLabels) {
            IJ.showStatus("separate labels");
            // Connectivity for the separation is 8 neighbours in 2D and 26 in 3D.
            label = xnLabeln.sepLabels(width, height, size, (size == 1) ? 8 : 26, label);
        }

        // The largest label selects the smallest gray output type that holds every label as a
        // positive value.
        int maxLabel = 0;
        for (int plane=0; plane<label.length; plane++) {
            for (int voxel=0; voxel<label[plane].length; voxel++) {
                maxLabel = (label[plane][voxel] > maxLabel) ? label[plane][voxel] : maxLabel;
            }
        }
        if (doColor) {
            IJ.showStatus("Colorize labels...");
            return ( xRandomRGB.colorizeLabels(label, 0.10) );
        } else {
            IJ.showStatus("Gray level labels...");
            // A signed byte holds up to 127, so labels below 128 keep their value.
            if (maxLabel < 128) {
                byte[][] bLabel = new byte[label.length][label[0].length];
                for (int plane=0; plane<label.length; plane++) {
                    for (int voxel=0; voxel<label[plane].length; voxel++) {
                        bLabel[plane][voxel] = (byte) (label[plane][voxel]);
                    }
                }
                return( bLabel );
            } else
            if (maxLabel < 32768) {
                // Labels from 128 to 32767 fit a signed short without turning negative.
                short[][] sLabel = new short[label.length][label[0].length];
                for (int plane=0; plane<label.length; plane++) {
                    for (int voxel=0; voxel<label[plane].length; voxel++) {
                        sLabel[plane][voxel] = (short) (label[plane][voxel]);
                    }
                }
                return( sLabel );
            } else {
                // Larger label counts stay int; imageOutput shows int planes through a
                // ColorProcessor.
                int[][] iLabel = new int[label.length][label[0].length];
                for (int plane=0; plane<label.length; plane++) {
                    for (int voxel=0; voxel<label[plane].length; voxel++) {
                        iLabel[plane][voxel] = label[plane][voxel];
                    }
                }
                return( iLabel );
            }
        }
    }

    /**
     * image import
     * @param ip - image processor containing an imported slice to be processed
     * @return Object-field: element 0 ... integer input image mask
     *                       element 1 ... float input image mask
     *                       element 2 ... integer field: width, height, size, stack size, input image type, input image bitdepth
     *                       element 3 ... Float: background value
     **/
    public Object[] imageInput(ImageProcessor ip) {
        int length=0, size=0, nchan=1; // nchan=1 means no RGB image
        float backgroundValue  = Float.NaN;

        // read image/stack
        // The image is the one setup was given; its stack is fetched once, on the first call, and
        // reused for every later slice.
        if (ima == null) {
            ima = WindowManager.getCurrentImage();
        }
        if (processStack && stack==null) stack = ima.getStack();
        // stackID counts the run calls, starting at 1 for the first slice. It selects the source
        // slice, the plane of the 3D mask and the position of the output slice.
        stackID++;
        ImageProcessor ipo;
        if (processStack) ipo = stack.getProcessor(stackID);
        else              ipo = this.ima.getProcessor();
        ImageProcessor product = ipo.crop();
        int width  = product.getWidth();
        int height = product.getHeight();
        length     = width*height;
        int type   = ima.getType();
        int stksiz = ima.getStackSize();
        size = stksiz;
        if (!processStack) size = 1;
        nchan = ima.getProcessor().getNChannels();
        // mxyz holds the width, height and depth seen on the first call. A later call with
        // different sizes is rejected rather than filling mask planes of the wrong length.
        if (mxyz == null) {
            mxyz = new int[3];
        }
        if (mxyz[0] == 0) mxyz[0] = width;
        if (mxyz[1] == 0) mxyz[1] = height;
        if (mxyz[2] == 0) mxyz[2] = size;

        if (mxyz[0] != width || mxyz[1] != height || mxyz[2] != size) {
            IJ.error("Error", "Image size "+width+" x "+
                height+" x "+size+" does not agree with "+
                mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
            return (null);
        }
        int zpos=0;
        if (modeIndex > 0 && size > 1) {
            // In volumetric mode the full mask is allocated only on the first slice. Later calls
            // fill plane stackID-1, e.g. the third call writes plane 2.
            if (stackID == 1) {
                if (type == ImagePlus.GRAY32) {
                    fmsk = new float[size][length];
                } else {
                    imsk = new int[size][length];
                }
            }
            zpos = stackID -1;
        } else {
            // In slice-wise mode every call gets a fresh one-plane mask, so nothing from an
            // earlier slice is kept.
            if (type == ImagePlus.GRAY32) {
                fmsk = new float[1][length];
            } else {
                imsk = new int[1][length];
            }
        }
        byte[] by;
        short[] sh;
        int[] iReg;
        float[] fReg;
        int value;
        int thresMode = 0;
        // thresMode 1 means a background value is given, and it overrides the thresholds.
        // thresMode 2 needs both thresholds; the background becomes lthres-1, e.g. lthres 0 gives
        // -1, just below the range. thresMode 0 passes raw values with a NaN background.
        backgroundValue = backgr;
        if      (!Float.isNaN(backgr)) thresMode = 1;
        else if (!Float.isNaN(lthres) && !Float.isNaN(hthres)) {
            thresMode = 2;
            backgroundValue = lthres - 1.0f;
        } else  backgroundValue = Float.NaN;
        int bitdepth = 0;
        switch (type) {
        case ImagePlus.COLOR_256:
        case ImagePlus.GRAY8:
            bitdepth = 8;
            by = (byte[]) product.getPixelsCopy();
            if (thresMode == 1) {
                if (doDiscrimAll) {
                    for (int maski=0; maski<length; maski++) {
                        // Java bytes are signed; adding 256 restores the unsigned gray value, e.g.
                        // byte -1 becomes 255.
                        if (by[maski] >= 0) { value = (int) by[maski]; } 
                        else                { value = 256+by[maski]; }
                        imsk[zpos][maski] = (value != backgroundValue) ? value : (int) backgroundValue;
                    }
                } else {
                    for (int maski=0; maski<length; maski++) {
                        if (by[maski] >= 0) { value = (int) by[maski]; } 
                        else                { value = 256+by[maski]; }
                        // Without discrimination every foreground pixel gets the single value
                        // background+1, so regions are told apart only where background separates
                        // them. In the discrimination branches the pixel value is kept, so
                        // touching regions of different values get separate labels.
                        imsk[zpos][maski] = (value != backgroundValue) ? (int) backgroundValue+1 : (int) backgroundValue;
                    }
                }
            } else 
            if (thresMode == 2) {
                if (doDiscrimAll) {
                    for (int maski=0; maski<length; maski++) {
                        if (by[maski] >= 0) { value = (int) by[maski]; } 
                        else                { value = 256+by[maski]; }
                        imsk[zpos][maski] = (lthres <= value && value <= hthres) ? value : (int) backgroundValue;
                    }
                } else {
                    for (int maski=0; maski<length; maski++) {
                        if (by[maski] >= 0) { value = (int) by[maski]; } 
                        else                { value = 256+by[maski]; }
                        imsk[zpos][maski] = (lthres <= value && value <= hthres) ? (int) backgroundValue+1 : (int) backgroundValue;
                    }
                }
            } else {
                for (int maski=0; maski<length; maski++) {
                    if (by[maski] >= 0) { value = (int) by[maski]; } 
                    else                { value = 256+by[maski]; }
                    imsk[zpos][maski] = value;
                }
            }
            break;
        case ImagePlus.GRAY16:
            bitdepth = 16;
            sh = (short[]) product.getPixelsCopy();
            if (thresMode == 1) {
                if (doDiscrimAll) {
                    for (int maski=0; maski<length; maski++) {
                        // The same unsigned conversion for 16 bits, e.g. short -1 becomes 65535.
                        if (sh[maski] >= 0) { value = (int) sh[maski]; } 
                        else                { value = 65536+sh[maski]; }
                        imsk[zpos][maski] = (value != backgroundValue) ? value : (int) backgroundValue;
                    }
                } else {
                    for (int maski=0; maski<length; maski++) {
                        if (sh[maski] >= 0) { value = (int) sh[maski]; } 
                        else                { value = 65536+sh[maski]; }
                        imsk[zpos][maski] = (value != backgroundValue) ? (int) backgroundValue+1 : (int) backgroundValue;
                    }
                }
            } else 
            if (thresMode == 2) {
                if (doDiscrimAll) {
                    for (int maski=0; maski<length; maski++) {
                        if (sh[maski] >= 0) { value = (int) sh[maski]; } 
                        else                { value = 65536+sh[maski]; }
                        imsk[zpos][maski] = (lthres <= value && value <= hthres) ? value : (int) backgroundValue;
                    }
                } else {
                    for (int maski=0; maski<length; maski++) {
                        if (sh[maski] >= 0) { value = (int) sh[maski]; } 
                        else                { value = 65536+sh[maski]; }
                        imsk[zpos][maski] = (lthres <= value && value <= hthres) ? (int) backgroundValue+1 : (int) backgroundValue;
                    }
                }
            } else {
                for (int maski=0; maski<length; maski++) {
                    if (sh[maski] >= 0) { value = (int) sh[maski]; } 
                    else                { value = 65536+sh[maski]; }
                    imsk[zpos][maski] = value;
                }
            }
            break;
        case ImagePlus.GRAY32:
            bitdepth = 32;
            fReg = (float[]) product.getPixelsCopy();
            if (thresMode == 1) {
                if (doDiscrimAll) {
                    for (int maski=0; maski<length; maski++) {
                        fmsk[zpos][maski] = (fReg[maski] != backgroundValue) ? fReg[maski] : backgroundValue;
                    }
                } else {
                    for (int maski=0; maski<length; maski++) {
                        fmsk[zpos][maski] = (fReg[maski] != backgroundValue) ? backgroundValue+1 : backgroundValue;
                    }
                }
            } else 
            if (thresMode == 2) {
                if (doDiscrimAll) {
                    for (int maski=0; maski<length; maski++) {
                        fmsk[zpos][maski] = (lthres <= fReg[maski] && fReg[maski] <= hthres) ? fReg[maski] : backgroundValue;
                    }
                } else {
                    for (int maski=0; maski<length; maski++) {
                        fmsk[zpos][maski] = (lthres <= fReg[maski] && fReg[maski] <= hthres) ? backgroundValue+1 : backgroundValue;
                    }
                }
            } else {
                for (int maski=0; maski<length; maski++) {
                    fmsk[zpos][maski] = fReg[maski];
                }
            }
            break;
        case ImagePlus.COLOR_RGB:
            bitdepth = 8;
            iReg = (int[]) product.getPixelsCopy();
            Color color;
            if (thresMode == 1) {
                // A negative background is compared with the raw packed RGB int. A non-negative
                // one is compared with the mean of red, green and blue, e.g. (255+0+0)/3 = 85 with
                // integer division.
                if (backgroundValue < 0) {
                    if (doDiscrimAll) {
                        for (int maski=0; maski<length; maski++) {
                            imsk[zpos][maski] = (iReg[maski] != backgroundValue) ? iReg[maski] : (int) backgroundValue;
                        }
                    } else {
                        for (int maski=0; maski<length; maski++) {
                            imsk[zpos][maski] = (iReg[maski] != backgroundValue) ? (int) backgroundValue+1 : (int) backgroundValue;
                        }
                    }
                } else {
                    if (doDiscrimAll) {
                        for (int maski=0; maski<length; maski++) {
                            color = new Color(iReg[maski]);
                            value = (color.getRed()+color.getGreen()+color.getBlue())/3;
                            // In discrimination mode the packed RGB value, not the channel mean,
                            // is kept as the region value. Two colors with equal mean therefore
                            // still stay apart.
                            imsk[zpos][maski] = (value != backgroundValue) ? iReg[maski] : (int) backgroundValue;
                        }
                    } else {
                        for (int maski=0; maski<length; maski++) {
                            color = new Color(iReg[maski]);
                            value = (color.getRed()+color.getGreen()+color.getBlue())/3;
                            imsk[zpos][maski] = (value != backgroundValue) ? (int) backgroundValue+1 : (int) backgroundValue;
                        }
                    }
                }
            } else 
            if (thresMode == 2) {
                // The same rule applies to the range: a negative lower threshold compares packed
                // RGB ints, otherwise the channel mean is used.
                if (lthres < 0) {
                    if (doDiscrimAll) {
                        for (int maski=0; maski<length; maski++) {
                            imsk[zpos][maski] = (lthres <= iReg[maski] && iReg[maski] <= hthres) ? iReg[maski] : (int) backgroundValue;
                        }
                    } else {
                        for (int maski=0; maski<length; maski++) {
                            imsk[zpos][maski] = (lthres <= iReg[maski] && iReg[maski] <= hthres) ? (int) backgroundValue+1 : (int) backgroundValue;
                        }
                    }
                } else {
                    if (doDiscrimAll) {
                        for (int maski=0; maski<length; maski++) {
                            color = new Color(iReg[maski]);
                            value = (color.getRed()+color.getGreen()+color.getBlue())/3;
                            imsk[zpos][maski] = (lthres <= value && value <= hthres) ? iReg[maski] : (int) backgroundValue;
                        }
                    } else {
                        for (int maski=0; maski<length; maski++) {
                            color = new Color(iReg[maski]);
                            value = (color.getRed()+color.getGreen()+color.getBlue())/3;
                            imsk[zpos][maski] = (lthres <= value && value <= hthres) ? (int) backgroundValue+1 : (int) backgroundValue;
                        }
                    }
                }
            } else {
                for (int maski=0; maski<length; maski++) {
                    imsk[zpos][maski] = iReg[maski];
                }
            }
            break;
        }
        // imsk and fmsk are the instance fields. In volumetric mode they are the same arrays on
        // every call, and only one of them is allocated: fmsk for 32-bit images, imsk otherwise.
        return( new Object[] { imsk, fmsk, new int[] {width,height,size,stksiz,type,bitdepth}, new Float(backgroundValue) } );
    }

    /**
     * image output
     * @param width - image width
     * @param height - image height
     * @param size - image stack size
     * @param stksiz - stack size
     * @param labeled - Object field containing the labeled image
     **/
    public void imageOutput(int width, int height, int size, int stksiz, Object labeled) {
        int zpos=0;
        for (int i=1; i<=size; i++) {
            // A 2D result is a single plane that belongs to slice stackID. A 3D result holds all
            // planes, and i numbers them.
            int dstid = stackID;
            if (size > 1) {
                dstid = i;
            }
            int length = width*height;
            ImageProcessor ipr=null;
            if (labeled instanceof byte[][]) {
                double dval;
                byte[] byt = new byte[length];
                for (int maski=0; maski<length; maski++) {
                    dval = Math.round(((byte[][]) labeled)[zpos][maski]);
                    byt[maski] = (byte) ((dval >= 128) ? dval-256 : dval);
                } 
                ColorModel cm = makeDefaultColorModel();
                ipr = new ByteProcessor(width,height,byt,cm);
                ipr.setPixels(byt);
            } else 
            if (labeled instanceof short[][]) {
                double dval;
                short[] shrt = new short[length];
                for (int maski=0; maski<length; maski++) {
                    dval = Math.round(((short[][]) labeled)[zpos][maski]);
                    shrt[maski] = (short) ((dval >= 32768) ? dval-65536 : dval);
                } 
                ColorModel cm = makeDefaultColorModel();
                ipr = new ShortProcessor(width,height,shrt,cm);
                ipr.setPixels(shrt);
            } else 
            if (labeled instanceof float[][]) {
                float[] flt = new float[length];
                for (int maski=0; maski<length; maski++) {
                    flt[maski] = ((float[][]) labeled)[zpos][maski];
                } 
                ColorModel cm = makeDefaultColorModel();
                ipr = new FloatProcessor(width,height,flt,cm);
                ipr.setPixels(flt);
            } else 
            if (labeled instanceof int[][]) {
                int[] integ = new int[length];
                System.arraycopy(((int[][]) labeled)[zpos], 0, integ, 0, length);
                // Int planes are handed over as packed RGB pixels.
                ipr = new ColorProcessor(width,height,integ);
                ipr.setPixels(integ);
            }
            zpos++;
            // Picks a name not yet used by an open window, e.g. "labeled 1" when "labeled" is
            // open.
            String wHelp = checkForImageName("Labeled");
            if (processStack) {
                // The output stack is started at slice 1 and shown once slice stksiz is added, so
                // the slices must arrive in order 1 to stksiz.
                if (dstid == 1) nstack = new ImageStack(width,height,ipr.getColorModel());
                nstack.addSlice(stack.getSliceLabel(dstid), ipr);
                if (dstid == stksiz) {
                    ImagePlus nima = ima.createImagePlus();
                    nima.setStack(wHelp, nstack);
                    int[] dim = ima.getDimensions();
                    // The new image takes the channel, slice and frame counts of the source, so a
                    // hyperstack keeps its layout.
                    nima.setDimensions(dim[2], dim[3], dim[4]);
                    if (ima.isHyperStack()) 
                        nima.setOpenAsHyperStack(true);
                    // A composite source is wrapped as a composite again with the same display
                    // mode.
                    if (ima.isComposite())
                        nima = new CompositeImage(nima, ((CompositeImage)ima).getMode());
                    nima.show();
                }
            } else {
                // Without stack processing each labeled plane opens in a window of its own.
                ImagePlus nima = new ImagePlus(wHelp ,ipr);
                nima.show();
            }
        }
    }

    /**
     * show dialog
     **/
    private boolean showDialog() {
        // Recording and macros get the standard blocking dialog; interactive use gets the
        // non-blocking variant.
        if (Recorder.record || IJ.macroRunning())
                gd = new GenericDialog("Labeling of "+imageTitle);
        else    gd = new xNonBlockingGenericDialog("Labeling of "+imageTitle);
        // Thresholds are string fields so that "NaN" can be entered. Whole numbers show without
        // decimals, e.g. 128.0 as "128"; NaN fails the round test and prints as "NaN".
        if (Math.round(lthres) == lthres) gd.addStringField("Lower global threshold", ""+((int) lthres), 12);
        else                              gd.addStringField("Lower global threshold", ""+lthres, 12);
        if (Math.round(hthres) == hthres) gd.addStringField("Upper global threshold", ""+((int) hthres), 12);
        else                              gd.addStringField("Upper global threshold", ""+hthres, 12);
        if (Math.round(backgr) == backgr) gd.addStringField("Background value only", ""+((int) backgr), 12);
        else                              gd.addStringField("Background value only", ""+backgr, 12);
        gd.addCheckbox("Color instead of gray value labels?", doColor);
        gd.addCheckbox("Discriminate all image values?", doDiscrimAll);
        gd.addCheckbox("Separate disconnected labels?", sepLabels);
        gd.addCheckbox("Remove all objects touching the boundaries?", remTouchBound);
        // These two items exist only for stacks. dialogItemChanged reads them under the same
        // condition, and the read order must match the add order.
        if (stackSize > 1) {
            gd.addCheckbox("Entire stack processing?", processStack);
            gd.addChoice("Labeling mode", mode, mode[modeIndex]);
        }
        this.hlp = new xImageJhelp(gd, hlpText);
        this.hlp.createHelpButton();
        gd.addDialogListener(this);
        gd.showDialog();
        if (gd.wasCanceled()) return false;
        if (gd.invalidNumber()) {
                IJ.error("Error", "Invalid input number");
                return false;
        }
        // Registering the class keeps it from being garbage collected, so the static dialog values
        // carry over to the next run.
        IJ.register(this.getClass());
        return true;
    }

    /**
     * Handles changes of dialog input. 
     * @param gd - dialog, the flags given by the used-defined selectives have to be read from
     * @param e - event triggering this dialog item change 
     * @return always true
     **/
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
        // Fields are read back in the order they were added. A value that fails to parse leaves
        // the previous value in place.
        String inval = gd.getNextString();
        try { 
            lthres = (new Float(inval)).floatValue();
        } catch (Exception ex) {
            // don't change value
        }
        inval = gd.getNextString();
        try { 
            hthres = (new Float(inval)).floatValue();
        } catch (Exception ex) {
            // don't change value
        }
        inval = gd.getNextString();
        try { 
            backgr = (new Float(inval)).floatValue();
        } catch (Exception ex) {
            // don't change value
        }
        doColor = gd.getNextBoolean();
        doDiscrimAll = gd.getNextBoolean();
        sepLabels = gd.getNextBoolean();
        remTouchBound = gd.getNextBoolean();
        if (stackSize > 1) {
            processStack = gd.getNextBoolean();
            modeIndex = gd.getNextChoiceIndex();   
        }
        // Enabling and disabling of fields runs on a separate thread, working on copies of the
        // current values.
        new EnableDisableThread(this, lthres, hthres, backgr, stackSize, processStack, this.gd).start();
        return true;
    }
    
    /**
     * sets grey scale color model
     * @return color model
     **/
    private static ColorModel makeDefaultColorModel() {
        byte[] r = new byte[256];
        byte[] g = new byte[256];
        byte[] b = new byte[256];
        for (int p=0; p<256; p++) {
            r[p] = (byte) p;
            g[p] = (byte) p;
            b[p] = (byte) p;
        }
        // A gray ramp of 256 entries with 8 bits each: index p maps to (p, p, p).
        return( new IndexColorModel(8, 256, r, g, b) );
    }
    
    /**
     * in case of already existing image names, extends the image name by an increment number.
     * @param wHelp - image name as defined by hand
     * @return image name extended by an increment number if there is already an image present with the same name
     **/
    private static String checkForImageName(String wHelp) {
        // The comparison ignores case, and the returned name is always lower case.
        wHelp = wHelp.toLowerCase();
        int[] wList = WindowManager.getIDList();
        int indx = 0;
        for (int w=0; w<wList.length; w++) {
            String title = WindowManager.getImage(wList[w]).getTitle().toLowerCase();
            // Every title that starts with the name counts as a conflict. A numeric suffix raises
            // the counter to that number before the increment, e.g. "labeled3" alone gives 4.
            if (title.indexOf(wHelp) == 0) {
                // found possible conflict
                String opt = title.substring(wHelp.length());
                if (opt.length() > 0) {
                    // extended image name
                    try {
                        int optInt = new Integer(opt);
                        indx = (optInt > indx)?optInt:indx;
                    } catch (Exception e) {
                        // suffix is not a number
                    }
                }
                indx++;
            }
        } 
        // Without any conflict the plain name is kept.
        if (indx <= 0) return(wHelp);
        else           return(wHelp+" "+indx);
    }
    
    /**
     * private class for fast dialog field switching
     **/
    private static class EnableDisableThread extends Thread {

        private double lthres=0.0, hthres=128.0, backgr=Double.NaN;
        private int stackSize=0;
        private boolean processStack = false;
        private GenericDialog gd;
        private final xLabeling_2D_3D owner;
        
        public EnableDisableThread(xLabeling_2D_3D owner, double lthres, double hthres, double backgr, int stackSize, boolean processStack, GenericDialog gd) {
            this.owner     = owner;
            this.lthres=lthres; this.hthres=hthres; this.backgr=backgr;
            this.stackSize = stackSize;
            this.processStack = processStack;
            this.gd = gd;
        }
        
        public void run() {
            Vector choice = gd.getChoices();
            if (stackSize > 1) {
                // The labeling mode choice is active only with stack processing. When that is off,
                // the choice is reset to "Slice-wise" (index 0), except under a macro, and
                // disabled.
                if (processStack) (((Choice) choice.elementAt(0))).setEnabled(true);
                else {
                    if (!IJ.macroRunning()) (((Choice) choice.elementAt(0))).select(0); 
                    (((Choice) choice.elementAt(0))).setEnabled(false);
                }
            }
            Vector strings = gd.getStringFields();
            
            // normalize any case variant of "nan" in the number fields to "NaN"
            for (int j=0; j<=2; j++) {
                // Any spelling that starts with "nan" is rewritten to "NaN", because Float parsing
                // in dialogItemChanged accepts only that spelling.
                String dhelp = ((TextField) strings.elementAt(j)).getText();
                if (!dhelp.equals("NaN") && dhelp.toLowerCase().startsWith("nan")) 
                     ((TextField) strings.elementAt(j)).setText("NaN");
            }
            
            // A background value overrides the thresholds, so their fields stay disabled until the
            // background is NaN again.
            if (Double.isNaN(this.backgr)) {
                ((TextField) strings.elementAt(0)).setEnabled(true);
                ((TextField) strings.elementAt(1)).setEnabled(true);
            } else {
                ((TextField) strings.elementAt(0)).setEnabled(false);
                ((TextField) strings.elementAt(1)).setEnabled(false);
            }
        }
    }
}
