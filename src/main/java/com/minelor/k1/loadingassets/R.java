package com.minelor.k1.loadingassets;

public final class R {
    private R(){}
}
