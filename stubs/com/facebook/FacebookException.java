package com.facebook;

/** Stands in for the Facebook SDK's FacebookException in this app's build. */
public class FacebookException extends RuntimeException {
}
