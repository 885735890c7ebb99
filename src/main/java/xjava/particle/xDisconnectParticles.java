package xjava.particle;

import java.io.PrintStream;

import xjava.morph.xnnMorphOps;

/**
 * Disconnects halfway connected particles of a mask at their bottle necks and labels them
 * (the "old algorithm" of the plugin xDisconnect_Particles).  Small holes and particles are
 * removed first, adjacent labels are always separated by a gap.
 * Connectivity is 8 in 2D and 26 in 3D.
 */
public class xDisconnectParticles {

   // print stream; its lines have the form "step N (k): ..." read by the plugin's progress timer
   public static PrintStream ps = System.out;

   /** disconnection level: 0 no disconnection, 1 disconnection at any narrowing */
   public double kval = 0.8;
   /** voxel size */
   public double dx = 1.0, dy = 1.0, dz = 1.0;
   /** subtract void border around the volume (in x and y) */
   public boolean adjBorder = false;
   /** sigma in x, y, z (physical units) of the Gauss filter of the distance map, or null */
   public double[] sigmaxyz = null;
   /** half widths ceil(2 sigma + 1) of the Gauss filter; xDiscPartLabeln derives them from sigmaxyz and the voxel size */
   public int[] hwidxyz = null;
   /** holes smaller than this number of voxels are filled (0: off) */
   public int maxHole = 0;
   /** particles smaller than this number of voxels are removed (0: off) */
   public int maxPart = 0;
   /** ImageJ image type, RGB (4) has opaque black as background, all others 0 */
   public int colType = 0;
   /** logging interval as set by the caller (this algorithm logs per step) */
   public int logAnz = 1;
   /** display (0: none) as set by the caller; nothing is displayed here */
   public int doDisp = 0;
   /** number of threads */
   public int anzThr = 1;

   /** size of the (possibly trimmed) volume */
   public int mx, my, mz;
   /** the particles: flat voxel indices in the mx*my*mz volume, label = index+1 */
   public int[][] prt = null;

   // the particle mask
   private boolean[] mask = null;

   /**
    * Grabs the particles (all voxels differing from the background) from a flat data buffer,
    * optionally after subtracting void borders in x and y (mx, my are then reduced).
    *
    * @param mxyz size of the volume {mx, my, mz}
    * @param buf data buffer, index x + y*mx + z*mx*my
    */
   public void grabParticlesFromBuffer(int[] mxyz, int[] buf) {
      // The size-distribution object only grabs the voxels here. Logging is off and the boolean
      // border switch becomes its int flag.
      xParticleSizeDistribution psd = new xParticleSizeDistribution();
      psd.doLog = 0;
      psd.colType = colType;
      psd.adjBorder = adjBorder ? 1 : 0;
      psd.grabParticlesFromBuffer(mxyz, buf);
      mx = psd.mx;
      my = psd.my;
      mz = psd.mz;
      // The mask is sized after grabbing because subtracting the void border may have reduced mx
      // and my.
      mask = new boolean[mx * my * mz];
      // Particle voxels come as flat indices into the possibly trimmed volume. Each one sets its
      // mask element.
      for (int b = 0; b < psd.part.length; b++)
         for (int i = 0; i < psd.part[b].length; i++) mask[psd.part[b][i]] = true;
      ps.println("grabbed " + psd.parvol + " particle voxels of " + mx + " x " + my + " x " + mz);
   }

   /**
    * Removes small holes and particles, disconnects the particles at level kval, separates and
    * labels them into prt.
    */
   public void disconnect() {
      // A single slice is treated as 2D with 8-connectivity, every stack as 3D with 26.
      int conn = (mz == 1) ? 8 : 26;

      // The printed step numbers count down from 3 to 0, so the last line reads "step 0".
      ps.println("step 3 (" + kval + "): remove holes < " + maxHole + " and particles < " + maxPart + " voxels");
      // Holes are filled by opening the inverted mask. Every background component below maxHole
      // voxels, including one touching the border, becomes foreground.
      if (maxHole > 0) {
         boolean[] holes = new boolean[mask.length];
         for (int i = 0; i < mask.length; i++) holes[i] = !mask[i];
         holes = xnnMorphOps.bwareaopen(mx, my, mz, holes, maxHole);
         for (int i = 0; i < mask.length; i++) mask[i] = !holes[i];
      }
      // This runs after the hole filling, so a particle that filling made large enough is kept.
      if (maxPart > 0) mask = xnnMorphOps.bwareaopen(mx, my, mz, mask, maxPart);

      // distances are tracked in steps of half the smallest voxel size
      ps.println("step 2 (" + kval + "): distance map, disconnect at bottle necks and label");
      // Example of the distance step: dx = dy = 1, dz = 2 gives 0.5.
      int[] labels;
      if (mz == 1)
         labels = xDiscPartLabeln.discLabeln(mx, my, dx, dy, mask, kval, conn,
               0.5 * Math.min(dx, dy), sigmaxyz, false, anzThr);
      else
         labels = xDiscPartLabeln.discLabeln(mx, my, mz, dx, dy, dz, mask, kval, conn,
               0.5 * Math.min(dx, Math.min(dy, dz)), sigmaxyz, false, anzThr);

      ps.println("step 1 (" + kval + "): separate adjacent labels");
      // sepLabels takes and returns a list of label volumes; only the one volume is passed.
      labels = xDiscPartLabeln.sepLabels(mx, my, mz, conn, new int[][] {labels})[0];

      // Particle b of prt carries the label b+1.
      prt = xDiscPartLabeln.labelnBuf(labels);
      ps.println("step 0 (" + kval + "): " + prt.length + " particles");
   }

}
