/*
 * Opens an empty AWT frame of 200 by 500 pixels, shows it and then keeps the main thread asleep
 * for ten seconds.
 */
package xjava.display;

import java.awt.Dimension;
import java.awt.Frame;

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< x >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 *
 * <a name="x"></a><p>Class with example of a <code>java.awt.Frame</code>.
 * 
 * Example call:<br><br>
 *   &nbsp; <code>java xjava.display.x</code>
 *
 *
 *
 */
public class x extends Frame {

// ===========================================================================
// = MAIN 
// ===========================================================================

   public static void main(String[] arguments) {
      x theFrame = new x();
      theFrame.setSize(new Dimension(200,500));
      theFrame.setVisible(true);
      // An interruption of the ten-second pause is rethrown as an AssertionError that carries the
      // original exception.
      try {Thread.sleep(10000);}
      catch (InterruptedException e) {throw new AssertionError(e);}
   }


}
//>>>>>>>>>>>>>>>>>>>>>>>>>>>> x <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
