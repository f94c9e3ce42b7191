/*
 * Pairs the UUID of a queued work request with a WorkManager Operation. Only the id has a getter.
 */
package com.evridex.core.firebasefunctions;

import androidx.work.Operation;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class WorkerDescriptor {
    private final UUID workerId;
    private final Operation operation;

    public WorkerDescriptor(UUID workerId, Operation operation) {
        Intrinsics.checkNotNullParameter(workerId, "workerId");
        Intrinsics.checkNotNullParameter(operation, "operation");
        this.workerId = workerId;
        this.operation = operation;
    }

    public final UUID getWorkerId() {
        return this.workerId;
    }
}
