package zallanor.io;

/**
 * A mutable float vector. All arithmetic on it goes through GameData.
 */
public final class Vector3 {

    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies the components of v, so this vector stays a separate object.
     */
    public void set(Vector3 v) {
        set(v.x, v.y, v.z);
    }
}
