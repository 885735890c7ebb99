package xjava.canny;

public class xnCannyLine3D {
  /**
   * Both tables are indexed by the chosen direction du, from 0 to 12. They must keep 13 entries in
   * the same order as the direction numbering below.
   */
  private static final float[] ANGLES_0 = { 0f, (float)(Math.PI / 2.0), 0f, (float)(Math.PI / 4.0), 0f, (float)(Math.PI / 2.0), (float)(3.0 * Math.PI / 4.0), 0f, (float)(Math.PI / 2.0), (float)(Math.PI / 4.0), (float)(Math.PI / 4.0), (float)(3.0 * Math.PI / 4.0), (float)(3.0 * Math.PI / 4.0) };
  private static final float[] ANGLES_1 = { 0f, 0f, (float)(Math.PI / 2.0), 0f, (float)(Math.PI / 4.0), (float)(Math.PI / 4.0), 0f, (float)(-Math.PI / 4.0), (float)(-Math.PI / 4.0), (float)(Math.PI / 4.0), (float)(-Math.PI / 4.0), (float)(Math.PI / 4.0), (float)(-Math.PI / 4.0) };

  /**
   * For every voxel, picks among 13 directions the one where the absolute, scaled second
   * difference of magnitude is largest. It keeps that value in abs_nms unless the same measure one
   * voxel forward or back along that direction is larger. size holds the x, y, z extents.
   * magnitude and abs_nms are indexed [z][x + y*size[0]]. Every voxel of abs_nms is written.
   */
  public static void canny3DSheetAbsNMS(float magnitude[][], float abs_nms[][], float angles[][][], int size[], float spacing[]){
    // These are the squared spacings, not roots. For example, a spacing of 0.5 gives 0.25.
    float spacingSqrt[] = { spacing[0]*spacing[0], spacing[1]*spacing[1], spacing[2]*spacing[2] };

    // There is one factor per direction, in direction order. Entries 0 to 2 are the inverse
    // squared spacings, so a spacing of 0.5 gives 4. Each diagonal pair shares a factor.
    float scale[] = { 1f / spacingSqrt[0], 1f / spacingSqrt[1], 1f / spacingSqrt[2], 1f / spacingSqrt[0] + spacingSqrt[1], 1f / spacingSqrt[0] + spacingSqrt[1], 1f / spacingSqrt[0] + spacingSqrt[2], 1f / spacingSqrt[0] + spacingSqrt[2], 1f / spacingSqrt[1] + spacingSqrt[2], 1f / spacingSqrt[1] + spacingSqrt[2], 1f / spacingSqrt[0] + spacingSqrt[1] + spacingSqrt[2], 1f / spacingSqrt[0] + spacingSqrt[1] + spacingSqrt[2], 1f / spacingSqrt[0] + spacingSqrt[1] + spacingSqrt[2], 1f / spacingSqrt[0] + spacingSqrt[1] + spacingSqrt[2]};

    int index;
    for(int x = 0; x < size[0]; x++){
      for(int y = 0; y < size[1]; y++){
        for(int z = 0; z < size[2]; z++){
          // x runs fastest within a z slice, so each slice needs at least size[0]*size[1] entries.
          index = x + y * size[0];

          float mag_dir = 0;
          // The centre is doubled so that the neighbour sum minus mag is the central second
          // difference. For example, neighbours 3 and 5 around a centre of 2 give 3+5-4 = 4.
          float mag = 2f * magnitude[z][index];

          int du = 0;
          float p;
          float mag_max;
          // response along direction 12, zero at the border
          float mag_last = 0f;
          
          // 0
          if((x > 0) && (x < size[0] - 1)){
            // Both x neighbours are needed. On the first and last column the response is 0, and du
            // stays 0 unless another direction beats it.
            mag_max = Math.abs(scale[0] * (magnitude[z][index - 1] + magnitude[z][index + 1] - mag));
          }
          else{
            mag_max = 0f;
          }
          du = 0;

          // 1
          if((y > 0) && (y < size[1] - 1)){
            p = Math.abs(scale[1] * (magnitude[z][index - size[0]] + magnitude[z][index + size[0]] - mag));

            // The strict > means a tie keeps the lower-numbered direction.
            if(p > mag_max){
              mag_max = p;
              du = 1;
            }
          }

          // 2
          if((z > 0) && (z < size[2] - 1)){
            p = Math.abs(scale[2] * (magnitude[z - 1][index] + magnitude[z + 1][index] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 2;
            }
          }

          // 3
          if((x > 0) && (x < size[0] - 1) && (y > 0) && (y < size[1] - 1)){
            // Directions 3 and 4 are the two xy diagonals, so both x and y must be interior.
            p = Math.abs(scale[3] * (magnitude[z][index - 1 - size[0]] + magnitude[z][index + 1 + size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 3;
            }

            // 4
            p = Math.abs(scale[4] * (magnitude[z][index - 1 + size[0]] + magnitude[z][index + 1 - size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 4;
            }
          }

          // 5
          if((x > 0) && (x < size[0] - 1) && (z > 0) && (z < size[2] - 1)){
            // Directions 5 and 6 are the xz diagonals.
            p = Math.abs(scale[5] * (magnitude[z - 1][index - 1] + magnitude[z + 1][index + 1] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 5;
            }

            // 6
            p = Math.abs(scale[6] * (magnitude[z + 1][index - 1] + magnitude[z - 1][index + 1] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 6;
            }
          }

          // 7
          if((y > 0) && (y < size[1] - 1) && (z > 0) && (z < size[2] - 1)){
            // Directions 7 and 8 are the yz diagonals.
            p = Math.abs(scale[7] * (magnitude[z - 1][index - size[0]] + magnitude[z + 1][index + size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 7;
            }

            // 8
            p = Math.abs(scale[8] * (magnitude[z + 1][index - size[0]] + magnitude[z - 1][index + size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 8;
            }
          }

          // 9
          if((x > 0) && (x < size[0] - 1) && (y > 0) && (y < size[1] - 1) && (z > 0) && (z < size[2] - 1)){
            // Directions 9 to 12 are the space diagonals and need an interior voxel on all three
            // axes.
            p = Math.abs(scale[9] * (magnitude[z - 1][index - 1 - size[0]] + magnitude[z + 1][index + 1 + size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 9;
            }

            // 10
            p = Math.abs(scale[10] * (magnitude[z + 1][index - 1 - size[0]] + magnitude[z - 1][index + 1 + size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 10;
            }

            // 11
            p = Math.abs(scale[11] * (magnitude[z - 1][index - 1 + size[0]] + magnitude[z + 1][index + 1 - size[0]] - mag));

            if(p > mag_max){
              mag_max = p;
              du = 11;
            }

            // 12
            p = Math.abs(scale[12] * (magnitude[z + 1][index - 1 + size[0]] + magnitude[z - 1][index + 1 - size[0]] - mag));
            // This is the only place mag_last is set, so it stays 0 on every face voxel. As an
            // absolute value it is never negative.
            mag_last = p;

            if(p > mag_max){
              mag_max = p;
              du = 12;
            }
          }

          // non-maximum suppression
          mag = 0f;
          // These are the same second differences, centred one step forward (mag) and one step
          // back (mag_dir) along du. They reach two voxels out, so each case needs a margin of 2.
          switch(du){
            case 0:
              // Within two voxels of the border along du, both values stay 0. Since mag_max is
              // never negative, such voxels are never suppressed.
              if((x > 1) && (x < size[0] - 2)){
                mag = Math.abs(scale[0] * (magnitude[z][index + 2] + magnitude[z][index] - 2f * magnitude[z][index + 1]));
                mag_dir = Math.abs(scale[0] * (magnitude[z][index - 2] + magnitude[z][index] - 2f * magnitude[z][index - 1]));
              }
              break;
            case 1:
              if((y > 1) && (y < size[1] - 2)){
                mag = Math.abs(scale[1] * (magnitude[z][index + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z][index + size[0]]));
                mag_dir = Math.abs(scale[1] * (magnitude[z][index - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z][index - size[0]]));
              }
              break;
            case 2:
              if((z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[2] * (magnitude[z + 2][index] + magnitude[z][index] - 2f * magnitude[z + 1][index]));
                mag_dir = Math.abs(scale[2] * (magnitude[z - 2][index] + magnitude[z][index] - 2f * magnitude[z - 1][index]));
              }
              break;
            case 3:
              if((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2)){
                mag = Math.abs(scale[3] * (magnitude[z][index + 2 + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z][index + 1 + size[0]]));
                mag_dir = Math.abs(scale[3] * (magnitude[z][index - 2 - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z][index - 1 - size[0]]));
              }
              break;
            case 4:
              if((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2)){
                mag = Math.abs(scale[4] * (magnitude[z][index + 2 - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z][index + 1 - size[0]]));
                mag_dir = Math.abs(scale[4] * (magnitude[z][index - 2 + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z][index - 1 + size[0]]));
              }
              break;
            case 5:
              if((x > 1) && (x < size[0] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[5] * (magnitude[z + 2][index + 2] + magnitude[z][index] - 2f * magnitude[z + 1][index + 1]));
                mag_dir = Math.abs(scale[5] * (magnitude[z - 2][index - 2] + magnitude[z][index] - 2f * magnitude[z - 1][index - 1]));
              }
              break;
            case 6:
              if((x > 1) && (x < size[0] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[6] * (magnitude[z - 2][index + 2] + magnitude[z][index] - 2f * magnitude[z - 1][index + 1]));
                mag_dir = Math.abs(scale[6] * (magnitude[z + 2][index - 2] + magnitude[z][index] - 2f * magnitude[z + 1][index - 1]));
              }
              break;
            case 7:
              if((y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[7] * (magnitude[z + 2][index + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z + 1][index + size[0]]));
                mag_dir = Math.abs(scale[7] * (magnitude[z - 2][index - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z - 1][index - size[0]]));
              }
              break;
            case 8:
              if((y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[8] * (magnitude[z - 2][index + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z - 1][index + size[0]]));
                mag_dir = Math.abs(scale[8] * (magnitude[z + 2][index - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z + 1][index - size[0]]));
              }
              break;
            case 9:
              if((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[9] * (magnitude[z + 2][index + 2 + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z + 1][index + 1 + size[0]]));
                mag_dir = Math.abs(scale[9] * (magnitude[z - 2][index - 2 - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z - 1][index - 1 - size[0]]));
              }
              break;
            case 10:
              if((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[10] * (magnitude[z - 2][index + 2 + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z - 1][index + 1 + size[0]]));
                mag_dir = Math.abs(scale[10] * (magnitude[z + 2][index - 2 - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z + 1][index - 1 - size[0]]));
              }
              break;
            case 11:
              if((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[11] * (magnitude[z + 2][index + 2 - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z + 1][index + 1 - size[0]]));
                mag_dir = Math.abs(scale[11] * (magnitude[z - 2][index - 2 + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z - 1][index - 1 + size[0]]));
              }
              break;
            case 12:
              if((x > 1) && (x < size[0] - 2) && (y > 1) && (y < size[1] - 2) && (z > 1) && (z < size[2] - 2)){
                mag = Math.abs(scale[12] * (magnitude[z - 2][index + 2 - 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z - 1][index + 1 - size[0]]));
                mag_dir = Math.abs(scale[12] * (magnitude[z + 2][index - 2 + 2 * size[0]] + magnitude[z][index] - 2f * magnitude[z + 1][index - 1 + size[0]]));
              }
              break;
          }

          // The strict < keeps a voxel whose response ties its neighbour's.
          if((mag_max < mag) || (mag_max < mag_dir)){
            abs_nms[z][index] = 0f;
          }
          else{
            abs_nms[z][index] = mag_max;
          }

          // angles is optional. When given, angles[0] and angles[1] use the same [z][index] layout
          // as magnitude.
          if(angles != null){
            // flip by pi when there is no response along direction 12
            if(mag_last > 0.0){
              angles[0][z][index] = ANGLES_0[du];
            }
            else{
              // The else branch also covers every voxel not interior on all three axes, because
              // mag_last is still 0 there.
              angles[0][z][index] = (float)Math.PI + ANGLES_0[du];
            }

            angles[1][z][index] = ANGLES_1[du];
          }
        }
      }
    }
  }

  public static void canny3DSheetAbsNMS(double magnitude[][], double abs_nms[][], int size[], double spacing[]){
    canny3DSheetAbsNMS(magnitude, abs_nms, (double[][][])null, size, spacing);
  }
}
