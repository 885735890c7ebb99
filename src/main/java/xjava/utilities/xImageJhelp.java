package xjava.utilities;

import ij.gui.GenericDialog;

/**
 *
 * <a name="xImageJhelp"></a>
 * <p>Help button of a plug-in dialog: shows a plain text (lines broken by '\n') in ImageJ's
 * HTML message window. It adds no input field, so the dialog's fields and macro options stay
 * as they are.
 *
 *
 */
public class xImageJhelp {

   private GenericDialog gd;
   private String text;

/**
 * @param gd   dialog that gets the button
 * @param text help text
 */
   public xImageJhelp(GenericDialog gd, String text) {
      this.gd = gd;
      this.text = text;
   }

/**
 * Adds the "Help" button to the dialog; call before <code>showDialog</code>.
 */
   public void createHelpButton() {
      // '&' is escaped first; otherwise the entities produced by the later replacements would be
      // escaped again.
      String html = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\n", "<br>");
      // Wrapping in <html> makes ImageJ show the help in its HTML message window.
      gd.addHelp("<html>" + html + "</html>");
   }
}
