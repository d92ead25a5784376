package kd.scm.pur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.ParamConfigUtil;

/**
 * 协同渠道: the joint (collaboration) channel a purchase bill goes through, "self" (自制), "eas" or
 * "xkcloud". The default channel is the system parameter "defaultjointchannel" ("self" when it is
 * not set); a bill loaded with its own jointdatachannelid goes through that channel instead.
 */
public class PurJointChannelHelper {
    private static final String SELF = "self";
    private static final String DEFAULT_CHANNEL_PARAM = "defaultjointchannel";

    /**
     * True when any of the bills goes through the channel: its jointdatachannelid when set, else
     * the default channel.
     */
    public static boolean hasDefaultJointChannel(DynamicObject[] bills, String channel) {
        String defaultChannel = ParamConfigUtil.getStringParamConfig(DEFAULT_CHANNEL_PARAM);
        if (defaultChannel.isEmpty()) {
            defaultChannel = SELF;
        }
        for (DynamicObject bill : bills) {
            String billChannel = bill.getString("jointdatachannelid");
            if (channel.equals(billChannel == null || billChannel.isEmpty() ? defaultChannel : billChannel)) {
                return true;
            }
        }
        return false;
    }
}
