/*
 * Dagger members injector that assigns a stored provider to the field a of each target; the
 * untyped injectMembers casts its argument and delegates to injectTarget.
 */
package com.vungle.publisher;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects the {@link li} provider into {@code li.a} instances.
 */
public final class ProviderFieldInjector implements MembersInjector {
    private final Provider<li> provider;


    @SuppressWarnings("unchecked")
    @Override
    public final void injectMembers(Object target) {
        injectTarget((li.a)target);
    }

    public ProviderFieldInjector(Provider<li> provider) {
        assert provider != null;
        this.provider = provider;
    }

    public static MembersInjector<li.a> create(Provider<li> provider) {
        return new ProviderFieldInjector(provider);
    }

    /**
     * A null target throws NullPointerException rather than being ignored; the same provider
     * instance goes to every target.
     */
    public final void injectTarget(li.a target) {
        if(target != null) {
            target.a = provider;
        } else {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
    }
}
