package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Area 5: visual changes (J22) and the description of the screen (J23). */
@RunWith(RobolectricTestRunner.class)
public class ViewChangesTest {
    private Activity activity;
    private LinearLayout content;
    private TextView title;
    private TextView other;
    private ActivityRunner runner;
    private ComponentTree tree;
    private final List<ActivityListener> callbacks = new ArrayList<>();
    private StateStore savedStateStore;

    @Before
    public void setUp() {
        savedStateStore = Apptimize.platform.getStateStore();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new LinearLayout(activity);
        title = new TextView(activity);
        title.setText("Hello");
        other = new TextView(activity);
        other.setText("Other");
        content.addView(title);
        content.addView(other);
        activity.setContentView(content);
        runner = new ActivityRunner();
        tree = new ComponentTree(getClass().getClassLoader(), new LifecycleSource() {
            @Override
            public void addCallback(ActivityListener callback) {
                callbacks.add(callback);
            }
        }, null, Apptimize.platform, TestSupport.newManager(activity), runner, new ResourceHost(activity), false);
        // the activity resumes, as the app's lifecycle tells the tree
        for (ActivityListener callback : callbacks) {
            callback.onActivityResumed(activity);
        }
        idle();
    }

    @After
    public void restoreStatics() {
        Apptimize.platform.setStateStore(savedStateStore);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Keys from the activity down to the view: any view on the way, then the one whose text matches.
    private List<ValueMap> pathTo(View view, String text) {
        List<ValueMap> path = new ArrayList<>();
        path.add(new ValueMap(new HashMap<String, Object>()));
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            path.add(new ValueMap(new HashMap<String, Object>()));
        }
        Map<String, Object> last = new HashMap<>();
        last.put("text", text);
        path.add(new ValueMap(last));
        return path;
    }

    // A change list goes through the host and the tree's style update, as applyConfig hands it on.
    private void applyChanges(final List<Scope.Entry> changes) throws InterruptedException {
        final Integer version = tree.scope.getId();
        tree.host.applyChanges(changes, new StyleUpdateTask(tree, version, changes));
        for (int i = 0; i < 200 && tree.scope.getId().equals(version); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    @Test
    public void changesSetTheTargetedPropertiesAndRevertWhenTheBindingStops() throws Exception {
        List<ValueMap> path = pathTo(title, "Hello");
        applyChanges(Arrays.asList(
                new Scope.Entry(path, "text", "Bye", null, null),
                new Scope.Entry(path, "backgroundColor", Color.RED, null, null),
                new Scope.Entry(path, "horizontalGravity", Gravity.RIGHT, null, null)));

        assertEquals("Bye", title.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(Gravity.RIGHT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.TOP, title.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        // the sibling does not match the path's last key
        assertEquals("Other", other.getText().toString());
        assertNull(other.getBackground());

        // the view leaves the tree: the layout pass rescans the nodes and the lost node reverts its changes
        content.removeView(title);
        idle();
        assertEquals("Hello", title.getText().toString());
        assertNull(title.getBackground());
        assertEquals(Gravity.LEFT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void aChangeDroppedFromTheListIsRevertedAndTheRestStay() throws Exception {
        List<ValueMap> path = pathTo(title, "Hello");
        Scope.Entry text = new Scope.Entry(path, "text", "Bye", null, null);
        Scope.Entry colour = new Scope.Entry(path, "backgroundColor", Color.BLUE, null, null);
        applyChanges(Arrays.asList(text, colour));
        assertEquals("Bye", title.getText().toString());

        // the node still matches by the text from before its change
        applyChanges(Collections.singletonList(colour));
        assertEquals("Hello", title.getText().toString());
        assertEquals(Color.BLUE, ((ColorDrawable) title.getBackground()).getColor());

        // a path one level short ends at the layout: nothing of the text view changes
        applyChanges(Collections.singletonList(
                new Scope.Entry(path.subList(0, path.size() - 1), "text", "Bye", null, null)));
        assertEquals("Hello", title.getText().toString());
        assertNull(title.getBackground());
    }

    // The tree's description of the activity, built as the runner runs it on the UI thread.
    private JSONArray describe(final ComponentTree described) {
        final JSONArray[] json = new JSONArray[1];
        runner.runWhenActive(new BaseRunnable() {
            @Override
            public void run() {
                json[0] = described.buildJsonForActivity(activity);
            }
        });
        idle();
        return json[0];
    }

    @Test
    public void buildJsonForActivityDescribesTheBoundScreen() throws Exception {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.setAlpha(0.5f);
        JSONArray json = describe(tree);
        // one entry per binder: the activity's
        assertEquals(1, json.length());
        JSONObject root = json.getJSONObject(0);
        // the view's keys are hidden (""): each put replaces the one before, the properties come last
        assertEquals(1, root.length());
        JSONArray properties = root.getJSONArray("");
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < properties.length(); i++) {
            values.add(properties.getJSONObject(i).get(""));
        }
        assertEquals(tree.hookContext.getTargetFinder().getProperties(decor).length(), properties.length());
        assertTrue(values.toString(), values.contains(0.5) || values.contains(0.5f));

        // a fragment's binder adds its own entry
        tree.scheduleFragmentView(new FragmentHolder(new Object()), content);
        idle();
        assertEquals(2, describe(tree).length());
    }

    @Test
    public void actionParserTurnsAResponseIntoItsActions() throws Exception {
        JSONObject first = new JSONObject().put("n", 1);
        JSONObject second = new JSONObject().put("n", 2);
        // the response's keys are hidden (""): buckets, features and config are read from one array
        JSONObject response = new JSONObject().put("", new JSONArray().put(first).put(second));
        List<ActionSpec> actions = ActionParser.parseActions(response);
        List<ActionType> types = new ArrayList<>();
        for (ActionSpec action : actions) {
            types.add(action.getType());
        }
        assertEquals(Arrays.asList(ActionType.BUCKET, ActionType.EXPERIMENT, ActionType.FEATURE,
                ActionType.FEATURE, ActionType.CONFIG), types);
        assertSame(first, actions.get(0).getEvent());
        assertSame(second, actions.get(1).getEvent());
        assertSame(response, actions.get(4).getEvent());

        // without a first entry the bucket holds no JSON; without the keys there is nothing
        List<ActionSpec> bare = ActionParser.parseActions(new JSONObject().put("", new JSONArray()));
        assertEquals(2, bare.size());
        assertNull(bare.get(0).getEvent());
        assertEquals(ActionType.CONFIG, bare.get(1).getType());
        assertTrue(ActionParser.parseActions(new JSONObject().put("other", 1)).isEmpty());
    }

    @Test
    public void explicitOnlyTreeDescribesNothingForAnActivityNotEnabled() {
        final ComponentTree explicit = new ComponentTree(getClass().getClassLoader(), null, null,
                Apptimize.platform, TestSupport.newManager(activity), runner, new ResourceHost(activity), true);
        JSONArray json = describe(explicit);
        assertEquals(0, json.length());
        assertSame(null, explicit.activityNodes.getBinder(activity));
    }
}
