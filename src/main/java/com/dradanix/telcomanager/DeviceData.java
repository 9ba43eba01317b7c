/*
 * Collects the IMEIs and SIM readiness for up to two SIM slots once per process and caches them in
 * one shared object. getInstance first takes the standard single-SIM TelephonyManager values. It
 * then tries per-slot vendor methods by reflection, falling back from the Gemini-named methods to
 * a second name set. Both reflection helpers turn any failure into DeviceDataException, so the
 * caller can move on to the next name set. Later calls, including fromContext, return the cached
 * object without reading the device again.
 */
package com.dradanix.telcomanager;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public final class DeviceData {

    /**
     * Filled only in getInstance; imei2 stays null unless a reflected per-slot call returns a
     * value for slot 1.
     */
    private String imei1, imei2, subscriberInfo;
    private boolean sim1Ready,sim2Ready;


    /**
     * Process-wide cache; once it is set, the Context passed to later calls is not used.
     */
    private static DeviceData instance = null;

    private DeviceData() {}

    public static DeviceData fromContext(Context context)
    {
        return  getInstance(context);
    }

    /**
     * Calls the named method with the slot index on the runtime TelephonyManager class and reports
     * whether the reply equals SIM_STATE_READY. A null reply gives false. A missing method, a call
     * that throws, or a reply that is not an integer string all become DeviceDataException
     * carrying the method name.
     */
    private static boolean invokeSimStateMethodDualSim(String predictedMethodName, int sim, Context context) throws DeviceDataException {
        boolean isReady = false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Looking up the concrete runtime class lets getMethod find public methods that exist
            // only on a device's own TelephonyManager subclass.
            Class<?> telephonyClass = Class.forName(tm.getClass().getName());
            Method method = telephonyClass.getMethod(predictedMethodName, int.class);
            Object response = method.invoke(tm, sim);
            if (response == null) {
                isReady = false;
            } else {
                isReady = TelephonyManager.SIM_STATE_READY == Integer.parseInt(response.toString());
            }
        } catch (final Exception e) {
            e.printStackTrace();
            throw new DeviceDataException(predictedMethodName);
        }
        return isReady;
    }

    /**
     * Same reflection path as the SIM-state helper, but returns the reply's toString, or null when
     * the method returns null.
     */
    private static String invokeTelephonyMethodDualSim(String predictedMethodName, int simID, Context context) throws DeviceDataException {
        String result = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> telephonyClass = Class.forName(tm.getClass().getName());
            Method method = telephonyClass.getMethod(predictedMethodName,int.class);
            Object response = method.invoke(tm,simID);
            if(response == null){
                result = null;
            }else {
                result = response.toString();
            }
        } catch (final Exception e) {
            e.printStackTrace();
            throw new DeviceDataException(predictedMethodName);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static DeviceData getInstance(Context context) {
        // Only the first call probes the device; in the order below, each later source overwrites
        // the value from the earlier one.
        if (instance == null) {
            instance = new DeviceData();

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            instance.imei1 = tm.getDeviceId();
            instance.imei2 = null;

            try {
                // If slot 0 succeeds but slot 1 throws, imei1 keeps the Gemini value only until
                // the fallback below overwrites it, and imei2 is still null.
                instance.imei1 = invokeTelephonyMethodDualSim("getDeviceIdGemini",0,context);
                instance.imei2 = invokeTelephonyMethodDualSim("getDeviceIdGemini",1,context);
            } catch (DeviceDataException geminiException) {
                geminiException.printStackTrace();
                try {
                    // When this name set also fails, imei1 keeps whichever value was assigned last
                    // and imei2 stays null, so isDualSim reports false.
                    instance.imei1 = invokeTelephonyMethodDualSim("getDeviceIdDs",0,context);
                    instance.imei2 = invokeTelephonyMethodDualSim("getDeviceIdDs",1,context);
                } catch (DeviceDataException e) {
                    e.printStackTrace();
                }
            }

            // Defaults for devices without either vendor method: slot 1 comes from getSimState(),
            // and slot 2 is not ready.
            instance.sim1Ready = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
            instance.sim2Ready = false;

            try {
                instance.sim1Ready = invokeSimStateMethodDualSim("getSimStateGemini",0,context);
                instance.sim2Ready = invokeSimStateMethodDualSim("getSimStateGemini",1,context);
            } catch (DeviceDataException e) {
                e.printStackTrace();
                try {
                    // The fallback looks for a getSimState overload that takes a slot index; if it
                    // throws, the defaults above or any Gemini slot-0 result remain.
                    instance.sim1Ready = invokeSimStateMethodDualSim("getSimState",0,context);
                    instance.sim2Ready = invokeSimStateMethodDualSim("getSimState",1,context);
                } catch (DeviceDataException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return instance;
    }

    public String getSubscriberInfo() {
        return subscriberInfo;
    }

    public String getImei1() {
        return imei1;
    }

    public String getImei2() {
        return imei2;
    }

    public boolean isSim1Ready() {
        return sim1Ready;
    }

    public boolean isSim2Ready() {
        return sim2Ready;
    }

    /**
     * A slot-1 IMEI from either reflected method set is the only signal, so a device whose second
     * call returns null counts as single-SIM.
     */
    public boolean isDualSim() {
        return imei2 != null;
    }

    /**
     * Internal signal that a reflected method name is unavailable or unusable; its message is that
     * method name.
     */
    private static class DeviceDataException extends Exception {

        public DeviceDataException(String predictedMethodName) {
            super(predictedMethodName);
        }
    }
}
