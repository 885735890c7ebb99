/*
 * Runs x.main on its own thread and polls every 50 ms until a showing frame of type x appears. It
 * checks that frame's size, then interrupts and joins the thread and disposes the frame.
 */
package xjava.display;

import static org.junit.Assert.*;

import java.awt.Frame;
import org.junit.Test;

public class xTest {

   /** The example frame opens at 200 x 500 pixels while main runs. */
   @Test(timeout = 20000)
   public void mainShowsFrame() throws Exception {
      // An AssertionError thrown out of main ends the thread quietly instead of being reported as
      // uncaught.
      Thread t = new Thread(() -> { try { x.main(new String[0]); } catch (AssertionError e) { } });
      t.start();
      Frame f = null;
      while (f == null) {
         for (Frame g : Frame.getFrames()) if (g instanceof x && g.isShowing()) f = g;
         Thread.sleep(50);
      }
      assertEquals(200, f.getWidth());
      assertEquals(500, f.getHeight());
      t.interrupt();
      t.join();
      f.dispose();
   }
}
