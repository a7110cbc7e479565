/*
 * Holds four plain values that the constructor sets and the setters can change. equals and
 * hashCode cover all four, null strings included. Every setter therefore changes the hash, so an
 * instance must not be changed while it is in a HashSet or used as a HashMap key, or lookups will
 * miss it.
 */
package de.syteria.utils.esmobjects;

import java.util.Objects;

public class FahrgastInfo {
    
    private int lfdNr;
    private String fgGepaeck;
    private int fgPersOrig;
    private String vdvServer;
    
    public FahrgastInfo(int lfdNr, String gepaeck, int persOrig, String vdv) {
        this.lfdNr = lfdNr;
        this.fgGepaeck = gepaeck;
        this.fgPersOrig = persOrig;
        this.vdvServer = vdv;
    }
    
    /**
     * Compares the two ints first, then both strings through Objects.equals, where two nulls count
     * as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        FahrgastInfo that = (FahrgastInfo) o;
        
        if (lfdNr != that.lfdNr) return false;
        if (fgPersOrig != that.fgPersOrig) return false;
        if (!Objects.equals(fgGepaeck, that.fgGepaeck)) return false;
        return Objects.equals(vdvServer, that.vdvServer);
    }
    
    @Override
    public int hashCode() {
        int result = lfdNr;
        result = 31 * result + (fgGepaeck != null ? fgGepaeck.hashCode() : 0);
        result = 31 * result + fgPersOrig;
        result = 31 * result + (vdvServer != null ? vdvServer.hashCode() : 0);
        return result;
    }
    
    public int getLfdNr() {
        return lfdNr;
    }
    
    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }
    
    public String getGepaeck() {
        return fgGepaeck;
    }
    
    public void setGepaeck(String gepaeck) {
        this.fgGepaeck = gepaeck;
    }
    
    public int getPersOrig() {
        return fgPersOrig;
    }
    
    public void setPersOrig(int persOrig) {
        this.fgPersOrig = persOrig;
    }
    
    public String getVdvServer() {
        return vdvServer;
    }
    
    public void setVdvServer(String vdvServer) {
        this.vdvServer = vdvServer;
    }
    
}
