/*
 * Builds a dialog with a number field, a checkbox, a choice and a Help button, then runs
 * showDialog on its own thread and polls until the dialog is showing. It finds the Help button by
 * a depth-first search of the component tree, sends OK through the AWT event queue, joins the
 * thread and checks the dialog was not canceled.
 */
package xjava.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import ij.gui.GenericDialog;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import org.junit.Test;

/**
 * The plug-ins' dialog: a Help button when shown.
 */
public class xNonBlockingGenericDialogTest {

   private static GenericDialog dialog() {
      GenericDialog gd = new xNonBlockingGenericDialog("test");
      gd.addNumericField("Sigma", 1.0, 2);
      gd.addCheckbox("Color", false);
      gd.addChoice("Mode", new String[] {"2D", "3D"}, "2D");
      new xImageJhelp(gd, "Help text\nsecond <line>").createHelpButton();
      return gd;
   }

   /** Shown interactively (needs a display), the dialog has the Help button and OK closes it. */
   @Test(timeout = 20000)
   public void helpButtonShown() throws Exception {
      final GenericDialog gd = dialog();
      Thread t = new Thread(gd::showDialog);
      t.start();
      while (!gd.isShowing()) Thread.sleep(50);
      Button help = find(gd, "Help");
      assertNotNull(help);
      // The event comes from the dialog's first button with command "OK" and runs on the event
      // thread, like a real click.
      EventQueue.invokeLater(() ->
         gd.actionPerformed(new ActionEvent(gd.getButtons()[0], ActionEvent.ACTION_PERFORMED, "OK")));
      t.join();
      assertFalse(gd.wasCanceled());
      // getNextNumber reads the only number field, still at its default of 1.0.
      assertEquals(1.0, gd.getNextNumber(), 0.0);
   }

   /**
    * Returns the first matching Button in depth-first order, searching nested containers, or null
    * when none matches.
    */
   private static Button find(Container c, String label) {
      for (Component k : c.getComponents()) {
         if (k instanceof Button && label.equals(((Button)k).getLabel())) return (Button)k;
         if (k instanceof Container) {
            Button b = find((Container)k, label);
            if (b != null) return b;
         }
      }
      return null;
   }
}
