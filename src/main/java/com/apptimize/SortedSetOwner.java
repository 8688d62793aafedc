package com.apptimize;

// Holder of a NestedSortedSet.
interface SortedSetOwner {
}
