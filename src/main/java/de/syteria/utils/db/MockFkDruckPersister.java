/*
 * Subclasses FKDruckPersister without changing any behaviour.
 */
package de.syteria.utils.db;

public class MockFkDruckPersister extends FKDruckPersister{
    
}
