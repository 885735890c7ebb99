/*
 * Parses command-line options and runs one of three demos. These are interactive training of a
 * single RBM on MNIST digits, training of a deep network with layer sizes from -n that is stored
 * to a file, and generation from such a stored network. The options come back from xArgs as an
 * array in the order of the put calls, and the parsing block reads them in that same order. Only
 * the first selected mode runs, checked as -rbm, then -dbn, then -gen.
 */
package xjava.learndeep;

import java.io.File;

import xjava.file.xFile;
import xjava.utilities.xArgs;

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< xDemo >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 *
 * <a name="xDemo"></a>
 * <p>Demo program for deep learning by using restricted Boltzmann machines.
 *
 *
 */
public class xDemo {


/**
 * Main method of the program.
 * 
 * @param foundEntries list of arguments
 */
   public static void main(String[] foundEntries) {
      // Default file locations, used when -i, -l or -b are not given; the parsing below turns any
      // backslashes in given paths into slashes.
      String trImaFiln = "E:/Data/Images/DNN/train-images-idx3-ubyte.gz";
      String trLabFiln = "E:/Data/Images/DNN/train-labels-idx1-ubyte.gz";
      String dbnFiln = "E:/Data/Alex/xjava/learndeep/dbn.bin";
      String dispFilnam = null;
      int anzTrain = 100;
      int numIt = 1001;
      int anzTest = 1000;
      // Number of training items per update in the single-RBM demo, set by -a.
      int anzPerTrain = 30;
      // Write interval for the RBM display images; at 1, every repaint after an update is written.
      int writeInc = 1;
      double part  = 0.3;
      // Default layer sizes; they also form the default shown in the usage text, 500 500 2000.
      int[] layers = {500, 500, 2000};
      String layersDef = "";
      for (int i = 0; i < layers.length; i++) {
         layersDef += layers[i] + " ";
      }

      boolean rbm = false;
      boolean dbn = false;
      boolean generate = false;
      boolean disp  = false;
      int verbose = 0;


//  dummy call in order to get usage information
      if (foundEntries.length == 0) {
         // An empty argument list is replaced by -u so that xArgs prints the usage text.
         foundEntries = new String [1];
         foundEntries[0] = "-u";
      }
      Object[] objFound;
      objFound = xArgs.getArgs(foundEntries,
                               "xjava.learndeep.xDemo",
                     "This is a demo program for deep learning by using restricted Botzmann machines.  Example calls:\n" +
                     "$ java xjava.learndeep.xDemo -l E:/Data/Images/DNN/train-labels-idx1-ubyte.gz -i E:/Data/Images/DNN/train-images-idx3-ubyte.gz -rbm -d -v -u\n" +
                     "$ java xjava.learndeep.xDemo -l E:/Data/Images/DNN/train-labels-idx1-ubyte.gz -i E:/Data/Images/DNN/train-images-idx3-ubyte.gz -b E:/Data/Images/DNN/dbn.bin -dbn -d -v\n" +
                     "$ java xjava.learndeep.xDemo -b E:/Data/Images/DNN/dbn.bin -gen -d -v",
                               new xArgs().
                                  put("-i  <MNIST-images.gz>",
                                      's',
                                      "Path to M-NIST image data set." +
                                      "  (Default: '"+ trImaFiln + "')").
                                  put("-l  <MNIST-labels.gz>",
                                      's',
                                      "Path to M-NIST labels data set." +
                                      "  (Default: '"+ trLabFiln + "')").
                                  put("-b  <dbn.bin>",
                                      's',
                                      "Path to binary input or output data set for storing network." +
                                      "  (Default: '"+ dbnFiln + "')").
                                  put("-o  <dispFile>",
                                      's',
                                      "Path with file name to .png-file for output." +
                                      "  (Default: '"+ dispFilnam + "')").
                                  put("-t  <#train>",
                                      'i',
                                      "Number of training characters that should be at least" +
                                      " loaded from the M-NIST data base for each character." +
                                      "  (Default: '"+ anzTrain + "')").
                                  put("-r  <#iter>",
                                      'i',
                                      "Number of training iterations that should be performed for each layer." +
                                      "  (Default: '"+ numIt + "')").
                                  put("-s  <#train>",
                                      'i',
                                      "Number of test characters that should be run for testing." +
                                      "  (Default: '"+ anzTest + "')").
                                  put("-a  <#anzPerTrain>",
                                      'i',
                                      "Number of test characters per training iteration." +
                                      "  (Default: '"+ anzPerTrain + "')").
                                  put("-w  <#writeInc>",
                                      'i',
                                      "Increment for writing output images (only valid together with option -o)." +
                                      "  (Default: '"+ writeInc + "')").
                                  put("-p  <part>",
                                      'd',
                                      "Part of characters that should be moved to the test set." +
                                      "  The remaining characters will be assigned to the training set." +
                                      "  (Default: '"+ part + "')").
                                  put("-n  <[nodes1,nodes2,...]>",
                                      'i',
                                      "For an arbitrary number of layers, define number of nodes per layer." +
                                      "  (Default: '"+ layersDef.trim() + "')",0).
                                  put("-rbm",
                                      'b',
                                      "Run single restricted Boltzmann machine (RBM)?" +
                                      "  (Default: " + rbm + ")").
                                  put("-dbn",
                                      'b',
                                      "Run deep Boltzmann network (DBN)?" +
                                      "  (Default: " + dbn + ")").
                                  put("-gen",
                                      'b',
                                      "Run generator for deep Boltzmann network?" +
                                      "  (Default: " + generate + ")").
                                  put("-d",
                                      'b',
                                      "Display plots?" +
                                      "  (Default: " + disp + ")").
                                  put("-v",
                                      'i',
                                      "Verbose?" +
                                      "  (Default: " + verbose + ")",0));
      // obi indexes objFound in the order of the sixteen put calls, from -i to -v; adding or
      // reordering an option needs the same change here.
      int obi = 0;
      if (objFound[obi++] != null) trImaFiln   = ((String)objFound[obi-1]).replace('\\','/');
      if (objFound[obi++] != null) trLabFiln = ((String)objFound[obi-1]).replace('\\','/');
      if (objFound[obi++] != null) dbnFiln = ((String)objFound[obi-1]).replace('\\','/');
      if (objFound[obi++] != null) dispFilnam = ((String)objFound[obi-1]).replace('\\','/');
      // anzTrain, numIt and part (from -t, -r and -p) reach only the deep network below; the
      // single RBM keeps its own defaults for these.
      if (objFound[obi++] != null) anzTrain   = ((Integer)objFound[obi-1]).intValue();
      if (objFound[obi++] != null) numIt      = ((Integer)objFound[obi-1]).intValue();
      if (objFound[obi++] != null) anzTest    = ((Integer)objFound[obi-1]).intValue();
      if (objFound[obi++] != null) anzPerTrain = ((Integer)objFound[obi-1]).intValue();
      if (objFound[obi++] != null) writeInc = ((Integer)objFound[obi-1]).intValue();
      if (objFound[obi++] != null) part = ((Double)objFound[obi-1]).doubleValue();
      // -n takes a list of integers that replaces the default layer sizes as a whole.
      if (objFound[obi++] != null) layers = ((int[])objFound[obi-1]);
      // disp is still false here because -d is read further down, so each of -rbm, -dbn and -gen
      // becomes true when given. Moving the -d line above these would invert them whenever -d is
      // set.
      if (objFound[obi++] != null) rbm  = (!disp);
      if (objFound[obi++] != null) dbn  = (!disp);
      if (objFound[obi++] != null) generate  = (!disp);
      if (objFound[obi++] != null) disp  = (!disp);
      // -v is read as a list of integers: its first value becomes the level, and a bare -v gives
      // level 1.
      if (objFound[obi++] != null) {
         int[] levels = ((int[])objFound[obi-1]);
         if (levels.length > 0) {
            verbose = levels[0];
         } else {
            verbose = 1;
         }
      }


      if (rbm) {

         File trainLabels = new File(trLabFiln);
         File trainImages = new File(trImaFiln);
         // A missing file only prints a message; the demo still goes on with it.
         if (!trainLabels.isFile()) {
            System.out.println("invalid MNIST labels file: " + trLabFiln);
         }
         if (!trainImages.isFile()) {
            System.out.println("invalid MNIST images file: " + trImaFiln);
         }

         xBinaryMnistRBM theRBM = new xBinaryMnistRBM(trainLabels, trainImages);
         theRBM.doDisp = disp;
         // Any verbosity level above zero turns on the RBM's error logging.
         theRBM.doLog = verbose > 0;
         theRBM.initialize();
         if (dispFilnam != null) {
            // The parent directory of the output file is created first; a bare name without a
            // slash needs none.
            if (dispFilnam.indexOf('/') >= 0) {
               xFile.mkdir(dispFilnam.substring(0,dispFilnam.lastIndexOf('/')));
            }
         }
         theRBM.dispFilnam = dispFilnam;
         theRBM.writeInc = writeInc;
         // start runs an endless loop, so main does not return from here.
         theRBM.start(anzPerTrain);

      } else if (dbn) {

         File trainLabels = new File(trLabFiln);
         File trainImages = new File(trImaFiln);
         File dbnFile = null;
         // dbnFiln starts with a default and is only ever replaced by a given path, so the file
         // object is always created.
         if (dbnFiln != null) dbnFile = new File(dbnFiln);
         if (!trainLabels.isFile()) {
            System.out.println("invalid MNIST labels file: " + trLabFiln);
         }
         if (!trainImages.isFile()) {
            System.out.println("invalid MNIST images file: " + trImaFiln);
         }

         xBinaryMnistDBN theDBN = new xBinaryMnistDBN(trainLabels, trainImages);
         theDBN.setVerbose(verbose);
         theDBN.setSaveTo(dbnFile);
         theDBN.setAnzTrain(anzTrain);
         theDBN.setAnzIters(numIt);
         theDBN.setTestSetPart(part);
         theDBN.setLayers(layers);
         theDBN.initialize();
         theDBN.start();

      } else if (generate) {

         File dbnFile = new File(dbnFiln);
         // An absent network file only prints a message before generation is attempted.
         if (!dbnFile.isFile()) {
            System.out.println("invalid dbn file: " + dbnFiln);
         }
         xGenerativeMnistDBN.start(dbnFile);
      }
   }

}
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>> xDemo <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
