/*
 * Holds the privacy policy web address as a public constant.
 */
package com.quanevik.remotesupport.utils;

public class SHConstants {

    public static final String PRIVACY_URL =
            "https://remote-support.example/mobile-application-privacy-policy";
}
