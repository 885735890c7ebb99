package xjava.learndeep;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JFrame;

/**
 *
 * <a name="xGenerativeMnistDBN"></a>
 * <p>Generates characters with a deep belief network written by xBinaryMnistDBN:
 * for each digit the label nodes of the top RBM are clamped, the top RBM runs
 * Gibbs steps, and its state is passed down through the lower RBMs to the pixels.
 * The digits 0..9 are shown side by side and renewed continuously.
 *
 *
 */
public class xGenerativeMnistDBN extends Canvas {
   public int rows;
   public int cols;
   public int numLabels;
   public xSimpleRBM[] rbms;
   /**
    * Current states of the top RBM's visible nodes, one chain for each label.
    */
   private float[][] states;
   /**
    * Grey values of the generated characters, one for each label.
    */
   int[][] outputs;

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Reads the network and shows generated characters until the window is closed.
 *
 * @param dbnFile   Network file written by xBinaryMnistDBN.
 */
   public static void start(File dbnFile) {
      xGenerativeMnistDBN gen = load(dbnFile);
      if (gen == null) return;
      // The network is read before this check, so an unreadable file is still reported without a
      // display. The JFrame is only created afterwards, because creating it fails when there is no
      // display.
      if (GraphicsEnvironment.isHeadless()) {
         System.out.println("no display: generated characters can not be shown");
         return;
      }
      JFrame frame = new JFrame("MNIST Generate");
      // Closing the window exits the program; it is the only way out of the loop below.
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      // Each character is drawn three times enlarged, with a 1 pixel gap between characters and
      // around the edge. For example, 10 labels of 28x28 give a window of 10*(3*28 + 1) + 1 = 851
      // by 3*28 + 2 = 86 pixels. This must match the offsets in paint().
      gen.setSize(gen.numLabels*(3*gen.cols + 1) + 1, 3*gen.rows + 2);
      frame.add(gen);
      frame.pack();
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
      // A new sample is generated and shown every 200 ms, until the window is closed.
      while (true) {
         gen.update();
         gen.repaint();
         try {
            Thread.sleep(200L);
         } catch (InterruptedException ex) {
         }
      }
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> start <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< load >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Reads a network file; prints a message and gives null when it can not be read.
 */
   static xGenerativeMnistDBN load(File dbnFile) {
      try (DataInputStream in = new DataInputStream(
              new BufferedInputStream(new FileInputStream(dbnFile)))) {
         // The fields are read in the order the network file stores them: rows, cols, the number
         // of labels, the number of RBMs, then for each RBM its two sizes, its weights, its
         // visible biases and its hidden biases.
         if (in.readInt() != xBinaryMnistDBN.MAGIC) {
            System.out.println("not a network file: " + dbnFile);
            return null;
         }
         xGenerativeMnistDBN gen = new xGenerativeMnistDBN();
         gen.rows = in.readInt();
         gen.cols = in.readInt();
         gen.numLabels = in.readInt();
         gen.rbms = new xSimpleRBM[in.readInt()];
         for (int l = 0; l < gen.rbms.length; l++) {
            // Java evaluates arguments from left to right, so the first int read is numVisible and
            // the second is numHidden.
            xSimpleRBM rbm = new xSimpleRBM(in.readInt(), in.readInt(), false);
            // The weights are read row by row, one row for each hidden node, matching the layout
            // of xSimpleRBM.weights.
            for (float[] w : rbm.weights) {
               for (int j = 0; j < w.length; j++) w[j] = in.readFloat();
            }
            for (int j = 0; j < rbm.visBias.length; j++) rbm.visBias[j] = in.readFloat();
            for (int i = 0; i < rbm.hidBias.length; i++) rbm.hidBias[i] = in.readFloat();
            gen.rbms[l] = rbm;
         }
         // Every chain starts with all visible nodes of the top RBM at 0.
         gen.states = new float[gen.numLabels][gen.rbms[gen.rbms.length-1].visBias.length];
         gen.outputs = new int[gen.numLabels][gen.rows*gen.cols];
         return gen;
      } catch (IOException ex) {
         System.out.println("can not read network file " + dbnFile + ": " + ex);
         return null;
      }
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> load <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< update >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * One Gibbs step of the top RBM for each label (label nodes clamped), passed
 * down to the pixels as probabilities.
 */
   void update() {
      xSimpleRBM top = rbms[rbms.length-1];
      for (int k = 0; k < numLabels; k++) {
         float[] v = states[k];
         // The label nodes are the last numLabels visible nodes of the top RBM. The first nv nodes
         // are what the RBM below produces.
         int nv = v.length - numLabels;
         // The labels are clamped again on every step, because sample() below overwrites them in
         // the stored state.
         for (int j = 0; j < numLabels; j++) v[nv + j] = (j == k) ? 1f : 0f;
         float[] p = top.propDown(top.sample(top.propUp(v)));
         // The chain keeps sampled binary states, while the probabilities p are what is drawn.
         states[k] = top.sample(p);
         // the label part is cut off; the probabilities are passed down
         float[] x = Arrays.copyOf(p, nv);
         // Only the lower RBMs are passed through, from the top down to rbms[0], whose visible
         // nodes are the rows*cols pixels.
         for (int l = rbms.length-2; l >= 0; l--) {
            x = rbms[l].propDown(x);
         }
         // Probabilities 0..1 become grey values 0..255. For example, 0.5 gives 127.5, which
         // Math.round makes 128.
         float[] grey = xUtilities.fromBinary(x, 255f);
         int[] out = new int[grey.length];
         for (int i = 0; i < grey.length; i++) {
            out[i] = Math.round(grey[i]);
         }
         // A new array is stored rather than the old one being overwritten, so paint() always
         // reads one finished character.
         outputs[k] = out;
      }
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> update <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< paint >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Draws the generated characters, three times enlarged, grey on black.
 */
   @Override
   public void paint(Graphics g) {
      for (int k = 0; k < numLabels; k++) {
         BufferedImage img = new BufferedImage(cols, rows, BufferedImage.TYPE_BYTE_GRAY);
         // The raster takes cols*rows values, row after row, each in 0..255.
         img.getRaster().setPixels(0, 0, cols, rows, outputs[k]);
         g.drawImage(img, 1 + k*(3*cols + 1), 1, 3*cols, 3*rows, null);
      }
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> paint <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
