/*
 * Stand-in for the host platform (kd.bos): calls a service of another app by name. The services the
 * host knows by name (KNOWN: app.service -> implementation class) are made on their first call;
 * invokeBizService calls the implementation's public method of that name and argument count.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static final Map<String, String> KNOWN = Map.of(
            "bdtaxr.RuleFilterService", "kd.taxc.bdtaxr.mservice.ruleEngine.RuleFilterServiceImpl");

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.computeIfAbsent(appId + "." + serviceName, DispatchServiceHelper::known);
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

    private static Object known(String key) {
        try {
            return KNOWN.containsKey(key) ? Class.forName(KNOWN.get(key)).getDeclaredConstructor().newInstance() : null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
