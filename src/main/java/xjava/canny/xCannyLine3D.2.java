package xjava.canny;

/** Implements the 3D line and sheet position detectors.
*/

public class xCannyLine3D {
	/** Polar angle 1 in the 3D case. */
	private static final float ANGLES_0[] = new float[] {0.f,(float)(Math.PI/2.),0.f,(float)(Math.PI/4.), 0.f,
	(float)(Math.PI/2.), (float)(Math.PI/2.+Math.PI/4.), 0.f,(float)(Math.PI/2.),(float)(Math.PI/4.),
	(float)(Math.PI/4.),(float)(Math.PI/2.+Math.PI/4.),(float)(Math.PI/2.+Math.PI/4.)
	};
	/** Polar angle 2 in the 3D case. */
	private static final float ANGLES_1[] = new float[] {0.f,0.f,(float)(Math.PI/2.),0.f,
	(float)(Math.PI/4.),(float)(Math.PI/4.),0.f,(float)(-Math.PI/4.),
	(float)(-Math.PI/4.),(float)(Math.PI/4.),
	(float)(-Math.PI/4.),(float)(Math.PI/4.),(float)(-Math.PI/4.)
	};
	/**
	 * Computes, for every voxel, a Hessian from central second differences and keeps the strongest
	 * of 13 directional responses. All arrays are flat volumes of
	 * dimension[0]*dimension[1]*dimension[2] voxels, and pixelsize needs at least three entries.
	 */
	public static void canny3DLine(float image[], float output[], float angle[][], int dimension[], float pixelsize[]) {
	float hesse[][] = new float[3][3];
	// Only entries 0, 1, 2, 3, 5 and 7 are filled. They scale the three pure and three mixed
	// second differences. The other entries stay 0 and are never read.
	float scale[] = new float[13];
	scale[0] = pixelsize[0]*pixelsize[0];
	scale[1] = pixelsize[1]*pixelsize[1];
	scale[2] = pixelsize[2]*pixelsize[2];
	scale[3] = pixelsize[0]*pixelsize[1];
	scale[5] = pixelsize[0]*pixelsize[2];
	scale[7] = pixelsize[1]*pixelsize[2];
	int xoffset = dimension[0];
	int yoffset = dimension[0]*dimension[1];
	for (int i=0;i<dimension[0];++i)
	for (int j=0;j<dimension[1];++j)
	for (int k=0;k<dimension[2];++k) {
	// Voxels are stored with x fastest, then y, then z. For dimension {10,20,5}, voxel (2,3,1) is
	// at 2 + 3*10 + 1*200 = 232. The total voxel count must fit in an int.
	int offset = i + j*xoffset + k*yoffset;
	float center = 2.0f*image[offset];
	// A second difference needs both neighbours along the axis, so the first and last voxel on
	// each axis get 0. This also keeps every index inside the array.
	if ( (i>0) && (i<dimension[0]-1) ) {
	hesse[0][0] = (image[offset-1]+image[offset+1]-center)*scale[0];
	} else hesse[0][0] = 0;
	if ( (j>0) && (j<dimension[1]-1) ) {
	hesse[1][1] = (image[offset-xoffset]+image[offset+xoffset]-center)*scale[1];
	} else hesse[1][1] = 0;
	if ( (k>0) && (k<dimension[2]-1) ) {
	hesse[2][2] = (image[offset-yoffset]+image[offset+yoffset]-center)*scale[2];
	} else hesse[2][2] = 0;
	// The mixed difference reads the four diagonal neighbours in the i-j plane, so the voxel must
	// be inside the border on both axes.
	if ( (i>0) && (i<dimension[0]-1) && (j>0) && (j<dimension[1]-1) ) {
	// The four corners form (f(+,+) + f(-,-)) - (f(+,-) + f(-,+)). Here "+" is one step forward
	// along each of the two axes.
	hesse[0][1] = (image[offset+1+xoffset]+image[offset-1-xoffset]-
	image[offset+1-xoffset]-image[offset-1+xoffset])*scale[3];
	} else hesse[0][1] = 0;
	if ( (i>0) && (i<dimension[0]-1) && (k>0) && (k<dimension[2]-1) ) {
	hesse[0][2] = (image[offset+1+yoffset]+image[offset-1-yoffset]-
	image[offset+1-yoffset]-image[offset-1+yoffset])*scale[5];
	} else hesse[0][2] = 0;
	if ( (j>0) && (j<dimension[1]-1) && (k>0) && (k<dimension[2]-1) ) {
	hesse[1][2] = (image[offset+xoffset+yoffset]+image[offset-xoffset-yoffset]-
	image[offset+xoffset-yoffset]-image[offset-xoffset+yoffset])*scale[7];
	} else hesse[1][2] = 0;
	// index selects the entry in ANGLES_0 and ANGLES_1 and must stay in 0..12. The comparisons are
	// strict, so on a tie the earlier candidate wins. When all responses are 0, index stays 0.
	int index = 0;
	// Each candidate is compared by magnitude, but the signed value of the winner is kept in
	// enorm2.
	float enorm2 = laplace2DX(hesse);
	float norm = Math.abs(enorm2);
	float enorm3 = laplace2DY(hesse);
	float htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 1;
	} enorm3 = laplace2DZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 2;
	} enorm3 = laplace2DXY(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 3;
	} enorm3 = laplace2DX_Y(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 4;
	} enorm3 = laplace2DXZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 5;
	} enorm3 = laplace2DX_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 6;
	} enorm3 = laplace2DYZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 7;
	} enorm3 = laplace2DY_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 8;
	} enorm3 = laplace2DXYZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 9;
	} enorm3 = laplace2DXY_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 10;
	} enorm3 = laplace2DX_YZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 11;
	} enorm3 = laplace2DX_Y_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 12;
	} output[offset] = enorm2;
	// Angles are optional. When given, angle[0] and angle[1] must each hold one value per voxel.
	if (angle != null) {
	if (enorm3>0.0) {
	angle[0][offset] = ANGLES_0[index];
	} else {
	angle[0][offset] = ANGLES_0[index]+(float)Math.PI;
	} angle[1][offset] = ANGLES_1[index];
	}
	}
	}
	/**
	 * Same as the full double version, with no angle output.
	 */
	public static void canny3DLine(double image[], double output[], int dimension[], double pixelsize[]) {
	canny3DLine(image,output,null,dimension,pixelsize);
	}
	/**
	 * Double-precision counterpart of the float line detector. It fills angle[1] with ANGLES_1
	 * shifted by PI/2.
	 */
	public static void canny3DLine(double image[], double output[], double angle[][],int dimension[], double pixelsize[]) {
	double hesse[][] = new double[3][3];
	double scale[] = new double[13];
	scale[0] = pixelsize[0]*pixelsize[0];
	scale[1] = pixelsize[1]*pixelsize[1];
	scale[2] = pixelsize[2]*pixelsize[2];
	scale[3] = pixelsize[0]*pixelsize[1];
	scale[5] = pixelsize[0]*pixelsize[2];
	scale[7] = pixelsize[1]*pixelsize[2];
	int xoffset = dimension[0];
	int yoffset = dimension[0]*dimension[1];
	for (int i=0;i<dimension[0];++i)
	for (int j=0;j<dimension[1];++j)
	for (int k=0;k<dimension[2];++k) {
	int offset = i + j*xoffset + k*yoffset;
	double center = 2.0d*image[offset];
	if ( (i>0) && (i<dimension[0]-1) ) {
	hesse[0][0] = (image[offset-1]+image[offset+1]-center)*scale[0];
	} else hesse[0][0] = 0;
	if ( (j>0) && (j<dimension[1]-1) ) {
	hesse[1][1] = (image[offset-xoffset]+image[offset+xoffset]-center)*scale[1];
	} else hesse[1][1] = 0;
	if ( (k>0) && (k<dimension[2]-1) ) {
	hesse[2][2] = (image[offset-yoffset]+image[offset+yoffset]-center)*scale[2];
	} else hesse[2][2] = 0;
	if ( (i>0) && (i<dimension[0]-1) && (j>0) && (j<dimension[1]-1) ) {
	hesse[0][1] = (image[offset+1+xoffset]+image[offset-1-xoffset]-
	image[offset+1-xoffset]-image[offset-1+xoffset])*scale[3];
	} else hesse[0][1] = 0;
	if ( (i>0) && (i<dimension[0]-1) && (k>0) && (k<dimension[2]-1) ) {
	hesse[0][2] = (image[offset+1+yoffset]+image[offset-1-yoffset]-
	image[offset+1-yoffset]-image[offset-1+yoffset]) * scale[5];
	} else hesse[0][2] = 0;
	if ( (j>0) && (j<dimension[1]-1) && (k>0) && (k<dimension[2]-1) ) {
	hesse[1][2] = (image[offset+xoffset+yoffset]+image[offset-xoffset-yoffset]-
	image[offset+xoffset-yoffset]-image[offset-xoffset+yoffset])*scale[7];
	} else hesse[1][2] = 0;
	int index = 0;
	double enorm2 = laplace2DX(hesse);
	double norm = Math.abs(enorm2);
	double enorm3 = laplace2DY(hesse);
	double htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 1;
	} enorm3 = laplace2DZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 2;
	} enorm3 = laplace2DXY(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 3;
	} enorm3 = laplace2DX_Y(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 4;
	} enorm3 = laplace2DXZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 5;
	} enorm3 = laplace2DX_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 6;
	} enorm3 = laplace2DYZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 7;
	} enorm3 = laplace2DY_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 8;
	} enorm3 = laplace2DXYZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 9;
	} enorm3 = laplace2DXY_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 10;
	} enorm3 = laplace2DX_YZ(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 11;
	} enorm3 = laplace2DX_Y_Z(hesse);
	htemp = Math.abs(enorm3);
	if (htemp>norm) {
	norm = htemp; enorm2 = enorm3; index = 12;
	} output[offset] = enorm2;
	if (angle != null) {
	if (enorm3>0.0) {
	angle[0][offset] = ANGLES_0[index];
	} else {
	angle[0][offset] = ANGLES_0[index] + Math.PI;
	} angle[1][offset] = ANGLES_1[index] + Math.PI/2.0;
	}
	}
	}
	/**
	 * Same as the full float version, with no angle output.
	 */
	public static void canny3DSheetPos(float image[], float output[], int dimension[], float pixelsize[]) {
	canny3DSheetPos(image,output,null,dimension,pixelsize);
	}
	/**
	 * Sheet detector: compares second differences along the 3 axes, the 6 face diagonals and the 4
	 * space diagonals. It keeps only the largest one.
	 */
	public static void canny3DSheetPos(float image[], float output[], float angle[][], int dimension[], float pixelsize[]) {
	float interpix[] = new float[3];
	interpix[0] = pixelsize[0]*pixelsize[0];
	interpix[1] = pixelsize[1]*pixelsize[1];
	interpix[2] = pixelsize[2]*pixelsize[2];
	float scale[] = new float[13];
	// Axis responses are weighted by the inverse squared pixel size. Diagonal directions reuse one
	// weight per axis pair, or one shared weight for all four space diagonals.
	scale[0] = 1.0f/interpix[0];
	scale[1] = 1.0f/interpix[1];
	scale[2] = 1.0f/interpix[2];
	scale[3] = 1.0f/interpix[0] + interpix[1];
	scale[4] = scale[3];
	scale[5] = 1.0f/interpix[0] + interpix[2];
	scale[6] = scale[5];
	scale[7] = 1.0f/interpix[1] + interpix[2];
	scale[8] = scale[7];
	scale[9] = 1.0f/interpix[0] + interpix[1] + interpix[2];
	scale[10] = scale[9];
	scale[11] = scale[9];
	scale[12] = scale[9];
	int xoffset = dimension[0];
	int yoffset = dimension[0]*dimension[1];
	for (int i=0;i<dimension[0];++i)
	for (int j=0;j<dimension[1];++j)
	for (int k=0;k<dimension[2];++k) {
	int offset = i + j*xoffset + k*yoffset;
	float enorm2;
	float center = 2.0f*image[offset];
	int index = 0;
	if ( (i>0) && (i<dimension[0]-1) ) {
	enorm2 = (image[offset-1]+image[offset+1]-center)*scale[0];
	} else enorm2 = 0.f;
	// The x response seeds the maximum even when it is negative. Later directions replace it only
	// when strictly larger.
	float norm = enorm2;
	if ( (j>0) && (j<dimension[1]-1) ) {
	enorm2 = (image[offset-xoffset]+image[offset+xoffset]-center)*scale[1];
	} else enorm2 = 0.f;
	if (enorm2>norm) {
	norm = enorm2; index = 1;
	} if ( (k>0) && (k<dimension[2]-1) ) {
	enorm2 = (image[offset-yoffset]+image[offset+yoffset]-center)*scale[2];
	} else enorm2 = 0.f;
	if (enorm2>norm) {
	norm = enorm2; index = 2;
	} if ( (i>0) && (i<dimension[0]-1) && (j>0) && (j<dimension[1]-1) ) {
	// Each diagonal pairs the two neighbours that lie opposite each other through the centre
	// voxel. This needs the voxel inside the border on every axis involved.
	enorm2 = (image[offset-1-xoffset]+image[offset+1+xoffset]-center)*scale[3];
	if (enorm2>norm) {
	norm = enorm2; index = 3;
	} enorm2 = (image[offset-1+xoffset]+image[offset+1-xoffset]-center)*scale[4];
	if (enorm2>norm) {
	norm = enorm2; index = 4;
	}
	} else enorm2 = 0.0f;
	if ( (i>0) && (i<dimension[0]-1) && (k>0) && (k<dimension[2]-1) ) {
	enorm2 = (image[offset-1-yoffset]+image[offset+1+yoffset]-center)*scale[5];
	if (enorm2>norm) {
	norm = enorm2; index = 5;
	} enorm2 = (image[offset-1+yoffset]+image[offset+1-yoffset]-center)*scale[6];
	if (enorm2>norm) {
	norm = enorm2; index = 6;
	}
	} else enorm2 = 0.0f;
	if ( (j>0) && (j<dimension[1]-1) && (k>0) && (k<dimension[2]-1) ) {
	enorm2 = (image[offset-xoffset-yoffset]+image[offset+xoffset+yoffset]-center)*scale[7];
	if (enorm2>norm) {
	norm = enorm2; index = 7;
	} enorm2 = (image[offset-xoffset+yoffset]+image[offset+xoffset-yoffset]-center)*scale[8];
	if (enorm2>norm) {
	norm = enorm2; index = 8;
	}
	} else enorm2 = 0.0f;
	// The four space diagonals exist only for voxels inside the border on all three axes. Near any
	// face they are skipped and the result comes from the lower-order directions.
	if ( (i>0) && (i<dimension[0]-1) && (j>0) && (j<dimension[1]-1) && (k>0) && (k<dimension[2]-1) ) {
	enorm2 = (image[offset-1-xoffset-yoffset]+image[offset+1+xoffset+yoffset]-center)*scale[9];
	if (enorm2>norm) {
	norm = enorm2; index = 9;
	} enorm2 = (image[offset-1-xoffset+yoffset]+image[offset+1+xoffset-yoffset]-center)*scale[10];
	if (enorm2>norm) {
	norm = enorm2; index = 10;
	} enorm2 = (image[offset-1+xoffset-yoffset]+image[offset+1-xoffset+yoffset]-center)*scale[11];
	if (enorm2>norm) {
	norm = enorm2; index = 11;
	} enorm2 = (image[offset-1+xoffset+yoffset]+image[offset+1-xoffset-yoffset]-center)*scale[12];
	if (enorm2>norm) {
	norm = enorm2; index = 12;
	}
	} else enorm2 = 0.0f;
	// Negative maxima are cut to 0, so this output is never negative.
	if (norm>0.0) {
	output[offset] = norm;
	} else output[offset] = 0.0f;
	if (angle != null) {
	if (enorm2>0.0) {
	angle[0][offset] = ANGLES_0[index];
	} else {
	angle[0][offset] = ANGLES_0[index]+(float)Math.PI;
	} angle[1][offset] = ANGLES_1[index];
	}
	}
	}
	/**
	 * Forwards to a double-precision overload with no angle output.
	 */
	public static void canny3DSheetPos(double image[], double output[], int dimension[], double pixelsize[]) {
	canny3DSheetPos(image,output,null,dimension,pixelsize);
	}
}
