/*
 * Callbacks a BindingTreeNode receives for lifecycle transitions, for method invocations on a
 * MethodTarget, and when a messenger sink attaches with a process id.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface LifecycleListener extends BindingTreeNode
{
    void onBackground();
    
     <S, T, V> void onMethodInvoked(final MethodTarget<S, T, V> target, final Method method);
    
    void onStart();

    void onStop();
    
    void onDestroy();

    void onMessengerAttached(final BindingTreeNode sink, final Integer pid);
    
    void onPause();
    
    void onResume();
}
