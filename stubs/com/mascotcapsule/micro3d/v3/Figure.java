// Stand-in for Mascot Capsule Micro3D v3 (Figure), used so the game can build and run
// without the real library. There is no real 3D rendering: the model file is not read.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {
    private Texture texture;
    private ActionTable actionTable;
    private int action;
    private int frame;

    public Figure(String name) throws IOException {
        requireResource(name);
    }

    // Fails like the real loaders when the resource is missing; reads nothing from it.
    static void requireResource(String name) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        in.close();
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void setPosture(ActionTable actionTable, int action, int frame) {
        this.actionTable = actionTable;
        this.action = action;
        this.frame = frame;
    }
}
