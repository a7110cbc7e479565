/*
 * Address value built only through its nested Builder, with equality on place, street and postal
 * code alone. The builder turns a positive address number into its negative, so every instance
 * carries a zero or negative adressePs. Instances have no setters once built.
 */
package de.syteria.utils.esmobjects;

public class AstAdresse extends DefaultNullEquality<AstAdresse>
{

    /**
     * Shared marker with an empty place and no postal code or number; its toString gives "Invalid,
     * ", and AstHalt.setAdresse stores it without switching the halt to address mode.
     */
    public static AstAdresse INVALID = new Builder().setOrt("").setStrasse("Invalid").build();
    private String ort;
    private String strasse;
    private int adressePs;
    private String plz;

    private AstAdresse(Builder builder)
    {
        this.adressePs = builder.adressePs;
        this.ort = builder.ort;
        this.strasse = builder.strasse;
        this.plz = builder.plz;
    }

    public int getAdressePs()
    {
        return adressePs;
    }

    public String getOrt()
    {
        return ort;
    }

    public String getStrasse()
    {
        return strasse;
    }

    public String getPlz()
    {
        return plz;
    }

    /**
     * Leaves out adressePs, as equals does, so two addresses that differ only in their number are
     * equal and hash alike.
     */
    @Override
    public int hashCode()
    {
        int result = ort != null ? ort.hashCode() : 0;
        result = 31 * result + (strasse != null ? strasse.hashCode() : 0);
        result = 31 * result + (plz != null ? plz.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AstAdresse that = (AstAdresse) o;

        if (ort != null ? !ort.equals(that.ort) : that.ort != null)
            return false;
        if (strasse != null ? !strasse.equals(that.strasse) : that.strasse != null)
            return false;
        if (plz != null ? !plz.equals(that.plz) : that.plz != null)
            return false;

        return true;
    }

    /**
     * Example: street "Main St 1" and place "Springfield" give "Main St 1, Springfield"; a null
     * part prints as null.
     */
    @Override
    public String toString()
    {
        return strasse + ", " + ort;
    }

    public static class Builder implements de.syteria.utils.esmobjects.Builder<AstAdresse>
    {

        /**
         * Public, so it can be assigned directly as well; build still negates it.
         */
        public int adressePs;

        private String ort;

        private String strasse;

        private String plz;

        public Builder setOrt(String ort)
        {
            this.ort = ort;
            return this;
        }

        public Builder setStrasse(String strasse)
        {
            this.strasse = strasse;
            return this;
        }

        public Builder setPlz(String plz)
        {
            this.plz = plz;
            return this;
        }

        public Builder setAdressePs(int adressePs)
        {
            this.adressePs = adressePs;
            return this;
        }

        /**
         * Example: 42 becomes -42, while 0 and -7 are kept. The negated value is written back into
         * the builder, so a second build gives the same number.
         */
        @Override
        public AstAdresse build()
        {
            // Adress-IDs werden immer negativ gespeichert
            if (adressePs > 0)
            {
                adressePs = adressePs * (-1);
            }
            return new AstAdresse(this);
        }
    }

}
