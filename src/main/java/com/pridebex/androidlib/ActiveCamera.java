/*
 * Opens one device camera and turns its preview frames into fixed-size images that are queued to
 * PhoneAndroidService. On API 21 and later it uses camera2: start() picks a format, a size and a
 * frame-rate range, creates an ImageReader and opens the device, and the device, session and
 * reader callbacks carry the work from there. On older releases it uses the legacy Camera with
 * callback buffers and a ring of CameraBuffer slots, which a Runnable drains on the handler. The
 * id and cameraManager fields must be set before start(). The started, startReq and startAck flags
 * let start() and stop() be called while an asynchronous camera2 open or close is still in flight.
 */
package com.pridebex.androidlib;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ActiveCamera {
    /**
     * Target preview rate in frames per second. Both paths choose the supported rate or range
     * nearest to this value.
     */
    private static final int PREVIEW_FRAME_RATE = 10;
    /**
     * Number of slots in the legacy ring buffer. Both ring indices wrap from CAMERA_BUFFER_COUNT-1
     * back to 0.
     */
    private static final int CAMERA_BUFFER_COUNT = 8;

    /**
     * Passed as-is to CameraManager on the camera2 path. The legacy path parses it with
     * Integer.valueOf, so there it must be a decimal camera index, except before API 9, where an
     * empty id means the default camera.
     */
    public String id;
    /**
     * Actual legacy preview rate, read back from the driver. Only the legacy path sets it, and
     * camera_preview_runnable uses it to advance the timestamp.
     */
    private int previewFrameRate;
    /**
     * Bounds of the camera2 AE target FPS range chosen in start(). When they are equal the range
     * is fixed and frames get counter timestamps instead of wall-clock ones.
     */
    private int previewFrameRateLower;
    private int previewFrameRateUpper;
    /**
     * Format the camera actually delivers, read back after configuration. It is passed to the
     * converters and used to size the legacy callback buffers.
     */
    private int previewImageFormat;
    private int cameraSizeWidth;
    private int cameraSizeHeight;
    /**
     * Clockwise correction in degrees, from the display-orientation helpers. A value of 90 or 270
     * means portrait, so width and height are swapped for the output.
     */
    private int rotation;
    /**
     * Dimensions of the converted output frame. The camera size is swapped for portrait and then
     * optionally cropped to the preferred aspect ratio.
     */
    private int targetWidth;
    private int targetHeight;
    /**
     * Must be assigned by the caller before start() on API 21 and later. start() and
     * camera2DisplayOrientation read it without a null check.
     */
    public CameraManager cameraManager;
    private CameraDevice device;
    private CameraCaptureSession session;
    /**
     * Set just before camera2 openCamera() is called, and cleared once stop() tears the camera
     * down or the open throws.
     */
    private boolean startReq;
    /**
     * Set by a camera2 callback once an open attempt has settled. stop() only tears down when both
     * this flag and startReq are true.
     */
    private boolean startAck;
    /**
     * Desired state: true after start() and false after stop(). start_runnable compares it with
     * startReq to finish a start or stop that arrived while a request was pending.
     */
    private boolean started;
    /**
     * Output timestamp on a 90000-per-second clock. It wraps silently as an int.
     */
    private int timestamp;
    /**
     * Scratch copies of image planes whose ByteBuffers have no backing array. They are grown as
     * needed, reused across frames, and dropped in stop().
     */
    private byte plane0Buffer[];
    private byte plane1Buffer[];
    private byte plane2Buffer[];
    /**
     * Last values given to start(), kept so start_runnable and restart_runnable can reopen with
     * the same request. A 0 means "use the default size".
     */
    private int preferredWidth;
    private int preferredHeight;
    private boolean hdVideo;
    /**
     * When true, each converter call is told to blank the frame. It is read fresh for every frame.
     */
    private boolean blankOut;
    /**
     * Handler that receives the drain, start and restart runnables. stop() sets it to null, so any
     * post made after that is skipped.
     */
    private Handler mHandler;

    /**
     * Legacy camera; it stays null on the camera2 path. stop() uses it to decide whether legacy
     * teardown is needed.
     */
    private Camera camera;
    /**
     * camera2 frame source with room for two images. Its surface is the only target of both the
     * capture session and the repeating request.
     */
    private ImageReader imageReader;

    /**
     * Legacy ring of converted frames. The preview callback writes at cameraWriteBuffer and
     * camera_preview_runnable reads at cameraReadBuffer; the ring is empty when the two indices
     * are equal.
     */
    private CameraBuffer cameraBuffers[];
    private int cameraWriteBuffer;
    private int cameraReadBuffer;

    /**
     * Drains every filled legacy slot in order and queues each frame with its id, timestamp and
     * output size. It then frees the slot's array and advances the timestamp by one frame period.
     */
    private Runnable camera_preview_runnable = new Runnable() {
        @Override
        public void run() {
            while (cameraReadBuffer != cameraWriteBuffer) {
                PhoneAndroidService.instance();
                PhoneAndroidService.enqueueEvent(0, new Object[] {  //TODO: what about stride?
                        id,
                        timestamp,
                        0, //RTP_VIDEO_HEADER_RFC4629_SIZE
                        cameraBuffers[cameraReadBuffer].buffer.length,
                        cameraBuffers[cameraReadBuffer].buffer,
                        targetWidth,
                        targetHeight,
                        targetWidth, //stride
                        7,  //PREFERRED_ENCODING_ID
                });
                // Releases the converted frame so the slot holds no data until the callback
                // refills it.
                cameraBuffers[cameraReadBuffer].buffer = null;
                // At the legacy rate, for example 10 fps, this adds 90000/10 = 9000 ticks per
                // frame. A previewFrameRate of 0 would throw here.
                timestamp += 90000/previewFrameRate;
                // Wraps the index, for example 7 goes to 0 with 8 slots, matching the writer's
                // wrap in the preview callback.
                cameraReadBuffer = (cameraReadBuffer < CAMERA_BUFFER_COUNT-1) ? (cameraReadBuffer + 1) : 0;
            }
        }
    };

    /**
     * Legacy frame callback: converts each delivered frame into the next ring slot, then hands the
     * camera buffer back so the camera can reuse it. Without that hand-back, the two buffers
     * queued in start() would be used up and frames would stop arriving.
     */
    Camera.PreviewCallback camera_preview_callback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            // When no data comes back, a fresh buffer is allocated from the current preview size
            // and format and given to the camera.
            if (data == null) {
                int buf_size = (cameraSizeWidth * cameraSizeHeight * ImageFormat.getBitsPerPixel(previewImageFormat)) / 8;
                // Adds 5% headroom. For NV21 at 640x480 that is 460800 + 23040 = 483840 bytes.
                buf_size += buf_size / 20;
                camera.addCallbackBuffer(new byte[buf_size]);
            } else {
                // The drain is posted before this slot is filled. It only reaches the slot once
                // cameraWriteBuffer has moved past it below.
                if (mHandler != null) {
                    mHandler.post(camera_preview_runnable);
                }
                // The output is 1.5 bytes per target pixel, for example 640x480 gives 307200 +
                // 153600 = 460800 bytes.
                cameraBuffers[cameraWriteBuffer].buffer = new byte[targetWidth*targetHeight + targetWidth*targetHeight/2];
                PhoneAndroidService.instance();
                // Scales, rotates and blanks the camera frame into the slot, using the camera
                // size, target size, format and rotation chosen in start().
                PhoneAndroidService.prepareCameraImage(cameraSizeWidth,  cameraSizeHeight, data, targetWidth,  targetHeight, cameraBuffers[cameraWriteBuffer].buffer, previewImageFormat, rotation, blankOut);
                // The slot becomes visible to the drain only after this increment. It wraps from 7
                // to 0 like the read index.
                cameraWriteBuffer = (cameraWriteBuffer < CAMERA_BUFFER_COUNT-1) ? (cameraWriteBuffer + 1) : 0;
                // Returns the same array to the camera's buffer queue, so only the buffers added
                // in start() circulate.
                camera.addCallbackBuffer(data);
            }
        }
    };

    /**
     * camera2 frame handler. For each image it gathers up to three planes as byte arrays plus
     * offsets, converts them into a new output array, and queues the result together with a
     * timestamp.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // try-with-resources closes the image even if conversion fails. Any exception drops
            // just this frame, and nothing is traced.
            try (Image image = reader.acquireNextImage()) {
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    byte[] plane0;
                    byte[] plane1 = null;
                    byte[] plane2 = null;
                    int plane0Offset = 0;
                    int plane1Offset = 0;
                    int plane2Offset = 0;

                    PhoneAndroidService.instance();
                    byte[] rgb = new byte[targetWidth*targetHeight + targetWidth*targetHeight/2];

                    // A heap-backed plane is read in place through its array and arrayOffset. A
                    // direct plane is copied into the matching scratch buffer instead.
                    if (planes[0].getBuffer().hasArray()) {
                        plane0 = planes[0].getBuffer().array();
                        plane0Offset = planes[0].getBuffer().arrayOffset();
                        // The scratch buffer is not needed while this plane is array-backed.
                        plane0Buffer = null;
                    }
                    else {
                        // The scratch buffer is reallocated only when it is missing or smaller
                        // than the plane's capacity. A larger leftover buffer is reused.
                        if (plane0Buffer == null || plane0Buffer.length < planes[0].getBuffer().capacity()) {
                            plane0Buffer = new byte[planes[0].getBuffer().capacity()];
                        }
                        planes[0].getBuffer().get(plane0Buffer);
                        plane0 = plane0Buffer;
                    }

                    // Formats with fewer planes leave the chroma arrays null and their offsets and
                    // strides at 0.
                    if (planes.length >= 2) {
                        if (planes[1].getBuffer().hasArray()) {
                            plane1 = planes[1].getBuffer().array();
                            plane1Offset = planes[1].getBuffer().arrayOffset();
                        } else {
                            if (plane1Buffer == null || plane1Buffer.length < planes[1].getBuffer().capacity()) {
                                plane1Buffer = new byte[planes[1].getBuffer().capacity()];
                            }
                            planes[1].getBuffer().get(plane1Buffer);
                            plane1 = plane1Buffer;
                        }
                    }

                    if (planes.length >= 3) {
                        if (planes[2].getBuffer().hasArray()) {
                            plane2 = planes[2].getBuffer().array();
                            plane2Offset = planes[2].getBuffer().arrayOffset();
                        } else {
                            if (plane2Buffer == null || plane2Buffer.length < planes[2].getBuffer().capacity()) {
                                plane2Buffer = new byte[planes[2].getBuffer().capacity()];
                            }
                            planes[2].getBuffer().get(plane2Buffer);
                            plane2 = plane2Buffer;
                        }
                    }

                    // Only plane 0's row stride and plane 1's row and pixel strides are passed on.
                    // Plane 2 goes without strides of its own.
                    PhoneAndroidService.prepareCamera2Image(cameraSizeWidth, cameraSizeHeight,
                            planes[0].getRowStride(), plane0, plane0Offset,
                            (planes.length >= 2) ? planes[1].getRowStride() : 0, plane1, plane1Offset, (planes.length >= 2) ? planes[1].getPixelStride() : 0,
                            plane2, plane2Offset,
                            targetWidth, targetHeight,
                            rgb,
                            previewImageFormat, rotation, blankOut);

                    PhoneAndroidService.instance();
                    // A fixed FPS range uses the frame counter. A variable range uses wall-clock
                    // milliseconds times 90, which is the same 90000-per-second scale.
                    PhoneAndroidService.enqueueEvent(0, new Object[] {  //TODO: what about stride?
                            id,
                            (previewFrameRateLower == previewFrameRateUpper) ? timestamp : (int)(System.currentTimeMillis() * 90),
                            0, //RTP_VIDEO_HEADER_RFC4629_SIZE
                            rgb.length,
                            rgb,
                            targetWidth,
                            targetHeight,
                            targetWidth, //stride
                            7 //PREFERRED_ENCODING_ID
                    });
                    image.close();
                    // Steps by the lower bound of the range, for example 90000/15 = 6000 ticks.
                    // This step matters only when the counter timestamp is used.
                    timestamp += 90000/previewFrameRateLower;
                }
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * A single listener instance, attached to each new ImageReader in start().
     */
    private ImageAvailableListener imageAvailableListener = new ImageAvailableListener();

    /**
     * Reconciles the desired state with the request state after a camera2 callback acknowledges an
     * open attempt. If start() was called while nothing was open, it opens now; if stop() was
     * called during an open, it finishes the teardown.
     */
    private Runnable start_runnable = new Runnable() {
        public void run() {
            // When started already equals startReq, nothing is pending and the runnable does
            // nothing.
            if (started != startReq) {
                if (started) {
                    start(mHandler, preferredWidth, preferredHeight, hdVideo);
                }
                else {
                    stop();
                }
            }
        }
    };

    /**
     * Posted when the camera2 device disconnects while a session exists. It tears down and reopens
     * with the last saved size and HD flag.
     */
    private Runnable restart_runnable = new Runnable() {
        public void run() {
            PhoneAndroidService.instance().trc("Camera2 restart");
            stop();
            start(mHandler, preferredWidth, preferredHeight, hdVideo);
        }
    };

    /**
     * The ternary leaves this null below API 21, where the camera2 classes it extends do not
     * exist. Every callback here only writes a trace line.
     */
    CameraCaptureSession.CaptureCallback session_capture_callback = (Integer.parseInt(android.os.Build.VERSION.SDK) < 21 ? null : new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            PhoneAndroidService.instance().trc("Camera2 onCaptureCompleted");
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            PhoneAndroidService.instance().trc("Camera2 onCaptureFailed");
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            PhoneAndroidService.instance().trc("Camera2 onCaptureProgressed");
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            PhoneAndroidService.instance().trc("Camera2 onCaptureSequenceAborted");
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            PhoneAndroidService.instance().trc("Camera2 onCaptureSequenceCompleted");
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            PhoneAndroidService.instance().trc("Camera2 onCaptureStarted");
        }
    });

    /**
     * Session lifecycle callbacks. They store the session, acknowledge the open attempt so
     * start_runnable can run, and start the repeating preview request.
     */
    CameraCaptureSession.StateCallback session_state_callback = (Integer.parseInt(android.os.Build.VERSION.SDK) < 21 ? null : new CameraCaptureSession.StateCallback() {
        @Override
        public void onActive(CameraCaptureSession cameraCaptureSession) {
            PhoneAndroidService.instance().trc("Camera2 onActive");
        }

        @Override
        public void onClosed(CameraCaptureSession cameraCaptureSession) {
            PhoneAndroidService.instance().trc("Camera2 onClosed session");
            // The acknowledgement is given only when no session was stored. For a session that
            // stop() closes, the field is still set at this point.
            if (session == null) {
                startAck = true;
                if (mHandler != null) {
                    mHandler.post(start_runnable);
                }
            }
            session = null;
        }

        // The session is stored and acknowledged before the request is built, so a pending stop()
        // can tear it down even if the request below fails.
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            session = cameraCaptureSession;
            startAck = true;
            if (mHandler != null) {
                mHandler.post(start_runnable);
            }
            // Builds a preview request aimed only at the reader's surface, with continuous
            // autofocus and the FPS range from start(), and repeats it until the session closes.
            try {
                CaptureRequest.Builder requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.addTarget(imageReader.getSurface());
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range.create(previewFrameRateLower, previewFrameRateUpper));
                session.setRepeatingRequest(requestBuilder.build(), null, null);
                PhoneAndroidService.instance().trc("Camera2 onConfigured");
            } catch (CameraAccessException ex) {
                PhoneAndroidService.instance().trc("Camera2 onConfigured error " + ex.toString());
            } catch (IllegalStateException ex) {
                PhoneAndroidService.instance().trc("Camera2 onConfigured error " + ex.toString());
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            PhoneAndroidService.instance().trc("Camera2 onConfigureFailed");
            // This acknowledges only when no session exists yet, then stores the failed session so
            // that stop() will close it.
            if (session == null) {
                startAck = true;
                if (mHandler != null) {
                    mHandler.post(start_runnable);
                }
            }
            session = cameraCaptureSession;
        }

        @Override
        public void onReady(CameraCaptureSession cameraCaptureSession) {
            PhoneAndroidService.instance().trc("Camera2 onReady");
        }
    });

    /**
     * Device lifecycle callbacks. An opened device leads to a capture session, and failures
     * acknowledge the open attempt so pending start and stop calls can go ahead.
     */
    CameraDevice.StateCallback camera_state_callback = (Integer.parseInt(android.os.Build.VERSION.SDK) < 21 ? null : new CameraDevice.StateCallback() {
        @Override
        public void onClosed(CameraDevice camera) {
            PhoneAndroidService.instance().trc("Camera2 onClosed");
            // The acknowledgement is given only when no device is stored. A device that stop()
            // closes is still stored here, so that close acknowledges nothing.
            if (device == null) {
                startAck = true;
                if (mHandler != null) {
                    mHandler.post(start_runnable);
                }
            }
            device = null;
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            PhoneAndroidService.instance().trc("Camera2 onDisconnected");
            // A disconnect with no stored device acknowledges the attempt. If a device and a
            // session are stored, the camera is restarted instead.
            if (device == null) {
                startAck = true;
                if (mHandler != null) {
                    mHandler.post(start_runnable);
                }
            }
            else if (session != null) {
                if (mHandler != null) {
                    mHandler.post(restart_runnable);
                }
            }
            // The device is stored even after a disconnect or an error, so a later stop() will
            // close it.
            device = camera;
        }

        @Override
        public void onError(CameraDevice camera, int i) {
            PhoneAndroidService.instance().trc("Camera2 onError " + String.valueOf(i));
            if (device == null) {
                startAck = true;
                if (mHandler != null) {
                    mHandler.post(start_runnable);
                }
            }
            device = camera;
        }

        @Override
        public void onOpened(CameraDevice camera) {
            PhoneAndroidService.instance().trc("Camera2 onOpened");
            // The device is stored before the session is requested, because onConfigured builds
            // its request from it.
            device = camera;
            try {
                List<Surface> list = new ArrayList<>();
                list.add(imageReader.getSurface());
                // Only the ImageReader surface is used, which matches the single target set in
                // onConfigured.
                camera.createCaptureSession(list, session_state_callback, null);
            }
            catch(CameraAccessException ex) {
                // If the session cannot be created, the attempt is acknowledged anyway so a
                // pending stop() is not stuck waiting.
                startAck = true;
                if (mHandler != null) {
                    mHandler.post(start_runnable);
                }
            }
        }
    });

    /**
     * Returns the clockwise rotation in degrees for the legacy camera, combining sensor mount
     * angle and display rotation. For a back camera with sensor 90 and display ROTATION_270 this
     * gives (360 - (90 - 270)) % 360 = 540 % 360 = 180. For a front camera with sensor 270 and
     * ROTATION_90 it gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
     */
    public static int cameraDisplayOrientation(Context context, String id) {
        Camera.CameraInfo camera_info = new Camera.CameraInfo();
        // Parses id as a camera index, so a non-numeric id throws NumberFormatException here.
        Camera.getCameraInfo(Integer.valueOf(id), camera_info);
        boolean mirror = camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int degrees = camera_info.orientation;
        int rotation = 0;
        // With no context, the display is taken to be at ROTATION_0. An unknown rotation value
        // leaves rotationDegrees at 0.
        if (context != null) {
            rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        }
        int rotationDegrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: rotationDegrees = 0; break;
            case Surface.ROTATION_90: rotationDegrees = 90; break;
            case Surface.ROTATION_180: rotationDegrees = 180; break;
            case Surface.ROTATION_270: rotationDegrees = 270; break;
        }
        if (mirror) {
            degrees = (degrees + rotationDegrees) % 360;
            degrees = (360 - degrees) % 360;  // compensate the mirror
        } else {  // back-facing
            // The added 360 keeps the result non-negative. For sensor 90 and display 0 this gives
            // 270.
            degrees = (360 - (degrees - rotationDegrees)) % 360;
        }
        return degrees;
    }

    /**
     * Same formula as cameraDisplayOrientation, using camera2 characteristics. Any camera not
     * facing back, including external ones, is treated as mirrored.
     */
    public static int camera2DisplayOrientation(Context context, String id, CameraManager cameraManager) {
        try {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
            boolean mirror = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK;
            int degrees = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            int rotation = Surface.ROTATION_0;
            if (context != null) {
                rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            }
            int rotationDegrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    rotationDegrees = 0;
                    break;
                case Surface.ROTATION_90:
                    rotationDegrees = 90;
                    break;
                case Surface.ROTATION_180:
                    rotationDegrees = 180;
                    break;
                case Surface.ROTATION_270:
                    rotationDegrees = 270;
                    break;
            }
            if (mirror) {
                degrees = (degrees + rotationDegrees) % 360;
                degrees = (360 - degrees) % 360;  // compensate the mirror
            } else {  // back-facing
                degrees = (360 - (degrees - rotationDegrees)) % 360;
            }
            return degrees;
        }
        catch(CameraAccessException ex) {

        }
        // This is reached only when the characteristics cannot be read, and means no rotation.
        return 0;
    }

    /**
     * Releases whichever camera is open and clears the handler so no runnable fires afterwards.
     * While a camera2 open is still unacknowledged it returns early, and the later acknowledgement
     * posts start_runnable, which sees started false and calls stop again.
     */
    public void stop() {
        PhoneAndroidService.instance().trc("Camera stop");
        // Cleared first, so that an early return below still records that the camera should end up
        // stopped.
        started = false;
        if (startReq) {
            // This returns when the pending camera2 open has not been acknowledged yet. That also
            // skips the handler cleanup, so the start_runnable posted by the acknowledgement can
            // still run.
            if (!startReq || !startAck) {
                return;
            }
            startReq = false;
            startAck = false;
            // Both flags are cleared first, so start() can issue a fresh openCamera once these
            // closes finish.
            if (session != null) {
                session.close();
            }
            if (device != null) {
                device.close();
            }
            // The listener is detached before closing so no frame reaches the converter after
            // teardown.
            if (imageReader != null) {
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
                imageReader = null;
                plane0Buffer = null;
                plane1Buffer = null;
                plane2Buffer = null;
            }
        }
        // Each legacy call is guarded on its own, so release() still runs if stopPreview or the
        // callback reset throws.
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ex) {
                PhoneAndroidService.instance().trc("Camera stopPreview error: " + ex.getMessage());
            }
            try {
                camera.setPreviewCallbackWithBuffer(null);
            } catch (RuntimeException ex) {
                PhoneAndroidService.instance().trc("Camera setPreviewCallbackWithBuffer error: " + ex.getMessage());
            }
            camera.release();
            camera = null;
        }
        cameraBuffers = null;
        // Pending drain, restart and start runnables are removed before the handler reference is
        // dropped.
        if (mHandler != null) {
            mHandler.removeCallbacks(camera_preview_runnable);
            mHandler.removeCallbacks(restart_runnable);
            mHandler.removeCallbacks(start_runnable);
        }
        mHandler = null;
    }

    /**
     * Configures and opens the camera, using camera2 on API 21 and later and the legacy Camera
     * otherwise. It returns false on a camera2 access error or when no legacy camera opened. The
     * camera2 path returns true before the device has actually opened, and delivery then continues
     * through the callbacks.
     */
    public boolean start(Handler handler, int preferredWidth, int preferredHeight, boolean hdVideo) {
        PhoneAndroidService.instance().trc("Camera start width="+String.valueOf(preferredWidth)+" height="+String.valueOf(preferredHeight)+" hd="+String.valueOf(hdVideo));
        mHandler = handler;
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
        this.hdVideo = hdVideo;
        // Set before any work is done, so start_runnable knows a start is wanted even if an open
        // or close is still in flight.
        started = true;
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 21) { //Build.VERSION_CODES.LOLLIPOP
            try {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                StreamConfigurationMap scmap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (!StreamConfigurationMap.isOutputSupportedFor(ImageReader.class)) {
                    PhoneAndroidService.instance().trc("Camera2 image reader not supported");
                }
                int previewRateWidth;
                int previewRateHeight;
                // YUV_420_888 is the fallback. Because the NV21 loop runs after the YV12 loop,
                // NV21 wins whenever both formats are listed.
                int previewFormat = ImageFormat.YUV_420_888;
                int formats[] = scmap.getOutputFormats();
                for (int i = 0; i < formats.length; i++) {
                    PhoneAndroidService.instance().trc("SupportedPreviewFormats["+String.valueOf(i)+"] "+String.valueOf(formats[i]));
                    if (formats[i] == ImageFormat.YV12) {
                        previewFormat = ImageFormat.YV12;
                    }
                }
                // NV21 is preferred whenever it is offered
                for (int i = 0; i < formats.length; i++) {
                    if (formats[i] == ImageFormat.NV21) {
                        previewFormat = ImageFormat.NV21;
                    }
                }

                // The service instance is the Context used to read display rotation.
                rotation = camera2DisplayOrientation(PhoneAndroidService.instance(), id, cameraManager);

                boolean supportedFound = false;
                // These are floors: a size must beat them to count as a match at or below the
                // preference. The values swap for portrait because the size is compared after
                // rotation.
                int supportedWidth = (rotation == 90 || rotation == 270) ? 480 : 320;
                int supportedHeight = (rotation == 90 || rotation == 270) ? 320 : 240;
                // This assigns the parameter, not the field, so the field keeps the raw value that
                // the aspect checks use later. Defaults are 1280x720 for HD and 352x198 otherwise.
                preferredWidth = (this.preferredWidth != 0) ? this.preferredWidth : (hdVideo ? 1280 : 352);
                preferredHeight = (this.preferredHeight != 0) ? this.preferredHeight : (hdVideo ? 720 : 198);
                // Sentinels for "no size above the preference found". The final comparison then
                // always favors the size found at or below the preference.
                int HDWidth = Integer.MAX_VALUE;
                int HDHeight = Integer.MAX_VALUE;
                Size sizes[] = scmap.getOutputSizes(previewFormat);
                // Landscape: each size's width is compared with the preferred width. Two
                // candidates are kept, the widest size at or below the preference and the
                // narrowest size above it, with ties broken by height nearest the preferred
                // height.
                if (rotation != 90 && rotation != 270) {
                    for (int i = 0; i < sizes.length; i++) {
                        PhoneAndroidService.instance().trc("SupportedPreviewSizes["+String.valueOf(i)+"] "+String.valueOf(sizes[i].getWidth())+"x"+String.valueOf(sizes[i].getHeight()));
                        if (sizes[i].getWidth() <= preferredWidth) {
                            if (sizes[i].getWidth() > supportedWidth) {
                                supportedWidth = sizes[i].getWidth();
                                supportedHeight = sizes[i].getHeight();
                                supportedFound = true;
                            } else if (sizes[i].getWidth() == supportedWidth) {
                                if (Math.abs(sizes[i].getHeight() - preferredHeight) < Math.abs(supportedHeight - preferredHeight)) {
                                    supportedWidth = sizes[i].getWidth();
                                    supportedHeight = sizes[i].getHeight();
                                    supportedFound = true;
                                }
                            }
                        } if (sizes[i].getWidth() > preferredWidth) {
                            if (sizes[i].getWidth() < HDWidth) {
                                HDWidth = sizes[i].getWidth();
                                HDHeight = sizes[i].getHeight();
                            } else if (sizes[i].getWidth() == HDWidth) {
                                if (Math.abs(sizes[i].getHeight() - preferredHeight) < Math.abs(HDHeight - preferredHeight)) {
                                    HDWidth = sizes[i].getWidth();
                                    HDHeight = sizes[i].getHeight();
                                }
                            }
                        }

                    }
                    // Takes whichever candidate is closer in width, preferring the lower one on a
                    // tie. Example: preference 352, sizes 320x240, 640x480, 1280x720. 320x240 only
                    // ties the floor at the same height distance, so no lower match exists and the
                    // result is 640x480.
                    if (supportedFound && preferredWidth - supportedWidth <= HDWidth - preferredWidth) {
                        previewRateWidth = supportedWidth;
                        previewRateHeight = supportedHeight;
                    } else {
                        previewRateWidth = HDWidth;
                        previewRateHeight = HDHeight;
                    }
                } else {
                    // Portrait: the frame will be rotated, so each size's height is compared with
                    // the preferred width and its width with the preferred height. Otherwise this
                    // matches the landscape search.
                    for (int i = 0; i < sizes.length; i++) {
                        PhoneAndroidService.instance().trc("SupportedPreviewSizes["+String.valueOf(i)+"] "+String.valueOf(sizes[i].getWidth())+"x"+String.valueOf(sizes[i].getHeight()));
                        if (sizes[i].getHeight() <= preferredWidth) {
                            if (sizes[i].getHeight() > supportedHeight) {
                                supportedWidth = sizes[i].getWidth();
                                supportedHeight = sizes[i].getHeight();
                                supportedFound = true;
                            } else if (sizes[i].getHeight() == supportedHeight) {
                                if (Math.abs(sizes[i].getWidth() - preferredHeight) < Math.abs(supportedWidth - preferredHeight)) {
                                    supportedWidth = sizes[i].getWidth();
                                    supportedHeight = sizes[i].getHeight();
                                    supportedFound = true;
                                }
                            }
                        } if (sizes[i].getHeight() > preferredWidth) {
                            if (sizes[i].getHeight() < HDHeight) {
                                HDWidth = sizes[i].getWidth();
                                HDHeight = sizes[i].getHeight();
                            } else if (sizes[i].getHeight() == HDHeight) {
                                if (Math.abs(sizes[i].getWidth() - preferredHeight) < Math.abs(HDWidth - preferredHeight)) {
                                    HDWidth = sizes[i].getWidth();
                                    HDHeight = sizes[i].getHeight();
                                }
                            }
                        }
                    }
                    // Same choice as the landscape case, measured on height, with ties going to
                    // the size at or below the preference.
                    if (supportedFound && preferredWidth - supportedHeight <= HDHeight - preferredWidth) {
                        previewRateWidth = supportedWidth;
                        previewRateHeight = supportedHeight;
                    } else {
                        previewRateWidth = HDWidth;
                        previewRateHeight = HDHeight;
                    }
                }

                // Four candidate ranges are tracked: the lowest-starting range, the highest-ending
                // range, the best range ending at or below the target, and the lowest range
                // starting above it.
                int min_frame_rate_lower = Integer.MAX_VALUE;
                int min_frame_rate_upper = Integer.MAX_VALUE;
                int max_frame_rate_lower = 0;
                int max_frame_rate_upper = 0;
                int lower_frame_rate_lower = 0;
                int lower_frame_rate_upper = 0;
                int upper_frame_rate_lower = Integer.MAX_VALUE;
                int upper_frame_rate_upper = Integer.MAX_VALUE;
                // Half-range sentinels keep upper minus lower from overflowing: 1073741823 -
                // (-1073741824) = 2147483647. Any real range containing the target is therefore
                // narrower.
                previewFrameRateLower = Integer.MIN_VALUE/2;
                previewFrameRateUpper = Integer.MAX_VALUE/2;
                Range<Integer>[] frame_rates = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                for (int i = 0; i < frame_rates.length; i++) {
                    PhoneAndroidService.instance().trc("SupportedPreviewFrameRates["+String.valueOf(i)+"] "+"["+String.valueOf(frame_rates[i].getLower())+"-"+String.valueOf(frame_rates[i].getUpper())+"]");
                    if (frame_rates[i].getLower() < min_frame_rate_lower || frame_rates[i].getLower() == min_frame_rate_lower && frame_rates[i].getUpper() < min_frame_rate_upper) {
                        min_frame_rate_lower = frame_rates[i].getLower();
                        min_frame_rate_upper = frame_rates[i].getUpper();
                    }
                    if (frame_rates[i].getUpper() > max_frame_rate_upper || frame_rates[i].getUpper() == max_frame_rate_upper && frame_rates[i].getLower() > max_frame_rate_lower) {
                        max_frame_rate_lower = frame_rates[i].getLower();
                        max_frame_rate_upper = frame_rates[i].getUpper();
                    }
                    // The best range at or below the target is the one with the highest upper
                    // bound, with ties going to the higher lower bound. It stays at 0-0 if none
                    // exists.
                    if (frame_rates[i].getUpper() <= PREVIEW_FRAME_RATE && (frame_rates[i].getUpper() > lower_frame_rate_upper || frame_rates[i].getUpper() == lower_frame_rate_upper && frame_rates[i].getLower() > lower_frame_rate_lower)) {
                        lower_frame_rate_lower = frame_rates[i].getLower();
                        lower_frame_rate_upper = frame_rates[i].getUpper();
                    }
                    // The lowest range starting above the target is the one with the lowest lower
                    // bound, with ties going to the lower upper bound. It stays at MAX-MAX if none
                    // exists.
                    if (frame_rates[i].getLower() > PREVIEW_FRAME_RATE && (frame_rates[i].getLower() < upper_frame_rate_lower || frame_rates[i].getLower() == upper_frame_rate_lower && frame_rates[i].getUpper() < upper_frame_rate_upper)) {
                        upper_frame_rate_lower = frame_rates[i].getLower();
                        upper_frame_rate_upper = frame_rates[i].getUpper();
                    }
                    // Keeps the narrowest range that contains the target rate, so a fixed 10-10
                    // range would win if offered.
                    if (frame_rates[i].getLower() <= PREVIEW_FRAME_RATE && frame_rates[i].getUpper() >= PREVIEW_FRAME_RATE && frame_rates[i].getUpper()-frame_rates[i].getLower() < previewFrameRateUpper-previewFrameRateLower) {
                        previewFrameRateLower = frame_rates[i].getLower();
                        previewFrameRateUpper = frame_rates[i].getUpper();
                    }
                }
                // These overrides apply only when the target lies outside all ranges, or when a
                // range without it is closer. Example: ranges [7,30] and [30,30] keep the
                // containing [7,30], since neither later test holds.
                if (PREVIEW_FRAME_RATE <= min_frame_rate_lower) {
                    previewFrameRateLower = min_frame_rate_lower;
                    previewFrameRateUpper = min_frame_rate_upper;
                } else if (PREVIEW_FRAME_RATE >= max_frame_rate_upper) {
                    previewFrameRateLower = max_frame_rate_lower;
                    previewFrameRateUpper = max_frame_rate_upper;
                } else if (PREVIEW_FRAME_RATE - lower_frame_rate_lower <= upper_frame_rate_upper - PREVIEW_FRAME_RATE && lower_frame_rate_lower > previewFrameRateLower) {
                    previewFrameRateLower = lower_frame_rate_lower;
                    previewFrameRateUpper = lower_frame_rate_upper;
                } else if (upper_frame_rate_upper - PREVIEW_FRAME_RATE <= PREVIEW_FRAME_RATE - lower_frame_rate_lower && upper_frame_rate_upper < previewFrameRateUpper) {
                    previewFrameRateLower = upper_frame_rate_lower;
                    previewFrameRateUpper = upper_frame_rate_upper;
                }

                // The reader's own width, height and format are read back below, so the conversion
                // uses what the reader actually allocated.
                imageReader = ImageReader.newInstance(previewRateWidth, previewRateHeight, previewFormat, 2);
                imageReader.setOnImageAvailableListener(imageAvailableListener, null);
                cameraSizeWidth = imageReader.getWidth();
                cameraSizeHeight = imageReader.getHeight();
                previewImageFormat = imageReader.getImageFormat();

                // For portrait, the output swaps the camera dimensions, for example 640x480
                // becomes 480x640.
                targetWidth = (rotation == 90 || rotation == 270) ? cameraSizeHeight : cameraSizeWidth;
                targetHeight = (rotation == 90 || rotation == 270) ? cameraSizeWidth : cameraSizeHeight;

                // The raw preferences decide the crop. 352x198 counts as 16:9, since 352*9 =
                // 198*16 = 3168, and a 0x0 preference also takes this branch because 0 == 0.
                if (this.preferredWidth * 9 == this.preferredHeight * 16) {
                    if (targetHeight >= (targetWidth / 16) * 9) {
                        // Width is rounded down to a multiple of 64 and height derived from it. A
                        // 480x640 portrait target becomes 448 and (448 >> 4) * 9 = 252.
                        targetWidth = targetWidth & ~0x3F;
                        targetHeight = (targetWidth >> 4) * 9;
                    }
                } else if (this.preferredWidth * 3 == this.preferredHeight * 4) {
                    if (targetHeight >= (targetWidth / 4) * 3) {
                        targetWidth = targetWidth & ~0x3F;
                        targetHeight = (targetWidth >> 2) * 3;
                    }
                }
                else if (rotation == 90 || rotation == 270) {
                    // With no recognized aspect ratio, portrait output keeps only half the rotated
                    // height, for example 480x640 becomes 480x320.
                    targetHeight /= 2;
                }

                PhoneAndroidService.instance().trc("Camera parameters {" + "" +
                        "width=" + String.valueOf(previewRateWidth) + ", " +
                        "height=" + String.valueOf(previewRateHeight) + ", " +
                        "w=" + String.valueOf(cameraSizeWidth) + ", " +
                        "h=" + String.valueOf(cameraSizeHeight) + " " +
                        "frame-rate=[" + String.valueOf(previewFrameRateLower) + "-" + String.valueOf(previewFrameRateUpper) + "] " +
                        "image-format=" + String.valueOf(previewImageFormat) + " " +
                        "rotation=" + String.valueOf(rotation) + " " +
                        "w=" + String.valueOf(targetWidth) + " " +
                        "h=" + String.valueOf(targetHeight) + "}");

                // These support checks only write traces; setup continues either way.
                if (!scmap.isOutputSupportedFor(previewImageFormat)) {
                    PhoneAndroidService.instance().trc("Camera2 preview image format not supported " + String.valueOf(previewImageFormat));
                }
                if (!scmap.isOutputSupportedFor(imageReader.getSurface())) {
                    PhoneAndroidService.instance().trc("Camera2 surface not supported");
                }

                // openCamera is issued only when no earlier request is outstanding or
                // acknowledged. startReq is set first so that callbacks and stop() see the pending
                // request.
                if (!startReq && !startAck) {
                    startReq = true;
                    cameraManager.openCamera(id, camera_state_callback, null);
                }
                return true;
            }
            catch(CameraAccessException ex) {
                PhoneAndroidService.instance().trc("Camera2 openCamera error " + ex.toString());
                // Clears the request so a later start() can try again.
                startReq = false;
                return false;
            }
        }
        else {
            // API 9 and later opens the camera by index. On failure it only traces, leaves camera
            // null, and start() returns false.
            if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 9) {
                try {
                    camera = Camera.open(Integer.valueOf(id));
                } catch (Exception ex) {
                    PhoneAndroidService.instance().trc("Camera openCamera error " + ex.toString());
                }
            } else {
                // Before API 9, an empty id opens the default camera. Any other id goes through a
                // vendor front-facing camera class looked up by name.
                if (id.length() == 0) {
                    camera = Camera.open();
                } else {
                    try {
                        Class.forName("android.hardware.HtcFrontFacingCamera");
                        try {
                            // Get the Method 'getCamera'
                            Method method = Class.forName("android.hardware.HtcFrontFacingCamera").getDeclaredMethod("getCamera", new Class[]{null});
                            // Invoke getCamera(null)
                            camera = (Camera) method.invoke(null, new Object[]{null});
                        } catch (Exception ex2) {
                        }
                    } catch (Exception ex) {
                        // If that class is absent, the default camera is opened and switched with
                        // the "camera-id" parameter.
                        camera = Camera.open();
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.set("camera-id", 2);
                        camera.setParameters(parameters);
                    }
                }
            }

            // Legacy setup: choose size and rate, force NV21, apply, read back the real values,
            // build the ring, and start the preview.
            if (camera != null) {
                Camera.Parameters cparams = camera.getParameters();

                // The service instance supplies the Context for display rotation.
                rotation = cameraDisplayOrientation(PhoneAndroidService.instance(), id);

                boolean supportedFound = false;
                int supportedWidth = (rotation == 90 || rotation == 270) ? 480 : 320;
                int supportedHeight = (rotation == 90 || rotation == 270) ? 320 : 240;
                preferredWidth = (this.preferredWidth != 0) ? this.preferredWidth : (hdVideo ? 1280 : 352);
                preferredHeight = (this.preferredHeight != 0) ? this.preferredHeight : (hdVideo ? 720 : 198);
                int HDWidth = Integer.MAX_VALUE;
                int HDHeight = Integer.MAX_VALUE;
                // Same two-candidate size search as the camera2 path. Here the result is applied
                // with setPreviewSize instead of an ImageReader.
                List<Camera.Size> sizes = cparams.getSupportedPreviewSizes();
                if (rotation != 90 && rotation != 270) {
                    for (int i = 0; i < sizes.size(); i++) {
                        PhoneAndroidService.instance().trc("SupportedPreviewSizes["+String.valueOf(i)+"] "+String.valueOf(sizes.get(i).width)+"x"+String.valueOf(sizes.get(i).height));
                        if (sizes.get(i).width <= preferredWidth) {
                            if (sizes.get(i).width > supportedWidth) {
                                supportedWidth = sizes.get(i).width;
                                supportedHeight = sizes.get(i).height;
                                supportedFound = true;
                            } else if (sizes.get(i).width == supportedWidth) {
                                if (Math.abs(sizes.get(i).height - preferredHeight) < Math.abs(supportedHeight - preferredHeight)) {
                                    supportedWidth = sizes.get(i).width;
                                    supportedHeight = sizes.get(i).height;
                                    supportedFound = true;
                                }
                            }
                        } if (sizes.get(i).width > preferredWidth) {
                            if (sizes.get(i).width < HDWidth) {
                                HDWidth = sizes.get(i).width;
                                HDHeight = sizes.get(i).height;
                            } else if (sizes.get(i).width == HDWidth) {
                                if (Math.abs(sizes.get(i).height - preferredHeight) < Math.abs(HDHeight - preferredHeight)) {
                                    HDWidth = sizes.get(i).width;
                                    HDHeight = sizes.get(i).height;
                                }
                            }
                        }
                    }
                    if (supportedFound && preferredWidth - supportedWidth <= HDWidth - preferredWidth) {
                        cparams.setPreviewSize(supportedWidth, supportedHeight);
                    } else {
                        cparams.setPreviewSize(HDWidth, HDHeight);
                    }
                } else {
                    // Portrait variant: sizes are matched by height against the preferred width,
                    // as in the camera2 path.
                    for (int i = 0; i < sizes.size(); i++) {
                        PhoneAndroidService.instance().trc("SupportedPreviewSizes["+String.valueOf(i)+"] "+String.valueOf(sizes.get(i).width)+"x"+String.valueOf(sizes.get(i).height));
                        if (sizes.get(i).height <= preferredWidth) {
                            if (sizes.get(i).height > supportedHeight) {
                                supportedWidth = sizes.get(i).width;
                                supportedHeight = sizes.get(i).height;
                                supportedFound = true;
                            } else if (sizes.get(i).height == supportedHeight) {
                                if (Math.abs(sizes.get(i).width - preferredHeight) < Math.abs(supportedWidth - preferredHeight)) {
                                    supportedWidth = sizes.get(i).width;
                                    supportedHeight = sizes.get(i).height;
                                    supportedFound = true;
                                }
                            }
                        } if (sizes.get(i).height > preferredWidth) {
                            if (sizes.get(i).height < HDHeight) {
                                HDWidth = sizes.get(i).width;
                                HDHeight = sizes.get(i).height;
                            } else if (sizes.get(i).height == HDHeight) {
                                if (Math.abs(sizes.get(i).width - preferredHeight) < Math.abs(HDWidth - preferredHeight)) {
                                    HDWidth = sizes.get(i).width;
                                    HDHeight = sizes.get(i).height;
                                }
                            }
                        }
                    }
                    if (supportedFound && preferredWidth - supportedHeight <= HDHeight - preferredWidth) {
                        cparams.setPreviewSize(supportedWidth, supportedHeight);
                    } else {
                        cparams.setPreviewSize(HDWidth, HDHeight);
                    }
                }

                // The legacy API lists single rates, so the nearest rate is picked directly. The
                // minimum and maximum clamp targets outside the list, and an equal distance goes
                // to the lower rate. For example, rates 5 and 15 give 5, and rates 15 and 30 give
                // 15.
                int min_frame_rate = Integer.MAX_VALUE;
                int max_frame_rate = 0;
                int lower_frame_rate = 0;
                int upper_frame_rate = Integer.MAX_VALUE;
                List<Integer> frame_rates = cparams.getSupportedPreviewFrameRates();
                for (int i = 0; i < frame_rates.size(); i++) {
                    PhoneAndroidService.instance().trc("SupportedPreviewFrameRates["+String.valueOf(i)+"] "+String.valueOf(frame_rates.get(i)));
                    if (frame_rates.get(i) < min_frame_rate) {
                        min_frame_rate = frame_rates.get(i);
                    }
                    if (frame_rates.get(i) > max_frame_rate) {
                        max_frame_rate = frame_rates.get(i);
                    }
                    if (frame_rates.get(i) <= PREVIEW_FRAME_RATE && frame_rates.get(i) > lower_frame_rate) {
                        lower_frame_rate = frame_rates.get(i);
                    }
                    if (frame_rates.get(i) > PREVIEW_FRAME_RATE && frame_rates.get(i) < upper_frame_rate) {
                        upper_frame_rate = frame_rates.get(i);
                    }
                }
                cparams.setPreviewFrameRate(
                        (PREVIEW_FRAME_RATE <= min_frame_rate ? min_frame_rate :
                        (PREVIEW_FRAME_RATE >= max_frame_rate ? max_frame_rate :
                        (PREVIEW_FRAME_RATE - lower_frame_rate <= upper_frame_rate - PREVIEW_FRAME_RATE ? lower_frame_rate : upper_frame_rate))));

                // NV21 is always requested, but previewImageFormat is re-read below, so the
                // conversion uses whatever the driver actually applied.
                cparams.setPreviewFormat(ImageFormat.NV21);

                camera.setParameters(cparams);
                // Parameters are read back because the driver may adjust them. Buffer sizes and
                // the output geometry depend on the real values.
                cparams = camera.getParameters();
                cameraSizeWidth = cparams.getPreviewSize().width;
                cameraSizeHeight = cparams.getPreviewSize().height;
                previewImageFormat = cparams.getPreviewFormat();
                previewFrameRate = cparams.getPreviewFrameRate();

                targetWidth = (rotation == 90 || rotation == 270) ? cameraSizeHeight : cameraSizeWidth;
                targetHeight = (rotation == 90 || rotation == 270) ? cameraSizeWidth : cameraSizeHeight;

                if (this.preferredWidth * 9 == this.preferredHeight * 16) {
                    if (targetHeight >= (targetWidth / 16) * 9) {
                        targetWidth = targetWidth & ~0x3F;
                        targetHeight = (targetWidth >> 4) * 9;
                    }
                } else if (this.preferredWidth * 3 == this.preferredHeight * 4) {
                    if (targetHeight >= (targetWidth / 4) * 3) {
                        targetWidth = targetWidth & ~0x3F;
                        targetHeight = (targetWidth >> 2) * 3;
                    }
                }
                else if (rotation == 90 || rotation == 270) {
                    targetHeight /= 2;
                }

                PhoneAndroidService.instance().trc("Camera parameters {" + "" +
                        "width=" + String.valueOf(cparams.getPreviewSize().width) + ", " +
                        "height=" + String.valueOf(cparams.getPreviewSize().height) + " " +
                        "frame-rate=" + String.valueOf(cparams.getPreviewFrameRate()) + " " +
                        "image-format=" + String.valueOf(cparams.getPreviewFormat()) + " " +
                        "rotation=" + String.valueOf(rotation) + " " +
                        "w=" + String.valueOf(targetWidth) + " " +
                        "h=" + String.valueOf(targetHeight) + "}");

                // Both indices start at 0, which means the ring begins empty.
                cameraWriteBuffer = 0; cameraReadBuffer = 0; cameraBuffers = new CameraBuffer[CAMERA_BUFFER_COUNT];
                for (int i = 0; i < CAMERA_BUFFER_COUNT; i++) {
                    cameraBuffers[i] = new CameraBuffer();
                }

                // Each buffer holds one full frame, for example 640x480 NV21 at 12 bits per pixel
                // is 460800 bytes. Two buffers let the camera fill one while the other is being
                // converted.
                int buf_size = (cameraSizeWidth * cameraSizeHeight * ImageFormat.getBitsPerPixel(previewImageFormat)) / 8;
                camera.addCallbackBuffer(new byte[buf_size]);
                camera.addCallbackBuffer(new byte[buf_size]);
                // With the buffered callback, frames arrive only while a queued buffer is
                // available, which is why onPreviewFrame hands each one back.
                camera.setPreviewCallbackWithBuffer(camera_preview_callback);
                // This rotates only the on-screen preview. Frames handed to the callback are
                // rotated during conversion instead.
                camera.setDisplayOrientation(rotation);

                // A preview texture is attached only when the activity exists. Without one, the
                // preview may not deliver frames on some devices.
                if (PhoneAndroidActivity.instance() != null) {
                    try {
                        camera.setPreviewTexture(PhoneAndroidActivity.instance().get_surface_texture());
                    } catch (IOException e) {
                        PhoneAndroidService.instance().trc("Camera setPreviewTexture error " + e.toString());
                    }
                }

                try {
                    camera.startPreview();
                } catch (RuntimeException ex) {
                    PhoneAndroidService.instance().trc("Camera startPreview error: " + ex.toString());
                }
            }

            // True means a legacy camera was opened, even if startPreview failed and was only
            // traced.
            return (camera != null);
        }
    }

    public void requestFullIntra() {
    }

    /**
     * The new value applies from the next frame converted on either path.
     */
    public void blankOutVideo(boolean blankOut) {
        this.blankOut = blankOut;
    }


}
