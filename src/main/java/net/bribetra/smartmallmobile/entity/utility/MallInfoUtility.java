/*
 * Fetches this mall's details with a GET to the configured mall-info URL, sending the mall id and
 * the unique config key as parameters. On a reply it copies the JSON fields into a new MallInfo,
 * including business hours, the first customer center with its pictures and locations, and the
 * floor list, and stores the result in Config. The caller's listener is then told only whether
 * this worked: both callbacks receive null, so the parsed data has to be read back from Config. A
 * null callback is allowed, and the work still runs.
 */
package net.bribetra.smartmallmobile.entity.utility;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.entity.BusinessHours;
import net.bribetra.smartmallmobile.entity.CustomerCenter;
import net.bribetra.smartmallmobile.entity.Floors;
import net.bribetra.smartmallmobile.entity.Location;
import net.bribetra.smartmallmobile.entity.MallInfo;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.utils.StringUtils;

public class MallInfoUtility {

    public final static String TAG = "MallInfoUtility";

    public MallInfoUtility(){

    }

    /**
     * The request is only queued here; the result comes back asynchronously through the anonymous
     * listener built below, which wraps the caller's callback.
     */
    public void getMallInformation(final RequestDataListener callback){
        RequestParameter params = new RequestParameter();
        // The mall id and the unique config key both come from the Config singleton, so Config has
        // to be set up before this is called.
        params.addParam("id",Config.getInstance().getMallId());
        params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());

        RequestMessage requestMsg = new RequestMessage(Config.getInstance().getMallInfoUrl(),
                "GET","data",params);
        requestMsg.setBelong(MallInfoUtility.class.getSimpleName());
        requestMsg.setPriority(Constants.PRIORITY_NORMAL);

        RequestDataListener listener = new RequestDataListener() {
            @Override
            public void onSuccess(RequestSuccessResult result) {
                // Each field below is read by key from this reply object.
                JsonData jsonData = result.data;

                MallInfo mallinfo = new MallInfo();
                // Any exception thrown while filling the object lands in the catch below and turns
                // the whole reply into a failure. One example is a non-numeric location coordinate
                // passed to Integer.parseInt.
                try {
                    mallinfo.address = jsonData.get("Address").getValue();
                    mallinfo.blog = jsonData.get("Blog").getValue();
                    mallinfo.weChat = jsonData.get("WeChat").getValue();
                    mallinfo.city = jsonData.get("City").getValue();
                    mallinfo.district = jsonData.get("District").getValue();
                    mallinfo.email = jsonData.get("Email").getValue();
                    mallinfo.fax = jsonData.get("Fax").getValue();
                    mallinfo.introduction = jsonData.get("Introduction").getValue();
                    mallinfo.latitude = jsonData.get("Latitude").getValue();
                    mallinfo.longitude = jsonData.get("Longitude").getValue();
                    // Boolean.parseBoolean gives true only for the text "true" in any letter case;
                    // null or any other text gives false, never an exception.
                    mallinfo.mobileNavigation = Boolean.parseBoolean(
                            jsonData.get("MobileNavigation").getValue());
                    mallinfo.name = jsonData.get("Name").getValue();
                    mallinfo.shortName = jsonData.get("ShortName").getValue();
                    mallinfo.websiteUrl = jsonData.get("WebsiteUrl").getValue();
                    mallinfo.phone1 = jsonData.get("Phone1").getValue();
                    mallinfo.phone2 = jsonData.get("Phone2").getValue();
                    mallinfo.postalCode = jsonData.get("PostalCode").getValue();
                    mallinfo.province = jsonData.get("Province").getValue();
                    mallinfo.topLevelFoodCategoryId = jsonData.get("TopLevelFoodCategoryId").getValue();

                    String businessHours = jsonData.get("BusinessHours").getValue();
                    // A blank value adds no entries. Otherwise each comma-separated piece becomes
                    // one BusinessHours in reply order, so "9:00-21:00,10:00-22:00" gives two
                    // entries. String.split drops trailing empty pieces, so a trailing comma adds
                    // nothing.
                    if(!StringUtils.isBlank(businessHours)) {
                        String[] arrHours = businessHours.split(",");
                        for (int i = 0; i < arrHours.length; i++) {
                            BusinessHours bh = new BusinessHours();
                            bh.opentime = arrHours[i];
                            mallinfo.businessList.add(bh);
                        }
                    }

                    // only the first customer center is used
                    List<JsonElement> elements = jsonData.getArray("CustomerCenter");
                    Iterator<JsonElement> it = elements.iterator();
                    // An empty CustomerCenter array leaves mallinfo.customerCenter unassigned
                    // here, and no pictures or locations are read.
                    if (it.hasNext()) {
                        JsonElement element = it.next();

                        mallinfo.customerCenter = new CustomerCenter();

                        CustomerCenter center = mallinfo.customerCenter;
                        center.name = element.get("Name").getValue();
                        center.shortName = element.get("ShortName").getValue();
                        center.introduction = element.get("Introduction").getValue();
                        center.url = element.get("Url").getValue();
                        center.phone1 = element.get("Phone1").getValue();
                        center.phone2 = element.get("Phone2").getValue();
                        center.email = element.get("Email").getValue();
                        center.fax = element.get("Fax").getValue();
                        center.wechat = element.get("Wechat").getValue();
                        center.blog = element.get("Blog").getValue();
                        center.parkingLot = element.get("ParkingLot").getValue();
                        center.hasOffers = Boolean.parseBoolean(
                                element.get("HasOffers").getValue());
                        center.offers = element.get("Offers").getValue();
                        center.inEnents = Boolean.parseBoolean(
                                element.get("InEvents").getValue());
                        center.picUrlBase = element.get("PicUrlBase").getValue();

                        // The pictures come from the top-level "Pictures" array of the reply, not
                        // from the customer-center element. Each picture is still combined with
                        // this center's picUrlBase and attached to the center.
                        List<JsonElement> picElements = jsonData.getArray("Pictures");
                        for(JsonElement picElement : picElements){
                            // Entries whose PictureUrl value is null are skipped rather than added
                            // as empty pictures.
                            if(picElement.get("PictureUrl").getValue() != null) {
                                Picture picture = new Picture(Picture.PictureType.NORMAL);
                                picture.setPicture(center.picUrlBase,
                                        picElement.get("PictureUrl").getValue());
                                center.pictures.add(picture);
                            }
                        }

                        List<JsonElement> elementLocations = element.getArray("Locations");
                        for(JsonElement locationElement : elementLocations){
                            Location location = new Location();
                            // All three coordinates must be integer text; Integer.parseInt throws
                            // on anything else, including null, and that fails the whole parse.
                            location.locationX = Integer.parseInt(locationElement.get("LocationX").getValue());
                            location.locationY = Integer.parseInt(locationElement.get("LocationY").getValue());
                            location.locationZ = Integer.parseInt(locationElement.get("LocationZ").getValue());
                            location.address = locationElement.get("Address").getValue();
                            location.mobileNavigation = Boolean.parseBoolean(
                                    locationElement.get("MobileNavigation").getValue());
                            // Every U3dNames value is appended to the location in array order.
                            for (JsonElement name : locationElement.getArray("U3dNames")) {
                                location.u3dNames.add(name.getValue());
                            }
                            center.locations.add(location);
                        }

                    }

                    List<JsonElement> elementfloors = jsonData.getArray("Floors");
                    // Floors are appended as key/value pairs in the order the reply lists them.
                    for(JsonElement element : elementfloors){
                        Floors floors = new Floors();
                        floors.key = element.get("Key").getValue();
                        floors.values = element.get("Value").getValue();
                        mallinfo.floors.add(floors);
                    }

                    mallinfo.membershipRules = jsonData.get("MembershipRules").getValue();
                    // Config is updated only after every field has parsed. Because any earlier
                    // exception skips this line, a bad reply leaves the previously stored MallInfo
                    // in place.
                    Config.getInstance().setMallInfo(mallinfo);
                }catch (Exception e){
                    Log.e(TAG, "Parse MallInfo failed");
                    // A reply that does not parse is a failure: Config was not updated.
                    if(callback != null) {
                        callback.onFail(null);
                    }
                    return;
                }

                // Reached only after Config holds the new MallInfo, so the caller can read it from
                // there as soon as this fires.
                if(callback != null) {
                    callback.onSuccess(null);
                }

            }

            @Override
            public void onFail(RequestFailResult result) {
                // A network-level failure is passed on as onFail(null); the RequestFailResult
                // itself is not forwarded to the caller.
                if(callback != null){
                    callback.onFail(null);
                }
            }
        };
        // Net.getInstance().get sends the request, and its outcome arrives in the listener defined
        // above.
        Net.getInstance().get(requestMsg,listener);
    }
}
