package com.teltatec.pingonemfa;

/**
 * Base of the models read from server answers; declares no members.
 */
public abstract class BaseResponse {}
