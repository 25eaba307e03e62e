package player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a recording as an MP4 file (ISO base media file format): an MPEG-4 Part 2 video track
 * with one sample per frame, timed by the frame rate, and an 8 kHz mono G.711 A-law audio track.
 * The media goes into the file as it is handed over; finish writes the index (moov).
 * Video before the stream's first headers (visual object sequence, video object layer) cannot be
 * decoded and is left out; the headers in front of the first frame are the decoder's
 * configuration in the esds.
 */
class Mp4Writer {
	private static final int MOVIE_TIMESCALE = 1000;
	private static final int AUDIO_RATE = 8000;
	private static final int VOS_START_CODE = 0xB0;
	/** Video object (0x00-0x1F) and video object layer (0x20-0x2F) start codes. */
	private static final int LAST_VOL_START_CODE = 0x2F;
	private static final int VOP_START_CODE = 0xB6;
	/** The esds's object type (MPEG-4 Visual) and stream type (visual, shifted, reserved bit set). */
	private static final int OBJECT_TYPE_MPEG4_VISUAL = 0x20;
	private static final int STREAM_TYPE_VISUAL = 0x11;
	private static final int[] MATRIX = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};

	private final RandomAccessFile file;
	private final long mdatOffset;
	private final int framerate;
	private final int width;
	private final int height;

	/** Video bytes not written yet: the frame under way, from its first byte. */
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	/** How much of frame has been looked through for start codes. */
	private int scanned;
	/** Whether the stream's headers have come, so that frame starts where a sample does. */
	private boolean headed;
	/** Where the VOP start code's last byte is in frame, -1 before it comes. */
	private int vop = -1;
	private byte[] config;

	private final List<Long> videoOffsets = new ArrayList<Long>();
	private final List<Integer> videoSizes = new ArrayList<Integer>();
	private final List<Integer> syncSamples = new ArrayList<Integer>();
	private final List<Long> audioOffsets = new ArrayList<Long>();
	private final List<Integer> audioSizes = new ArrayList<Integer>();

	Mp4Writer(String path, int framerate, int width, int height) throws IOException {
		file = new RandomAccessFile(path, "rw");
		file.setLength(0);
		this.framerate = framerate;
		this.width = width;
		this.height = height;
		file.write(new Box("ftyp").text("isom").i32(0x200).text("isom").text("mp41").bytes());
		mdatOffset = file.getFilePointer();
		// Its size is set by finish.
		file.write(new Box("mdat").bytes());
	}

	/** Takes n bytes of the video stream; a frame is written when the next start code comes. */
	void writeVideo(byte[] data, int n) throws IOException {
		frame.write(data, 0, n);
		byte[] bytes = frame.toByteArray();
		int start = headed ? 0 : -1;
		for (int i = Math.max(scanned, 3); i < bytes.length; i++) {
			if (bytes[i - 3] != 0 || bytes[i - 2] != 0 || bytes[i - 1] != 1) {
				continue;
			}
			int code = bytes[i] & 0xFF;
			if (start < 0) {
				if (code == VOS_START_CODE || code <= LAST_VOL_START_CODE) {
					start = i - 3;
				}
			} else if (vop >= 0) {
				writeFrame(bytes, start, i - 3);
				start = i - 3;
				vop = -1;
			}
			if (start >= 0 && code == VOP_START_CODE) {
				vop = i;
			}
		}
		headed = start >= 0;
		if (!headed) {
			// Kept in case a start code begins there.
			start = Math.max(bytes.length - 3, 0);
		}
		frame.reset();
		frame.write(bytes, start, bytes.length - start);
		scanned = bytes.length - start;
		if (vop >= 0) {
			vop -= start;
		}
	}

	/** Takes n bytes of A-law audio, one byte a sample. */
	void writeAudio(byte[] data, int n) throws IOException {
		audioOffsets.add(file.getFilePointer());
		audioSizes.add(n);
		file.write(data, 0, n);
	}

	/** Writes the last frame and the index, and closes the file. */
	void finish() throws IOException {
		try {
			if (vop >= 0) {
				writeFrame(frame.toByteArray(), 0, frame.size());
			}
			long end = file.getFilePointer();
			file.seek(mdatOffset);
			file.writeInt((int) (end - mdatOffset));
			file.seek(end);
			file.write(moov());
		} finally {
			file.close();
		}
	}

	private void writeFrame(byte[] bytes, int from, int to) throws IOException {
		if (config == null) {
			config = Arrays.copyOfRange(bytes, from, vop - 3);
		}
		videoOffsets.add(file.getFilePointer());
		videoSizes.add(to - from);
		// vop_coding_type 0: an intra frame.
		if ((bytes[vop + 1] & 0xC0) == 0) {
			syncSamples.add(videoSizes.size());
		}
		file.write(bytes, from, to - from);
	}

	private byte[] moov() {
		int frames = videoSizes.size();
		int samples = 0;
		for (int size : audioSizes) {
			samples += size;
		}
		int videoDuration = (int) ((long) frames * MOVIE_TIMESCALE / framerate);
		int audioDuration = (int) ((long) samples * MOVIE_TIMESCALE / AUDIO_RATE);

		Box mp4v = new Box("mp4v").zeros(6).i16(1).zeros(16).i16(width, height)
				.i32(0x00480000, 0x00480000, 0).i16(1).zeros(32).i16(0x18, 0xFFFF);
		byte[] decoderConfig = descriptor(4, new byte[] {OBJECT_TYPE_MPEG4_VISUAL, STREAM_TYPE_VISUAL,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, descriptor(5, config == null ? new byte[0] : config));
		mp4v.add(new Box("esds", 0).put(descriptor(3, new byte[] {0, 1, 0}, decoderConfig,
				descriptor(6, new byte[] {2}))));
		Box stss = new Box("stss", 0).i32(syncSamples.size());
		for (int sample : syncSamples) {
			stss.i32(sample);
		}
		Box videoSizesBox = new Box("stsz", 0).i32(0, frames);
		Box videoChunks = new Box("stco", 0).i32(frames);
		for (int i = 0; i < frames; i++) {
			videoSizesBox.i32(videoSizes.get(i));
			videoChunks.i32((int) (long) videoOffsets.get(i));
		}
		Box video = track(1, videoDuration, 0, width, height, framerate, frames, "vide",
				new Box("vmhd", 1).zeros(8), mp4v, new Box("stts", 0).i32(1, frames, 1), stss,
				new Box("stsc", 0).i32(1, 1, 1, 1), videoSizesBox, videoChunks);

		Box alaw = new Box("alaw").zeros(6).i16(1).zeros(8).i16(1, 16, 0, 0).i32(AUDIO_RATE << 16);
		// A chunk for each handing over; a table row where the chunk's size changes.
		Box audioChunkRows = new Box("stsc", 0);
		Box audioChunks = new Box("stco", 0).i32(audioSizes.size());
		List<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < audioSizes.size(); i++) {
			if (i == 0 || !audioSizes.get(i).equals(audioSizes.get(i - 1))) {
				rows.add(i);
			}
			audioChunks.i32((int) (long) audioOffsets.get(i));
		}
		audioChunkRows.i32(rows.size());
		for (int row : rows) {
			audioChunkRows.i32(row + 1, audioSizes.get(row), 1);
		}
		Box audio = track(2, audioDuration, 0x0100, 0, 0, AUDIO_RATE, samples, "soun",
				new Box("smhd", 0).i16(0, 0), alaw, new Box("stts", 0).i32(1, samples, 1),
				new Box("stsz", 0).i32(1, samples), audioChunkRows, audioChunks);

		return new Box("moov").add(new Box("mvhd", 0).i32(0, 0, MOVIE_TIMESCALE,
				Math.max(videoDuration, audioDuration), 0x00010000).i16(0x0100).zeros(10).i32(MATRIX)
				.zeros(24).i32(3), video, audio).bytes();
	}

	private static Box track(int id, int duration, int volume, int width, int height, int timescale,
			int mediaDuration, String handler, Box mediaHeader, Box entry, Box... tables) {
		Box dinf = new Box("dinf").add(new Box("dref", 0).i32(1).add(new Box("url ", 1)));
		Box stbl = new Box("stbl").add(new Box("stsd", 0).i32(1).add(entry)).add(tables);
		return new Box("trak").add(new Box("tkhd", 3).i32(0, 0, id, 0, duration).zeros(8)
				.i16(0, 0, volume, 0).i32(MATRIX).i32(width << 16, height << 16),
				new Box("mdia").add(new Box("mdhd", 0).i32(0, 0, timescale, mediaDuration)
						// Language "und".
						.i16(0x55C4, 0),
						new Box("hdlr", 0).i32(0).text(handler).zeros(13),
						new Box("minf").add(mediaHeader, dinf, stbl)));
	}

	/** An MPEG-4 descriptor: its tag, its size in four bytes, its body. */
	private static byte[] descriptor(int tag, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size = 0;
		for (byte[] part : parts) {
			size += part.length;
		}
		out.write(tag);
		for (int shift = 21; shift > 0; shift -= 7) {
			out.write(0x80 | size >> shift & 0x7F);
		}
		out.write(size & 0x7F);
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/** A box being built: its fields and boxes go into its body, bytes puts its header in front. */
	private static class Box {
		private final String type;
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();

		Box(String type) {
			this.type = type;
		}

		/** A full box: version 0 and the flags. */
		Box(String type, int flags) {
			this(type);
			i32(flags);
		}

		Box i32(int... values) {
			for (int value : values) {
				i16(value >>> 16, value);
			}
			return this;
		}

		Box i16(int... values) {
			for (int value : values) {
				body.write(value >> 8);
				body.write(value);
			}
			return this;
		}

		Box text(String text) {
			return put(text.getBytes(StandardCharsets.US_ASCII));
		}

		Box zeros(int n) {
			return put(new byte[n]);
		}

		Box put(byte[] bytes) {
			body.write(bytes, 0, bytes.length);
			return this;
		}

		Box add(Box... boxes) {
			for (Box box : boxes) {
				put(box.bytes());
			}
			return this;
		}

		byte[] bytes() {
			return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
					.put(type.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray()).array();
		}
	}
}
