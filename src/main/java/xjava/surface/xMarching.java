package xjava.surface;

import java.util.ArrayList;
import java.util.HashMap;

/**
* Iso surface of a volume by marching cubes: in each cube of eight voxels
* the iso points on the edges (linear interpolation) are joined face by face
* and the closed polygons split into triangles.  Vertices are in voxel index
* coordinates (voxel i at i) times the voxel size; the volume counts as
* surrounded by one layer of voxels of value 0, so the surface closes at the
* volume borders.  A single slice (mz = 1) counts as a slab from z = -0.5 to
* 0.5: its surface is the walls along the 2D contour, one voxel high.
*/
public
class xMarching
{
   // corners of a cube: bit 0 = x, bit 1 = y, bit 2 = z; faces by corners in cyclic order
   private static final int[][] FACES = {
      {0, 2, 6, 4}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 5, 7, 6}};

   /**
    * Marching cubes.
    * @param  mx, my, mz  volume size
    * @param  dx, dy, dz  voxel size
    * @param  vol         volume data, index x + y*mx + z*mx*my
    * @param  iso         iso value (voxels with values &gt;= iso are inside)
    * @param  flag        not evaluated
    * @return Object[]    {float[nV][3] vertices, float[nV][3] unit normals (outwards), int[nF][3] facets}
    */
   public static Object[] marchingCubes
      (int mx, int my, int mz, double dx, double dy, double dz,
       float[] vol, float iso, boolean flag)
   {
      double[] d = {dx, dy, dz};
      ArrayList<float[]> verts = new ArrayList<float[]>();
      ArrayList<int[]> facets = new ArrayList<int[]>();
      // Neighbouring cubes look up the same vertex for a shared edge, so the mesh is connected and
      // has no duplicate points.
      HashMap<Long, Integer> vertOfEdge = new HashMap<Long, Integer>();

      float[] val = new float[8];
      // Only the 12 edge ids a*8+b whose corners differ in one bit occur.
      int[] pnt = new int[64];           // vertex of cube edge a*8+b (a < b)
      int[][] adj = new int[64][2];      // neighbours of an edge point in its polygon
      int[] nadj = new int[64];

      // cubes with their lower corner from -1 (padding layer) to m-1; one layer in z for a slice
      for (int z=(mz == 1) ? 0 : -1; z<mz; z++) for (int y=-1; y<my; y++) for (int x=-1; x<mx; x++) {
         int cas = 0;
         for (int c=0; c<8; c++) {
            // For a slice every corner reads z = 0, so z edges never cross and only walls along
            // the contour arise.
            int cx = x + (c & 1), cy = y + (c >> 1 & 1), cz = (mz == 1) ? 0 : z + (c >> 2 & 1);
            // Outside voxels read as 0. The surface closes at the border only when iso > 0.
            val[c] = (cx < 0 || cy < 0 || cz < 0 || cx >= mx || cy >= my || cz >= mz) ? 0f :
                     vol[cx + cy*mx + cz*mx*my];
            if (val[c] >= iso) cas |= 1 << c;
         }
         // All corners on one side: no crossing in this cube.
         if (cas == 0 || cas == 255) continue;

         // iso points on the edges and segments on the faces
         java.util.Arrays.fill(nadj, 0);
         for (int[] f : FACES) {
            int[] e = new int[4];
            int n = 0;
            for (int k=0; k<4; k++) {
               int a = f[k], b = f[(k + 1) % 4];
               if (((cas >> a) & 1) != ((cas >> b) & 1)) e[n++] = Math.min(a, b)*8 + Math.max(a, b);
            }
            // A face has 0, 2 or 4 crossing edges.
            if (n == 2) {
               link(adj, nadj, e[0], e[1]);
            } else if (n == 4) {  // ambiguous face: cut off each inside corner
               // Ambiguous face: two diagonal corners are inside. k0 selects them. The choice
               // depends only on the face's corners, so both cubes sharing the face draw the same
               // segments.
               int k0 = ((cas >> f[0]) & 1) == 1 ? 0 : 1;
               for (int k=k0; k<4; k+=2) {
                  int a = f[(k + 3) % 4], b = f[k], c = f[(k + 1) % 4];
                  link(adj, nadj, Math.min(a, b)*8 + Math.max(a, b), Math.min(b, c)*8 + Math.max(b, c));
               }
            }
         }
         for (int e=0; e<64; e++) if (nadj[e] > 0) {
            // a ^ b has a single bit, the axis of the edge.
            int a = e / 8, b = e % 8, axis = Integer.numberOfTrailingZeros(a ^ b);
            int ax = x + (a & 1), ay = y + (a >> 1 & 1), az = z + (a >> 2 & 1);
            // The lower corner is shifted into the padded grid 0..m (mx+2 wide) times 3 axes, in a
            // long so large volumes do not overflow. Example: mx = my = 10, corner (0,0,0), axis 0
            // gives 471.
            long key = ((((long) az + 1)*(my + 2) + ay + 1)*(mx + 2) + ax + 1)*3 + axis;
            Integer v = vertOfEdge.get(key);
            if (v == null) {
               // One corner is >= iso and the other below, so the divisor is never 0 and t lies
               // between 0 and 1.
               float t = (iso - val[a]) / (val[b] - val[a]);
               float[] p = {ax, ay, (mz == 1) ? az - 0.5f : az};
               p[axis] += t;
               // Interpolation happens in index units first, then scaling to physical units.
               for (int i=0; i<3; i++) p[i] *= d[i];
               v = verts.size();
               verts.add(p);
               vertOfEdge.put(key, v);
            }
            pnt[e] = v;
         }

         // gradient direction of the cube (towards the inside)
         double[] g = new double[3];
         // g points toward higher values, i.e. the inside. Facets whose normal has a positive
         // component along g are flipped, so normals point outwards.
         for (int c=0; c<8; c++) for (int i=0; i<3; i++) g[i] += ((c >> i & 1) == 1 ? val[c] : -val[c]) / d[i];

         // walk the closed polygons, split them into triangle fans
         for (int s=0; s<64; s++) if (nadj[s] > 0) {
            ArrayList<Integer> poly = new ArrayList<Integer>();
            int prev = -1, cur = s;
            // Each crossing edge lies on two faces and gets two links, so every walk returns to
            // its start. nadj = 0 marks visited points.
            while (nadj[cur] > 0) {
               poly.add(pnt[cur]);
               int next = adj[cur][0] != prev ? adj[cur][0] : adj[cur][1];
               nadj[cur] = 0;
               prev = cur;
               cur = next;
            }
            // A polygon of p points gives a fan of p-2 triangles from its first point.
            for (int k=1; k+1<poly.size(); k++) {
               int[] f = {poly.get(0), poly.get(k), poly.get(k + 1)};
               double[] n = normal(verts.get(f[0]), verts.get(f[1]), verts.get(f[2]));
               if (n[0]*g[0] + n[1]*g[1] + n[2]*g[2] > 0) { int t = f[1]; f[1] = f[2]; f[2] = t; }
               facets.add(f);
            }
         }
      }

      // vertex normals: sums of the facet normals, outwards
      float[][] v = verts.toArray(new float[verts.size()][]);
      float[][] nv = new float[v.length][3];
      for (int[] f : facets) {
         // The unnormalised cross product is twice the facet area, so larger facets weigh more.
         double[] n = normal(v[f[0]], v[f[1]], v[f[2]]);
         for (int k=0; k<3; k++) for (int i=0; i<3; i++) nv[f[k]][i] += n[i];
      }
      for (float[] n : nv) {
         double l = Math.sqrt(n[0]*n[0] + n[1]*n[1] + n[2]*n[2]);
         // A zero sum stays the zero vector.
         if (l > 0) for (int i=0; i<3; i++) n[i] /= l;
      }

      return new Object[] {v, nv, facets.toArray(new int[facets.size()][])};
   }

   /**
    * Surface area of a triangle mesh.
    * @param  v  vertices
    * @param  f  facets (vertex indices)
    * @return sum of the triangle areas
    */
   public static double surfaceArea
      (float[][] v, int[][] f)
   {
      double area = 0.;
      for (int[] t : f) {
         double[] n = normal(v[t[0]], v[t[1]], v[t[2]]);
         // Half the cross product length is the triangle area.
         area += 0.5 * Math.sqrt(n[0]*n[0] + n[1]*n[1] + n[2]*n[2]);
      }
      return area;
   }

   /**
    * join two edge points in a polygon
    */
   private static void link
      (int[][] adj, int[] nadj, int e0, int e1)
   {
      // Each edge point holds two slots, one link from each face containing the edge.
      adj[e0][nadj[e0]++] = e1;
      adj[e1][nadj[e1]++] = e0;
   }

   /**
    * (p1 - p0) x (p2 - p0)
    */
   private static double[] normal
      (float[] p0, float[] p1, float[] p2)
   {
      double ax = p1[0] - p0[0], ay = p1[1] - p0[1], az = p1[2] - p0[2];
      double bx = p2[0] - p0[0], by = p2[1] - p0[1], bz = p2[2] - p0[2];
      return new double[] {ay*bz - az*by, az*bx - ax*bz, ax*by - ay*bx};
   }

} // xMarching
