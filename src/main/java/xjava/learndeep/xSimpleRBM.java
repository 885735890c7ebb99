package xjava.learndeep;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 *
 * <a name="xSimpleRBM"></a>
 * <p>Restricted Boltzmann machine with binary hidden and visible nodes.
 *
 *
 */
public class xSimpleRBM {
   /**
    * Weights, one row of numVisible weights for each hidden node.
    */
   public float[][] weights;
   public float[] visBias;
   public float[] hidBias;
   /**
    * Batch of the last training step; its free energy is given by freeEnergy().
    */
   List<float[]> lastBatch = null;
   private Random rand = new Random();

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< xSimpleRBM >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Constructor; the weights start small at random, the biases at 0.
 *
 * @param numVisible   Number of visible nodes.
 * @param numHidden    Number of hidden nodes.
 * @param gaussVis     Real-valued visible nodes? Not evaluated: every caller passes false.
 */
   public xSimpleRBM(int numVisible, int numHidden, boolean gaussVis) {
      // Each row weights[i] belongs to one hidden node. propUp reads a row, and propDown adds
      // whole rows.
      weights = new float[numHidden][numVisible];
      for (int i = 0; i < numHidden; i++) {
         for (int j = 0; j < numVisible; j++) {
            // The starting weights are normal with a standard deviation of 0.01.
            weights[i][j] = (float)(0.01*rand.nextGaussian());
         }
      }
      visBias = new float[numVisible];
      hidBias = new float[numHidden];
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> xSimpleRBM <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< propUp >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Probabilities of the hidden nodes to be on, sigmoid(hidBias + W v).
 *
 * @param v   Visible states.
 */
   public float[] propUp(float[] v) {
      float[] h = new float[hidBias.length];
      for (int i = 0; i < h.length; i++) {
         // The sum is kept in double to limit rounding over many inputs, for example 784 pixels.
         double a = hidBias[i];
         float[] w = weights[i];
         for (int j = 0; j < v.length; j++) {
            a += w[j]*v[j];
         }
         // For a very negative a, exp(-a) becomes infinity and h[i] becomes 0, never NaN.
         h[i] = (float)(1/(1 + Math.exp(-a)));
      }
      return h;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> propUp <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< propDown >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Probabilities of the visible nodes, sigmoid(visBias + W^T h).
 *
 * @param h   Hidden states.
 */
   public float[] propDown(float[] h) {
      double[] a = new double[visBias.length];
      for (int j = 0; j < a.length; j++) a[j] = visBias[j];
      for (int i = 0; i < h.length; i++) {
         // Zero states add nothing, and binary samples are often 0, so their rows are skipped.
         if (h[i] == 0) continue;
         float[] w = weights[i];
         for (int j = 0; j < a.length; j++) {
            a[j] += h[i]*w[j];
         }
      }
      float[] v = new float[a.length];
      for (int j = 0; j < a.length; j++) {
         v[j] = (float)(1/(1 + Math.exp(-a[j])));
      }
      return v;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> propDown <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< sample >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Binary states drawn with the given probabilities.
 */
   public float[] sample(float[] p) {
      float[] s = new float[p.length];
      for (int i = 0; i < p.length; i++) {
         // nextFloat() lies in [0, 1), so p = 1 always gives 1 and p = 0 always gives 0.
         s[i] = (rand.nextFloat() < p[i]) ? 1f : 0f;
      }
      return s;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> sample <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< freeEnergy >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Free energy F(v) = -visBias.v - sum_i log(1 + exp(hidBias_i + W_i.v)).
 *
 * @param v   Visible states.
 */
   public double freeEnergy(float[] v) {
      double f = 0;
      for (int j = 0; j < v.length; j++) {
         f -= visBias[j]*v[j];
      }
      for (int i = 0; i < hidBias.length; i++) {
         double a = hidBias[i];
         float[] w = weights[i];
         for (int j = 0; j < v.length; j++) {
            a += w[j]*v[j];
         }
         // log(1 + exp(a)) without overflow
         f -= (a > 0) ? a + Math.log1p(Math.exp(-a)) : Math.log1p(Math.exp(a));
      }
      return f;
   }
/**
 * Mean free energy of the batch of the last training step; 0 before training.
 */
   public double freeEnergy() {
      if (lastBatch == null) return 0;
      double f = 0;
      for (float[] v : lastBatch) {
         f += freeEnergy(v);
      }
      return f/lastBatch.size();
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> freeEnergy <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< iterator >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Endless Gibbs chain starting from the visible states seed: each step
 * samples the hidden states from the visible ones and then new visible states.
 *
 * @param seed   Visible states to start from.
 */
   public Iterator<xRBMtuple> iterator(final float[] seed) {
      return new Iterator<xRBMtuple>() {
         // v starts as the seed array itself and is then replaced by new arrays, so the seed is
         // never written to.
         private float[] v = seed;
         public boolean hasNext() {
            return true;
         }
         public xRBMtuple next() {
            float[] h = sample(propUp(v));
            v = sample(propDown(h));
            return new xRBMtuple(v, h);
         }
      };
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> iterator <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
