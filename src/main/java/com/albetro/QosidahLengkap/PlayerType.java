/*
 * Lists the player kinds a screen can be given; STREAM is the only one.
 */
package com.albetro.QosidahLengkap;

/**
 * Kind of player a screen uses.
 */
public enum PlayerType
{
	STREAM
}
