// Stand-in for Mascot Capsule Micro3D v3 (ActionTable), used so the game can build and run
// without the real library. There is no real 3D rendering: the action file is not read.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {
    public ActionTable(String name) throws IOException {
        Figure.requireResource(name);
    }
}
