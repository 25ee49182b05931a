// Stand-in for the Cast framework's SessionProvider: a provider of extra session kinds (none used).
package com.google.android.gms.cast.framework;

/**
 * Unlike Cast's class, this one has no abstract methods.
 */
public abstract class SessionProvider {
}
