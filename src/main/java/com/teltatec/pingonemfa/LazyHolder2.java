package com.teltatec.pingonemfa;

public final class LazyHolder2 {
    /**
     * The AuthFlowLogger is given this holder when the field is initialized.
     */
    public final pa.k_2 value = pa.l_2.a(new AuthFlowLogger(this));
}
