package xjava.learndeep;

/**
 *
 * <a name="xUtilities"></a>
 * <p>Conversion between grey values and binary states of nodes.
 *
 *
 */
public class xUtilities {

//<<<<<<<<<<<<<<<<<<<<<<<<<<<< convertToBinary >>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Binary states of the values: 1 above the threshold, else 0.
 *
 * @param values      Values, e.g. grey values.
 * @param threshold   Threshold.
 * @return            Binary states 0f/1f.
 */
   public static float[] convertToBinary(float[] values, float threshold) {
      float[] bits = new float[values.length];
      for (int i = 0; i < values.length; i++) {
         // The comparison is strict, so a value equal to the threshold gives 0.
         bits[i] = (values[i] > threshold) ? 1f : 0f;
      }
      return bits;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>> convertToBinary <<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< fromBinary >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Values of binary states (or probabilities), 1 giving max.
 *
 * @param bits   Binary states.
 * @param max    Value of state 1.
 * @return       Values.
 */
   public static float[] fromBinary(float[] bits, float max) {
      float[] values = new float[bits.length];
      for (int i = 0; i < bits.length; i++) {
         // The result is not rounded. For example, 0.5 with max 255 gives 127.5.
         values[i] = bits[i]*max;
      }
      return values;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> fromBinary <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
