/*
 * Gets the app's HTTP service from MediaRows.setUp under Robolectric, registers a ten-byte JPEG
 * file as image 21, and checks each route with real HTTP requests to port 8080 on loopback. setUp
 * runs before every test and tearDown destroys the service after it, so each test starts with its
 * own service. The get helper reduces a response to four strings (status, content type,
 * Content-Range and body), which the tests compare as a list or one by one.
 */
package com.brarovex.qshare.httpserver;

import app.common.ShareUtils;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.brarovex.qshare.client.media.MediaRows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The phone's HTTP server on 8080, asked over loopback as the receiver asks it. */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
    /**
     * Kept from setUp so that tearDown can destroy the same service it started.
     */
    private ServiceController<HttpService> service;
    /**
     * The Uri that MediaRows.add gave for the test image; it is reused as the single shared-in
     * item.
     */
    private Uri image;

    @Before
    public void setUp() throws IOException {
        service = MediaRows.setUp();
        // Robolectric's MimeTypeMap knows no extensions until it is given them; this mapping lets
        // a lookup of jpg give image/jpeg, which the range tests expect as the content type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
        // Ten bytes whose digit equals their offset, so a range body shows its own bounds: bytes 2
        // to 5 read back as "2345".
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        image = MediaRows.add("images", 21, file, "Camera", "image/jpeg");
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** Status, Content-Type, Content-Range and body of a GET. */
    private static List<String> get(String path, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        List<String> answer = new ArrayList<>();
        // getResponseCode sends the request, so status and headers are read only after it; later
        // calls return the same cached status.
        answer.add(String.valueOf(connection.getResponseCode()));
        answer.add(connection.getContentType());
        answer.add(connection.getHeaderField("Content-Range"));
        // HttpURLConnection throws from getInputStream for a status of 400 or more, so an error's
        // body is read from getErrorStream instead.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // ISO-8859-1 maps every byte to one char and back unchanged, so binary bodies such as
            // the zip can be turned back into the exact bytes.
            answer.add(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        return answer;
    }

    /** Media by id, its thumbnail, a shared-in file, a shared-in zip, and the test picture. */
    @Test
    public void serves() throws Exception {
        // Index 3 is the body, which must be the whole ten-byte file.
        assertEquals("0123456789", get("/image/21", null).get(3));
        List<String> thumbnail = get("/thumbnail-image/21", null);
        assertEquals("image/png", thumbnail.get(1));
        assertTrue(thumbnail.get(3).length() > 0);

        service.get().getServer().setShareUris(new ArrayList<>(List.of(image)));
        // Index 0 in the path selects the first Uri of the list just set.
        assertEquals("0123456789", get("/share/0", null).get(3));
        File zip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(ShareUtils.getAppFolderName()), "report_pdf.zip");
        Files.write(zip.toPath(), new byte[]{'P', 'K', 3, 4, 9});
        List<String> zipped = get("/share/report_pdf.zip", null);
        // startsWith, because the content type may carry parameters after the media type.
        assertTrue(zipped.get(1).startsWith("application/zip"));
        assertArrayEquals(Files.readAllBytes(zip.toPath()), zipped.get(3).getBytes(StandardCharsets.ISO_8859_1));

        List<String> test = get("/testUrl/0", null);
        assertEquals("200", test.get(0));
        assertTrue(test.get(3).length() > 0);
    }

    /** A range, an open range, a suffix range (one longer than the file gives all of it) and an unsatisfiable one. */
    @Test
    public void byteRanges() throws Exception {
        // An inclusive range: 2 to 5 is four bytes, and Content-Range names the total length 10.
        assertEquals(List.of("206", "image/jpeg", "bytes 2-5/10", "2345"), get("/image/21", "bytes=2-5"));
        // An open range runs to the last byte, 9.
        assertEquals(List.of("206", "image/jpeg", "bytes 8-9/10", "89"), get("/image/21", "bytes=8-"));
        // A suffix range of 3 gives the last three bytes, 7 to 9.
        assertEquals(List.of("206", "image/jpeg", "bytes 7-9/10", "789"), get("/image/21", "bytes=-3"));
        assertEquals(List.of("206", "image/jpeg", "bytes 0-9/10", "0123456789"), get("/image/21", "bytes=-20"));
        assertEquals("bytes */10", get("/image/21", "bytes=20-").get(2));
        assertEquals("416", get("/image/21", "bytes=20-").get(0));
    }
}
