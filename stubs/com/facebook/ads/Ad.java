package com.facebook.ads;

/** Stands in for the Audience Network SDK's Ad in this app's build. */
public interface Ad {
}
