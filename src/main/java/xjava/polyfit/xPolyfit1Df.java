package xjava.polyfit;

import xjava.matrix.xnMatrix;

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
      double[][] a = new double[anzpnt][anzkoeff];
      for (int i = 0; i < anzpnt; i++) {
         for (int k = 0; k < anzkoeff; k++) {
            // anzpnt/2 is integer division: anzpnt = 5 gives coordinates -2..2, anzpnt = 4 gives
            // -2..1. Math.pow(0, 0) is 1, so column 0 is all ones.
            a[i][k] = Math.pow(i - anzpnt/2, k);
         }
      }
      // A^T A can only be inverted with at least anzkoeff samples. Row k of op, dotted with the
      // window, yields coef[k].
      op = lsqOperator(a);
      coef = new double[anzkoeff];
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> xPolyfit1Df <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< lsqOperator >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Least squares operator (A^T A)^-1 A^T of a design matrix A[samples][terms]
 * (the normal equations of xnLeastSquaresFit.lsFit).
 */
   static double[][] lsqOperator(double[][] a) {
      xnMatrix A = new xnMatrix(a);
      // This is computed once per object; every later fit is a matrix-vector product.
      return A.trn().mul(A).inv().mul(A.trn()).getmatrix();
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> lsqOperator <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< polyfit1d >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Fits the window d[start] .. d[start+anzpnt-1].
 */
   public void polyfit1d(float[] d, int start) {
      for (int k = 0; k < coef.length; k++) {
         double c = 0;
         // d must hold the samples start .. start+anzpnt-1.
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
      // Coefficient k*c[k] moves to index k-1 and the top coefficient stays 0. Example: 1 + 2x +
      // 3x^2 becomes 2 + 6x.
      for (int k = 1; k < coef.length; k++) d.coef[k-1] = k*coef[k];
      return d;
   }
/**
 * Copy with zero coefficients, sharing the least squares operator.
 */
   private xPolyfit1Df(xPolyfit1Df f) {
      anzpnt = f.anzpnt;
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
      // Horner scheme, from the highest coefficient down.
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
      // Global position to local coordinate. Example: x = 7.3, anzpnt = 5, length 100 gives start
      // 5 and local 0.3.
      return funcVal(x - start - anzpnt/2);
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> funcVal <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< windowStart >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * First sample of the window centred on round(x), clamped to [0, size-anzpnt].
 */
   static int windowStart(double x, int size, int anzpnt) {
      // Math.round rounds halves up (2.5 gives 3). The lower clamp comes last, so with size <
      // anzpnt start is 0.
      int start = (int)Math.round(x) - anzpnt/2;
      if (start > size - anzpnt) start = size - anzpnt;
      if (start < 0) start = 0;
      return start;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> windowStart <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
