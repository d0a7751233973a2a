/*
 * Stand-in for the input surface of the phone's video encoder, for the start and the tests.
 * Robolectric's MediaCodec gives no input surface and ignores the end of input, and GL draws
 * nothing here. Install these shadows of MediaCodec, EGL14 and EGLExt in the Robolectric
 * configuration: createInputSurface gives a Surface that belongs to its encoder; each
 * eglSwapBuffers on an EGL window surface made from it queues one frame into that encoder, at the
 * time that eglPresentationTimeANDROID set; signalEndOfInputStream queues the end of stream. As
 * GL gives no pixels here, a frame's bytes are blank.
 */
package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class EncoderInputSurface extends ShadowMediaCodec {
    private static final int BLANK_FRAME_BYTES = 64;
    private static final long WAIT_US = 100000;
    /** The encoder of each input surface, and of each EGL surface made from one. */
    private static final Map<Object, MediaCodec> ENCODERS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<EGLSurface, Long> TIMES_NS = Collections.synchronizedMap(new IdentityHashMap<>());

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        ENCODERS.put(surface, codec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(codec, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private static void queue(MediaCodec encoder, int size, long timeUs, int flags) {
        int index = encoder.dequeueInputBuffer(WAIT_US);
        if (index < 0) {
            throw new IllegalStateException("the encoder has no free input buffer");
        }
        ByteBuffer buffer = encoder.getInputBuffer(index);
        buffer.clear();
        buffer.put(new byte[size]);
        encoder.queueInputBuffer(index, 0, size, timeUs, flags);
    }

    @Implements(EGL14.class)
    public static class WindowSurfaces extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            MediaCodec encoder = ENCODERS.get(window);
            if (encoder != null) {
                ENCODERS.put(surface, encoder);
            }
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            MediaCodec encoder = ENCODERS.get(surface);
            if (encoder != null) {
                Long timeNs = TIMES_NS.get(surface);
                queue(encoder, BLANK_FRAME_BYTES, timeNs == null ? 0 : timeNs / 1000, 0);
            }
            return true;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            ENCODERS.remove(surface);
            TIMES_NS.remove(surface);
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class PresentationTimes {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            TIMES_NS.put(surface, timeNs);
            return true;
        }
    }
}
