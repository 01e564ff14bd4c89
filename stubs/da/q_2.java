// Stand-in for the web-view vendor core's reflection helper: only the member the web-view bridge calls.
package da;

import java.lang.reflect.Field;

public class q_2 {
    /** The field {@code name} declared by {@code type} or a superclass, made accessible; null if none. */
    public static Field i(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException | RuntimeException ignored) {
                // look further up
            }
        }
        return null;
    }
}
