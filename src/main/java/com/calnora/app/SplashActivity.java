package com.calnora.app;

/**
 * Declares no members and extends only Object.
 */
public class SplashActivity 
{
}
