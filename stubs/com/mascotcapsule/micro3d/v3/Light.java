// Stand-in for Mascot Capsule Micro3D v3 (Light), used so the game can build and run
// without the real library. There is no real 3D rendering: it only keeps what it is given.
package com.mascotcapsule.micro3d.v3;

public class Light {
    private Vector3D direction;
    private int directionalIntensity;
    private int ambientIntensity;

    public Light(Vector3D direction, int directionalIntensity, int ambientIntensity) {
        this.direction = direction;
        this.directionalIntensity = directionalIntensity;
        this.ambientIntensity = ambientIntensity;
    }
}
