/*
 * Generic read contract: all items, one by integer id, or those matching a where clause, each with
 * extra string parameters.
 */
package de.syteria.utils.db;

import java.util.List;

/**
 * Generisches Interface.
 */
public interface DatabaseLoader<T> {
  List<T> getAll(final String... params);

  T getById(final int id, final String... params);

  List<T> getByWhereClause(final String whereClause, final String... params);
}
