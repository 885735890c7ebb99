package xjava.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * File helpers and a simple line writer.
 */
public class xFile
{
   private PrintWriter out = null;  // open text file

   public xFile() {
   }

   /**
    * Create a directory with its parents; nothing happens if it exists.
    * @param path directory
    */
   public static void mkdir(String path) {
      File dir = new File(path);
      // Failure is only printed; no exception is thrown.
      if (!dir.isDirectory() && !dir.mkdirs()) System.out.println("cannot create directory " + path);
   }

   /**
    * Open a text file.
    * @param mode "W": create or overwrite
    * @param path file
    */
   public void open(String mode, String path) {
      try {
         // The file is always created or overwritten and written as UTF-8.
         out = new PrintWriter(new OutputStreamWriter(
            new FileOutputStream(path), "UTF-8"));
      } catch (IOException e) {
         throw new RuntimeException("cannot open " + path + ": " + e.getMessage(), e);
      }
   }

   /**
    * Write a line (a newline is added).
    */
   public void write(String line) {
      // open must be called first; a closed writer has out set to null.
      out.println(line);
   }

   public void close() {
      if (out != null) out.close();
      // Setting out to null makes a second close do nothing.
      out = null;
   }
}
