/*
 * Offers three traffic-light levels: GREEN, YELLOW and RED.
 */
package de.syteria.utils.enums;

public enum StatusFlag {
    GREEN,YELLOW,RED;
}
