/*
 * Turns microphone samples into byte frames in three layers. One of two demodulators turns samples
 * into symbols. handleBit groups the symbols into start, data and parity bits to form bytes.
 * handleByte collects the bytes into a frame and hands the finished frame to the listener. The
 * recording thread and the decoding thread share only pendingChunks and its monitor. reset clears
 * the byte and frame state but not the demodulator positions: the level-run fields, decodePhase,
 * frameOffset, carry, firstHalf and chunkCount.
 */
package com.torderel.sdk.ums.pack.io;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.torderel.sdk.ums.pack.device.Logger;
import com.torderel.sdk.ums.pack.device.model.ModelChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音频接收器
 */
public class AudioReceiver {

	/**
	 * Records 44100 Hz mono 16-bit mic audio on RecordThread and decodes it on DecodeThread,
	 * passing each complete frame to listener.write, if it has one. Static fields are shared by all
	 * instances.
	 */
	private AudioRecord recorder;

	/**
	 * This is also the short count that RecordThread asks for on each read.
	 */
	private int minBufferSize;

	/**
	 * Chunks waiting to be decoded, and also the monitor for wait/notify, so every access happens
	 * inside synchronized (pendingChunks).
	 */
	private ArrayList<short[]> pendingChunks = new ArrayList<short[]>();

	/**
	 * volatile so that both thread loops see the change made by stop or release.
	 */
	public volatile boolean recording = false;

	/**
	 * Bit-level state for handleBit: 2 waits for a start symbol 0, 3 collects eight data bits, 5
	 * checks parity, and 7 only returns to 2.
	 */
	private int decodeState = 2;

	/**
	 * Frame-level state for handleByte, with hex constants used as labels: 0xcf waits for 0x02,
	 * 0xd4 takes the next byte, 0xd0 the two length bytes, 0xd1 the body, 0xd3 the check byte and
	 * 0xd2 the last byte.
	 */
	private static int protocolState = 0xcf;

	// 已接收帧的十六进制日志
	private static StringBuffer hexLog = new StringBuffer();
	private static ArrayList<Integer> bodyValues = new ArrayList<Integer>();

	// 正在处理标志
	public static AtomicBoolean processing = new AtomicBoolean(false);

	/**
	 * Counts the data bits in the current byte; reaching 8 moves handleBit to the parity state.
	 */
	private int bitCount = 0;
	/**
	 * Number of 1 bits in the current byte. Its low bit must equal the received parity symbol.
	 */
	private int oneCount = 0;
	/**
	 * Running XOR of the length bytes and the body bytes, compared with the check byte.
	 */
	private int parity = 0;
	/**
	 * Each bit shifts the byte right and a 1 also sets bit 7, so after eight bits the first bit
	 * received sits in bit 0, matching the low-bit-first order of transmit.
	 */
	private short currentByte = 0;
	/**
	 * Body length taken from the two length bytes.
	 */
	private int expectedLength = 0;
	/**
	 * Position of the next byte in the frame, where the 0x02 byte is index 0.
	 */
	private static int byteIndex = 0;
	private int frameCount = 0;
	/**
	 * True when the current sample is positive; decodeLevels compares it with previousLevel to
	 * find sign changes.
	 */
	private static boolean currentLevel = true;
	private static boolean previousLevel = currentLevel;
	/**
	 * Number of samples since the last sign change. It carries over between chunks, so a run can
	 * cross a chunk boundary.
	 */
	private static int levelRunLength = 0;
	/**
	 * Counts runs of 26 samples or more. At 2000 the listener is closed.
	 */
	private int gapCount = 0;
	private int lastSymbol = 0;
	private int symbol = 1;
	private int bitPosition = 0;
	private int errorCount = 0;
	/**
	 * Set by a lone 1 symbol. The next consecutive 1 symbol completes a data bit 1, because a sent
	 * 1 bit is a full cycle that makes two short runs.
	 */
	private boolean pendingOne = false;
	private boolean firstFrame = true;
	private static int totalFrames = 0;
	private static StringBuffer logBuffer = new StringBuffer();

	private PackWriter listener;

	/**
	 * reset runs first because several fields it clears are static and may hold another instance's
	 * state. Without a listener, decoded frames and the long-gap close are not passed on.
	 */
	public AudioReceiver() {
		this.reset();
		minBufferSize = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
	}

	/**
	 * Same setup as the other constructor; the listener receives write(frame) for each checked
	 * frame and close() after the long-gap count.
	 */
	public AudioReceiver(PackWriter listener) {
		this.reset();
		this.listener = listener;
		minBufferSize = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
	}

	/**
	 * The queue is locked while cleared because the record thread may be adding to it.
	 */
	public void reset() {
		gapCount = 0;
		frameCount = 0;
		decodeState = 2;
		protocolState = 0xcf;
		hexLog.setLength(0);
		bodyValues.clear();
		bitCount = 0;
		oneCount = 0;
		parity = 0;
		currentByte = 0;
		expectedLength = 0;
		byteIndex = 0;
		bytesBuffer.clear();
		synchronized (pendingChunks) {
			pendingChunks.clear();
		}
		totalFrames = 0;
	}

	/**
	 * Each call starts a new pair of threads. Both loop while recording is true, so stop or
	 * release ends them at their next check, and wakes the decode thread if it waits.
	 */
	public void start() {
		// recording is set before the threads start, so their loops do not exit at once.
		recording = true;
		RecordThread recordThread = new RecordThread(recorder, minBufferSize);
		DecodeThread decodeThread = new DecodeThread();
		recordThread.start();
		decodeThread.start();
	}

	/**
	 * Clearing and notifying wakes a waiting decode thread, which rechecks recording and exits.
	 * Queued audio is discarded, and the recorder is stopped only if it initialized.
	 */
	public void stop() {
		recording = false;
		if (null != recorder) {
			synchronized (pendingChunks) {
				pendingChunks.clear();
				pendingChunks.notifyAll();
			}
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
				recorder.stop();
		}
	}

	/**
	 * The recorder is released and its field set to null, so this instance cannot record again; a
	 * later start gives RecordThread a null recorder.
	 */
	public void release() {
		recording = false;
		synchronized (pendingChunks) {
			pendingChunks.notifyAll();
		}
		if (null != recorder) {
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * 记录线程
	 */
	private class RecordThread extends Thread {
		private AudioRecord recorder;
		private int bufferLength;

		public RecordThread(AudioRecord recorder, int bufferLength) {
			this.recorder = recorder;
			this.bufferLength = bufferLength;
		}

		/**
		 * Each read is copied into a new array of exactly bufferRead samples, so the reused buffer
		 * can be filled again while the decoder still holds the copy. Any Throwable, including one
		 * from a negative read result, is logged and ends the thread.
		 */
		public void run() {
			try {
				short[] buffer = new short[bufferLength];
				short[] micBuffer = null;
				int bufferRead = 0;
				recorder.startRecording();
				while (recording) {
					micBuffer = null;
					bufferRead = recorder.read(buffer, 0, buffer.length);
					micBuffer = new short[bufferRead];
					System.arraycopy(buffer, 0, micBuffer, 0, bufferRead);

					synchronized (pendingChunks) {
						pendingChunks.add(micBuffer);
						// notify is enough because only the decode thread waits on this monitor.
						pendingChunks.notify();
					}
				}
			} catch (Throwable t) {
				Log.e("Audio Record error.", String.valueOf(t));
			}
		}
	}

	/**
	 * 解码线程
	 */
	private class DecodeThread extends Thread {
		@SuppressWarnings("unchecked")
		private ArrayList<short[]> batch;

		/**
		 * Takes a copy of every queued chunk and clears the queue under the lock, then decodes
		 * outside the lock so reads are not blocked.
		 */
		public void run() {
			while (recording) {

				synchronized (pendingChunks) {
					if (pendingChunks.size() == 0) {
						try {
							if (recording)
								pendingChunks.wait();
						} catch (InterruptedException e) {
						}
						// continue rechecks recording after every wake, including the notifyAll
						// from stop or release.
						continue;
					}
					batch = (ArrayList<short[]>) pendingChunks.clone();
					pendingChunks.clear();
				}

				// handleByte clears processing after a delivered frame, and decodeLevels clears it
				// after the long-gap count.
				processing.set(true);
				if (processing.get()) {
					if (ModelChecker.isGalaxyS3Series()
							|| ModelChecker.isGalaxyBeamSeries()) {
						decodeFrames(batch);
					} else {
						decodeLevels(batch);
					}
				} else {
					batch.clear();
				}
			}
		}
	}

	/**
	 * 解码电平
	 * 
	 * @param batch
	 *            采样数据
	 */
	private void decodeLevels(ArrayList<short[]> batch) {
		// Sorts each run between sign changes: 15 samples or fewer give symbol 1, 16 to 25 give
		// symbol 0, and 26 or more count as a gap. Example: a sent 1 bit of 10 high then 10 low
		// samples gives two runs of about 10, so two 1 symbols; a sent 0 bit holds one level for
		// 20 samples, so one 0 symbol.
		for (int i = 0; i < batch.size(); i++) {
			short[] stream = batch.get(i);
			for (int j = 0; j < stream.length; j++) {
				currentLevel = (stream[j] > 0);
				if (previousLevel != currentLevel) {
					if (levelRunLength > 15 && levelRunLength < 26) {
						handleBit(0);
					} else if (levelRunLength <= 15) {
						handleBit(1);
					} else if (levelRunLength >= 26) {
						gapCount++;
						// After 2000 long runs the counter restarts, processing is cleared and the
						// listener is closed.
						if (gapCount >= 2000) {
							gapCount = 0;
							processing.set(false);

							if (listener != null)
								listener.close();

						}
					}
					// The counter restarts at 0 and is then incremented below, so the sample that
					// changed sign counts as the first sample of the new run.
					levelRunLength = 0;
				}
				levelRunLength++;
				previousLevel = currentLevel;
			}
		}
	}

	/**
	 * Phase of decodeFrames: 1 skips lead-in chunks, 2 aligns on a peak and 3 decodes. reset never
	 * changes it, so after the first alignment later calls stay in phase 3.
	 */
	private static int decodePhase = 1;
	/**
	 * Position of the next 26-sample window in fullData; it returns to 0 when the tail is carried.
	 */
	private static int frameOffset = 0;

	/**
	 * Samples left over from the previous chunk, placed in front of the next chunk so a window can
	 * span two chunks.
	 */
	private short[] carry = new short[0];

	/**
	 * true means the next window looks for a minimum, false for a maximum; the value carries over
	 * between chunks.
	 */
	private boolean firstHalf = true;

	int chunkCount = 0;

	/**
	 * 初始lead音个数
	 */
	private static int leadInThreshold = 20;

	/**
	 * 解码脉冲帧
	 * 
	 * @param batch
	 *            采样数据
	 */
	private void decodeFrames(ArrayList<short[]> batch) {
		short[] frame;

		for (int i = 0; i < batch.size(); i++) {
			frame = batch.get(i);
			switch (decodePhase) {
			// Phase 1 discards the first 20 chunks.
			case 1:
				chunkCount++;
				if (chunkCount == leadInThreshold) {
					decodePhase = 2;
				}
				break;
			// Looks at the first 200 samples, finds the first occurrence of their largest value,
			// and carries from there to index 199, so decoding starts on a peak. The chunk needs
			// at least 200 samples, and samples after index 199 are not used.
			case 2:
				short[] sorted = new short[200];
				System.arraycopy(frame, 0, sorted, 0, sorted.length);
				Arrays.sort(sorted);

				short maxValue = sorted[sorted.length - 1];

				for (int j = 0; j < sorted.length; j++) {
					if (frame[j] == maxValue) {
						carry = new short[sorted.length - j];
						System.arraycopy(frame, j, carry, 0, carry.length);
						break;
					}
				}
				decodePhase = 3;
				break;
			case 3:
				short[] fullData = new short[frame.length + carry.length];
				short[] slide = new short[26];

				System.arraycopy(carry, 0, fullData, 0, carry.length);
				System.arraycopy(frame, 0, fullData, carry.length, frame.length);

				while (true) {
					// A 26-sample window alternately locates the minimum and the maximum. An
					// offset of 7 to 13 gives a 1 pulse, 17 to 23 gives a 0, and any other offset
					// gives nothing. The search starts past the window's first sample, so a flat
					// window still moves on.
					if (fullData.length - frameOffset > 26) {
						int j = 0;
						System.arraycopy(fullData, frameOffset, slide, 0,
								slide.length);
						sorted = slide.clone();
						Arrays.sort(sorted);
						int max = sorted[sorted.length - 1];
						int min = sorted[0];
						if (firstHalf) {
							for (j = 1; j < slide.length; j++) {
								if (slide[j] == min) {
									// The offset moves to the extreme found, so the next window
									// starts there. Example: a minimum at j = 10 gives
									// handleBit(1) and moves 10 samples; j = 15 moves 15 samples
									// with no symbol.
									frameOffset = frameOffset + j;
									if (j >= 7 && j <= 13) {
										handleBit(1);
									} else if (j >= 17 && j <= 23) {
										handleBit(0);
									}
									break;
								}
							}
							firstHalf = false;
						} else {
							for (j = 1; j < slide.length; j++) {
								if (slide[j] == max) {
									frameOffset = frameOffset + j;
									if (j >= 7 && j <= 13) {
										handleBit(1);
									} else if (j >= 17 && j <= 23) {
										handleBit(0);
									}
									break;
								}
							}
							firstHalf = true;
						}
					} else {
						// When 26 or fewer samples remain, they become the carry and the loop
						// ends, so the next chunk continues from the same point with firstHalf
						// unchanged.
						carry = new short[fullData.length - frameOffset];
						System.arraycopy(fullData, frameOffset, carry, 0,
								fullData.length - frameOffset);
						frameOffset = 0;
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * A 0 symbol in state 2 is the start bit. In state 3 a 0 symbol is a data bit 0 and two
	 * consecutive 1 symbols make a data bit 1. After eight bits, state 5 reads the next symbol as
	 * parity. Every path through state 5 returns to 2, so a parity mismatch drops only that byte.
	 * The second half of a parity 1 and the stop bits arrive in state 2 and are ignored.
	 */
	private void handleBit(Integer val) {
		symbol = val;
		switch (decodeState) {
		case 2:
			if (symbol == 0) {
				bitPosition = 0;
				decodeState = 3;
				bitCount++;
				bitCount = 0;
			}
			break;
		case 3:
			if (symbol == 1) {
				if (lastSymbol == 1) {
					if (pendingOne) {
						bitPosition++;
						bitCount++;
						currentByte = (short) ((currentByte >> 1) | 128);
						oneCount++;
						pendingOne = false;
					} else {
						pendingOne = true;
					}
				} else {
					pendingOne = true;
				}
			} else {
				bitPosition++;
				bitCount++;
				currentByte = (short) (currentByte >> 1);
			}
			if (bitCount == 8) {
				decodeState = 5;
			}
			break;
		case 5:
			bitPosition++;
			// Parity is even over the data bits plus the parity bit. Example: 0x03 has two ones,
			// oneCount & 1 is 0, so a 0 symbol accepts it; transmit sends 1 only when the count is
			// odd.
			if (symbol == (oneCount & 0x1)) {
				totalFrames++;
				frameCount++;

				String hexDataByte = toHexByte(Integer.valueOf(currentByte));

				if (firstFrame) {
					hexDataByte.equals("2");
					firstFrame = false;
				}

				handleByte(((int) currentByte));

				hexDataByte.equals("40");
				currentByte = 0;
			} else {
				errorCount++;
				if (errorCount == 19) {
					errorCount = 0;
					decodeState = 2;
				}
			}
			decodeState = 2;
			bitCount++;

			oneCount = 0;
			break;
		case 7:
			decodeState = 2;
			break;
		}
		lastSymbol = symbol;
	}

	private ArrayList<Byte> bytesBuffer = new ArrayList<Byte>();

	/**
	 * Each byte accepted for the frame is also appended to bytesBuffer. A frame is 0x02, one more
	 * byte, two length bytes, the body, a check byte that must equal the XOR of the length and
	 * body bytes, and one final byte.
	 */
	private void handleByte(Integer val) {
		String hexDataByte = Integer.toHexString(val);
		switch (protocolState) {
		case 0xcf:
			if (val == 0x2) {
				protocolState = 0xd4;
				hexLog.append(hexDataByte + "  ");
				bytesBuffer.add((byte) 0x2);
				byteIndex++;
			}
			break;
		case 0xd4:
			protocolState = 0xd0;
			hexLog.append(hexDataByte + "  ");
			bytesBuffer.add((byte) val.intValue());
			byteIndex++;
			break;
		case 0xd0:
			parity = parity ^ val.intValue();
			if (byteIndex == 2) {
				// Length is byte2 * 256 + byte3, as buildFrame writes it, so 0x01 and 0x20 give
				// 256 + 32 = 288 body bytes and a 294-byte frame.
				expectedLength = expectedLength + val.intValue() * 256;
			} else if (byteIndex == 3) {
				expectedLength = expectedLength + val.intValue();
				protocolState = 0xd1;
			}
			hexLog.append(hexDataByte + "  ");
			bytesBuffer.add((byte) val.intValue());
			byteIndex++;

			break;
		case 0xd1:
			parity = parity ^ val.intValue();
			bodyValues.add(val);
			hexLog.append(hexDataByte + "  ");
			bytesBuffer.add((byte) val.intValue());
			// Counting from 0 at the 0x02 byte, the last body byte has index expectedLength + 3;
			// for example, length 5 gives body indices 4 to 8.
			if (byteIndex == expectedLength + 3) {
				protocolState = 0xd3;
			}
			byteIndex++;
			break;
		case 0xd3:
			Logger.log("byteParity: " + Integer.toHexString(parity)
					+ "   hexDataByte: " + hexDataByte);
			// Both sides go through Integer.toHexString, so the comparison is between unpadded
			// lowercase hex of two values in 0 to 255.
			if (Integer.toHexString(parity).equals(hexDataByte)) {
				protocolState = 0xd2;
				Logger.log("byte check right");
			} else {
				protocolState = 0xcf;
				Logger.log("byte check erro");
				// The frame is dropped whole, so the next 0x02 starts a new one.
				bytesBuffer.clear();
				parity = 0;
				byteIndex = 0;
				expectedLength = 0;
				break;
			}
			totalFrames = 0;
			logBuffer.setLength(0);
			hexLog.append(hexDataByte + "  ");
			bytesBuffer.add((byte) val.intValue());
			parity = 0;
			byteIndex++;
			break;
		case 0xd2:
			hexLog.append(hexDataByte + "  ");
			bytesBuffer.add((byte) val.intValue());
			Logger.log("sb: " + hexLog);
			// The boxed bytes are copied into a byte[] for the listener. The frame passed on holds
			// every byte from 0x02 to the final byte.
			int size = bytesBuffer.size();
			Byte[] by = bytesBuffer.toArray(new Byte[size]);
			byte[] data = new byte[by.length];
			for (int i = 0; i < by.length; i++) {
				data[i] = by[i];
			}
			bytesBuffer.clear();

			processing.set(false);
			if (listener != null)
				listener.write(data);
			bodyValues.clear();
			hexLog.setLength(0);
			// The frame state is cleared after delivery, so the next 0x02 starts a new frame.
			protocolState = 0xcf;
			byteIndex = 0;
			expectedLength = 0;
			break;
		}
	}

	/**
	 * 字节转两位大写十六进制字符串
	 * 
	 * @param i
	 *            字节值
	 * @return 两位十六进制字符串
	 */
	private static String toHexByte(Integer i) {
		// OR with -256 sets all the upper bits, so toHexString always returns eight digits and
		// substring(6) keeps the last two; for example, 0x0A gives ffffff0a and then 0A.
		return Integer.toHexString((i.intValue() & 255) | -256)
				.substring(6).toUpperCase();
	}
}
