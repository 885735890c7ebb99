package xjava.particle;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xPlot;
import xjava.file.xImageVolIO;
import xjava.file.xProps;
import xjava.filter.xRoundness;
import xjava.gauss.xGauss;
import xjava.morph.xnLabeln;
import xjava.surface.xMarching;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;
import xjava.utilities.xMinMax;

/**
 * The class xParticleSizeDistribution determines size distributions of 
 * particles in an image volume from segmented and labeled particle masks.
 * <p>
 * To each particle, the following parameters are assigned (where stored with
 * the parameter names in parentheses): 
 * <ul>
 * <li> number of touching borders (int[] borderNum)
 * <li> particle volume (int[] sizes)
 * <li> particle area (double[] surfs)
 * <li> particle radius equivalent (double[] radii)
 * <li> maximal diameter (double[] diams)
 * <li> roundness (double[] rounds)
 * <li> centre of gravity (double[][] cxyzs)
 * <li> inertia matrix (double[][][] txyzs)
 * <li> inertia moments, the eigenvalues of the inertia matrix (double[][] rrs)
 * <li> eigenvectors (double[][][] evecs)
 * <li> weighted particle count according to number of bounderies (double[] partWeiCnts) 
 * <li> image value (double[] imvals, if available)
 * </ul> 
 * Particles are read either from an image file or image directory, from a 
 * data buffer, or from a previously written parameter file.
 * <p>
 * The resulting parameters are printed to standard output, one columns for 
 * each parameter.  The parameters desired for output are specified with the 
 * '-p' option.  The columns appear in the order of the entries as they are 
 * defined in the option '-p'.
 * <p>
 * <b>Example calls:</b> 
 * <pre>
 * 1.:
 * ---
 *   java xjava.particle.xParticleSizeDistribution -p iv 
 *        -f E:/Data/user/Bilder/Cryo/sample01/  
 *           5mask/xmskMsk_x1001.0000.tif
 *
 *> 
 * calculates the PSD of the 2D image 'xmskMsk_x1001.0000.tif' and prints out
 * two columns, the particle ID's and the particle volumes, for each particle.
 * 
 * 2.:
 * ---
 *   java xjava.particle.xParticleSizeDistribution  
 *        -f Cryo/sample01/  -l -a -p irvV
 * 
 *>
 * calculates the PSD from a 3D image volume from the specified directory, 
 * removes an eventual void border (if present) for assuring accurate border
 * corrections, performs a border correction by doubling border particles for
 * the calculation of the pore radius (default!), and prints out for each 
 * single particle 1. the particle index, 2. the particle radius equivalent, 
 * 3. the particle volume, and 4. the cumulated particle volume.
 * 
 * 3.:
 * ---
 *   java xjava.particle.xParticleSizeDistribution  
 *        -f Cryo/sample01/  -l -a 
 *        -p irzmvVwc -t v -r 1,10,100,1000,10000,100000 -b 2 -c 1 
 * 
 * 
 * >
 * calculates the PSD from a 3D image volume from the specified directory, 
 * removes an eventual void border (if present) for assuring accurate border
 * corrections, performs a border correction by doubling border particles, 
 * defines five different bins for the particle sizes (because of option '-t 
 * v') and accumulates / averages the results in each bin, and finally prints 
 * out 7 values for each bin.  The values are 1. the cluster index, 2. the 
 * mean particle radius, 3. the upper limits of the cluster values (i.e. 
 * particle sizes), 4. the achieved mean values of the cluster values, 5. the 
 * particle volume for each cluster, 6. the cumulated particle volumes 
 * starting from large particles (option '-c'), 7. the particle number 
 * weighted according to the number of bounderies, and 8. the number of 
 * particles for each cluster.  The text with the resulting table is redirected
 * to a file 'x.txt'.
 * </pre> 
 * @see xjava.particle.xParticleMainAxis
 */
public class xParticleSizeDistribution {
	
	// ###############################################################
	// ### DECLARE / INITIALIZE CLASS VARIABLES AND DEFAULT VALUES ###
	// ###############################################################
	
	/** Image file or directory of the mask image stack */
	public String rootDir;
	/** Pore size distribution data filename, if any */
	public String filnamPSD = null;
	/** Pore size distribution data title, if any */
	public String titlePSD = null;
	/** Log information? */
	public int doLog = 1;	
	/** X resolution */
	public int mx;
	/** Y resolution */
	public int my;
	/** Z resolution */
	public int mz;
	/** Total volume */
	public int totvol;
	/** Keeps particle volume */
	public int parvol;
	/** Background value */
	public int background;
	/** Color type of the input image (determines the background value) */
	public int colType;
	/** Voxel resolution in X */
	public double dx = 1.0;
	/** Voxel resolution in Y */
	public double dy = 1.0;
	/** Voxel resolution in Z */
	public double dz = 1.0;
	/** Minimal value of input data */
	public double mini;
	/** Maximal value of input data */
	public double maxi;
	/** Subtract void border around the image volume, before applying labelling? */
	public int adjBorder = 0;
	/** Border correction */
	public int borderCorr = 2;
	// 0: none 
	// 1: skip border particles, 
	// 2: double value at each border
	/** Cumulate starting with small (0) or large (1) particles? */
	public int cumul = 0;	
	
	/** Approximate "raw" image values of particles */
	public double[] imvals = null;
	/** Particles.  Every element contains the ordered voxel raster indices for the particle */
	public int[][] part = null;
	/** Number of touching borders */
	public int[] borderNum = null;
	/** Particle counts */
	public int[] partCounts = null;
	/** Cumulated particle counts */
	public int[] partCountsCumul = null;
	/** Half size of Gauss kernel (for surface calculation), in each dimension */
	public int[] halfsiz = null;
	/** Particle counts, weighted according to the number of boundaries */
	public double[] partWeiCnts = null;
	/** Cumulated particle counts, weighted according to the number of boundaries */
	public double[] partWeiCntsCumul = null;
	/** Particle radius equivalents */
	public double[] radii = null;
	/** Particle maximum diameters */
	public double[] diams = null;
	/** Particle roundnesses */
	public double[] rounds = null;
	/** Particle volumes (in voxels) */
	public int[] sizes = null;	
	/** Particle surfaces */
	public double[] surfs = null;
	/** Cumulated particle volumes (in voxels) */
	public int[] sizesCumul = null;
	/** Cumulated particle surfaces */
	public double[] surfsCumul = null;
	/** Centre of gravity coordinates (i.e. 3 coordinates for each particle) */
	public double[][] cxyzs = null;
	/** Inertia tensors (for each axis system, one 3D tensor for each particle) */
	public double[][][] txyzs = null;
	/** Inertia moments (for each axis system, i.e. three values for each particle) */
	public double[][] rrs = null;
	/** Main axis directions (for each eigen system, one 3D cosine direction matrix for each particle) */
	public double[][][] evecs = null;
	/** Object type */
	public String objtype = "cub";
	/** Axis lengths of the equivalent ellipsoid or cuboid, in eigenvalue order: 
	 * in 3D: ( LX, LY, LZ ) 
	 * in 2D: ( LX, LY ) 
	 */
	public double[][] ells = null;

	/** Binned particle size values (for clustering, upper limits of the binned values) */
	public double[] cBins = null;
	/** Sigma of Gauss kernel (for surface calculation) */
	public double[] sigma = null;
	/** Cluster type */
	public char typ = 'r';
	/** Cluster image values */
	public double[] cImvals = null;
	/** Cluster particle borders */
	public int[] cBorderNum = null;
	/** Cluster particle counts */
	public int[] cPartCounts = null;
	/** Cumulated cluster particle counts */
	public int[] cPartCountsCumul = null;
	/** Cluster particle counts, weighted according to the number of boundaries */
	public double[] cPartWeiCnts = null;
	/** Cumulated cluster particle counts, weighted according to the number of boundaries */
	public double[] cPartWeiCntsCumul = null;
	/** Cluster means */
	public double[] cMean = null;
	/** Cluster radius equivalents */
	public double[] cRadii = null;
	/** Cluster maximum diameters */
	public double[] cDiams = null;
	/** Cluster roundnesses */
	public double[] cRounds = null;
	/** Cluster volumes (in voxels) */
	public int[] cSizes = null;	
	/** Cluster surfaces */
	public double[] cSurfs = null;
	/** Cumulated cluster volumes (in voxels) */
	public int[] cSizesCumul = null;
	/** Cumulated cluster surfaces */
	public double[] cSurfsCumul = null;
	/** Centre of gravity coordinates (i.e. 3 coordinates for each particle) */
	public double[][] cCxyzs = null;
	/** Inertia tensors (for each axis system, one 3D tensor for each particle) */
	public double[][][] cTxyzs = null;
	/** Inertia moments (for each axis system, i.e. three values for each particle) */
	public double[][] cRrs = null;
	/** Main axis directions (for each eigen system, one 3D cosine direction matrix for each particle) */
	public double[][][] cEvecs = null;
	/** Either for equivalent ellipsoid or cube: 
	 * in 3D: ( LX, LY, LZ, RA, RZ, PSI ) 
	 * in 2D: ( LX, LY, RA, PSI ) 
	 */
	public double[][] cElls = null;
	
	/** Do 2D instead of 3D calculations? */
	public boolean do2D = false;
	/** Dont sort particles in the sequence they appear in the mask image? */
	public boolean dontSort = false;
	/** Has the particle parameter set been sorted? (for internal use only) */
	public boolean sorted = false;

	/** Print stream */
	public static PrintStream ps = System.out;

	// ###################################
	// ### MAIN METHOD FOR COMMAND LINE
	// ###################################
		
	/**
	 * Main methods which calls the function for printing the particle size
	 * distribution to output, based on user-specified properties.
	 * <p>
	 * USAGE:
	 * <p>
	 * Path to file or directory containing the image mask, one of:
	 * <wl><li> a particle mask image file containing particle mask images for 2D evaluation. 
	 * <li> or the subdirectory containing a particle mask image volume for 3D evaluation. 
	 * </wl>
	 * The resulting parameters are printed to standard output, one columns for
	 * each 
	 * parameter.  The parameters desired for output are specified with the '-p'
	 * option.  The columns appear in the order of the entries as they are 
	 * defined in the option '-p'.  The following optional parameters are 
	 * possible for output:
	 * 
	 * <wl><li> particle ID ('i')
	 *     <li> image value of particle ('t')
	 *     <li> particle volume ('v')
	 *     <li> cumulative particle volume ('V')
	 *     <li> particle surface area ('a')
	 *     <li> cumulative particle surface area ('A')
	 *     <li> mean particle radius ('r')
	 *     <li> maximum particle diameter ('d')
	 *     <li> particle roundness ('s')
	 *     <li> number of particle borders ('b')
	 *     <li> particle count ('c')
	 *     <li> cumulative particle count ('C')
	 *     <li> particle count weighted according to the number of boundaries ('w')
	 *     <li> cumulative particle count weighted according to the number of boundaries ('W')
	 *     <li> centre of gravity of particle ('g')
	 *     <li> inertia matrix of particle ('p')
	 *     <li> inertia moments of particle ('q')
	 *     <li> main axis of particle ('x')
	 *     <li> equivalent ellipsoid / cube of particle ('e')
	 *     <li> boundary value in case of clustering ('z')
	 *     <li> cluster mean value in case of clustering ('m')
	 * </wl>
	 * 
	 * Option -b allows a border correction of the clipped particles.  The 
	 * correction is applied to the resulting pore radii only (i.e. not for 
	 * the pore volume).
	 * The particle volumes and surfaces can also be cumulated starting from 
	 * small or from large particles, depending on option '-c'.  In practise,
	 * there appear particle volumes where there is a void border around the
	 * volume with a width of one pixel.  Such borders can be removed using 
	 * option '-a'.
	 * For default, the program only plots out the resulting parameter fields.
	 * Supplementary information (command, print options, volume and voxel 
	 * size, # particles...) is printed whenever option '-l' is selected.
	 * For default, the function plots a separate parameter set for each 
	 * particle.
	 * <p>
	 * The program also allows several types of clustering of the parameter 
	 * sets.  It option '-r' is selected, clustering is active.  Clustering 
	 * means summing up or averaging the parameters for each interval.
	 * Clustering intervals are defined with the option '-r' which allows 
	 * Matlab syntax (e.g. 1:100, etc.).  The option '-t' defines the 
	 * parameter for which clustering is performed.
	 * <p>
	 * <b>Example calls:</b> 
	 * <pre>
	 *   1.:
	 *   ---
	 *       java xjava.particle.xParticleSizeDistribution -p iv 
	 *            -f E:/Data/user/Bilder/Cryo/sample01/  
	 *               5mask/xmskMsk_x1001.0000.tif
	 *    
	 *   >
	 *  calculates the PSD of the 2D image 'xmskMsk_x1001.0000.tif' and prints out
	 *  two columns, the particle ID's and the particle volumes, for each particle.
	 *   
	 *   2.:
	 *   ---
	 *       java xjava.particle.xParticleSizeDistribution  
	 *            -f Cryo/sample01/  -l -a -p irvV
	 *    
	 *   >
	 *  calculates the PSD from a 3D image volume from the specified directory, 
	 *  removes an eventual void border (if present) for assuring accurate border
	 *  corrections, performs a border correction by doubling border particles for
	 *  the calculation of the pore radius (default!), and prints out for each 
	 *  single particle 1. the particle index, 2. the particle radius equivalent, 
	 *  3. the particle volume, and 4. the cumulated particle volume.
	 *   
	 *   3.:
	 *   ---
	 *       java xjava.particle.xParticleSizeDistribution  
	 *            -f Cryo/sample01/  -l -a 
	 *            -p irzmvVwc -t v -r 1,10,100,1000,10000,100000 -b 2 -c 1                 
	 * 
	 *   
	 *   >
	 *  calculates the PSD from a 3D image volume from the specified directory, 
	 *  removes an eventual void border (if present) for assuring accurate border
	 *  corrections, performs a border correction by doubling border particles, 
	 *  defines five different bins for the particle sizes (because of option '-t
	 *  v') and accumulates / averages the results in each bin, and finally prints 
	 *  out 7 values for each bin.  The values are 1. the cluster index, 2. the 
	 *  mean particle radius, 3. the upper limits of the cluster values (i.e. 
	 *  particle sizes), 4. the achieved mean values of the cluster values, 5. the 
	 *  particle volume for each cluster, 6. the cumulated particle volumes 
	 *  starting from large particles (option '-c'), 7. the particle number 
	 *  weighted according to the number of bounderies, and 8. the number of 
	 *  particles for each cluster.  The text with the resulting table is redirected
	 *  to a file 'x.txt'.
	 *   </pre> 	
	 *   @param args see instruction text displayed when calling the function
	 */	
	public static void main ( String[] args ) {
		
		// ### LOCAL VARIABLES;
		// ### DEFAULT VALUES
		
		// INPUT IMAGE
		// Command line options
		// ====================
		String filnam = "E:/Data/user/Bilder/Cryo/sample01/5mask/xmskMsk_x1001.0000.tif";		
		// Image file or directory given on the command line (null if not given)
		String filnamDef = null;
				
		// Voxel resolution
		double[] dxyz = null;
		
		// Print options
		String printopts = "";
		
		// Object type
		String objtype = "cub";
		
		// Border correction: none (0), skip (1), or double (2)
		int borderCorr = 2;
		
		// Cumulate starting with small (0) or large (1) particles?
		int cumul = 0;
		
		// Cluster values
		String clusterVals = null;
		
		// Cluster kind
		char ktype = 'r';
		
		// Sigma of Gauss filter for surface calculation
		double[] sigma = null;
		
		// Half size of Gauss filter for surface calculation
		int[] hfsz = null;
		
		// Subtract void border around the volume?
		boolean subtrBorder = false;
		// Was the option for subtracting the border given?
		boolean subtrBorderSet = false;
				
		// Do 2D instead of 3D calculations?
		boolean do2D = false;
		
		// Dont sort particles in the sequence they appear in the mask image?
		boolean dontSort = false;
		
		// Log information?
		int doLog = 1;
		
		// Write particle histogram to output file
		String filnamPSD = null;
		
		// Read particle histogram from input file
		String filnamPSDIn = null;

		// Plot mode
		int mode = 0;

		// Plot file
		String plotFile = null;
				
		// Window size
		int[] sz = new int[] { 1024, 512 };
		
		Object[] out = xArgs.getArgs( args, "xjava.particle.xParticleSizeDistribution", 
"Calculates the particle size distribution (PSD) from a stack of images containing segmented and labeled particles.  " +
"Either a single image representing a 2D area, or all TIFF images from a given directory representing a 3D volume can be defined as input ('-f' option).\n" +
"The resulting parameters are printed to standard output, one columns for each parameter.  " + 
"The parameters desired for output are specified with the '-p' option.  " +
"The columns appear in the order of the entries as they are defined in the option '-p'.  " +
"The following optional parameters are possible for output:\n" +
"- particle ID ('i')\n" +
"- image value of particle ('t')\n" +
"- particle volume ('v')\n" +
"- cumulative particle volume ('V')\n" +
"- particle surface area ('a')\n" +
"- cumulative particle surface area ('A')\n" +
"- mean particle radius ('r')\n" +
"- maximum particle diameter ('d')\n" +
"- particle roundness ('s')\n" +
"- number of particle borders ('b')\n" +
"- particle count ('c')\n" +
"- cumulative particle count ('C')\n" +
"- particle count weighted according to the number of bounderies ('w')\n" +
"- cumulative particle count weighted according to the number of bounderies ('W')\n" +
"- centre of gravity of particle ('g')\n" +
"- inertia matrix of particle ('p')\n" +
"- inertia moments of particle ('q')\n" +
"- main axis of particle ('x')\n" +
"- equivalent ellipsoid / cube of particle ('e')\n" +
"- boundary value in case of clustering ('z')\n" +
"- cluster mean value in case of clustering ('m')\n" +
"Option -b allows a border correction of the clipped particles.  " +
"The correction is applied to the resulting pore radii only (i.e. not for the pore volume).  " +
"The particle volumes and surfaces can also be cumulated starting from small or from large particles, depending on option '-c'.  " +
"In practise, there appear particle volumes where there is a void border around the volume with a width of one pixel.  " +
"Such borders can be removed using option '-a'.  " +
"For default, the program only plots out the resulting parameter fields.  " + 
"Supplementary information (command, print options, volume and voxel size, # particles...) is printed whenever option '-l' is selected.  " +
"For default, the function plots a separate parameter set for each particle.\n" + 
"The program also allows several types of clustering of the parameter sets.  " +
"It option '-r' is selected, clustering is active.  " + 
"Clustering means summing up or averaging the parameters for each interval.  " +
"Clustering intervals are defined with the option '-r' which allows Matlab syntax (e.g. 1:100, etc.).  " +
"The option '-t' defines the parameter for which clustering is performed.\n" +
"Example calls: \n" +
"\n" +
"1.:\n" +
"---\n" +
">\n" +
"> java xjava.particle.xParticleSizeDistribution -p iv \n" +
"-f E:/Data/user/Bilder/Cryo/sample01/ 5mask/xmskMsk_x1001.0000.tif\n" +
">\n" +
"calculates the PSD of the 2D image 'xmskMsk_x1001.0000.tif' and prints out " +
"two columns, the particle ID's and the particle volumes, for each particle.\n" +
"2.:\n" +
"---\n" +
">\n" +
"> java xjava.particle.xParticleSizeDistribution \n" +
"-f Cryo/sample01/ -l -a -p irvV\n" +
">\n" +
"calculates the PSD from a 3D image volume from the specified directory, " +
"removes an eventual void border (if present) for assuring accurate border " +
"corrections, performs a border correction by doubling border particles for " +
"the calculation of the pore radius (default!), and prints out for each " +
"single particle 1. the particle index, 2. the particle radius equivalent, " +
"3. the particle volume, and 4. the cumulated particle volume.\n" +
"3.:\n" +
"---\n" +
">\n" +
"> java xjava.particle.xParticleSizeDistribution \n" +
"-f Cryo/sample01/ -l -a -p irzmvVwc -t v -r 1,10,100,1000,10000,100000 -b 2 -c 1 > x.txt\n" +
">\n" +
"calculates the PSD from a 3D image volume from the specified directory, " +
"removes an eventual void border (if present) for assuring accurate border " +
"corrections, performs a border correction by doubling border particles, " +
"defines five different bins for the particle sizes (because of option '-t " +
"v') and accumulates / averages the results in each bin, and finally prints " +
"out 7 values for each bin.  The values are 1. the cluster index, 2. the " +
"mean particle radius, 3. the upper limits of the cluster values (i.e. " +
"particle sizes), 4. the achieved mean values of the cluster values, 5. the " +
"particle volume for each cluster, 6. the cumulated particle volumes " +
"starting from large particles (option '-c'), 7. the particle number " +
"weighted according to the number of bounderies, and 8. the number of " +
"particles for each cluster.  The text with the resulting table is redirected " +
"to a file 'x.txt'.",
		
		new xArgs()
	.put(		"-f  <filename>", 's', "Image file or image directory containing particle mask images for 3D evaluation.  (Default: '" + filnamDef + "')" )
	.put(    "-s  <dx dy [dz]>", 'd', "Set voxel size in x, y, z.  (Default: '" + dxyz + "')", 0 )
	.put(    "-p  <[itvVaArdsbcCwWgpqxezm]>", 's', "Print out what:\n" +
"particle ID ('i')\n" +
"image value of particle ('t')\n" +
"particle volume ('v')\n" +
"cumulative particle volume ('V')\n" +
"particle surface areas ('a')\n" +
"cumulative particle surface area ('A')\n" +
"mean particle radius ('r')\n" +
"maximum particle diameter ('d')\n" +
"particle roundness ('s')\n" +
"number of particle borders ('b')\n" +
"particle count ('c')\n" +
"cumulative particle count ('C')\n" +
"particle count weighted according to the number of bounderies ('w')\n" +
"cumulative particle count weighted according to the number of bounderies ('W')\n" +
"centre of gravity of particle ('g')\n" +
"inertia matrix of particle ('p')\n" +
"inertia moments of particle ('q')\n" +
"main axis of particle ('x')\n" +
"equivalent ellipsoid / cube of particle ('e')\n" +
"boundary value in case of clustering ('z')\n" +
"cluster mean value in case of clustering ('m')\n" +
 "(Default: '" + printopts + "')" )
	.put(    	   "-y  <objectType>", 's', "Equivalent particle ellipsoids or cuboids ('cub': rectangle / cuboid, 'ell': ellipse / ellipsoid).  (Default: " + objtype + ")" )
	.put(     "-b  <correct>", 'i', "Border correction: none (0), skip border particles (1), or double value at each borcer (2).  (Default: '" + borderCorr + "')" )
	.put(       "-c  <cumul>", 'i', "Cumulate particle volumes / surfaces starting from small (0) or large (1) particles.  (Default: '" + cumul + "')" )
	.put(  "-r  <[vals]>", 's', "Cluster values for summing up clusters of particles for various particle classes.  Uses Matlab notation, that is, ':' is allowed, i.e. '1:3' means 1,2,3 or '0.5:0.1:0.7,1:3,10' means 0.5,0.6,0.7,1,2,3,10 (comma separated numbers are allowed as well).  (Default: '" + clusterVals + "')" )
	.put(    "-t  <[rvabdst]>", 's', "Cluster types for summing up clusters of particles for various particle classes: specify one of the characters 'r' (particle radii), 'v' (particle volumes), 'a' (particle surface areas), 'b' (particle borders), 'd' (maximum diameters), 's' (particle roundness), 't' (image value of particle).  (Default: '" + ktype + "')" )
	.put("-g  <sigma[xyz] halfsize[xyz]>", 'd', "Sigma and half size of Gauss filter for surface calculation.  (Default: '" + sigma + ", " + hfsz + "')", 0 ) 
	.put(						"-a", 'b', "Subtract void border around the volume?  (Default: '" + subtrBorder + "')" )
	.put(						"-d", 'b', "Do 2D instead of 3D calculations?  (Default: '" + do2D + "')" )
	.put(						"-k", 'b', "Dont sort particles?  (Default: '" + dontSort + "')" )
	.put(               "-l  <doLog>", 'i', "Log supplementary information (i.e. command, print options, volume and voxel size, # particles...), 0: none, 1: some, 2: all.  (Default: '" + doLog + "')" )
	.put(         "-o  <filename>", 's', "Write particle histogram to output file.  (Default: '" + filnamPSD + "')" )
	.put(         "-i  <filename>", 's', "Read particle histogram from input file.  (Default: '" + filnamPSDIn + "')" )
	.put(               	   "-m", 'i', "Plot mode: no plot (0), plot in one single graph (1), plot in multiple graphs (2).  (Default: '" + mode + "')" )
	.put(         "-h  <[plotfilnam]>", 's', "Graphically plot information?  If an optional file name is provided (either with extension .png or .eps), the plot is written to file.  (Default: " + plotFile + ")" )
	.put(              "-e  <sizx sizy>", 'i', "Display size in x and y.  (Default: " + sz[0] + ", " + sz[1] + ")", 2 )
	);
		
		// Image file or directory
		int k = 0;
		if ( out[ k++ ] != null ) {
			
			filnam = filnamDef = (String)out[k - 1];
		
		}
		
		// Voxel resolution
		if ( out[ k++ ] != null )
			dxyz = (double[])out[k - 1];
								
		// Print options
		if ( out[ k++ ] != null )
			printopts = (String)out[k - 1];
								
		// Equivalent particle ellipsoids or cuboids
		if ( out[ k++ ] != null )
			objtype = (String)out[k - 1];
		
		// Border correction (1: skip border particles, 2: double value at each border)
		if ( out[ k++ ] != null )
			borderCorr = ((Integer)out[ k - 1 ]).intValue();
		
		// Cumulate starting with small (0) or large (1) particles?
		if ( out[ k++ ] != null )
			cumul = ((Integer)out[ k - 1 ]).intValue();
		
		// Summing up clusters of particles for various particle classes
		if ( out[ k++ ] != null )
			clusterVals = (String)out[k - 1];
		
		// Cluster type
		if ( out[ k++ ] != null )
			ktype = ((String)out[k - 1]).charAt(0);
		
		// Sigma and half size of gaussfilter for surface calculation
		if ( out[ k++ ] != null ) {
			
			double[] dbl = (double[])out[k - 1];
			if ( dbl != null ) {
				
				if ( dbl.length == 2 ) {
				
					sigma = new double[] { dbl[0], dbl[0], dbl[0] };
					hfsz = new int[] { (int)dbl[ 1 ], (int)dbl[ 1 ], (int)dbl[ 1 ] };
				
				}
				else if ( dbl.length == 6 ) {
				
					sigma = new double[] { dbl[0], dbl[1], dbl[2] };
					hfsz = new int[] { (int)dbl[ 3 ], (int)dbl[ 4 ], (int)dbl[ 5 ] };
				
				}
				
			}
			
		}
		
		// Subtract void border around the volume?
		if ( out[ k++ ] != null ) {
			
			subtrBorderSet = true;
			subtrBorder = ((Boolean)out[ k - 1 ]).booleanValue();
		
		}
		
		// Do 2d instead of 3d calculations?
		if ( out[ k++ ] != null ) {
			
			do2D = true;
			do2D = ((Boolean)out[ k - 1 ]).booleanValue();
		
		}
		
		// Dont sort particles?
		if ( out[ k++ ] != null ) {
			
			dontSort = true;
			dontSort = ((Boolean)out[ k - 1 ]).booleanValue();
		
		}
		
		// Log information
		if ( out[ k++ ] != null )
			doLog = ((Integer)out[ k - 1 ]).intValue();
		
		// Write particle histogram to output file
		if ( out[ k++ ] != null )
			filnamPSD = (String)out[k - 1];
		
		// Read particle histogram from input file
		if ( out[ k++ ] != null )
			filnamPSDIn = (String)out[k - 1];
		
		// Plot mode
		if ( out[ k++ ] != null )
			mode = ((Integer)out[ k - 1 ]).intValue();
		
		// Plot file
		if ( out[ k++ ] != null ) {
			
			plotFile = (String)out[k - 1];
			plotFile = plotFile.replace( '\\', '/' ).trim();
			// A value starting with '-' is the next option rather than a file name, so the plot is
			// shown without writing a file.
			if ( plotFile.startsWith( "-" ) )
				plotFile = "";
			
		}
		
		// Window size
		if ( out[ k++ ] != null )
			sz = (int[])out[ k - 1 ];
		
		// Output
		String call = "java xjava.particle.xParticleSizeDistribution";								
		for ( int k2 = 0; k2 < args.length; k2++ )
			call += " " + args[ k2 ];
		if ( doLog > 0 )
			ps.println( "Call: " + call );
		if ( doLog > 1 ) {
			
			ps.println( "Path: " + filnam );
			ps.println( "Border correction: " + borderCorr );
			if ( printopts.indexOf( 'V' ) >= 0 || printopts.indexOf( 'A' ) >= 0 ) {
								
				if ( cumul == 0 )
					ps.println( "Cumulation starting from small particles" );
				else
					ps.println( "Cumulation starting from large particles" );
				
			}											
			
			// Print options
			ps.println( "Print: " );
			if ( printopts.indexOf( 'i' ) >= 0 )
				ps.println( "- particle IDs" );
			if ( printopts.indexOf( 't' ) >= 0 )
				ps.println( "- image values of particles" );
			if ( printopts.indexOf( 'v' ) >= 0 )
				ps.println( "- particle volumes" );			
			if ( printopts.indexOf( 'V' ) >= 0 )
				ps.println( "- particle volumes cumulated" );			
			if ( printopts.indexOf( 'a' ) >= 0 )
				ps.println( "- particle surfaces" );		
			if ( printopts.indexOf( 'A' ) >= 0 )
				ps.println( "- particle surfaces cumulated" );		
			if ( printopts.indexOf( 'r' ) >= 0 )
				ps.println( "- particle radii" );			
			if ( printopts.indexOf( 'd' ) >= 0 )
				ps.println( "- particle maximum diameters" );	
			if ( printopts.indexOf( 's' ) >= 0 )
				ps.println( "- particle roundnesses" );	
			if ( printopts.indexOf( 'b' ) >= 0 )
				ps.println( "- particle borders" );			
			if ( printopts.indexOf( 'c' ) >= 0 )
				ps.println( "- particle counts" );	
			if ( printopts.indexOf( 'C' ) >= 0 )
				ps.println( "- particle counts cumulated" );	
			if ( printopts.indexOf( 'w' ) >= 0 )
				ps.println( "- weighted particle counts" );			
			if ( printopts.indexOf( 'W' ) >= 0 )
				ps.println( "- weighted particle counts cumulated" );			
			if ( printopts.indexOf( 'g' ) >= 0 )
				ps.println( "- centre of gravity of particle" );
			if ( printopts.indexOf( 'p' ) >= 0 )
				ps.println( "- inertia matrix of particle" );
			if ( printopts.indexOf( 'q' ) >= 0 )
				ps.println( "- inertia moments of particle" );
			if ( printopts.indexOf( 'x' ) >= 0 )
				ps.println( "- main axis of particle" );
			if ( printopts.indexOf( 'e' ) >= 0 ) {
				
				if ( objtype.equals( "ell" ) )
					ps.println( "- equivalent ellipsoid of particle" );
				else
					ps.println( "- equivalent cube of particle" );
				
			}
			if ( printopts.indexOf( 'z' ) >= 0 )
				ps.println( "- cluster bins" );			
			if ( printopts.indexOf( 'm' ) >= 0 )
				ps.println( "- cluster mean values" );			

		}

		// Initialize data object
		// ~~~~~~~~~~~~~~~~~~~~~~
		xParticleSizeDistribution vp;
		
		// Without a parameter file, particles are labelled from the image; otherwise stored values
		// are loaded and checked against the command-line settings.
		if ( filnamPSDIn == null ) {
		
			// Initialize object
			vp = new xParticleSizeDistribution( filnam, doLog, dxyz, subtrBorder, do2D );
			vp.objtype = objtype;
			vp.borderCorr = borderCorr;
			vp.cumul = cumul;
			vp.sigma = sigma;
			vp.halfsiz = hfsz;
			vp.dontSort = dontSort;
		
		}
		else {
		
			// Initialize object
			vp = new xParticleSizeDistribution( doLog, filnamPSDIn );
			vp.objtype = objtype;
			vp.borderCorr = borderCorr;
			vp.cumul = cumul;
			vp.sigma = sigma;
			vp.halfsiz = hfsz;
			vp.dontSort = dontSort;
			
			// Check image data specification?
			if ( filnamDef != null && !vp.rootDir.equals( filnamDef ) ) {
			
				ps.println( "Error: image data specification '" + filnamDef + "' does not match the settings in " + filnamPSDIn  );
				System.exit( 0 );
			
			}

			// Check voxel resolution?
			if ( dxyz != null && ( vp.dx != dxyz[ 0 ] || vp.dy != dxyz[ 1 ] || ( dxyz.length > 2 && vp.dz != dxyz[ 2 ] ) ) ) {
						
				ps.println( "Error: specifications of voxel dimensions '(" + dxyz[ 0 ] + ", " + dxyz[ 1 ] + ( dxyz.length > 2 ? ", " + dxyz[ 2 ] : "" ) + ")' do not match the settings in " + filnamPSDIn  );
				System.exit( 0 );
						
			}

			// Check subtract border?
			if ( subtrBorderSet && subtrBorder != ( vp.adjBorder != 0 ) ) {
						
				ps.println( "Error: settings for subtracting void border '" + subtrBorder + "' do not match the settings in " + filnamPSDIn  );
				System.exit( 0 );
				
			}

		}

		// Set output...
		if ( filnamPSD != null ) {
			
			// Adds ".dat" when the name has no extension, also when the last dot lies in a
			// directory name before the final slash.
			if ( filnamPSD.indexOf( '.' ) < 0 || filnamPSD.replace( '\\', '/' ).lastIndexOf( '/' ) > filnamPSD.lastIndexOf( '.' ) )
				filnamPSD += ".dat";			
			vp.filnamPSD = filnamPSD;
			vp.titlePSD = call;
			
		}
		
		// Display number of particles touching each number of borders
		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		if ( doLog > 0 ) {

			String[] sout = vp.sprintBorderParticleNum();
			if ( sout != null ) {
				
				for ( int k2 = 0; k2 < sout.length; k2++ )
					ps.println( sout[ k2 ] );
				
			}			
			ps.println( "Total volume:\t" + ( vp.mx * vp.my * vp.mz * vp.dx * vp.dy * vp.dz ) );			

		}
		
		// Print particle counts (raw, radius)
		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		xPlot[] f = (xPlot[])vp.printPlotParticlePara( printopts, ktype, clusterVals, mode, plotFile, sz )[ 1 ];
		
		// Terminate on frame close
		if ( f != null ) {
			
			for ( int r = 0; r < f.length; r++ )
				f[ r ].frame.exitOnClose = true;
		
		}
		
	}

	// ##########################
	// ### INITIALIZE OBJECT
	// ##########################
		
	/**
	 * Initialize object.
	 */
	public xParticleSizeDistribution () {
	
	}
	
	/**
	 * Initialize object.
	 * Grab particles from image file.
	 * @param rootDir Root directory name
	 */
	public xParticleSizeDistribution ( final String rootDir ) {
		
		// Set properties...
		this.rootDir = rootDir;
		
		// Grab particles from a single image file or all TIFF images from a directory
		grabParticlesFromFile();		
	
	}

	/**
	 * Initialize object.
	 * Grab particles from image file.
	 * @param rootDir Root directory name
	 * @param doLog Log information?
	 */
	public xParticleSizeDistribution ( final String rootDir, final int doLog ) {
		
		// Set properties...
		this.rootDir = rootDir;
		this.doLog = doLog;
		
		// Grab particles from a single image file or all TIFF images from a directory
		grabParticlesFromFile();		
	
	}

	/**
	 * Initialize object.
	 * Grab particles from image file.
	 * @param rootDir Root directory name
	 * @param doLog Log information?
	 * @param dxyz Optional object resolutions if they are not provided in the TIF fileheader
	 */
	public xParticleSizeDistribution ( final String rootDir, final int doLog, final double[] dxyz ) {
		
		// Set properties...
		this.rootDir = rootDir;
		this.doLog = doLog;
		
		// Grab particles from a single image file or all TIFF images from a directory
		grabParticlesFromFile( dxyz, false );		
	
	}

	/**
	 * Initialize object.
	 * Grab particles from image file.
	 * @param rootDir Root directory name
	 * @param doLog Log information?
	 * @param dxyz Optional object resolutions if they are not provided in the TIF fileheader
	 * @param subtrBorder Subtract void border around the volume?
	 * @param do2D Do 2D instead of 3D calculations?
	 */
	public xParticleSizeDistribution ( final String rootDir, final int doLog, final double[] dxyz, 
			final boolean subtrBorder, final boolean do2D ) {
		
		// Set properties...
		this.do2D = do2D;
		this.rootDir = rootDir;
		this.doLog = doLog;
		
		// Grab particles from a single image file or all TIFF images from a directory
		grabParticlesFromFile( dxyz, subtrBorder );		
	
	}

	/**
	 * Initialize object.
	 * Grab particles from data file.
	 * @param doLog Log information?
	 * @param filnam File name of the parameter data file
	 */
	public xParticleSizeDistribution ( final int doLog, final String filnam ) {

		// Set properties...
		this.doLog = doLog;
		
		// Generate filename with default extension
		String fnamePath = filnam;
		// Adds the default extension only if the name contains no dot anywhere.
		if ( fnamePath != null && fnamePath.indexOf( '.' ) < 0 )
			fnamePath += ".dat";

		// Exists?
		if ( fnamePath == null || !( new File( fnamePath ).exists() ) )
			ps.println( "Parameter file \"" + fnamePath + "\" does not exist" );
		if ( doLog >= 2 )
			ps.println( "Read parameters from parameter file " + fnamePath );
		
		// Read data from data file
		readProps( fnamePath );
		
		// Report
		if ( this.doLog > 0 ) {
			
			ps.println( "mxyz = ( " + this.mx + ", " + this.my + ", " + this.mz + 
			" ), dxyz = ( " + this.dx + ", " + this.dy + ", " + this.dz + 
			" ), minmax = ( " + this.mini + ", " + this.maxi + " )" );
			ps.println( "# particles = " + partCounts.length );
			
		}

	}
	
	/**
	 * Grab particles from data buffer.
	 * @param mxyz Size of image volume
	 * @param imbuf Image data bufer
	 */
	public void grabParticlesFromBuffer ( final int[] mxyz, final int[] imbuf ) {
		
		// Perform labelling and count particles, dont consider void ("border") particles
		if ( this.doLog > 1 )
			ps.println( "grab particles from data buffer" );
		
		// Get dimensions
		this.mx = mxyz[ 0 ];
		this.my = mxyz[ 1 ];
		this.mz = mxyz[ 2 ];
		int mxy = this.mx * this.my;
		
		// Get minimum and maximum image values
		int[] minmax = xMinMax.minmax( imbuf );
		this.mini = minmax[ 0 ];
		this.maxi = minmax[ 1 ];
		
		// Get background value (opaque black for color types 4 and 5)
		this.background = 0;
		// Background is 0 except for colour types 4 and 5, whose background is opaque black as a
		// packed ARGB int (alpha 0xFF, RGB 0).
		if ( this.colType == 6 )
			this.background = 0;
		else if ( this.colType == 5 || this.colType == 4 ) 
			this.background = -16777216;
		
		// Subtract border?
		if ( doLog > 0 )
			ps.print( "original mxyz = ( " + this.mx + ", " + this.my + ", " + this.mz + " )" );
		int[] buf = imbuf;
		if ( this.adjBorder != 0 ) {
			
			if ( doLog >= 2 )
				ps.println( "subtract void border around the volume" );
			
			// Adjacent walls?
			int is = 1;
			// Repeats until no void frame remains; each pass peels one voxel from every side in x
			// and y, never in z.
			while ( is != 0 ) {
				
				// Check all borders for void (i.e. all voxels == background)
				is = 1;
				int back = this.background;
		
				// Rows y == 0 and y == MY-1 void?
				if ( this.my > 1 ) {
					
					int moff = ( this.my - 1 ) * this.mx;
					for ( int z = 0; z < this.mz; z++ ) {
																
						for ( int x = 0; x < this.mx; x++ ) {
		
							// The border is void only if every voxel in the rows y=0 and y=my-1 in
							// all slices equals the background.
							if ( buf[ x + z * ( mxy ) ] != back )
								is = 0;
							if ( buf[ x + moff + z * ( mxy ) ] != back )
								is = 0;
							
						}
		
					}

				}

				// Columns x == 0 and x == MX-1 void?
				if ( this.mx > 1 ) {
					
					int moff = this.mx - 1;
					for ( int z = 0; z < this.mz; z++ ) {
																
						for ( int y = 0; y < this.my; y++ ) {
		
							if ( buf[ ( y * this.mx ) + z * ( mxy ) ] != back )
								is = 0;
							if ( buf[ moff + ( y * this.mx ) + z * ( mxy ) ] != back )
								is = 0;
							
						}
		
					}

				}
				
				// Shrink?
				if ( is != 0 ) {
					
					int mxNoff = 0;
					int myNoff = 0;
					int mzNoff = 0;
					if ( this.mx > 1 ) {
						this.mx -= 2;
						mxNoff = 1;
					}
					if ( this.my > 1 ) {
						this.my -= 2;
						myNoff = 1;
					}
					mxy = this.mx * this.my;
					int[] newBuf = new int[ ( mxy ) * this.mz ];
					for ( int z = 0; z < this.mz; z++ ) {
						
						for ( int y = 0; y < this.my; y++ ) {
							
							for ( int x = 0; x < this.mx; x++ ) {
								
								// Reads from the old buffer, whose width and height are two larger
								// than the new mx and my.
								newBuf[ x + ( y * this.mx ) + z * ( mxy ) ] = buf[ x + mxNoff + ( y + myNoff ) * ( this.mx + 2 * 1 ) + ( z + mzNoff ) * ( this.mx + 2 * 1 ) * ( this.my + 2 * 1 ) ];
								
							}
							
						}
						
					}
					buf = newBuf;
					
				}
			
			}

		}
		if ( doLog > 0 ) {
			
			ps.println( ", adjusted this.mxyz = ( " + this.mx + ", " + this.my + ", " + this.mz + 
			" ), dxyz = ( " + this.dx + ", " + this.dy + ", " + this.dz + 
			" ), minmax = ( " + this.mini + ", " + this.maxi + " )" );
			
		}
			
		// Get total and particle volume
		this.totvol = 0;
		this.parvol = 0;
		for ( int j = 0; j < buf.length; j++ ) {
			
			if ( buf[ j ] != this.background )
				this.parvol++;
			this.totvol++;
			
		}
		if ( doLog > 0 ) {
		
			ps.println( "number of voxels == 0: " + ( this.totvol - this.parvol ) + 
			", number of voxels != " + this.background + ": " + this.parvol + ", total number of voxels: " + buf.length );
		
		}

		// Label image
		if ( doLog >= 2 )
			ps.println( "get particle buffers, background " + this.background );			
		int[][] partloc;
		if ( do2D ) {
			
			// In 2D mode each slice is labelled separately and the particle lists are appended, so
			// particles never span slices.
			partloc = new int[ 0 ][];
			for ( int z = 0; z < this.mz; z++ ) {
				
				int[] buf2 = new int[ mxy ];			
				System.arraycopy( buf, z * mxy, buf2, 0, mxy );
				int[][] partloc2 = xnLabeln.labelnBuf( this.mx, this.my, buf2, this.background, false );
				if ( partloc2 != null ) {
					
					// Slice-local indices are shifted to raster indices of the whole buffer
					for ( int b = 0; b < partloc2.length; b++ )
						for ( int j = 0; j < partloc2[ b ].length; j++ )
							partloc2[ b ][ j ] += z * mxy;
					
					int[][] partloc3 = new int[ partloc.length + partloc2.length ][];
					System.arraycopy( partloc, 0, partloc3, 0, partloc.length );
					System.arraycopy( partloc2, 0, partloc3, partloc.length, partloc2.length );
					partloc = partloc3;
				
				}
				
			}
		
		}
		else {
		
			partloc = xnLabeln.labelnBuf( this.mx, this.my, this.mz, buf, this.background, false );
		
		}
		// When particles already exist, the new ones are appended and keep their own mean image
		// values; raster indices refer only to the buffer they came from.
		if ( this.part != null ) {
			
			// Merge
			int[][] partloc2 = new int[ this.part.length + partloc.length ][];
			System.arraycopy( this.part, 0, partloc2, 0, this.part.length );
			System.arraycopy( partloc, 0, partloc2, this.part.length, partloc.length );
			this.part = partloc2;
			
			// Mean image values of the new particles
			double[] imvalsAr = new double[ this.imvals.length + partloc.length ];
			System.arraycopy( this.imvals, 0, imvalsAr, 0, this.imvals.length );
			for ( int b = 0; b < partloc.length; b++ ) {
			
				double val = 0.0;
				for ( int j = 0; j < partloc[ b ].length; j++ )
					val += buf[ partloc[ b ][ j ] ];
				// Mean image value of the particle, i.e. the sum of its voxel values divided by
				// its voxel count.
				imvalsAr[ this.imvals.length + b ] = val / partloc[ b ].length;
			
			}
			this.imvals = imvalsAr;
			
		}
		else {
		
			this.part = partloc;
			
			// Mean image values of the particles
			this.imvals = new double[ partloc.length ];
			for ( int b = 0; b < partloc.length; b++ ) {
			
				double val = 0.0;
				for ( int j = 0; j < partloc[ b ].length; j++ )
					val += buf[ partloc[ b ][ j ] ];
				this.imvals[ b ] = val / partloc[ b ].length;
			
			}
			
		}
			
		// Display particle counts
		if ( doLog > 0 )
			ps.println( "# particles = " + this.part.length );
		
		// Initialize particle counts
		if ( doLog >= 2 )
			ps.println( "initialize particle counts" );
		// Each particle starts with count 1 and weight 1.0; border correction may change the
		// weights later.
		this.partCounts = new int[ this.part.length ];
		Arrays.fill( this.partCounts, 1 );
		this.partWeiCnts = new double[ this.part.length ];
		Arrays.fill( this.partWeiCnts, 1.0 );		

	}
	
	/**
	 * Grab particles from image file.
	 */
	private void grabParticlesFromFile () {
		
		grabParticlesFromFile( null, false );
	
	}

	/**
	 * Grab particles from image file.
	 * @param dxyz Optional object resolutions if they are not provided in the TIF fileheader
	 * @param subtrBorder Subtract void border around the volume?
	 */
	private void grabParticlesFromFile ( final double[] dxyz, final boolean subtrBorder ) {
		
		// Perform labelling and count particles, dont consider void ("border") particles
		if ( this.doLog > 1 )
			ps.println( "grab particles from image file(s)" );
		
		// Points to a valid image directory/file?
		if ( this.rootDir != null && ( new File( this.rootDir ) ).exists() ) {

			// Subtract void border?
			if ( subtrBorder )
				this.adjBorder = 1;
			else
				this.adjBorder = 0;
			
			// List image files (2D) or use the single volume (3D)
			String[] vols;
			if ( do2D ) {
				
				if ( this.doLog > 0 )
					ps.println( "perform 2D calculations" );
				// In 2D mode every image file in the directory is a separate volume; particles
				// from all files are collected into one list.
				vols = xList.listFiles( this.rootDir, new xListImageFilter(), true );
			
			}
			else {
			
				vols = new String[] { this.rootDir };
			
			}
			
			// Loop for every volume
			for ( int r = 0; r < vols.length; r++ ) {

				// Read image volume			
				if ( this.doLog > 0 )
					ps.println( "read volume " + vols[ r ] );
				Object[] vol = xImageVolIO.readVol( vols[ r ], 'i', false );
				this.mx = ((Integer)vol[ 0 ]).intValue();
				this.my = ((Integer)vol[ 1 ]).intValue();
				this.mz = ((Integer)vol[ 2 ]).intValue();
				int[] volbuf = (int[])vol[ 3 ];
				// readVol returns either 10+ entries with voxel sizes or a shorter list without
				// them; the resolution is only taken from the file in the first case.
				if ( vol.length >= 10 ) {
					
					this.dx = ((Double)vol[ 4 ]).doubleValue();
					this.dy = ((Double)vol[ 5 ]).doubleValue();
					this.dz = ((Double)vol[ 6 ]).doubleValue();
					this.mini = ((Float)vol[ 7 ]).floatValue();
					this.maxi = ((Float)vol[ 8 ]).floatValue();
					this.colType = ((Integer)vol[ 9 ]).intValue();
				
				}
				else {
				
					this.mini = ((Float)vol[ 4 ]).floatValue();
					this.maxi = ((Float)vol[ 5 ]).floatValue();
					this.colType = ((Integer)vol[ 6 ]).intValue();
				
				}
			
				// Overwrite resolution
				if ( dxyz != null ) {
				
					// Command-line resolutions override the file values per axis; a shorter array
					// leaves the remaining axes unchanged.
					if ( dxyz.length > 0 )
						this.dx = dxyz[ 0 ];
					if ( dxyz.length > 1 )
						this.dy = dxyz[ 1 ];
					if ( dxyz.length > 2 )
						this.dz = dxyz[ 2 ];
				
				}
				
				// Get background value (opaque black for color types 4 and 5)
				this.background = 0;
				if ( this.colType == 6 )
					this.background = 0;
				else if ( this.colType == 5 || this.colType == 4 ) 
					this.background = -16777216;
				
				// Subtract border?
				if ( doLog > 0 )
					ps.print( "original mxyz = ( " + this.mx + ", " + this.my + ", " + this.mz + " )" );
				if ( this.adjBorder != 0 ) {
					
					if ( doLog >= 2 )
						ps.println( "subtract void border around the volume" );
					
					// Adjacent walls?
					int is = 1;
					while ( is != 0 ) {
						
						// Check all borders for void (i.e. all voxels == background)
						is = 1;
						int back = this.background;
		
						// Rows y == 0 and y == MY-1 void?
						if ( this.my > 1 ) {
							
							int moff = ( this.my - 1 ) * this.mx;
							for ( int z = 0; z < this.mz; z++ ) {
																		
								for ( int x = 0; x < this.mx; x++ ) {
		
									if ( volbuf[ x + z * ( this.mx * this.my ) ] != back )
										is = 0;
									if ( volbuf[ x + moff + z * ( this.mx * this.my ) ] != back )
										is = 0;
									
								}
		
							}

						}

						// Columns x == 0 and x == MX-1 void?
						if ( this.mx > 1 ) {
							
							int moff = this.mx - 1;
							for ( int z = 0; z < this.mz; z++ ) {
																		
								for ( int y = 0; y < this.my; y++ ) {
		
									if ( volbuf[ ( y * this.mx ) + z * ( this.mx * this.my ) ] != back )
										is = 0;
									if ( volbuf[ moff + ( y * this.mx ) + z * ( this.mx * this.my ) ] != back )
										is = 0;
									
								}
		
							}

						}
						
						// Shrink?
						if ( is != 0 ) {
							
							int mxNoff = 0;
							int myNoff = 0;
							int mzNoff = 0;
							if ( this.mx > 1 ) {
								this.mx -= 2;
								mxNoff = 1;
							}
							if ( this.my > 1 ) {
								this.my -= 2;
								myNoff = 1;
							}
							int[] newBuf = new int[ this.mx * this.my * this.mz ];
							for ( int z = 0; z < this.mz; z++ ) {
								
								for ( int y = 0; y < this.my; y++ ) {
									
									for ( int x = 0; x < this.mx; x++ ) {
										
										newBuf[ x + ( y * this.mx ) + z * ( this.mx * this.my ) ] = volbuf[ x + mxNoff + ( y + myNoff ) * ( this.mx + 2 * 1 ) + ( z + mzNoff ) * ( this.mx + 2 * 1 ) * ( this.my + 2 * 1 ) ];
										
									}
									
								}
								
							}
							volbuf = newBuf;
							
						}
					
					}
		
				}
				if ( doLog > 0 ) {
				
					ps.println( ", adjusted mxyz = ( " + this.mx + ", " + this.my + ", " + this.mz + 
					" ), dxyz = ( " + this.dx + ", " + this.dy + ", " + this.dz + 
					" ), minmax = ( " + this.mini + ", " + this.maxi + " )" );
				
				}
					
				// Get total and particle volume
				this.totvol = 0;
				this.parvol = 0;
				for ( int j = 0; j < volbuf.length; j++ ) {
				
					if ( volbuf[ j ] != this.background )
						this.parvol++;
					this.totvol++;
				
				}
				if ( doLog > 0 ) {
				
					ps.println( "number of voxels == 0: " + ( this.totvol - this.parvol ) + 
					", number of voxels != " + this.background + ": " + this.parvol + ", total number of voxels: " + volbuf.length );
				
				}
		
				// Label image
				if ( doLog >= 2 )
					ps.println( "get particle buffers, background " + this.background );			
				int[][] partloc;
				if ( do2D ) {
					
					partloc = xnLabeln.labelnBuf( this.mx, this.my, volbuf, this.background, false );
				
				}
				else {
					
					partloc = xnLabeln.labelnBuf( this.mx, this.my, this.mz, volbuf, this.background, false );
				
				}
				if ( this.part != null ) {
					
					// Merge
					int[][] partloc2 = new int[ this.part.length + partloc.length ][];
					System.arraycopy( this.part, 0, partloc2, 0, this.part.length );
					System.arraycopy( partloc, 0, partloc2, this.part.length, partloc.length );
					this.part = partloc2;
					
					// Mean image values of the new particles
					double[] imvalsAr = new double[ this.imvals.length + partloc.length ];
					System.arraycopy( this.imvals, 0, imvalsAr, 0, this.imvals.length );
					for ( int b = 0; b < partloc.length; b++ ) {
					
						double val = 0.0;
						for ( int j = 0; j < partloc[ b ].length; j++ )
							val += volbuf[ partloc[ b ][ j ] ];
						imvalsAr[ this.imvals.length + b ] = val / partloc[ b ].length;
					
					}
					this.imvals = imvalsAr;
					
				}
				else {
				
					this.part = partloc;
					
					// Mean image values of the particles
					this.imvals = new double[ partloc.length ];
					for ( int b = 0; b < partloc.length; b++ ) {
					
						double val = 0.0;
						for ( int j = 0; j < partloc[ b ].length; j++ )
							val += volbuf[ partloc[ b ][ j ] ];
						this.imvals[ b ] = val / partloc[ b ].length;
					
					}
					
				}
					
				// Display particle counts
				if ( doLog > 0 )
					ps.println( "# particles = " + this.part.length );
				
			}

			// Initialize particle counts
			if ( doLog >= 2 )
				ps.println( "initialize particle counts" );
			this.partCounts = new int[ this.part.length ];
			Arrays.fill( this.partCounts, 1 );
			this.partWeiCnts = new double[ this.part.length ];
			Arrays.fill( this.partWeiCnts, 1.0 );
			
		}
		else {
		
			ps.println( "File or directory \"" + this.rootDir + "\" does not exist" );
		
		}

	}
	
	// ##########################
	// ### COMPUTE PROPERTIES
	// ##########################

	/**
	 * Calculate number of particle borders.
	 */
	private void calcParticleBords () {
		
		if ( this.doLog > 1 )
			ps.println( "calcParticleBords" );
		
		// Grab particles
		if ( this.part == null ) {
			
			grabParticlesFromFile();
			
		}
		
		// Successful?
		if ( this.part == null )
			return;

		// Create number of borders
		this.borderNum = new int[ this.part.length ];
		
		// Bounding box of each particle
		for ( int j = 0; j < this.part.length; j++ ) {
	
			// Raster index decomposition: x = i % mx, y = (i / mx) % my, z = i / (mx*my); e.g.
			// i=23 in a 4x3 grid gives x=3, y=2, z=1.
			int minx = this.part[ j ][ 0 ] % this.mx;
			int maxx = this.part[ j ][ 0 ] % this.mx;
			int miny = ( this.part[ j ][ 0 ] / this.mx ) % this.my;
			int maxy = ( this.part[ j ][ 0 ] / this.mx ) % this.my;
			int minz = this.part[ j ][ 0 ] / ( this.mx * this.my );
			int maxz = this.part[ j ][ 0 ] / ( this.mx * this.my );

			for ( int b = 0; b < this.part[ j ].length; b++ ) {
	
				int x = this.part[ j ][ b ] % this.mx;
				int y = ( this.part[ j ][ b ] / this.mx ) % this.my;
				int z = this.part[ j ][ b ] / ( this.mx * this.my );
				
				if ( x < minx )
					minx = x;
				if ( x > maxx )
					maxx = x;
				if ( y < miny )
					miny = y;
				if ( y > maxy )
					maxy = y;
				if ( z < minz )
					minz = z;
				if ( z > maxz )
					maxz = z;
			
			}
			
			// A dimension of size 1 is never counted as a border, so 2D images give at most four
			// borders.
			if ( this.mx > 1 && minx == 0 )
				this.borderNum[ j ]++;
			if ( this.my > 1 && miny == 0 )
				this.borderNum[ j ]++;
			if ( this.mz > 1 && minz == 0 )
				this.borderNum[ j ]++;
			if ( this.mx > 1 && maxx == ( this.mx - 1 ) )
				this.borderNum[ j ]++;
			if ( this.my > 1 && maxy == ( this.my - 1 ) )
				this.borderNum[ j ]++;
			if ( this.mz > 1 && maxz == ( this.mz - 1 ) )
				this.borderNum[ j ]++;
				
		}
		
	}
	
	
	/**
	 * Calculate sizes (volumes) of particles.
	 */
	private void calcParticleSizes () {
		
		if ( this.doLog > 1 )
			ps.println( "calcParticleSizes" );
		
		// Grab particles
		if ( this.part == null ) {
			
			grabParticlesFromFile();
			
		}
		
		// Successful?
		if ( this.part == null )
			return;

		// Border particles
		if ( this.borderNum == null )
			calcParticleBords();

		// Create particle sizes
		this.sizes = new int[ this.part.length ];
		
		// Particle size in voxels
		for ( int j = 0; j < this.part.length; j++ ) 			
			this.sizes[ j ] = this.part[ j ].length;
		
	}
	
	
	/**
	 * Calculate surfaces (areas) of particles.
	 */
	private void calcParticleSurfs () {
		
		if ( this.doLog > 1 )
			ps.println( "calcParticleSurfs" );
		
		// Grab particles
		if ( this.part == null ) {
			
			grabParticlesFromFile();
			
		}
		
		// Successful?
		if ( this.part == null )
			return;

		// Border particles
		if ( this.borderNum == null )
			calcParticleBords();

		// Create particle surfaces
		this.surfs = new double[ this.part.length ];
		
		for ( int j = 0; j < this.part.length; j++ ) {
	
			// Bounding box of the particle
			int minx = this.part[ j ][ 0 ] % this.mx;
			int maxx = this.part[ j ][ 0 ] % this.mx;
			int miny = ( this.part[ j ][ 0 ] / this.mx ) % this.my;
			int maxy = ( this.part[ j ][ 0 ] / this.mx ) % this.my;
			int minz = this.part[ j ][ 0 ] / ( this.mx * this.my );
			int maxz = this.part[ j ][ 0 ] / ( this.mx * this.my );

			for ( int b = 0; b < this.part[ j ].length; b++ ) {
	
				int x = this.part[ j ][ b ] % this.mx;
				int y = ( this.part[ j ][ b ] / this.mx ) % this.my;
				int z = this.part[ j ][ b ] / ( this.mx * this.my );
				
				if ( x < minx )
					minx = x;
				if ( x > maxx )
					maxx = x;
				if ( y < miny )
					miny = y;
				if ( y > maxy )
					maxy = y;
				if ( z < minz )
					minz = z;
				if ( z > maxz )
					maxz = z;
				
			}		
			int mxNew = maxx - minx + 1;
			int myNew = maxy - miny + 1;
			int mzNew = maxz - minz + 1;
			
			// Binary mask of the particle within its bounding box
			boolean[] newBuf = new boolean[ ( mxNew ) * myNew * mzNew ];
			for ( int b = 0; b < this.part[ j ].length; b++ ) {
					
				// Maps the global voxel into the particle's bounding box, with mxNew-wide rows and
				// mxNew*myNew-sized slices.
				newBuf[ ( this.part[ j ][ b ] % this.mx ) - minx + 
						( ( this.part[ j ][ b ] / this.mx ) % this.my - miny ) * mxNew + 
						( ( this.part[ j ][ b ] / ( this.mx * this.my ) ) - minz ) * ( mxNew ) * myNew ] = true;						
			
			}
			
			// Calculate Gaussian filtered surface
			float[] newBufFlo = new float[ newBuf.length ];
			for ( int b = 0; b < newBuf.length; b++ ) 
				if ( newBuf[ b ] )
					newBufFlo[ b ] = 2.0f;
			if ( this.halfsiz != null && this.sigma != null )
				newBufFlo = xGauss.gauss3D( newBufFlo, mxNew, myNew, mzNew, 
						this.sigma[ 0 ], this.sigma[ 1 ], this.sigma[ 2 ], this.halfsiz[ 0 ], this.halfsiz[ 1 ], this.halfsiz[ 2 ] );

			// No value above the threshold after filtering? Restore the binary mask
			boolean isSurf = true;		
			// If filtering left no value above the iso level, the surface would vanish, so the
			// unfiltered mask is used instead.
			for ( int b = 0; isSurf && b < newBuf.length; b++ )
				if ( newBufFlo[ b ] > 1.0f )
					isSurf = false;
			if ( isSurf )
				for ( int b = 0; b < newBuf.length; b++ ) 
					if ( newBuf[ b ] )
						newBufFlo[ b ] = 2.0f;
				
			// Marching cubes algorithm
			Object[] oout = xMarching.marchingCubes(
					mxNew, myNew, mzNew, this.dx, this.dy, this.dz, 
					newBufFlo, 1.0f, false );
			float[][] vertices = (float[][])oout[ 0 ];
			float[][] normals = (float[][])oout[ 1 ];
			int[][] facets = (int[][])oout[ 2 ];

			// Adjust x y and z to voxel center
			for ( int l = 0; l < vertices.length; l++ )
				for ( int x = 0; x < vertices[ l ].length; x++ )
					vertices[ l ][ x ] += 0.5f;
			
			// Remove surfaces located at the edge of the volume
			{
			
				int k = 0;
				for ( int i = 0; i < facets.length; i++ ) {
					
					// All X?
					if ( this.mx <= 1 || vertices[ facets[ i ][ 0 ] ][ 0 ] + minx != 0.0f || vertices[ facets[ i ][ 1 ] ][ 0 ] + minx != 0.0f || vertices[ facets[ i ][ 2 ] ][ 0 ] + minx != 0.0f )
						if ( this.mx <= 1 || vertices[ facets[ i ][ 0 ] ][ 0 ] + minx != this.mx || vertices[ facets[ i ][ 1 ] ][ 0 ] + minx != this.mx || vertices[ facets[ i ][ 2 ] ][ 0 ] + minx != this.mx )

						// All Y?
						if ( this.my <= 1 || vertices[ facets[ i ][ 0 ] ][ 1 ] + miny != 0.0f || vertices[ facets[ i ][ 1 ] ][ 1 ] + miny != 0.0f || vertices[ facets[ i ][ 2 ] ][ 1 ] + miny != 0.0f )
							if ( this.my <= 1 || vertices[ facets[ i ][ 0 ] ][ 1 ] + miny != this.my || vertices[ facets[ i ][ 1 ] ][ 1 ] + miny != this.my || vertices[ facets[ i ][ 2 ] ][ 1 ] + miny != this.my )

							// All Z?
							if ( this.mz <= 1 || vertices[ facets[ i ][ 0 ] ][ 2 ] + minz != 0.0f || vertices[ facets[ i ][ 1 ] ][ 2 ] + minz != 0.0f || vertices[ facets[ i ][ 2 ] ][ 2 ] + minz != 0.0f )
								if ( this.mz <= 1 || vertices[ facets[ i ][ 0 ] ][ 2 ] + minz != this.mz || vertices[ facets[ i ][ 1 ] ][ 2 ] + minz != this.mz || vertices[ facets[ i ][ 2 ] ][ 2 ] + minz != this.mz )

									facets[ k++ ] = facets[ i ];
							
				}
				int[][] newFacets = new int[ k ][];
				System.arraycopy( facets, 0, newFacets, 0, k );
				facets = newFacets;

			}
				
			// For XY, remove surfaces at the XY planes
			if ( this.mz == 1 ) {
				
				int k = 0;
				for ( int i = 0; i < facets.length; i++ )
					
					// All Z border?
					if ( Math.abs( vertices[ facets[ i ][ 0 ] ][ 2 ] - vertices[ facets[ i ][ 1 ] ][ 2 ] ) > 0.0000001 || 
							Math.abs( vertices[ facets[ i ][ 0 ] ][ 2 ] - vertices[ facets[ i ][ 2 ] ][ 2 ] ) > 0.0000001 )
								
						facets[ k++ ] = facets[ i ];
				int[][] newFacets = new int[ k ][];
				System.arraycopy( facets, 0, newFacets, 0, k );
				facets = newFacets;

			}
			
			// Calculate surface
			this.surfs[ j ] = xMarching.surfaceArea( vertices, facets );
			
		}
		
	}
	
	
	/**
	 * Calculate radii of particles.
	 */
	private void calcParticleRadii () {
		
		if ( this.doLog > 1 )
			ps.println( "calcParticleRadii" );
		
		// Grab particles
		if ( this.part == null ) {
			
			grabParticlesFromFile();
			
		}
		
		// Successful?
		if ( this.part == null )
			return;

		// Border particles
		if ( this.borderNum == null )
			calcParticleBords();

		// Voxel volume
		double voxelvol = this.dx * this.dy * this.dz;
		
		// Create particle radii array
		this.radii = new double[ this.part.length ];
		
		if ( this.mz == 1 ) {
		
			for ( int j = 0; j < this.part.length; j++ ) {
		
				// Get particle area (== number of particle pixels)
				double volx = this.part[ j ].length; 
				volx *= voxelvol;
			
				// Radius of the circle with equal area
				this.radii[ j ] = Math.pow( ( volx / Math.PI ), 0.5 );
				
			}
			
		}
		else {
		
			for ( int j = 0; j < this.part.length; j++ ) {
		
				// Get particle volume (== number of particle voxels)
				double volx = this.part[ j ].length; 
				volx *= voxelvol;
			
				// Radius of the sphere with equal volume
				this.radii[ j ] = Math.pow( ( volx * 3.0 / ( 4.0 * Math.PI ) ), 1.0 / 3.0 );
				
			}
			
		}
		
	}
	
	/**
	 * Calculate parameters of particles.
	 */
	private void calcParticleParams () {
		
		// Parameters read from a parameter file (no particles): keep them
		if ( this.part == null )
			return;
		
		// *** Get particle centres and eigen directions ***
   		double voxelWeight = 1.0;
   		
		this.cxyzs = new double[ this.part.length ][];
		this.txyzs = new double[ this.part.length ][][];
		this.rrs = new double[ this.part.length ][];
		this.evecs = new double[ this.part.length ][][];
		this.ells = new double[ this.part.length ][];
		this.diams = new double[ this.part.length ];
		this.rounds = new double[ this.part.length ];
		// All per-particle arrays are recreated here, so earlier values are overwritten by the
		// results of the per-particle helpers.
		this.borderNum = new int[ this.part.length ];
		this.radii = new double[ this.part.length ];
		this.diams = new double[ this.part.length ];
		this.sizes = new int[ this.part.length ];
		this.surfs = new double[ this.part.length ];

		if ( this.mz == 1 ) {

			// Create neighbour indices for roundness calculation
			Object[] oout = xRoundness.createNeighbours( this.mx, this.my, 8 );
			int[] neigh0 = (int[])oout[ 0 ];
			int[] neigh1 = (int[])oout[ 1 ];
			int[] neigh2 = (int[])oout[ 2 ];
			
			// Calculate particle properties
			for ( int j = 0; j < this.part.length; j++ ) {

				int part_size = this.part[ j ].length;
				
				// Calculate eigenvalues
				oout = xParticleMainAxis.eigen( new int[] { this.mx, this.my }, 
						new double[] { this.dx, this.dy }, 
						this.part[ j ], voxelWeight, this.objtype );

				// Parse eigenvalues
				int ip = 0;
				double[] cxyz = (double[])oout[ ip++ ];
				double[][] Txyz = (double[][])oout[ ip++ ];
				double[] rr = (double[])oout[ ip++ ];
				double[][] evec = (double[][])oout[ ip++ ];
				double[] ell = (double[])oout[ ip++ ];
				
				// Condense particle to mask in order to assign roundness
				boolean[] buf = new boolean[ this.mx * this.my ];
				for ( int i = 0; i < this.part[ j ].length; i++ )
					buf[ this.part[ j ][ i ] ] = true;
				oout = xRoundness.roundness2D( this.part[ j ], new int[] { this.mx, this.my }, 
						new double[] { this.dx, this.dy }, buf, -1, null, neigh0, neigh1, neigh2,
						null, j, 0 );
				int ic = 1;
				double diam = ((Double)oout[ ic++ ]).doubleValue();
				double rnd1 = ((Double)oout[ ic++ ]).doubleValue();

				// Get base particle values
				oout = xParticleMainAxis.calcParticleSizeParams( new int[] { this.mx, this.my }, 
						new double[] { this.dx, this.dy }, 
						new int[][] { this.part[ j ] }, this.sigma, this.halfsiz );
				ip = 0;
				int szParBord = ((int[])oout[ ip++ ])[ 0 ];
				double szParVol = ((double[])oout[ ip++ ])[ 0 ];
				double szParSurf = ((double[])oout[ ip++ ])[ 0 ];
				double szParRad = ((double[])oout[ ip++ ])[ 0 ];
				
				this.cxyzs[ j ] = cxyz;
				this.txyzs[ j ] = Txyz;
				this.rrs[ j ] = rr;
				this.evecs[ j ] = evec;
				this.ells[ j ] = ell;
				this.diams[ j ] = diam;
				this.rounds[ j ] = rnd1;
				this.borderNum[ j ] = szParBord;
				this.radii[ j ] = szParRad;
				this.sizes[ j ] = part_size;
				this.surfs[ j ] = szParSurf;
		
			} // j particle
		
		}
		
		else {
		
			// Create neighbour indices for roundness calculation
			Object[] oout = xRoundness.createNeighbours( this.mx, this.my, 8 );
			int[] neigh0 = (int[])oout[ 0 ];
			int[] neigh1 = (int[])oout[ 1 ];
			int[] neigh2 = (int[])oout[ 2 ];
			// neigh3 takes index 2 of the createNeighbours result, the same array as neigh2.
			int[] neigh3 = (int[])oout[ 2 ];
			
			// Calculate particle properties
			for ( int j = 0; j < this.part.length; j++ ) {

				int part_size = this.part[ j ].length;
				
				// Calculate eigenvalues
				oout = xParticleMainAxis.eigen( new int[] { this.mx, this.my, this.mz }, 
						new double[] { this.dx, this.dy, this.dz }, 
						this.part[ j ], voxelWeight, this.objtype );

				// Parse eigenvalues
				int ip = 0;
				double[] cxyz = (double[])oout[ ip++ ];
				double[][] Txyz = (double[][])oout[ ip++ ];
				double[] rr = (double[])oout[ ip++ ];
				double[][] evec = (double[][])oout[ ip++ ];
				double[] ell = (double[])oout[ ip++ ];
				
				// Condense particle to mask in order to assign roundness
				boolean[] buf = new boolean[ this.mx * this.my * this.mz ];
				for ( int i = 0; i < this.part[ j ].length; i++ )
					buf[ this.part[ j ][ i ] ] = true;
				oout = xRoundness.roundness3D( this.part[ j ], new int[] { this.mx, this.my, this.mz }, 
						new double[] { this.dx, this.dy, this.dz }, buf, -1, null, neigh0, neigh1, neigh2, neigh3,
						null, j, 0 );
				int ic = 1;
				double diam = ((Double)oout[ ic++ ]).doubleValue();
				double rnd1 = ((Double)oout[ ic++ ]).doubleValue();

				// Get base particle values
				oout = xParticleMainAxis.calcParticleSizeParams( new int[] { this.mx, this.my, this.mz }, 
						new double[] { this.dx, this.dy, this.dz }, 
						new int[][] { this.part[ j ] }, this.sigma, this.halfsiz );
				ip = 0;
				int szParBord = ((int[])oout[ ip++ ])[ 0 ];
				double szParVol = ((double[])oout[ ip++ ])[ 0 ];
				double szParSurf = ((double[])oout[ ip++ ])[ 0 ];
				double szParRad = ((double[])oout[ ip++ ])[ 0 ];
				
				this.cxyzs[ j ] = cxyz;
				this.txyzs[ j ] = Txyz;
				this.rrs[ j ] = rr;
				this.evecs[ j ] = evec;
				this.ells[ j ] = ell;
				this.diams[ j ] = diam;
				this.rounds[ j ] = rnd1;
				this.borderNum[ j ] = szParBord;
				this.radii[ j ] = szParRad;
				this.sizes[ j ] = part_size;
				this.surfs[ j ] = szParSurf;
		
			} // j particle
		
		} // 2D/3D
		
	}
	
	/**
	 * Correct for border particles.
	 */
	private void adjustBorderParticles () {
		
		// Adjust for border particles: Do not consider border particles or scale them so that the sums are correct
		if ( this.doLog > 1 )
			ps.println( "adjustBorderParticles " + this.borderCorr );
		
		// Skip mode keeps only particles touching no border; all per-particle arrays are filtered
		// together so indices stay aligned.
		if ( this.borderCorr == 1 ) {
			
			// Count non-border particles
			int cnt = 0;
			for ( int j = 0; j < this.borderNum.length; j++ )
				if ( this.borderNum[ j ] == 0 )
					cnt++;
			
			// Create particle properties arrays
			int[] borderNumNew = new int[ cnt ];
			int[] sizesNew = new int[ cnt ];
			double[] surfsNew = new double[ cnt ];
			double[] radiiNew = new double[ cnt ];
			double[] diamsNew = new double[ cnt ];
			double[] roundsNew = new double[ cnt ];
			double[][] cxyzsNew = new double[ cnt ][];
			double[][][] txyzsNew = new double[ cnt ][][];
			double[][] rrsNew = new double[ cnt ][];
			double[][][] evecsNew = new double[ cnt ][][];
			double[][] ellsNew = new double[ cnt ][];
			double[] imvalsNew = ( this.imvals == null ) ? null : new double[ cnt ];
			
			// Particle properties arrays
			cnt = 0;
			for ( int j = 0; j < this.borderNum.length; j++ ) {
				
				if ( this.borderNum[ j ] == 0 ) {
					
					borderNumNew[ cnt ] = this.borderNum[ j ];
					sizesNew[ cnt ] = this.sizes[ j ];
					surfsNew[ cnt ] = this.surfs[ j ];
					radiiNew[ cnt ] = this.radii[ j ];
					diamsNew[ cnt ] = this.diams[ j ];
					roundsNew[ cnt ] = this.rounds[ j ];
					cxyzsNew[ cnt ] = this.cxyzs[ j ];
					txyzsNew[ cnt ] = this.txyzs[ j ];
					rrsNew[ cnt ] = this.rrs[ j ];
					evecsNew[ cnt ] = this.evecs[ j ];
					ellsNew[ cnt ] = this.ells[ j ];
					if ( imvalsNew != null )
						imvalsNew[ cnt ] = this.imvals[ j ];
					cnt++;
				
				}
				
			}
			
			// Create particle properties arrays
			this.borderNum = new int[ cnt ];
			this.sizes = new int[ cnt ];
			this.surfs = new double[ cnt ];
			this.radii = new double[ cnt ];
			this.diams = new double[ cnt ];
			this.rounds = new double[ cnt ];
			this.cxyzs = new double[ cnt ][];
			this.txyzs = new double[ cnt ][][];
			this.rrs = new double[ cnt ][];
			this.evecs = new double[ cnt ][][];
			this.ells = new double[ cnt ][];
			// Counts and weights are rebuilt with the new length and reset to 1; part is not
			// filtered here.
			this.imvals = imvalsNew;
			this.partCounts = new int[ cnt ];
			this.partWeiCnts = new double[ cnt ];
			
			// Copy over into particle properties arrays
			System.arraycopy( borderNumNew, 0, this.borderNum, 0, cnt );
			System.arraycopy( sizesNew, 0, this.sizes, 0, cnt );
			System.arraycopy( surfsNew, 0, this.surfs, 0, cnt );
			System.arraycopy( radiiNew, 0, this.radii, 0, cnt );
			System.arraycopy( diamsNew, 0, this.diams, 0, cnt );
			System.arraycopy( roundsNew, 0, this.rounds, 0, cnt );
			System.arraycopy( cxyzsNew, 0, this.cxyzs, 0, cnt );
			System.arraycopy( txyzsNew, 0, this.txyzs, 0, cnt );
			System.arraycopy( rrsNew, 0, this.rrs, 0, cnt );
			System.arraycopy( evecsNew, 0, this.evecs, 0, cnt );
			System.arraycopy( ellsNew, 0, this.ells, 0, cnt );
			
			// Reset particle weights
			Arrays.fill( this.partCounts, 1 );
			Arrays.fill( this.partWeiCnts, 1.0 );
			
		}
		else if ( this.borderCorr == 2 ) {
			
			for ( int j = 0; j < this.borderNum.length; j++ ) {
				
				// Border-doubling weight: a particle touching n borders counts as 1/2^n, e.g. 0.25
				// for two borders.
				this.partWeiCnts[ j ] = 1.0 / Math.pow( 2, this.borderNum[ j ] );
				
			}
			
			if ( this.mz == 1 ) {
				
				for ( int j = 0; j < this.borderNum.length; j++ ) {
				
					// A particle clipped by n borders is scaled by 2^n in area or volume and
					// surface, assuming each border halves it.
					int val = (int)Math.pow( 2.0, this.borderNum[ j ] );
					this.sizes[ j ] *= val;
					this.surfs[ j ] *= val;
					// In 2D the radius and diameter scale with the square root of the area factor,
					// e.g. factor 4 gives a factor of 2.
					this.radii[ j ] *= Math.pow( (double)val, 0.5 );
					this.diams[ j ] *= Math.pow( (double)val, 0.5 );
					
				}
				
			}
			else {
			
				for ( int j = 0; j < this.borderNum.length; j++ ) {
				
					int val = (int)Math.pow( 2.0, this.borderNum[ j ] );
					this.sizes[ j ] *= val;
					this.surfs[ j ] *= val;
					// In 3D the length scale is the cube root of the volume factor, e.g. factor 8
					// gives a factor of 2.
					this.radii[ j ] *= Math.pow( (double)val, 1.0 / 3.0 );
					this.diams[ j ] *= Math.pow( (double)val, 1.0 / 3.0 );
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Sort imvals, particle sizes, and particle centres.
	 * @param ktype Sort type
	 */
	private void sortParticleParams ( final char ktype ) {
		
		// Only if not DontSort is set
		if ( this.dontSort )
			return;
		
		// Sort accordingly to radius?
		xSort[] sort = null;
		// Builds a permutation by one key and applies it to every parameter array so that index j
		// refers to the same particle in all of them.
		if ( ktype == 'r' ) {
			
			sort = new xSort[ this.radii.length ];
			for ( int j = 0; j < this.radii.length; j++ )
				sort[ j ] = new xSort( this.radii[ j ], j );
			Arrays.sort( sort );
		
		}
		else if ( ktype == 'd' ) {
			
			sort = new xSort[ this.diams.length ];
			for ( int j = 0; j < this.diams.length; j++ )
				sort[ j ] = new xSort( this.diams[ j ], j );
			Arrays.sort( sort );
		
		}
		else if ( ktype == 's' ) {
		
			sort = new xSort[ this.rounds.length ];
			for ( int j = 0; j < this.rounds.length; j++ )
				sort[ j ] = new xSort( this.rounds[ j ], j );
			Arrays.sort( sort );
		
		}
		else if ( ktype == 't' ) {
		
			sort = new xSort[ this.imvals.length ];
			for ( int j = 0; j < this.imvals.length; j++ )
				sort[ j ] = new xSort( this.imvals[ j ], j );
			Arrays.sort( sort );
		
		}
		else if ( ktype == 'v' ) {
		
			sort = new xSort[ this.sizes.length ];
			for ( int j = 0; j < this.sizes.length; j++ )
				sort[ j ] = new xSort( this.sizes[ j ], j );
			Arrays.sort( sort );
		
		}
		else if ( ktype == 'a' ) {
		
			sort = new xSort[ this.surfs.length ];
			for ( int j = 0; j < this.surfs.length; j++ )
				sort[ j ] = new xSort( this.surfs[ j ], j );
			Arrays.sort( sort );
		
		}
		else
			return;
		if ( this.imvals != null ) {
			
			double[] arTemp = new double[ this.imvals.length ];
			for ( int j = 0; j < this.imvals.length; j++ )
				arTemp[ j ] = this.imvals[ sort[ j ].ind ];
			this.imvals = arTemp;
							
		}
		if ( this.radii != null ) {
			
			double[] arTemp = new double[ this.radii.length ];
			for ( int j = 0; j < this.radii.length; j++ )
				arTemp[ j ] = this.radii[ sort[ j ].ind ];
			this.radii = arTemp;
							
		}
		if ( this.diams != null ) {
			
			double[] arTemp = new double[ this.diams.length ];
			for ( int j = 0; j < this.diams.length; j++ )
				arTemp[ j ] = this.diams[ sort[ j ].ind ];
			this.diams = arTemp;
							
		}
		if ( this.rounds != null ) {
			
			double[] arTemp = new double[ this.rounds.length ];
			for ( int j = 0; j < this.rounds.length; j++ )
				arTemp[ j ] = this.rounds[ sort[ j ].ind ];
			this.rounds = arTemp;
							
		}
		if ( this.cxyzs != null ) {
			
			double[][] arTemp = new double[ this.cxyzs.length ][];
			for ( int j = 0; j < this.cxyzs.length; j++ )
				arTemp[ j ] = this.cxyzs[ sort[ j ].ind ];
			this.cxyzs = arTemp;
							
		}
		if ( this.txyzs != null ) {
			
			double[][][] arTemp = new double[ this.txyzs.length ][][];
			for ( int j = 0; j < this.txyzs.length; j++ )
				arTemp[ j ] = this.txyzs[ sort[ j ].ind ];
			this.txyzs = arTemp;
							
		}
		if ( this.rrs != null ) {
			
			double[][] arTemp = new double[ this.rrs.length ][];
			for ( int j = 0; j < this.rrs.length; j++ )
				arTemp[ j ] = this.rrs[ sort[ j ].ind ];
			this.rrs = arTemp;
							
		}
		if ( this.evecs != null ) {
			
			double[][][] arTemp = new double[ this.evecs.length ][][];
			for ( int j = 0; j < this.evecs.length; j++ )
				arTemp[ j ] = this.evecs[ sort[ j ].ind ];
			this.evecs = arTemp;
							
		}
		if ( this.ells != null ) {
			
			double[][] arTemp = new double[ this.ells.length ][];
			for ( int j = 0; j < this.ells.length; j++ )
				arTemp[ j ] = this.ells[ sort[ j ].ind ];
			this.ells = arTemp;
							
		}
		if ( this.sizes != null ) {
			
			int[] arTemp = new int[ this.sizes.length ];
			for ( int j = 0; j < this.sizes.length; j++ )
				arTemp[ j ] = this.sizes[ sort[ j ].ind ];
			this.sizes = arTemp;
							
		}
		if ( this.surfs != null ) {
			
			double[] arTemp = new double[ this.surfs.length ];
			for ( int j = 0; j < this.surfs.length; j++ )
				arTemp[ j ] = this.surfs[ sort[ j ].ind ];
			this.surfs = arTemp;
							
		}
		if ( this.borderNum != null ) {
			
			int[] arTemp = new int[ this.borderNum.length ];
			for ( int j = 0; j < this.borderNum.length; j++ )
				arTemp[ j ] = this.borderNum[ sort[ j ].ind ];
			this.borderNum = arTemp;
							
		}
		if ( this.partWeiCnts != null ) {
			
			double[] arTemp = new double[ this.partWeiCnts.length ];
			for ( int j = 0; j < this.partWeiCnts.length; j++ )
				arTemp[ j ] = this.partWeiCnts[ sort[ j ].ind ];
			this.partWeiCnts = arTemp;
							
		}
		this.sorted = true;
						
	}
		
	/**
	 * Calculate cumulated counts, sizes and surfaces in case of no 
	 * clustering.
	 */
	private void cumulData () {
		
		if ( this.partCounts != null ) {
			
			this.partCountsCumul = new int[ this.partCounts.length ];
			System.arraycopy( this.partCounts, 0, this.partCountsCumul, 0, this.partCounts.length );
			// Suffix sums start from the last element, so entry j holds the total of particles j
			// and larger in sort order.
			if ( this.cumul == 1 ) {
				
				// Start from large particles
				for ( int j = this.partCounts.length - 1; j > 0; j-- ) 
					this.partCountsCumul[ j - 1 ] += this.partCountsCumul[ j ];
			
			}
			else {
				
				// Start from small particles
				for ( int j = 1; j < this.partCounts.length; j++ ) 
					this.partCountsCumul[ j ] += this.partCountsCumul[ j - 1 ];
			
			}
			
		}
		if ( this.partWeiCnts != null ) {
			
			this.partWeiCntsCumul = new double[ this.partWeiCnts.length ];
			System.arraycopy( this.partWeiCnts, 0, this.partWeiCntsCumul, 0, this.partWeiCnts.length );
			if ( this.cumul == 1 ) {
				
				// Start from large particles
				for ( int j = this.partWeiCnts.length - 1; j > 0; j-- ) 
					this.partWeiCntsCumul[ j - 1 ] += this.partWeiCntsCumul[ j ];
			
			}
			else {
				
				// Start from small particles
				for ( int j = 1; j < this.partWeiCnts.length; j++ ) 
					this.partWeiCntsCumul[ j ] += this.partWeiCntsCumul[ j - 1 ];
			
			}
			
		}
		if ( this.sizes != null ) {
			
			this.sizesCumul = new int[ this.sizes.length ];
			System.arraycopy( this.sizes, 0, this.sizesCumul, 0, this.sizes.length );
			if ( this.cumul == 1 ) {
				
				// Start from large particles
				for ( int j = this.sizes.length - 1; j > 0; j-- ) 
					this.sizesCumul[ j - 1 ] += this.sizesCumul[ j ];
			
			}
			else {
				
				// Start from small particles
				for ( int j = 1; j < this.sizes.length; j++ ) 
					this.sizesCumul[ j ] += this.sizesCumul[ j - 1 ];
			
			}
			
		}
		if ( this.surfs != null ) {
			
			this.surfsCumul = new double[ this.surfs.length ];
			System.arraycopy( this.surfs, 0, this.surfsCumul, 0, this.surfs.length );
			if ( this.cumul == 1 ) {
				
				// Start from large particles
				for ( int j = this.surfs.length - 1; j > 0; j-- ) 
					this.surfsCumul[ j - 1 ] += this.surfsCumul[ j ];
			
			}
			else {
				
				// Start from small particles
				for ( int j = 1; j < this.surfs.length; j++ ) 
					this.surfsCumul[ j ] += this.surfsCumul[ j - 1 ];
			
			}
			
		}
		
	}
	
	/**
	 * Create cluster arrays of summed up values for each particle class
	 * (defined by cBins) for radii, volumes, surfaces, number of borders,
	 * or image values.  Means are calculated for the remaining values.
	 * @param ktype Cluster type
	 * @param cBinsStr Cluster boundary values
	 */
	private void createParticleClasses ( char ktype, final String cBinsStr ) {
		
		this.typ = ktype;
		double[] cBins1 = xInputArgs.parseNvariables( cBinsStr );
		
		// Sort and skip values <= 0
		Arrays.sort( cBins1 );
		int fi = 0;
		// Bin boundaries <= 0 are dropped after sorting; an input with no positive boundary runs
		// past the array end.
		while ( cBins1[ fi ] <= 0.0 )
			fi++;
		
		// Remove redundant boundaries
		double[] cBins2 = new double[ cBins1.length ];
		cBins2[ 0 ] = cBins1[ fi ];
		double val = cBins1[ fi ];
		int n = 1;
		// Keeps only strictly increasing boundaries, e.g. 1,1,5,5,10 becomes 1,5,10.
		for ( int j = fi + 1; j < cBins1.length; j++ ) {
			
			if ( cBins1[ j ] > val ) {
				
				cBins2[ n++ ] = cBins1[ j ];
				val = cBins1[ j ];
				
			}
			
		}
		this.cBins = new double[ n ];
		System.arraycopy( cBins2, 0, this.cBins, 0, n );
		
		// Create clustered values
		double[] clusterBins = this.cBins;
		int clusterNum = this.cBins.length;
		int k1, k2;
		if ( this.typ == 'r' ) {
			
			if ( this.imvals != null )
				this.cImvals = new double[ clusterNum ];
			if ( this.sizes != null )
				this.cSizes = new int[ clusterNum ];
			if ( this.surfs != null )
				this.cSurfs = new double[ clusterNum ];				
			if ( this.radii != null )
				this.cRadii = new double[ clusterNum ];				
			if ( this.diams != null )
				this.cDiams = new double[ clusterNum ];
			if ( this.rounds != null )
				this.cRounds = new double[ clusterNum ];
			if ( this.borderNum != null )
				this.cBorderNum = new int[ clusterNum ];
			if ( this.partCounts != null )
				this.cPartCounts = new int[ clusterNum ];
			if ( this.partWeiCnts != null )
				this.cPartWeiCnts = new double[ clusterNum ];
			if ( this.cxyzs != null )
				this.cCxyzs = new double[ clusterNum ][];
			if ( this.txyzs != null )
				this.cTxyzs = new double[ clusterNum ][][];
			if ( this.rrs != null )
				this.cRrs = new double[ clusterNum ][];
			if ( this.evecs != null )
				this.cEvecs = new double[ clusterNum ][][];
			if ( this.ells != null )
				this.cElls = new double[ clusterNum ][];
			this.cMean = new double[ clusterNum ];
			
			// Spread values over clusters
			k1 = 0;
			for ( int b = 0; b < clusterNum; b++ ) {
				
				// Assumes particles are already sorted by radius; k2 stops at the first particle
				// above the bin's upper limit, so bin b spans k1..k2-1.
				for ( k2 = 0; k2 < this.radii.length && this.radii[ k2 ] <= clusterBins[ b ]; k2++ );
				
				// Copy particle image values
				if ( this.imvals != null ) {
					
					val = 0.0;
					for ( int k = k1; k < k2; k++ )
						val += this.imvals[ k ];
					// An empty bin gives 0/0, so its mean values become NaN; bridgeNaN fills such
					// gaps when plotting.
					this.cImvals[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle sizes
				if ( this.sizes != null ) {
					
					for ( int k = k1; k < k2; k++ )
						this.cSizes[ b ] += this.sizes[ k ];
					
				}
				
				// Copy particle surfaces
				if ( this.surfs != null ) {
					
					for ( int k = k1; k < k2; k++ )
						this.cSurfs[ b ] += this.surfs[ k ];
					
				}
				
				// Copy particle diameters
				if ( this.diams != null ) {
					
					val = 0.0;
					for ( int k = k1; k < k2; k++ )
						val += this.diams[ k ];
					this.cDiams[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle roundnesses
				if ( this.rounds != null ) {
					
					val = 0.0;
					for ( int k = k1; k < k2; k++ )
						val += this.rounds[ k ];
					this.cRounds[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle borders
				if ( this.borderNum != null ) {
					
					for ( int k = k1; k < k2; k++ )
						this.cBorderNum[ b ] += this.borderNum[ k ];
					
				}
				
				// Copy particle counts
				if ( this.partCounts != null ) {
					
					this.cPartCounts[ b ] = k2 - k1;
					
				}
				
				// Copy particle weights
				if ( this.partWeiCnts != null ) {
					
					for ( int k = k1; k < k2; k++ )
						this.cPartWeiCnts[ b ] += this.partWeiCnts[ k ];
					
				}
				
				// Get average boundary values
				if ( this.cMean != null ) {
					
					val = 0.0;
					if ( this.partWeiCnts != null ) {
					
						double val2 = 0.0;
						for ( int k = k1; k < k2; k++ ) {
							val2 += this.partWeiCnts[ k ];
							val += this.radii[ k ] * this.partWeiCnts[ k ];
						}
						// Bin mean weighted by the border weights, e.g. radii 2 and 4 with weights
						// 1 and 0.5 give (2+2)/1.5 = 2.67.
						this.cMean[ b ] = val / val2;
					
					}
					else {
						
						for ( int k = k1; k < k2; k++ )
							val += this.radii[ k ];
						this.cMean[ b ] = val / ( k2 - k1 );
						
					}
				
				}
								
				// Arrange cluster radius equivalents								
				if ( this.radii != null ) {
					
					this.cRadii[ b ] = this.cMean[ b ];
										
				}
				
				// Next!
				k1 = k2;
					
			} 
			
		}
		else if ( this.typ == 'v' ) {
			
			if ( this.imvals != null )
				this.cImvals = new double[ clusterNum ];
			if ( this.sizes != null )
				this.cSizes = new int[ clusterNum ];
			if ( this.surfs != null )
				this.cSurfs = new double[ clusterNum ];				
			if ( this.radii != null )
				this.cRadii = new double[ clusterNum ];				
			if ( this.diams != null )
				this.cDiams = new double[ clusterNum ];
			if ( this.rounds != null )
				this.cRounds = new double[ clusterNum ];
			if ( this.borderNum != null )
				this.cBorderNum = new int[ clusterNum ];
			if ( this.partCounts != null )
				this.cPartCounts = new int[ clusterNum ];
			if ( this.partWeiCnts != null )
				this.cPartWeiCnts = new double[ clusterNum ];
			if ( this.cxyzs != null )
				this.cCxyzs = new double[ clusterNum ][];
			if ( this.txyzs != null )
				this.cTxyzs = new double[ clusterNum ][][];
			if ( this.rrs != null )
				this.cRrs = new double[ clusterNum ][];
			if ( this.evecs != null )
				this.cEvecs = new double[ clusterNum ][][];
			if ( this.ells != null )
				this.cElls = new double[ clusterNum ][];
			this.cMean = new double[ clusterNum ];
			
			// Spread values over clusters
			k1 = 0;
			for ( int b = 0; b < clusterNum; b++ ) {
				
				for ( k2 = 0; k2 < this.sizes.length && this.sizes[ k2 ] <= clusterBins[ b ]; k2++ );
				
				// Copy particle image values
				if ( this.imvals != null ) {
					
					val = 0.0;
					for ( int k = k1; k < k2; k++ )
						val += this.imvals[ k ];
					this.cImvals[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle sizes
				if ( this.sizes != null ) {
					
					for ( int k = k1; k < k2; k++ )
						this.cSizes[ b ] += this.sizes[ k ];
					
				}
				
				// Copy particle surfaces
				if ( this.surfs != null ) {
					
					for ( int k = k1; k < k2; k++ )
						this.cSurfs[ b ] += this.surfs[ k ];
					
				}
				
				// Copy particle radii
				if ( this.radii != null ) {
					
					val = 0.0;
					for ( int k = k1; k < k2; k++ )
						val += this.radii[ k ];
					this.cRadii[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle diameters
				if ( this.diams != null ) {
					
					val = 0.0;
					for ( int k = k1; k < k2; k++ )
						val += this.diams[ k ];
					this.cDiams[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle roundnesses
				if ( this.rounds != null ) {
					
					val = 0.0;
					for ( int k = k1; k < k2; k++ )
						val += this.rounds[ k ];
					this.cRounds[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle borders
				if ( this.borderNum != null ) {
					
					for ( int k = k1; k < k2; k++ )
						this.cBorderNum[ b ] += this.borderNum[ k ];
					
				}
				
				// Copy particle counts
				if ( this.partCounts != null ) {
					
					this.cPartCounts[ b ] = k2 - k1;
					
				}
				
				// Copy particle weights
				if ( this.partWeiCnts != null ) {
					
					for ( int k = k1; k < k2; k++ )
						this.cPartWeiCnts[ b ] += this.partWeiCnts[ k ];
					
				}
				
				// Get average boundary values
				if ( this.cMean != null ) {
					
					val = 0.0;
					if ( this.partWeiCnts != null ) {
					
						double val2 = 0.0;
						for ( int k = k1; k < k2; k++ ) {
							val2 += this.partWeiCnts[ k ];
							val += this.sizes[ k ] * this.partWeiCnts[ k ];
						}
						this.cMean[ b ] = val / val2;
					
					}
					else {
						
						for ( int k = k1; k < k2; k++ )
							val += this.sizes[ k ];
						this.cMean[ b ] = val / ( k2 - k1 );
						
					}
				
				}
				
				// Next!
				k1 = k2;
					
			} 
		}
		else if ( this.typ == 'a' ) {
			
			if ( this.imvals != null )
				this.cImvals = new double[ clusterNum ];
			if ( this.sizes != null )
				this.cSizes = new int[ clusterNum ];
			if ( this.surfs != null )
				this.cSurfs = new double[ clusterNum ];				
			if ( this.radii != null )
				this.cRadii = new double[ clusterNum ];				
			if ( this.diams != null )
				this.cDiams = new double[ clusterNum ];
			if ( this.rounds != null )
				this.cRounds = new double[ clusterNum ];
			if ( this.borderNum != null )
				this.cBorderNum = new int[ clusterNum ];
			if ( this.partCounts != null )
				this.cPartCounts = new int[ clusterNum ];
			if ( this.partWeiCnts != null )
				this.cPartWeiCnts = new double[ clusterNum ];
			if ( this.cxyzs != null )
				this.cCxyzs = new double[ clusterNum ][];
			if ( this.txyzs != null )
				this.cTxyzs = new double[ clusterNum ][][];
			if ( this.rrs != null )
				this.cRrs = new double[ clusterNum ][];
			if ( this.evecs != null )
				this.cEvecs = new double[ clusterNum ][][];
			if ( this.ells != null )
				this.cElls = new double[ clusterNum ][];
			this.cMean = new double[ clusterNum ];
			
			// Prepare in order of surfaces
			xSort[] sort = new xSort[ this.surfs.length ];
			for ( int j = 0; j < this.surfs.length; j++ )
				sort[ j ] = new xSort( this.surfs[ j ], j );
			Arrays.sort( sort );
			double[] cSurfsNew = new double[ this.surfs.length ];
			for ( int j = 0; j < cSurfsNew.length; j++ )
				cSurfsNew[ j ] = sort[ j ].val;
			int[] cSizesNew = new int[ this.sizes.length ];
			for ( int j = 0; j < cSizesNew.length; j++ )
				cSizesNew[ j ] = this.sizes[ sort[ j ].ind ];
			double[] cRadiiNew = new double[ this.radii.length ];
			for ( int j = 0; j < cRadiiNew.length; j++ )
				cRadiiNew[ j ] = this.radii[ sort[ j ].ind ];
			double[] cDiamsNew = new double[ this.diams.length ];
			for ( int j = 0; j < cDiamsNew.length; j++ )
				cDiamsNew[ j ] = this.diams[ sort[ j ].ind ];
			double[] cRoundsNew = new double[ this.rounds.length ];
			for ( int j = 0; j < cRoundsNew.length; j++ )
				cRoundsNew[ j ] = this.rounds[ sort[ j ].ind ];
			int[] cBorderNumNew = new int[ this.borderNum.length ];
			for ( int j = 0; j < cBorderNumNew.length; j++ )
				cBorderNumNew[ j ] = this.borderNum[ sort[ j ].ind ];
			double[] cPartWeiCntNew = new double[ this.partWeiCnts.length ];
			for ( int j = 0; j < cPartWeiCntNew.length; j++ )
				cPartWeiCntNew[ j ] = this.partWeiCnts[ sort[ j ].ind ];
			
			// Spread values over clusters
			k1 = 0;
			for ( int b = 0; b < clusterNum; b++ ) {
				
				for ( k2 = 0; k2 < cSurfsNew.length && cSurfsNew[ k2 ] <= clusterBins[ b ]; k2++ );
				
				// Copy particle image values
				if ( this.imvals != null ) {
					
					val = 0.0;
					for ( int k = k1; k < k2; k++ )
						val += this.imvals[ sort[ k ].ind ];
					this.cImvals[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle sizes
				if ( this.sizes != null ) {
					
					for ( int k = k1; k < k2; k++ )
						this.cSizes[ b ] += cSizesNew[ k ];
					
				}
				
				// Copy particle surfaces
				if ( this.surfs != null ) {
					
					for ( int k = k1; k < k2; k++ )
						this.cSurfs[ b ] += cSurfsNew[ k ];
					
				}
				
				// Copy particle radii
				if ( this.radii != null ) {
					
					val = 0.0;
					for ( int k = k1; k < k2; k++ )
						val += cRadiiNew[ k ];
					this.cRadii[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle diameters
				if ( this.diams != null ) {
					
					val = 0.0;
					for ( int k = k1; k < k2; k++ )
						val += cDiamsNew[ k ];
					this.cDiams[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle roundnesses
				if ( this.rounds != null ) {
					
					val = 0.0;
					for ( int k = k1; k < k2; k++ )
						val += cRoundsNew[ k ];
					this.cRounds[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle borders
				if ( this.borderNum != null ) {
					
					for ( int k = k1; k < k2; k++ )
						this.cBorderNum[ b ] += cBorderNumNew[ k ];
					
				}
				
				// Copy particle counts
				if ( this.partCounts != null ) {
					
					this.cPartCounts[ b ] = k2 - k1;
					
				}
				
				// Copy particle weights
				if ( this.partWeiCnts != null ) {
					
					for ( int k = k1; k < k2; k++ )
						this.cPartWeiCnts[ b ] += cPartWeiCntNew[ k ];
					
				}
				
				// Get average boundary values
				if ( this.cMean != null ) {
					
					val = 0.0;
					if ( this.partWeiCnts != null ) {
					
						double val2 = 0.0;
						for ( int k = k1; k < k2; k++ ) {
							val2 += this.partWeiCnts[ k ];
							val += cSurfsNew[ k ] * this.partWeiCnts[ k ];
						}
						this.cMean[ b ] = val / val2;
					
					}
					else {
						
						for ( int k = k1; k < k2; k++ )
							val += cSurfsNew[ k ];
						this.cMean[ b ] = val / ( k2 - k1 );
						
					}
				
				}
								
				// Next!
				k1 = k2;
					
			} 
		}
		else if ( this.typ == 'b' ) {
			
			// Border clustering uses seven fixed classes, one for each possible number of touched
			// borders (0 to 6); the mean border number of class b is b itself.
			this.cMean = new double[ 7 ];
			for ( int b = 0; b <= 6; b++ ) {
				
				this.cMean[ b ] = b;
				
			}
			
			if ( this.imvals != null )
				this.cImvals = new double[ 7 ];
			if ( this.sizes != null )
				this.cSizes = new int[ 7 ];
			if ( this.surfs != null )
				this.cSurfs = new double[ 7 ];				
			if ( this.radii != null )
				this.cRadii = new double[ 7 ];				
			if ( this.diams != null )
				this.cDiams = new double[ 7 ];
			if ( this.rounds != null )
				this.cRounds = new double[ 7 ];
			if ( this.partCounts != null )
				this.cPartCounts = new int[ 7 ];
			if ( this.partWeiCnts != null )
				this.cPartWeiCnts = new double[ 7 ];
			if ( this.cxyzs != null )
				this.cCxyzs = new double[ 7 ][];
			if ( this.txyzs != null )
				this.cTxyzs = new double[ 7 ][][];
			if ( this.rrs != null )
				this.cRrs = new double[ 7 ][];
			if ( this.evecs != null )
				this.cEvecs = new double[ 7 ][][];
			if ( this.ells != null )
				this.cElls = new double[ 7 ][];
			this.cBorderNum = new int[ 7 ];
			
			for ( int j = 0; j < this.part.length; j++ ) {
				
				// Copy particle image values
				if ( this.imvals != null ) {
					
					this.cImvals[ this.borderNum[ j ] ] += this.imvals[ j ];
					
				}
				
				// Copy particle sizes
				if ( this.sizes != null ) {
					
					this.cSizes[ this.borderNum[ j ] ] += this.sizes[ j ];
					
				}
				
				// Copy particle surfaces
				if ( this.surfs != null ) {
					
					this.cSurfs[ this.borderNum[ j ] ] += this.surfs[ j ];
					
				}
				
				// Copy particle radii
				if ( this.radii != null ) {
					
					this.cRadii[ this.borderNum[ j ] ] += this.radii[ j ];
					
				}
				
				// Copy particle diameters
				if ( this.diams != null ) {
					
					this.cDiams[ this.borderNum[ j ] ] += this.diams[ j ];
					
				}
				
				// Copy particle roundnesses
				if ( this.rounds != null ) {
					
					this.cRounds[ this.borderNum[ j ] ] += this.rounds[ j ];
					
				}
				
				// Copy particle counts
				this.cPartCounts[ this.borderNum[ j ] ]++;
				
				// Copy particle weights
				if ( this.partWeiCnts != null ) {
					
					this.cPartWeiCnts[ this.borderNum[ j ] ] += this.partWeiCnts[ j ];
					
				}
					
			} 
			
			// Calc mean
			for ( int b = 0; b <= 6; b++ ) {
				
				// The class index itself is stored as the border value of each of the seven
				// classes.
				this.cBorderNum[ b ] = b;
				// The sums are unweighted, and the weight 2^-b is the same for the whole class, so
				// the plain mean is also the weighted one.
				this.cRadii[ b ] /= this.cPartCounts[ b ];
				this.cDiams[ b ] /= this.cPartCounts[ b ];
				this.cRounds[ b ] /= this.cPartCounts[ b ];
				if ( this.imvals != null )
					this.cImvals[ b ] /= this.cPartCounts[ b ];
				
			}
			
		}
		else if ( this.typ == 'd' ) {
			
			if ( this.imvals != null )
				this.cImvals = new double[ clusterNum ];
			if ( this.sizes != null )
				this.cSizes = new int[ clusterNum ];
			if ( this.surfs != null )
				this.cSurfs = new double[ clusterNum ];				
			if ( this.radii != null )
				this.cRadii = new double[ clusterNum ];				
			if ( this.diams != null )
				this.cDiams = new double[ clusterNum ];
			if ( this.rounds != null )
				this.cRounds = new double[ clusterNum ];
			if ( this.borderNum != null )
				this.cBorderNum = new int[ clusterNum ];
			if ( this.partCounts != null )
				this.cPartCounts = new int[ clusterNum ];
			if ( this.partWeiCnts != null )
				this.cPartWeiCnts = new double[ clusterNum ];
			if ( this.cxyzs != null )
				this.cCxyzs = new double[ clusterNum ][];
			if ( this.txyzs != null )
				this.cTxyzs = new double[ clusterNum ][][];
			if ( this.rrs != null )
				this.cRrs = new double[ clusterNum ][];
			if ( this.evecs != null )
				this.cEvecs = new double[ clusterNum ][][];
			if ( this.ells != null )
				this.cElls = new double[ clusterNum ][];
			this.cMean = new double[ clusterNum ];
			
			// Spread values over clusters
			k1 = 0;
			for ( int b = 0; b < clusterNum; b++ ) {
				
				for ( k2 = 0; k2 < this.diams.length && this.diams[ k2 ] <= clusterBins[ b ]; k2++ );
				
				// Copy particle image values
				if ( this.imvals != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.imvals[ j ];
					this.cImvals[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle sizes
				if ( this.sizes != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cSizes[ b ] += this.sizes[ j ];
					
				}
				
				// Copy particle surfaces
				if ( this.surfs != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cSurfs[ b ] += this.surfs[ j ];
					
				}
				
				// Copy particle radii
				if ( this.radii != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.radii[ j ];
					this.cRadii[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle roundnesses
				if ( this.rounds != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.rounds[ j ];
					this.cRounds[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle borders
				if ( this.borderNum != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cBorderNum[ b ] += this.borderNum[ j ];
					
				}
				
				// Copy particle counts
				if ( this.partCounts != null )
					this.cPartCounts[ b ] = k2 - k1;
				
				// Copy particle weights
				if ( this.partWeiCnts != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cPartWeiCnts[ b ] += this.partWeiCnts[ j ];
					
				}
				
				// Get average boundary values
				if ( this.cMean != null ) {
					
					val = 0.0;
					if ( this.partWeiCnts != null ) {
					
						double val2 = 0.0;
						for ( int j = k1; j < k2; j++ ) {
							val2 += this.partWeiCnts[ j ];
							val += this.diams[ j ] * this.partWeiCnts[ j ];
						}
						this.cMean[ b ] = val / val2;
					
					}
					else {
						
						for ( int j = k1; j < k2; j++ )
							val += this.diams[ j ];
						this.cMean[ b ] = val / ( k2 - k1 );
						
					}
				
				}
				
				// Arrange cluster diameters								
				if ( this.diams != null ) {
					
					this.cDiams[ b ] = this.cMean[ b ];
										
				}
				
				// Next!
				k1 = k2;
					
			} 
		}
		else if ( this.typ == 's' ) {
		
			if ( this.imvals != null )
				this.cImvals = new double[ clusterNum ];
			if ( this.sizes != null )
				this.cSizes = new int[ clusterNum ];
			if ( this.surfs != null )
				this.cSurfs = new double[ clusterNum ];				
			if ( this.radii != null )
				this.cRadii = new double[ clusterNum ];				
			if ( this.diams != null )
				this.cDiams = new double[ clusterNum ];
			if ( this.rounds != null )
				this.cRounds = new double[ clusterNum ];
			if ( this.borderNum != null )
				this.cBorderNum = new int[ clusterNum ];
			if ( this.partCounts != null )
				this.cPartCounts = new int[ clusterNum ];
			if ( this.partWeiCnts != null )
				this.cPartWeiCnts = new double[ clusterNum ];
			if ( this.cxyzs != null )
				this.cCxyzs = new double[ clusterNum ][];
			if ( this.txyzs != null )
				this.cTxyzs = new double[ clusterNum ][][];
			if ( this.rrs != null )
				this.cRrs = new double[ clusterNum ][];
			if ( this.evecs != null )
				this.cEvecs = new double[ clusterNum ][][];
			if ( this.ells != null )
				this.cElls = new double[ clusterNum ][];
			this.cMean = new double[ clusterNum ];
			
			// Spread values over clusters
			k1 = 0;
			for ( int b = 0; b < clusterNum; b++ ) {
				
				for ( k2 = 0; k2 < this.rounds.length && this.rounds[ k2 ] <= clusterBins[ b ]; k2++ );
				
				// Copy particle image values
				if ( this.imvals != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.imvals[ j ];
					this.cImvals[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle sizes
				if ( this.sizes != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cSizes[ b ] += this.sizes[ j ];
					
				}
				
				// Copy particle surfaces
				if ( this.surfs != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cSurfs[ b ] += this.surfs[ j ];
					
				}
				
				// Copy particle radii
				if ( this.radii != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.radii[ j ];
					this.cRadii[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle diameters
				if ( this.diams != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.diams[ j ];
					this.cDiams[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle borders
				if ( this.borderNum != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cBorderNum[ b ] += this.borderNum[ j ];
					
				}
				
				// Copy particle counts
				if ( this.partCounts != null )
					this.cPartCounts[ b ] = k2 - k1;
				
				// Copy particle weights
				if ( this.partWeiCnts != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cPartWeiCnts[ b ] += this.partWeiCnts[ j ];
					
				}
				
				// Get average boundary values
				if ( this.cMean != null ) {
					
					val = 0.0;
					if ( this.partWeiCnts != null ) {
					
						double val2 = 0.0;
						for ( int j = k1; j < k2; j++ ) {
							val2 += this.partWeiCnts[ j ];
							val += this.rounds[ j ] * this.partWeiCnts[ j ];
						}
						this.cMean[ b ] = val / val2;
					
					}
					else {
						
						for ( int j = k1; j < k2; j++ )
							val += this.rounds[ j ];
						this.cMean[ b ] = val / ( k2 - k1 );
						
					}
				
				}
				
				// Arrange cluster roundnesses								
				if ( this.rounds != null ) {
					
					this.cRounds[ b ] = this.cMean[ b ];
										
				}
				
				// Next!
				k1 = k2;
					
			} 
		} 
		else if ( this.typ == 'c' ) {
			
			if ( this.imvals != null )
				this.cImvals = new double[ clusterNum ];
			if ( this.sizes != null )
				this.cSizes = new int[ clusterNum ];
			if ( this.surfs != null )
				this.cSurfs = new double[ clusterNum ];				
			if ( this.radii != null )
				this.cRadii = new double[ clusterNum ];				
			if ( this.diams != null )
				this.cDiams = new double[ clusterNum ];
			if ( this.rounds != null )
				this.cRounds = new double[ clusterNum ];
			if ( this.borderNum != null )
				this.cBorderNum = new int[ clusterNum ];
			if ( this.partCounts != null )
				this.cPartCounts = new int[ clusterNum ];
			if ( this.partWeiCnts != null )
				this.cPartWeiCnts = new double[ clusterNum ];
			if ( this.cxyzs != null )
				this.cCxyzs = new double[ clusterNum ][];
			if ( this.txyzs != null )
				this.cTxyzs = new double[ clusterNum ][][];
			if ( this.rrs != null )
				this.cRrs = new double[ clusterNum ][];
			if ( this.evecs != null )
				this.cEvecs = new double[ clusterNum ][][];
			if ( this.ells != null )
				this.cElls = new double[ clusterNum ][];
			this.cMean = new double[ clusterNum ];
			
			// Spread values over clusters
			k1 = 0;
			for ( int b = 0; b < clusterNum; b++ ) {
				
				for ( k2 = 0; k2 < this.partCounts.length && this.partCounts[ k2 ] <= clusterBins[ b ]; k2++ );
				
				// Copy particle image values
				if ( this.imvals != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.imvals[ j ];
					this.cImvals[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle sizes
				if ( this.sizes != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cSizes[ b ] += this.sizes[ j ];
					
				}
				
				// Copy particle surfaces
				if ( this.surfs != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cSurfs[ b ] += this.surfs[ j ];
					
				}
				
				// Copy particle radii
				if ( this.radii != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.radii[ j ];
					this.cRadii[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle diameters
				if ( this.diams != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.diams[ j ];
					this.cDiams[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle roundnesses
				if ( this.rounds != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.rounds[ j ];
					this.cRounds[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle borders
				if ( this.borderNum != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cBorderNum[ b ] += this.borderNum[ j ];
					
				}
				
				// Copy particle counts
				if ( this.partCounts != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cPartCounts[ b ] += this.partCounts[ j ];
					
				}
				
				// Copy particle weights
				if ( this.partWeiCnts != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cPartWeiCnts[ b ] += this.partWeiCnts[ j ];
					
				}
				
				// Get average boundary values
				if ( this.cMean != null ) {
					
					val = 0.0;
					if ( this.partWeiCnts != null ) {
					
						double val2 = 0.0;
						for ( int j = k1; j < k2; j++ ) {
							val2 += this.partWeiCnts[ j ];
							val += this.partCounts[ j ] * this.partWeiCnts[ j ];
						}
						this.cMean[ b ] = val / val2;
					
					}
					else {
						
						for ( int j = k1; j < k2; j++ )
							val += this.partCounts[ j ];
						this.cMean[ b ] = val / ( k2 - k1 );
						
					}
				
				}
								
				// Next!
				k1 = k2;
					
			} 
		
		}
		else if ( this.typ == 'w' ) {
			
			if ( this.imvals != null )
				this.cImvals = new double[ clusterNum ];
			if ( this.sizes != null )
				this.cSizes = new int[ clusterNum ];
			if ( this.surfs != null )
				this.cSurfs = new double[ clusterNum ];				
			if ( this.radii != null )
				this.cRadii = new double[ clusterNum ];				
			if ( this.diams != null )
				this.cDiams = new double[ clusterNum ];
			if ( this.rounds != null )
				this.cRounds = new double[ clusterNum ];
			if ( this.borderNum != null )
				this.cBorderNum = new int[ clusterNum ];
			if ( this.partCounts != null )
				this.cPartCounts = new int[ clusterNum ];
			if ( this.partWeiCnts != null )
				this.cPartWeiCnts = new double[ clusterNum ];
			if ( this.cxyzs != null )
				this.cCxyzs = new double[ clusterNum ][];
			if ( this.txyzs != null )
				this.cTxyzs = new double[ clusterNum ][][];
			if ( this.rrs != null )
				this.cRrs = new double[ clusterNum ][];
			if ( this.evecs != null )
				this.cEvecs = new double[ clusterNum ][][];
			if ( this.ells != null )
				this.cElls = new double[ clusterNum ][];
			this.cMean = new double[ clusterNum ];
			
			// Spread values over clusters
			k1 = 0;
			for ( int b = 0; b < clusterNum; b++ ) {
				
				for ( k2 = 0; k2 < this.partWeiCnts.length && this.partWeiCnts[ k2 ] <= clusterBins[ b ]; k2++ );
				
				// Copy particle image values
				if ( this.imvals != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.imvals[ j ];
					this.cImvals[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle sizes
				if ( this.sizes != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cSizes[ b ] += this.sizes[ j ];
					
				}
				
				// Copy particle surfaces
				if ( this.surfs != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cSurfs[ b ] += this.surfs[ j ];
					
				}
				
				// Copy particle radii
				if ( this.radii != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.radii[ j ];
					this.cRadii[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle diameters
				if ( this.diams != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.diams[ j ];
					this.cDiams[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle roundnesses
				if ( this.rounds != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.rounds[ j ];
					this.cRounds[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle borders
				if ( this.borderNum != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cBorderNum[ b ] += this.borderNum[ j ];
					
				}
				
				// Copy particle counts
				if ( this.partCounts != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cPartCounts[ b ] += this.partCounts[ j ];
					
				}
				
				// Copy particle weights
				if ( this.partWeiCnts != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cPartWeiCnts[ b ] += this.partWeiCnts[ j ];
					
				}
				
				// Get average boundary values
				if ( this.cMean != null ) {
					
					val = 0.0;
					if ( this.partWeiCnts != null ) {
					
						double val2 = 0.0;
						for ( int j = k1; j < k2; j++ ) {
							val2 += this.partWeiCnts[ j ];
							val += this.partWeiCnts[ j ];
						}
						this.cMean[ b ] = val / val2;
					
					}
					else {
						
						for ( int j = k1; j < k2; j++ )
							val += this.partWeiCnts[ j ];
						this.cMean[ b ] = val / ( k2 - k1 );
						
					}
				
				}
								
				// Next!
				k1 = k2;
					
			} 
		
		}
		else if ( this.typ == 't' ) {
			
			if ( this.imvals != null )
				this.cImvals = new double[ clusterNum ];
			if ( this.sizes != null )
				this.cSizes = new int[ clusterNum ];
			if ( this.surfs != null )
				this.cSurfs = new double[ clusterNum ];				
			if ( this.radii != null )
				this.cRadii = new double[ clusterNum ];				
			if ( this.diams != null )
				this.cDiams = new double[ clusterNum ];
			if ( this.rounds != null )
				this.cRounds = new double[ clusterNum ];
			if ( this.borderNum != null )
				this.cBorderNum = new int[ clusterNum ];
			if ( this.partCounts != null )
				this.cPartCounts = new int[ clusterNum ];
			if ( this.partWeiCnts != null )
				this.cPartWeiCnts = new double[ clusterNum ];
			if ( this.cxyzs != null )
				this.cCxyzs = new double[ clusterNum ][];
			if ( this.txyzs != null )
				this.cTxyzs = new double[ clusterNum ][][];
			if ( this.rrs != null )
				this.cRrs = new double[ clusterNum ][];
			if ( this.evecs != null )
				this.cEvecs = new double[ clusterNum ][][];
			if ( this.ells != null )
				this.cElls = new double[ clusterNum ][];
			this.cMean = new double[ clusterNum ];
			
			// Spread values over clusters
			k1 = 0;
			for ( int b = 0; b < clusterNum; b++ ) {
				
				for ( k2 = 0; k2 < this.imvals.length && this.imvals[ k2 ] <= clusterBins[ b ]; k2++ );
				
				// Copy particle image values
				if ( this.imvals != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.imvals[ j ];
					this.cImvals[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle sizes
				if ( this.sizes != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cSizes[ b ] += this.sizes[ j ];
					
				}
				
				// Copy particle surfaces
				if ( this.surfs != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cSurfs[ b ] += this.surfs[ j ];
					
				}
				
				// Copy particle radii
				if ( this.radii != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.radii[ j ];
					this.cRadii[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle diameters
				if ( this.diams != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.diams[ j ];
					this.cDiams[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle roundnesses
				if ( this.rounds != null ) {
					
					val = 0.0;
					for ( int j = k1; j < k2; j++ )
						val += this.rounds[ j ];
					this.cRounds[ b ] = val / ( k2 - k1 );
					
				}
				
				// Copy particle borders
				if ( this.borderNum != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cBorderNum[ b ] += this.borderNum[ j ];
					
				}
				
				// Copy particle counts
				if ( this.partCounts != null )
					this.cPartCounts[ b ] = k2 - k1;
				
				// Copy particle weights
				if ( this.partWeiCnts != null ) {
					
					for ( int j = k1; j < k2; j++ )
						this.cPartWeiCnts[ b ] += this.partWeiCnts[ j ];
					
				}
				
				// Get average boundary values
				if ( this.cMean != null ) {
					
					val = 0.0;
					if ( this.partWeiCnts != null ) {
					
						double val2 = 0.0;
						for ( int j = k1; j < k2; j++ ) {
							val2 += this.partWeiCnts[ j ];
							val += this.imvals[ j ] * this.partWeiCnts[ j ];
						}
						this.cMean[ b ] = val / val2;
					
					}
					else {
						
						for ( int j = k1; j < k2; j++ )
							val += this.imvals[ j ];
						this.cMean[ b ] = val / ( k2 - k1 );
						
					}
				
				}
				
				// Arrange cluster image values								
				if ( this.imvals != null ) {
					
					this.cImvals[ b ] = this.cMean[ b ];
										
				}
				
				// Next!
				k1 = k2;
					
			} 
		
		}
		
		// Cumulate cluster sizes
		if ( this.cSizes != null ) {
			
			// Cumulates in bin order: forwards from small bins, or backwards from large bins when
			// cumul is 1.
			this.cSizesCumul = new int[ this.cSizes.length ];
			System.arraycopy( this.cSizes, 0, this.cSizesCumul, 0, this.cSizes.length );
			if ( this.cumul == 1 ) {
				
				// Start from large clusters
				for ( int j = this.cSizesCumul.length - 1; j > 0; j-- ) 
					this.cSizesCumul[ j - 1 ] += this.cSizesCumul[ j ];
			
			}
			else {
				
				// Start from small clusters
				for ( int j = 1; j < this.cSizesCumul.length; j++ ) 
					this.cSizesCumul[ j ] += this.cSizesCumul[ j - 1 ];
			
			}
			
		}
		
		// Cumulate cluster surfaces
		if ( this.cSurfs != null ) {
			
			this.cSurfsCumul = new double[ this.cSurfs.length ];
			System.arraycopy( this.cSurfs, 0, this.cSurfsCumul, 0, this.cSurfs.length );
			if ( this.cumul == 1 ) {
				
				// Start from large clusters
				for ( int j = this.cSurfsCumul.length - 1; j > 0; j-- ) 
					this.cSurfsCumul[ j - 1 ] += this.cSurfsCumul[ j ];
			
			}
			else {
				
				// Start from small clusters
				for ( int j = 1; j < this.cSurfsCumul.length; j++ ) 
					this.cSurfsCumul[ j ] += this.cSurfsCumul[ j - 1 ];
			
			}
			
		}
		
		// Cumulate cluster particle counts
		if ( this.cPartCounts != null ) {
			
			this.cPartCountsCumul = new int[ this.cPartCounts.length ];
			System.arraycopy( this.cPartCounts, 0, this.cPartCountsCumul, 0, this.cPartCounts.length );
			if ( this.cumul == 1 ) {
				
				// Start from large clusters
				for ( int j = this.cPartCountsCumul.length - 1; j > 0; j-- ) 
					this.cPartCountsCumul[ j - 1 ] += this.cPartCountsCumul[ j ];
			
			}
			else {
				
				// Start from small clusters
				for ( int j = 1; j < this.cPartCountsCumul.length; j++ ) 
					this.cPartCountsCumul[ j ] += this.cPartCountsCumul[ j - 1 ];
			
			}
			
		}
		
		// Cumulate cluster particle counts, weighted
		if ( this.cPartWeiCnts != null ) {
			
			this.cPartWeiCntsCumul = new double[ this.cPartWeiCnts.length ];
			System.arraycopy( this.cPartWeiCnts, 0, this.cPartWeiCntsCumul, 0, this.cPartWeiCnts.length );
			if ( this.cumul == 1 ) {
				
				// Start from large clusters
				for ( int j = this.cPartWeiCntsCumul.length - 1; j > 0; j-- ) 
					this.cPartWeiCntsCumul[ j - 1 ] += this.cPartWeiCntsCumul[ j ];
			
			}
			else {
				
				// Start from small clusters
				for ( int j = 1; j < this.cPartWeiCntsCumul.length; j++ ) 
					this.cPartWeiCntsCumul[ j ] += this.cPartWeiCntsCumul[ j - 1 ];
			
			}
			
		}
		
	}
	
	/**
	 * Calculate number of particles touching borders.
	 * @return Number of particles for each number of touched borders (0 - 6)
	 */
	private int[] calcBorderParticleNum () {
		
		if ( this.borderNum == null )
			calcParticleBords();
		
		// Successful?
		if ( this.borderNum == null )
			return null;
		
		// How much?
		int[] counts = new int[ 7 ];
		// borderNum is always within 0..6, because at most six borders can be counted.
		for ( int j = 0; j < this.borderNum.length; j++ ) 
				counts[ this.borderNum[ j ] ]++;
		
		return counts;
		
	}
	
		
	/**
	 * Print out number of particles touching each number of borders to
	 * string array, which is returned.
	 */
	public String[] sprintBorderParticleNum () {
		
		if ( this.borderNum == null )
			calcParticleBords();
		
		// Successful?
		if ( this.borderNum == null )
			return null;
		
		// How much?
		int[] counts = calcBorderParticleNum();
		
		// Print out
		String[] out = new String[ counts.length ];
		for ( int j = 0; j < counts.length; j++ ) {
			
			out[ j ] = "Number of particles touching " + j + " borders: " + counts[ j ];
			
		}
		return out;
		
	}
	
	
	// ##############################
	// ### PRINT OUT
	// ##############################	
		
	/**
	 * Print out to standard output particle sizes, cumulated sizes/surfaces, 
	 * surfaces, borders borders, counts, cumulated counts, weighted counts, 
	 * or weighted cumulated counts, or image values, to string array, which 
	 * is returned.
	 * @param printopts Print output options
	 * @return String array with output
	 */
	public String[] printParticlePara ( final String printopts ) {
		
		if ( printopts == null || printopts.length() == 0 ) 
			return null;
		
		// Positions of the options, for determining the kind of sorting
		int posV = printopts.toLowerCase().indexOf( 'v' ); 
		int posA = printopts.toLowerCase().indexOf( 'a' );
		int posR = printopts.indexOf( 'r' );
		int posD = printopts.indexOf( 'd' );
		int posS = printopts.indexOf( 's' );
		int posT = printopts.indexOf( 't' );
		int posC = printopts.toLowerCase().indexOf( 'c' );
		int posW = printopts.toLowerCase().indexOf( 'w' );
							
		// Counts are available?
		if ( ( posC >= 0 && this.partCounts == null ) || ( posW >= 0 && this.partWeiCnts == null ) )
			grabParticlesFromFile();
		
		// Calculate particle parameters
		calcParticleParams();
			
		// Output
		if ( this.filnamPSD != null && this.filnamPSD.length() > 0 ) {
			
			if ( this.doLog >= 2 )
				ps.println( "write data to PSD file" );
			writeProps( this.filnamPSD, this.titlePSD );
			
		}
				
		// Adjust for border particles
		if ( this.doLog >= 2 )
			ps.println( "adjust data for border particles" );
		adjustBorderParticles();
		
		// Sort by the first of the sorting options
		if ( this.doLog >= 2 )
			ps.println( "sort" );
		// The earliest of r, d, s, t in the options wins if it appears before any v or a;
		// otherwise v or a decides by position.
		if ( posR >= 0 && ( posV < 0 || posR < posV ) && ( posA < 0 || posR < posA ) )
			sortParticleParams( 'r' );
		else if ( posD >= 0 && ( posV < 0 || posD < posV ) && ( posA < 0 || posD < posA ) )
			sortParticleParams( 'd' );
		else if ( posS >= 0 && ( posV < 0 || posS < posV ) && ( posA < 0 || posS < posA ) )
			sortParticleParams( 's' );
		else if ( posT >= 0 && ( posV < 0 || posT < posV ) && ( posA < 0 || posT < posA ) )
			sortParticleParams( 't' );
		else if ( posV >= 0 && ( posR < 0 || posV < posR ) && ( posA < 0 || posV < posA ) )
			sortParticleParams( 'v' );
		else if ( posA >= 0 && ( posR < 0 || posA < posR ) && ( posV < 0 || posA < posV ) )
			sortParticleParams( 'a' );
		
		// Cumulate
		if ( this.doLog >= 2 )
			ps.println( "cumulate" );
		cumulData();
		
		// Output
		if ( this.doLog >= 2 )
			ps.println( "print particle size distribution (a)" );
		return printParticlePara( printopts, ( this.dx * this.dy * this.dz ), this.sizes, 
				this.sizesCumul, this.surfs, this.surfsCumul, this.radii, this.diams, this.rounds, this.borderNum, this.partCounts, 
				this.partCountsCumul, this.partWeiCnts, this.partWeiCntsCumul, this.cxyzs, this.txyzs, this.rrs, this.evecs, this.ells, 
				this.objtype, null, null, null, this.mz );				
		
	}
		
	/**
	 * Print out to standard output particle sizes, cumulated sizes/surfaces, 
	 * surfaces, borders borders, counts, cumulated counts, weighted counts, 
	 * or weighted cumulated counts, or image values and simultaneously 
	 * return out in string array.
	 * @param printopts Print output options
	 * @param ktype Cluster type
	 * @param cellboundsStr Cluster boundary values
	 */
	public String[] printParticlePara ( final String printopts, final char ktype, final String cellboundsStr ) {

		String[] out = sprintParticlePara( printopts, ktype, cellboundsStr );
		
		if ( out != null ) {
			
			for ( int k = 0; k < out.length; k++ )
				ps.println( out[ k ] );
			
		}

		return out;
		
	}
		
	/**
	 * Print out to standard output particle sizes, cumulated sizes/surfaces, 
	 * surfaces, borders borders, counts, cumulated counts, weighted counts, 
	 * or weighted cumulated counts, or image values and simultaneously 
	 * return out in string array.
	 * @param printopts Print output options
	 * @param ktype Cluster type
	 * @param cellboundsStr Cluster boundary values
	 * @param plotMode Plot mode
	 * @param plotFile Plot generation file (generate plot only with provided file name)
	 * @param sz Plot generation size
	 */
	public Object[] printPlotParticlePara ( final String printopts, final char ktype, final String cellboundsStr,
			final int plotMode, final String plotFile, final int[] sz ) {

		Object[] out = sprintPlotParticlePara( printopts, ktype, cellboundsStr, plotMode, plotFile, sz );
		if ( out == null )
			return new Object[] { null, null };
		
		String[] out2 = (String[])out[ 0 ];
		if ( out2 != null ) {
			
			for ( int k = 0; k < out2.length; k++ )
				ps.println( out2[ k ] );
			
		}

		return out;
		
	}
	
		
	/**
	 * Print out particle sizes, cumulated sizes/surfaces, surfaces, 
	 * borders borders, counts, cumulated counts, weighted counts, 
	 * or weighted cumulated counts, or image values and return in string array.
	 * @param printopts Print output options
	 * @param ktype Cluster type
	 * @param cellboundsStr Cluster boundary values
	 */
	public String[] sprintParticlePara ( final String printopts, final char ktype, final String cellboundsStr ) {

		return (String[])sprintPlotParticlePara( printopts, ktype, cellboundsStr, 0, null, null )[ 0 ]; // 0: No plot!
		
	}
		
	/**
	 * Plot particle para (either plots in a single plot window or plots each parameter
	 * in respective plot windows depending on the state of "single").
	 * @param printopts Print output options
	 * @param ktype Cluster type
	 * @param cellboundsStr Cluster boundary values
	 * @param plotSingle Plot in a single window?
	 */
	public xPlot[] plotParticlePara ( final String printopts, final char ktype, final String cellboundsStr,
			final boolean plotSingle ) {

		return (xPlot[])sprintPlotParticlePara( printopts, ktype, cellboundsStr, plotSingle ? 1 : 2, null, null )[ 1 ]; // 1 or 2: Plot!
		
	}
		
	/**
	 * Print particle para to a string array and optionally plot them (either
	 * in a single plot window or each parameter in its own plot window).
	 * @param printopts Print output options
	 * @param ktype Cluster type
	 * @param cellboundsStr Cluster boundary values
	 * @param plotMode Plot mode (0: no plot, 1: single plot, 2: multiple plots)
	 * @param plotFile Write plot to file?
	 * @param sz Plot size
	 * @return Output strings and plots
	 */
	public Object[] sprintPlotParticlePara ( final String printopts, char ktype, final String cellboundsStr, 
			final int plotMode, final String plotFile, final int[] sz ) {

		if ( printopts == null || printopts.length() == 0 ) 
			return null;
		
		int posC = printopts.toLowerCase().indexOf( 'c' );
		int posW = printopts.toLowerCase().indexOf( 'w' );
		String[] out1 = new String[ 256 ];
		int t = 0;
							
		// Counts are available?
		if ( ( posC >= 0 && this.partCounts == null ) || ( posW >= 0 && this.partWeiCnts == null ) )
			grabParticlesFromFile();
		
		// Calculate particle parameters
		calcParticleParams();
			
		// Output
		if ( this.filnamPSD != null && this.filnamPSD.length() > 0 ) {
			
			if ( this.doLog >= 2 )
				out1[ t++ ] = "write data to PSD file";
			writeProps( this.filnamPSD, this.titlePSD );
			
		}
				
		// Adjust for border particles
		if ( this.doLog >= 2 )
			out1[ t++ ] = "adjust data for border particles";
		adjustBorderParticles();
		
		// Sort
		if ( this.doLog >= 2 )
			out1[ t++ ] = "sort";
		sortParticleParams( ktype );
		
		// Cumulate
		if ( this.doLog >= 2 )
			out1[ t++ ] = "cumulate";
		cumulData();
		
		// Output
		xPlot[] out2 = null;
		if ( this.doLog >= 2 )
			out1[ t++ ] = "print particle size distribution (b), " + cellboundsStr;
		// Volumes are printed in physical units: voxel count times dx*dy*dz.
		double voxelvol = this.dx * this.dy * this.dz;
		String[] out3;
		// Without bins (or with type 'n') the output is one row per particle; otherwise
		// createParticleClasses condenses it to one row per bin.
		if ( ktype == 'n' || cellboundsStr == null || cellboundsStr.length() <= 0 ) {
			
			out3 = sprintParticlePara( printopts, voxelvol, this.sizes, this.sizesCumul, this.surfs, this.surfsCumul, this.radii, this.diams, this.rounds, 
							this.borderNum, this.partCounts, this.partCountsCumul, this.partWeiCnts, this.partWeiCntsCumul, this.cxyzs, this.txyzs, this.rrs, this.evecs, this.ells, 
							this.objtype, null, null, 
							this.imvals, this.mz );
			
			// Plot?
			if ( plotMode != 0 ) {
			
				// Without boundary values the plot's x axis falls back to particle IDs.
				if ( cellboundsStr == null )
					ktype = 'n';
				out2 = plotParticlePara( rootDir, printopts, ktype, plotMode == 1, voxelvol, this.sizes, this.sizesCumul, this.surfs, this.surfsCumul, this.radii, this.diams, this.rounds, 
						this.borderNum, this.partCounts, this.partCountsCumul, this.partWeiCnts, this.partWeiCntsCumul, this.cxyzs, this.txyzs, this.rrs, this.evecs, this.ells, 
						this.objtype, null, null, this.imvals, this.mz, plotFile, sz );
			
			}
		
		}
		else {
		
			// Create cluster values
			createParticleClasses( ktype, cellboundsStr );
			
			// Print cluster values
			out3 = sprintParticlePara( printopts, voxelvol, this.cSizes, this.cSizesCumul, this.cSurfs, this.cSurfsCumul, this.cRadii, this.cDiams, this.cRounds, 
							this.cBorderNum, this.cPartCounts, this.cPartCountsCumul, this.cPartWeiCnts, this.cPartWeiCntsCumul, this.cxyzs, this.txyzs, this.rrs, this.evecs, this.ells, 
							this.objtype, this.cBins, this.cMean, 
							this.cImvals, this.mz );
			
			// Plot?
			if ( plotMode != 0 ) {
			
				out2 = plotParticlePara( rootDir, printopts, ktype, plotMode == 1, voxelvol, this.cSizes, this.cSizesCumul, this.cSurfs, this.cSurfsCumul, this.cRadii, this.cDiams, this.cRounds, 
						this.cBorderNum, this.cPartCounts, this.cPartCountsCumul, this.cPartWeiCnts, this.cPartWeiCntsCumul, this.cxyzs, this.txyzs, this.rrs, this.evecs, this.ells, 
						this.objtype, this.cBins, this.cMean, this.cImvals, this.mz, plotFile, sz );
			
			}
		
		}
		
		// Log messages followed by the table
		String[] out = new String[ t + out3.length ];
		System.arraycopy( out1, 0, out, 0, t );
		System.arraycopy( out3, 0, out, t, out3.length );
		return new Object[] { out, out2 };
		
	}
		
	
	// ############################################################
	// ### PRINT OUT STATIC
	// ############################################################
		
	/**
	 * Print out to standard output particle sizes, cumulated sizes/surfaces, 
	 * surfaces, borders borders, counts, cumulated counts, weighted counts, 
	 * or weighted cumulated counts, or image values and simultaneously 
	 * return out in string array.
	 * Same as sprintParticlePara but writes out to printstream (and 
	 * returns array of strings).
	 * @param printopts Print output options
	 * @param voxVol Volume of one voxel
	 * @param sizes Particle volumes (in voxels)
	 * @param sizesCumul Cumulated particle volumes (in voxels)
	 * @param surfs Particle surfaces
	 * @param surfsCumul Cumulated particle surfaces
	 * @param radii Particle radius equivalent
	 * @param diams Particle maximum diameters
	 * @param rounds Particle roundnesses
	 * @param borderNums Number of touching borders
	 * @param particleCounts Particle counts
	 * @param particleCountsCumul Cumulated particle counts
	 * @param wParticleCounts Particle counts, weighted according to the number of boundaries
	 * @param wParticleCountsCumul Cumulated particle counts, weighted according to the number of boundaries
	 * @param cxyzs Centre of gravity coordinates
	 * @param txyzs Inertia tensors
	 * @param rrs Inertia moments
	 * @param evecs Main axis directions
	 * @param ells Equivalent parameterized ellipsoid or cube
	 * @param objtype "ell" or "cub"
	 * @param clRad Cluster bins
	 * @param clMean Cluster means
	 * @param imvals Image values
	 * @param ndim Z dimension of the volume (1 for 2D)
	 * @return String array with output
	 */
	public static String[] printParticlePara ( final String printopts, final double voxVol,
			final int[] sizes, final int[] sizesCumul, final double[] surfs, final double[] surfsCumul, final double[] radii, final double[] diams, final double[] rounds, 
			final int[] borderNums, final int[] particleCounts, final int[] particleCountsCumul, final double[] wParticleCounts, final double[] wParticleCountsCumul, 
			final double[][] cxyzs, final double[][][] txyzs, final double[][] rrs, final double[][][] evecs, final double[][] ells, final String objtype,
			final double[] clRad, final double[] clMean, 
			final double[] imvals, final int ndim ) {
		
		String[] out = sprintParticlePara( printopts, voxVol, sizes, 
				sizesCumul, surfs, surfsCumul, radii, diams, rounds, borderNums, particleCounts, particleCountsCumul, wParticleCounts, wParticleCountsCumul, 
				cxyzs, txyzs, rrs, evecs, ells, objtype, clRad, clMean, imvals, ndim );
		ps.println();
		
		if ( out != null ) {
			
			for ( int k = 0; k < out.length; k++ )
				ps.println( out[ k ] );
			
		}

		return out;
		
	}
					
	/**
	 * Print out particle sizes, cumulated sizes/surfaces, surfaces, 
	 * borders borders, counts, cumulated counts, weighted counts, 
	 * or weighted cumulated counts, or image values and return in string array.
	 * Same as printParticlePara but only converts into string and does not 
	 * write out.
	 * @param printopts Print output options
	 * @param voxVol Volume of one voxel
	 * @param sizes Particle volumes (in voxels)
	 * @param sizesCumul Cumulated particle volumes (in voxels)
	 * @param surfs Particle surfaces
	 * @param surfsCumul Cumulated particle surfaces
	 * @param radii Particle radius equivalent
	 * @param diams Particle maximum diameters
	 * @param rounds Particle roundnesses
	 * @param borderNums Number of touching borders
	 * @param particleCounts Particle counts
	 * @param particleCountsCumul Cumulated particle counts
	 * @param wParticleCounts Particle counts, weighted according to the number of boundaries
	 * @param wParticleCountsCumul Cumulated particle counts, weighted according to the number of boundaries
	 * @param cxyzs Centre of gravity coordinates
	 * @param txyzs Inertia tensors
	 * @param rrs Inertia moments
	 * @param evecs Main axis directions
	 * @param ells Equivalent parameterized ellipsoid or cube
	 * @param objtype "ell" or "cub"
	 * @param clRad Cluster bins
	 * @param clMean Cluster means
	 * @param imvals Image values
	 * @param ndim Z dimension of the volume (1 for 2D)
	 * @return String array with output
	 */
	public static String[] sprintParticlePara ( final String printopts, final double voxVol, 
			final int[] sizes, final int[] sizesCumul, final double[] surfs, final double[] surfsCumul, final double[] radii, final double[] diams, final double[] rounds, 
			final int[] borderNums, final int[] particleCounts, final int[] particleCountsCumul, final double[] wParticleCounts, final double[] wParticleCountsCumul, 
			final double[][] cxyzs, final double[][][] txyzs, final double[][] rrs, final double[][][] evecs, final double[][] ells, final String objtype,
			final double[] clRad, final double[] clMean, 
			final double[] imvals, final int ndim ) {
		
		// Padding for right-aligned columns
		String fmt = "                                ";
		// The padding is longer than any value, so right-aligned columns can be cut from the end
		// of each string.
		for ( int d = 0; d < 512; d++ )
			fmt += " ";
		
		// Print columns
		String[] out = null;
		for ( int k = 0; k < printopts.length(); k++ ) {
			
			// Define column
			String[] col = new String[ particleCounts.length + 1 ];
			for ( int t = 0; t < col.length; t++ ) 
				col[ t ] = "";				
			int lmax = 0;
			
			// Print column
			switch ( printopts.charAt( k ) ) {
			
				case( 'i' ):
					col[ 0 ] = fmt + "ID";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + t;
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
									
				case( 'a' ):
					if ( surfs == null )
						break;
					if ( ndim == 1 )
						col[ 0 ] = fmt + "perimeter";
					else
						col[ 0 ] = fmt + "surface";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + surfs[ t ]; 
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
						
				case( 'A' ):
					if ( surfsCumul == null )
						break;
					if ( ndim == 1 )
						col[ 0 ] = fmt + "perimeter cumul";
					else
						col[ 0 ] = fmt + "surface cumul";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + surfsCumul[ t ];
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
						
				case( 'r' ):
					if ( radii == null )
						break;
					col[ 0 ] = fmt + "radius";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + radii[ t ];
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
									
				case( 'd' ):
					if ( diams == null )
						break;
					col[ 0 ] = fmt + "diameter";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + diams[ t ];
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
									
				case( 's' ):
					if ( rounds == null )
						break;
					col[ 0 ] = fmt + "roundness";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + rounds[ t ];
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
									
				case( 'b' ):
					if ( borderNums == null )
						break;
					col[ 0 ] = fmt + "border";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + borderNums[ t ];
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
									
				case( 'c' ):
					if ( particleCounts == null )
						break;
					col[ 0 ] = fmt + "count";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + particleCounts[ t ];
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
						
				case( 'C' ):
					if ( particleCountsCumul == null )
						break;
					col[ 0 ] = fmt + "count cumul";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + particleCountsCumul[ t ];
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
				
				case( 'w' ):
					if ( wParticleCounts == null )
						break;
					col[ 0 ] = fmt + "weighted count";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + wParticleCounts[ t ];
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
				
				case( 'W' ):
					if ( wParticleCountsCumul == null )
						break;
					col[ 0 ] = fmt + "weight cnt cumul";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + wParticleCountsCumul[ t ];
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
				
				case( 'v' ):
					if ( sizes == null )
						break;
					if ( ndim == 1 )
						col[ 0 ] = fmt + "area";
					else
						col[ 0 ] = fmt + "volume";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + ( sizes[ t ] * voxVol );
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
						
				case( 'V' ): 
					if ( sizesCumul == null )
						break;
					if ( ndim == 1 )
						col[ 0 ] = fmt + "area cumul";
					else
						col[ 0 ] = fmt + "volume cumul";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + ( sizesCumul[ t ] * voxVol );
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
				
				case( 'g' ):
					if ( cxyzs == null )
						break;
					col[ 0 ] = "centre of gravity";
					for ( int i = 0; i < 3; i++ )
						col[ 0 ] = fmt + col[ 0 ];
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + "(";
						for ( int i = 0; i < cxyzs[ t ].length; i++ ) {
							
							col[ t + 1 ] += cxyzs[ t ][ i ];
							if ( i < cxyzs[ t ].length - 1 )
								col[ t + 1 ] += ", ";
							else
								col[ t + 1 ] += ")";
							
						}
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
				
				case( 'e' ):
					if ( ells == null )
						break;
					if ( objtype.equals( "ell" ) )
						col[ 0 ] = "Ellipsoid";
					else
						col[ 0 ] = "Cube";
					for ( int i = 0; i < 3; i++ )
						col[ 0 ] = fmt + col[ 0 ];
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + "(";
						for ( int i = 0; i < ells[ t ].length; i++ ) {
							
							col[ t + 1 ] += ells[ t ][ i ];
							if ( i < ells[ t ].length - 1 )
								col[ t + 1 ] += ", ";
							else
								col[ t + 1 ] += ")";
							
						}
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
					
				case( 'p' ):
					if ( txyzs == null )
						break;
					col[ 0 ] = "inertia matrix";
					for ( int i = 0; i < 3; i++ )
						col[ 0 ] = fmt + col[ 0 ];
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + "(";
						for ( int i = 0; i < txyzs[ t ].length; i++ ) {
							
							for ( int j = 0; j < txyzs[ t ][ i ].length; j++ ) {
								
								col[ t + 1 ] += txyzs[ t ][ i ][ j ];
								if ( j < txyzs[ t ][ i ].length - 1 )
									col[ t + 1 ] += ", ";
								
							}
							
							if ( i < txyzs[ t ].length - 1 )
								col[ t + 1 ] += "; ";
							else
								col[ t + 1 ] += ")";
							
						}
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
				
				case( 'q' ):
					if ( rrs == null )
						break;
					col[ 0 ] = "inertia moments";
					for ( int i = 0; i < 3; i++ )
						col[ 0 ] = fmt + col[ 0 ];
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + "(";
						for ( int i = 0; i < rrs[ t ].length; i++ ) {
							
							col[ t + 1 ] += rrs[ t ][ i ];
							if ( i < rrs[ t ].length - 1 )
								col[ t + 1 ] += ", ";
							else
								col[ t + 1 ] += ")";
							
						}
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
				
				case( 'x' ):
					if ( evecs == null )
						break;
					col[ 0 ] = "main axis system";
					for ( int i = 0; i < 3; i++ )
						col[ 0 ] = fmt + col[ 0 ];
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + "(";
						for ( int i = 0; i < evecs[ t ].length; i++ ) {
							
							for ( int j = 0; j < evecs[ t ][ i ].length; j++ ) {
								
								col[ t + 1 ] += evecs[ t ][ i ][ j ];
								if ( j < evecs[ t ][ i ].length - 1 )
									col[ t + 1 ] += ", ";
								
							}
							
							if ( i < evecs[ t ].length - 1 )
								col[ t + 1 ] += "; ";
							else
								col[ t + 1 ] += ")";
							
						}
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
				
				case( 'm' ):
					if ( clMean == null )
						break;
					col[ 0 ] = fmt + "cluster mean";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + clMean[ t ];
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
				
				case( 'z' ):
					if ( clRad == null )
						break;
					col[ 0 ] = fmt + "cluster bins";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						col[ t + 1 ] = fmt + clRad[ t ];
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
					
				case( 't' ):
					if ( imvals == null )
						break;
					col[ 0 ] = fmt + "cluster value";
					lmax = col[ 0 ].trim().length();
					for ( int t = 0; t < particleCounts.length; t++ ) {
						
						// Whole-number image values are printed without a decimal part.
						if ( ( (int)imvals[ t ] ) == imvals[ t ] )
							col[ t + 1 ] = fmt + ((int)imvals[ t ]);
						else
							col[ t + 1 ] = fmt + imvals[ t ];
						if ( lmax < col[ t + 1 ].trim().length() )
							lmax = col[ t + 1 ].trim().length();
					
					}
					break;
					
			}
			
			// Print column if filled (size != 0)
			if ( lmax > 0 ) {
				
				if ( out == null ) {
					
					out = new String[ particleCounts.length + 1 ];
					for ( int t = 0; t < col.length; t++ )
						out[ t ] = col[ t ].substring( col[ t ].length() - lmax, col[ t ].length() );
				
				}
				else {
					
					for ( int t = 0; t < col.length; t++ )
						out[ t ] += "\t" + col[ t ].substring( col[ t ].length() - lmax, col[ t ].length() );
				
				}
			
			}
		
		} // Print columns
		
		return out;
		
	}
					
	
	
	// ############################################################
	// ### PLOT 
	// ############################################################
		
	/**
	 * Plot particle sizes, cumulated sizes/surfaces, surfaces, 
	 * borders borders, counts, cumulated counts, weighted counts, 
	 * or weighted cumulated counts, or image values and return in 
	 * a set of one (single==true) or several (single==false) plots.
	 * @param rootDir Root directory
	 * @param opts Print output options (plotted over the x parameter)
	 * @param type Parameter used for the x axis
	 * @param single Plot in a single window?
	 * @param voxVol Volume of one voxel
	 * @param volumes Particle volumes (in voxels)
	 * @param volumesCumul Cumulated particle volumes (in voxels)
	 * @param surfs Particle surfaces
	 * @param surfsCumul Cumulated particle surfaces
	 * @param radii Particle radius equivalent
	 * @param diams Particle maximum diameters
	 * @param rounds Particle roundnesses
	 * @param borderNums Number of touching borders
	 * @param particleCounts Particle counts
	 * @param particleCountsCumul Cumulated particle counts
	 * @param weiCnts Particle counts, weighted according to the number of boundaries
	 * @param weiCntsCumul Cumulated particle counts, weighted according to the number of boundaries
	 * @param cxyzs Centre of gravity coordinates
	 * @param txyzs Inertia tensors
	 * @param rrs Inertia moments
	 * @param evecs Main axis directions
	 * @param ells Equivalent parameterized ellipsoid or cube
	 * @param objtype "ell" or "cub"
	 * @param clRad Cluster bins
	 * @param clMean Cluster means
	 * @param imvals Image values
	 * @param ndim Z dimension of the volume (1 for 2D)
	 * @param plotFile Write plot to file?
	 * @param sz Plot size
	 */
	public static xPlot[] plotParticlePara ( final String rootDir, String opts, final char type, 
			final boolean single, final double voxVol,
			final int[] volumes, final int[] volumesCumul, final double[] surfs, final double[] surfsCumul, 
			final double[] radii, final double[] diams, final double[] rounds, final int[] borderNums, 
			final int[] particleCounts, final int[] particleCountsCumul, final double[] weiCnts, final double[] weiCntsCumul, 
			final double[][] cxyzs, final double[][][] txyzs, final double[][] rrs, final double[][][] evecs, final double[][] ells, final String objtype,
			final double[] clRad, final double[] clMean, 
			final double[] imvals, final int ndim, final String plotFile, int[] sz ) {
		
		// Get x values
		String xLabel = "";
		double[] x = new double[ particleCounts.length ];
		switch ( type ) {			
		
			case 'n':
				xLabel = "ID";
				for ( int t = 0; t < particleCounts.length; t++ ) 
					x[ t ] = t;
				break;
				
			case 'r':
				xLabel = "Radius";
				x = xParticleSizeDistribution.bridgeNaN( radii );
				break;
				
			case 'd':
				xLabel = "Maximal diameter";
				x = xParticleSizeDistribution.bridgeNaN( diams );
				break;
				
			case 's':
				xLabel = "Roundness";
				x = xParticleSizeDistribution.bridgeNaN( rounds );
				break;
				
			case 'a':
				if ( ndim == 1 )
					xLabel = "Particle perimeter";
				else
					xLabel = "Particle surface";
				x = xParticleSizeDistribution.bridgeNaN( surfs );
				break;
				
			case 'v':
				if ( ndim == 1 )
					xLabel = "Particle area";
				else
					xLabel = "Particle volume";
				double[] vol = new double[ x.length ];
				for ( int t = 0; t < vol.length; t++ )
					vol[ t ] = volumes[ t ] * voxVol;
				x = xParticleSizeDistribution.bridgeNaN( vol );
				break;
				
			case 'b':
				xLabel = "Particle border type";
				for ( int t = 0; t < particleCounts.length; t++ ) 
					x[ t ] = borderNums[ t ];
				break;
				
			case 't':
				xLabel = "Particle value";
				for ( int t = 0; t < particleCounts.length; t++ ) 
					x[ t ] = imvals[ t ];
				break;
				
		}

		// Remove the ID and the x parameter from opts
		while ( opts.indexOf( 'i' ) >= 0 )
			opts = opts.substring( 0, opts.indexOf( 'i' ) ) + opts.substring( opts.indexOf( 'i' ) + 1 );
		while ( opts.indexOf( type ) >= 0 )
			opts = opts.substring( 0, opts.indexOf( type ) ) + opts.substring( opts.indexOf( type ) + 1 );
				
		// One plot, or one plot per remaining option
		xPlot[] p;
		int plots = 1;
		if ( !single )
			plots = opts.length();			
		p = new xPlot[ plots ];
		
		// Plot all data
		String unitY = "";
		String[] legendStr = new String[ opts.length() ];
		double[][] y = new double[ particleCounts.length ][ opts.length() ];
		for ( int k = 0; k < opts.length(); k++ ) {    		
    		    
    		// Plot title
			String title = plotFile;
			String plotformat = "";
			if ( title != null && title.indexOf( '.' ) >= 0 ) {
			
				plotformat = title.substring( title.lastIndexOf( '.' ) );
				title = title.substring( 0, title.lastIndexOf( '.' ) );

			}

    		// Insert particle data into plot arrays		
    		switch ( opts.charAt( k ) ) {
    		
				case( 'i' ):
					legendStr[ k ] = "Particle ID";
					if ( title != null )
						title += "_ID" + plotformat;
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = t;					
					break;
					
				case( 'r' ):
					if ( radii == null )
						break;
					legendStr[ k ] = "Particle radius";
					if ( title != null )
						title += "_rad" + plotformat;
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = radii[ t ];
					break; 
					
				case( 'd' ):
					if ( diams == null )
						break;
					legendStr[ k ] = "Particle diameter";
					if ( title != null )
						title += "_dia" + plotformat;
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = diams[ t ];
					break;
					
				case( 's' ):
					if ( rounds == null )
						break;
					legendStr[ k ] = "Particle roundness";
					if ( title != null )
						title += "_rnd" + plotformat;
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = rounds[ t ];
					break;
					
				case( 'a' ):
					if ( surfs == null )
						break;
					if ( ndim == 1 ) {
						legendStr[ k ] = "Particle perimeter";
						if ( title != null )
							title += "_peri" + plotformat;
					}
					else {
						legendStr[ k ] = "Particle surface";
						if ( title != null )
							title += "_surf" + plotformat;
					}
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = surfs[ t ];
					break;
						
				case( 'A' ):
					if ( surfsCumul == null )
						break;
					if ( ndim == 1 ) {
						legendStr[ k ] = "Particle perimeter cumulated";
						if ( title != null )
							title += "_periCum" + plotformat;
					}
					else {
						legendStr[ k ] = "Particle surface cumulated";
						if ( title != null )
							title += "_surfCum" + plotformat;
					}
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = surfsCumul[ t ];
					break;
						
				case( 'v' ):
					if ( volumes == null )
						break;
					if ( ndim == 1 ) {
						legendStr[ k ] = "Particle area";
						if ( title != null )
							title += "_area" + plotformat;
					}
					else {
						legendStr[ k ] = "Particle volume";
						if ( title != null )
							title += "_vol" + plotformat;
					}
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = volumes[ t ] * voxVol;
					break;
						
				case( 'V' ):
					if ( volumesCumul == null )
						break;
					if ( ndim == 1 ) {
						legendStr[ k ] = "Particle area, cumulated";
						if ( title != null )
							title += "_areaCum" + plotformat;
					}
					else {
						legendStr[ k ] = "Particle volume, cumulated";
						if ( title != null )
							title += "_volCum" + plotformat;
					}
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = volumesCumul[ t ] * voxVol;
					break;
					
				case( 'b' ):
					if ( borderNums == null )
						break;
					legendStr[ k ] = "Particle border";
					if ( title != null )
						title += "_bord" + plotformat;
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = borderNums[ t ];
					break;
					
				case( 'c' ):
					if ( particleCounts == null )
						break;
					legendStr[ k ] = "Particle count";
					if ( title != null )
						title += "_cnt" + plotformat;
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = particleCounts[ t ];						
					break;
					
				case( 'C' ):
					if ( particleCountsCumul == null )
						break;
					legendStr[ k ] = "Particle count cumulated";
					if ( title != null )
						title += "_cntCum" + plotformat;
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = particleCountsCumul[ t ];						
					break;
					
				case( 'w' ):
					if ( weiCnts == null )
						break;
					legendStr[ k ] = "Particle weighted count";
					if ( title != null )
						title += "_weiCnt" + plotformat;
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = weiCnts[ t ];								
					break;
					
				case( 'W' ):
					if ( weiCntsCumul == null )
						break;
					legendStr[ k ] = "Particle weight cnt cumulated";
					if ( title != null )
						title += "_weiCntCum" + plotformat;
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = weiCntsCumul[ t ];								
					break;
					
				case( 'z' ):
					if ( clRad == null )
						break;
					legendStr[ k ] = "Particle cluster bins";
					if ( title != null )
						title += "_cluBin" + plotformat;
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = clRad[ t ];								
					break;
					
				case( 'm' ):
					if ( clMean == null )
						break;
					legendStr[ k ] = "Particle cluster mean";
					if ( title != null )
						title += "_cluMea" + plotformat;
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = clMean[ t ];								
					break;
					
				case( 't' ):
					if ( imvals == null )
						break;
					legendStr[ k ] = "Particle cluster value";
					if ( title != null )
						title += "_cluVal" + plotformat;
					for ( int t = 0; t < particleCounts.length; t++ ) 
						y[ t ][ k ] = imvals[ t ];								
					break;
					
    		} 
    		
			// Generate plots
    		if ( !single || k == opts.length() - 1 ) {
    		
				// Plot label position (2: name at axis)
    			int labPos = 2;
    			
    			double[][] yw;
    			if ( sz == null )
    				sz = new int[] { 700, 700 };
				xPlot plot = new xPlot( rootDir, title, sz[ 0 ], sz[ 1 ] );
				plot.unitX = xLabel;
				plot.unitY = unitY;
				if ( single )
					plot.labels = legendStr;
				else
					plot.labels = new String[] { legendStr[ k ] };
				plot.labPos = labPos;
				// Each new window is offset by 30 pixels so that stacked plots stay visible.
				plot.frame.setLocation( 30 * k, 30 * k );
				plot.doGrid = true;
				plot.frame.setThick( 2 );
				plot.frame.exitOnClose = false;
								
				// Plot
				if ( single )
					plot.plotVals( x, y );
				else {
					
					yw = new double[ y.length ][ 1 ];
					for ( int t = 0; t < y.length; t++ ) 
						yw[ t ][ 0 ] = y[ t ][ k ];
					plot.plotVals( x, yw ); 
										
				}
				
				// Add to arrays
				if ( single )
					p[ 0 ] = plot;
				else
					p[ k ] = plot;
								
				// Plot now!
				plot.frame.plotNow();
				
    		}
    			
		} // all plots in series
	
		return p;
		
	}
	
	
	// ############################################################
	// ### SUPPORT 
	// ############################################################
	
	/**
	 * Bridges NaN values by linear interpolation from the nearest valid 
	 * values on the left and right side, or by extrapolation if only one 
	 * side has valid values.
	 * 
	 * @param yew Input values
	 * @return Output values
	 */
	public static double[] bridgeNaN ( final double[] yew ) {
		
		double[] newyw = new double[ yew.length ];
		for ( int k = 0; k < yew.length; k++ ) {
					
			// A non-NaN value is copied as is; only NaN entries are replaced by interpolation or
			// extrapolation.
			if ( !( new Double( yew[ k ] ) ).isNaN() )
				newyw[ k ] = yew[ k ];
			else {
						
				// Get left-side number
				int k1 = k;
				while ( k1 >= 0 && ( new Double( yew[ k1 ] ) ).isNaN() )
					k1--;
				
				// Get right-side number
				int k2 = k;
				while ( k2 < yew.length && ( new Double( yew[ k2 ] ) ).isNaN() )
					k2++;
				
				// Calculate missing value
				if ( k1 >= 0 && k2 < yew.length ) {
					
					// Linear interpolation between the nearest valid neighbours, e.g. values 2 at
					// k1=1 and 8 at k2=4 give 4 at k=2.
					newyw[ k ] = yew[ k1 ] + ( ( k - k1 ) * ( yew[ k2 ] - yew[ k1 ] ) / ( k2 - k1 ) );
				
				}
				else if ( k1 > 0 ) {
					
					// Get second left-side number
					int k12 = k1 - 1;
					while ( k12 >= 0 && ( new Double( yew[ k12 ] ) ).isNaN() )
						k12--;
					
					// Without a second valid value on the left, as with one at k1 = 0, it becomes 0.0
					newyw[ k ] = k12 < 0 ? 0.0 : yew[ k1 ] + ( ( k - k1 ) * ( yew[ k1 ] - yew[ k12 ] ) / ( k1 - k12 ) );
						
				}
				else if ( k2 < yew.length - 1 ) {
					
					// Get second right-side number
					int k22 = k2 + 1;
					while ( k22 < yew.length && ( new Double( yew[ k22 ] ) ).isNaN() )
						k22++;
					
					newyw[ k ] = k22 == yew.length ? 0.0 : yew[ k2 ] + ( ( k - k2 ) * ( yew[ k22 ] - yew[ k2 ] ) / ( k22 - k2 ) );
						
				}
				else
				
					// No valid neighbours
					newyw[ k ] = 0.0;
			
			}
			
		}
		
		return newyw;
		
	}
	
	
	// ############################################################
	// ### READ/WRITE 
	// ############################################################

	/**
	 * Read Particle size distribution information from data file.
	 * 
	 * @param filnam File name for reading data
	 */
	public void readProps ( final String filnam ) {
		
		// Initialize object and read data from data file
		xProps vpProps = new xProps( filnam );
		// Fields are restored in the same keys writeProps uses; sizes are read last because they
		// need dx, dy, dz to convert physical volumes back to voxel counts.
		this.rootDir = vpProps.getStrProp( "rootDir" );		
		this.mx = vpProps.getIntProp( "mx" );
		this.my = vpProps.getIntProp( "my" );
		this.mz = vpProps.getIntProp( "mz" );
		this.dx = vpProps.getDouProp( "dx" );
		this.dy = vpProps.getDouProp( "dy" );
		this.dz = vpProps.getDouProp( "dz" );
		this.mini = vpProps.getDouProp( "mini" );
		this.maxi = vpProps.getDouProp( "maxi" );
		this.totvol = vpProps.getIntProp( "totvol" );
		this.parvol = vpProps.getIntProp( "parvol" );
		this.background = vpProps.getIntProp( "background" );
		this.adjBorder = vpProps.getIntProp( "adjBorder" );
		this.borderNum = vpProps.getIntArr1Prop( "borderNum" );
		this.partCounts = vpProps.getIntArr1Prop( "partCounts" );
		this.partWeiCnts = vpProps.getDouArr1Prop( "partWeiCnts" );
		this.radii = vpProps.getDouArr1Prop( "radii" );
		this.diams = vpProps.getDouArr1Prop( "diams" );
		this.rounds = vpProps.getDouArr1Prop( "rounds" );
		this.cxyzs = vpProps.getDouArr2Prop( "cxyzs" );
		this.txyzs = vpProps.getDouArr3Prop( "txyzs" );
		this.rrs = vpProps.getDouArr2Prop( "rrs" );
		this.evecs = vpProps.getDouArr3Prop( "evecs" );
		this.ells = vpProps.getDouArr2Prop( "ells" );
		this.objtype = vpProps.getStrProp( "objtype" );
		
		// Stored sizes are physical volumes; convert back to voxels
		double vox = this.dx * this.dy * this.dz;
		double[] partSizes = vpProps.getDouArr1Prop( "sizes" );
		this.sizes = new int[ partSizes.length ];
		for ( int j = 0; j < this.sizes.length; j++ )
			this.sizes[ j ] = (int)Math.round( partSizes[ j ] / vox );
		this.surfs = vpProps.getDouArr1Prop( "surfs" );
		
	}

	/**
	 * Write Particle size distribution information to data file.
	 * 
	 * @param filnam File name for writing data
	 * @param title Data title
	 */
	public void writeProps ( final String filnam, final String title ) {
		
		// Collect data
		xProps vpProps = new xProps();
		vpProps.setStrProp( "rootDir", this.rootDir );		
		vpProps.setIntProp( "mx", this.mx );
		vpProps.setIntProp( "my", this.my );
		vpProps.setIntProp( "mz", this.mz );
		vpProps.setDouProp( "dx", this.dx );
		vpProps.setDouProp( "dy", this.dy );
		vpProps.setDouProp( "dz", this.dz );
		vpProps.setDouProp( "mini", this.mini );
		vpProps.setDouProp( "maxi", this.maxi );
		vpProps.setIntProp( "totvol", this.totvol );
		vpProps.setIntProp( "parvol", this.parvol );
		vpProps.setIntProp( "background", this.background );
		vpProps.setIntProp( "adjBorder", this.adjBorder );
		if ( this.borderNum != null )
			vpProps.setIntProp( "borderNum", this.borderNum );
		vpProps.setIntProp( "partCounts", this.partCounts );
		vpProps.setDouProp( "partWeiCnts", this.partWeiCnts );
		if ( this.radii != null )
			vpProps.setDouProp( "radii", this.radii );
		if ( this.diams != null )
			vpProps.setDouProp( "diams", this.diams );
		if ( this.rounds != null )
			vpProps.setDouProp( "rounds", this.rounds );
		if ( this.cxyzs != null )
			vpProps.setDouProp( "cxyzs", this.cxyzs );
		if ( this.txyzs != null )
			vpProps.setDouProp( "txyzs", this.txyzs );
		if ( this.rrs != null )
			vpProps.setDouProp( "rrs", this.rrs );
		if ( this.evecs != null )
			vpProps.setDouProp( "evecs", this.evecs );
		if ( this.ells != null )
			vpProps.setDouProp( "ells", this.ells );
		vpProps.setStrProp( "objtype", this.objtype );
		
		// Store sizes as physical volumes
		double vox = this.dx * this.dy * this.dz;
		// Sizes are written as physical volume (voxels times dx*dy*dz), so readProps must divide
		// by the same voxel volume; changing one side without the other corrupts sizes.
		double[] partSizes = new double[ this.sizes.length ];
		for ( int j = 0; j < partSizes.length; j++ )
			partSizes[ j ] = this.sizes[ j ] * vox;
		if ( this.sizes != null )
			vpProps.setDouProp( "sizes", partSizes );
		if ( this.surfs != null )
			vpProps.setDouProp( "surfs", this.surfs );
		
		// Write data into data file
		vpProps.writePropFile( filnam, title );
		
	}

	// ############################################################
	// ### INNER CLASS
	// ############################################################

	/**
	 * Value-index pair for sorting by value.
	 */
	private static class xSort implements Comparable {
		
		/** Data value */
		public double val;
		
		/** Data index */
		public int ind;

		/**
		 * Constructor
		 */
		public xSort( double val, int ind ) {
			
			this.val = val;
			this.ind = ind;
			
		}
		
		/**
		 * Compare by value
		 */
		public int compareTo( Object other ) {
			
			xSort fa = (xSort)other;
			// Ascending order by value; Arrays.sort is stable for objects, so equal values keep
			// their original particle order.
			if ( val > fa.val )
				return 1;
			else if ( val == fa.val )
				return 0;
			else
				return -1;
			
		}
		
	}	
	
}
