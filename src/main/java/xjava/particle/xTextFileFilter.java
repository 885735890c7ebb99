package xjava.particle;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter for text files (.txt) whose names start with a given name.
 */
class xTextFileFilter implements FileFilter {
   private String name;  // required start of the file name; null or "": any

   /**
    * @param name required start of the file name (null or "": any .txt file)
    */
   xTextFileFilter(String name) {
      // null is stored as "", which every name starts with, so any .txt file is accepted.
      this.name = name == null ? "" : name;
   }

   public boolean accept(File file) {
      String filnam = file.getAbsolutePath().replace('\\', '/');
      filnam = filnam.substring(filnam.lastIndexOf('/') + 1);
      // The suffix is compared without case, the required start of the name with case.
      return filnam.toLowerCase().endsWith(".txt") && filnam.startsWith(name);
   }
}
