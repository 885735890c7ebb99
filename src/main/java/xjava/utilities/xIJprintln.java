package xjava.utilities;

import ij.IJ;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 *
 * <a name="xIJprintln"></a>
 * <p>Print stream that writes each line, with a prefix, to ImageJ's log window and keeps the last
 * line for <code>getStr</code>. Assigned to the <code>ps</code> fields of the computing classes
 * in place of <code>System.out</code>; a plug-in may poll <code>getStr</code> from another
 * thread to show the progress.
 *
 *
 */
public class xIJprintln extends PrintStream {

   private String prefix;
   /**
    * The field is volatile so that a thread polling getStr sees the latest line.
    */
   private volatile String last = "";

/**
 * @param prefix text put before every line
 */
   public xIJprintln(String prefix) {
      // Autoflush is on. Lines must be created before this object exists, so its owner is set
      // after super.
      super(new Lines(), true);
      this.prefix = prefix;
      ((Lines)out).owner = this;
   }

/**
 * @return the last line written (with prefix), "" before any
 */
   public String getStr() {
      return last;
   }

   private void line(String text) {
      last = prefix + text;
      IJ.log(last);
   }

   // Collects bytes up to each line end and hands the line on.
   private static class Lines extends OutputStream {
      xIJprintln owner;
      private ByteArrayOutputStream buf = new ByteArrayOutputStream();

      /**
       * Writes are synchronized so that bytes from different threads do not mix in the buffer
       * halfway through a reset.
       */
      public synchronized void write(int b) {
         // Text without a final '\n' stays buffered and is not logged.
         if (b == '\n') {
            // The bytes are decoded with the platform default charset.
            String s = buf.toString();
            buf.reset();
            // A trailing '\r' is dropped, so CRLF and LF line ends log the same text.
            owner.line(s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
         } else buf.write(b);
      }
   }
}
