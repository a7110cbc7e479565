/*
 * Maps an int result to ok (0), notok (1) or undefined (-1).
 */
package de.syteria.utils.enums;

public enum HttpXmlErgebnisEnum {
    undefined(-1),ok(0),notok(1);
    private final int index;
    HttpXmlErgebnisEnum(int index) {
        this.index = index;
    }

    /**
     * Any other index, such as 2, returns undefined.
     */
    public static HttpXmlErgebnisEnum byIndex(int index){
        switch (index){
            case 0:return ok;
            case 1:return notok;

        }return undefined;
    }

    public int getIndex() {
        return index;
    }
}
