package xjava.canny;

import java.io.PrintStream;
import xjava.region.xRegGrow3D_27;

public class xCannyLine3D {
	public static PrintStream ps = System.out;

	/**
	 * Thins a 3D line response by repeatedly removing voxels that can be
	 * deleted without changing the local topology
	 * 
	 * @param data
	 *            input/output data (3D gray-scale image)
	 * @param size
	 *            image dimensions {x, y, z}
	 * @param verbose
	 *            prints the progress to {@link #ps} when true
	 */
	public static void nms(double[] data, int[] size, boolean verbose) {
		try {
			// The threshold is written as a float literal and widened to double; values at or
			// below it are set to zero first so every later test sees exact background.
			double threshold = 1.0E-5F;
			for (int i = 0; i < data.length; i++) {
				if (data[i] <= threshold) {
					data[i] = 0.0;
				}
			}
			int run = 0;
			int xSize = size[0];
			int ySize = size[1];
			int zSize = size[2];
			// Voxel (x, y, z) sits at x + y * xSize + z * sheetSize; for a 10 x 8 slice, (2, 3, 1)
			// is at 2 + 24 + 80 = 106.
			int sheetSize = size[0] * size[1];
			xRegGrow3D_27 regGrow = new xRegGrow3D_27(3, 3, 3, 26);
			int deleted;
			// Repeats full passes until one removes nothing; removals in a pass change the blocks
			// seen by later voxels of the same pass, so the result depends on scan order.
			do {
				deleted = 0;
				for (int z = 0; z < zSize; z++) {
					// 2D non-maximum suppression of the current slice
					double[] slice = new double[sheetSize];
					System.arraycopy(data, z * sheetSize, slice, 0, sheetSize);
					// The slice is filtered on its own copy, so the 2D step never writes into
					// data; only voxels it zeroes are tested further.
					xCannyLine2D.nms(slice, size);
					for (int y = 0; y < ySize; y++) {
						for (int x = 0; x < xSize; x++) {
							int index = x + y * xSize + z * sheetSize;
							if (data[index] > threshold) {
								// only voxels suppressed in the slice are candidates
								boolean remove = true;
								if (slice[x + y * xSize] > threshold) {
									remove = false;
								}
								double[] neighbours = null;
								if (remove) {
									// Entries outside the image stay 0.0 and therefore act as
									// background in every test below.
									neighbours = new double[27];
									for (int dz = -1; dz <= 1; dz++) {
										for (int dy = -1; dy <= 1; dy++) {
											for (int dx = -1; dx <= 1; dx++) {
												if (0 <= x + dx && x + dx < xSize && 0 <= y + dy && y + dy < ySize
														&& 0 <= z + dz && z + dz < zSize) {
													neighbours[dx + 1 + (dy + 1) * 3 + (dz + 1) * 9] = data[index + dx
															+ dy * xSize + dz * sheetSize];
												}
											}
										}
									}
								}
								int count = 0;
								double minValue = Double.MAX_VALUE;
								double maxValue = -Double.MAX_VALUE;
								if (remove) {
									for (int k = 0; k < neighbours.length; k++) {
										if (neighbours[k] > threshold) {
											count++;
											minValue = neighbours[k] < minValue ? neighbours[k] : minValue;
											maxValue = neighbours[k] > maxValue ? neighbours[k] : maxValue;
										}
									}
									// local maxima and voxels with too few or too many neighbours stay
									if (!(data[index] < maxValue)) {
										remove = false;
									}
									// Thresholds on the 27 block entries including the center:
									// with 3 or fewer the voxel is kept, and 23 or more means the
									// block is nearly full.
									if (count >= 23 || count <= 3) {
										remove = false;
									}
								}
								if (remove) {
									int center = 13;
									neighbours[center] = 0.0;
									// the neighbours must stay connected without the center
									int seed;
									// Finds the first foreground neighbour as the seed; if none is
									// left after zeroing the center, the voxel is kept.
									for (seed = 0; seed < neighbours.length && neighbours[seed] <= threshold; seed++) {}
									if (seed == neighbours.length) {
										remove = false;
									} else if (regGrow.reggro3Dmin(seed, minValue, neighbours).length < count - 1) {
										remove = false;
									}
									// removing the center must not merge background regions
									int regionsWithCenter = 0;
									boolean done = false;
									double[] withCenter = neighbours.clone();
									withCenter[center] = data[index];
									do {
										int start;
										for (start = 0; start < withCenter.length && withCenter[start] > threshold; start++) {}
										// All 27 entries are at most the threshold here, so every
										// block neighbour, including out-of-image ones left at 0,
										// counts as background and joins some region.
										if (start == withCenter.length) {
											done = true;
										} else {
											int[] region = regGrow.reggro3Dmax(start, minValue, withCenter);
											for (int k = 0; k < region.length; k++) {
												// Marking a grown region with 1.0 lifts it above the
												// threshold, so the next scan starts a new region
												// and the loop ends once every background entry is
												// covered.
												withCenter[region[k]] = 1.0;
											}
											regionsWithCenter++;
										}
									} while (!done);
									int regionsWithoutCenter = 0;
									done = false;
									double[] withoutCenter = neighbours.clone();
									do {
										int start;
										for (start = 0; start < withoutCenter.length && withoutCenter[start] > threshold; start++) {}
										if (start == withoutCenter.length) {
											done = true;
										} else {
											int[] region = regGrow.reggro3Dmax(start, minValue, withoutCenter);
											for (int k = 0; k < region.length; k++) {
												withoutCenter[region[k]] = 1.0;
											}
											regionsWithoutCenter++;
										}
									} while (!done);
									// If the center's own value joins background pieces that are
									// apart without it, there are more regions with the center;
									// keeping the voxel then avoids making a hole.
									if (regionsWithCenter > regionsWithoutCenter) {
										remove = false;
									}
								}
								if (remove) {
									// the neighbours must span the block along at least two axes
									int minX = Integer.MAX_VALUE;
									int maxX = Integer.MIN_VALUE;
									int minY = Integer.MAX_VALUE;
									int maxY = Integer.MIN_VALUE;
									int minZ = Integer.MAX_VALUE;
									int maxZ = Integer.MIN_VALUE;
									for (int bz = 0; bz < 3; bz++) {
										for (int by = 0; by < 3; by++) {
											for (int bx = 0; bx < 3; bx++) {
												if (neighbours[bx + by * 3 + bz * 9] > threshold) {
													minX = bx < minX ? bx : minX;
													maxX = bx > maxX ? bx : maxX;
													minY = by < minY ? by : minY;
													maxY = by > maxY ? by : maxY;
													minZ = bz < minZ ? bz : minZ;
													maxZ = bz > maxZ ? bz : maxZ;
												}
											}
										}
									}
									boolean spansX = minX == 0 && maxX == 2;
									boolean spansY = minY == 0 && maxY == 2;
									boolean spansZ = minZ == 0 && maxZ == 2;
									// Keeps voxels whose remaining neighbours reach opposite faces
									// of the 3x3x3 block along fewer than two axes.
									if (!(spansX && spansY) && !(spansY && spansZ) && !(spansZ && spansX)) {
										remove = false;
									}
								}
								if (remove) {
									data[index] = 0.0;
									deleted++;
								}
							}
						}
					}
				}
				if (verbose) {
					ps.println("deleted at run " + run + ": " + deleted);
				}
				run++;
			} while (deleted > 0);
			int remaining = 0;
			for (int i = 0; i < data.length; i++) {
				if (data[i] > threshold) {
					remaining++;
				}
			}
			if (verbose) {
				ps.println("Count: " + remaining);
			}
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

	/**
	 * Computes the absolute directional second derivative of the input image
	 * 
	 * @param inputImage
	 *            3D input image
	 * @param outputImage
	 *            3D output image
	 * @param sampleSpacing
	 *            the image's sample spacing (in pixels) per dimension
	 */
	public static void canny3DSheetAbs(float[] inputImage, float[] outputImage,
			int[] size, float[] sampleSpacing) {
		// Passes null so no direction angles are written.
		canny3DSheetAbs(inputImage, outputImage, (float[][]) null, size, sampleSpacing);
	}

	/**
	 * Computes the absolute directional second derivative of the input image
	 * 
	 * @param inputImage
	 *            3D input image
	 * @param outputImage
	 *            3D output image
	 * @param eigenVect
	 *            output angles of the selected direction (two arrays)
	 * @param size
	 *            image size in pixels
	 * @param sampleSpacing
	 *            the image's sample spacing (in pixels) per dimension
	 */
	public static void canny3DSheetAbs(float[] inputImage, float[] outputImage,
			float[][] eigenVect, int[] size, float[] sampleSpacing) {
		// Squared spacing feeds the normalisation: a diagonal step across two axes is divided by
		// the sum of their squares.
		float[] sqSpacing = new float[3];
		for (int d = 0; d < sqSpacing.length; d++) {
			sqSpacing[d] = sampleSpacing[d] * sampleSpacing[d];
		}

		// One factor per direction: 0-2 axes, 3-8 plane diagonals in pairs, 9-12 space diagonals.
		// With spacing {1, 1, 2}, factor 5 is 1 / (1 + 4) = 0.2.
		float[] normFactor = new float[13];
		normFactor[0] = 1.0f / sqSpacing[0];
		normFactor[1] = 1.0f / sqSpacing[1];
		normFactor[2] = 1.0f / sqSpacing[2];
		normFactor[3] = 1.0f / (sqSpacing[0] + sqSpacing[1]);
		normFactor[4] = normFactor[3];
		normFactor[5] = 1.0f / (sqSpacing[0] + sqSpacing[2]);
		normFactor[6] = normFactor[5];
		normFactor[7] = 1.0f / (sqSpacing[1] + sqSpacing[2]);
		normFactor[8] = normFactor[7];
		normFactor[9] = 1.0f / (sqSpacing[0] + sqSpacing[1] + sqSpacing[2]);
		normFactor[10] = normFactor[9];
		normFactor[11] = normFactor[9];
		normFactor[12] = normFactor[9];

		// Each voxel keeps the direction whose second difference has the smallest absolute value,
		// together with its sign.
		float derivative, minDerivative, absDerivative, minAbs, twiceCenter;
		int directionIndex;

		int index;
		int xSize = size[0];
		int sheetSize = size[0] * size[1];

		// The loop runs x outermost, so memory is visited with stride sheetSize; each voxel is
		// independent, so the order does not change the result.
		for (int x = 0; x < size[0]; x++) {
			for (int y = 0; y < size[1]; y++) {
				for (int z = 0; z < size[2]; z++) {
					index = x + y * xSize + z * sheetSize;
					twiceCenter = 2.0f * inputImage[index];
					directionIndex = 0;

					// Voxels on the image border get 0 for every direction that would step
					// outside, and a 0 always wins ties, so border voxels output 0.
					if (x > 0 && x < size[0] - 1) {
						derivative = (inputImage[index - 1]
								+ inputImage[index + 1] - twiceCenter)
								* normFactor[0];
					} else {
						derivative = 0;
					}
					// The x direction seeds the minimum; later directions replace it only when
					// strictly smaller, so ties stay with the lower index.
					minDerivative = derivative;
					minAbs = Math.abs(derivative);

					if (y > 0 && y < size[1] - 1) {
						derivative = (inputImage[index - xSize]
								+ inputImage[index + xSize] - twiceCenter)
								* normFactor[1];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 1;
					}

					if (z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - sheetSize]
								+ inputImage[index + sheetSize] - twiceCenter)
								* normFactor[2];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 2;
					}

					// The first diagonal of each pair is compared inside the bounds check; the
					// second shares the comparison below, where an out-of-bounds 0 can still win.
					if (x > 0 && x < size[0] - 1 && y > 0 && y < size[1] - 1) {
						derivative = (inputImage[index - 1 - xSize]
								+ inputImage[index + 1 + xSize]
								- twiceCenter) * normFactor[3];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 3;
						}
						derivative = (inputImage[index - 1 + xSize]
								+ inputImage[index + 1 - xSize]
								- twiceCenter) * normFactor[4];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 4;
					}

					if (x > 0 && x < size[0] - 1 && z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - 1 - sheetSize]
								+ inputImage[index + 1 + sheetSize]
								- twiceCenter) * normFactor[5];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 5;
						}
						derivative = (inputImage[index - 1 + sheetSize]
								+ inputImage[index + 1 - sheetSize]
								- twiceCenter) * normFactor[6];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 6;
					}

					if (y > 0 && y < size[1] - 1 && z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - xSize - sheetSize]
								+ inputImage[index + xSize + sheetSize]
								- twiceCenter) * normFactor[7];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 7;
						}
						derivative = (inputImage[index - xSize + sheetSize]
								+ inputImage[index + xSize - sheetSize]
								- twiceCenter) * normFactor[8];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 8;
					}

					if (x > 0 && x < size[0] - 1 && y > 0 && y < size[1] - 1
							&& z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - 1 - xSize - sheetSize]
								+ inputImage[index + 1 + xSize + sheetSize]
								- twiceCenter) * normFactor[9];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 9;
						}
						derivative = (inputImage[index - 1 - xSize + sheetSize]
								+ inputImage[index + 1 + xSize - sheetSize]
								- twiceCenter) * normFactor[10];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 10;
						}
						derivative = (inputImage[index - 1 + xSize - sheetSize]
								+ inputImage[index + 1 - xSize + sheetSize]
								- twiceCenter) * normFactor[11];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 11;
						}
						derivative = (inputImage[index - 1 + xSize + sheetSize]
								+ inputImage[index + 1 - xSize - sheetSize]
								- twiceCenter) * normFactor[12];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 12;
					}

					outputImage[index] = minDerivative;

					// Angles come from the two tables, indexed by the chosen direction; the first
					// is shifted by pi when the tested value is not positive.
					if (eigenVect != null) {
						// the sign of the last diagonal derivative selects the orientation
						if (derivative > 0) {
							eigenVect[0][index] = ANGLES_0[directionIndex];
						} else {
							eigenVect[0][index] = ANGLES_0[directionIndex]
									+ (float) Math.PI;
						}
						eigenVect[1][index] = ANGLES_1[directionIndex];
					}
				}
			}
		}
	}

	/**
	 * First angle per direction index, 13 entries matching normFactor order.
	 */
	private static final float[] ANGLES_0 = {
			// 0-2
			0, (float) Math.PI / 2, 0,
			// 3-5
			(float) Math.PI / 4, 0, (float) Math.PI / 2,
			// 6-8
			3 * (float) Math.PI / 4, 0, (float) Math.PI / 2,
			// 9-11
			(float) Math.PI / 4, (float) Math.PI / 4, 3 * (float) Math.PI / 4,
			// 12
			3 * (float) Math.PI / 4 };

	/**
	 * Second angle per direction index, 13 entries; the double version adds pi / 2 to it.
	 */
	private static final float[] ANGLES_1 = {
			// 0-2
			0, 0, (float) Math.PI / 2,
			// 3-5
			0, (float) Math.PI / 4, (float) Math.PI / 4,
			// 6-8
			0, -(float) Math.PI / 4, -(float) Math.PI / 4,
			// 9-11
			(float) Math.PI / 4, -(float) Math.PI / 4, (float) Math.PI / 4,
			// 12
			-(float) Math.PI / 4 };

	/** Computes the absolute directional second derivative of the input image */
	public static void canny3DSheetAbs(double[] inputImage,
			double[] outputImage, int[] size, double[] sampleSpacing) {
		// Passes null so no direction angles are written.
		canny3DSheetAbs(inputImage, outputImage, (double[][]) null, size, sampleSpacing);
	}

	/**
	 * Computes the absolute directional second derivative of the input image
	 * 
	 * @param inputImage
	 *            3D input image
	 * @param outputImage
	 *            3D output image
	 * @param eigenVect
	 *            output angles of the selected direction (two arrays)
	 * @param size
	 *            image size in pixels
	 * @param sampleSpacing
	 *            the image's sample spacing (in pixels) per dimension
	 */
	public static void canny3DSheetAbs(double[] inputImage,
			double[] outputImage, double[][] eigenVect, int[] size,
			double[] sampleSpacing) {
		// Same computation as the float overload in double precision.
		double[] sqSpacing = new double[3];
		for (int d = 0; d < sqSpacing.length; d++) {
			sqSpacing[d] = sampleSpacing[d] * sampleSpacing[d];
		}

		double[] normFactor = new double[13];
		normFactor[0] = 1.0 / sqSpacing[0];
		normFactor[1] = 1.0 / sqSpacing[1];
		normFactor[2] = 1.0 / sqSpacing[2];
		normFactor[3] = 1.0 / (sqSpacing[0] + sqSpacing[1]);
		normFactor[4] = normFactor[3];
		normFactor[5] = 1.0 / (sqSpacing[0] + sqSpacing[2]);
		normFactor[6] = normFactor[5];
		normFactor[7] = 1.0 / (sqSpacing[1] + sqSpacing[2]);
		normFactor[8] = normFactor[7];
		normFactor[9] = 1.0 / (sqSpacing[0] + sqSpacing[1] + sqSpacing[2]);
		normFactor[10] = normFactor[9];
		normFactor[11] = normFactor[9];
		normFactor[12] = normFactor[9];

		double derivative, minDerivative, absDerivative, minAbs, twiceCenter;
		int directionIndex;

		int index;
		int xSize = size[0];
		int sheetSize = size[0] * size[1];

		for (int x = 0; x < size[0]; x++) {
			for (int y = 0; y < size[1]; y++) {
				for (int z = 0; z < size[2]; z++) {
					index = x + y * xSize + z * sheetSize;
					twiceCenter = 2.0 * inputImage[index];
					directionIndex = 0;

					if (x > 0 && x < size[0] - 1) {
						derivative = (inputImage[index - 1]
								+ inputImage[index + 1] - twiceCenter)
								* normFactor[0];
					} else {
						derivative = 0;
					}
					minDerivative = derivative;
					minAbs = Math.abs(derivative);

					if (y > 0 && y < size[1] - 1) {
						derivative = (inputImage[index - xSize]
								+ inputImage[index + xSize] - twiceCenter)
								* normFactor[1];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 1;
					}

					if (z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - sheetSize]
								+ inputImage[index + sheetSize] - twiceCenter)
								* normFactor[2];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 2;
					}

					if (x > 0 && x < size[0] - 1 && y > 0 && y < size[1] - 1) {
						derivative = (inputImage[index - 1 - xSize]
								+ inputImage[index + 1 + xSize]
								- twiceCenter) * normFactor[3];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 3;
						}
						derivative = (inputImage[index - 1 + xSize]
								+ inputImage[index + 1 - xSize]
								- twiceCenter) * normFactor[4];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 4;
					}

					if (x > 0 && x < size[0] - 1 && z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - 1 - sheetSize]
								+ inputImage[index + 1 + sheetSize]
								- twiceCenter) * normFactor[5];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 5;
						}
						derivative = (inputImage[index - 1 + sheetSize]
								+ inputImage[index + 1 - sheetSize]
								- twiceCenter) * normFactor[6];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 6;
					}

					if (y > 0 && y < size[1] - 1 && z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - xSize - sheetSize]
								+ inputImage[index + xSize + sheetSize]
								- twiceCenter) * normFactor[7];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 7;
						}
						derivative = (inputImage[index - xSize + sheetSize]
								+ inputImage[index + xSize - sheetSize]
								- twiceCenter) * normFactor[8];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 8;
					}

					if (x > 0 && x < size[0] - 1 && y > 0 && y < size[1] - 1
							&& z > 0 && z < size[2] - 1) {
						derivative = (inputImage[index - 1 - xSize - sheetSize]
								+ inputImage[index + 1 + xSize + sheetSize]
								- twiceCenter) * normFactor[9];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 9;
						}
						derivative = (inputImage[index - 1 - xSize + sheetSize]
								+ inputImage[index + 1 + xSize - sheetSize]
								- twiceCenter) * normFactor[10];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 10;
						}
						derivative = (inputImage[index - 1 + xSize - sheetSize]
								+ inputImage[index + 1 - xSize + sheetSize]
								- twiceCenter) * normFactor[11];
						absDerivative = Math.abs(derivative);
						if (absDerivative < minAbs) {
							minAbs = absDerivative;
							minDerivative = derivative;
							directionIndex = 11;
						}
						derivative = (inputImage[index - 1 + xSize + sheetSize]
								+ inputImage[index + 1 - xSize - sheetSize]
								- twiceCenter) * normFactor[12];
					} else {
						derivative = 0;
					}
					absDerivative = Math.abs(derivative);
					if (absDerivative < minAbs) {
						minAbs = absDerivative;
						minDerivative = derivative;
						directionIndex = 12;
					}

					outputImage[index] = minDerivative;

					if (eigenVect != null) {
						// the sign of the last diagonal derivative selects the orientation
						if (derivative > 0) {
							eigenVect[0][index] = ANGLES_0[directionIndex];
						} else {
							eigenVect[0][index] = ANGLES_0[directionIndex]
									+ Math.PI;
						}
						// Unlike the float overload, this second angle is offset by pi / 2.
						eigenVect[1][index] = ANGLES_1[directionIndex]
								+ Math.PI / 2;
					}
				}
			}
		}
	}

	/**
	 * Computes the absolute directional second derivative of the input image
	 * and performs non-maximum suppression
	 * 
	 * @param inputImage
	 *            3D input image
	 * @param outputImage
	 *            3D output image
	 */
	public static void canny3DSheetAbsNMS(float[] inputImage,
			float[] outputImage, int[] size, float[] sampleSpacing) {
		// Passes null so no angles are written.
		canny3DSheetAbsNMS(inputImage, outputImage, (float[][]) null, size, sampleSpacing);
	}
}
