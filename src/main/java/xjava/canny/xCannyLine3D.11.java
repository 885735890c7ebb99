package xjava.canny;

/**
 * Angle tables and the 3D sheet non-maximum suppression routine, which works on absolute
 * second derivatives taken along the thirteen lattice directions.
 */
public class xCannyLine3D {

    // line directions
    private final static float ANGLES_0[] = {0.0f, 0.5f*(float)Math.PI, 0.0f, 0.25f*(float)Math.PI, 0.0f, 0.5f*(float)Math.PI, 0.75f*(float)Math.PI, 
                         0.0f, 0.5f*(float)Math.PI, 0.25f*(float)Math.PI, 0.25f*(float)Math.PI, 0.75f*(float)Math.PI, 0.75f*(float)Math.PI};
    private final static float ANGLES_1[] = {0.0f, 0.0f, 0.5f*(float)Math.PI, 0.0f, 0.25f*(float)Math.PI, 0.25f*(float)Math.PI, 0.0f, 
                         -0.25f*(float)Math.PI, -0.25f*(float)Math.PI, 0.25f*(float)Math.PI, -0.25f*(float)Math.PI, 
                         0.25f*(float)Math.PI, -0.25f*(float)Math.PI};

    /**
     * For every voxel, picks the lattice direction with the largest absolute second difference out
     * of 13, then keeps it only if it is not beaten by the second differences at the two
     * neighbours one step further along that direction. Arrays are x-fastest: index = k + l*sl[0]
     * + m*sl[0]*sl[1], and ip and res need at least sl[0]*sl[1]*sl[2] entries.
     */
    public static void canny3DSheetAbsNMS(double[] ip, double[] res,
                                          double[][] eig, int[] sl,
                                          double[] spac) {
        double[] tmp = new double[3];
        tmp[0] = spac[0]*spac[0];
        tmp[1] = spac[1]*spac[1];
        tmp[2] = spac[2]*spac[2];
        double[] ff = new double[13];
        ff[0] = 1.0/tmp[0];
        ff[1] = 1.0/tmp[1];
        ff[2] = 1.0/tmp[2];
        // Operator precedence makes this (1/tmp[0]) + tmp[1], not 1/(tmp[0]+tmp[1]); with unit
        // spacing every diagonal weight is 2 or 3 where the axis weights are 1, so changing the
        // grouping changes which direction wins.
        ff[3] = 1.0/tmp[0] + tmp[1];
        ff[4] = ff[3];
        ff[5] = 1.0/tmp[0] + tmp[2];
        ff[6] = ff[5];
        ff[7] = 1.0/tmp[1] + tmp[2];
        ff[8] = ff[7];
        ff[9] = 1.0/tmp[0] + tmp[1] + tmp[2];
        ff[10] = ff[9];
        ff[11] = ff[9];
        ff[12] = ff[9];
        int i,k,l,m;
        double t0;
        double t1=0, t2=0, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12;
        double max;
        int sl0, sl01;
        int mxDir;
        sl0 = sl[0];
        sl01 = sl[0]*sl[1];
        for (k = 0; k < sl[0]; k++) {
            for (l = 0; l < sl[1]; l++) {
                for (m = 0; m < sl[2]; m++) {
                    // Linear index: with sl = {4,5,6}, voxel (1,2,3) maps to 1 + 2*4 + 3*20 = 69.
                    i = k + l*sl0 + m*sl01;
                    mxDir = 0;
                    t0 = 2*ip[i];
                    // All candidates are reset per voxel so a direction whose stencil falls off
                    // the volume scores 0 and cannot win.
                    t1 = t2 = t3 = t4 = t5 = t6 = t7 = t8 = t9 = t10 = t11 = t12 = 0.0;
                    // A three-point difference needs one neighbour on each side, so the first and
                    // last slice along an axis keep 0.
                    if ((k > 0) && (k < sl[0]-1)) {
                        t1 = Math.abs((ip[i-1] + ip[i+1] - t0)*ff[0]);
                    }
                    // Ties keep the earlier direction, because each test is a strict greater-than.
                    max = t1;
                    if ((l > 0) && (l < sl[1]-1)) {
                        t2 = Math.abs((ip[i-sl0] + ip[i+sl0] - t0)*ff[1]);
                    }
                    if (t2 > max) { max = t2; mxDir = 1; }
                    if ((m > 0) && (m < sl[2]-1)) {
                        t3 = Math.abs((ip[i-sl01] + ip[i+sl01] - t0)*ff[2]);
                    }
                    if (t3 > max) { max = t3; mxDir = 2; }
                    // The test for the second diagonal of each pair sits outside its bounds check;
                    // that is harmless because the value is still 0 when the check fails.
                    if ((k > 0) && (k < sl[0]-1) && (l > 0) && (l < sl[1]-1)) {
                        t4 = Math.abs((ip[i-1-sl0] + ip[i+1+sl0] - t0)*ff[3]);
                        if (t4 > max) { max = t4; mxDir = 3; }
                        t5 = Math.abs((ip[i-1+sl0] + ip[i+1-sl0] - t0)*ff[4]);
                    }
                    if (t5 > max) { max = t5; mxDir = 4; }
                    if ((k > 0) && (k < sl[0]-1) && (m > 0) && (m < sl[2]-1)) {
                        t6 = Math.abs((ip[i-1-sl01] + ip[i+1+sl01] - t0)*ff[5]);
                        if (t6 > max) { max = t6; mxDir = 5; }
                        t7 = Math.abs((ip[i-1+sl01] + ip[i+1-sl01] - t0)*ff[6]);
                    }
                    if (t7 > max) { max = t7; mxDir = 6; }
                    if ((l > 0) && (l < sl[1]-1) && (m > 0) && (m < sl[2]-1)) {
                        t8 = Math.abs((ip[i-sl0-sl01] + ip[i+sl0+sl01] - t0)*ff[7]);
                        if (t8 > max) { max = t8; mxDir = 7; }
                        t9 = Math.abs((ip[i-sl0+sl01] + ip[i+sl0-sl01] - t0)*ff[8]);
                    }
                    if (t9 > max) { max = t9; mxDir = 8; }
                    if ((k > 0) && (k < sl[0]-1) && (l > 0) && (l < sl[1]-1) && (m > 0) && (m < sl[2]-1)) {
                        t10 = Math.abs((ip[i-1-sl0-sl01] + ip[i+1+sl0+sl01]-t0)*ff[9]);
                        if (t10 > max) { max = t10; mxDir = 9; }
                        t11 = Math.abs((ip[i-1-sl0+sl01] + ip[i+1+sl0-sl01]-t0)*ff[10]);
                        if (t11 > max) { max = t11; mxDir = 10; }
                        t12 = Math.abs((ip[i-1+sl0-sl01] + ip[i+1-sl0+sl01]-t0)*ff[11]);
                        if (t12 > max) { max = t12; mxDir = 11; }
                        // t12 is reused for the last direction, so after this line it no longer
                        // holds direction 11's value; later code reads this last value.
                        t12 = Math.abs((ip[i-1+sl0+sl01] + ip[i+1-sl0-sl01]-t0)*ff[12]);
                    }
                    if (t12 > max) { max = t12; mxDir = 12; }
                    // The check along the winning direction needs two voxels on each side; within
                    // two voxels of a face in any axis it uses, t1 and t2 become 0 and the voxel
                    // always keeps max.
                    switch (mxDir) {
                        case 0:
                            if ((k > 1) && (k < sl[0]-2)) {
                                // Second difference centred on the next voxel forward, weighted
                                // the same way as the centre value so the two compare like for
                                // like.
                                t1 = Math.abs((ip[i+2] + ip[i] - 2*ip[i+1])*ff[0]);
                                t2 = Math.abs((ip[i-2] + ip[i] - 2*ip[i-1])*ff[0]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 1:
                            if ((l > 1) && (l < sl[1]-2)) {
                                t1 = Math.abs((ip[i+2*sl0]+ip[i]-2*ip[i+sl0])*ff[1]);
                                t2 = Math.abs((ip[i-2*sl0]+ip[i]-2*ip[i-sl0])*ff[1]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 2:
                            if ((m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2*sl01]+ip[i]-2*ip[i+sl01])*ff[2]);
                                t2 = Math.abs((ip[i-2*sl01]+ip[i]-2*ip[i-sl01])*ff[2]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 3:
                            if ((k > 1) && (k < sl[0]-2) && (l > 1) && (l < sl[1]-2)) {
                                t1 = Math.abs((ip[i+2+2*sl0]+ip[i]-2*ip[i+1+sl0])*ff[3]);
                                t2 = Math.abs((ip[i-2-2*sl0]+ip[i]-2*ip[i-1-sl0])*ff[3]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 4:
                            if ((k > 1) && (k < sl[0]-2) && (l > 1) && (l < sl[1]-2)) {
                                t1 = Math.abs((ip[i+2-2*sl0]+ip[i]-2*ip[i+1-sl0])*ff[4]);
                                t2 = Math.abs((ip[i-2+2*sl0]+ip[i]-2*ip[i-1+sl0])*ff[4]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 5:
                            if ((k > 1) && (k < sl[0]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2+2*sl01]+ip[i]-2*ip[i+1+sl01])*ff[5]);
                                t2 = Math.abs((ip[i-2-2*sl01]+ip[i]-2*ip[i-1-sl01])*ff[5]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 6:
                            if ((k > 1) && (k < sl[0]-2) && (m > 1) && (m < sl[2]-2)) {
                                // Case 6 uses ff[5]; ff[5] and ff[6] hold the same value, so the
                                // result is unchanged.
                                t1 = Math.abs((ip[i+2-2*sl01]+ip[i]-2*ip[i+1-sl01])*ff[5]);
                                t2 = Math.abs((ip[i-2+2*sl01]+ip[i]-2*ip[i-1+sl01])*ff[5]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 7:
                            if ((l > 1) && (l < sl[1]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2*sl0+2*sl01]+ip[i]-2*ip[i+sl0+sl01])*ff[7]);
                                t2 = Math.abs((ip[i-2*sl0-2*sl01]+ip[i]-2*ip[i-sl0-sl01])*ff[7]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 8:
                            if ((l > 1) && (l < sl[1]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2*sl0-2*sl01]+ip[i]-2*ip[i+sl0-sl01])*ff[8]);
                                t2 = Math.abs((ip[i-2*sl0+2*sl01]+ip[i]-2*ip[i-sl0+sl01])*ff[8]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 9:
                            if ((k > 1) && (k < sl[0]-2) && (l > 1) && (l < sl[1]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2+2*sl0+2*sl01]+ip[i]-2*ip[i+1+sl0+sl01])*ff[9]);
                                t2 = Math.abs((ip[i-2-2*sl0-2*sl01]+ip[i]-2*ip[i-1-sl0-sl01])*ff[9]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 10:
                            if ((k > 1) && (k < sl[0]-2) && (l > 1) && (l < sl[1]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2+2*sl0-2*sl01]+ip[i]-2*ip[i+1+sl0-sl01])*ff[10]);
                                t2 = Math.abs((ip[i-2-2*sl0+2*sl01]+ip[i]-2*ip[i-1-sl0+sl01])*ff[10]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 11:
                            if ((k > 1) && (k < sl[0]-2) && (l > 1) && (l < sl[1]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2-2*sl0+2*sl01]+ip[i]-2*ip[i+1-sl0+sl01])*ff[11]);
                                t2 = Math.abs((ip[i-2+2*sl0-2*sl01]+ip[i]-2*ip[i-1+sl0-sl01])*ff[11]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        case 12:
                            if ((k > 1) && (k < sl[0]-2) && (l > 1) && (l < sl[1]-2) && (m > 1) && (m < sl[2]-2)) {
                                t1 = Math.abs((ip[i+2-2*sl0-2*sl01]+ip[i]-2*ip[i+1-sl0-sl01])*ff[12]);
                                t2 = Math.abs((ip[i-2+2*sl0+2*sl01]+ip[i]-2*ip[i-1+sl0+sl01])*ff[12]);
                            } else {
                                t1 = t2 = 0.0;
                            }
                            break;
                        }
                    // Suppression: if either forward or backward neighbour curves more strongly,
                    // the voxel is zeroed; equal values survive.
                    if ((max < t1) || (max < t2)) {
                        res[i] = 0.0;
                    } else {
                        res[i] = max;
                    }
                    // direction angles of the strongest curvature
                    if (eig != null) {
                        // The sign test uses t12, the last diagonal's value, not max; since every
                        // value is an absolute value it is 0 or greater, so the PI shift applies
                        // only when t12 is 0, for example near faces or when that diagonal was not
                        // computed.
                        if (t12 > 0.0) {
                            eig[0][i] = ANGLES_0[mxDir];
                        } else {
                            eig[0][i] = ANGLES_0[mxDir] + Math.PI;
                        }
                        // With the quarter-turn shift, row 1 spans PI/4 to 3*PI/4 across
                        // ANGLES_1's range of -PI/4 to PI/2.
                        eig[1][i] = ANGLES_1[mxDir] + Math.PI/2.0;
                    }
                }
            }
        }
    }
}
