package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import host.Host;
import kd.bos.exception.KDBizException;
import kd.bos.product.ICoreProductSettingService;

/**
 * Stand-in for the host's platform service factory: the platform services by interface. Clearing
 * the platform cache is recorded (the stand-ins keep no cache).
 */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ICoreProductSettingService.class,
                (ICoreProductSettingService) () -> Host.record("ICoreProductSettingService.clearAllCache"));
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new KDBizException("no platform service " + type.getName());
        }
        return type.cast(service);
    }
}
