/*
 * Decodes baseline JPEG data. All bytes are buffered into data. The marker segments are then
 * walked to collect quantization tables, Huffman tables, the restart interval and the frame
 * header. The first scan is entropy-decoded into one 8-bit sample plane per component, and the
 * planes are converted to opaque ARGB pixels for the receiver. The parsing state lives in instance
 * fields shared by the private helpers, so an instance handles one image at a time. The volatile
 * flag set by release is checked between segments, MCU rows and pixel rows. Only images with 1 or
 * 3 components are accepted.
 */
package com.bratatra.pixota.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Baseline (sequential, Huffman coded) JPEG decoder in CLDC Java. decode(byte[]) reads only the
 * frame header; decode(InputStream, JpegImageData) hands every decoded pixel to the receiver.
 */
final class JpegDecoder {

	/**
	 * Maps a coefficient's position in stream order to its row-major index in the 8x8 block; for
	 * example, the third coefficient (i = 2) lands at index 8, which is row 1, column 0.
	 */
	private static final int[] ZIGZAG = { 0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
			12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43,
			36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47,
			55, 62, 63 };

	// cosine table of the inverse DCT: COS[x * 8 + u] = c(u) * cos((2x + 1) u pi / 16) / 2
	private static final double[] COS = new double[64];
	static {
		for (int x = 0; x < 8; x++) {
			for (int u = 0; u < 8; u++) {
				double c = (u == 0) ? Math.sqrt(0.5) : 1.0;
				COS[x * 8 + u] = c * Math.cos((2 * x + 1) * u * Math.PI / 16) / 2;
			}
		}
	}

	/**
	 * Volatile, so a release from another thread is seen by the decoding loops without locking.
	 */
	private volatile boolean released = false;
	private int[] resolution;

	// stream state
	private byte[] data;
	/**
	 * pos indexes data; bitBuffer holds the current entropy byte, and bitCount is how many of its
	 * low bits are still unread.
	 */
	private int pos;
	private int bitBuffer;
	private int bitCount;

	// tables and frame
	private final int[][] quantTables = new int[4][];
	/**
	 * Indexed by the table id from the segment (0..3); a later segment with the same id replaces
	 * the table.
	 */
	private final int[][][] dcTables = new int[4][][];
	private final int[][][] acTables = new int[4][][];
	private int width;
	private int height;
	private int restartInterval;
	/**
	 * Indexed by a component's position in the frame header, not by its id; readScanHeader maps
	 * scan ids onto these positions.
	 */
	private int[] compId;
	private int[] compH;
	private int[] compV;
	private int[] compQ;
	private int[] compDc;
	private int[] compAc;
	/**
	 * Running DC value per component: each block's decoded difference is added to it, and restart
	 * sets it back to 0.
	 */
	private int[] compPred;
	/**
	 * One byte per sample, padded to whole MCUs; planeWidth is the row stride of each plane.
	 */
	private byte[][] planes;
	private int[] planeWidth;

	/**
	 * Reads the frame header of the JPEG data. Afterwards getResolution gives its size.
	 */
	public void decode(byte[] jpeg) throws IOException {
		data = jpeg;
		pos = 0;
		if (readMarker() != 0xD8) {
			throw new IOException("not a JPEG");
		}
		while (!released) {
			int marker = readMarker();
			int length = readWord();
			if (isFrameMarker(marker)) {
				// Skips the sample precision byte before height and width.
				pos++;
				height = readWord();
				width = readWord();
				resolution = new int[] { width, height };
				return;
			}
			// The segment length counts its own two bytes, so this lands on the next marker.
			pos += length - 2;
		}
	}

	/**
	 * Returns {width, height}, or null while no frame header has been read.
	 */
	public int[] getResolution() {
		return resolution;
	}

	/**
	 * Decodes the JPEG stream: calls target.setSize once and then target.setPixel for every pixel.
	 */
	public void decode(InputStream in, AbstractImageBrowser.JpegImageData target) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		data = bytes.toByteArray();
		bytes = null;
		pos = 0;
		if (readMarker() != 0xD8) {
			throw new IOException("not a JPEG");
		}
		boolean frameRead = false;
		while (true) {
			checkReleased();
			int marker = readMarker();
			if (marker == 0xD9) {
				throw new IOException("no image data");
			}
			int length = readWord();
			// Computed before the handler runs, so pos = end realigns even when a handler reads
			// less than the segment, as DRI does.
			int end = pos + length - 2;
			if (marker == 0xDB) {
				readQuantTables(end);
			} else if (marker == 0xC4) {
				readHuffmanTables(end);
			} else if (marker == 0xDD) {
				restartInterval = readWord();
			} else if (marker == 0xC0 || marker == 0xC1) {
				readFrame();
				frameRead = true;
			} else if (isFrameMarker(marker)) {
				throw new IOException("only baseline JPEGs are supported");
			} else if (marker == 0xDA) {
				if (!frameRead) {
					throw new IOException("scan before frame");
				}
				readScanHeader();
				// Skips the rest of the scan header so that entropy data starts at pos.
				pos = end;
				decodeScan();
				// Only the first scan is decoded; anything after it is never read.
				break;
			}
			pos = end;
		}
		target.setSize(width, height);
		writePixels(target);
	}

	/**
	 * Stops a running decode; the decode call then ends with an exception.
	 */
	public void release() {
		released = true;
	}

	private void checkReleased() throws IOException {
		if (released) {
			throw new IOException("decoding released");
		}
	}

	/**
	 * Matches the SOF markers 0xC0 to 0xCF, leaving out DHT (0xC4), the reserved 0xC8 and DAC
	 * (0xCC).
	 */
	private static boolean isFrameMarker(int marker) {
		return marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8
				&& marker != 0xCC;
	}

	/**
	 * Skips bytes up to an 0xFF and then any fill 0xFF bytes, returning the code byte after them;
	 * for example, FF FF D8 yields 0xD8 with pos just past it.
	 */
	private int readMarker() throws IOException {
		while (pos < data.length && (data[pos] & 0xff) != 0xFF) {
			pos++;
		}
		while (pos < data.length && (data[pos] & 0xff) == 0xFF) {
			pos++;
		}
		if (pos >= data.length) {
			throw new IOException("unexpected end of JPEG data");
		}
		return data[pos++] & 0xff;
	}

	private int readWord() throws IOException {
		if (pos + 2 > data.length) {
			throw new IOException("unexpected end of JPEG data");
		}
		int value = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
		pos += 2;
		return value;
	}

	private void readQuantTables(int end) {
		while (pos < end) {
			// The high nibble selects 8-bit (0) or 16-bit entries, and the low two bits select the
			// table slot.
			int pq = (data[pos] & 0xff) >> 4;
			int tq = data[pos++] & 0x03;
			int[] table = new int[64];
			for (int i = 0; i < 64; i++) {
				int value;
				if (pq == 0) {
					value = data[pos++] & 0xff;
				} else {
					value = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
					pos += 2;
				}
				// Stored in natural order so that decodeBlock can dequantize with
				// quant[ZIGZAG[k]].
				table[ZIGZAG[i]] = value;
			}
			quantTables[tq] = table;
		}
	}

	/**
	 * A Huffman table is kept as {maxCode per length, value index per length, values}.
	 */
	private void readHuffmanTables(int end) {
		while (pos < end) {
			int tc = (data[pos] & 0xff) >> 4;
			int th = data[pos++] & 0x03;
			int[] counts = new int[17];
			int total = 0;
			for (int len = 1; len <= 16; len++) {
				counts[len] = data[pos++] & 0xff;
				total += counts[len];
			}
			int[] values = new int[total];
			for (int i = 0; i < total; i++) {
				values[i] = data[pos++] & 0xff;
			}
			int[] maxCode = new int[18];
			int[] valPtr = new int[17];
			int code = 0;
			int k = 0;
			// Builds canonical codes. With counts of 0 at length 1, 2 at length 2 and 1 at length
			// 3: codes 00 and 01 give maxCode[2] = 1 and valPtr[2] = 0; code 100 = 4 gives
			// valPtr[3] = 2 - 4 = -2, so it maps to values[2].
			for (int len = 1; len <= 16; len++) {
				valPtr[len] = k - code;
				code += counts[len];
				k += counts[len];
				maxCode[len] = counts[len] > 0 ? code - 1 : -1;
				code <<= 1;
			}
			maxCode[17] = Integer.MAX_VALUE;
			int[][] table = new int[][] { maxCode, valPtr, values };
			if (tc == 0) {
				dcTables[th] = table;
			} else {
				acTables[th] = table;
			}
		}
	}

	private void readFrame() throws IOException {
		pos++; // sample precision, 8 bits in baseline
		height = readWord();
		width = readWord();
		resolution = new int[] { width, height };
		int count = data[pos++] & 0xff;
		// Writepixels reads one component as gray and three as Y, Cb, Cr.
		if (count != 1 && count != 3) {
			throw new IOException("unsupported number of components: " + count);
		}
		compId = new int[count];
		compH = new int[count];
		compV = new int[count];
		compQ = new int[count];
		compDc = new int[count];
		compAc = new int[count];
		compPred = new int[count];
		for (int c = 0; c < count; c++) {
			compId[c] = data[pos++] & 0xff;
			// Horizontal sampling factor in the high nibble, vertical in the low nibble.
			compH[c] = (data[pos] & 0xff) >> 4;
			compV[c] = data[pos++] & 0x0f;
			compQ[c] = data[pos++] & 0xff;
		}
	}

	private void readScanHeader() throws IOException {
		int count = data[pos++] & 0xff;
		if (count != compId.length) {
			throw new IOException("only interleaved scans are supported");
		}
		for (int i = 0; i < count; i++) {
			int id = data[pos++] & 0xff;
			int tables = data[pos++] & 0xff;
			// A scan id that matches no frame component is ignored, and that component keeps table
			// selector 0.
			for (int c = 0; c < compId.length; c++) {
				if (compId[c] == id) {
					compDc[c] = tables >> 4;
					compAc[c] = tables & 0x0f;
				}
			}
		}
	}

	private void decodeScan() throws IOException {
		int hMax = 1;
		int vMax = 1;
		for (int c = 0; c < compId.length; c++) {
			hMax = Math.max(hMax, compH[c]);
			vMax = Math.max(vMax, compV[c]);
		}
		int mcuWidth = 8 * hMax;
		int mcuHeight = 8 * vMax;
		// Rounds up to whole MCUs; for example, width 100 with hMax 2 gives 16-pixel MCUs and
		// mcusX = 7, and the 12 padding columns are decoded but never written out.
		int mcusX = (width + mcuWidth - 1) / mcuWidth;
		int mcusY = (height + mcuHeight - 1) / mcuHeight;
		// a single component scan is not interleaved: one block per MCU
		if (compId.length == 1) {
			compH[0] = 1;
			compV[0] = 1;
			mcusX = (width + 7) / 8;
			mcusY = (height + 7) / 8;
		}
		planes = new byte[compId.length][];
		planeWidth = new int[compId.length];
		for (int c = 0; c < compId.length; c++) {
			planeWidth[c] = mcusX * compH[c] * 8;
			planes[c] = new byte[planeWidth[c] * mcusY * compV[c] * 8];
		}
		int[] block = new int[64];
		bitBuffer = 0;
		bitCount = 0;
		int mcu = 0;
		for (int my = 0; my < mcusY; my++) {
			checkReleased();
			for (int mx = 0; mx < mcusX; mx++) {
				// With interval 4, a RST marker is expected before MCUs 4, 8, 12 and so on, never
				// before the first.
				if (restartInterval > 0 && mcu > 0 && mcu % restartInterval == 0) {
					restart();
				}
				mcu++;
				// Within an MCU, each component's compH by compV blocks follow row by row, in
				// frame component order.
				for (int c = 0; c < compId.length; c++) {
					for (int by = 0; by < compV[c]; by++) {
						for (int bx = 0; bx < compH[c]; bx++) {
							decodeBlock(c, block);
							storeBlock(c, block, (mx * compH[c] + bx) * 8, (my * compV[c] + by) * 8);
						}
					}
				}
			}
		}
	}

	/**
	 * Drops the unread padding bits of the last byte, consumes the RST marker and resets every DC
	 * predictor, as the stream requires after a restart.
	 */
	private void restart() throws IOException {
		bitBuffer = 0;
		bitCount = 0;
		int marker = readMarker();
		if (marker < 0xD0 || marker > 0xD7) {
			throw new IOException("restart marker expected");
		}
		for (int c = 0; c < compPred.length; c++) {
			compPred[c] = 0;
		}
	}

	private int readBit() throws IOException {
		if (bitCount == 0) {
			if (pos >= data.length) {
				throw new IOException("unexpected end of JPEG data");
			}
			int b = data[pos++] & 0xff;
			// FF 00 is a stuffed data byte 0xFF, and the 00 is skipped.
			if (b == 0xFF) {
				int next = pos < data.length ? data[pos] & 0xff : 0;
				if (next == 0) {
					pos++;
				} else {
					// a marker inside the entropy data: feed zeros
					pos--;
					b = 0;
				}
			}
			bitBuffer = b;
			bitCount = 8;
		}
		bitCount--;
		return (bitBuffer >> bitCount) & 1;
	}

	private int receive(int length) throws IOException {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 1) | readBit();
		}
		return value;
	}

	/**
	 * A length-bit value with a clear top bit is negative; for length 3, value 2 (010) gives 2 - 8
	 * + 1 = -5, while 5 stays 5.
	 */
	private static int extend(int value, int length) {
		return (value < (1 << (length - 1))) ? value - (1 << length) + 1 : value;
	}

	private int decodeHuffman(int[][] table) throws IOException {
		if (table == null) {
			throw new IOException("missing Huffman table");
		}
		int code = readBit();
		int len = 1;
		// Reads more bits most significant first until the code fits its length's maxCode; empty
		// lengths have maxCode -1, so they always need another bit.
		while (code > table[0][len]) {
			code = (code << 1) | readBit();
			if (++len > 16) {
				throw new IOException("bad Huffman code");
			}
		}
		return table[2][table[1][len] + code];
	}

	private void decodeBlock(int c, int[] block) throws IOException {
		for (int i = 0; i < 64; i++) {
			block[i] = 0;
		}
		int[] quant = quantTables[compQ[c]];
		int t = decodeHuffman(dcTables[compDc[c]]);
		int diff = t == 0 ? 0 : extend(receive(t), t);
		// The DC coefficient is coded as a difference from the previous block of the same
		// component.
		compPred[c] += diff;
		block[0] = compPred[c] * quant[0];
		for (int k = 1; k < 64;) {
			int rs = decodeHuffman(acTables[compAc[c]]);
			int r = rs >> 4;
			int s = rs & 0x0f;
			// rs 0x00 (end of block) leaves the rest at zero, and 0xF0 skips sixteen zero
			// coefficients.
			if (s == 0) {
				if (r != 15) {
					break;
				}
				k += 16;
				continue;
			}
			k += r;
			if (k > 63) {
				break;
			}
			block[ZIGZAG[k]] = extend(receive(s), s) * quant[ZIGZAG[k]];
			k++;
		}
	}

	/** Inverse DCT of the block into the component plane at (x0, y0). */
	private void storeBlock(int c, int[] block, int x0, int y0) {
		// Separable inverse DCT: this pass transforms the block's columns into tmp, and the second
		// pass transforms rows into the plane.
		double[] tmp = new double[64];
		for (int y = 0; y < 8; y++) {
			for (int u = 0; u < 8; u++) {
				double sum = 0;
				for (int v = 0; v < 8; v++) {
					sum += COS[y * 8 + v] * block[v * 8 + u];
				}
				tmp[y * 8 + u] = sum;
			}
		}
		byte[] plane = planes[c];
		int stride = planeWidth[c];
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				double sum = 0;
				for (int u = 0; u < 8; u++) {
					sum += COS[x * 8 + u] * tmp[y * 8 + u];
				}
				// Adds the 128 level shift, rounds by flooring after +0.5 and clamps to 0..255.
				int value = (int) Math.floor(sum + 128.5);
				plane[(y0 + y) * stride + x0 + x] = (byte) (value < 0 ? 0 : (value > 255 ? 255 : value));
			}
		}
	}

	private void writePixels(AbstractImageBrowser.JpegImageData target) throws IOException {
		int hMax = 1;
		int vMax = 1;
		for (int c = 0; c < compId.length; c++) {
			hMax = Math.max(hMax, compH[c]);
			vMax = Math.max(vMax, compV[c]);
		}
		for (int y = 0; y < height; y++) {
			checkReleased();
			for (int x = 0; x < width; x++) {
				int argb;
				if (compId.length == 1) {
					// Gray: the sample is copied into red, green and blue with full alpha.
					int l = planes[0][y * planeWidth[0] + x] & 0xff;
					argb = 0xff000000 | (l << 16) | (l << 8) | l;
				} else {
					double lum = sample(0, x, y, hMax, vMax);
					double cb = sample(1, x, y, hMax, vMax) - 128;
					double cr = sample(2, x, y, hMax, vMax) - 128;
					// Standard YCbCr to RGB conversion, with chroma centred on 128.
					argb = 0xff000000 | (clamp(lum + 1.402 * cr) << 16)
							| (clamp(lum - 0.344136 * cb - 0.714136 * cr) << 8)
							| clamp(lum + 1.772 * cb);
				}
				target.setPixel(x, y, argb);
			}
		}
	}

	/**
	 * Scales the pixel position to the component's sampling; with hMax 2 and compH 1, x = 5 reads
	 * column 5 * 1 / 2 = 2.
	 */
	private int sample(int c, int x, int y, int hMax, int vMax) {
		return planes[c][(y * compV[c] / vMax) * planeWidth[c] + x * compH[c] / hMax] & 0xff;
	}

	private static int clamp(double value) {
		int v = (int) Math.floor(value + 0.5);
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
