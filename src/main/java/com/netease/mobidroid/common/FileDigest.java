package com.netease.mobidroid.common;

import java.io.File;

public class FileDigest {
    public static String compute(File file) {
        throw new UnsupportedOperationException("issue 9");
    }
}
