package kd.scm.common.ecapi.util;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the outside library's address codes: the platform's long region code of an
 * address ("province_city_county[_town]") is read from the stored address record with that id,
 * field "longnumber_" + platform; "" when there is none.
 */
public class AddressUtil {

    public static String getLongNumber(long addressId, String platform) {
        DynamicObject address = Host.findById(addressId);
        return address == null ? "" : address.getString("longnumber_" + platform);
    }
}
