/*
 * Runs chest loads and saves on a two-thread pool, chaining each owner's operations so they run in
 * call order while different owners may run side by side. Each call links its work to the owner's
 * current tail future, then stores a failure-swallowing copy as the new tail, so one failed
 * operation never blocks the next. The tails map and closing state are guarded by this object's
 * lock. flushAndClose comes last: it queues final saves, waits up to 30 seconds, stops the pool,
 * and from then on load and save are rejected.
 */
package io.garvitor.betterenderchest.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serializes storage operations for one chest at a time while allowing distinct
 * chests to be stored concurrently.
 */
public final class ChestPersistenceService {

	private static final long CLOSE_TIMEOUT_SECONDS = 30L;

	private final ChestRepository repository;
	private final Logger logger;
	private final ExecutorService executor;
	/**
	 * Last queued operation per owner; each stored future completes normally even when its
	 * operation failed, because track wraps it with handle.
	 */
	private final Map<UUID, CompletableFuture<Void>> tails = new HashMap<>();
	private boolean closing;
	/**
	 * Set by the first flushAndClose; later calls return this same future.
	 */
	private CompletableFuture<Void> closeResult;

	public ChestPersistenceService(ChestRepository repository, Logger logger) {
		this.repository = Objects.requireNonNull(repository, "repository");
		this.logger = Objects.requireNonNull(logger, "logger");
		this.executor = Executors.newFixedThreadPool(2);
	}

	public CompletableFuture<ChestData> load(UUID ownerUuid, String ownerName) {
		Objects.requireNonNull(ownerUuid, "ownerUuid");
		Objects.requireNonNull(ownerName, "ownerName");
		synchronized (this) {
			rejectIfClosing();
			CompletableFuture<Void> previous = tail(ownerUuid);
			// handle turns a failed predecessor into null so this load still runs after it; the
			// load itself runs on the pool, not on the calling thread.
			CompletableFuture<ChestData> result = previous
					.handle((ignored, failure) -> null)
					.thenApplyAsync(ignored -> repository.load(ownerUuid, ownerName), executor);
			track(ownerUuid, result);
			// The logging stage is attached as a side branch; the caller gets the load future
			// itself and still sees its failure.
			return logFailure(result, ownerUuid, "load");
		}
	}

	public CompletableFuture<Void> save(ChestData data) {
		Objects.requireNonNull(data, "data");
		UUID ownerUuid = data.ownerUuid();
		synchronized (this) {
			rejectIfClosing();
			CompletableFuture<Void> previous = tail(ownerUuid);
			CompletableFuture<Void> result = previous
					.handle((ignored, failure) -> null)
					.thenRunAsync(() -> repository.save(data), executor);
			track(ownerUuid, result);
			return logFailure(result, ownerUuid, "save");
		}
	}

	/**
	 * Queues final snapshot saves after every previously queued operation, stops the
	 * executor, and returns one result for all final saves.
	 */
	public CompletableFuture<Void> flushAndClose(Collection<ChestData> snapshots) {
		Objects.requireNonNull(snapshots, "snapshots");
		// Copies and null-checks before taking the lock, so a bad collection throws without
		// marking the service as closing.
		List<ChestData> snapshotCopy = new ArrayList<>(snapshots);
		for (ChestData data : snapshotCopy) {
			Objects.requireNonNull(data, "snapshots contains null");
		}
		synchronized (this) {
			if (closeResult != null) {
				return closeResult;
			}
			// From here on load and save throw RejectedExecutionException, so nothing can be
			// queued behind the final saves.
			closing = true;
			closeResult = new CompletableFuture<>();
			List<FinalSave> finalSaves = new ArrayList<>();
			for (ChestData snapshot : snapshotCopy) {
				UUID ownerUuid = snapshot.ownerUuid();
				CompletableFuture<Void> result = tail(ownerUuid)
						.handle((ignored, failure) -> null)
						.thenRunAsync(() -> repository.save(snapshot), executor);
				track(ownerUuid, result);
				finalSaves.add(new FinalSave(ownerUuid, logFailure(result, ownerUuid, "save")));
			}
			// Runs while holding the lock and blocks the caller, so closeResult is already
			// completed when it is returned.
			closeAndWait(finalSaves, closeResult);
			return closeResult;
		}
	}

	private CompletableFuture<Void> tail(UUID ownerUuid) {
		CompletableFuture<Void> existing = tails.get(ownerUuid);
		return existing == null ? CompletableFuture.completedFuture(null) : existing;
	}

	private void track(UUID ownerUuid, CompletableFuture<?> operation) {
		tails.put(ownerUuid, operation.handle((ignored, failure) -> null));
	}

	private <T> CompletableFuture<T> logFailure(CompletableFuture<T> operation, UUID ownerUuid, String action) {
		operation.whenComplete((ignored, failure) -> {
			if (failure != null) {
				logger.log(Level.SEVERE, "Async chest " + action + " failed for " + ownerUuid, unwrap(failure));
			}
		});
		return operation;
	}

	private void closeAndWait(List<FinalSave> finalSaves, CompletableFuture<Void> result) {
		// One 30-second budget covers both waiting for the saves and waiting for the pool to stop.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(CLOSE_TIMEOUT_SECONDS);
		Set<UUID> failedOwners = new LinkedHashSet<>();
		try {
			CompletableFuture<?>[] futures = new CompletableFuture[finalSaves.size()];
			for (int i = 0; i < finalSaves.size(); i++) {
				futures[i] = finalSaves.get(i).future;
			}
			// With no snapshots allOf is already complete; if any save fails, get throws
			// ExecutionException only after all of them have finished.
			CompletableFuture.allOf(futures).get(remainingNanos(deadline), TimeUnit.NANOSECONDS);
		} catch (TimeoutException exception) {
			addIncomplete(finalSaves, failedOwners);
		} catch (ExecutionException exception) {
			addFailed(finalSaves, failedOwners);
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			logger.log(Level.SEVERE, "Interrupted while closing chest persistence", exception);
			addIncomplete(finalSaves, failedOwners);
		} finally {
			executor.shutdown();
			try {
				if (!executor.awaitTermination(remainingNanos(deadline), TimeUnit.NANOSECONDS)) {
					addIncomplete(finalSaves, failedOwners);
					executor.shutdownNow();
					// shutdownNow interrupts running saves; owners are collected again afterwards
					// because a save may still be unfinished after this last wait.
					executor.awaitTermination(Math.max(1L, remainingNanos(deadline)), TimeUnit.NANOSECONDS);
					addIncomplete(finalSaves, failedOwners);
				}
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
				logger.log(Level.SEVERE, "Interrupted while stopping chest persistence", exception);
				addIncomplete(finalSaves, failedOwners);
				executor.shutdownNow();
			}
		}
		// Rechecks for failures that ended after an early timeout or interrupt. Example: owners A
		// and B are flushed and A's save throws, so the result fails with "Failed to flush chest
		// owners: [A]"; the LinkedHashSet keeps each owner once, in snapshot order.
		addFailed(finalSaves, failedOwners);
		if (failedOwners.isEmpty()) {
			result.complete(null);
		} else {
			result.completeExceptionally(new ChestStorageException(
					"Failed to flush chest owners: " + failedOwners));
		}
	}

	private static long remainingNanos(long deadline) {
		// Clamped to at least one nanosecond so an expired deadline still gives a positive wait.
		return Math.max(1L, deadline - System.nanoTime());
	}

	private static void addIncomplete(List<FinalSave> saves, Set<UUID> owners) {
		for (FinalSave save : saves) {
			if (!save.future.isDone()) {
				owners.add(save.ownerUuid);
			}
		}
	}

	private static void addFailed(List<FinalSave> saves, Set<UUID> owners) {
		for (FinalSave save : saves) {
			if (save.future.isCompletedExceptionally()) {
				owners.add(save.ownerUuid);
			}
		}
	}

	private static Throwable unwrap(Throwable failure) {
		Throwable current = failure;
		// Strips CompletionException wrappers so the log shows the repository's own exception.
		while (current instanceof CompletionException && current.getCause() != null) {
			current = current.getCause();
		}
		return current;
	}

	private void rejectIfClosing() {
		if (closing) {
			throw new RejectedExecutionException("Chest persistence service is closing");
		}
	}

	/**
	 * Pairs a final save's logged future with its owner so unfinished or failed saves can be
	 * reported by UUID.
	 */
	private static final class FinalSave {
		private final UUID ownerUuid;
		private final CompletableFuture<Void> future;

		private FinalSave(UUID ownerUuid, CompletableFuture<Void> future) {
			this.ownerUuid = ownerUuid;
			this.future = future;
		}
	}
}
