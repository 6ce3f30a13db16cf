/*
 * Gathers device and SIM identity into a Phone entity for the rest of the app. getPhoneConfig is
 * the single entry point: it reads the telephony service, the build properties and the Wi-Fi MAC
 * in turn. Every blank string is replaced with "", so a caller sees empty values rather than
 * nulls; Carrier is the one field that can stay unset. The MAC is cached in the "phone_config"
 * preference file after its first successful read, so only an early call may pay the cost of
 * switching Wi-Fi on. The IP helpers stand alone and share no state with the rest.
 */
package net.bribetra.smartmallmobile.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import net.bribetra.smartmallmobile.data.preferences.PreferencesBase;
import net.bribetra.smartmallmobile.datatype.DataTypeEnum;
import net.bribetra.smartmallmobile.entity.Phone;
import net.bribetra.smartmallmobile.utils.StringUtils;

public class PhoneConfig {
    
    public static final String TAG = "PhoneConfig";

    /**
     * Builds a fresh Phone on each call. On a first run with Wi-Fi off, it can block the calling
     * thread for up to about eleven seconds inside getMacAddress.
     */
    public Phone getPhoneConfig(Context context) {
        Phone phone = new Phone();
        TelephonyManager tm;
        
        phone.Platform = DataTypeEnum.PlatformType.ANDROID.getStringValue();
       
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phone.IMEI = tm.getDeviceId();
        if(StringUtils.isBlank(phone.IMEI))
            phone.IMEI = "";
            
  
        phone.IMSI = tm.getSubscriberId();
        if(StringUtils.isBlank(phone.IMSI))
            phone.IMSI = "";
        // Carrier is set only when the IMSI begins with one of the four fixed prefixes below; any
        // other IMSI, or an empty one, leaves Carrier at whatever default Phone gives it.
        if(!StringUtils.isBlank(phone.IMSI))
        {
            if (phone.IMSI.startsWith("46000")
                    || phone.IMSI.startsWith("46002")) {
                phone.Carrier = "china mobile";
            } else if (phone.IMSI.startsWith("46001")) {
                phone.Carrier = "china united";
            } else if (phone.IMSI.startsWith("46003")) {
                phone.Carrier = "china telecom";
            }
        }     
        
        phone.Model = android.os.Build.MODEL;
        if(StringUtils.isBlank(phone.Model))
            phone.Model = "";
        
        phone.Manufactory = android.os.Build.BRAND;
        if(StringUtils.isBlank(phone.Manufactory))
            phone.Manufactory = "";
        
        // PhoneNumber is filled from the SIM serial number that the telephony service reports.
        phone.PhoneNumber = tm.getSimSerialNumber();
        if(StringUtils.isBlank(phone.PhoneNumber))
            phone.PhoneNumber = "";
        
        phone.SDK = getAndroidSDKVersion();
        if(StringUtils.isBlank(phone.SDK))
            phone.SDK = "";
        
        isWifi(context);
        phone.MAC = getMacAddress(context);
        
        if(StringUtils.isBlank(phone.MAC))
            phone.MAC = "";
        // SN is never read from the device and is always empty.
        phone.SN = "";
        return phone;
    }

    private boolean isWifi(Context context) {
        boolean flag = false;
        
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info !=null && info.getType() == ConnectivityManager.TYPE_WIFI)
            flag = true;
        
        return flag;
    }

    /**
     * Returns the cached MAC when there is one. Otherwise, if Wi-Fi is off, it asks for Wi-Fi to
     * be enabled and polls once a second, at most eleven times; tempWifiOpen becomes true only
     * when a poll sees Wi-Fi enabled, and only then is Wi-Fi switched off again afterwards. Wi-Fi
     * that was already on is left on. A blank MAC is not cached, so the next call tries again; if
     * Wi-Fi never comes on, the empty string from preferences is returned.
     */
    private String getMacAddress(Context context) {
        PhonePreferences phonePref = new PhonePreferences(context, "phone_config");
        String macAddress = phonePref.getMac();
        
        if(macAddress.equals("")) {
            boolean tempWifiOpen = false;
            
            //抓住Wifi管理器例项标志。
            //我们通过对该WifiManager对象的操作来实现由函数需要的相关的Wifi操作
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            //获得Wifi的状态值
            boolean wifiState = wifiManager.isWifiEnabled();
            if (wifiState == false) {
                //如果Wifi不可用，则最多尝试11次临时打开Wifi，之后会再关闭
                for(int j = 0; j <= 10; j++) {
                    if (wifiManager.isWifiEnabled()) {
                        tempWifiOpen = true;
                        break;
                    }
                    else
                        wifiManager.setWifiEnabled(true);
                        
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            }
            
            if(wifiState || tempWifiOpen) {
                //因为Wifi已经被打开，我们就可以直接从而取得其MAC属性。
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                macAddress = wifiInfo.getMacAddress();
                if (!StringUtils.isBlank(macAddress)) {
                    phonePref.saveMac(macAddress);
                }
            }

            if(tempWifiOpen)
                wifiManager.setWifiEnabled(false);
        }

        return macAddress;
    }
    
    /**
     * Reads the IPv4 address of the Wi-Fi connection, which WifiInfo reports as an int with the
     * first octet in the low byte.
     */
    private String getIpByWifi(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        
        return intToIp(wifiInfo.getIpAddress());
    }
    
    private String intToIp( int i )   { 
        return ( i & 0xFF)  + "." + 
                ((i >> 8 ) & 0xFF) + "." + 
                ((i >> 16 ) & 0xFF) + "." + 
                (i >> 24 & 0xFF) ; 
    }
    
    /**
     * Returns the first non-loopback address found across all interfaces, in enumeration order,
     * and that address may be IPv6. Returns "" when there is no such address or when the interface
     * listing fails.
     */
    private String getIpByGPRS() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("TAG", "getIpByGPRS failed");
        }
        return "";
    }
    
    /**
     * Build.VERSION.SDK is the API level as a decimal string, such as "19"; no parsing happens
     * here.
     */
    public String getAndroidSDKVersion() {
        String version = "";
        try {
            version = android.os.Build.VERSION.SDK;
        } catch (NumberFormatException e) {
            Log.e(TAG, "getAndroidSDKVersion failed");
        }
        return version;
    }
    
    /**
     * Thin wrapper over the "phone_config" preferences that holds only the cached MAC. getMac
     * yields "" when nothing was stored, and getMacAddress treats that as "not cached".
     */
    private class PhonePreferences extends PreferencesBase {
        private static final String MAC_KEY = "mac";

        public PhonePreferences(Context context, String name) {
            super(context, name);

        }

        /**
         * commit writes to disk synchronously before it returns.
         */
        public void saveMac(String strKey) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(MAC_KEY, strKey);
            // 保存操作也需要进行提交
            editor.commit();

        }

        public String getMac() {
            return getPreferences().getString(MAC_KEY, "");

        }
    }
}
