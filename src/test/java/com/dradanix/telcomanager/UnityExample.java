/*
 * Replays a list of Unity-style calls, given in the unity.calls property, against DradanixUtils on
 * a Robolectric activity and prints each result. setUpPhone first fills the phone's device id,
 * carrier, build tags, active network and signing certificate from system properties with
 * defaults. Each call is matched by reflection to a public method by its name and its number of
 * String parameters. After each call, play also prints any activity the call started and any SMS
 * it sent, then clears both so that the next call shows only its own.
 */
package com.dradanix.telcomanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Plays Unity's part: hands an Activity to DradanixUtils, then calls its public methods by name, as
 * AndroidJavaObject.Call does. Run it with: mvn -B -q test -Dtest=UnityExample -Dunity.calls='getString,4142'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setUpPhone(activity);
        DradanixUtils utils = DradanixUtils.instance();
        utils.setContext(activity);

        // Calls are separated by ';' and arguments by ',';
        // "SendSMS,+15551234,hello;AccessCarrierName" makes two calls, and an argument cannot
        // itself contain a comma.
        for (String call : System.getProperty("unity.calls", "getString,4142").split(";")) {
            List<String> parts = new ArrayList<>(Arrays.asList(call.trim().split(",")));
            String name = parts.remove(0);
            System.out.println(name + "(" + String.join(",", parts) + ") -> " + invoke(utils, name, parts, activity));
            // Taking the next started intent removes it from the queue, so each intent is printed
            // once, under the call that started it.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started " + started.getAction() + " " + started.getType()
                        + " subject=" + started.getStringExtra(Intent.EXTRA_SUBJECT)
                        + " text=" + started.getStringExtra(Intent.EXTRA_TEXT));
            }
            ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
            if (sms.getLastSentTextMessageParams() != null) {
                System.out.println("  sms to " + sms.getLastSentTextMessageParams().getDestinationAddress()
                        + ": " + sms.getLastSentTextMessageParams().getText());
                // Cleared so that a later call which sends no SMS does not print this one again.
                sms.clearLastSentTextMessageParams();
            }
        }
    }

    /** The phone as a device would hold it, each value from a system property. */
    private static void setUpPhone(Activity activity) throws Exception {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(System.getProperty("device.id", "356938035643809"));
        shadowOf(tm).setNetworkOperatorName(System.getProperty("device.carrier", "Example Carrier"));
        ShadowBuild.setTags(System.getProperty("device.tags", "release-keys"));

        String network = System.getProperty("device.network", "mobile");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any value other than "wifi" gives a mobile network, and "none" leaves no active network
        // at all.
        int type = "wifi".equals(network) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(cm).setActiveNetworkInfo("none".equals(network) ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));

        // The installer gives the game's package its signing certificate.
        try (InputStream in = UnityExample.class.getResourceAsStream("/signing.der")) {
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                    .signatures = new Signature[]{new Signature(in.readAllBytes())};
        }
    }

    /** Calls the method of that name whose String parameters take the arguments; a Context gets the activity. */
    private static Object invoke(DradanixUtils utils, String name, List<String> args, Activity activity) {
        for (Method method : DradanixUtils.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Parameters that are not String are not counted, so isConnectedWifi(Context) matches
            // a call with no arguments.
            if (!method.getName().equals(name)
                    || Arrays.stream(types).filter(t -> t == String.class).count() != args.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0, next = 0; i < types.length; i++) {
                // String parameters take the arguments in order; any other parameter, such as a
                // Context, gets the activity.
                values[i] = types[i] == String.class ? args.get(next++) : activity;
            }
            try {
                return method.invoke(utils, values);
            } catch (InvocationTargetException e) {
                // An exception thrown by the method is turned into its class name and message, so
                // a "1004|..." error is printed and the remaining calls still run.
                return e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
            } catch (IllegalAccessException e) {
                return e.toString();
            }
        }
        // Reached when no public method has that name and that number of String parameters; the
        // first matching method found is the one used.
        return "no public method " + name + " with " + args.size() + " string arguments";
    }
}
