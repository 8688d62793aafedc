package com.apptimize;

import java.util.List;

public interface Condition {
    boolean matches(Context2 context);
    List<Condition> getChildren();
}
