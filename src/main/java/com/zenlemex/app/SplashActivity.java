/*
 * Declares an empty class with no fields or methods.
 */
package com.zenlemex.app;

public class SplashActivity
{
}
