package xjava.utilities;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Table of command-line options and their parser.
 * <p>
 * The table is built by chaining {@link #put}, e.g.
 * <pre>
 *   Object[] args = xArgs.getArgs(argv, "pkg.Class", "description", new xArgs()
 *      .put("-i  &lt;inputPath&gt;", 's', "Input path.")
 *      .put("-h  &lt;dx [dy]&gt;", 'd', "Pixel size.", 0)
 *      .put("-v", 'b', "Verbose?"));
 * </pre>
 * and {@link #getArgs} returns one slot per option, in the order of the put calls,
 * null for an option not given.  Types: 's' string, 'b' switch, 'i' int, 'd' double;
 * with a count, 'i' and 'd' give int[] / double[] (count 0: any number of values).
 * The option "-u" prints the usage text.
 */
public class xArgs
{
   /**
    * Long keys still get at least two blanks after them, so a key of KEYWIDTH or more characters
    * pushes its help text to the right.
    */
   private static final int KEYWIDTH = 21;    // width of the key column of the usage text
   private static final int LINEWIDTH = 112;  // width of the usage text

   /**
    * One entry per put call, and all four lists share the same index; getArgs returns its slots in
    * this order.
    */
   private ArrayList<String> keys = new ArrayList<String>();   // keys incl. placeholders
   private ArrayList<Character> types = new ArrayList<Character>();
   private ArrayList<String> helps = new ArrayList<String>();
   private ArrayList<Integer> counts = new ArrayList<Integer>();  // -1: single value

   /**
    * empty option table
    */
   public xArgs() {
   }

   /**
    * add an option with a single value (or none for type 'b')
    * @param key option name, optionally followed by a blank and a placeholder
    * @param type 's', 'b', 'i' or 'd'
    * @param help help text
    * @return this table
    */
   public xArgs put(String key, char type, String help) {
      return put(key, type, help, -1);
   }

   /**
    * add an option with a number of values
    * @param count number of values; 0: variable number
    */
   public xArgs put(String key, char type, String help, int count) {
      // Duplicate keys are accepted, but find returns the first match, so a later duplicate can
      // never be set.
      keys.add(key);
      types.add(type);
      helps.add(help);
      counts.add(count);
      return this;
   }

   /**
    * parse the command line
    * @param argv command-line tokens
    * @param className class name for the usage text
    * @param description program description for the usage text
    * @param defs option table
    * @return one object per option in put order, null if absent
    */
   public static Object[] getArgs(String[] argv, String className, String description, xArgs defs) {
      int n = defs.keys.size();
      Object[] result = new Object[n];
      for (int i = 0; i < argv.length; i++) {
         String tok = argv[i];
         // Usage is printed without stopping, and the remaining tokens are still parsed.
         if (tok.equals("-u")) {
            printUsage(className, description, defs);
            continue;
         }
         int k = defs.find(tok);
         if (k < 0) {
            // An unknown token is reported and skipped, so a misspelled option leaves its slot
            // null without raising an error.
            System.out.println("Unknown option: '" + tok + "'");
            continue;
         }
         char type = defs.types.get(k);
         int count = defs.counts.get(k);
         if (type == 'b') {
            result[k] = Boolean.TRUE;
         } else if (type == 's') {
            // the next token is taken as it is, even if it starts with '-'
            result[k] = i + 1 < argv.length ? argv[i + 1] : "";
            // i advances only when the next token is not a defined option, so that option is still
            // parsed on the next pass.
            if (i + 1 < argv.length && defs.find(argv[i + 1]) < 0) i++;
         } else {
            // collect numeric values (comma separated lists allowed)
            ArrayList<String> vals = new ArrayList<String>();
            // count -1 takes one value, count 0 takes as many as follow, and count n takes n.
            int want = count < 0 ? 1 : count;
            int j = i + 1;
            while (j < argv.length && (want == 0 || vals.size() < want)) {
               // One token may hold several values, e.g. "1,2,3" gives three.
               String[] parts = argv[j].split(",");
               ArrayList<String> nums = new ArrayList<String>();
               boolean numeric = true;
               for (String p : parts) {
                  // Empty pieces from "1,,2" or a trailing comma are ignored.
                  if (p.trim().length() == 0) continue;
                  if (!isNumber(p.trim(), type)) { numeric = false; break; }
                  nums.add(p.trim());
               }
               // The first non-numeric token ends the list and is left for the outer loop.
               if (!numeric) break;
               vals.addAll(nums);
               j++;
            }
            // The loop's i++ then lands on the first token that was not consumed.
            i = j - 1;
            // With too few values the slot stays null.
            if (want > 0 && vals.size() < want) {
               System.out.println("Option '" + tok + "' needs " + want + " numeric value(s).");
            } else if (count < 0) {
               result[k] = type == 'i' ? (Object)Integer.valueOf(vals.get(0)) : (Object)Double.valueOf(vals.get(0));
            } else if (type == 'i') {
               // Values beyond want, e.g. "1,2,3" for count 2, are dropped. With count 0 and no
               // values, the array is empty.
               int[] a = new int[want > 0 ? want : vals.size()];
               for (int m = 0; m < a.length; m++) a[m] = Integer.parseInt(vals.get(m));
               result[k] = a;
            } else {
               double[] a = new double[want > 0 ? want : vals.size()];
               for (int m = 0; m < a.length; m++) a[m] = Double.parseDouble(vals.get(m));
               result[k] = a;
            }
         }
      }
      return result;
   }

   // index of the option named tok, -1 if not defined
   private int find(String tok) {
      for (int k = 0; k < keys.size(); k++) {
         // Only the part before the first blank is compared, so "-i  <inputPath>" matches "-i".
         String name = keys.get(k).trim();
         int blank = name.indexOf(' ');
         if (blank >= 0) name = name.substring(0, blank);
         if (name.equals(tok)) return k;
      }
      return -1;
   }

   // is s a number of the given type ('i' or 'd')?
   private static boolean isNumber(String s, char type) {
      try {
         if (type == 'i') Integer.parseInt(s);
         else Double.parseDouble(s);
         return true;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   // print the usage text
   private static void printUsage(String className, String description, xArgs defs) {
      StringBuilder sb = new StringBuilder();
      sb.append("Syntax:  java ").append(className).append(" [flags]\n\n");
      wrap(sb, description, "", "");
      sb.append('\n');
      for (int k = 0; k < defs.keys.size(); k++) {
         String key = defs.keys.get(k);
         // Example: a 5-character key gets 16 blanks, so the first line starts with 23 characters.
         String first = "  " + key + spaces(Math.max(2, KEYWIDTH - key.length()));
         // Continuation lines are indented to where the help text starts.
         wrap(sb, defs.helps.get(k), first, spaces(first.length()));
      }
      System.out.print(sb.toString());
   }

   // append text wrapped at LINEWIDTH: first line after 'first', others after 'indent'
   private static void wrap(StringBuilder sb, String text, String first, String indent) {
      String lead = first;
      // The limit -1 keeps trailing empty paragraphs, so blank lines in the text survive. Null
      // text prints one empty line.
      for (String para : (text == null ? "" : text).split("\n", -1)) {
         StringBuilder line = new StringBuilder(lead);
         // Each word keeps its leading blanks, so spacing inside a line is preserved.
         Matcher m = Pattern.compile("( *)(\\S+)").matcher(para);
         boolean empty = true;
         while (m.find()) {
            // The check on empty stops a word longer than LINEWIDTH from producing an empty line;
            // that word overflows on a line of its own.
            if (!empty && line.length() + m.group().length() > LINEWIDTH) {
               sb.append(line).append('\n');
               line = new StringBuilder(indent);
               empty = true;
            }
            // The first word on a line drops its leading blanks.
            line.append(empty ? m.group(2) : m.group());
            empty = false;
         }
         // A paragraph with no words prints the lead without trailing blanks.
         sb.append(empty ? line.toString().replaceAll(" +$", "") : line.toString()).append('\n');
         lead = indent;
      }
   }

   private static String spaces(int n) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < n; i++) sb.append(' ');
      return sb.toString();
   }
}
