import ij.IJ;
import ij.ImagePlus;
import ij.Menus;
import ij.WindowManager;
import ij.macro.Interpreter;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Test support: runs a plug-in the way an ImageJ macro does, <code>run("xCanny Edge", "...")</code>,
 * with the menu commands that the jar's plugins.config registers, in batch mode, so that the images
 * the plug-in opens can be collected. Needs a display (xvfb-run) for the dialogs.
 */
public class xPluginRun {

   /** Runs the menu command on imp with the macro options; returns the images it opened, in order. */
   @SuppressWarnings("unchecked")
   public static List<ImagePlus> run(String command, ImagePlus imp, String options) throws Exception {
      // In batch mode the images a plug-in opens stay in the Interpreter's list without windows,
      // so they can be collected afterwards.
      Interpreter.batchMode = true;
      // Running any command first sets up ImageJ's command table, which is null before.
      if (Menus.getCommands() == null) IJ.run("Select None");
      Hashtable<String, String> commands = Menus.getCommands();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
            xPluginRun.class.getResourceAsStream("/plugins.config"), "UTF-8"))) {
         for (String line; (line = r.readLine()) != null; ) {
            String[] f = line.split(",");
            // Only lines of exactly three comma-separated fields (menu, quoted label, class) are
            // used. The label, without quotes, becomes the command name.
            if (!line.startsWith("#") && f.length == 3) commands.put(f[1].trim().replace("\"", ""), f[2].trim());
         }
      }
      // Earlier runs' images are forgotten first, so only images opened by this run are returned.
      closeAll();
      if (imp != null) Interpreter.addBatchModeImage(imp);
      IJ.run(imp, command, options);
      List<ImagePlus> opened = new ArrayList<ImagePlus>();
      for (int id : Interpreter.getBatchModeImageIDs()) {
         ImagePlus img = WindowManager.getImage(id);
         // The input image is left out. Inserting at the front reverses the order of the ID list.
         if (img != null && img != imp) opened.add(0, img);
      }
      return opened;
   }

   /** Forgets all images of earlier runs. */
   public static void closeAll() {
      // Only the batch-mode list is cleared. The images themselves are not closed.
      for (int id : Interpreter.getBatchModeImageIDs()) Interpreter.removeBatchModeImage(WindowManager.getImage(id));
   }
}
