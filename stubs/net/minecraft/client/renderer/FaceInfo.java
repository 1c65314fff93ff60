// Stand-in for Minecraft's net.minecraft.client.renderer.FaceInfo: only the members Punchy calls. For each face, the
// four corners of a box face in counter-clockwise order seen from outside: top-left, bottom-left, bottom-right,
// top-right (Y up), each corner naming which bound (min/max) it takes on every axis.
package net.minecraft.client.renderer;

import net.minecraft.core.Direction;

public enum FaceInfo {
    DOWN(corner(false, false, true), corner(false, false, false), corner(true, false, false), corner(true, false, true)),
    UP(corner(false, true, false), corner(false, true, true), corner(true, true, true), corner(true, true, false)),
    NORTH(corner(true, true, false), corner(true, false, false), corner(false, false, false), corner(false, true, false)),
    SOUTH(corner(false, true, true), corner(false, false, true), corner(true, false, true), corner(true, true, true)),
    WEST(corner(false, true, false), corner(false, false, false), corner(false, false, true), corner(false, true, true)),
    EAST(corner(true, true, true), corner(true, false, true), corner(true, false, false), corner(true, true, false));

    private final VertexInfo[] vertices;

    FaceInfo(VertexInfo... vertices) {
        this.vertices = vertices;
    }

    private static VertexInfo corner(boolean maxX, boolean maxY, boolean maxZ) {
        return new VertexInfo(maxX ? Constants.MAX_X : Constants.f_108996_,
            maxY ? Constants.MAX_Y : Constants.f_108995_,
            maxZ ? Constants.MAX_Z : Constants.f_108994_);
    }

    // fromFacing
    public static FaceInfo m_108984_(Direction direction) {
        switch (direction) {
            case DOWN:
                return DOWN;
            case UP:
                return UP;
            case NORTH:
                return NORTH;
            case SOUTH:
                return SOUTH;
            case WEST:
                return WEST;
            default:
                return EAST;
        }
    }

    // getVertexInfo
    public VertexInfo m_108982_(int index) {
        return vertices[index];
    }

    public static final class VertexInfo {
        public final int f_108998_;
        public final int f_108999_;
        public final int f_109000_;

        VertexInfo(int xFace, int yFace, int zFace) {
            f_108998_ = xFace;
            f_108999_ = yFace;
            f_109000_ = zFace;
        }
    }

    /**
     * These indices differ from Minecraft's, which takes each bound's index from Direction's 3D
     * data value (MIN_Y 0, MAX_Y 1, MIN_Z 2, MAX_Z 3, MIN_X 4, MAX_X 5) and makes the MAX_*
     * constants public. An array laid out the Minecraft way is therefore read wrongly with these.
     */
    public static final class Constants {
        // MIN_Z
        public static final int f_108994_ = 0;
        // MIN_Y
        public static final int f_108995_ = 1;
        // MIN_X
        public static final int f_108996_ = 2;
        private static final int MAX_Z = 3;
        private static final int MAX_Y = 4;
        private static final int MAX_X = 5;
    }
}
