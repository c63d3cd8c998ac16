package com.lansaren.shooting.ball;

/**
 * What DebugUtils.reportError records with the crash reporter: a C# error from Unity.
 */
public class CustomException extends Exception {
    public CustomException(String title, String error) {
        super(title + "\n" + error);
    }
}
