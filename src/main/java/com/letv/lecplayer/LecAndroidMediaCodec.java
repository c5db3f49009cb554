/*
 * Wraps an Android MediaCodec video decoder for H.264 or HEVC, with a cap on how many decoders may
 * exist at once that is shared by all instances. A caller first sets the cap with
 * createMediaCodec(), then configures a decoder with configMediaCodec, starts it, and calls decode
 * once per frame. Later it may flush, and it ends with stop. Input timestamps are rebased against
 * the first timestamp seen, and decode adds that offset back to the time it returns. Each decode
 * call records its outcome as bit flags in status.
 */
package com.letv.lecplayer;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressLint("NewApi")
public class LecAndroidMediaCodec {
	private static final String TAG = "LecAndroidMediaCodec";

	private MediaCodec decoder;
	/**
	 * Default mime type, used by createMediaCodec(surface); configMediaCodec replaces it with the
	 * mime type it was given.
	 */
	private String type = "video/avc";
	private ByteBuffer[] inputBuffers = null;
	private ByteBuffer[] outputBuffers = null;
	private MediaFormat format = null;

	private long startMs;
	private long presentationTime = -1;
	/**
	 * Lowest timestamp seen since start or flush, with -1 meaning none yet; each queued timestamp
	 * has it subtracted, so the codec sees times that begin at 0.
	 */
	private long first_pts = -1;

	/**
	 * Each dequeue waits at most 10000 microseconds, which is 10 ms.
	 */
	private static final int TIMEOUT_US = 10000;
	boolean isEOS = false;

	/**
	 * Bit flags OR'd into status during one decode call; for example, a call that times out on
	 * input but gets a picture leaves 0x08 | 0x01 = 0x09.
	 */
	private static final int GOT_PIC = 0x01;
	private static final int FORMAT_CHANGED = 0x02;
	private static final int EOS = 0x04;
	private static final int RETRY_INPUT = 0x08;
	private static final int DECODER_ERROR = 0x10;

	private int status = 0;
	private int height = 0;
	private int width = 0;

	private Surface surface;
	/**
	 * Set once the decoder has produced a picture or a format change.
	 */
	private boolean canFlush = false;
	private boolean negativePts = false;

	/**
	 * Sets the cap to 2 on matching hardware, and checks only while the cap is still 0; on other
	 * hardware the check runs again on the next call. It creates no decoder.
	 */
	public void createMediaCodec() {
		if(maxCount == 0){
			if(isMstar()){
				maxCount = 2;
				LogTool.w(TAG, "limit max count to " + maxCount);
			}
		}
	}
	
	/*
	 * this is only work just for mstar platform (napoli, clippers) now
	 */
	@SuppressLint("DefaultLocale")
	private boolean isMstar() {
		// With a decoder present, its component name decides; if getName throws, the hardware
		// string is checked instead.
		if(decoder != null){
			try{
			String name = decoder.getName();
			LogTool.d(TAG, "MediaCodec name :" + name);
			return (!TextUtils.isEmpty(name) && name.toUpperCase().startsWith("OMX.MS."));
			}catch(Throwable t){
				LogTool.e(TAG, t.toString());
			}
		}
		String hardware = android.os.Build.HARDWARE;
		// When Build.HARDWARE is empty, the value of the last "Hardware : x" line in /proc/cpuinfo
		// is used; "Hardware : napoli" splits into two parts and gives "napoli". Lines holding
		// more than one colon are skipped.
		if (TextUtils.isEmpty(hardware)) {
			BufferedReader reader = null;
            try {
            	reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
                String line;
                while ((line = reader.readLine()) != null) {
                	if(!line.trim().equals("")){
                		String[] kv = line.split(":");
                		if(kv.length == 2){
                			if("Hardware".equalsIgnoreCase(kv[0].trim())){
                				hardware = kv[1].trim();
                			}
                		}
                	}
                }
            } catch (Throwable e) {
            	LogTool.e(TAG, "get hardware info failed. " + e.toString());
            } finally {
                if (reader != null)
                    try {
                    	reader.close();
                    } catch (Exception e) {
                    }
            }
        }
		
		if(!TextUtils.isEmpty(hardware)){
			// Case-insensitive substring match.
			if(hardware.toUpperCase().contains("NAPOLI") || hardware.toUpperCase().contains("CLIPPERS")){
				LogTool.i(TAG, "hardware is mstart.");
				return true;
			}
		}
		
		
		return false;
	}

	/**
	 * Takes a slot without checking the cap.
	 */
	public void createMediaCodec(Surface surface) {
		this.surface = surface;
		try {
			decoder = MediaCodec.createDecoderByType(type);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		addCount();
	}
	
	public void setSurface(Surface surface){
		this.surface = surface;
	}

	/**
	 * This is a shared limit across all instances, and 0 means unlimited. It is set at most once,
	 * by createMediaCodec(). Each existing decoder holds one slot of it.
	 */
	private static int maxCount = 0;

	/**
	 * The lock is on the class, so decoders in separate instances adjust one counter.
	 */
	private synchronized static void addCount() {
		count++;
	}

	private synchronized static void decCount() {
		count--;
	}

	private static int count = 0;

	/**
	 * Returns -2 for an invalid surface and 0 on success. It returns -1 when the cap is reached,
	 * when config data is missing, or when configure throws; in the last two cases the new decoder
	 * keeps its slot until stop or the next config.
	 */
	public synchronized int configMediaCodec(String mimetype, byte[] sps, byte[] pps, int width, int height) {
		if(surface != null && (!surface.isValid())){
			LogTool.e(TAG, "Surface Not Valid\n");
			return -2;
		}
		LogTool.d(TAG, "model is " + Build.MODEL);
		// An earlier decoder, from createMediaCodec(surface) or a config before, is released and
		// gives back its slot.
		if (decoder != null) {
			decoder.release();
			decoder = null;
			decCount();
		}
		// The check follows the release, so reconfiguring does not count this instance twice: with
		// a cap of 2 and a count of 2, the release drops the count to 1 and the check passes.
		if (maxCount > 0 && count >= maxCount) {
			return -1;
		} else {
			// The slot taken here is given back by stop(), or by a later config.
			addCount();
			try {
				decoder = MediaCodec.createDecoderByType(mimetype);
			} catch (IOException e) {
				throw sneakyThrow(e);
			}
			type = mimetype;
			MediaFormat format = MediaFormat.createVideoFormat(mimetype, width, height);
			
			// Each AVC parameter set gets a 4-byte Annex B start code in front; a 10-byte sps
			// becomes 14 bytes, 00 00 00 01 followed by the sps.
			if (type.equals("video/avc") && sps != null && pps != null) {
				byte[] start_code = new byte[] { 0x00, 0x00, 0x00, 0x01 };
				byte[] tmp_sps = new byte[sps.length + 4];
				byte[] tmp_pps = new byte[pps.length + 4];
				System.arraycopy(start_code, 0, tmp_sps, 0, 4);
				System.arraycopy(sps, 0, tmp_sps, 4, sps.length);
				
				System.arraycopy(start_code, 0, tmp_pps, 0, 4);
				System.arraycopy(pps, 0, tmp_pps, 4, pps.length);
				LogTool.d(TAG, "sps:" + Arrays.toString(tmp_sps));
				LogTool.d(TAG, "pps:" + Arrays.toString(tmp_pps));
				ByteBuffer s = ByteBuffer.wrap(tmp_sps);
				ByteBuffer p = ByteBuffer.wrap(tmp_pps);
				format.setByteBuffer("csd-0", s);
				format.setByteBuffer("csd-1", p);

			} else if (type.equals("video/hevc") && sps != null) {
				LogTool.d(TAG, "sps:" + Arrays.toString(sps));
				ByteBuffer s = ByteBuffer.wrap(sps);
				format.setByteBuffer("csd-0", s);
			} else {
				LogTool.e(TAG, "error config data");
				return -1;
			}

			LogTool.d(TAG, "currentSurface:" + surface);
			try {
				decoder.configure(format, surface, null /* crypto */, 0 /*
																		 * flags
																		 */);
			} catch (Exception e) {
				e.printStackTrace();
				LogTool.e(TAG, "failed to set surface ret:" + e.getMessage());
				return -1;
			}
			decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
		}
		return 0;
	}

	/**
	 * Needs a configured decoder. It caches the buffer arrays that decode indexes into, and it
	 * resets first_pts and isEOS so a new stream is rebased.
	 */
	public synchronized int start() {
		int ret = 0;
		if (decoder == null) {
			LogTool.e(TAG, "no decoder created");
			return -1;
		}
		startMs = SystemClock.elapsedRealtime();
		LogTool.d(TAG, "decoder start");
		try {
			decoder.start();
			inputBuffers = decoder.getInputBuffers();
			outputBuffers = decoder.getOutputBuffers();
		} catch (Exception e) {
			e.printStackTrace();
			LogTool.e(TAG, "start error\n");
			return -1;
		}
		if (inputBuffers == null || outputBuffers == null) {
			LogTool.e(TAG, "Can't get buffers");
			ret = -1;
		} else {
			first_pts = -1;
			isEOS = false;
		}
		return ret;
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	public synchronized long decode(byte[] frame_buffer, long time_stamp, int isBuffered) {
		boolean get_pic = false;
		status = 0;
		
		if (first_pts == -1) {
			first_pts = time_stamp;
		}

		// An earlier timestamp lowers the base: 1000 then 900 leaves first_pts at 900.
		if (time_stamp < first_pts) {
			first_pts = time_stamp;
		}

		try {
			// Once end of stream is queued, later calls only drain output.
			if (!isEOS) {
				int inputBufferIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
				if (inputBufferIndex >= 0) {
					if (frame_buffer == null) {
						decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						isEOS = true;
					} else {
						ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
						if (frame_buffer.length > inputBuffer.capacity()) {
							// A frame too large for the buffer is dropped, and the buffer given back.
							decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0L, 0);
							status |= DECODER_ERROR;
							return 0;
						}
						inputBuffer.clear();
						inputBuffer.put(frame_buffer);
						
						if (time_stamp >= 0)
							negativePts = false;
						
						// With first_pts 5000, a stamp of 5040 is queued as 40, and the output
						// adds 5000 back to return 5040.
						presentationTime = time_stamp - first_pts;
						decoder.queueInputBuffer(inputBufferIndex, 0, frame_buffer.length, presentationTime, 0);
					}
				} else {
					LogTool.d(TAG, "dequeueInputBuffer timeout");
					status |= RETRY_INPUT;
				}
			}

			// The output step runs even when input timed out or was skipped, so each call can
			// drain one buffer.
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int outputBufferIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
			switch (outputBufferIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				LogTool.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
				decoder.getOutputBuffers();
				break;
			// Returns 0 at once, with width and height taken from the new format.
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				try {
					format = decoder.getOutputFormat();
				} catch (Exception e) {
					LogTool.d(TAG, "couldn't get output format");
				}
				LogTool.d(TAG, "New format " + format);
				height = format.getInteger("height");
				width = format.getInteger("width");
				
				status |= FORMAT_CHANGED;
				canFlush = true;
				return 0;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				LogTool.d(TAG, "dequeueOutputBuffer timed out!");
				break;
			default:
				if (outputBufferIndex >= 0) {
					canFlush = true;
					if (surface != null && surface.isValid()) {
						// Renders to the surface only when isBuffered is 0.
						decoder.releaseOutputBuffer(outputBufferIndex, isBuffered == 0);
					} else {
						LogTool.e(TAG, "render failed");
						decoder.releaseOutputBuffer(outputBufferIndex, isBuffered == 0);
					}
					get_pic = true;
				} else {
					LogTool.e(TAG, "dequeueOutputBuffer error!" + outputBufferIndex);
				}
			}

			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				LogTool.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
				status |= EOS;
				return 0;
			} else if (get_pic) {
				status |= GOT_PIC;

				// Adds the current base back, so the value returned matches the caller's
				// timestamps.
				if (first_pts != -1) {
					info.presentationTimeUs += first_pts;
				}

				return info.presentationTimeUs;
			}

		} catch (Exception e) {
			e.printStackTrace();
			status |= DECODER_ERROR;
			return 0;
		}

		return 0;
	}

	@SuppressLint("Assert")
	public synchronized void flush() {
		if (decoder != null) {
			assert(canFlush) : "decoder Can't be flush now";
			decoder.flush();
		}
		first_pts = -1;
		isEOS = false;
	}

	/**
	 * Gives back the slot once; a second call does nothing because decoder is then null.
	 */
	public synchronized void stop() {

		LogTool.d(TAG, "decoder stop");
		if (decoder != null) {
			try {
				LogTool.d(TAG, "decoder stop");
				decoder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Released even when stop failed, as on a decoder that never started.
			LogTool.d(TAG, "release");
			decoder.release();
			LogTool.d(TAG, "release out");
			decoder = null;
			surface = null;
			decCount();
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original checked exception is thrown unchanged,
		// and the return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
