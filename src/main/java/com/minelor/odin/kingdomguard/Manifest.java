/*
 * Exposes one permission name string as a constant, reachable as Manifest.permission.C2D_MESSAGE.
 */
package com.minelor.odin.kingdomguard;

public final class Manifest
{
    public final static class permission
    {
        public final static java.lang.String C2D_MESSAGE = "com.minelor.odin.kingdomguard.permission.C2D_MESSAGE";
    }
}
