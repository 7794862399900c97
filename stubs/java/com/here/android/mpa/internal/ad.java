/*
 * Stand-in for an internal class of the HERE SDK (a map engine and renderer, not rebuilt): the
 * tile renderer; drawing is left to the engine, so it draws nothing.
 */
package com.here.android.mpa.internal;

import java.nio.CharBuffer;
import java.nio.FloatBuffer;

public class ad {
	public static class c {
	}

	public int k() {
		return 0;
	}

	public void a(int program, int texture, float[] matrix, FloatBuffer vertices, FloatBuffer textureCoordinates,
			CharBuffer indices, int vertexBuffer, int textureBuffer, int indexBuffer, float alpha) {
	}
}
