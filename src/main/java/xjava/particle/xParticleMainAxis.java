package xjava.particle;
import java.io.PrintStream;
import xjava.utilities.xArgs;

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
    String    opPropetyPath = null;                                // Output path for property files
    String    propName      = "xParticleMainAxis";                 // Name of property files
    int  maxDigits     = 0;                                   // Maximal number of digits for property file 
    boolean   volumetric    = false;                               // Volumetric 3D labeling?
    // A value of -1 means the background is taken from the image value at position (0, 0).
    int  backgroundValue = -1;                                // Value (to be excluded) of the image (if ( -1 ), take value at pos[ 0 ][ 0 ])

    // The negative defaults stay in place unless -d is given.
    double[] pixelSize = new double[] { -1.0, -1.0, -1.0 };   // Size of pixel/voxel in x, y, z
    double   pixelWeight       = 1;                           // PixelWeight per pixel;
    String   formatString      = "16.2f";                     // Format string                                        
    String   unitString        = "kg*m^2";                    // Unit string for quantity or moment output line                                        
    String   outputTypes       = "npactrmevdsbfu";            // Types of output to print
    String   objectType        = "cub";                       // ObjectType: cuboid or ellipsoid
    
    boolean  labelImages           = true;                    // Have the images to be labeled first?
    // Stays null unless -c is given; the four entries are, in order, the minimal voxel count, the
    // minimal largest cuboid edge, the minimal smallest cuboid edge and the minimal
    // largest-to-smallest edge ratio.
    int[]    particleAcceptConditions = null;                 // Conditions under which a particle is accepted:
                                                              // minQuantity, minl1, minl2, minl1dl2,   
                                                              // 0            1      2      3           
    int numberOfDirections = 0;                               // Number of directions if random directions shall be used
    
    boolean displayImages      = false;                       // Shall the particles/function be displayed?
    boolean displayAngle       = false;                       // Shall the angle plot be displayed?
    String  outFilename        = null;                        // If a plot shall be saved instead of displayed
    int[]   plotSize           = new int[] { 1024, 1024 };    // Size of plot 
    int     pS                 = 5;                           // Size of the plotted points  
    int     printType          = 0;                           // Type of print (0: old, 1: new, 2: new compact)
    
    double[]    gaussSigma             = null;                 // Sigma of Gauss filter for surface calculation
    int[]       gaussHalfSize          = null;                 // Half size of Gauss filter for surface calculation
    
    boolean   verbose          = false;                       // Did they ask for a verbose output?
    boolean   newCalculation   = true;                        // Run new release?
    
    // With no arguments the usage flag is passed on, so a bare call prints the help text.
    if ( args.length == 0 ) 
    {
      args = new String[] { "-u" };
    } 
    
    Object[] a =
    xArgs.getArgs( args,
                  "xjava.particle.xParticleMainAxis",
                  "Calculate main axis of particles in an image or image volume.", 
                  new xArgs()
                  .put( "-i  <inputPath>"                , 's', "Input path for image(s).  (Default: "                         + ioPath        + ")"  )
                  .put( "-o  <inputPath>"                , 's', "Output path for image(s).  (Default: "                        + opPath        + ")"  )
                  .put( "-p  <preamble>"                 , 's', "Preamble for the output image name.  (Default: '"             + name          + "')" )
                  .put( "-h  <inPropPath>"               , 's', "Input file for reading property file(s).  (Default: "         + inPropPath    + ")"  )
                  .put( "-k  <outPropPath>"              , 's', "Output path for writing property file(s).  (Default: "        + opPropetyPath + ")"  )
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
    // The result array is read strictly in the order the options were registered with put(); ai
    // advances once per option, even when the slot is null, so adding, removing or reordering an
    // option here without doing the same in the put() chain shifts every later value onto the
    // wrong variable.
    int ai = 0;
    
    // Backslashes are turned into forward slashes so Windows-style paths can be given.
    if ( a[ ai++ ] != null ) { ioPath = ( ( String )( a[ ai - 1 ] ) ).replace( '\\', '/' ); }
    if ( a[ ai++ ] != null ) { opPath = ( ( String )( a[ ai - 1 ] ) ).replace( '\\', '/' ); }
    if ( a[ ai++ ] != null ) { name   = ( ( String )( a[ ai - 1 ] ) ); }

    // Backslashes become forward slashes, and a trailing slash is added so that file names can be
    // appended directly to the property paths.
    if ( a[ ai++ ] != null ) inPropPath    = ( ( String )( a[ ai - 1 ] ) ).replace( '\\', '/' ).trim();
    if ( ( inPropPath != null ) &&      
         ( !inPropPath.endsWith( "/" ) ) ) inPropPath += "/";
    if ( a[ ai++ ] != null ) opPropetyPath = ( ( String )( a[ ai - 1 ] ) ).replace( '\\', '/' ).trim();
    if ( ( opPropetyPath != null ) &&      
         ( !opPropetyPath.endsWith( "/" ) ) ) opPropetyPath += "/";
    if ( a[ ai++ ] != null ) propName = ( ( String )( a[ ai - 1 ] ) );
    if ( a[ ai++ ] != null ) maxDigits = ( ( Integer )( a[ ai - 1 ] ) ).intValue();
    
    // Boolean flags toggle their default rather than reading a value, so a flag given on the
    // command line inverts the default; changing a default above also flips what the flag does.
    if ( a[ ai++ ] != null ) volumetric = !volumetric;
    if ( a[ ai++ ] != null ) backgroundValue = ( ( Integer )( a[ ai - 1 ] ) ).intValue();
    
    // Missing pixel sizes are filled in: one value gives a square pixel with z = 1.0, e.g. "-d
    // 0.5" becomes {0.5, 0.5, 1.0}; two values keep z = 1.0. With three or more the array is used
    // as given. An empty array keeps the default {-1, -1, -1}.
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
    // Labeling is on by default, so giving -l turns it off and treats the images as already
    // labeled.
    if ( a[ ai++ ] != null ) labelImages = !labelImages;
    if ( a[ ai++ ] != null ) particleAcceptConditions = ( ( int[] )( a[ ai - 1 ] ) );
    if ( a[ ai++ ] != null ) numberOfDirections = ( ( Integer )( a[ ai - 1 ] ) ).intValue();
    if ( a[ ai++ ] != null ) displayImages = !displayImages;
    if ( a[ ai++ ] != null ) displayAngle = !displayAngle; 
    
    // Displaying images forces the angle plot on, so this must come after -jj is read; placed
    // earlier, a -jj given together with -j would toggle the forced value back off.
    if ( displayImages ) displayAngle = true;
    
    if ( a[ ai++ ] != null ) { outFilename = ( ( String )( a[ ai - 1 ] ) ).replace( '\\', '/' ); }  
    // A single plot size is used for both axes, e.g. "-w 800" gives 800 x 800; an empty array
    // keeps the 1024 x 1024 default.
    if ( a[ ai++ ] != null ) { int[] v = ( int[] )( a[ ai - 1 ] );  
                               if      ( v.length >= 2 ) plotSize = v; 
                               else if ( v.length >= 1 ) plotSize = new int[] { v[ 0 ], v[ 0 ] };
                             }
    if ( a[ ai++ ] != null ) pS = ( ( Integer )( a[ ai - 1 ] ) ).intValue();
    if ( a[ ai++ ] != null ) printType = ( ( Integer )( a[ ai - 1 ] ) ).intValue();
    // Only two or six values are taken: two give the same sigma and half size on every axis, six
    // give sigma x,y,z followed by half size x,y,z. Any other count leaves both arrays null. Half
    // sizes are truncated to int, so 2.7 becomes 2.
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

    // The call line is rebuilt from the arguments actually used, so after an empty call it records
    // "-u". It is passed on to calculate as well as being printed in verbose mode.
    String callLine    = "java xjava.particle.xParticleMainAxis"; 
    for ( int i = 0; i < args.length; ++i ) callLine += " " + args[ i ];
    if ( verbose ) System.out.println( "Call: " + callLine ); 
    
    // The arguments must follow calculate's parameter order exactly. Several of them are of the
    // same type, so a swap would still compile.
    calculate( ioPath, opPath, name, inPropPath, opPropetyPath, callLine, propName, maxDigits, volumetric, backgroundValue, pixelSize, pixelWeight, formatString, unitString, outputTypes, objectType, labelImages, particleAcceptConditions, numberOfDirections, displayImages, displayAngle, outFilename, plotSize, pS, printType, gaussSigma, gaussHalfSize, verbose, newCalculation );
 } // Of main

} // Of class
