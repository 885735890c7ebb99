package xjava.matrix;

/**
 * Vektoren als spezielle Matrix mit einer Zeile (nh = Laenge, nv = 1).
 */

public class xVector extends xMatrix {

  /**
   * Standardkonstruktor: Nullvektor mit <code>vlen</code> Nullelementen
   */
  public xVector(int vlen) {
    super(vlen, 1);
  }

  /**
   * Vektor aus double[].
   */
  public xVector(double dv[]) {
    super(dv.length, 1, dv);
  }

  /**
   * Gibt das Element mit dem Index <code>i</code> zurück.
   */
  public double get(int i) {
    // An index outside 0..length()-1 throws ArrayIndexOutOfBoundsException; there is no further
    // check.
    return matrix[i];
  }

  /**
   * Setze das Elemente mit dem Index <code>i</code>.
   */
  public void set(int i, double val) {
    // Same index range as get.
    matrix[i] = val;
  }

  /**
   * Länge des Vektor zurückgeben
   */
  public int length() {
    return matrix.length;
  }
}
