package xjava.learndeep;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * <a name="xBinaryMnistDBN"></a>
 * <p>Deep belief network of stacked binary restricted Boltzmann machines learning
 * the characters of the M-NIST database.  The top RBM sees the layer below together
 * with one node per label, so the network recognises characters and
 * can generate a chosen digit (xGenerativeMnistDBN).
 *
 *
 */
public class xBinaryMnistDBN {
   /**
    * First int of the network file.
    */
   static final int MAGIC = 0x78444E42;
   static final int NUM_LABELS = 10;
   private static final int BATCH = 30;
   private static final float BIN_THRES = 30f;

   private File labels;
   private File images;
   private File saveTo = null;
   private int verbose = 0;
   private int anzTrain = 100;
   private int anzIters = 1001;
   private double testSetPart = 0.3;
   private int[] layers = {500, 500, 2000};
   private xMnistDatasetReader reader;
   private xSimpleRBM[] rbms;

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< xBinaryMnistDBN >>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Constructor.
 *
 * @param labels   Labels from M-NIST database.
 * @param images   Images from M-NIST database.
 */
   public xBinaryMnistDBN(File labels, File images) {
      this.labels = labels;
      this.images = images;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> xBinaryMnistDBN <<<<<<<<<<<<<<<<<<<<<<<<<<<<<

/**
 * Level of output: 0 silent, 1 or more progress.
 */
   public void setVerbose(int verbose) {
      this.verbose = verbose;
   }
/**
 * File the trained network is written to (null: not written).
 */
   public void setSaveTo(File saveTo) {
      this.saveTo = saveTo;
   }
/**
 * Characters read at least for each digit.
 */
   public void setAnzTrain(int anzTrain) {
      this.anzTrain = anzTrain;
   }
/**
 * Training iterations (batches) for each layer.
 */
   public void setAnzIters(int anzIters) {
      this.anzIters = anzIters;
   }
/**
 * Part of the characters moved to the test set.
 */
   public void setTestSetPart(double testSetPart) {
      this.testSetPart = testSetPart;
   }
/**
 * Numbers of hidden nodes, from the bottom layer to the top.
 */
   public void setLayers(int[] layers) {
      this.layers = layers;
   }

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< initialize >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Reads the characters and builds the stack of RBMs; the top one gets the label nodes
 * in addition.
 */
   public void initialize() {
      reader = new xMnistDatasetReader(labels, images, testSetPart, anzTrain, verbose > 0);
      rbms = new xSimpleRBM[layers.length];
      int numVis = reader.cols*reader.rows;
      for (int l = 0; l < layers.length; l++) {
         // Only the top RBM gets the label nodes; e.g. with 28x28 characters and the default
         // layers the sizes are 784-500, 500-500 and 510-2000.
         if (l == layers.length-1) numVis += NUM_LABELS;
         rbms[l] = new xSimpleRBM(numVis, layers[l], false);
         numVis = layers[l];
      }
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> initialize <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Trains layer after layer, tests the recognition on the test set and writes the network.
 */
   public void start() {
      for (int l = 0; l < rbms.length; l++) {
         xSimpleRBMTrainer trainer = new xSimpleRBMTrainer(0.2f, 0.001f, 0.2f, 0.1f);
         for (int it = 0; it < anzIters; it++) {
            List<float[]> batch = new ArrayList<float[]>();
            for (int b = 0; b < BATCH; b++) {
               // Lower RBMs are trained before layer l, so the inputs pass up through finished
               // layers.
               batch.add(input(reader.getTrainingItem(), l, true));
            }
            double err = trainer.learn(rbms[l], batch, false);
            // With the default 1001 iterations the last one, 1000, also falls on the 100 step.
            if ((verbose > 0) && ((it%100 == 0) || (it == anzIters-1))) {
               System.out.println("layer " + l + ", iteration " + it + ": error = " + err +
                                  ", energy = " + rbms[l].freeEnergy());
            }
         }
      }
      int correct = 0;
      for (xMnistItem item : reader.testItems) {
         // With no test items the percentage is 0/0 and prints NaN.
         if (classify(item) == item.label) correct++;
      }
      if (verbose > 0) {
         System.out.println("test: " + correct + " of " + reader.testItems.size() +
                            " characters recognised (" +
                            String.format("%.1f", 100.0*correct/reader.testItems.size()) + " %)");
      }
      if (saveTo != null) save();
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> start <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< input >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Visible states of RBM l for a character: the binarised character passed up
 * through the layers below (sampled or as probabilities), with the label nodes
 * for the top RBM.
 */
   private float[] input(xMnistItem item, int l, boolean doSample) {
      float[] raw = new float[item.data.length];
      for (int i = 0; i < raw.length; i++) {
         raw[i] = item.data[i];
      }
      // The bytes are copied to float[] because convertToBinary takes float values.
      float[] x = xUtilities.convertToBinary(raw, BIN_THRES);
      for (int k = 0; k < l; k++) {
         x = rbms[k].propUp(x);
         // States are sampled only in training; classify passes probabilities up.
         if (doSample) x = rbms[k].sample(x);
      }
      if (l == rbms.length-1) {
         // Arrays.copyOf zero-fills the added nodes, so only the true label is set.
         x = Arrays.copyOf(x, x.length + NUM_LABELS);
         x[x.length - NUM_LABELS + item.label] = 1f;
      }
      return x;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> input <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< classify >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * The label whose nodes give the lowest free energy of the top RBM.
 */
   private int classify(xMnistItem item) {
      xSimpleRBM top = rbms[rbms.length-1];
      float[] x = input(item, rbms.length-1, false);
      int best = 0;
      // Ties keep the lower label because of the strict <.
      double minF = Double.MAX_VALUE;
      for (int k = 0; k < NUM_LABELS; k++) {
         // All label nodes are cleared on each pass so exactly one is on; this also clears the
         // true label that input set.
         Arrays.fill(x, x.length - NUM_LABELS, x.length, 0f);
         x[x.length - NUM_LABELS + k] = 1f;
         double f = top.freeEnergy(x);
         if (f < minF) {
            minF = f;
            best = k;
         }
      }
      return best;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> classify <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< save >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Writes the network: magic, rows, cols, number of labels, number of layers, then for
 * each layer its sizes, weights and biases.
 */
   private void save() {
      // getAbsoluteFile gives a bare file name a parent directory.
      File dir = saveTo.getAbsoluteFile().getParentFile();
      if (dir != null) dir.mkdirs();
      // try-with-resources flushes and closes even when writing fails.
      try (DataOutputStream out = new DataOutputStream(
              new BufferedOutputStream(new FileOutputStream(saveTo)))) {
         // DataOutputStream writes big-endian; a reader must read these fields in this order.
         out.writeInt(MAGIC);
         out.writeInt(reader.rows);
         out.writeInt(reader.cols);
         out.writeInt(NUM_LABELS);
         out.writeInt(rbms.length);
         for (xSimpleRBM rbm : rbms) {
            // For the top RBM the visible count includes the label nodes.
            out.writeInt(rbm.visBias.length);
            out.writeInt(rbm.hidBias.length);
            // Weights are written row after row in their array order.
            for (float[] w : rbm.weights) {
               for (float f : w) out.writeFloat(f);
            }
            for (float f : rbm.visBias) out.writeFloat(f);
            for (float f : rbm.hidBias) out.writeFloat(f);
         }
      } catch (IOException ex) {
         throw new RuntimeException("can not write network file " + saveTo + ": " + ex, ex);
      }
      if (verbose > 0) System.out.println("network written to " + saveTo);
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> save <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
