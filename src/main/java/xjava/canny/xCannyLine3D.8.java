package xjava.canny;
import java.io.PrintStream;
import xjava.region.xRegGrow3D_27;

/** Canny edge detection filtering extensions for 3D */
public class xCannyLine3D
{ private static final float[] ANGLES_0= { 0, (float)(Math.PI/2), 0,
      (float)(Math.PI/4), 0, (float)(Math.PI/2), (float)(3*Math.PI/4),
      0, (float)(Math.PI/2), (float)(Math.PI/4), (float)(Math.PI/4),
      (float)(3*Math.PI/4), (float)(3*Math.PI/4)};
  private static final float[] ANGLES_1={ 0, 0, (float)(Math.PI/2), 0,
      (float)(Math.PI/4), (float)(Math.PI/4), 0,
      (float)(-Math.PI/4), (float)(-Math.PI/4), (float)(Math.PI/4),
      (float)(-Math.PI/4), (float)(Math.PI/4), (float)(-Math.PI/4) };

  /** Optimised 3D NMS for negative plate detection */
  public static void canny3DSheetNegNMS2(double[] data, double[] out,
      double[][] dir, int[] cart, double[] theta)
  { // theta sqrd
    double[] tSq=new double[3];
    tSq[0]=theta[0]*theta[0];
    tSq[1]=theta[1]*theta[1];
    tSq[2]=theta[2]*theta[2];
    // directional weights
    double[] dw=new double[13];
    dw[0]=1/tSq[0];
    dw[1]=1/tSq[1];
    dw[2]=1/tSq[2];
    // Diagonal weights add the other squared thetas to 1/tSq[0] rather than their reciprocals;
    // example with theta all 2: dw[0]=0.25, dw[3]=0.25+4=4.25, dw[9]=8.25.
    dw[3]=(1/tSq[0])+tSq[1];
    dw[4]=dw[3];
    dw[5]=(1/tSq[0])+tSq[2];
    dw[6]=dw[5];
    dw[7]=(1/tSq[1])+tSq[2];
    dw[8]=dw[7];
    dw[9]=(1/tSq[0])+tSq[1]+tSq[2];
    dw[12]=dw[9];
    dw[11]=dw[9];
    dw[10]=dw[9];
    // Layout is x fastest, then y, then z: idx=x+y*w+z*wh, so data, out and each dir[i] need at
    // least cart[0]*cart[1]*cart[2] entries.
    int idx, w=cart[0], wh=cart[0]*cart[1];
    double dXX, dYY, dZZ, dXY1, dXY2, dXZ1, dXZ2,
      dYZ1, dYZ2, dXYZ1, dXYZ2, dXYZ3, dXYZ4, d, a, aa;
    int dIdx;
    // 2 negativity checks:
    // - opposite sided neighbours
    // - neighbourhood Hessian
    for (int x=0; x<cart[0]; x++)
    for (int y=0; y<cart[1]; y++)
    for (int z=0; z<cart[2]; z++)
    { idx=x+(y*w)+(z*wh);
      // Hessian components
      a=2*data[idx];
      // directional 2nd derivatives; out of range, only the last
      // direction of each group is compared (as 0)
      dXX=(x > 0 && x < cart[0]-1)?(data[idx-1]+data[idx+1]-a)*dw[0]:0;
      dYY=(y > 0 && y < cart[1]-1)?(data[idx-w]+data[idx+w]-a)*dw[1]:0;
      dZZ=(z > 0 && z < cart[2]-1)?(data[idx-wh]+data[idx+wh]-a)*dw[2]:0;
      // Out of range the first of a diagonal pair is +infinity and cannot win the minimum search,
      // while the second is 0; at a face d is therefore never positive and a border voxel is still
      // tested.
      dXY1=(x > 0 && x < cart[0]-1 && y > 0 && y < cart[1]-1)?
        (data[idx-1-w]+data[idx+1+w]-a)*dw[3]:Double.POSITIVE_INFINITY;
      dXY2=(x > 0 && x < cart[0]-1 && y > 0 && y < cart[1]-1)?
        (data[idx-1+w]+data[idx+1-w]-a)*dw[4]:0;
      dXZ1=(x > 0 && x < cart[0]-1 && z > 0 && z < cart[2]-1)?
        (data[idx-1-wh]+data[idx+1+wh]-a)*dw[5]:Double.POSITIVE_INFINITY;
      dXZ2=(x > 0 && x < cart[0]-1 && z > 0 && z < cart[2]-1)?
        (data[idx-1+wh]+data[idx+1-wh]-a)*dw[6]:0;
      dYZ1=(y > 0 && y < cart[1]-1 && z > 0 && z < cart[2]-1)?
        (data[idx-w-wh]+data[idx+w+wh]-a)*dw[7]:Double.POSITIVE_INFINITY;
      dYZ2=(y > 0 && y < cart[1]-1 && z > 0 && z < cart[2]-1)?
        (data[idx-w+wh]+data[idx+w-wh]-a)*dw[8]:0;
      dXYZ1=(x > 0 && x < cart[0]-1 && y > 0 && y < cart[1]-1 &&
          z > 0 && z < cart[2]-1)?
        (data[idx-1-w-wh]+data[idx+1+w+wh]-a)*dw[9]:Double.POSITIVE_INFINITY;
      dXYZ2=(x > 0 && x < cart[0]-1 && y > 0 && y < cart[1]-1 &&
          z > 0 && z < cart[2]-1)?
        (data[idx-1-w+wh]+data[idx+1+w-wh]-a)*dw[10]:Double.POSITIVE_INFINITY;
      dXYZ3=(x > 0 && x < cart[0]-1 && y > 0 && y < cart[1]-1 &&
          z > 0 && z < cart[2]-1)?
        (data[idx-1+w-wh]+data[idx+1-w+wh]-a)*dw[11]:Double.POSITIVE_INFINITY;
      dXYZ4=(x > 0 && x < cart[0]-1 && y > 0 && y < cart[1]-1 &&
          z > 0 && z < cart[2]-1)?
        (data[idx-1+w+wh]+data[idx+1-w-wh]-a)*dw[12]:0;
      // most negative direction
      d=dXX; dIdx=0;
      // Strict < keeps the earliest direction on ties, so with equal curvatures the axis
      // directions win over the diagonals.
      if (dYY < d) { d=dYY; dIdx=1; }
      if (dZZ < d) { d=dZZ; dIdx=2; }
      if (dXY1 < d) { d=dXY1; dIdx=3; }
      if (dXY2 < d) { d=dXY2; dIdx=4; }
      if (dXZ1 < d) { d=dXZ1; dIdx=5; }
      if (dXZ2 < d) { d=dXZ2; dIdx=6; }
      if (dYZ1 < d) { d=dYZ1; dIdx=7; }
      if (dYZ2 < d) { d=dYZ2; dIdx=8; }
      if (dXYZ1 < d) { d=dXYZ1; dIdx=9; }
      if (dXYZ2 < d) { d=dXYZ2; dIdx=10; }
      if (dXYZ3 < d) { d=dXYZ3; dIdx=11; }
      if (dXYZ4 < d) { d=dXYZ4; dIdx=12; }
      // non-negatives cannot be negative edges
      if (d > 0) { out[idx]=0; continue; }
      // negative on opposite side?
      aa=0; a=0;
      // Only the chosen direction is re-checked, two voxels out on each side; closer than two
      // voxels to a face aa and a stay 0, so the voxel is kept whenever d is not positive.
      switch (dIdx)
      { case 0:
          if (x > 1 && x < cart[0]-2)
          { aa=(data[idx+2]+data[idx]-(2*data[idx+1]))*dw[0];
            a=(data[idx-2]+data[idx]-(2*data[idx-1]))*dw[0]; }
          break;
        case 1:
          if (y > 1 && y < cart[1]-2)
          { aa=(data[idx+(2*w)]+data[idx]-(2*data[idx+w]))*dw[1];
            a=(data[idx-(2*w)]+data[idx]-(2*data[idx-w]))*dw[1]; }
          break;
        case 2:
          if (z > 1 && z < cart[2]-2)
          { aa=(data[idx+(2*wh)]+data[idx]-(2*data[idx+wh]))*dw[2];
            a=(data[idx-(2*wh)]+data[idx]-(2*data[idx-wh]))*dw[2]; }
          break;
        case 3:
          if (x > 1 && x < cart[0]-2 && y > 1 && y < cart[1]-2)
          { aa=(data[idx+2+(2*w)]+data[idx]-(2*data[idx+1+w]))*dw[3];
            a=(data[idx-2-(2*w)]+data[idx]-(2*data[idx-1-w]))*dw[3]; }
          break;
        case 4:
          if (x > 1 && x < cart[0]-2 && y > 1 && y < cart[1]-2)
          { aa=(data[idx+2-(2*w)]+data[idx]-(2*data[idx+1-w]))*dw[4];
            a=(data[idx-2+(2*w)]+data[idx]-(2*data[idx-1+w]))*dw[4]; }
          break;
        case 5:
          if (x > 1 && x < cart[0]-2 && z > 1 && z < cart[2]-2)
          { aa=(data[idx+2+(2*wh)]+data[idx]-(2*data[idx+1+wh]))*dw[5];
            a=(data[idx-2-(2*wh)]+data[idx]-(2*data[idx-1-wh]))*dw[5]; }
          break;
        case 6:
          if (x > 1 && x < cart[0]-2 && z > 1 && z < cart[2]-2)
          { aa=(data[idx+2-(2*wh)]+data[idx]-(2*data[idx+1-wh]))*dw[5];
            a=(data[idx-2+(2*wh)]+data[idx]-(2*data[idx-1+wh]))*dw[5]; }
          break;
        case 7:
          if (y > 1 && y < cart[1]-2 && z > 1 && z < cart[2]-2)
          { aa=(data[idx+(2*w)+(2*wh)]+data[idx]-(2*data[idx+w+wh]))*dw[7];
            a=(data[idx-(2*w)-(2*wh)]+data[idx]-(2*data[idx-w-wh]))*dw[7]; }
          break;
        case 8:
          if (y > 1 && y < cart[1]-2 && z > 1 && z < cart[2]-2)
          { aa=(data[idx+(2*w)-(2*wh)]+data[idx]-(2*data[idx+w-wh]))*dw[8];
            a=(data[idx-(2*w)+(2*wh)]+data[idx]-(2*data[idx-w+wh]))*dw[8]; }
          break;
        case 9:
          if (x > 1 && x < cart[0]-2 && y > 1 && y < cart[1]-2 &&
              z > 1 && z < cart[2]-2)
          { aa=(data[idx+2+(2*w)+(2*wh)]+data[idx]-
                (2*data[idx+1+w+wh]))*dw[9];
            a=(data[idx-2-(2*w)-(2*wh)]+data[idx]-
                (2*data[idx-1-w-wh]))*dw[9]; }
          break;
        case 10:
          if (x > 1 && x < cart[0]-2 && y > 1 && y < cart[1]-2 &&
              z > 1 && z < cart[2]-2)
          { aa=(data[idx+2+(2*w)-(2*wh)]+data[idx]-
                (2*data[idx+1+w-wh]))*dw[10];
            a=(data[idx-2-(2*w)+(2*wh)]+data[idx]-
                (2*data[idx-1-w+wh]))*dw[10]; }
          break;
        case 11:
          if (x > 1 && x < cart[0]-2 && y > 1 && y < cart[1]-2 &&
              z > 1 && z < cart[2]-2)
          { aa=(data[idx+2-(2*w)+(2*wh)]+data[idx]-
                (2*data[idx+1-w+wh]))*dw[11];
            a=(data[idx-2+(2*w)-(2*wh)]+data[idx]-
                (2*data[idx-1+w-wh]))*dw[11]; }
          break;
        case 12:
          if (x > 1 && x < cart[0]-2 && y > 1 && y < cart[1]-2 &&
              z > 1 && z < cart[2]-2)
          { aa=(data[idx+2-(2*w)-(2*wh)]+data[idx]-
                (2*data[idx+1-w-wh]))*dw[12];
            a=(data[idx-2+(2*w)+(2*wh)]+data[idx]-
                (2*data[idx-1+w+wh]))*dw[12]; }
          break;
      }
      // Suppressed when either second derivative one step along the chosen direction is more
      // negative than the centre's, so only the local minimum of the curvature survives, reported
      // as a positive magnitude -d.
      if (aa < d || a < d) out[idx]=0;
      else out[idx]=-d;
      // optional angle results
      if (dir!=null)
      {
        // The sign of dXYZ4 picks the half-turn of the first angle; ANGLES_0 and ANGLES_1 are
        // indexed by dIdx and must keep 13 entries in the same direction order.
        if (dXYZ4 > 0)
          dir[0][idx]=ANGLES_0[dIdx];
        else
          dir[0][idx]=ANGLES_0[dIdx]+Math.PI;
        dir[1][idx]=ANGLES_1[dIdx]+(Math.PI/2);
      }
    }
  }

  public static PrintStream ps=System.out;

  /** Non-maximum suppression, delegated to the 2D version */
  public static void nms(float[] img, int[] cart)
  { xCannyLine2D.nms(img,cart,false); }

  /** Non-maximum suppression, delegated to the 2D version */
  public static void nms(double[] img, int[] cart)
  { xCannyLine2D.nms(img,cart,false); }

  /** Non-maximum suppress using 3D region growing magnitude feature analysis */
  public static void nms(float[] img, int[] cart, boolean verbose)
  { try
    { int featureTotal, runs;
      int idx;
      xRegGrow3D_27 rg;
      int wx=cart[0], wy=cart[1], wz=cart[2], wh=cart[0]*cart[1];
      // zero low intensities
      for (int i=0; i<img.length; i++)
        if (img[i]<=1e-5f) img[i]=0;
      rg=new xRegGrow3D_27(3,3,3,26);

      runs=0;
      // Repeats whole-volume passes until one pass deletes nothing; deletions within a pass change
      // the neighbourhoods seen by later voxels, so the result depends on scan order.
      do
      { featureTotal=0;
        for (int z=0; z<wz; z++)
        { // quick 2D 3x3 NMS check on this slice
          float[] plane=new float[wh];
          System.arraycopy(img,z*wh,plane,0,wh);
          // The 2D NMS works on a copy of the slice, so it only marks which voxels are candidates
          // and never changes img.
          xCannyLine2D.nms(plane,cart);
          for (int y=0; y<wy; y++)
          for (int x=0; x<wx; x++)
          { idx=(x+(y*wx))+(z*wh);
            // not candidate
            if (img[idx]<=1e-5f)
              continue;
            // survivors of the 2D test are kept
            boolean cand=plane[x+(y*wx)]<=1e-5f;
            // 3x3x3 mask, zero outside the volume
            float[] filter=null;
            if (cand)
            { filter=new float[27];
              for (int k=-1; k<=1; k++)
              for (int j=-1; j<=1; j++)
              for (int ii=-1; ii<=1; ii++)
                if (0<=x+ii && x+ii<wx && 0<=y+j && y+j<wy &&
                    0<=z+k && z+k<wz)
                  filter[ii+1+(j+1)*3+(k+1)*9]=img[idx+ii+(j*wx)+(k*wh)];
            }
            // count, min and max of the neighbourhood
            int t=0;
            float t2=Float.MAX_VALUE, max=-Float.MAX_VALUE;
            if (cand)
            { for (int k=0; k<filter.length; k++)
                if (filter[k] > 1e-5f)
                { t++;
                  t2=(filter[k]<t2)?filter[k]:t2;
                  max=(filter[k]>max)?filter[k]:max; }
              // only below the highest response; false match?
              if (!(img[idx]<max)) cand=false;
              // Neighbourhoods that are nearly full (23 or more voxels, centre included) or nearly
              // empty (3 or fewer) are kept.
              if (t>=27-4 || t<=3) cand=false;
            }
            if (cand)
            { filter[13]=0;
              int i;
              // first remaining neighbour
              for (i=0; i<filter.length && filter[i]<=1e-5f; i++) {}
              if (i==filter.length) cand=false;
              // neighbours must stay connected without the centre
              else if (rg.reggro3Dmin(i,t2,filter).length < t-1)
                cand=false;
              // background regions with the centre
              int withCentre=0;
              boolean done=false;
              float[] tmp=(float[])filter.clone();
              tmp[13]=img[idx];
              do
              { for (i=0; i<tmp.length && tmp[i]>1e-5f; i++) {}
                if (i==tmp.length) done=true;
                else
                { int[] c=rg.reggro3Dmax(i,t2,tmp);
                  for (int l=0; l<c.length; l++)
                    tmp[c[l]]=1;
                  withCentre++;
                }
              } while(!done);
              // background regions without the centre
              int withoutCentre=0;
              done=false;
              tmp=(float[])filter.clone();
              do
              { for (i=0; i<tmp.length && tmp[i]>1e-5f; i++) {}
                if (i==tmp.length) done=true;
                else
                { int[] c=rg.reggro3Dmax(i,t2,tmp);
                  for (int l=0; l<c.length; l++)
                    tmp[c[l]]=1;
                  withoutCentre++;
                }
              } while(!done);
              // Deleting is refused if putting the centre back leaves more background regions,
              // since the centre would then be separating background.
              if (withCentre > withoutCentre) cand=false;
            }
            if (cand)
            { // distribution?
              int minX=Integer.MAX_VALUE, maxX=Integer.MIN_VALUE;
              int minY=Integer.MAX_VALUE, maxY=Integer.MIN_VALUE;
              int minZ=Integer.MAX_VALUE, maxZ=Integer.MIN_VALUE;
              for (int k=0; k<3; k++)
              for (int j=0; j<3; j++)
              for (int ii=0; ii<3; ii++)
                if (filter[ii+j*3+k*9] > 1e-5f)
                { minX=(ii<minX)?ii:minX; maxX=ii>maxX?ii:maxX;
                  minY=(j<minY)?j:minY; maxY=j>maxY?j:maxY;
                  minZ=(k<minZ)?k:minZ; maxZ=k>maxZ?k:maxZ; }
              boolean optX=(minX==0 && maxX==2);
              boolean optY=(minY==0 && maxY==2);
              boolean optZ=(minZ==0 && maxZ==2);
              // thin?
              if ((!optX || !optY) && (!optY || !optZ) && (!optZ || !optX))
                cand=false;
            }
            if (cand)
            { // delete
              img[idx]=0;
              featureTotal++;
            }
          }
        }
        // slices scanned for features
        if (verbose) ps.println("deleted at run "+runs+": "+featureTotal);
        runs++;
      } while(featureTotal > 0);

      // check
      int count=0;
      // The count of remaining voxels is only printed when verbose is set.
      for (int i=0; i<img.length; i++)
        if (img[i]>1e-5f) count++;
      if (verbose) ps.println("Count: "+count);
    }
    catch (Throwable thrown)
    { throw rethrow$(thrown); }
  }
}
