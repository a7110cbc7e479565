/*
 * Ticket record for a booking: passenger ID, head count, price level, ticket and surcharge names,
 * prices, three ps numbers and a service text. Constructors chain from eleven to eight to five
 * arguments, each adding fields on top of the shorter one. Every field stays settable afterwards.
 */
package de.syteria.utils.esmobjects;

public class AstFahrkarte {

	private int fahrgastId;
	private int anzahlPersonen;
	private String preisstufenBez;
	private int preisstufeps;
	private String fahrkarteBez;
	private int fahrkarteps;
	private double fahrkartePreis;
	private double zuschlagPreis;
	private String zuschlagBez;
	private int zuschlagps;
	
	private String service;

        /**
         * Chains to the eight-argument constructor, giving ID and head count -1, empty strings,
         * zero prices and zero ps numbers.
         */
        public AstFahrkarte()
        {
            this(-1 ,-1 ,"" ,"",0D, 0D, "", "");
        }


	/**
	 * Adds surcharge and service on top of the five-argument constructor; the ps numbers stay 0.
	 */
	public AstFahrkarte(int fahrgastId, int anzahlPersonen,
			String preisstufenBez, String fahrkarteBez,double fahrkartePreis, double zuschlagPreis,
			String zuschlagBez, String service) {
		this(fahrgastId, anzahlPersonen, preisstufenBez, fahrkarteBez, fahrkartePreis);
		this.zuschlagPreis = zuschlagPreis;
		this.zuschlagBez = zuschlagBez;
		this.service = service;
	}
	
	/**
	 * Base of the chain; surcharge price and all ps numbers stay 0, while surcharge name and
	 * service stay null.
	 */
	public AstFahrkarte(int fahrgastId, int anzahlPersonen,
			String preisstufenBez, String fahrkarteBez,	double fahrkartePreis) {
		this.fahrgastId = fahrgastId;
		this.anzahlPersonen = anzahlPersonen;
		this.preisstufenBez = preisstufenBez;
		this.fahrkarteBez = fahrkarteBez;
		this.fahrkartePreis = fahrkartePreis;
	}
	
	/**
	 * Adds the three ps numbers after the eight-argument constructor has filled the rest.
	 */
	public AstFahrkarte(int fahrgastId, int anzahlPersonen, String preisstufenBez,	int preisstufeps,
				String fahrkarteBez, int fahrkarteps,double fahrkartePreis, double zuschlagPreis,
				String zuschlagBez, int zuschlagps, String service)
	{
            this(fahrgastId, anzahlPersonen, preisstufenBez, fahrkarteBez, fahrkartePreis, zuschlagPreis, zuschlagBez, service);
            this.preisstufeps = preisstufeps;
            this.fahrkarteps = fahrkarteps;
            this.zuschlagps = zuschlagps;
        }

	/**
	 * Unlike the no-argument constructor, gives a head count of 0 and leaves surcharge name and
	 * service null instead of empty.
	 */
	public static AstFahrkarte newFahrkarte()
	{
		return new AstFahrkarte(-1, 0, "", "", 0.0);
	}
	


	public int getFahrgastId() 
	{
		return fahrgastId;
	}
	public void setFahrgastId(int fahrgastId) 
	{
		this.fahrgastId = fahrgastId;
	}
	public int getAnzahlPersonen()
        {
            return anzahlPersonen;
        }
	public void setAnzahlPersonen(int anzahlPersonen)
        {
            this.anzahlPersonen = anzahlPersonen;
        }
	public String getPreisstufenBez()
        {
            return preisstufenBez;
        }
	public void setPreisstufenBez(String preisstufenBez)
        {
            this.preisstufenBez = preisstufenBez;
        }
	public String getFahrkarteBez() 
	{
		return fahrkarteBez;
	}
	public void setFahrkarteBez(String fahrkarteBez) 
	{
		this.fahrkarteBez = fahrkarteBez;
	}
	public double getFahrkartePreis()
        {
            return fahrkartePreis;
        }
	public void setFahrkartePreis(double fahrkartePreis)
        {
            this.fahrkartePreis = fahrkartePreis;
        }
	public double getZuschlagPreis() 
	{
		return zuschlagPreis;
	}
	public void setZuschlagPreis(double zuschlagPreis)
        {
            this.zuschlagPreis = zuschlagPreis;
        }
	public String getZuschlagBez()
        {
            return zuschlagBez;
        }
	public void setZuschlagBez(String zuschlagBez)
        {
            this.zuschlagBez = zuschlagBez;
        }
	public String getService() 
	{
		return service;
	}
	public void setService(String service)
        {
            this.service = service;
        }

	public int getPreisstufeps() {
		return preisstufeps;
	}

	public void setPreisstufeps(int preisstufeps) {
		this.preisstufeps = preisstufeps;
	}

	public int getFahrkarteps() {
		return fahrkarteps;
	}

	public void setFahrkarteps(int fahrkarteps) {
		this.fahrkarteps = fahrkarteps;
	}

	public int getZuschlagps() {
		return zuschlagps;
	}

	public void setZuschlagps(int zuschlagps) {
		this.zuschlagps = zuschlagps;
	}
	
}
