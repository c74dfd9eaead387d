// Stand-in for a picture-in-picture element (PictureInPictureRenderState), written for this project's stand-in host.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface PictureInPictureRenderState {
    int x0();
    int y0();
    int x1();
    int y1();
    float scale();
    ScreenRectangle scissorArea();
    ScreenRectangle bounds();

    /** The element's rectangle, cut to the scissor area when there is one (null when they do not meet). */
    static ScreenRectangle getBounds(int x0, int y0, int x1, int y1, ScreenRectangle scissorArea) {
        ScreenRectangle r = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        if (scissorArea == null) return r;
        int l = Math.max(r.left(), scissorArea.left()), t = Math.max(r.top(), scissorArea.top());
        int rr = Math.min(r.right(), scissorArea.right()), b = Math.min(r.bottom(), scissorArea.bottom());
        return rr > l && b > t ? new ScreenRectangle(l, t, rr - l, b - t) : null;
    }
}
