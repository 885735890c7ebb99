package xjava.polyfit;

/**
 *
 * <a name="xPolyfit1Df"></a>
 * <p>Local polynomial fit of a window of anzpnt samples by least squares, with
 * monomials of degree below anzkoeff.  The local coordinate of window sample i is
 * i - anzpnt/2, so the window centre is the origin.  The object holds the
 * coefficients of the last fit; the least squares operator is computed once.
 *
 *
 */
public class xPolyfit1Df {
   /**
    * Number of samples of the fit window.
    */
   public int anzpnt;
   /**
    * Number of coefficients (degree + 1).
    */
   int anzkoeff;
   /**
    * Keep only terms of total degree below anzkoeff (no effect in 1D)?
    */
   boolean constrain;
   /**
    * Coefficient of x^k at index k.
    */
   double[] coef;
   /**
    * Least squares operator (A^T A)^-1 A^T, one row per coefficient.
    */
   double[][] op;

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< xPolyfit1Df >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Constructor.
 *
 * @param anzpnt      Number of samples of the fit window.
 * @param anzkoeff    Number of coefficients (degree + 1).
 * @param constrain   Constrict the total degree (same as unconstrained in 1D).
 */
   public xPolyfit1Df(int anzpnt, int anzkoeff, boolean constrain) {
      this.anzpnt = anzpnt;
      this.anzkoeff = anzkoeff;
      this.constrain = constrain;
      double[][] a = new double[anzpnt][anzkoeff];
      for (int i = 0; i < anzpnt; i++) {
         for (int k = 0; k < anzkoeff; k++) {
            a[i][k] = Math.pow(i - anzpnt/2, k);
         }
      }
      op = lsqOperator(a);
      coef = new double[anzkoeff];
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> xPolyfit1Df <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< lsqOperator >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Least squares operator (A^T A)^-1 A^T of a design matrix A[samples][terms],
 * by Gauss-Jordan elimination with partial pivoting.
 */
   static double[][] lsqOperator(double[][] a) {
      int m = a.length;
      int n = a[0].length;
      // [A^T A | A^T]
      double[][] g = new double[n][n + m];
      for (int r = 0; r < n; r++) {
         for (int c = 0; c < n; c++) {
            for (int i = 0; i < m; i++) g[r][c] += a[i][r]*a[i][c];
         }
         for (int i = 0; i < m; i++) g[r][n + i] = a[i][r];
      }
      for (int c = 0; c < n; c++) {
         int p = c;
         for (int r = c + 1; r < n; r++) {
            if (Math.abs(g[r][c]) > Math.abs(g[p][c])) p = r;
         }
         double[] t = g[p]; g[p] = g[c]; g[c] = t;
         double piv = g[c][c];
         for (int k = 0; k < n + m; k++) g[c][k] /= piv;
         for (int r = 0; r < n; r++) {
            if (r == c || g[r][c] == 0) continue;
            double f = g[r][c];
            for (int k = 0; k < n + m; k++) g[r][k] -= f*g[c][k];
         }
      }
      double[][] op = new double[n][m];
      for (int r = 0; r < n; r++) System.arraycopy(g[r], n, op[r], 0, m);
      return op;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> lsqOperator <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< polyfit1d >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Fits the window d[start] .. d[start+anzpnt-1].
 */
   public void polyfit1d(float[] d, int start) {
      for (int k = 0; k < coef.length; k++) {
         double c = 0;
         for (int i = 0; i < anzpnt; i++) c += op[k][i]*d[start + i];
         coef[k] = c;
      }
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> polyfit1d <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< derivX >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * New fit object holding the derivative of the current polynomial.
 */
   public xPolyfit1Df derivX() {
      xPolyfit1Df d = new xPolyfit1Df(this);
      for (int k = 1; k < coef.length; k++) d.coef[k-1] = k*coef[k];
      return d;
   }
/**
 * Copy with zero coefficients, sharing the least squares operator.
 */
   private xPolyfit1Df(xPolyfit1Df f) {
      anzpnt = f.anzpnt;
      anzkoeff = f.anzkoeff;
      constrain = f.constrain;
      op = f.op;
      coef = new double[f.coef.length];
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> derivX <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< funcVal >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Value of the polynomial at the local coordinate x.
 */
   public float funcVal(double x) {
      double v = 0;
      for (int k = coef.length - 1; k >= 0; k--) v = v*x + coef[k];
      return (float)v;
   }
/**
 * Interpolated value of data at the position x: fits the window around round(x),
 * kept inside the data (so positions outside are extrapolated from the border window).
 */
   public float funcVal(float[] data, double x) {
      int start = windowStart(x, data.length, anzpnt);
      polyfit1d(data, start);
      return funcVal(x - start - anzpnt/2);
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> funcVal <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< windowStart >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * First sample of the window centred on round(x), clamped to [0, size-anzpnt].
 */
   static int windowStart(double x, int size, int anzpnt) {
      int start = (int)Math.round(x) - anzpnt/2;
      if (start > size - anzpnt) start = size - anzpnt;
      if (start < 0) start = 0;
      return start;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> windowStart <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
