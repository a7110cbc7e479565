/*
 * Stores values in a HashMap of row keys to per-row HashMaps of column keys. A row map is created
 * on the first put for its row and is dropped only by clear.
 */
package de.syteria.utils.collections;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Zweistufige Map: zu einem Schlüsselpaar (Zeile, Spalte) wird ein Wert abgelegt.
 *
 * @param <R> Typ des Zeilenschlüssels
 * @param <S> Typ des Spaltenschlüssels
 * @param <T> Typ der Werte
 */
public class DoubleMap<R, S, T> {

    private Map<R, Map<S, T>> mapping = new HashMap<>();
    public void put(R rowKey, S columnKey, T value){
        Map<S, T> columnMap = mapping.get(rowKey);
        if(columnMap == null){
            columnMap = new HashMap<>();
            mapping.put(rowKey, columnMap);
        }
        columnMap.put(columnKey, value);
    }

    /**
     * Returns a new set, so equal values stored in different cells appear only once.
     */
    public Set<T> values(){
        Set<T> values = new HashSet<>();
        for(Map<S, T> map:mapping.values()){
            values.addAll(map.values());
        }
        return values;
    }

    /**
     * Returns null both for an absent cell and for a stored null; contains tells the two apart.
     */
    public T get(R rowKey, S columnKey){
        Map<S, T> columnMap = mapping.get(rowKey);
        if(columnMap != null){
            return columnMap.get(columnKey);
        }
        return null;

    }

    public boolean contains(R rowKey, S columnKey){
        if(mapping.containsKey(rowKey)){
            return mapping.get(rowKey).containsKey(columnKey);
        }
        return false;
    }

    public void clear(){
        for(Map<S, T> map:mapping.values()){
            map.clear();
        }
        mapping.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb =  new StringBuilder();
        // Lists only the column keys of each row, not the values; a null row key throws
        // NullPointerException here.
        for(R rowKey:mapping.keySet()){
            sb.append(rowKey.toString())
            .append(":[")
            .append(mapping.get(rowKey).keySet())
            .append("]\n");
        }
        return sb.toString();
    }
}
