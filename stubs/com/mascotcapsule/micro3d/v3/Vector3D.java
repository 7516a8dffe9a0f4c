// Stand-in for Mascot Capsule Micro3D v3 (Vector3D), used so the game can build and run
// without the real library. There is no real 3D rendering; the vector math is real.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    // Scales the vector to length 4096 (1.0); a zero vector is left alone.
    public void unit() {
        long sq = (long) x * x + (long) y * y + (long) z * z;
        if (sq == 0) {
            return;
        }
        double len = Math.sqrt((double) sq);
        x = (int) Math.round(x * 4096.0 / len);
        y = (int) Math.round(y * 4096.0 / len);
        z = (int) Math.round(z * 4096.0 / len);
    }
}
