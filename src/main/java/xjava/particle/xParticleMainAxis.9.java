package xjava.particle;
import xjava.gauss.xGauss;
import xjava.surface.xMarching;

public class xParticleMainAxis
{


	/**
	 * Returns {centre of mass, inertia tensor} for voxels given as flat indices (x fastest, then
	 * y, then z); null if dim or spacing has fewer than 2 entries. An empty index array divides by
	 * zero and yields NaN for the centre.
	 */
	public static Object[] inertiaTensor(int[] dim, double[] spacing, int[] indices, double voxelVolume)
	{
		if (dim.length<2 || spacing.length<2) return null;
		int Nx = dim[0];
		int Ny = dim[1];
		double sx = spacing[0];
		double sy = spacing[1];
		// Takes the 2D branch only when both dim and spacing have fewer than 3 entries; if just
		// one has 3, the else branch reads dim[2] and spacing[2] and can throw.
		if (dim.length<3 && spacing.length<3)	//2D
		{
			double[] cm = new double[2];
			for (int n=0; n<indices.length; n++)
			{
				double x = (indices[n]%Nx) * sx;
				double y = (indices[n]/Nx) * sy;
				cm[0] += x;
				cm[1] += y;
			}
			for (int c=0; c<cm.length; c++)
			{
				cm[c] /= indices.length;
			}
			double[][] In = new double[2][2];
			for (int n=0; n<indices.length; n++)
			{
				double x = (indices[n]%Nx) * sx - cm[0];
				double y = (indices[n]/Nx) * sy - cm[1];

				// Each voxel is sampled at its corners at +-half a voxel from its centre, so
				// squared terms carry a factor 2 and cross terms sum four corner products; the sum
				// is scaled by voxelVolume/4 afterwards.
				In[0][0] += 2*((y + sy/2)*(y + sy/2) + (y - sy/2)*(y - sy/2));
				In[1][0] += -((x + sx/2)*(y + sy/2) + (x - sx/2)*(y + sy/2) + (x + sx/2)*(y - sy/2) + (x - sx/2)*(y - sy/2));

				// Kept equal to In[1][0] so the tensor stays symmetric.
				In[0][1] += -((y + sy/2)*(x + sx/2) + (y - sy/2)*(x + sx/2) + (y + sy/2)*(x - sx/2) + (y - sy/2)*(x - sx/2));
				In[1][1] += 2*((x + sx/2)*(x + sx/2) + (x - sx/2)*(x - sx/2));

			}
			for (int r=0; r<In.length; r++)
			{
				for (int c=0; c<In.length; c++)
				{
					In[r][c] *= voxelVolume/4;
				}
			}
			Object[] output = new Object[2];
			output[0] = cm;
			output[1] = In;
			return output;
		}
		else
		{
			int Nz = dim[2];
			double sz = spacing[2];
			double[] cm = new double[3];
			for (int n=0; n<indices.length; n++)
			{
				double x = (indices[n]%Nx) * sx;
				// The y index wraps with %Ny here, unlike the 2D branch, because z is packed above
				// it; e.g. Nx=4, Ny=3, index 17 gives x=1, y=1, z=1.
				double y = ((indices[n]/Nx)%Ny) * sy;
				double z = (indices[n]/(Nx*Ny)) * sz;
				cm[0] += x;
				cm[1] += y;
				cm[2] += z;
			}
			for (int c=0; c<cm.length; c++)
			{
				cm[c] /= indices.length;
			}
			double[][] In = new double[3][3];
			for (int n=0; n<indices.length; n++)
			{
				double x = (indices[n]%Nx) * sx - cm[0];
				double y = ((indices[n]/Nx)%Ny) * sy - cm[1];
				double z = (indices[n]/(Nx*Ny)) * sz - cm[2];

				In[0][0] += 2*((y + sy/2)*(y + sy/2) + (y - sy/2)*(y - sy/2) + (z + sz/2)*(z + sz/2) + (z - sz/2)*(z - sz/2));
				In[1][0] += -((x + sx/2)*(y + sy/2) + (x - sx/2)*(y + sy/2) + (x + sx/2)*(y - sy/2) + (x - sx/2)*(y - sy/2));
				In[2][0] += -((x + sx/2)*(z + sz/2) + (x - sx/2)*(z + sz/2) + (x + sx/2)*(z - sz/2) + (x - sx/2)*(z - sz/2));

				In[0][1] += -((y + sy/2)*(x + sx/2) + (y - sy/2)*(x + sx/2) + (y + sy/2)*(x - sx/2) + (y - sy/2)*(x - sx/2));
				In[1][1] += 2*((x + sx/2)*(x + sx/2) + (x - sx/2)*(x - sx/2) + (z + sz/2)*(z + sz/2) + (z - sz/2)*(z - sz/2));
				In[2][1] += -((y + sy/2)*(z + sz/2) + (y - sy/2)*(z + sz/2) + (y + sy/2)*(z - sz/2) + (y - sy/2)*(z - sz/2));

				In[0][2] += -((z + sz/2)*(x + sx/2) + (z - sz/2)*(x + sx/2) + (z + sz/2)*(x - sx/2) + (z - sz/2)*(x - sx/2));
				In[1][2] += -((z + sz/2)*(y + sy/2) + (z - sz/2)*(y + sy/2) + (z + sz/2)*(y - sy/2) + (z - sz/2)*(y - sy/2));
				In[2][2] += 2*((x + sx/2)*(x + sx/2) + (x - sx/2)*(x - sx/2) + (y + sy/2)*(y + sy/2) + (y - sy/2)*(y - sy/2));

			}
			for (int r=0; r<In.length; r++)
			{
				for (int c=0; c<In.length; c++)
				{
					In[r][c] *= voxelVolume/4;
				}
			}
			Object[] output = new Object[2];
			output[0] = cm;
			output[1] = In;
			return output;
		}
	}

	/**
	 * Returns {boundary counts, volumes, surface areas, equivalent radii}, one entry per particle
	 * in indices. Every particle must be non-empty because indices[n][0] seeds its bounding box.
	 */
	public static Object[] calcParticleSizeParams(int[] dim, double[] spacing, int[][] indices, double[] sigma, int[] size)
	{
		int Nx = dim[0];
		int Ny = dim[1];
		int Nz = 1;
		if (dim.length>2) Nz = dim[2];

		double sx = spacing[0];
		double sy = spacing[1];
		double sz = 1.0;
		if (spacing.length>2) sz = spacing[2];


		int[] boudaryCount = new int[indices.length];
		for (int n=0; n<indices.length; n++)
		{
			int min_x = indices[n][0]%Nx;
			int max_x = indices[n][0]%Nx;
			int min_y = (indices[n][0]/Nx)%Ny;
			int max_y = (indices[n][0]/Nx)%Ny;
			int min_z = indices[n][0]/(Nx*Ny);
			int max_z = indices[n][0]/(Nx*Ny);
			for (int k=0; k<indices[n].length; k++)
			{
				int x = indices[n][k]%Nx;
				int y = (indices[n][k]/Nx)%Ny;
				int z = indices[n][k]/(Nx*Ny);
				if (x<min_x) min_x = x;
				if (x>max_x) max_x = x;
				if (y<min_y) min_y = y;
				if (y>max_y) max_y = y;
				if (z<min_z) min_z = z;
				if (z>max_z) max_z = z;
			}
			// Counts image faces touched by the particle's bounding box, up to 6 in 3D; axes of
			// size 1 are skipped so a flat image does not count every particle as touching.
			if (dim[0]>1 && min_x==0) boudaryCount[n]++;
			if (dim[1]>1 && min_y==0) boudaryCount[n]++;
			if (dim.length>2 && dim[2]>1 && min_z==0) boudaryCount[n]++;
			if (dim[0]>1 && max_x==dim[0]-1) boudaryCount[n]++;
			if (dim[1]>1 && max_y==dim[1]-1) boudaryCount[n]++;
			if (dim.length>2 && dim[2]>1 && max_z==dim[2]-1) boudaryCount[n]++;
		}

		double dV = sx*sy*sz;

		double[] volume = new double[indices.length];
		for (int n=0; n<indices.length; n++)
		{
			volume[n] = indices[n].length*dV;
		}

		double[] area = new double[indices.length];
		for (int n=0; n<indices.length; n++)
		{
			int min_x = indices[n][0]%Nx;
			int max_x = indices[n][0]%Nx;
			int min_y = (indices[n][0]/Nx)%Ny;
			int max_y = (indices[n][0]/Nx)%Ny;
			int min_z = indices[n][0]/(Nx*Ny);
			int max_z = indices[n][0]/(Nx*Ny);
			for (int k=0; k<indices[n].length; k++)
			{
				int x = indices[n][k]%Nx;
				int y = (indices[n][k]/Nx)%Ny;
				int z = indices[n][k]/(Nx*Ny);
				if (x<min_x) min_x = x;
				if (x>max_x) max_x = x;
				if (y<min_y) min_y = y;
				if (y>max_y) max_y = y;
				if (z<min_z) min_z = z;
				if (z>max_z) max_z = z;
			}
			int Rx = max_x-min_x+1;
			int Ry = max_y-min_y+1;
			int Rz = max_z-min_z+1;
			// The particle is copied into its own bounding box so smoothing and marching cubes
			// work on a small volume.
			boolean[] particle = new boolean[Rx*Ry*Rz];
			for (int k=0; k<indices[n].length; k++)
			{
				particle[(indices[n][k]%Nx - min_x)+(indices[n][k]/Nx%Ny-min_y)*Rx+(indices[n][k]/(Nx*Ny) - min_z)*Rx*Ry] = true;
			}
			float[] input = new float[particle.length];
			for (int k=0; k<particle.length; k++)
			{
				// Inside voxels get 2 and outside 0, so the iso level 1.0 passed to marchingCubes
				// lies halfway between them.
				if (particle[k]) input[k] = 2.0f;
			}

			if (size!=null && sigma!=null)
			{
				// Smoothing runs only when both sigma and size are given; each needs at least 3
				// entries.
				input = xGauss.gauss3D(input, Rx,Ry,Rz,sigma[0],sigma[1],sigma[2],size[0],size[1],size[2]);
			}
			// if smoothing left nothing above the threshold, fall back to the unsmoothed particle
			boolean empty = true;
			int d=0;
			while (empty && d<particle.length)
			{
				if (input[d++]>1) empty = false;
			}
			if (empty)
			{
				for (int k=0; k<particle.length; k++)
				{
					if (particle[k]) input[k] = 2.0f;
				}
			}
			Object[] surface = xMarching.marchingCubes(Rx,Ry,Rz,sx,sy,sz,input,1.0f,false);	//create 3D surface around small volume
			float[][] v = (float[][])surface[0];
			float[][] normals = (float[][])surface[1];
			int[][] t = (int[][])surface[2];

			//Compensate for anti-aliasing through correction of vertex places of 0.5 voxels
			for (int p=0; p<v.length; p++)
			{
				for (int i=0; i<v[p].length; i++)
				{
					// After this shift, border faces lie on whole coordinates, so the exact
					// comparisons with 0 and Nx, Ny or Nz below can match.
					v[p][i] += 0.5;
				}
			}

			int tt = 0;
			for (int k=0; k<t.length; k++)		//remove triangles lying on the image border
			{
				// A triangle is dropped only when all three vertices lie on the same image face,
				// so that surface cut by the image border is not counted in the area.
				if (!((Nx>1 && v[t[k][0]][0]+min_x==0 && v[t[k][1]][0]+min_x==0 && v[t[k][2]][0]+min_x==0) || (Nx>1 && v[t[k][0]][0]+min_x==Nx && v[t[k][1]][0]+min_x==Nx && v[t[k][2]][0]+min_x==Nx) ||
					(Ny>1 && v[t[k][0]][1]+min_y==0 && v[t[k][1]][1]+min_y==0 && v[t[k][2]][1]+min_y==0) || (Ny>1 && v[t[k][0]][1]+min_y==Ny && v[t[k][1]][1]+min_y==Ny && v[t[k][2]][1]+min_y==Ny) ||
				    (Nz>1 && v[t[k][0]][2]+min_z==0 && v[t[k][1]][2]+min_z==0 && v[t[k][2]][2]+min_z==0) || (Nz>1 && v[t[k][0]][2]+min_z==Nz && v[t[k][1]][2]+min_z==Nz && v[t[k][2]][2]+min_z==Nz))
	 			   )
				{
					t[tt++] = t[k];
				}

			}
			int[][] t2 = new int[tt][];
			System.arraycopy(t,0,t2,0,tt);
			t = t2;

			// In a 2D image the surface comes out as an extruded sheet; triangles whose vertices
			// share one z cap the sheet and are dropped, leaving only the sides in the area.
			if (Nz==1)	//2D: drop triangles lying flat in z
			{
				tt = 0;
				for (int k=0; k<t.length; k++)
				{
					if (Math.abs(v[t[k][0]][2]-v[t[k][1]][2]) > 1e-7 || Math.abs(v[t[k][0]][2]-v[t[k][2]][2]) > 1e-7)
					{
						t2[tt++] = t[k];
					}
				}
				t = new int[tt][];
				System.arraycopy(t2,0,t,0,tt);
			}

			area[n] = xMarching.surfaceArea(v,t);
		}

		// Surfaces and volumes are computed, characteristic sizes are added:
		// d_n is the radius of a circle (2D) or sphere (3D) with the same volume as the particle

		double[] d_n = new double[indices.length];
		if (Nz==1)	//2D
		{
			for (int n=0; n<indices.length; n++)
			{
				// Radius of the circle with the particle's area, e.g. 314 pixels of spacing 1 give
				// about 10.
				d_n[n] = Math.pow(indices[n].length*dV/Math.PI,0.5);	//circular 2D particles
			}
		}
		else
		{
			for (int n=0; n<indices.length; n++)
			{
				// Radius of the sphere with the particle's volume, e.g. 4189 unit voxels give
				// about 10.
				d_n[n] = Math.pow(indices[n].length*dV*3/(4*Math.PI),0.333333333333333333);	//spherical 3D particles
			}
		}
		Object[] output = new Object[4];
		output[0] = boudaryCount;
		output[1] = volume;
		output[2] = area;
		output[3] = d_n;

		return output;
	}


	public static void plot(String s, double[] a)
	{
		System.out.print(s+":");
		for (int i=0; i<a.length; i++) System.out.print("\t"+a[i]);
		System.out.println();
	}

	public static void plot(String s, double[][] a)
	{
		System.out.print(s+":");
		for (int i=0; i<a.length; i++)
		{
			for (int j=0; j<a[i].length; j++)
				System.out.print("\t"+a[i][j]);
			System.out.println();
		}
	}

	/**
	 * Keeps only the characters of s that occur in allowed, in their original order; repeats are
	 * kept.
	 */
	public static String allowed(String s, String allowed)
	{
		int n;
		String s2 = "";
		for (int i=0; i<s.length(); i++)
		{
			n = 0;
			boolean stop=false;
			while (!stop && n<allowed.length())
				if (allowed.charAt(n++)==s.charAt(i)) stop=true;
			if (stop)
				s2+=s.charAt(i);
		}
		return s2;
	}
}
