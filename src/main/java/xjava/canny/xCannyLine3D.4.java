package xjava.canny;
import java.util.Arrays;

/**
 * Second-differential non-maxima suppression over a 3D volume stored as flat arrays, with x
 * varying fastest, then y, then z.
 */
public class xCannyLine3D {

    /**
     * Non-maxima suppression for sheets of negative second differential in a 3D volume.
     * For every voxel the most negative of the thirteen directional second differentials
     * is kept if it is a local minimum along its direction.
     *
     * @param minRatio            input volume
     * @param pixMag              output magnitude
     * @param pixAngle            output angles
     * @param width               volume dimensions in x, y and z
     * @param steps               voxel spacing in x, y and z
     */
    
    public static void canny3DSheetNegNMS(double[] minRatio, double[] pixMag, double[][] pixAngle, int[] width, double[] steps)
    {
        // allocate memory for thirteen second and cross differentials
        double[] dXX = new double[width[0] * width[1] * width[2]]; // d^2I/dx^2
        double[] dYY = new double[width[0] * width[1] * width[2]]; // d^2I/dy^2
        double[] dZZ = new double[width[0] * width[1] * width[2]]; // d^2I/dz^2
        double[] dXYMain = new double[width[0] * width[1] * width[2]]; // along (1,1,0)
        double[] dXZMain = new double[width[0] * width[1] * width[2]]; // along (1,0,1)
        double[] dYZMain = new double[width[0] * width[1] * width[2]]; // along (0,1,1)
        double[] dXYAnti = new double[width[0] * width[1] * width[2]]; // along (1,-1,0)
        double[] dXZAnti = new double[width[0] * width[1] * width[2]]; // along (1,0,-1)
        double[] dYZAnti = new double[width[0] * width[1] * width[2]]; // along (0,1,-1)
        double[] dDiagA = new double[width[0] * width[1] * width[2]]; // along (1,1,1)
        double[] dDiagB = new double[width[0] * width[1] * width[2]]; // along (1,1,-1)
        double[] dDiagC = new double[width[0] * width[1] * width[2]]; // along (1,-1,1)
        double[] dDiagD = new double[width[0] * width[1] * width[2]]; // along (1,-1,-1)

        // reset pixMag to zero and pixAngle[0], pixAngle[1] to -1
        Arrays.fill(pixMag, 0);
        Arrays.fill(pixAngle[0],-1);
        Arrays.fill(pixAngle[1],-1);

        // compute the differentials
        diff2nd3D(minRatio, dXX, dYY, dZZ, dXYMain, dXZMain, dYZMain, dXYAnti, dXZAnti, dYZAnti, dDiagA,
                  dDiagB, dDiagC, dDiagD, width, steps);

        // prepare
        int[] lIndex = new int[1];

        double minXX, minYY, minZZ, minXYMain, minXZMain, minYZMain, minXYAnti, minXZAnti, minYZAnti, minDiagA, minDiagB, minDiagC, minDiagD, minSecond;

        // This is the stride of one z step. For example, width {4,3,2} gives 12.
        final int widthTimesHeight = width[0] * width[1];

        // do NMS
        for (int x = 0; x < width[0]; x++)
        {
            for (int y = 0; y < width[1]; y++)
            {
                for (int z = 0; z < width[2]; z++)
                {
                    // find the minimum value using function minValue()
                    int pos = x + y * width[0] + z * widthTimesHeight;
                    minXX = dXX[pos];
                    minYY = dYY[pos];
                    minZZ = dZZ[pos];
                    minXYMain = dXYMain[pos];
                    minXZMain = dXZMain[pos];
                    minYZMain = dYZMain[pos];
                    minXYAnti = dXYAnti[pos];
                    minXZAnti = dXZAnti[pos];
                    minYZAnti = dYZAnti[pos];
                    minDiagA = dDiagA[pos];
                    minDiagB = dDiagB[pos];
                    minDiagC = dDiagC[pos];
                    minDiagD = dDiagD[pos];

                    // Ties go to the earlier argument, except that equal first and second
                    // arguments yield index 1. Any NaN comparison is false, so a NaN is never
                    // chosen after the first pair.
                    minSecond = minValue(minXX, minYY, minZZ, minXYMain, minXZMain, minYZMain, minXYAnti,
                                         minXZAnti, minYZAnti, minDiagA, minDiagB, minDiagC, minDiagD, lIndex);

                    // non-maxima suppress based on the minimum second derivative
                    if (minSecond < 0)
                    {
                        switch (lIndex[0]) {
                            // test in XX direction
                            case (0):
                                // This guard mirrors the one in diff2nd3D, so both neighbours read
                                // below are interior values and the index stays inside the array.
                                if (x > 0 && x < width[0] - 1) {
                                    // The test uses <=, so on a flat run of equal values every
                                    // voxel survives, not just one.
                                    if (minSecond <= dXX[(x + 1) + y * width[0] + z * widthTimesHeight]
                                            && minSecond <= dXX[(x - 1) + y * width[0] + z * widthTimesHeight]) {
                                        // The magnitude is stored as a positive number.
                                        pixMag[pos] = -minSecond;
                                        pixAngle[pos][0] = 0;
                                        pixAngle[pos][1] = 0;
                                    }
                                }
                                break;
                            // test in YY direction
                            case (1):
                                if (y > 0 && y < width[1] - 1) {
                                    if (minSecond <= dYY[x + (y + 1) * width[0] + z * widthTimesHeight] &&
                                            minSecond <= dYY[x + (y - 1) * width[0] + z * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[pos][0] = (float) (Math.PI / 2);
                                        pixAngle[pos][1] = 0;
                                    }
                                }
                                break;
                            // test in ZZ direction
                            case (2):
                                if (z > 0 && z < width[2] - 1) {
                                    if (minSecond <= dZZ[x + y * width[0] + (z + 1) * widthTimesHeight] &&
                                            minSecond <= dZZ[x + y * width[0] + (z - 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[pos][0] = 0;
                                        pixAngle[pos][1] = (float) (Math.PI / 2);
                                    }
                                }
                                break;
                            // test in XYMain direction
                            case (3):
                                // Both in-plane indices must be interior, since the neighbours
                                // step one voxel in x and one in y together.
                                if (x > 0 && x < width[0] - 1 && y > 0 && y < width[1] - 1) {
                                    if (minSecond <= dXYMain[x + 1 + (y + 1) * width[0] + z * widthTimesHeight] &&
                                            minSecond <= dXYMain[x - 1 + (y - 1) * width[0] + z * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[pos][0] = (float) (Math.PI / 4);
                                        pixAngle[pos][1] = 0;
                                    }
                                }
                                break;
                            // test in XYAnti direction
                            case (4):
                                // This case folds the bounds and the neighbour test into one
                                // condition. The short-circuit && keeps the reads in range.
                                if (x > 0 && x < width[0] - 1 && y > 0 && y < width[1] - 1 &&
                                        minSecond <= dXYAnti[x + 1 + (y - 1) * width[0] + z * widthTimesHeight] &&
                                        minSecond <= dXYAnti[x - 1 + (y + 1) * width[0] + z * widthTimesHeight]) {
                                    pixMag[pos] = -minSecond;
                                    pixAngle[pos][0] = (float) (3 * Math.PI / 4);
                                    pixAngle[pos][1] = 0;
                                }
                                break;
                            // test in XZMain direction
                            case (5):
                                if (x > 0 && x < width[0] - 1 && z > 0 && z < width[2] - 1) {
                                    if (minSecond <= dXZMain[x + 1 + y * width[0] + (z + 1) * widthTimesHeight] &&
                                            minSecond <= dXZMain[x - 1 + y * width[0] + (z - 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[pos][0] = 0;
                                        pixAngle[pos][1] = (float) (Math.PI / 4);
                                    }
                                }
                                break;
                            // test in XZAnti direction
                            case (6):
                                if (x > 0 && x < width[0] - 1 && z > 0 && z < width[2] - 1 &&
                                        minSecond <= dXZAnti[x + 1 + y * width[0] + (z - 1) * widthTimesHeight] &&
                                        minSecond <= dXZAnti[x - 1 + y * width[0] + (z + 1) * widthTimesHeight]) {
                                    pixMag[pos] = -minSecond;
                                    pixAngle[pos][0] = 0;
                                    pixAngle[pos][1] = (float) (-Math.PI / 4);
                                }
                                break;
                            // test in YZMain direction
                            case (7):
                                if (y > 0 && y < width[1] - 1 && z > 0 && z < width[2] - 1) {
                                    if (minSecond <= dYZMain[x + (y + 1) * width[0] + (z + 1) * widthTimesHeight] &&
                                            minSecond <= dYZMain[x + (y - 1) * width[0] + (z - 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[pos][0] = (float) (Math.PI / 2);
                                        pixAngle[pos][1] = (float) (Math.PI / 4);
                                    }
                                }
                                break;
                            // test in YZAnti direction
                            case (8):
                                if (y > 0 && y < width[1] - 1 && z > 0 && z < width[2] - 1 &&
                                        minSecond <= dYZAnti[x + (y + 1) * width[0] + (z - 1) * widthTimesHeight] &&
                                        minSecond <= dYZAnti[x + (y - 1) * width[0] + (z + 1) * widthTimesHeight]) {
                                    pixMag[pos] = -minSecond;
                                    pixAngle[pos][0] = (float) (Math.PI / 2);
                                    pixAngle[pos][1] = (float) (-Math.PI / 4);
                                }
                                break;
                            // test in diagonal direction (1,1,1)
                            case (9):
                                // Space-diagonal steps move along all three axes, so all three
                                // coordinates must be interior.
                                if (x > 0 && x < width[0] - 1 && y > 0 && y < width[1] - 1 && z > 0 && z < width[2] - 1) {
                                    if (minSecond <= dDiagA[x + 1 + (y + 1) * width[0] + (z + 1) * widthTimesHeight] &&
                                            minSecond <= dDiagA[x - 1 + (y - 1) * width[0] + (z - 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[pos][0] = (float) (Math.PI / 4);
                                        pixAngle[pos][1] = (float) (Math.PI / 4);
                                    }
                                }
                                break;
                            // test in diagonal direction (1,1,-1)
                            case (10):
                                if (x > 0 && x < width[0] - 1 && y > 0 && y < width[1] - 1 && z > 0 && z < width[2] - 1) {
                                    if (minSecond <= dDiagB[x + 1 + (y + 1) * width[0] + (z - 1) * widthTimesHeight] &&
                                            minSecond <= dDiagB[x - 1 + (y - 1) * width[0] + (z + 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[pos][0] = (float) (Math.PI / 4);
                                        pixAngle[pos][1] = (float) (-Math.PI / 4);
                                    }
                                }
                                break;
                            // test in diagonal direction (1,-1,1)
                            case (11):
                                if (x > 0 && x < width[0] - 1 && y > 0 && y < width[1] - 1 && z > 0 && z < width[2] - 1) {
                                    if (minSecond <= dDiagC[x + 1 + (y - 1) * width[0] + (z + 1) * widthTimesHeight] &&
                                            minSecond <= dDiagC[x - 1 + (y + 1) * width[0] + (z - 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[pos][0] = (float) (3 * Math.PI / 4);
                                        pixAngle[pos][1] = (float) (Math.PI / 4);
                                    }
                                }
                                break;
                            // test in diagonal direction (1,-1,-1)
                            case (12):
                                if (x > 0 && x < width[0] - 1 && y > 0 && y < width[1] - 1 && z > 0 && z < width[2] - 1) {
                                    if (minSecond <= dDiagD[x + 1 + (y - 1) * width[0] + (z - 1) * widthTimesHeight] &&
                                            minSecond <= dDiagD[x - 1 + (y + 1) * width[0] + (z + 1) * widthTimesHeight]) {
                                        pixMag[pos] = -minSecond;
                                        pixAngle[pos][0] = (float) (3 * Math.PI / 4);
                                        pixAngle[pos][1] = (float) (-Math.PI / 4);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    // function to find min{mat1,mat2,mat3,mat4,mat5,mat6,mat7,mat8,mat9,mat10,mat11,mat12,mat13} based on pixel values
    public static float minValue(float mat1, float mat2, float mat3, float mat4, float mat5, float mat6, float mat7, float mat8,
                                 float mat9, float mat10, float mat11, float mat12, float mat13, int[] lIndexMin) {
        // initial min search
        float minSearch;

        // initial min value
        if (mat1 < mat2) {
            minSearch = mat1;
            lIndexMin[0] = 0;
        } else {
            minSearch = mat2;
            lIndexMin[0] = 1;
        }

        // min search
        if (mat3 < minSearch) {
            minSearch = mat3;
            lIndexMin[0] = 2;
        }
        if (mat4 < minSearch) {
            minSearch = mat4;
            lIndexMin[0] = 3;
        }
        if (mat5 < minSearch) {
            minSearch = mat5;
            lIndexMin[0] = 4;
        }
        if (mat6 < minSearch) {
            minSearch = mat6;
            lIndexMin[0] = 5;
        }
        if (mat7 < minSearch) {
            minSearch = mat7;
            lIndexMin[0] = 6;
        }
        if (mat8 < minSearch) {
            minSearch = mat8;
            lIndexMin[0] = 7;
        }
        if (mat9 < minSearch) {
            minSearch = mat9;
            lIndexMin[0] = 8;
        }
        if (mat10 < minSearch) {
            minSearch = mat10;
            lIndexMin[0] = 9;
        }
        if (mat11 < minSearch) {
            minSearch = mat11;
            lIndexMin[0] = 10;
        }
        if (mat12 < minSearch) {
            minSearch = mat12;
            lIndexMin[0] = 11;
        }
        if (mat13 < minSearch) {
            minSearch = mat13;
            lIndexMin[0] = 12;
        }

        return(minSearch);
    }

    // function to find min{mat1,mat2,mat3,mat4,mat5,mat6,mat7,mat8,mat9,mat10,mat11,mat12,mat13} based on pixel values
    public static double minValue(double mat1, double mat2, double mat3, double mat4, double mat5, double mat6, double mat7, double mat8,
                                  double mat9, double mat10, double mat11, double mat12, double mat13, int[] lIndexMin) {
        // initial min search
        double minSearch;

        // initial min value
        if (mat1 < mat2) {
            minSearch = mat1;
            lIndexMin[0] = 0;
        } else {
            minSearch = mat2;
            lIndexMin[0] = 1;
        }

        // min search
        if (mat3 < minSearch) {
            minSearch = mat3;
            lIndexMin[0] = 2;
        }
        if (mat4 < minSearch) {
            minSearch = mat4;
            lIndexMin[0] = 3;
        }
        if (mat5 < minSearch) {
            minSearch = mat5;
            lIndexMin[0] = 4;
        }
        if (mat6 < minSearch) {
            minSearch = mat6;
            lIndexMin[0] = 5;
        }
        if (mat7 < minSearch) {
            minSearch = mat7;
            lIndexMin[0] = 6;
        }
        if (mat8 < minSearch) {
            minSearch = mat8;
            lIndexMin[0] = 7;
        }
        if (mat9 < minSearch) {
            minSearch = mat9;
            lIndexMin[0] = 8;
        }
        if (mat10 < minSearch) {
            minSearch = mat10;
            lIndexMin[0] = 9;
        }
        if (mat11 < minSearch) {
            minSearch = mat11;
            lIndexMin[0] = 10;
        }
        if (mat12 < minSearch) {
            minSearch = mat12;
            lIndexMin[0] = 11;
        }
        if (mat13 < minSearch) {
            minSearch = mat13;
            lIndexMin[0] = 12;
        }

        return(minSearch);
    }

    /**
     * Fills the thirteen arrays with central second differences of minRatio at every voxel. Each
     * value is (sum of the two opposite neighbours minus twice the centre) times a multiplier.
     * Voxels whose stencil would leave the volume are set to 0, which keeps every index in range.
     */
    public static void diff2nd3D(float[] minRatio, float[] dXX, float[] dYY, float[] dZZ, float[] dXYMain, float[] dXZMain, float[] dYZMain,
                                 float[] dXYAnti, float[] dXZAnti, float[] dYZAnti, float[] dDiagA, float[] dDiagB, float[] dDiagC, float[] dDiagD,
                                 int[] width, float[] steps)
    {

        float fAux;

        // pre-compute common multipliers
        float[] pixArray = new float[3];
        // Squared voxel spacings are used to build the scale factors for each direction.
        pixArray[0] = steps[0] * steps[0];
        pixArray[1] = steps[1] * steps[1];
        pixArray[2] = steps[2] * steps[2];

        float[] multArray = new float[13];
        multArray[0] = 1.0f / pixArray[0];
        multArray[1] = 1.0f / pixArray[1];
        multArray[2] = 1.0f / pixArray[2];
        // Each pair of directions that share the same axes uses the same factor, so the Main and
        // Anti entries always match.
        multArray[3] = 1.0f / pixArray[0] + pixArray[1];
        multArray[4] = multArray[3];
        multArray[5] = 1.0f / pixArray[0] + pixArray[2];
        multArray[6] = multArray[5];
        multArray[7] = 1.0f / pixArray[1] + pixArray[2];
        multArray[8] = multArray[7];
        multArray[9] = 1.0f / pixArray[0] + pixArray[1] + pixArray[2];
        multArray[10] = multArray[9];
        multArray[11] = multArray[9];
        multArray[12] = multArray[9];

        // find second and cross differentials in depth, height and width

        // prepare
        final int widthTimesHeight = width[0] * width[1];

        for (int x = 0; x < width[0]; x ++) {
            for (int y = 0; y < width[1]; y ++) {
                for (int z = 0; z < width[2]; z++) {
                	// This is the same flat layout as the suppression routine: a neighbour is
                	// pos±1 in x, pos±width[0] in y, and pos±width[0]*width[1] in z.
                	int pos = x + y * width[0] + z * widthTimesHeight;

                    // The doubled centre is computed once and shared by all thirteen stencils. For
                    // example, values 5, 2, 5 along x give (5 + 5 - 4) = 6 before scaling.
                    fAux = 2 * minRatio[pos];

                    // XX differential
                    if (x > 0 && x < width[0] - 1) {
                        dXX[pos] = (minRatio[pos - 1] + minRatio[pos + 1] - fAux) * multArray[0];
                    } else {
                        dXX[pos] = 0;
                    }

                    // YY differential
                    if (y > 0 && y < width[1] - 1) {
                        dYY[pos] = (minRatio[pos - width[0]] + minRatio[pos + width[0]] - fAux) * multArray[1];
                    } else {
                        dYY[pos] = 0;
                    }

                    // ZZ differential
                    if (z > 0 && z < width[2] - 1) {
                        dZZ[pos] = (minRatio[pos - widthTimesHeight] + minRatio[pos + widthTimesHeight] - fAux) * multArray[2];
                    } else {
                        dZZ[pos] = 0;
                    }

                    // XY main and anti-parallel differential
                    if (x > 0 && x < width[0] - 1 && y > 0 && y < width[1] - 1) {
                        // Main runs along (+x,+y), and Anti pairs -x with +y and +x with -y.
                        dXYMain[pos] = (minRatio[pos - 1 - width[0]] + minRatio[pos + 1 + width[0]] - fAux) * multArray[3];
                        dXYAnti[pos] = (minRatio[pos - 1 + width[0]] + minRatio[pos + 1 - width[0]] - fAux) * multArray[4];
                    } else {
                        dXYMain[pos] = 0;
                        dXYAnti[pos] = 0;
                    }

                    // XZ main and anti-parallel differential
                    if (x > 0 && x < width[0] - 1 && z > 0 && z < width[2] - 1) {
                        dXZMain[pos] = (minRatio[pos - 1 - widthTimesHeight] + minRatio[pos + 1 + widthTimesHeight] - fAux) * multArray[5];
                        dXZAnti[pos] = (minRatio[pos - 1 + widthTimesHeight] + minRatio[pos + 1 - widthTimesHeight] - fAux) * multArray[6];
                    } else {
                        dXZMain[pos] = 0;
                        dXZAnti[pos] = 0;
                    }

                    // YZ main and anti-parallel differential
                    if (y > 0 && y < width[1] - 1 && z > 0 && z < width[2] - 1) {
                        dYZMain[pos] = (minRatio[pos - width[0] - widthTimesHeight] + minRatio[pos + width[0] + widthTimesHeight] - fAux) *
                                multArray[7];
                        dYZAnti[pos] = (minRatio[pos - width[0] + widthTimesHeight] + minRatio[pos + width[0] - widthTimesHeight] - fAux) *
                                multArray[8];
                    } else {
                        dYZMain[pos] = 0;
                        dYZAnti[pos] = 0;
                    }

                    // cross differentials along the four space diagonals
                    if (x > 0 && x < width[0] - 1 && y > 0 && y < width[1] - 1 && z > 0 && z < width[2] - 1) {
                        dDiagA[pos] = (minRatio[pos - 1 - width[0] - widthTimesHeight] + minRatio[pos + 1 + width[0] + widthTimesHeight] - fAux) *
                        		multArray[9];
                        dDiagB[pos] = (minRatio[pos - 1 - width[0] + widthTimesHeight] + minRatio[pos + 1 + width[0] - widthTimesHeight] - fAux) *
                        		multArray[10];
                        dDiagC[pos] = (minRatio[pos - 1 + width[0] - widthTimesHeight] + minRatio[pos + 1 - width[0] + widthTimesHeight] - fAux) *
                        		multArray[11];
                        dDiagD[pos] = (minRatio[pos - 1 + width[0] + widthTimesHeight] + minRatio[pos + 1 - width[0] - widthTimesHeight] - fAux) *
                        		multArray[12];
                    } else {
                        dDiagA[pos] = 0;
                        dDiagB[pos] = 0;
                        dDiagC[pos] = 0;
                        dDiagD[pos] = 0;
                    }
                }
            }
        }
    }

    /**
     * Double version with the same stencils, guards and zero borders as the float version above.
     */
    public static void diff2nd3D(double[] minRatio, double[] dXX, double[] dYY, double[] dZZ, double[] dXYMain, double[] dXZMain, double[] dYZMain,
                                 double[] dXYAnti, double[] dXZAnti, double[] dYZAnti, double[] dDiagA, double[] dDiagB, double[] dDiagC, double[] dDiagD,
                                 int[] width, double[] steps)
    {

        double fAux;

        // pre-compute common multipliers
        double[] pixArray = new double[3];
        pixArray[0] = steps[0] * steps[0];
        pixArray[1] = steps[1] * steps[1];
        pixArray[2] = steps[2] * steps[2];

        double[] multArray = new double[13];
        multArray[0] = 1.0 / pixArray[0];
        multArray[1] = 1.0 / pixArray[1];
        multArray[2] = 1.0 / pixArray[2];
        multArray[3] = 1.0 / pixArray[0] + pixArray[1];
        multArray[4] = multArray[3];
        multArray[5] = 1.0 / pixArray[0] + pixArray[2];
        multArray[6] = multArray[5];
        multArray[7] = 1.0 / pixArray[1] + pixArray[2];
        multArray[8] = multArray[7];
        multArray[9] = 1.0 / pixArray[0] + pixArray[1] + pixArray[2];
        multArray[10] = multArray[9];
        multArray[11] = multArray[9];
        multArray[12] = multArray[9];

        // find second and cross differentials in depth, height and width

        // prepare
        final int widthTimesHeight = width[0] * width[1];

        for (int x = 0; x < width[0]; x ++) {
            for (int y = 0; y < width[1]; y ++) {
                for (int z = 0; z < width[2]; z++) {
                	int pos = x + y * width[0] + z * widthTimesHeight;

                    // The literal 2.0 keeps the product in double precision.
                    fAux = 2.0 * minRatio[pos];

                    // XX differential
                    if (x > 0 && x < width[0] - 1) {
                        dXX[pos] = (minRatio[pos - 1] + minRatio[pos + 1] - fAux) * multArray[0];
                    } else {
                        dXX[pos] = 0;
                    }

                    // YY differential
                    if (y > 0 && y < width[1] - 1) {
                        dYY[pos] = (minRatio[pos - width[0]] + minRatio[pos + width[0]] - fAux) * multArray[1];
                    } else {
                        dYY[pos] = 0;
                    }

                    // ZZ differential
                    if (z > 0 && z < width[2] - 1) {
                        dZZ[pos] = (minRatio[pos - widthTimesHeight] + minRatio[pos + widthTimesHeight] - fAux) * multArray[2];
                    } else {
                        dZZ[pos] = 0;
                    }

                    // XY main and anti-parallel differential
                    if (x > 0 && x < width[0] - 1 && y > 0 && y < width[1] - 1) {
                        dXYMain[pos] = (minRatio[pos - 1 - width[0]] + minRatio[pos + 1 + width[0]] - fAux) * multArray[3];
                        dXYAnti[pos] = (minRatio[pos - 1 + width[0]] + minRatio[pos + 1 - width[0]] - fAux) * multArray[4];
                    } else {
                        dXYMain[pos] = 0;
                        dXYAnti[pos] = 0;
                    }

                    // XZ main and anti-parallel differential
                    if (x > 0 && x < width[0] - 1 && z > 0 && z < width[2] - 1) {
                        dXZMain[pos] = (minRatio[pos - 1 - widthTimesHeight] + minRatio[pos + 1 + widthTimesHeight] - fAux) * multArray[5];
                        dXZAnti[pos] = (minRatio[pos - 1 + widthTimesHeight] + minRatio[pos + 1 - widthTimesHeight] - fAux) * multArray[6];
                    } else {
                        dXZMain[pos] = 0;
                        dXZAnti[pos] = 0;
                    }

                    // YZ main and anti-parallel differential
                    if (y > 0 && y < width[1] - 1 && z > 0 && z < width[2] - 1) {
                        dYZMain[pos] = (minRatio[pos - width[0] - widthTimesHeight] + minRatio[pos + width[0] + widthTimesHeight] - fAux) *
                                multArray[7];
                        dYZAnti[pos] = (minRatio[pos - width[0] + widthTimesHeight] + minRatio[pos + width[0] - widthTimesHeight] - fAux) *
                                multArray[8];
                    } else {
                        dYZMain[pos] = 0;
                        dYZAnti[pos] = 0;
                    }

                    // cross differentials along the four space diagonals
                    if (x > 0 && x < width[0] - 1 && y > 0 && y < width[1] - 1 && z > 0 && z < width[2] - 1) {
                        dDiagA[pos] = (minRatio[pos - 1 - width[0] - widthTimesHeight] + minRatio[pos + 1 + width[0] + widthTimesHeight] - fAux) *
                        		multArray[9];
                        dDiagB[pos] = (minRatio[pos - 1 - width[0] + widthTimesHeight] + minRatio[pos + 1 + width[0] - widthTimesHeight] - fAux) *
                        		multArray[10];
                        dDiagC[pos] = (minRatio[pos - 1 + width[0] - widthTimesHeight] + minRatio[pos + 1 - width[0] + widthTimesHeight] - fAux) *
                        		multArray[11];
                        dDiagD[pos] = (minRatio[pos - 1 + width[0] + widthTimesHeight] + minRatio[pos + 1 - width[0] - widthTimesHeight] - fAux) *
                        		multArray[12];
                    } else {
                        dDiagA[pos] = 0;
                        dDiagB[pos] = 0;
                        dDiagC[pos] = 0;
                        dDiagD[pos] = 0;
                    }
                }
            }
        }
    }

    /**
     * This convenience form passes a null angle array to the five-argument overload, so only
     * magnitudes are requested.
     */
    public static void canny3DSheetPosNMS(float[] minRatio, float[] pixMag, int[] width, float[] steps) {
        canny3DSheetPosNMS(minRatio, pixMag, (float[][]) null, width, steps);
    }
}
