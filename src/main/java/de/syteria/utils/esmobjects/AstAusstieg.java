/*
 * Describes where and when a passenger leaves: a halt, its running sequence number, a time and a
 * text. AstEinstieg reuses this state for boarding.
 */
package de.syteria.utils.esmobjects;

import java.util.Calendar;

public class AstAusstieg
{

    protected AstHalt halt;
    protected int lfdFolge;
    protected Calendar zeit;
    protected String text;

    /**
     * Leaves every field at its default, for subclasses that fill them through the protected
     * setters.
     */
    protected AstAusstieg()
    {
    }

    public AstAusstieg(AstHalt halt, int lfdFolge, Calendar zeit, String text)
    {
        this.halt = halt;
        this.lfdFolge = lfdFolge;
        this.zeit = zeit;
        this.text = text;
    }

    /**
     * Needs a non-null halt and labels it "Halt:" for a stop or "Adr:" for an address, e.g.
     * "AstAusstieg; HaltFolge=3; Halt:...".
     */
    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + "; HaltFolge=" + lfdFolge + (halt.isHaltIsHst() ? "; Halt:" : "; Adr:") + halt;
    }

    public AstHalt getHalt()
    {
        return halt;
    }

    protected void setHalt(AstHalt halt)
    {
        this.halt = halt;
    }

    public Calendar getZeit()
    {
        return zeit;
    }

    protected void setZeit(Calendar zeit)
    {
        this.zeit = zeit;
    }

    public String getText()
    {
        return text;
    }

    protected void setText(String text)
    {
        this.text = text;
    }

    public int getLfdFolge()
    {
        return lfdFolge;
    }

    protected void setLfdFolge(int lfdFolge)
    {
        this.lfdFolge = lfdFolge;
    }

    /**
     * Gives back lfdFolge, the same value as getLfdFolge.
     */
    public int getAnKurs()
    {
        return lfdFolge;
    }

}
