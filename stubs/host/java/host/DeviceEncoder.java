/*
 * Stand-in for the phone's hardware video encoder, for the start and the tests. Robolectric's
 * MediaCodec has 512-byte buffers; a device's encoder takes a whole frame per input buffer. This
 * registers a "video/avc" encoder whose buffers hold one YUV 4:2:0 frame of the largest video
 * size and which passes each frame on as one output sample, as Robolectric's codec does.
 */
package host;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

public class DeviceEncoder {

    public static void install(int maxWidth, int maxHeight) {
        int frameBytes = maxWidth * maxHeight * 3 / 2;
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
    }
}
