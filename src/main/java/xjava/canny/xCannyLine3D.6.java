package xjava.canny;

/**
 * 3D Canny sheet and line detection.
 */
public class xCannyLine3D {
	/**
	 * Indexed by dir (0..12), in the same order as kD2 and the direction tests: x, y, z, two x-y
	 * diagonals, two x-z, two y-z, then four space diagonals.
	 */
	private static final float[] ANGLES_0 = new float[] {0, (float)(Math.PI / 2), 0, (float) (Math.PI / 2 / 2), 0, (float)(Math.PI / 2), (float)(3 * Math.PI / 2 / 2), 0, (float)(Math.PI / 2), (float) (Math.PI / 2 / 2), (float) (Math.PI / 2 / 2), (float)(3 * Math.PI / 2 / 2), (float)(3 * Math.PI / 2 / 2)};
	private static final float[] ANGLES_1 = new float[] {0, 0, (float)(Math.PI / 2), 0, (float) (Math.PI / 2 / 2), (float) (Math.PI / 2 / 2), 0, (float)(-Math.PI / 2 / 2), (float)(-Math.PI / 2 / 2), (float) (Math.PI / 2 / 2), (float)(-Math.PI / 2 / 2), (float) (Math.PI / 2 / 2), (float)(-Math.PI / 2 / 2)};

	/**
	 * Non-maximum suppression of positive 3D sheets. Additional angle information is returned to {@code angles}. For every 3D point
	 * the first and second component is returned. Note that for {@code angles == null} no angle information is computed.
	 * The values at this angles yields the maximum with respect to the directions at that pixel.
	 * @param input The 3D input volume
	 * @param output The non-maximum suppressed 3D input volume
	 * @param angles The angles supplied as a 2D array of doubles with the first component being the angle to the x-axis around
	 * the z-axis and the second component being the angle between the z-axis and the position on the x-y plane.
	 * Providing {@code null} omits the angle computation.
	 * @param size The size (dimension) of the input volume over the three axes (x, y, z)
	 * @param spacing The relative distance between pixels over the three axes (x, y, z)
	 */
	public static void canny3DSheetPosNMS(double[] input, double[] output, double[][] angles, int[] size, double[] spacing) {
		// NMS on positive gradients

		final double[] spacingSq = new double[3];
		// Squared spacing per axis, used only to build the direction weights below.
		spacingSq[0] = spacing[0] * spacing[0];
		spacingSq[1] = spacing[1] * spacing[1];
		spacingSq[2] = spacing[2] * spacing[2];

		// respect for resolution using the (nonnormalized) second derivative with scale
		final double[] kD2 = new double[13];
		// Each weight scales the raw second difference along one direction so that anisotropic
		// voxels are comparable. A zero spacing makes the weight infinite.
		kD2[0] = 1 / spacingSq[0];				kD2[1] = 1 / spacingSq[1];				kD2[2] = 1 / spacingSq[2];
		kD2[3] = 1 / spacingSq[0] + spacingSq[1];	kD2[4] = kD2[3];						kD2[5] = 1 / spacingSq[0] + spacingSq[2];
		kD2[6] = kD2[5];						kD2[7] = 1 / spacingSq[1] + spacingSq[2];	kD2[8] = kD2[7];
		kD2[9] = 1 / spacingSq[0] + spacingSq[1] + spacingSq[2]; kD2[10] = kD2[9];
		kD2[11] = kD2[9];
		kD2[12] = kD2[9];

		// Stride in the flat array for one step in y; dimS2 is the stride for one step in z.
		final int dimS1 = size[0];
		final int dimS2 = size[0] * size[1];

		// apply non-maximum suppression on every point of the input volume
		for (int xx = 0; xx < size[0]; xx++)
			for (int yy = 0; yy < size[1]; yy++)
				for (int zz = 0; zz < size[2]; zz++) {
					// Voxels are stored with x varying fastest, then y, then z. For example, size
					// {4,3,2} and voxel (1,2,1) give 1 + 2*4 + 1*12 = 21. The input, the output
					// and each row of angles must hold size[0]*size[1]*size[2] values, and that
					// product must fit in an int.
					final int o = xx + yy * dimS1 + zz * dimS2;
					double strength, strength2, maxStrength;
					// Every second difference below has the form left + right - 2*centre, so the
					// doubled centre value is computed once per voxel.
					final double f2 = 2 * input[o];

					// determine the direction in which the second difference is maximal
					int dir = 0;
					// This stays 0 unless the chosen direction has a two-voxel margin on both
					// sides, so the final comparison treats such voxels as unsuppressed.
					strength2 = 0;
					// x
					if (xx > 0 && xx < size[0]-1)
						maxStrength = (input[o - 1] + input[o + 1] - f2) * kD2[0];
					else maxStrength = 0;

					// y
					if (yy > 0 && yy < size[1]-1)
						strength = (input[o - dimS1] + input[o + dimS1] - f2) * kD2[1];
					else strength = 0;
					// Strict comparisons mean that on a tie the earlier direction keeps dir.
					if (strength > maxStrength) {
						maxStrength = strength;
						dir = 1;
					}

					// z
					if (zz > 0 && zz < size[2]-1)
						strength = (input[o - dimS2] + input[o + dimS2] - f2) * kD2[2];
					else strength = 0;
					if (strength > maxStrength) {
						maxStrength = strength;
						dir = 2;
					}

					// x y
					if (xx > 0 && xx < size[0]-1 && yy > 0 && yy < size[1]-1) {
						strength = (input[o - 1 - dimS1] + input[o + 1 + dimS1] - f2) * kD2[3];
						if (strength > maxStrength) {
							maxStrength = strength;
							dir = 3;
						}
						strength = (input[o - 1 + dimS1] + input[o + 1 - dimS1] - f2) * kD2[4];
					} else strength = 0;
					if (strength > maxStrength) {
						maxStrength = strength;
						dir = 4;
					}

					// x z
					if (xx > 0 && xx < size[0]-1 && zz > 0 && zz < size[2]-1) {
						strength = (input[o - 1 - dimS2] + input[o + 1 + dimS2] - f2) * kD2[5];
						if (strength > maxStrength) {
							maxStrength = strength;
							dir = 5;
						}
						strength = (input[o - 1 + dimS2] + input[o + 1 - dimS2] - f2) * kD2[6];
					} else strength = 0;
					if (strength > maxStrength) {
						maxStrength = strength;
						dir = 6;
					}

					// y z
					if (yy > 0 && yy < size[1]-1 && zz > 0 && zz < size[2]-1) {
						strength = (input[o - dimS1 - dimS2] + input[o + dimS1 + dimS2] - f2) * kD2[7];
						if (strength > maxStrength) {
							maxStrength = strength;
							dir = 7;
						}
						strength = (input[o - dimS1 + dimS2] + input[o + dimS1 - dimS2] - f2) * kD2[8];
					} else strength = 0;
					if (strength > maxStrength) {
						maxStrength = strength;
						dir = 8;
					}

					// all dimensions
					if (xx > 0 && xx < size[0]-1 && yy > 0 && yy < size[1]-1 && zz > 0 && zz < size[2]-1) {
						// Space diagonal along (+1,+1,+1). The next three tests flip the sign of
						// z, y, and both y and z respectively.
						strength = (input[o - 1 - dimS1 - dimS2] + input[o + 1 + dimS1 + dimS2] - f2) * kD2[9];
						if (strength > maxStrength) {
							maxStrength = strength;
							dir = 9;
						}

						strength = (input[o - 1 - dimS1 + dimS2] + input[o + 1 + dimS1 - dimS2] - f2) * kD2[10];
						if (strength > maxStrength) {
							maxStrength = strength;
							dir = 10;
						}

						strength = (input[o - 1 + dimS1 - dimS2] + input[o + 1 - dimS1 + dimS2] - f2) * kD2[11];
						if (strength > maxStrength) {
							maxStrength = strength;
							dir = 11;
						}

						strength = (input[o - 1 + dimS1 + dimS2] + input[o + 1 - dimS1 - dimS2] - f2) * kD2[12];
					} else strength = 0;
					if (strength > maxStrength) {
						maxStrength = strength;
						dir = 12;
					}

					// strength of the last diagonal direction, used for the sign of the angle
					final double lastStrength = strength;
					strength = 0;

					// check for border cases if neighbor lines have higher strength, then it is not a line
					switch (dir) {
					case 0:
						if (xx > 1 && xx < size[0]-2) {
							strength = (input[o + 2] + input[o] - 2 * input[o + 1]) * kD2[0];
							strength2 = (input[o - 2] + input[o] - 2 * input[o - 1]) * kD2[0];
						}
						break;
					case 1:
						if (yy > 1 && yy < size[1]-2) {
							strength = (input[o + 2 * dimS1] + input[o] - 2 * input[o + dimS1]) * kD2[1];
							strength2 = (input[o - 2 * dimS1] + input[o] - 2 * input[o - dimS1]) * kD2[1];
						}
						break;
					case 2:
						if (zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 * dimS2] + input[o] - 2 * input[o + dimS2]) * kD2[2];
							strength2 = (input[o - 2 * dimS2] + input[o] - 2 * input[o - dimS2]) * kD2[2];
						}
						break;
					case 3:
						if (xx > 1 && xx < size[0]-2 && yy > 1 && yy < size[1]-2) {
							strength = (input[o + 2 + 2 * dimS1] + input[o] - 2 * input[o + 1 + dimS1]) * kD2[3];
							strength2 = (input[o - 2 - 2 * dimS1] + input[o] - 2 * input[o - 1 - dimS1]) * kD2[3];
						}
						break;
					case 4:
						if (xx > 1 && xx < size[0]-2 && yy > 1 && yy < size[1]-2) {
							strength = (input[o + 2 - 2 * dimS1] + input[o] - 2 * input[o + 1 - dimS1]) * kD2[4];
							strength2 = (input[o - 2 + 2 * dimS1] + input[o] - 2 * input[o - 1 + dimS1]) * kD2[4];
						}
						break;
					case 5:
						if (xx > 1 && xx < size[0]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 + 2 * dimS2] + input[o] - 2 * input[o + 1 + dimS2]) * kD2[5];
							strength2 = (input[o - 2 - 2 * dimS2] + input[o] - 2 * input[o - 1 - dimS2]) * kD2[5];
						}
						break;
					case 6:
						if (xx > 1 && xx < size[0]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 - 2 * dimS2] + input[o] - 2 * input[o + 1 - dimS2]) * kD2[5];
							strength2 = (input[o - 2 + 2 * dimS2] + input[o] - 2 * input[o - 1 + dimS2]) * kD2[5];
						}
						break;
					case 7:
						if (yy > 1 && yy < size[1]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 * dimS1 + 2 * dimS2] + input[o] - 2 * input[o + dimS1 + dimS2]) * kD2[7];
							strength2 = (input[o - 2 * dimS1 - 2 * dimS2] + input[o] - 2 * input[o - dimS1 - dimS2]) * kD2[7];
						}
						break;
					case 8:
						if (yy > 1 && yy < size[1]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 * dimS1 - 2 * dimS2] + input[o] - 2 * input[o + dimS1 - dimS2]) * kD2[8];
							strength2 = (input[o - 2 * dimS1 + 2 * dimS2] + input[o] - 2 * input[o - dimS1 + dimS2]) * kD2[8];
						}
						break;
					case 9:
						if (xx > 1 && xx < size[0]-2 && yy > 1 && yy < size[1]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 + 2 * dimS1 + 2 * dimS2] + input[o] - 2 * input[o + 1 + dimS1 + dimS2]) * kD2[9];
							strength2 = (input[o - 2 - 2 * dimS1 - 2 * dimS2] + input[o] - 2 * input[o - 1 - dimS1 - dimS2]) * kD2[9];
						}
						break;
					case 10:
						if (xx > 1 && xx < size[0]-2 && yy > 1 && yy < size[1]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 + 2 * dimS1 - 2 * dimS2] + input[o] - 2 * input[o + 1 + dimS1 - dimS2]) * kD2[10];
							strength2 = (input[o - 2 - 2 * dimS1 + 2 * dimS2] + input[o] - 2 * input[o - 1 - dimS1 + dimS2]) * kD2[10];
						}
						break;
					case 11:
						if (xx > 1 && xx < size[0]-2 && yy > 1 && yy < size[1]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 - 2 * dimS1 + 2 * dimS2] + input[o] - 2 * input[o + 1 - dimS1 + dimS2]) * kD2[11];
							strength2 = (input[o - 2 + 2 * dimS1 - 2 * dimS2] + input[o] - 2 * input[o - 1 + dimS1 - dimS2]) * kD2[11];
						}
						break;
					case 12:
						if (xx > 1 && xx < size[0]-2 && yy > 1 && yy < size[1]-2 && zz > 1 && zz < size[2]-2) {
							strength = (input[o + 2 - 2 * dimS1 - 2 * dimS2] + input[o] - 2 * input[o + 1 - dimS1 - dimS2]) * kD2[12];
							strength2 = (input[o - 2 + 2 * dimS1 + 2 * dimS2] + input[o] - 2 * input[o - 1 + dimS1 + dimS2]) * kD2[12];
						}
						break;
					}
					// Every voxel is written, so output does not need to be cleared beforehand. A
					// voxel survives with its own weighted curvature only if neither neighbour's
					// value exceeds it.
					if (maxStrength < strength || maxStrength < strength2)
						output[o] = 0;
					else output[o] = maxStrength;

					// output angle
					if (angles != null) {
						// The sign of the last diagonal's strength selects which half-turn the
						// first angle lies in.
						if (lastStrength > 0)
							angles[0][o] = ANGLES_0[dir];
						else angles[0][o] = ANGLES_0[dir] + Math.PI;
						// The second angle is shifted by PI/2 relative to the table value.
						angles[1][o] = ANGLES_1[dir] + Math.PI / 2;
					}
				}
	}

	/**
	 * Convenience overload that skips the angle computation.
	 */
	public static void canny3DSheetNeg(float[] input, float[] output, int[] size, float[] spacing) {
		canny3DSheetNeg(input, output, (float[][]) null, size, spacing);
	}

	/**
	 * Non-maximum suppression of negated 3D sheets. Additional angle information is returned to {@code angles}. For every 3D point
	 * the first and second component is returned. Note that for {@code angles == null} no angle information is computed.
	 * The values at this angles yields the maximum of the negative values with respect to the directions at that pixel.
	 * @param input The 3D input volume
	 * @param output The non-maximum suppressed negative 3D input volume
	 * @param angles The angles supplied as a 2D array of floats with the first component being the angle to the x-axis around
	 * the z-axis and the second component being the angle between the z-axis and the position on the x-y plane.
	 * Providing {@code null} omits the angle computation.
	 * @param size The size (dimension) of the input volume over the three axes (x, y, z)
	 * @param spacing The relative distance between pixels over the three axes (x, y, z)
	 */
	public static void canny3DSheetNeg(float[] input, float[] output, float[][] angles, int[] size, float[] spacing) {
		// NMS on negative values

		final float[] spacingSq = new float[3];
		spacingSq[0] = spacing[0] * spacing[0];
		spacingSq[1] = spacing[1] * spacing[1];
		spacingSq[2] = spacing[2] * spacing[2];

		// respect for resolution using the (nonnormalized) second derivative with scale
		final float[] kD2 = new float[13];
		kD2[0] = 1 / spacingSq[0];				kD2[1] = 1 / spacingSq[1];				kD2[2] = 1 / spacingSq[2];
		kD2[3] = 1 / spacingSq[0] + spacingSq[1];	kD2[4] = kD2[3];						kD2[5] = 1 / spacingSq[0] + spacingSq[2];
		kD2[6] = kD2[5];						kD2[7] = 1 / spacingSq[1] + spacingSq[2];	kD2[8] = kD2[7];
		kD2[9] = 1 / spacingSq[0] + spacingSq[1] + spacingSq[2]; kD2[10] = kD2[9];
		kD2[11] = kD2[9];
		kD2[12] = kD2[9];

		final int dimS1 = size[0];
		final int dimS2 = size[0] * size[1];

		// Declared outside the loop. After the direction tests it holds the last strength computed
		// for the voxel, or 0 at borders, and that value later drives the angle sign.
		float strength;
		// apply non-maximum suppression on every point of the input volume
		for (int xx = 0; xx < size[0]; xx++)
			for (int yy = 0; yy < size[1]; yy++)
				for (int zz = 0; zz < size[2]; zz++) {
					final int o = xx + yy * dimS1 + zz * dimS2;
					float maxStrength;

					// determine the angle to which the difference is minimal
					final float f2 = 2 * input[o];
					// Starts at x. At an x border maxStrength begins at 0, so only a negative
					// value in another direction can replace it.
					int dir = 0;
					// x
					if (xx > 0 && xx < size[0]-1)
						maxStrength = (input[o - 1] + input[o + 1] - f2) * kD2[0];
					else maxStrength = 0;

					// y
					if (yy > 0 && yy < size[1]-1)
						strength = (input[o - dimS1] + input[o + dimS1] - f2) * kD2[1];
					else strength = 0;
					if (strength < maxStrength) {
						maxStrength = strength;
						dir = 1;
					}

					// z
					if (zz > 0 && zz < size[2]-1)
						strength = (input[o - dimS2] + input[o + dimS2] - f2) * kD2[2];
					else strength = 0;
					if (strength < maxStrength) {
						maxStrength = strength;
						dir = 2;
					}

					// x y
					if (xx > 0 && xx < size[0]-1 && yy > 0 && yy < size[1]-1) {
						strength = (input[o - 1 - dimS1] + input[o + 1 + dimS1] - f2) * kD2[3];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 3;
						}
						strength = (input[o - 1 + dimS1] + input[o + 1 - dimS1] - f2) * kD2[4];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 4;
						}
					} else strength = 0;

					// x z
					if (xx > 0 && xx < size[0]-1 && zz > 0 && zz < size[2]-1) {
						strength = (input[o - 1 - dimS2] + input[o + 1 + dimS2] - f2) * kD2[5];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 5;
						}
						strength = (input[o - 1 + dimS2] + input[o + 1 - dimS2] - f2) * kD2[6];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 6;
						}
					} else strength = 0;

					// y z
					if (yy > 0 && yy < size[1]-1 && zz > 0 && zz < size[2]-1) {
						strength = (input[o - dimS1 - dimS2] + input[o + dimS1 + dimS2] - f2) * kD2[7];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 7;
						}
						strength = (input[o - dimS1 + dimS2] + input[o + dimS1 - dimS2] - f2) * kD2[8];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 8;
						}
					} else strength = 0;

					// all dimensions
					if (xx > 0 && xx < size[0]-1 && yy > 0 && yy < size[1]-1 && zz > 0 && zz < size[2]-1) {
						strength = (input[o - 1 - dimS1 - dimS2] + input[o + 1 + dimS1 + dimS2] - f2) * kD2[9];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 9;
						}

						strength = (input[o - 1 - dimS1 + dimS2] + input[o + 1 + dimS1 - dimS2] - f2) * kD2[10];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 10;
						}

						strength = (input[o - 1 + dimS1 - dimS2] + input[o + 1 - dimS1 + dimS2] - f2) * kD2[11];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 11;
						}

						strength = (input[o - 1 + dimS1 + dimS2] + input[o + 1 - dimS1 - dimS2] - f2) * kD2[12];
						if (strength < maxStrength) {
							maxStrength = strength;
							dir = 12;
						}
					} else strength = 0;

					// negate the line strength
					if (maxStrength > 0)
						output[o] = 0;
					else output[o] = -maxStrength;

					// output angles
					if (angles != null) {
						// Chooses the half-turn of the first angle from the sign of the last
						// computed strength. The value is 0 at voxels lacking any of the last
						// tested neighbourhood, and then PI is added.
						if (strength > 0)
							angles[0][o] = ANGLES_0[dir];
						else angles[0][o] = ANGLES_0[dir] + (float) Math.PI;
						// The table value is stored unshifted.
						angles[1][o] = ANGLES_1[dir];
					}
				}
	}

	/**
	 * Convenience overload that skips the angle computation.
	 */
	public static void canny3DSheetNeg(double[] input, double[] output, int[] size, double[] spacing) {
		canny3DSheetNeg(input, output, (double[][]) null, size, spacing);
	}
}
