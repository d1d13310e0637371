/*
 * Prepares the window and content on creation and starts lifecycle-bound work on each start.
 * onCreate styles the system bars through an edge-to-edge applier cached for the whole process,
 * attaches a hidden listener view to the decor view, and extends a shared set of API exemption
 * prefixes. It then reuses or creates the compose view that holds the content. onStart gets or
 * atomically installs the lifecycle registry's coroutine scope and launches a start block in it.
 */
package io.github.briromex.onstop2finishandremovetask;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import sun.misc.Unsafe;

import unnamed.ActivityLifecycle;
import unnamed.ActivityStartBlock;
import unnamed.Api35EdgeToEdgeApplier;
import unnamed.ApiExemptionSet;
import unnamed.ApiExemptions;
import unnamed.BarStyle;
import unnamed.BaseActivity;
import unnamed.ContentComposeView;
import unnamed.ContentLambda;
import unnamed.ContentViewDefaults;
import unnamed.CoroutineHelpers;
import unnamed.CoroutineLaunch;
import unnamed.DarkModeDetector;
import unnamed.DefaultEdgeToEdgeApplier;
import unnamed.EdgeToEdgeApplier;
import unnamed.EdgeToEdgeDefaults;
import unnamed.EdgeToEdgeListenerView;
import unnamed.LifecycleOwnerLookup;
import unnamed.LifecycleScope;
import unnamed.MainActivityContent;
import unnamed.MainDispatcherHolder;
import unnamed.ParentJob;
import unnamed.SavedStateOwnerLookup;
import unnamed.ScopeContext;
import unnamed.ScopeHolder;
import unnamed.ScopeStartBlock;
import unnamed.UpdateBarsRunnable;
import unnamed.ViewModelStoreOwnerLookup;

public final class MainActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkModeDetector statusBarDetector = new DarkModeDetector(1);
        // The status bar style uses 0 for both scrim colours, while the navigation bar style below
        // takes its light and dark scrims from EdgeToEdgeDefaults.
        BarStyle statusBarStyle = new BarStyle(0, 0, statusBarDetector);
        int lightScrim = EdgeToEdgeDefaults.lightScrim;
        int darkScrim = EdgeToEdgeDefaults.darkScrim;
        DarkModeDetector navigationBarDetector = new DarkModeDetector(1);
        BarStyle navigationBarStyle = new BarStyle(lightScrim, darkScrim, navigationBarDetector);
        View decorView = getWindow().getDecorView();
        DefaultEdgeToEdgeApplier applier = EdgeToEdgeDefaults.impl;
        // The applier is picked once per process and kept in the static EdgeToEdgeDefaults.impl.
        // On API 35 and later the Api35 variant is stored, which the declared type requires to
        // extend DefaultEdgeToEdgeApplier.
        if (applier == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                applier = new Api35EdgeToEdgeApplier();
            } else {
                applier = new DefaultEdgeToEdgeApplier();
            }
            EdgeToEdgeDefaults.impl = applier;
        }
        UpdateBarsRunnable updateBars = new UpdateBarsRunnable(applier, statusBarStyle, navigationBarStyle, this, decorView, 1);
        ViewGroup group = (ViewGroup) decorView;
        // Adds a hidden listener view unless one is already attached to the decor view
        int i = 0;
        // The scan stops at the first child whose tag is an EdgeToEdgeApplier. A new listener view
        // is added only when the scan passes every child, so a second pass over the same decor
        // view adds nothing.
        while (true) {
            if (i >= group.getChildCount()) {
                Context context = group.getContext();
                View view = new EdgeToEdgeListenerView(updateBars, context);
                // This tag is what the scan recognises; without it, every onCreate on this decor
                // view would append another listener view.
                view.setTag(applier);
                view.setVisibility(View.GONE);
                view.setWillNotDraw(true);
                group.addView(view);
                break;
            }
            int next = i + 1;
            View childAt = group.getChildAt(i);
            if (childAt == null) {
                throw new IndexOutOfBoundsException();
            }
            if (childAt.getTag() instanceof EdgeToEdgeApplier) {
                break;
            }
            i = next;
        }
        // Applies the bar styles once right away; the same runnable is also held by the listener
        // view.
        updateBars.run();
        Window window = getWindow();
        applier.applyToWindow(window);
        // Registers an empty exemption prefix
        String[] prefixes = {""};
        Unsafe unsafe = ApiExemptions.unsafe;
        HashSet registered = ApiExemptionSet.prefixes;
        // The set is static and shared, so adding a prefix that is already present leaves its size
        // unchanged. The whole set, not just this call's prefixes, is passed to setExemptions.
        registered.addAll(Arrays.asList(prefixes));
        String[] allPrefixes = new String[registered.size()];
        registered.toArray(allPrefixes);
        ApiExemptions.setExemptions(allPrefixes);
        ContentLambda content = MainActivityContent.content;
        // Only the first child of the content frame is checked. If it is already a
        // ContentComposeView, its content is replaced and the method returns, skipping the owner
        // tags and setContentView.
        View childAt = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ContentComposeView existingView;
        if (childAt instanceof ContentComposeView) {
            existingView = (ContentComposeView) childAt;
        } else {
            existingView = null;
        }
        if (existingView != null) {
            existingView.setParentCompositionContext(null);
            existingView.setContent(content);
            return;
        }
        ContentComposeView composeView = new ContentComposeView(this);
        composeView.setParentCompositionContext(null);
        composeView.setContent(content);
        View rootView = getWindow().getDecorView();
        // Each owner tag is set on the decor view only when the lookup finds none, so owners
        // already present are kept; this happens before setContentView attaches the new view.
        if (LifecycleOwnerLookup.find(rootView) == null) {
            rootView.setTag(R.id.view_tree_lifecycle_owner, this);
        }
        if (ViewModelStoreOwnerLookup.find(rootView) == null) {
            rootView.setTag(R.id.view_tree_view_model_store_owner, this);
        }
        if (SavedStateOwnerLookup.find(rootView) == null) {
            rootView.setTag(R.id.view_tree_saved_state_registry_owner, this);
        }
        setContentView(composeView, ContentViewDefaults.layoutParams);
    }

    @Override
    public final void onStart() {
        super.onStart();
        ActivityLifecycle lifecycle = this.lifecycleRegistry;
        ScopeHolder holder = lifecycle.scopeHolder;
        LifecycleScope scope;
        // Reuses the lifecycle scope or installs a new one atomically
        lookup: while (true) {
            // If another thread wins the compareAndSet below, the inner loop exits once the
            // reference is non-null. This outer loop then re-reads the reference and uses that
            // scope, dropping the one built here.
            scope = holder.scopeRef.get();
            if (scope != null) {
                break;
            }
            ParentJob job = CoroutineHelpers.supervisorJob();
            ScopeContext context = CoroutineHelpers.plus(job, MainDispatcherHolder.main.immediate);
            scope = new LifecycleScope(lifecycle, context);
            AtomicReference<LifecycleScope> scopeRef = holder.scopeRef;
            do {
                if (scopeRef.compareAndSet(null, scope)) {
                    // Only the thread whose compareAndSet succeeds launches ScopeStartBlock, so it
                    // runs once per installed scope.
                    CoroutineLaunch.launch(scope, MainDispatcherHolder.main.immediate, new ScopeStartBlock(scope, null, 2), 2);
                    break lookup;
                }
            } while (scopeRef.get() == null);
        }
        // Runs on every onStart, so each start launches a new ActivityStartBlock in the shared
        // scope.
        CoroutineLaunch.launch(scope, null, new ActivityStartBlock(this, null, 5), 3);
    }
}
