package com.netease.nimlib.mixpush;

/**
 * The manifest lacks what a push channel needs.
 */
public class ManifestConfigException extends Exception {

    public ManifestConfigException(String message) {
        super(message);
    }
}
