/*
 * Exposes the app's custom push message permission name as a string constant.
 */
package com.elrotor.healthalliance;

public final class Manifest
{

    public static final class permission
    {
        public static final String JPUSH_MESSAGE = "com.elrotor.healthalliance.permission.JPUSH_MESSAGE";
    }

}
