package com.velmedex.billfree.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric 4.18.1 keeps the '@' of getIdentifier("@drawable/x", null, pkg) and finds nothing,
 * where Android drops it (the bill screens look their icons up so). Registered for every test in
 * robolectric.properties.
 */
@Implements(Resources.class)
public class ResourceNamesShadow extends ShadowResources {
    @RealObject
    Resources real;

    @Implementation
    public int getIdentifier(String name, String defType, String defPackage) {
        return reflector(ResourcesReflector.class, real).getIdentifier(name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
