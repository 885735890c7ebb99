/*
 * Reads every .tif or .jpg image in an input directory, prints its size, bit depth, band count and
 * all properties that ImageJ reports, and can display it and write it out again. The options come
 * back from xArgs as an array whose slots follow the order of the put calls, so the parsing block
 * must stay in step with that order. getProperties turns the ImageJ property table into parallel
 * key and value arrays, which main prints line by line.
 */
package xjava.file;

import ij.ImagePlus;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import xjava.display.xDisplay;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;

/**
 *
 * <a name="xzQuanta650_tiff"></a>
 * <p>Class for reading the 16-bit data of EDS images from Quanta 650.
 *
 *
 */
public class xzQuanta650_tiff {
   

//<<<<<<<<<<<<<<<<<<<<<<<<<<< main >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

/**
 * Main method of the program.
 *
 * @param foundEntries command line arguments
 */
   public static void main(String[] foundEntries) {

// define variables
      String inputPath = null;
      String outputPath = null;
      String preamble = "x";
      boolean verbose = false;
      boolean display = false;

//  dummy call in order to get usage information
      if (foundEntries.length == 0) {
         // With no arguments a single -u is passed instead, so xArgs prints the usage text built
         // below.
         foundEntries = new String [1];
         foundEntries[0] = "-u";
      }
      Object[] objFound;
      objFound = xArgs.getArgs(foundEntries,
                               "xjava.file.xzQuanta650_tiff",
                     "This is a program for reading the 16-bit data of EDS images from Quanta 650.\n",
                               new xArgs().
                                  put("-i  <inputPath>",
                                      's',
                                      "Input path for image(s)." +
                                      "  (Default: "+ inputPath + ")").
                                  put("-o  <outputPath>",
                                      's',
                                      "Output path for image(s)." +
                                      "  (Default: "+ outputPath + ")").
                                  put("-p  <preamble>",
                                      's',
                                      "Preamble for new image(s)." +
                                      "  (Default: "+ preamble + ")").
                                  put("-v",
                                      'b',
                                      "Verbose?" +
                                      "  (Default: "+ verbose + ")").
                                  put("-d",
                                      'b',
                                      "Display images?" +
                                      "  (Default: "+ display + ")"));
      // obi walks objFound in the order -i, -o, -p, -v, -d; each test reads slot obi and then
      // advances it, so obi-1 is the slot just tested.
      int obi = 0;
      if (objFound[obi++] != null) inputPath  =
         ((String)objFound[obi-1]).replace('\\','/');
         // Printed whether or not -i was given; without it this prints null, and the program then
         // exits.
         System.out.println(inputPath);

      if (inputPath == null) System.exit(0);
      if (objFound[obi++] != null) outputPath =
         ((String)objFound[obi-1]).replace('\\','/');
         System.out.println(outputPath);

      if (objFound[obi++] != null) {
         preamble = ((String)objFound[obi-1]);
         // A preamble that begins with a dash is replaced by an empty string, so output names get
         // no prefix.
         if (preamble.startsWith("-")) preamble = "";
      }
         System.out.println(preamble);
      // Flags are toggled from their defaults, so giving -v or -d turns them on.
      if (objFound[obi++] != null) verbose = (!verbose);
      if (objFound[obi++] != null) display = (!display);

// get names of all images
      if (verbose) {
         System.out.println("list image files " + inputPath);
      }
      String[] filnams = xList.listFiles(inputPath, new xQuanta650FileFilter());

      for (int fc = 0; fc < filnams.length; fc++) {
         String filnam = filnams[fc].replace('\\','/');
         System.out.println(filnam);
// read the image
         if (verbose) {
            System.out.println("read image " + filnam);
         }
         // readImaX returns the pixel data in slot 0, width and height in slot 1, and bit depth
         // and band count in slot 2; the data is later handled as a packed int RGB array.
         Object[] ret = xImageVolIO.readImaX(filnam);
         Object image  = ret[0];
         int mx = ((int[])ret[1])[0];
         int my = ((int[])ret[1])[1];
         int numbits  = ((int[])ret[2])[0];
         int numbands = ((int[])ret[2])[1];
         if (verbose) {
            System.out.println(
               "mx: " + mx +
               ", my: " + my +
               ", numbits: " + numbits +
               ", numbands: " + numbands
            );
         }
         if (display) {
            xDisplay.DispRgbIma(mx,my,(int[])image,
                                "original image " + fc,true);
         }

// get and print out the tags from the Tiff file
         ImagePlus imaPlus = new ImagePlus(filnam);
         // The file is opened a second time through ImageJ only to read its properties; md[0]
         // holds the keys and md[1] holds the values at the same indices.
         Object[] md = getProperties(imaPlus);
         for (int tc = 0; tc < ((String[])md[0]).length; tc++) {
             System.out.println(((String[])md[0])[tc] +
                                " --- " + ((Object[])md[1])[tc]);
         }

// save the revised image
         Object imageRevise = image;
         if (outputPath != null) {
            if (verbose) {
               System.out.println("write image");
            }
            // The output is treated as a directory when it exists as one, when the input path has
            // no dot, or when it does not end with the input's extension. For example, input
            // /d/a.tif with -o /out gives /out/xa.tif under the default preamble, while -o
            // /out/b.tif writes straight to that file.
            String filnamOut = "";
// outputPath is directory
            if (new File(outputPath).isDirectory() ||
                (filnam.indexOf('.') < 0) ||
                (!outputPath.endsWith(filnam.substring(filnam.lastIndexOf('.')))))
               {
               String filnamLoc = filnam;
// filnam is path
               if (filnamLoc.replace('\\','/').indexOf('/') >= 0) {
                  // Keeps only the part after the last slash, so the input's directories are not
                  // repeated under the output directory.
                  filnamLoc = filnamLoc.substring(filnam.
                     replace('\\','/').lastIndexOf('/')+1);
               }
               xFile.mkdir(outputPath);
               filnamOut = xFormat.sprintf("%s/%s%s",
                                           new xParam().
                                               put(outputPath).
                                               put(preamble).
                                               put(filnamLoc));
// outputPath is a file name
            } else {
               // Each input in the loop is written to this one path, so a later file replaces an
               // earlier one.
               filnamOut = outputPath;
            }
            if (verbose) {
               System.out.println(filnam + " --> " + filnamOut);
            }
            xImageVolIO.writeRgbIma(filnamOut, (int[])imageRevise, mx, my);
         }
 
// display the revised image
         if (display) {
             xDisplay.DispRgbIma(mx,my,(int[])imageRevise,
                                 "new image " + fc,true);
         }


      }


   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>> main <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<


//<<<<<<<<<<<<<<<<<<<<<<<<<< getProperties <<<<<<<<<<<<<<<<<<<<<<<<<<<<


   public static Object[] getProperties(ImagePlus imaPlus) {
       Properties prop = imaPlus.getProperties();
       // Both arrays start empty, so an image without properties yields two zero-length arrays
       // rather than null.
       String[] key = new String [0];
       Object[] val = new Object [0];
       if (prop != null) {
          int kc = 0;
          for (Enumeration enu = prop.propertyNames();
                           enu.hasMoreElements();  )
          {
              String keyThis =  (String)enu.nextElement() ;
              Object valThis = imaPlus.getProperty(keyThis);
              // kc always equals key.length at this point, so the test always holds and both
              // arrays grow by one slot per key; three properties mean three copies, ending in
              // arrays of length 3.
              if (kc <= key.length) {
                 String[] keyNew = new String [kc+1];
                 System.arraycopy(key, 0, keyNew, 0, kc);
                 key = keyNew;
                 Object[] valNew = new Object [kc+1];
                 System.arraycopy(val, 0, valNew, 0, kc);
                 val = valNew;
              }
              key[kc] = keyThis;
              val[kc] = valThis;
              ++kc;
          }
       }
       return new Object[] {key, val};
   }
}
