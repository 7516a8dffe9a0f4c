// Stand-in for Mascot Capsule Micro3D v3 (Texture), used so the game can build and run
// without the real library. There is no real 3D rendering: the image file is not read.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    private boolean forModel;

    public Texture(String name, boolean forModel) throws IOException {
        Figure.requireResource(name);
        this.forModel = forModel;
    }
}
