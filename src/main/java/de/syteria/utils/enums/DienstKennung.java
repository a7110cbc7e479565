/*
 * Lists three service markers: keine, aus and ast.
 */
package de.syteria.utils.enums;

public enum DienstKennung {
    keine,
    aus,
    ast;

}
