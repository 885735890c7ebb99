package xjava.canny;

/**
 * Second-difference line and sheet responses on a 3D volume stored as z slices, each slice
 * flattened with x fastest (index x + y*size[0]). Each voxel is scored along 13 stencil types.
 */
public class xnCannyLine3D {
    // Direction angles for each of the 13 stencil types
    private static final float[] ANGLES_0 = {0.0F, 1.5707964F, 0.0F, 0.7853982F, 0.0F, 1.5707964F, 2.3561945F, 0.0F,
            1.5707964F, 0.7853982F, 0.7853982F, 2.3561945F, 2.3561945F};
    /**
     * Indexed by the same type as ANGLES_0. Values are in radians, from -π/4 to π/2. ANGLES_0 runs
     * from 0 to 3π/4.
     */
    private static final float[] ANGLES_1 = {0.0F, 0.0F, 1.5707964F, 0.0F, 0.7853982F, 0.7853982F, 0.0F, -0.7853982F,
            -0.7853982F, 0.7853982F, -0.7853982F, 0.7853982F, -0.7853982F};

    /**
     * Writes to canny the signed response of largest magnitude per voxel. data and canny must hold
     * size[2] slices of at least size[0]*size[1] values. gra is optional; when not null, gra[0]
     * and gra[1] receive two angles per voxel in the same layout.
     */
    public static void canny3DLine(float[][] data, float[][] canny, float[][][] gra, int[] size, float[] weight) {
        // Only the diagonal and the upper triangle ([0][1], [0][2], [1][2]) are written; the lower
        // entries stay zero for the whole call. Every written entry is reset at each voxel, so no
        // value carries over from the previous voxel.
        float[][] laplace = new float[3][3];
        float[] coef = new float[13];
        // Each axis second difference is scaled by the square of its weight, and each mixed term
        // by the product of its two weights. For example, weight {2, 1, 0.5} gives coef[0]=4,
        // coef[3]=2 and coef[5]=1. Slots 4, 6 and 8 to 12 stay zero and are not read here.
        coef[0] = (weight[0] * weight[0]);
        coef[1] = (weight[1] * weight[1]);
        coef[2] = (weight[2] * weight[2]);
        coef[3] = (weight[0] * weight[1]);
        coef[5] = (weight[0] * weight[2]);
        coef[7] = (weight[1] * weight[2]);

        int a;
        int base = size[0];
        for (int x = 0; x < size[0]; x++) {
            for (int y = 0; y < size[1]; y++) {
                for (int z = 0; z < size[2]; z++) {
                    // Index within slice z. x steps by 1 and y by base, so a±1 and a±base are the
                    // x and y neighbours.
                    a = (x + y * base);
                    // Twice the centre value, shared by the three axis second differences
                    // f(-1)+f(+1)-2f(0).
                    float temp = (2 * data[z][a]);
                    // A voxel on the first or last plane of an axis lacks a neighbour on one side,
                    // so that axis's term is zero. An axis of extent 1 or 2 therefore never
                    // contributes.
                    if ((x > 0) && (x < (size[0] - 1))) {
                        laplace[0][0] = (data[z][a - 1] + data[z][a + 1] - temp) * coef[0];
                    } else {
                        laplace[0][0] = 0;
                    }
                    if ((y > 0) && (y < (size[1] - 1))) {
                        laplace[1][1] = (data[z][a - base] + data[z][a + base] - temp) * coef[1];
                    } else {
                        laplace[1][1] = 0;
                    }
                    if ((z > 0) && (z < (size[2] - 1))) {
                        laplace[2][2] = (data[z - 1][a] + data[z + 1][a] - temp) * coef[2];
                    } else {
                        laplace[2][2] = 0;
                    }
                    if ((x > 0) && (x < (size[0] - 1)) && (y > 0) && (y < (size[1] - 1))) {
                        // Mixed difference over the four xy corners. Unlike the usual central form
                        // it is not divided by 4. It needs both x and y interior.
                        laplace[0][1] = (data[z][a + 1 + base] + data[z][a - 1 - base] - data[z][a + 1 - base] - data[z][a - 1 + base]) * coef[3];
                    } else {
                        laplace[0][1] = 0;
                    }
                    if ((x > 0) && (x < (size[0] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        laplace[0][2] = (data[z + 1][a + 1] + data[z - 1][a - 1] - data[z - 1][a + 1] - data[z + 1][a - 1]) * coef[5];
                    } else {
                        laplace[0][2] = 0;
                    }
                    if ((y > 0) && (y < (size[1] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        laplace[1][2] = (data[z + 1][a + base] + data[z - 1][a - base] - data[z - 1][a + base] - data[z + 1][a - base]) * coef[7];
                    } else {
                        laplace[1][2] = 0;
                    }

                    // Pick the response with the largest magnitude. Strict > means that on equal
                    // magnitudes the lower type number wins.
                    int type = 0;
                    temp = laplace2DX(laplace);
                    float max = Math.abs(temp);
                    float p_max = temp;
                    temp = laplace2DY(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 1;
                    }
                    temp = laplace2DZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 2;
                    }
                    temp = laplace2DXY(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 3;
                    }
                    temp = laplace2DX_Y(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 4;
                    }
                    temp = laplace2DXZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 5;
                    }
                    temp = laplace2DX_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 6;
                    }
                    temp = laplace2DYZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 7;
                    }
                    temp = laplace2DY_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 8;
                    }

                    temp = laplace2DXYZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 9;
                    }
                    temp = laplace2DXY_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 10;
                    }
                    temp = laplace2DX_YZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 11;
                    }
                    temp = laplace2DX_Y_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 12;
                    }

                    // The sign is kept, so canny holds both positive and negative responses.
                    canny[z][a] = p_max;

                    // gra[0] is the winning type's angle, or that angle plus π, so it lies in [0,
                    // 7π/4].
                    if (gra != null) {
                        if (temp > 0) {
                            gra[0][z][a] = ANGLES_0[type];
                        } else {
                            gra[0][z][a] = (ANGLES_0[type] + (float) Math.PI);
                        }
                        gra[1][z][a] = ANGLES_1[type];
                    }
                }
            }
        }
    }

    /**
     * Double-precision line response without angle output.
     */
    public static void canny3DLine(double[][] data, double[][] canny, int[] size, double[] weight) {
        canny3DLine(data, canny, null, size, weight);
    }

    /**
     * Double-precision counterpart of the float method, with the same stencils, border rule and
     * tie rule.
     */
    public static void canny3DLine(double[][] data, double[][] canny, double[][][] gra, int[] size, double[] weight) {
        double[][] laplace = new double[3][3];
        double[] coef = new double[13];
        coef[0] = (weight[0] * weight[0]);
        coef[1] = (weight[1] * weight[1]);
        coef[2] = (weight[2] * weight[2]);
        coef[3] = (weight[0] * weight[1]);
        coef[5] = (weight[0] * weight[2]);
        coef[7] = (weight[1] * weight[2]);
        int a;
        int base = size[0];
        for (int x = 0; x < size[0]; x++) {
            for (int y = 0; y < size[1]; y++) {
                for (int z = 0; z < size[2]; z++) {
                    a = (x + y * base);
                    double temp = (2 * data[z][a]);
                    if ((x > 0) && (x < (size[0] - 1))) {
                        laplace[0][0] = (data[z][a - 1] + data[z][a + 1] - temp) * coef[0];
                    } else {
                        laplace[0][0] = 0;
                    }
                    if ((y > 0) && (y < (size[1] - 1))) {
                        laplace[1][1] = (data[z][a - base] + data[z][a + base] - temp) * coef[1];
                    } else {
                        laplace[1][1] = 0;
                    }
                    if ((z > 0) && (z < (size[2] - 1))) {
                        laplace[2][2] = (data[z - 1][a] + data[z + 1][a] - temp) * coef[2];
                    } else {
                        laplace[2][2] = 0;
                    }
                    if ((x > 0) && (x < (size[0] - 1)) && (y > 0) && (y < (size[1] - 1))) {
                        laplace[0][1] = (data[z][a + 1 + base] + data[z][a - 1 - base] - data[z][a + 1 - base] - data[z][a - 1 + base]) * coef[3];
                    } else {
                        laplace[0][1] = 0;
                    }
                    if ((x > 0) && (x < (size[0] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        laplace[0][2] = (data[z + 1][a + 1] + data[z - 1][a - 1] - data[z - 1][a + 1] - data[z + 1][a - 1]) * coef[5];
                    } else {
                        laplace[0][2] = 0;
                    }
                    if ((y > 0) && (y < (size[1] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        laplace[1][2] = (data[z + 1][a + base] + data[z - 1][a - base] - data[z - 1][a + base] - data[z + 1][a - base]) * coef[7];
                    } else {
                        laplace[1][2] = 0;
                    }

                    int type = 0;
                    temp = laplace2DX(laplace);
                    double max = Math.abs(temp);
                    double p_max = temp;
                    temp = laplace2DY(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 1;
                    }
                    temp = laplace2DZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 2;
                    }
                    temp = laplace2DXY(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 3;
                    }
                    temp = laplace2DX_Y(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 4;
                    }
                    temp = laplace2DXZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 5;
                    }
                    temp = laplace2DX_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 6;
                    }
                    temp = laplace2DYZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 7;
                    }
                    temp = laplace2DY_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 8;
                    }

                    temp = laplace2DXYZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 9;
                    }
                    temp = laplace2DXY_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 10;
                    }
                    temp = laplace2DX_YZ(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 11;
                    }
                    temp = laplace2DX_Y_Z(laplace);
                    if (Math.abs(temp) > max) {
                        p_max = temp;
                        max = Math.abs(temp);
                        type = 12;
                    }

                    canny[z][a] = p_max;

                    if (gra != null) {
                        if (temp > 0) {
                            gra[0][z][a] = (double) ANGLES_0[type];
                        } else {
                            gra[0][z][a] = (double) (ANGLES_0[type] + Math.PI);
                        }
                        // Here gra[1] is offset by π/2, so it lies in [π/4, π].
                        gra[1][z][a] = (double) (ANGLES_1[type] + Math.PI / 2);
                    }
                }
            }
        }
    }
    
    /**
     * Sheet response without angle output.
     */
    public static void canny3DSheetPos(float[][] data, float[][] canny, int[] size, float[] weight) {
        canny3DSheetPos(data, canny, null, size, weight);
    }

    /**
     * Keeps the largest positive second difference among 13 directions through the voxel: 3 axes,
     * 6 plane diagonals and 4 space diagonals. Voxels where no direction is positive get 0. Each
     * direction uses a plain difference f(-d)+f(+d)-ref, with no mixed terms.
     */
    public static void canny3DSheetPos(float[][] data, float[][] canny, float[][][] gra, int[] size, float[] weight) {
        float[] scale = new float[3];
        float max = 0;
        float temp = 0;
        scale[0] = (weight[0] * weight[0]);
        scale[1] = (weight[1] * weight[1]);
        scale[2] = (weight[2] * weight[2]);
        float[] coef = new float[13];
        // Axis coefficients are reciprocal squared weights, and diagonal ones add the squared
        // weights of the other axes. With weight {1, 1, 1}, coef[0..2] is 1, coef[3..8] is 2 and
        // coef[9..12] is 3. A zero weight makes its reciprocal infinite.
        coef[0] = (1 / scale[0]);
        coef[1] = (1 / scale[1]);
        coef[2] = (1 / scale[2]);
        coef[3] = ((1 / scale[0]) + scale[1]);
        coef[4] = coef[3];
        coef[5] = ((1 / scale[0]) + scale[2]);
        coef[6] = coef[5];
        coef[7] = ((1 / scale[1]) + scale[2]);
        coef[8] = coef[7];
        coef[9] = ((1 / scale[0]) + scale[1] + scale[2]);
        coef[10] = coef[9];
        coef[11] = coef[9];
        coef[12] = coef[9];

        int a;
        int base = size[0];
        for (int x = 0; x < size[0]; x++) {
            for (int y = 0; y < size[1]; y++) {
                for (int z = 0; z < size[2]; z++) {
                    a = (x + y * base);
                    // Twice the centre value, subtracted from each pair of opposite neighbours.
                    float ref = (2 * data[z][a]);
                    int type = 0;
                    if ((x > 0) && (x < (size[0] - 1))) {
                        temp = (data[z][a - 1] + data[z][a + 1] - ref) * coef[0];
                    } else {
                        temp = 0;
                    }
                    // The x response seeds max even when negative. The clamp at the end discards
                    // any maximum that is not positive.
                    max = temp;
                    if ((y > 0) && (y < (size[1] - 1))) {
                        temp = (data[z][a - base] + data[z][a + base] - ref) * coef[1];
                    } else {
                        temp = 0;
                    }
                    if (temp > max) {
                        max = temp;
                        type = 1;
                    }
                    if ((z > 0) && (z < (size[2] - 1))) {
                        temp = (data[z - 1][a] + data[z + 1][a] - ref) * coef[2];
                    } else {
                        temp = 0;
                    }
                    if (temp > max) {
                        max = temp;
                        type = 2;
                    }
                    // Both xy diagonals need x and y interior, and they share one coefficient.
                    if ((x > 0) && (x < (size[0] - 1)) && (y > 0) && (y < (size[1] - 1))) {
                        temp = (data[z][a - 1 - base] + data[z][a + 1 + base] - ref) * coef[3];
                        if (temp > max) {
                            max = temp;
                            type = 3;
                        }
                        temp = (data[z][a - 1 + base] + data[z][a + 1 - base] - ref) * coef[4];
                        if (temp > max) {
                            max = temp;
                            type = 4;
                        }
                    } else {
                        temp = 0;
                    }
                    if ((x > 0) && (x < (size[0] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        temp = (data[z - 1][a - 1] + data[z + 1][a + 1] - ref) * coef[5];
                        if (temp > max) {
                            max = temp;
                            type = 5;
                        }
                        temp = (data[z + 1][a - 1] + data[z - 1][a + 1] - ref) * coef[6];
                        if (temp > max) {
                            max = temp;
                            type = 6;
                        }
                    } else {
                        temp = 0;
                    }
                    if ((y > 0) && (y < (size[1] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        temp = (data[z - 1][a - base] + data[z + 1][a + base] - ref) * coef[7];
                        if (temp > max) {
                            max = temp;
                            type = 7;
                        }
                        temp = (data[z + 1][a - base] + data[z - 1][a + base] - ref) * coef[8];
                        if (temp > max) {
                            max = temp;
                            type = 8;
                        }
                    } else {
                        temp = 0;
                    }

                    // Space diagonals need all three axes interior, so a volume with any extent
                    // below 3 never tests types 9 to 12.
                    if ((x > 0) && (x < (size[0] - 1)) && (y > 0) && (y < (size[1] - 1)) && (z > 0) && (z < (size[2] - 1))) {
                        temp = (data[z - 1][a - 1 - base] + data[z + 1][a + 1 + base] - ref) * coef[9];
                        if (temp > max) {
                            max = temp;
                            type = 9;
                        }
                        temp = (data[z + 1][a - 1 - base] + data[z - 1][a + 1 + base] - ref) * coef[10];
                        if (temp > max) {
                            max = temp;
                            type = 10;
                        }
                        temp = (data[z - 1][a - 1 + base] + data[z + 1][a + 1 - base] - ref) * coef[11];
                        if (temp > max) {
                            max = temp;
                            type = 11;
                        }
                        temp = (data[z + 1][a - 1 + base] + data[z - 1][a + 1 - base] - ref) * coef[12];
                        if (temp > max) {
                            max = temp;
                            type = 12;
                        }
                    } else {
                        temp = 0;
                    }

                    // Only positive maxima survive. A NaN maximum also fails this test and gives
                    // 0.
                    if (max > 0) {
                        canny[z][a] = max;
                    } else {
                        canny[z][a] = 0;
                    }
                    // Angles are written only when gra is given, indexed by the winning type.
                    if (gra != null) {
                        if (temp > 0) {
                            gra[0][z][a] = ANGLES_0[type];
                        } else {
                            gra[0][z][a] = (ANGLES_0[type] + (float) Math.PI);
                        }
                        gra[1][z][a] = ANGLES_1[type];
                    }
                }
            }
        }
    }

    /**
     * Double-precision sheet response without angle output.
     */
    public static void canny3DSheetPos(double[][] data, double[][] canny, int[] size, double[] weight) {
        canny3DSheetPos(data, canny, null, size, weight);
    }

}
