package xjava.printf;

import java.util.ArrayList;

/**
 * Parameter list for {@link xFormat}, consumed in the order of the put calls.
 */
public class xParam
{
   /**
    * The boxed type (Integer, Long, Float, Double, String) is what xFormat.convert tests. The list
    * is read directly within the package.
    */
   ArrayList<Object> values = new ArrayList<Object>();  // the parameters

   public xParam() {
   }

   public xParam put(int v) { values.add(v); return this; }

   public xParam put(long v) { values.add(v); return this; }

   public xParam put(float v) { values.add(v); return this; }

   public xParam put(double v) { values.add(v); return this; }

   public xParam put(String v) { values.add(v); return this; }
}
