package net.dorderel.rawvideo;

import java.io.IOException;
import java.io.Serializable;

/**
 * A recording in the raw format; it travels between screens as an Intent extra.
 */
public interface RawDataSource extends Serializable {
	RawReader openReader() throws IOException;

	RawWriter openWriter() throws IOException;
}
