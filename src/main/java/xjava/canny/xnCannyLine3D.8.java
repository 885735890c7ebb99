package xjava.canny;

import java.io.PrintStream;
import xjava.region.xRegGrow3D_27;

public class xnCannyLine3D {

    /**
     * One entry per direction code 0..12 chosen in canny3DSheetNegNMS2, so order must match that
     * numbering. Values are multiples of pi/4: 0, pi/2, pi/4 and 3pi/4.
     */
    private static final float[] ANGLES_0 = { 0.0F, 1.5707964F, 0.0F, 0.7853982F, 0.0F, 1.5707964F, 2.3561945F, 0.0F, 
    	    1.5707964F, 0.7853982F, 0.7853982F, 2.3561945F, 2.3561945F };
    		
    /**
     * Second angle per direction code. It is stored with pi/2 added, so written values lie between
     * pi/4 and 3pi/4.
     */
    private static final float[] ANGLES_1 = { 0.0F, 0.0F, 1.5707964F, 0.0F, 0.7853982F, 0.7853982F, 0.0F, -0.7853982F, 
    	    -0.7853982F, 0.7853982F, -0.7853982F, 0.7853982F, -0.7853982F };
    		
    // Picks, per voxel, the most negative second difference over 13 directions and keeps it
    // only where it is not exceeded by the neighbouring second differences along that direction.
    public static void canny3DSheetNegNMS2(double[][] mag, double[][] nmsout, double[][][] angles, int[] size, double[] pixeldim)
    {
	double[] hdd = {
	    pixeldim[0] * pixeldim[0], pixeldim[1] * pixeldim[1], pixeldim[2] * pixeldim[2]
		};
	// One weight per direction code: 0-2 are the axes, 3-4 the xy diagonals, 5-6 xz, 7-8 yz and
	// 9-12 the space diagonals. The two diagonals of one plane share a weight.
	double[] g_bx = new double[13];
	g_bx[0] = 1.0 / hdd[0];
	g_bx[1] = 1.0 / hdd[1];
	g_bx[2] = 1.0 / hdd[2];
	g_bx[3] = 1.0 / hdd[0] + hdd[1];
	g_bx[4] = g_bx[3];
	g_bx[5] = 1.0 / hdd[0] + hdd[2];
	g_bx[6] = g_bx[5];
	g_bx[7] = 1.0 / hdd[1] + hdd[2];
	g_bx[8] = g_bx[7];
	g_bx[9] = 1.0 / hdd[0] + hdd[1] + hdd[2];
	g_bx[12] = g_bx[11] = g_bx[10] = g_bx[9];
	int xsize = size[0];

	for (int x = 0; x < size[0]; x++) {
	    for (int y = 0; y < size[1]; y++) {
		for (int z = 0; z < size[2]; z++) {
		    // mag and nmsout are indexed [z][x + y * size[0]], so each slice must hold at least
		    // size[0] * size[1] values.
		    int wpos = x + y * xsize;
		    double d0;
		    int dir = 0;
		    // A direction whose stencil leaves the volume scores 0. Since comparisons are strict,
		    // a tie keeps the lower direction code.
		    if ((x > 0) && (x < size[0] - 1)) {
			d0 = (mag[z][(wpos - 1)] + mag[z][(wpos + 1)] - 2.0 * mag[z][wpos]) * g_bx[0];
		    } else
			d0 = 0.0;
		    double val = d0;

		    if ((y > 0) && (y < size[1] - 1)) {
			d0 = (mag[z][(wpos - xsize)] + mag[z][(wpos + xsize)] - 2.0 * mag[z][wpos]) * g_bx[1];
		    } else {
			d0 = 0.0;
		    }
		    if (d0 < val) {
			val = d0;
			dir = 1;
		    }
		    if ((z > 0) && (z < size[2] - 1)) {
			d0 = (mag[(z - 1)][wpos] + mag[(z + 1)][wpos] - 2.0 * mag[z][wpos]) * g_bx[2];
		    } else {
			d0 = 0.0;
		    }
		    if (d0 < val) {
			val = d0;
			dir = 2;
		    }
		    if ((x > 0) && (x < size[0] - 1) && (y > 0) && (y < size[1] - 1)) {
			d0 = (mag[z][(wpos - 1 - xsize)] + mag[z][(wpos + 1 + xsize)] - 2.0 * mag[z][wpos]) * g_bx[3];

			if (d0 < val) {
			    val = d0;
			    dir = 3;
			}
			d0 = (mag[z][(wpos - 1 + xsize)] + mag[z][(wpos + 1 - xsize)] - 2.0 * mag[z][wpos]) * g_bx[4];
		    } else {
			d0 = 0.0;
		    }
		    if (d0 < val) {
			val = d0;
			dir = 4;
		    }
		    if ((x > 0) && (x < size[0] - 1) && (z > 0) && (z < size[2] - 1)) {
			d0 = (mag[(z - 1)][(wpos - 1)] + mag[(z + 1)][(wpos + 1)] - 2.0 * mag[z][wpos]) * g_bx[5];

			if (d0 < val) {
			    val = d0;
			    dir = 5;
			}
			d0 = (mag[(z + 1)][(wpos - 1)] + mag[(z - 1)][(wpos + 1)] - 2.0 * mag[z][wpos]) * g_bx[6];
		    } else {
			d0 = 0.0;
		    }
		    if (d0 < val) {
			val = d0;
			dir = 6;
		    }
		    if ((y > 0) && (y < size[1] - 1) && (z > 0) && (z < size[2] - 1)) {
			d0 = (mag[(z - 1)][(wpos - xsize)] + mag[(z + 1)][(wpos + xsize)] - 2.0 * mag[z][wpos]) * g_bx[7];

			if (d0 < val) {
			    val = d0;
			    dir = 7;
			}
			d0 = (mag[(z + 1)][(wpos - xsize)] + mag[(z - 1)][(wpos + xsize)] - 2.0 * mag[z][wpos]) * g_bx[8];
		    } else {
			d0 = 0.0;
		    }
		    if (d0 < val) {
			val = d0;
			dir = 8;
		    }
		    if ((x > 0) && (x < size[0] - 1) && (y > 0) && (y < size[1] - 1) && (z > 0) && (z < size[2] - 1)) {
			d0 = (mag[(z - 1)][(wpos - 1 - xsize)] + mag[(z + 1)][(wpos + 1 + xsize)] - 2.0 * mag[z][wpos]) * g_bx[9];

			if (d0 < val) {
			    val = d0;
			    dir = 9;
			}
			d0 = (mag[(z + 1)][(wpos - 1 - xsize)] + mag[(z - 1)][(wpos + 1 + xsize)] - 2.0 * mag[z][wpos]) * g_bx[10];

			if (d0 < val) {
			    val = d0;
			    dir = 10;
			}
			d0 = (mag[(z - 1)][(wpos - 1 + xsize)] + mag[(z + 1)][(wpos + 1 - xsize)] - 2.0 * mag[z][wpos]) * g_bx[11];

			if (d0 < val) {
			    val = d0;
			    dir = 11;
			}
			d0 = (mag[(z + 1)][(wpos - 1 + xsize)] + mag[(z - 1)][(wpos + 1 - xsize)] - 2.0 * mag[z][wpos]) * g_bx[12];
		    } else {
			d0 = 0.0;
		    }

		    if (d0 < val) {
			val = d0;
			dir = 12;
		    }

		    // No direction curves downward, so the output is 0 and angles are left unwritten for
		    // this voxel. A minimum of exactly 0 still goes on to the else branch.
		    if (val > 0.0) {
			nmsout[z][wpos] = 0.0;
		    } else {
			// These stay 0 when the two-step stencil does not fit. Since val <= 0 here, such a
			// voxel near the border is always kept.
			double val_p = 0.0;
			double val_m = 0.0;
			switch (dir) {
			    case 0:
				if ((x > 1) && (x < size[0] - 2)) {
				    // Second differences centred on the neighbour one step forward (val_p) and one
				    // step back (val_m) along the chosen direction.
				    val_p = (mag[z][(wpos + 2)] + mag[z][wpos] - 2.0 * mag[z][(wpos + 1)]) * g_bx[0];
				    val_m = (mag[z][(wpos - 2)] + mag[z][wpos] - 2.0 * mag[z][(wpos - 1)]) * g_bx[0];
				}
				break;
			    case 1:
				if ((y > 1) && (y < size[1] - 2)) {
				    val_p = (mag[z][(wpos + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[z][(wpos + xsize)]) * g_bx[1];
				    val_m = (mag[z][(wpos - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[z][(wpos - xsize)]) * g_bx[1];
				}
				break;
			    case 2:
				if ((z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z + 2)][wpos] + mag[z][wpos] - 2.0 * mag[(z + 1)][wpos]) * g_bx[2];
				    val_m = (mag[(z - 2)][wpos] + mag[z][wpos] - 2.0 * mag[(z - 1)][wpos]) * g_bx[2];
				}
				break;
			    case 3:
				if ((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2)) {
				    val_p = (mag[z][(wpos + 2 + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[z][(wpos + 1 + xsize)]) * g_bx[3];

				    val_m = (mag[z][(wpos - 2 - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[z][(wpos - 1 - xsize)]) * g_bx[3];
				}

				break;
			    case 4:
				if ((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2)) {
				    val_p = (mag[z][(wpos + 2 - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[z][(wpos + 1 - xsize)]) * g_bx[4];

				    val_m = (mag[z][(wpos - 2 + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[z][(wpos - 1 + xsize)]) * g_bx[4];
				}

				break;
			    case 5:
				if ((x > 1) && (x < size[0] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z + 2)][(wpos + 2)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos + 1)]) * g_bx[5];

				    val_m = (mag[(z - 2)][(wpos - 2)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos - 1)]) * g_bx[5];
				}

				break;
			    case 6:
				if ((x > 1) && (x < size[0] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z - 2)][(wpos + 2)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos + 1)]) * g_bx[5];

				    val_m = (mag[(z + 2)][(wpos - 2)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos - 1)]) * g_bx[5];
				}

				break;
			    case 7:
				if ((y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z + 2)][(wpos + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos + xsize)]) * g_bx[7];

				    val_m = (mag[(z - 2)][(wpos - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos - xsize)]) * g_bx[7];
				}

				break;
			    case 8:
				if ((y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z - 2)][(wpos + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos + xsize)]) * g_bx[8];

				    val_m = (mag[(z + 2)][(wpos - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos - xsize)]) * g_bx[8];
				}

				break;
			    case 9:
				if ((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z + 2)][(wpos + 2 + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos + 1 + xsize)]) * g_bx[9];

				    val_m = (mag[(z - 2)][(wpos - 2 - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos - 1 - xsize)]) * g_bx[9];
				}

				break;
			    case 10:
				if ((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z - 2)][(wpos + 2 + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos + 1 + xsize)]) * g_bx[10];

				    val_m = (mag[(z + 2)][(wpos - 2 - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos - 1 - xsize)]) * g_bx[10];
				}

				break;
			    case 11:
				if ((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z + 2)][(wpos + 2 - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos + 1 - xsize)]) * g_bx[11];

				    val_m = (mag[(z - 2)][(wpos - 2 + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos - 1 + xsize)]) * g_bx[11];
				}

				break;
			    case 12:
				if ((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)) {
				    val_p = (mag[(z - 2)][(wpos + 2 - 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z - 1)][(wpos + 1 - xsize)]) * g_bx[12];

				    val_m = (mag[(z + 2)][(wpos - 2 + 2 * xsize)] + mag[z][wpos] - 2.0 * mag[(z + 1)][(wpos - 1 + xsize)]) * g_bx[12];
				}
			}

			// Keep only if no neighbour along the direction curves down more strongly. The stored
			// value -val is never negative.
			if ((val_p < val) || (val_m < val)) {
			    nmsout[z][wpos] = 0.0;
			} else {
			    nmsout[z][wpos] = (-val);
			}
			// angles is optional. When given, angles[0] and angles[1] must each be indexed
			// [z][wpos].
			if (angles != null) {
			    if (d0 > 0.0)
				angles[0][z][wpos] = ANGLES_0[dir];
			    else
				angles[0][z][wpos] = (ANGLES_0[dir] + 3.141592653589793D);
			    angles[1][z][wpos] = (ANGLES_1[dir] + 1.5707963267948966D);
			}
		    }
		}
	    }
	}
    }

    public static void nms(float[] mm, int[] size) {
	xCannyLine2D.nms(mm, size, false);
	return;
    }

    public static void nms(double[] mm, int[] size) {
	xCannyLine2D.nms(mm, size, false);
	return;
    }

    // Repeatedly removes voxels that are not 2D maxima in their slice and whose removal keeps
    // the local 3x3x3 neighbourhood connected, until a run deletes nothing.
    public static void nms(float[][] mm, int[] size, boolean debug)
    {
      try {
	for (int z = 0; z < mm.length; z++) {
	    for (int i = 0; i < mm[z].length; i++) {
		// Values at or below 1e-5, including negatives, become 0, so every later "> 1e-5" test
		// treats them as empty.
		if (mm[z][i] <= 1.0E-005F) {
		    mm[z][i] = 0.0F;
		}
	    }
	}

	int run = 0;
	int minPeaks = 0;
	int w = size[0];
	int h = size[1];
	int d = size[2];

	// One grower for a 3x3x3 window, reused for every voxel of every pass.
	xRegGrow3D_27 ip = new xRegGrow3D_27(3, 3, 3, 26);
	int trun;
	// Passes repeat until one deletes nothing. mm is edited in place, so a deletion is seen by
	// voxels visited later in the same pass.
	do {
	    trun = 0;
	    for (int z = 0; z < d; z++) {
		// xCannyLine2D.nms gets a copy, so mm changes only through the deletions below.
		float[] nmsbuff = new float[w * h];
		System.arraycopy(mm[z], 0, nmsbuff, 0, w * h);

		xCannyLine2D.nms(nmsbuff, size);
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int wpos = x + y * w;
			if (mm[z][wpos] > 1.0E-005F) {
			    boolean local_max = true;
			    // The flag marks a deletion candidate. A voxel that survives the 2D slice
			    // suppression is never deleted.
			    if (nmsbuff[(x + y * w)] > 1.0E-005F) {
				local_max = false;
			    }

			    // Window index is (dx+1) + (dy+1)*3 + (dz+1)*9, so the centre is 13. Neighbours
			    // outside the volume stay 0.
			    float[] n27 = null;
			    if (local_max) {
				n27 = new float[27];
				for (int dz = -1; dz <= 1; dz++) {
				    for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
					    if ((0 <= x + dx) && (x + dx < w) && (0 <= y + dy) && (y + dy < h) && (0 <= z + dz) && (z + dz < d)) {
						n27[(1 + dx + (1 + dy) * 3 + (1 + dz) * 9)] = mm[(z + dz)][(wpos + dx + dy * w)];
					    }
					}
				    }
				}
			    }
			    int val_count = 0;
			    float min_val = 3.4028235E+38F;
			    float max_val = -3.4028235E+38F;

			    if (local_max) {
				for (int i = 0; i < n27.length; i++) {
				    if (n27[i] > 1.0E-005F) {
					val_count++;
					min_val = n27[i] < min_val ? n27[i] : min_val;
					max_val = n27[i] > max_val ? n27[i] : max_val;
				    }
				}

				// A voxel that is not below the largest value in its window is kept.
				if (!(mm[z][wpos] < max_val))
				    local_max = false;
				// The count includes the centre. Windows with 23 or more filled entries, or 3 or
				// fewer, are kept.
				if ((val_count >= 23) || (val_count <= 3))
				    local_max = false;
			    }
			    if (local_max) {
				// The centre is cleared so the growth test sees the window as if the voxel were
				// gone. If fewer than the val_count - 1 remaining voxels are reached, the voxel is
				// kept.
				n27[13] = 0.0F;
				int firstnz = 0;
				while ((firstnz < n27.length) && (n27[firstnz] <= 1.0E-005F)) {
				    firstnz++;
				}
				if (firstnz == n27.length) {
				    local_max = false;
				}
				else if (ip.reggro3Dmin(firstnz, min_val, n27).length < val_count - 1) {
				    local_max = false;
				}

				// Each loop ends only once every entry exceeds 1e-5. Each reggro3Dmax call must
				// therefore return its start entry, or the loop never finishes.
				int min_peaks = 0;
				int max_peaks = 0;
				float[] n27tmp = (float[])n27.clone();
				n27tmp[13] = mm[z][wpos];
				do {
				    int firstpos = 0;
				    while ((firstpos < n27tmp.length) && (n27tmp[firstpos] > 1.0E-005F)) {
					firstpos++;
				    }
				    if (firstpos == n27tmp.length) {
					break;
				    }
				    int[] position = ip.reggro3Dmax(firstpos, min_val, n27tmp);

				    for (int i = 0; i < position.length; i++) {
					n27tmp[position[i]] = 1.0F;
				    }
				    min_peaks++;
				}
				while (true);
				// The second count runs with the centre empty. If the count with the centre
				// present is larger, the voxel is kept.
				n27tmp = (float[])n27.clone();
				do
				{
				    int firstpos = 0;

				    while ((firstpos < n27tmp.length) && (n27tmp[firstpos] > 1.0E-005F)) {
					firstpos++;
				    }
				    if (firstpos == n27tmp.length) {
					break;
				    }
				    int[] position = ip.reggro3Dmax(firstpos, min_val, n27tmp);

				    for (int i = 0; i < position.length; i++) {
					n27tmp[position[i]] = 1.0F;
				    }
				    max_peaks++;
				}
				while (true);
				if (min_peaks > max_peaks) {
				    local_max = false;
				}
			    }

			    if (local_max) {
				// Bounding box of the filled neighbours; the centre was already cleared.
				int minx = 2147483647;
				int maxx = -2147483648;
				int miny = 2147483647;
				int maxy = -2147483648;
				int minz = 2147483647;
				int maxz = -2147483648;
				for (int tz = 0; tz < 3; tz++) {
				    for (int ty = 0; ty < 3; ty++) {
					for (int tx = 0; tx < 3; tx++) {
					    if (n27[(tx + ty * 3 + tz * 3 * 3)] > 1.0E-005F) {
						minx = tx < minx ? tx : minx;
						maxx = tx > maxx ? tx : maxx;
						miny = ty < miny ? ty : miny;
						maxy = ty > maxy ? ty : maxy;
						minz = tz < minz ? tz : minz;
						maxz = tz > maxz ? tz : maxz;
					    }
					}
				    }
				}
				boolean use_x = (minx == 0) && (maxx == 2);
				boolean use_y = (miny == 0) && (maxy == 2);
				boolean use_z = (minz == 0) && (maxz == 2);
				// Deletion needs the filled neighbours to span the whole window along at least two
				// axes.
				if ((!use_x) || (!use_y)) {
				    if ((!use_y) || (!use_z)) {
					if ((!use_z) || (!use_x)) {
					    local_max = false;
					}
				    }
				}
			    }
			    if (local_max) {
				mm[z][wpos] = 0.0F;
				trun++;
			    }
			}
		    }
		}
	    }
	    if (debug)
		ps.println("deleted at run " + run + ": " + trun);
	    run++;
	}
	while (trun > 0);

	// This count only feeds the debug output.
	int count = 0;
	for (int z = 0; z < mm.length; z++) {
	    for (int i = 0; i < mm[z].length; i++) {
		if (mm[z][i] > 1.0E-005D) {
		    count++;
		}
	    }
	}
	if (debug)
	    ps.println("Count: " + count);
      } catch (Throwable thrown) {
	throw rethrow$(thrown);
      }
    }
    
    /**
     * Public and mutable; all debug lines from nms go here.
     */
    public static PrintStream ps = System.out;
}
