/*
 * Foreground service that captures the device screen through MediaProjection and sends changed
 * regions to a server. A start intent brings the service to the foreground and feeds a
 * VirtualDisplay into an ImageReader; each new frame is throttled, diffed by ScreenChunker,
 * cropped to the changed rectangle, JPEG-compressed and POSTed as JSON to the session screenshot
 * endpoint. Intents from the static factories drive it: start, connected (whether frames are sent)
 * and stop. onCreate starts a looper thread whose handler runs the projection callbacks, frame
 * listener and cleanup, so frame work and uploads stay off the main thread.
 */
package com.quanevik.remotesupport.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.google.gson.Gson;
import com.quanevik.remotesupport.clients.NetworkUtils;
import com.quanevik.remotesupport.model.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

/**
 * Encapsulates the functionality for the remote desktop.
 */
public class ScreenCaptureService extends Service {

    /**
     * Extra keys shared by the factory methods and the command checks; the value stored under
     * ACTION selects the command.
     */
    private static final String RESULT_CODE = "RESULT_CODE";
    private static final String ACTION = "ACTION";
    private static final String CONNECTED = "CONNECTED";
    private static final String START = "START";
    private static final String STOP = "STOP";
    private static final String SCREENCAP_NAME = "screencap";
    private static final String SERVER = "SERVER";
    private static final String SESSION = "SESSION";
    private static final String DATA = "DATA";

    /**
     * Screen size in pixels, read in createVirtualDisplay and reused to size each frame's bitmap;
     * refreshed when a rotation rebuilds the display.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Last seen display rotation; it starts at 0, so the first event reporting another rotation
     * rebuilds the display.
     */
    private int mRotation;
    private OrientationChangeCallback mOrientationChangeCallback;

    /**
     * Keeps the previous frame's chunk hashes across frames, so only changed areas are cropped and
     * sent.
     */
    private final ScreenChunker screenChunker=new ScreenChunker();

    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private Display mDisplay;
    private int mDensity;
    private Handler mHandler;
    private ImageReader mImageReader;
    private String targetServerAddress;

    /**
     * Written by connected and start commands; while false, frames are dropped and the chunker is
     * reset.
     */
    private boolean sessionConnected;
    private String sessionID;

    /**
     * resultCode and data are the outcome of the screen-capture permission request and are later
     * handed to MediaProjectionManager.getMediaProjection.
     */
    public static Intent getStartIntent(Context context, int resultCode, Intent data, String targetServerAddress, String sessionID, boolean sessionConnected) {
        Intent intent = new Intent(context, ScreenCaptureService.class);
        intent.putExtra(ACTION, START);
        intent.putExtra(RESULT_CODE, resultCode);
        intent.putExtra(DATA, data);
        intent.putExtra(SERVER, targetServerAddress);
        intent.putExtra(SESSION, sessionID);
        intent.putExtra(CONNECTED, sessionConnected);
        return intent;
    }

    public static Intent getStopIntent(Context context) {
        Intent intent = new Intent(context, ScreenCaptureService.class);
        intent.putExtra(ACTION, STOP);
        return intent;
    }

    /**
     * Changes only the connected flag of a running service, without touching the projection.
     */
    public static Intent getConnectedIntent(Context context, boolean sessionConnected) {
        Intent intent = new Intent(context, ScreenCaptureService.class);
        intent.putExtra(ACTION, CONNECTED);
        intent.putExtra(CONNECTED, sessionConnected);
        return intent;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean isConnectedCommand(Intent intent) {
        return Objects.equals(intent.getStringExtra(ACTION), CONNECTED);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean isStartCommand(Intent intent) {
        // Every extra except CONNECTED must be present; a missing CONNECTED flag is read as false.
        return intent.hasExtra(RESULT_CODE) && intent.hasExtra(DATA)
                && intent.hasExtra(ACTION) && intent.hasExtra(SERVER) && intent.hasExtra(SESSION)
                && Objects.equals(intent.getStringExtra(ACTION), START);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean isStopCommand(Intent intent) {
        return intent.hasExtra(ACTION) && Objects.equals(intent.getStringExtra(ACTION), STOP);
    }

    /**
     * Adds a slash after the server and before the endpoint only where one is missing: for server
     * "srv" or "srv/" and endpoint "screenshot" the result is
     * "srv/api/customer/v1/session/screenshot". A null server throws from endsWith.
     */
    private String buildQuery(String server, String endpoint) {
        StringBuilder url=new StringBuilder();
        url.append(server);
        if (!server.endsWith("/")) url.append("/"); //always ends with a slash
        url.append("api/customer/v1/session"); //target public API
        if (!endpoint.startsWith("/")) url.append("/"); //endpoint always starts with a slash
        url.append(endpoint);//add endpoint
        return url.toString();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only through started
        // intents.
        return null;
    }

    /**
     * @see Service#onCreate()
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate() {
        super.onCreate();

        // start capture handling thread
        final CountDownLatch handlerSet = new CountDownLatch(1);
        new Thread() {
            @Override
            public void run() {
                // Looper.prepare must come before the Handler is built on this thread. Projection
                // callbacks, the image listener and stop cleanup all run on this looper. onCreate
                // waits until mHandler is set, so a start command never finds it null.
                Looper.prepare();
                mHandler = new Handler();
                handlerSet.countDown();
                Looper.loop();
            }
        }.start();
        try {
            // Blocks the main thread until the capture thread has created its handler; if
            // interrupted, creation continues without waiting.
            handlerSet.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * @see Service#onStartCommand(Intent, int, int)
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("[ScreenCaptureService] Received intent ("+intent+")");

        // Connected is tested first; an intent matching no command, such as a start intent lacking
        // an extra, stops the service.
        if (isConnectedCommand(intent)) {
            sessionConnected = intent.getBooleanExtra(CONNECTED, false);
        }else if (isStartCommand(intent)) {
            Pair<Integer,Notification> notif=NotificationUtils.getScreenSharingNotification(this);
            // The service enters the foreground before the projection is requested, because newer
            // Android versions only hand out a media projection to a running foreground service.
            startForeground(notif.first, notif.second);
            String targetServer=intent.getStringExtra(SERVER);
            String sessionID=intent.getStringExtra(SESSION);
            sessionConnected = intent.getBooleanExtra(CONNECTED, false);
            startProjection(intent.getIntExtra(RESULT_CODE, 0), intent.getParcelableExtra(DATA), targetServer, sessionID);
        } else if (isStopCommand(intent)) {
            stopProjection();
            stopSelf();
        } else {
            stopSelf();
        }
        // If the system kills the service, it is not recreated until a new intent arrives.
        return START_NOT_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startProjection(int resultCode, Intent data, String server, String sessionID) {
        targetServerAddress=server;
        this.sessionID=sessionID;
        System.out.println("[ScreenCaptureService] Starting projection...");
        MediaProjectionManager mpManager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // A start while a projection exists only updates the server address and session ID; the
        // existing projection keeps running.
        if (mMediaProjection == null) {
            mMediaProjection = mpManager.getMediaProjection(resultCode, data);
            if (mMediaProjection != null) {
                // determine density
                mDensity = Resources.getSystem().getDisplayMetrics().densityDpi;
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                mDisplay = wm.getDefaultDisplay();

                // start capture reader
                createVirtualDisplay();
                // Rotation changes rebuild the virtual display at the new size; devices that
                // cannot detect orientation keep the initial size.
                mOrientationChangeCallback = new OrientationChangeCallback(this);
                if (mOrientationChangeCallback.canDetectOrientation()) {
                    mOrientationChangeCallback.enable();
                }
                // The stop callback runs on the capture handler and releases everything once the
                // projection ends, whether stopped here or by the system.
                mMediaProjection.registerCallback(new MediaProjectionStopCallback(), mHandler);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void stopProjection() {
        // The stop is posted to the capture thread, so it is ordered after work already queued
        // there; resources are released later in MediaProjectionStopCallback.onStop. Nothing
        // happens if the handler was never set.
        if (mHandler != null) {
            mHandler.post(() -> {
                if (mMediaProjection != null) {
                    mMediaProjection.stop();
                }
            });
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createVirtualDisplay() {
        // get width and height
        mWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        mHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        // start capture reader
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
        mVirtualDisplay = mMediaProjection.createVirtualDisplay(SCREENCAP_NAME, mWidth, mHeight,
                mDensity, getVirtualDisplayFlags(), mImageReader.getSurface(), null, mHandler);
        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);
    }

    private static int getVirtualDisplayFlags() {
        return DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    }

    /**
     * Sends one JPEG region; it returns without sending when no server address or no data is
     * given. Any response other than 200 throws UnableToConnectToServerException, and I/O errors
     * propagate as IOException.
     */
    private void upload(final byte[] imageData, int x, int y) throws IOException, NetworkUtils.UnableToConnectToServerException {
        if (targetServerAddress == null || targetServerAddress.length() == 0) {
            System.out.println("[ScreenCaptureService] No upload address specified...");
            return;
        }

        if (imageData == null || imageData.length == 0) {
            System.out.println("[ScreenCaptureService] No image data passed in...");
            return;
        }

        // x and y hold the region's top-left corner in full-frame pixels.
        MobileScreen mobileScreen = new MobileScreen();
        mobileScreen.x = x;
        mobileScreen.y = y;
        mobileScreen.base64image = Base64.encodeToString(imageData, Base64.NO_WRAP);

        // Gson names the JSON keys after the MobileScreen fields: base64image, x and y.
        byte[] bytesToPost = new Gson().toJson(mobileScreen).getBytes(StandardCharsets.UTF_8);

        String endpoint = buildQuery(targetServerAddress, "screenshot");
        System.out.println("[ScreenCaptureService] Posting to endpoint " + endpoint);
        URL postURL = new URL(endpoint);

        HttpURLConnection conn = (HttpURLConnection) postURL.openConnection();
        conn.setUseCaches(false);
        // Connect and read each time out after 5 seconds with an IOException, which the frame
        // listener catches.
        conn.setReadTimeout(5000);
        conn.setConnectTimeout(5000);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");

        if (bytesToPost != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Length", String.valueOf(bytesToPost.length));

            OutputStream os = conn.getOutputStream();
            os.write(bytesToPost);
            os.flush();
            os.close();
        }

        // Reading the response code sends the request and waits for the reply; 200 is the only
        // accepted status, so 201 or 204 also count as failure.
        int responseCode = conn.getResponseCode();//actually establishes connection
        conn.disconnect();
        if (responseCode != 200) {
            throw new NetworkUtils.UnableToConnectToServerException();
        }
    }

    /****************************************** Upload Payload ************************************/
    static class MobileScreen {
        String base64image;
        int x;
        int y;
    }

    /**************************************** Image Capture Thread ********************************/
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        /**
         * Wall-clock time of the last processed frame in milliseconds; the initial 0 lets the
         * first frame through.
         */
        long lastImageCapture=0;

        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            Bitmap bitmap = null;

            try {
                // An acquired image must be closed to free its slot in the two-image reader; the
                // finally block does this on every path, including the early returns.
                image = mImageReader.acquireLatestImage();
                if (image != null) {

                    // With fpsDelayMS of 200, a frame arriving 150 ms after the last processed one
                    // is skipped, while one at 210 ms is taken and restarts the count.
                    if (System.currentTimeMillis()-lastImageCapture< Session.captureSettings.fpsDelayMS) return; //skip
                    lastImageCapture=System.currentTimeMillis();

                    // While no session is connected nothing is sent, and the chunker is reset so
                    // the first frame after connecting goes out in full.
                    if (!sessionConnected){
                        screenChunker.forceEntireUpload();
                        return;
                    }

                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may carry padding, so the bitmap is widened to cover it. For width
                    // 1080, pixelStride 4 and rowStride 4352, rowPadding is 32 bytes, giving a
                    // bitmap 1088 pixels wide; the padding columns then take part in hashing and
                    // full uploads.
                    int rowPadding = rowStride - pixelStride * mWidth;

                    // create bitmap
                    bitmap = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);

                    // A null region, as on the frame after a size change or when no chunk differs,
                    // leaves the whole bitmap to be sent at offset 0,0.
                    Rect dirtyRegion = screenChunker.updateWith(bitmap);
                    if (dirtyRegion != null){
                        System.out.println("[ScreenCaptureService] Determined dirty region "+ dirtyRegion);
                        //trim bitmap
                        bitmap = Bitmap.createBitmap(bitmap, dirtyRegion.left, dirtyRegion.top, dirtyRegion.right - dirtyRegion.left, dirtyRegion.bottom - dirtyRegion.top);
                    }

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // jpegEncodeLevel is the 0 to 100 JPEG quality that Bitmap.compress expects.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, Session.captureSettings.jpegEncodeLevel, bos);

                    System.out.println("[ScreenCaptureService] Captured image... ("+bos.size()+" bytes)");

                    //upload
                    byte[] imageBytes=bos.toByteArray();
                    upload(imageBytes, dirtyRegion!=null?dirtyRegion.left:0, dirtyRegion!=null?dirtyRegion.top:0);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (image != null) {
                    image.close();
                }
                // Recycles the bitmap held at the end, which is the cropped one when a region was
                // found.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

    }

    /**************************************** Projection Callback Handlers ************************/
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onStop() {
            System.out.println("Stopping projection");
            // Cleanup is posted to the capture thread so it does not race with frame handling
            // there.
            mHandler.post(() -> {
                if (mVirtualDisplay != null) mVirtualDisplay.release();
                if (mImageReader != null) mImageReader.setOnImageAvailableListener(null, null);
                if (mOrientationChangeCallback != null) mOrientationChangeCallback.disable();
                // Clearing the projection lets a later start command create a new one, since
                // startProjection only acts when the field is null.
                mMediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
                mMediaProjection = null;
            });
        }
    }

    private class OrientationChangeCallback extends OrientationEventListener {
        OrientationChangeCallback(Context context) {
            super(context);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onOrientationChanged(int orientation) {
            // Events also arrive for small angle changes; only a change in the display's rotation
            // value rebuilds the capture.
            final int rotation = mDisplay.getRotation();
            if (rotation != mRotation) {
                mRotation = rotation;
                try {
                    // clean up
                    if (mVirtualDisplay != null) mVirtualDisplay.release();
                    if (mImageReader != null) mImageReader.setOnImageAvailableListener(null, null);

                    // re-create virtual display depending on device width / height
                    createVirtualDisplay();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
