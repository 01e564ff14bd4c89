/*
 * Empty abstract type; it declares no members or behavior of its own.
 */
package com.teltatec.pingonemfa;

public abstract class CallbackBase {}
