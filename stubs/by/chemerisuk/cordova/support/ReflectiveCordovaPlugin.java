// Stand-in for the npm package cordova-support-android-plugin (no served version has the
// exception hook that BaseCordovaPlugin overrides). Written from this project's callers.
package by.chemerisuk.cordova.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Cordova plugin whose actions are its {@link CordovaMethod} methods, found by name. The JSON
 * arguments are passed positionally, converted to the method's parameter types, and the
 * CallbackContext last. Each action runs on the thread its annotation names; a failure goes to
 * {@link #g}.
 */
public class ReflectiveCordovaPlugin extends CordovaPlugin {
    public enum ExecutionThread { MAIN, UI, WORKER }

    private Map<String, Method> actions;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        Method method = findAction(action);
        if (method == null) {
            return false;
        }
        Runnable run = () -> invoke(method, args, callbackContext);
        ExecutionThread thread = method.getAnnotation(CordovaMethod.class).value();
        if (thread == ExecutionThread.WORKER) {
            cordova.getThreadPool().execute(run);
        } else if (thread == ExecutionThread.UI) {
            cordova.getActivity().runOnUiThread(run);
        } else {
            run.run();
        }
        return true;
    }

    private synchronized Method findAction(String action) {
        if (actions == null) {
            actions = new HashMap<>();
            for (Class<?> type = getClass(); type != ReflectiveCordovaPlugin.class; type = type.getSuperclass()) {
                for (Method m : type.getDeclaredMethods()) {
                    if (m.isAnnotationPresent(CordovaMethod.class) && !actions.containsKey(m.getName())) {
                        m.setAccessible(true);
                        actions.put(m.getName(), m);
                    }
                }
            }
        }
        return actions.get(action);
    }

    private void invoke(Method method, JSONArray args, CallbackContext callbackContext) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                values[i] = types[i] == CallbackContext.class ? callbackContext : convert(args.opt(i), types[i]);
            }
            method.invoke(this, values);
        } catch (InvocationTargetException e) {
            g(e.getCause(), method, values, callbackContext);
        } catch (Exception e) {
            g(e, method, values, callbackContext);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || value == JSONObject.NULL) {
            if (!type.isPrimitive()) return null;
            value = type == boolean.class ? Boolean.FALSE : (Object) 0;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        if (type == String.class && !(value instanceof String)) return value.toString();
        return value;
    }

    /** Called when an action throws: answers the action's callback with the error's message. */
    protected void g(Throwable throwable, Method method, Object[] args, CallbackContext callbackContext) {
        callbackContext.error(throwable.getMessage());
    }
}
