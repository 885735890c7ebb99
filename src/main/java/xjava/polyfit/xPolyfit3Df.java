package xjava.polyfit;

/**
 *
 * <a name="xPolyfit3Df"></a>
 * <p>Local polynomial fit of a window of anzpnt x anzpnt x anzpnt samples by least
 * squares, with the monomials x^a y^b z^c, a, b, c below anzkoeff (with constrain:
 * a+b+c below anzkoeff).  The local coordinates of window sample (i,j,k) are
 * (i - anzpnt/2, j - anzpnt/2, k - anzpnt/2).  The object holds the coefficients of
 * the last fit; the least squares operator is computed once.
 *
 *
 */
public class xPolyfit3Df {
   /**
    * Number of samples of the fit window per axis.
    */
   public int anzpnt;
   /**
    * Length of the power tables in funcVal; each exponent is below it.
    */
   int anzkoeff;
   /**
    * Exponents {a, b, c} of each term, and the term index of x^a y^b z^c (-1: no term).
    */
   int[][] exps;
   /**
    * index[a][b][c]; exps and index are inverse to each other.
    */
   int[][][] index;
   double[] coef;
   /**
    * Least squares operator (A^T A)^-1 A^T, one row per term.
    */
   double[][] op;

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< xPolyfit3Df >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Constructor.
 *
 * @param anzpnt      Number of samples of the fit window per axis.
 * @param anzkoeff    Number of coefficients per axis (degree + 1).
 * @param constrain   Keep only terms of total degree below anzkoeff?
 */
   public xPolyfit3Df(int anzpnt, int anzkoeff, boolean constrain) {
      this.anzpnt = anzpnt;
      this.anzkoeff = anzkoeff;
      index = new int[anzkoeff][anzkoeff][anzkoeff];
      int n = 0;
      for (int c = 0; c < anzkoeff; c++) {
         for (int b = 0; b < anzkoeff; b++) {
            for (int a = 0; a < anzkoeff; a++) {
               // Terms are numbered with a fastest, then b. Example, anzkoeff = 3: constrain keeps
               // 10 terms instead of 27.
               index[a][b][c] = (!constrain || a + b + c < anzkoeff) ? n++ : -1;
            }
         }
      }
      exps = new int[n][];
      for (int c = 0; c < anzkoeff; c++) {
         for (int b = 0; b < anzkoeff; b++) {
            for (int a = 0; a < anzkoeff; a++) {
               if (index[a][b][c] >= 0) exps[index[a][b][c]] = new int[] {a, b, c};
            }
         }
      }
      // Plane stride inside the window.
      int n2 = anzpnt*anzpnt;
      // Needs at least n rows (anzpnt^3 >= n), or A^T A cannot be inverted.
      double[][] design = new double[n2*anzpnt][n];
      for (int k = 0; k < anzpnt; k++) {
         for (int j = 0; j < anzpnt; j++) {
            for (int i = 0; i < anzpnt; i++) {
               for (int t = 0; t < n; t++) {
                  design[i + j*anzpnt + k*n2][t] = Math.pow(i - anzpnt/2, exps[t][0])*
                                                   Math.pow(j - anzpnt/2, exps[t][1])*
                                                   Math.pow(k - anzpnt/2, exps[t][2]);
               }
            }
         }
      }
      // Computed once; derivative copies share it.
      op = xPolyfit1Df.lsqOperator(design);
      coef = new double[n];
   }
/**
 * Copy with zero coefficients, sharing terms and least squares operator.
 */
   private xPolyfit3Df(xPolyfit3Df f) {
      anzpnt = f.anzpnt;
      anzkoeff = f.anzkoeff;
      exps = f.exps;
      index = f.index;
      op = f.op;
      coef = new double[f.coef.length];
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> xPolyfit3Df <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< polyfit3d >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Fits the window d[start + i + j*width + k*width*height], i, j, k below anzpnt.
 */
   public void polyfit3d(float[] d, int start, int width, int height) {
      for (int t = 0; t < coef.length; t++) {
         double c = 0;
         double[] o = op[t];
         // p runs through the window in the design row order i + j*anzpnt + k*n2.
         int p = 0;
         for (int k = 0; k < anzpnt; k++) {
            for (int j = 0; j < anzpnt; j++) {
               for (int i = 0; i < anzpnt; i++) {
                  // width and width*height are the row and plane strides of d. The window must lie
                  // inside d.
                  c += o[p++]*d[start + i + j*width + k*width*height];
               }
            }
         }
         coef[t] = c;
      }
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> polyfit3d <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< derivX >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * New fit objects holding the partial derivative in x, y or z of the current polynomial.
 */
   public xPolyfit3Df derivX() {
      return deriv(0);
   }
   public xPolyfit3Df derivY() {
      return deriv(1);
   }
   public xPolyfit3Df derivZ() {
      return deriv(2);
   }
   private xPolyfit3Df deriv(int axis) {
      xPolyfit3Df d = new xPolyfit3Df(this);
      for (int t = 0; t < coef.length; t++) {
         int[] e = exps[t];
         if (e[axis] == 0) continue;
         int[] f = e.clone();
         f[axis]--;
         // The reduced exponent sum stays below anzkoeff, so the index looked up is never -1.
         d.coef[index[f[0]][f[1]][f[2]]] = e[axis]*coef[t];
      }
      return d;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> derivX <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< funcVal >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Value of the polynomial at the local coordinates (x, y, z).
 */
   public float funcVal(double x, double y, double z) {
      // Powers 0 .. anzkoeff-1 per axis, shared by all terms.
      double[][] p = new double[3][anzkoeff];
      p[0][0] = p[1][0] = p[2][0] = 1;
      for (int k = 1; k < anzkoeff; k++) {
         p[0][k] = p[0][k-1]*x;
         p[1][k] = p[1][k-1]*y;
         p[2][k] = p[2][k-1]*z;
      }
      double v = 0;
      for (int t = 0; t < coef.length; t++) {
         v += coef[t]*p[0][exps[t][0]]*p[1][exps[t][1]]*p[2][exps[t][2]];
      }
      return (float)v;
   }
/**
 * Interpolated value of the volume data (width x height x data.length/(width*height))
 * at the position (x, y, z): fits the window around the rounded position, kept inside
 * the volume (so positions outside are extrapolated from the border window).
 */
   public float funcVal(float[] data, int width, int height, double x, double y, double z) {
      int sx = xPolyfit1Df.windowStart(x, width, anzpnt);
      int sy = xPolyfit1Df.windowStart(y, height, anzpnt);
      // The depth is data.length/(width*height), so data must hold whole planes.
      int sz = xPolyfit1Df.windowStart(z, data.length/(width*height), anzpnt);
      polyfit3d(data, sx + sy*width + sz*width*height, width, height);
      // Global position to local coordinates of the clamped window.
      return funcVal(x - sx - anzpnt/2, y - sy - anzpnt/2, z - sz - anzpnt/2);
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> funcVal <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
