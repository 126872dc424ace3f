package de.jalvivan.q.translation.controller;

/**
 * Container for translation commit types.
 * 
 * @see DatabaseAccess
 */
enum COMMITTYPE {
	/**
	 * Selects EntityManager.persist for new entities and merge for entities that already exist.
	 */
	PERSIST, MERGE;
}
