package xjava.matrix;

/**
 * Lineare Ausgleichsrechnung nach Gauss
 * Klasse enthält statische Methoden, eine Instanz 
 * dieser Klasse wird nicht benötigt.
 */

public class xnLeastSquaresFit {

  /**
   * Test der lse
   */
  public static void main(String[] args) {
    double A[][]= {{1,1},
	                 {4,2},
	                 {9,3},
	                 {16,4}};
    double b[]= {4,
                 8,
                 24,
                 32};
    xnMatrix a  = new xnMatrix(A);
    xnVector vb  = new xnVector(b);

    xnVector vx  = lsFit(a, vb);
    System.out.println("xx:\n" + vx.toString("%10.6f"));
    System.out.println("Mean squares sum of residues:\n" + sumSqRes(a, vx, vb));
  }


  /**
   * Lineare Ausgleichsrechnung.
   * Löst A*x = b im Sinne der kleinsten Fehlerquadrate
   */
  public static xnVector lsFit(xnMatrix A, xnVector b) {
    // Normal equations x = (A^T A)^-1 A^T b; this needs A^T A to be invertible, so A must have
    // linearly independent columns.
    return new xnVector(A.trn().mul(A).inv().mul(A.trn().mul(b)));
  }
  
  /** Wurzel aus dem Produkt des Residuenvektors A*x - b mit seiner Transponierten, Komponente 0
   */
  public static double sumSqRes(xnMatrix A, xnVector x, xnVector b) {
    xnVector v = new xnVector(A.mul(x).sub(b));
    return Math.sqrt(new xnVector(v.mul(v.trn())).get(0));
  }
}
