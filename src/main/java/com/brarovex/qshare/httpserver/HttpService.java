/*
 * Runs an embedded NanoHTTPD server on port 8080 inside a foreground Android service, serving
 * device media files, shared content URIs, zip files from the app's external files directory, and
 * PNG thumbnails. onCreate posts the foreground notification first and then starts the server, and
 * onDestroy stops it. A bound activity reaches the service through ServiceBinder and the server
 * through getServer, then fills the shared URI list with setShareUris and picks the image lookup
 * table with setFilesMode. serve routes each "/type/id" request to a handler or to a MediaStore
 * table, then streams the file whole or as a byte range. Any unmatched or failed request falls
 * back to a small HTML page that echoes the encoded URI.
 */
package com.brarovex.qshare.httpserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.brarovex.qshare.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import fi.iki.elonen.NanoHTTPD;

import logging.Logger;

/**
 * Owns the server's lifetime: the server is created in onCreate and stopped in onDestroy, so it
 * only runs while the service exists.
 */
public class HttpService extends Service {

    /**
     * 通知通道 ID
     */
    private static final String NOTIFICATION_CHANNEL_ID = "instashare2_http_service_channel";

    /**
     * Binder object, use when service and activity bind together
     */
    private final ServiceBinder binder;

    /**
     * http server
     */
    private ShareHttpServer server;

    /**
     * Constructor
     */
    public HttpService() {
        super();
        // The binder is created once, so every onBind call hands out the same instance.
        binder = new ServiceBinder();
        // Stays null until onCreate runs startServer, so getServer returns null before then.
        server = null;
    }

    /**
     * 啟動 server service
     */
    private void startServer() {
        try {
            // The instance is assigned before start, so if start throws, server still holds the
            // unstarted instance and onDestroy still calls stop on it.
            server = new ShareHttpServer(this);
            // start opens the listening socket. An IOException, such as a failed bind, is only
            // logged, and the service keeps running without a working server.
            server.start();
        } catch (IOException ioe) {
            Logger.error(ioe, "HTTPServerExtension start error");
        }
    }

    /**
     * foreground service
     */
    private void startForegroundNotification() {

        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before the notification below is built with the same ID. The
        // channel is built even when the manager is null, but it is only registered when the
        // manager is non-null.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "notification_name", NotificationManager.IMPORTANCE_LOW);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }

        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher).build();
        // Only API 29 and above have the startForeground overload that takes a service type, so
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // Notification ID 1 is reused on both branches, so there is only ever one foreground
            // notification for this service.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(1, notification);
        }
    }

    /**
     * get inner server
     * @return ShareHttpServer
     */
    public ShareHttpServer getServer() {
        return server;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground notification is posted before the server starts, so the service is
        // already in the foreground when the socket opens.
        startForegroundNotification();
        startServer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (server != null) {
            // The null check covers the case where onCreate never ran or the constructor threw
            // before server was assigned.
            server.stop();
        }
    }

    /**
     * The binder which return this class instance when bind to activity
     */
    public class ServiceBinder extends Binder {
        /**
         * Returns the outer service object directly, so callers in the same process can call
         * getServer on it.
         */
        public HttpService getService() {
            return HttpService.this;
        }
    }


    /**
     * 內嵌 HttpServer 處理檔案路徑
     */
    public static class ShareHttpServer extends NanoHTTPD {


        /**
         * Context 用於查詢檔案與資源
         */
        private final Context context;

        /**
         * flag, 為 true 時 image 請求改查 MediaStore.Files. default false
         */
        private boolean filesMode = false;

        /**
         * Holds the shared items. A URI's index in this list is the numeric id used by the
         * "share", "thumbnail-image-share" and "thumbnail-video-share" paths.
         */
        private final ArrayList<Uri> shareUris = new ArrayList<>();

        /**
         * Constructor
         *
         * @param context Context
         */
        public ShareHttpServer(Context context) {
            // The port is fixed at 8080 for every instance.
            super(8080); //default 8080
            this.context = context;
        }

        /**
         * 設定分享檔案 Uris, 記錄分享的檔案路徑
         *
         * @param uris uris
         */
        public void setShareUris(final ArrayList<Uri> uris) {
            // The list is cleared and then refilled, so each call replaces the whole set and
            // renumbers the share ids from zero in the caller's order.
            shareUris.clear();
            shareUris.addAll(uris);
        }

        /**
         * 影像大小, 用等比例縮放到指定的長或寬
         *
         * @param originalWidth  原圖寬度
         * @param originalHeight 原圖高度
         * @param maxSize        縮放後的最大尺寸
         * @return (縮放後寬度, 縮放後高度)
         */
        public Pair<Integer, Integer> scaleToFit(int originalWidth, int originalHeight, final int maxSize) {

            // Each side gets its own scale factor, and the smaller one is used so that both sides
            // fit within maxSize while the aspect ratio is kept. For 4000x3000 with max 500, the
            // factors are 0.125 and 0.1667, so the result is 500x375. For 200x100, the factor is
            // 2.5, so the image is enlarged to 500x250.
            float widthScale = (float) maxSize / originalWidth;
            float heightScale = (float) maxSize / originalHeight;
            float scale = Math.min(widthScale, heightScale);
            // Casting to int truncates, so a side can come out one pixel under the exact
            // proportional value.
            Integer newWidth = (int) (originalWidth * scale);
            Integer newHeight = (int) (originalHeight * scale);

            return new Pair<>(newWidth, newHeight);
        }


        /**
         * 設定 image 請求是否改查 MediaStore.Files
         *
         * @param filesMode true/false
         */
        public void setFilesMode(boolean filesMode) {
            // Only the "image" route looks at this flag. It switches that route's lookup from the
            // Images table to the generic Files table.
            this.filesMode = filesMode;
        }

        @Override
        public Response serve(final IHTTPSession session) {
            try {
                // The request's content-type header is parsed and written back in its normalized
                // form before routing.
                final ContentType originalContentType = new ContentType(session.getHeaders().get("content-type"));
                session.getHeaders().put("content-type", originalContentType.getContentTypeHeader());

                // Drops the leading slash and splits the path, so "/video/42" becomes
                // ["video","42"]. A path with no second segment, such as "/", makes data[1] throw,
                // and the outer catch then returns the fallback page.
                final String[] data = session.getUri().substring(1).split("/");
                int fileName = -1;
                // An empty segment passes this all-digits check. parseInt then throws on it, and
                // on any value too long for an int, and both cases end at the fallback page.
                if (data[1].chars().allMatch(Character::isDigit)) {
                    fileName = Integer.parseInt(data[1]); //file name is digit, extract it
                } else {
                    Logger.debug("data[1] is not digit, fileName = %s", data[1]);
                }

                // Only paths with exactly two segments are routed. A path like "/image/42/x" gets
                // the fallback page.
                if (data.length == 2) {
                    final String dataFileType = data[0];
                    //support type image/video/audio/document of files.
                    Uri uri;
                    switch (dataFileType) {
                        case "image":
                            uri = filesMode ? MediaStore.Files.getContentUri("external") : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "video":
                            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "audio":
                            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            break;
                        // A numeric segment is read as an index into shareUris. Any other segment
                        // is read as the name of a zip file.
                        case "share":
                            //share id request image or video view
                            if (fileName != -1) {
                                return responseShareLink(session, fileName);
                            } else {
                                //share request for a zip file
                                return responseZipFile(data[1]);
                            }
                        // Both types use the raw second segment as the zip file name, not the
                        // parsed id.
                        case "document":
                        case "thumbnail-doc":
                            return responseZipFile(data[1]);
                        case "thumbnail-image":
                            //image thumbnail support: image
                            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileName);
                            return responseImageThumbnail(uri);
                        case "thumbnail-video":
                            //video thumbnail support: video
                            uri = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + fileName);
                            return responseVideoThumbnail(uri);
                        case "thumbnail-image-share":
                            // An id of -1, or any id past the end of the list, throws
                            // IndexOutOfBoundsException, which the outer catch turns into the
                            // fallback page.
                            return responseImageThumbnail(shareUris.get(fileName));
                        case "thumbnail-video-share":
                            return responseVideoThumbnail(shareUris.get(fileName));
                        case "testUrl":
                            return responseDefaultThumbnail();

                        default:
                            // Any other type name falls through to a lookup in the generic Files
                            // table.
                            uri = MediaStore.Files.getContentUri("external");
                    }

                    //get those file type data
                    String[] projection = {MediaStore.MediaColumns.DATA};

                    // Only a parsed int is placed in the selection, so it is always digits or -1.
                    // The value -1 matches no row and ends at the fallback page.
                    String selection = BaseColumns._ID + "=" + fileName;
                    try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            // The DATA column gives the file's absolute path on disk, which is
                            // then opened directly.
                            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));

                            File file = new File(path);
                            // The path is turned into a file URI so getFileExtensionFromUrl can
                            // find the extension. mimeType is null when the extension is unknown.
                            String filePath = Uri.fromFile(file).toString();
                            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

                            Map<String, String> headers = session.getHeaders();
                            String rangeHeader = null;
                            // NanoHTTPD stores header names in lower case, so a Range header from
                            // the client matches the key "range".
                            for (String key : headers.keySet()) {
                                if ("range".equals(key)) {
                                    rangeHeader = headers.get(key);
                                }
                            }
                            try {
                                if (rangeHeader != null) {
                                    // The file stream is handed to the response, which reads it
                                    // when the body is sent.
                                    return buildRangeResponse(mimeType, new FileInputStream(file), file.length(), rangeHeader);
                                }
                                return newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(file), file.length());
                            } catch (IOException | SecurityException ioe) {
                                // Open or range-parse failures are only logged, and control falls
                                // through to the fallback page.
                                Logger.error(ioe);
                            }
                        }
                    } catch (IllegalArgumentException iae) {
                        Logger.error(iae);
                    }
                }

            } catch (NumberFormatException | IndexOutOfBoundsException nfe) {
                Logger.error("serve error: %s", nfe.getMessage());
            }

            String msg = "<html><body><h1>Hello server</h1>\n";
            // The URI is HTML-encoded so that characters from the request path appear as text in
            // the page rather than as markup.
            msg += "<p>We serve " + TextUtils.htmlEncode(String.valueOf(session.getUri())) + " !</p>";
            return newFixedLengthResponse(msg + "</body></html>\n");
        }


        /**
         * Handles three forms of the range header. For a 1000-byte file: "bytes=-200" gives 800 to
         * 999, "bytes=100-" gives 100 to 999, and "bytes=100-5000" is clamped to 100 to 999. A
         * start after the end, as in "bytes=900-100", gives a 416 response. Malformed numbers or a
         * list of ranges make parseLong throw NumberFormatException, which goes to serve's catch.
         */
        private Response buildRangeResponse(final String mimeType, final InputStream inputStream, final long totalLength, final String rangeAccessHeader) throws IOException {
            long startFrom = 0;
            long endAt = -1;
            // The first six characters are dropped as the unit prefix before parsing, without
            // checking them.
            String range = rangeAccessHeader.trim().substring("bytes=".length());
            if (range.startsWith("-")) {
                endAt = totalLength - 1;
                // A suffix longer than the file is clamped, so "bytes=-2000" on a 1000-byte file
                // starts at 0.
                startFrom = Math.max(0, totalLength
                        - Long.parseLong(range.substring("-".length())));
            } else {
                String[] sourceRange = range.split("-");
                startFrom = Long.parseLong(sourceRange[0]);
                if (sourceRange.length > 1) {
                    endAt = Long.parseLong(sourceRange[1]);
                } else {
                    endAt = totalLength - 1;
                }
            }

            long maxLength = totalLength - 1;
            if (endAt > maxLength) {
                endAt = maxLength;
            }


            final Response response;
            if (startFrom <= endAt) {
                long partialLength = endAt - startFrom + 1;
                // The stream is moved forward to startFrom so that the fixed-length body sends
                // bytes startFrom to endAt.
                inputStream.skip(startFrom);
                response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, inputStream, partialLength);
                response.addHeader("Content-Length", String.valueOf(partialLength));
                response.addHeader("Content-Range", "bytes " + startFrom + "-"
                        + endAt + "/" + totalLength);
            } else {
                response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", rangeAccessHeader);
                response.addHeader("Content-Range", "bytes */" + totalLength);
            }
            // Accept-Ranges is added to both the 206 and the 416 responses.
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }


        private Response responseShareLink(final IHTTPSession session, int id) {
            // The default is a 200 text response carrying the failure message, and it is returned
            // for every failure below.
            Response response = newFixedLengthResponse("get share link failed");
            // serve only passes ids built from digits, so the id is never negative here. This
            // check rejects ids at or past the list size.
            if (shareUris.isEmpty() || id >= shareUris.size()) {
                return response;
            }
            Uri uri = shareUris.get(id);
            //查文件 實體位置
            String[] projection = {MediaStore.MediaColumns.DATA};
            // There is no selection because each shared URI already points to a single item.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));

                    File file = new File(path);
                    // Unlike the table route in serve, this route checks that the file exists
                    // before opening it.
                    if (file.exists()) {
                        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(path);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                        Map<String, String> headers = session.getHeaders();
                        String rangeHeader = null;
                        for (String key : headers.keySet()) {
                            if ("range".equals(key)) {
                                rangeHeader = headers.get(key);
                            }
                        }
                        try {
                            if (rangeHeader != null) {
                                return buildRangeResponse(mimeType, new FileInputStream(file), file.length(), rangeHeader);
                            }
                            return newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(file), file.length());
                        } catch (IOException | SecurityException ioe) {
                            Logger.error(ioe);
                        }
                    }
                }
            } catch (IllegalArgumentException | SecurityException iae) {
                Logger.error("responseShareLink error = %s", iae.getMessage());
            }
            return response;
        }


        private Response responseZipFile(final String fileName) {

            Response response = newFixedLengthResponse("get share link failed");
            // The name from the URL is joined directly to the app's "InstaShare 2" external files
            // directory.
            String zipFileFullPath = context.getExternalFilesDir("InstaShare 2").getPath() + "/" + fileName;
            File zipFile = new File(zipFileFullPath);
            if (!zipFile.exists()) {
                return response;
            }

            try {

                long fileSize = zipFile.length();

                // An empty zip is refused with the failure text instead of an empty download.
                if (fileSize == 0) {
                    Logger.warning("Zip File size = 0, return");
                    return response;
                } else {
                    Logger.debug("Zip file size = %s", fileSize);
                }

                String mimeType = "application/zip;charset=UTF-8";

                FileInputStream fis = new FileInputStream(zipFileFullPath);
                // The zip is streamed as a chunked body. A Content-Length header with the on-disk
                // size is also added below.
                response = newChunkedResponse(Response.Status.OK, mimeType, fis);

                //設定檔案Header
                response.addHeader("Content-Disposition", "attachment;filename=" + zipFile.getName());
                response.addHeader("Content-Length", String.valueOf(fileSize));

                return response;

            } catch (FileNotFoundException fnfe) {
                Logger.error("responseShareLink error = %s", fnfe.getMessage());
            }
            return response;
        }

        /**
         * Decodes the full image, scales it to fit 500 pixels, encodes it as PNG in memory and
         * returns it with its exact length. Any exception, including a failed decode, leaves the
         * failure text response.
         */
        private Response responseImageThumbnail(final Uri uri) {
            Response response;
            response = newFixedLengthResponse("get thumbnail failed");
            ContentResolver resolver = context.getContentResolver();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution, so the whole image is loaded into
            // memory before scaling.
            options.inSampleSize = 1; // 不降低採樣率

            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                try (ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(uri, "r")) {
                    if (parcelFileDescriptor != null) {
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        // 使用 BitmapFactory.decodeFileDescriptor 載入圖片
                        final Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                        int maxTextureSize = 500;
                        Pair<Integer, Integer> scaledSize = scaleToFit(bitmap.getWidth(), bitmap.getHeight(), maxTextureSize);
                        // The target size keeps the source aspect ratio, so extractThumbnail's
                        // center crop removes nothing and the call only resizes.
                        Bitmap scaledBitmap = ThumbnailUtils.extractThumbnail(bitmap, scaledSize.first, scaledSize.second);

                        Logger.debug("image thumbnail (%d x %d)", bitmap.getWidth(), bitmap.getHeight());
                        Logger.debug("scale image thumbnail (%d x %d)", scaledBitmap.getWidth(), scaledBitmap.getHeight());

                        // The full-size bitmap is recycled once the scaled copy exists, to free
                        // its memory before encoding.
                        bitmap.recycle();

                        // PNG is lossless, so the quality argument of 0 does not lower the output
                        // quality.
                        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);

                        final byte[] bitmapData = byteArrayOutputStream.toByteArray();
                        //create a png response
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapData);
                        response = newFixedLengthResponse(Response.Status.OK, "image/png", inputStream, bitmapData.length);
                        response.addHeader("Accept-Ranges", "bytes");
                        inputStream.close();
                    }
                }
            } catch (Exception e) {
                Logger.error("responseThumbnail %s", e.getMessage());
            }

            return response;
        }

        /**
         * Takes one frame from the video, scales it to fit 500 pixels and returns it as PNG. If no
         * frame is available, or anything throws, the failure text is returned.
         */
        private Response responseVideoThumbnail(final Uri uri) {
            Response response;
            response = newFixedLengthResponse("get thumbnail failed");
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(context, uri);
                // A negative time asks the retriever for a representative frame of the video.
                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(-1);

                if (bitmap != null) {
                    int maxTextureSize = 500;
                    Pair<Integer, Integer> scaledSize = scaleToFit(bitmap.getWidth(), bitmap.getHeight(), maxTextureSize);
                    // Filtering is off, so scaling uses nearest-neighbor sampling.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledSize.first, scaledSize.second, false);
                    Logger.error("video thumbnail (%d x %d)", bitmap.getWidth(), bitmap.getHeight());
                    Logger.error("scale video thumbnail (%d x %d)", scaledBitmap.getWidth(), scaledBitmap.getHeight());
                    mediaMetadataRetriever.release();
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
                    final byte[] bitmapData = byteArrayOutputStream.toByteArray();
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapData);
                    response = newFixedLengthResponse(Response.Status.OK, "image/png", inputStream, bitmapData.length);
                    response.addHeader("Accept-Ranges", "bytes");
                    inputStream.close();
                }
            } catch (Exception e) {
                Logger.error("responseThumbnail %s", e.getMessage());
            }

            return response;

        }

        /**
         * only for test
         * @return test image response
         */
        private Response responseDefaultThumbnail() {

            // 生成隨機數用於選擇文標
            Random random = new SecureRandom();
            // 隨機文標
            String[] texts = {"e5 b0 8f 4a e5 a5 bd e5 b8 a5", "e5 b0 8f 4a e5 a5 bd e6 a3 92"};

            // 建立空白的 Bitmap
            int width = 600;
            // Draws a fixed 600x200 test image with one of the two labels in the texts array.
            int height = 200;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // 設置 Canvas 背景色
            canvas.drawColor(context.getResources().getColor(R.color.colorPrimary, null));

            // 設置文字畫筆
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(30f);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Center alignment makes x the horizontal middle of the text.
            paint.setTextAlign(Paint.Align.CENTER);

            // 繪製文字到 Canvas 中心
            int x = canvas.getWidth() / 2;
            // ascent is negative, so subtracting half of (descent + ascent) moves the baseline
            // down. This centers the text's height around the middle row of the canvas.
            int y = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

            // nextInt(2) picks index 0 or 1 with equal chance, and that label is drawn exactly as
            // stored.
            canvas.drawText(texts[random.nextInt(2)], x, y, paint);


            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {

                // The drawn bitmap is compressed into memory so its byte length is known for the
                // fixed-length response.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 0, byteArrayOutputStream);

                final byte[] bitmapData = byteArrayOutputStream.toByteArray();
                //create a response
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapData);
                Response response = newFixedLengthResponse(Response.Status.OK, "image/png", inputStream, bitmapData.length);
                response.addHeader("Accept-Ranges", "bytes");
                inputStream.close();
                return response;
            } catch (Exception e) {
                Logger.error("responseThumbnail %s", e.getMessage());
            }

            // Only reached when encoding throws.
            return newFixedLengthResponse("get thumbnail failed");
        }
    }

}
