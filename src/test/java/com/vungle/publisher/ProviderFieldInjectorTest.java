/*
 * Checks that ProviderFieldInjector puts the very Provider it was given, not a value obtained from
 * it, into field a of the target. It also checks that a null target, or a target of another type,
 * throws.
 */
package com.vungle.publisher;

import static org.junit.Assert.*;

import javax.inject.Provider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderFieldInjectorTest {
    @Test
    public void injectsProviderItself() {
        Provider<li> p = li::new;
        ProviderFieldInjector i = new ProviderFieldInjector(p);
        li.a t = new li.a();
        i.injectMembers(t);
        assertSame(p, t.a);
        assertThrows(NullPointerException.class, () -> i.injectMembers(null));
        assertThrows(ClassCastException.class, () -> i.injectMembers("x"));
    }
}
