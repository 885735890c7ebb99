package xjava.learndeep;

import java.util.List;

/**
 *
 * <a name="xSimpleRBMTrainer"></a>
 * <p>Trains a restricted Boltzmann machine by contrastive divergence (CD-1)
 * on batches, with momentum, weight decay and a sparsity target for the hidden nodes.
 *
 *
 */
public class xSimpleRBMTrainer {
   private float learnRate;
   private float weightCost;
   private float momentum;
   private float sparsity;
   /**
    * RBM trained by the last call; a different RBM resets the changes below.
    */
   private xSimpleRBM rbm = null;
   /**
    * Last changes of the weights and biases of the trained RBM (for the momentum).
    */
   private float[][] dW;
   private float[] dVis;
   private float[] dHid;

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<< xSimpleRBMTrainer >>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Constructor.
 *
 * @param learnRate    Learning rate.
 * @param weightCost   Weight decay (L2 cost of the weights).
 * @param momentum     Part of the last change added to each change.
 * @param sparsity     Target mean probability of the hidden nodes to be on.
 */
   public xSimpleRBMTrainer(float learnRate, float weightCost, float momentum, float sparsity) {
      this.learnRate = learnRate;
      this.weightCost = weightCost;
      this.momentum = momentum;
      this.sparsity = sparsity;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>> xSimpleRBMTrainer <<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< learn >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * One CD-1 step over a batch.
 *
 * @param rbm           RBM to be trained.
 * @param batch         Visible states of the training items.
 * @param sampleVis     Reconstruct with sampled visible states instead of probabilities?
 * @return              Squared reconstruction error, summed over the nodes, mean over the batch.
 */
   public double learn(xSimpleRBM rbm, List<float[]> batch, boolean sampleVis) {
      int nh = rbm.hidBias.length;
      int nv = rbm.visBias.length;
      // The momentum state belongs to one RBM. Training another RBM resets it, so alternating
      // between RBMs loses the momentum each time.
      if (rbm != this.rbm) {
         this.rbm = rbm;
         dW = new float[nh][nv];
         dVis = new float[nv];
         dHid = new float[nh];
      }
      float[][] gW = new float[nh][nv];
      double[] gVis = new double[nv];
      double[] gHid = new double[nh];
      double[] meanH = new double[nh];
      double err = 0;
      for (float[] v0 : batch) {
         // positive phase on the data, negative phase on its reconstruction
         float[] p0 = rbm.propUp(v0);
         // The hidden states are sampled, but the reconstruction stays as probabilities unless
         // sampleVis is set.
         float[] v1 = rbm.propDown(rbm.sample(p0));
         if (sampleVis) v1 = rbm.sample(v1);
         // The negative phase uses hidden probabilities, not samples.
         float[] p1 = rbm.propUp(v1);
         for (int i = 0; i < nh; i++) {
            float[] g = gW[i];
            for (int j = 0; j < nv; j++) {
               // This accumulates <v h> on the data minus <v h> on the reconstruction, to be
               // averaged over the batch below.
               g[j] += p0[i]*v0[j] - p1[i]*v1[j];
            }
            gHid[i] += p0[i] - p1[i];
            meanH[i] += p0[i];
         }
         for (int j = 0; j < nv; j++) {
            gVis[j] += v0[j] - v1[j];
            // The error is measured against v1, which is sampled when sampleVis is set.
            err += (v0[j] - v1[j])*(v0[j] - v1[j]);
         }
      }
      int n = batch.size();
      for (int i = 0; i < nh; i++) {
         float[] w = rbm.weights[i];
         for (int j = 0; j < nv; j++) {
            // The weight decay pulls each weight towards 0 in proportion to its current value.
            dW[i][j] = momentum*dW[i][j] + learnRate*(gW[i][j]/n - weightCost*w[j]);
            w[j] += dW[i][j];
         }
         // the hidden biases are also drawn towards the sparsity target
         dHid[i] = momentum*dHid[i] + learnRate*(float)((gHid[i] + sparsity*n - meanH[i])/n);
         rbm.hidBias[i] += dHid[i];
      }
      for (int j = 0; j < nv; j++) {
         dVis[j] = momentum*dVis[j] + learnRate*(float)(gVis[j]/n);
         rbm.visBias[j] += dVis[j];
      }
      // The batch list is kept by reference for freeEnergy(), not copied.
      rbm.lastBatch = batch;
      return err/n;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> learn <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
