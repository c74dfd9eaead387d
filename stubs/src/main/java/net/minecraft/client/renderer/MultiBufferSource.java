// Stand-in for the vertex buffer provider (MultiBufferSource), written for this project's stand-in host.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public BufferSource() { }
        public void endBatch() { }
    }
}
