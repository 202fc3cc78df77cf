package com.netease.huke.logmodule;

public final class R {

    private R() {
    }
}
