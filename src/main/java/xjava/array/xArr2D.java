package xjava.array;

/**
 * A 2D array of doubles: <code>mx</code> columns, <code>my</code> rows, stored row by row
 * (x fastest) in <code>dat</code>.
 */
public class xArr2D
{
   public int mx, my;
   public double[] dat;

   /**
    * @param  mx, my  width and height
    * @param  dat     data, index x + y*mx (kept, not copied)
    */
   public xArr2D(int mx, int my, double[] dat)
   {
      this.mx = mx;
      this.my = my;
      // dat is kept, not copied, so changes made by the caller show in this array.
      this.dat = dat;
   }
}
