package xjava.polyfit;

/**
 *
 * <a name="xPolyfit2Df"></a>
 * <p>Local polynomial fit of a window of anzpnt x anzpnt samples by least squares,
 * with the monomials x^a y^b, a, b below anzkoeff (with constrain: a+b below anzkoeff).
 * The local coordinates of window sample (i,j) are (i - anzpnt/2, j - anzpnt/2).
 * The object holds the coefficients of the last fit; the least squares operator
 * is computed once.
 *
 *
 */
public class xPolyfit2Df {
   /**
    * Number of samples of the fit window per axis.
    */
   public int anzpnt;
   /**
    * Length of the power tables in funcVal; each exponent is below it.
    */
   int anzkoeff;
   /**
    * Exponents {a, b} of each term, and the term index of x^a y^b (-1: no term).
    */
   int[][] exps;
   /**
    * index[a][b]; exps and index are inverse to each other.
    */
   int[][] index;
   double[] coef;
   /**
    * Least squares operator (A^T A)^-1 A^T, one row per term.
    */
   double[][] op;

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< xPolyfit2Df >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Constructor.
 *
 * @param anzpnt      Number of samples of the fit window per axis.
 * @param anzkoeff    Number of coefficients per axis (degree + 1).
 * @param constrain   Keep only terms of total degree below anzkoeff?
 */
   public xPolyfit2Df(int anzpnt, int anzkoeff, boolean constrain) {
      this.anzpnt = anzpnt;
      this.anzkoeff = anzkoeff;
      index = new int[anzkoeff][anzkoeff];
      int n = 0;
      for (int b = 0; b < anzkoeff; b++) {
         for (int a = 0; a < anzkoeff; a++) {
            // Terms are numbered with a running fastest. Example, anzkoeff = 3: constrain keeps 6
            // terms (1, x, x^2, y, xy, y^2) instead of 9.
            index[a][b] = (!constrain || a + b < anzkoeff) ? n++ : -1;
         }
      }
      // n is now the number of terms and the length of coef.
      exps = new int[n][];
      for (int b = 0; b < anzkoeff; b++) {
         for (int a = 0; a < anzkoeff; a++) {
            if (index[a][b] >= 0) exps[index[a][b]] = new int[] {a, b};
         }
      }
      // Design row i + j*anzpnt matches the order in which polyfit2d reads the op columns.
      double[][] design = new double[anzpnt*anzpnt][n];
      for (int j = 0; j < anzpnt; j++) {
         for (int i = 0; i < anzpnt; i++) {
            for (int t = 0; t < n; t++) {
               design[i + j*anzpnt][t] = Math.pow(i - anzpnt/2, exps[t][0])*Math.pow(j - anzpnt/2, exps[t][1]);
            }
         }
      }
      // Needs at least n window samples (anzpnt*anzpnt >= n), or A^T A cannot be inverted.
      op = xPolyfit1Df.lsqOperator(design);
      coef = new double[n];
   }
/**
 * Copy with zero coefficients, sharing terms and least squares operator.
 */
   private xPolyfit2Df(xPolyfit2Df f) {
      anzpnt = f.anzpnt;
      anzkoeff = f.anzkoeff;
      exps = f.exps;
      index = f.index;
      op = f.op;
      // Copies share exps, index and op, so derivatives need no new least squares operator.
      coef = new double[f.coef.length];
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> xPolyfit2Df <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< polyfit2d >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Fits the window d[start + i + j*width], i, j below anzpnt.
 */
   public void polyfit2d(float[] d, int start, int width) {
      for (int t = 0; t < coef.length; t++) {
         double c = 0;
         double[] o = op[t];
         for (int j = 0; j < anzpnt; j++) {
            for (int i = 0; i < anzpnt; i++) {
               // width is the row stride of d. The whole window must lie inside d.
               c += o[i + j*anzpnt]*d[start + i + j*width];
            }
         }
         coef[t] = c;
      }
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> polyfit2d <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< derivX >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * New fit object holding the partial derivative in x of the current polynomial.
 */
   public xPolyfit2Df derivX() {
      return deriv(0);
   }
/**
 * New fit object holding the partial derivative in y of the current polynomial.
 */
   public xPolyfit2Df derivY() {
      return deriv(1);
   }
   private xPolyfit2Df deriv(int axis) {
      xPolyfit2Df d = new xPolyfit2Df(this);
      for (int t = 0; t < coef.length; t++) {
         int[] e = exps[t];
         if (e[axis] == 0) continue;
         // Lowering one exponent keeps the total degree below anzkoeff, so the target index is
         // never -1. Distinct terms reach distinct targets.
         int to = (axis == 0) ? index[e[0]-1][e[1]] : index[e[0]][e[1]-1];
         d.coef[to] = e[axis]*coef[t];
      }
      return d;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> derivX <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< funcVal >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Value of the polynomial at the local coordinates (x, y).
 */
   public float funcVal(double x, double y) {
      // Powers x^0 .. x^(anzkoeff-1), and the same for y, are computed once and shared by all
      // terms.
      double[] px = new double[anzkoeff];
      double[] py = new double[anzkoeff];
      px[0] = py[0] = 1;
      for (int k = 1; k < anzkoeff; k++) {
         px[k] = px[k-1]*x;
         py[k] = py[k-1]*y;
      }
      double v = 0;
      for (int t = 0; t < coef.length; t++) {
         v += coef[t]*px[exps[t][0]]*py[exps[t][1]];
      }
      return (float)v;
   }
/**
 * Interpolated value of the image data (width x data.length/width) at the position (x, y):
 * fits the window around the rounded position, kept inside the image (so positions
 * outside are extrapolated from the border window).
 */
   public float funcVal(float[] data, int width, double x, double y) {
      // The height is derived as data.length/width, so data must hold whole rows.
      return funcVal(data, width, data.length/width, x, y, false, false);
   }
/**
 * As funcVal(data, width, x, y) with the given height.
 *
 * @param average   Not evaluated: every caller passes false.
 * @param border    Not evaluated: every caller passes false.
 */
   public float funcVal(float[] data, int width, int height, double x, double y,
                        boolean average, boolean border) {
      int sx = xPolyfit1Df.windowStart(x, width, anzpnt);
      int sy = xPolyfit1Df.windowStart(y, height, anzpnt);
      polyfit2d(data, sx + sy*width, width);
      // Global position to local coordinates of the clamped window, as in xPolyfit1Df.funcVal.
      return funcVal(x - sx - anzpnt/2, y - sy - anzpnt/2);
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> funcVal <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
