/*
 * Overrides GpsPersister lookups with data held in public maps and lists, and records updates and
 * send markings instead of writing them. The tag-based lookups fall back to the GpsPersister
 * implementation when their map has no key. The AusfData lookups never fall back.
 */
package de.syteria.utils.db;

import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.esmobjects.AstHalt;
import de.syteria.utils.esmobjects.AusfAUS;
import de.syteria.utils.esmobjects.AusfData;
import de.syteria.utils.esmobjects.AusfDataPoint;
import de.syteria.utils.esmobjects.Linie;
import de.syteria.utils.esmobjects.Tag;
import de.syteria.utils.gps.ErdkoordinateBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MockGpsPersister extends GpsPersister{

	 public Map<Integer,List<AusfDataPoint>> data=new HashMap<>();
     public List<AusfDataPoint> updated=new ArrayList<AusfDataPoint>();
     public List<List<AusfData>> auftragAusfData=new ArrayList<>();
	 public List<Integer> listOfSendAusfAPs=null;
     public Map<Integer,List<AusfAUS>> ausfForTagPs=new HashMap<>();
     public Map<Integer,Linie> linienByFahrtPs=new HashMap<>();
    
     
     
     @Override
     public Collection<AusfDataPoint> getAusfDataForAuftragAndAstHalt(
    		 int auftragAps, String astKennung, AstHalt astHalt,
    		 ErdkoordinateBuilder erdkoordinatenFactory) {
     	// Drops the ErdkoordinateBuilder and calls the three-argument override, so both variants
     	// read from data.
     	return getAusfDataForAuftragAndAstHalt(auftragAps, astKennung, astHalt);
     }
     
     public synchronized List<AusfAUS> getAusfFor(Tag tag) {
     	
     	// A key mapped to null returns null rather than falling back; the fallback passes false as
     	// its second argument.
     	if(ausfForTagPs.containsKey(tag.getTagPs()))
     		return ausfForTagPs.get(tag.getTagPs());
     	else
     		return super.getAusfFor(tag, false);
     }
     
     @Override
     public Linie getLinie(Tag tag) {
     	// Keyed by the tag's FahrtPs, while getAusfFor uses TagPs.
     	if(linienByFahrtPs.containsKey(tag.getFahrtPs()))
     		return linienByFahrtPs.get(tag.getFahrtPs());
     	else
     		return super.getLinie(tag);
     }
	
	 @Override
     public Collection<AusfDataPoint> getAusfDataForAuftragAndAstHalt(int auftragAps,String astKennung, AstHalt astHalt){
     	// Returns null for an auftragAps that has no entry.
     	return data.get(auftragAps);
     }
	 
	 @Override
	 public List<List<AusfData>> getUnsendAusfByAuftrag(String auftragAPs, DienstKennung dienstKennung) {		
		// Returns the same list whatever the arguments.
		return this.auftragAusfData;
	 }
	
	 @Override
	 public void updateAusfData(AusfDataPoint adp) {
		 updated.add(adp);
	 }
	 
	 @Override
	 public void setSend(List<Integer> sendAusfAPs, String sendung){
		 // The list is created on the first call, so null means setSend was never called; ids from
		 // all calls accumulate, and sendung is ignored.
		 if(listOfSendAusfAPs==null)
			 listOfSendAusfAPs=new ArrayList<>();
		 listOfSendAusfAPs.addAll(sendAusfAPs);
	 }
	
	 
	
}
