/*
 * Frames one bidirectional connection into ints, strings, length-prefixed byte blocks, status
 * results and XML-serialized beans, all written through one buffered output and read from one
 * buffered input. On top of that it offers a chunked stream pair. The output side splits bytes
 * into size-prefixed chunks, optionally gzipped chunk by chunk, and ends with a close marker; the
 * input side reads chunks back until that marker. Both peers must agree on the shared compression
 * flag, set on one side by sendChunkCompression and read on the other by receiveChunkCompression
 * before chunked data flows. sendData, sendBean, sendBoolean and the int and string writes do not
 * flush.
 */
package com.garnolor.simplecluster.io;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.SerializationUtils;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.io.commons.FsUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Element;

public abstract class SCAbstractRemoteProtocol {

	/**
	 * Upper limit for a single receiveData block; a length equal to or above it is rejected.
	 */
	private static final int MAX_RECEIVE_DATA_SIZE = 10 * 1024 * 1024; // 10 MB
	private static final int CMD_COMPRESS = 1;
	/**
	 * Status codes that begin a result; ERR_RES is followed by a message string.
	 */
	private static final int OK_RES = 0;
	private static final int ERR_RES = 1;

	private final InputStream is;

	private final OutputStream os;

	/**
	 * Checked on every chunk write and read, so it must match on both peers; changing it
	 * mid-stream changes how later chunks are encoded or decoded.
	 */
	private boolean compressed = false;

	private final ILogger logger;

	public SCAbstractRemoteProtocol(InputStream is, OutputStream os, ILogger logger) {
		this.logger = logger;
		this.is = new BufferedInputStream(is);
		this.os = new BufferedOutputStream(os);
	}

	public void sendCmd(int cmd) throws IOException {
		send(cmd);
		os.flush();
	}

	public int receiveCmd() throws IOException {
		return receiveInt();
	}

	public int receiveInt() throws IOException {
		return SerializationUtils.deserializeInt(is);
	}

	public void flush() throws IOException {
		os.flush();
	}

	public void sendData(byte[] data) throws IOException {
		os.write(SerializationUtils.serializeInt(data.length));
		os.write(data);
	}

	/**
	 * Accepts only lengths from 1 up to just under MAX_RECEIVE_DATA_SIZE, so an empty array must
	 * not be sent. The loop keeps reading because a single read may return fewer bytes than
	 * requested.
	 */
	public byte[] receiveData() throws IOException {
		int dataLength = SerializationUtils.deserializeInt(is);
		AssertUtil.assertTrue(dataLength > 0 && dataLength < MAX_RECEIVE_DATA_SIZE,
				"The size (" + dataLength + ") of the configuration seems strange.");

		byte[] data = new byte[dataLength];
		int off = 0;
		int readCount;
		while (off < data.length && (readCount = is.read(data, off, data.length - off)) >= 0) {
			off += readCount;
		}
		// The peer's end before the announced length fails instead of returning zeros.
		if (off < data.length) {
			throw new EOFException("Connection interrupted.");
		}
		return data;
	}

	private static final int STREAM_CLOSED = -1;
	private static final int MAX_CHUNK_SIZE = 16 * 1024;
	/**
	 * Gzip adds a few dozen bytes to data that does not compress, so a compressed chunk holds less
	 * raw data and its gzip output still fits MAX_CHUNK_SIZE.
	 */
	private static final int MAX_RAW_CHUNK_SIZE_COMPRESSED = MAX_CHUNK_SIZE - 64;

	/**
	 * Writes chunk frames: a size int followed by that many bytes. Closing writes STREAM_CLOSED as
	 * the size, with no payload. Each chunk is flushed to the connection as soon as it is built.
	 */
	private class SCOutputStream extends OutputStream {
		private byte[] buffer = new byte[MAX_CHUNK_SIZE];

		private int bytesInBufferCount = 0;

		@Override
		public void write(int b) throws IOException {
			AssertUtil.assertTrue(bytesInBufferCount <= MAX_CHUNK_SIZE, "Internal error.");

			// A full buffer is sent only when the next byte arrives, so chunks are exactly
			// MAX_CHUNK_SIZE bytes (MAX_RAW_CHUNK_SIZE_COMPRESSED raw bytes when compressed) unless
			// flushed early.
			if (bytesInBufferCount == (compressed ? MAX_RAW_CHUNK_SIZE_COMPRESSED : MAX_CHUNK_SIZE)) {
				// With compression off, the 16385th byte sends the first 16384. With compression
				// on, the 16321st byte sends 16320 raw bytes.
				sendChunk();
			}
			buffer[bytesInBufferCount] = (byte) b;
			bytesInBufferCount++;
		}

		private void sendChunk() throws IOException {
			if (bytesInBufferCount > 0) {
				// Compression runs before the size is written, so the size sent is the gzip
				// length, not the raw length.
				compressBuffer();

				send(bytesInBufferCount);
				os.write(buffer, 0, bytesInBufferCount);
				os.flush();
				bytesInBufferCount = 0;
			}
		}

		private void compressBuffer() throws IOException {
			if (!compressed) {
				return;
			}

			int previousBytesInBuffer = bytesInBufferCount;

			ByteArrayOutputStream gzippedOs = new ByteArrayOutputStream();
			GZIPOutputStream gzippingOs = new GZIPOutputStream(gzippedOs);
			ByteArrayInputStream gzippedIs = new ByteArrayInputStream(buffer, 0, bytesInBufferCount);

			FsUtil.copy(gzippedIs, gzippingOs);
			byte[] gzippedBytes = gzippedOs.toByteArray();

			// The gzip output overwrites the raw bytes in the same buffer and starts at index 0.
			System.arraycopy(gzippedBytes, 0, buffer, 0, gzippedBytes.length);
			bytesInBufferCount = gzippedBytes.length;

			logger.debug("Compress ratio in current sent chunk: "
					+ NumberFormat.getPercentInstance().format((double) bytesInBufferCount / previousBytesInBuffer));
		}

		@Override
		public void flush() throws IOException {
			sendChunk();
		}

		@Override
		public void close() throws IOException {
			// Sends any pending bytes first so the end marker follows the last data chunk; the
			// underlying connection stays open.
			flush();
			send(STREAM_CLOSED);
			os.flush();
		}

	}

	/**
	 * Reads the frames written by SCOutputStream. A pos of -1 means the buffer is used up, so the
	 * next read fetches a new chunk header.
	 */
	private class SCInputStream extends InputStream {

		private int bytesInChunkCount;

		private boolean closed = false;

		private byte[] buffer = new byte[MAX_CHUNK_SIZE];
		private int pos = -1;

		@Override
		public int read() throws IOException {
			if (closed) {
				return -1;
			}
			if (noDataInBuffer()) {
				readChunkSize();
				if (bytesInChunkCount == STREAM_CLOSED) {
					closed = true;
					return -1;
				}
				int readFromChunkCount = 0;
				int count;
				// Loops because the connection may deliver one chunk over several reads; reaching
				// end of stream mid-chunk fails the assertion.
				do {
					count = is.read(buffer, readFromChunkCount, bytesInChunkCount - readFromChunkCount);
					AssertUtil.assertNotEquals(-1, count, "Connection interrupted.");
					readFromChunkCount += count;
				} while (readFromChunkCount != bytesInChunkCount);

				uncompressBuffer();
				pos = 0;
			}

			int value = buffer[pos++] & 0xFF;
			// For a 3-byte chunk, pos goes 0, 1, 2 and reaches 3 after the third byte. It then
			// resets to -1, so the next call reads a fresh header.
			if (pos >= bytesInChunkCount) {
				pos = -1;
			}
			return value;
		}

		private void readChunkSize() throws IOException {
			// Zero-size headers are skipped; sizes below STREAM_CLOSED or above MAX_CHUNK_SIZE
			// fail the assertion.
			while ((bytesInChunkCount = receiveInt()) == 0)
				;
			AssertUtil.assertTrue(bytesInChunkCount <= MAX_CHUNK_SIZE && bytesInChunkCount >= STREAM_CLOSED,
					"Internal error.");
		}

		private boolean noDataInBuffer() {
			return pos < 0;
		}

		@Override
		public void close() throws IOException {
		}

		private void uncompressBuffer() throws IOException {
			if (!compressed) {
				return;
			}

			int prevBytesInChunkCount = bytesInChunkCount;
			GZIPInputStream ungzippingIs = new GZIPInputStream(new ByteArrayInputStream(buffer, 0, bytesInChunkCount));
			byte[] ungzippedBytes = new byte[MAX_CHUNK_SIZE];
			int ungzippedCount = 0;
			int count;
			// Decompresses into a fresh MAX_CHUNK_SIZE array. If the array fills and the gzip
			// stream still has a byte, the chunk is rejected rather than cut short.
			while (ungzippedCount < ungzippedBytes.length
					&& (count = ungzippingIs.read(ungzippedBytes, ungzippedCount, ungzippedBytes.length - ungzippedCount)) >= 0) {
				ungzippedCount += count;
			}
			if (ungzippedCount == ungzippedBytes.length && ungzippingIs.read() >= 0) {
				throw new IOException("Uncompressed chunk size exceeds " + MAX_CHUNK_SIZE + " bytes.");
			}
			ungzippingIs.close();
			bytesInChunkCount = ungzippedCount;

			System.arraycopy(ungzippedBytes, 0, buffer, 0, bytesInChunkCount);

			logger.debug("Compress ratio in current received chunk: "
					+ NumberFormat.getPercentInstance().format((double) prevBytesInChunkCount / bytesInChunkCount));

		}
	}

	public OutputStream createOutputStreamToSendData() {
		return new SCOutputStream();
	}

	public InputStream createInputStreamToReceiveData() {
		return new SCInputStream();
	}

	public void sendBean(Object bean) throws ReflectionException, IOException {
		// The bean is serialized under a "root" element and sent as UTF-8 XML through sendData.
		Element el = XmlDomUtil.createSingleElementDocument("root");
		BeanUtil.serialize(el, bean);

		try {
			sendData(XmlDomUtil.xmlToString(el).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Internal error.");
		}
	}

	private void send(int value) throws IOException {
		os.write(SerializationUtils.serializeInt(value));
	}

	protected String receiveString() throws IOException {
		return SerializationUtils.deserializeString(is, false);
	}

	protected void send(String text) throws IOException {
		os.write(SerializationUtils.serializeString(text));
	}

	public void sendOk() throws IOException {
		send(OK_RES);
		flush();
	}

	public void sendErr(String err) throws IOException {
		send(ERR_RES);
		// A null message is replaced by fixed text, so receiveResult always finds a string after
		// ERR_RES.
		if (err != null) {
			send(err);
		} else {
			send("No error description.");
		}
		flush();
	}

	public String receiveResult() throws IOException {
		// Returns null for OK_RES; any other status counts as an error and is followed by a
		// message string.
		int res = receiveStatus();
		if (res == OK_RES) {
			return null;
		} else {
			return receiveString();
		}
	}

	private int receiveStatus() throws IOException {
		return SerializationUtils.deserializeInt(is);
	}

	public void close() throws IOException {
		is.close();
		os.close();
	}

	public boolean receiveBoolean() throws IOException {
		return SerializationUtils.deserializeInt(is) != 0;
	}

	public void sendBoolean(boolean flag) throws IOException {
		send(flag ? 1 : 0);
	}

	public void sendChunkCompression(boolean compressed) throws IOException {
		// Sets the local flag before announcing it, so later chunk writes on this side use the new
		// setting; the peer applies it only when it calls receiveChunkCompression.
		this.compressed = compressed;
		sendCmd(CMD_COMPRESS);
		sendBoolean(compressed);
	}

	public void receiveChunkCompression() throws IOException {
		int cmd = receiveCmd();
		// Fails unless the next command is CMD_COMPRESS, so this call must line up with the peer's
		// sendChunkCompression.
		AssertUtil.assertEquals(CMD_COMPRESS, cmd, "Expected compression command.");
		compressed = receiveBoolean();
	}

}
