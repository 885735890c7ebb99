/*
 * Holds typed values in an insertion-ordered map and round-trips them through a text file.
 * writePropFile writes each entry as an escaped key, a one-character type and the value. The file
 * constructor splits each line at its first two spaces and rebuilds the value by type. Escaping
 * keeps spaces out of keys and strings, so that split stays unambiguous. Arrays go through format
 * and parse, which share a brace syntax in which '~' stands for a null sub-array.
 */
package xjava.file;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed properties (strings, ints, doubles and their arrays) stored as a text file.
 * Each line holds "key type value" (type s, i, d, n = null, I = int[], 1..3 = double
 * array dimensions); arrays are written in braces, e.g. "{{1.0 2.0}{3.0}}",
 * doubles with full precision, strings escaped; lines starting with '#' are comments.
 */
public class xProps
{
   /**
    * Insertion order fixes the order of lines in the written file. A key may map to null, which is
    * written as type n.
    */
   private LinkedHashMap<String, Object> props = new LinkedHashMap<String, Object>();

   public xProps() {
   }

   /**
    * Read a file written by {@link #writePropFile}.
    * @param file file name
    */
   public xProps(String file) {
      try {
         BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
         try {
            String line;
            while ((line = in.readLine()) != null) {
               if (line.length() == 0 || line.startsWith("#")) continue;
               // b1 ends the key and the type character sits right after it. Everything past the
               // second space is the value, so escaped strings containing "\s" stay whole. A null
               // entry is written as "key n " and gives an empty val here.
               int b1 = line.indexOf(' ');
               int b2 = line.indexOf(' ', b1 + 1);
               String key = unescape(line.substring(0, b1));
               char type = line.charAt(b1 + 1);
               String val = line.substring(b2 + 1);
               // Types other than s, n, i and d go to parse. 'I' is a one-level int array, and '1'
               // to '3' give double arrays of that many dimensions.
               if (type == 's') props.put(key, unescape(val));
               else if (type == 'n') props.put(key, null);
               else if (type == 'i') props.put(key, Integer.valueOf(val));
               else if (type == 'd') props.put(key, Double.valueOf(val));
               else props.put(key, parse(val, new int[] {0}, type == 'I' ? 1 : type - '0', type == 'I'));
            }
         } finally {
            in.close();
         }
      } catch (IOException e) {
         throw new RuntimeException("cannot read " + file + ": " + e.getMessage(), e);
      }
   }

   public void setStrProp(String key, String v) { props.put(key, v); }
   public void setIntProp(String key, int v) { props.put(key, v); }
   public void setIntProp(String key, int[] v) { props.put(key, v); }
   public void setDouProp(String key, double v) { props.put(key, v); }
   public void setDouProp(String key, double[] v) { props.put(key, v); }
   public void setDouProp(String key, double[][] v) { props.put(key, v); }
   public void setDouProp(String key, double[][][] v) { props.put(key, v); }

   public String getStrProp(String key) { return (String)get(key); }
   /**
    * Any stored Number is accepted, so a Double is truncated by intValue. A key stored as null
    * makes the unboxing throw NullPointerException.
    */
   public int getIntProp(String key) { return ((Number)get(key)).intValue(); }
   public double getDouProp(String key) { return ((Number)get(key)).doubleValue(); }
   public int[] getIntArr1Prop(String key) { return (int[])get(key); }
   public double[] getDouArr1Prop(String key) { return (double[])get(key); }
   public double[][] getDouArr2Prop(String key) { return (double[][])get(key); }
   public double[][][] getDouArr3Prop(String key) { return (double[][][])get(key); }

   // value of key; IllegalArgumentException if there is none
   private Object get(String key) {
      // containsKey tells a missing key apart from one holding null. The object getters return
      // null for the latter instead of throwing.
      if (!props.containsKey(key)) throw new IllegalArgumentException("no property '" + key + "'");
      return props.get(key);
   }

   /**
    * Write all properties.
    * @param file file name
    * @param title header comment
    */
   public void writePropFile(String file, String title) {
      try {
         PrintWriter out = new PrintWriter(file, "UTF-8");
         if (title != null) for (String t : title.split("\n")) out.println("# " + t);
         for (Map.Entry<String, Object> e : props.entrySet()) {
            Object v = e.getValue();
            // Any value that matches none of the earlier classes is tagged '3', and format then
            // treats it as an Object[].
            char type = v == null ? 'n' : v instanceof String ? 's' : v instanceof Integer ? 'i' :
                        v instanceof Double ? 'd' : v instanceof int[] ? 'I' : v instanceof double[] ? '1' :
                        v instanceof double[][] ? '2' : '3';
            // Double.toString gives the shortest text that parses back to the same double, which
            // keeps full precision.
            String val = v == null ? "" : type == 's' ? escape((String)v) : type == 'i' || type == 'd' ? v.toString() : format(v);
            out.println(escape(e.getKey()) + " " + type + " " + val);
         }
         out.close();
         // PrintWriter does not throw on write failures; checkError reports them, and this turns
         // them into an IOException.
         if (out.checkError()) throw new IOException("write error");
      } catch (IOException e) {
         throw new RuntimeException("cannot write " + file + ": " + e.getMessage(), e);
      }
   }

   // array as nested braces, null as '~'
   private static String format(Object v) {
      if (v == null) return "~";
      StringBuilder sb = new StringBuilder("{");
      if (v instanceof int[]) {
         // sb starts as "{", so a space goes only between elements. For example int[]{1,2} becomes
         // "{1 2}", and double[][]{null,{3.0}} becomes "{~{3.0}}".
         for (int x : (int[])v) sb.append(sb.length() > 1 ? " " : "").append(x);
      } else if (v instanceof double[]) {
         for (double x : (double[])v) sb.append(sb.length() > 1 ? " " : "").append(x);
      } else {
         for (Object o : (Object[])v) sb.append(format(o));
      }
      return sb.append('}').toString();
   }

   // parse nested braces at pos[0]; depth: array dimensions, ints: int array?
   private static Object parse(String s, int[] pos, int depth, boolean ints) {
      if (s.charAt(pos[0]) == '~') {
         pos[0]++;
         return null;
      }
      // pos is a one-element array so that nested calls advance one shared cursor. Each call
      // consumes its own closing brace.
      pos[0]++;  // '{'
      if (depth > 1) {
         ArrayList<Object> list = new ArrayList<Object>();
         while (s.charAt(pos[0]) != '}') list.add(parse(s, pos, depth - 1, ints));
         pos[0]++;
         return list.toArray(depth == 2 ? new double[list.size()][] : new double[list.size()][][]);
      }
      int end = s.indexOf('}', pos[0]);
      String[] tok = s.substring(pos[0], end).trim().split(" +");
      pos[0] = end + 1;
      // "{}" leaves an empty substring, and split returns one empty token for it. That case gives
      // a length-0 array rather than a parse error.
      int n = tok[0].length() == 0 ? 0 : tok.length;
      if (ints) {
         int[] a = new int[n];
         for (int i = 0; i < n; i++) a[i] = Integer.parseInt(tok[i]);
         return a;
      }
      double[] a = new double[n];
      for (int i = 0; i < n; i++) a[i] = Double.parseDouble(tok[i]);
      return a;
   }

   private static String escape(String s) {
      // Backslashes are doubled first so the ones inserted by the later replacements are not
      // doubled again.
      return s.replace("\\", "\\\\").replace(" ", "\\s").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
   }

   private static String unescape(String s) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // A trailing lone backslash is kept as is. An unknown escape yields the next character,
         // so "\\\\" becomes "\\".
         if (c == '\\' && i + 1 < s.length()) {
            char d = s.charAt(++i);
            sb.append(d == 's' ? ' ' : d == 't' ? '\t' : d == 'n' ? '\n' : d == 'r' ? '\r' : d);
         } else {
            sb.append(c);
         }
      }
      return sb.toString();
   }
}
