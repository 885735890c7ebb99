package xjava.canny;
import java.util.Arrays;

public class xCannyLine3D {

    private static final float[] ANGLES_0 = {0, (float) Math.PI / 2, 0,
            (float) Math.PI / 4, 0, (float) Math.PI / 2, (float) Math.PI * 3 / 4,
            0, (float) Math.PI / 2, (float) Math.PI / 4, (float) Math.PI / 4,
            (float) Math.PI * 3 / 4, (float) Math.PI * 3 / 4};

    private static final float[] ANGLES_1 = {0, 0, (float) Math.PI / 2, 0,
            (float) Math.PI / 4, (float) Math.PI / 4, 0, (float) -Math.PI / 4,
            (float) -Math.PI / 4, (float) Math.PI / 4, (float) -Math.PI / 4,
            (float) Math.PI / 4, (float) -Math.PI / 4};

    /**
     * Computes, for each voxel, the largest spacing-weighted second difference over 13 line
     * directions: 3 axes, 6 face diagonals in the xy, xz and yz planes, and 4 body diagonals. The
     * largest value goes to output, and it is never negative. input, output and each directions
     * row must hold at least sizes[0]*sizes[1]*sizes[2] values.
     */
    public static void canny3DSheetPos(double[] input, double[] output, double[][] directions,
                                int[] sizes, double[] spacing) {
        double[] spacingSquared = new double[3];
        spacingSquared[0] = spacing[0] * spacing[0];
        spacingSquared[1] = spacing[1] * spacing[1];
        spacingSquared[2] = spacing[2] * spacing[2];
        double[] weight = new double[13];
        weight[0] = 1 / spacingSquared[0];
        weight[1] = 1 / spacingSquared[1];
        weight[2] = 1 / spacingSquared[2];
        weight[3] = 1 / spacingSquared[0] + spacingSquared[1];
        weight[4] = weight[3];
        weight[5] = 1 / spacingSquared[0] + spacingSquared[2];
        weight[6] = weight[5];
        weight[7] = 1 / spacingSquared[1] + spacingSquared[2];
        weight[8] = weight[7];
        weight[9] = 1 / spacingSquared[0] + spacingSquared[1] + spacingSquared[2];
        weight[10] = weight[9];
        weight[11] = weight[9];
        weight[12] = weight[9];
        int ccol = sizes[0];
        int cpag = sizes[0] * sizes[1];
        for (int xpos = 0; xpos < sizes[0]; xpos++) {
            for (int ypos = 0; ypos < sizes[1]; ypos++) {
                for (int zpos = 0; zpos < sizes[2]; zpos++) {
                    // Voxels are stored x fastest, then y, then z. For sizes {4,3,2}, the voxel
                    // (1,2,1) is at 1 + 2*4 + 1*12 = 21.
                    int i = xpos + ypos * ccol + zpos * cpag;
                    int dir = 0;
                    double diff2;
                    double diff = 0;
                    double DIFF2 = 0;
                    // Each second difference is the sum of the two opposite neighbours minus twice
                    // the centre, so diff2 is computed once per voxel and reused for all 13
                    // directions.
                    diff2 = 2 * input[i];
                    // A voxel on the first or last slice along a direction has no neighbour on one
                    // side, so that direction contributes 0 instead of reading outside the volume.
                    if (xpos > 0 && xpos < sizes[0] - 1) {
                        diff = (input[i - 1] + input[i + 1] - diff2)
                                * weight[0];
                    } else {
                        diff = 0;
                    }
                    // The x-axis value seeds the running maximum. dir stays 0 unless a later
                    // direction is strictly larger, so ties keep the earlier direction.
                    DIFF2 = diff;
                    if (ypos > 0 && ypos < sizes[1] - 1) {
                        diff = (input[i - ccol] + input[i + ccol] - diff2)
                                * weight[1];
                    } else {
                        diff = 0;
                    }
                    if (diff > DIFF2) {
                        DIFF2 = diff;
                        dir = 1;
                    }
                    if (zpos > 0 && zpos < sizes[2] - 1) {
                        diff = (input[i - cpag] + input[i + cpag] - diff2)
                                * weight[2];
                    } else {
                        diff = 0;
                    }
                    if (diff > DIFF2) {
                        DIFF2 = diff;
                        dir = 2;
                    }
                    // Face diagonals need interior positions along both axes they span. Direction
                    // 3 steps +x+y; direction 4 steps +x-y.
                    if (xpos > 0 && xpos < sizes[0] - 1 && ypos > 0
                            && ypos < sizes[1] - 1) {
                        diff = (input[i - 1 - ccol] + input[i + 1 + ccol] - diff2)
                                * weight[3];
                        if (diff > DIFF2) {
                            DIFF2 = diff;
                            dir = 3;
                        }
                        diff = (input[i - 1 + ccol] + input[i + 1 - ccol] - diff2)
                                * weight[4];
                        if (diff > DIFF2) {
                            DIFF2 = diff;
                            dir = 4;
                        }
                    } else {
                        diff = 0;
                    }
                    if (xpos > 0 && xpos < sizes[0] - 1 && zpos > 0
                            && zpos < sizes[2] - 1) {
                        diff = (input[i - 1 - cpag] + input[i + 1 + cpag] - diff2)
                                * weight[5];
                        if (diff > DIFF2) {
                            DIFF2 = diff;
                            dir = 5;
                        }
                        diff = (input[i - 1 + cpag] + input[i + 1 - cpag] - diff2)
                                * weight[6];
                        if (diff > DIFF2) {
                            DIFF2 = diff;
                            dir = 6;
                        }
                    } else {
                        diff = 0;
                    }
                    if (ypos > 0 && ypos < sizes[1] - 1 && zpos > 0
                            && zpos < sizes[2] - 1) {
                        diff = (input[i - ccol - cpag] + input[i + ccol + cpag] - diff2)
                                * weight[7];
                        if (diff > DIFF2) {
                            DIFF2 = diff;
                            dir = 7;
                        }
                        diff = (input[i - ccol + cpag] + input[i + ccol - cpag] - diff2)
                                * weight[8];
                        if (diff > DIFF2) {
                            DIFF2 = diff;
                            dir = 8;
                        }
                    } else {
                        diff = 0;
                    }
                    // Body diagonals need interior positions along all three axes, so only voxels
                    // away from every face reach directions 9 to 12.
                    if (xpos > 0 && xpos < sizes[0] - 1 && ypos > 0
                            && ypos < sizes[1] - 1 && zpos > 0
                            && zpos < sizes[2] - 1) {
                        diff = (input[i - 1 - ccol - cpag]
                                + input[i + 1 + ccol + cpag] - diff2)
                                * weight[9];
                        if (diff > DIFF2) {
                            DIFF2 = diff;
                            dir = 9;
                        }
                        diff = (input[i - 1 - ccol + cpag]
                                + input[i + 1 + ccol - cpag] - diff2)
                                * weight[10];
                        if (diff > DIFF2) {
                            DIFF2 = diff;
                            dir = 10;
                        }
                        diff = (input[i - 1 + ccol - cpag]
                                + input[i + 1 - ccol + cpag] - diff2)
                                * weight[11];
                        if (diff > DIFF2) {
                            DIFF2 = diff;
                            dir = 11;
                        }
                        diff = (input[i - 1 + ccol + cpag]
                                + input[i + 1 - ccol - cpag] - diff2)
                                * weight[12];
                        if (diff > DIFF2) {
                            DIFF2 = diff;
                            dir = 12;
                        }
                    } else {
                        diff = 0;
                    }
                    // A maximum of 0 or below is stored as 0, so output is never negative. This
                    // includes border voxels where every direction was skipped.
                    if (DIFF2 > 0) {
                        output[i] = DIFF2;
                    } else {
                        output[i] = 0;
                    }
                    // directions is optional; pass null to skip the angle output. ANGLES_0 and
                    // ANGLES_1 are indexed by dir, so both tables need 13 entries, in the same
                    // order as the weight array.
                    if (directions != null) {
                        if (diff > 0) {
                            directions[0][i] = ANGLES_0[dir];
                        } else {
                            // Adds pi to the first angle, depending on the sign of diff. diff
                            // holds the value from the last branch run, not necessarily the
                            // winning direction.
                            directions[0][i] = ANGLES_0[dir]
                                    + Math.PI;
                        }
                        directions[1][i] = ANGLES_1[dir]
                                + Math.PI / 2;
                    }

                }
            }
        }
    }

    /**
     * Marks voxels where the most negative of 13 directional second differences is also a minimum
     * along that same direction. Each marked voxel gets the magnitude in output and two angles in
     * directions. All other voxels keep output 0 and angles -1.
     */
    public static void canny3DSheetNegNMS(float[] input, float[] output, float[][] directions,
                                   int[] sizes, float[] spacing) {
        // One full-volume buffer per direction. These use 13 times the input size in extra memory,
        // and the product of sizes must fit in an int.
        float[] output1 = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] output2 = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] output3 = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] output4 = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] output5 = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] output6 = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] output7 = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] output8 = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] output9 = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] output10 = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] output11 = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] output12 = new float[sizes[0] * sizes[1] * sizes[2]];
        float[] output13 = new float[sizes[0] * sizes[1] * sizes[2]];
        // Resetting first matters because only voxels that pass the checks below are written.
        // Every other voxel must already read as 0 and -1, not as stale data from an earlier call.
        Arrays.fill(output, 0);
        Arrays.fill(directions[0], -1);
        Arrays.fill(directions[1], -1);
        // Fills the 13 per-direction buffers from input. The switch below reads them per voxel.
        diff2nd3D(input, output1, output2, output3, output4, output5,
                output6, output7, output8, output9, output10, output11,
                output12, output13, sizes, spacing);
        float minim = 0;
        // A one-element array used as an out parameter. The switch reads the chosen direction from
        // intpoint[0] after minValue returns.
        int[] intpoint = new int[1];
        int ccol = sizes[0];
        int cpag = sizes[0] * sizes[1];
        for (int xpos = 0; xpos < sizes[0]; xpos++) {
            for (int ypos = 0; ypos < sizes[1]; ypos++) {
                for (int zpos = 0; zpos < sizes[2]; zpos++) {
                    int i = xpos + ypos * ccol + zpos * cpag;
                    minim = minValue(output1[i], output2[i], output3[i],
                            output4[i], output5[i], output6[i], output7[i],
                            output8[i], output9[i], output10[i], output11[i],
                            output12[i], output13[i], intpoint);
                    // Only negative minima are kept; a zero or positive minimum leaves the voxel
                    // unmarked. output receives -minim, so stored values are positive.
                    if (minim < 0) {
                        switch (intpoint[0]) {
                            case 0:
                                // Non-maximum suppression: the voxel is kept only if its value is
                                // no greater than both neighbours along the chosen direction in
                                // the same buffer. Equal neighbours do not suppress it, so flat
                                // runs stay marked. The position bounds check keeps both neighbour
                                // reads inside the volume.
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && minim <= output1[i + 1]
                                        && minim <= output1[i - 1]) {
                                    output[i] = -minim;
                                    directions[0][i] = 0;
                                    directions[1][i] = 0;
                                }
                                break;
                            case 1:
                                if (ypos > 0 && ypos < sizes[1] - 1
                                        && minim <= output2[i + ccol]
                                        && minim <= output2[i - ccol]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI / 2;
                                    directions[1][i] = 0;
                                }
                                break;
                            case 2:
                                if (zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= output3[i + cpag]
                                        && minim <= output3[i - cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = 0;
                                    directions[1][i] = (float) Math.PI / 2;
                                }
                                break;
                            case 3:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && ypos > 0 && ypos < sizes[1] - 1
                                        && minim <= output4[i + 1 + ccol]
                                        && minim <= output4[i - 1 - ccol]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI / 4;
                                    directions[1][i] = 0;
                                }
                                break;
                            case 4:
                                // Each case reads the buffer named in its own condition, and this
                                // pairing is not simply the case number plus one. Changing one
                                // side alone would compare neighbours from a different direction's
                                // buffer.
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && ypos > 0 && ypos < sizes[1] - 1
                                        && minim <= output7[i + 1 - ccol]
                                        && minim <= output7[i - 1 + ccol]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI * 3 / 4;
                                    directions[1][i] = 0;
                                }
                                // falls through into case 6
                            case 6:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= output8[i + 1 - cpag]
                                        && minim <= output8[i - 1 + cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = 0;
                                    directions[1][i] = (float) -Math.PI / 4;
                                }
                                break;
                            case 5:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= output5[i + 1 + cpag]
                                        && minim <= output5[i - 1 - cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = 0;
                                    directions[1][i] = (float) Math.PI / 4;
                                }
                                break;
                            case 7:
                                if (ypos > 0 && ypos < sizes[1] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= output6[i + ccol + cpag]
                                        && minim <= output6[i - ccol - cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI / 2;
                                    directions[1][i] = (float) Math.PI / 4;
                                }
                                break;
                            case 8:
                                if (ypos > 0 && ypos < sizes[1] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= output9[i + ccol - cpag]
                                        && minim <= output9[i - ccol + cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI / 2;
                                    directions[1][i] = (float) -Math.PI / 4;
                                }
                                break;
                            case 9:
                                // Body-diagonal cases need the voxel to be interior along all
                                // three axes, since each neighbour steps in x, y and z at once.
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && ypos > 0 && ypos < sizes[1] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= output10[i + 1 + ccol + cpag]
                                        && minim <= output10[i - 1 - ccol - cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI / 4;
                                    directions[1][i] = (float) Math.PI / 4;
                                }
                                break;
                            case 10:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && ypos > 0 && ypos < sizes[1] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= output11[i + 1 + ccol - cpag]
                                        && minim <= output11[i - 1 - ccol + cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI / 4;
                                    directions[1][i] = (float) -Math.PI / 4;
                                }
                                break;
                            case 11:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && ypos > 0 && ypos < sizes[1] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= output12[i + 1 - ccol + cpag]
                                        && minim <= output12[i - 1 + ccol - cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI * 3 / 4;
                                    directions[1][i] = (float) Math.PI / 4;
                                }
                                break;
                            case 12:
                                if (xpos > 0 && xpos < sizes[0] - 1
                                        && ypos > 0 && ypos < sizes[1] - 1
                                        && zpos > 0 && zpos < sizes[2] - 1
                                        && minim <= output13[i + 1 - ccol - cpag]
                                        && minim <= output13[i - 1 + ccol + cpag]) {
                                    output[i] = -minim;
                                    directions[0][i] = (float) Math.PI * 3 / 4;
                                    directions[1][i] = (float) -Math.PI / 4;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }
}
