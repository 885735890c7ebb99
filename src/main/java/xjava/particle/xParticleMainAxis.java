package xjava.particle;
import java.io.PrintStream;
import xjava.utilities.xArgs;
import java.io.File;
import java.util.Date;
import java.util.Random;
import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.file.xProps;
import xjava.matrix.xMatrix;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xList;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xStatistics;
import java.util.Arrays;
import xjava.matrix.xVector;
import xjava.morph.xnLabeln;
import xjava.filter.xRoundness;
import xjava.matrix.xEigenvalues;
import xjava.gauss.xGauss;
import xjava.surface.xMarching;

/***********************************************************************************************************

<pre>

<b>class xParticleMainAxis</b>

Calculates moments and main axis of particles
of a 2D image or 3D volume.

</pre>

************************************************************************************************************/

public class xParticleMainAxis
{
  static public PrintStream ps = System.out;

/*  Main Function *******************************************************************************************/

 static public void main ( String[] args )
 {
    String    ioPath        = null;                                // Input path
    String    opPath        = null;                                // Output path
    String    name          = "x";                                 // Preamble for the output image name
    String    inPropPath    = null;                                // Input path for property files
    String    opPropertyPath = null;                               // Output path for property files
    String    propName      = "xParticleMainAxis";                 // Name of property files
    int  maxDigits     = 0;                                   // Maximal number of digits for property file 
    boolean   volumetric    = false;                               // Volumetric 3D labeling?
    // -1 is a sentinel that calculate resolves from the band count of the first image read: 0 for
    // images without three bands, opaque black for three-band images. The pixel at position 0, 0
    // is not consulted, and a real background of -1 cannot be requested.
    int  backgroundValue = -1;                                // Value (to be excluded) of the image (if ( -1 ), take value at pos[ 0 ][ 0 ])

    // Negative entries mean "not given". calculate replaces each still-negative spacing with the
    // spacing stored in a 3D volume file, or with 1.0, and property files overwrite them
    // completely when they are read.
    double[] pixelSize = new double[] { -1.0, -1.0, -1.0 };   // Size of pixel/voxel in x, y, z
    double   pixelWeight       = 1;                           // PixelWeight per pixel;
    String   formatString      = "16.2f";                     // Format string                                        
    String   unitString        = "kg*m^2";                    // Unit string for quantity or moment output line                                        
    String   outputTypes       = "npactrmevdsbfu";            // Types of output to print
    String   objectType        = "cub";                       // ObjectType: cuboid or ellipsoid
    
    boolean  labelImages           = true;                    // Have the images to be labeled first?
    // Stays null unless -c is given. The measuring methods only filter when the array has at least
    // four entries, so a shorter array keeps every particle.
    int[]    particleAcceptConditions = null;                 // Conditions under which a particle is accepted:
                                                              // minQuantity, minl1, minl2, minl1dl2,   
                                                              // 0            1      2      3           
    int numberOfDirections = 0;                               // Number of directions if random directions shall be used
    
    boolean displayImages      = false;                       // Shall the particles/function be displayed?
    boolean displayAngle       = false;                       // Shall the angle plot be displayed?
    String  outFilename        = null;                        // If a plot shall be saved instead of displayed
    int[]   plotSize           = new int[] { 1024, 1024 };    // Size of plot 
    int     pS                 = 5;                           // Size of the plotted points  
    // Passed to the print methods as their mode: 0 writes labelled values, 1 writes a table with
    // extra lines for the further matrix rows, 2 writes one table line per particle. Other values
    // print no particle lines.
    int     printType          = 0;                           // Type of print (0: old, 1: new, 2: new compact)
    
    double[]    gaussSigma             = null;                 // Sigma of Gauss filter for surface calculation
    int[]       gaussHalfSize          = null;                 // Half size of Gauss filter for surface calculation
    
    boolean   verbose          = false;                       // Did they ask for a verbose output?
    boolean   newCalculation   = true;                        // Run new release?
    
    if ( args.length == 0 ) 
    {
      // With no arguments the single option -u is substituted before parsing. -u is not among the
      // options registered below, so what happens with it is left to xArgs.
      args = new String[] { "-u" };
    } 
    
    // xArgs returns one slot per registered option, in registration order, holding null when the
    // option was absent. The reads below walk the same order with ai, so adding, removing or
    // moving a put call needs the matching read moved too, or every later option is read from the
    // wrong slot.
    Object[] a =
    xArgs.getArgs( args,
                  "xjava.particle.xParticleMainAxis",
                  "Calculate main axis of particles in an image or image volume.", 
                  new xArgs()
                  .put( "-i  <inputPath>"                , 's', "Input path for image(s).  (Default: "                         + ioPath        + ")"  )
                  .put( "-o  <inputPath>"                , 's', "Output path for image(s).  (Default: "                        + opPath        + ")"  )
                  .put( "-p  <preamble>"                 , 's', "Preamble for the output image name.  (Default: '"             + name          + "')" )
                  .put( "-h  <inPropPath>"               , 's', "Input file for reading property file(s).  (Default: "         + inPropPath    + ")"  )
                  .put( "-k  <outPropPath>"              , 's', "Output path for writing property file(s).  (Default: "       + opPropertyPath + ")"  )
                  .put( "-g  <propname>"                 , 's', "Name of property file(s).  (Default: '"                       + propName      + "')" )
                  .put( "-n"                             , 'i', "Maximal number of digits for property names (in case it needs to be larger than the range of the available particle numbers). Valid for reading and writing properties.  (Default: " + maxDigits + ")" )
                  .put( "-z"                             , 'b', "Volumetric 3D labeling?  (Default: '"                         + volumetric    + "')" )
                  .put( "-b  <backgroundVal>"            , 'i', "Background value for image (if -1: take image value at (0, 0)).  (Default: "+ backgroundValue + ")" )
                  .put( "-d  <dx dy [dz]>"               , 'd', "Pixel size.  (Default: "                                      + pixelSize[0]  + ", "  + pixelSize[1] + ", " + pixelSize[2] + ")", 0 )
                  .put( "-m  <weight>"                   , 'd', "Weight per pixel.  (Default: "                                + pixelWeight   + ")"  )
                  .put( "-f  <format>"                   , 's', "Output format for moments.  (Default: "                       + formatString  + ")"  )
                  .put( "-e  <unit>"                     , 's', "Unit for moments.  (Default: "                                + unitString    + ")"  )
                  .put( "-t  <npactrmevdsbfu>"           , 's', "Output types ('n': object id, " + 
                                                                "    'p': number of pixels / voxels, 'a': area / volume, " +
                                                                "'c': centre of gravity, 't': inertia matrix, 'r': inertia moments, 'm': main axis system, " +
                                                                "'e': ellipsoid abc, 'v': label value, 'd': maximal diameter, " +
                                                                "'s': roundness, 'b': clip, 'f': surface, 'u': radius).  (Default: " + outputTypes + ")")
                  .put( "-y  <objectType>"               , 's', "Equivalent particle ellipsoids or cuboids ('cub': rectangle / cuboid, 'ell': ellipse / ellipsoid).  (Default: " + objectType + ")"  )
                  .put( "-l"                             , 'b', "Label images (or assume that they are already labeled)?  (Default: " + labelImages                   + ")"  )
                  .put( "-c  <minsiz minell1 minell2 minell12>", 'i', 
                                                                "Conditions for the acceptance of a particle: " +
                                                                "1. Minimal number of voxels, " + 
                                                                "2. Minimal size of the largest edge of the cuboid analog, " + 
                                                                "3. Minimal size of the smallest edge of the cuboid analog, " + 
                                                                "4. Minimal ratio of the size of the largest relative to the smallest edge of the cuboid analog.  (Default: " + particleAcceptConditions + ")", 4 )
                  .put( "-r"                             , 'i', "Number of directions if random directions are requested?  (Default: " + numberOfDirections + ")" )
                  .put( "-j"                             , 'b', "Display images?  (Default: " + displayImages + ")" )
                  .put( "-jj"                            , 'b', "Display angle plot?  (Default: " + displayAngle + ")" )
                  .put( "-q  <plotFilepath>"             , 's', "Plot angle plot to file instead of displaying it.  (Default: " + outFilename + ")" )
                  .put( "-w  <widx [widy]>"              , 'i', "Plot size in x and y.  (Default: " + plotSize[ 0 ] + ", " + plotSize[ 1 ] + ")" , 0 )
                  .put( "-s  <size>"                     , 'i', "Size of plotted points.  (Default: " + pS + ")" )
                  .put( "-x"                             , 'i', "Type of print (0: old, 1: new, 2: new compact).  (Default: " + printType + ")" )
                  .put( "-gg  <sigma[xyz] halfsize[xyz]>", 'd', "Sigma and half size of Gauss filter for surface calculation.  (Default: '" + gaussSigma + ", " + gaussHalfSize +"')" , 0 )

                  .put( "-v"                             , 'b', "Verbose?  (Default: " + verbose + ")" )
                  .put( "-a"                             , 'b', "Run new release?  (Default: " + newCalculation + ")" ) );
    int ai = 0;
    
    // Backslashes become slashes so that later splitting of file names on '/' also works for
    // Windows-style paths.
    if ( a[ ai++ ] != null ) { ioPath = ( ( String )( a[ ai - 1 ] ) ).replace( '\\', '/' ); }
    if ( a[ ai++ ] != null ) { opPath = ( ( String )( a[ ai - 1 ] ) ).replace( '\\', '/' ); }
    if ( a[ ai++ ] != null ) { name   = ( ( String )( a[ ai - 1 ] ) ); }

    // Property paths are trimmed and given a trailing slash, because calculate appends file names
    // to them directly. For example, "props" with the default name gives "props/xParticleMainAxis"
    // plus a suffix and ".txt".
    if ( a[ ai++ ] != null ) inPropPath    = ( ( String )( a[ ai - 1 ] ) ).replace( '\\', '/' ).trim();
    if ( ( inPropPath != null ) &&      
         ( !inPropPath.endsWith( "/" ) ) ) inPropPath += "/";
    if ( a[ ai++ ] != null ) opPropertyPath = ( ( String )( a[ ai - 1 ] ) ).replace( '\\', '/' ).trim();
    if ( ( opPropertyPath != null ) &&      
         ( !opPropertyPath.endsWith( "/" ) ) ) opPropertyPath += "/";
    if ( a[ ai++ ] != null ) propName = ( ( String )( a[ ai - 1 ] ) );
    if ( a[ ai++ ] != null ) maxDigits = ( ( Integer )( a[ ai - 1 ] ) ).intValue();
    
    // Boolean options take no value: their presence flips the default. So -z turns 3D on, -l turns
    // labelling off, and -a selects the print* path.
    if ( a[ ai++ ] != null ) volumetric = !volumetric;
    if ( a[ ai++ ] != null ) backgroundValue = ( ( Integer )( a[ ai - 1 ] ) ).intValue();
    
    // Fewer than three values are completed: one value d gives {d, d, 1.0}, two values give {dx,
    // dy, 1.0}, and three or more are used as given. An empty array keeps the {-1, -1, -1}
    // placeholders.
    if ( a[ ai++ ] != null ) { double[] ps = ( ( double[] )( a[ ai - 1 ] ) ); 
                               if      ( ps.length >= 3 ) pixelSize = ps; 
                               else if ( ps.length >= 2 ) pixelSize = new double[] { ps[ 0 ], ps[ 1 ], 1.0 }; 
                               else if ( ps.length >= 1 ) pixelSize = new double[] { ps[ 0 ], ps[ 0 ], 1.0 };
                             }
    
    if ( a[ ai++ ] != null ) pixelWeight = ( ( Double )( a[ ai - 1 ] ) ).doubleValue();
    if ( a[ ai++ ] != null ) formatString = ( ( String )( a[ ai - 1 ] ) );
    if ( a[ ai++ ] != null ) unitString = ( ( String )( a[ ai - 1 ] ) );
    if ( a[ ai++ ] != null ) outputTypes = ( ( String )( a[ ai - 1 ] ) );
    if ( a[ ai++ ] != null ) objectType = ( ( String )( a[ ai - 1 ] ) );
    if ( a[ ai++ ] != null ) labelImages = !labelImages;
    if ( a[ ai++ ] != null ) particleAcceptConditions = ( ( int[] )( a[ ai - 1 ] ) );
    if ( a[ ai++ ] != null ) numberOfDirections = ( ( Integer )( a[ ai - 1 ] ) ).intValue();
    if ( a[ ai++ ] != null ) displayImages = !displayImages;
    if ( a[ ai++ ] != null ) displayAngle = !displayAngle; 
    
    // Displaying the images forces the angle plot on as well, whatever -jj said.
    if ( displayImages ) displayAngle = true;
    
    if ( a[ ai++ ] != null ) { outFilename = ( ( String )( a[ ai - 1 ] ) ).replace( '\\', '/' ); }  
    // A single width w gives a square w by w plot, and an empty array keeps 1024 by 1024.
    if ( a[ ai++ ] != null ) { int[] v = ( int[] )( a[ ai - 1 ] );  
                               if      ( v.length >= 2 ) plotSize = v; 
                               else if ( v.length >= 1 ) plotSize = new int[] { v[ 0 ], v[ 0 ] };
                             }
    if ( a[ ai++ ] != null ) pS = ( ( Integer )( a[ ai - 1 ] ) ).intValue();
    if ( a[ ai++ ] != null ) printType = ( ( Integer )( a[ ai - 1 ] ) ).intValue();
    // Only two or six numbers are accepted. Two give one sigma and one half size for all three
    // axes; six give the three sigmas followed by the three half sizes. Half sizes are truncated
    // to int, so 2.9 becomes 2. Any other count leaves both arrays null, which turns smoothing off
    // in calcParticleSizeParams.
    if ( a[ ai++ ] != null ) { double[] v =  ( ( double[] )( a[ ai - 1 ] ) );
                               if ( v != null )     
                               {  
                                 if      ( v.length == 2 ) { gaussSigma = new double[] { v[ 0 ], v[ 0 ], v[ 0 ] };                  
                                                             gaussHalfSize = new int[] { ( int )v[ 1 ], ( int )v[ 1 ], ( int )v[ 1 ] }; } 
                                 else if ( v.length == 6 ) { gaussSigma = new double[] { v[ 0 ], v[ 1 ], v[ 2 ] };
                                                             gaussHalfSize = new int[] { ( int )v[ 3 ], ( int )v[ 4 ], ( int )v[ 5 ] }; }
                               }
                             }
                             
    if ( a[ ai++ ] != null ) verbose = !verbose;          
    if ( a[ ai++ ] != null ) newCalculation = !newCalculation; 

    // The command line is rebuilt from the original arguments and passed on as the annotation
    // written into property files.
    String callLine    = "java xjava.particle.xParticleMainAxis"; 
    for ( int i = 0; i < args.length; ++i ) callLine += " " + args[ i ];
    if ( verbose ) System.out.println( "Call: " + callLine ); 
    
    // The argument order must match calculate's parameter list exactly. Several neighbouring
    // parameters have the same type, for example inPropPath lands in propFileName and
    // opPropertyPath in outPropDir, so a swap would not be caught by the compiler.
    calculate( ioPath, opPath, name, inPropPath, opPropertyPath, callLine, propName, maxDigits, volumetric, backgroundValue, pixelSize, pixelWeight, formatString, unitString, outputTypes, objectType, labelImages, particleAcceptConditions, numberOfDirections, displayImages, displayAngle, outFilename, plotSize, pS, printType, gaussSigma, gaussHalfSize, verbose, newCalculation );
 } // Of main



  /**
   * Runs the whole measurement. In 2D it loops over the image files, or over the property files
   * when no image folder is given, and treats each file on its own. In 3D it reads one volume or
   * one property file. For each data set it resolves spacing and background, computes or reads the
   * particle records, writes properties and paints a coloured label image. With verbose it then
   * prints direction statistics and mean values for the particles of the last data set handled.
   */
  public static void calculate(String imgDir,
                               String outRelDir,
                               String outRelPrefix,
                               String propFileName,
                               String outPropDir,
                               String annotateProp, // comment for output properties
                               String propName,
                               int maxDigits,
                               boolean is3D,
                               int backgroundValue, // -1: choose by number of bands
                               double[] spacing,
                               double pixelWeight,
                               String formatString,
                               String unitString,
                               String outputTypes,
                               String objectType,
                               boolean labelImages,
                               int[] acceptConditions,
                               int randomCount, // > 0: plot randomly distributed directions instead
                               boolean showImg, // show input and output images
                               boolean displayAngle,
                               String plotName,
                               int[] plotSize,
                               int pointSize,
                               int printType,
                               double[] gaussSigma,
                               int[] gaussHalfSize,
                               boolean verbose,
                               boolean newRelease) {
    if (verbose) {
      if (newRelease) {
        System.out.println("run NEW release");
      } else {
        System.out.println("run OLD release");
      }
    }
    // Spacing entries below zero are placeholders. dz stays -1 only when the array has two
    // entries, and the 3D branch then replaces it from the volume file or with 1.0.
    double dx = spacing[0];
    double dy = spacing[1];
    double dz = -1.0;
    if (spacing.length > 2) {
      dz = spacing[2];
    }
    Object[] particles = null;
    if (!is3D) {
      if (verbose) {
        System.out.println("list image files");
      }
      // fileCount stays -1 when neither folder is given, which skips the loop entirely. When both
      // are given, the image listing decides the count.
      int fileCount = -1;
      String[] imageFiles = null;
      if (imgDir != null) {
        imageFiles = xList.listFiles(imgDir, new xImageFileFilter());
        fileCount = imageFiles.length;
      }
      String[] propFiles = null;
      if (propFileName != null) {
        propFiles = xList.listFiles(propFileName, new xTextFileFilter(propName));
        if (fileCount < 0) {
          fileCount = propFiles.length;
        }
      }
      if (verbose) {
        System.out.println("loop for all image names");
      }
      for (int fileIndex = 0; fileIndex < fileCount; fileIndex++) {
        xProps[] props = null;
        String propFile = null;
        if (propFiles != null) {
          // When there are fewer property files than images, the last property file is reused; for
          // example, three images and one file all read propFiles[0].
          propFile = propFiles[fileIndex < propFiles.length ? fileIndex : propFiles.length - 1];
        }
        // An existing input property file switches this data set to reading its measurements
        // instead of computing them.
        if (propFile != null && new File(propFile).exists() && new File(propFile).isFile()) {
          props = new xProps[]{new xProps(propFile)};
        }
        String outPropFile = null;
        // propName is changed on the first pass, and every later file sees the empty string.
        if (propName == null) {
          propName = "";
        }
        // Writing is prepared only when nothing was read and the output folder exists. The empty
        // one-slot array tells the measuring method to create a new xProps in slot 0 and fill it.
        if (props == null && outPropDir != null && new File(outPropDir).exists() && new File(outPropDir).isDirectory()) {
          // output properties file name derived from the image name without folder and extension
          String baseName = null;
          // The output name comes from the image name without folder and extension. For example,
          // "data/img01.tif" gives "img01" and the file "<outPropDir><propName>_img01.txt";
          // outPropDir carries the trailing slash that main adds.
          if (imageFiles != null && imageFiles.length > fileIndex && imageFiles[fileIndex] != null) {
            baseName = imageFiles[fileIndex].replace('\\', '/');
            if (baseName.indexOf(".") > 0) {
              baseName = baseName.substring(0, baseName.lastIndexOf("."));
            }
            if (baseName.indexOf("/") >= 0) {
              baseName = baseName.substring(baseName.lastIndexOf("/") + 1);
            }
          }
          if (baseName == null) {
            // Without image names, several files are told apart by the loop index appended to
            // propName; a single file gets no index.
            if (fileCount > 1) {
              outPropFile = outPropDir + propName + fileIndex + ".txt";
            } else {
              outPropFile = outPropDir + propName + ".txt";
            }
          } else {
            outPropFile = outPropDir + propName + "_" + baseName + ".txt";
          }
          props = new xProps[1];
        } else {
          // outPropDir is never restored, so once one file reads properties, or the folder is
          // missing, no later file in the loop writes properties either.
          outPropDir = null;
        }
        String imageFile = null;
        if (imageFiles != null) {
          imageFile = imageFiles[fileIndex].replace('\\', '/');
        }
        int mx = 0;
        int my = 0;
        int numBits = 0;
        int numBands = 0;
        int[] pixels = null;
        if (imgDir != null) {
          // readIma returns the pixel buffer in slot 0, width and height in slot 1, and bit depth
          // and band count in slot 2.
          int[][] image = xImageVolIO.readIma(imageFile);
          pixels = image[0];
          mx = image[1][0];
          my = image[1][1];
          numBits = image[2][0];
          numBands = image[2][1];
          // Spacing that is still negative becomes 1.0. Because dx and dy are shared by the whole
          // loop, the value chosen here is kept for all later files.
          if (dx < 0.0) {
            dx = 1.0;
          }
          if (dy < 0.0) {
            dy = 1.0;
          }
        } else if (props != null && props.length > 0 && props[0] != null) {
          xProps prop = props[0];
          int ndim = prop.getIntProp("ndim");
          if (ndim != 2) {
            System.out.println("******** error xParticleMainAxis: " + ndim + " D instead of 2D properties!");
          }
          int[] mxy = prop.getIntArr1Prop("mxy");
          mx = mxy[0];
          my = mxy[1];
          double[] dxy = prop.getDouArr1Prop("dxy");
          dx = dxy[0];
          dy = dxy[1];
        }
        int[] dims = {mx, my};
        if (verbose && imageFile != null) {
          System.out.println("File: " + imageFile);
          System.out.println("numBits: " + numBits + ", numBands: " + numBands);
        }
        if (verbose) {
          System.out.println("mx: " + mx + ", my: " + my + ", dx: " + dx + ", dy: " + dy);
        }
        if (showImg && pixels != null) {
          if (numBands == 3) {
            xDisplay.DispRgbIma(mx, my, pixels, "original image " + imageFile, false);
          } else {
            xDisplay.DispIma(mx, my, pixels, "original image " + imageFile, false, 2);
          }
        }
        // The sentinel is resolved on the first file only. The result is reused for every later
        // file, even if that file has a different band count.
        if (backgroundValue == -1) {
          if (numBands == 3) {
            backgroundValue = -16777216; // opaque black
          } else {
            backgroundValue = 0;
          }
        }
        if (!newRelease) {
          if (verbose) {
            System.out.println("calculate main axis of all particles");
          }
          // Records of this path hold {centre, inertia matrix, eigenvalues, eigenvectors, sizes,
          // pixel buffer or null}.
          particles = printParticleMainAxis2D(pixels, dims, new double[]{dx, dy}, outputTypes, labelImages, backgroundValue,
              pixelWeight, objectType, acceptConditions, props, maxDigits, printType);
        } else {
          // Records of this path hold thirteen measurements plus the pixel indices. propFile and
          // outPropFile are only used in the callee's verbose messages.
          particles = allParticleMainAxis2D(pixels, dims, new double[]{dx, dy}, outputTypes, labelImages, backgroundValue,
              pixelWeight, gaussSigma, gaussHalfSize, objectType, acceptConditions, props, maxDigits, printType, propFile,
              outPropFile, verbose);
        }
        if (outPropDir != null) {
          if (verbose) {
            System.out.println("write properties to " + outPropFile);
          }
          // props[0] is the xProps the measuring method created and filled. annotateProp is the
          // echoed command line written with it.
          props[0].writePropFile(outPropFile, annotateProp);
        }
        int[] labels = null;
        // Whether labels are built at all is decided by the first particle only; an empty result
        // builds none, and later particles are assumed to share the layout.
        if (particles.length > 0 && ((Object[]) particles[0])[5] != null) {
          if (verbose) {
            System.out.println("construct labeled image");
          }
          labels = new int[mx * my];
        }
        for (int p = 0; p < particles.length; p++) {
          Object[] particle = (Object[]) particles[p];
          int k = 0;
          // That layout begins with count, area or volume, and value. They are cast and discarded
          // only to move k past them; a record of the other layout throws ClassCastException here.
          if (newRelease) {
            ((Integer) particle[k++]).intValue();
            ((Double) particle[k++]).doubleValue();
            ((Integer) particle[k++]).intValue();
          }
          double[] center = (double[]) particle[k++];
          double[][] matrix = (double[][]) particle[k++];
          double[] values = (double[]) particle[k++];
          double[][] axes = (double[][]) particle[k++];
          double[] lengths = (double[]) particle[k++];
          // Skips diameter, roundness, clip, surface and radius, so k ends on the pixel-index
          // slot: 13 in this layout, 5 in the other.
          if (newRelease) {
            k += 5;
          }
          // Records read back from properties end before the pixel-index slot, so the length test
          // keeps the read in range.
          if (particle.length > k) {
            int[] pixelIndices = (int[]) particle[k++];
            if (pixelIndices != null) {
              for (int j = 0; j < pixelIndices.length; j++) {
                // Particles are painted with their position plus one, so 0 stays background and
                // labels run from 1 to the particle count.
                labels[pixelIndices[j]] = p + 1;
              }
            }
          }
        }
        if (labels != null) {
          if (verbose) {
            System.out.println("colorize 2D label image...");
          }
          // The label count passed includes background 0, hence particles.length + 1.
          labels = xRandomRGB.colorizeLabels(labels, particles.length + 1, 0L, verbose, 0.0, 0.0);
        }
        if (outRelDir != null && labels != null && imageFile != null) {
          if (verbose) {
            System.out.println("write labeled 2D image...");
          }
          if (imageFile.indexOf('/') >= 0) {
            imageFile = imageFile.substring(imageFile.lastIndexOf('/') + 1);
          }
          // The output name is the prefix plus the image name without its folder; for example,
          // prefix "x" and "a/b.png" give "<outRelDir>/xb.png".
          String outFile = outRelDir + "/" + outRelPrefix + imageFile;
          if (!new File(outRelDir).isDirectory()) {
            // mkdir creates only the last level of the path, not missing parent folders.
            new File(outRelDir).mkdir();
          }
          if (verbose) {
            System.out.println("write image to " + outFile);
          }
          xImageVolIO.writeRgbIma(outFile, labels, mx, my);
        }
        if (showImg && labels != null) {
          xDisplay.DispRgbIma(mx, my, labels, "new image", true);
        }
      }
    } else {
      xProps[] props = null;
      // The input property path may name a file or a folder. For a folder,
      // "<folder><propName>.txt" is used when it exists; otherwise reading is dropped with a
      // message and the data are computed.
      if (propFileName != null && new File(propFileName).exists()) {
        if (!new File(propFileName).isFile()) {
          if (new File(propFileName).isDirectory() && propName != null
              && new File(propFileName + propName + ".txt").exists()) {
            propFileName = propFileName + propName + ".txt";
          } else {
            System.out.println("******** error xParticleMainAxis: file " + propFileName + " or " + propFileName
                + propName + ".txt" + " does not exist as input properties file!");
            propFileName = null;
          }
        }
        if (propFileName != null) {
          props = new xProps[]{new xProps(propFileName)};
        }
      }
      // When nothing is read, an existing output folder becomes a file path by appending propName
      // and ".txt". Any other non-null value is used as given, as the file name itself.
      if (props == null && outPropDir != null) {
        if (new File(outPropDir).exists() && new File(outPropDir).isDirectory() && propName != null) {
          outPropDir = outPropDir + propName + ".txt";
        }
        props = new xProps[1];
      } else {
        outPropDir = null;
      }
      int mx = 0;
      int my = 0;
      int mz = 0;
      int numBits = 0;
      int numBands = 0;
      int[] voxels = null;
      if (imgDir != null) {
        if (verbose) {
          System.out.println("read volume " + imgDir);
        }
        // readVol returns width, height, depth and the voxel buffer in slots 0 to 3. Results with
        // ten or more slots also carry the spacing in slots 4 to 6 and bit depth and band count in
        // slots 10 and 11; shorter ones carry those two in slots 7 and 8.
        Object[] volume = xImageVolIO.readVol(imgDir, 'i', false);
        mx = (Integer) volume[0];
        my = (Integer) volume[1];
        mz = (Integer) volume[2];
        voxels = (int[]) volume[3];
        // Spacing from the command line wins. The file's spacing fills only the values that are
        // still negative, and 1.0 is used when the file carries none.
        if (dx < 0.0) {
          if (volume.length >= 10) {
            dx = (Double) volume[4];
          } else {
            dx = 1.0;
          }
        }
        if (dy < 0.0) {
          if (volume.length >= 10) {
            dy = (Double) volume[5];
          } else {
            dy = 1.0;
          }
        }
        if (dz < 0.0) {
          if (volume.length >= 10) {
            dz = (Double) volume[6];
          } else {
            dz = 1.0;
          }
        }
        if (volume.length >= 10) {
          numBits = (Integer) volume[10];
          numBands = (Integer) volume[11];
        } else {
          numBits = (Integer) volume[7];
          numBands = (Integer) volume[8];
        }
      } else if (props != null && props.length > 0 && props[0] != null) {
        xProps prop = props[0];
        int ndim = prop.getIntProp("ndim");
        if (ndim != 3) {
          System.out.println("******** error xParticleMainAxis: " + ndim + " D instead of 3D properties!");
        }
        int[] mxyz = prop.getIntArr1Prop("mxyz");
        mx = mxyz[0];
        my = mxyz[1];
        mz = mxyz[2];
        double[] dxyz = prop.getDouArr1Prop("dxyz");
        dx = dxyz[0];
        dy = dxyz[1];
        dz = dxyz[2];
      }
      int[] dims = {mx, my, mz};
      if (verbose && voxels != null) {
        System.out.println("Folder: " + imgDir);
        System.out.println("numBits: " + numBits + ", numBands: " + numBands);
      }
      if (verbose) {
        System.out.println("mx: " + mx + ", my: " + my + ", mz: " + mz + ", dx: " + dx + ", dy: " + dy + ", dz: " + dz);
      }
      if (showImg && voxels != null) {
        if (numBands == 3) {
          xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, voxels, "original volume", false);
        } else {
          xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, voxels, "original volume", false, 2);
        }
      }
      // Same resolution of the -1 sentinel as in 2D. Here there is one volume, so it is resolved
      // exactly once.
      if (backgroundValue == -1) {
        if (numBands == 3) {
          backgroundValue = -16777216; // opaque black
        } else {
          backgroundValue = 0;
        }
      }
      if (!newRelease) {
        if (verbose) {
          System.out.println("calculate main axis of all particles");
        }
        particles = printParticleMainAxis3D(voxels, dims, new double[]{dx, dy, dz}, outputTypes, labelImages,
            backgroundValue, pixelWeight, objectType, acceptConditions, props, maxDigits, printType);
      } else {
        particles = allParticleMainAxis3D(voxels, dims, new double[]{dx, dy, dz}, outputTypes, labelImages,
            backgroundValue, pixelWeight, gaussSigma, gaussHalfSize, objectType, acceptConditions, props, maxDigits, printType,
            propFileName, outPropDir, verbose);
      }
      if (outPropDir != null) {
        if (verbose) {
          System.out.println("write properties to " + outPropDir);
        }
        props[0].writePropFile(outPropDir, annotateProp);
      }
      int[] labels = null;
      if (particles.length > 0 && ((Object[]) particles[0])[5] != null) {
        if (verbose) {
          System.out.println("construct labeled volume");
        }
        // The label volume is indexed x + y·mx + z·mx·my, the same flat index the records store
        // for each voxel.
        labels = new int[mx * my * mz];
      }
      for (int p = 0; p < particles.length; p++) {
        Object[] particle = (Object[]) particles[p];
        int k = 0;
        if (newRelease) {
          ((Integer) particle[k++]).intValue();
          ((Double) particle[k++]).doubleValue();
          ((Integer) particle[k++]).intValue();
        }
        double[] center = (double[]) particle[k++];
        double[][] matrix = (double[][]) particle[k++];
        double[] values = (double[]) particle[k++];
        double[][] axes = (double[][]) particle[k++];
        double[] lengths = (double[]) particle[k++];
        if (newRelease) {
          k += 5;
        }
        if (particle.length > k) {
          int[] voxelIndices = (int[]) particle[k++];
          if (voxelIndices != null) {
            for (int j = 0; j < voxelIndices.length; j++) {
              labels[voxelIndices[j]] = p + 1;
            }
          }
        }
      }
      if (labels != null) {
        if (verbose) {
          System.out.println("colorize 3D label volume...");
        }
        labels = xRandomRGB.colorizeLabels(labels, particles.length + 1, 0L, verbose, 0.0, 0.0);
      }
      if (outRelDir != null && labels != null) {
        if (verbose) {
          System.out.println("write image volume to " + outRelDir);
        }
        if (!new File(outRelDir).isDirectory()) {
          new File(outRelDir).mkdir();
        }
        // The coloured labels are written into outRelDir with outRelPrefix as the file name
        // prefix.
        xImageVolIO.writeVolRGB(outRelDir, outRelPrefix, labels, new int[]{mx, my, mz}, null);
      }
      if (showImg && labels != null) {
        xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, labels, "new volume", true);
      }
    }
    if (verbose && particles != null) {
      // index of the main axes matrix within a particle entry
      int axesIndex = 3;
      if (newRelease) {
        axesIndex = 6;
      }
      // spherical angles phi, theta of the main axis and of its opposite direction
      double[][] angles = new double[2 * particles.length][2];
      for (int p = 0; p < particles.length; p++) {
        double[][] axes = (double[][]) ((Object[]) particles[p])[axesIndex];
        // direction is column 0 of the eigenvector matrix, the axis of the first eigenvalue. In 2D
        // only two components are filled and the third stays 0, which gives theta 0.
        double[] direction = new double[3];
        for (int j = 0; j < axes.length; j++) {
          direction[j] = new xMatrix(axes).getrow(j).get(0);
        }
        // phi is the azimuth of (x, y), worked out case by case with atan, in the range -π to π.
        // For example, (-1, 1, 0) takes the second-to-last branch: atan(-1) + π = 3π/4.
        double phi;
        if (direction[0] > 0.0) {
          phi = Math.atan(direction[1] / direction[0]);
        } else if (direction[0] == 0.0 && direction[1] >= 0.0) {
          phi = Math.PI / 2;
        } else if (direction[0] == 0.0 && direction[1] < 0.0) {
          phi = -Math.PI / 2;
        } else if (direction[1] >= 0.0) {
          phi = Math.atan(direction[1] / direction[0]) + Math.PI;
        } else {
          phi = Math.atan(direction[1] / direction[0]) - Math.PI;
        }
        // theta is the elevation, the arcsine of the z component, between -π/2 and π/2.
        double theta = Math.asin(direction[2]);
        // An axis and its opposite describe the same line, so phi is folded into -π/2 to π/2 by
        // adding or subtracting π; for example, 3π/4 becomes -π/4.
        if (phi > Math.PI / 2) {
          phi -= Math.PI;
        } else if (phi < -Math.PI / 2) {
          phi += Math.PI;
        }
        // Each axis is stored twice: as (phi, theta) in the first half and as (-phi, -theta) in
        // the second half, so the point cloud is symmetric about the origin.
        angles[p][0] = phi;
        angles[p][1] = theta;
        angles[particles.length + p][0] = -phi;
        angles[particles.length + p][1] = -theta;
      }
      // With randomCount above 0 the measured angles are discarded and replaced by that many
      // random directions, treated exactly like measured ones.
      if (randomCount > 0) {
        // replace the measured directions by random unit vectors
        angles = new double[2 * randomCount][2];
        // The generator is seeded with the current time, so each run draws different directions.
        long time = new Date().getTime();
        Random random = new Random(time);
        for (int p = 0; p < randomCount; p++) {
          // Each draw takes three coordinates in -1 to 1 and scales the point to unit length
          // before converting it to angles. A draw of exactly the origin would divide by zero.
          double rx = 2.0 * random.nextDouble() - 1.0;
          double ry = 2.0 * random.nextDouble() - 1.0;
          double rz = 2.0 * random.nextDouble() - 1.0;
          double sqrt = Math.sqrt(rx * rx + ry * ry + rz * rz);
          double ux = rx / sqrt;
          double uy = ry / sqrt;
          double uz = rz / sqrt;
          double phi;
          if (ux > 0.0) {
            phi = Math.atan(uy / ux);
          } else if (ux == 0.0 && uy >= 0.0) {
            phi = Math.PI / 2;
          } else if (ux == 0.0 && uy < 0.0) {
            phi = -Math.PI / 2;
          } else if (uy >= 0.0) {
            phi = Math.atan(uy / ux) + Math.PI;
          } else {
            phi = Math.atan(uy / ux) - Math.PI;
          }
          double theta = Math.asin(uz);
          if (phi > Math.PI / 2) {
            phi -= Math.PI;
          } else if (phi < -Math.PI / 2) {
            phi += Math.PI;
          }
          angles[p][0] = phi;
          angles[p][1] = theta;
          angles[randomCount + p][0] = -phi;
          angles[randomCount + p][1] = -theta;
        }
      }
      // Both plot axes span -π/2 to π/2, which matches the folded phi and the full theta range.
      double[][] limits = {{-Math.PI / 2, Math.PI / 2}, {-Math.PI / 2, Math.PI / 2}};
      double[][] weights = new double[angles.length][2];
      // The second coordinate gets the weight 1/cos(theta), which grows without bound as theta
      // approaches ±π/2; the first coordinate has weight 1.
      for (int p = 0; p < weights.length; p++) {
        weights[p][0] = 1.0;
        weights[p][1] = 1.0 / Math.cos(angles[p][1]);
      }
      // When no display is asked for, mode 0 is passed; otherwise the point size doubles as the
      // mode.
      int mode = displayAngle ? pointSize : 0;
      // The rows of the returned statistics are read by position below: means in row 0, sigmas and
      // their covariance term in row 1, the correlation in row 4 and the ellipse in row 5.
      double[][] stats = xStatistics.plotPoints2D(angles, weights, limits, imgDir, plotName, plotSize[0], plotSize[1],
          mode);
      double meanX = stats[0][0];
      double meanY = stats[0][1];
      double sigmaX = stats[1][0];
      double sigmaY = stats[1][1];
      double sigmaXY = stats[1][2];
      double stat20 = stats[2][0];
      double stat21 = stats[2][1];
      double stat30 = stats[3][0];
      double stat31 = stats[3][1];
      double rr = stats[4][0];
      double ellipseA = stats[5][0];
      double ellipseB = stats[5][1];
      double ellipsePhi = stats[5][2];
      if (verbose) {
        System.out.println();
        System.out.println("angles of spherical coordinate system phi, theta:");
        System.out.println("meanx: " + meanX + ", meany: " + meanY);
        System.out.println("sigmax: " + sigmaX + ", sigmay: " + sigmaY + ", sigmaxy: " + sigmaXY);
        System.out.println("correlation coefficient rr: " + rr);
        // Only the printed ellipse angle is converted from radians to degrees.
        System.out.println("ellipse aa: " + ellipseA + ", bb: " + ellipseB + ", phi: " + (180.0 * ellipsePhi / Math.PI));
      }
    }
    // Sums the centres, the sizes, the main-axis vector and that vector scaled by the sizes over
    // all particles, then divides the centres and sizes by the count. With no particles these
    // means are 0/0, which is NaN.
    if (verbose && particles != null) {
      double[] meanCenter = new double[3];
      double[] meanLength = new double[3];
      double[] meanVector = new double[3];
      double[] meanScaledVector = new double[3];
      for (int p = 0; p < particles.length; p++) {
        int offset = 0;
        if (newRelease) {
          offset = 3;
        }
        double[] center = (double[]) ((Object[]) particles[p])[offset];
        double[][] axes = (double[][]) ((Object[]) particles[p])[offset + 3];
        double[] lengths = (double[]) ((Object[]) particles[p])[offset + 4];
        for (int j = 0; j < center.length; j++) {
          meanCenter[j] += center[j];
        }
        for (int j = 0; j < lengths.length; j++) {
          meanLength[j] += lengths[j];
        }
        // Only column 0 of the axes matrix is summed. Eigenvector signs are not aligned here, so
        // opposite directions of the same axis cancel in this sum.
        for (int j = 0; j < axes.length; j++) {
          meanVector[j] += new xMatrix(axes).getrow(j).get(0);
        }
        // Component j of the main axis is multiplied by lengths[j], so each component is weighted
        // with a different size.
        for (int j = 0; j < lengths.length; j++) {
          meanScaledVector[j] += lengths[j] * new xMatrix(axes).getrow(j).get(0);
        }
      }
      for (int j = 0; j < meanCenter.length; j++) {
        meanCenter[j] /= (double) particles.length;
      }
      for (int j = 0; j < meanLength.length; j++) {
        meanLength[j] /= (double) particles.length;
      }
      // Both summed vectors are scaled to unit length; a zero sum gives NaN components.
      double norm = 0.0;
      for (int j = 0; j < meanVector.length; j++) {
        norm += meanVector[j] * meanVector[j];
      }
      for (int j = 0; j < meanVector.length; j++) {
        meanVector[j] /= Math.sqrt(norm);
      }
      double scaledNorm = 0.0;
      for (int j = 0; j < meanScaledVector.length; j++) {
        scaledNorm += meanScaledVector[j] * meanScaledVector[j];
      }
      for (int j = 0; j < meanScaledVector.length; j++) {
        meanScaledVector[j] /= Math.sqrt(scaledNorm);
      }
      System.out.println();
      System.out.println("mean values:");
      String centerLine = "mean centre of gravity:";
      for (int j = 0; j < meanCenter.length; j++) {
        // xFormat.sprintf takes its values through an xParam list; "%11.4f" gives four decimals in
        // eleven characters.
        centerLine = centerLine + xFormat.sprintf(" %11.4f", new xParam().put(meanCenter[j]));
      }
      System.out.println(centerLine);
      String lengthLine = "mean cuboid length:";
      for (int j = 0; j < meanLength.length; j++) {
        lengthLine = lengthLine + xFormat.sprintf(" %11.4f", new xParam().put(meanLength[j]));
      }
      System.out.println(lengthLine);
      String vectorLine = "mean unity vector:";
      for (int j = 0; j < meanVector.length; j++) {
        vectorLine = vectorLine + xFormat.sprintf(" %11.4f", new xParam().put(meanVector[j]));
      }
      System.out.println(vectorLine);
      String scaledLine = "mean scaled unity vector:";
      for (int j = 0; j < meanScaledVector.length; j++) {
        scaledLine = scaledLine + xFormat.sprintf(" %11.4f", new xParam().put(meanScaledVector[j]));
      }
      System.out.println(scaledLine);
    }
  }

/*--------------------------------------------------------------------------------*/
/**
* Find and print the main axes of the particles of a 2D image.
* @param	opts	Options (string containing):
* @param 			"p"	number of pixels.
* @param 			"a"	area.
* @param 			"v"	value.
* @param 			"c"	centre of gravity.
* @param 			"t"	inertia matrix.
* @param 			"r"	inertia moments.
* @param 			"m"	main axis system.
* @param 			"e"	ellipse a,b or rectangle a,b.
* @param 			"n"	number of particle.
* @param	shape	"ell" or "cub".
* @param	cfg		Minimal pixels, minor size, major size and aspect ratio of accepted particles.
* @param	destprops	Properties to read from or to write to [0].
* @param	digs	Minimal number of digits for record keys.
* @param	verb	Verbosity (<ul>
* @param			<li>	0 - one labelled line per particle.
* @param			<li>	1 - two lines per particle with header.
* @param			<li>	2 - parameter tabulation.
* @param			</ul>
* @return			Measurement arrays of the accepted particles.
*/
public static Object[] printParticleMainAxis2D(int[] image, int[] size, double[] scale,
								String opts, boolean labelopt, int bgValue, double weight, String shape, int[] cfg,
									xProps[] destprops, int digs, int verb)
{
// Any throwable, checked or not, is passed on through rethrow$, so the method declares no
// exceptions while the original exception type still reaches the caller.
try {
	// A null size or scale means 0 by 0 pixels and unit spacing. With properties present both are
	// overwritten below.
	int m1=0,m2=0; if (size!=null) {m1=size[0]; m2=size[1];}
	double d1=1,d2=1; if (scale!=null) {d1=scale[0]; d2=scale[1];}
	boolean isprop=false;
	xProps srcprops=null;
	int npar=-1;
	int[][] lab=null; 
	// A filled slot 0 means read mode: all measurements come from the properties and no labelling
	// is done. lab stays null, so the records carry no pixel buffer.
	if (destprops!=null && destprops.length>0 && destprops[0]!=null) {
		srcprops=destprops[0]; isprop=true;
		int ndim=srcprops.getIntProp("ndim");
		if (ndim!=2)
			{System.out.println("******** error xParticleMainAxis: "+ndim+" D instead of 2D properties!");}
		int[] mxy =		   srcprops.getIntArr1Prop("mxy");   m1=mxy[0]; m2=mxy[1];
		double[] dxy =	   srcprops.getDouArr1Prop("dxy");   d1=dxy[0]; d2=dxy[1];
		npar= 			   srcprops.getIntProp("nlbl");
		shape=			   srcprops.getStrProp("otyp");
	} else {
		// With labelopt, connected pixels of equal value other than bgValue form one particle (8
		// neighbours); otherwise all pixels of one value other than bgValue form one particle.
		if (labelopt)	   lab=xnLabeln.labelnBuf(m1,m2,image,bgValue,8,false);
		else		   lab=xnLabeln.mask2buf(image,new int[]{bgValue});
		npar=lab.length;
	}
	
	// An empty slot 0 means write mode: a fresh xProps receives the header keys here, and the loop
	// adds each particle's keys.
	if (destprops!=null && destprops.length>0 && srcprops==null) {
		srcprops=destprops[0]=new xProps();
		srcprops.setIntProp("ndim",2);
		srcprops.setIntProp("mxy",new int[]{m1,m2});
		srcprops.setDouProp("dxy",new double[]{d1,d2});
		srcprops.setIntProp("nlbl",npar);
		srcprops.setStrProp("otyp",shape);
	}
	
	// The key width is the digit count of the largest label npar - 1; for example, npar 150 gives
	// ceil(log10 149) = 3 and keys "000" to "149". digs can only widen it. With npar 1 the
	// logarithm of 0 casts to Integer.MIN_VALUE, so digs alone decides.
	int digs0=(int)Math.ceil(Math.log(npar-1)/Math.log(10));
	if (digs>digs0) digs0=digs;
	// pmas is sized for all particles and cut down at the end to the nreal accepted ones.
	Object[] pmas=new Object[npar];
	int nreal=0;
	
	int ipar=0;
	// Only the nine letters this method knows survive, in the caller's order. 'd', 's', 'b', 'f'
	// and 'u' from the default set print nothing here.
	opts=allowed(opts,"npactrmev");
	String head="", dash="";
	// Header cells are fixed text and are not derived from the value formats below. The dash line
	// is two characters shorter than the header, leaving out the final separator.
	if (verb==2) {
		for (int f=0;f<opts.length();f++)
			{if (f>0) {head+="  ";}
			String col="";
			switch (opts.charAt(f)) {
				case 'p': col="Pixels  "; break; case 'n': col=" No.  "; break;
				case 'a': col="         Area  "; break;
				case 'v': col="   Value  "; break;
				case 'c': col="   Centre of gravity  "; break;
			 	case 't': col="   Inertia matrix t00    t10              t10            t11  "; break;
			  	case 'r': col="       Inertia moments  "; break;
			 	case 'm': col="  Main axis system m00 m10       m01         m11  "; break;
			 	case 'e': if (shape.equals("ell")) {col="          Ellipse a, b  ";}
					else if (shape.equals("cub")) {col="        Rectangle a, b  ";} break;
				} 
			head+=col;
			}
		System.out.println(trimEnd(head));
		for (int f=0;f<head.length()-2;f++) {dash+="-";}
		System.out.println(trimEnd(dash));
	} else if (verb==1) {
		for (int f=0;f<opts.length();f++)
			{if (f>0) {head+="  ";}
			String col="";
			switch (opts.charAt(f)) {
				case 'p': col="Pixels  "; break; case 'n': col=" No.  "; break;
				case 'a': col="         Area  "; break;
				case 'v': col="   Value  "; break;
				case 'c': col="   Centre of gravity  "; break;
			 	case 't': col="         Inertia matrix       "; break;
			  	case 'r': col="     Inertia moments    "; break;
			 	case 'm': col="    Main axis system    "; break;
			 	case 'e': if (shape.equals("ell")) {col="        Ellipse a, b    ";}
					else if (shape.equals("cub")) {col="       Rectangle a, b   ";} break;
				} 
			head+=col;
			}
		System.out.println(trimEnd(head));
		for (int f=0;f<head.length()-2;f++) {dash+="-";}
		System.out.println(trimEnd(dash));
	}
	// ipar numbers the property keys and moves past gaps while reading, iloc counts records, and q
	// stays -1 until a key has been found.
	for (int q,iloc=0;iloc<npar;iloc++) {q=-1; double are=-1; int val=-1;
		String keyFormat="%0"+digs0+"d";
		String key=xFormat.sprintf(keyFormat,new xParam().put(ipar++));
		double[] cgrav=null; double[][] inmat=null; double[] inmom=null; double[][] maxis=null; double[] sces=null;
		Object[] pma;
		if (isprop) {
			// skip record keys missing in the properties
			while (q<0 && ipar<Integer.MAX_VALUE) {
				try {q=srcprops.getIntProp(key+"pix");}
				catch (IllegalArgumentException ee) {
					if (ipar==Integer.MAX_VALUE)
						{System.out.println("******** error xParticleMainAxis: less than"+npar+" labels found!");}
					key=xFormat.sprintf(keyFormat,new xParam().put(ipar++));
				}
			}
			// The search above left key on the first existing record, so every read below uses
			// that key. Only the "pix" key is probed; the others are read without a catch.
			q=srcprops.getIntProp(key+"pix");
			are=srcprops.getDouProp(key+"are");
			val=srcprops.getIntProp(key+"val");
			cgrav=srcprops.getDouArr1Prop(key+"cgrav");
			inmat=srcprops.getDouArr2Prop(key+"inmat");
			inmom=srcprops.getDouArr1Prop(key+"inmom");
			maxis=srcprops.getDouArr2Prop(key+"maxis");
			// The size key depends on the stored object type, "ellsz" or "cubsz". Any other type
			// leaves sces null.
			if (shape.equals("ell")) {sces=srcprops.getDouArr1Prop(key+"ellsz");}
			else if (shape.equals("cub")) {sces=srcprops.getDouArr1Prop(key+"cubsz");}
			pma=new Object[]{cgrav, inmat, inmom, maxis, sces};
		} else {
			// q is the pixel count, the area is that count times the pixel area, and val is the
			// image value at the particle's first pixel.
			q=lab[iloc].length;
			are=d1*d2*lab[iloc].length; 
			val=image[lab[iloc][0]];
			// eigen returns centre, inertia matrix, eigenvalues, eigenvector matrix and sizes, in
			// that order, which fixes the first five record slots.
			pma=eigen(new int[]{m1,m2},new double[]{d1,d2},lab[iloc],weight,shape);
			int ipma=0;
			cgrav=(double[])pma[ipma++]; inmat=(double[][])pma[ipma++];
			inmom=(double[])pma[ipma++]; maxis=(double[][])pma[ipma++]; sces=(double[])pma[ipma++];
			// In write mode each particle adds keys such as "007pix" and "007cgrav", named with
			// its zero-padded number.
			if (srcprops!=null) {
				srcprops.setIntProp(key+"pix", q);
				srcprops.setDouProp(key+"are", are);
				srcprops.setIntProp(key+"val", val);
				srcprops.setDouProp(key+"cgrav", cgrav);
				srcprops.setDouProp(key+"inmat", inmat);
				srcprops.setDouProp(key+"inmom", inmom);
				srcprops.setDouProp(key+"maxis", maxis);
				if (shape.equals("ell")) {srcprops.setDouProp(key+"ellsz", sces);}
				else if (shape.equals("cub")) {srcprops.setDouProp(key+"cubsz", sces);}
			}
		}
		// sizes in descending order
		double[] sizes = sces.clone(); Arrays.sort(sizes);
		// Reverses the ascending sort in place; for example, {3.0, 7.5} becomes {7.5, 3.0}, so
		// sizes[0] is the largest.
		for (int f=0;f<sizes.length/2;f++)
			{double s=sizes[sizes.length-1-f]; sizes[sizes.length-1-f]=sizes[f]; sizes[f]=s;}
		// Each record gets one extra slot for the pixel buffer, filled only when labelling took
		// place.
		Object[] pmaju=new Object[pma.length+1];
		System.arraycopy(pma,0,pmaju,0,pma.length);
		if (lab!=null) pmaju[pma.length]=lab[iloc];

		boolean doit=true;
		// All four tests must hold strictly: more than cfg[0] pixels, smallest size above cfg[1],
		// largest size above cfg[2], and largest/smallest above cfg[3]. For example, cfg {10, 1,
		// 3, 2} with 20 pixels and sizes {6, 2.5} passes, since 6/2.5 = 2.4 > 2.
		if (cfg!=null && cfg.length>=4)
			{doit= q>cfg[0] && sizes[1]>cfg[1] && sizes[0]>cfg[2] && sizes[0]/sizes[1]>cfg[3];}	// pixels, minor size, major size, aspect ratio
		if (doit) {
			// The 'n' column shows the count of accepted particles minus one, so it skips rejected
			// particles and need not match the property key.
			pmas[nreal++]=pmaju;
			// print pma
			String formod1="", formod2="";
			if (verb==2) {
				for (int f=0;f<opts.length();f++) {
					String foj="";
					switch (opts.charAt(f)) {
					case 'p': foj=xFormat.sprintf("%8d  ",new xParam().put(q)); break; case 'n': foj=xFormat.sprintf("%4d  ",new xParam().put(nreal-1)); break; 
					case 'a': foj=xFormat.sprintf("%15.6f  ",new xParam().put(are)); break; case 'v': foj=xFormat.sprintf("%10d  ",new xParam().put(val)); break; 
					case 'c': foj=new xVector(cgrav).toString("%11.4f")+"  "; break; case 'r': foj=new xVector(inmom).toString("%12.2f")+"  "; break; 
					case 't': foj=new xMatrix(inmat).getrow(0).toString("%15.2f") +"  "+ new xMatrix(inmat).getrow(1).toString("%15.2f") +"  "; break; 
					case 'm': foj=new xMatrix(maxis).getrow(0).toString("%12.8f") +"  "+ new xMatrix(maxis).getrow(1).toString("%12.8f") +"  "; break; 
					case 'e': if (shape.equals("ell")) {foj=new xVector(sces).toString("%12.4f")+"  ";} 
								else if (shape.equals("cub")) {foj=new xVector(sces).toString("%12.4f")+"  ";} break;
					}
					formod1+=foj;
				}
				System.out.println(trimEnd(formod1));
			} else if (verb==1) {
				for (int f=0;f<opts.length();f++) {
					String foj0="",foj1="";
					switch (opts.charAt(f)) {
					case 'p': foj0=xFormat.sprintf("%8d  ",new xParam().put(q)); break; case 'n': foj0=xFormat.sprintf("%4d  ",new xParam().put(nreal-1)); break; 
					case 'a': foj0=xFormat.sprintf("%15.6f  ",new xParam().put(are)); break; case 'v': foj0=xFormat.sprintf("%10d  ",new xParam().put(val)); break; 
					case 'c': foj0=new xVector(cgrav).toString("%11.4f")+"  "; break; case 'r': foj0=new xVector(inmom).toString("%12.2f")+"  "; break; 
					case 't': foj0=new xMatrix(inmat).getrow(0).toString("%15.2f") +"  "; foj1=new xMatrix(inmat).getrow(1).toString("%15.2f") +"  "; break; 
					case 'm': foj0=new xMatrix(maxis).getrow(0).toString("%12.8f") +"  "; foj1=new xMatrix(maxis).getrow(1).toString("%12.8f") +"  "; break; 
					case 'e': if (shape.equals("ell")) {foj0=new xVector(sces).toString("%12.4f")+"  ";} 
								else if (shape.equals("cub")) {foj0=new xVector(sces).toString("%12.4f")+"  ";} break;
					}
					// Columns other than 't' and 'm' leave blanks of their own width on the second
					// line, which keeps the second matrix rows under their first rows.
					if (opts.charAt(f) != 't'  &&  opts.charAt(f) != 'm') {for (int g=0;g<foj0.length();g++) {foj1+=" ";}}
					formod1+=foj0;
					formod2+=foj1;
				}
				System.out.println(trimEnd(formod1));
				if (formod2.trim().length()>0) {System.out.println(trimEnd(formod2));}
			} else if (verb==0) {
				for (int f=0;f<opts.length();f++) {
					String foj0="",foj1="";
					switch (opts.charAt(f)) {
					case 'p': foj0=xFormat.sprintf("Pixels %8d,  ",new xParam().put(q)); break; case 'n': foj0=xFormat.sprintf("No. %4d,  ",new xParam().put(nreal-1)); break; 
					case 'a': foj0=xFormat.sprintf("Area %15.6f,  ",new xParam().put(are)); break; case 'v': foj0=xFormat.sprintf("Value %10d,  ",new xParam().put(val)); break; 
					case 'c': foj0="Centre of gravity"+new xVector(cgrav).toString("%11.4f")+",  "; break; case 'r': foj0="Inertia moments"+new xVector(inmom).toString("%12.2f")+",  "; break; 
					case 't': foj0="Inertia matrix"+new xMatrix(inmat).getrow(0).toString("%15.2f") +",  "; 
						foj1="              "+new xMatrix(inmat).getrow(1).toString("%15.2f") +"   "; break; 
					case 'm': foj0="Main axis system"+new xMatrix(maxis).getrow(0).toString("%12.8f") +",  "; 
						foj1="                "+new xMatrix(maxis).getrow(1).toString("%12.8f") +"   "; break; 
					case 'e': if (shape.equals("ell")) {foj0="Ellipse"+new xVector(sces).toString("%12.4f")+",  ";} 
								else if (shape.equals("cub")) {foj0="Rectangle"+new xVector(sces).toString("%12.4f")+",  ";} break;
					}
					if (opts.charAt(f) != 't'  &&  opts.charAt(f) != 'm') {for (int g=0;g<foj0.length();g++) {foj1+=" ";}}
					formod1+=foj0;
					formod2+=foj1;
				}
				// Removes the ",  " after the last labelled value. The second line loses its last
				// three characters only when it is longer than three.
				formod1=formod1.substring(0,formod1.length()-3);
				if (formod2.length()>3) {formod2=formod2.substring(0,formod2.length()-3);}
				System.out.println(trimEnd(formod1));
				if (formod2.trim().length()>0) {System.out.println(trimEnd(formod2));}
			}
		}
	}
	// Keeps only the accepted records; each is {centre, inertia matrix, eigenvalues, eigenvectors,
	// sizes, pixel buffer or null}.
	Object[] pmar=new Object[nreal];
	System.arraycopy(pmas,0,pmar,0,nreal);
	return pmar;
} catch (Throwable undeclared$) {
	throw rethrow$(undeclared$);
}
}

//-----------------------------------------------------------------------
//=======================================================================
/**
 * Static methods for getting the main axis system of particles.
 */
//=======================================================================

//-----------------------------------------------------------------------
//=======================================================================
  /**
   * Gets main axis system of particles in 3D binary image and prints the
   * selected columns to standard out.
   *
   *@see xParticleMainAxis.eigen(int[],double[],int[],double,String)
   *
   *@param bmat      3D binary image.
   *@param mxyz      dimensions (nx, ny, nz), default 0.
   *@param dxyz      pixel sizes (dx, dy, dz), default 1.
   *@param columns   column names, restricted to "npactrmev":
   *                 n .. number, p .. voxels, a .. volume, c .. centre of gravity,
   *                 t .. inertia matrix, r .. inertia moments, m .. main axis system,
   *                 e .. size of bounding object, v .. value.
   *@param labelopt  use labelling algorithm (26 neighbours), otherwise the
   *                 objects are the values other than bgValue, one object each.
   *@param bgValue   background value, part of no object.
   *@param weight    weight per voxel, scales the inertia matrix.
   *@param bounding  bounding object: "ell" .. ellipsoid, "cub" .. cube.
   *@param filter    int[4], filter parameters, used if filter.length >= 4:
   *                     filter[0] = threshold for number of voxels,
   *                     filter[1] = threshold for smallest bounding size,
   *                     filter[2] = threshold for largest bounding size,
   *                     filter[3] = threshold for largest/smallest size ratio.
   *@param propsOut  If propsOut[0] != null, particle data are read from
   *                 propsOut[0] (particle data are not calculated).
   *                 Otherwise, if propsOut.length>0, a new xProps is stored
   *                 in propsOut[0] and the calculated data are written to it.
   *                 Null means compute only.
   *@param minDigits minimum number of digits for particle numbers.
   *@param output    0, 1, 2 ... labelled, short table, long table output to
   *                 standard out; other values print nothing.
   *
   *@return   particle main axis data for each particle passing the filter:
   *          [0] .. centre of gravity cgrav,
   *          [1] .. inertia matrix inmat,
   *          [2] .. inertia moments inmom,
   *          [3] .. main axis system maxis,
   *          [4] .. size (a, b, c) of the ellipsoid or cube,
   *          [5] .. voxel buffer of the particle.
   */
  public static Object[] printParticleMainAxis3D(int[] bmat, int[] mxyz, double[] dxyz,
                                                 String columns, boolean labelopt, int bgValue,
                                                 double weight, String bounding, int[] filter,
                                                 xProps[] propsOut, int minDigits, int output) {
    // Same undeclared rethrow wrapper as the 2D method: any throwable reaches the caller with its
    // original type.
    try {

      //--- check arguments ---
      int nx = 0, ny = 0, nz = 0;
      if (mxyz != null) { nx = mxyz[0]; ny = mxyz[1]; nz = mxyz[2]; }
      double dx = 1., dy = 1., dz = 1.;
      if (dxyz != null) { dx = dxyz[0]; dy = dxyz[1]; dz = dxyz[2]; }

      //--- read particle data from properties or label the image ---
      boolean flag = false;
      xProps props = null;
      int nlabel;
      int[][] labelBuf = null;
      // Read mode: labelBuf gets null rows, so slot 5 of every returned record stays null and no
      // voxel buffers are returned.
      if (propsOut != null && propsOut.length > 0 && propsOut[0] != null) {
        props = propsOut[0]; flag = true;
        int ndim = props.getIntProp("ndim");
        if (ndim != 3) System.out.println("******** error xParticleMainAxis: " +
                                          ndim + " D instead of 3D properties!");
        int[] xyz = props.getIntArr1Prop("mxyz");
        nx = xyz[0]; ny = xyz[1]; nz = xyz[2]; 
        double[] dxyz1 = props.getDouArr1Prop("dxyz");
        dx = dxyz1[0]; dy = dxyz1[1]; dz = dxyz1[2];
        nlabel = props.getIntProp("nlbl");
        labelBuf = new int[nlabel][];
        bounding = props.getStrProp("otyp");
      } else {
        // With labelling, connected voxels of equal value other than bgValue form one object
        // (26 neighbours); otherwise all voxels of one value other than bgValue form one object.
        if (labelopt) labelBuf = xnLabeln.labelnBuf(nx, ny, nz, bmat, bgValue, 26, false);
        else          labelBuf = xnLabeln.mask2buf(bmat, new int[] {bgValue});
        nlabel = labelBuf.length;
      }
      if (propsOut != null && propsOut.length > 0 && props == null) {
        props = propsOut[0] = new xProps();
        props.setIntProp("ndim", 3);
        props.setIntProp("mxyz", new int[] {nx, ny, nz});
        props.setDouProp("dxyz", new double[] {dx, dy, dz});
        props.setIntProp("nlbl", nlabel);
        props.setStrProp("otyp", bounding);
      }

      //--- number of digits ---
      int digits = (int)Math.ceil(Math.log(nlabel-1)/Math.log(10.));
      if (minDigits > digits) digits = minDigits;

      //--- compute and print ---
      int jLabel, recordNo = 0, nShow = 0;
      String rString;
      double[][] maxis;
      double[][] inmat;
      double[] cgrav, inmom, sizes;
      String key;
      Object[] particleData, returnData;
      // shown collects the accepted records. nShow counts them and also supplies the 'n' column.
      Object[] shown = new Object[nlabel];
      columns = allowed(columns, "npactrmev");
      String s [];
      if (output == 2) {

        //--- print headers ---
        s = new String [] {"", "", ""};
        for (int i=0; i<columns.length(); i++) {
          if (i > 0) for (int j=0; j<3; j++) s[j] += "  ";
          switch (columns.charAt(i)) {
            case 'n': s[0] += " No.  "; break;
            case 'p': s[0] += "Voxels  "; break;
            case 'a': s[0] += "       Volume  "; break;
            case 'c': s[0] += "         Centre of gravity       "; break;
            case 't':
              s[0] += "    Inertia matrix t00  t10             t20               t01             t11             t21               t02             t12             t22     "; break;
            case 'r': s[0] += "              Inertia moments             "; break;
            case 'm':
              s[0] += "  Main axis system m00 m10   m20           m01         m11         m21           m02         m12         m22    "; break;
            case 'e': if (bounding.equals("ell")) s[0] += "            Ellipsoid a, b, c       ";
                      else if (bounding.equals("cub")) s[0] += "               Cube a, b, c         "; break;
            case 'v': s[0] += "   Value  "; break;
          }
        }
        System.out.println(trimEnd(s[0]));
        s[1] = "";
        for (int i = 0; i < s[0].length()-2; i++) s[1] += "-";
        System.out.println(trimEnd(s[1]));
      } else if (output == 1){

        //--- print headers ---
        s = new String [] {"", "", ""};
        for (int i=0; i<columns.length(); i++) {
          if (i > 0) for (int j=0; j<3; j++) s[j] += "  ";
          switch (columns.charAt(i)) {
            case 'n': s[0] += " No.  "; break;
            case 'p': s[0] += "Voxels  "; break;
            case 'a': s[0] += "       Volume  "; break;
            case 'c': s[0] += "         Centre of gravity       "; break;
            case 't': s[0] += "                  Inertia matrix                "; break;
            case 'r': s[0] += "              Inertia moments             "; break;
            case 'm': s[0] += "           Main axis system         "; break;
            case 'e': if (bounding.equals("ell")) s[0] += "            Ellipsoid a, b, c       ";
                      else if (bounding.equals("cub")) s[0] += "               Cube a, b, c         "; break;
            case 'v': s[0] += "   Value  "; break;
          }
        }
        System.out.println(trimEnd(s[0]));
        s[1] = "";
        for (int i = 0; i < s[0].length()-2; i++) s[1] += "-";
        System.out.println(trimEnd(s[1]));
      }

      //--- loop over labelled objects ---
      for (int i = 0; i < nlabel; i++) {
        int nvox, value;
        double volume;
        jLabel = -1; sizes = null;
        // recordNo advances once per particle and again for every skipped key, so it can run ahead
        // of i when the stored keys have gaps.
        rString = xFormat.sprintf("%0"+digits+"d", new xParam().put(recordNo++));
        //--- read from properties ---
        if (flag) {
          // skip particle numbers missing in the properties
          while (jLabel < 0 && recordNo < Integer.MAX_VALUE) {
            try {
              key = rString+"vox"; jLabel = props.getIntProp(key);
            } catch (IllegalArgumentException e) {
              if (recordNo == Integer.MAX_VALUE)
              System.out.println("******** error xParticleMainAxis: less than"+
                                 nlabel+" labels found!");
              rString = xFormat.sprintf("%0"+digits+"d", new xParam().put(recordNo++));
            }
          }
          key = rString+"vox"; nvox = props.getIntProp(key);
          key = rString+"vol"; volume = props.getDouProp(key);
          key = rString+"val"; value = props.getIntProp(key);
          key = rString+"cgrav"; cgrav = props.getDouArr1Prop(key);
          key = rString+"inmat"; inmat = props.getDouArr2Prop(key);
          key = rString+"inmom"; inmom = props.getDouArr1Prop(key);
          key = rString+"maxis"; maxis = props.getDouArr2Prop(key);
          if (bounding.equals("ell")) {
            key = rString+"ellsz"; sizes = props.getDouArr1Prop(key);
          } else if (bounding.equals("cub")) {
            key = rString+"cubsz"; sizes = props.getDouArr1Prop(key);
          }
          particleData = new Object[] { cgrav, inmat, inmom, maxis, sizes };
        //--- compute ---
        } else {
          // The voxel count times the voxel volume gives the volume, and the value is taken at the
          // particle's first voxel.
          nvox = labelBuf[i].length;
          volume = dx*dy*dz*labelBuf[i].length;
          value = bmat[labelBuf[i][0]];
          particleData = eigen(new int[] { nx, ny, nz },
                               new double[] { dx, dy, dz },
                               labelBuf[i], weight, bounding);
          int iElem = 0;
          cgrav = (double[]) particleData[iElem++];
          inmat = (double[][]) particleData[iElem++];
          inmom = (double[]) particleData[iElem++];
          maxis = (double[][]) particleData[iElem++];
          sizes = (double[]) particleData[iElem++];
          if (props != null) {
            props.setIntProp(key = rString+"vox", nvox);
            props.setDouProp(key = rString+"vol", volume);
            props.setIntProp(key = rString+"val", value);
            props.setDouProp(key = rString+"cgrav", cgrav);
            props.setDouProp(key = rString+"inmat", inmat);
            props.setDouProp(key = rString+"inmom", inmom);
            props.setDouProp(key = rString+"maxis", maxis);
            if (bounding.equals("ell")) {
              props.setDouProp(key = rString+"ellsz", sizes);
            } else if (bounding.equals("cub")) {
              props.setDouProp(key = rString+"cubsz", sizes);
            }
          }
        }

        //--- sort in descending order ---
        double[] sizesSorted = sizes.clone();
        Arrays.sort(sizesSorted);
        for (int jElem = 0; jElem < sizesSorted.length/2; jElem++) {
          double temp = sizesSorted[sizesSorted.length-1 - jElem];
          sizesSorted[sizesSorted.length-1 - jElem] = sizesSorted[jElem];
          sizesSorted[jElem] = temp;
        }

        //--- particle data and objects ---
        returnData = new Object[particleData.length+1];
        for (int jElem = 0; jElem < particleData.length; jElem++)
          returnData[jElem] = particleData[jElem];
        if (labelBuf != null) returnData[particleData.length] = labelBuf[i];

        //--- filter => show ---
        boolean show = true;
        // In 3D the smallest size is sizesSorted[2]. A particle passes only with more than
        // filter[0] voxels, smallest size above filter[1], largest above filter[2] and ratio above
        // filter[3]; for example, sizes {8, 4, 2} give ratio 4.
        if (filter != null && filter.length >= 4) {
          show = (nvox > filter[0] &&
                  sizesSorted[2] > filter[1] &&
                  sizesSorted[0] > filter[2] &&
                  sizesSorted[0]/sizesSorted[2] > filter[3]);
        }

        //--- show and save ---
        if (show) {
          shown[nShow++] = returnData;

          //--- print to standard output ---
          s = new String [] {"", "", ""};
          String s0, s1, s2;
          if (output == 2) {
            for (int jElem = 0; jElem < columns.length(); jElem++) {
              s0 = "";
              switch (columns.charAt(jElem)) {
                case 'n': s0 = xFormat.sprintf("%4d  ", new xParam().put(nShow-1)); break;
                case 'p': s0 = xFormat.sprintf("%8d  ", new xParam().put(nvox)); break;
                case 'a': s0 = xFormat.sprintf("%15.6f  ", new xParam().put(volume)); break;
                case 'c': s0 = (new xVector(cgrav)).toString("%11.4f")+"  "; break;
                case 't':
                  s0 = (new xMatrix(inmat)).getrow(0).toString("%16.2f")+"  "+
                       (new xMatrix(inmat)).getrow(1).toString("%16.2f")+"  "+
                       (new xMatrix(inmat)).getrow(2).toString("%16.2f")+"  "; break;
                case 'r': 
                  s0 = (new xVector(inmom)).toString("%14.2f")+"  "; break;
                case 'm': 
                  s0 = (new xMatrix(maxis)).getrow(0).toString("%12.8f")+"  "+
                       (new xMatrix(maxis)).getrow(1).toString("%12.8f")+"  "+
                       (new xMatrix(maxis)).getrow(2).toString("%12.8f")+"  "; break;
                case 'e':
                  if (bounding.equals("ell"))
                    s0 = (new xVector(sizes)).toString("%12.4f")+"  ";
                  else if (bounding.equals("cub"))
                    s0 = (new xVector(sizes)).toString("%12.4f")+"  ";
                  break;
                case 'v': s0 = xFormat.sprintf("%10d  ", new xParam().put(value)); break;
              }
              s[0] += s0;
            }
            System.out.println(trimEnd(s[0]));
          } else if (output == 1) {
            for (int jElem = 0; jElem < columns.length(); jElem++) {
              s0 = ""; s1 = ""; s2 = "";
              switch (columns.charAt(jElem)) {
                case 'n': s0 = xFormat.sprintf("%4d  ", new xParam().put(nShow-1)); break;
                case 'p': s0 = xFormat.sprintf("%8d  ", new xParam().put(nvox)); break;
                case 'a': s0 = xFormat.sprintf("%15.6f  ", new xParam().put(volume)); break;
                case 'c': s0 = (new xVector(cgrav)).toString("%11.4f")+"  "; break;
                case 't':
                  s0 = (new xMatrix(inmat)).getrow(0).toString("%16.2f")+"  ";
                  s1 = (new xMatrix(inmat)).getrow(1).toString("%16.2f")+"  ";
                  s2 = (new xMatrix(inmat)).getrow(2).toString("%16.2f")+"  "; break;
                case 'r':
                  s0 = (new xVector(inmom)).toString("%14.2f")+"  "; break;
                case 'm': 
                  s0 = (new xMatrix(maxis)).getrow(0).toString("%12.8f")+"  ";
                  s1 = (new xMatrix(maxis)).getrow(1).toString("%12.8f")+"  ";
                  s2 = (new xMatrix(maxis)).getrow(2).toString("%12.8f")+"  "; break;
                case 'e':
                  if (bounding.equals("ell"))
                    s0 = (new xVector(sizes)).toString("%12.4f")+"  ";
                  else if (bounding.equals("cub"))
                    s0 = (new xVector(sizes)).toString("%12.4f")+"  ";
                  break;
                case 'v': s0 = xFormat.sprintf("%10d  ", new xParam().put(value)); break;
              }
              // Columns other than 't' and 'm' pad the second and third lines with blanks of their
              // own width, so the further matrix rows stay aligned.
              if (columns.charAt(jElem) != 't' && columns.charAt(jElem) != 'm') {
                for (int k=0; k<s0.length(); k++) s1 += " ";
                for (int k=0; k<s0.length(); k++) s2 += " ";
              }
              s[0] += s0; s[1] += s1; s[2] += s2;
            }
            System.out.println(trimEnd(s[0]));
            if (s[1].trim().length() > 0) System.out.println(trimEnd(s[1]));
            if (s[2].trim().length() > 0) System.out.println(trimEnd(s[2]));
          } else if (output == 0){
            for (int jElem = 0; jElem < columns.length(); jElem++) {
              s0 = ""; s1 = ""; s2 = "";
              switch (columns.charAt(jElem)) {
                case 'n': s0 = "No. "+xFormat.sprintf("%4d,  ", new xParam().put(nShow-1)); break;
                case 'p': s0 = "Voxels "+xFormat.sprintf("%8d,  ", new xParam().put(nvox)); break;
                case 'a': s0 = "Volume "+xFormat.sprintf("%15.6f,  ", new xParam().put(volume)); break;
                case 'c': s0 = "Centre of gravity"+(new xVector(cgrav)).toString("%11.4f")+",  "; break;
                case 't':
                  s0 = "Inertia matrix"+(new xMatrix(inmat)).getrow(0).toString("%16.2f")+",  ";
                  s1 = "              "+(new xMatrix(inmat)).getrow(1).toString("%16.2f")+"   ";
                  s2 = "              "+(new xMatrix(inmat)).getrow(2).toString("%16.2f")+"   "; break;
                case 'r': 
                  s0 = "Inertia moments"+(new xVector(inmom)).toString("%14.2f")+",  "; break;
                case 'm': 
                  s0 = "Main axis system"+(new xMatrix(maxis)).getrow(0).toString("%12.8f")+",  ";
                  s1 = "                "+(new xMatrix(maxis)).getrow(1).toString("%12.8f")+"   ";
                  s2 = "                "+(new xMatrix(maxis)).getrow(2).toString("%12.8f")+"   "; break;
                case 'e':
                  if (bounding.equals("ell"))
                    s0 = "Ellipsoid"+(new xVector(sizes)).toString("%12.4f")+",  ";
                  else if (bounding.equals("cub"))
                    s0 = "Cube"+(new xVector(sizes)).toString("%12.4f")+",  ";
                  break;
                case 'v': s0 = "Value "+xFormat.sprintf("%10d,  ", new xParam().put(value)); break;
              }
              if (columns.charAt(jElem) != 't' && columns.charAt(jElem) != 'm') {
                for (int k=0; k<s0.length(); k++) s1 += " ";
                for (int k=0; k<s0.length(); k++) s2 += " ";
              }
              s[0] += s0;
              s[1] += s1;
              s[2] += s2;
            }
            // remove trailing separator
            s[0] = s[0].substring(0, s[0].length()-3);
            if (s[1].length() > 3) s[1] = s[1].substring(0, s[1].length()-3);
            if (s[2].length() > 3) s[2] = s[2].substring(0, s[2].length()-3);
            System.out.println(trimEnd(s[0]));
            if (s[1].trim().length() > 0) System.out.println(trimEnd(s[1]));
            if (s[2].trim().length() > 0) System.out.println(trimEnd(s[2]));
          }
        }
      }

      // shorten return vector
      Object[] result = new Object[nShow];
      // Keeps only the accepted records; slot 5 holds the voxel buffer, or null when reading from
      // properties.
      System.arraycopy(shown, 0, result, 0, nShow);

      return result;
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

/*
 * This class reads/saves main axis properties of particles in 2D/3D.
 */
	
	/**
	 * Read/write/calculate particle main axis info from/to/in given 2D image and save it.
	 * 
	 * @see #calcParticleMainAxis2D(int[], int[], double[], boolean, int, double, double[], int[], String, int[])
	 */
	public static Object[] allParticleMainAxis2D (int image[], int dims[], double space[], String fields, 
												  boolean useLabelingAlgor, int bgValue, double weight,
												  double sigma[], int halfSize[], String objectType, int minMeasured[],
												  xProps props[], int minDigits, int printResults, String readPath, String writePath, boolean verbose) {
		// Either reads all records from props[0] or computes them, writing them into a new xProps
		// in props[0] when the array has a slot. In both cases the records are then printed with
		// mode printResults and returned.
		Object results[] = null;
		// retrieve particle main axis info
		if (props!=null && props.length>0 && props[0]!=null) { // read properties from file
			if (verbose) System.out.println("read parameter file "+readPath);
			// Slot 1 of the reader's result is the record array; slot 0, the header, is not used
			// here.
			Object tmp[] = rwParticleMainAxis2D(null, props[0], minDigits);
			results = (Object[])tmp[1];
		} else { // calculate main axis info and save results
			if (verbose) System.out.println("calculate main axis of all particles");
			// minMeasured filters while computing, so only accepted particles are written and only
			// they are counted in the header.
			results = calcParticleMainAxis2D(image, dims, space,  useLabelingAlgor, bgValue, weight, sigma, halfSize, objectType, minMeasured );				
			if (props!=null && props.length>0) {// otherwise write particle main axis info to file
				if (verbose) System.out.println("write parameter file to "+writePath);				
				// The header holds the dimension count, dims, space, the particle count and the
				// object type. The reader of the file depends on this order.
				Object tmp[] = {new Integer(2), dims, space, new Integer(results.length), objectType};
				Object rw[] = rwParticleMainAxis2D(new Object[]{tmp, results}, props[0], minDigits);
				// The writer returns a new xProps, which replaces slot 0 so that the caller sees
				// it and can write it to a file.
				props[0] = (xProps)rw[0]; // update properties
			}
		}
		// Records read from properties have thirteen slots and no pixel indices; the printer reads
		// only the first thirteen.
		printParticleMainAxis2D( results, fields , objectType,  printResults );
		return results;
	}
	

	/**
	 * Read/write/calculate particle main axis info from/to/in given 3D image and save it.
	 * 
	 * @see #calcParticleMainAxis3D(int[], int[], double[], boolean, int, double, double[], int[], String, int[])
	 */
	public static Object[] allParticleMainAxis3D (int image[], int dims[], double space[], String fields, 
												  boolean useLabelingAlgor, int bgValue, double weight,
												  double sigma[], int halfSize[], String objectType, int minMeasured[],
												  xProps props[], int minDigits, int printResults, String readPath, String writePath, boolean verbose) {
		Object results[] = null;
		// retrieve particle main axis info
		if (props!=null && props.length>0 && props[0]!=null) { // read properties from file
			if (verbose) System.out.println("read parameter file "+readPath);
			// Read mode, as in 2D: slot 1 of the reader's result is the record array.
			Object tmp[] = rwParticleMainAxis3D(null, props[0], minDigits);
			results = (Object[])tmp[1];
		} else { // calculate main axis info and save results
			if (verbose) System.out.println("calculate main axis of all particles");
			results = calcParticleMainAxis3D(image, dims, space,  useLabelingAlgor, bgValue, weight, sigma, halfSize, objectType, minMeasured );				
			if (props!=null && props.length>0) {// otherwise write particle main axis info to file
				if (verbose) System.out.println("write parameter file to "+writePath);				
				// Header in the same order as in 2D, with 3 as the dimension count.
				Object tmp[] = {new Integer(3), dims, space, new Integer(results.length), objectType};
				Object rw[] = rwParticleMainAxis3D(new Object[]{tmp, results}, props[0], minDigits);
				props[0] = (xProps)rw[0]; // update properties
			}
		}
		printParticleMainAxis3D( results, fields ,  objectType,  printResults );
		return results;
	}
	

	/**
	 * Calculate main axis info from given 2D image.
	 * 
	 * @param useLabelingAlgor: true: xnLabeln; false: xnLabeln.mask2buf
	 * @param minMeasured: four minimum values: particle size in pixels, smaller object size,
	 * 			 larger object size, ratio of larger to smaller object size;
	 * 			 null or fewer than four values keeps all particles
	 * @see xRoundness#roundness2D
	 * @see #calcParticleSizeParams(int[], double[], int[][], double[], int[])
	 */
	public static Object[] calcParticleMainAxis2D( int image[], int dims[], double space[], boolean useLabelingAlgor, int bgValue, double weight,
												   double sigma[], int halfSize[], String objectType, int minMeasured[] ) {
		// Each kept record holds: 0 count, 1 area, 2 first-pixel value, 3 centre, 4 inertia
		// matrix, 5 eigenvalues, 6 eigenvectors, 7 sizes, 8 and 9 slots 1 and 2 of roundness2D's
		// result, 10 border count, 11 surface, 12 radius, and 13 the pixel indices.
		try {
		// get general info
		int width = 0, height = 0; if(dims!=null) {width = dims[0]; height = dims[1];}
		double xSpace = 1, ySpace = 1; if(space!=null) {xSpace = space[0]; ySpace = space[1];}
		
		// label image
		int labelBuf[][] = null;
		if (useLabelingAlgor) 	labelBuf = xnLabeln.labelnBuf(width, height, image, bgValue, 8, false); // method xnLabeln
		else 					labelBuf = xnLabeln.mask2buf(image, new int[]{bgValue}); 										// method mask2buf
		// Both labelling calls return one index array per particle. nLabels is their count, and an
		// image with only background gives an empty result.
		int nLabels = labelBuf.length;
	
		// special initializations for roundness
		Object nn[] = xRoundness.createNeighbours(width, height, 8);
		int neighboursX[] = (int[])nn[0];
		int neighboursY[] = (int[])nn[1];
		int neighboursZ[] = (int[])nn[2];
	
		// run through all particles
		Object results[] = new Object[nLabels];
		int counter = 0;
		int j;
		for (j=0; j<nLabels; j++) {							
			// feature 1: calculate number of measurement
			int nVoxels = labelBuf[j].length;
			// feature 2: calculate size of particles in volume
			double particleVolume = xSpace*ySpace*labelBuf[j].length;
			// feature 3: image value of the first voxel in measured area
			int imgDens = image[labelBuf[j][0]];									
			// features 4-8: calculate inertia main axis data
			Object[] measurements = {new Integer(nVoxels), new Double(particleVolume), new Integer(imgDens), null, null, null, null, null, new Double(0.),new Double(0.), new Integer(0), new Double(0.), new Double(0.)};
			double[] sizes = null;														
			int[] dimensions = {width, height};
			double[] voxelWidths = {xSpace, ySpace};
			Object[] _params = eigen(dimensions,voxelWidths, labelBuf[j], weight, objectType);
			int z=0;
			measurements[3] = ((double[])_params[z++]);
			measurements[4] = ((double[][])_params[z++]);
			measurements[5] = ((double[])_params[z++]);
			measurements[6] = ((double[][])_params[z++]);
			measurements[7] = sizes = ((double[])_params[z++]);
			// features 9, 10: calculate roundness factors Rho and Phi
			Object[] roundValues = xRoundness.roundness2D(labelBuf[j], dimensions, voxelWidths, image,-1, null,
																				 neighboursX, neighboursY, neighboursZ, null, 
																				 j, 0);
			measurements[8] = ((Double)roundValues[1]);
			measurements[9] = ((Double)roundValues[2]);
			// features 11-13: calculate size classes
			Object[] classValues = calcParticleSizeParams(dims, space, new int[][]{labelBuf[j]}, sigma, halfSize ) ; 
			measurements[10] = new Integer(((int[])classValues[0])[0]);
			measurements[11] = new Double(((double[])classValues[2])[0]);
			measurements[12] = new Double(((double[])classValues[3])[0]);
	
			// filter lower criteria: manual threshold 
			// sort sizes in descending order
			double sortCrit[] = sizes.clone();
			Arrays.sort(sortCrit); // sort ascending order
			for( int i=0; i<sortCrit.length/2; i++) {double dummy = sortCrit[sortCrit.length-1-i]; sortCrit[sortCrit.length-1-i] = sortCrit[i];sortCrit[i] = dummy;} // reverse order
			// result array including the particle's voxel indices
			Object[] resultArray = new Object[measurements.length+1];
			System.arraycopy(measurements, 0, resultArray, 0, measurements.length);
			if (labelBuf!=null){resultArray[measurements.length] = labelBuf[j]; } 
			// control filter limits: length(pixels), sigma inertia main axis, inertia main axis ratio	
			boolean keep = true; // default keep
			// A particle is kept only if all four limits are strictly exceeded. sortCrit is
			// descending, so [0] is the largest and [1] the second largest size. Example:
			// limits {10,0,0,1} and sizes {2,4} on 12 pixels give 12>10, 2>0, 4>0 and
			// 4/2=2>1, so it is kept. A zero second size makes the ratio Infinity, which
			// passes, while 0/0 gives NaN, which fails.
			if (minMeasured != null && minMeasured.length >=4) keep = 
							   nVoxels > minMeasured[0]  && 
						  sortCrit[1] > minMeasured[1]  &&  
						  sortCrit[0] > minMeasured[2]  && 
				( sortCrit[0]/sortCrit[1] > minMeasured[3] );
			// Rejected particles still go through the full measurement before the test; results is
			// cut down to the kept ones afterwards.
			if (keep) results[counter++] = resultArray;
		} 
		// Remove unused results
		Object res[] = new Object[counter];
		System.arraycopy(results, 0, res, 0, counter);
		return res;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}


	/**
	 * Calculate main axis info from given 3D image.
	 * 
	 * @param useLabelingAlgor: true: xnLabeln; false: xnLabeln.mask2buf
	 * @param minMeasured: four minimum values: particle size in pixels, smallest object size,
	 * 			 largest object size, ratio of largest to smallest object size;
	 * 			 null or fewer than four values keeps all particles
	 * @see xRoundness#roundness3D
	 * @see #calcParticleSizeParams(int[], double[], int[][], double[], int[])
	 */
	public static Object[] calcParticleMainAxis3D( int image[], int dims[], double space[], boolean useLabelingAlgor, int bgValue, double weight,
			   									   double sigma[], int halfSize[], String objectType, int minMeasured[] ) {
		try {
		// special initializations
		int width = 0, height = 0, depth = 0; if(dims!=null) {width = dims[0]; height = dims[1]; depth = dims[2];}
		double xSpace = 1, ySpace = 1, zSpace = 1; 	if(space!=null) {xSpace = space[0]; ySpace = space[1]; zSpace = space[2];}
		// special initializations for roundness
		Object nn[] = xRoundness.createNeighbours(width, height, 8);
		int neighboursX[] = (int[])nn[0];
		int neighboursY[] = (int[])nn[1];
		int neighboursZ[] = (int[])nn[2];
		int neighboursW[] = (int[])nn[2];
	
		// label image, using 3D connectivity 26
		int labelBuf[][] = null;
		// 26-connectivity joins voxels that share a face, an edge or a corner.
		if (useLabelingAlgor) 	labelBuf = xnLabeln.labelnBuf(width, height, depth, image, bgValue, 26, false); // method xnLabeln
		else 					labelBuf = xnLabeln.mask2buf(image, new int[]{bgValue}); 										// method mask2buf
		int nLabels = labelBuf.length;
	
		// run through all particles
		Object results[] = new Object[nLabels];
		int counter = 0;
		int j;
		for (j=0; j<nLabels; j++) {							
			// feature 1: calculate number of measurement
			int nVoxels = labelBuf[j].length;
			// feature 2: calculate size of particles in volume
			double particleVolume = xSpace*ySpace*zSpace*labelBuf[j].length;
			// feature 3: image value of the first voxel in measured area
			int imgDens = image[labelBuf[j][0]];									
			// features 4-8: calculate inertia main axis data
			Object[] measurements = {new Integer(nVoxels), new Double(particleVolume), new Integer(imgDens), null, null, null, null, null, new Double(0.),new Double(0.), new Integer(0), new Double(0.), new Double(0.)};
			double[] sizes = null;														
			int[] dimensions = new int[]{width, height, depth};
			double[] voxelWidths = new double[]{xSpace, ySpace, zSpace};
			// Same measurement chain as in 2D: eigen, then roundness3D, then
			// calcParticleSizeParams for the single particle, filling slots 3 to 12.
			Object[] _params = eigen(dimensions, voxelWidths, labelBuf[j], weight, objectType);
			int z=0;
			measurements[3] = ((double[])_params[z++]);
			measurements[4] = ((double[][])_params[z++]);
			measurements[5] = ((double[])_params[z++]);
			measurements[6] = ((double[][])_params[z++]);
			measurements[7] = sizes = ((double[])_params[z++]);
			// features 9, 10: calculate roundness factors
			Object[] roundValues = xRoundness.roundness3D(labelBuf[j], dimensions, voxelWidths, image,-1, null,
																			neighboursX, neighboursY, neighboursZ, neighboursW,
																			null, j, 0);
			measurements[8] = ((Double)roundValues[1]);
			measurements[9] = ((Double)roundValues[2]);
			// features 11-13: calculate size classes
			Object[] classValues = calcParticleSizeParams(dims, space, new int[][]{labelBuf[j]}, sigma, halfSize ) ; 
			// As in 2D, index 0 of the returned arrays belongs to this particle: border count,
			// surface area and equal-volume radius.
			measurements[10] = new Integer(((int[])classValues[0])[0]);
			measurements[11] = new Double(((double[])classValues[2])[0]);
			measurements[12] = new Double(((double[])classValues[3])[0]);
	
			// filter lower criteria: manual threshold
			// sort sizes in descending order
			double sortCrit[] = sizes.clone();
			Arrays.sort(sortCrit); // sort ascending order
			// Reverses the ascending copy in place so sortCrit[0] is the largest size, as in 2D.
			for( int i=0; i<sortCrit.length/2; i++) {double dummy = sortCrit[sortCrit.length-1-i]; sortCrit[sortCrit.length-1-i] = sortCrit[i];sortCrit[i] = dummy;} // reverse order
			// result array including the particle's voxel indices
			Object[] resultArray = new Object[measurements.length+1];
			System.arraycopy(measurements, 0, resultArray, 0, measurements.length);
			if (labelBuf!=null){resultArray[measurements.length] = labelBuf[j]; } 
			// control filter limits: length(pixels), sigma inertia main axis, inertia main axis ratio	
			boolean keep = true; // default keep
			// Same rule as in 2D, but the ratio and the second limit use sortCrit[2], the smallest
			// of the three sizes. So a flat particle, with a small third size, can fail the
			// minMeasured[1] test.
			if (minMeasured != null && minMeasured.length >=4) keep = 
							   nVoxels > minMeasured[0]  && 
						  sortCrit[2] > minMeasured[1]  &&  
						  sortCrit[0] > minMeasured[2]  && 
			( sortCrit[0]/sortCrit[2] > minMeasured[3] );
			// Only kept records advance counter, so res below holds the accepted particles in
			// labelling order.
			if (keep) results[counter++] = resultArray;
		}
		// Remove unused results
		Object res[] = new Object[counter];
		System.arraycopy(results, 0, res, 0, counter);
		return res;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}


/* Analysis of geometrical properties of two-dimensional objects<br>
 *  based on second order moments.
*/

    /** Prints the results of the main axis analysis of two-dimensional particles.<br>
     *  Each record holds: pixels (Integer), area (Double), value (Integer),
     *  centre of gravity (double[]), inertia matrix (double[][]), inertia moments (double[]),
     *  main axis system (double[][]), ellipse or rectangle measures (double[]),
     *  diameter (Double), roundness (Double), clip (Integer), surface (Double) and radius (Double).<br>
     *  <fields> selects the columns out of "npactrmevdsbfu", <shape> is "ell" or "cub".<br>
     *  <mode> above 0 prints a header; 2 prints one line per record, 1 prints the second
     *  matrix rows on an extra line, 0 prints labelled values.
    */
    public static void printParticleMainAxis2D(Object[] records, String fields, String shape, int mode)
    {
        // Keeps only known letters, in the caller's order; unknown letters are dropped silently,
        // so "npx" prints n and p.
        String selected = allowed(fields, "npactrmevdsbfu");
        int maxPixels = 0;
        double maxArea = 0.0;
        int maxValue = 0;
        double maxCentre = 0.0;
        double maxInertia = 0.0;
        double maxMoment = 0.0;
        double maxEllipse = 0.0;
        double maxDiameter = 0.0;
        double maxRoundness = 0.0;
        double maxSurface = 0.0;
        double maxRadius = 0.0;
        //
        // Largest values of all records determine the column widths
        //
        for (int r = 0; r < records.length; r++)
        {
            Object[] record = (Object[]) records[r];
            int index = 0;
            // Records must follow the thirteen-slot layout of calcParticleMainAxis2D. The casts
            // throw ClassCastException for any other layout, including the six-slot records of the
            // print* path.
            int pixels = (Integer) record[index++];
            maxPixels = pixels > maxPixels ? pixels : maxPixels;
            double area = (Double) record[index++];
            maxArea = area > maxArea ? area : maxArea;
            int value = (Integer) record[index++];
            // The value column uses magnitudes, so a negative value still gets room for its
            // digits.
            maxValue = Math.abs(value) > maxValue ? Math.abs(value) : maxValue;
            double[] centre = (double[]) record[index++];
            for (int k = 0; k < centre.length; k++)
            {
                maxCentre = centre[k] > maxCentre ? centre[k] : maxCentre;
            }
            double[][] inertia = (double[][]) record[index++];
            for (int k = 0; k < inertia.length; k++)
            {
                for (int j = 0; j < inertia[k].length; j++)
                {
                    maxInertia = Math.abs(inertia[k][j]) > maxInertia ? Math.abs(inertia[k][j]) : maxInertia;
                }
            }
            double[] moments = (double[]) record[index++];
            for (int k = 0; k < moments.length; k++)
            {
                maxMoment = moments[k] > maxMoment ? moments[k] : maxMoment;
            }
            double[][] axes = (double[][]) record[index++];
            double[] ellipse = (double[]) record[index++];
            for (int k = 0; k < ellipse.length; k++)
            {
                maxEllipse = ellipse[k] > maxEllipse ? ellipse[k] : maxEllipse;
            }
            double diameter = (Double) record[index++];
            maxDiameter = diameter > maxDiameter ? diameter : maxDiameter;
            double roundness = (Double) record[index++];
            maxRoundness = roundness > maxRoundness ? roundness : maxRoundness;
            // clip has a fixed width
            ((Integer) record[index++]).intValue();
            double surface = (Double) record[index++];
            maxSurface = surface > maxSurface ? surface : maxSurface;
            double radius = (Double) record[index++];
            maxRadius = radius > maxRadius ? radius : maxRadius;
        }
        // Widths are the digit count of the largest value plus room for point and decimals, with a
        // floor. For example, the largest area 1234.5 gives ceil(log10 1234.5) = 4, plus 8 = 12
        // for "%12.6f". A largest value of 0 gives the logarithm of 0, negative infinity, whose
        // cast is Integer.MIN_VALUE, so the floor takes over.
        int numberWidth = (int) Math.ceil(Math.log(records.length) / Math.log(10.0));
        numberWidth = numberWidth > 3 ? numberWidth : 3;
        int pixelsWidth = (int) Math.ceil(Math.log(maxPixels) / Math.log(10.0));
        pixelsWidth = pixelsWidth > 6 ? pixelsWidth : 6;
        int areaWidth = (int) Math.ceil(Math.log(maxArea) / Math.log(10.0)) + 8;
        areaWidth = areaWidth > 4 ? areaWidth : 4;
        int valueWidth = (int) Math.ceil(Math.log(maxValue) / Math.log(10.0)) + 1;
        valueWidth = valueWidth > 5 ? valueWidth : 5;
        int centreWidth = (int) Math.ceil(Math.log(maxCentre) / Math.log(10.0)) + 6;
        centreWidth = centreWidth > 9 ? centreWidth : 9;
        int inertiaWidth = (int) Math.ceil(Math.log(maxInertia) / Math.log(10.0)) + 5;
        inertiaWidth = inertiaWidth > 8 ? inertiaWidth : 8;
        int momentWidth = (int) Math.ceil(Math.log(maxMoment) / Math.log(10.0)) + 4;
        momentWidth = momentWidth > 8 ? momentWidth : 8;
        // Axis entries are printed with eight decimals at a fixed width of 12 characters.
        int axisWidth = 12;
        int ellipseWidth = (int) Math.ceil(Math.log(maxEllipse) / Math.log(10.0)) + 6;
        // The ellipse width gets a floor only for "ell" or "cub"; for any other shape it keeps the
        // computed value.
        if (shape.equals("ell"))
        {
            ellipseWidth = ellipseWidth > 6 ? ellipseWidth : 6;
        }
        else if (shape.equals("cub"))
        {
            ellipseWidth = ellipseWidth > 7 ? ellipseWidth : 7;
        }
        int diameterWidth = (int) Math.ceil(Math.log(maxDiameter) / Math.log(10.0)) + 10;
        diameterWidth = diameterWidth > 8 ? diameterWidth : 8;
        int roundnessWidth = (int) Math.ceil(Math.log(maxRoundness) / Math.log(10.0)) + 10;
        roundnessWidth = roundnessWidth > 9 ? roundnessWidth : 9;
        int clipWidth = 4;
        int surfaceWidth = (int) Math.ceil(Math.log(maxSurface) / Math.log(10.0)) + 10;
        surfaceWidth = surfaceWidth > 7 ? surfaceWidth : 7;
        int radiusWidth = (int) Math.ceil(Math.log(maxRadius) / Math.log(10.0)) + 10;
        radiusWidth = radiusWidth > 6 ? radiusWidth : 6;
        // Right-aligned titles are the last width characters of these 32 blanks plus the title. A
        // width larger than 32 plus the title length makes substring throw.
        String blanks = "                                ";
        //
        // Header
        //
        if (mode > 0)
        {
            String header = "";
            for (int k = 0; k < selected.length(); k++)
            {
                if (k > 0)
                {
                    header = header + "  ";
                }
                String title = "";
                switch (selected.charAt(k))
                {
                case 'a':
                    {
                        String label = blanks + "Area";
                        title = label.substring(label.length() - areaWidth);
                        break;
                    }
                case 'b':
                    {
                        String label = blanks + "Clip";
                        title = label.substring(label.length() - clipWidth);
                        break;
                    }
                case 'c':
                    {
                        String label = blanks + "Centre of gravity";
                        // The centre title spans two value columns, because the centre has two
                        // components.
                        title = label.substring(label.length() - 2 * centreWidth);
                        break;
                    }
                case 'd':
                    {
                        String label = blanks + "Diameter";
                        title = label.substring(label.length() - diameterWidth);
                        break;
                    }
                case 'e':
                    // Names end at the right edge of each column, and those the title already
                    // covers are appended to it. With width 7 and "Rectangle" (9 characters), 11 >
                    // 7 appends " a"; then 13 > 14 fails, and "b" is placed to end at 14.
                    if (mode == 2)
                    {
                        if (shape.equals("ell"))
                        {
                            title = "Ellipse";
                        }
                        else if (shape.equals("cub"))
                        {
                            title = "Rectangle";
                        }
                        String[] names = {"a", "b"};
                        int used = 0;
                        // component names that don't fit under the title are appended to it
                        while (title.length() + 2 > (used + 1) * ellipseWidth)
                        {
                            title = title + xFormat.sprintf(" %s", new xParam().put(names[used++]));
                        }
                        for (int j = used; j < names.length; j++)
                        {
                            String padded = title + blanks;
                            title = padded.substring(0, (j + 1) * ellipseWidth - 1) + names[j];
                        }
                        break;
                    }
                    if (mode == 1)
                    {
                        if (shape.equals("ell"))
                        {
                            title = blanks + "Ellipse a, b, c";
                        }
                        else if (shape.equals("cub"))
                        {
                            title = blanks + "Rectangle a, b, c";
                        }
                        title = title.substring(title.length() - 2 * ellipseWidth);
                    }
                    break;
                case 'f':
                    {
                        String label = blanks + "Surface";
                        title = label.substring(label.length() - surfaceWidth);
                        break;
                    }
                case 'm':
                    if (mode == 2)
                    {
                        title = "Main axis system";
                        String[] names = {"m00", "m10", "m01", "m11"};
                        int used = 0;
                        // Each completed matrix row of two columns adds the two-blank separator,
                        // hence 2*(used/2). With width 12, "Main axis system" (16) gets " m00"
                        // appended since 20 > 12; then 24 > 24 fails, and m10 ends at 24, m01 at
                        // 38 and m11 at 50.
                        while (title.length() + 4 > (used + 1) * axisWidth + 2 * (used / 2))
                        {
                            title = title + xFormat.sprintf(" %s", new xParam().put(names[used++]));
                        }
                        for (int j = used; j < names.length; j++)
                        {
                            String padded = title + blanks;
                            title = padded.substring(0, (j + 1) * axisWidth + 2 * (j / 2) - 3) + names[j];
                        }
                        break;
                    }
                    if (mode == 1)
                    {
                        String label = blanks + "Main axis system";
                        title = label.substring(label.length() - 2 * axisWidth);
                    }
                    break;
                case 'n':
                    {
                        String label = blanks + "No.";
                        title = label.substring(label.length() - numberWidth);
                        break;
                    }
                case 'p':
                    {
                        String label = blanks + "Pixels";
                        title = label.substring(label.length() - pixelsWidth);
                        break;
                    }
                case 'r':
                    {
                        String label = blanks + "Inertia moments";
                        title = label.substring(label.length() - 2 * momentWidth);
                        break;
                    }
                case 's':
                    {
                        String label = blanks + "Roundness";
                        title = label.substring(label.length() - roundnessWidth);
                        break;
                    }
                case 't':
                    if (mode == 2)
                    {
                        title = "Inertia matrix";
                        String[] names = {"t00", "t10", "t01", "t11"};
                        int used = 0;
                        // Same placement rule as for the main axis names, with the inertia width.
                        while (title.length() + 4 > (used + 1) * inertiaWidth + 2 * (used / 2))
                        {
                            title = title + xFormat.sprintf(" %s", new xParam().put(names[used++]));
                        }
                        for (int j = used; j < names.length; j++)
                        {
                            String padded = title + blanks;
                            title = padded.substring(0, (j + 1) * inertiaWidth + 2 * (j / 2) - 3) + names[j];
                        }
                        break;
                    }
                    if (mode == 1)
                    {
                        String label = blanks + "Inertia matrix";
                        title = label.substring(label.length() - 2 * inertiaWidth);
                    }
                    break;
                case 'u':
                    {
                        String label = blanks + "Radius";
                        title = label.substring(label.length() - radiusWidth);
                        break;
                    }
                case 'v':
                    {
                        String label = blanks + "Value";
                        title = label.substring(label.length() - valueWidth);
                        break;
                    }
                default:
                    break;
                }
                header = header + title;
            }
            // The underline spans the untrimmed header, so it can run past the trimmed title line.
            System.out.println(trimEnd(header));
            String line = "";
            for (int k = 0; k < header.length(); k++)
            {
                line = line + "-";
            }
            System.out.println(trimEnd(line));
        }
        //
        // Records
        //
        for (int number = 0; number < records.length; number++)
        {
            Object[] record = (Object[]) records[number];
            int index = 0;
            int pixels = (Integer) record[index++];
            double area = (Double) record[index++];
            int value = (Integer) record[index++];
            double[] centre = (double[]) record[index++];
            double[][] inertia = (double[][]) record[index++];
            double[] moments = (double[]) record[index++];
            double[][] axes = (double[][]) record[index++];
            double[] ellipse = (double[]) record[index++];
            double diameter = (Double) record[index++];
            double roundness = (Double) record[index++];
            int clip = (Integer) record[index++];
            double surface = (Double) record[index++];
            double radius = (Double) record[index++];
            String line = "";
            String line2 = "";
            if (mode == 2)
            {
                for (int k = 0; k < selected.length(); k++)
                {
                    String item = "";
                    switch (selected.charAt(k))
                    {
                    case 'a':
                        item = xFormat.sprintf("%" + areaWidth + ".6f  ", new xParam().put(area));
                        break;
                    case 'b':
                        item = xFormat.sprintf("%" + clipWidth + "d  ", new xParam().put(clip));
                        break;
                    case 'c':
                        item = new xVector(centre).toString("%" + centreWidth + ".4f") + "  ";
                        break;
                    case 'd':
                        item = xFormat.sprintf("%" + diameterWidth + ".8f  ", new xParam().put(diameter));
                        break;
                    case 'e':
                        if (shape.equals("ell"))
                        {
                            item = new xVector(ellipse).toString("%" + ellipseWidth + ".4f") + "  ";
                            break;
                        }
                        if (shape.equals("cub"))
                        {
                            item = new xVector(ellipse).toString("%" + ellipseWidth + ".4f") + "  ";
                        }
                        break;
                    case 'f':
                        item = xFormat.sprintf("%" + surfaceWidth + ".8f  ", new xParam().put(surface));
                        break;
                    case 'm':
                        item = new xMatrix(axes).getrow(0).toString("%" + axisWidth + ".8f") + "  "
                                + new xMatrix(axes).getrow(1).toString("%" + axisWidth + ".8f") + "  ";
                        break;
                    case 'n':
                        // 'n' prints the record's position in the array, starting at 0.
                        item = xFormat.sprintf("%" + numberWidth + "d  ", new xParam().put(number));
                        break;
                    case 'p':
                        item = xFormat.sprintf("%" + pixelsWidth + "d  ", new xParam().put(pixels));
                        break;
                    case 'r':
                        item = new xVector(moments).toString("%" + momentWidth + ".2f") + "  ";
                        break;
                    case 's':
                        item = xFormat.sprintf("%" + roundnessWidth + ".8f  ", new xParam().put(roundness));
                        break;
                    case 't':
                        item = new xMatrix(inertia).getrow(0).toString("%" + inertiaWidth + ".2f") + "  "
                                + new xMatrix(inertia).getrow(1).toString("%" + inertiaWidth + ".2f") + "  ";
                        break;
                    case 'u':
                        item = xFormat.sprintf("%" + radiusWidth + ".8f  ", new xParam().put(radius));
                        break;
                    case 'v':
                        item = xFormat.sprintf("%" + valueWidth + "d  ", new xParam().put(value));
                        break;
                    default:
                        break;
                    }
                    line = line + item;
                }
                System.out.println(trimEnd(line));
            }
            else if (mode == 1)
            {
                for (int k = 0; k < selected.length(); k++)
                {
                    String item = "";
                    String item2 = "";
                    switch (selected.charAt(k))
                    {
                    case 'a':
                        item = xFormat.sprintf("%" + areaWidth + ".6f  ", new xParam().put(area));
                        break;
                    case 'b':
                        item = xFormat.sprintf("%" + clipWidth + "d  ", new xParam().put(clip));
                        break;
                    case 'c':
                        item = new xVector(centre).toString("%" + centreWidth + ".4f") + "  ";
                        break;
                    case 'd':
                        item = xFormat.sprintf("%" + diameterWidth + ".8f  ", new xParam().put(diameter));
                        break;
                    case 'e':
                        if (shape.equals("ell"))
                        {
                            item = new xVector(ellipse).toString("%" + ellipseWidth + ".4f") + "  ";
                            break;
                        }
                        if (shape.equals("cub"))
                        {
                            item = new xVector(ellipse).toString("%" + ellipseWidth + ".4f") + "  ";
                        }
                        break;
                    case 'f':
                        item = xFormat.sprintf("%" + surfaceWidth + ".8f  ", new xParam().put(surface));
                        break;
                    case 'm':
                        item = new xMatrix(axes).getrow(0).toString("%" + axisWidth + ".8f") + "  ";
                        item2 = new xMatrix(axes).getrow(1).toString("%" + axisWidth + ".8f") + "  ";
                        break;
                    case 'n':
                        item = xFormat.sprintf("%" + numberWidth + "d  ", new xParam().put(number));
                        break;
                    case 'p':
                        item = xFormat.sprintf("%" + pixelsWidth + "d  ", new xParam().put(pixels));
                        break;
                    case 'r':
                        item = new xVector(moments).toString("%" + momentWidth + ".2f") + "  ";
                        break;
                    case 's':
                        item = xFormat.sprintf("%" + roundnessWidth + ".8f  ", new xParam().put(roundness));
                        break;
                    case 't':
                        item = new xMatrix(inertia).getrow(0).toString("%" + inertiaWidth + ".2f") + "  ";
                        item2 = new xMatrix(inertia).getrow(1).toString("%" + inertiaWidth + ".2f") + "  ";
                        break;
                    case 'u':
                        item = xFormat.sprintf("%" + radiusWidth + ".8f  ", new xParam().put(radius));
                        break;
                    case 'v':
                        item = xFormat.sprintf("%" + valueWidth + "d  ", new xParam().put(value));
                        break;
                    default:
                        break;
                    }
                    // only matrices use the second line, the other columns leave it blank
                    if (selected.charAt(k) != 't' && selected.charAt(k) != 'm')
                    {
                        for (int j = 0; j < item.length(); j++)
                        {
                            item2 = item2 + " ";
                        }
                    }
                    line = line + item;
                    line2 = line2 + item2;
                }
                System.out.println(trimEnd(line));
                if (line2.trim().length() > 0)
                {
                    System.out.println(trimEnd(line2));
                }
            }
            else if (mode == 0)
            {
                for (int k = 0; k < selected.length(); k++)
                {
                    String item = "";
                    String item2 = "";
                    switch (selected.charAt(k))
                    {
                    case 'a':
                        item = xFormat.sprintf("Area %" + areaWidth + ".6f,  ", new xParam().put(area));
                        break;
                    case 'b':
                        item = xFormat.sprintf("Clip %" + clipWidth + "d,  ", new xParam().put(clip));
                        break;
                    case 'c':
                        item = "Centre of gravity" + new xVector(centre).toString("%" + centreWidth + ".4f") + ",  ";
                        break;
                    case 'd':
                        item = xFormat.sprintf("Diameter %" + diameterWidth + ".8f,  ", new xParam().put(diameter));
                        break;
                    case 'e':
                        if (shape.equals("ell"))
                        {
                            item = "Ellipse" + new xVector(ellipse).toString("%" + ellipseWidth + ".4f") + ",  ";
                            break;
                        }
                        if (shape.equals("cub"))
                        {
                            item = "Rectangle" + new xVector(ellipse).toString("%" + ellipseWidth + ".4f") + ",  ";
                        }
                        break;
                    case 'f':
                        item = xFormat.sprintf("Surface %" + surfaceWidth + ".8f,  ", new xParam().put(surface));
                        break;
                    case 'm':
                        item = "Main axis system" + new xMatrix(axes).getrow(0).toString("%" + axisWidth + ".8f") + ",  ";
                        item2 = "                " + new xMatrix(axes).getrow(1).toString("%" + axisWidth + ".8f") + "   ";
                        break;
                    case 'n':
                        item = xFormat.sprintf("No. %" + numberWidth + "d,  ", new xParam().put(number));
                        break;
                    case 'p':
                        item = xFormat.sprintf("Pixels %" + pixelsWidth + "d,  ", new xParam().put(pixels));
                        break;
                    case 'r':
                        item = "Inertia moments" + new xVector(moments).toString("%" + momentWidth + ".2f") + ",  ";
                        break;
                    case 's':
                        item = xFormat.sprintf("Roundness %" + roundnessWidth + ".8f,  ", new xParam().put(roundness));
                        break;
                    case 't':
                        item = "Inertia matrix" + new xMatrix(inertia).getrow(0).toString("%" + inertiaWidth + ".2f") + ",  ";
                        item2 = "              " + new xMatrix(inertia).getrow(1).toString("%" + inertiaWidth + ".2f") + "   ";
                        break;
                    case 'u':
                        item = xFormat.sprintf("Radius %" + radiusWidth + ".8f,  ", new xParam().put(radius));
                        break;
                    case 'v':
                        item = xFormat.sprintf("Value %" + valueWidth + "d,  ", new xParam().put(value));
                        break;
                    default:
                        break;
                    }
                    if (selected.charAt(k) != 't' && selected.charAt(k) != 'm')
                    {
                        for (int j = 0; j < item.length(); j++)
                        {
                            item2 = item2 + " ";
                        }
                    }
                    line = line + item;
                    line2 = line2 + item2;
                }
                // drop the trailing separator
                String text = line.substring(0, line.length() - 3);
                if (line2.length() > 3)
                {
                    line2 = line2.substring(0, line2.length() - 3);
                }
                System.out.println(trimEnd(text));
                if (line2.trim().length() > 0)
                {
                    System.out.println(trimEnd(line2));
                }
            }
        }
    }



	// this method prints a data structure to standard output
	public static void printParticleMainAxis3D(Object data[], String fields, String shape, int mode) {
	
		/*
			Each particle is an Object[] with these fields, in this order:
			voxels (Integer), volume (Double), value (Integer), centre of gravity (double[]),
			inertia matrix (double[][]), inertia moments (double[]), main axis system (double[][]),
			ellipsoid (double[]), diameter (Double), roundness (Double), clip (Integer),
			surface (Double), radius (Double)
		*/
		
		// letters of the fields to print, in print order
		fields=allowed(fields, "npactrmevdsbfu");
				
		// determination of text column width
		int maxPx=0;
		double maxVol=0.0;
		int maxVal=0;
		double maxCog=0.0;
		double maxInM=0.0;
		double maxMi=0.0;
		double maxEl=0.0;
		double maxDia=0.0;
		double maxRo=0.0;
		double maxSu=0.0;
		double maxEq=0.0;
		
		
		for (int p=0; p < data.length; p++) {
			Object part[]=(Object [])data[p];
			int pos=0;
			
			// The casts follow the thirteen-slot layout; a record in any other layout fails here.
			int part_voxelcount=((Integer) part[pos++]).intValue(); 
			maxPx=part_voxelcount>maxPx?part_voxelcount:maxPx;
			
			double part_volume=((Double) part[pos++]).doubleValue();         
			maxVol=part_volume>maxVol?part_volume:maxVol;
			
			int part_value=((Integer) part[pos++]).intValue();               
			maxVal=Math.abs(part_value)>maxVal?Math.abs(part_value):maxVal;
			
			double part_cog[]=(double[]) part[pos++];                        
			for (int i=0; i<part_cog.length; i++)
				maxCog=part_cog[i]>maxCog?part_cog[i]:maxCog;
			
			double part_inM[][]=(double[][]) part[pos++];                    
			for (int i=0; i<part_inM.length; i++)
	            for (int j=0; j<part_inM[i].length; j++)
	            	maxInM=Math.abs(part_inM[i][j])>maxInM?Math.abs(part_inM[i][j]):maxInM;
			
			double part_moments[]=(double[]) part[pos++];                       
			for (int i=0; i<part_cog.length; i++)
				maxMi=part_moments[i]>maxMi?part_moments[i]:maxMi;
			
			double part_ma[][]=(double[][]) part[pos++];                     
			
			double part_sizes[]=(double[]) part[pos++];                
			for (int i=0; i<part_cog.length; i++)
				maxEl=part_sizes[i]>maxEl?part_sizes[i]:maxEl;
			
			double part_diameter=((Double) part[pos++]).doubleValue();          
			maxDia=part_diameter>maxDia?part_diameter:maxDia;
			
			double part_roundn=((Double) part[pos++]).doubleValue();         
			maxRo=part_roundn>maxRo?part_roundn:maxRo;
			
			int part_clip=((Integer) part[pos++]).intValue();                
			
			double part_surface=((Double) part[pos++]).doubleValue();        
			maxSu=part_surface>maxSu?part_surface:maxSu;
			
			double part_radius=((Double) part[pos++]).doubleValue();         
			maxEq=part_radius>maxEq?part_radius:maxEq;
			
		}
		// Same width rule as in 2D, with other floors and three-component columns. For example,
		// the largest volume 56000 gives ceil(log10 56000) = 5, plus 8 = 13.
		int maxnumberwidth=(int)(Math.ceil(Math.log((double)data.length)/Math.log((double)10)));
		maxnumberwidth=maxnumberwidth>3?maxnumberwidth:3;
		
		int maxvoxwidth=(int)(Math.ceil(Math.log((double)maxPx)/Math.log((double)10)));			
		maxvoxwidth=maxvoxwidth>6?maxvoxwidth:6;

		int maxvolwidth=(int)(Math.ceil(Math.log(maxVol)/Math.log((double)10)))+8;
		maxvolwidth=maxvolwidth>6?maxvolwidth:6;

		int maxvalwidth=(int)(Math.ceil(Math.log((double)maxVal)/Math.log((double)10)))+1;
		maxvalwidth=maxvalwidth>5?maxvalwidth:5;
		
		int maxCogwidth=(int)(Math.ceil(Math.log(maxCog)/Math.log((double)10)))+6;
		maxCogwidth=maxCogwidth>6?maxCogwidth:6;
		
		int maxInMwidth=(int)(Math.ceil(Math.log(maxInM)/Math.log((double)10)))+5;
		maxInMwidth=maxInMwidth>6?maxInMwidth:6;
		
		int maxMiwidth=(int)(Math.ceil(Math.log(maxMi)/Math.log((double)10)))+4;
		maxMiwidth=maxMiwidth>5?maxMiwidth:5;
		
		// Axis entries have a fixed width, as in 2D.
		int maxMAwidth=12;
		
		// When shape is neither "ell" nor "cub" no minimum is applied, and with a zero maximum this
		// width stays very negative.
		int maxElwidth=(int)(Math.ceil(Math.log(maxEl)/Math.log((double)10)))+6;
		if (shape.equals("ell"))
			maxElwidth=maxElwidth>6?maxElwidth:6;
	    else if (shape.equals("cub"))	
			maxElwidth=maxElwidth>4?maxElwidth:4;
		
		int maxDiawidth=(int)(Math.ceil(Math.log(maxDia)/Math.log((double)10)))+10;
		maxDiawidth=maxDiawidth>8?maxDiawidth:8;
		
		int maxROwidth=(int)(Math.ceil(Math.log(maxRo)/Math.log((double)10)))+10;
		maxROwidth=maxROwidth>9?maxROwidth:9;
		
		int maxClwidth=4;
		
		int maxSuwidth=(int)(Math.ceil(Math.log(maxSu)/Math.log((double)10)))+10;
		maxSuwidth=maxSuwidth>7?maxSuwidth:7;
		
		int maxEqwidth=(int)(Math.ceil(Math.log(maxEq)/Math.log((double)10)))+10;
		maxEqwidth=maxEqwidth>6?maxEqwidth:6;
		
		// headline
		if (mode>0) {
			// The headline and the underline are printed only for the tabular layouts (mode 1
			// or 2); the labelled layout with mode 0 names each value inline instead.
			String headline=""; 
			
			for (int o=0; o<fields.length(); o++) {
				if (o>0) headline=headline+"  ";
				String label="";
				switch(fields.charAt(o)) {
					case 'n' : {
								   String padded=new String("                                No.");
								   label=padded.substring(padded.length()-maxnumberwidth);
							   }
					break;
					case 'p' : {
								   String padded=new String("                                Voxels");
								   label=padded.substring(padded.length()-maxvoxwidth);
							   }
					break;
					case 'a' : {
								   String padded=new String("                                Volume");
								   label=padded.substring(padded.length()-maxvolwidth);
							   }
					break;
					case 'v' : {
								   String padded=new String("                                Value");
								   label=padded.substring(padded.length()-maxvalwidth);
							   }
					break;
				    case 'c' : {
								   String padded=new String("                                Centre of gravity");
								   // Three value columns, one each for x, y and z.
								   label=padded.substring(padded.length()-3*maxCogwidth);
							   }
					break;
					case 't' : if (mode==2) {
								   label=new String("Inertia matrix");
								   String names[]={"t00", "t10", "t20", "t01", "t11", "t21", "t02", "t12", "t22"};
								   int k=0;
								   // append column names as long as the title covers their columns
								   while (label.length()+4>(k+1)*maxInMwidth+2*(k/3))
									   label=label+xFormat.sprintf(" %s",new xParam().put(names[k++]));
								   // right-align the remaining column names
								   for (int j=k; j<names.length; j++) {
									   String padded=label+"                                ";
									   // The padding ends each remaining name at the right edge of
									   // its column; 2*(j/3) adds the separator after every row of
									   // three.
									   label=padded.substring(0,(j+1)*maxInMwidth+2*(j/3)-3)+names[j];
								   }
							   }
							   else if (mode==1) {
								   String padded=new String("                                Inertia matrix");
								   label=padded.substring(padded.length()-3*maxInMwidth);
							   }
					break;
					case 'r' : if (mode==2) {
								   label=new String("Inertia moments");
								   String names[]={"m0", "m1", "m2"};
								   int k=0;
								   // The k bound stops after all three names. With width 8,
								   // "Inertia moments" (15) gets " m0" since 18 > 8 and " m1"
								   // since 21 > 16; then 24 > 24 fails, and "m2" is placed to end
								   // at 24.
								   while (k<names.length && label.length()+3>(k+1)*maxMiwidth)
									   label=label+xFormat.sprintf(" %s",new xParam().put(names[k++]));
								   for (int j=k; j<names.length; j++) {
									   String padded=label+"                                ";
									   label=padded.substring(0,(j+1)*maxMiwidth-2)+names[j];
								   }
							   }
							   else if (mode==1) {
								   String padded=new String("                                Inertia moments");
								   label=padded.substring(padded.length()-3*maxMiwidth);
							   }
	                break;
					case 'm' : if (mode==2) {
								   label=new String("Main axis system");
								   String names[]={"t00", "t10", "t20", "t01", "t11", "t21", "t02", "t12", "t22"};
								   int k=0;
								   while (label.length()+4>(k+1)*maxMAwidth+2*(k/3))
									   label=label+xFormat.sprintf(" %s",new xParam().put(names[k++]));
								   for (int j=k; j<names.length; j++) {
									   String padded=label+"                                ";
									   label=padded.substring(0,(j+1)*maxMAwidth+2*(j/3)-3)+names[j];
								   }
							   }
							   else if (mode==1) {
								   String padded=new String("                                Main axis system");
								   label=padded.substring(padded.length()-3*maxMAwidth);
							   }
					break;
					case 'e' : if (mode==2) {
								   // If shape is neither "ell" nor "cub" the label stays empty and
								   // the loop below appends all three names.
								   if (shape.equals("ell")) label=new String("Ellipsoid");
								   else if (shape.equals("cub")) label=new String("Cube");
								   String names[]={"a", "b", "c"};
								   int k=0;
								   // This test uses >=, so a title that exactly fills a column
								   // still takes the name. With width 6 and "Cube", 6 >= 6 appends
								   // " a"; then 8 >= 12 fails, and b ends at 12 and c at 18.
								   while (label.length()+2>=(k+1)*maxElwidth)
									   label=label+xFormat.sprintf(" %s",new xParam().put(names[k++]));
								   for (int j=k; j<names.length; j++) {
									   String padded=label+"                                ";
									   label=padded.substring(0,(j+1)*maxElwidth-1)+names[j];
								   }
							   }
							   else if (mode==1) {
								   if (shape.equals("ell")) label=new String("                                Ellipsoid a, b, c");
								   else if (shape.equals("cub")) label=new String("                                Cube a, b, c");
								   // For any shape other than "ell" or "cub" the label is empty
								   // here, so substring throws when the width is positive.
								   label=label.substring(label.length()-3*maxElwidth);
							   }
					break;
					case 'd' : {
								   String padded=new String("                                Diameter");
								   label=padded.substring(padded.length()-maxDiawidth);
							   }
					break;
					case 's' : {
								   String padded=new String("                                Roundness");
								   label=padded.substring(padded.length()-maxROwidth);
							   }
					break;
					case 'b' : {
								   String padded=new String("                                Clip");
								   label=padded.substring(padded.length()-maxClwidth);
							   }
					break;
					case 'f' : {
								   String padded=new String("                                Surface");
								   label=padded.substring(padded.length()-maxSuwidth);
							   }
					break;
					case 'u' : {
								   String padded=new String("                                Radius");
								   label=padded.substring(padded.length()-maxEqwidth);
							   }
					break;
				}
				headline=headline+label;
			}
			System.out.println(trimEnd(headline));
			String underline="";
			// The underline matches the untrimmed headline length.
			for (int cc=0; cc<headline.length(); cc++)
				underline=underline+"-";
			System.out.println(trimEnd(underline));
		}
		
		// data
		for (int p=0; p<data.length; p++) {

			// get object for data item p
			Object part[]=(Object [])data[p];
						
			// extract fields
			int pos=0;
			int part_voxelcount=((Integer) part[pos++]).intValue();       
			double part_volume=((Double) part[pos++]).doubleValue();      
			int part_value=((Integer) part[pos++]).intValue();            
			double part_cog[]=(double[]) part[pos++];                     
			double part_inM[][]=(double[][]) part[pos++];                 
			double part_moments[]=(double[]) part[pos++];                    
			double part_ma[][]=(double[][]) part[pos++];                  
			double part_sizes[]=(double[]) part[pos++];             
			double part_diameter=((Double) part[pos++]).doubleValue();       
			double part_roundn=((Double) part[pos++]).doubleValue();      
			int part_clip=((Integer) part[pos++]).intValue();             
			double part_surface=((Double) part[pos++]).doubleValue();     
			double part_radius=((Double) part[pos++]).doubleValue();      
			
			String lineA=""; String lineB=""; String lineC="";
			
			// detailed output
			if (mode==2) {
				
				for (int i=0; i<fields.length(); i++) {
					String auta="";
					switch(fields.charAt(i)) {
						// 'n' prints the record's position in the array, starting at 0.
						case 'n' : auta=xFormat.sprintf("%"+maxnumberwidth+"d  ",new xParam().put(p));
						break;
						case 'p' : auta=xFormat.sprintf("%"+maxvoxwidth+"d  ",new xParam().put(part_voxelcount));
						break;
						case 'a' : auta=xFormat.sprintf("%"+maxvolwidth+".6f  ",new xParam().put(part_volume));
						break;											
						case 'v' : auta=xFormat.sprintf("%"+maxvalwidth+"d  ",new xParam().put(part_value));
						break;											
						case 'c' : auta=new xVector(part_cog).toString("%"+maxCogwidth+".4f")+"  ";
						break;											
						case 't' : auta=new xMatrix(part_inM).getrow(0).toString("%"+maxInMwidth+".2f")+"  "
						               +new xMatrix(part_inM).getrow(1).toString("%"+maxInMwidth+".2f")+"  "
						               +new xMatrix(part_inM).getrow(2).toString("%"+maxInMwidth+".2f")+"  ";
						break;											
						case 'r' : auta=new xVector(part_moments).toString("%"+maxMiwidth+".2f")+"  ";
						break;											
						case 'm' : auta=new xMatrix(part_ma).getrow(0).toString("%"+maxMAwidth+".8f")+"  "
						               +new xMatrix(part_ma).getrow(1).toString("%"+maxMAwidth+".8f")+"  "
						               +new xMatrix(part_ma).getrow(2).toString("%"+maxMAwidth+".8f")+"  ";
						break;											
						case 'e' : if (shape.equals("ell"))       auta=new xVector(part_sizes).toString("%"+maxElwidth+".4f")+"  ";
						           else if (shape.equals("cub"))  auta=new xVector(part_sizes).toString("%"+maxElwidth+".4f")+"  ";
						break;											
						case 'd' : auta=xFormat.sprintf("%"+maxDiawidth+".8f  ",new xParam().put(part_diameter));	
						break;											
						case 's' : auta=xFormat.sprintf("%"+maxROwidth+".8f  ",new xParam().put(part_roundn));	
						break;											
						case 'b' : auta=xFormat.sprintf("%"+maxClwidth+"d  ",new xParam().put(part_clip));
						break;											
						case 'f' : auta=xFormat.sprintf("%"+maxSuwidth+".8f  ",new xParam().put(part_surface));
						break;											
						case 'u' : auta=xFormat.sprintf("%"+maxEqwidth+".8f  ",new xParam().put(part_radius));
						break;
					}
					lineA=lineA+auta;
				}
				System.out.println(trimEnd(lineA));
	
			}
			// compact output
			else if (mode==1) {
				
				for (int i=0; i<fields.length(); i++) {
					String auta=""; String auta2=""; String auta3="";
					switch(fields.charAt(i)) {
						case 'n' : auta=xFormat.sprintf("%"+maxnumberwidth+"d  ",new xParam().put(p));
						break;
						case 'p' : auta=xFormat.sprintf("%"+maxvoxwidth+"d  ",new xParam().put(part_voxelcount));
						break;
						case 'a' : auta=xFormat.sprintf("%"+maxvolwidth+".6f  ",new xParam().put(part_volume));
						break;											
						case 'v' : auta=xFormat.sprintf("%"+maxvalwidth+"d  ",new xParam().put(part_value));
						break;											
						case 'c' : auta=new xVector(part_cog).toString("%"+maxCogwidth+".4f")+"  ";
						break;											
						case 't' : auta=new xMatrix(part_inM).getrow(0).toString("%"+maxInMwidth+".2f")+"  ";
						           auta2=new xMatrix(part_inM).getrow(1).toString("%"+maxInMwidth+".2f")+"  ";
						           auta3=new xMatrix(part_inM).getrow(2).toString("%"+maxInMwidth+".2f")+"  ";
						break;											
						case 'r' : auta=new xVector(part_moments).toString("%"+maxMiwidth+".2f")+"  ";
						break;											
						case 'm' : auta=new xMatrix(part_ma).getrow(0).toString("%"+maxMAwidth+".8f")+"  ";
						           auta2=new xMatrix(part_ma).getrow(1).toString("%"+maxMAwidth+".8f")+"  ";
                                   auta3=new xMatrix(part_ma).getrow(2).toString("%"+maxMAwidth+".8f")+"  ";
						break;											
						case 'e' : if (shape.equals("ell"))       auta=new xVector(part_sizes).toString("%"+maxElwidth+".4f")+"  ";
						           else if (shape.equals("cub"))  auta=new xVector(part_sizes).toString("%"+maxElwidth+".4f")+"  ";
						break;											
						case 'd' : auta=xFormat.sprintf("%"+maxDiawidth+".8f  ",new xParam().put(part_diameter));	
						break;											
						case 's' : auta=xFormat.sprintf("%"+maxROwidth+".8f  ",new xParam().put(part_roundn));	
						break;											
						case 'b' : auta=xFormat.sprintf("%"+maxClwidth+"d  ",new xParam().put(part_clip));
						break;											
						case 'f' : auta=xFormat.sprintf("%"+maxSuwidth+".8f  ",new xParam().put(part_surface));
						break;											
						case 'u' : auta=xFormat.sprintf("%"+maxEqwidth+".8f  ",new xParam().put(part_radius));
						break;
					}
					// t and m fill the second and third line themselves, all others are padded with blanks
					if (fields.charAt(i)!='t' && fields.charAt(i)!='m') {
						for (int s=0; s<auta.length(); s++) auta2=auta2+" ";
						for (int s=0; s<auta.length(); s++) auta3=auta3+" ";
					}
					lineA=lineA+auta;
					lineB=lineB+auta2;
					lineC=lineC+auta3;
				}
				System.out.println(trimEnd(lineA));
				if (lineB.trim().length()>0) System.out.println(trimEnd(lineB));
				if (lineC.trim().length()>0) System.out.println(trimEnd(lineC));
			}	
			// normal output
			else if (mode==0) {
				
				for (int i=0; i<fields.length(); i++) {
					String auta=""; String auta2=""; String auta3="";
					switch(fields.charAt(i)) {
						case 'n' : auta=xFormat.sprintf("No. %"+maxnumberwidth+"d,  ",new xParam().put(p));
						break;
						case 'p' : auta=xFormat.sprintf("Voxels %"+maxvoxwidth+"d,  ",new xParam().put(part_voxelcount));
						break;
						case 'a' : auta=xFormat.sprintf("Volume %"+maxvolwidth+".6f,  ",new xParam().put(part_volume));
						break;											
						case 'v' : auta=xFormat.sprintf("Value %"+maxvalwidth+"d,  ",new xParam().put(part_value));
						break;											
						case 'c' : auta="Centre of gravity"+new xVector(part_cog).toString("%"+maxCogwidth+".4f")+",  ";
						break;											
						case 't' : auta="Inertia matrix"+new xMatrix(part_inM).getrow(0).toString("%"+maxInMwidth+".2f")+",  ";
		                           auta2="              "+new xMatrix(part_inM).getrow(1).toString("%"+maxInMwidth+".2f")+"   ";
		                           auta3="              "+new xMatrix(part_inM).getrow(2).toString("%"+maxInMwidth+".2f")+"   ";
						break;											
						case 'r' : auta="Inertia moments"+new xVector(part_moments).toString("%"+maxMiwidth+".2f")+",  ";
						break;											
						case 'm' : auta="Main axis system"+new xMatrix(part_ma).getrow(0).toString("%"+maxMAwidth+".8f")+",  ";
		                           auta2="                "+new xMatrix(part_ma).getrow(1).toString("%"+maxMAwidth+".8f")+"   ";	
		                           auta3="                "+new xMatrix(part_ma).getrow(2).toString("%"+maxMAwidth+".8f")+"   ";	
						break;											
						case 'e' : if (shape.equals("ell"))       auta="Ellipsoid"+new xVector(part_sizes).toString("%"+maxElwidth+".4f")+",  ";
						           else if (shape.equals("cub"))  auta="Cube"+new xVector(part_sizes).toString("%"+maxElwidth+".4f")+",  ";
						break;											
						case 'd' : auta=xFormat.sprintf("Diameter %"+maxDiawidth+".8f,  ",new xParam().put(part_diameter));	
						break;											
						case 's' : auta=xFormat.sprintf("Roundness %"+maxROwidth+".8f,  ",new xParam().put(part_roundn));	
						break;											
						case 'b' : auta=xFormat.sprintf("Clip %"+maxClwidth+"d,  ",new xParam().put(part_clip));
						break;											
						case 'f' : auta=xFormat.sprintf("Surface %"+maxSuwidth+".8f,  ",new xParam().put(part_surface));
						break;											
						case 'u' : auta=xFormat.sprintf("Radius %"+maxEqwidth+".8f,  ",new xParam().put(part_radius));
						break;
					}
					// t and m fill the second and third line themselves, all others are padded with blanks
					if (fields.charAt(i)!='t' && fields.charAt(i)!='m') {
						for (int s=0; s<auta.length(); s++) auta2=auta2+" ";
						for (int s=0; s<auta.length(); s++) auta3=auta3+" ";
					}
					lineA=lineA+auta;
					lineB=lineB+auta2;
					lineC=lineC+auta3;
				}	
				
				// drop the trailing separator
				lineA=lineA.substring(0,lineA.length()-3);
				if (lineB.length()>3)
					lineB=lineB.substring(0,lineB.length()-3);
				if (lineC.length()>3)
					lineC=lineC.substring(0,lineC.length()-3);
				System.out.println(trimEnd(lineA));
				if (lineB.trim().length()>0) System.out.println(trimEnd(lineB));
				if (lineC.trim().length()>0) System.out.println(trimEnd(lineC));
				
			}
		}
	}

/*
  * Class xParticleMainAxis provides methods to analyze the structure of particles seen as objects having a physical dimension.<BR>
  * It is the table of mechanic properties of the particle objects. It is based on the identification of the main inertia axes of the particles.
  * <UL>
  * <LI> eigen(...) gives eigenvalues and eigenvectors of the inertia matrix and the object sizes in the inertia frame.</LI>
  * <LI> rwParticleMainAxis2D(objects,props,minDigits) reads or writes 2D particle main axes optional properties and returns particles table (array of particles of array of each property), or props array.</LI>
  * <LI> rwParticleMainAxis3D(objects,props,minDigits) reads or writes 3D particle main axes optional properties and returns particles table (array of particles of array of each property), or props array.</LI>
  * </UL>
 */
/**
 * Reads and writes 2D particle main axes from and to xProps.
 * @param objects    Object[] particles table to write (used when props is null)
 * @param props      xProps 2D particles xProps to read (or null to write)
 * @param minDigits  minimum number of digits of the particle labels
 * @return           Object[] {properties, particles} when reading, or {xProps} when writing.
 */
public static Object[] rwParticleMainAxis2D(Object[] objects,xProps props,int minDigits)
{
    // With both arguments null the result is null. A non-null props selects read mode and objects
    // is ignored; otherwise objects = {header, records} is written into a new xProps.
    if (props == null && objects == null) return null;
    Object[] properties = null;
    Object[] oParticles = null;
    xProps props2 = null;
    int nbrLbl = -1;
    int index  = 0;
    String objectType;
    if (props != null){
        // Read mode returns a five-slot header with mxy, dxy, count and object type in slots 0 to
        // 3; slot 4 stays null. The writer's input instead holds the dimension count in slot 0.
        properties = new Object[5];
        index = 0;
        int ndim = props.getIntProp("ndim");
        if (ndim != 2)System.out.println("******** error xParticleMainAxis: "+ndim+" D instead of 2D properties!");
        properties[index++] = props.getIntArr1Prop("mxy");
        properties[index++] = props.getDouArr1Prop("dxy");
        nbrLbl = props.getIntProp("nlbl");
        properties[index++] = new Integer(nbrLbl);
        objectType = props.getStrProp("otyp");
        properties[index++] = objectType;
        oParticles = new Object[nbrLbl];
    }
    else {
        properties = (Object[])objects[0];
        props2 = new xProps ();
        props2.setIntProp ("ndim",2);
        // index starts at 1 to skip the dimension count in slot 0; ndim is written as 2 whatever
        // that slot holds.
        index = 1;
        props2.setIntProp ("mxy",(int[])properties[index++]);
        props2.setDouProp ("dxy",(double[])properties[index++]);
        nbrLbl = ((Integer)properties[index++]).intValue();
        props2.setIntProp ("nlbl",nbrLbl);
        objectType = ((String)properties[index++]);
        props2.setStrProp ("otyp",objectType);
    }
    // Label width is the digit count of the largest label, nbrLbl-1; for example, nbrLbl=150 gives
    // ceil(log10(149))=3, so labels run "000" to "149". Math.ceil of an exact power gives one
    // digit too few (nbrLbl=101 gives log10(100)=2), and nbrLbl=1 gives log(0), which is negative
    // infinity and casts to Integer.MIN_VALUE, so minDigits is what keeps the width usable.
    int nbLeadDigit = (int)Math.ceil(Math.log(nbrLbl-1)/Math.log(10.));
    // minDigits only widens the label, so the format must match the width used when the labels
    // were written, or no key is found.
    if (minDigits > nbLeadDigit) nbLeadDigit = minDigits;
    int idx = 0;
    String label;
    for (int i=0; i<nbrLbl;i++)
    {
        int nbrPix = -1;
        index = 0;
        // Labels are zero-padded numbers, so with width 3 the first key is "000pix".
        label = xFormat.sprintf("%0"+nbLeadDigit+"d",new xParam().put(idx++));
        Object[] properties2 = null;
        if (props != null)
        {
            // skip missing labels until the next existing one
            while (nbrPix < 0 && idx < Integer.MAX_VALUE){
                try {
                    nbrPix = props.getIntProp(label+"pix");
                }
                catch (IllegalArgumentException e){
                    if (idx == Integer.MAX_VALUE) System.out.println("******** error xParticleMainAxis: less than"+nbrLbl+" labels found!");
                    label = xFormat.sprintf("%0"+nbLeadDigit+"d",new xParam().put(idx++));
                }
            }
            // Records read back have thirteen slots. Pixel indices are never stored in properties,
            // so they are not restored.
            properties2 = new Object[13];
            index = 0;
            properties2[index++] = new Integer(nbrPix);// 1 pixel number
            properties2[index++] = new Double(props.getDouProp(label+"are"));// 2 area
            properties2[index++] = new Integer(props.getIntProp(label+"val"));// 3 particle label
            properties2[index++] = props.getDouArr1Prop(label+"cgrav");// 4 gravity center coordinates
            properties2[index++] = props.getDouArr2Prop(label+"inmat");// 5 inertia matrix
            properties2[index++] = props.getDouArr1Prop(label+"inmom");// 6 inertia moments
            properties2[index++] = props.getDouArr2Prop(label+"maxis");// 7 abscissa and ordinate of main inertia axis
            // objectType must be "ell" or "cub" for the thirteen slots to line up with the layout
            // of calcParticleMainAxis2D; it also chooses the size key.
            if      (objectType.equals("ell")) properties2[index++] = props.getDouArr1Prop(label+"ellsz");// 8 ellipsoid axis length
            else if (objectType.equals("cub")) properties2[index++] = props.getDouArr1Prop(label+"cubsz");// 8 cuboid axis length
            properties2[index++] = new Double(props.getDouProp(label+"diam"));// 9 equivalent diameter
            properties2[index++] = new Double(props.getDouProp(label+"round"));// 10 roundness
            properties2[index++] = new Integer(props.getIntProp(label+"clip"));// 11 clipping flag
            properties2[index++] = new Double(props.getDouProp(label+"surf"));// 12 surface
            properties2[index++] = new Double(props.getDouProp(label+"rad"));// 13 radius
            oParticles[i] = properties2;
        }
        else { // write properties
            // Write mode takes the i-th record and stores its thirteen measurements under its
            // zero-padded label, in the same slot order the read branch rebuilds.
            properties2 = (Object[])(((Object[])objects[1])[i]);
            props2.setIntProp (label+"pix",((Integer)              properties2[index++]).intValue());                 // 1 pixel number
            props2.setDouProp (label+"are",((Double)               properties2[index++]).doubleValue());              // 2 area
            props2.setIntProp (label+"val",((Integer)              properties2[index++]).intValue());                 // 3 particle label
            props2.setDouProp (label+"cgrav",(double[])            properties2[index++]);                             // 4 gravity center coordinates
            props2.setDouProp (label+"inmat",(double[][])          properties2[index++]);                             // 5 inertia matrix
            props2.setDouProp (label+"inmom",(double[])            properties2[index++]);                             // 6 inertia moments
            props2.setDouProp (label+"maxis",(double[][])          properties2[index++]);                             // 7 abscissa and ordinate of main inertia axis
            if      (objectType.equals("ell")) props2.setDouProp (label+"ellsz",        (double[])properties2[index++]); // 8 ellipsoid axis length
            else if (objectType.equals("cub")) props2.setDouProp (label+"cubsz",        (double[])properties2[index++]); // 8 cuboid axis length
            props2.setDouProp (label+"diam",((Double)              properties2[index++]).doubleValue());              // 9 equivalent diameter
            props2.setDouProp (label+"round",((Double)             properties2[index++]).doubleValue());              // 10 roundness
            props2.setIntProp (label+"clip",((Integer)             properties2[index++]).intValue());                 // 11 clipping flag
            props2.setDouProp (label+"surf",((Double)              properties2[index++]).doubleValue());              // 12 surface
            props2.setDouProp (label+"rad",((Double)               properties2[index++]).doubleValue());              // 13 radius
        }
    }
    // Read mode returns {header, records}, write mode {new xProps}.
    if (props != null) return new Object[] {properties,oParticles};
    return new Object[] {props2};
}
/**
 * Reads and writes 3D particle main axes from and to xProps.
 * @param objects    Object[] particles table to write (used when props is null)
 * @param props      xProps 3D particles xProps to read (or null to write)
 * @param minDigits  minimum number of digits of the particle labels
 * @return           Object[] {properties, particles} when reading, or {xProps} when writing.
 */
public static Object[] rwParticleMainAxis3D(Object[] objects,xProps props,int minDigits)
{
    if (props == null && objects == null) return null;
    Object[] properties = null;
    Object[] oParticles = null;
    xProps props2 = null;
    int nbrLbl = -1;
    int index  = 0;
    String objectType;
    if (props != null){
        properties = new Object[5];
        index = 0;
        int ndim = props.getIntProp("ndim");
        if (ndim != 3)System.out.println("******** error xParticleMainAxis: "+ndim+" D instead of 3D properties!");
        properties[index++] = props.getIntArr1Prop("mxyz");
        properties[index++] = props.getDouArr1Prop("dxyz");
        nbrLbl = props.getIntProp("nlbl");
        properties[index++] = new Integer(nbrLbl);
        objectType = props.getStrProp("otyp");
        properties[index++] = objectType;
        oParticles = new Object[nbrLbl];
    }
    else {
        properties = (Object[])objects[0];
        props2 = new xProps ();
        props2.setIntProp ("ndim",3);
        index = 1;
        props2.setIntProp ("mxyz",(int[])properties[index++]);
        props2.setDouProp ("dxyz",(double[])properties[index++]);
        nbrLbl = ((Integer)properties[index++]).intValue();
        props2.setIntProp ("nlbl",nbrLbl);
        objectType = ((String)properties[index++]);
        props2.setStrProp ("otyp",objectType);
    }
    // Digit width as in 2D: for example, 12 particles give ceil(log10 11) = 2 and labels "00" to
    // "11"; minDigits can only widen it.
    int nbLeadDigit = (int)Math.ceil(Math.log((double)(nbrLbl-1))/Math.log(10));
    if (minDigits > nbLeadDigit) nbLeadDigit = minDigits;
    int idx = 0;
    String label;
    for (int i=0; i<nbrLbl;i++)
    {
        int nbrVox = -1;
        index = 0;
        label = xFormat.sprintf("%0"+nbLeadDigit+"d",new xParam().put(idx++));
        Object[] properties2 = null;
        if (props != null)
        {
            // skip missing labels until the next existing one
            while (nbrVox < 0 && idx < Integer.MAX_VALUE){
                try {
                    // The 3D format uses "vox" and "vol" where 2D uses "pix" and "are"; all other
                    // keys are shared.
                    nbrVox = props.getIntProp(label+"vox");
                }
                catch (IllegalArgumentException e){
                    if (idx == Integer.MAX_VALUE) System.out.println("******** error xParticleMainAxis: less than"+nbrLbl+" labels found!");
                    label = xFormat.sprintf("%0"+nbLeadDigit+"d",new xParam().put(idx++));
                }
            }
            properties2 = new Object[13];
            index = 0;
            properties2[index++] = new Integer(nbrVox);// 1 voxel number
            properties2[index++] = new Double(props.getDouProp(label+"vol"));// 2 volume
            properties2[index++] = new Integer(props.getIntProp(label+"val"));// 3 particle label
            properties2[index++] = props.getDouArr1Prop(label+"cgrav");// 4 gravity center coordinates
            properties2[index++] = props.getDouArr2Prop(label+"inmat");// 5 inertia matrix
            properties2[index++] = props.getDouArr1Prop(label+"inmom");// 6 inertia moments
            properties2[index++] = props.getDouArr2Prop(label+"maxis");// 7 coordinates of main inertia axes
            if      (objectType.equals("ell")) properties2[index++] = props.getDouArr1Prop(label+"ellsz");// 8 ellipsoid axis length
            else if (objectType.equals("cub")) properties2[index++] = props.getDouArr1Prop(label+"cubsz");// 8 cuboid axis length
            properties2[index++] = new Double(props.getDouProp(label+"diam"));// 9 equivalent diameter
            properties2[index++] = new Double(props.getDouProp(label+"round"));// 10 roundness
            properties2[index++] = new Integer(props.getIntProp(label+"clip"));// 11 clipping flag
            properties2[index++] = new Double(props.getDouProp(label+"surf"));// 12 surface
            properties2[index++] = new Double(props.getDouProp(label+"rad"));// 13 radius
            oParticles[i] = properties2;
        }
        else { // write properties
            // Write mode stores the i-th record in the order the read branch rebuilds; the voxel
            // indices in slot 13 are not written.
            properties2 = (Object[])(((Object[])objects[1])[i]);
            props2.setIntProp (label+"vox",  ((Integer)  properties2[index++]).intValue());                 // 1 voxel number
            props2.setDouProp (label+"vol",  ((Double)   properties2[index++]).doubleValue());              // 2 volume
            props2.setIntProp (label+"val",  ((Integer)  properties2[index++]).intValue());                 // 3 particle label
            props2.setDouProp (label+"cgrav",(double[])  properties2[index++]);                             // 4 gravity center coordinates
            props2.setDouProp (label+"inmat",(double[][])properties2[index++]);                             // 5 inertia matrix
            props2.setDouProp (label+"inmom",(double[])  properties2[index++]);                             // 6 inertia moments
            props2.setDouProp (label+"maxis",(double[][])properties2[index++]);                             // 7 coordinates of main inertia axes
            if      (objectType.equals("ell")) props2.setDouProp (label+"ellsz",(double[])properties2[index++]); // 8 ellipsoid axis length
            else if (objectType.equals("cub")) props2.setDouProp (label+"cubsz",(double[])properties2[index++]); // 8 cuboid axis length
            props2.setDouProp (label+"diam", ((Double) properties2[index++]).doubleValue());              // 9 equivalent diameter
            props2.setDouProp (label+"round",((Double) properties2[index++]).doubleValue());              // 10 roundness
            props2.setIntProp (label+"clip", ((Integer)properties2[index++]).intValue());                 // 11 clipping flag
            props2.setDouProp (label+"surf", ((Double) properties2[index++]).doubleValue());              // 12 surface
            props2.setDouProp (label+"rad",  ((Double) properties2[index++]).doubleValue());              // 13 radius
        }
    }
    // Read mode returns {header, records}, write mode {new xProps}.
    if (props != null) return new Object[] {properties,oParticles};
    return new Object[] {props2};
}
/**
 * Strips trailing blanks only. The string must hold a non-blank character: an empty or all-blank
 * string reaches charAt(-1) and throws StringIndexOutOfBoundsException.
 */
public static String trimEnd(String str)
{
    while (str.charAt(str.length()-1) == ' ') str = str.substring(0,(str.length()-1));
    return str;
}
/**
 * Find the position and lengths of particles main axis in the inertia ellipsoid frame.
 * @param  dim        image dimensions
 * @param  spacing    pixel or voxel size per axis
 * @param  indices    flat pixel or voxel indices of the particle
 * @param  weight     weight per pixel or voxel, scales the inertia matrix
 * @param  objectType particle object ellipsoid ("ell") or cuboid ("cub")
 * @return Object[]   {centre of gravity, inertia matrix, eigenvalues, eigenvectors, object sizes}
 */
public static Object[] eigen(int[] dim,double[] spacing,int[] indices,double weight,String objectType)
{
    // inertiaTensor supplies the centre of gravity and the weighted inertia matrix. The
    // eigen-decomposition then gives the principal moments and the axes as the columns of V.
    Object[] objs = xParticleMainAxis.inertiaTensor(dim,spacing,indices,weight);
    double[] centre = (double[])objs[0];
    double[][] inmat = (double[][])objs[1];
    xEigenvalues xe    = new xEigenvalues(inmat);
    double[]     e     = xe.getRealEigenvalues();
    double[][]   evecs = xe.getV();
    // Object size in the inertia frame
    double[] sz = null;
    // Two eigenvalues mean a 2D particle; any other count is handled as 3D.
    if (e.length == 2){ // 2D images
        sz    = new double[2];
        double et1 = e[0];
        double et2 = e[1];
        if      (objectType.equals("ell")){
            // Inverts the moments of a uniform ellipse with semi-axes a, b: et1 = (π/4)·a·b³ and
            // et2 = (π/4)·a³·b give a = (4/π)^(1/4)·et2^(3/8)/et1^(1/8). For example, a = 2 and b
            // = 1 give et1 = π/2, et2 = 2π and back a = 2. sz[i] is the extent along eigenvector
            // column i, and a weight w scales sizes by w^(1/4).
            sz[0] = Math.sqrt(2.0)*Math.pow(et2,3./8.)/(Math.pow(et1,1./8.)*Math.pow(Math.PI,1./4.));
            sz[1] = Math.sqrt(2.0)*Math.pow(et1,3./8.)/(Math.pow(et2,1./8.)*Math.pow(Math.PI,1./4.));
            sz[0] *= 2.;// to get diam
            sz[1] *= 2.;
        }
        else if (objectType.equals("cub")){
            // Rectangle form of the same inversion: et1 = a·b³/12 and et2 = a³·b/12 give the side
            // a = 12^(1/4)·et2^(3/8)/et1^(1/8). These are already full side lengths, so nothing is
            // doubled.
            sz[0] = Math.sqrt(2.0)*Math.pow(3.0,1./4.)*Math.pow(et2,3./8.)/(Math.pow(et1,1./8.));
            sz[1] = Math.sqrt(2.0)*Math.pow(3.0,1./4.)*Math.pow(et1,3./8.)/(Math.pow(et2,1./8.));
        }
        else System.out.println("error xParticleMainAxis: wrong object type '"+objectType+"'!");
    }
    else { // 3D images
        sz    = new double[3];
        double et1 = e[0];
        double et2 = e[1];
        double et3 = e[2];
        if      (objectType.equals("ell")){
            // Uniform ellipsoid with k = (4π/15)·a·b·c: et2 + et3 - et1 = 2k·a² and et1² - (et2 -
            // et3)² = 4k²·b²·c², which combine to the semi-axis a and then are doubled. A weight w
            // scales the sizes by w^(1/5). Eigenvalues breaking this relation give NaN, since
            // Math.pow returns NaN for a negative base with a fractional exponent.
            sz[0] = (Math.pow(15.0,1./5.)*Math.pow((et2+et3-et1),(2./5.))/(Math.pow(2.0,(3./5.))*Math.pow((-(et2-et3)*(et2-et3)+(et1*et1)),(1./10.))*Math.pow(Math.PI,(1./5.))));
            sz[1] = (Math.pow(15.0,1./5.)*Math.pow((et3+et1-et2),(2./5.))/(Math.pow(2.0,(3./5.))*Math.pow((-(et3-et1)*(et3-et1)+(et2*et2)),(1./10.))*Math.pow(Math.PI,(1./5.))));
            sz[2] = (Math.pow(15.0,1./5.)*Math.pow((et1+et2-et3),(2./5.))/(Math.pow(2.0,(3./5.))*Math.pow((-(et1-et2)*(et1-et2)+(et3*et3)),(1./10.))*Math.pow(Math.PI,(1./5.))));
            sz[0] *= 2.;// to get diam
            sz[1] *= 2.;
            sz[2] *= 2.;
        }
        else if (objectType.equals("cub")){
            // Uniform cuboid with k = a·b·c/12: the same sums give 4k²·a⁸/(b²·c²) inside the tenth
            // root, and the factor 6^(1/5) turns it into the side a. As with the ellipsoid, a
            // negative radicand gives NaN.
            sz[0] = (Math.pow(6.0,1./5.)*Math.pow((-Math.pow((et2+et3-et1),4.)/((et2-et3)*(et2-et3)-(et1*et1))),(1./10.)));
            sz[1] = (Math.pow(6.0,1./5.)*Math.pow((-Math.pow((et3+et1-et2),4.)/((et3-et1)*(et3-et1)-(et2*et2))),(1./10.)));
            sz[2] = (Math.pow(6.0,1./5.)*Math.pow((-Math.pow((et1+et2-et3),4.)/((et1-et2)*(et1-et2)-(et3*et3))),(1./10.)));
        }
    }
    // Returns {centre of gravity, inertia matrix, eigenvalues, eigenvector matrix V, sizes}, with
    // sizes in eigenvalue order.
    return new Object[] {centre,inmat,e,evecs,sz};
}



	/**
	 * Returns {centre of gravity, inertia matrix} in physical units, decoding index i as x = i mod
	 * Nx and y = i / Nx in 2D, or y = (i / Nx) mod Ny and z = i / (Nx·Ny) in 3D. Fewer than two
	 * dimensions or spacings give null, and the 2D branch runs only when both arrays have fewer
	 * than three entries.
	 */
	public static Object[] inertiaTensor(int[] dim, double[] spacing, int[] indices, double weight)
	{
		if (dim.length<2 || spacing.length<2) return null;
		int Nx = dim[0];
		int Ny = dim[1];
		double sx = spacing[0];
		double sy = spacing[1];
		if (dim.length<3 && spacing.length<3)	//2D
		{
			double[] cm = new double[2];
			for (int n=0; n<indices.length; n++)
			{
				// Positions are scaled by the spacing before averaging, so the centre is in
				// physical units. An empty index array divides 0 by 0 and gives NaN.
				double x = (indices[n]%Nx) * sx;
				double y = (indices[n]/Nx) * sy;
				cm[0] += x;
				cm[1] += y;
			}
			for (int c=0; c<cm.length; c++)
			{
				cm[c] /= indices.length;
			}
			double[][] In = new double[2][2];
			for (int n=0; n<indices.length; n++)
			{
				double x = (indices[n]%Nx) * sx - cm[0];
				double y = (indices[n]/Nx) * sy - cm[1];

				// Each voxel is sampled at its corners at +-half a voxel from its centre, so
				// squared terms carry a factor 2 and cross terms sum four corner products; the sum
				// is scaled by weight/4 afterwards.
				In[0][0] += 2*((y + sy/2)*(y + sy/2) + (y - sy/2)*(y - sy/2));
				In[1][0] += -((x + sx/2)*(y + sy/2) + (x - sx/2)*(y + sy/2) + (x + sx/2)*(y - sy/2) + (x - sx/2)*(y - sy/2));

				In[0][1] += -((y + sy/2)*(x + sx/2) + (y - sy/2)*(x + sx/2) + (y + sy/2)*(x - sx/2) + (y - sy/2)*(x - sx/2));
				// After scaling, In[0][0] = weight·Σ(y² + sy²/4), In[1][1] = weight·Σ(x² + sx²/4),
				// and each off-diagonal entry is -weight·Σx·y. For example, one pixel of spacing 1
				// gives the diagonal matrix 0.25·weight.
				In[1][1] += 2*((x + sx/2)*(x + sx/2) + (x - sx/2)*(x - sx/2));

			}
			for (int r=0; r<In.length; r++)
			{
				for (int c=0; c<In.length; c++)
				{
					In[r][c] *= weight/4;
				}
			}
			Object[] output = new Object[2];
			output[0] = cm;
			output[1] = In;
			return output;
		}
		else
		{
			int Nz = dim[2];
			double sz = spacing[2];
			double[] cm = new double[3];
			for (int n=0; n<indices.length; n++)
			{
				double x = (indices[n]%Nx) * sx;
				double y = ((indices[n]/Nx)%Ny) * sy;
				double z = (indices[n]/(Nx*Ny)) * sz;
				cm[0] += x;
				cm[1] += y;
				cm[2] += z;
			}
			for (int c=0; c<cm.length; c++)
			{
				cm[c] /= indices.length;
			}
			double[][] In = new double[3][3];
			for (int n=0; n<indices.length; n++)
			{
				double x = (indices[n]%Nx) * sx - cm[0];
				double y = ((indices[n]/Nx)%Ny) * sy - cm[1];
				double z = (indices[n]/(Nx*Ny)) * sz - cm[2];

				// The 3D diagonal entries sum the two other axes; for example, In[0][0] =
				// weight·Σ(y² + z² + sy²/4 + sz²/4) after scaling. The off-diagonal products
				// reduce to -weight·Σ of the coordinate products.
				In[0][0] += 2*((y + sy/2)*(y + sy/2) + (y - sy/2)*(y - sy/2) + (z + sz/2)*(z + sz/2) + (z - sz/2)*(z - sz/2));
				In[1][0] += -((x + sx/2)*(y + sy/2) + (x - sx/2)*(y + sy/2) + (x + sx/2)*(y - sy/2) + (x - sx/2)*(y - sy/2));
				In[2][0] += -((x + sx/2)*(z + sz/2) + (x - sx/2)*(z + sz/2) + (x + sx/2)*(z - sz/2) + (x - sx/2)*(z - sz/2));

				In[0][1] += -((y + sy/2)*(x + sx/2) + (y - sy/2)*(x + sx/2) + (y + sy/2)*(x - sx/2) + (y - sy/2)*(x - sx/2));
				In[1][1] += 2*((x + sx/2)*(x + sx/2) + (x - sx/2)*(x - sx/2) + (z + sz/2)*(z + sz/2) + (z - sz/2)*(z - sz/2));
				In[2][1] += -((y + sy/2)*(z + sz/2) + (y - sy/2)*(z + sz/2) + (y + sy/2)*(z - sz/2) + (y - sy/2)*(z - sz/2));

				In[0][2] += -((z + sz/2)*(x + sx/2) + (z - sz/2)*(x + sx/2) + (z + sz/2)*(x - sx/2) + (z - sz/2)*(x - sx/2));
				In[1][2] += -((z + sz/2)*(y + sy/2) + (z - sz/2)*(y + sy/2) + (z + sz/2)*(y - sy/2) + (z - sz/2)*(y - sy/2));
				In[2][2] += 2*((x + sx/2)*(x + sx/2) + (x - sx/2)*(x - sx/2) + (y + sy/2)*(y + sy/2) + (y - sy/2)*(y - sy/2));

			}
			for (int r=0; r<In.length; r++)
			{
				for (int c=0; c<In.length; c++)
				{
					In[r][c] *= weight/4;
				}
			}
			Object[] output = new Object[2];
			output[0] = cm;
			output[1] = In;
			return output;
		}
	}

	/**
	 * For each particle it finds how many image faces its bounding box touches, its volume, the
	 * area of a marching-cubes surface around it, and the radius of the circle or sphere of equal
	 * size. It returns {border counts, volumes, areas, radii}, one entry per particle in input
	 * order.
	 */
	public static Object[] calcParticleSizeParams(int[] dim, double[] spacing, int[][] indices, double[] sigma, int[] size)
	{
		int Nx = dim[0];
		int Ny = dim[1];
		// 2D input is handled as a single slice, with Nz = 1 and sz = 1.0.
		int Nz = 1;
		if (dim.length>2) Nz = dim[2];

		double sx = spacing[0];
		double sy = spacing[1];
		double sz = 1.0;
		if (spacing.length>2) sz = spacing[2];


		int[] boundaryCount = new int[indices.length];
		for (int n=0; n<indices.length; n++)
		{
			int min_x = indices[n][0]%Nx;
			int max_x = indices[n][0]%Nx;
			int min_y = (indices[n][0]/Nx)%Ny;
			int max_y = (indices[n][0]/Nx)%Ny;
			int min_z = indices[n][0]/(Nx*Ny);
			int max_z = indices[n][0]/(Nx*Ny);
			for (int k=0; k<indices[n].length; k++)
			{
				int x = indices[n][k]%Nx;
				int y = (indices[n][k]/Nx)%Ny;
				int z = indices[n][k]/(Nx*Ny);
				if (x<min_x) min_x = x;
				if (x>max_x) max_x = x;
				if (y<min_y) min_y = y;
				if (y>max_y) max_y = y;
				if (z<min_z) min_z = z;
				if (z>max_z) max_z = z;
			}
			// Axes only one pixel long are skipped. A particle in the top-left corner of a 2D
			// image counts 2, one spanning the full width also counts 2, and 3D allows up to 6.
			if (dim[0]>1 && min_x==0) boundaryCount[n]++;
			if (dim[1]>1 && min_y==0) boundaryCount[n]++;
			if (dim.length>2 && dim[2]>1 && min_z==0) boundaryCount[n]++;
			if (dim[0]>1 && max_x==dim[0]-1) boundaryCount[n]++;
			if (dim[1]>1 && max_y==dim[1]-1) boundaryCount[n]++;
			if (dim.length>2 && dim[2]>1 && max_z==dim[2]-1) boundaryCount[n]++;
		}

		double dV = sx*sy*sz;

		double[] volume = new double[indices.length];
		for (int n=0; n<indices.length; n++)
		{
			// The volume is the voxel count times dV; in 2D this is the pixel area.
			volume[n] = indices[n].length*dV;
		}

		double[] area = new double[indices.length];
		for (int n=0; n<indices.length; n++)
		{
			int min_x = indices[n][0]%Nx;
			int max_x = indices[n][0]%Nx;
			int min_y = (indices[n][0]/Nx)%Ny;
			int max_y = (indices[n][0]/Nx)%Ny;
			int min_z = indices[n][0]/(Nx*Ny);
			int max_z = indices[n][0]/(Nx*Ny);
			for (int k=0; k<indices[n].length; k++)
			{
				int x = indices[n][k]%Nx;
				int y = (indices[n][k]/Nx)%Ny;
				int z = indices[n][k]/(Nx*Ny);
				if (x<min_x) min_x = x;
				if (x>max_x) max_x = x;
				if (y<min_y) min_y = y;
				if (y>max_y) max_y = y;
				if (z<min_z) min_z = z;
				if (z>max_z) max_z = z;
			}
			int Rx = max_x-min_x+1;
			int Ry = max_y-min_y+1;
			int Rz = max_z-min_z+1;
			// The particle is copied into its own bounding box of Rx·Ry·Rz cells, indexed x + y·Rx
			// + z·Rx·Ry relative to the box corner, so the surface work scales with the particle
			// and not with the image.
			boolean[] particle = new boolean[Rx*Ry*Rz];
			for (int k=0; k<indices[n].length; k++)
			{
				particle[(indices[n][k]%Nx - min_x)+(indices[n][k]/Nx%Ny-min_y)*Rx+(indices[n][k]/(Nx*Ny) - min_z)*Rx*Ry] = true;
			}
			float[] input = new float[particle.length];
			for (int k=0; k<particle.length; k++)
			{
				// Inside cells get 2 and outside cells 0, so the level-1 surface computed below
				// lies halfway between them.
				if (particle[k]) input[k] = 2.0f;
			}

			// Smoothing runs only when both sigma and size are given, and both need three entries.
			if (size!=null && sigma!=null)
			{
				input = xGauss.gauss3D(input, Rx,Ry,Rz,sigma[0],sigma[1],sigma[2],size[0],size[1],size[2]);
			}
			// if smoothing left nothing above the threshold, fall back to the unsmoothed particle
			boolean empty = true;
			int d=0;
			while (empty && d<particle.length)
			{
				if (input[d++]>1) empty = false;
			}
			if (empty)
			{
				for (int k=0; k<particle.length; k++)
				{
					if (particle[k]) input[k] = 2.0f;
				}
			}
			// The surface is extracted at level 1.0. The result is read as vertices in slot 0,
			// normals in slot 1 and triangles in slot 2.
			Object[] surface = xMarching.marchingCubes(Rx,Ry,Rz,sx,sy,sz,input,1.0f,false);	//create 3D surface around small volume
			float[][] v = (float[][])surface[0];
			float[][] normals = (float[][])surface[1];
			int[][] t = (int[][])surface[2];

			//Compensate for anti-aliasing through correction of vertex places of 0.5 voxels
			for (int p=0; p<v.length; p++)
			{
				for (int i=0; i<v[p].length; i++)
				{
					v[p][i] += 0.5;
				}
			}

			int tt = 0;
			for (int k=0; k<t.length; k++)		//remove triangles lying on the image border
			{
				// A triangle is dropped only when all three vertices lie on the same border plane
				// of the image. min_x, min_y and min_z shift box coordinates back to image
				// coordinates before comparing with 0 or N.
				if (!((Nx>1 && v[t[k][0]][0]+min_x==0 && v[t[k][1]][0]+min_x==0 && v[t[k][2]][0]+min_x==0) || (Nx>1 && v[t[k][0]][0]+min_x==Nx && v[t[k][1]][0]+min_x==Nx && v[t[k][2]][0]+min_x==Nx) ||
					(Ny>1 && v[t[k][0]][1]+min_y==0 && v[t[k][1]][1]+min_y==0 && v[t[k][2]][1]+min_y==0) || (Ny>1 && v[t[k][0]][1]+min_y==Ny && v[t[k][1]][1]+min_y==Ny && v[t[k][2]][1]+min_y==Ny) ||
				    (Nz>1 && v[t[k][0]][2]+min_z==0 && v[t[k][1]][2]+min_z==0 && v[t[k][2]][2]+min_z==0) || (Nz>1 && v[t[k][0]][2]+min_z==Nz && v[t[k][1]][2]+min_z==Nz && v[t[k][2]][2]+min_z==Nz))
	 			   )
				{
					t[tt++] = t[k];
				}

			}
			// Kept triangles were moved to the front of t in place, so copying the first tt
			// entries gives the trimmed list.
			int[][] t2 = new int[tt][];
			System.arraycopy(t,0,t2,0,tt);
			t = t2;

			if (Nz==1)	//2D: drop triangles lying flat in z
			{
				tt = 0;
				for (int k=0; k<t.length; k++)
				{
					// A triangle is kept when the z of either other vertex differs from the first
					// by more than 1e-7, that is when it has some extent in z.
					if (Math.abs(v[t[k][0]][2]-v[t[k][1]][2]) > 1e-7 || Math.abs(v[t[k][0]][2]-v[t[k][2]][2]) > 1e-7)
					{
						t2[tt++] = t[k];
					}
				}
				t = new int[tt][];
				System.arraycopy(t2,0,t,0,tt);
			}

			// The area is summed over the triangles that remain after both trims.
			area[n] = xMarching.surfaceArea(v,t);
		}

		// Surfaces and volumes are computed, characteristic sizes are added:
		// d_n is the radius of a circle (2D) or sphere (3D) with the same volume as the particle

		double[] d_n = new double[indices.length];
		if (Nz==1)	//2D
		{
			for (int n=0; n<indices.length; n++)
			{
				// For example, 314 pixels of area 1 give sqrt(314/π) ≈ 10.0.
				d_n[n] = Math.pow(indices[n].length*dV/Math.PI,0.5);	//circular 2D particles
			}
		}
		else
		{
			for (int n=0; n<indices.length; n++)
			{
				// For example, 4189 voxels of volume 1 give (4189·3/(4π))^(1/3) ≈ 10.0; the long
				// literal is the exponent 1/3.
				d_n[n] = Math.pow(indices[n].length*dV*3/(4*Math.PI),0.333333333333333333);	//spherical 3D particles
			}
		}
		Object[] output = new Object[4];
		output[0] = boundaryCount;
		output[1] = volume;
		output[2] = area;
		output[3] = d_n;

		return output;
	}


	/**
	 * Prints the label, a colon and the values on one line, separated by tabs.
	 */
	public static void plot(String s, double[] a)
	{
		System.out.print(s+":");
		for (int i=0; i<a.length; i++) System.out.print("\t"+a[i]);
		System.out.println();
	}

	/**
	 * Prints the label and colon once, then each row tab-separated on its own line; the label
	 * appears only before the first row.
	 */
	public static void plot(String s, double[][] a)
	{
		System.out.print(s+":");
		for (int i=0; i<a.length; i++)
		{
			for (int j=0; j<a[i].length; j++)
				System.out.print("\t"+a[i][j]);
			System.out.println();
		}
	}

	/**
	 * Returns the characters of s that occur in allowed, in the order of s and keeping repeats;
	 * for example, allowed("nxpn", "np") gives "npn". A null s throws.
	 */
	public static String allowed(String s, String allowed)
	{
		int n;
		String s2 = "";
		for (int i=0; i<s.length(); i++)
		{
			n = 0;
			boolean stop=false;
			while (!stop && n<allowed.length())
				if (allowed.charAt(n++)==s.charAt(i)) stop=true;
			if (stop)
				s2+=s.charAt(i);
		}
		return s2;
	}

	// Throws any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$( Throwable thrown ) throws T
	{
		// The cast to T is unchecked and erased, so the original throwable is thrown unchanged.
		// The RuntimeException return type only lets callers write "throw rethrow$(e)" so the
		// compiler sees every path end.
		throw (T) thrown;
	}
} // Of class
