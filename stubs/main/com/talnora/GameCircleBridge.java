package com.talnora;

/**
 * Stand-in for the GameCircle bridge: the service is not rebuilt here, and nothing calls a member.
 */
public class GameCircleBridge
{
}
