package com.meldaro.kidsshell.billing;

import com.meldaro.library.common.utils.billing.IabHelper;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Test code only: makes the billing stand-in answer that the pro version is owned, as a purchase
 * would; the Launcher's check at start then stores it.
 */
public final class ProVersion {

    @SuppressWarnings("unchecked")
    private static Set<String> owned() {
        try {
            Field f = IabHelper.class.getDeclaredField("OWNED_SKUS");
            f.setAccessible(true);
            return (Set<String>) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void buy() {
        owned().add("pro_version");
    }

    public static void reset() {
        owned().clear();
    }
}
