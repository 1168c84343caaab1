/*
 * Lets at most one viewer hold an owner's chest at a time, using a single atomic reference.
 * tryAcquire succeeds only when no lease is held, release clears the slot only for the lease that
 * holds it, and isCurrent lets a holder check that it still owns the gate.
 */
package io.garvitor.betterenderchest.service;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public final class OwnerInteractionGate {

    public record Lease(UUID leaseId, UUID viewerUuid, UUID viewToken) {}

    private final AtomicReference<Lease> current = new AtomicReference<>();

    public Optional<Lease> tryAcquire(UUID viewerUuid, UUID viewToken) {
        // A fresh random leaseId makes every lease distinct, even for the same viewer and token,
        // so a stale lease never matches a newer one.
        Lease candidate = new Lease(UUID.randomUUID(), viewerUuid, viewToken);
        if (current.compareAndSet(null, candidate)) {
            return Optional.of(candidate);
        }
        return Optional.empty();
    }

    public boolean isCurrent(Lease lease) {
        if (lease == null) return false;
        return lease.equals(current.get());
    }

    public boolean release(Lease lease) {
        if (lease == null) return false;
        // compareAndSet compares by reference, so the caller must pass the very instance that
        // tryAcquire returned.
        return current.compareAndSet(lease, null);
    }

    public boolean isBusy() {
        return current.get() != null;
    }

    public boolean isHeldBy(UUID viewerUuid) {
        Lease lease = current.get();
        return lease != null && lease.viewerUuid().equals(viewerUuid);
    }

    }
