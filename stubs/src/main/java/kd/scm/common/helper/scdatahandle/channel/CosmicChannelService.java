package kd.scm.common.helper.scdatahandle.channel;

/**
 * Stand-in for the outside library's channel to this platform's own services; only its class
 * name is used, as the channel named in a data-handle configuration.
 */
public class CosmicChannelService {
}
