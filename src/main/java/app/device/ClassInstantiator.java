/*
 * Creates an object by class name through reflection and its no-argument constructor; a null or
 * empty name returns null.
 */
package app.device;

public class ClassInstantiator {
    public static <T> T newInstanceOf(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        if (className != null && !className.equals("")) {
            return (T) Class.forName(className).newInstance();
        } else {
            return null;
        }
    }
}
