package xjava.math;

/**
 * Angles and coordinate transforms.
 */
public class xMath
{
   /**
    * @param x cosine side
    * @param y sine side
    * @return angle of (x, y) in -pi..pi
    */
   public static double atan(double x, double y) {
      // The argument order is the reverse of Math.atan2: x comes first.
      return Math.atan2(y, x);
   }

   /**
    * @return {r, phi} with phi in [0, 2 pi)
    */
   public static double[] cart2Pol(double x, double y) {
      double phi = Math.atan2(y, x);
      if (phi < 0.) phi += 2. * Math.PI;
      // A tiny negative phi such as -1e-17 plus 2 pi rounds to exactly 2 pi. It is set to 0 so
      // that the range stays [0, 2 pi).
      if (phi >= 2. * Math.PI) phi = 0.;
      return new double[] {Math.sqrt(x * x + y * y), phi};
   }

   /**
    * @return {x, y} of radius r and angle phi
    */
   public static double[] pol2Cart(double r, double phi) {
      return new double[] {r * Math.cos(phi), r * Math.sin(phi)};
   }

   /**
    * @return {r, phi, theta}: azimuth phi in [0, 2 pi), theta in [0, pi] from the +z axis
    */
   public static double[] cart2Spher(double x, double y, double z) {
      double r = Math.sqrt(x * x + y * y + z * z);
      double[] pol = cart2Pol(x, y);
      // Rounding can push z/r slightly beyond +-1, where acos gives NaN. For r = 0, theta is
      // defined as 0.
      double theta = r > 0. ? Math.acos(Math.max(-1., Math.min(1., z / r))) : 0.;
      return new double[] {r, pol[1], theta};
   }

   /**
    * @return {x, y, z} of radius r, azimuth phi and polar angle theta (from the +z axis)
    */
   public static double[] spher2Cart(double r, double phi, double theta) {
      return new double[] {r * Math.sin(theta) * Math.cos(phi), r * Math.sin(theta) * Math.sin(phi),
                           r * Math.cos(theta)};
   }
}
