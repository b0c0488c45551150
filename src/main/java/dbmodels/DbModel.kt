package dbmodels

/**
 * A row of a local table, with its content of type T.
 */
abstract class DbModel<T>(val idInDatabase: Long, val content: T)
