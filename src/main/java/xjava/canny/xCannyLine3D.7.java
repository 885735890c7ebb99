package xjava.canny;

/**
 * Hessian-based sheet detection on 3D volumes.
 */
public class xCannyLine3D {

    // First and second direction angle for each of the 13 second-derivative directions
    private static final float[] ANGLES_0 = {0.0F, 1.5707964F, 0.0F, 0.7853982F, 0.0F, 1.5707964F, 2.3561945F, 0.0F,
            1.5707964F, 0.7853982F, 0.7853982F, 2.3561945F, 2.3561945F};
    /**
     * Entry i belongs to the direction whose index is i in the stableIdx numbering: 0..2 are the
     * axes, 3..8 the plane diagonals and 9..12 the body diagonals.
     */
    private static final float[] ANGLES_1 = {0.0F, 0.0F, 1.5707964F, 0.0F, 0.7853982F, 0.7853982F, 0.0F, -0.7853982F,
            -0.7853982F, 0.7853982F, -0.7853982F, 0.7853982F, -0.7853982F};

    /**
     * Writes the negated smallest directional second derivative of each voxel to V
     * (0 where it is positive) and, if VS is given, the direction angles.
     */
    public static void canny3DSheetNeg(double[] I, double[] V, double[][] VS, int[] stride, double[] spacing) {
        double hxx, hyy, hzz, hxy1, hxy2, hxz1, hxz2, hyz1, hyz2;
        double ev, cev;
        // These are squared voxel spacings per axis. For example, a spacing of 0.5 gives 0.25, so
        // w[0] = 1/0.25 = 4.
        double[] sp2 = {spacing[0]*spacing[0],spacing[1]*spacing[1],spacing[2]*spacing[2]};
        int k;

        int stableIdx = 0;

        double[] w = new double[13];
        w[0] = 1/sp2[0];
        w[1] = 1/sp2[1];
        w[2] = 1/sp2[2];
        w[3] = 1/sp2[0]+sp2[1];
        w[4] = w[3];
        w[5] = 1/sp2[0]+sp2[2];
        w[6] = w[5];
        w[7] = 1/sp2[1]+sp2[2];
        w[8] = w[7];
        w[9] = 1/sp2[0]+sp2[1]+sp2[2];
        w[10] = w[9];
        w[11] = w[9];
        w[12] = w[9];

        // p2 is the index step for one voxel in y and p3 for one voxel in z. For a 10x20x30
        // volume, p2 = 10 and p3 = 200.
        int p2 = stride[0], p3 = stride[0]*stride[1];

        // The volume is stored with x varying fastest, so voxel (x,y,z) sits at x + y*p2 + z*p3.
        // stride holds the size along each axis, and I, V and each VS row must hold at least
        // stride[0]*stride[1]*stride[2] values.
        for(int x = 0; x < stride[0]; x++) {
            for(int y = 0; y < stride[1]; y++) {
                for(int z = 0; z < stride[2]; z++) {
                    k = x + y*p2 + z*p3;
                    // ev is twice the centre value. Each second difference below has the form
                    // I[k-d] + I[k+d] - ev. For example, values 1, 5, 1 along x with w[0] = 1 give
                    // hxx = (1+1-10)*1 = -8.
                    ev = 2.0f*I[k];

                    // Only interior voxels have both neighbours along an axis. On the border the
                    // term is 0, which also keeps indices like k-1 inside the array.
                    if (x > 0 && x < stride[0]-1)
                        hxx = (I[k-1]+I[k+1]-ev)*w[0];
                    else
                        hxx = 0.0;

                    // cev tracks the most negative response so far and stableIdx the direction it
                    // came from. Because every later test uses a strict "<", a tie keeps the
                    // earlier direction.
                    cev = hxx;
                    stableIdx = 0;

                    if (y > 0 && y < stride[1]-1)
                        hyy = (I[k-p2]+I[k+p2]-ev)*w[1];
                    else
                        hyy = 0.0;

                    if (hyy<cev) { cev = hyy; stableIdx = 1; }

                    if (z > 0 && z < stride[2]-1)
                        hzz = (I[k-p3]+I[k+p3]-ev)*w[2];
                    else
                        hzz = 0.0;

                    if (hzz<cev) { cev = hzz; stableIdx = 2; }

                    if (x > 0 && x < stride[0]-1 && y > 0 && y < stride[1]-1) {
                        hxy1 = (I[k-1-p2]+I[k+1+p2]-ev)*w[3];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 3; }
                        hxy2 = (I[k-1+p2]+I[k+1-p2]-ev)*w[4];
                        if (hxy2<cev) { cev = hxy2; stableIdx = 4; }
                    } else {
                        hxy1=0.0;
                        hxy2=0.0;
                    }

                    if (x > 0 && x < stride[0]-1 && z > 0 && z < stride[2]-1) {
                        hxz1 = (I[k-1-p3]+I[k+1+p3]-ev)*w[5];
                        if (hxz1<cev) { cev = hxz1; stableIdx = 5; }
                        hxz2 = (I[k-1+p3]+I[k+1-p3]-ev)*w[6];
                        if (hxz2<cev) { cev = hxz2; stableIdx = 6; }
                    } else {
                        hxz1=0.0;
                        hxz2=0.0;
                    }

                    if (y > 0 && y < stride[1]-1 && z > 0 && z < stride[2]-1) {
                        hyz1 = (I[k-p2-p3]+I[k+p2+p3]-ev)*w[7];
                        if (hyz1<cev) { cev = hyz1; stableIdx = 7; }
                        hyz2 = (I[k-p2+p3]+I[k+p2-p3]-ev)*w[8];
                        if (hyz2<cev) { cev = hyz2; stableIdx = 8; }
                    } else {
                        hyz1=0.0;
                        hyz2=0.0;
                    }

                    // The four body diagonals need an interior voxel on all three axes.
                    if (x > 0 && x < stride[0]-1 && y > 0 && y < stride[1]-1 && z > 0 && z < stride[2]-1) {
                        hxy1 = (I[k-1-p2-p3]+I[k+1+p2+p3]-ev)*w[9];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 9; }
                        hxy1 = (I[k-1-p2+p3]+I[k+1+p2-p3]-ev)*w[10];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 10; }
                        hxy1 = (I[k-1+p2-p3]+I[k+1-p2+p3]-ev)*w[11];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 11; }
                        hxy1 = (I[k-1+p2+p3]+I[k+1-p2-p3]-ev)*w[12];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 12; }
                    } else {
                        hxy1 = 0.0;
                    }

                    // V is never negative. Only a negative second derivative, meaning a bright
                    // ridge across the chosen direction, gives a positive value, so the -8 example
                    // stores 8.
                    if (cev > 0)
                        V[k] = 0.0;
                    else
                        V[k] = -cev;

                    // ANGLES_0 and ANGLES_1 have 13 entries, matching stableIdx 0..12. VS[0] and
                    // VS[1] must both be allocated when VS is not null.
                    if (VS!=null) {
                        if (hxy1>0)
                            VS[0][k] = ANGLES_0[stableIdx];
                        else
                            VS[0][k] = ANGLES_0[stableIdx] + Math.PI;
                        VS[1][k] = ANGLES_1[stableIdx] + Math.PI / 2;
                    }
                }
            }
        }
    }

    /**
     * Passing null for VS means only V is filled and no angles are written.
     */
    public static void canny3DSheetNegNMS(float[] I, float[] V, int[] stride, float[] spacing) {
         canny3DSheetNegNMS2(I,V,null,stride,spacing);
    }

    /**
     * Like canny3DSheetNeg, but keeps a voxel only if the response along the chosen
     * direction is not exceeded by its two neighbours on that line.
     */
    public static void canny3DSheetNegNMS2(float[] I, float[] V, float[][] VS, int[] stride, float[] spacing) {
        // This is the float counterpart of canny3DSheetNeg with the same direction numbering,
        // border rule and tie rule, followed by non-maximum suppression along the chosen
        // direction.
        float hxx, hyy, hzz, hxy1, hxy2, hxz1, hxz2, hyz1, hyz2;
        float ev, cev;
        float[] sp2 = {spacing[0]*spacing[0],spacing[1]*spacing[1],spacing[2]*spacing[2]};
        int k;

        int stableIdx = 0;

        float[] w = new float[13];
        w[0] = 1f/sp2[0];
        w[1] = 1f/sp2[1];
        w[2] = 1f/sp2[2];
        w[3] = 1f/sp2[0]+sp2[1];
        w[4] = w[3];
        w[5] = 1f/sp2[0]+sp2[2];
        w[6] = w[5];
        w[7] = 1f/sp2[1]+sp2[2];
        w[8] = w[7];
        w[9] = 1f/sp2[0]+sp2[1]+sp2[2];
        w[10] = w[9];
        w[11] = w[9];
        w[12] = w[9];

        int p2 = stride[0], p3 = stride[0]*stride[1];

        for(int x = 0; x < stride[0]; x++) {
            for(int y = 0; y < stride[1]; y++) {
                for(int z = 0; z < stride[2]; z++) {
                    k = x + y*p2 + z*p3;
                    // As in canny3DSheetNeg, each response is neighbour plus neighbour minus twice
                    // the centre, scaled by the direction's weight.
                    ev = 2.0f*I[k];

                    if (x > 0 && x < stride[0]-1)
                        hxx = (I[k-1]+I[k+1]-ev)*w[0];
                    else
                        hxx = 0.0f;

                    cev = hxx;
                    stableIdx = 0;

                    if (y > 0 && y < stride[1]-1)
                        hyy = (I[k-p2]+I[k+p2]-ev)*w[1];
                    else
                        hyy = 0.0f;

                    if (hyy<cev) { cev = hyy; stableIdx = 1; }

                    if (z > 0 && z < stride[2]-1)
                        hzz = (I[k-p3]+I[k+p3]-ev)*w[2];
                    else
                        hzz = 0.0f;

                    if (hzz<cev) { cev = hzz; stableIdx = 2; }

                    if (x > 0 && x < stride[0]-1 && y > 0 && y < stride[1]-1) {
                        hxy1 = (I[k-1-p2]+I[k+1+p2]-ev)*w[3];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 3; }
                        hxy2 = (I[k-1+p2]+I[k+1-p2]-ev)*w[4];
                        if (hxy2<cev) { cev = hxy2; stableIdx = 4; }
                    } else {
                        hxy1=0.0f;
                        hxy2=0.0f;
                    }

                    if (x > 0 && x < stride[0]-1 && z > 0 && z < stride[2]-1) {
                        hxz1 = (I[k-1-p3]+I[k+1+p3]-ev)*w[5];
                        if (hxz1<cev) { cev = hxz1; stableIdx = 5; }
                        hxz2 = (I[k-1+p3]+I[k+1-p3]-ev)*w[6];
                        if (hxz2<cev) { cev = hxz2; stableIdx = 6; }
                    } else {
                        hxz1=0.0f;
                        hxz2=0.0f;
                    }

                    if (y > 0 && y < stride[1]-1 && z > 0 && z < stride[2]-1) {
                        hyz1 = (I[k-p2-p3]+I[k+p2+p3]-ev)*w[7];
                        if (hyz1<cev) { cev = hyz1; stableIdx = 7; }
                        hyz2 = (I[k-p2+p3]+I[k+p2-p3]-ev)*w[8];
                        if (hyz2<cev) { cev = hyz2; stableIdx = 8; }
                    } else {
                        hyz1=0.0f;
                        hyz2=0.0f;
                    }

                    if (x > 0 && x < stride[0]-1 && y > 0 && y < stride[1]-1 && z > 0 && z < stride[2]-1) {
                        hxy1 = (I[k-1-p2-p3]+I[k+1+p2+p3]-ev)*w[9];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 9; }
                        hxy1 = (I[k-1-p2+p3]+I[k+1+p2-p3]-ev)*w[10];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 10; }
                        hxy1 = (I[k-1+p2-p3]+I[k+1-p2+p3]-ev)*w[11];
                        if (hxy1<cev) { cev = hxy1; stableIdx = 11; }
                        hxy1 = (I[k-1+p2+p3]+I[k+1-p2-p3]-ev)*w[12];
                    } else {
                        hxy1 = 0.0f;
                    }
                    if (hxy1<cev) { cev = hxy1; stableIdx = 12; }

                    // A non-negative minimum means there is no ridge here, so the voxel is cleared
                    // and no angles are written for it. In that case VS keeps whatever values it
                    // held before.
                    if (cev > 0)
                        V[k] = 0.0f;
                    else {

                        // Responses of the two neighbours along the chosen direction
                        float o1 = 0.0f;
                        float o2 = 0.0f;

                        // o1 and o2 are the same second difference, recentred on the next voxel
                        // forward (k+d) and backward (k-d) along the chosen direction d. Each
                        // therefore reads up to two voxels away from k.
                        switch(stableIdx) {
                            case 0:
                                // The recentred differences need a margin of two voxels, not one.
                                // Closer to the border, o1 and o2 stay 0.
                                if (x > 1 && x < stride[0]-2) {
                                    o1 = (I[k+2]+I[k]-(2.0f*I[k+1]))*w[0];
                                    o2 = (I[k-2]+I[k]-(2.0f*I[k-1]))*w[0];
                                }
                                break;
                            case 1:
                                if (y > 1 && y < stride[1]-2) {
                                    o1 = (I[k+2*p2]+I[k]-(2.0f*I[k+p2]))*w[1];
                                    o2 = (I[k-2*p2]+I[k]-(2.0f*I[k-p2]))*w[1];
                                }
                                break;
                            case 2:
                                if (z > 1 && z < stride[2]-2) {
                                    o1 = (I[k+2*p3]+I[k]-(2.0f*I[k+p3]))*w[2];
                                    o2 = (I[k-2*p3]+I[k]-(2.0f*I[k-p3]))*w[2];
                                }
                                break;
                            case 3:
                                if (x > 1 && x < stride[0]-2 && y > 1 && y < stride[1]-2) {
                                    o1 = (I[k+2+2*p2]+I[k]-(2.0f*I[k+1+p2]))*w[3];
                                    o2 = (I[k-2-2*p2]+I[k]-(2.0f*I[k-1-p2]))*w[3];
                                }
                                break;
                            case 4:
                                if (x > 1 && x < stride[0]-2 && y > 1 && y < stride[1]-2) {
                                    o1 = (I[k+2-2*p2]+I[k]-(2.0f*I[k+1-p2]))*w[4];
                                    o2 = (I[k-2+2*p2]+I[k]-(2.0f*I[k-1+p2]))*w[4];
                                }
                                break;
                            case 5:
                                if (x > 1 && x < stride[0]-2 && z > 1 && z < stride[2]-2) {
                                    o1 = (I[k+2+2*p3]+I[k]-(2.0f*I[k+1+p3]))*w[5];
                                    o2 = (I[k-2-2*p3]+I[k]-(2.0f*I[k-1-p3]))*w[5];
                                }
                                break;
                            case 6:
                                if (x > 1 && x < stride[0]-2 && z > 1 && z < stride[2]-2) {
                                    o1 = (I[k+2-2*p3]+I[k]-(2.0f*I[k+1-p3]))*w[5];
                                    o2 = (I[k-2+2*p3]+I[k]-(2.0f*I[k-1+p3]))*w[5];
                                }
                                break;
                            case 7:
                                if (y > 1 && y < stride[1]-2 && z > 1 && z < stride[2]-2) {
                                    o1 = (I[k+2*p2+2*p3]+I[k]-(2.0f*I[k+p2+p3]))*w[7];
                                    o2 = (I[k-2*p2-2*p3]+I[k]-(2.0f*I[k-p2-p3]))*w[7];
                                }
                                break;
                            case 8:
                                if (y > 1 && y < stride[1]-2 && z > 1 && z < stride[2]-2) {
                                    o1 = (I[k+2*p2-2*p3]+I[k]-(2.0f*I[k+p2-p3]))*w[8];
                                    o2 = (I[k-2*p2+2*p3]+I[k]-(2.0f*I[k-p2+p3]))*w[8];
                                }
                                break;
                            case 9:
                                if (x > 1 && x < stride[0]-2 && y > 1 && y < stride[1]-2 && z > 1 && z < stride[2]-2) {
                                    o1 = (I[k+2+2*p2+2*p3]+I[k]-(2.0f*I[k+1+p2+p3]))*w[9];
                                    o2 = (I[k-2-2*p2-2*p3]+I[k]-(2.0f*I[k-1-p2-p3]))*w[9];
                                }
                                break;
                            case 10:
                                if (x > 1 && x < stride[0]-2 && y > 1 && y < stride[1]-2 && z > 1 && z < stride[2]-2) {
                                    o1 = (I[k+2+2*p2-2*p3]+I[k]-(2.0f*I[k+1+p2-p3]))*w[10];
                                    o2 = (I[k-2-2*p2+2*p3]+I[k]-(2.0f*I[k-1-p2+p3]))*w[10];
                                }
                                break;
                            case 11:
                                if (x > 1 && x < stride[0]-2 && y > 1 && y < stride[1]-2 && z > 1 && z < stride[2]-2) {
                                    o1 = (I[k+2-2*p2+2*p3]+I[k]-(2.0f*I[k+1-p2+p3]))*w[11];
                                    o2 = (I[k-2+2*p2-2*p3]+I[k]-(2.0f*I[k-1+p2-p3]))*w[11];
                                }
                                break;
                            case 12:
                                if (x > 1 && x < stride[0]-2 && y > 1 && y < stride[1]-2 && z > 1 && z < stride[2]-2) {
                                    o1 = (I[k+2-2*p2-2*p3]+I[k]-(2.0f*I[k+1-p2-p3]))*w[12];
                                    o2 = (I[k-2+2*p2+2*p3]+I[k]-(2.0f*I[k-1+p2+p3]))*w[12];
                                }
                                break;
                        }

                        // Suppression happens only if a neighbour is strictly more negative, so
                        // equal responses survive. Near the border, o1 = o2 = 0 cannot be below a
                        // negative cev, so such voxels are always kept. For example, with cev =
                        // -8, o1 = -6 and o2 = -9, the voxel is cleared because -9 < -8.
                        if (o1<cev || o2<cev)
                            V[k] = 0.0f;
                        else
                            V[k] = -cev;

                        // Angles are only written for voxels whose minimum response is negative,
                        // including ones just suppressed above.
                        if (VS!=null) {
                            if (hxy1>0)
                                VS[0][k] = ANGLES_0[stableIdx];
                            else
                                VS[0][k] = ANGLES_0[stableIdx] + (float) Math.PI;
                            VS[1][k] = ANGLES_1[stableIdx];
                        }
                    }
                }
            }
        }
    }

    public static void canny3DSheetNegNMS(double[] I, double[] V, int[] stride, double[] spacing) {
         canny3DSheetNegNMS2(I,V,null,stride,spacing);
    }
}
