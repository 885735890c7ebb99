package xjava.utilities;

import ij.gui.NonBlockingGenericDialog;

/**
 *
 * <a name="xNonBlockingGenericDialog"></a>
 * <p>Non-blocking dialog of the plug-ins: ImageJ's <code>NonBlockingGenericDialog</code>, which
 * leaves other windows usable while it shows and, under a macro, takes its values from the macro
 * options as every <code>GenericDialog</code>.
 *
 *
 */
public class xNonBlockingGenericDialog extends NonBlockingGenericDialog {

/**
 * @param title dialog title
 */
   public xNonBlockingGenericDialog(String title) {
      // Only the title is passed on; all behaviour is NonBlockingGenericDialog's.
      super(title);
   }
}
