/*
 * Overrides two FahrkarteLoader lookups with preset results and falls back to the real lookup when
 * nothing is preset.
 */
package de.syteria.utils.db;

import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.Preisstufe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MockFahrkarteLoader extends FahrkarteLoader{

    /**
     * When non-null, this list is returned for every where clause, and the parameters are ignored.
     */
    public List<Fahrkarte> fahrkartenByWhere=null;
    public Map<Preisstufe, List<Fahrkarte>> fahrkartenByPreisstufe=new HashMap<>();

    @Override
    public List<Fahrkarte> getByWhereClause(String whereClause, String... whereParams) {
        if(fahrkartenByWhere==null)
            return super.getByWhereClause(whereClause, whereParams);
        else
            return fahrkartenByWhere;
    }

    @Override
    public List<Fahrkarte> getByTarifArtAndPreisstufe(String gst, Preisstufe preisstufe) {
        // Looked up by equality of the Preisstufe key; gst is ignored when an entry exists.
        List<Fahrkarte> l = fahrkartenByPreisstufe.get(preisstufe);
        if(l==null)
            return super.getByTarifArtAndPreisstufe(gst, preisstufe);
        else
            return l;
    }

    /**
     * Returns "L" for every vm.
     */
    public String gettarifzweig(int vm) {
        return "L";
    }
    
    
    
}
