// Stand-in of the HR platform's micro-service call: app "x", service "S" reach the small
// stand-in class kd.hr.hbp.business.servicehelper.x.S, whose method of that name does the work.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        try {
            Class<?> service = Class.forName(HRMServiceHelper.class.getPackage().getName() + "." + appId + "."
                + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no service method " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object invokeHRService(String appId, String serviceName, String methodName, Object[] args) {
        return invokeHRMPService(appId, serviceName, methodName, args);
    }
}
