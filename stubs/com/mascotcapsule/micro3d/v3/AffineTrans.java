// Stand-in for Mascot Capsule Micro3D v3 (AffineTrans), used so the game can build and run
// without the real library. There is no real 3D rendering; the matrix math is real.
// A 3x4 matrix in fixed point (4096 = 1.0); angles use 4096 units per full turn.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
        setIdentity();
    }

    public void setIdentity() {
        set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
    }

    public void set(int m00, int m01, int m02, int m03,
                    int m10, int m11, int m12, int m13,
                    int m20, int m21, int m22, int m23) {
        this.m00 = m00;
        this.m01 = m01;
        this.m02 = m02;
        this.m03 = m03;
        this.m10 = m10;
        this.m11 = m11;
        this.m12 = m12;
        this.m13 = m13;
        this.m20 = m20;
        this.m21 = m21;
        this.m22 = m22;
        this.m23 = m23;
    }

    // Writes the 12 entries row by row: m00 m01 m02 m03 m10 ... m23.
    public void get(int[] out) {
        out[0] = m00;
        out[1] = m01;
        out[2] = m02;
        out[3] = m03;
        out[4] = m10;
        out[5] = m11;
        out[6] = m12;
        out[7] = m13;
        out[8] = m20;
        out[9] = m21;
        out[10] = m22;
        out[11] = m23;
    }

    public void rotationX(int angle) {
        int c = cos(angle);
        int s = sin(angle);
        set(4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0);
    }

    public void rotationY(int angle) {
        int c = cos(angle);
        int s = sin(angle);
        set(c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0);
    }

    public void rotationZ(int angle) {
        int c = cos(angle);
        int s = sin(angle);
        set(c, -s, 0, 0, s, c, 0, 0, 0, 0, 4096, 0);
    }

    // Rotation by angle about axis, which should have length 4096. The translation is cleared.
    public void setRotation(Vector3D axis, int angle) {
        long c = cos(angle);
        long s = sin(angle);
        long t = 4096 - c;
        long x = axis.x;
        long y = axis.y;
        long z = axis.z;
        long one = 1L << 24;
        set(fx24(c * one + t * x * x),
            fx24(t * x * y - s * z * 4096),
            fx24(t * x * z + s * y * 4096),
            0,
            fx24(t * x * y + s * z * 4096),
            fx24(c * one + t * y * y),
            fx24(t * y * z - s * x * 4096),
            0,
            fx24(t * x * z - s * y * 4096),
            fx24(t * y * z + s * x * 4096),
            fx24(c * one + t * z * z),
            0);
    }

    // this = this x a
    public void mul(AffineTrans a) {
        mul(this, a);
    }

    // this = a x b; a or b may be this.
    public void mul(AffineTrans a, AffineTrans b) {
        set(fx((long) a.m00 * b.m00 + (long) a.m01 * b.m10 + (long) a.m02 * b.m20),
            fx((long) a.m00 * b.m01 + (long) a.m01 * b.m11 + (long) a.m02 * b.m21),
            fx((long) a.m00 * b.m02 + (long) a.m01 * b.m12 + (long) a.m02 * b.m22),
            fx((long) a.m00 * b.m03 + (long) a.m01 * b.m13 + (long) a.m02 * b.m23) + a.m03,
            fx((long) a.m10 * b.m00 + (long) a.m11 * b.m10 + (long) a.m12 * b.m20),
            fx((long) a.m10 * b.m01 + (long) a.m11 * b.m11 + (long) a.m12 * b.m21),
            fx((long) a.m10 * b.m02 + (long) a.m11 * b.m12 + (long) a.m12 * b.m22),
            fx((long) a.m10 * b.m03 + (long) a.m11 * b.m13 + (long) a.m12 * b.m23) + a.m13,
            fx((long) a.m20 * b.m00 + (long) a.m21 * b.m10 + (long) a.m22 * b.m20),
            fx((long) a.m20 * b.m01 + (long) a.m21 * b.m11 + (long) a.m22 * b.m21),
            fx((long) a.m20 * b.m02 + (long) a.m21 * b.m12 + (long) a.m22 * b.m22),
            fx((long) a.m20 * b.m03 + (long) a.m21 * b.m13 + (long) a.m22 * b.m23) + a.m23);
    }

    // View matrix for a camera at position looking along the direction look, with up as the
    // up hint. Rows: x = look x up (screen right), y = look x right (screen down), z = look.
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        Vector3D z = new Vector3D(look.x, look.y, look.z);
        z.unit();
        Vector3D x = unitCross(z, up);
        Vector3D y = unitCross(z, x);
        set(x.x, x.y, x.z, -dot(x, position),
            y.x, y.y, y.z, -dot(y, position),
            z.x, z.y, z.z, -dot(z, position));
    }

    public Vector3D transform(Vector3D v) {
        return new Vector3D(
            fx((long) m00 * v.x + (long) m01 * v.y + (long) m02 * v.z) + m03,
            fx((long) m10 * v.x + (long) m11 * v.y + (long) m12 * v.z) + m13,
            fx((long) m20 * v.x + (long) m21 * v.y + (long) m22 * v.z) + m23);
    }

    private static int cos(int angle) {
        return (int) Math.round(Math.cos(angle * (2 * Math.PI) / 4096) * 4096);
    }

    private static int sin(int angle) {
        return (int) Math.round(Math.sin(angle * (2 * Math.PI) / 4096) * 4096);
    }

    // Fixed-point product back to 4096 = 1.0, rounded to nearest.
    private static int fx(long v) {
        return (int) ((v + 2048) >> 12);
    }

    private static int fx24(long v) {
        return (int) ((v + (1L << 23)) >> 24);
    }

    private static int dot(Vector3D a, Vector3D b) {
        return fx((long) a.x * b.x + (long) a.y * b.y + (long) a.z * b.z);
    }

    // a x b scaled to length 4096 (zero if a and b are parallel).
    private static Vector3D unitCross(Vector3D a, Vector3D b) {
        long x = (long) a.y * b.z - (long) a.z * b.y;
        long y = (long) a.z * b.x - (long) a.x * b.z;
        long z = (long) a.x * b.y - (long) a.y * b.x;
        double len = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (len == 0) {
            return new Vector3D(0, 0, 0);
        }
        return new Vector3D((int) Math.round(x * 4096.0 / len),
                            (int) Math.round(y * 4096.0 / len),
                            (int) Math.round(z * 4096.0 / len));
    }
}
