/*
 * Wraps a pure-Java Speex narrowband encoder and decoder pair for 8 kHz mono audio. It encodes one
 * 160-sample frame per call and decodes one packet back into samples. init must run before encode
 * or decode, because both use the objects it creates. Later init calls keep the existing pair.
 */
package com.galranex.speex.encode;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * Speex 窄带编解码（8 kHz，单声道，每帧 160 个采样 <-> 20 字节），使用纯 Java 的 org.xiph.speex，代替原来的 native 库
 */
public class Speex {
	private static final int MODE_NB = 0;
	private static final int DEFAULT_COMPRESSION = 4;// 8 kbps：每帧 20 字节
	private static final int SAMPLE_RATE = 8000;
	private static final int FRAME_SIZE = 160;

	private SpeexEncoder encoder;
	private SpeexDecoder decoder;

	public void init() {
		if (encoder == null) {
			encoder = new SpeexEncoder();
			// Mode 0 selects narrowband, and the last argument sets a single channel.
			encoder.init(MODE_NB, DEFAULT_COMPRESSION, SAMPLE_RATE, 1);
			decoder = new SpeexDecoder();
			// The trailing true turns on the decoder's enhancement option.
			decoder.init(MODE_NB, SAMPLE_RATE, 1, true);
		}
	}

	/**
	 * 编码一帧：lin[offset..offset+160)（size 为实际采样数，不足部分为 0）
	 * @return 编码后的字节数（20）
	 */
	public int encode(short[] lin, int offset, byte[] encoded, int size) {
		// Exactly FRAME_SIZE samples are read from offset, so lin must hold at least offset + 160
		// entries. The packet is written into encoded from index 0.
		encoder.processData(lin, offset, FRAME_SIZE);
		return encoder.getProcessedData(encoded, 0);
	}

	/**
	 * 解码一帧：encoded 的前 size 个字节
	 * @return 解码出的采样数（160），数据损坏时为 0
	 */
	public int decode(byte[] encoded, short[] lin, int size) {
		try {
			// A corrupted packet is logged and reported as 0 samples, so the caller can skip that
			// frame.
			decoder.processData(encoded, 0, size);
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			return 0;
		}
		return decoder.getProcessedData(lin, 0);
	}
}
