/*
 * Lets a subclass instance equal null when it is the instance held in a public field typed as its
 * own class, found by reflection; other comparisons use identity, then equals.
 */
package de.syteria.utils.esmobjects;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class DefaultNullEquality<T> implements NullEquality<T> {

    private T theInvalid = null;

    @SuppressWarnings("unchecked")
    @Override
    public boolean isEqual(T o) {
        if (theInvalid == null) {
            // The field's type must be exactly the runtime class; the first readable match is
            // kept, and while none is found the search repeats on every call.
            for (Field field : getClass().getFields()) {
                if ((field.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC &&
                        field.getType() == this.getClass()) {
                    try {
                        theInvalid = (T) field.get(this);
                        break;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (this == o) {
            return true;
        } else if (this == theInvalid && o == null) {
            return true;
        } else {
            return this.equals(o);
        }
    }
}
