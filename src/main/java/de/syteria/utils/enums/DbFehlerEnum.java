/*
 * Lists database operation outcomes, from noError to parse and exception errors.
 */
package de.syteria.utils.enums;

public enum DbFehlerEnum {
    noError,notOK,notOpened,EOF,parseErrorOnDate,Exception;
}
