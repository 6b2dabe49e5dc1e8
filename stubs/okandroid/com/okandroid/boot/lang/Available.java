// Stand-in for okandroid's Available: anything that can tell whether it is still usable.
package com.okandroid.boot.lang;

public interface Available {

    boolean isAvailable();
}
