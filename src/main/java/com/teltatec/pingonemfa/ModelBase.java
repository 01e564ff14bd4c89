/*
 * Abstract class that declares no state or behavior.
 */
package com.teltatec.pingonemfa;

public abstract class ModelBase {}
