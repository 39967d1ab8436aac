package com.talnora;

/**
 * Stand-in for the Playphone bridge: the service is not rebuilt here, and nothing calls a member.
 */
public class PlayphoneBridge
{
}
