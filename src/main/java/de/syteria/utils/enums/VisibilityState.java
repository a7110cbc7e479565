/*
 * Lists three states: VISIBLE, INVISIBLE and DISMISSED.
 */
package de.syteria.utils.enums;

public enum VisibilityState {


    VISIBLE,

    INVISIBLE,

    DISMISSED
}
