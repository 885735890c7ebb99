package xjava.matrix;

/**
 * vector as a special matrix: a row (nh = length, nv = 1) or,
 * when built from a column matrix, a column (nh = 1).
 */
public
class xnVector extends xnMatrix
{
    /**
     * Initialization function for void (row) vector.
     *
     * @param n [in] length of vector
     */
    public
    xnVector (
        int n
    )
    {
        super (n, 1);
    }

    /**
     * Initialization function.
     *
     * @param array [in] data of row vector
     */
    public
    xnVector (
        double array []
    )
    {
        super (array.length, 1, array);
    }

    /**
     * Initialization function: copy of a matrix, keeping its shape.
     *
     * @param matrix [in] matrix with one row or one column
     */
    public
    xnVector (
        xnMatrix matrix
    )
    {
        super (matrix.nh, matrix.nv, matrix.matrix);
    }

    /**
     * Get length of vector (row or column).
     *
     * @return length
     */
    public int
    length ()
    {
        return (this.bigLength ());
    }

    /**
     * Get vector value.
     *
     * @param i [in] index
     *
     * @return value at index i
     */
    public double
    get (
        int i
    )
    {
        // A row keeps its values in matrix[0][i], a column in matrix[i][0]; a 1x1 vector takes the
        // row branch, which is the same single cell.
        return (this.nv == 1 ? this.matrix [0] [i] : this.matrix [i] [0]);
    }

    /**
     * Set vector value.
     *
     * @param i [in] index
     * @param value [in] value to set at index i
     */
    public void
    set (
        int i,
        double value
    )
    {
        // Must pick the same cell as get for the same shape, or set and get disagree.
        if (this.nv == 1)
            this.matrix [0] [i] = value;
        else
            this.matrix [i] [0] = value;
    }

    /**
     * Get all values of vector.
     *
     * @return values in order
     */
    public double []
    getvect ()
    {
        // A fresh array, so writing to it leaves the vector unchanged. Example: a column of 3
        // gives {m[0][0], m[1][0], m[2][0]}.
        double vect [] = new double [this.length ()];

        for (int i = 0; i < vect.length; i++)
            vect [i] = this.get (i);

        return (vect);
    }
}
