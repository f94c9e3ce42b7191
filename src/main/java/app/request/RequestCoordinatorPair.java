/*
 * Coordinates two LocationSourceType requests under one lock, acting as a request toward its
 * parent and as a DeviceState toward its two children. Only the first request decides this pair's
 * outcome. Its success or failure is forwarded to the parent, and its state backs isRunning,
 * isComplete and isCleared, while the second request's results are only recorded. setRequests must
 * be called before the lock-guarded methods, since several of them call both requests directly.
 * The lock comes from the caller, so one lock can guard a whole tree of coordinators.
 */
package app.request;

/**
 * A {@link LocationSourceType} implementation that can handle requests for multiple resources.
 */
public class RequestCoordinatorPair implements DeviceState, LocationSourceType {
  private final Object lock;
  private final DeviceState parent;
  /**
   * volatile makes the writes from setRequests, which takes no lock, visible to readers that do
   * take it.
   */
  private volatile LocationSourceType firstRequest;
  private volatile LocationSourceType secondRequest;
  private RequestState firstState = RequestState.CLEARED;
  private RequestState secondState = RequestState.CLEARED;
  private boolean isUpdating;

  public RequestCoordinatorPair(Object lock, DeviceState parent) {
    this.lock = lock;
    this.parent = parent;
  }

  @Override
  public boolean isAnyResourceSet() {
    synchronized (lock) {
      return secondRequest.isAnyResourceSet() || firstRequest.isAnyResourceSet();
    }
  }

  @Override
  public boolean canNotifyStatusChanged(LocationSourceType request) {
    synchronized (lock) {
      // A child may notify only when the parent allows it and either it is the first request or
      // the first has not succeeded. For example, once the first request succeeds, the second one
      // is silenced.
      return parentCanNotifyStatusChanged()
        && (request.equals(firstRequest) || firstState != RequestState.SUCCESS);
    }
  }

  @Override
  public void pause() {
    synchronized (lock) {
      // Completed requests keep their final state; only unfinished ones become PAUSED.
      if (!secondState.isComplete()) {
        secondState = RequestState.PAUSED;
        secondRequest.pause();
      }
      if (!firstState.isComplete()) {
        firstState = RequestState.PAUSED;
        firstRequest.pause();
      }
    }
  }

  @Override
  public void clear() {
    synchronized (lock) {
      isUpdating = false;
      firstState = secondState = RequestState.CLEARED;
      secondRequest.clear();
      firstRequest.clear();
    }
  }

  @Override
  public void onRequestSuccess(LocationSourceType request) {
    synchronized (lock) {
      // Success of the second request is only recorded: it neither reaches the parent nor changes
      // isComplete.
      if (request.equals(secondRequest)) {
        secondState = RequestState.SUCCESS;
        // Don't modify the first state.
        return;
      }
      firstState = RequestState.SUCCESS;
      if (parent != null) {
        parent.onRequestSuccess(this);
      }
      // The first request is done, so clear the second one if it has not completed.
      if (!secondState.isComplete()) {
        secondRequest.clear();
      }
    }
  }

  @Override
  public boolean canSetImage(LocationSourceType request) {
    synchronized (lock) {
      // Only the first request may set its result, and not while it is paused.
      return parentCanSetImage() && request.equals(firstRequest) && firstState != RequestState.PAUSED;
    }
  }

  @Override
  public void onRequestFailed(LocationSourceType request) {
    synchronized (lock) {
      // Any request other than the first is treated as the second, so its failure is recorded
      // without telling the parent.
      if (!request.equals(firstRequest)) {
        secondState = RequestState.FAILED;
        return;
      }
      firstState = RequestState.FAILED;
      if (parent != null) {
        parent.onRequestFailed(this);
      }
    }
  }

  @Override
  public boolean isEquivalentTo(LocationSourceType other) {
    // Compares the children pairwise with isEquivalentTo, treating two null children as equal. It
    // reads the children without taking the lock.
    if (other instanceof RequestCoordinatorPair) {
      RequestCoordinatorPair request = (RequestCoordinatorPair) other;
      return (firstRequest == null ? request.firstRequest == null
                              : firstRequest.isEquivalentTo(
                                request.firstRequest
                              ))
        && (secondRequest == null ? request.secondRequest == null
                              : secondRequest.isEquivalentTo(
                                request.secondRequest
                              ));
    }
    return false;
  }

  @Override
  public DeviceState getRoot() {
    synchronized (lock) {
      return parent != null ? parent.getRoot() : this;
    }
  }

  @Override
  public boolean isCleared() {
    synchronized (lock) {
      return firstState == RequestState.CLEARED;
    }
  }

  @Override
  public void begin() {
    synchronized (lock) {
      isUpdating = true;
      try {
        // The second request is skipped once the first has succeeded or while the second is
        // already running. The first request is then started unless it is already RUNNING.
        if (firstState != RequestState.SUCCESS && secondState != RequestState.RUNNING) {
          secondState = RequestState.RUNNING;
          secondRequest.begin();
        }
        if (isUpdating && firstState != RequestState.RUNNING) {
          firstState = RequestState.RUNNING;
          firstRequest.begin();
        }
      } finally {
        // isUpdating is reset in finally so that a begin that throws does not leave it set.
        isUpdating = false;
      }
    }

  }

  @Override
  public boolean isRunning() {
    synchronized (lock) {
      return firstState == RequestState.RUNNING;
    }
  }

  @Override
  public boolean canNotifyCompletion(LocationSourceType request) {
    synchronized (lock) {
      // Completion is reported only for the first request, and only when isAnyResourceSet finds no
      // resource held by either request.
      return parentCanNotifyCompletion() && request.equals(firstRequest)
        && !isAnyResourceSet();
    }
  }

  @Override
  public boolean isComplete() {
    synchronized (lock) {
      return firstState == RequestState.SUCCESS;
    }
  }

  /**
   * Sets the requests that this {@link RequestCoordinatorPair} coordinates.
   * <p>
   * {@link #begin()} starts the second request first and then the first request.
   * </p>
   *
   * @param firstRequest
   *     The request whose state this coordinator reports.
   * @param secondRequest
   *     The request started before the first one.
   */
  public void setRequests(LocationSourceType firstRequest, LocationSourceType secondRequest) {
    this.firstRequest = firstRequest;
    this.secondRequest = secondRequest;
  }

  private boolean parentCanSetImage() {
    return parent == null || parent.canSetImage(this);
  }

  private boolean parentCanNotifyCompletion() {
    return parent == null || parent.canNotifyCompletion(this);
  }

  private boolean parentCanNotifyStatusChanged() {
    return parent == null || parent.canNotifyStatusChanged(this);
  }
}
