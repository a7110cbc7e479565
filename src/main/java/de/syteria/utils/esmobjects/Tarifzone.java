/*
 * Represents a tariff zone as a value object that can only be created through the nested Build
 * class, which tracks four required fields and rejects build() until all of them are given. Build
 * fills zst with ESMFormat.now() when none was passed, so every built zone carries a timestamp.
 * getAutoTarifzone maps existing zones to derived zones labelled "auto" by rounding each zone
 * number down to a multiple of ten times an interval. Equality and hashing use ps, vdvServer,
 * tarifzone, zoneEpocheId and bezeichnung, but neither zst nor formatter.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.formatter.DataObjectFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Tarifzone extends DefaultNullEquality<Tarifzone>
{

	private int ps;
	final private String vdvServer;
	
	private int tarifzone;
	private String bezeichnung;
	private int zoneEpocheId;
	private Calendar zst;
	
	/**
	 * Sentinel built with ps 0, an empty server id, -1 as zone and epoch, and
	 * ESMFormat.defaultMinTime() as zst.
	 */
	public static Tarifzone INVALID = new Build().bezeichnung("INVALID").ps(0,"").tarifzone(-1).zoneEpochePs(-1).zst(ESMFormat.defaultMinTime()).build();

	private Tarifzone(Build build)
	{
		this.ps = build.ps;
		this.vdvServer = build.vdvServer;

		this.tarifzone = build.tarifzone;
		this.bezeichnung = build.bezeichnung;
		this.zoneEpocheId = build.zoneEpocheId;
		this.zst = build.zst;
	}
	

	public static List<Tarifzone> getAutoTarifzone(List<Tarifzone> bestehendeTarifzonen, BigDecimal intervall)
	{
		List<Tarifzone> rc = new ArrayList<Tarifzone>();
		for(Tarifzone tz : bestehendeTarifzonen)
		{
			// Divides the zone number by interval times ten, floors to an integer and multiplies
			// back; e.g. zone 347 with interval 5 gives 347/50 = 6.940, floored to 6, then 6*50 =
			// 300, while interval 1 gives 340. A zero interval makes divide throw
			// ArithmeticException.
			int bez = BigDecimal.valueOf(tz.getTarifzone()).divide(intervall.multiply(BigDecimal.TEN),3,RoundingMode.FLOOR).setScale(0,RoundingMode.FLOOR).multiply(intervall).multiply(BigDecimal.TEN).intValue();
			// The derived zone keeps the source server id and epoch but gets ps 0 and, since no
			// zst is passed, the current time from build().
			rc.add(new Build().tarifzone(bez).bezeichnung("auto").ps(0,tz.vdvServer).zoneEpochePs(tz.zoneEpocheId).build());
		}
		
		return rc;
	}
	

	public int getTarifzone()
	{
		return tarifzone;
	}

	public int getPs()
	{
		return ps;
	}
	
	public String getVdvServer()
	{
		return vdvServer;
	}


	public String getBezeichnung()
	{
		return bezeichnung;
	}

	/**
	 * bezeichnung takes part in equals and hashCode, so changing it changes both; do it before the
	 * zone is stored in a hash-based collection.
	 */
	public void setBezeichnung(String bezeichnung)
	{
		this.bezeichnung = bezeichnung;
	}


	public int getZoneEpochePs()
	{
		return zoneEpocheId;
	}


	public Calendar getZst()
	{
		return zst;
	}


	@Override
	public int hashCode()
	{
		// Combines the same five fields that equals compares, so equal zones get equal hash codes;
		// zst is left out of both.
		int result = vdvServer != null ? vdvServer.hashCode() : 0;
		result = 31 * result + ps;
		result = 31 * result + tarifzone;
		result = 31 * result + zoneEpocheId;
		result = 31 * result + (bezeichnung != null ? bezeichnung.hashCode() : 0);
		return result;
	}


	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Tarifzone tarifzone1 = (Tarifzone) o;

		if (ps != tarifzone1.ps) return false;
		if (tarifzone != tarifzone1.tarifzone) return false;
		if (zoneEpocheId != tarifzone1.zoneEpocheId) return false;
		if (vdvServer != null ? !vdvServer.equals(tarifzone1.vdvServer) : tarifzone1.vdvServer != null) return false;
		return bezeichnung != null ? bezeichnung.equals(tarifzone1.bezeichnung) : tarifzone1.bezeichnung == null;

	}
	
	/**
	 * Optional formatter used by toString; when it is null the default text "ps: Tarifzone=...,
	 * bezeichnung=..." is produced.
	 */
	public DataObjectFormatter<Tarifzone> formatter = null;
	
	@Override
	public String toString()
	{
		if(formatter!=null)
			return formatter.format(this);
		else
			return ps + ": Tarifzone=" + tarifzone + ", bezeichnung=" + bezeichnung;
	}


	public static class Build implements Builder<Tarifzone>
	{
		/**
		 * Names of required fields not yet set; each of the ps, tarifzone, bezeichnung and
		 * zoneEpochePs setters removes its name, and build() fails while any remain. zst is
		 * optional.
		 */
		private List<String> gesetzt = new ArrayList<String>(Arrays.asList("ps","tarifzone","bezeichnung","zoneEpocheId"));

		private int ps = -1;
		private String vdvServer;

		private int tarifzone = -1;
		private int zoneEpocheId = -1;
		private String bezeichnung = null;
		private Calendar zst = null;
		
		public Build()
		{
		}


		public Build(Tarifzone tarifzone)
		{
			this();
			// A copy starts from a complete zone, so nothing is left to require.
			this.gesetzt.clear();
			
			this.ps = tarifzone.ps;
			this.tarifzone = tarifzone.tarifzone;
			this.zoneEpocheId = tarifzone.zoneEpocheId;
			this.bezeichnung = tarifzone.bezeichnung;
			this.vdvServer = tarifzone.vdvServer;
			// Clones zst so builder and source do not share one mutable Calendar; the source zst
			// must be non-null.
			this.zst = (Calendar)tarifzone.zst.clone();
		}


		public Build ps(int ps,String vdvServer)
		{
			this.ps = ps;
			this.vdvServer = vdvServer;
			gesetzt.remove("ps");
			return this;
		}
		
		public Build zoneEpochePs(int zoneEpochePs)
		{
			this.zoneEpocheId = zoneEpochePs;
			gesetzt.remove("zoneEpocheId");
			return this;
		}
		
		public Build tarifzone(int tarifzone)
		{
			this.tarifzone = tarifzone;
			gesetzt.remove("tarifzone");
			return this;
		}
		
		public Build bezeichnung(String bezeichnung)
		{
			this.bezeichnung = bezeichnung;
			gesetzt.remove("bezeichnung");
			return this;
		}


		@Override
		public Tarifzone build()
		{
			if(gesetzt.size()>0)
				throw new IllegalStateException("Fehler: folgende Werte wurden nicht gesetzt: "+gesetzt);
				
			if(zst==null)
				zst=ESMFormat.now();
			return new Tarifzone(this);
		}


		public Build zst(Calendar tarifzonenZst)
		{
			// Clones the given Calendar, so passing null throws NullPointerException here.
			this.zst = (Calendar)tarifzonenZst.clone();
			return this;
		}
	}

  
}
