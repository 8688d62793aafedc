package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ExperimentBinder implements BindingTreeNode {
    public final BindingNode node;

    private Scope scope;
    private ValueMap target;

    private static final String className;
    private static final String[] keys;

    static {
        // XOR-decodes the stored strings with a repeating five-value key
        String[] values = new String[3];
        char[] chars;
        int index;

        chars = "".toCharArray();
        index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 50; break;
                case 1: key = 32; break;
                case 2: key = 8; break;
                case 3: key = 42; break;
                default: key = 18; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        values[0] = new String(chars).intern();

        chars = "".toCharArray();
        index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 50; break;
                case 1: key = 32; break;
                case 2: key = 8; break;
                case 3: key = 42; break;
                default: key = 18; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        values[1] = new String(chars).intern();

        chars = "".toCharArray();
        index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 50; break;
                case 1: key = 32; break;
                case 2: key = 8; break;
                case 3: key = 42; break;
                default: key = 18; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        values[2] = new String(chars).intern();

        keys = values;
        className = ExperimentBinder.class.getSimpleName();
    }

    private ExperimentBinder(ValueMap target, View view, Scope scope, NodeFactory nodeFactory) {
        nodeFactory.getEnvironment().checkRunning();

        this.target = target;
        this.scope = createScope(scope);

        this.node = nodeFactory.createNode(view, this, null);
        node.sync();
    }

    /**
     * Creates a new ExperimentBinder for given activity and scope information against root view of the activity.
     * @param activity target activity
     * @param scope scope object
     * @param nodeFactory node factory object
     * @return fresh ExperimentBinder object
     */
    public static ExperimentBinder createForActivity(Activity activity, Scope scope, NodeFactory nodeFactory) {
        ValueMap target = TargetFactory.create(keys[0], activity.getClass(), null);
        return new ExperimentBinder(target, ViewUtils.getRootView(activity), scope, nodeFactory);
    }

    /**
     * Creates a new ExperimentBinder for given activity, view and scope information.
     * @param fragment the fragment whose view it is
     * @param activity activity
     * @param view view
     * @param scope scope
     * @param nodeFactory node factory object
     * @return fresh ExperimentBinder object
     */
    public static ExperimentBinder createForView(FragmentHolder fragment, Activity activity, View view, Scope scope, NodeFactory nodeFactory) {
        ValueMap target = TargetFactory.create(keys[1], fragment.getFragment().getClass(), activity.getClass());
        return new ExperimentBinder(target, view, scope, nodeFactory);
    }

    public static ExperimentBinder createForFragment(Object fragment, View view, Integer position, Scope scope, NodeFactory nodeFactory) {
        ValueMap target = TargetFactory.create(keys[2], fragment.getClass(), null, position);
        ExperimentBinder binder = new ExperimentBinder(target, view, scope, nodeFactory);
        binder.node.syncFragment();
        return binder;
    }

    private Scope createScope(Scope scope) {
        return scope.derive(getTarget(), new ComparisonContext());
    }

    @Override
    public Scope getScope() {
        return scope;
    }

    @Override
    public void collectNodes(Set<BindingTreeNode> nodes) {
        nodes.add(node);
        node.collectNodes(nodes);
    }

    @Override
    public JSONObject getJson() {
        return nodeJson();
    }

    private JSONObject nodeJson() {
        return node.getJson();
    }

    @Override
    public List<ValueMap> getTargets() {
        List<ValueMap> targets = new ArrayList<>();
        targets.add(getTarget());
        return targets;
    }

    private ValueMap getTarget() {
        return target;
    }

    /**
     * Rebinds experiment binder from current target to new target
     * @param newTarget new target object
     * @param scope new scope object
     */
    public void rebind(ValueMap newTarget, Scope scope) {
        this.target = newTarget;
        updateScope(scope);
    }

    @Override
    public void collectNodesRecursive(boolean liveOnly, Set<BindingTreeNode> nodes) {
        node.collectNodesRecursive(liveOnly, nodes);
    }

    public void updateScope(Scope scope) {
        this.scope = createScope(scope);
        node.sync();
    }
}
