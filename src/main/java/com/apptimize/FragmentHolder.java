/*
 * Wraps a fragment so that maps match it by identity. Two fragments that are equal by equals still
 * get separate keys.
 */
package com.apptimize;

// Key of a fragment's binder: the fragment object, compared by identity.
class FragmentHolder {
    private final Object fragment;

    FragmentHolder(Object fragment) {
        this.fragment = fragment;
    }

    Object getFragment() {
        return fragment;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FragmentHolder && ((FragmentHolder) other).fragment == fragment;
    }

    @Override
    public int hashCode() {
        // identityHashCode agrees with the identity test in equals.
        return System.identityHashCode(fragment);
    }
}
