/*
 * Four named states: idle, active, starting and destroyed.
 */
package com.lorberia.sdk.data.background;

public enum BackgroundServiceState
{
	BSS_Idle,
	BSS_Active,
	BSS_Starting,
	BSS_Destroyed
}
