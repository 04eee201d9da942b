/*
 * Names each stage of a playlist manager's load, expand and save work, including its failure and
 * cancel outcomes.
 */
package com.albetro.QosidahLengkap;

/**
 * Status of a playlist manager's work. The managers store the constant's name and parse it with
 * valueOf, so the names are a stored format.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
