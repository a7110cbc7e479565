/*
 * Extends Epoche with the tariff zones and tariff steps of one zone epoch. Instances come from the
 * nested Build, which forwards ps, von, bis and zst to an Epoche.Build and refuses build() until
 * all four are set, while zones and steps are optional. The lists are copied into the object and
 * copied again on each getter call. equals and hashCode compare only ps, vdvServer, von, bis and
 * zst, so two epochs with different lists can be equal; isEqual also counts null as equal to
 * INVALID.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ZoneEpoche extends Epoche implements NullEquality<ZoneEpoche>
{
	private List<Tarifzone> tarifzonen;
	private List<Tarifstufe> tarifstufen;
	
	
	/**
	 * Sentinel with ps -1, an empty server id, ESMFormat.defaultMinTime() for von, bis and zst,
	 * and no zones or steps.
	 */
	public static final ZoneEpoche INVALID = new Build().ps(-1,"").von(ESMFormat.defaultMinTime()).bis(ESMFormat.defaultMinTime()).zst(ESMFormat.defaultMinTime()).build();

	private ZoneEpoche(Build build)
	{
		super(build.epochebuild);
		// Copies the builder lists so adding to the builder after build() does not change this
		// object.
		tarifzonen = new ArrayList<Tarifzone>(build.tarifzonen);
		tarifstufen = new ArrayList<Tarifstufe>(build.tarifstufen);
	}
	
	
	public int getZoneEpochePs()
	{
		return this.ps;
	}


	public List<Tarifzone> getTarifzonen()
	{
		return new ArrayList<Tarifzone>(tarifzonen);
	}


	public List<Tarifstufe> getTarifstufen()
	{
		return new ArrayList<Tarifstufe>(tarifstufen);
	}


	@Override
	public int hashCode()
	{
		int result = vdvServer != null ? vdvServer.hashCode() : 0;
		result = 31 * result + ps;
		result = 31 * result + (von != null ? von.hashCode() : 0);
		result = 31 * result + (bis != null ? bis.hashCode() : 0);
		result = 31 * result + (zst != null ? zst.hashCode() : 0);
		return result;
	}
	
	@Override
	public boolean isEqual(ZoneEpoche o) {

		// Only the INVALID instance matches null; in every other case equals decides, and it
		// returns false for null.
		if(o==null && this==ZoneEpoche.INVALID) return true;

		return this.equals(o);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ZoneEpoche epoche = (ZoneEpoche) o;

		if (ps != epoche.ps) return false;
		if (vdvServer != null ? !vdvServer.equals(epoche.vdvServer) : epoche.vdvServer != null) return false;
		if (von != null ? !von.equals(epoche.von) : epoche.von != null) return false;
		if (bis != null ? !bis.equals(epoche.bis) : epoche.bis != null) return false;
		return zst != null ? zst.equals(epoche.zst) : epoche.zst == null;

	}


	public static class Build implements Builder<ZoneEpoche>
	{
		/**
		 * Required fields still missing; each setter removes its name and build() lists the
		 * remainder in its exception.
		 */
		private List<String> gesetzt = new ArrayList<String>(Arrays.asList("ps","von","bis","zst"));
		
		
		private List<Tarifzone> tarifzonen = new ArrayList<Tarifzone>();
		private List<Tarifstufe> tarifstufen = new ArrayList<Tarifstufe>();
		
		private final Epoche.Build epochebuild = new Epoche.Build();
		
		public Build(ZoneEpoche zoneEpoche,boolean getLists)
		{
			this();
			// The epoch fields are copied from a complete object just below, so nothing stays
			// required.
			this.gesetzt.clear();
			
			this.epochebuild.setPs(zoneEpoche.ps,zoneEpoche.vdvServer);
			this.epochebuild.setVon(zoneEpoche.von);
			this.epochebuild.setBis(zoneEpoche.bis);
			this.epochebuild.setZst(zoneEpoche.zst);
			
			// Zones and steps are taken over only when getLists is true; otherwise the copy starts
			// with empty lists.
			if(getLists)
			{
				this.tarifzonen.addAll(zoneEpoche.getTarifzonen());
				this.tarifstufen.addAll(zoneEpoche.getTarifstufen());
			}
		}

		public Build()
		{
		}
		
		public Build ps(int platzsystemId,String vdvServerId)
		{
			this.epochebuild.setPs(platzsystemId,vdvServerId);
			gesetzt.remove("ps");
			return this;
		}
		
		public int ps() throws IllegalStateException
		{
			// Reading ps before ps(...) was called throws IllegalStateException instead of
			// returning the unset value.
			if(gesetzt.contains("ps")) throw new IllegalStateException("Die ps kann nicht ausgelesen werden, da sie noch nicht gesetzt wurde!");
			return this.epochebuild.ps;
		}
		
		public Build von(Calendar gueltigVon)
		{
			this.epochebuild.setVon(gueltigVon);
			gesetzt.remove("von");
			return this;
		}
		
		public Build bis(Calendar gueltigBis)
		{
			this.epochebuild.setBis(gueltigBis);
			gesetzt.remove("bis");
			return this;
		}
		
		public Build zst(Calendar zzst)
		{
			this.epochebuild.setZst(zzst);
			gesetzt.remove("zst");
			return this;
		}
		
		public Build addTarifzone(Tarifzone t)
		{
			// Zones are appended in call order without any duplicate check.
			this.tarifzonen.add(t);
			return this;
		}
		
		public Build addTarifstufe(Tarifstufe t)
		{
			this.tarifstufen.add(t);
			return this;
		}
		
		@Override
		public ZoneEpoche build()
		{
			if(gesetzt.size()>0)
				throw new IllegalStateException("Fehler: folgende Werte wurden nicht gesetzt: "+gesetzt);
				
			return new ZoneEpoche(this);
		}
	}



	/**
	 * Erzeugt einen String mit allen relevanten Informationen des aktuellen Objekts
	 */
	@Override
	public String toString()
	{
		// Dates are rendered with ESMFormat.vdvDatum, and only the list sizes are shown, not their
		// entries.
		return ps+": "+ESMFormat.vdvDatum(von) + " - "+ESMFormat.vdvDatum(bis)+"("+tarifzonen.size()+" tarifzonen, "+tarifstufen.size()+" tarifstufen)";

	}
}
