package xjava.canny;
import xjava.math.xMath;

public class xCannyLine3D {

    // Computes, for each voxel of a 3D volume, the sheet magnitude, the gradient and the phase
    // angle from second derivatives taken along the axes and the diagonals.
    public static void canny3DSheetPhase(float[] value, float[] sm, float[] g, float[] p, int[] length, float[] sigma) {
        float[] ws = new float[3];
        ws[0] = sigma[0] * sigma[0];
        ws[1] = sigma[1] * sigma[1];
        ws[2] = sigma[2] * sigma[2];

        // Weights 0-2 belong to the axes, 3-8 to pairs of plane diagonals and 9-12 to the four
        // space diagonals. Their index matches the direction index used below.
        float[] w = new float[13];    // weighting coefficients per direction
        w[0] = 1.0f / ws[0];
        w[1] = 1.0f / ws[1];
        w[2] = 1.0f / ws[2];
        w[3] = 1.0f / ws[0] + ws[1];
        w[4] = w[3];
        w[5] = 1.0f / ws[0] + ws[2];
        w[6] = w[5];
        w[7] = 1.0f / ws[1] + ws[2];
        w[8] = w[7];
        w[9] = 1.0f / ws[0] + ws[1] + ws[2];
        // The four space diagonals share one weight through this chained assignment.
        w[12] = w[11] = w[10] = w[9];

        // Each entry is half the square root of the matching weight, used to scale the one-step
        // central difference of the gradient. For w = 4, iw = 0.5 * 2 = 1.
        float[] iw = new float[13];   // half the square root of the weighting coefficients
        for (int i = 0; i < w.length; i++) {
            iw[i] = 0.5f * (float) Math.sqrt(w[i]);
        }

        // Voxels are stored with x varying fastest, then y, then z. For length {4,5,6}, incrementX
        // is 4 and incrementY is 20, so voxel (1,2,3) sits at 1 + 8 + 60 = 69.
        int incrementX = length[0];
        int incrementY = length[0] * length[1];
        for (int x = 0; x < length[0]; x++) {
            for (int y = 0; y < length[1]; y++) {
                for (int z = 0; z < length[2]; z++) {
                    // The most negative second derivative over all 13 directions is kept,
                    // together with the index of its direction.
                    final int v = x + y * incrementX + z * incrementY;
                    // Twice the centre value, so each directional term is the central second
                    // difference, neighbour plus opposite neighbour minus two times the centre.
                    float fd = 2.0f * value[v];

                    // second derivative in 13 directions

                    float laplacian;
                    // Holds the most negative second derivative found so far. It starts from the
                    // x-axis term, so direction 0 is the default.
                    float laplacianMax;
                    int laplacianDir = 0;

                    // 3 orthogonal directions (along x,y,z-axes)

                    if (x > 0 && x < length[0] - 1) {
                        laplacian = (value[v - 1] + value[v + 1] - fd) * w[0];
                    } else {
                        // A voxel on the x border has no neighbour on one side, so its candidate
                        // is 0 rather than a difference, and direction 0 stays the starting
                        // choice.
                        laplacian = 0.0f;
                    }
                    laplacianMax = laplacian;

                    if (y > 0 && y < length[1] - 1) {
                        laplacian = (value[v - incrementX] + value[v + incrementX] - fd) * w[1];
                    } else {
                        laplacian = 0.0f;
                    }
                    // The comparison is strict, so on a tie the earlier, lower-numbered direction
                    // is kept.
                    if (laplacian < laplacianMax) {
                        laplacianMax = laplacian;
                        laplacianDir = 1;
                    }

                    if (z > 0 && z < length[2] - 1) {
                        laplacian = (value[v - incrementY] + value[v + incrementY] - fd) * w[2];
                    } else {
                        laplacian = 0.0f;
                    }
                    if (laplacian < laplacianMax) {
                        laplacianMax = laplacian;
                        laplacianDir = 2;
                    }

                    // 6 plane diagonal directions

                    // for x-y plane

                    if (x > 0 && x < length[0] - 1 && y > 0 && y < length[1] - 1) {
                        laplacian = (value[v - 1 - incrementX] + value[v + 1 + incrementX] - fd) * w[3];                        
                        if (laplacian < laplacianMax) {
                            laplacianMax = laplacian;
                            laplacianDir = 3;
                        }

                        // The second diagonal of the plane is computed here, while the first is
                        // compared inside the block. Its comparison shares the code below with the
                        // border case.
                        laplacian = (value[v - 1 + incrementX] + value[v + 1 - incrementX] - fd) * w[4];                        
                    } else {
                        // Outside the plane interior, a zero candidate is compared under index 4.
                        // Because the test is strict, it can only take over if laplacianMax is
                        // still positive.
                        laplacian = 0.0f;
                    }
                    if (laplacian < laplacianMax) {
                        laplacianMax = laplacian;
                        laplacianDir = 4;
                    }

                    // for x-z plane

                    if (x > 0 && x < length[0] - 1 && z > 0 && z < length[2] - 1) {
                        laplacian = (value[v - 1 - incrementY] + value[v + 1 + incrementY] - fd) * w[5];                        
                        if (laplacian < laplacianMax) {
                            laplacianMax = laplacian;
                            laplacianDir = 5;
                        }

                        // Same pattern as the x-y plane: the first x-z diagonal is compared inside
                        // the block, and the second is compared after it.
                        laplacian = (value[v - 1 + incrementY] + value[v + 1 - incrementY] - fd) * w[6];                        
                    } else {
                        laplacian = 0.0f;
                    }
                    if (laplacian < laplacianMax) {
                        laplacianMax = laplacian;
                        laplacianDir = 6;
                    }

                    // for y-z plane

                    if (y > 0 && y < length[1] - 1 && z > 0 && z < length[2] - 1) {
                        laplacian = (value[v - incrementX - incrementY] + value[v + incrementX + incrementY] - fd) * w[7];                        
                        if (laplacian < laplacianMax) {
                            laplacianMax = laplacian;
                            laplacianDir = 7;
                        }

                        // Same pattern again for the y-z plane, ending with direction 8.
                        laplacian = (value[v - incrementX + incrementY] + value[v + incrementX - incrementY] - fd) * w[8];                        
                    } else {
                        laplacian = 0.0f;
                    }
                    if (laplacian < laplacianMax) {
                        laplacianMax = laplacian;
                        laplacianDir = 8;
                    }

                    // 4 space diagonal (x-y-z) directions

                    if (x > 0 && x < length[0] - 1
                            && y > 0 && y < length[1] - 1
                            && z > 0 && z < length[2] - 1) {
                        // All four space diagonals need an interior voxel on every axis. The first
                        // three are compared inside the block, and the fourth shares the
                        // comparison after it.
                        laplacian = (value[v - 1 - incrementX - incrementY] + value[v + 1 + incrementX + incrementY] - fd) * w[9];                        
                        if (laplacian < laplacianMax) {
                            laplacianMax = laplacian;
                            laplacianDir = 9;
                        }

                        laplacian = (value[v - 1 - incrementX + incrementY] + value[v + 1 + incrementX - incrementY] - fd) * w[10];                        
                        if (laplacian < laplacianMax) {
                            laplacianMax = laplacian;
                            laplacianDir = 10;
                        }

                        laplacian = (value[v - 1 + incrementX - incrementY] + value[v + 1 - incrementX + incrementY] - fd) * w[11];                        
                        if (laplacian < laplacianMax) {
                            laplacianMax = laplacian;
                            laplacianDir = 11;
                        }

                        laplacian = (value[v - 1 + incrementX + incrementY] + value[v + 1 - incrementX - incrementY] - fd) * w[12];                        
                    } else {
                        laplacian = 0.0f;
                    }
                    if (laplacian < laplacianMax) {
                        laplacianMax = laplacian;
                        laplacianDir = 12;
                    }

                    // A positive minimum second derivative means there is no ridge at this voxel.
                    if (laplacianMax > 0) {
                        sm[v] = 0.0f;
                        g[v] = 0.0f;
                        p[v] = 0.0f;
                        continue;
                    }

                    // The gradient is taken along the selected direction.
                    float tmaxVecX = 0f, tmaxVecY = 0f, grad = 0f;
                    // Each case repeats the bounds test used when its direction was chosen, so
                    // every neighbour read here exists. If the test fails, grad stays 0.
                    switch (laplacianDir) {
                        case 0:
                            if (x > 0 && x < length[0] - 1) {
                                if (x > 1 && x < length[0] - 2) {
                                    float s1 = (value[v + 2] + value[v] - 2 * value[v + 1]) * w[0]; //forward laplacian
                                    float s = (value[v - 2] + value[v] - 2 * value[v - 1]) * w[0];// backward laplacian;
                                }
                                // Central first difference along x, scaled by iw[0]. With sigma[0]
                                // = 2, w[0] is 0.25 and iw[0] is 0.25. Neighbours 3 and 7 then
                                // give grad = (7 - 3) * 0.25 = 1.
                                grad = (value[v + 1] - value[v - 1]) * iw[0];
                            }
                            break;
                        case 1:
                            if (y > 0 && y < length[1] - 1) {
                                if (y > 1 && y < length[1] - 2) {
                                    float s1 = (value[v + 2 * incrementX] + value[v] - 2 * value[v + incrementX]) * w[1]; //forward laplacian
                                    float s = (value[v - 2 * incrementX] + value[v] - 2 * value[v - incrementX]) * w[1];// backward laplacian;
                                }
                                // Same central difference along y, one row (incrementX) on each
                                // side.
                                grad = (value[v + incrementX] - value[v - incrementX]) * iw[1];
                            }
                            break;
                        case 2:
                            if (z > 0 && z < length[2] - 1) {
                                if (z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 * incrementY] + value[v] - 2 * value[v + incrementY]) * w[2]; //forward laplacian
                                    float s = (value[v - 2 * incrementY] + value[v] - 2 * value[v - incrementY]) * w[2];// backward laplacian;
                                }
                                // Same central difference along z, one slice (incrementY) on each
                                // side.
                                grad = (value[v + incrementY] - value[v - incrementY]) * iw[2];
                            }
                            break;
                        case 3:
                            if (x > 0 && x < length[0] - 1
                                    && y > 0 && y < length[1] - 1) {
                                if (x > 1 && x < length[0] - 2
                                        && y > 1 && y < length[1] - 2) {
                                    float s1 = (value[v + 2 + 2 * incrementX] + value[v] - 2 * value[v + 1 + incrementX]) * w[3]; //forward laplacian
                                    float s = (value[v - 2 - 2 * incrementX] + value[v] - 2 * value[v - 1 - incrementX]) * w[3];// backward laplacian;
                                }
                                // Difference across the x-y diagonal used to choose direction 3.
                                grad = (value[v + 1 + incrementX] - value[v - 1 - incrementX]) * iw[3];
                            }
                            break;
                        case 4:
                            if (x > 0 && x < length[0] - 1
                                    && y > 0 && y < length[1] - 1) {
                                if (x > 1 && x < length[0] - 2
                                        && y > 1 && y < length[1] - 2) {
                                    float s1 = (value[v + 2 - 2 * incrementX] + value[v] - 2 * value[v + 1 - incrementX]) * w[4]; //forward laplacian
                                    float s = (value[v - 2 + 2 * incrementX] + value[v] - 2 * value[v - 1 + incrementX]) * w[4];// backward laplacian;
                                }
                                // Difference across the other x-y diagonal, the one chosen as
                                // direction 4.
                                grad = (value[v + 1 - incrementX] - value[v - 1 + incrementX]) * iw[4];
                            }
                            break;
                        case 5:
                            if (x > 0 && x < length[0] - 1 && z > 0 && z < length[2] - 1) {
                                if (x > 1 && x < length[0] - 2 && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 + 2 * incrementY] + value[v] - 2 * value[v + 1 + incrementY]) * w[5]; //forward laplacian
                                    float s = (value[v - 2 - 2 * incrementY] + value[v] - 2 * value[v - 1 - incrementY]) * w[5];// backward laplacian;
                                }
                                grad = (value[v + 1 + incrementY] - value[v - 1 - incrementY]) * iw[5];
                            }
                            break;
                        case 6:
                            if (x > 0 && x < length[0] - 1 && z > 0 && z < length[2] - 1) {
                                if (x > 1 && x < length[0] - 2 && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 - 2 * incrementY] + value[v] - 2 * value[v + 1 - incrementY]) * w[5]; //forward laplacian
                                    float s = (value[v - 2 + 2 * incrementY] + value[v] - 2 * value[v - 1 + incrementY]) * w[5];// backward laplacian;
                                }
                                grad = (value[v + 1 - incrementY] - value[v - 1 + incrementY]) * iw[5];
                            }
                            break;
                        case 7:
                            if (y > 0 && y < length[1] - 1 && z > 0 && z < length[2] - 1) {
                                if (y > 1 && y < length[1] - 2 && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 * incrementX + 2 * incrementY] + value[v] - 2 * value[v + incrementX + incrementY]) * w[7]; //forward laplacian
                                    float s = (value[v - 2 * incrementX - 2 * incrementY] + value[v] - 2 * value[v - incrementX - incrementY]) * w[7];// backward laplacian;
                                }
                                // Difference across the y-z diagonal, stepping one row and one
                                // slice together.
                                grad = (value[v + incrementX + incrementY] - value[v - incrementX - incrementY]) * iw[7];
                            }
                            break;
                        case 8:
                            if (y > 0 && y < length[1] - 1 && z > 0 && z < length[2] - 1) {
                                if (y > 1 && y < length[1] - 2 && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 * incrementX - 2 * incrementY] + value[v] - 2 * value[v + incrementX - incrementY]) * w[8]; //forward laplacian
                                    float s = (value[v - 2 * incrementX + 2 * incrementY] + value[v] - 2 * value[v - incrementX + incrementY]) * w[8];// backward laplacian;
                                }
                                grad = (value[v + incrementX - incrementY] - value[v - incrementX + incrementY]) * iw[8];
                            }
                            break;
                        case 9:
                            if (x > 0 && x < length[0] - 1
                                    && y > 0 && y < length[1] - 1
                                    && z > 0 && z < length[2] - 1) {
                                if (x > 1 && x < length[0] - 2
                                        && y > 1 && y < length[1] - 2
                                        && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 + 2 * incrementX + 2 * incrementY] + value[v] - 2 * value[v + 1 + incrementX + incrementY]) * w[9]; //forward laplacian
                                    float s = (value[v - 2 - 2 * incrementX - 2 * incrementY] + value[v] - 2 * value[v - 1 - incrementX - incrementY]) * w[9];// backward laplacian;
                                }
                                // Difference across the space diagonal of direction 9, stepping
                                // once on every axis.
                                grad = (value[v + 1 + incrementX + incrementY] - value[v - 1 - incrementX - incrementY]) * iw[9];
                            }
                            break;
                        case 10:
                            if (x > 0 && x < length[0] - 1
                                    && y > 0 && y < length[1] - 1
                                    && z > 0 && z < length[2] - 1) {
                                if (x > 1 && x < length[0] - 2
                                        && y > 1 && y < length[1] - 2
                                        && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 + 2 * incrementX - 2 * incrementY] + value[v] - 2 * value[v + 1 + incrementX - incrementY]) * w[10]; //forward laplacian
                                    float s = (value[v - 2 - 2 * incrementX + 2 * incrementY] + value[v] - 2 * value[v - 1 - incrementX + incrementY]) * w[10];// backward laplacian;
                                }
                                grad = (value[v + 1 + incrementX - incrementY] - value[v - 1 - incrementX + incrementY]) * iw[10];
                            }
                            break;
                        case 11:
                            if (x > 0 && x < length[0] - 1
                                    && y > 0 && y < length[1] - 1
                                    && z > 0 && z < length[2] - 1) {
                                if (x > 1 && x < length[0] - 2
                                        && y > 1 && y < length[1] - 2
                                        && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 - 2 * incrementX + 2 * incrementY] + value[v] - 2 * value[v + 1 - incrementX + incrementY]) * w[11]; //forward laplacian
                                    float s = (value[v - 2 + 2 * incrementX - 2 * incrementY] + value[v] - 2 * value[v - 1 + incrementX - incrementY]) * w[11];// backward laplacian;
                                }
                                grad = (value[v + 1 - incrementX + incrementY] - value[v - 1 + incrementX - incrementY]) * iw[11];
                            }
                            break;
                        case 12:
                            if (x > 0 && x < length[0] - 1
                                    && y > 0 && y < length[1] - 1
                                    && z > 0 && z < length[2] - 1) {
                                if (x > 1 && x < length[0] - 2
                                        && y > 1 && y < length[1] - 2
                                        && z > 1 && z < length[2] - 2) {
                                    float s1 = (value[v + 2 - 2 * incrementX - 2 * incrementY] + value[v] - 2 * value[v + 1 - incrementX - incrementY]) * w[12]; //forward laplacian
                                    float s = (value[v - 2 + 2 * incrementX + 2 * incrementY] + value[v] - 2 * value[v - 1 + incrementX + incrementY]) * w[12];// backward laplacian;
                                }
                                grad = (value[v + 1 - incrementX - incrementY] - value[v - 1 + incrementX + incrementY]) * iw[12];
                            }
                            break;
                    }
                    // laplacianMax is at most 0 here, so the stored sheet magnitude is never
                    // negative.
                    sm[v] = -laplacianMax;
                    g[v] = grad;
                    // The phase combines the gradient with the most negative second derivative,
                    // using the same direction for both. For a voxel with grad 0 and laplacianMax
                    // 0 the inputs are (0, 0).
                    p[v] = (float) xMath.atan(grad, laplacianMax);
                } // end of z    
            }   // end of y  
        } // end of x        
    }
}
