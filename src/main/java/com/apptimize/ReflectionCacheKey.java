/*
 * An immutable value key over a name, a type, a return type and an index, any of which may be
 * null.
 */
package com.apptimize;

class ReflectionCacheKey {
    private final String name;
    private final Class<?> type;
    private final Class<?> returnType;
    private final Integer index;
    public ReflectionCacheKey(String name, Class<?> type, Class<?> returnType, Integer index) {
        this.name = name;
        this.type = type;
        this.returnType = returnType;
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes must match exactly, so an instance of a subclass never equals this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReflectionCacheKey that = (ReflectionCacheKey) o;

        // Each part matches when both sides are null or when equals holds; the order of these
        // checks does not change the result.
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (type != null ? !type.equals(that.type) : that.type != null) {
            return false;
        }
        if (index != null ? !index.equals(that.index) : that.index != null) {
            return false;
        }
        if (returnType != null ? !returnType.equals(that.returnType) : that.returnType != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Null parts count as 0, and each step uses its own multiplier. Example: with only index 2
        // set, the steps give 0, 0, 0 and then 41 * 0 + 2 = 2. Equal keys hash alike because both
        // methods read the same four fields.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 37 * result + (returnType != null ? returnType.hashCode() : 0);
        result = 41 * result + (index != null ? index.hashCode() : 0);
        return result;
    }
}
