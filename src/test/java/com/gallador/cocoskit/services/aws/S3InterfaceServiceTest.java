package com.gallador.cocoskit.services.aws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.amazonaws.auth.*;
import com.amazonaws.services.s3.*;
import com.gallador.testing.GameLauncher;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

import okhttp3.mockwebserver.*;
import s3.S3Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = S3InterfaceServiceTest.Engine.class)
public class S3InterfaceServiceTest {
    static Map<Integer, List<Object>> got = new ConcurrentHashMap<>();
    static long progress;

    @Implements(S3InterfaceService.class)
    public static class Engine {
        @Implementation
        protected void reportPutObjectResult(int id, int err, long mod, String etag, long size) {
            got.put(id, Arrays.asList(err, mod, etag, size));
        }

        @Implementation
        protected void reportGetObjectResult(int id, int err, byte[] data, String type, long mod, String etag) {
            got.put(id, Arrays.asList(err, mod, etag, new String(data), type));
        }

        @Implementation
        protected void reportGetObjectMetadataResult(int id, int err, long mod, String etag, long size) {
            reportPutObjectResult(id, err, mod, etag, size);
        }

        @Implementation
        protected void reportGetObjectToFileResult(int id, int err, long mod, String etag, long size) {
            reportPutObjectResult(id, err, mod, etag, size);
        }

        @Implementation
        protected void reportGetObjectToFileProgress(int id, long bytes) {
            progress += bytes;
        }
    }

    S3Server server;
    S3InterfaceService s3;
    String file;

    @Before
    public void setUp() throws Exception {
        GameLauncher.launch();
        got.clear();
        progress = 0;
        server = new S3Server();
        s3 = S3InterfaceService.getInstance();
        s3.setPublicCredentialsForBucket("b", "AKIAIOSFODNN7EXAMPLE", "secret");
        AmazonS3Client client = s3.getClientForBucket("b");
        client.setEndpoint(server.getEndpoint());
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        file = RuntimeEnvironment.getApplication().getCacheDir() + "/d/f";
    }

    @After
    public void tearDown() {
        GameLauncher.finish();
        server.stop();
    }

    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            GameLauncher.awaitGL();
            Thread.sleep(10);
        }
    }

    static List<Object> result(int id) throws Exception {
        until(() -> got.containsKey(id));
        return got.get(id);
    }

    @Test
    public void putThenGetsReturnTheObject() throws Exception {
        long before = System.currentTimeMillis();
        s3.putObject(1, "b", "k", "hello".getBytes(), "text/plain");
        long start = (Long) result(1).get(1);
        String etag = "5d41402abc4b2a76b9719d911017c592";
        assertEquals(Arrays.asList(0, start, etag, 5L), result(1));
        assertTrue(start >= before && start <= System.currentTimeMillis());

        s3.getObjectMetadata(2, "b", "k");
        long mod = (Long) result(2).get(1);
        assertTrue(Math.abs(mod - start / 1000) <= 1);
        assertEquals(Arrays.asList(0, mod, etag, 5L), result(2));
        s3.getObject(3, "b", "k", "");
        assertEquals(Arrays.asList(0, mod, etag, "hello", "text/plain"), result(3));
        s3.getObjectToFile(5, "b", "k", file);
        assertEquals(Arrays.asList(0, mod, etag, 5L), result(5));
        assertEquals("hello", new String(Files.readAllBytes(new File(file).toPath())));
        until(() -> progress == 5);
        assertEquals(5, progress);
    }

    @Test
    public void unchangedOrCutOffObjectsGiveNoData() throws Exception {
        s3.putObject(1, "b", "k", "hello".getBytes(), "text/plain");
        s3.getObject(2, "b", "k", (String) result(1).get(2));
        assertEquals(Arrays.asList(5, 0L, null, "", null), result(2));

        MockWebServer cut = new MockWebServer();
        cut.enqueue(new MockResponse().setBody("hello world").addHeader("ETag", "5eb63bbbe01eeed093cb22bb8f5acdc3")
                .addHeader("Last-Modified", "Tue, 15 Dec 2026 10:00:00 GMT").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        cut.start(InetAddress.getByName("127.0.0.1"), 0);
        s3.getClientForBucket("b").setEndpoint("http://127.0.0.1:" + cut.getPort());
        s3.getObject(3, "b", "k", "");
        assertEquals(Arrays.asList(1, 0L, null, "", null), result(3));
        cut.shutdown();
    }

    @Test
    public void missingKeyOrCredentialsReportErrors() throws Exception {
        s3.getObjectMetadata(1, "b", "none");
        s3.getObject(2, "b", "none", "");
        s3.getObjectToFile(3, "b", "none", file);
        s3.getObjectMetadata(4, "x", "k");
        s3.getObject(5, "x", "k", "");
        s3.getObjectToFile(6, "x", "k", file);
        s3.putObject(7, "x", "k", new byte[1], "a/b");
        List<Object> codes = new ArrayList<>();
        for (int id = 1; id <= 7; id++) {
            codes.add(result(id).get(0));
        }
        assertEquals(Arrays.asList(4, 4, 4, 4, 2, 4, 1), codes);
    }

    @Test
    public void userSecretIsDecryptedAndDriftReachesAllClients() throws Exception {
        String access = "AKIAIOSFODNN7EXAMPLE", key = "0123456789abcdef0123456789abcdef";
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"),
                new IvParameterSpec(access.substring(0, 16).getBytes()));
        String enc = Base64.encodeToString(aes.doFinal("the secret".getBytes()), 0);
        s3.setClientDriftFromRealTime(30);
        s3.setCredentialsForOPUser("u", access, enc, "token", key);
        Field f = AmazonS3Client.class.getDeclaredField("awsCredentialsProvider");
        f.setAccessible(true);
        AWSCredentials c = ((AWSCredentialsProvider) f.get(s3.getClientForBucket("u"))).getCredentials();
        assertEquals("the secret", c.getAWSSecretKey());
        assertEquals(30, s3.getClientForBucket("b").getTimeOffset());
        assertEquals(30, s3.getClientForBucket("u").getTimeOffset());
    }
}
