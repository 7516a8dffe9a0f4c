// Stand-in for Mascot Capsule Micro3D v3 (ActionTable), used so the game can build and run
// without the real library. There is no real 3D rendering: the action file is not read.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class ActionTable {
    // Fails like the real loader when the resource is missing; reads nothing from it.
    public ActionTable(String name) throws IOException {
        InputStream in = ActionTable.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        in.close();
    }
}
