package com.apptimize;

/**
 * A stage of the allocation pipeline: it sees each experiment of a configuration in turn, as
 * {@code ServerConfig.accept} walks them.
 */
public interface AllocationStage extends ServerConfig.Visitor {
}
