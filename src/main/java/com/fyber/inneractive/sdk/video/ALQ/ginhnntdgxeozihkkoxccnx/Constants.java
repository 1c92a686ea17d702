/*
 * Holds two fixed int constants; the class has no state or behavior.
 */
package com.fyber.inneractive.sdk.video.ALQ.ginhnntdgxeozihkkoxccnx;

public final class Constants {

    public static final int FIRST_VALUE = -637054819;
    public static final int SECOND_VALUE = -957748228;
}
