/*
 * Opens a session from the injected factory, starts a transaction, applies the caller's function
 * and commits. The synchronous path reuses one session for every retry attempt and closes it in a
 * finally block. The asynchronous path commits and closes once the returned stage completes
 * normally, or closes at once if the function throws before returning a stage.
 */
package mongo_client;

import com.google.inject.Inject;
import com.mongodb.ErrorCategory;
import com.mongodb.Function;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.ClientSession;

import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;

import javax.inject.Singleton;

import mongo_client.factory.MongoSessionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MongoActionImpl implements MongoAction {
	private final Logger logger = LoggerFactory.getLogger(getClass().getName());
	@Inject
	MongoSessionFactory sessionFactory;

	@Override
	public <R> R atomicActionInSession(Function<ClientSession, R> atomicFunction) {
		// A retry count of zero gives exactly one attempt, and any failure is rethrown.
		return atomicActionWithRetryInSession(0, atomicFunction);
	}

	@Override
	public <T> CompletionStage<T> atomicActionWithFuture(Function<ClientSession, CompletionStage<T>> atomicFunction) {
		ClientSession session = sessionFactory.getSession();
		session.startTransaction();
		try {
			// Commit happens only when the function's stage completes normally; handle then runs
			// on success and failure alike, closing the session and rethrowing any error.
			return atomicFunction.apply(session).thenApply(o -> {
				session.commitTransaction();
				session.close();
				return o;
			}).handle(new BiFunction<T, Throwable, T>() {
				@Override
				public T apply(T o, Throwable e) {
					session.close();
					if (e != null) {
						throw sneakyThrow(e);
					}
					return o;
				}

				// rethrows the throwable without declaring it as checked
				@SuppressWarnings("unchecked")
				private <X extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws X {
					throw (X) thrown;
				}
			});
		} catch (RuntimeException e) {
			session.close();
			throw e;
		}
	}

	@Override
	public <R> R atomicActionWithRetryInSession(final int retryCount, Function<ClientSession, R> atomicFunction) {
		ClientSession session = sessionFactory.getSession();
		try {
			return atomicActionWithRetryInSession(session, retryCount, atomicFunction);
		} finally {
			session.close();
		}
	}

	/**
	 * Each recursive level starts a fresh transaction on the same session, so a retryCount of 2
	 * allows up to three attempts.
	 */
	private <R> R atomicActionWithRetryInSession(final ClientSession session, final int retryCount,
			Function<ClientSession, R> atomicFunction) {
		try {
			session.startTransaction();
			R result = atomicFunction.apply(session);
			session.commitTransaction();
			return result; // returning the result of the atomic function
		} catch (MongoBulkWriteException e) {
			logger.error("atomicActionWithRetryInSession: Transaction Failed. Pending Retry count: {}, error: {}",
					retryCount, e);
			// The transaction is aborted before deciding, so a retry does not start while the
			// failed transaction is still open.
			session.abortTransaction();
			// retry only when all write errors are duplicate key errors and retries remain, otherwise throw
			if (e.getWriteErrors().stream()
					.filter(writeError -> writeError.getCategory() != ErrorCategory.DUPLICATE_KEY).count() > 0
					|| retryCount <= 0) {
				throw e;
			}
			return atomicActionWithRetryInSession(session, retryCount - 1, atomicFunction);
		} catch (Exception e) {
			// Other exceptions are never retried. Bulk-write exceptions rethrown above propagate
			// from that catch clause and do not reach this handler.
			logger.error("atomicActionWithRetryInSession: Transaction Failed. Retry exhausted. Error: ", e);
			throw e; // rethrowing the exception
		}
	}
}
