// Stand-in for Mascot Capsule Micro3D v3 (Effect3D), used so the game can build and run
// without the real library. There is no real 3D rendering: it only keeps what it is given.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private int shadingType;
    private Light light;
    private boolean transparency;

    public Effect3D() {
    }

    public void setShadingType(int shadingType) {
        this.shadingType = shadingType;
    }

    public void setLight(Light light) {
        this.light = light;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
