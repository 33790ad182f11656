package com.fentario.OBSDK.IronDome;

public class FBKGenerator {

    public static String getFBK(String articleUrl) {
        return "";
    }
}
