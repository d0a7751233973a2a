/*
 * Stand-in for the phone's media extractor, for the start and the tests: Robolectric's has no
 * tracks unless it is given them, reads them in buffer-sized pieces and ignores seekTo. Install it
 * as the MediaExtractor shadow of the Robolectric configuration. It reads the MP4 file (a music
 * asset) from the file descriptor that the app hands it, finds its audio track with the served
 * mp4parser isoparser, and gives that track's samples one at a time, as the phone does: format
 * (mime, sample rate, channel count), sample data, sync flag, advance, and seekTo the sample at or
 * before a time. Audio samples are all sync samples.
 */
package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class MusicExtractor {
    private MediaFormat format;
    private final List<ByteBuffer> samples = new ArrayList<>();
    private final List<Long> timesUs = new ArrayList<>();
    private int current;
    private boolean selected;

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        byte[] file = new byte[(int) length];
        // Reads at absolute positions, so the descriptor stays where the app left it.
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer into = ByteBuffer.wrap(file);
        while (into.hasRemaining() && channel.read(into, offset + into.position()) > 0) {
        }
        IsoFile iso = new IsoFile(Channels.newChannel(new ByteArrayInputStream(file)));
        for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
            if (!"soun".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                continue;
            }
            SampleTableBox table = track.getSampleTableBox();
            AudioSampleEntry entry = (AudioSampleEntry) table.getSampleDescriptionBox().getSampleEntry();
            String mime = "mp4a".equals(entry.getType()) ? "audio/mp4a-latm" : "audio/" + entry.getType();
            format = MediaFormat.createAudioFormat(mime, (int) entry.getSampleRate(), entry.getChannelCount());
            long timescale = track.getMediaBox().getMediaHeaderBox().getTimescale();
            long[] durations = TimeToSampleBox.blowupTimeToSamples(table.getTimeToSampleBox().getEntries());
            long[] chunkOffsets = table.getChunkOffsetBox().getChunkOffsets();
            long[] samplesPerChunk = table.getSampleToChunkBox().blowup(chunkOffsets.length);
            long time = 0;
            for (int chunk = 0; chunk < chunkOffsets.length; chunk++) {
                int position = (int) chunkOffsets[chunk];
                for (int i = 0; i < samplesPerChunk[chunk]; i++) {
                    int size = (int) table.getSampleSizeBox().getSampleSizeAtIndex(samples.size());
                    timesUs.add(time * 1000000 / timescale);
                    time += durations[samples.size()];
                    samples.add(ByteBuffer.wrap(file, position, size).slice());
                    position += size;
                }
            }
            return;
        }
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected = false;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        current = 0;
        while (current + 1 < timesUs.size() && timesUs.get(current + 1) <= timeUs) {
            current++;
        }
    }

    /** Puts the current sample at offset: the buffer's position is then offset, its limit the sample's end. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!selected || current >= samples.size()) {
            return -1;
        }
        ByteBuffer sample = samples.get(current).duplicate();
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.limit(buffer.position());
        buffer.position(offset);
        return buffer.remaining();
    }

    @Implementation
    protected int getSampleFlags() {
        return selected && current < samples.size() ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        if (selected && current < samples.size()) {
            current++;
        }
        return selected && current < samples.size();
    }
}
