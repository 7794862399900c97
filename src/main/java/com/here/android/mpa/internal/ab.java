package com.here.android.mpa.internal;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.Date;

/**
 * Contains information related to a single tile image.
 * <p>
 * Holds meta data for an individual tile while it is loading as well as
 * the tile data for use with openGL.
 */
public class ab extends ed {
    /**
     * Log tag.
     */
    private static final String e = ab.class.getName();

    //
    // constants definitions
    //
    final int a = 4;
    final int b = 4;
    final int c = 2;
    // shared GL buffer ids
    private static int G = 0;   // vertex buffer
    private static int H = 0;   // index buffer
    private static int I = 0;   // texture coordinate buffer
    private static boolean J = false;
    // data in the class
    private GeoBoundingBox w;
    private final String n;    // cache ID prefix
    private final int f;       // tile x position
    private final int g;       // tile y position
    private final int m;       // zoom level
    private final long o;      // cache id
    private final String p;    // cache key for the Bitmap cache
    private Bitmap A;          // the tile bitmap
    private o u;               // image request for loading the bitmap
    private x.b v;             // load task
    private Date t;            // last updated date
    private boolean x = false; // true if full load has been completed
    private boolean y = false; // tile valid status
    private int z = -1;        // texture id
    private FloatBuffer B;     // vertices
    private FloatBuffer D;     // texture coordinates
    private CharBuffer E;      // indices
    // number of bitmaps currently attached to tiles
    static int d = 0;

    /**
     * Alpha starts at 0 and rises by the step each drawn frame, so a new texture fades in.
     */
    private float q = 0.0f;    // alpha
    private float r = 0.1f;    // alpha step
    private long s = 0;        // time of the last drawn frame

    // default vertex positions of the tile quad
    private float[] C = new float[8];
    /**
     * Bytes per float, used to size the vertex and texture-coordinate uploads: 8 floats * 4 = 32
     * bytes.
     */
    private int F = 4;
    private boolean K = false;

    /**
     * Constructor.
     * @param x tile x position
     * @param y tile y position
     * @param zoomLevel zoom level of the tile
     * @param prefix cache ID prefix
     */
    public ab(int x, int y, int zoomLevel, String prefix) {
        super();
        // Reset runs before the final fields are assigned. It touches only mutable state.
        o();
        a();
        f = x;
        g = y;
        this.m = zoomLevel;
        this.n = prefix;
        // The same packed id as a(String, int, int, int), so p matches the string that method
        // builds for this prefix.
        o = b(x, y, zoomLevel);
        p = this.n + o;
    }

    public void a(){
        //allocate buffers
        E = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).asCharBuffer();
        D = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        B = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        F = 4;
        // setup buffer data
        E.put(0,(char) 0);
        E.put(1,(char) 2);
        E.put(2,(char) 1);
        E.put(3,(char) 1);
        E.put(4,(char) 2);
        E.put(5,(char) 3);
        // The texture v coordinate is 1 - y of the matching vertex below, flipping the bitmap
        // vertically against the vertex y axis.
        D.put(0,0.0f);
        D.put(1,1.0f);
        D.put(2,0.0f);
        D.put(3,0.0f);
        D.put(4,1.0f);
        D.put(5,1.0f);
        D.put(6,1.0f);
        D.put(7,0.0f);
        B.clear();
        //initialize to a default tile shape
        C[0] = 0;
        // A unit square at (0,0), (0,1), (1,0), (1,1). The view matrix scales and moves it per
        // tile.
        C[1] = 0;
        C[2] = 0;
        C[3] = 1;
        C[4] = 1;
        C[5] = 0;
        C[6] = 1;
        C[7] = 1;
        B.put(C);
        // Rewinds so GL reads the vertices from the start.
        B.position(0);
    }

    private float[] L = new float[16];

    /**
     * Returns false while there is no texture or while it is still fading in, and true once drawn
     * fully opaque.
     */
    public synchronized boolean a(ad renderer, float[] viewMat, final int width, final int height, final ad.c renderMode)
    {
        if (z  == -1) {
            return false;
        }

        // Converts the top-down y offset into a bottom-up one. For example, height 800, offset 100
        // and tile height 256 give 444.
        float[] translation = new float[] {h, height - (i + l)};
        Matrix.translateM(L, 0, viewMat, 0, translation[0], translation[1], 0f);
        Matrix.scaleM(L, 0, L, 0, k, l, 0f);
        // Shared buffers must exist before the draw. This runs on the GL thread.
        c();

        renderer.a(renderer.k(), z, L, B, D, E, G, I, H, q);
        c(true);

        //fade in until the tile is fully opaque
        if(q < 1.0)
        {
            // Scales the step by elapsed time before s is updated, because x() measures from the
            // previous frame.
            x();
            s = System.currentTimeMillis();
            q += r;
            // Clamped so the next frame takes the opaque branch.
            if(q > 1)
                q = 1;
            return false;
        }

        s = System.currentTimeMillis();

        //it has already been rendered with full alpha, return true
        return true;
    }

    private void x() {
        r = 0.1f;

        // if more than 10ms have passed, increase the alpha step by the number of 10ms periods
        long delta = System.currentTimeMillis() - s;
        // With s == 0 (first frame after a reset) or at most 10 ms elapsed, one period is used.
        // For example, 35 ms gives 3 periods and a step of 0.3.
        int periods = s == 0 || delta <= 10 ? 1 : (int) (delta / 10);
        r *= ((float) periods);
    }

    /**
     * Deletes the shared buffers. A later draw recreates them through c(). Needs the GL context
     * that created them.
     */
    public static void b()
    {
        if(J) {
            int[] ids = new int[1];
            ids[0] = G;

            GLES20.glDeleteBuffers(1, ids, 0);
            G = 0;

            ids[0] = I;
            GLES20.glDeleteBuffers(1, ids, 0);
            I = 0;

            ids[0] = H;
            GLES20.glDeleteBuffers(1, ids, 0);
            H = 0;

            J = false;
        }
    }
    public void c()
    {
        if(!J) {


            int[] ids = new int[1];

            // Fill the vertexBuffer with the vertices
            GLES20.glGenBuffers(1, ids, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
            G = ids[0];
            // Size in bytes: B.capacity() 8 * 4 = 32. The index upload below is 6 chars * 2 = 12
            // bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, B.capacity() * F, B,
                    GLES20.GL_STATIC_DRAW);
            // Unbinds after each upload so later GL calls do not write into these buffers.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            // Fill the vertexBuffer with the uv map
            GLES20.glGenBuffers(1, ids, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
            I = ids[0];
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, D.capacity() * F,
                    D, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            // Fill the bufferIndices we have just created
            GLES20.glGenBuffers(1, ids, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ids[0]);
            H = ids[0];
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, E.capacity() * 2, E,
                    GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

            // Set only after all three buffers exist, so they are created once for all tiles.
            J = true;
        }
    }

    /**
     * Set the offset for the mapping.
     *
     * @param x the x position on the screen
     * @param y the y position on the screen
     */
    public void a(int x, int y) {
        h = x;
        i = y;
    }


    /**
     * Set the size of the mapping.
     *
     * @param width  of the projected shape
     * @param height of the projected shape
     */
    public void b(int width, int height) {
        k = width;
        l = height;
    }


    /**
     * @return the x position of the tile
     */
    public final int d() {
        return this.f;
    }

    /**
     * @return the y position of the tile
     */
    public final int e() {
        return this.g;
    }

    /**
     * @return the zoom level of the tile
     */
    public final int f() {
        return this.m;
    }

    public String g() {
        return p;
    }

    /**
     * Build the cache ID for a tile at the specified address.
     *
     * @param prefix the prefix
     * @param tileX  the tile x position
     * @param tileY  the tile y position
     * @param zoom   the tile zoom level
     * @return the cache ID as a string
     */
    public static String a(String prefix, int tileX, int tileY, int zoom) {
        // Packs x above bit 50, y at bits 25 and up, and zoom in the low 25 bits. For example,
        // (1,2,3) gives 2^50 + 2^26 + 3. Ids stay distinct only while y and zoom are non-negative
        // and below 2^25.
        final long tileId = ((long) tileX << 25L) + tileY;
        return prefix + ((tileId << 25L) + zoom);
    }

    /**
     * @return the last-updated date/time
     */
    public Date h() {
        // Returns a copy so callers cannot change the stored date.
        return this.t != null ? new Date(this.t.getTime()) : null;
    }

    /**
     * Set the last-updated date/time for the tile.
     *
     * @param date the GMT date/time
     */
    public void a(Date date) {
        this.t = date != null ? new Date(date.getTime()) : null;
    }

    /**
     * @return the image request associated with the tile (if any)
     */
    public o i() {
        return this.u;
    }

    /**
     * Set the image request associated with the tile.
     *
     * @param request the image request
     */
    public void a(o request) {
        this.u = request;
    }

    /**
     * @return load task associated with the tile (if any)
     */
    public synchronized x.b j() {
        return this.v;
    }

    /**
     * Set the load task associated with the tile.
     *
     * @param task the load task
     */
    public synchronized void a(x.b task) {
        this.v = task;
    }

    /**
     * Cancel the current image request (if any).
     */
    public void k() {
        o request = this.u;
        if (request != null) {
            request.a(true);
            this.u.a((ca) null);
        }
    }

    /**
     * @return the geographic boundary associated with the bitmap (if available)
     */
    public synchronized GeoBoundingBox l() {
        return this.w;
    }

    /**
     * Set the geographic boundary the bitmap represents.
     *
     * @param bounds the bounding box
     */
    public synchronized void a(GeoBoundingBox bounds) {
        this.w = bounds;
    }

    /**
     * @return the bitmap currently attached to the tile
     */
    public synchronized Bitmap m() {
        return this.A;
    }

    public String n() {
        // For example, tile (2,3) at zoom 4 gives "2|3|4|IMAGE".
        return this.f + "|" + this.g + "|" + this.m + "|IMAGE";
    }
    /**
     * Set the bitmap for the tile.
     *
     * @param bitmap the bitmap image
     */
    public void a(Bitmap bitmap) {
        // A null bitmap is ignored, so this never detaches the current one.
        if(bitmap != null) {
            synchronized (this) {
                // Passing the attached bitmap again does nothing. A different one recycles the old
                // bitmap first, keeping d in step.
                if (this.A != bitmap) {
                    if (this.A != null) {
                        this.A.recycle();
                        this.A = null;
                        d--;
                    }
                    if (bitmap != null) {
                        this.A = bitmap;
                        d++;
                    }
                }
            }
        }
    }

    /**
     * Reset the tile data (cancel requests, release bitmap resources, reset bounding box and set
     * default values).
     */
    public synchronized void o() {
        // Reset used both by the constructor and on reuse of the tile.
        y = false;

        // -1 means no texture; drawing returns false until one is set.
        z = -1;
        if (u != null) {
            synchronized (u) {
                // Cancel the current request.
                k();
                u.e();
                u = null;
            }
        }
        if (v != null) {
            // Cancel the current load task.
            v.cancel(false);
        }
        if (A != null) {
            // Release the current bitmap resources if any.
            synchronized (A) {
                A.recycle();
                A = null;
                d--;
            }
        }

        // Existing bounds are kept. Only a missing box is filled with one spanning the full
        // latitude and longitude range.
        if(w == null)
        {
            w = new GeoBoundingBox(new GeoCoordinate(90.0,180.0),
                    new GeoCoordinate(-90.0, -180.0));
        }

        // Set default values
        this.t = null;
        this.x = false;
        j = 0.0f;
        i = 0.0f;
        h = 0.0f;
        l = 0.0f;
        k = 0.0f;
        // Restarts the fade so the next texture appears from transparent.
        q = 0.0f;
        s = 0;
    }

    /**
     * Get the prefix used for the cache ID for this tile.
     *
     * @return the prefix
     */
    public String p() {
        return this.n;
    }

    /**
     * @return a flag indicating that tile downloading and decoding is complete
     */
    public final boolean q() {
        return this.x;
    }

    /**
     * Set the tile loaded flag
     *
     * @param loaded new tile loaded flag
     */
    public void a(boolean loaded) {
        this.x = loaded;
    }

    /**
     * Compare tiles.
     *
     * @return true if the tile is referencing the same tile
     */
    @Override
    public boolean equals(Object other) {
        // Tiles match on x, y and zoom only. The prefix is ignored, consistent with hashCode.
        if (!(other instanceof ab)) {
            return false;
        }
        final ab tile = (ab) other;
        return a(tile.f, tile.g, tile.m);
    }

    /**
     * Generate a tile hash code.
     *
     * @return the tile hash code
     */
    @Override
    public int hashCode() {
        // For example, (2,3,4) gives 2003004. Larger y values can collide, which equals still
        // resolves.
        return this.f * 1000000 + this.g * 1000 + this.m;
    }

    /**
     * Test if this tile matches the specified address.
     *
     * @param tileX the tile x position
     * @param tileY the tile y position
     * @param zoom  the zoom level
     * @return true if this tile matches
     */
    public final boolean a(int tileX, int tileY, int zoom) {
        return tileX == this.f && tileY == this.g && zoom == this.m;
    }

    /**
     * Generate a textual tile descriptor.
     *
     * @return the tile descriptor as a string
     */
    @Override
    public String toString() {
        return f + "-" + g + "-" + m;
    }

    /**
     * @return a flag indicating that tile position is valid
     */
    public final boolean r() {
        return this.y;
    }

    /**
     * @param valid set true valid status of the tile position
     */
    public void b(boolean valid) {
        this.y = valid;
    }


    /**
     * A valid texture resets alpha so each new texture fades in.
     */
    public synchronized void a(int textureID){
        this.z = textureID;
        if (this.z != -1) {
            q = 0.0f;
        }
    }

    public synchronized int s(){
        return this.z;
    }

    /**
     * Utility fxn to create a long ID from tile position and zoom level
     * @param x tile x position
     * @param y tile y position
     * @param zoom zoom level
     * @return the ID
     */
    public static Long b(int x, int y, int zoom) {
        // The invalid address is logged but an id is still returned.
        if (x == -1 && y == -1 && zoom == -1){
            Log.wtf("BAD", "bad id");
        }
        return ((((long) x << 25) + y) << 25) + zoom;
    }

    /**
     * used to retrive a cache Id;
     * @return the cache id
     */
    public Long t() {
        return this.o;
    }

    public boolean u() {
        return K;
    }

    public void c(boolean drawn) {
        this.K = drawn;
    }

    private int[] M = new int[1];

    /**
     * Uploads the attached bitmap once, when there is no texture yet. Returns -1 when there is
     * nothing to upload or the upload failed. Must run on the GL thread.
     */
    public synchronized int v() {
        int textureHandle = -1;

        if (A != null && z == -1) {
            // Generate a texture object
            GLES20.glGenTextures(1, M, 0);

            textureHandle = M[0];
            if (textureHandle != -1) {
                // Load the texture
                if (!a(textureHandle, A)) {
                    // Delete texture if load failed

                    int[] textures = new int[1];
                    textures[0] = textureHandle;
                    GLES20.glDeleteTextures(1, textures, 0);
                    return (-1);
                }
                a(textureHandle);
                // After a successful upload the bitmap is recycled and dropped, so m() returns
                // null. On failure it is kept for another attempt.
                A.recycle();
                A = null;
                d--;
            }
        }
        return textureHandle;
    }

    /**
     * Returns false for a null bitmap or a GL error after binding or uploading. Blending is
     * enabled globally here, which the alpha fade relies on.
     */
    private synchronized boolean a(final int texture, final Bitmap bitmap) {
        boolean textureLoaded = true;
        int glError = GLES20.GL_NO_ERROR;

        Bitmap tBitmap = bitmap;
        if (tBitmap == null) {
            Log.e(e, "Bitmap is null.");
            textureLoaded = false;
        } else {
            // Enable blending for combining colors when there is transparency
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            // Bind to the texture in OpenGL
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

            // Check for GL errors
            glError = GLES20.glGetError();
            if (glError != GLES20.GL_NO_ERROR) {
                Log.e(e, "Texture Bind GLError: " + glError);
                textureLoaded = false;
            } else {
                // Set filtering
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                        GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                        GLES20.GL_LINEAR);
                // Set wrapping mode
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                        GLES20.GL_CLAMP_TO_EDGE);
                // Clamping stops edge texels from sampling the opposite border, which would show
                // at tile seams.
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                        GLES20.GL_CLAMP_TO_EDGE);
                // Load the bitmap into the bound texture.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tBitmap, 0);

                glError = GLES20.glGetError();
                if (glError != GLES20.GL_NO_ERROR) {
                    Log.e(e, "texImage2D GLError: " + glError);
                    textureLoaded = false;
                }
            }
        }
        return textureLoaded;
    }
    /**
     * Returns the count kept by a(Bitmap).
     */
    public static int w(){
        return d;
    }


}
