/*
 * Evaluates a labeled phase image in ImageJ: per phase it reports the share of pixels, the scaled
 * area or volume and the mean of any attached gray-value images, and it can optionally do a
 * "peeling" evaluation over distance shells around a chosen phase. setup turns the current slice
 * into RGB pixels, reads the phase table from the image's "Info" property and shows the dialog,
 * whose listener copies each input into static fields. ImageJ then calls run once per slice, or
 * once for a single image. Each run call goes through imageInput (pixels, data images, mask),
 * evalPhaseImage (counts and shells), writeToText and plotData. Instance fields such as stackID,
 * idata, fdatas, maskEva, totPhasStr and infoStr carry state from one run call to the next.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.text.TextPanel;
import ij.text.TextWindow;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Timer;

import xjava.display.xPlot;
import xjava.file.xFile;
import xjava.morph.xEucDistTransDxyzF32;
import xjava.morph.xnEucDistTransDxyzF32;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;
import xjava.utilities.xUnique;

/**
 * ImageJ calls setup once and then run for each slice it is asked to process. As a DialogListener
 * it receives live field changes, and as an ActionListener it receives the status timer's ticks.
 */
public class xPhase_Image_Evaluation implements PlugInFilter, DialogListener, ActionListener {
	/**
	 * Pixel or voxel size in x, y and z. Counts are multiplied by the product of all three to give
	 * areas and volumes. The field is static, so the last entered size is offered again the next
	 * time the plugin runs.
	 */
	private static double []dxyz = new double []{1, 1, 1};
	
	/**
	 * Dialog message label of the image being evaluated, in the same "index label" form as the
	 * entries of imagesList.
	 */
	private static String imageMain;
	/**
	 * Choice entries "windowIndex label" for the open images, with an empty first entry that means
	 * no selection.
	 */
	private static String []imagesList = new String [] {""};
	private static int imagesListIndex = 0;
	/**
	 * Newline-separated list of chosen data images. Each line must equal an entry built as "index
	 * label", because imageInput matches the trimmed lines against labels it rebuilds from the
	 * current window list.
	 */
	private static String dataImagesAdd = "";
	/**
	 * When set, the peeling mean values leave out black pixels (-16777216) of the phase image,
	 * while the shell counts still include them.
	 */
	private static boolean doEvalSpec = false;
	/**
	 * When set on a 32BitPlanes image, overlapping phases are turned into one color per pixel
	 * before counting, so each pixel belongs to one phase only.
	 */
	private static boolean doDisOver = false; 
	
	/**
	 * Peeling settings: the start phase choice entries, the selected index, and the radii text in
	 * Matlab range notation.
	 */
	private static boolean doPeeling = false;  
	private static String[] peelingPhase = new String [] {""}; 
	private static int peelingPhaseIndex = 0;
	private static String peelingRads = "";    
	
	/**
	 * Free text naming the phases to plot. A phase is shown when its lowercase name occurs
	 * anywhere in this lowercase text.
	 */
	private static String welchePhasen = "";   
	
	/**
	 * Mask choice entries, built like imagesList; index 0 means that every pixel is evaluated.
	 */
	private static String []sourcesMask = new String [] {""};
	private static int sourcesMaskIndex = 0;
	
	private static boolean write2File = false;
	private static String ofilnamTxt = "";
	
	/**
	 * Set when ImageJ should pass every slice; together with evalTypeIndex it decides between
	 * per-slice and combined evaluation.
	 */
	private static boolean processStack = false;
	private static String []evalType = new String [] {
		"2D evaluation, each slice separately",
		"2D evaluation, all slices", 
		"3D evaluation"};
	/**
	 * 0 evaluates each slice on its own, 1 pools all slices but measures distances within each
	 * slice, 2 measures distances in 3D.
	 */
	private static int evalTypeIndex = 0;
	
	/**
	 * Bit number tested for the phase at each position: a pixel belongs to that phase when idata &
	 * 2^bit is non-zero. createPhaseMask indexes this table by phase index when it tests bits.
	 */
	public final static int []CHOICE_IND_TAB  = new int []{7, 15, 23, //Red, Green, Blue
		6,   14,   22,   //Cyan, Magenta, Yellow
		5,   13,   21,   //Orange, Pink
		
		4,     12,    20,
		3,     11,    19,
		2,     10,    18,
		1,     9,     17,
		0,     8,     16,
		
		24,    25, 
		26,    27,
		28,    29, 
		30,    31};
	/**
	 * Color painted by createPhaseMask for the phase of order j, and the color shown for plane
	 * phases in the dialog and plot lookups.
	 */
	public final static int[] COLORS = new int [] {
		Color.RED.getRGB(), Color.GREEN.getRGB(), Color.BLUE.getRGB(),     //Bit 7, 15,  23
		Color.CYAN.getRGB(), Color.MAGENTA.getRGB(), Color.YELLOW.getRGB(),  //Bit 6, 14,  22
		Color.ORANGE.getRGB(), Color.PINK.getRGB(),                               //Bit 5, 13
                        new Color(0,255,144).getRGB(), new Color(192,0,255).getRGB(), new Color(255,0,192).getRGB(),
                        new Color(192,255,0).getRGB(), new Color(0,192,255).getRGB(), new Color(192,255,192).getRGB(),
                        new Color(192,192,255).getRGB(), new Color(144,0,0).getRGB(), new Color(0,144,0).getRGB(),
                        new Color(64,64,128).getRGB(), new Color(128,128,0).getRGB(), new Color(0,112,112).getRGB(),
                        new Color(128,0,128).getRGB(), new Color(128,64,64).getRGB(), new Color(192,128,0).getRGB(),
                        new Color(0,192,128).getRGB(), new Color(128,0,192).getRGB(), new Color(192,0,128).getRGB(),
                        new Color(128,192,0).getRGB(), new Color(0,128,192).getRGB(), new Color(128,192,128).getRGB(),
                        new Color(128,128,192).getRGB(), new Color(128,64,255).getRGB(), new Color(255,128,64).getRGB(),
                        new Color(128,255,128).getRGB()};
	
	/**
	 * Report text accumulated over all run calls and shown or written once the last slice is done.
	 */
	private String infoStr = "";   
	/**
	 * Pixels per slice (width × height of the cropped image); it is a plain count, not scaled by
	 * voxel size.
	 */
	public int totvol;
	/**
	 * Index in the parsed radii of the first radius inside the measurable distance range, or -1
	 * when none is.
	 */
	public int indMinRad;
	/**
	 * Number of radii kept after the range filter; it sets the row count of the peeling table.
	 */
	public int anzRads;
	
	private GenericDialog gd;
	/**
	 * Stack size of the input image; the stack checkbox and evaluation type choice are only added
	 * when it exceeds 1.
	 */
	private int stackSize = 1;
	/**
	 * 1-based number of the slice being processed. It is incremented on each imageInput call, so
	 * the slices must arrive in order.
	 */
	private int stackID = 0;
	/**
	 * One accumulated text row per phase, extended on each writeToText call so that a phase's
	 * values across slices end up on one line.
	 */
	private String []totPhasStr = null;
	
	private ImagePlus ima = null;
	private ImageStack stack = null;
	private int []mxyz = null;
	private int mzz; //slices evaluated at once: all slices for stack evaluation, else 1
	private int typus = 0;
	/**
	 * Phase pixels as int, indexed [slice][pixel]. In combined mode one row is kept per slice,
	 * otherwise a single row.
	 */
	private int [][]idata = null;
	/**
	 * Data image values indexed [source][slice][pixel], in the order of the matched dataImagesAdd
	 * lines.
	 */
	private float [][][]fdatas = null;
	/**
	 * Pixels included in the evaluation, indexed [slice][pixel]. It is built from the mask image
	 * or filled with true.
	 */
	private boolean [][]maskEva;
	
	/**
	 * Phase names, order numbers and identifiers parsed from the Info text. evalPhaseImage
	 * replaces them with the result of imaGetPhaseInfo and appends "Unspecified" to phase.
	 */
	private String []phase = null;
	private String phaseInfo = null;
	private String []vsourcesAll = null;
	private int []order = null;
	private int []phID = null;
	
	/**
	 * Macro call text rebuilt on every dialog change and printed in the report header.
	 */
	private String macroStr = null;
	/**
	 * Swing timer that calls actionPerformed every two seconds while run is working.
	 */
	private Timer monitor;
	
	private String imageTitle = null;
	private String currSlicePhase = null;
	private String []currSliceData = null;
	
	private xIJprintln ijps = null;
	public static PrintStream ps = System.out;

	private xImageJhelp hlp;
	/**
	 * Help text shown by the dialog's help button.
	 */
	private String hlpText = "This program evaluates phase images.  Phase images are images \n"
		+ "containing labeled phases.  If they have been created with the ImageJ \n"
		+ "program \"Segment Phases\", the program supports the naming of the \n"
		+ "phases that have been attached to them.\n\n"
		
		+ "The evaluation produces a list of all phases, including the percentual \n"
		+ "phase content, the phase area, and the mean image value of the phase, \n"
		+ "if a gray value image associated to the currently evaluated segmented \n"
		+ "phase image is provided (see option 4).\n\n"
		
		+ "Additionally, a peeling evaluation can be performed (see options 5-7).  \n"
		+ "Peeling proceeds from a phase that is selected by option 6 and requires \n"
		+ "a set of peeling radii, defining toroidal regions around the starting \n"
		+ "phase at equidistant distances.  The set of peeling radii is given in \n"
		+ "Matlab format (see option 7).  The peeling evaluation yields data sets at \n"
		+ "each peeling radius, including peeling distance, number of pixels, mean \n"
		+ "value (if an associated data image is provided in option 4), and the \n"
		+ "percentual phase contents for each phase.\n\n"
		
		+ "The resulting lists are written to text fields.  If required, the lists \n"
		+ "may also be written to a text file (see options 8-9).\n\n"
		
    	+ "For image stacks, a true 3D evaluation can be performed if option 11 is \n"
    	+ "selected accordingly.\n\n"
    	
		+ "The following arguments are available:\n"
		+ " 1 - Xsize: pixel / voxel size in x\n"
		+ " 2 - Ysize: pixel / voxel size in y\n"
		+ " 3 - Zsize: pixel / voxel size in z\n"
		+ " 4 - Data image choice for phase evaluation: choice for gray value \n"
		+ "     images that can be associated to the evaluated phase image.\n"
		+ " 5 - Text area containing a numbered list of all gray value images \n"
		+ "     that are chosen to be associated to the phase image.  This list can \n"
		+ "     also be manually edited.  However, the syntax must exactly match \n"
		+ "     with the entries in the list containing the additional sources.\n"
		+ " 6 - Evaluate data image only within specified regions? if gray value \n"
		+ "     images are provided and for peeling, the data is usually averaged \n"
		+ "     within the entire shell.  If this check box is checked, the data \n"
		+ "     is only averaged within specified regions, i.e. within regions of \n"
		+ "     a color value not equal to black (-16777216).\n"
		+ " 7 - Disable overlap for phase images enabling overlap? if the input \n"
		+ "     phase image is in overlap mode, overlapping regions can be disabled \n"
		+ "     by setting this flag.  In that case, the priority of the phases is \n"
		+ "     according to the order provided in the phase image.\n"
		+ " 8 - Peeling evaluation? Perform an evaluation with peeling.  Peeling \n"
		+ "     proceeds from a phase that is selected by option 6 and requires a \n"
		+ "     set of peeling radii, defining toroidal regions around the starting \n"
		+ "     phase at equidistant distances.  The set of peeling radii is given \n"
		+ "     in Matlab format (see option 7).  The peeling evaluation yields \n"
		+ "     data sets at each peeling radius, including peeling distance, \n"
		+ "     number of pixels, mean value (if an associated data image is \n"
		+ "     provided in option 4), and the percentual phase contents for each \n"
		+ "     phase.\n"
		+ " 9 - Phase where peeling starts from: the phase from which peeling \n"		
		+ "     originates is selected here.\n"
		+ "10 - Radii for peeling (Matlab notation): a set of radii defining the \n"
		+ "     ring radii for the peeling (Matlab notation: e.g. \"1:3\" means \n"
		+ "     1,2,3 or \"2:0.5:3\" means 2.0,2.5,3.0).  If the set contains radii \n"
		+ "     that are too large, they are not being listed in the resulting \n"
		+ "     output. \n"
		+ "11 - Selection for plotted phases:  insert names of all phases that \n"
		+ "     should be plotted\n"
		+ "12 - Mask for phase evaluation: optionally, a mask can be provided \n"
		+ "     that defines the locations where phase evaluation is calculated.\n"
		+ "13 - Write phase information to output files?  the results might be \n"
		+ "     written to a .txt file in the folder specified in option 9, if this \n"
		+ "     check-box is being selected.  For default, the results are only \n"
		+ "     written to a text window.\n"
		+ "14 - Output txt file for results: path to the .txt file for writing the \n"
		+ "     results to.\n" 
		+ "15 - Entire stack processing (for stacks only)? evaluate not only the \n"
		+ "     current image in the stack, but all of them (for different \n"
		+ "     evaluation modes, see option 11).\n"
		+ "16 - Evaluation types (for stacks only): enables single image evaluation, \n"
		+ "     the collective sum of all slices, or true 3D evaluation.\n"
    	+ "     \n" 
    	+ "     References:\n"
    	+ " 1 - Brandt K., Falk T., Ostrow J., Varga M., \"Influence of \n"
    	+ "     compaction on the interfacial transition zone and the permeability \n"
    	+ "     of concrete\", Cement and Concrete Research 36, pp.1425-1433, \n"
    	+ "     2006\n"
    	+ " 2 - Brandt K., Kessler D., Falk T., \"Influence of cement type on ITZ \n"
    	+ "     porosity and chloride resistance on self-compacting concrete\", \n"
    	+ "     Cement & Concrete Composites 32, pp.116-120, 2010\n";	
	
	/**
	 * Returns DONE when there is no image, when the pixels cannot be read as int[], or when the
	 * dialog is cancelled. Otherwise it returns flags that let ImageJ call run on this image, and
	 * on every slice when stack processing is selected.
	 */
	public int setup(String arg, ImagePlus imp) {
		if (imp == null) {
			IJ.noImage();
			return DONE;
		}
		IJ.showStatus("Setup phase Image Evaluation, please wait...");
		IJ.showProgress(0, 10);
		
		// Converting to RGB makes getPixelsCopy return an int[]. The cast in the try block depends
		// on that, and the catch reports any other pixel type as an invalid phase image.
		ImageProcessor ip = imp.getProcessor();
		if (!(ip instanceof ColorProcessor))
			ip = ip.convertToRGB();
		
		try {
			idata = new int [1][];
			idata[0] = (int [])ip.getPixelsCopy();
		} catch (Exception e) {
			IJ.error("Error", "Invalid phase image, should be of type RGB");
			return DONE;
		}
		
		// A stack read from a folder has an empty file name but a directory. In that case the file
		// of the first slice is opened, so that its own "Info" property supplies the phase table.
		ImagePlus imp2 = imp;
		if ( imp.getOriginalFileInfo() != null &&  
			   imp.getOriginalFileInfo().fileName.length() == 0 && 
		         imp.getNSlices() > 1 &&  
		       imp.getOriginalFileInfo() != null &&  
		       imp.getOriginalFileInfo().directory != null)  
		{  
			String fna = null;  
			if ( imp.getOriginalFileInfo().fileName != null && imp.getOriginalFileInfo().fileName.length() > 0)  
			      fna = imp.getOriginalFileInfo().directory + imp.getOriginalFileInfo().fileName;  
			else fna = imp.getOriginalFileInfo().directory + imp.getStack().getSliceLabel(1);  
			// Slice labels can carry extra lines after the name; only the first line is used as a
			// file name.
			if (fna.indexOf('\n') >= 0) fna = fna.substring(0,fna.indexOf('\n'));  
			fna = fna.replace('\\', '/');  
			imp2 = new ImagePlus(fna);  
		}
		
		// The argument 4 equals ImagePlus.COLOR_RGB, so strGetPhaseInfo treats opaque black as
		// background when it collects unnamed color values.
		Object [] ret = strGetPhaseInfo((String)imp2.getProperty("Info"), idata, 4, null);
		phaseInfo = (String)ret[0]; //"Info" property
		phase = (String[])ret[1];   //name of phases
		order = (int [])ret[2];     //order of the phases 
		phID = (int [])ret[3];      //bit numbers or color values of the phases
			
		int w = imp.getWidth(), h = imp.getHeight(), dz= imp.getNSlices();
		// Unless stack processing was already selected in an earlier run, only one slice is
		// evaluated at a time here.
		dz = processStack ? dz : 1;
		mzz = dz;
		typus = imp.getType();

		if (imp != null) {
			imageTitle = imp.getTitle();
			ima = imp;
			
			if (ofilnamTxt == null) {
				FileInfo fi = imp.getOriginalFileInfo();
				if (fi != null && fi.directory != null)
					 ofilnamTxt = imp.getOriginalFileInfo().directory.replace('\\', '/');
				else ofilnamTxt = "";
			}
			stackSize = imp.getStackSize();
		}
		
		// Builds both choice lists from the open windows. The number before each label is the
		// position in the window ID list, which imageInput rebuilds the same way to find the image
		// again.
		int []wl = WindowManager.getIDList();
		imagesList = new String [wl.length+1];
		imagesList[0] = ""; int ic = 1;
		sourcesMask = new String [wl.length+1];
		sourcesMask[0] = ""; int ic2 = 1;
		for (int i=0; i<wl.length; i++) {
			ImagePlus imi = WindowManager.getImage(wl[i]);
			if (imi == null) continue;			
			// Remembers the entry of the image being evaluated, so the dialog can name it.
			if (imi == imp) imageMain = i + " " + getLabel(imi);
			imagesList[ic++] = i + " " + getLabel(imi);
			sourcesMask[ic2++] = i + " " + getLabel(imi);
		}
		if (imagesList.length == 0) imagesList = new String [] {""};
		if (sourcesMask.length == 0) sourcesMask = new String [] {""};
		IJ.showProgress(0, 20);
		
		if (!showDialog()) return DONE;
		
		// The plugin only reads pixels, so no undo copy is needed. DOES_STACKS makes ImageJ call
		// run once per slice, and that is why imageInput counts stackID.
		int flags = NO_CHANGES + NO_UNDO;
		return (processStack) ? flags + DOES_ALL + DOES_STACKS : flags + DOES_ALL;
	}
	
	/**
	 * Builds the label used both for display and for matching: the source directory plus the
	 * title, when the title is not already part of it. Without file info it uses the title
	 * followed by size, type, channel and frame counts.
	 */
	private static String getLabel(ImagePlus imp) {
		if (imp == null) return null;
		String label =	"";
		
		if (imp.getOriginalFileInfo() != null) {
			if (imp.getOriginalFileInfo() != null && imp.getOriginalFileInfo().directory != null)
			          label += imp.getOriginalFileInfo().directory.replace('\\', '/');
			if (label.indexOf(imp.getTitle()) < 0 || label.trim().length() == 0)
				label += imp.getTitle();
		} else if (imp.getImage() != null && imp.getFileInfo() != null) {
			if (imp.getOriginalFileInfo() != null && imp.getOriginalFileInfo().directory != null)
			         label += imp.getFileInfo().directory.replace('\\', '/');
			if (label.indexOf(imp.getTitle()) < 0 || label.trim().length() == 0)
				label += imp.getTitle();
		}
		else label += imp.getTitle() + " " + imp.getWidth() + " x " + imp.getHeight() + " x " +
		imp.getNSlices() + ", " + imp.getType() + ", " + imp.getNChannels() + ", " + imp.getNFrames();
		return label;
	}
	
	/**
	 * Each call handles one slice. In combined modes (evaluation type above 0 with a stack) it
	 * only collects data until stackID reaches the stack depth and then evaluates everything at
	 * once. In per-slice mode it evaluates and appends text on every call. The text window and
	 * file output happen only after the final call.
	 */
	public void run(ImageProcessor ip) {
		IJ.showStatus("Run phase evaluation...");
		IJ.showProgress(0, 10);

		Object []input = imageInput(ip);
		if (input == null) return;
		if (input[0] == null) return;
		
		// Unpacks the dimension array built at the end of imageInput: width, height, evaluated
		// depth, full stack size, image type and bit depth.
		int w 		= ((int[]) input[2])[0];
		int h		= ((int[]) input[2])[1];
		int dz		= ((int[]) input[2])[2];
		int dz2     = ((int[]) input[2])[3];
		int type 	= ((int[]) input[2])[4];
		int bitdepth= ((int[]) input[2])[5];
		
		phaseInfo   = (String)  input[3];
		maskEva = (boolean [][])input[4];
		
		monitor = new Timer(2000, this);
		monitor.start();		
		
		Object []results;
		// dz is above 1 only when stack processing is on and a combined evaluation type is chosen;
		// that is the only case that defers evaluation.
		if (evalTypeIndex > 0 && dz > 1) {
			if (stackID == dz) {
				IJ.showProgress(50, 100);
				IJ.showStatus("Calculate phase volume evaluation...");
				IJ.showProgress(0, 20);
				results = evalPhaseImage(type, phaseInfo);
				double []areas     = (double [])   results[0];
				double [][]mvals   = (double [][]) results[1];
				double []percs     = (double [])   results[2];
				double []peelRad   = (double [])   results[3];
				double []peelVol   = (double [])   results[4];
				double [][]peelVals= (double [][]) results[5];
				double [][]peelPhas= (double [][]) results[6];
				String txt = writeToText(areas, mvals, percs, peelRad, peelVol, peelVals, peelPhas);
				
				infoStr+= txt;   
				plotData(areas, mvals, percs, peelRad, peelVol, peelVals, peelPhas);
			}
		} else {
			String txt = "";
			IJ.showStatus("Calculate phase image evaluation...");
			IJ.showProgress(0, 20);
			results = evalPhaseImage(type, phaseInfo);
			double []areas     = (double [])   results[0];
			double [][]mvals   = (double [][]) results[1];
			double []percs     = (double [])   results[2];
			double []peelRad   = (double [])   results[3];
			double []peelVol   = (double [])   results[4];
			double [][]peelVals= (double [][]) results[5];
			double [][]peelPhas= (double [][]) results[6];
			txt = writeToText(areas, mvals, percs, peelRad, peelVol, peelVals, peelPhas);
			
			// After the last slice of a per-slice stack run, appends the per-phase rows from
			// totPhasStr, so each phase's numbers for all slices appear on one line.
			if (ima.getStackSize() > 1 && stackID == ima.getStackSize()) {
				txt += "\n\nArea numbers in a list:\n"
					+ "--------------------------------\n";
				for (int i=0; i<totPhasStr.length; i++)
					txt += totPhasStr[i] + "\n";
			}			
			
			infoStr+= txt;        
			plotData(areas, mvals, percs, peelRad, peelVol, peelVals, peelPhas);
		}
		
		// Output happens once: right away for a single image, or on the call whose stackID equals
		// the stack depth.
		if (!processStack || stackID == mxyz[2]) {
			if (write2File && ofilnamTxt != null && ofilnamTxt.length() > 0)
				write2Textfile(infoStr, ofilnamTxt);
			
			String titl 	= "Phase image evaluation";
			if (ima != null) titl += " of " + ima.getTitle();
			TextWindow txtw = new TextWindow(titl, "", 800, 800);
			TextPanel txtp 	= txtw.getTextPanel();			
			// A monospaced font keeps the padded report columns aligned.
			txtp.setFont(new Font("Monospaced", Font.PLAIN, 12));
			txtp.append(infoStr);
			
			txtw.setVisible(true);
		}
		
		monitor.stop();
		IJ.showProgress(100, 100);
	}
	
	/**
	 * Expands each tab to one 8-column stop beyond the usual one, counting columns from the last
	 * newline. Example: "ab\tc" becomes "ab" plus 14 spaces then "c".
	 */
	public static String tabs2spaces(String str) {
		int tabwid = 8;
		String set = "";
		for (int i=0; i<tabwid; i++) set += " ";
		
		while (str.indexOf('\t') >= 0) {
			String rem = str.substring(0, str.indexOf('\t')) + set;
			String pre = "";
			// Only the text after the last newline counts toward the column; the earlier lines are
			// split off into pre and kept as they are.
			if (rem.indexOf('\n') >=0) {
				pre = rem.substring(0, rem.lastIndexOf('\n') + 1);
				rem = rem.substring(rem.lastIndexOf('\n') + 1);
			}
			String pos = str.substring(str.indexOf('\t') + 1);
			
			// Rounds the padded length down to a multiple of 8. For "abcdefgh" plus 8 spaces, the
			// length is 16 and 16 characters are kept before the 8 more spaces.
			int nadd = tabwid * (rem.length()/tabwid);
			str = pre + rem.substring(0, nadd) + "        " + pos;
		}
		return str;
	}
	
	/**
	 * Loads the phase pixels of slice stackID (or of the current image), the matching slices of
	 * the selected data images and the mask. It returns {idata, fdatas, dimensions, Info text,
	 * maskEva}, or null when a data image's size differs from the phase image.
	 */
	public Object []imageInput(ImageProcessor ip) {
		if (ima == null) {
			ima = WindowManager.getCurrentImage();
		}
		if (processStack && stack == null)
			stack = ima.getStack();
		// Incremented before use, so the first call reads slice 1.
		stackID++;
		
		ip = (processStack) ? stack.getProcessor(stackID) : ima.getProcessor();
		// crop returns a new processor limited to the ROI bounds, so a selection restricts the
		// evaluation to its rectangle, and every data image is cropped by its own ROI too.
		ip = ip.crop();
		int idSlice = (processStack) ? stackID : ima.getCurrentSlice();
		// In stack mode the slice label follows stackID, otherwise the slice shown in the window.
		currSlicePhase = ima.getStack().getSliceLabel(idSlice);
		ImagePlus imp2 = ima;
		// For a stack read from a folder, the file of this slice is opened so its own "Info" phase
		// table is used.
		if ( ima.getOriginalFileInfo() != null &&
			 ima.getOriginalFileInfo().fileName.length() == 0 && 
		 	 ima.getNSlices() > 1 &&
		 	 ima.getOriginalFileInfo().directory != null)
		{
			String fna = ima.getOriginalFileInfo().directory + currSlicePhase;
			if (fna.indexOf('\n') >= 0) fna = fna.substring(0,fna.indexOf('\n'));
			imp2 = new ImagePlus(fna);
		}
		
		int w = ip.getWidth(), h = ip.getHeight(), wh = w*h, type = ima.getType();
		int dz2= ima.getStackSize();
		int dz = ima.getStackSize();
		if (mxyz == null) mxyz = new int [3];
		mxyz[0] = w; mxyz[1] = h; mxyz[2] = dz;
		// The evaluated depth is the full stack only in combined modes. Otherwise each slice is
		// stored at depth index 0 and evaluated on its own.
		dz = (processStack && evalTypeIndex > 0) ? dz : 1;
		mzz = dz;
		ima.getProcessor().getNChannels();
		int bitdepth = 0;
		
		String phInfo = (String)imp2.getProperty("Info");
		// Counts the open images whose label occurs in the data list, to size the first dimension
		// of fdatas.
		int [] wl = WindowManager.getIDList();
		int no = 0;
		for (int i=0; i<wl.length; i++) {
			ImagePlus imi = WindowManager.getImage(wl[i]);
			String label = i + " " + getLabel(imi);
			if (imi == null) continue;
			if (dataImagesAdd.indexOf(label) >= 0) no++;
		}
		
		int zpos = 0;
		// In combined mode the arrays are allocated on the first slice only and then filled at
		// zpos = stackID - 1. In per-slice mode they are allocated fresh on every call.
		if (evalTypeIndex > 0 && dz > 1) {
			if (stackID == 1) {
				idata  = new int [dz][wh];
				fdatas = new float [no][dz][wh];
				currSliceData = new String [imagesList.length];
			}
			zpos = stackID - 1;
		} else {
			idata  = new int [1][wh];
			fdatas = new float [no][1][wh];
			currSliceData = new String [imagesList.length];
			zpos = 0;
		}
			
		switch(type) {
		case ImagePlus.GRAY8:
		case ImagePlus.COLOR_256:
			bitdepth = 8;
			byte [] p1 = (byte []) ip.getPixelsCopy();
			// Java bytes are signed, so adding 256 restores 0 to 255; for example -1 becomes 255.
			for (int i=0; i<wh; i++) idata[zpos][i] = (p1[i] >= 0) ? (int)p1[i] : 256 + (int)p1[i];
			break;
		case ImagePlus.GRAY16:
			bitdepth = 16;
			short[] p2 = (short[]) ip.getPixelsCopy();
			// The same unsigned correction for 16-bit values: -1 becomes 65535.
			for (int i=0; i<wh; i++) idata[zpos][i] = (p2[i] >= 0) ? (int)p2[i] : 256 * 256 + (int)p2[i];
			break;
		case ImagePlus.GRAY32:
			bitdepth = 32;
			float[] p3 = (float[]) ip.getPixelsCopy();
			// Float values are truncated toward zero, so 2.7 becomes phase value 2.
			for (int i=0; i<wh; i++) idata[zpos][i] = (int)p3[i];
			break;
		case ImagePlus.COLOR_RGB:
			bitdepth = 8;
			int[] pc = (int[]) ip.getPixelsCopy();
			// RGB pixels keep their packed int including the alpha byte. Opaque black is therefore
			// -16777216, the value used as background below.
			for (int i=0; i<wh; i++) idata[zpos][i] = pc[i];
			break;
		}

		// Each line of the data list is looked up by rebuilding "index label" for each window
		// until one equals the trimmed line.
		vsourcesAll = dataImagesAdd.trim().split("\n");
		int ifdat = 0;
		for (int i=0; i<vsourcesAll.length; i++) {
			int ii = 0;
			ImagePlus imi = null;
			String label = "";
			while (imi == null && ii < wl.length) {
				imi = WindowManager.getImage(wl[ii]);
				label = ii++ + " " +  getLabel(imi);
				if (!vsourcesAll[i].trim().equals(label.trim())) imi = null;
			}
			if (imi == null || dataImagesAdd.indexOf(label) < 0) continue;
			// A data stack shorter than the phase stack supplies its last slice for the remaining
			// phase slices.
			int idDat = stackID; if (imi.getStackSize() < idDat) idDat = imi.getStackSize();
			int idSlic = (processStack) ? idDat : imi.getCurrentSlice();
			currSliceData[ifdat] = imi.getStack().getSliceLabel(idSlic);
			ImageProcessor ipi = (processStack) ? imi.getStack().getProcessor(idDat) : imi.getProcessor();
			ipi = ipi.crop();
			w = ipi.getWidth(); h = ipi.getHeight(); dz= imi.getStackSize();
			dz = (processStack && evalTypeIndex > 0) ? dz : 1;

			// Data images must match the cropped phase size and the evaluated depth. A mismatch
			// aborts this call with null, and run then returns without evaluating.
			if (w != mxyz[0] || h != mxyz[1] || dz != mzz) {
				IJ.error("Error", "Image size of data image " + w + " x " + h + " x " + dz +
						" does not agree with phase image size " + mxyz[0] + " x " + mxyz[1] + " x " + mzz);
				return null;
			}
			
			switch(imi.getType()) {
			case ImagePlus.GRAY8:
			case ImagePlus.COLOR_256:
				byte [] p1 = (byte[])ipi.getPixelsCopy();
				// ifdat only counts the sources that were found, so fdatas is filled in the order
				// of the matching lines.
				for (int j=0; j<wh; j++) fdatas[ifdat][zpos][j] = (p1[j] >= 0) ? (float)p1[j] : 256  + (float)p1[j];
				break;
			case ImagePlus.GRAY16:
				short [] p2 = (short [])ipi.getPixelsCopy();
				for (int j=0; j<wh; j++) fdatas[ifdat][zpos][j] = (p2[j] >= 0) ? (float)p2[j] : 256*256 + (float)p2[j];
				break;
			case ImagePlus.GRAY32:
				float [] p3 = (float[])ipi.getPixelsCopy();
				for (int j=0; j<wh; j++) fdatas[ifdat][zpos][j] = p3[j];
				break;
			case ImagePlus.COLOR_RGB:
				int [] pc = (int[])ipi.getPixelsCopy();
				for (int j=0; j<wh; j++) fdatas[ifdat][zpos][j] = pc[j];
				break;
			}
			ifdat++;			
		}
		
		// dz now equals the evaluated depth again, because the size check above forces data images
		// to agree with mzz.
		boolean doEntireStack = (processStack && dz > 1);
		// A mask is read on the first call. For a stack evaluated slice by slice it is read again
		// on every call, so the mask slice follows the phase slice.
		if (sourcesMaskIndex > 0 && (maskEva == null || mxyz[2] > 1 && !doEntireStack)) {
			boolean isMask = false;
			for (int i=0; !isMask && i < wl.length; i++) {
				ImagePlus imi = WindowManager.getImage(wl[i]);
				String label = i + " " +  getLabel(imi);
				if (imi == null) continue;
				if (sourcesMask[sourcesMaskIndex].indexOf(label) >= 0) {
					int iw = imi.getWidth(), ih = imi.getHeight(), idz = imi.getStackSize();
					// The mask must match the cropped width and height and the full stack size
					// dz2, otherwise a warning is shown and the search goes on.
					isMask = (iw == w && ih == h && idz == dz2) ? true : false;
					if (!isMask) IJ.showMessage("Phase evaluation warning", "Mask dimensions (" + iw + ", " + ih + ", " +
							idz + ") must be equivalent to the dimensions of the image data be processed (" + w + ", " + h + ", " + dz2 + ")");
				}
				
				if (isMask) {
					int idzz = (doEntireStack) ? mxyz[2] : 1;
					maskEva = (doEntireStack) ? new boolean [mxyz[2]][wh] : new boolean [1][wh];
					// Per-slice mode reads mask slice stackID; whole-stack mode reads all slices
					// starting from slice 1.
					int s0 = (doEntireStack) ? 0 : stackID-1;
					for (int k=0; k<idzz; k++) {
						ImageProcessor ipi;
						if (processStack) {
							int maskSlice = k+s0+1; 
							// A shorter mask stack reuses its last slice.
							if (maskSlice > imi.getStackSize()) maskSlice = imi.getStackSize();
							ipi = imi.getStack().getProcessor(maskSlice);
						} else ipi = imi.getProcessor();
						
						ipi = ipi.crop();
						switch(imi.getType()) {
						case ImagePlus.GRAY8:
						case ImagePlus.COLOR_256:
							byte [] p1 = (byte[])ipi.getPixelsCopy();
							for (int j=0; j<wh; j++) {
								float val = (p1[j] >= 0) ? (float)p1[j] : 256  + (float)p1[j];
								// Any non-zero mask value includes the pixel. For RGB only the
								// three color channels count, so alpha alone does not include a
								// pixel.
								if (val != 0) maskEva[k][j] = true;
							}
							break;
						case ImagePlus.GRAY16:
							short [] p2 = (short [])ipi.getPixelsCopy();
							for (int j=0; j<wh; j++) {
								float val = (p2[j] >= 0) ? (float)p2[j] : 256*256 + (float)p2[j];
								if (val != 0) maskEva[k][j] = true;
							}
							break;
						case ImagePlus.COLOR_RGB:
							int []pc = (int[])ipi.getPixelsCopy();	
							for (int j=0; j<wh; j++) {
								Color col = new Color(pc[j]);
								if (col.getRed() != 0 || col.getGreen() != 0 || col.getBlue() != 0) maskEva[k][j] = true;
							}
							break;
						case ImagePlus.GRAY32:
							float [] p3 = (float[])ipi.getPixelsCopy();
							for (int j=0; j<wh; j++) if (p3[j] != 0) maskEva[k][j] = true;
							break;
						}
					}
				}
			}
		} else if (maskEva == null) {
			// Without a mask every pixel is included. The array is built once and reused by later
			// calls.
			maskEva = (doEntireStack) ? new boolean [mxyz[2]][wh] : new boolean [1][wh];
			for (int i=0; i<maskEva.length; i++) Arrays.fill(maskEva[i], true);
		}
		
		int [] retInt = new int []{w, h, dz, dz2, type, bitdepth};
		
		return new Object[] {idata, fdatas, retInt, phInfo, maskEva};
	}
	
	/**
	 * Computes the per-phase counts, means and percentages, plus the peeling shells when selected.
	 * It returns {areas, mvals, percs, radii, shell volumes, shell means, shell shares}; the last
	 * four are null without peeling. It relies on imageInput having filled idata, fdatas, maskEva
	 * and mxyz.
	 */
	public Object []evalPhaseImage(int type, String phInfo) {
		double [][]mvals, peelVals, peelPhas;
		double []areas, percs, peelRad, peelVol;
		
		IJ.showStatus("Run phase evaluation...");
		IJ.showProgress(0, 20);
		
		totvol = mxyz[0] * mxyz[1];
		// After this call, order holds the ranks and phID the colors returned by imaGetPhaseInfo,
		// so exclusive matching compares pixels with colors.
		Object []ret = imaGetPhaseInfo(phaseInfo, idata, type);
		phaseInfo = (String)ret[0];
		phase     = (String[])ret[1];
		order     = (int [])ret[2];
		phID      = (int [])ret[3];
		
		IJ.showStatus("Phase image evaluation: create phase mask");
		IJ.showProgress(0, 30);
		// With overlap disabled on a plane image, createPhaseMask rewrites idata in place to one
		// COLORS value per pixel. The exact-match branch below can then assign each pixel to one
		// phase.
		boolean success = (doDisOver && phaseInfo.startsWith("32BitPlanes")) ? createPhaseMask(order, CHOICE_IND_TAB, idata, idata) : false;
				
		// The extra last entry "Unspecified" collects the pixels that match no phase.
		String []ph = new String [phase.length+1]; //with background
		System.arraycopy(phase, 0, ph, 0, phase.length);
		ph[ph.length-1] = "Unspecified";
		phase = ph;
		
		IJ.showStatus("Phase image evaluation: calculate area, mean value, percentage");
		IJ.showProgress(0, 40);
		areas = new double [phase.length];
		mvals = new double [fdatas.length][phase.length];
		percs = new double [phase.length];
		
		// Exclusive counting: each included pixel goes to the first phase whose phID equals its
		// value. With three phases, a pixel matching none stops at index 3, the Unspecified entry.
		if (doDisOver || !phaseInfo.startsWith("32BitPlanes")) {
			for (int s=0; s<mzz; s++)
				for (int i=0; i<totvol; i++) {
					if (maskEva[s][i]) {
						int ii = 0;
						while (ii < phase.length - 1 && phID[ii] != idata[s][i]) ii++;
						// The same search is run for each data source to add the pixel value to
						// the phase it belongs to.
						areas[ii]++;
					}
				}
			
			for (int id=0; id<fdatas.length; id++)
				if (fdatas[id] != null)
					for (int s=0; s<mzz; s++)
						for (int i=0; i<totvol; i++) {
							if (maskEva[s][i]) {
								int ii = 0;
								while (ii < phase.length - 1 && phID[ii] != idata[s][i]) ii++;
								mvals[id][ii] += fdatas[id][s][i];
							}
						}
		} else {
			// Overlap counting: Unspecified only receives black pixels, while a pixel counts once
			// for every phase whose bit is set. Areas can therefore add up to more than the pixel
			// count.
			for (int s=0; s<mzz; s++)
				for (int i=0; i<totvol; i++)
					if (maskEva[s][i] && idata[s][i] == -16777216)  //black
						areas[phase.length-1]++;
			
			for (int id=0; id<fdatas.length; id++)
				if (fdatas[id] != null)
					for (int s=0; s<mzz; s++)
						for (int i=0; i<totvol; i++)
							if (maskEva[s][i] && idata[s][i] == -16777216) //black
								mvals[id][phase.length-1] += fdatas[id][s][i];
			
			for (int s=0; s<mzz; s++)
				for (int i=0; i<totvol; i++) {
					if (maskEva[s][i]) {
						for (int ii=0; ii<phase.length-1; ii++)
							if ((idata[s][i] & (int)Math.pow(2,CHOICE_IND_TAB[ii])) > 0) areas[ii]++;
					}
				}
			
			for (int id=0; id<fdatas.length; id++)
				if (fdatas[id] != null)
					for (int s=0; s<mzz; s++)
						for (int i=0; i<totvol; i++) {
							if (maskEva[s][i]) {
								for (int ii=0; ii<phase.length-1; ii++)
									if ((idata[s][i] & (int)Math.pow(2,CHOICE_IND_TAB[ii])) > 0)
										mvals[id][ii] += fdatas[id][s][i];
							}
						}
		}

		// Mean = summed value / pixel count. A phase with no pixels gives 0/0 = NaN, and so does
		// any source with no data.
		for (int id=0; id<fdatas.length; id++)
			for (int i=0; i<phase.length; i++)
				mvals[id][i] = (fdatas[id] != null) ? mvals[id][i] /= areas[i] : Double.NaN; //cumulated value / number of voxels
		for (int i=0; i<phase.length; i++) {
			// Share of all pixels in the evaluated slices, masked-out ones included. For example,
			// 2500 of 100×100 pixels gives 25.
			percs[i] = 100 * areas[i] / (mzz * totvol);
			// Areas are scaled after the means and percentages, which need plain counts.
			areas[i] *= dxyz[0] * dxyz[1] * dxyz[2]; //voxel size in nm3
		}
		
		if (doPeeling) {
			IJ.showStatus("Phase image evaluation: peeling, calculate mask");
			IJ.showProgress(0, 50);
			
			// Physical length of the image diagonal, used to complete open ranges. For a 300×400×1
			// image with unit size it is about 500.001, which rounds up to 501.
			double maxDiagDist = Math.sqrt(
					dxyz[0] * mxyz[0] * dxyz[0] * mxyz[0] +
					dxyz[1] * mxyz[1] * dxyz[1] * mxyz[1] +
					dxyz[2] * mxyz[2] * dxyz[2] * mxyz[2]);
			
			//complete open ranges with the image diagonal
			peelingRads = peelingRads.trim();
			// ":" alone becomes -D:D, where D is the rounded-up diagonal. With ":step:" a negative
			// step turns the range around, from D down to -D.
			if (peelingRads.equals(":")) {
				peelingRads = "" + (-(int)Math.ceil(maxDiagDist)) + ":" + ((int)Math.ceil(maxDiagDist));
			}
			else if (peelingRads.startsWith(":") && peelingRads.endsWith(":")) {
				String sub = peelingRads.substring(1, peelingRads.length()-1);
				if (Double.parseDouble(sub) < 0)
					 peelingRads = "" + ((int)Math.ceil(maxDiagDist)) + peelingRads +   (-(int)Math.ceil(maxDiagDist));
				else peelingRads = "" + (-(int)Math.ceil(maxDiagDist)) + peelingRads + (int)Math.ceil(maxDiagDist);
			}
			else if (peelingRads.endsWith(":")) {
				// "a:" is completed to "a:D". "a:s:" runs to -D when the step s is negative and to
				// D otherwise.
				String sub = peelingRads.substring(0, peelingRads.length()-1);
				if (sub.indexOf(':') >= 0) {
					if (Double.parseDouble(sub.substring(sub.indexOf(':')+1)) < 0)
						 peelingRads = peelingRads + (-(int)Math.ceil(maxDiagDist));
					else peelingRads = peelingRads + (int)Math.ceil(maxDiagDist);
				} else peelingRads = peelingRads + (int)Math.ceil(maxDiagDist);
			}
			else if (peelingRads.startsWith(":")) {
				// ":b" is completed to "-D:b". ":s:b" starts at D when the step s is negative and
				// at -D otherwise.
				String sub = peelingRads.substring(1);
				if (sub.indexOf(':') >= 0) {
					if (Double.parseDouble(sub.substring(0,sub.indexOf(':'))) < 0)
						 peelingRads = "" + ((int)Math.ceil(maxDiagDist)) + peelingRads;
					else peelingRads = "" + (-(int)Math.ceil(maxDiagDist)) + peelingRads;
				} else peelingRads = "" + (-(int)Math.ceil(maxDiagDist)) + peelingRads;
			}
			
			double[] rads = new double [0];			
			// An empty radius text leaves rads empty, so no shell rows are produced.
			if (peelingRads.length() > 0) rads = xInputArgs.parseNvariables(peelingRads);
			
			//begin peeling boundary, i.e. all voxels which are not of the peeling start phase (peeling boundary = 1)
			boolean [][]pbou = new boolean [mzz][totvol];
			if (doDisOver || !phaseInfo.startsWith("32BitPlanes")) {
				// When the selected index is beyond the phase list, pbou stays all false and no
				// positive shell can contain a voxel.
				if (phID.length > peelingPhaseIndex)
					for (int s=0; s<mzz; s++)
						for (int i=0; i<totvol; i++) if (phID[peelingPhaseIndex] != idata[s][i]) pbou[s][i] = true;
			} else {
				for (int s=0; s<mzz; s++)
					for (int i=0; i<totvol; i++)
						if ((idata[s][i] & (int)Math.pow(2,CHOICE_IND_TAB[peelingPhaseIndex])) == 0) pbou[s][i] = true;
			}
			
			// The start phase itself, i.e. the voxels eligible for negative radii. It is only
			// built when the first or last radius is negative.
			boolean [][]pstart = null; //not used in case that the radii are not negative
			if (rads.length > 0 && (rads[0] < 0 || rads[rads.length-1] < 0)) {
				pstart = new boolean [mzz][totvol];
				for (int s=0; s<mzz; s++)
					for (int i=0; i<totvol; i++) pstart[s][i] = !pbou[s][i];
			}
			
			IJ.showStatus("Phase image evaluation: peeling, euclidian distance map");
			IJ.showProgress(0, 60);
			float [][]edtPos = null; 
			
			if (rads.length > 0 && (rads[0] > 0 || rads[rads.length-1] > 0)) {  //positive radii: distances outside the phase
				// With pooled slices, a separate 2D transform runs per slice with a z size of 1,
				// so slices do not affect each other. Otherwise one transform covers all mzz
				// slices using the z size.
				if ( mzz > 1 && evalTypeIndex == 1) { //All slices
					edtPos = new float [mzz][mxyz[0] * mxyz[1]];
					for (int s=0; s<mzz; s++) {
						// each slice separately
						xEucDistTransDxyzF32 edt = new xEucDistTransDxyzF32(mxyz[0], mxyz[1], 1, dxyz[0], dxyz[1], 1, pbou[s]);  
						edt.calcDist(Runtime.getRuntime().availableProcessors());
						edtPos[s] = edt.result;
					} 
				} else {
					xnEucDistTransDxyzF32 edt = new xnEucDistTransDxyzF32(mxyz[0], mxyz[1], mzz, dxyz[0], dxyz[1], dxyz[2], pbou);
					edt.calcDist(Runtime.getRuntime().availableProcessors()); 
					edtPos = edt.result;
				}
			}				
			
			// Largest outside distance; radii beyond it are dropped below.
			double maxPos = 0;
			if (edtPos != null)
				for (int s=0; s<edtPos.length; s++)
					for (int i=0; i<edtPos[s].length; i++)
						maxPos = (edtPos[s][i] > maxPos) ? edtPos[s][i] : maxPos;
			
			float [][]edtNeg = null;
			if (rads.length > 0 && (rads[0] < 0 || rads[rads.length-1] < 0)) { //negative radii: distances inside the phase
				if ( mzz > 1 && evalTypeIndex == 1) {
					edtNeg = new float [mzz][mxyz[0] * mxyz[1]];
					for (int s=0; s<mzz; s++) {
						// each slice separately
						xEucDistTransDxyzF32 edt = new xEucDistTransDxyzF32(mxyz[0], mxyz[1], 1, dxyz[0], dxyz[1], 1, pstart[s]);
						edt.calcDist(Runtime.getRuntime().availableProcessors());
						edtNeg[s] = edt.result;
					}
				} else {
					xnEucDistTransDxyzF32 edt = new xnEucDistTransDxyzF32(mxyz[0], mxyz[1], mzz, dxyz[0], dxyz[1], dxyz[2], pstart);
					edt.calcDist(Runtime.getRuntime().availableProcessors());
					edtNeg = edt.result;
				}				
			}
			
			// Largest inside distance; radii below its negative are dropped below.
			double maxNeg = 0;
			if (edtNeg != null)
				for (int s=0; s<edtNeg.length; s++)
					for (int i=0; i<edtNeg[s].length; i++)
						maxNeg = (edtNeg[s][i] > maxNeg) ? edtNeg[s][i] : maxNeg;
			
			// Keeps only the radii within [-maxNeg, maxPos]. For radii -2..3 with maxNeg 1.5 and
			// maxPos 10, the kept list is -1, 0, 1, 2, 3, indMinRad is 1 and anzRads is 5.
			anzRads = 0; indMinRad = -1;
			for (int i=0; i<rads.length; i++)
				if (-maxNeg <= rads[i] && rads[i] <= maxPos) {
					if (indMinRad < 0) indMinRad = i;
					anzRads++;
				}
			
			int ii = 0;
			double []ra = new double [anzRads];
			for (int i=0; i<rads.length; i++)
				if (-maxNeg <= rads[i] && rads[i] <= maxPos) ra [ii++] = rads[i];
			rads = ra;

			IJ.showStatus("Phase image evaluation: peeling, calculate parameters");
			IJ.showProgress(0, 70);
			peelVol  = new double [anzRads];
			peelVals = new double [fdatas.length][anzRads];
			peelPhas = new double [anzRads][];
			// Shell ri lies between the previous radius (0 for the first) and the current one,
			// swapped so rad ≤ pos. For radii 1, 2, 3 the shells are up to 1, then above 1 up to
			// 2, then above 2 up to 3.
			for (int ri=0; ri<anzRads; ri++) {
				double rad = 0;
				if (ri > 0) rad = rads[ri-1];
				double pos = rads[ri];
	
				if (rad > pos) {
					double dummy = rad;
					rad = pos;
					pos = dummy;
				}
				
				double []shellShares = new double [phase.length];
				// Positive shells need both bounds at or above zero. A step across zero, such as
				// -1 to 1, fits neither case, so its shares and volume stay zero.
				if (edtPos != null && rad >= 0 && pos <= maxPos) { //positive radii
					double shellCount = 0;
					for (int s=0; s<edtPos.length; s++)
						for (int i=0; i<edtPos[s].length; i++)
							if (maskEva[s][i] && pbou[s][i] &&
								(ri == 0 || rad < edtPos[s][i]) && 
								(edtPos[s][i] <= pos)) {
								
								shellCount++;
								// Shell voxels are assigned to phases the same way as in the area
								// counts: by exact value, or by every set bit plus black for
								// Unspecified.
								if (doDisOver || !phaseInfo.startsWith("32BitPlanes")) {
									int ii2 = 0;
									while (ii2 < phase.length - 1 && phID[ii2] != idata[s][i]) ii2++;
									shellShares[ii2]++;
								} else {
									if (idata[s][i] == -16777216)
										shellShares[phase.length-1]++; //background
									for (int ii2=0; ii2<phase.length-1; ii2++)
										if ((idata[s][i] & (int)Math.pow(2,CHOICE_IND_TAB[ii2])) > 0)
											shellShares[ii2]++;
								}
							}
					// Shares are percentages of the shell's voxels. An empty shell gives 0/0 =
					// NaN.
					for (int jj=0; jj<phase.length; jj++)
						shellShares[jj] = 100* shellShares[jj]/shellCount;
					peelVol[ri] = shellCount * (dxyz[0] * dxyz[1] * dxyz[2]); //voxel size in nm3
				}
				else if (edtNeg != null && pos <= 0 && rad >= -maxNeg) {
					double shellCount = 0;
					for (int s=0; s<edtNeg.length; s++)
						for (int i=0; i<edtNeg[s].length; i++)
							if (maskEva[s][i] && pstart[s][i] &&
								(ri == 0 || -pos < edtNeg[s][i]) && (edtNeg[s][i] <= -rad)) {
								
								shellCount++;
								if (doDisOver || !phaseInfo.startsWith("32BitPlanes")) {
									int ii2 = 0;
									while(ii2 < phase.length - 1 && phID[ii2] != idata[s][i]) ii2++;
									shellShares[ii2]++;
								} else {
									if (idata[s][i] == -16777216)
										shellShares[phase.length-1]++; //background
									for (int ii2=0; ii2<phase.length-1; ii2++)
										if ((idata[s][i] & (int)Math.pow(2, CHOICE_IND_TAB[ii2])) > 0)
											shellShares[ii2]++;
								}
							}
					for (int jj=0; jj<phase.length; jj++)
						shellShares[jj] = 100 * shellShares[jj]/shellCount;
					peelVol[ri] = shellCount * (dxyz[0] * dxyz[1] * dxyz[2]); //voxel size in nm3
				}
				peelPhas[ri] = shellShares;
			}

			// Repeats the shell selection for each data source to get the shell mean. The shares
			// and volumes are recomputed along the way.
			for (int id=0; id<fdatas.length; id++)
				if (fdatas[id] != null)
					for (int ri=0; ri<anzRads; ri++) {
						double rad = 0;
						if (ri > 0) rad = rads[ri-1];
						double pos = rads[ri];
			
						if (rad > pos) {
							double dummy = rad;
							rad = pos;
							pos = dummy;
						}
						
						double []shellShares = new double [phase.length];
						if (edtPos != null && rad >= 0 && pos <= maxPos) {
							double shellCount = 0;
							double sumVal = 0;
							double dataCount = 0;
							for (int s=0; s<edtPos.length; s++) {
								for (int i=0; i<edtPos[s].length; i++)
									if (maskEva[s][i] && pbou[s][i] &&
										(ri == 0 || rad < edtPos[s][i]) && 
										(edtPos[s][i] <= pos)) {
	
										shellCount++;
										// With region-only evaluation, black pixels count toward
										// the shell size but not toward the mean.
										if (!doEvalSpec || idata[s][i] != -16777216) {
											dataCount++;
											if (fdatas[id] != null) sumVal += fdatas[id][s][i];
										}
										if (doDisOver || !phaseInfo.startsWith("32BitPlanes")) {
											int ii2 = 0;
											while (ii2 < phase.length - 1 && phID[ii2] != idata[s][i]) ii2++;
											shellShares[ii2]++;
										} else {
											if (idata[s][i] == -16777216)
												shellShares[phase.length-1]++;
											for (int ii2=0; ii2<phase.length-1; ii2++) {									
												if ((idata[s][i] & (int)Math.pow(2,CHOICE_IND_TAB[ii2])) > 0)
													shellShares[ii2]++;
											}
										}
									}
							}
							// Mean over the counted data pixels. If all of them were black and
							// excluded, this gives 0/0 = NaN.
							if (fdatas[id] != null) sumVal /= dataCount;
							for (int jj=0; jj<phase.length; jj++)
								shellShares[jj] = 100 * shellShares[jj]/shellCount;
							peelVol[ri] = shellCount * (dxyz[0] * dxyz[1] * dxyz[2]); //voxel size in nm3
							if (fdatas[id] != null) peelVals[id][ri] = sumVal;
							else peelVals[id][ri] = Double.NaN;
						}
						else if (edtNeg != null && pos <= 0 && rad >= -maxNeg) {
							double shellCount = 0;
							double sumVal = 0;
							double dataCount = 0;
							for (int s=0; s<edtNeg.length; s++)
								for (int i=0; i<edtNeg[s].length; i++)
									if (maskEva[s][i] && pstart[s][i] &&
										(ri == 0 || -pos < edtNeg[s][i]) && 
										(edtNeg[s][i] <= -rad)) {
	
										shellCount++;
										if (!doEvalSpec || idata[s][i] != -16777216) {
											dataCount++;
											if (fdatas[id] != null) sumVal += fdatas[id][s][i];
										}
										if (doDisOver || !phaseInfo.startsWith("32BitPlanes")) {
											int ii2 = 0;
											while (ii2 < phase.length - 1 && phID[ii2] != idata[s][i]) ii2++;
											shellShares[ii2]++;
										} else {
											if (idata[s][i] == -16777216)
												shellShares[phase.length-1]++;
											for (int ii2=0; ii2<phase.length-1; ii2++) {									
												if ((idata[s][i] & (int)Math.pow(2,CHOICE_IND_TAB[ii2])) > 0)
													shellShares[ii2]++;
											}
										}
									}
							if (fdatas[id] != null) sumVal /= dataCount;
							for (int jj=0; jj<phase.length; jj++)
								shellShares[jj] = 100 * shellShares[jj]/shellCount;
							peelVol[ri] = shellCount * (dxyz[0] * dxyz[1] * dxyz[2]); //voxel size in nm3 
							if (fdatas[id] != null) peelVals[id][ri] = sumVal;
							else peelVals[id][ri] = Double.NaN;
						} 
						peelPhas[ri] = shellShares;
					}
			
			return new Object[] {areas, mvals, percs, rads, peelVol, peelVals, peelPhas};
		}
		// Without peeling, the shell slots are null; plotData checks these for null before
		// plotting.
		return new Object[] {areas, mvals, percs, null, null, null, null};
	}
	
	/**
	 * Writes the text line by line through xFile. Only text up to the last newline reaches the
	 * file.
	 */
	public static void write2Textfile(String str, String fil) {
		xFile xf = new xFile();
		xf.open("W", fil);
		while (str.indexOf('\n') >= 0) {
			String line = str.substring(0, str.indexOf('\n'));
			str = str.substring(str.indexOf('\n') + 1);
			xf.write(line);
		}
		xf.close();
	}
	
	/**
	 * Plots the shell means over the peeling radius, one curve per data source. It then plots the
	 * phase shares over the radius, leaving out the start phase and optionally keeping only the
	 * phases named in the selection text. Each plot needs at least two radii.
	 */
	public void plotData(double []areas, double [][]mvals, double []percs, double []peelRad, 
	double []peelVol, double [][]peelVals, double [][]peelPhas) {
		//mean values over peeling distance
		if (peelVals != null && peelVals.length > 0 && fdatas != null) {
			String xlab 	= "Distance [size units]";
			String ylab 	= "Mean image value";
		 
			double [] xvals = peelRad;
			// Rows are radii and columns are data sources, the layout passed to plotVals.
			double [][]yvals = new double [peelVals[0].length][mvals.length];
			for (int id=0; id<mvals.length; id++) if (peelVals[id] != null && fdatas[id] != null)
				for (int i=0; i<peelVals[id].length; i++) yvals[i][id] = peelVals[id][i];
			double [][]dat = yvals;
			
			String []labels = new String [mvals.length];
			for (int i=0; i<peelVals.length; i++) labels[i] = "No. " + i;
			int labPos = 2;
			
			// A plot needs at least two radii and two rows of values.
			if (xvals != null && xvals.length > 1 && dat != null && dat.length > 1) {
				xPlot pl = new xPlot("Mean image value depending on peeling distance");
				pl.unitX = xlab;
				pl.unitY = ylab;
				pl.labels = labels;
				pl.labPos = labPos;
				pl.doGrid = true;
				pl.frame.setSize(700, 700);
				pl.frame.setLocation(0, 0);
				pl.frame.exitOnClose = false;
				pl.plotVals(xvals, dat);
			}
		}
		//phase fractions over peeling distance
		if (peelRad != null && peelPhas.length > 0 && peelPhas[0].length > 1) {
			String xlab 	= "Distance [size units]";
			String ylab 	= "Area [%]";
		 
			double [] xvals = peelRad;
			double [][]yvals = new double [peelPhas.length][peelPhas[0].length-1];
			double [][]dat = yvals;
			
			String []labels = new String [phase.length-1];
			// jj only advances for kept phases, so the columns close up around the skipped start
			// phase.
			for (int jj=0, i=0; i<phase.length; i++) 
				if (i != peelingPhaseIndex) {
					labels[jj] = phase[i];
					for (int j=0; j<peelPhas.length; j++) yvals[j][jj] = peelPhas[j][i];
					jj++;
				} 
			int labPos = 2;

			if (xvals != null && xvals.length > 1 && dat != null && dat.length > 1) {
				// Substring matching: "pores, sand" keeps phases named "Pores" or "Sand", and also
				// any name contained in that text.
				if (welchePhasen.trim().length() > 0) {
					int count = 0;
					for (int i=0; i<labels.length; i++)
						if (welchePhasen.toLowerCase().indexOf(labels[i].toLowerCase()) >= 0) count++;
					
					double [][]dat2 = new double [dat.length][count];
					String []labels2 = new String [count];
					int iii = 0;
					for (int i=0; i<labels.length; i++) {
						if (welchePhasen.toLowerCase().indexOf(labels[i].toLowerCase()) >= 0) {
							for (int j=0; j<dat.length; j++) dat2[j][iii] = dat[j][i];
							labels2[iii++] = labels[i];
						}
					}
					
					dat = dat2;
					labels = labels2;
				}
				
				// Each plot opens in its own 700×700 window, offset 40 pixels from the first one,
				// and closing it does not exit the program.
				xPlot pl = new xPlot("Area fraction for each class");
				pl.unitX = xlab;
				pl.unitY = ylab;
				pl.labels = labels;
				pl.labPos = labPos;
				pl.doGrid = true;
				pl.frame.setSize(700, 700);
				pl.frame.setLocation(40, 40);
				pl.frame.exitOnClose = false;
				
				if (phID != null) {
					pl.cols   = new Color [phID.length + 1]; //unspecified
					for (int i=0; i<phID.length; i++) pl.cols[i] = new Color(phID[i]);
					pl.cols[phID.length-1] = Color.black;
				} else pl.cols = new Color [] {Color.red, Color.green, Color.blue, 
					Color.cyan, Color.magenta, Color.yellow,
					Color.orange, Color.pink, Color.black, Color.lightGray,
					Color.gray, Color.darkGray};
				pl.plotVals(xvals, dat);
			}
		}
	}
	
	/**
	 * Builds the report block for the current evaluation. It starts with "#" header lines (Info
	 * text, macro, source names, sizes, totals), followed by a tab-aligned phase table and, with
	 * peeling, a fixed-width shell table. It also appends each phase row to totPhasStr for the
	 * stack summary.
	 */
	public String writeToText(double []areas, double [][]mvals, double []percs, double []peelRad,
	double []peelVol, double [][]peelVals, double [][]peelPhas) {
		double voxVol = dxyz[0] * dxyz[1] * dxyz[2];
		
		String names = "";
		String txtOut;
		String zeil = "";
		String fila = "";
		String sl   = "";
		
		// A single slice of a multi-slice image is named by its slice label.
		if (ima.getNSlices() > 1 && mxyz[2] == 1) {
			sl = ima.getStack().getSliceLabel(ima.getCurrentSlice());
		} else {
			sl = ima.getTitle().replace('\\', '/');
			// A title that itself holds a path is shown as "*".
			if (sl.indexOf('/') >= 0) sl = "*";
			if (ima.getStack() != null) fila = ima.getStack().getSliceLabel(stackID);
		}
		if (sl.indexOf('\n') >= 0) sl = sl.substring(0, sl.indexOf('\n'));
		String inf = "";
		if (ima.getOriginalFileInfo() != null && ima.getOriginalFileInfo().directory != null)
			inf = ima.getOriginalFileInfo().directory.replace('\\', '/');
			
		txtOut = "";
		txtOut += xFormat.sprintf("# %s\n", 
			new xParam().put(phaseInfo));
		names = inf + sl;
		// When the slices are not processed as a stack, the current slice's label names the phase
		// image.
		if (stack == null && mxyz[2] > 1) names = inf + currSlicePhase;
		
		// The header depends on the mode. A single image gets macro and name, a combined stack
		// gets macro and area or volume name, and per-slice stacks print macro and stack name only
		// on slice 1 but a per-slice name every time.
		if (stack == null) {	
			txtOut += xFormat.sprintf("# Macro: %s\n",
				new xParam().put(macroStr));
			txtOut += xFormat.sprintf("# Single phase image: %s\n",
				new xParam().put(names));
		} else if (evalTypeIndex > 0) {
			txtOut += xFormat.sprintf("# Macro: %s\n",
				new xParam().put(macroStr));
			if (processStack && evalTypeIndex == 2)
				 txtOut += xFormat.sprintf("# Phase image volume: %s\n",
					 new xParam().put(names));
			else txtOut += xFormat.sprintf("# Phase image area: %s\n",
			     new xParam().put(names));
		} else {
			if (stackID == 1) {
				txtOut += xFormat.sprintf("# Macro: %s\n",
					new xParam().put(macroStr));
				txtOut += xFormat.sprintf("# Phase image stack: %s\n",
					new xParam().put(names));
			}
			txtOut += xFormat.sprintf("\n# Phase image: %s\n",
				new xParam().put(inf + fila));
		}
		
		txtOut += xFormat.sprintf("# Number of voxels mx, my, mz: (%d, %d, %d)\n",
			new xParam().put(mxyz[0]).put(mxyz[1]).put(mxyz[2]));
		txtOut += xFormat.sprintf("# Voxel size dx, dy, dz: (%f, %f, %f)\n",
			new xParam().put(dxyz[0]).put(dxyz[1]).put(dxyz[2]));
		// Total = evaluated slices × pixels per slice × voxel volume. It is labelled a volume only
		// in 3D mode.
		if (processStack && evalTypeIndex == 2)
			 txtOut += xFormat.sprintf("# Total image volume [nm^3]: %16f\n",
				 new xParam().put(mzz * totvol * voxVol));
		else txtOut += xFormat.sprintf("# Total image area [nm^2]: %16f\n",
			 new xParam().put(mzz * totvol * voxVol));
		txtOut += xFormat.sprintf("# Total # voxels []: %12d\n",
			new xParam().put(mzz * totvol));
		
		// Tab count for the name column: longest name + 4, divided by 8, + 1. A longest name of 9
		// characters gives 13 and 2 tabs.
		int maxlen = 0;
		for (int i=0; i<phase.length; i++) maxlen = (phase[i].length() > maxlen) ? phase[i].length() : maxlen;
		maxlen += 4;
		int ntabs = maxlen/8 + 1;
		
		for (int k=0; k<vsourcesAll.length; k++) {
			String ima2 = vsourcesAll[k].trim();
			// Strips the window index prefix from a data list entry, leaving its label.
			if (ima2.indexOf(' ') >= 0) ima2 = ima2.substring(ima2.indexOf(' ')).trim();
			if (ima2.length() > 0) {
				// For stacks, per-slice mode appends the first data image's slice label, while
				// pooled modes append "*".
				if (mxyz[2] > 1) ima2 +=  ((evalTypeIndex == 0) ? currSliceData[0] : "*");
				txtOut += xFormat.sprintf("# Data image %s\n",
					new xParam().put(ima2));
			}
		}
		txtOut += "\n";
		
		String txt  = txtOut + "#";
		for (int i=0; i<ntabs; i++) txt += "\t";
		if (processStack && evalTypeIndex == 2)
			 txt += "\t     %\t\tVolume\t";
		else txt += "\t     %\t\t  Area\t";
		for (int k = 0; k < mvals.length; k++) 
			txt += xFormat.sprintf("    MeanVal%3d\t", 
				new xParam().put(k));
 
		// Replaces the trailing tab of the header with a newline.
		txt = txt.substring(0, txt.length()-1) + "\n#";
		for (int i=0; i<16*mvals.length; i++) txt += "-";
		txt += "---------------------------------------------\n";
		
		// Created on the first call and kept for later slices, so each row grows by one block per
		// slice.
		if (totPhasStr == null) {
			totPhasStr = new String [phase.length];
			for (int i=0; i<phase.length; i++) totPhasStr[i] = "";
		}
		
		for (int i=0; i<phase.length; i++) {
			String ss = "";
			// Pads each name with tabs to the shared column. A 5-character name with 2 tabs gets
			// (16 - 5) / 8 = 1 tab plus the separating tab.
			for (int j=0; j<(8*ntabs-phase[i].length())/8; j++) ss += "\t";
			
			ss += "%14.10f\t%14.6f\t";
			zeil = xFormat.sprintf(ss, new xParam().put(percs[i]).put(areas[i]));
			
			for (int k=0; k<mvals.length; k++)
				zeil += xFormat.sprintf("%14.6f\t", 
					new xParam().put(mvals[k][i]));
			
			txt += phase[i] + "\t" + zeil;
			// Only slice 1 adds the phase name, so later slices just append their numbers to the
			// same row.
			if (stackID == 1) totPhasStr[i] += phase[i] + "\t" + zeil;
			else totPhasStr[i] += "\t" + zeil;
			txt = txt.substring(0, txt.length()-1) + "\n";
		}

		if (doPeeling) {
			// Missing radii only trigger a warning; the shell header is still written, with no
			// rows.
			if (peelRad == null || peelRad.length == 0)
				IJ.error("Warning", "Peeling is selected but no peeling radii are specified");
			
			txt += "\n\n";
			txt += xFormat.sprintf("# Peeling phase: %s\n", 
				new xParam().put(peelingPhase[peelingPhaseIndex])); 
			txt += "\n";
			
			String txt2 = "# Peeling Dist.   # Pixels        ";
			for (int k=0; k<mvals.length; k++)
				txt2 += xFormat.sprintf("MeanVal%3d      ", new xParam().put(k));
			for (int i=0; i<phase.length; i++) {
				// Headers and values are padded with spaces and cut to 16 characters, giving
				// fixed-width columns.
				String dummy = (phase[i] + " [%]                                ").substring(0,16);
				if (i != peelingPhaseIndex) txt2 += dummy;
			}
			txt2 += "\n";
			String txt3 = "#---------------------------------";
			for (int i=0; i<16*mvals.length; i++) txt3 += "-";
			for (int i=0; i<phase.length; i++)
				if (i != peelingPhaseIndex) txt3 += "---------------";
			txt3 += "---\n";
			txt += txt2 + txt3;
			
			for (int ri=0; ri<anzRads; ri++) {
				String t1 = xFormat.sprintf("%16.6f", new xParam().put(peelRad[ri]));
				String t2 = (t1.trim() + "                                ").substring(0,16);
				// Each row is appended to the text gathered so far.
				String txt4 = txt + "  " + t2;
				
				String t0 = xFormat.sprintf("%15.6f", new xParam().put(peelVol[ri]));
				t2  = (t0.trim() + "                                ").substring(0,16);
				txt4 += t2;
				
				for (int jj=0; jj<mvals.length; jj++) {
					String t3 = xFormat.sprintf("%15.6f", new xParam().put(peelVals[jj][ri]));
					String t4 = (t3.trim() + "                                ").substring(0,16);
					txt4 += t4;
				}
				
				for (int jj=0; jj<phase.length; jj++)
					if (jj != peelingPhaseIndex) {
						String t3 = xFormat.sprintf("%15.6f", new xParam().put(peelPhas[ri][jj]));
						String t4 = (t3.trim() + "                                ").substring(0,16);
						txt4 += t4;
					}
				txt = txt4 + "\n";
			}		
		}
		return txt;
	}

	/**
	 * Parses the Info text with tiffInfo2Phases and returns {Info text, names, order,
	 * identifiers}. For color-label images, pixel values not yet named become extra phases "Class
	 * 0", "Class 1", and so on. Background, zero, already known ids and the values in oldPhasIDs
	 * are skipped, and the total is limited to 31.
	 */
	public static Object []strGetPhaseInfo(String phaseInfo, int [][]idata,
	int bitdepth, int []oldPhasIDs) {
		//bitdepth may be obtained from image type: ImagePlus.COLOR_256 or ImagePlus.COLOR_RGB 
		int backgr = 0; //background
		// The bitdepth argument is compared with the ImagePlus type code. For RGB, opaque black
		// counts as background; otherwise zero does.
		if (bitdepth == ImagePlus.COLOR_RGB) backgr = -16777216; //RGB
		
		String []phas = null;
		int []order = null;
		int []ids = null;
		
		try {
			Object []o = tiffInfo2Phases(phaseInfo);
			phas = (String[])o[0];
			order = (int [])o[1];
			ids = (int[])o[2];
		} catch (Exception e) {
			// Any parse failure, including a missing Info property, falls back to color labels
			// with no named phases.
			phaseInfo = "colorLabels:";
			phas  = new String [0];
			order = new int [0];
			ids   = new int [0];
		}
		if (phas.length == 0) phaseInfo = "colorLabels:";
		
		if (phaseInfo.startsWith("colorLabels")) {
			// Unique values over every slice of idata.
			int []uniqueVals = xUnique.getUnique(idata); int ii3 = 0;
			int []newIds = new int [uniqueVals.length];
			
			for (int jj=0; jj<uniqueVals.length; jj++) {
				boolean isNew = true;
				if (oldPhasIDs != null)
					for (int kk=0; kk<oldPhasIDs.length; kk++) if (uniqueVals[jj] == oldPhasIDs[kk]) isNew = false;
				int kk = 0;
				while (isNew && kk < ids.length) if (uniqueVals[jj] == ids[kk++]) isNew = false;
				if (isNew && uniqueVals[jj] != backgr && uniqueVals[jj] != 0) newIds[ii3++] = uniqueVals[jj];
			}
			
			if (ii3 < newIds.length) {
				int []dmmy = newIds; newIds = new int [ii3];
				System.arraycopy(dmmy, 0, newIds, 0, ii3);
			}
			
			// When the total would exceed 31, only the first new values that fit are kept.
			if (ids.length+ii3 > 31) {
				IJ.error("Error", "Number exceeds 31, has been restricted");
				ii3 = 31 - ids.length;
			}
			
			if (ii3 > 0) {
				String []phn = new String [ids.length+ii3];
				int []ord    = new int [ids.length+ii3];
				int []ph     = new int [ids.length+ii3];
				
				System.arraycopy(phas, 0, phn, 0, phas.length);
				System.arraycopy(order, 0, ord, 0, order.length);
				System.arraycopy(ids, 0, ph, 0, ids.length);
				System.arraycopy(newIds, 0, ph, ids.length, ii3); //color
				
				for (int j=0; j<ii3; j++) phn[phas.length+j] = "Class " + j;
				// New classes get order numbers that follow the named phases.
				for (int j=0; j<ii3; j++) ord[phas.length+j]  = phas.length + j;
				
				phas  = phn;
				order = ord;
				ids   = ph;
			}
		}
		return new Object []{phaseInfo, phas, order, ids};
	}
	
	/**
	 * Reads entries of the form Phase<n>="name", followed by Bit<n>=<v>; for 32BitPlanes or
	 * Value<n>=<v>; for colorLabels. It returns {names, order numbers n, values v}. Other prefixes
	 * give empty arrays. A number that does not parse throws, and strGetPhaseInfo catches that.
	 */
	public static Object []tiffInfo2Phases(String phaseInfo) {
		Vector<String> phas = new Vector<String>();		
		Vector<String> orders = new Vector<String>();
		Vector<String> ids = new Vector<String>();
		
		if (phaseInfo.startsWith("32BitPlanes")) {
			int jj = 0;
			while (phaseInfo.indexOf("Phase") >= 0) {
				//Phase0
				phaseInfo = phaseInfo.substring(phaseInfo.indexOf("Phase") + "Phase".length());
				int order  = new Integer(phaseInfo.substring(0, phaseInfo.indexOf("=")));
				
				// Skipping two characters passes over the "=" and the opening quote.
				phaseInfo = phaseInfo.substring(phaseInfo.indexOf("=") + 2);
				String name = phaseInfo.substring(0, phaseInfo.indexOf("\","));
			
				//Bit23
				phaseInfo = phaseInfo.substring(phaseInfo.indexOf("\",") + 2).trim();
				phaseInfo = phaseInfo.substring(phaseInfo.indexOf("Bit") + "Bit".length());
				int id = new Integer(phaseInfo.substring(0, phaseInfo.indexOf("=")));
				
				//=16
				phaseInfo = phaseInfo.substring(phaseInfo.indexOf("=") + 1);
				int lev = new Integer(phaseInfo.substring(0, phaseInfo.indexOf(";")));
			
				//;
				phaseInfo = phaseInfo.substring(phaseInfo.indexOf(";")+1).trim();
				
				phas.add(name);   
				orders.add("" + order); 
				ids.add("" + lev); 

				// A Bit number that differs from the Phase number is reported, but parsing goes
				// on.
				if (order != id) IJ.error("Error", "Wrong bit entry in phase image");
				jj++;
			}
		} else if (phaseInfo.startsWith("colorLabels")) {
			int jj = 0;
			while (phaseInfo.indexOf("Phase") >= 0) {
				//Phase0
				phaseInfo = phaseInfo.substring(phaseInfo.indexOf("Phase") + "Phase".length());
				int order  = new Integer(phaseInfo.substring(0, phaseInfo.indexOf("=")));
				
				phaseInfo = phaseInfo.substring(phaseInfo.indexOf("=") + 2);
				String name = phaseInfo.substring(0, phaseInfo.indexOf("\","));
			
				//Value0
				phaseInfo = phaseInfo.substring(phaseInfo.indexOf("\",") + 2).trim();
				phaseInfo = phaseInfo.substring(phaseInfo.indexOf("Value") + "Value".length());
				int id = new Integer(phaseInfo.substring(0, phaseInfo.indexOf("=")));
				
				//=16
				phaseInfo = phaseInfo.substring(phaseInfo.indexOf("=") + 1);
				int lev = new Integer(phaseInfo.substring(0, phaseInfo.indexOf(";")));
			
				//;
				phaseInfo = phaseInfo.substring(phaseInfo.indexOf(";")+1).trim();
				
				phas.add(name);   
				orders.add("" + order); 
				ids.add("" + lev); 

				if (order != id) IJ.error("Error", "Wrong value entry in phase image");
				jj++;
			}
		}
		
		String []phs = new String[phas.size()];  
		for (int i=0; i<phas.size(); i++) { 
			phs[i] = phas.elementAt(i); 
		}
		
		int []ord  = new int[orders.size()];  
		for (int i=0; i<orders.size(); i++) { 
			ord[i] = new Integer(orders.elementAt(i)); 
		}
		
		int []id  = new int[ids.size()];  
		for (int i=0; i<ids.size(); i++) { 
			id[i] = new Integer(ids.elementAt(i)); 
		}
		
		return new Object [] {phs, ord, id};
	}
	
	/**
	 * Builds the dialog. A plain GenericDialog is used while recording or running a macro so
	 * values go through the macro, and a non-blocking one otherwise. The order of added fields
	 * must match the reading order in dialogItemChanged and the indices used by
	 * EnableDisableThread. Returns false on cancel or an invalid number.
	 */
	private boolean showDialog() {
		if (Recorder.record || IJ.macroRunning())
			 gd = new GenericDialog("Phase image evaluation of '" + imageTitle + "'");
		else gd = new xNonBlockingGenericDialog("Phase image evaluation of '" + imageTitle + "'");
		
		gd.addNumericField("Xsize: pixel / voxel size in x", 	dxyz[0], 	4, 12, "");
		gd.addNumericField("Ysize: pixel / voxel size in y", 	dxyz[1], 	4, 12, "");
		gd.addNumericField("Zsize: pixel / voxel size in z", 	dxyz[2], 	4, 12, "");
		
		gd.addMessage("Main image for phase evaluation: " + imageMain);
		if (imagesList.length > imagesListIndex)
			 gd.addChoice("Data image choice for phase evaluation:", imagesList, imagesList[imagesListIndex]);
		else gd.addChoice("Data image choice for phase evaluation:", imagesList, imagesList[     0]);
		gd.addTextAreas(dataImagesAdd, null, 4, 75);
		gd.addCheckbox("Evaluate data image only within specified regions?", doEvalSpec);
		gd.addCheckbox("Disable overlap for phase images enabling overlap?", doDisOver);
		
		gd.addCheckbox("Peeling evaluation?",      doPeeling);
		gd.addChoice("Phase where peeling starts from", peelingPhase, peelingPhase[0]);
		gd.addStringField("Radii for peeling (Matlab notation)", peelingRads, 24);
		
		gd.addStringField("Selection for plotted phases", welchePhasen, 80);
		
		if (sourcesMask.length > sourcesMaskIndex)
			 gd.addChoice("Mask for phase evaluation:", sourcesMask, sourcesMask[sourcesMaskIndex]);
		else gd.addChoice("Mask for phase evaluation:", sourcesMask, sourcesMask[0]);
		
		gd.addCheckbox("Write phase information to output files?",  write2File);
		gd.addStringField("Output txt file for results", ofilnamTxt, 24);
		
		if (stackSize > 1) {
			gd.addCheckbox("Entire stack processing?", processStack);
			gd.addChoice("Evaluation types", evalType, evalType[evalTypeIndex]);		
		}
		
		Vector choices = gd.getChoices();
		// Choice 1 is the peeling phase choice. Its items are replaced by entries naming each
		// phase with its ID and color.
		Choice ch = (Choice)choices.elementAt(1);
		ch.removeAll();
		
		int[] inReOrder = new int[order.length];
		//reorder
		for (int i = 0; i < order.length; i++) inReOrder[order[i]] = i;
		peelingPhase = new String [phase.length];
		
		if (phaseInfo.startsWith("32BitPlanes")) {
			for (int i=0; i<phase.length; i++) {
				boolean gef = false;
				int ii = 0;
				while (!gef && ii < phID.length) {
					//reverse mapping bit number => index in CHOICE_IND_TAB 
					if (CHOICE_IND_TAB[inReOrder[ii++]] == phID[i]) gef = true;
				}
				// The loop passes one step beyond the match, so ii steps back to it; when nothing
				// matches, ii ends at the last position.
				ii--;
				String rgb = "" + new Color(COLORS[ii]).getRed() + ", " +
					new Color(COLORS[ii]).getGreen() + ", " + new Color(COLORS[ii]).getBlue();
				peelingPhase[i] = phase[i] + ", ID = " + order[i] + ", val = " + rgb;
				ch.add(peelingPhase[i]);
			}
		} else if (phaseInfo.startsWith("colorLabels")) {
			for (int i=0; i<phase.length; i++) {
				boolean gef = false;
				int ii = 0;
				while (!gef && ii < phID.length) {
					if (phID[inReOrder[ii++]] == phID[i]) gef = true;
				}
				ii--;
				// Gray label images show one value, RGB images all three channels.
				String rgb = "" + new Color(phID[i]).getRed();
				if (typus == ImagePlus.COLOR_RGB) 
					rgb = "" + new Color(phID[i]).getRed() + ", " +
						new Color(phID[i]).getGreen() + ", " + new Color(phID[i]).getBlue();
				peelingPhase[i] = phase[i] + ",   ID = " + ii + ",   val = " + rgb;
				ch.add(peelingPhase[i]);
			}
		}
	    
		// Keeps a remembered index inside the new item count.
		if (peelingPhaseIndex >= ((Choice)choices.elementAt(1)).getItemCount())
			peelingPhaseIndex = ((Choice)choices.elementAt(1)).getItemCount() - 1;
		((Choice)choices.elementAt(1)).select(peelingPhaseIndex);
				
		if (phaseInfo.startsWith("32BitPlanes"))
			createPhaseMask(order, CHOICE_IND_TAB, idata, idata);
		// Sets the initial enabled state of the dependent fields on a separate thread.
		new EnableDisableThread(this, stackSize, processStack, evalTypeIndex, 
				doPeeling, write2File, gd).start();	

		hlp = new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();
		IJ.showStatus("Phase Image Evaluation: select");
		IJ.showProgress(100, 100);
		
		gd.addDialogListener(this);
		gd.showDialog();
		 
		if (gd.wasCanceled())     return false;
		if (gd.invalidNumber()) {
			IJ.error("Error", "Invalid input number");
			return false;
		}
		// Registering the class keeps ImageJ from unloading it, so the static settings last until
		// the next run.
		IJ.register(this.getClass());
		return true;
	}

	/**
	 * Extends strGetPhaseInfo's result to {Info text, names, rank, color, identifiers}. Rank is
	 * the order position, and color is the COLORS entry for plane phases or the pixel value for
	 * color labels.
	 */
	public static Object []imaGetPhaseInfo(String phaseInfo, int [][]idata,
	int bitdepth) {
		Object []ret = strGetPhaseInfo(phaseInfo, idata, bitdepth, null);
		phaseInfo    = (String)ret[0];
		String []phas= (String[])ret[1];
		int []order  = (int []) ret[2]; 
		int []ph     = (int []) ret[3];
		
		int []bit    = new int [phas.length]; 
		int []col    = new int [phas.length]; 
		
		int []orderR = new int [order.length];
		// orderR[k] is the phase whose order number is k.
		for (int i=0; i<order.length; i++) orderR[order[i]] = i; 
		
		if (phaseInfo.startsWith("32BitPlanes")) {
			for (int j=0; j<phas.length; j++) {
				boolean geb = false;
				int jj = 0;
				while (!geb && jj < ph.length) {
					if (CHOICE_IND_TAB[orderR[jj++]] == ph[j]) geb = true;
				}
				// The search loop passes one step beyond its match; when nothing matches, jj ends
				// at the last position.
				jj--;
				bit[j] = order[j];
				col[j] = COLORS[jj];
			}
		} else if (phaseInfo.startsWith("colorLabels")) {
			for (int j=0; j<phas.length; j++) {
				boolean geb = false;
				int jj = 0;
				while (!geb && jj < ph.length) {
					if (ph[orderR[jj++]] == ph[j]) geb = true;
				}
				jj--;
				bit[j] = jj;
				col[j] = ph[j];
			}
		}
		return new Object [] {phaseInfo, phas, bit, col, ph};
	}
	
	/**
	 * Turns bit-plane pixels into one COLORS value per pixel. For each order j, the bit at the
	 * table entry of the phase with that order is tested, so the highest order among the set bits
	 * wins. Pixels with none of these bits set keep their value in idata2.
	 */
	public static boolean createPhaseMask(int []order, int []choiceBitNumberTab, 
	int [][]idata, int [][]idata2) {
		int num1 = order.length;
		
		int [] orderNew = new int[num1];
		for (int i = 0; i < num1; i++) orderNew[order[i]] = i;
		
		int [][]dataTemp = new int [idata.length][idata[0].length];
		
		// dataTemp stores order + 1, keeping 0 for pixels without a phase. For bits of the phases
		// with orders 0 and 2, it ends at 3 and the pixel becomes COLORS[2].
		for (int s=0; s<idata.length; s++)
			for (int i=0; i<idata[s].length; i++)
				for (int j=0; j<num1; j++)
					if ((idata[s][i] & (int)Math.pow(2, choiceBitNumberTab[orderNew[j]])) > 0)
						dataTemp[s][i] = j+1; //+1 == zero reserved for exclusion of unspecified phases
		
		// Never true: dataTemp was just allocated, and an empty idata already fails at idata[0].
		if (dataTemp == null || dataTemp.length <= 0) return false;
		// Colors are written only after all pixels have been read, so callers may pass the same
		// array as idata and idata2.
		for (int s=0; s<dataTemp.length; s++)
			for (int i=0; i<dataTemp[s].length; i++)
				if (dataTemp[s][i] > 0) idata2[s][i] = COLORS[dataTemp[s][i]-1];
		return true;
	}
	
    /**
     * Reads every field in the order it was added to the dialog and stores it in the static
     * settings. It starts a thread to update the enabled states, toggles entries of the data list
     * when the data image choice changes and rebuilds macroStr. It returns true, so every input is
     * accepted.
     */
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
    	dxyz[0] = gd.getNextNumber();
    	dxyz[1] = gd.getNextNumber();
    	dxyz[2] = gd.getNextNumber();

    	// Choice 0 is the data image choice, choice 1 the peeling phase, choice 2 the mask, and
    	// choice 3 the evaluation type.
    	imagesListIndex = gd.getNextChoiceIndex();
    	doEvalSpec = gd.getNextBoolean();
    	doDisOver = gd.getNextBoolean();
    	
    	doPeeling  = gd.getNextBoolean();
    	
    	peelingPhaseIndex = gd.getNextChoiceIndex();
    	peelingRads = gd.getNextString().trim();
    	
    	welchePhasen = gd.getNextString().trim();
    	
    	sourcesMaskIndex = gd.getNextChoiceIndex();
    	write2File = gd.getNextBoolean();
    	ofilnamTxt = gd.getNextString();
		// The stack fields exist only for stacks, so they are read only then.
		if (stackSize > 1) {
			processStack = gd.getNextBoolean();
			evalTypeIndex= gd.getNextChoiceIndex();
		}
		new EnableDisableThread(this, stackSize, processStack, evalTypeIndex, 
			doPeeling, write2File, this.gd).start();
		
    	dataImagesAdd = gd.getNextText();
    	
	    if (e != null) {
	    	Vector choices = gd.getChoices();
	    	// Choosing an image adds "entry\n" to the list, while choosing an image that is
	    	// already listed removes its first occurrence and the following character. Index 0,
	    	// the empty entry, does nothing.
	    	if (e.getID() == ItemEvent.ITEM_STATE_CHANGED && (Choice)choices.elementAt(0) == e.getSource()) {
		    	if (((Choice)choices.elementAt(0)).getSelectedIndex() > 0) {
		    		if (dataImagesAdd.indexOf(imagesList[imagesListIndex] + "\n") < 0)
		    			 dataImagesAdd += imagesList[imagesListIndex] + "\n";
		    		else {
		    			String entry = imagesList[imagesListIndex];
		    			dataImagesAdd = dataImagesAdd.substring(0, dataImagesAdd.indexOf(entry)) +
		    				dataImagesAdd.substring(dataImagesAdd.indexOf(entry) + entry.length() + 1);
		    		}
			    	gd.getTextArea1().setText(dataImagesAdd);
			    }
	    	}
	    }
	    
    	// Records the settings as a macro call string for the report header.
    	macroStr = "run(\"xPhase Image Evaluation\", \" xsize=" + dxyz[0] + " ysize=" + dxyz[1] + " zsize=" + dxyz[2] +
    	" peeling=" + doPeeling;
		if (peelingPhase.length > peelingPhaseIndex)
			macroStr += " phase=[" + peelingPhase[peelingPhaseIndex] + "]";
    	macroStr += " radii=" + peelingRads + " write=" + write2File + " output=" + ofilnamTxt + 
    		" entire=" + processStack + " evaluation=[" + evalType[evalTypeIndex] + "]\";"; 
    	
    	return true;
    }
    
    /**
     * Enables and disables dialog fields to match the current options. Field indices follow the
     * order of addition in showDialog: choice 1 peeling phase, choice 3 evaluation type, string
     * fields 0–1 peeling, 2 output file, numeric field 2 z size.
     */
    private static class EnableDisableThread extends Thread {
    	/**
    	 * Copies of the settings taken when the thread is created, so the thread works with that
    	 * moment's values.
    	 */
    	private int stackSize = 0;
    	private boolean processStack = false;
    	private int evalTypeIndex = 0;
    	private boolean doPeeling = false;
    	private boolean write2File= false;
    	private GenericDialog gd;
    	private final xPhase_Image_Evaluation owner;
    	
    	public EnableDisableThread(xPhase_Image_Evaluation owner, int stackSize,
    	boolean processStack, int evalTypeIndex, 
    	boolean doPeeling, boolean write2File, GenericDialog gd) {
    		super();
    		this.owner 			= owner;
    		this.stackSize 		= stackSize;
    		this.processStack  	= processStack;
    		this.evalTypeIndex	= evalTypeIndex;
    		this.doPeeling		= doPeeling;
    		this.write2File		= write2File;
    		this.gd 			= gd;
    	}
    	
		/**
		 * With stack processing off, the evaluation type is shown as index 0 and locked. The z
		 * size field is only enabled for 3D evaluation.
		 */
		public void run() {
			if (stackSize > 1) {
				Vector choices = gd.getChoices();
				if (processStack) {
					((Choice)choices.elementAt(3)).setEnabled(true);
				} else {
					// Only the thread's own copy is reset; the static evalTypeIndex is updated
					// when the dialog is read again.
					evalTypeIndex = 0;
					if (!IJ.macroRunning())
						 ((Choice)choices.elementAt(3)).select(evalTypeIndex);
					((Choice)choices.elementAt(3)).setEnabled(false);
				}
			}
			
			Vector choices = gd.getChoices();
			Vector stringFields = gd.getStringFields();
	        if (doPeeling) {
				((Choice)choices.elementAt(1)).setEnabled(true);
				((TextField)stringFields.elementAt(0)).setEnabled(true);
				((TextField)stringFields.elementAt(1)).setEnabled(true);
	        } else {
				((Choice)choices.elementAt(1)).setEnabled(false);
				((TextField)stringFields.elementAt(0)).setEnabled(false);
				((TextField)stringFields.elementAt(1)).setEnabled(false);
	        }
	        
	        if (write2File) {
				((TextField)stringFields.elementAt(2)).setEnabled(true);
	        } else {	        
				((TextField)stringFields.elementAt(2)).setEnabled(false);
	        }
			
	        Vector numericFields = gd.getNumericFields();
	        if (processStack && evalTypeIndex == 2) {
				((TextField)numericFields.elementAt(2)).setEnabled(true);        	
	        } else {
				((TextField)numericFields.elementAt(2)).setEnabled(false);
	        }
		}
	}
    
	/**
	 * Timer callback. It shows the status text from ijps when that is set.
	 */
	public void actionPerformed(ActionEvent e) {
    	if (e.getSource() == monitor) {
			if (ijps != null) IJ.showStatus(ijps.getStr());
    	}
    }
}
