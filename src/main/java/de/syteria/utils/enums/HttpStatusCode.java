/*
 * Wraps a few HTTP status codes.
 */
package de.syteria.utils.enums;

public enum HttpStatusCode {

    NichtImplementiert(0),
    BadGateway(502),
    Accepted(202);

    public int getCode() {
        return id;
    }

    /**
     * Returns the first constant whose code matches, and NichtImplementiert (0) for any other,
     * e.g. 404.
     */
    public HttpStatusCode getById(int id){
        for (HttpStatusCode code : HttpStatusCode.values()){
            if (code.id==id) return code;
        }
        return NichtImplementiert;
    }

    private int id;

    HttpStatusCode(int id) {
        this.id = id;
    }
}
