package kd.bos.product;

/**
 * Stand-in for the host's product setting service: clears the cached settings and parameters.
 */
public interface ICoreProductSettingService {

    void clearAllCache();
}
