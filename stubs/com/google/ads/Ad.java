/* Stand-in for the legacy AdMob SDK, which is not built here: no ad ever loads. */
package com.google.ads;

public interface Ad {
}
