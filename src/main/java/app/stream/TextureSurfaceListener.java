/*
 * Base for TextureView players: keeps the view and requires start and stop alongside the surface
 * callbacks.
 */
package app.stream;

import android.view.TextureView;

public abstract class TextureSurfaceListener implements TextureView.SurfaceTextureListener {
    TextureView texture;

    TextureSurfaceListener(TextureView texture) {
        this.texture = texture;
    }

    public abstract void start();
    public abstract void stop();
}
