package xjava.learndeep;

/**
 *
 * <a name="xMnistItem"></a>
 * <p>One character of the M-NIST database: its grey values and its label.
 *
 *
 */
public class xMnistItem {
   /**
    * Grey values 0..255 of the pixels, row after row.
    */
   public int[] data;
   /**
    * Digit 0..9 shown by the character.
    */
   public int label;

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<< xMnistItem >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Constructor.
 *
 * @param data    Grey values of the pixels.
 * @param label   Digit shown.
 */
   public xMnistItem(int[] data, int label) {
      // The array is kept, not copied; changing it changes this item.
      this.data = data;
      this.label = label;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>> xMnistItem <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
