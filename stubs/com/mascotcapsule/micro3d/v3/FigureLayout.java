// Stand-in for Mascot Capsule Micro3D v3 (FigureLayout), used so the game can build and run
// without the real library. There is no real 3D rendering: it only keeps what it is given.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans affineTrans;
    private int near;
    private int far;
    private int angle;
    private int centerX;
    private int centerY;

    public FigureLayout() {
    }

    public void setAffineTrans(AffineTrans affineTrans) {
        this.affineTrans = affineTrans;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public void setCenter(int x, int y) {
        this.centerX = x;
        this.centerY = y;
    }
}
