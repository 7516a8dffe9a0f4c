// Stand-in for Mascot Capsule Micro3D v3 (Texture), used so the game can build and run
// without the real library. There is no real 3D rendering: the image file is not read.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
    private boolean forModel;

    // Fails like the real loader when the resource is missing; reads nothing from it.
    public Texture(String name, boolean forModel) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        in.close();
        this.forModel = forModel;
    }
}
