/*
 * Describes the mobile device: platform, identifiers, carrier, model, maker, number, SDK version
 * and push token.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class Phone implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Every field starts as "" instead of null, so toString prints empty pieces rather than "null"
     * unless a field is set to null.
     */
    public String Platform = "";                //平台标志
    public String IMEI = "";                    //移动设备的IMEI
    public String IMSI = "";                    //移动设备的IMSI
    public String Carrier = "";                 //运营商
    public String Model = "";                   //手机型号
    public String Manufactory = "";             //生产厂商
    public String PhoneNumber = "";             //手机号
    public String MAC = "";                     //手机MAC地址
    public String SDK = "";                     //SDK版本
    public String SN = "";                      //唯一标志
    public String PushToken = "";               //消息推送标识


    @Override
    public String toString() {
        // Joins eleven fields with "#" in declaration order; a phone with no values prints ten "#"
        // characters and nothing else.
        return Platform + "#" + IMEI + "#" + IMSI + "#" + Carrier + "#" + Model + "#" + Manufactory + "#" + PhoneNumber + "#" + MAC + "#" + SDK + "#" + SN + "#" + PushToken;
    }
}
