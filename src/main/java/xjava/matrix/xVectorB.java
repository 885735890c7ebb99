package xjava.matrix;

import xjava.utilities.xBigArrDouble;

/**
 * Die Klasse xVector bildet  Vektoren bzw. Ortsvektoren aller Dimensionen ab.
 * Sie stellt dabei eine spezielle Matrix dar.
 * Sie dient nicht zur Erstellung von Vektorfeldern bzw. Vektorfunktionen.
 */

public class xVectorB extends xMatrixB {

  /**
  * Test der Klasse xVector
  */
  public static void main(String[] args) {
    xMatrixB a = new xMatrixB(new double [][] { {1, .4, .3},{.2, 2, .7},{.8, .1, 3}});
    xVectorB  v = new xVectorB(new double [] { 0,1,0} );
    System.out.println(a.mul(v.trn()));
    System.out.println("\n"+ v.vecProd3D(new xVectorB( new double [] { 1,0,0} )));

    xVectorB v3 = new xVectorB(new double [] {0,1});
    xVectorB v4 = new xVectorB(new double [] { .01, .99});
    System.out.println("\n scal: " + v3.scalProd( v4));
    System.out.println("\n  vec: " + v3.vecProd2D( v4));
  }

  /**
   * Standardkonstruktor: Nullvektor mit <code>vlen</code> Nullelementen
   */
  public xVectorB(long vlen) {
        // xMatrixB takes (columns, rows), so the vector is stored as one row of vlen columns:
        // nh = vlen, nv = 1.
        super(vlen, 1);
  }

  /**
   * Vektor aus float[] mache als Spaltenvektor.
   */
  public xVectorB(float fv[]) {
    super(fv.length, 1, fv);
  }
  /**
   * Vektor aus double[] mache als Spaltenvektor.
   */
  public xVectorB(double dv[]) {
    super(dv.length, 1, dv);
  }
	/**
	 * Vektor aus Matrix erzeugen.
	 * Der Vektor wird aus der ersten Spalte der übergebenen Matrix erzeugt.
	 * @param m erzeuge Vektor aus dieser Matrix.
	 */
   public xVectorB(xMatrixB m) {
     // The vector takes all nh*nv elements of m, row by row.
     super(m.getmatrix().length, 1,m.getmatrix());
   }

   /**
    * Vektor aus big arr erzeugen.
    */
   public xVectorB(xBigArrDouble v) {
     super(v.length, 1,v);
   }
   /**
    * Vektor aus big arr erzeugen,<br>
    * Nötig für die Overrides von add, sub
    */
   public xVectorB(long vlen, xBigArrDouble v) {
     // Only the first vlen elements of v are copied, so v must hold at least that many.
     super(vlen, 1,v);
   }

   /**
    * Gibt das Element mit dem Index <code>i</code> zurück.
    */
   public double get(long i) {
     return matrix.get(i);
   }

	/**
	 * float[] des Vektors abfragen.
	 */
	public float[] getvectF(){
	    // An empty vector yields null, not an empty array.
	    if(matrix.length == 0 )
	        return null;
	    // Only the first inner block of the big array is copied, so elements stored past it are
	    // not included.
	    float rv[] = new float[matrix.arr[0].length];
	    for(int i = 0; i < matrix.arr[0].length; i++)
	        rv[i] = (float) matrix.arr[0][i];

	    return rv;
	}

  /**
   * double[] des Vektors abfragen.
   */
  public double[] getvect() {
      // The inner block itself is returned, so writes to it change this vector.
      return (matrix.length == 0) ? null : matrix.arr[0];
  }


   /**
    * @return float[][]
    */
   public float[][] getvectF2() {
		if(matrix.length == 0 ) return null;
		float rv[][] = new float[matrix.arr.length][];
		for(int i = 0; i < matrix.arr.length; i++) {
			rv[i] = new float[matrix.arr[i].length];
			for(int j = 0; j < matrix.arr[i].length; j++)
			rv[i][j] = (float) matrix.arr[i][j];
		}
		return rv;
    }


   /**
    * @return double[][]
    */
   public double[][] getvect2() {
      // The internal block array is returned as it is, not copied.
      return (matrix.length == 0) ? null : matrix.arr;
  }

  /**
   * Setze das Elemente mit dem Index <code>i</code>.
   */
  public void set(long i, double val) {
    matrix.set(i, val);
  }

  /**
   * Eintrag des vektors ersetzen.
   * Lösche altes Array
   */
  public void setvect(double val[]) {
    if (val == null)
	throw new IllegalArgumentException("void vector");

    // The vector takes the length of val, so the old length is dropped together with the old
    // array.
    nh = val.length;
    nv = 1;
    this.matrix  = new xBigArrDouble(nh);
    // Since nh equals val.length, the index check below always passes.
    for (long i = 0; i < nh; i++) {
	if (i < val.length)
	    matrix.set(i, val[(int) i]);
    }
  }

  /**
   * Eintrag des vektors ersetzen.
   * Lösche altes Array
   */
  public void setvect(xBigArrDouble val) {
    // A null or unallocated source array is rejected before the length is read.
    if (val == null || val.arr == null)
	throw new IllegalArgumentException("void vector");

    nh = val.length;
    nv = 1;
    this.matrix  = new xBigArrDouble(nh);
    for (long i = 0; i < nh; i++)
	    matrix.set(i, val.get(i));
  }

  /**
   * Länge des Vektor zurückgeben
   */
  public long length() {
    return matrix.length;
  }

  /**
   * Clonen des Vektors.
   */
	public Object clone() {
	    long nhnv = (nh > nv) ? nh : nv;
	    // The constructor copies the elements, so the clone has its own storage.
	    return new xVectorB(nhnv, (xBigArrDouble) matrix);
	}

	/**
	 * @brief Teilvektor von <code>von</code> bis <code>bis</code>
	 * dabei wird das letzte Element mit erstellt
	 * @param von long - Startindex
	 * @param bis long - Endindex
	 * @return xVectorB
	 */
	public xVectorB subset(long von, long bis) {
	    // Both bounds are included: von 2 and bis 4 give 3 elements.
	    xBigArrDouble bb = new xBigArrDouble(bis - von + 1);
	    for(long i = von; i <= bis; i++)
	        bb.set( i - von,matrix.get( i));
	    return new xVectorB(bb);
	}

  /**
   * Addiere den Vektor <code>v2</code> elementenweise zum Vektor.
   * <code> v1.add(v2) <=> v1 := v1 + v2 </code>
   *
   * @param v2 anderer Vektor
   * @return neuer Vektor mit neuen Elementen
   */
  public xVectorB add(xVectorB v2) {
     // nh = Anzahl der Zeilen
     if (v2 == null || this.nh == 0|| this.nh != v2.nh)
 	throw new IllegalArgumentException("illegal vector dimensions");

     // The sum is built in the vector that clone() returns, with this vector as the starting
     // value.
     xVectorB v = (xVectorB) this.clone();
     for (int i= 0; i < this.nh; i++) {
 	v.matrix.plusgleich(i, v2.matrix.get(i));
     }
     return v;
   }

  /**
   * Subtrahiere den Vektor <code>v2</code> elementenweise vom Vektor.
   * <code> v1.sub(v2) <=> v1 := v1 - v2 </code>
   *
   * @param v2 anderer Vektor
   * @return neuer Vektor mit neuen Elementen
   */
  public xVectorB sub(xVectorB v2) { // Nicht änderndes Sub
    // nh = Anzahl der Zeilen
     if (v2 == null || this.nh == 0 || this.nh != v2.nh)
 	throw new IllegalArgumentException("illegal vector dimensions");

     xVectorB v = (xVectorB) this.clone();
     for (int i= 0; i < this.nh; i++) {
 	// Subtraction is done as adding the negated element of v2.
 	v.matrix.plusgleich(i, -v2.matrix.get(i));
     }

     return v;
   }

  /**
   * Normiere den Vektor, d.h. Division durch Länge des Vektors
   */
	public xVectorB norm() {
	    // A zero vector gives abs() = 0, so every element becomes NaN.
	    double m = abs();

	    xVectorB v = new xVectorB(length());
	    for( int i = 0; i < length(); i++)
	        v.matrix.set( i, matrix.get( i)/m);
	    return v;
	}

  /**
   * Normiere den Vektor, d.h. Teile durch die Summe der Elemente.
   */
  public xVectorB normSum() {
    // If the elements sum to 0, the division gives Infinity or NaN; negative elements can cancel
    // out to this.
    double m = 0.;
	for( int i = 0; i < length(); i++)
	    m += matrix.get(i);

	xVectorB v = new xVectorB(length());
	for( int i = 0; i < length(); i++)
	    v.matrix.set(i, matrix.get(i)/m);
	return v;
  }

  /**
   * Länge (double) des Vektor zurückgeben: = sqrt(sum(this[i]^2))
   */
  public double abs() {
    // Example: (3, 4) gives sqrt(9 + 16) = 5.
    double m = 0.;
	for( int i = 0; i < this.length(); i++)
	    m += Math.pow(matrix.get( i), 2);
	return Math.sqrt(m);
  }

  /**
   * Skalarprodukt mit dem Vektor <code>v2</code> (d.h Summe aus Elementenprodukten).
   */
  public double scalProd(xVectorB v2)	{
    double m = 0.;
	// The loop runs over this vector's length, so v2 must have at least as many elements.
	for( int i = 0; i < length(); i++)
	    m += matrix.get( i)*v2.matrix.get( i);
	return m;
  }

  /**
   * Kreuz- als Determinanten-Produkt mit dem Vektor genau für 2D.
   * Gedacht für stilisiertes 3D, dessen einzige Komponente die z-
   * Komponente ist. <br>Es kommt dann ein double raus
   * <br> Mögliche Anwendung: Umlaufsinn.
   */
  public double vecProd2D(xVectorB v2) {
    // This is the z part of the 3D cross product; it is positive when v2 lies counter-clockwise
    // from this vector, e.g. (1,0) x (0,1) = 1.
    return  matrix.get( 0)*v2.matrix.get( 1) - matrix.get( 1)*v2.matrix.get( 0);
  }
  /**
   * Kreuzprodukt mit dem Vektor genau für 3D.
   * Es kommt ein neuer xVectorB mit 3 Komponenten raus.
   */
  public xVectorB vecProd3D(xVectorB v2) {
    xVectorB v = new xVectorB( 3);
    // Example: (0,1,0) x (1,0,0) = (0,0,-1).
    v.matrix.set( 0, matrix.get( 1)*v2.matrix.get( 2) - matrix.get( 2)*v2.matrix.get( 1));
    v.matrix.set( 1, matrix.get( 2)*v2.matrix.get( 0) - matrix.get( 0)*v2.matrix.get( 2));
    v.matrix.set( 2, matrix.get( 0)*v2.matrix.get( 1) - matrix.get( 1)*v2.matrix.get( 0));

    return v;
  }

  /**
   * Kreuz- als Determinanten-Produkt mit dem Vektor für 3d und 2d,
   * durch Stilisierung von 2D zu 3D.
   */
  public xVectorB vecProd(xVectorB v2) {
    xVectorB v = null;
    // Any size other than 2 is handled as 3D and reads indices 0 to 2.
    if (this.nh == 2 || this.nv == 2) {
      // A single element holds the z component of the stylised 3D product.
      v = new xVectorB(1);
	    // z-Komponente
	    v.matrix.set( 0, matrix.get( 0)*v2.matrix.get( 1) - matrix.get( 1)*v2.matrix.get( 0));
    }
    else {
      v = new xVectorB(3);
		v.matrix.set( 0, matrix.get( 1)*v2.matrix.get( 2) - matrix.get( 2)*v2.matrix.get( 1));
		v.matrix.set( 1, matrix.get( 2)*v2.matrix.get( 0) - matrix.get( 0)*v2.matrix.get( 2));
		v.matrix.set( 2, matrix.get( 0)*v2.matrix.get( 1) - matrix.get( 1)*v2.matrix.get( 0));
	    }
    return v;
  }
}
