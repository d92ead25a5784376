package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import host.Host;

/**
 * Stand-in for the host's micro-service dispatch. App "pur" is this project: the service is found
 * through kd.scm.pur.servicehelper.ServiceFactory by name and the method is called. A call to any
 * other application is recorded and answers null.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        if (!"pur".equals(appId)) {
            Host.record(cloudId + "." + appId + "." + serviceName + "." + methodName, args);
            return null;
        }
        try {
            Object service = Class.forName("kd.scm.pur.servicehelper.ServiceFactory")
                    .getMethod("getService", String.class).invoke(null, serviceName);
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service, args);
                }
            }
            throw new IllegalArgumentException(serviceName + " has no method " + methodName + " with " + args.length + " arguments");
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
