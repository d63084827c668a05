/*
 * Reads a field's value by reflection from any object, searching its class and then each
 * superclass for a declared field of that name. A null object, a field that cannot be found and a
 * failed read all give null, the same result as a field that really holds null.
 */
package de.milanix.cs.st.adabu.pachika.instrument;

import java.lang.reflect.Field;

public class InstrumentUtil {

    public static Object getFieldValue(Object fromObject, String fieldName) {
        if (fromObject == null) {
            return null;
        }
        Field field = getField(fromObject.getClass(), fieldName);
        if (field != null) {
            // Access is opened only for the read; because the catch swallows any read error, the
            // flag is always set back to false before returning.
            field.setAccessible(true);
            Object result = null;
            try {
                result = field.get(fromObject);
            } catch (Exception e) {}
            field.setAccessible(false);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Climbs the superclass chain recursively on NoSuchFieldException, so a field declared in a
     * parent is found; a SecurityException stops the search at once, and a null superclass ends it
     * with null.
     */
    public static Field getField(Class type, String fieldName) {
        try {
            return type.getDeclaredField(fieldName);
        } catch (SecurityException e) {
            return null;
        } catch (NoSuchFieldException e) {
            Class superType = type.getSuperclass();
            if (superType != null)
                return getField(superType, fieldName);
            else
                return null;
        }

    }

}
