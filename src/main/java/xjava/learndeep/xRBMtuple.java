package xjava.learndeep;

/**
 *
 * <a name="xRBMtuple"></a>
 * <p>Visible and hidden states of one Gibbs step of a restricted Boltzmann machine.
 *
 *
 */
public class xRBMtuple {
   public float[] visible;
   public float[] hidden;

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<< xRBMtuple >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Constructor.
 *
 * @param visible   States of the visible nodes.
 * @param hidden    States of the hidden nodes.
 */
   public xRBMtuple(float[] visible, float[] hidden) {
      // Both arrays are stored as given. The Gibbs iterator creates new arrays for each step, so
      // earlier tuples keep their values.
      this.visible = visible;
      this.hidden = hidden;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>> xRBMtuple <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
