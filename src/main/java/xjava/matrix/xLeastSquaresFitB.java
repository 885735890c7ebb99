package xjava.matrix;

/** xLeastSquaresFitB provides methods for least squares fitting of vectors
  */
public class xLeastSquaresFitB
{

/** This is test driver. */
  public static void main( String args[] )
  {
//    test yy = x y  data
//    A x = yy
//  least squares fit solution:
//    x = inv( trn(A)*A ) * trn(A)*yy
    xMatrixB mA = new xMatrixB(new double[][]{{1.,1.},{4.,2.},{9.,3.},{16.,4.}});
    // The length of yy must equal the row count of A, which is 4.
    xVectorB vyy = new xVectorB(new double[]{4.,8.,24.,32.});
// calculate fit
    xVectorB vxx = lsFit(mA,vyy);
    System.out.println("xx:\n" + vxx.toString("%10.6f"));
// calculate square root of the residue product of the fit
    double ssr = sumSqRes(mA, vxx, vyy);
    System.out.println("Mean squares sum of residues:\n" + ssr);
  }

/** returns least squares fit to matrix equation  A*xx = yy
  */
  public static xVectorB lsFit( xMatrixB mA, xVectorB vYY )
  {
    // Normal equations: trn(A)*A must be invertible, so A needs at least as many rows as columns
    // and independent columns. Here A is 4x2, giving a 2x2 system.
    return new xVectorB(mA.trn().mul(mA).inv().mul(mA.trn().mul(vYY)));
  }

/** returns square root of the first element of res*trn(res), where
    res = A*xx - yy , res = residue
  */
  public static double sumSqRes( xMatrixB mA, xVectorB vxx, xVectorB vyy )
  {
    xVectorB res = new xVectorB(mA.mul(vxx).sub(vyy));
    // Only element 0 of the product is used before the square root.
    return Math.sqrt(new xVectorB(res.mul(res.trn())).get(0L));
  }

}
