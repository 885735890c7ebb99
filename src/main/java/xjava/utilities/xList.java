package xjava.utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Listing of files.
 */
public class xList
{
   /**
    * List the files of a directory accepted by a filter (no subdirectories).
    * @see #listFiles(String, FileFilter, boolean)
    */
   public static String[] listFiles(String path, FileFilter f) {
      return listFiles(path, f, false);
   }

   /**
    * List the files of a directory accepted by a filter.
    * @param path directory, or a single file
    * @param f file filter
    * @param recursive also list the subdirectories?
    * @return full paths ('/' separated) sorted by name; {path} for a file; empty if nothing found
    */
   public static String[] listFiles(String path, FileFilter f, boolean recursive) {
      ArrayList<String> list = new ArrayList<String>();
      // A null or nonexistent path gives an empty array.
      if (path != null) {
         File file = new File(path);
         // A single file is returned as given, without the filter.
         if (file.isFile()) list.add(path);
         else if (file.isDirectory()) collect(file, f, recursive, list);
      }
      // This is a plain string sort of the full paths, case-sensitive, across all directories.
      Collections.sort(list);
      return list.toArray(new String[list.size()]);
   }

   private static void collect(File dir, FileFilter f, boolean recursive, ArrayList<String> list) {
      File[] files = dir.listFiles();
      // listFiles returns null for an unreadable directory or an I/O error; such a directory is
      // skipped.
      if (files == null) return;
      // Backslashes become '/', and base ends with exactly one '/'.
      String base = dir.getPath().replace('\\', '/');
      if (!base.endsWith("/")) base += "/";
      for (File file : files) {
         if (file.isDirectory()) {
            // The filter is never applied to directories.
            if (recursive) collect(file, f, recursive, list);
         } else if (f == null || f.accept(file)) {
            list.add(base + file.getName());
         }
      }
   }
}
