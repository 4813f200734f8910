/*
 * Holds static version strings and the registration key's file name.
 */
package com.dortenia.avtools;

public class Constant {
    public static  String versionCode= "201711";
    public static  String versionName= "2.0(20171212)";
    public static  String regKeyFileName=".regkey.txt";
}
