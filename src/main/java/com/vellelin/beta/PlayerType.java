package com.vellelin.beta;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
	STREAM
}
