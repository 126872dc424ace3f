/*
 * Five plain constants, PER_SURVEY through NA, carrying no numeric code, unlike ACC_MODE.
 */
package de.jalvivan.q.usage.model;

public enum ACC_MODEL {
	PER_SURVEY,
	PER_CASE,
	PER_MINUTE,
	PER_ANSWER,
	NA;
}
