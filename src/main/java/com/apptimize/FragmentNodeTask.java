/*
 * Rebinds an existing experiment binder to a new target built from the fragment's class and
 * position, using the owner's current scope. rebind replaces the binder's target, derives a fresh
 * scope from it and resyncs the binder's node.
 */
package com.apptimize;

class FragmentNodeTask extends BaseRunnable {
    final FragmentTracker outer;
    final Object fragment;
    final int position;
    final ExperimentBinder rootNode;

    FragmentNodeTask(FragmentTracker outer, Object fragment, int position, ExperimentBinder rootNode) {
        this.outer = outer;
        this.fragment = fragment;
        this.position = position;
        this.rootNode = rootNode;
    }

    @Override
    public void run() {
        // No enclosing class is passed, so the target depends only on the fixed key, the fragment
        // class and the position.
        ValueMap target = TargetFactory.create(
            viewKey,
            fragment.getClass(),
            null,
            position
        );
        rootNode.rebind(target, outer.owner.scope);
    }

    /**
     * Key naming the kind of target, set once by the static block;
     * ExperimentBinder.createForFragment builds its targets with the same call shape.
     */
    private static final String viewKey;

    static {
        // XOR-decodes the stored string with a repeating five-value key
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles every five characters: index 6 gives 6 % 5 = 1, so key 120.
            switch (index % 5) {
                case 0: key = 62; break;
                case 1: key = 120; break;
                case 2: key = 122; break;
                case 3: key = 113; break;
                default: key = 71; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        viewKey = new String(chars).intern();
    }
}
