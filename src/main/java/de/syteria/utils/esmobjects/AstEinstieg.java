/*
 * Boarding counterpart of AstAusstieg that shares all its state; getAnKurs and getAbKurs both
 * return the sequence number, and the other overrides only delegate.
 */
package de.syteria.utils.esmobjects;

import java.util.Calendar;

public class AstEinstieg extends AstAusstieg
{

    public AstEinstieg(AstHalt halt, int lfdFolge, Calendar zeit, String text)
    {
        super(halt, lfdFolge, zeit, text);
    }

    @Override
    public Calendar getZeit()
    {
        return super.getZeit();
    }

    @Override
    public String getText()
    {
        return super.getText();
    }

    @Override
    public int getAnKurs()
    {
        return lfdFolge;
    }

    public int getAbKurs()
    {
        return lfdFolge;
    }
}
