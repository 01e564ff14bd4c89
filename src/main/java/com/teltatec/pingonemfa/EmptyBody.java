/*
 * Declares no fields or methods; instances carry no data.
 */
package com.teltatec.pingonemfa;

public final class EmptyBody {}
