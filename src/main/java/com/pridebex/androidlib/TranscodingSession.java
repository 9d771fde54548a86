/*
 * Wraps Android MediaCodec so raw frames are encoded to AVC or VP8 and compressed AVC or VP8 input
 * is decoded to YUV 4:2:0 frames, with transcode choosing the direction from inputMediaType. Each
 * input that should yield a frame appends a TranscodingInfo to infoList, and
 * transcoding_session_poll drains finished output buffers, pairs each frame with the oldest entry
 * and hands both to PhoneAndroidService.enqueueEvent. Polling runs inline before every queued
 * input and again through a runnable posted to the Handler given to start. start must run before
 * encode or decode, because it supplies mHandler and infoList. stop drains, releases both codecs
 * and clears the handler, so start is needed again before further use.
 */
package com.pridebex.androidlib;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.pridebex.phoneandroid.PhoneAndroidService;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Holds at most one encoder and one decoder; each is created lazily on first use and rebuilt after
 * a failure or, for the encoder, after a size change.
 */
public class TranscodingSession {

    /**
     * Set by start and set to null by stop; encode and decode call removeCallbacks and post on it,
     * so it must be non-null whenever they reach their input steps.
     */
    private Handler mHandler;
    /**
     * FIFO of metadata for frames the codecs still owe; entries are added when input is queued and
     * removed in poll, one per non-config output buffer, so output order pairs each frame with its
     * input.
     */
    private LinkedList<TranscodingInfo> infoList;

    /**
     * Milliseconds from elapsedRealtime when the encoder was created; encoder presentation times
     * are microseconds since this point.
     */
    private long encoderStartTimestamp;
    private MediaCodec encoder;
    /**
     * Used only below API 21, where buffers are reached by index into these arrays instead of
     * getInputBuffer or getOutputBuffer.
     */
    private ByteBuffer[] encoderInputBuffers;
    /**
     * Refreshed in poll on INFO_OUTPUT_BUFFERS_CHANGED, because the old array no longer matches
     * the codec's buffers.
     */
    private ByteBuffer[] encoderOutputBuffers;
    /**
     * Holds the requested format until configure, then the codec's actual output format after
     * INFO_OUTPUT_FORMAT_CHANGED; its MIME decides whether poll handles output as AVC.
     */
    private MediaFormat encoderOutputFormat;
    /**
     * Shared by both drain loops and recreated whenever a codec is created; each
     * dequeueOutputBuffer overwrites it.
     */
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Staging array for one YUV 4:2:0 frame, width*height*3/2 bytes; for 640x480 that is 307200 +
     * 153600 = 460800.
     */
    private byte[] encoderBuffer;
    /**
     * The first of YUV420Planar or YUV420SemiPlanar in the chosen encoder's color format list;
     * used both to configure the encoder and to lay out frames in prepareEncoderImage.
     */
    private int encoderColorFormat;

    /**
     * Codec-specific data copied from the encoder's output format; for AVC both arrays are
     * prepended to every key frame, for other MIME types only to the next frame, after which they
     * are cleared.
     */
    private byte[] csd0Data;
    private byte[] csd1Data;

    /**
     * For the encoder these hold the frame size it was configured for, and a different size forces
     * a rebuild; for the decoder they hold the probe size during selection and then the visible
     * size from the output format.
     */
    private int width;
    private int height;

    /**
     * Milliseconds from elapsedRealtime when the decoder was created; AVC input presentation times
     * are microseconds since this point.
     */
    private long decoderStartTimestamp;
    private MediaCodec decoder;
    private ByteBuffer[] decoderInputBuffers;
    private ByteBuffer[] decoderOutputBuffers;
    private MediaFormat decoderOutputFormat;
    /**
     * Holds one raw decoder output frame at stride*sliceHeight*3/2 bytes, reallocated on each
     * output format change.
     */
    private byte[] decoderBuffer;
    /**
     * Crop origin, stride and slice height let prepareDecoderImage copy only the visible area out
     * of the padded codec layout.
     */
    private int decoderCropLeft;
    private int decoderCropTop;
    private int decoderStride;
    private int decoderSliceHeight;
    private int decoderColorFormat;

    /**
     * Sent as the first parameter of every event so the receiver can tell sessions apart.
     */
    public int sessionID;
    /**
     * Drains whatever output is ready when it runs; it does not post itself again, so output
     * finished later is picked up by the next encode, decode or stop.
     */
    private Runnable transcoding_session_runnable = new Runnable()
    {
        public void run()
        {
            transcoding_session_poll();
        }
    };

    /**
     * Non-blocking drain of both codecs: each loop dequeues with timeout 0 until the codec reports
     * INFO_TRY_AGAIN_LATER, emitting one event per non-config frame.
     */
    private void transcoding_session_poll()
    {
        if (encoder != null) {
            // INFO_TRY_AGAIN_LATER is -1, so when dequeueOutputBuffer throws IllegalStateException
            // the index stays -1 and the loop below does not run; the catch inside the loop sets
            // -1 for the same effect.
            int index = -1;
            try {
                index = encoder.dequeueOutputBuffer(bufferInfo, 0);
            }
            catch (IllegalStateException ex) {

            }
            while(index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Negative values are status codes, not buffer indexes; any status other than
                // buffers changed or format changed ends the drain.
                if (index < 0) {
                    if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Build.VERSION.SDK is a string, so it is parsed to compare against API
                        // 21.
                        if (Integer.parseInt(Build.VERSION.SDK) < 21) {
                            encoderOutputBuffers = encoder.getOutputBuffers();
                        }
                    }
                    else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        encoderOutputFormat = encoder.getOutputFormat();
                        PhoneAndroidService.instance().trc("MediaCodec.INFO_OUTPUT_FORMAT_CHANGED " + encoderOutputFormat.toString());
                        // The csd buffers are copied out, because the format object's buffers
                        // belong to the codec.
                        if (encoderOutputFormat.containsKey("csd-0")) {
                            ByteBuffer csd = encoderOutputFormat.getByteBuffer("csd-0");
                            csd0Data = new byte[csd.remaining()];
                            csd.get(csd0Data);
                        }
                        if (encoderOutputFormat.containsKey("csd-1")) {
                            ByteBuffer csd = encoderOutputFormat.getByteBuffer("csd-1");
                            csd1Data = new byte[csd.remaining()];
                            csd.get(csd1Data);
                        }
                    }
                    else
                        break;
                }
                else {
                    ByteBuffer buffer;
                    // From API 21 the buffer is fetched per index; below that it comes from the
                    // cached array.
                    if (Integer.parseInt(Build.VERSION.SDK) >= 21) {
                        buffer = encoder.getOutputBuffer(index);
                    } else {
                        buffer = encoderOutputBuffers[index];
                    }
                    // Narrows the buffer to the valid payload so remaining() is exactly the
                    // frame's size.
                    buffer.position(bufferInfo.offset);
                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                    byte[] bytes = null;
                    int flags = 0;
                    // Codec config buffers are skipped without popping infoList, since they are
                    // not frames; AVC parameter sets reach the output through csd0Data and
                    // csd1Data instead.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        int pos = 0;
                        // The first five bytes are read so byte 4, the NAL header after a
                        // four-byte start code, can be tested; its low five bits equal to 5 mark
                        // an IDR slice, which sets event flag 1.
                        if (encoderOutputFormat.getString(MediaFormat.KEY_MIME).equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                            byte[] bytes2 = new byte[5];
                            buffer.get(bytes2, 0, bytes2.length);
                            if ((bytes2[4] & 31) == 5) {
                                flags = 1;
                                PhoneAndroidService.instance().trc("MediaCodec generated key frame");
                                // Key frame size is both csd arrays plus the five header bytes
                                // plus the rest; with csd-0 of 20, csd-1 of 8 and a 1000-byte
                                // payload, 995 remain after the header, giving 20 + 8 + 5 + 995 =
                                // 1028.
                                bytes = new byte[(csd0Data != null ? csd0Data.length : 0) + (csd1Data != null ? csd1Data.length : 0) + bytes2.length + buffer.remaining()];
                                if (csd0Data != null) {
                                    System.arraycopy(csd0Data, 0, bytes, pos, csd0Data.length);
                                    pos += csd0Data.length;
                                }
                                if (csd1Data != null) {
                                    System.arraycopy(csd1Data, 0, bytes, pos, csd1Data.length);
                                    pos += csd1Data.length;
                                }
                            }
                            else {
                                // Non-key AVC frames carry no csd: the five header bytes plus the
                                // rest of the payload.
                                bytes = new byte[bytes2.length + buffer.remaining()];
                            }
                            // The header bytes go after any csd, so the output is csd-0, csd-1,
                            // then the frame with its start code intact.
                            System.arraycopy(bytes2, 0, bytes, pos, bytes2.length);
                            pos += bytes2.length;
                        }
                        else {
                            // For the non-AVC path csd is prepended once and then set to null, so
                            // only the first frame after a format change carries it.
                            bytes = new byte[(csd0Data != null ? csd0Data.length : 0) + (csd1Data != null ? csd1Data.length : 0) + buffer.remaining()];
                            if (csd0Data != null) {
                                System.arraycopy(csd0Data, 0, bytes, pos, csd0Data.length);
                                pos += csd0Data.length;
                                csd0Data = null;
                            }
                            if (csd1Data != null) {
                                System.arraycopy(csd1Data, 0, bytes, pos, csd1Data.length);
                                pos += csd1Data.length;
                                csd1Data = null;
                            }
                        }
                        // Copies the remaining payload at pos, which fills the array exactly
                        // because its length was computed from the same remaining().
                        buffer.get(bytes, pos, buffer.remaining());
                        TranscodingInfo info = infoList.removeFirst();
                        // Event type 0 with session, timestamp, duration, sequenceDiff, 0, byte
                        // length, data, three zeros for the size slots and the key-frame flag.
                        Object[] parms = new Object[] {sessionID, info.timestamp, info.duration, info.sequenceDiff, 0, bytes.length, bytes, 0, 0, 0, flags};
                        PhoneAndroidService.instance().enqueueEvent(0, parms);
                    }
                    // Releasing without rendering returns the buffer to the encoder; skipping it
                    // would eventually leave the codec with no free output buffers.
                    buffer.clear();
                    encoder.releaseOutputBuffer(index, false);
                }
                try {
                    index = encoder.dequeueOutputBuffer(bufferInfo, 0);
                }
                catch (IllegalStateException ex) {
                    index = -1;
                }
            }
        }
        // Same drain pattern for the decoder, except that output is raw YUV converted by
        // prepareDecoderImage.
        if (decoder != null) {
            int index = -1;
            try {
                index = decoder.dequeueOutputBuffer(bufferInfo, 0);
            }
            catch (IllegalStateException ex) {

            }
            while(index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index < 0) {
                    if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        if (Integer.parseInt(Build.VERSION.SDK) < 21) {
                            decoderOutputBuffers = decoder.getOutputBuffers();
                        }
                    }
                    else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        decoderOutputFormat = decoder.getOutputFormat();
                        PhoneAndroidService.instance().trc("MediaCodec.INFO_OUTPUT_FORMAT_CHANGED " + decoderOutputFormat.toString());
                        // Crop right is inclusive, so visible width is right + 1 - left; crop-left
                        // 0 and crop-right 1279 give a width of 1280.
                        if (decoderOutputFormat.containsKey(MediaFormat.KEY_CROP_LEFT) && decoderOutputFormat.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
                            decoderCropLeft = decoderOutputFormat.getInteger(MediaFormat.KEY_CROP_LEFT);
                            width = decoderOutputFormat.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1 - decoderCropLeft;
                        }
                        else {
                            decoderCropLeft = 0;
                            width = decoderOutputFormat.getInteger(MediaFormat.KEY_WIDTH);
                        }
                        // Height follows the same rule from crop top and bottom, falling back to
                        // KEY_HEIGHT with no crop offset.
                        if (decoderOutputFormat.containsKey(MediaFormat.KEY_CROP_TOP) && decoderOutputFormat.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
                            decoderCropTop = decoderOutputFormat.getInteger(MediaFormat.KEY_CROP_TOP);
                            height = decoderOutputFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 - decoderCropTop;
                        }
                        else {
                            decoderCropTop = 0;
                            height = decoderOutputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        }
                        // Stride and slice height fall back to the format's width and height when
                        // missing or 0; a 1920x1080 stream with stride 1920 and slice height 1088
                        // gives decoderBuffer 1920*1088 + 1920*1088/2 = 3133440 bytes.
                        decoderStride = decoderOutputFormat.containsKey(MediaFormat.KEY_STRIDE) && (decoderOutputFormat.getInteger(MediaFormat.KEY_STRIDE) != 0) ?
                            decoderOutputFormat.getInteger(MediaFormat.KEY_STRIDE) : decoderOutputFormat.getInteger(MediaFormat.KEY_WIDTH);
                        decoderSliceHeight = (decoderOutputFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT) && (decoderOutputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) != 0)) ?
                            decoderOutputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : decoderOutputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        decoderColorFormat = decoderOutputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                        decoderBuffer = new byte[(decoderStride * decoderSliceHeight) + (decoderStride * decoderSliceHeight) / 2];
                    }
                    else
                        break;
                }
                else {
                    ByteBuffer buffer;
                    if (Integer.parseInt(Build.VERSION.SDK) >= 21) {
                        buffer = decoder.getOutputBuffer(index);
                    } else {
                        buffer = decoderOutputBuffers[index];
                    }
                    buffer.position(bufferInfo.offset);
                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // A fresh array per frame sized for the visible 4:2:0 image, since it is
                        // handed off with the event.
                        byte[] bytes = new byte[(width * height) + (width * height) / 2];
                        // Reads a whole padded frame, so the codec buffer must hold at least
                        // decoderBuffer.length bytes from its offset.
                        buffer.get(decoderBuffer, 0, decoderBuffer.length);
                        // Converts from the codec's stride, slice height, crop and color format
                        // into the packed visible frame in bytes.
                        PhoneAndroidService.instance().prepareDecoderImage(width, height, decoderBuffer, bytes, decoderStride, decoderSliceHeight, decoderCropLeft, decoderCropTop, decoderColorFormat);
                        TranscodingInfo info = infoList.removeFirst();
                        // Unlike the encoder event, the size slots carry width, height and width
                        // again, and flags is 0.
                        Object[] parms = new Object[] {sessionID, info.timestamp, info.duration, info.sequenceDiff, 0, bytes.length, bytes, width, height, width, 0};
                        PhoneAndroidService.instance().enqueueEvent(0, parms);
                    }
                    buffer.clear();
                    decoder.releaseOutputBuffer(index, false);
                }
                try {
                    index = decoder.dequeueOutputBuffer(bufferInfo, 0);
                }
                catch (IllegalStateException ex) {
                    index = -1;
                }
            }
        }
    }

    /**
     * Creates or rebuilds the encoder when needed, drains pending output, then queues one
     * converted frame and records its metadata.
     */
    public void encode(int timestamp, int duration, int sequenceDiff, byte [] data, int offset, int size, int width, int height, int yPitch, int flags, int outputMediaType) {
        // A change in frame size rebuilds the encoder, since it was configured for a fixed width
        // and height.
        if (encoder == null || (width != this.width) || (height != this.height)) {
            this.width = width;
            this.height = height;
            if (encoder != null) {
                // stop clears mHandler, so it is saved and restored; stop also clears infoList,
                // dropping metadata for frames the old encoder still owed.
                Handler handlerHold = mHandler;
                stop();
                mHandler = handlerHold;
            }
            // outputMediaType 2 selects AVC; any other value selects VP8.
            encoderOutputFormat = MediaFormat.createVideoFormat(
                    outputMediaType == 2 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_VP8, width, height);
            int codecCount = MediaCodecList.getCodecCount();
            // ctr advances only while no encoder exists, so the loop ends at the first codec that
            // is created and configured.
            for (int ctr = 0; (ctr < codecCount) && (encoder == null); ) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(ctr);
                if (codecInfo.isEncoder()) {
                    PhoneAndroidService.instance().trc("SupportedCodec[" + String.valueOf(ctr) + "] " + String.valueOf(codecInfo.isEncoder()) + " " + codecInfo.getName());
                    int indexFmt = 0;
                    int count = 0;
                    int indexCodecType = 0;
                    MediaCodecInfo.CodecCapabilities codecCapabilities = null;
                    String[] types = codecInfo.getSupportedTypes();
                    // Looks for a supported type matching the MIME that lists a Planar or
                    // SemiPlanar color format; indexFmt == count means not found yet, so it also
                    // holds at the start, when both are 0, and after a matching type lacks a
                    // usable format.
                    while (indexCodecType < types.length && indexFmt == count) {
                        if (types[indexCodecType].equalsIgnoreCase(encoderOutputFormat.getString(MediaFormat.KEY_MIME))) {
                            codecCapabilities = codecInfo.getCapabilitiesForType(types[indexCodecType]);
                            count = codecCapabilities.colorFormats.length;
                            // Picks the first accepted format in list order; for colorFormats of
                            // another format, SemiPlanar, Planar, indexFmt stops at 1.
                            for (indexFmt = 0; indexFmt < count && codecCapabilities.colorFormats[indexFmt] != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar &&
                                    codecCapabilities.colorFormats[indexFmt] != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; indexFmt++) {
                            }
                        }
                        if (indexFmt == count) {
                            ++indexCodecType;
                        }
                    }
                    // indexCodecType below types.length means the search stopped on a usable type,
                    // leaving codecCapabilities and indexFmt valid.
                    if (indexCodecType < types.length) {
                        PhoneAndroidService.instance().trc("SupportedCodec[" + String.valueOf(ctr) + "] " + String.valueOf(codecInfo.isEncoder()) + " " + codecInfo.getName() +
                                " ColorFormat[" + String.valueOf(indexFmt) + "] " + String.valueOf(codecCapabilities.colorFormats[indexFmt]));
                        encoderColorFormat = codecCapabilities.colorFormats[indexFmt];
                        encoderStartTimestamp = SystemClock.elapsedRealtime();
                        try {
                            encoder = MediaCodec.createByCodecName(codecInfo.getName());
                        }
                        catch (IOException ex) {
                            PhoneAndroidService.instance().trc("MediaCodec createByCodecName error " + ex.toString());
                        }
                        if (encoder != null) {
                            // 30 fps, input capped at one 4:2:0 frame, 1 Mbit/s and a key frame
                            // every 10 seconds, since KEY_I_FRAME_INTERVAL is in seconds.
                            encoderOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                            encoderOutputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height + width * height / 2);
                            encoderOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
                            encoderOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat);
                            encoderOutputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                            PhoneAndroidService.instance().trc("Codec " + codecInfo.getName() + " MediaFormat " + encoderOutputFormat.toString());
                            try {
                                encoder.configure(encoderOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            }
                            catch (MediaCodec.CryptoException ex) {
                                PhoneAndroidService.instance().trc("MediaCodec configure crypto exception");
                                // A codec that fails configure is released and nulled so the loop
                                // moves on to the next candidate.
                                encoder.release();
                                encoder = null;
                            }
                            catch (MediaCodec.CodecException ex) {
                                PhoneAndroidService.instance().trc("MediaCodec configure codec exception");
                                encoder.release();
                                encoder = null;
                            }
                            catch (IllegalArgumentException ex) {
                                PhoneAndroidService.instance().trc("MediaCodec configure illegal argument");
                                encoder.release();
                                encoder = null;
                            }
                            catch (IllegalStateException ex) {
                                PhoneAndroidService.instance().trc("MediaCodec configure in wrong state");
                                encoder.release();
                                encoder = null;
                            }
                        }
                    }
                }
                if (encoder == null) {
                    ctr++;
                }
            }
            // With no encoder the frame is dropped and no metadata is recorded; encoder stays
            // null, so the next call searches again.
            if (encoder == null) {
                PhoneAndroidService.instance().trc("MediaCodec no encoder");
                return;
            }
            // Start failures are only traced; a codec left unstarted makes later calls throw
            // IllegalStateException, which the catch below handles by tearing down.
            try {
                encoder.start();
            }
            catch (MediaCodec.CodecException ex) {
                PhoneAndroidService.instance().trc("MediaCodec start codec exception");
            }
            catch (IllegalStateException ex) {
                PhoneAndroidService.instance().trc("MediaCodec start in wrong state");
            }
            if (Integer.parseInt(Build.VERSION.SDK) < 21) {
                encoderInputBuffers = encoder.getInputBuffers();
                encoderOutputBuffers = encoder.getOutputBuffers();
            }
            bufferInfo = new MediaCodec.BufferInfo();
            // Sized for the new frame dimensions, matching KEY_MAX_INPUT_SIZE.
            encoderBuffer = new byte[(width * height) + (width * height) / 2];
        }
        try {
            // Removing the pending runnable before the inline poll keeps the drain from running
            // twice for the same state.
            mHandler.removeCallbacks(transcoding_session_runnable);
            transcoding_session_poll();
            int inputIndex = encoder.dequeueInputBuffer(0);
            // Non-blocking: without a free input buffer the frame is dropped and no metadata is
            // added, so infoList stays in step with output.
            if (inputIndex < 0) {
                PhoneAndroidService.instance().trc("MediaCodec encode no buffer");
                return;
            }
            // Flag bit 0 asks the encoder for a sync frame; a failed setParameters is ignored and
            // the frame is still queued.
            if ((flags & 0x01) != 0) {
                Bundle bundle = new Bundle();
                bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                try {
                    encoder.setParameters(bundle);
                } catch (IllegalStateException exception) {
                }
            }
            ByteBuffer buffer;
            if (Integer.parseInt(Build.VERSION.SDK) >= 21) {
                buffer = encoder.getInputBuffer(inputIndex);
            } else {
                buffer = encoderInputBuffers[inputIndex];
            }
            buffer.clear();
            // Returns the number of bytes written to encoderBuffer in encoderColorFormat, which is
            // exactly what gets queued.
            int prepareResult = PhoneAndroidService.instance().prepareEncoderImage(width, height, data, encoderBuffer, encoderColorFormat);
            buffer.put(encoderBuffer, 0, prepareResult);
            // Presentation time in microseconds since encoder creation; 40 ms after creation gives
            // 40000.
            encoder.queueInputBuffer(inputIndex, 0, prepareResult, (SystemClock.elapsedRealtime() - encoderStartTimestamp) * 1000, ((flags & 0x01) != 0) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            TranscodingInfo info = new TranscodingInfo();
            info.timestamp = timestamp;
            info.duration = duration;
            info.sequenceDiff = sequenceDiff;
            // Added only after a successful queueInputBuffer, so each entry matches a frame the
            // encoder holds.
            infoList.addLast(info);
            mHandler.post(transcoding_session_runnable);
        }
        catch (IllegalStateException ex) {
            PhoneAndroidService.instance().trc("MediaCodec encode in illegal state");
            Handler handlerHold = mHandler;
            stop();
            mHandler = handlerHold;
        }
    }

    /**
     * Creates the decoder on first use, then queues input: AVC is split into NAL units with one
     * buffer each, other input goes in as a single buffer.
     */
    public void decode(int timestamp, int duration, int sequenceDiff, byte [] data, int offset, int size, int inputMediaType, int outputMediaType) {
        if (decoder == null) {
            // Selection probes first at 3840x2160, and KEY_MAX_WIDTH and KEY_MAX_HEIGHT are set to
            // that size; the real size arrives later through INFO_OUTPUT_FORMAT_CHANGED.
            width = 3840;
            height = 2160;
            decoderOutputFormat = MediaFormat.createVideoFormat(
                    inputMediaType == 2 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_VP8, width, height);
            int codecCount = MediaCodecList.getCodecCount();
            for (int ctr = 0; (ctr < codecCount) && (decoder == null); ) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(ctr);
                if (!codecInfo.isEncoder()) {
                    int indexFmt = 0;
                    int count = 0;
                    int indexCodecType = 0;
                    MediaCodecInfo.CodecCapabilities codecCapabilities = null;
                    String[] types = codecInfo.getSupportedTypes();
                    while (indexCodecType < types.length && indexFmt == count) {
                        // Same type and color format search as for the encoder, but over decoders
                        // only.
                        if (types[indexCodecType].equalsIgnoreCase(decoderOutputFormat.getString(MediaFormat.KEY_MIME))) {
                            codecCapabilities = codecInfo.getCapabilitiesForType(types[indexCodecType]);
                            count = codecCapabilities.colorFormats.length;
                            for (indexFmt = 0; indexFmt < count && codecCapabilities.colorFormats[indexFmt] != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar &&
                                    codecCapabilities.colorFormats[indexFmt] != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; indexFmt++) {
                            }
                        }
                        if (indexFmt == count) {
                            ++indexCodecType;
                        }
                    }
                    if (indexCodecType < types.length) {
                        PhoneAndroidService.instance().trc("SupportedCodec[" + String.valueOf(ctr) + "] " + String.valueOf(codecInfo.isEncoder()) + " " + codecInfo.getName() +
                                " ColorFormat[" + String.valueOf(indexFmt) + "] " + String.valueOf(codecCapabilities.colorFormats[indexFmt]));
                        decoderStartTimestamp = SystemClock.elapsedRealtime();
                        try {
                            decoder = MediaCodec.createByCodecName(codecInfo.getName());
                        }
                        catch (IOException ex) {
                            PhoneAndroidService.instance().trc("MediaCodec createByCodecName error " + ex.toString());
                        }
                        if (decoder != null) {
                            decoderOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                            decoderOutputFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, 3840);
                            decoderOutputFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, 2160);
                            PhoneAndroidService.instance().trc("Codec " + codecInfo.getName() + " MediaFormat " + decoderOutputFormat.toString());
                            try {
                                decoder.configure(decoderOutputFormat, null, null, 0);
                                // After configure the decoder's reported output color format is
                                // checked, because prepareDecoderImage is given only Planar or
                                // SemiPlanar here.
                                decoderOutputFormat = decoder.getOutputFormat();
                                PhoneAndroidService.instance().trc("MediaCodec output format " + decoderOutputFormat.toString());
                                decoderColorFormat = decoderOutputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                                if ((decoderColorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) &&
                                        (decoderColorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                                    decoder.release();
                                    decoder = null;
                                    // decoderOutputFormat now holds the rejected codec's output
                                    // format, so a fresh request is built before the next
                                    // candidate.
                                    decoderOutputFormat = MediaFormat.createVideoFormat(
                                            inputMediaType == 2 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_VP8, width, height);
                                }
                            }
                            catch (MediaCodec.CryptoException ex) {
                                PhoneAndroidService.instance().trc("MediaCodec configure crypto exception");
                                decoder.release();
                                decoder = null;
                            }
                            catch (MediaCodec.CodecException ex) {
                                PhoneAndroidService.instance().trc("MediaCodec configure codec exception");
                                decoder.release();
                                decoder = null;
                            }
                            catch (IllegalArgumentException ex) {
                                PhoneAndroidService.instance().trc("MediaCodec configure illegal argument");
                                decoder.release();
                                decoder = null;
                            }
                            catch (IllegalStateException ex) {
                                PhoneAndroidService.instance().trc("MediaCodec configure in wrong state");
                                decoder.release();
                                decoder = null;
                            }
                        }
                    }
                }
                if (decoder == null) {
                    // Once every codec is tried at 3840x2160, one more pass runs at 1920x1080;
                    // 1920 is not above 1920, so no third pass, and ctr equal to codecCount ends
                    // the loop.
                    if (++ctr == codecCount) {
                        // no codec accepted the size, retry all codecs with half the resolution
                        if (width > 1920) {
                            width = width / 2;
                            height = height / 2;
                            decoderOutputFormat = MediaFormat.createVideoFormat(
                                    inputMediaType == 2 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_VP8, width, height);
                            ctr = 0;
                        }
                    }
                }
            }
            // With no decoder the input is dropped; decoder stays null, so the next call searches
            // again.
            if (decoder == null) {
                PhoneAndroidService.instance().trc("MediaCodec no decoder");
                return;
            }
            try {
                decoder.start();
            }
            catch (MediaCodec.CodecException ex) {
                PhoneAndroidService.instance().trc("MediaCodec start codec exception");
            }
            catch (IllegalStateException ex) {
                PhoneAndroidService.instance().trc("MediaCodec start in wrong state");
            }
            if (Integer.parseInt(Build.VERSION.SDK) < 21) {
                decoderInputBuffers = decoder.getInputBuffers();
                decoderOutputBuffers = decoder.getOutputBuffers();
            }
            // No input staging array is needed here; decoderBuffer is allocated once the output
            // format is known.
            bufferInfo = new MediaCodec.BufferInfo();
        }
        try {
            int inputIndex;
            if (inputMediaType == 2) {
                // search the first start code 00 00 01
                int count = offset;
                while (true) {
                    // Near the end of input the scan gives up and sets count to the end, so the
                    // unit loop below does not run.
                    if (count + 2 >= offset + size) {
                        count = offset + size;
                        break;
                    }
                    // A byte above 1 at count+2 cannot be part of a 00 00 01 starting at count,
                    // count+1 or count+2, so three bytes are skipped; a nonzero byte at count+1
                    // allows skipping two.
                    if ((data[count + 2] & 0xff) > 1) {
                        count += 3;
                    }
                    else if (data[count + 1] != 0) {
                        count += 2;
                    }
                    else if (data[count + 2] != 0 && data[count] == 0) {
                        break;
                    }
                    else {
                        count++;
                    }
                }
                // queue each NAL unit into its own input buffer
                while (count + 3 < offset + size) {
                    // Includes a fourth leading zero, so a four-byte start code at 0 gives begin 0
                    // while count is 1.
                    int begin = (count != offset && data[count - 1] == 0) ? count - 1 : count;
                    count += 3;
                    // The byte after the start code is the NAL header; 0x65 & 0x1f gives type 5,
                    // an IDR slice.
                    int nalType = data[count] & 0x1f;
                    // A slice (type 1, or 5 for IDR) whose header starts with first_mb_in_slice 0,
                    // coded as the single bit 1, is the first slice of a picture.
                    boolean firstSlice = (nalType == 1 || nalType == 5) && count + 1 < offset + size && (data[count + 1] & 0x80) != 0;
                    // Finds the next start code, which ends the current unit; with none left the
                    // unit runs to offset + size.
                    while (true) {
                        if (count + 2 >= offset + size) {
                            count = offset + size;
                            break;
                        }
                        if ((data[count + 2] & 0xff) > 1) {
                            count += 3;
                        }
                        else if (data[count + 1] != 0) {
                            count += 2;
                        }
                        else if (data[count + 2] != 0 && data[count] == 0) {
                            break;
                        }
                        else {
                            count++;
                        }
                        if (count + 3 >= offset + size) {
                            count = offset + size;
                            break;
                        }
                    }
                    // Clamps the end so the copy never reads past the input.
                    if (count > offset + size) {
                        count = offset + size;
                    }
                    // Drains before each unit so output buffers free up while a single input
                    // carries several units.
                    mHandler.removeCallbacks(transcoding_session_runnable);
                    transcoding_session_poll();
                    inputIndex = decoder.dequeueInputBuffer(0);
                    // Without a free input buffer the unit is skipped and count is already at the
                    // next start code, so the loop moves on; no metadata is added for it.
                    if (inputIndex < 0) {
                        continue;
                    }
                    ByteBuffer buffer;
                    if (Integer.parseInt(Build.VERSION.SDK) >= 21) {
                        buffer = decoder.getInputBuffer(inputIndex);
                    } else {
                        buffer = decoderInputBuffers[inputIndex];
                    }
                    buffer.clear();
                    // Each unit is copied with its own start code.
                    buffer.put(data, begin, count - begin);
                    // SPS (7) and PPS (8) are codec config and produce no output frame
                    if ((nalType != 7) && (nalType != 8)) {
                        decoder.queueInputBuffer(inputIndex, 0, count - begin, (SystemClock.elapsedRealtime() - decoderStartTimestamp) * 1000, 0);
                        // Only the first slice of a picture yields an output frame and adds an
                        // entry to infoList; SEI, delimiters and further slices add none, so the
                        // list stays in step with the frames the drain loop emits.
                        if (firstSlice) {
                            TranscodingInfo transcodingInfo = new TranscodingInfo();
                            transcodingInfo.timestamp = timestamp;
                            transcodingInfo.duration = duration;
                            transcodingInfo.sequenceDiff = sequenceDiff;
                            infoList.addLast(transcodingInfo);
                        }
                    }
                    else {
                        // Parameter sets are queued with BUFFER_FLAG_CODEC_CONFIG and add no
                        // infoList entry.
                        decoder.queueInputBuffer(inputIndex, 0, count - begin, (SystemClock.elapsedRealtime() - decoderStartTimestamp) * 1000, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                    }
                    mHandler.post(transcoding_session_runnable);
                }
            }
            else {
                // Non-AVC input is queued whole as one buffer and adds one infoList entry.
                mHandler.removeCallbacks(transcoding_session_runnable);
                transcoding_session_poll();
                inputIndex = decoder.dequeueInputBuffer(0);
                if (inputIndex < 0) {
                    PhoneAndroidService.instance().trc("MediaCodec decode no buffer");
                    return;
                }
                ByteBuffer buffer;
                if (Integer.parseInt(Build.VERSION.SDK) >= 21) {
                    buffer = decoder.getInputBuffer(inputIndex);
                }
                else {
                    buffer = decoderInputBuffers[inputIndex];
                }
                buffer.clear();
                buffer.put(data, offset, size);
                // Presentation time here is elapsedRealtime in microseconds, not measured from
                // decoderStartTimestamp.
                decoder.queueInputBuffer(inputIndex, 0, size, SystemClock.elapsedRealtime() * 1000, 0);
                TranscodingInfo info = new TranscodingInfo();
                info.timestamp = timestamp;
                info.duration = duration;
                info.sequenceDiff = sequenceDiff;
                infoList.addLast(info);
                mHandler.post(transcoding_session_runnable);
            }
        }
        catch (IllegalStateException ex) {
            PhoneAndroidService.instance().trc("MediaCodec decode in illegal state");
            Handler handlerHold = mHandler;
            stop();
            mHandler = handlerHold;
        }
    }

    /**
     * Pending output is drained first, so frames already produced are still posted. Stop errors
     * are only traced, and release always follows. The entries of frames the released codecs
     * still owed are dropped. mHandler is cleared, so start() must run again before further use.
     */
    public void stop() {
        // Removing the queued runnable stops it from running later against codecs this method
        // releases.
        mHandler.removeCallbacks(transcoding_session_runnable);
        transcoding_session_poll();
        if (encoder != null) {
            try {
                encoder.stop();
            }
            catch (MediaCodec.CodecException ex) {
                PhoneAndroidService.instance().trc("encoder.stop() stop codec exception: " + ex.getMessage());
            }
            catch (IllegalStateException ex) {
                PhoneAndroidService.instance().trc("encoder.stop() stop failed: " + ex.getMessage());
            }
            encoder.release();
            encoder = null;
        }
        if (decoder != null) {
            try {
                decoder.stop();
            }
            catch (MediaCodec.CodecException ex) {
                PhoneAndroidService.instance().trc("decoder.stop() stop codec exception: " + ex.getMessage());
            }
            catch (IllegalStateException ex) {
                PhoneAndroidService.instance().trc("decoder.stop() stop failed: " + ex.getMessage());
            }
            decoder.release();
            decoder = null;
        }
        infoList.clear();
        mHandler = null;
    }

    /**
     * Must precede the first transcode and follow any stop; it also starts a new empty infoList.
     */
    public void start(Handler handler) {
        mHandler = handler;
        infoList = new LinkedList<TranscodingInfo>();
    }

    /**
     * Input types 2 (AVC) and 1 are decoded, since decode maps every type other than 2 to VP8; any
     * other type is treated as a raw frame and encoded.
     */
    public void transcode(int timestamp, int duration, int sequenceDiff, byte [] data, int offset, int size, int width, int height, int yPitch,
            int flags, int inputMediaType, int outputMediaType) {
        if ((inputMediaType == 2) || (inputMediaType == 1)) {
            decode(timestamp, duration, sequenceDiff, data, offset, size, inputMediaType, outputMediaType);
        }
        else {
            encode(timestamp, duration, sequenceDiff, data, offset, size, width, height, yPitch, flags, outputMediaType);
        }
    }
}
