/*
 * Addition to Robolectric's MediaMuxer, for the start and the tests. Robolectric's muxer writes only
 * the bytes of each sample into the file, so a file does not tell its samples apart. This shadow
 * writes as Robolectric's does and also counts, for each file that it writes, the samples of each
 * track by the track's mime type; the count follows the file when it is renamed. Install it as
 * the MediaMuxer shadow of the Robolectric configuration.
 */
package host;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMuxer.class)
public class MuxerSamples extends ShadowMediaMuxer {
    /** Sample counts by mime type, for each written file by its file key, and for each open muxer. */
    private static final Map<Object, Map<String, Integer>> FILES = new ConcurrentHashMap<>();
    private static final Map<Long, Map<String, Integer>> MUXERS = new ConcurrentHashMap<>();
    private static final Map<Long, Map<Integer, String>> TRACK_MIMES = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer muxer;

    @Implementation
    @Override
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        Map<String, Integer> counts = Collections.synchronizedMap(new TreeMap<>());
        FILES.put(fileKey(new File(path)), counts);
        long handle = ReflectionHelpers.getField(muxer, "mNativeObject");
        MUXERS.put(handle, counts);
        TRACK_MIMES.put(handle, new ConcurrentHashMap<>());
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        int track = ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
        TRACK_MIMES.get(handle).put(track, (String) values[Arrays.asList(keys).indexOf(MediaFormat.KEY_MIME)]);
        return track;
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        ShadowMediaMuxer.nativeWriteSampleData(handle, track, buffer, offset, size, timeUs, flags);
        MUXERS.get(handle).merge(TRACK_MIMES.get(handle).get(track), 1, Integer::sum);
    }

    /** The samples of each track, by mime type, that a muxer wrote into this file; empty if none did. */
    public static Map<String, Integer> samples(File file) {
        Map<String, Integer> counts = FILES.get(fileKey(file));
        return counts == null ? Collections.emptyMap() : counts;
    }

    private static Object fileKey(File file) {
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
