/*
 * Exercises DradanixUtils the way Unity drives it, against a Robolectric activity whose phone,
 * network, package and build values each test sets before calling one public method. setUp clears
 * DeviceData's static instance, builds the activity and hands it to the object from instance(), so
 * each test reads its own activity's telephony manager, and setContext must come before the call
 * under test. Results are checked as returned strings, started intents, sent SMS parameters,
 * printed text or exception messages of the form code|text. The tests expect 1003 when no context
 * was set and 1004 when a permission is missing. Connection stability is checked against a local
 * socket server reached through the JVM's HTTP proxy properties.
 */
package com.dradanix.telcomanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the library as Unity calls it: instance(), setContext, then the public method. */
@RunWith(RobolectricTestRunner.class)
public class DradanixUtilsTest {

    private Activity activity;
    private DradanixUtils utils;
    private TelephonyManager tm;

    @Before
    public void setUp() {
        // Sets DeviceData's static instance back to null before each test, so nothing an earlier
        // test stored there carries over.
        ReflectionHelpers.setStaticField(DeviceData.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // instance() is used rather than the constructor, as Unity obtains the object, and
        // setContext follows so that every public method has the activity.
        utils = DradanixUtils.instance();
        utils.setContext(activity);
    }

    @Test
    public void carrierNameIsTheNetworkOperator() {
        shadowOf(tm).setNetworkOperatorName("Carrier One");
        assertEquals("Carrier One", utils.AccessCarrierName());
    }

    @Test
    public void sharingStartsASendIntent() throws Exception {
        // The URL argument is not asserted; the test checks only the action, the MIME type, the
        // subject and the text of the intent that was started.
        utils.DoSharing("App", "http://example.org", "Title", "Body");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("Title", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void smsGoesToThePhoneNumber() throws Exception {
        utils.SendSMS("+15551234", "hello");
        // The shadow keeps the parameters of the last sendTextMessage call, so this reads what
        // SendSMS passed on.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15551234", sent.getDestinationAddress());
        assertEquals("hello", sent.getText());
    }

    @Test
    public void dualSimReportComesFromThePhoneState() throws Exception {
        shadowOf(tm).setDeviceId("111222333");
        // Only slot 1 is given a state. With this plain manager the expected report shows IME2 as
        // null and IS DUAL SIM as false.
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_READY);
        assertEquals(" IME1 : 111222333\n IME2 : null\n IS DUAL SIM : false\n"
                + " IS SIM1 READY : true\n IS SIM2 READY : true\n", utils.DualSimChecking());

        // Cleared again before the wrapped context is set, so the second call reads the Gemini
        // manager and not whatever the first call left in DeviceData.
        ReflectionHelpers.setStaticField(DeviceData.class, "instance", null);
        // Only TELEPHONY_SERVICE is swapped; every other service still comes from the activity.
        utils.setContext(new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                return Context.TELEPHONY_SERVICE.equals(name) ? new GeminiTelephonyManager(activity) : super.getSystemService(name);
            }
        });
        assertEquals(" IME1 : id0\n IME2 : id1\n IS DUAL SIM : true\n"
                + " IS SIM1 READY : true\n IS SIM2 READY : true\n", utils.DualSimChecking());
    }

    /** A dual-SIM phone whose Gemini methods give each slot an id and a ready SIM. */
    public static class GeminiTelephonyManager extends TelephonyManager {
        GeminiTelephonyManager(Context context) {
            super(context);
        }

        /**
         * Returns "id0" for slot 0 and "id1" for slot 1, which the second expected report shows as
         * IME1 and IME2.
         */
        public String getDeviceIdGemini(int slot) {
            return "id" + slot;
        }

        public int getSimStateGemini(int slot) {
            return SIM_STATE_READY;
        }
    }

    @Test
    public void deviceInfoHoldsTheDeviceValues() throws Exception {
        shadowOf(tm).setDeviceId("444555666");
        JSONObject info = new JSONObject(utils.getDeviceInfo());
        assertEquals(Build.MANUFACTURER, info.getString("Manufacturer"));
        assertEquals(Build.MODEL, info.getString("Model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("SDK"));
        assertEquals("444555666", info.getString("SIM1"));
        // Only one device id is set, so the expected JSON has a SIM1 key and no SIM2 key.
        assertFalse(info.has("SIM2"));
    }

    @Test
    public void connectionIsStableOnlyWhenTheRequestAnswers200() throws Exception {
        assertTrue(stableWhenServerAnswers(200));
        assertFalse(stableWhenServerAnswers(500));
    }

    @Test
    public void connectionTypeFollowsTheActiveNetwork() {
        // No network is set here, so this relies on the activity's default active network being of
        // mobile type.
        assertTrue(utils.isConnectedMobile(activity));
        assertFalse(utils.isConnectedWifi(activity));
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(utils.isConnectedWifi(activity));
        assertFalse(utils.isConnectedMobile(activity));
    }

    @Test
    public void rootedOnlyOnATestKeysBuild() {
        // Build.TAGS is the only input changed between the two checks, so the result follows the
        // tags alone.
        ShadowBuild.setTags("release-keys");
        assertFalse(utils.isDeviceRooted());
        ShadowBuild.setTags("test-keys");
        assertTrue(utils.isDeviceRooted());
    }

    @Test
    public void getStringDecodesHexPairs() {
        // Each two hex digits form one character: 0x41 gives 'A' and 0x42 gives 'B'.
        assertEquals("AB", utils.getString("4142"));
    }

    @Test
    public void keyIsTheSha1ThatKeytoolPrints() throws Exception {
        // The certificate from the test resource becomes the package's only signature, which
        // getKey then reads.
        try (InputStream in = getClass().getResourceAsStream("/signing.der")) {
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                    .signatures = new Signature[]{new Signature(in.readAllBytes())};
        }
        // The expected value is the certificate's SHA-1 written as colon-separated upper-case hex
        // pairs.
        assertEquals("5F:68:90:57:81:32:87:4A:83:1B:82:8B:B5:42:93:38:10:65:4C:46", utils.getKey());
    }

    @Test
    public void extractAppCopiesTheApk() throws Exception {
        String source = activity.getApplicationInfo().sourceDir;
        // The package name is passed in upper case, yet the copy is expected under the lower-case
        // name, with the same bytes as the installed APK.
        String copy = utils.extractApp("COM.DRADANIX.TELCOMANAGER");
        assertTrue(copy.endsWith("/dradanix/com.dradanix.telcomanager_BAK.apk"));
        assertArrayEquals(Files.readAllBytes(new File(source).toPath()), Files.readAllBytes(new File(copy).toPath()));
        // A package that is not installed yields an empty string rather than an exception.
        assertEquals("", utils.extractApp("com.example.absent"));
    }

    @Test
    public void withoutContextEachJobReports1003() throws Exception {
        // Built with the constructor and never given a context, so every call meets the no-context
        // case.
        DradanixUtils bare = new DradanixUtils();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // AccessCarrierName returns an empty string here and reports the error only by printing,
        // so System.out is captured and restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals("", bare.AccessCarrierName());
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("DradanixSdk UtilsErrorResponse 1003|"));
        assertTrue(assertThrows(DradanixException.class, () -> bare.DoSharing("a", "u", "t", "m")).getMessage().startsWith("1003|"));
        assertTrue(assertThrows(DradanixException.class, () -> bare.SendSMS("1", "m")).getMessage().startsWith("1003|"));
        // For these two methods only the message prefix is checked, not the exception type.
        assertTrue(assertThrows(Exception.class, bare::DualSimChecking).getMessage().startsWith("1003|"));
        assertTrue(assertThrows(Exception.class, bare::getDeviceData).getMessage().startsWith("1003|"));
        // getDeviceInfo neither throws nor prints here; it falls back to an empty JSON object.
        assertEquals("{}", bare.getDeviceInfo());
    }

    @Test
    public void deniedPermissionsReport1004() {
        // Removing the name from requestedPermissions is how the test takes the permission away
        // from the package.
        deny("android.permission.SEND_SMS");
        assertEquals("1004|Grant SEND_SMS permission to send message.",
                assertThrows(DradanixException.class, () -> utils.SendSMS("1", "m")).getMessage());
        deny("android.permission.READ_PHONE_STATE");
        assertEquals("1004|Grant READ_PHONE_STATE permission to access Device info.",
                assertThrows(DradanixException.class, utils::DualSimChecking).getMessage());
        // With READ_PHONE_STATE still removed, device info comes back as an empty JSON object
        // instead of an error.
        assertEquals("{}", utils.getDeviceInfo());
    }

    @Test
    public void noNetworkMeansNoConnection() {
        // A null active network makes all three checks false, the stability check included, so no
        // request is sent.
        setNetwork(null);
        assertFalse(utils.isClientConnectionStable(activity));
        assertFalse(utils.isConnectedWifi(activity));
        assertFalse(utils.isConnectedMobile(activity));
    }

    private void setNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private void deny(String permission) {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(p -> !p.equals(permission)).toArray(String[]::new);
    }

    /** The request for google.com goes through the JVM's proxy setting to a local server that answers status. */
    private boolean stableWhenServerAnswers(int status) throws Exception {
        // Port 0 lets the system choose a free port, which is then given as the proxy port.
        try (ServerSocket server = new ServerSocket(0)) {
            // Serves exactly one connection: it reads request lines up to the blank line that ends
            // the headers, then answers with the given status and an empty body.
            Thread answer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
                    socket.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) { }
            });
            answer.start();
            // With these properties the HTTP request is sent to the local server instead of the
            // real host, so the test needs no internet.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
            try {
                return utils.isClientConnectionStable(activity);
            } finally {
                // Cleared in finally so that later tests make no requests through the closed
                // server.
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
                // Waits at most ten seconds for the answering thread, so a request that never
                // arrives cannot hang the test.
                answer.join(10000);
            }
        }
    }
}
