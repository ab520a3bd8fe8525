/*
 * Stand-in for the host platform (kd.bos): calls a service of another app by name. The host's
 * service registration is register(app, service name, implementation); invokeBizService calls the
 * implementation's public method of that name and argument count.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "." + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(appId + "." + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + appId + "." + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on " + appId + "." + serviceName);
    }
}
