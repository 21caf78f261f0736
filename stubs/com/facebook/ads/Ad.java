/*
 * Stand-in for Facebook Audience Network's Ad type (stubs/): what every ad of the SDK is.
 */
package com.facebook.ads;

public interface Ad {
    void destroy();
}
