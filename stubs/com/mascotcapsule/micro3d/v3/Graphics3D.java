// Stand-in for Mascot Capsule Micro3D v3 (Graphics3D), used so the game can build and run
// without the real library. There is no real 3D rendering: every call draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public Graphics3D() {
    }

    public void bind(Graphics g) {
    }

    public void release(Graphics g) {
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
                                 int command, int count, int[] vertices, int[] normals,
                                 int[] textureCoords, int[] colors) {
    }
}
